/*
 * Wraps digest bytes in a single tagged byte-string item. The field is public, so callers can also
 * read or replace it directly, and encode writes whatever it holds at the moment it is called.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;
import com.dalberex.internal.ttlv.TTLVUtil;

import java.io.IOException;

/**
 * The digest bytes of a Digest attribute. A primitive byte string item.
 */
public class DigestValue extends TTLVStructure implements TTLVEncoder {

	public byte[] digestValue = null;

	/**
	 * Both constructors set the DigestValue tag here, and encode reads it back through getTag.
	 */
	public DigestValue() {
		setTag(TTLVTag.TagValues.DigestValue);
	}

	public DigestValue(byte[] digestValue) {
		this();
		this.digestValue = digestValue;
	}

	public void setDigestValue(byte[] digestValue) {
		this.digestValue = digestValue;
	}

	public String toString() {
		return TTLVUtil.toHexString(digestValue);
	}

	@Override
	public byte[] encode() throws IOException {
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPByteString(digestValue);
		return ttlvByteStream.toByteArray();
	}
}
