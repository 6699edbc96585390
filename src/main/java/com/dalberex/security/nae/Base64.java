package com.dalberex.security.nae;

/**
 * Base64 encoding and decoding of the binary values that travel in the XML requests and
 * responses. Decoding skips line breaks and other whitespace.
 */
public final class Base64 {

	private Base64() {
	}

	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	public static byte[] decode(String s) {
		return java.util.Base64.getMimeDecoder().decode(s);
	}

	public static byte[] decode(byte[] source, int off, int len) {
		byte[] part = new byte[len];
		System.arraycopy(source, off, part, 0, len);
		return java.util.Base64.getMimeDecoder().decode(part);
	}
}
