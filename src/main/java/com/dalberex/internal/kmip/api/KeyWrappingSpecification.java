/*
 * Tells the server how to wrap a key it returns, and writes that request as one Sequence item of
 * up to four members. It follows the same pattern as KeyWrappingData but has no IV member. encode
 * first has encodeMembers fill a private buffer. It then writes the tag, the Sequence type, the
 * buffer's length and the buffer to the inherited stream, because the length has to come before
 * the members.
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
 * How the server is to wrap a key it returns: the wrapping method, the wrapping keys and the encoding option.
 */
public class KeyWrappingSpecification extends TTLVStructure implements TTLVEncoder {

	/**
	 * Required: encodeMembers writes it without a null check, so encode throws
	 * NullPointerException if it was never set.
	 */
	WrappingMethod wrappingMethod = null;
	EncryptionKeyInformation encryptionKeyInformation = null;
	MACSignatureKeyInformation macSignatureKeyInformation = null;
	EncodingOption encodingOption = null;

	public KeyWrappingSpecification() {
		setTag(TTLVTag.TagValues.KeyWrappingSpecification);
	}

	/**
	 * Any of the three optional arguments may be null; a null one is left out when encoding.
	 */
	public KeyWrappingSpecification(WrappingMethod wrappingMethod, EncryptionKeyInformation encryptionKeyInformation, MACSignatureKeyInformation macSignatureKeyInformation, EncodingOption encodingOption) {
		this();
		this.wrappingMethod = wrappingMethod;
		this.encryptionKeyInformation = encryptionKeyInformation;
		this.macSignatureKeyInformation = macSignatureKeyInformation;
		this.encodingOption = encodingOption;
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
		// For example, with only the wrapping method and the encoding option set, this length is
		// the sum of those two members' encoded sizes.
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
		// Members are written as wrapping method, encryption key information, MAC/signature key
		// information, encoding option. This order holds whichever optional members are present.
		ttlv.write(wrappingMethod.encode());
		if (encryptionKeyInformation != null) {
			ttlv.write(encryptionKeyInformation.encode());
		}
		if (macSignatureKeyInformation != null) {
			ttlv.write(macSignatureKeyInformation.encode());
		}
		if (encodingOption != null) {
			ttlv.write(encodingOption.encode());
		}
		return memberBytes;
	}
}
