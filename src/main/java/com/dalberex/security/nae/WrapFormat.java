package com.dalberex.security.nae;

/**
 * List of supported wrap formats.
 */
public enum WrapFormat {
	/**
	 * PEM PKCS#8 format
	 */
	PKCS8("PEM-PKCS#8");

	private String displayName;

	WrapFormat(String format) {
		displayName = format;
	}

	/**
	 * Returns the display name, not the constant name; PKCS8 prints "PEM-PKCS#8".
	 */
	@Override
	public String toString() {
		return displayName;
	}
}
