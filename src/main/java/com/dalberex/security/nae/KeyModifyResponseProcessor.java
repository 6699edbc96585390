/*
 * Recognises a KeyModifyResponse by its tags and extracts nothing from it.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.xml.AbstractResponseProcessor;
import com.dalberex.internal.xml.XMLException;

class KeyModifyResponseProcessor extends AbstractResponseProcessor {

	private static final byte startTag[] = DalberexProvider
			.toByteArray("<KeyModifyResponse>");
	private static final byte endTag[] = DalberexProvider
			.toByteArray("</KeyModifyResponse>");

	KeyModifyResponseProcessor() throws XMLException {
		this.responseStart = startTag;
		this.responseEnd = endTag;
	}

	/**
	 * Nothing to extract, so the processor holds only the tags.
	 */
	protected void processHeader() throws NAEException {
	}

}
