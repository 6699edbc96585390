/*
 * Carries an identifier string and encodes it as a TTLV text string under the UniqueIdentifier
 * tag; toString returns the raw identifier.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.kmip.annotation.KMIPElement;
import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

@KMIPElement
public class UniqueIdentifier extends TTLVStructure implements TTLVEncoder {

	/**
	 * Null after the no-argument constructor until setUniqueIdentifier is called, and encode
	 * writes whatever value is held at that moment.
	 */
	String uniqueIdentifier;

	public UniqueIdentifier(String uniqueIdentifier) {
		this();
		this.uniqueIdentifier = uniqueIdentifier;
	}

	public UniqueIdentifier() {
		setTag(TTLVTag.TagValues.UniqueIdentifier);
	}

	public String getUniqueIdentifier() {
		return uniqueIdentifier;
	}

	public void setUniqueIdentifier(String uniqueIdentifier) {
		this.uniqueIdentifier = uniqueIdentifier;
	}

	public String toString() {
		// Returns null, not an empty string, when no identifier has been set.
		return uniqueIdentifier;
	}

	@Override
	public byte[] encode() throws IOException {
		this.ttlvStream.writeKMIPTag(getTag().getValue());
		this.ttlvStream.writeKMIPTextString(uniqueIdentifier);
		return this.ttlvByteStream.toByteArray();

	}

}
