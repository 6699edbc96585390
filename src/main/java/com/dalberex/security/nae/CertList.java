/*
 * A named byte array for a certificate list name, written out as a CertList XML element. The name
 * is kept both as bytes for writing and as the string that getName returns.
 */
package com.dalberex.security.nae;

import java.io.IOException;
import java.io.OutputStream;

public class CertList extends NamedByteArray {
  private static final byte[] startTag = DalberexProvider.toByteArray("<CertList>");
  private static final byte[] endTag = DalberexProvider.toByteArray("</CertList>\n");
  private String certName;

  /**
   * C'tor.
   * @param certListName A certificate list name, must not be null.
   */
  public CertList(String certListName) {
    super();
    if (certListName == null) {
      throw new IllegalArgumentException("Null CA Name");
      }
    name = DalberexProvider.toByteArray(certListName);
    certName = certListName;
  }
  
  /**
   * Writes the name bytes raw between the tags, followed by a newline after the end tag.
   */
  public void write(OutputStream os) throws IOException {
    os.write(startTag);
    os.write(name);
    os.write(endTag);
  }

  public String getName() {
    return certName;
  }
}
