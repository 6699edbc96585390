/*
 * Wraps a password string as one TTLV element, the Password tag followed by a text-string value,
 * with no enclosing sequence.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * Represents a Password attribute, encoded as a TextString.
 */
class Password extends TTLVStructure implements TTLVEncoder {

	String password;

	public Password(String password) {
		this.password = password;
		setTag(TTLVTag.TagValues.Password);
	}

	@Override
	public byte[] encode() throws IOException {
		// Unlike the sequence-type classes, no type or length is written here before the value.
		this.ttlvStream.writeKMIPTag(getTag().getValue());
		this.ttlvStream.writeKMIPTextString(password);
		return this.ttlvByteStream.toByteArray();
	}

}
