package com.dalberex.internal.xml;

import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.session.Connection;
import com.dalberex.security.nae.DalberexProvider;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the version and ID.
 * 
 */
public class XMLVersionAndID {
	private static final byte[] versionStart = DalberexProvider.toByteArray("<Version>");
	private static final byte[] versionEnd = DalberexProvider.toByteArray("</Version>");
	private static final byte[] idStart = DalberexProvider.toByteArray("<ID>");
	private static final byte[] idEnd = DalberexProvider.toByteArray("</ID>\n"); 
	private static final DalberexLogger logger 
		= new DalberexLogger("dalberex.internal.xml.XMLAuthRequest");

	/**
	 * Writes the version and ID. The version is written only if 
	 * {@link Connection#getVersionPerRequest()} returns true.
	 * 
	 * @param con the connection whose output stream the method should write to
	 * @param id the id assigned to the request by the Connection
	 * @throws IOException if there is a problem writing to the output stream
	 */
	public static void write(Connection con, long id) throws IOException {
		logger.entry("write");
		OutputStream os = con.getOutputStream();
		if (con.getVersionPerRequest()) {

			os.write(versionStart);
			os.write(DalberexProvider.toByteArray(con.getVersionString()));
			os.write(versionEnd);
		}

		// The ID is written on every call, and it follows the version whenever both appear.
		os.write(idStart);
		os.write(DalberexProvider.toByteArray(Long.toString(id)));
		os.write(idEnd);
		logger.exit("write");
	}

}
