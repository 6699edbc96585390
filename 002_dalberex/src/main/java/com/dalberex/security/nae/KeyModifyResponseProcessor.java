package com.dalberex.security.nae;

import com.dalberex.internal.xml.AbstractResponseProcessor;
import com.dalberex.internal.xml.XMLException;

/**
 * KeyModifyResponseProcessor inherits AbstractResponseProcessor and is used to
 * parse the key modify response. AbstractResponseProcessor uses SAX to parse
 * the xml response.
 * 
 */
class KeyModifyResponseProcessor extends AbstractResponseProcessor {
    /**
     * Tags that bound the key modify response, handed to the base processor in the constructor.
     */
    private static final byte[] RESPONSE_START = DalberexProvider
            .toByteArray("<KeyModifyResponse>");

    private static final byte[] RESPONSE_END = DalberexProvider
            .toByteArray("</KeyModifyResponse>");

    /**
     * KeyModifyResponseProcessor constructor.
     * 
     * @throws XMLException
     *             XMLException
     */
    KeyModifyResponseProcessor() throws XMLException {
        // Only the markers are set, because this response has nothing to extract.
        responseStart = RESPONSE_START;
        responseEnd = RESPONSE_END;
    }

    // The key modify response carries no header data to read.
    @Override
    protected void processHeader() throws NAEException {
    }
}
