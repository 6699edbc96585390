/*
 * Holds an object group name and writes it as one TTLV text item under the ObjectGroup tag; the
 * one-argument constructor calls the no-argument one first so the tag is always set.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * The name of a group of objects. A primitive text item.
 */
public class ObjectGroup extends TTLVStructure implements TTLVEncoder {

	String objectGroup = null;

	public ObjectGroup() {
		setTag(TTLVTag.TagValues.ObjectGroup);
	}

	public ObjectGroup(String objectGroup) {
		this();
		this.objectGroup = objectGroup;
	}

	public String getObjectGroup() {
		return objectGroup;
	}

	public void setObjectGroup(String objectGroup) {
		this.objectGroup = objectGroup;
	}

	public String toString() {
		return objectGroup;
	}

	@Override
	public byte[] encode() throws IOException {
		// Bytes go to the stream inherited from TTLVStructure; the returned array is that stream's
		// whole content.
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPTextString(objectGroup);
		return ttlvByteStream.toByteArray();
	}
}
