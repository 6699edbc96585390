/*
 * Matches a KeyCloneResponse by its open and close tag bytes and reads no header fields.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.xml.AbstractResponseProcessor;
import com.dalberex.internal.xml.XMLException;

class KeyCloneResponseProcessor extends AbstractResponseProcessor {
	private static final byte[] openTagBytes = DalberexProvider.toByteArray("<KeyCloneResponse>");
	private static final byte[] closeTagBytes = DalberexProvider.toByteArray("</KeyCloneResponse>");

	KeyCloneResponseProcessor() throws XMLException {
		responseStart = openTagBytes;
		responseEnd = closeTagBytes;
	}

	/**
	 * Left empty. A clone response yields nothing for this class to extract, so no exception is
	 * raised here.
	 */
	@Override
	protected void processHeader() throws NAEException {

	}

}
