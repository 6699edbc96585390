package com.dalberex.security.nae;

import com.dalberex.internal.kmip.api.CertificateIssuerAlternativeName;
import com.dalberex.internal.kmip.api.CertificateIssuerDistinguishedName;
import com.dalberex.internal.ttlv.TTLVEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The value of a KMIP Certificate Issuer attribute. It encodes only its members, the distinguished
 * name and the alternative name when set, so that they become the members of the attribute value.
 */
public class KMIPCertificateIssuer implements TTLVEncoder {

	private CertificateIssuerDistinguishedName distinguishedName;
	private CertificateIssuerAlternativeName alternativeName;

	public KMIPCertificateIssuer(CertificateIssuerDistinguishedName distinguishedName,
			CertificateIssuerAlternativeName alternativeName) {
		this.distinguishedName = distinguishedName;
		this.alternativeName = alternativeName;
	}

	public CertificateIssuerDistinguishedName getDistinguishedName() {
		return distinguishedName;
	}

	public CertificateIssuerAlternativeName getAlternativeName() {
		return alternativeName;
	}

	@Override
	public byte[] encode() throws IOException {
		ByteArrayOutputStream memberBytes = new ByteArrayOutputStream();
		if (distinguishedName != null) {
			memberBytes.write(distinguishedName.encode());
		}
		if (alternativeName != null) {
			memberBytes.write(alternativeName.encode());
		}
		return memberBytes.toByteArray();
	}
}
