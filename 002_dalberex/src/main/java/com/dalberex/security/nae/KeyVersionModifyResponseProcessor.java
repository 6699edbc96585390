/*
 * Parses the reply to a key-version modify request and reads only a required, trimmed KeyName. The
 * keyVersion and fingerprint fields keep their defaults of 0 and null, because processHeader never
 * sets them.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.xml.AbstractResponseProcessor;
import com.dalberex.internal.xml.InvalidServerResponseException;
import com.dalberex.internal.xml.XMLException;

class KeyVersionModifyResponseProcessor extends AbstractResponseProcessor {

    String keyName = null;
    int    keyVersion = 0;
    String fingerprint = null;

    private static final byte [] startTag = DalberexProvider.toByteArray( "<KeyVersionModifyResponse>" );
    private static final byte [] endTag = DalberexProvider.toByteArray ( "</KeyVersionModifyResponse>" );

    KeyVersionModifyResponseProcessor() throws XMLException {
        responseStart = startTag;
        responseEnd = endTag;
    }

    protected void processHeader() throws XMLException {
        // The missing-element and null-value cases are both rejected before trimming, so
        // keyName.trim() never runs on null.
        if ( ! doesElementExist( "KeyName" ) ) {
            throw new InvalidServerResponseException( "No key name in response" );
        }
        keyName = getValue( "KeyName" );
        if ( keyName == null ) {
            throw new InvalidServerResponseException( "Invalid key name" );
        }
        keyName = keyName.trim();
    }
}
