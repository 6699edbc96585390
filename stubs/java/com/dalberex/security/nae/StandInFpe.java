/*
 * Stand-in for the key manager server (test and demo use only; not the real server).
 */
package com.dalberex.security.nae;

import javax.crypto.Cipher;

/**
 * Lets the stand-in compute FPE/AES/CARDnn with the library's own FormatPreservingEncryption, whose
 * entry point is package private, so that server and local crypto follow the same rules.
 */
public final class StandInFpe {

	private StandInFpe() {
	}

	/**
	 * @param cardinality CARD10, CARD26 or CARD62
	 * @param aes AES/CBC/NoPadding, initialised for encryption with the key and its default IV
	 * @param iv the digit values of the IV (for input longer than one block), or null
	 */
	public static byte[] transform(String cardinality, Cipher aes, String tweakData, String tweakAlgorithm,
			int opmode, byte[] input, byte[] iv) {
		return new FormatPreservingEncryption(cardinality, aes, tweakData, tweakAlgorithm).performFpe(opmode, input, iv);
	}
}
