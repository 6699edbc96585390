package com.dalberex.security.nae;

/**
 * Implementation class for KeyGenerator API for DES algorithm
 */
public class DESKeyGenerator extends AbstractNAEKeyGenerator {

	/**
	 * Creates a DESKeyGenerator instance.
	 */
	public DESKeyGenerator() {
		// Fixes the generator's algorithm to DES.
		super("DES");
	}
}
