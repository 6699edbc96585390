/*
 * Holds the issuer's distinguished name as text and encodes it as a TTLV text string under the
 * CertificateIssuerDistinguishedName tag.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * Distinguished name of the certificate issuer. A primitive text item.
 */
public class CertificateIssuerDistinguishedName extends TTLVStructure implements TTLVEncoder {

	/**
	 * Stays null until the constructor or the setter gives it a value, and toString then returns
	 * null.
	 */
	String distinguishedName = null;

	public CertificateIssuerDistinguishedName() {
		setTag(TTLVTag.TagValues.CertificateIssuerDistinguishedName);
	}

	public CertificateIssuerDistinguishedName(String distinguishedName) {
		// The no-argument constructor sets the tag first, which encode later reads back through
		// getTag.
		this();
		this.distinguishedName = distinguishedName;
	}

	public void setCertificateIssuerDistinguishedName(String distinguishedName) {
		this.distinguishedName = distinguishedName;
	}

	public String toString() {
		return distinguishedName;
	}

	@Override
	public byte[] encode() throws IOException {
		// The tag is written first and the name after it, and the method returns the bytes of the
		// inherited stream.
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPTextString(distinguishedName);
		return ttlvByteStream.toByteArray();
	}
}
