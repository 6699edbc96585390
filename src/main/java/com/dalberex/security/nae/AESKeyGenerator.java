package com.dalberex.security.nae;

/**
 * Implementation class for KeyGenerator API for AES algorithm
 */
public class AESKeyGenerator extends AbstractNAEKeyGenerator {

	/**
	 * Creates a AESKeyGenerator instance.
	 */
	public AESKeyGenerator() {
		super("AES");
	}
}
