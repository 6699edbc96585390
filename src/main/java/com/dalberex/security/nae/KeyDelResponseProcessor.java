/*
 * Frames a KeyDelResponse document for the base processor without extracting any values.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.xml.AbstractResponseProcessor;
import com.dalberex.internal.xml.XMLException;

class KeyDelResponseProcessor extends AbstractResponseProcessor {
	private static final byte[] startTagBytes = DalberexProvider.toByteArray("<KeyDelResponse>");	
	private static final byte[] endTagBytes = DalberexProvider.toByteArray("</KeyDelResponse>");	
	
	KeyDelResponseProcessor() throws XMLException {
		super();
		this.responseStart = startTagBytes;
		this.responseEnd = endTagBytes;
	}

	/**
	 * Left empty because a delete reply carries no data that callers read.
	 */
	@Override
	protected void processHeader() {
	}

}
