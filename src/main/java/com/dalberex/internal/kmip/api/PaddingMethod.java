package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * The Padding Method of Cryptographic Parameters. Encoded as an enumeration of the constant's KMIP value.
 */
public class PaddingMethod extends TTLVStructure implements TTLVEncoder {

	PaddingMethods.Padding paddingMethod = null;

	public PaddingMethod() {
		setTag(TTLVTag.TagValues.PaddingMethod);
	}

	public PaddingMethod(PaddingMethods.Padding paddingMethod) {
		this();
		this.paddingMethod = paddingMethod;
	}

	public PaddingMethods.Padding getPaddingMethod() {
		return paddingMethod;
	}

	/**
	 * i is the KMIP value. The constants are declared in value order from 1, so values()[i-1] is the
	 * one with value i; 0 or a value above the constant count throws ArrayIndexOutOfBoundsException.
	 */
	public void setPaddingMethod(int i) {
		this.paddingMethod = PaddingMethods.Padding.values()[i - 1];
	}

	public String toString() {
		return paddingMethod.getPrintName();
	}

	@Override
	public byte[] encode() throws IOException {
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPEnumeration(paddingMethod.getValue());
		return ttlvByteStream.toByteArray();
	}
}
