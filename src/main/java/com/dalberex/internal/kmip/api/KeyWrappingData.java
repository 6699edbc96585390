/*
 * Describes how the value of a key block is wrapped and writes that description as one Sequence
 * item of up to five members. The members come either from the individual setters or, all at once,
 * from the getters of a KMIPKeyWrappingData. On encode, encodeMembers first writes the members
 * into a private buffer. Only after that does encode write the tag, the Sequence type, the
 * buffer's length and the buffer itself to the inherited stream. When a KeyBlock has one of these
 * set, it writes it as its last member.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVOutputStream;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;
import com.dalberex.internal.ttlv.TTLVType;
import com.dalberex.security.nae.KMIPKeyWrappingData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * How the key value of a key block is wrapped: the wrapping method, the wrapping keys, the IV and the encoding option.
 */
public class KeyWrappingData extends TTLVStructure implements TTLVEncoder {

	/**
	 * Required: encodeMembers calls encode on it without a null check, so it must be set before
	 * encode, or a NullPointerException is thrown.
	 */
	WrappingMethod wrappingMethod = null;
	EncryptionKeyInformation encryptionKeyInformation = null;
	MACSignatureKeyInformation macSignatureKeyInformation = null;
	IVCounterNonce ivCounterNonce = null;
	EncodingOption encodingOption = null;

	public KeyWrappingData() {
		setTag(TTLVTag.TagValues.KeyWrappingData);
	}

	/**
	 * Takes the wrapping details the caller gave in KMIPAttributes.
	 */
	public KeyWrappingData(KMIPKeyWrappingData keyWrappingData) {
		// Sets the tag before the five members are taken from the argument. A null argument then
		// throws NullPointerException at the first getter call.
		this();
		this.wrappingMethod = keyWrappingData.getWrappingMethod();
		this.encryptionKeyInformation = keyWrappingData.getEncryptionKeyInformation();
		this.macSignatureKeyInformation = keyWrappingData.getMACSignatureKeyInformation();
		this.ivCounterNonce = keyWrappingData.getIVCounterNonce();
		this.encodingOption = keyWrappingData.getEncodingOption();
	}

	public WrappingMethod getWrappingMethod() {
		return wrappingMethod;
	}

	public void setWrappingMethod(WrappingMethod wrappingMethod) {
		this.wrappingMethod = wrappingMethod;
	}

	public EncryptionKeyInformation getEncryptionKeyInformation() {
		return encryptionKeyInformation;
	}

	public void setEncryptionKeyInformation(EncryptionKeyInformation encryptionKeyInformation) {
		this.encryptionKeyInformation = encryptionKeyInformation;
	}

	public MACSignatureKeyInformation getMACSignatureKeyInformation() {
		return macSignatureKeyInformation;
	}

	public void setMACSignatureKeyInformation(MACSignatureKeyInformation macSignatureKeyInformation) {
		this.macSignatureKeyInformation = macSignatureKeyInformation;
	}

	public IVCounterNonce getIVCounterNonce() {
		return ivCounterNonce;
	}

	public void setIVCounterNonce(IVCounterNonce ivCounterNonce) {
		this.ivCounterNonce = ivCounterNonce;
	}

	public EncodingOption getEncodingOption() {
		return encodingOption;
	}

	public void setEncodingOption(EncodingOption encodingOption) {
		this.encodingOption = encodingOption;
	}

	@Override
	public byte[] encode() throws IOException {
		// Members are encoded first because their total byte length must be written before them.
		ByteArrayOutputStream memberBytes = encodeMembers();
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPType(TTLVType.TTLVtypes.Sequence);
		// The length is the byte count of all encoded members together. With only the wrapping
		// method set, it equals the size of that one member's encoding.
		ttlvStream.writeKMIPLength(memberBytes.toByteArray().length);
		ttlvStream.write(memberBytes.toByteArray());
		return ttlvByteStream.toByteArray();
	}

	/**
	 * Members are written in the order the KMIP specification gives; optional members that are
	 * not set are left out.
	 */
	private ByteArrayOutputStream encodeMembers() throws IOException {
		ByteArrayOutputStream memberBytes = new ByteArrayOutputStream();
		TTLVOutputStream ttlv = new TTLVOutputStream(memberBytes);
		// The order is fixed: wrapping method, encryption key information, MAC/signature key
		// information, IV, encoding option. A member left null is skipped, so with only the method
		// and the IV set, the buffer holds those two items in that order.
		ttlv.write(wrappingMethod.encode());
		if (encryptionKeyInformation != null) {
			ttlv.write(encryptionKeyInformation.encode());
		}
		if (macSignatureKeyInformation != null) {
			ttlv.write(macSignatureKeyInformation.encode());
		}
		if (ivCounterNonce != null) {
			ttlv.write(ivCounterNonce.encode());
		}
		if (encodingOption != null) {
			ttlv.write(encodingOption.encode());
		}
		return memberBytes;
	}
}
