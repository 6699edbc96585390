package com.dalberex.security.nae;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The format a sign or verify operation uses for its signature, passed in a SignVerifySpec.
 * Serializes the format name between Format tags, and the end tag adds a newline.
 */
public class Format extends NamedByteArray {
  private static final byte[] startTag = DalberexProvider.toByteArray("<Format>");
  private static final byte[] endTag = DalberexProvider.toByteArray("</Format>\n");

  /**
   * C'tor.
   * @param formatName A format name, must not be null.
   */
  public Format(String formatName) {
    super();
    if (formatName == null) {
      throw new IllegalArgumentException("Null format name");
    }
    name = DalberexProvider.toByteArray(formatName);
  }

  public void write(OutputStream os) throws IOException {
    os.write(startTag);
    os.write(name);
    os.write(endTag);
  }
}
