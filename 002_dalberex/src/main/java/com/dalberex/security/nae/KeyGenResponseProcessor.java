/*
 * Matches a KeyGenResponse by its tag bytes. NAEKeyGenerator only calls processResponse on it and
 * reads nothing back.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.xml.AbstractResponseProcessor;
import com.dalberex.internal.xml.XMLException;

class KeyGenResponseProcessor extends AbstractResponseProcessor {
	
	private static final byte[] openTagBytes = DalberexProvider.toByteArray("<KeyGenResponse>");
	
	private static final byte[] closeTagBytes = DalberexProvider.toByteArray("</KeyGenResponse>");
	
	private final String keyNameTag = "KeyName";
	
	KeyGenResponseProcessor() throws XMLException {
		responseStart = openTagBytes;
		responseEnd = closeTagBytes;
	}
	
	/**
	 * No header values are extracted, so this override never throws.
	 */
	@Override
	protected void processHeader() {
		
	}
	
	
}
