/*
 * Parses a KeyCertificateExportResponse document and keeps the trimmed CertificateData text, using
 * the same checks as the CA export processor but with different tags.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.xml.AbstractResponseProcessor;
import com.dalberex.internal.xml.InvalidServerResponseException;
import com.dalberex.internal.xml.XMLException;

/**
 * Class to process the response to a Key Certificate Export request
 */
@SuppressWarnings("serial")
class KeyCertificateExportResponseProcessor extends AbstractResponseProcessor {
	
	/**
	 * Null until processHeader succeeds.
	 */
	String certificateData;
	
	private static final byte[] startTagBytes = DalberexProvider.toByteArray("<KeyCertificateExportResponse>");	
	private static final byte[] endTagBytes = DalberexProvider.toByteArray("</KeyCertificateExportResponse>");	
	
	/**
	 * Create a new instance
	 * @throws XMLException
	 */
	KeyCertificateExportResponseProcessor() throws XMLException {
		super();
		// The start and end tags delimit the response that the base processor reads.
		this.responseStart = startTagBytes;
		this.responseEnd = endTagBytes;
	}
	
	/**
	 * Retrieve the resulting certificate data
	 * @return the certificate data
	 */
	String getCertificateData() {
		return certificateData;
	}
	
	@Override
	protected void processHeader() throws InvalidServerResponseException {
		// Either a missing element or a null value rejects the response as invalid.
		if (!doesElementExist("CertificateData")) {
			throw new InvalidServerResponseException("No cert data in server response");
		} else {
			certificateData = this.getValue("CertificateData");
			if (certificateData == null) {
				throw new InvalidServerResponseException("Invalid cert data in server response");
			} else {
				// Trimming removes whitespace that the XML puts around the certificate text.
				certificateData = certificateData.trim();
			}			
		}
	}
}
