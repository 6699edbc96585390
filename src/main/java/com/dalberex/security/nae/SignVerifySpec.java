package com.dalberex.security.nae;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Algorithm parameters for sign and verify operations, holding the format and
 * the certificate list.
 */
public class SignVerifySpec implements AlgorithmParameterSpec {
	Format format;
	CertList certList;

	/**
	 * Both values are stored exactly as passed; nothing is checked for null.
	 */
	public SignVerifySpec(Format format, CertList certList) {
		this.format = format;
		this.certList = certList;
	}

	public CertList getCertList() {
		return this.certList;
	}

	public Format getFormat() {
		return this.format;
	}
}
