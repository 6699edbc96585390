package com.dalberex.security.nae;

import com.dalberex.internal.xml.AbstractResponseProcessor;
import com.dalberex.internal.xml.XMLException;

/**
 * The CryptoResponse is the base response for a crypto operation. We are only concerned 
 * with potential errors that are returned in the response. So, the xml document looks like:
 * <CryptoResponse></CryptoResponse>
 */
class HeaderResponseProcessor extends AbstractResponseProcessor {
	private static final byte[] startTagBytes = DalberexProvider.toByteArray("<CryptoResponse>");	
	private static final byte[] endTagBytes = DalberexProvider.toByteArray("</CryptoResponse>");	
	
	HeaderResponseProcessor() throws XMLException {
		super();
		// The tags mark the CryptoResponse element that bounds the response.
		this.responseStart = startTagBytes;
		this.responseEnd = endTagBytes;
	}

	/**
	 * Empty: this processor reads no fields from a CryptoResponse.
	 */
	@Override
	protected void processHeader() throws NAEException {
		
	}
}
