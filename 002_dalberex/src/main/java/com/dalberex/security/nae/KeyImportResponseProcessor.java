/*
 * Matches a KeyImportResponse by its open and close tag bytes and extracts no header data.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.xml.AbstractResponseProcessor;
import com.dalberex.internal.xml.XMLException;

class KeyImportResponseProcessor extends AbstractResponseProcessor {
	private static final byte[] openTagBytes = DalberexProvider.toByteArray("<KeyImportResponse>");
	private static final byte[] closeTagBytes = DalberexProvider.toByteArray("</KeyImportResponse>");

	KeyImportResponseProcessor() throws XMLException {
		responseStart = openTagBytes;
		responseEnd = closeTagBytes;
	}

	/**
	 * Empty override. Import results are not read from the header by this class.
	 */
	@Override
	protected void processHeader() throws NAEException {

	}

}
