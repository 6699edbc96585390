/*
 * Encodes a private key as a TTLV Sequence whose one member is its key block. encode has
 * encodeMembers write the key block's bytes into a separate buffer. It then writes the tag, the
 * Sequence type, the length of that buffer and its contents into the inherited stream. The key
 * block must be set before encode is called.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVOutputStream;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;
import com.dalberex.internal.ttlv.TTLVType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A private key. Encodes as a Sequence whose only member is the key block.
 */
public class PrivateKey extends TTLVStructure implements ManagedObject, TTLVEncoder {

	KeyBlock keyBlock = null;

	public PrivateKey() {
		setTag(TTLVTag.TagValues.PrivateKey);
	}

	public PrivateKey(KeyBlock keyBlock) {
		this();
		this.keyBlock = keyBlock;
	}

	@Override
	public KeyBlock getKeyBlock() {
		return keyBlock;
	}

	@Override
	public void setKeyBlock(KeyBlock keyBlock) {
		this.keyBlock = keyBlock;
	}

	@Override
	public byte[] encode() throws IOException {
		// The member bytes are gathered first so the header can state their length. For example,
		// an 80-byte key block encoding gives a length of 80.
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
		ttlv.write(keyBlock.encode());
		return memberBytes;
	}

}
