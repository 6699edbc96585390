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
 * The key block of a key or secret data: the format, the key value, the algorithm and length of
 * the key, and the wrapping data when the value is wrapped.
 */
public class KeyBlock extends TTLVStructure implements TTLVEncoder {

	KeyFormat keyFormat = null;
	KeyValue keyValue = null;
	CryptographicAlgorithm cryptographicAlgorithm = null;
	CryptographicLength cryptographicLength = null;
	KeyWrappingData keyWrappingData = null;
	/**
	 * Members this class does not model, such as the Key Compression Type, kept as decoded.
	 */
	ArrayList<TTLVEncoder> otherMembers = new ArrayList<TTLVEncoder>();

	public KeyBlock() {
		setTag(TTLVTag.TagValues.KeyBlock);
	}

	public KeyFormat getKeyFormat() {
		return keyFormat;
	}

	public void setKeyFormat(KeyFormat keyFormat) {
		this.keyFormat = keyFormat;
	}

	public KeyValue getKeyValue() {
		return keyValue;
	}

	public void setKeyValue(KeyValue keyValue) {
		this.keyValue = keyValue;
	}

	public CryptographicAlgorithm getCryptographicAlgorithm() {
		return cryptographicAlgorithm;
	}

	public void setCryptographicAlgorithm(CryptographicAlgorithm cryptographicAlgorithm) {
		this.cryptographicAlgorithm = cryptographicAlgorithm;
	}

	public CryptographicLength getCryptographicLength() {
		return cryptographicLength;
	}

	public void setCryptographicLength(CryptographicLength cryptographicLength) {
		this.cryptographicLength = cryptographicLength;
	}

	public void setKeyWrappingData(KeyWrappingData keyWrappingData) {
		this.keyWrappingData = keyWrappingData;
	}

	public void add(TTLVEncoder member) {
		otherMembers.add(member);
	}

	@Override
	public byte[] encode() throws IOException {
		// Members are encoded first because their total byte length must be written before them.
		ByteArrayOutputStream memberBytes = encodeMembers();
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPType(TTLVType.TTLVtypes.Sequence);
		ttlvStream.writeKMIPLength(memberBytes.toByteArray().length);
		ttlvStream.write(memberBytes.toByteArray());
		return ttlvByteStream.toByteArray();
	}

	/**
	 * The order is the one the KMIP specification gives: format, value, algorithm, length,
	 * wrapping data. Format and value are required; the others are left out when not set.
	 */
	private ByteArrayOutputStream encodeMembers() throws IOException {
		ByteArrayOutputStream memberBytes = new ByteArrayOutputStream();
		TTLVOutputStream ttlv = new TTLVOutputStream(memberBytes);
		ttlv.write(keyFormat.encode());
		for (TTLVEncoder member : otherMembers) {
			ttlv.write(member.encode());
		}
		ttlv.write(keyValue.encode());
		if (cryptographicAlgorithm != null) {
			ttlv.write(cryptographicAlgorithm.encode());
		}
		if (cryptographicLength != null) {
			ttlv.write(cryptographicLength.encode());
		}
		if (keyWrappingData != null) {
			ttlv.write(keyWrappingData.encode());
		}
		return memberBytes;
	}
}
