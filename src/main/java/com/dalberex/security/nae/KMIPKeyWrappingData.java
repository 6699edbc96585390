package com.dalberex.security.nae;

import com.dalberex.internal.kmip.api.Attribute;
import com.dalberex.internal.kmip.api.EncodingOption;
import com.dalberex.internal.kmip.api.EncryptionKeyInformation;
import com.dalberex.internal.kmip.api.IVCounterNonce;
import com.dalberex.internal.kmip.api.MACSignatureKeyInformation;
import com.dalberex.internal.kmip.api.WrappingMethod;

/**
 * Marks key material given for registration as wrapped, and says how. Added to the KMIPAttributes
 * of a Register request, it becomes the Key Wrapping Data of the key block. It has no attribute
 * name, so it is never sent as an attribute of its own.
 */
public class KMIPKeyWrappingData extends Attribute {

	private WrappingMethod wrappingMethod;
	private EncryptionKeyInformation encryptionKeyInformation;
	private MACSignatureKeyInformation macSignatureKeyInformation;
	private IVCounterNonce ivCounterNonce;
	private EncodingOption encodingOption;

	/**
	 * @param wrappingMethod             required
	 * @param encryptionKeyInformation   the wrapping key, or null
	 * @param macSignatureKeyInformation the MAC or signing key, or null
	 * @param ivCounterNonce             the IV used in wrapping, or null
	 * @param encodingOption             the encoding of the wrapped value, or null
	 */
	public KMIPKeyWrappingData(WrappingMethod wrappingMethod, EncryptionKeyInformation encryptionKeyInformation,
			MACSignatureKeyInformation macSignatureKeyInformation, IVCounterNonce ivCounterNonce,
			EncodingOption encodingOption) {
		super();
		this.wrappingMethod = wrappingMethod;
		this.encryptionKeyInformation = encryptionKeyInformation;
		this.macSignatureKeyInformation = macSignatureKeyInformation;
		this.ivCounterNonce = ivCounterNonce;
		this.encodingOption = encodingOption;
	}

	public WrappingMethod getWrappingMethod() {
		return wrappingMethod;
	}

	public EncryptionKeyInformation getEncryptionKeyInformation() {
		return encryptionKeyInformation;
	}

	public MACSignatureKeyInformation getMACSignatureKeyInformation() {
		return macSignatureKeyInformation;
	}

	public IVCounterNonce getIVCounterNonce() {
		return ivCounterNonce;
	}

	public EncodingOption getEncodingOption() {
		return encodingOption;
	}
}
