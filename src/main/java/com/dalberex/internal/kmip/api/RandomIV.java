/*
 * Holds one flag and writes it as a TTLV Boolean under the RandomIV tag; the one-argument
 * constructor calls the other first, so the tag is always set.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * Asks the server to make the IV of an Encrypt operation. A primitive boolean item.
 */
public class RandomIV extends TTLVStructure implements TTLVEncoder {

	/**
	 * False unless set, so a default instance encodes false and toString gives "false".
	 */
	boolean randomIV = false;

	public RandomIV() {
		setTag(TTLVTag.TagValues.RandomIV);
	}

	public RandomIV(boolean randomIV) {
		this();
		this.randomIV = randomIV;
	}

	public void setRandomIV(boolean randomIV) {
		this.randomIV = randomIV;
	}

	public String toString() {
		return String.valueOf(randomIV);
	}

	@Override
	public byte[] encode() throws IOException {
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPBoolean(randomIV);
		return ttlvByteStream.toByteArray();
	}
}
