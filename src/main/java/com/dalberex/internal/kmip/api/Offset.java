package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * The time in seconds between the validity dates of a certificate and those of its replacement. A primitive interval item.
 */
public class Offset extends TTLVStructure implements TTLVEncoder {

	long offset = 0;

	public Offset() {
		setTag(TTLVTag.TagValues.Offset);
	}

	public Offset(long offset) {
		this();
		this.offset = offset;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}

	public String toString() {
		return String.valueOf(offset);
	}

	@Override
	public byte[] encode() throws IOException {
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPInterval(offset);
		return ttlvByteStream.toByteArray();
	}
}
