/*
 * Wraps a username string as one TTLV element, the Username tag followed by a text-string value,
 * with no enclosing sequence.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * Represents a Username attribute, encoded as a TextString.
 */
class Username extends TTLVStructure implements TTLVEncoder {

	String username;

	public Username(String username) {
		this.username = username;
		setTag(TTLVTag.TagValues.Username);
	}

	@Override
	public byte[] encode() throws IOException {
		// As in Password, no type or length is written here before the value.
		this.ttlvStream.writeKMIPTag(getTag().getValue());
		this.ttlvStream.writeKMIPTextString(username);
		return this.ttlvByteStream.toByteArray();
	}

}
