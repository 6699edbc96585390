/*
 * Reads the reply to a random-generation request. Only the response tags are set, and
 * processHeader is empty, so no header element is checked or stored.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.xml.AbstractResponseProcessor;
import com.dalberex.internal.xml.XMLException;

class RandGenResponseProcessor extends AbstractResponseProcessor 
{
	private static final byte [] startTag = DalberexProvider.toByteArray( "<RandGenResponse>" );
	private static final byte [] endTag = DalberexProvider.toByteArray ( "</RandGenResponse>" );

	RandGenResponseProcessor() throws XMLException
	{
		responseStart = startTag;
		responseEnd = endTag;
	}

        protected void processHeader() {
        }
}
