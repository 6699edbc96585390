/*
 * Holds the identifier text of the object a Link attribute points at and writes it as one TTLV
 * item: the LinkedObjectIdentifier tag, then the text through writeKMIPTextString. Both
 * constructors set the tag, so encode can read it back from getTag.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * The unique identifier of the object a Link attribute points at. A primitive text item.
 */
public class LinkedObjectIdentifier extends TTLVStructure implements TTLVEncoder {

	/**
	 * Null until the constructor or setter gives it a value; toString returns it unchanged.
	 */
	String linkedObjectIdentifier = null;

	public LinkedObjectIdentifier() {
		setTag(TTLVTag.TagValues.LinkedObjectIdentifier);
	}

	public LinkedObjectIdentifier(String linkedObjectIdentifier) {
		this();
		this.linkedObjectIdentifier = linkedObjectIdentifier;
	}

	public String getLinkedObjectIdentifier() {
		return linkedObjectIdentifier;
	}

	public void setLinkedObjectIdentifier(String linkedObjectIdentifier) {
		this.linkedObjectIdentifier = linkedObjectIdentifier;
	}

	public String toString() {
		return linkedObjectIdentifier;
	}

	@Override
	public byte[] encode() throws IOException {
		// The tag goes first, into the stream inherited from TTLVStructure, and the returned array
		// is that stream's whole content.
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPTextString(linkedObjectIdentifier);
		return ttlvByteStream.toByteArray();
	}
}
