/*
 * Pairs a major and a minor number object and encodes them as one Sequence: each member encodes
 * itself into a buffer, then the tag, the Sequence type and the buffer's length are written ahead
 * of the buffered bytes. RequestHeader builds one as 1.1 by default.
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
 * A KMIP protocol version: a structure of the major and the minor number.
 */
public class ProtocolVersion extends TTLVStructure implements TTLVEncoder {

	/**
	 * Both members exist from construction, so the getters and toString work before any number is
	 * set; without the int constructor they report 0 and toString gives "0.0".
	 */
	ProtocolVersionMajor major = new ProtocolVersionMajor();
	ProtocolVersionMinor minor = new ProtocolVersionMinor();

	public ProtocolVersion() {
		setTag(TTLVTag.TagValues.ProtocolVersion);
	}

	public ProtocolVersion(int major, int minor) {
		this();
		// The int constructor writes into the default member objects, while the setters below swap
		// in other objects.
		this.major.setProtocolVersionMajor(major);
		this.minor.setProtocolVersionMinor(minor);
	}

	public int getMajorVersion() {
		return major.getProtocolVersionMajor();
	}

	public int getMinorVersion() {
		return minor.getProtocolVersionMinor();
	}

	public void setProtocolVersionMajor(ProtocolVersionMajor major) {
		this.major = major;
	}

	public void setProtocolVersionMinor(ProtocolVersionMinor minor) {
		this.minor = minor;
	}

	public String toString() {
		return getMajorVersion() + "." + getMinorVersion();
	}

	@Override
	public byte[] encode() throws IOException {
		// Members are encoded first because their total byte length must be written before them.
		ByteArrayOutputStream memberBytes = new ByteArrayOutputStream();
		TTLVOutputStream ttlv = new TTLVOutputStream(memberBytes);
		ttlv.write(major.encode());
		ttlv.write(minor.encode());
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPType(TTLVType.TTLVtypes.Sequence);
		ttlvStream.writeKMIPLength(memberBytes.toByteArray().length);
		ttlvStream.write(memberBytes.toByteArray());
		return ttlvByteStream.toByteArray();
	}
}
