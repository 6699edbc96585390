package com.dalberex.security.nae;

import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.session.Connection;
import com.dalberex.internal.xml.XMLVersionAndID;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class implements the xml request for Key export request
 */
public class XMLPublicKeyExportRequest {

	private static final byte[] requestStartTag = DalberexProvider.toByteArray("<PublicKeyExportRequest>\n");
	private static final byte[] requestEndTag = DalberexProvider.toByteArray("</PublicKeyExportRequest>\n");

	static final byte[] keyVersionOpenTag = DalberexProvider.toByteArray("<KeyVersion>");
	static final byte[] keyVersionCloseTag = DalberexProvider.toByteArray("</KeyVersion>\n");
	static final byte[] allVersionsTag = DalberexProvider.toByteArray("<AllVersions/>");

	static final byte[] formatOpenTag = DalberexProvider.toByteArray("<Format>");
	static final byte[] formatCloseTag = DalberexProvider.toByteArray("</Format>\n");

	private static final DalberexLogger logger = new DalberexLogger(
			"dalberex.security.nae.XMLPublicKeyExportRequest");

	/**
	 * writes the xml request
	 * 
	 * @param connection
	 *            connection instance
	 * @param id
	 *            request id
	 * @param keyName
	 *            name of the key
	 * @param keyVersion
	 *            key version
	 * @param allVersions
	 *            all versions flag
	 * @param format 	export format
	 * 
	 * @throws IOException
	 *             I/O operations failure.
	 */
	public static void write(Connection connection, long id, KeyName keyName, int keyVersion, boolean allVersions,
			String format) throws IOException {
		// Elements go out in a fixed order: start tag, version and id, key name, AllVersions or
		// KeyVersion, Format, end tag.
		logger.entry("write");
		OutputStream os = connection.getOutputStream();
		os.write(requestStartTag);
		XMLVersionAndID.write(connection, id);
		keyName.writeTo(os);
		// allVersions wins over keyVersion. A keyVersion below 1 writes no version element.
		if (allVersions) {
			os.write(allVersionsTag);
		} else if (keyVersion >= 1) { // ignore if key version is less than one.
			os.write(keyVersionOpenTag);
			os.write(DalberexProvider.toByteArray(Integer.toString(keyVersion)));
			os.write(keyVersionCloseTag);
		}
		
		// A null format leaves out the Format element. Any other value is written as given.
		if (format != null) {
			os.write(formatOpenTag);
			os.write(DalberexProvider.toByteArray(format));
			os.write(formatCloseTag);
		}
		

		os.write(requestEndTag);
		// Flushes so the request reaches the server before the caller reads the response.
		os.flush();
		logger.exit("write");
	}
}
