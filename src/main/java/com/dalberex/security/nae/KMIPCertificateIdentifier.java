package com.dalberex.security.nae;

import com.dalberex.internal.kmip.api.Issuer;
import com.dalberex.internal.kmip.api.SerialNumber;

/**
 * The value of a KMIP Certificate Identifier attribute: the certificate's issuer and serial number.
 */
public class KMIPCertificateIdentifier {

	private Issuer issuer;
	private SerialNumber serialNumber;

	public KMIPCertificateIdentifier(Issuer issuer, SerialNumber serialNumber) {
		this.issuer = issuer;
		this.serialNumber = serialNumber;
	}

	public Issuer getIssuer() {
		return issuer;
	}

	public SerialNumber getSerialNumber() {
		return serialNumber;
	}
}
