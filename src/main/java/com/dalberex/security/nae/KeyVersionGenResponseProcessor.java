/*
 * Parses a key version generation reply framed by <KeyVersionGenResponse> tags into keyName,
 * keyVersion and fingerprint, which other classes in the package read directly or through
 * getKeyVersion. KeyName is required, and a missing element or null value raises
 * InvalidServerResponseException. KeyVersion and Fingerprint are optional, and each value read is
 * trimmed before it is stored.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.xml.AbstractResponseProcessor;
import com.dalberex.internal.xml.InvalidServerResponseException;
import com.dalberex.internal.xml.XMLException;

/**
 * This is the processor class for NAE version generation response from the server.
 * 
 */
class KeyVersionGenResponseProcessor extends AbstractResponseProcessor {

    String keyName = null;

    /**
     * Stays 0 when the response has no KeyVersion element, so a missing version reads the same as
     * an explicit 0.
     */
    int keyVersion = 0;
    
    String fingerprint = null;
    
    private static final byte[] startTag = DalberexProvider.toByteArray("<KeyVersionGenResponse>");
    private static final byte[] endTag = DalberexProvider.toByteArray("</KeyVersionGenResponse>");
    
    KeyVersionGenResponseProcessor() throws XMLException {
      super();
      responseStart = startTag;
      responseEnd = endTag;
    }
    
    int getKeyVersion() {
      return keyVersion;
    }
    
    @Override
    protected void processHeader() throws XMLException {
      if (doesElementExist("KeyName")) {
        this.keyName = getValue("KeyName");
        if (this.keyName == null) {
          throw new InvalidServerResponseException("Invalid key name");
        }
        this.keyName = this.keyName.trim();
      } else {
        throw new InvalidServerResponseException("No key name in response");
      }
      if (doesElementExist("KeyVersion")) {
       String tmp = getValue("KeyVersion");
        if (tmp == null) {
          throw new InvalidServerResponseException("Invalid key version in server response");
        }
        tmp = tmp.trim();
        try {
          // A non-numeric value such as "v2" is rejected, with the trimmed text appended to the
          // exception message.
          keyVersion = Integer.parseInt(tmp);
        } catch (NumberFormatException nfe) {
          throw new InvalidServerResponseException("Invalid key version in server response " +  tmp);
        }
      }
      if (doesElementExist("Fingerprint")) {
         this.fingerprint = getValue("Fingerprint");
        if (this.fingerprint == null) {
          throw new InvalidServerResponseException("Invalid fingerprint in server response");
        }
        this.fingerprint = this.fingerprint.trim();
      } 
    }
    
}
