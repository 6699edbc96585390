/*
 * Holds a KMIP cryptographic length as an int and encodes it as the cryptographic length tag
 * followed by an integer value.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

public class CryptographicLength extends TTLVStructure implements TTLVEncoder  {

	
	/**
	 * KMIP CryptographicLength structure
	 * 
	 * <P>
	 *   Class implements KMIP CryptographicLength
	
<code>
 Tag           REQ (R/O)     Type         
 Cryptographic Length
                  R           Integer      
 
  </code>
 * 
	 * 
	 */
	
	
  int cryptographicLength = 0;

	/**
	 * Without an argument the length stays 0, and encode then writes 0.
	 */
	public CryptographicLength() {
		this.setTag(TTLVTag.TagValues.CryptographicLength);
	}
	
	public CryptographicLength(int cryptoLen) {
		this();
		cryptographicLength = cryptoLen;
	}
	
	/**
	 * Unboxes its argument, so passing a null Integer throws NullPointerException; a literal such
	 * as 256 picks the int overload instead.
	 */
	public CryptographicLength(Integer cryptoLen) {
		this();
		cryptographicLength = cryptoLen;	
	}
	
  public  int getCryptographicLength() {
    return cryptographicLength;
  }

  public  void setCryptographicLength(int cryptographicLength) {
    this.cryptographicLength = cryptographicLength;
  }
  
  /**
   * Same unboxing as the Integer constructor: null throws NullPointerException.
   */
  public  void setCryptographicLength(Integer cryptographicLength) {
    this.cryptographicLength = cryptographicLength;
  }

  public String toString() {
    // For example, a length of 256 gives "256".
    return  Integer.toString(cryptographicLength);
  }
 
  
  public byte[] encode() throws IOException {
   
  	ttlvStream.writeKMIPTag(this.getTag().getValue());
    ttlvStream.writeKMIPInteger(cryptographicLength);
    
    return ttlvByteStream.toByteArray();
  }
}
