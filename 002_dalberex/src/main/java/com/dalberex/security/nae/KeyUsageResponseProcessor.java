/*
 * Reads three optional usage counters for encrypt, decrypt and export from a KeyUsageResponse. The
 * constructor gives the base class the response's opening and closing markers. processHeader then
 * looks up each counter through the base class, trims it and parses it to an int.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.xml.AbstractResponseProcessor;
import com.dalberex.internal.xml.InvalidServerResponseException;
import com.dalberex.internal.xml.XMLException;

/**
 * KeyUsageResponseProcessor inherits AbstractResponseProcessor and is used to
 * parse the key usage response. AbstractResponseProcessor uses SAX to parse the
 * xml response.
 * 
 */
class KeyUsageResponseProcessor extends AbstractResponseProcessor {

    private static final byte[] START_TAG = DalberexProvider.toByteArray(
            "<KeyUsageResponse>");

    private static final byte[] END_TAG = DalberexProvider.toByteArray(
            "</KeyUsageResponse>");
    /**
     * Each counter stays 0 when its element is absent from the response.
     */
    int usageEncrypt = 0;
    int usageDecrypt = 0;
    int usageExport = 0;
  

    /**
     * KeyUsageResponseProcessor constructor.
     * 
     * @throws XMLException
     *             XMLException
     */
    KeyUsageResponseProcessor() throws XMLException {
        // These markers are stored in the inherited responseStart and responseEnd fields.
        responseStart = START_TAG;
        responseEnd = END_TAG;

    }

    @Override
    protected void processHeader() throws XMLException {

        // A present element with no value, or text that is not an integer after trimming, rejects
        // the response. For example, " 42 " parses to 42, while "4x" raises
        // InvalidServerResponseException with the text appended.
        if (doesElementExist("UsageEncrypt")) {
            String tmp = getValue("UsageEncrypt");
            if (tmp == null) {
                throw new InvalidServerResponseException(
                        "Invalid number of usage encrypt in server response");
            }
            tmp = tmp.trim();
            try {
                usageEncrypt = Integer.parseInt(tmp);
            } catch (NumberFormatException e) {
                throw new InvalidServerResponseException(
                        "Invalid number of usage encrypt in server response " + tmp);
            }
        }
        
        if (doesElementExist("UsageDecrypt")) {
            String tmp = getValue("UsageDecrypt");
            if (tmp == null) {
                throw new InvalidServerResponseException(
                        "Invalid number of usage decrypt in server response");
            }
            tmp = tmp.trim();
            try {
                usageDecrypt = Integer.parseInt(tmp);
            } catch (NumberFormatException e) {
                throw new InvalidServerResponseException(
                        "Invalid number of usage decrypt in server response " + tmp);
            }
        }
        
        if (doesElementExist("UsageExport")) {
            String tmp = getValue("UsageExport");
            if (tmp == null) {
                throw new InvalidServerResponseException(
                        "Invalid number of usage export in server response");
            }
            tmp = tmp.trim();
            try {
                usageExport = Integer.parseInt(tmp);
            } catch (NumberFormatException e) {
                throw new InvalidServerResponseException(
                        "Invalid number of usage export in server response " + tmp);
            }
        }

    }
}
