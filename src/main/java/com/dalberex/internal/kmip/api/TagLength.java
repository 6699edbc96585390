package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * The length in bytes of the authentication tag a mode such as GCM produces. A primitive integer item.
 */
public class TagLength extends TTLVStructure implements TTLVEncoder {

	int tagLength = 0;

	public TagLength() {
		setTag(TTLVTag.TagValues.TagLength);
	}

	public TagLength(int tagLength) {
		this();
		this.tagLength = tagLength;
	}

	public int getTagLength() {
		return tagLength;
	}

	public void setTagLength(int tagLength) {
		this.tagLength = tagLength;
	}

	public String toString() {
		return String.valueOf(tagLength);
	}

	@Override
	public byte[] encode() throws IOException {
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPInteger(tagLength);
		return ttlvByteStream.toByteArray();
	}
}
