package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;
import com.dalberex.security.nae.KMIPKeyFormatTypes;

import java.io.IOException;

/**
 * The Key Format Type of a key block, or the format a Get request asks for. Encoded as an enumeration of the constant's KMIP value.
 */
public class KeyFormat extends TTLVStructure implements TTLVEncoder {

	KMIPKeyFormatTypes.KeyFormatType keyFormatType = null;

	public KeyFormat() {
		setTag(TTLVTag.TagValues.KeyFormatType);
	}

	public KeyFormat(KMIPKeyFormatTypes.KeyFormatType keyFormatType) {
		this();
		this.keyFormatType = keyFormatType;
	}

	public KMIPKeyFormatTypes.KeyFormatType getKeyFormatType() {
		return keyFormatType;
	}

	public void setKeyFormatType(KMIPKeyFormatTypes.KeyFormatType keyFormatType) {
		this.keyFormatType = keyFormatType;
	}

	/**
	 * i is the KMIP value. The constants are declared in value order from 1, so values()[i-1] is the
	 * one with value i; 0 or a value above the constant count throws ArrayIndexOutOfBoundsException.
	 */
	public void setKeyFormatType(int i) {
		this.keyFormatType = KMIPKeyFormatTypes.KeyFormatType.values()[i - 1];
	}

	public String toString() {
		return keyFormatType.getPrintName();
	}

	@Override
	public byte[] encode() throws IOException {
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPEnumeration(keyFormatType.getValue());
		return ttlvByteStream.toByteArray();
	}
}
