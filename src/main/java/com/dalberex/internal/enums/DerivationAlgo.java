package com.dalberex.internal.enums;

/**
 * This class represents all algorithms which can be used for key derivation
 *
 */
public enum DerivationAlgo {

	/**
	 * Inserting or reordering constants shifts their ordinal values.
	 */
	SHA1, SHA256, SHA384, SHA512;
}
