/*
 * Holds the issuer's alternative name as text and encodes it as a TTLV text string under the
 * CertificateIssuerAlternativeName tag.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * Alternative name of the certificate issuer. A primitive text item.
 */
public class CertificateIssuerAlternativeName extends TTLVStructure implements TTLVEncoder {

	/**
	 * Stays null until the constructor or the setter gives it a value, and toString then returns
	 * null.
	 */
	String alternativeName = null;

	public CertificateIssuerAlternativeName() {
		setTag(TTLVTag.TagValues.CertificateIssuerAlternativeName);
	}

	public CertificateIssuerAlternativeName(String alternativeName) {
		// The no-argument constructor sets the tag that encode later reads through getTag.
		this();
		this.alternativeName = alternativeName;
	}

	public void setCertificateIssuerAlternativeName(String alternativeName) {
		this.alternativeName = alternativeName;
	}

	public String toString() {
		return alternativeName;
	}

	@Override
	public byte[] encode() throws IOException {
		// The tag is written first and the text after it, in the same order the other primitive
		// items use.
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPTextString(alternativeName);
		return ttlvByteStream.toByteArray();
	}
}
