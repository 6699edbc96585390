package com.dalberex.internal.xml;

import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.session.Connection;
import com.dalberex.security.nae.DalberexProvider;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the XML request with the list of versions. The request is for the
 * following form:
 * 
 * <pre>
 *  &lt;VersionRequest&gt;\n
 *    &lt;MessageVersion&gt;1.0&lt;/MessageVersion&gt;
 *    &lt;Version&gt;versionString&lt;/Version&gt;
 *    &lt;ID&gt;ID&lt;/ID&gt;\n
 *    &lt;VersionList&gt;
 *       &lt;Version&gt;2.5&lt;/Version&gt;\n
 *       ...
 *       &lt;Version&gt;1.6&lt;/Version&gt;\n
 *    &lt;/VersionList&gt;\n
 *  &lt;/VersionRequest&gt;\n
 * </pre>
 * 
 * 
 */
public class XMLVersionRequest {
	private static final byte[] requestStart = DalberexProvider.toByteArray("<VersionRequest>\n");
	private static final byte[] requestEnd = DalberexProvider.toByteArray("</VersionRequest>\n");
	private static final byte[] versionListStart = DalberexProvider.toByteArray("<VersionList>");
	private static final byte[] versionListEnd = DalberexProvider.toByteArray("</VersionList>\n");
	private static final byte[] versionStart = DalberexProvider.toByteArray("<Version>");
	private static final byte[] versionEnd = DalberexProvider.toByteArray("</Version>\n");
	/**
	 * MessageVersion is fixed at 1.0 and is separate from the versions offered in the list.
	 */
	private static final byte[] messageVersion = DalberexProvider.toByteArray("<MessageVersion>1.0</MessageVersion>");
	
	private static final DalberexLogger logger = new DalberexLogger("dalberex.internal.xml.XMLVersionRequest");


	/**
	 * Writes the version list request.
	 * @param con the connection whose output stream the method should write to
	 * @param id the id assigned to the request by the Connection
	 * @throws IOException if there is a problem writing to the output stream
	 */
	public static void write(Connection con, long id) throws IOException {
		logger.entry("write");
		// A negative ID is rejected before anything reaches the stream, so a failed call leaves no
		// partial request.
		if ( id < 0) {
			throw new IllegalArgumentException("Negative ID" + id);
		}
		
		//Ensure that all the requests issued before this request are added
		//to the output stream prior to writing this request  
		con.closeBatch();
		OutputStream os = con.getOutputStream();

        os.write(requestStart);
		os.write(messageVersion);
		// Version (when enabled) and ID must come after MessageVersion and before VersionList,
		// matching the layout above.
		XMLVersionAndID.write(con, id);
		os.write(versionListStart);

		// Supported versions are listed newest first, from 2.5 down to 1.6; 2.3 and 2.4 are not
		// offered.
		os.write(versionStart);
		os.write(DalberexProvider.toByteArray("2.5"));
		os.write(versionEnd);
		
		os.write(versionStart);
		os.write(DalberexProvider.toByteArray("2.2"));
		os.write(versionEnd);

		os.write(versionStart);
		os.write(DalberexProvider.toByteArray("2.1"));
		os.write(versionEnd);
				
		os.write(versionStart);
		os.write(DalberexProvider.toByteArray("2.0"));
		os.write(versionEnd);

		os.write(versionStart);
		os.write(DalberexProvider.toByteArray("1.9"));
		os.write(versionEnd);

		os.write(versionStart);
		os.write(DalberexProvider.toByteArray("1.8"));
		os.write(versionEnd);

		os.write(versionStart);
		os.write(DalberexProvider.toByteArray("1.7"));
		os.write(versionEnd);

		os.write(versionStart);
		os.write(DalberexProvider.toByteArray("1.6"));
		os.write(versionEnd);

		os.write(versionListEnd);
		os.write(requestEnd);

		os.flush();
		logger.exit("write");
}
}
