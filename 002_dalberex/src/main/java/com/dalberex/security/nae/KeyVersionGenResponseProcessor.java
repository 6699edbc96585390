/*
 * Parses the reply to a key-version generation request. The constructor sets the start and end
 * tags of the response element, and processHeader, an override of the base class hook, fills
 * keyName, keyVersion and fingerprint. Callers then read these from the fields or from
 * getKeyVersion.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.xml.AbstractResponseProcessor;
import com.dalberex.internal.xml.InvalidServerResponseException;
import com.dalberex.internal.xml.XMLException;

class KeyVersionGenResponseProcessor extends AbstractResponseProcessor {

    String keyName = null;
    /**
     * Stays 0 when the response has no KeyVersion element, so 0 also stands for an absent version.
     */
    int    keyVersion = 0;
    String fingerprint = null;

    private static final byte [] startTag = DalberexProvider.toByteArray( "<KeyVersionGenResponse>" );
    private static final byte [] endTag = DalberexProvider.toByteArray ( "</KeyVersionGenResponse>" );

    KeyVersionGenResponseProcessor() throws XMLException {
        responseStart = startTag;
        responseEnd = endTag;
    }

    int getKeyVersion () {
        return keyVersion;
    }
    
    protected void processHeader() throws XMLException {
        // KeyName is required: a missing element and a null value both end parsing with
        // InvalidServerResponseException.
        if ( ! doesElementExist( "KeyName" ) ) {
            throw new InvalidServerResponseException( "No key name in response" );
        }
        keyName = getValue( "KeyName" );
        if ( keyName == null ) {
            throw new InvalidServerResponseException( "Invalid key name" );
        }
        keyName = keyName.trim();
        if ( doesElementExist( "KeyVersion" ) ) {
            String tmp = getValue( "KeyVersion" );
            if ( tmp == null ) {
                throw new InvalidServerResponseException( "Invalid key version in server response" );
            }
            tmp = tmp.trim();
            // Example: " 7 " is trimmed to "7" and parsed to 7, while "7a" fails and its text is
            // added to the error message.
            try {
                keyVersion = Integer.parseInt( tmp );
            } catch ( NumberFormatException e ) { 
                throw new InvalidServerResponseException( "Invalid key version in server response "+tmp );
            }
        }
        // Fingerprint is optional and stays null when absent, but an element that is present with
        // a null value is rejected.
        if ( doesElementExist( "Fingerprint" ) ) {
            fingerprint = getValue( "Fingerprint" );
            if ( fingerprint == null ) {
                throw new InvalidServerResponseException( "Invalid fingerprint in server response" );
            }
            fingerprint = fingerprint.trim();
        }
    }
}
