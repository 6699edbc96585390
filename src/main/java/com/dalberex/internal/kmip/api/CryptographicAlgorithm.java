package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * Enumeration attribute. A null algorithm throws NullPointerException in toString and encode.
 */
public class CryptographicAlgorithm extends TTLVStructure implements TTLVEncoder  {

	/**
	 * KMIP CryptographicAlgorithm structure.
	 * 
	 * <P>
	 * Class implements KMIP CryptographicAlgorithm.
	 * 
	 * <pre>
	 * <code>
	 * Tag           REQ (R/O)     Type         
	 * Cryptographic Algorithm
	 *                  R           Enumeration    
	 * </code>
	 * </pre>
	 * 
	 */


  CryptographicAlgorithms.Algorithm cryptographicAlgorithm = null;	
	
  public CryptographicAlgorithm() {
    this.setTag(TTLVTag.TagValues.CryptographicAlgorithm);
  }
  
 
	/**
	 * Constructor for CryptographicAlgorithm.
	 * 
	 * <P>
	 * 
	 * @param cryptographicAlgorithm
	 *          cryptographic algorithm enumeration
	 * 
	 */
	public CryptographicAlgorithm(				  
	    CryptographicAlgorithms.Algorithm cryptographicAlgorithm)  {
	  this();
	  this.cryptographicAlgorithm = cryptographicAlgorithm;
	}
	
  /**
   * Get the cryptographic algorithm enumeration.
   * 
   * @return
   *          cryptographic algorithm enumeration
   */
  public CryptographicAlgorithms.Algorithm getCryptographicAlgorithm() {
  	return cryptographicAlgorithm;
  }
	
  /**
   * Set the cryptographic algorithm enumeration.
   * 
   * @param algoEnum
   *          cryptographic algorithm enumeration
   */
  public void setCryptographicAlgorithm(CryptographicAlgorithms.Algorithm algoEnum) {
    this.cryptographicAlgorithm = algoEnum;
  }
  
  /**
   * Set the cryptographic algorithm enumeration via int value.
   * 
   * @param i
   *          value of the cryptographic algorithm enumeration 
   */
  public void setCryptographicAlgorithm(int i) {
    // i is the 1-based KMIP value. values()[i-1] works only because the Algorithm constants are
    // declared in value order 1 to 25. For example, i=3 gives aes, whose value is 3. 0 or above 25
    // throws ArrayIndexOutOfBoundsException.
    CryptographicAlgorithms.Algorithm algoEnums
       [] = CryptographicAlgorithms.Algorithm.values();
    this.cryptographicAlgorithm = algoEnums[i-1];
  }
  
  public String toString() {
    return cryptographicAlgorithm.getPrintName();
  }
  
	public byte[] encode() throws IOException {

	  ttlvStream.writeKMIPTag(this.getTag().getValue());
		// Writes the constant's KMIP value, not its ordinal.
		ttlvStream.writeKMIPEnumeration(cryptographicAlgorithm.getValue());
	
		return ttlvByteStream.toByteArray();			
	}
	
}
