package com.dalberex.security.nae;

import com.dalberex.internal.xml.XMLException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;

/**
 * This class implements HmacSHA256 functionality SHA-256. HMAC is used to
 * compute a MAC (message authentication code), using a specified key, and a MD
 * (message digest) function.
 * <p>
 * Possible lengths of the MAC are 32 or 35 bytes. 35 bytes if the MAC is
 * versioned and 32 bytes if not.
 *
 */
public class HmacSHA256 extends NAEHMac {

	/**
	 * One shared name instance, assigned to every HmacSHA256 before init.
	 */
	private final static AlgorithmName algorithmName2 = new AlgorithmName("HmacSHA256");

	/**
	 *
	 * Constructs a new instance of the HmacSHA256 class.
	 *
	 * @param key NAE key to be used
	 *
	 * @throws InvalidKeyException Invalid key param
	 *
	 * @throws InvalidAlgorithmParameterException no other algorithm specific
	 * parameters are needed for HmacSHA256
	 */

	public HmacSHA256(Key key) throws InvalidKeyException, InvalidAlgorithmParameterException {
		operationType = operationMac;
		algorithmName = algorithmName2;

		// HmacSHA256 needs only the key, so no algorithm parameters are passed.
		engineInit(key, null);
	}

	/**
	 * Performs the bulk MAC operation with one invocation using the byte[]`
	 * data`.
	 *
	 * @param data data to operate on
	 * @return result of MAC operation
	 */
	@Override
	public byte[][] doFinalBulk(byte[][] data)
			throws IOException, XMLException, GeneralSecurityException {
		return super.doFinalBulk(data);
	}

	/**
	 * Test if this is a valid length for a MAC.
	 *
	 * @param len The length to test.
	 * @return True if a valid MAC length.
	 */
	@Override
	boolean isValidMacLength(int len) {
		// A versioned MAC is 3 bytes longer than the 32-byte SHA-256 output: 32 + 3 = 35. Any
		// other length is invalid for the key's mode.
		if (key.isVersioned()) {

			if (len == 35) {
				return true;
			} else {
				return false;
			}
		} else {

			if (len == 32) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Returns the length of the MAC in bytes.
	 *
	 * @return the length of the MAC in bytes.
	 */
	@Override
	protected int engineGetMacLength() {
		// This must stay consistent with isValidMacLength: 35 if versioned, 32 otherwise.
		if (key.isVersioned()) {
			return 35;
		} else {
			return 32;
		}
	}

}
