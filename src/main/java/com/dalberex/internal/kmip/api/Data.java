/*
 * Carries a byte array under the Data tag and writes it as one tagged byte-string item.
 * getDataValue and setData read and replace the same field that encode and toString use.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;
import com.dalberex.internal.ttlv.TTLVUtil;

import java.io.IOException;

/**
 * The plain or cipher text of an Encrypt or Decrypt operation. A primitive byte string item.
 */
public class Data extends TTLVStructure implements TTLVEncoder {

	byte[] dataValue = null;

	public Data() {
		setTag(TTLVTag.TagValues.Data);
	}

	/**
	 * Calls this() first so that the tag is set before the bytes are stored.
	 */
	public Data(byte[] dataValue) {
		this();
		this.dataValue = dataValue;
	}

	public byte[] getDataValue() {
		return dataValue;
	}

	public void setData(byte[] dataValue) {
		this.dataValue = dataValue;
	}

	public String toString() {
		return TTLVUtil.toHexString(dataValue);
	}

	@Override
	public byte[] encode() throws IOException {
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPByteString(dataValue);
		return ttlvByteStream.toByteArray();
	}
}
