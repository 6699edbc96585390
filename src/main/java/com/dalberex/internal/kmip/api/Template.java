/*
 * Collects attributes into a Template element and encodes them as one TTLV sequence. Members are
 * encoded in insertion order into a scratch buffer first, so the length in the header equals their
 * combined byte size. An empty list yields a sequence of length zero.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.kmip.annotation.KMIPElement;
import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVOutputStream;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;
import com.dalberex.internal.ttlv.TTLVType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

@KMIPElement
public class Template extends TTLVStructure implements TTLVEncoder {

	ArrayList<Attribute> attributes = new ArrayList<Attribute>();

	public Template() {
		setTag(TTLVTag.TagValues.Template);
	}

	public void add(Attribute attr) {
		attributes.add(attr);
	}

	public void add(TTLVEncoder attr) {
		// The cast throws ClassCastException when the encoder is not an Attribute; a null argument
		// passes the cast and is stored, and only fails when encode reaches it.
		Attribute attribute = (Attribute) attr;
		attributes.add(attribute);
	}

	/**
	 * Returns the live list, so changes made by callers change what encode writes.
	 */
	public ArrayList<Attribute> getAttributes() {
		return attributes;
	}

	@Override
	public byte[] encode() throws IOException {
		ByteArrayOutputStream memberBytes = encodeMembers();
  		this.ttlvStream.writeKMIPTag(getTag().getValue());
		this.ttlvStream.writeKMIPType(TTLVType.TTLVtypes.Sequence);
		this.ttlvStream.writeKMIPLength(memberBytes.toByteArray().length);
		this.ttlvStream.write(memberBytes.toByteArray());
		return this.ttlvByteStream.toByteArray();
	}

	private ByteArrayOutputStream encodeMembers() throws IOException {
		ByteArrayOutputStream memberBytes = new ByteArrayOutputStream();
		TTLVOutputStream ttlv = new TTLVOutputStream(memberBytes);
		// Attributes are written in the order they were added, with no check for duplicates.
		for (Attribute templateAttribute : attributes) {
			ttlv.write(templateAttribute.encode());
		}
		return memberBytes;
	}


}
