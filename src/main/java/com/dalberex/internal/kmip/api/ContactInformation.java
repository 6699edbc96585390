/*
 * Holds a KMIP contact information text and encodes it by hand as the tag, the text string type,
 * the byte length and the raw bytes.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;
import com.dalberex.internal.ttlv.TTLVType;

import java.io.IOException;

public class ContactInformation extends TTLVStructure implements TTLVEncoder {
  
   String contactInformation = null;
  
   public ContactInformation() {
     this.setTag(TTLVTag.TagValues.ContactInformation);
   }
   
  public ContactInformation(String s) {
    this();
    contactInformation = s;
  }
  
  public void setContactInformation(String s) {
    contactInformation = s;
  }
  
  public String getContactInformation() {
    return contactInformation;
  }
  
  /**
   * Fails with NullPointerException when no text was set; getBytes uses the platform default
   * charset, so under UTF-8 "é" is one character but gives a length of 2.
   */
  public byte [] encode() throws IOException {
    ttlvStream.writeKMIPTag(this.getTag().getValue());        
    ttlvStream.writeKMIPType(TTLVType.TTLVtypes.TextString);
    // the length must count the encoded bytes, not the characters
    byte[] contactBytes = contactInformation.getBytes();
    ttlvStream.writeKMIPLength(contactBytes.length);
    ttlvStream.write(contactBytes);
    return ttlvByteStream.toByteArray();
  }
  
  
}
