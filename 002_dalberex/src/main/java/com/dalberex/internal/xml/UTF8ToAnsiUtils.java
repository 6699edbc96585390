package com.dalberex.internal.xml;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

/**
 * This is utility class for the UTF8 to ANSI conversation
 */
public class UTF8ToAnsiUtils {

	/**
	 * The mark is compared as the decoded character U+FEFF, not as its raw bytes.
	 */
	public static final String UTF8_BOM = "\uFEFF";

	/**
	 * Remove the UTF-8 byte order mark from response
	 * 
	 * @param inputStream
	 * @return the response text without the byte order mark
	 */
	public static StringBuffer removeUTF(ByteArrayInputStream inputStream) {

		StringBuffer outputString = new StringBuffer();
		try {
			boolean firstLine = true;
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF8"));
			String line = "";
			// Every line, including the last, is rebuilt with the platform line separator, so the
			// original line endings are not kept.
			while ((line = reader.readLine()) != null) {
				if (firstLine) {
					// Only the first line is checked, since a byte-order mark can only lead the
					// stream.
					line = stripBom(line);
					firstLine = false;
				}
				outputString.append(line + System.getProperty("line.separator"));
			}
			reader.close();
		} catch (Exception e) {
			// Read errors are printed and the partial text is returned, so callers never see an
			// exception from here.
			e.printStackTrace();

		}

		return outputString;
	}

	private static String stripBom(String s) {
		// Removes at most one leading mark character.
		if (s.startsWith(UTF8_BOM)) {
			s = s.substring(1);
		}
		return s;
	}

}
