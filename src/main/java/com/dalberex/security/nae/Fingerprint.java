package com.dalberex.security.nae;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Fingerprint value that can be compared and written as an XML element.
 */
public class Fingerprint {

	
	/**
	 * Set only by the constructor, from the string's bytes.
	 */
	byte[] bytes;
	private static final byte[] startTag = DalberexProvider.toByteArray("<Fingerprint>");
	private static final byte[] endTag = DalberexProvider.toByteArray("</Fingerprint>\n");
	
	
	/**
	 * Compares the fingerprint bytes with those of another fingerprint.
	 */
	public boolean equal(Fingerprint other) {
		if (bytes.length != other.bytes.length)
			return (false);
		for (int i = 0; i < bytes.length; i++) {
			if (bytes[i] != other.bytes[i])
				return (false);
		}
		return (true);
	}
	
	
	public Fingerprint(String s) {
		if (s == null)
			throw (new IllegalArgumentException("Null fingerprint"));
		bytes = DalberexProvider.toByteArray(s);
	}

	public void write(OutputStream os) throws IOException {
		os.write(Fingerprint.startTag);
		// The bytes are written exactly as held, between the tags.
		os.write(bytes);
		os.write(Fingerprint.endTag);
	}
}
