package com.dalberex.security.nae;

/**
 * Implementations keep the input's format. In FF1Encryption, any opmode other than ENCRYPT_MODE
 * decrypts.
 */
public interface FPE {

	/**
	 * Processes the given input data using format-preserving encryption.
	 *
	 * @param opmode the mode used to perform the operation. Valid values are
	 *               {@link javax.crypto.Cipher#DECRYPT_MODE} and {@link javax.crypto.Cipher#ENCRYPT_MODE}
	 * @param input  the input data to be transformed
	 * @return the transformed data
	 */
    public byte[] performFPE(int opmode, byte [] input);

}
