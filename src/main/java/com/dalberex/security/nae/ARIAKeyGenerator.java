package com.dalberex.security.nae;

/**
 * Implementation class for KeyGenerator API for ARIA algorithm
 */
public class ARIAKeyGenerator extends AbstractNAEKeyGenerator {

	/**
	 * Creates a ARIAKeyGenerator instance.
	 */
	public ARIAKeyGenerator() {
		super("ARIA");
	}
}
