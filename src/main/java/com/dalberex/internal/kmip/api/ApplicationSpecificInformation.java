/*
 * Groups an ApplicationNamespace and an ApplicationData and encodes them as one TTLV Sequence
 * under the ApplicationSpecificInformation tag. encode first serializes both members into a
 * separate buffer through encodeMembers. It then writes the tag, the type and that buffer's length
 * before copying the buffer in, because the length has to come before the payload.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVOutputStream;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;
import com.dalberex.internal.ttlv.TTLVType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A kmip data object for Application Specific Information
 * 
 */
public class ApplicationSpecificInformation extends TTLVStructure implements TTLVEncoder {

  ApplicationNamespace applicationNamespace = null;
  ApplicationData      applicationData      = null;

  public ApplicationSpecificInformation() {
    setTag(TTLVTag.TagValues.ApplicationSpecificInformation);

  }

  public ApplicationSpecificInformation(ApplicationNamespace namespace, ApplicationData data) {
    this();
    this.applicationNamespace = namespace;
    this.applicationData = data;
  }

  public ApplicationNamespace getApplicationNamespace() {
    return applicationNamespace;
  }

  public void setApplicationNamespace(ApplicationNamespace applicationNamespace) {
    this.applicationNamespace = applicationNamespace;
  }

  public ApplicationData getApplicationData() {
    return applicationData;
  }

  public void setApplicationData(ApplicationData applicationData) {
    this.applicationData = applicationData;
  }

  @Override
  public byte[] encode() throws IOException {
    // Both members must be set before this call: encodeMembers calls encode on each with no null
    // check, so a missing one throws NullPointerException.
    ByteArrayOutputStream objectBytes = encodeMembers();

    ttlvStream.writeKMIPTag(this.getTag().getValue());
    ttlvStream.writeKMIPType(TTLVType.TTLVtypes.Sequence);
    // The length counts only the members' bytes, so a 16-byte namespace encoding plus a 24-byte
    // data encoding gives 40.
    ttlvStream.writeKMIPLength(objectBytes.toByteArray().length);
    ttlvStream.write(objectBytes.toByteArray());

    return ttlvByteStream.toByteArray();
  }

  private ByteArrayOutputStream encodeMembers() throws IOException {

    ByteArrayOutputStream objectBytes = new ByteArrayOutputStream();
    TTLVOutputStream objectStream = new TTLVOutputStream(objectBytes);

    // Namespace is written first, then data, and that is the order they take inside the sequence.
    objectStream.write(applicationNamespace.encode());
    objectStream.write(applicationData.encode());
    return objectBytes;
  }
}
