/*
 * Holds one WrappingMethodType and encodes it under the WrappingMethod tag as a TTLV enumeration
 * of that type's numeric code. encode refuses to write when no type is set, and a type can also be
 * chosen from its numeric code.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

public class WrappingMethod extends TTLVStructure implements TTLVEncoder {
	
	
	WrappingMethodTypes.WrappingMethodType wrappingMethodType = null;
	
	public WrappingMethod(WrappingMethodTypes.WrappingMethodType wrappingMethodType) {
		this();
		this.wrappingMethodType = wrappingMethodType;
	}
	
	public WrappingMethod() {
		setTag(TTLVTag.TagValues.WrappingMethod);
	}
	
	public WrappingMethodTypes.WrappingMethodType getWrappingMethodType() {
		return wrappingMethodType;
	}

	public void setWrappingMethodType(WrappingMethodTypes.WrappingMethodType kft) {
		wrappingMethodType = kft;
	}
	
	/**
	 * Maps the 1-based code to an enum constant by position; for example, ordinal 3 reads
	 * values()[2], which is EncryptThenMACSign. Values outside 1 to 5 throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setWrappingMethodType(int ordinal) {
		WrappingMethodTypes.WrappingMethodType[] wmt = WrappingMethodTypes.WrappingMethodType.values();
		wrappingMethodType = wmt[ordinal-1];
	}
	
	public String toString() {
		// Throws NullPointerException when no type has been set.
		return this.wrappingMethodType.getPrintName();
	}

	@Override
	public byte[] encode() throws IOException {
		// Checked before anything is written, so an unset type writes nothing.
		if (this.wrappingMethodType == null) {
			throw new IOException("Operation cannot be null");
		}
		this.ttlvStream.writeKMIPTag(getTag().getValue());
		this.ttlvStream.writeKMIPEnumeration(wrappingMethodType.getValue());
		return this.ttlvByteStream.toByteArray();	
	}

	
}
