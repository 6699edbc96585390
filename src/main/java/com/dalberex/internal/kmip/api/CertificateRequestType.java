package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;
import com.dalberex.security.nae.KMIPCertificateRequestTypes;

import java.io.IOException;

/**
 * The encoding of the certificate request of a Certify or Re-certify request. Encoded as an enumeration of the constant's KMIP value.
 */
public class CertificateRequestType extends TTLVStructure implements TTLVEncoder {

	KMIPCertificateRequestTypes.CertificateRequestType certificateRequestType = null;

	public CertificateRequestType() {
		setTag(TTLVTag.TagValues.CertificateRequestType);
	}

	public CertificateRequestType(KMIPCertificateRequestTypes.CertificateRequestType certificateRequestType) {
		this();
		this.certificateRequestType = certificateRequestType;
	}

	/**
	 * i is the KMIP value. The constants are declared in value order from 1, so values()[i-1] is the
	 * one with value i; 0 or a value above the constant count throws ArrayIndexOutOfBoundsException.
	 */
	public void setCertificateRequestType(int i) {
		this.certificateRequestType = KMIPCertificateRequestTypes.CertificateRequestType.values()[i - 1];
	}

	public String toString() {
		return certificateRequestType.getPrintName();
	}

	@Override
	public byte[] encode() throws IOException {
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPEnumeration(certificateRequestType.getValue());
		return ttlvByteStream.toByteArray();
	}
}
