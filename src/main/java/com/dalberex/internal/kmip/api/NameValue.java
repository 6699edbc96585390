/*
 * Holds the text of a name, which NameAttribute adds to its value and reads back through
 * getNameValue; encode writes the NameValue tag and then the text.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * A primitive text item: the tag, then the name as a TextString.
 */
public class NameValue extends TTLVStructure implements TTLVEncoder {

	/**
	 * Null until the constructor or setter gives it a value; toString returns it as is.
	 */
	String nameValue = null;

	public NameValue() {
		setTag(TTLVTag.TagValues.NameValue);
	}

	public NameValue(String nameValue) {
		this();
		this.nameValue = nameValue;
	}

	public String getNameValue() {
		return nameValue;
	}

	public void setNameValue(String nameValue) {
		this.nameValue = nameValue;
	}

	public String toString() {
		return nameValue;
	}

	@Override
	public byte[] encode() throws IOException {
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPTextString(nameValue);
		return ttlvByteStream.toByteArray();
	}
}
