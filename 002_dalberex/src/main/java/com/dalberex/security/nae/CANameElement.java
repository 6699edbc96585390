/*
 * Holds a certificate authority name as bytes and writes it as a CAName element followed by a
 * newline.
 */
package com.dalberex.security.nae;

import java.io.IOException;
import java.io.OutputStream;

class CANameElement extends ByteArrayValue {
	private static final byte[] openTagBytes = DalberexProvider.toByteArray("<CAName>");
	private static final byte[] closeTagBytes = DalberexProvider.toByteArray("</CAName>\n");

	private String caName;
	
	public CANameElement(String caName) {
		// Null is rejected before conversion. The length limits apply to the converted bytes, not
		// the characters, so only names of 1 to 256 bytes are accepted.
		if (caName == null)
			throw new IllegalArgumentException("Null cert authority name");
			
		this.caName = caName;
		setData(DalberexProvider.toByteArray(caName));
		if (data.length == 0)
			throw new IllegalArgumentException("Empty cert authority name");
		if (data.length > 256)
			throw new IllegalArgumentException("Cert authority name length exceeds 256");
	}
	
	public void writeTo(OutputStream os) throws IOException {
		os.write(openTagBytes);
		os.write(data);
		os.write(closeTagBytes);
	}
}
