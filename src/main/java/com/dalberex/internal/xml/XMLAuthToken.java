package com.dalberex.internal.xml;

import com.dalberex.security.nae.Base64;
import com.dalberex.security.nae.DalberexProvider;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The credentials a session authenticates each of its connections with: the user name and the
 * password, which travels Base64-encoded.
 * 
 */
public class XMLAuthToken {
	private static final byte[] userStart = DalberexProvider.toByteArray("<User>");
	private static final byte[] userEnd = DalberexProvider.toByteArray("</User>\n");
	private static final byte[] passwdStart = DalberexProvider.toByteArray("<Base64Passwd>");
	private static final byte[] passwdEnd = DalberexProvider.toByteArray("</Base64Passwd>\n");

	private final String user;
	private final char[] password;

	/**
	 * @param user the user name
	 * @param password the user's password
	 * @param edgeSecureName the edge name configured for the token's load balancer, or null; not
	 *            sent in the request
	 */
	public XMLAuthToken(String user, char[] password, String edgeSecureName) {
		this.user = user;
		this.password = password;
	}

	public String getUser() {
		return user;
	}

	/**
	 * Writes the user and password elements of an AuthRequest.
	 * 
	 * @param os the connection's output stream
	 * @param version the protocol version of the connection
	 * @throws IOException if there is a problem writing to the output stream
	 */
	public void write(OutputStream os, String version) throws IOException {
		os.write(userStart);
		os.write(DalberexProvider.toByteArray(user));
		os.write(userEnd);
		os.write(passwdStart);
		os.write(DalberexProvider.toByteArray(Base64.encodeBytes(new String(password).getBytes("UTF-8"))));
		os.write(passwdEnd);
	}
}
