/*
 * Sets the RecordEventResponse start and end tags that the base processor uses to frame the reply.
 * The header step does no work here.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.xml.AbstractResponseProcessor;
import com.dalberex.internal.xml.XMLException;

class RecordEventResponseProcessor extends AbstractResponseProcessor {
	private static final byte[] startTag = DalberexProvider
			.toByteArray("<RecordEventResponse>");
	private static final byte[] endTag = DalberexProvider
			.toByteArray("</RecordEventResponse>");

	RecordEventResponseProcessor() throws XMLException {
		this.responseStart = startTag;
		this.responseEnd = endTag;
	}

	@Override
	protected void processHeader() throws NAEException {
	}


}
