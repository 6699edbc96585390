package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * Holds one Text String attribute. Unlike the structured types, encode writes no Sequence wrapper,
 * only the tag and the string.
 */
public class CertificateSubjectAlternativeName extends TTLVStructure implements TTLVEncoder  {
	
	/**
	 * KMIP CertificateSubjectAlternativeName structure.
	 * 
	 * <P>
	 * Class implements KMIP CertificateSubjectAlternativeName structure.
	 * 
	 * <pre>
	 * 
	 * <code>
	 * 
	 * Tag           Required          Type          Notes
	 * -------------------------------------------------------------------------
	 * Certificate Subject Alternative Name
	 *                 Yes        Text String       Subject Alternative Name of the certificate, e.g.,
	 *                                              an e-mail address.
	 * </code>
	 * </pre>
	 */
	
  String subjectAlternativeName = null;	
  
  /**
   * Constructor for CertificateSubjectAlternativeName.
   */
  public CertificateSubjectAlternativeName() {
  	// Every constructor path must set the tag, because encode reads it back through getTag().
  	this.setTag(TTLVTag.TagValues.CertificateSubjectAlternativeName);
  }

  /**
   * @param subjectAlternativeName
   *          the alternative name of the certificate
   */
  public CertificateSubjectAlternativeName(String subjectAlternativeName) {
    // Chains to the no-arg constructor so the tag is set before the name is stored.
    this();
    this.subjectAlternativeName = subjectAlternativeName;
  }
  
  /**
   * Get the certificate subject alternative name.
   * 
   * @return
   *          certificate subject alternative name
   */
  public String getCertificateSubjectAlternativeName() {
  	return subjectAlternativeName;
  }
 
  /**
   * Set the certificate subject alternative name.
   * 
   * @param subjectAlternativeName
   *          certificate subject alternative name
   */
  public void setCertificateSubjectAlternativeName(String subjectAlternativeName) {
  	this.subjectAlternativeName = subjectAlternativeName;
  }
 
  public byte[] encode() throws IOException {
    // Tag first, then the value. Swapping these breaks the TTLV layout.
    ttlvStream.writeKMIPTag(this.getTag().getValue());
    ttlvStream.writeKMIPTextString(subjectAlternativeName);
    return ttlvByteStream.toByteArray();
  }
	
	
}
