/*
 * Holds the major part of a protocol version, which ProtocolVersion reads for its getters and
 * toString, and writes it as a TTLV Integer under the ProtocolVersionMajor tag.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * The major number of a protocol version. A primitive integer item.
 */
public class ProtocolVersionMajor extends TTLVStructure implements TTLVEncoder {

	/**
	 * Starts at 0, so a ProtocolVersion built without numbers reports 0 as its major part.
	 */
	int majorVersion = 0;

	public ProtocolVersionMajor() {
		setTag(TTLVTag.TagValues.ProtocolVersionMajor);
	}

	public ProtocolVersionMajor(int majorVersion) {
		this();
		this.majorVersion = majorVersion;
	}

	public int getProtocolVersionMajor() {
		return majorVersion;
	}

	public void setProtocolVersionMajor(int majorVersion) {
		this.majorVersion = majorVersion;
	}

	public String toString() {
		return String.valueOf(majorVersion);
	}

	@Override
	public byte[] encode() throws IOException {
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPInteger(majorVersion);
		return ttlvByteStream.toByteArray();
	}
}
