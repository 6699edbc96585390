package com.dalberex.security.nae;

/**
 * List of supported padding types for wrapping.
 */

public enum WrapFormatPadding {
	/**
	 * PKCS #1 version 1.5
	 */
	DEFAULT("PKCS1v1.5"),
	
	/**
	 * PKCS #1 version 2.1/RSAOAEP-SHA1
	 */
	SHA1("PKCS1v2.1/RSAOAEP-SHA1"),

	/**
	 * PKCS #1 version 2.1/RSAOAEP-SHA256
	 */
	SHA256("PKCS1v2.1/RSAOAEP-SHA256"),
	
	/**
	 * PKCS #1 version 2.1/RSAOAEP-SHA384
	 */
	SHA384("PKCS1v2.1/RSAOAEP-SHA384"),
	
	/**
	 * PKCS #1 version 2.1/RSAOAEP-SHA512
	 */
	SHA512("PKCS1v2.1/RSAOAEP-SHA512");

	private String displayName;

	WrapFormatPadding(String format) {
		displayName = format;
	}

	/**
	 * Returns the padding string, not the constant name; DEFAULT prints "PKCS1v1.5". Use name()
	 * for the constant.
	 */
	@Override
	public String toString() {
		return displayName;
	}
}
