/*
 * Matches responses framed by KeyDelResponse tags and extracts no header data.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.xml.AbstractResponseProcessor;
import com.dalberex.internal.xml.XMLException;

class KeyDeleteResponseProcessor extends AbstractResponseProcessor {
	private static final byte[] openTagBytes = DalberexProvider.toByteArray("<KeyDelResponse>");
	private static final byte[] closeTagBytes = DalberexProvider.toByteArray("</KeyDelResponse>");

	KeyDeleteResponseProcessor() throws XMLException {
		responseStart = openTagBytes;
		responseEnd = closeTagBytes;
	}

	/**
	 * Empty, so a delete response raises no error from this class.
	 */
	@Override
	protected void processHeader() {

	}

}
