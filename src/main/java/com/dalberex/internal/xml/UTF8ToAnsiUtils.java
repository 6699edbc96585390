package com.dalberex.internal.xml;

import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.security.nae.NAEException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Utility class to convert the input data stream from the UTF-8 to ANSI
 * format and remove the BOM (Byte order mark)
 *
 */
public class UTF8ToAnsiUtils {
	
	/**
	 * Only the first line is checked for this mark, since a BOM can appear only at the very start
	 * of the stream.
	 */
	public static final String UTF8_BOM = "\uFEFF";  // BOM - Byte Order Mark

	private static final DalberexLogger logger = new DalberexLogger("dalberex.internal.xml.UTF8ToAnsiUtils");
    
	/**
	 * removes UTF and BOM(Byte order mark)
	 * @param dataStream ByteArrayInputStream
	 * @return StringBuffer after removal of UTF
	 * @throws IOException
	 */
    public static StringBuffer removeUTF(ByteArrayInputStream dataStream) throws IOException {

    	StringBuffer stringBuffer = new StringBuffer();
        BufferedReader bufferedReader = null;

        try {
            // read the stream as UTF-8, line by line
            boolean firstLine = true;
            // Malformed UTF-8 bytes are replaced with U+FFFD by the reader rather than raising an
            // error.
            bufferedReader = new BufferedReader(new InputStreamReader(dataStream, "UTF8"));
            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                if (firstLine) {
                    line = removeBom(line);
                    firstLine = false;
                }
                // readLine drops "\n", "\r" or "\r\n", and the platform separator is appended
                // instead. The result always ends with a separator, and an empty stream gives an
                // empty buffer.
                stringBuffer.append(line + System.getProperty("line.separator"));
            }

        } catch (Exception e) {
        	logger.debug("removeUTF", e.getMessage());
        	// Only the message is kept; the original exception is not attached.
        	throw new NAEException(e.getMessage());
        } finally {
            if (bufferedReader != null) {
                bufferedReader.close();
            }
        }
        return stringBuffer;
    }

    private static String removeBom(String line) {
        // removing ByteOrderMark manually

        if (line.startsWith(UTF8_BOM)) {  // remove if ByteOrderMark (BOM) exists
            // U+FEFF is a single Java char, so dropping one char removes the whole mark.
            line = line.substring(1);
        }

        return line;
    }
}
