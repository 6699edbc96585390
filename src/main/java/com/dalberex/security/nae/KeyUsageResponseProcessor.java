/*
 * Parses a key usage reply framed by <KeyUsageResponse> tags, reading the optional UsageEncrypt,
 * UsageDecrypt and UsageExport elements into int counters through the inherited doesElementExist
 * and getValue. An absent element leaves its counter at 0. A present element whose value is null,
 * or is not a decimal int after trimming, raises InvalidServerResponseException. processHeader
 * copies the three counts into a second set of fields as its last step.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.xml.AbstractResponseProcessor;
import com.dalberex.internal.xml.InvalidServerResponseException;
import com.dalberex.internal.xml.XMLException;

/**
 * This class is a utilitiy class to process XML response from key usage server
 * response.
 */
class KeyUsageResponseProcessor extends AbstractResponseProcessor{
    
  /**
   * Parsed counts; each stays 0 when its element is missing from the response.
   */
  int encryptUsage = 0;
  int decryptUsage = 0;
  int exportUsage = 0;

  /**
   * The same counts under the names NAEKey reads, set at the end of processHeader.
   */
  int usageEncrypt = 0;
  int usageDecrypt = 0;
  int usageExport = 0;
  
  private static final byte[] startTag = DalberexProvider.toByteArray("<KeyUsageResponse>");
  private static final byte[] endTag = DalberexProvider.toByteArray("</KeyUsageResponse>");
  
  KeyUsageResponseProcessor() throws XMLException {
    super();
    responseStart = startTag;
    responseEnd = endTag;
  }

  @Override
  protected void processHeader() throws XMLException {

    if (doesElementExist("UsageEncrypt")) {
      String tmp = getValue("UsageEncrypt");
      if (tmp == null) {
        throw new InvalidServerResponseException("Invalid number of usage encrypt in server response");
      }
      // Trimming lets padded text such as " 5 " parse as 5, which Integer.parseInt would otherwise
      // reject.
      tmp = tmp.trim();
      try {
        encryptUsage = Integer.parseInt(tmp);
      } catch (NumberFormatException nfe) {
        throw new InvalidServerResponseException("Invalid number of usage encrypt in server response " +  tmp);
      }
    }
    if (doesElementExist("UsageDecrypt")) {
      String tmp = getValue("UsageDecrypt");
      if (tmp == null) {
        throw new InvalidServerResponseException("Invalid number of usage decrypt in server response");
      }
      tmp = tmp.trim();
      try {
        decryptUsage = Integer.parseInt(tmp);
      } catch (NumberFormatException nfe) {
        throw new InvalidServerResponseException("Invalid number of usage decrypt in server response " +  tmp);
      }
    }
    if (doesElementExist("UsageExport")) {
      String tmp = getValue("UsageExport");
      if (tmp == null) {
        throw new InvalidServerResponseException("Invalid number of usage export in server response");
      }
      tmp = tmp.trim();
      try {
        exportUsage = Integer.parseInt(tmp);
      } catch (NumberFormatException nfe) {
        throw new InvalidServerResponseException("Invalid number of usage export in server response " +  tmp);
      }
    }
    // These copies run only after all three parses succeed, so a malformed element leaves the
    // usage fields at their earlier values, 0 on a fresh instance, even if an earlier counter was
    // already parsed.
    usageEncrypt = encryptUsage;
    usageDecrypt = decryptUsage;
    usageExport = exportUsage;
  }
}
