/*
 * Wraps one KMIP certificate type value and encodes it as the certificate type tag followed by its
 * enumeration code, writing into the buffer inherited from TTLVStructure.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;
import com.dalberex.security.nae.KMIPCertificateTypes;

import java.io.IOException;

public class CertificateType extends TTLVStructure implements TTLVEncoder {

  private static KMIPCertificateTypes[] certificateTypes = KMIPCertificateTypes.values();

  KMIPCertificateTypes certificateType; 
  
  public CertificateType() {
    this.setTag(TTLVTag.TagValues.CertificateType);  
  }
  
  public CertificateType(KMIPCertificateTypes ct) {
    this();
    this.certificateType = ct;
  }
  
  public KMIPCertificateTypes getCertificateType() {
    return certificateType;
  }
  
  public void setCertificateType(KMIPCertificateTypes ct) {
    this.certificateType = ct;
  }
  
  /**
   * Picks by declaration position, not by code: 1 selects the first constant of
   * KMIPCertificateTypes.values(), and 0 or a number past the last constant throws
   * ArrayIndexOutOfBoundsException.
   */
  public void setCertificateType(int i) {
    this.certificateType = certificateTypes[i-1];
  }
  
  public String toString() {
    return certificateType.getPrintName();
  }
  
  /**
   * Throws NullPointerException if no type was set.
   */
  public byte[] encode() throws IOException {
    ttlvStream.writeKMIPTag(this.getTag().getValue());
    ttlvStream.writeKMIPEnumeration(certificateType.getValue());

    return ttlvByteStream.toByteArray();
  }
  
}
