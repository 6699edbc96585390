/*
 * Reuses the KeyExportResponseProcessor parsing under the PublicKeyExportResponse root tags, which
 * the constructor installs.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.xml.InvalidServerResponseException;
import com.dalberex.internal.xml.XMLException;

/**
 * Reads a PublicKeyExportResponse, which carries the same KeyExportDataList as a
 * KeyExportResponse.
 */
class PublicKeyExportResponseProcessor extends KeyExportResponseProcessor {

	KeyExportData[] keyExportDataArray;

	private static final byte[] openTagBytes = DalberexProvider.toByteArray("<PublicKeyExportResponse>");
	private static final byte[] closeTagBytes = DalberexProvider.toByteArray("</PublicKeyExportResponse>");

	PublicKeyExportResponseProcessor() throws XMLException {
		responseStart = openTagBytes;
		responseEnd = closeTagBytes;
	}

	@Override
	protected void processHeader() throws InvalidServerResponseException {
		super.processHeader();
		// Points keyExportDataArray at the exportedKeys array as the inherited header processing
		// leaves it, so both fields name one array.
		keyExportDataArray = exportedKeys;
	}
}
