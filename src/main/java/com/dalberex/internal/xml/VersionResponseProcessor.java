/*
 * Reads a version response framed by fixed VersionResponse start and end tags, reusing the header
 * handling of AbstractResponseProcessor.
 */
package com.dalberex.internal.xml;

import com.dalberex.security.nae.DalberexProvider;

import java.io.IOException;

/**
 * 
 * Utility class for processing responses and sending data back to the client
 * 
 */
public class VersionResponseProcessor extends AbstractResponseProcessor {

	private static final byte[] versionStartTag = DalberexProvider.toByteArray("<VersionResponse>");
	private static final byte[] versionEndTag = DalberexProvider.toByteArray("</VersionResponse>");

	public VersionResponseProcessor() throws XMLException {
		responseStart = versionStartTag;
		responseEnd = versionEndTag;
	}

	@Override
	protected void processHeader() {
		// Left empty, so the no-argument header step does nothing for version responses.
		;
	}

	@Override
	protected void processHeader(byte[] request, int sbPos, int sbLen, String requestID, boolean versionExpected)
			throws IOException, XMLException {
		// Ignores the caller's versionExpected and always passes true to the shared header
		// processing.
		super.processHeader(request, sbPos, sbLen, requestID, true);
	}

}
