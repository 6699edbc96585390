package com.dalberex.security.nae;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Class to represent the CA name in requests
 */
class CANameElement extends NamedByteArray {
		
	private static final byte[] startTagBytes = DalberexProvider.toByteArray("<CAName>");
	private static final byte[] endTagBytes = DalberexProvider.toByteArray("</CAName>\n");
	
	private String caName;
	
	/**
	 * Create a CA Name Element. caName must not be null or empty and
	 * must not exceed 256 bytes.
	 * @param caName cert authority name
	 */
	public CANameElement(String caName) {
		if (caName == null) {
			throw new IllegalArgumentException("Null cert authority name");			
		}
		
		this.caName = caName;
		
		// The limit is checked on the byte form from toByteArray, not on character count. It must
		// be 1 to 256 bytes inclusive.
		this.setName(DalberexProvider.toByteArray(caName));
		
		if (name.length == 0) {
			throw new IllegalArgumentException("Empty cert authority name");			
		} else if (name.length > 256) {
			throw new IllegalArgumentException("Cert authority name length exceeds 256");						
		}
	}

	public void writeTo(OutputStream os) throws IOException {
		os.write(startTagBytes);
		// The name bytes are written as stored between the tags; the end tag adds a newline.
		os.write(name);
		os.write(endTagBytes);
	}
}
