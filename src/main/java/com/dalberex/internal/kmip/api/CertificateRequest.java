/*
 * Holds the bytes of a certificate request and writes them as one tagged byte-string item. The tag
 * is set by the no-argument constructor, which the byte-array constructor calls first.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;
import com.dalberex.internal.ttlv.TTLVUtil;

import java.io.IOException;

/**
 * The encoded certificate request of a Certify or Re-certify request. A primitive byte string item.
 */
public class CertificateRequest extends TTLVStructure implements TTLVEncoder {

	/**
	 * Stays null until the constructor or the setter gives it a value. encode passes it as it is
	 * to the byte-string writer, and toString passes it to TTLVUtil.toHexString.
	 */
	byte[] certificateRequest = null;

	public CertificateRequest() {
		setTag(TTLVTag.TagValues.CertificateRequest);
	}

	public CertificateRequest(byte[] certificateRequest) {
		this();
		this.certificateRequest = certificateRequest;
	}

	public void setCertificateRequest(byte[] certificateRequest) {
		this.certificateRequest = certificateRequest;
	}

	public String toString() {
		return TTLVUtil.toHexString(certificateRequest);
	}

	@Override
	public byte[] encode() throws IOException {
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPByteString(certificateRequest);
		return ttlvByteStream.toByteArray();
	}
}
