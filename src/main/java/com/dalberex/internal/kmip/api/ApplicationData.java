/*
 * Holds one application data string and encodes it under the ApplicationData tag as a TTLV text
 * string. Every constructor sets that tag, so encode can rely on it.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * A Kmip Data object for Application Data
 * 
 */
public class ApplicationData extends TTLVStructure implements TTLVEncoder {
  String dataValue = null;

  public ApplicationData() {
    setTag(TTLVTag.TagValues.ApplicationData);
  }

  public ApplicationData(String data) {
    this();
    setDataValue(data);
  }

  /**
   * Has the same effect as setApplicationData: both replace the single stored string.
   */
  public void setDataValue(String data) {
    this.dataValue = data;
  }

  /**
   * To set the application data value
   * 
   * @param data - application data value
   */
  public void setApplicationData(String data) {
    this.dataValue = data;
  }

  public String getDataValue() {
    return dataValue;
  }

  @Override
  public String toString() {
    // Returns the raw value, so this is null until a value is set.
    return dataValue;
  }

  @Override
  public byte[] encode() throws IOException {
    ttlvStream.writeKMIPTag(this.getTag().getValue());
    ttlvStream.writeKMIPTextString(dataValue);
    return ttlvByteStream.toByteArray();
  }
}
