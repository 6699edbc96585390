package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * The length in bits of the IV a mode such as GCM uses. A primitive integer item.
 */
public class IVLength extends TTLVStructure implements TTLVEncoder {

	int ivLength = 0;

	public IVLength() {
		setTag(TTLVTag.TagValues.IVLength);
	}

	public IVLength(int ivLength) {
		this();
		this.ivLength = ivLength;
	}

	public void setIVLength(int ivLength) {
		this.ivLength = ivLength;
	}

	public String toString() {
		return String.valueOf(ivLength);
	}

	@Override
	public byte[] encode() throws IOException {
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPInteger(ivLength);
		return ttlvByteStream.toByteArray();
	}
}
