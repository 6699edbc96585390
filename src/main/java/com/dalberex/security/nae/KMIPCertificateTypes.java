package com.dalberex.security.nae;

/**
 * KMIP Certificate Type values. Declaration order follows the values from 1 upward, since
 * CertificateType and KMIPAttributes index values() by value minus one.
 */
public enum KMIPCertificateTypes {
	X509("X.509", 1),
	PGP("PGP", 2);

	private String printName;
	private long value;

	KMIPCertificateTypes(String printName, long value) {
		this.printName = printName;
		this.value = value;
	}

	public String getPrintName() {
		return printName;
	}

	@Override
	public String toString() {
		return printName;
	}

	public long getValue() {
		return value;
	}
}
