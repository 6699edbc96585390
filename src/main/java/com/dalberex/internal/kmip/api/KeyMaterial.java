/*
 * Holds raw key bytes and writes them as one tagged byte-string item. KeyValue encodes it as the
 * first member of its structure; for a wrapped value, KeyValue writes only these bytes, as its own
 * byte string.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;
import com.dalberex.internal.ttlv.TTLVUtil;

import java.io.IOException;

/**
 * The key bytes of a key value. A primitive byte string item.
 */
public class KeyMaterial extends TTLVStructure implements TTLVEncoder {

	byte[] keyMaterial = null;

	public KeyMaterial() {
		setTag(TTLVTag.TagValues.KeyMaterial);
	}

	public KeyMaterial(byte[] keyMaterial) {
		this();
		this.keyMaterial = keyMaterial;
	}

	/**
	 * KeyValue reads the bytes through this getter when the value is wrapped, so this class's own
	 * tag is not written in that case.
	 */
	public byte[] getKeyMaterial() {
		return keyMaterial;
	}

	public void setKeyMaterial(byte[] keyMaterial) {
		this.keyMaterial = keyMaterial;
	}

	public String toString() {
		return TTLVUtil.toHexString(keyMaterial);
	}

	@Override
	public byte[] encode() throws IOException {
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPByteString(keyMaterial);
		return ttlvByteStream.toByteArray();
	}
}
