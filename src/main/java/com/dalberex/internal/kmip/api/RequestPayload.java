/*
 * Collects the argument items of one operation through add and, in encode, wraps their bytes in
 * one Structure item; RequestBatchItem.encode writes this item after the operation and the
 * optional batch id.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVOutputStream;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;
import com.dalberex.internal.ttlv.TTLVType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Payload of a request batch item: the operation's arguments, encoded in the order they were
 * added.
 */
public class RequestPayload extends TTLVStructure implements TTLVEncoder {

	/**
	 * Holds any TTLVEncoder, duplicates included, and each is encoded as given.
	 */
	ArrayList<TTLVEncoder> payloadObjects = new ArrayList<TTLVEncoder>();

	public RequestPayload() {
		setTag(TTLVTag.TagValues.RequestPayload);
	}

	public void add(TTLVEncoder t) {
		payloadObjects.add(t);
	}

	@Override
	public byte[] encode() throws IOException {
		ByteArrayOutputStream memberBytes = new ByteArrayOutputStream();
		TTLVOutputStream ttlv = new TTLVOutputStream(memberBytes);
		// Members go to a buffer of their own first because the Structure header needs their total
		// length; an empty payload gives a Structure of length zero.
		for (TTLVEncoder t : payloadObjects) {
			ttlv.write(t.encode());
		}
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPType(TTLVType.TTLVtypes.Sequence);
		ttlvStream.writeKMIPLength(memberBytes.toByteArray().length);
		ttlvStream.write(memberBytes.toByteArray());
		return ttlvByteStream.toByteArray();
	}
}
