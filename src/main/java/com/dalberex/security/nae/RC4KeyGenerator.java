package com.dalberex.security.nae;

/**
 * Implementation class for KeyGenerator API for RC4 algorithm
 */
public class RC4KeyGenerator extends AbstractNAEKeyGenerator {

	/**
	 * Creates a RC4KeyGenerator instance.
	 */
	public RC4KeyGenerator() {
		super("RC4");
	}
}
