package com.dalberex.security.nae;

/**
 * Implementation class for KeyGenerator API for 3DES algorithm
 */
public class DESedeKeyGenerator extends AbstractNAEKeyGenerator {
	
	/**
	 * Creates a DESedeKeyGenerator instance.
	 */
	public DESedeKeyGenerator() {
		// Fixes the generator's algorithm to DESede.
		super("DESede");
	}
}
