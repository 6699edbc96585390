package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;
import com.dalberex.security.nae.KMIPNameAttribute;

import java.io.IOException;

/**
 * Enumeration item naming how a Name Value is to be read.
 */
public class NameType extends TTLVStructure implements TTLVEncoder {

	KMIPNameAttribute.NameTypes nameType = null;

	public NameType() {
		setTag(TTLVTag.TagValues.NameType);
	}

	public NameType(KMIPNameAttribute.NameTypes nameType) {
		this();
		this.nameType = nameType;
	}

	public KMIPNameAttribute.NameTypes getNameType() {
		return nameType;
	}

	public void setNameType(KMIPNameAttribute.NameTypes nameType) {
		this.nameType = nameType;
	}

	/**
	 * i is the KMIP value: 1 for an uninterpreted text string, 2 for a URI. Other values throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setNameType(int i) {
		this.nameType = KMIPNameAttribute.NameTypes.values()[i - 1];
	}

	public String toString() {
		return nameType.getPrintName();
	}

	@Override
	public byte[] encode() throws IOException {
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPEnumeration(nameType.getVal());
		return ttlvByteStream.toByteArray();
	}
}
