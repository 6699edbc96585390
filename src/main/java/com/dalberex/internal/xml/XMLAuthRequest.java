package com.dalberex.internal.xml;

import com.dalberex.internal.session.Connection;
import com.dalberex.security.nae.XMLRequest;

import java.io.IOException;

/**
 * Writes the AuthRequest that authenticates a connection.
 * 
 */
public class XMLAuthRequest {

	/**
	 * Writes the AuthRequest with the connection's version, which is written only if
	 * {@link Connection#getVersionPerRequest()} returns true.
	 * 
	 * @param con the connection to authenticate
	 * @param id the id assigned to the request by the Connection
	 * @param token the credentials
	 * @throws IOException if there is a problem writing to the output stream
	 */
	public static void write(Connection con, long id, XMLAuthToken token) throws IOException {
		XMLRequest.writeAuthRequest(con, id, token, con.getVersionString(), con.getVersionPerRequest());
	}
}
