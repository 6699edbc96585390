package com.dalberex.security.nae;

/**
 * Implementation class for KeyGenerator API for SEED algorithm
 */
public class SEEDKeyGenerator extends AbstractNAEKeyGenerator {

	/**
	 * Creates a SEEDKeyGenerator instance.
	 */
	public SEEDKeyGenerator() {
		super("SEED");
	}
}
