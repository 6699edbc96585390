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
 * The key value of a key block. Plain, it is a structure of the key material and any attributes.
 * Wrapped, KMIP sends it as a Byte String of the wrapped bytes, which this class keeps as the key
 * material.
 */
public class KeyValue extends TTLVStructure implements TTLVEncoder {

	KeyMaterial keyMaterial = null;
	ArrayList<TTLVEncoder> attributes = new ArrayList<TTLVEncoder>();
	/**
	 * False when the value is a Byte String of wrapped key bytes.
	 */
	boolean structure = true;

	public KeyValue() {
		setTag(TTLVTag.TagValues.KeyValue);
	}

	public KeyMaterial getKeyMaterial() {
		return keyMaterial;
	}

	public void setKeyMaterial(KeyMaterial keyMaterial) {
		this.keyMaterial = keyMaterial;
	}

	/**
	 * Takes a Key Value that came as a Byte String, i.e. wrapped key bytes.
	 */
	public void setKeyValue(byte[] wrappedKey) {
		this.keyMaterial = new KeyMaterial(wrappedKey);
		this.structure = false;
	}

	public boolean isStructure() {
		return structure;
	}

	public void setStructure(boolean structure) {
		this.structure = structure;
	}

	public void add(TTLVEncoder attribute) {
		attributes.add(attribute);
	}

	public ArrayList<TTLVEncoder> getAttributes() {
		return attributes;
	}

	@Override
	public byte[] encode() throws IOException {
		ttlvStream.writeKMIPTag(getTag().getValue());
		if (!structure) {
			ttlvStream.writeKMIPByteString(keyMaterial.getKeyMaterial());
			return ttlvByteStream.toByteArray();
		}
		// Members are encoded first because their total byte length must be written before them.
		ByteArrayOutputStream memberBytes = new ByteArrayOutputStream();
		TTLVOutputStream ttlv = new TTLVOutputStream(memberBytes);
		ttlv.write(keyMaterial.encode());
		for (TTLVEncoder attribute : attributes) {
			ttlv.write(attribute.encode());
		}
		ttlvStream.writeKMIPType(TTLVType.TTLVtypes.Sequence);
		ttlvStream.writeKMIPLength(memberBytes.toByteArray().length);
		ttlvStream.write(memberBytes.toByteArray());
		return ttlvByteStream.toByteArray();
	}
}
