package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;
import com.dalberex.internal.ttlv.TTLVUtil;

import java.io.IOException;

/**
 * Wraps the raw certificate bytes as a KMIP Byte String.
 */
public class CertificateValue extends TTLVStructure implements TTLVEncoder  {
  
  /**
   * KMIP CertificateValue structure.
   * 
   * <P>
   * Class implements KMIP CertificateValue structure.
   * 
   * <pre>
   * 
   * <code>
   *  
   * Tag           Required          Type          Notes
   * -------------------------------------------------------------------------
   * Certificate Value
   *                 Yes        Byte String       The certificate obtained from CA or a self-signed credential. The encoding format is specified by the Certificate Type field.
   * </code>
   * </pre>
   */

  public byte[] certificateValue = null;  

  /**
   * Constructor for CertificateValue.
   */
  public CertificateValue() {
    this.setTag(TTLVTag.TagValues.CertificateValue);
  }

  /**
   * @param v
   *          a byte array of certificate value
   */
  public CertificateValue(byte[] v) {
    this();
    // Copies the input so later changes to the caller's array do not alter the stored value. A
    // null array throws NullPointerException.
    certificateValue = new byte[v.length];
    System.arraycopy(v,0,  certificateValue, 0, v.length);
  }
  
  /**
   * Get the certificate value.
   * 
   * @return
   *          certificate value
   */
  public byte[] getCertificateValue() {
    // Returns the stored array itself, not a copy, so changes by the caller are visible here.
    return certificateValue;
  }
  
  /**
   * Set the digest value.
   * 
   * @param v
   *          digest value
   */
  public void setDigestValue(byte[] v) {
    // Stores into certificateValue exactly as setCertificateValue does, copying the input.
    certificateValue = new byte[v.length];
    System.arraycopy(v, 0, certificateValue, 0, v.length);
  }
  
  /**
   * Set the certificate value.
   * 
   * @param v
   *          certificate value
   */
  public void setCertificateValue(byte[] v) {
    certificateValue = new byte[v.length];
    System.arraycopy(v, 0, certificateValue, 0, v.length);
  }
  
  public String toString() {
    // Hex rendering of the stored bytes.
    return TTLVUtil.toHexString(certificateValue);
  }
  
  public byte[] encode() throws IOException {
    ttlvStream.writeKMIPTag(this.getTag().getValue());
    ttlvStream.writeKMIPByteString(certificateValue);     
    return ttlvByteStream.toByteArray();
  } 
  
}
