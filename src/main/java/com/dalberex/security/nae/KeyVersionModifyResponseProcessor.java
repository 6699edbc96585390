/*
 * Parses a key version modify reply framed by <KeyVersionModifyResponse> tags and requires a
 * KeyName element. Its trimmed value is kept in keyName, and a missing element or null value
 * raises InvalidServerResponseException.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.xml.AbstractResponseProcessor;
import com.dalberex.internal.xml.InvalidServerResponseException;
import com.dalberex.internal.xml.XMLException;

/**
 * This is the processor class for NAE key version modify
 * responses from the server.
 * 
 */
class KeyVersionModifyResponseProcessor extends AbstractResponseProcessor {

    String keyName = null;

    int keyVersion = 0;
    
    String fingerprint = null;
    
    private static final byte[] startTag = DalberexProvider.toByteArray("<KeyVersionModifyResponse>");
    private static final byte[] endTag = DalberexProvider.toByteArray("</KeyVersionModifyResponse>");
    
    KeyVersionModifyResponseProcessor() throws XMLException {
      super();
      responseStart = startTag;
      responseEnd = endTag;
    }
    
    
    @Override
    protected void processHeader() throws XMLException {
      if (doesElementExist("KeyName")) {
        this.keyName = getValue("KeyName");
        if (this.keyName == null) {
          throw new InvalidServerResponseException("Invalid key name");
        }
        // Surrounding whitespace is dropped, so " k1 " is stored as "k1".
        this.keyName = this.keyName.trim();
      } else {
        throw new InvalidServerResponseException("No key name in response");
      }
      
    }
    


}
