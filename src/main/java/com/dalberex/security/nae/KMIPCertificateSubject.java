/*
 * Holds the two parts of a certificate subject, the distinguished name and the alternative name,
 * exactly as the constructor receives them. Unlike KMIPCertificateIssuer, it has no encode method
 * of its own.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.kmip.api.CertificateSubjectAlternativeName;
import com.dalberex.internal.kmip.api.CertificateSubjectDistinguishedName;

/**
 * The value of a KMIP Certificate Subject attribute.
 */
public class KMIPCertificateSubject {

	private CertificateSubjectDistinguishedName distinguishedName;
	private CertificateSubjectAlternativeName alternativeName;

	/**
	 * Neither argument is checked, so a null passed here is what the getter later returns.
	 */
	public KMIPCertificateSubject(CertificateSubjectDistinguishedName distinguishedName,
			CertificateSubjectAlternativeName alternativeName) {
		this.distinguishedName = distinguishedName;
		this.alternativeName = alternativeName;
	}

	public CertificateSubjectDistinguishedName getDistinguishedName() {
		return distinguishedName;
	}

	public CertificateSubjectAlternativeName getAlternativeName() {
		return alternativeName;
	}
}
