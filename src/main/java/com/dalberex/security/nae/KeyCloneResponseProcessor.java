/*
 * Frames a KeyCloneResponse document for the base processor; the response's header yields no
 * values.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.xml.AbstractResponseProcessor;
import com.dalberex.internal.xml.XMLException;

@SuppressWarnings("serial")
class KeyCloneResponseProcessor extends AbstractResponseProcessor {
	
	private static final byte[] startTagBytes = DalberexProvider.toByteArray("<KeyCloneResponse>");	
	private static final byte[] endTagBytes = DalberexProvider.toByteArray("</KeyCloneResponse>");	
	
	
	KeyCloneResponseProcessor() throws XMLException {
		super();
		this.responseStart = startTagBytes;
		this.responseEnd = endTagBytes;
	}

	/**
	 * Reads no elements, so only the base processor's handling of the response applies.
	 */
	@Override
	protected void processHeader() throws NAEException {
	
	}

}
