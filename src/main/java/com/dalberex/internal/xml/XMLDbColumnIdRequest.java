package com.dalberex.internal.xml;

import com.dalberex.internal.session.Connection;
import com.dalberex.security.nae.DalberexProvider;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the database column id of a crypto operation, in hex.
 * 
 */
public class XMLDbColumnIdRequest {
	private static final byte[] dbColumnIdStart = DalberexProvider.toByteArray("<DBColumnID>");
	private static final byte[] dbColumnIdEnd = DalberexProvider.toByteArray("</DBColumnID>\n");

	/**
	 * @param con the connection whose output stream the method should write to
	 * @param dbColumnId the column id; nothing is written when it is null
	 * @throws IOException if there is a problem writing to the output stream
	 */
	public static void write(Connection con, byte[] dbColumnId) throws IOException {
		if (dbColumnId == null) {
			return;
		}
		OutputStream os = con.getOutputStream();
		os.write(dbColumnIdStart);
		os.write(DalberexProvider.toByteArray(DalberexProvider.byteArray2Hex(dbColumnId)));
		os.write(dbColumnIdEnd);
	}
}
