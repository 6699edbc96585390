/*
 * Builds a KMIP username and password credential: the constructor fixes the credential type to
 * enumeration code 1 and wraps the strings in a CredentialValue holding a Username and an optional
 * Password. Each encode first encodes the members into a separate buffer so their total byte
 * length is known, then writes the tag, the structure type, that length and the member bytes;
 * CredentialValue nests its members the same way.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVOutputStream;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;
import com.dalberex.internal.ttlv.TTLVType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * KMIP Credential structure
 * 
 * <P>
 * Class implements KMIP Credential structure
 * 
 * 
 * <pre>
 * 
 * <code>
 * 
 * Tag           REQ (R/O)     Type         Remarks
 * Credential      R          Structure     
 *                 R       Credential Type  enumeration
 *                               User Name/Password – 1
 *                               Device – 2
 *                               Attestation – 3
 *                               One Time – 4
 *                               HOTP – 5    
 *                               TOTP – 6
 *                               Extensions
 *                 R       Credential Value   ByteString
 * 
 * </code>
 * </pre>
 * 
 */
public class Credential extends TTLVStructure implements TTLVEncoder {

	public CredentialType credentialType;
	public CredentialValue credentialValue;
	

	/**
	 * A null username throws KMIPValueException from CredentialValue; a null password is accepted
	 * and is later left out of the encoding.
	 */
	public Credential(String username, String password) throws KMIPValueException {
		super();
		this.setTag(TTLVTag.TagValues.Credential);
		this.credentialType = new CredentialType("Username and password",1);
		this.credentialValue = new CredentialValue(username, password);
	}

	public byte[] encode() throws IOException {
	
		// Members are encoded first because the header needs their length before the member bytes
		// can follow it.
		ByteArrayOutputStream memberBytes = encodeMembers();

		ttlvStream.writeKMIPTag(this.getTag().getValue());
		ttlvStream.writeKMIPType(TTLVType.TTLVtypes.Sequence);
		ttlvStream.writeKMIPLength(memberBytes.toByteArray().length);
		ttlvStream.write(memberBytes.toByteArray());
		return ttlvByteStream.toByteArray();			
	}
	
	/**
	 * Writes the type before the value into a fresh buffer on each call, so the order on the wire
	 * is fixed.
	 */
	private ByteArrayOutputStream encodeMembers()
			throws IOException {
		ByteArrayOutputStream memberBytes = new ByteArrayOutputStream();
		TTLVOutputStream ttlv = new TTLVOutputStream(memberBytes);
		
		ttlv.write(credentialType.encode());
		ttlv.write(credentialValue.encode());
		
		return memberBytes;
	}

	/**
	 * Non-static and private, so it exists only inside a Credential and is built only by its
	 * constructor.
	 */
	private class CredentialValue extends TTLVStructure implements TTLVEncoder {
		
		Username username = null;
		Password password = null;
		
		public CredentialValue(String username, String password) throws KMIPValueException {
			if (username == null ) {
				throw new KMIPValueException("Username cannot be null");
			}
			this.username = new Username(username);
			if (password != null) {
				this.password = new Password(password);
			}
			this.setTag(TTLVTag.TagValues.CredentialValue);
		}
		
		/**
		 * The username is always written first; the password follows only when one was given, so a
		 * null password makes the value shorter.
		 */
		public ByteArrayOutputStream encodeMembers() throws IOException {
			
      ByteArrayOutputStream memberBytes = new ByteArrayOutputStream();
      TTLVOutputStream ttlv = new TTLVOutputStream(memberBytes);    
    
      ttlv.write(username.encode());
      if (password != null) {
      	ttlv.write(password.encode());
      }
    
      return memberBytes;			

		}

		public byte[] encode() throws IOException {

      ByteArrayOutputStream memberBytes = encodeMembers();

      ttlvStream.writeKMIPTag(this.getTag().getValue());
      ttlvStream.writeKMIPType(TTLVType.TTLVtypes.Sequence);
      ttlvStream.writeKMIPLength(memberBytes.toByteArray().length);
      ttlvStream.write(memberBytes.toByteArray());
      return ttlvByteStream.toByteArray();			
		}
	}
	
   /**
    * Only values reaches the wire, as the enumeration; name is kept for callers and is never
    * encoded.
    */
   public class CredentialType extends TTLVStructure implements TTLVEncoder {
  	 private String name;
  	 private int values;
  	
  	 public CredentialType(String name, int values) {
  	 	this.setTag(TTLVTag.TagValues.CredentialType);
  	 	this.name = name;
  	 	this.values = values;
  	 }

  	 /**
  	  * Writes only the tag and the enumeration, so calling setValues before encode changes the
  	  * encoded code.
  	  */
  	 public byte[] encode() throws IOException {

  		 ttlvStream.writeKMIPTag(this.getTag().getValue());
  		 ttlvStream.writeKMIPEnumeration(this.values);
  	
  		 return ttlvByteStream.toByteArray();			
  	 }

  	 public String getName() {
  		 return name;
  	 }

  	 public void setName(String name) {
  		 this.name = name;
  	 }

  	 public int getValues() {
  		 return values;
  	 }

  	 public void setValues(int values) {
  		 this.values = values;
  	 }
  	
   }
}
