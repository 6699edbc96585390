/*
 * Holds IV, counter or nonce bytes and writes them as one tagged byte-string item. KeyWrappingData
 * keeps one of these and, when it is set, encodes it as the fourth member of its own structure.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;
import com.dalberex.internal.ttlv.TTLVUtil;

import java.io.IOException;

/**
 * The IV, counter or nonce of an Encrypt or Decrypt operation. A primitive byte string item.
 */
public class IVCounterNonce extends TTLVStructure implements TTLVEncoder {

	byte[] ivCounterNonce = null;

	public IVCounterNonce() {
		setTag(TTLVTag.TagValues.IVCounterNonce);
	}

	public IVCounterNonce(byte[] ivCounterNonce) {
		this();
		this.ivCounterNonce = ivCounterNonce;
	}

	public byte[] getIVCounterNonce() {
		return ivCounterNonce;
	}

	public void setIVCounterNonce(byte[] ivCounterNonce) {
		this.ivCounterNonce = ivCounterNonce;
	}

	public String toString() {
		return TTLVUtil.toHexString(ivCounterNonce);
	}

	/**
	 * Writes the tag, then the bytes as a byte string, and returns the contents of the inherited
	 * byte stream.
	 */
	@Override
	public byte[] encode() throws IOException {
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPByteString(ivCounterNonce);
		return ttlvByteStream.toByteArray();
	}
}
