/*
 * Holds one namespace string and encodes it under the ApplicationNamespace tag as a TTLV text
 * string, the same shape ApplicationData uses for its value.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

public class ApplicationNamespace extends TTLVStructure implements TTLVEncoder {
  String namespace = null;

  public ApplicationNamespace() {
    setTag(TTLVTag.TagValues.ApplicationNamespace);
  }

  public ApplicationNamespace(String data) {
    this();
    setDataValue(data);
  }

  public void setDataValue(String data) {
    this.namespace = data;
  }

  /**
   * Reads the value that setDataValue, setApplicationNamespace and the one-argument constructor
   * all write.
   */
  public String getNameValue() {
    return namespace;
  }

  public void setApplicationNamespace(String data) {
    this.namespace = data;
  }

  @Override
  public String toString() {
    // Null until a namespace is set.
    return namespace;
  }

  @Override
  public byte[] encode() throws IOException {
    ttlvStream.writeKMIPTag(this.getTag().getValue());
    ttlvStream.writeKMIPTextString(namespace);
    return ttlvByteStream.toByteArray();
  }
}
