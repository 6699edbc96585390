/*
 * Encodes a TTLV boolean under the AsynchronousIndicator tag.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

public class AsynchronousIndicator extends TTLVStructure implements TTLVEncoder {

  /**
   * A constant shared by all instances, so encode always writes true and this class has no way to
   * send false.
   */
  public static final boolean asynchronousIndicator = true;

  public AsynchronousIndicator() {
    setTag(TTLVTag.TagValues.AsynchronousIndicator);
  }

  public boolean getAsynchronousIndicator() {
    return asynchronousIndicator;
  }

  @Override
  public byte[] encode() throws IOException {
    ttlvStream.writeKMIPTag(this.getTag().getValue());
    ttlvStream.writeKMIPBoolean(asynchronousIndicator);
    return ttlvByteStream.toByteArray();
  }
}
