/*
 * Holds the minor part of a protocol version, which ProtocolVersion reads for its getters and
 * toString, and writes it as a TTLV Integer under the ProtocolVersionMinor tag.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * The minor number of a protocol version. A primitive integer item.
 */
public class ProtocolVersionMinor extends TTLVStructure implements TTLVEncoder {

	/**
	 * Starts at 0, so a ProtocolVersion built without numbers reports 0 as its minor part.
	 */
	int minorVersion = 0;

	public ProtocolVersionMinor() {
		setTag(TTLVTag.TagValues.ProtocolVersionMinor);
	}

	public ProtocolVersionMinor(int minorVersion) {
		this();
		this.minorVersion = minorVersion;
	}

	public int getProtocolVersionMinor() {
		return minorVersion;
	}

	public void setProtocolVersionMinor(int minorVersion) {
		this.minorVersion = minorVersion;
	}

	public String toString() {
		return String.valueOf(minorVersion);
	}

	@Override
	public byte[] encode() throws IOException {
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPInteger(minorVersion);
		return ttlvByteStream.toByteArray();
	}
}
