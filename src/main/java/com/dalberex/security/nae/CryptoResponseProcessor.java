/*
 * Matches a CryptoResponse by its opening and closing tag bytes and reads no header fields.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.xml.AbstractResponseProcessor;
import com.dalberex.internal.xml.XMLException;

class CryptoResponseProcessor extends AbstractResponseProcessor {
	private static final byte[] openTagBytes = DalberexProvider.toByteArray("<CryptoResponse>");
	private static final byte[] closeTagBytes = DalberexProvider.toByteArray("</CryptoResponse>");
	
	CryptoResponseProcessor() throws XMLException {
		responseStart = openTagBytes;
		responseEnd = closeTagBytes;
	}

	/**
	 * Intentionally empty. Nothing from the crypto response header is stored by this class.
	 */
	@Override
	protected void processHeader() throws NAEException {
		
	}

}
