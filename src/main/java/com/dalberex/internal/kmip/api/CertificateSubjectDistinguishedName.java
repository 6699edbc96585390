package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * Single Text String attribute. encode emits the tag and then the name, with no enclosing
 * structure.
 */
public class CertificateSubjectDistinguishedName extends TTLVStructure implements TTLVEncoder  {
	
	/**
	 * KMIP CertificateSubjectDistinguishedName structure.
	 * 
	 * <P>
	 * Class implements KMIP CertificateSubjectDistinguishedName structure.
	 * 
	 * <pre>
	 * 
	 * <code>
	 *  
	 * Tag           Required          Type          Notes
	 * -------------------------------------------------------------------------
	 * Certificate Subject Distinguished Name
	 *                 Yes        Text String       Distinguished name of the certificate subject.
	 * </code>
	 * </pre>
	 */
	
  String distinguishedName = null;	
  
  /**
   * Constructor for CertificateSubjectDistinguishedName.
   */
  public CertificateSubjectDistinguishedName() {
  	// The tag must be set on every construction path, since encode writes getTag().
  	this.setTag(TTLVTag.TagValues.CertificateSubjectDistinguishedName);
  }

  /**
   * @param distinguishedName
   *          the distinguishedName of the certificate
   */
  public CertificateSubjectDistinguishedName(String distinguishedName) {
    // Runs the no-arg constructor first so the tag exists before the name is assigned.
    this();
    this.distinguishedName = distinguishedName;
  }
  
  /**
   * Get the certificate subject distinguished name.
   * 
   * @return
   *          certificate subject distinguished name
   */
  public String getCertificateSubjectDistinguishedName() {
  	return distinguishedName;
  }
 
  /**
   * Set the certificate subject distinguished name.
   * 
   * @param distinguishedName
   *          certificate subject distinguished name
   */
  public void setCertificateSubjectDistinguishedName(String distinguishedName) {
  	this.distinguishedName = distinguishedName;
  }
 
  public byte[] encode() throws IOException {
    // The tag precedes the string value, as the TTLV layout requires.
    ttlvStream.writeKMIPTag(this.getTag().getValue());
    ttlvStream.writeKMIPTextString(distinguishedName);
    return ttlvByteStream.toByteArray();
  }
	
	
}
