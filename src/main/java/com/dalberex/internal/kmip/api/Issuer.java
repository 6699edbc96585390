/*
 * Holds the issuer name as a string and writes it as one tagged text-string item.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * The issuer of a certificate, part of the Certificate Identifier attribute. A primitive text item.
 */
public class Issuer extends TTLVStructure implements TTLVEncoder {

	/**
	 * Null until it is set. toString returns it unchanged, so toString can return null, and encode
	 * hands it straight to the text-string writer.
	 */
	String issuer = null;

	public Issuer() {
		setTag(TTLVTag.TagValues.Issuer);
	}

	public Issuer(String issuer) {
		this();
		this.issuer = issuer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	public String toString() {
		return issuer;
	}

	@Override
	public byte[] encode() throws IOException {
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPTextString(issuer);
		return ttlvByteStream.toByteArray();
	}
}
