package com.dalberex.security.nae;

import com.dalberex.internal.kmip.api.Attribute;
import com.dalberex.internal.kmip.api.AttributeValue;
import com.dalberex.internal.kmip.api.EncodingOption;
import com.dalberex.internal.kmip.api.EncryptionKeyInformation;
import com.dalberex.internal.kmip.api.KeyWrappingSpecification;
import com.dalberex.internal.kmip.api.MACSignatureKeyInformation;
import com.dalberex.internal.kmip.api.WrappingMethod;

import java.io.IOException;

/**
 * Asks the server to return a key wrapped. Added to the KMIPAttributes of a Get request, it is
 * sent as the request's Key Wrapping Specification. Its attribute value holds the same members,
 * so KMIPAttributes.getKeyWrappingSpecification reads them back.
 */
public class KMIPKeyWrapSpecification extends Attribute {

	/**
	 * @param wrappingMethod             required
	 * @param encryptionKeyInformation   the wrapping key, or null
	 * @param macSignatureKeyInformation the MAC or signing key, or null
	 * @param encodingOption             the encoding of the wrapped value, or null
	 */
	public KMIPKeyWrapSpecification(WrappingMethod wrappingMethod, EncryptionKeyInformation encryptionKeyInformation,
			MACSignatureKeyInformation macSignatureKeyInformation, EncodingOption encodingOption) {
		super(KMIPAttributeNames.KMIPAttribute.KeyWrappingSpecification, new AttributeValue());
		add(wrappingMethod);
		if (encryptionKeyInformation != null) {
			add(encryptionKeyInformation);
		}
		if (macSignatureKeyInformation != null) {
			add(macSignatureKeyInformation);
		}
		if (encodingOption != null) {
			add(encodingOption);
		}
	}

	/**
	 * Encodes as a Key Wrapping Specification structure, not as an Attribute.
	 */
	@Override
	public byte[] encode() throws IOException {
		KeyWrappingSpecification kws = new KeyWrappingSpecification();
		for (Object member : getAttributeValue().getAttributes()) {
			if (member instanceof WrappingMethod) {
				kws.setWrappingMethod((WrappingMethod) member);
			} else if (member instanceof EncryptionKeyInformation) {
				kws.setEncryptionKeyInformation((EncryptionKeyInformation) member);
			} else if (member instanceof MACSignatureKeyInformation) {
				kws.setMACSignatureKeyInformation((MACSignatureKeyInformation) member);
			} else if (member instanceof EncodingOption) {
				kws.setEncodingOption((EncodingOption) member);
			}
		}
		return kws.encode();
	}
}
