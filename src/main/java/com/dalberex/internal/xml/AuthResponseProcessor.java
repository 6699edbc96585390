/*
 * Handles the AuthResponse section, which needs only the base header checks, so the success hook
 * does nothing and either Success value is accepted.
 */
package com.dalberex.internal.xml;

import com.dalberex.security.nae.DalberexProvider;

public class AuthResponseProcessor extends AbstractResponseProcessor {

    private static final byte [] authResponseStartTag = DalberexProvider.toByteArray("<AuthResponse>");
    private static final byte [] authResponseEndTag = DalberexProvider.toByteArray("</AuthResponse>");

    public AuthResponseProcessor() throws XMLException {
        super();
        responseStart = authResponseStartTag;
        responseEnd = authResponseEndTag;
    }
	
    protected void processHeader() {/*no op*/}

}
