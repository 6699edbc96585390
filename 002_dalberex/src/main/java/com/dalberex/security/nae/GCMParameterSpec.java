package com.dalberex.security.nae;

import java.security.spec.AlgorithmParameterSpec;

/**
 * 
 * GCMParameterSpec specifies the tag length in bits, the IV bytes and the
 * optional additional authenticated data to use when a Cipher object is
 * initialized for GCM.
 * 
 * Tag length must be a multiple of 8 between 32 and 128 bits.
 * 
 * IV length should be of length of 1-16 bytes
 * 
 */
public class GCMParameterSpec implements AlgorithmParameterSpec {

	private int tagLength;
	private byte[] iv;
	private byte[] aad;
	private byte[] hexIv;
	private static final byte[] EMPTY = new byte[0];
	private String cipherMessage;

	/**
	 * Initialize GCM parameter spec with tag length, iv and aad.
	 * 
	 * @param tagLength
	 *            Tag length in bits
	 * @param iv
	 *            The initialization vector in bytes.
	 * @param aad
	 *            Authenticated data
	 */
	public GCMParameterSpec(int tagLength, byte[] iv, byte[] aad) {
		// The null check must come first, since the length checks read iv.length.
		requireIv(iv);
		// Tag length in bits must be a multiple of 8 from 32 to 128, so 96 passes and 100 fails.
		checkBitLength(tagLength, 32, 128, "Tag length");
		// The IV is checked in bits: 1 to 16 bytes pass, so 12 bytes (96 bits) is accepted and 17
		// bytes (136 bits) is not.
		checkBitLength(iv.length * 8, 8, 128, "IV length");
		this.tagLength = tagLength;
		this.iv = iv;
		this.aad = aad == null ? null : aad;
		// The hex form is taken once here, so later changes to the iv array do not reach hexIv.
		hexIv = DalberexProvider.toByteArray(DalberexProvider.byteArray2Hex(iv));
	}

	/**
	 * Initialize GCM parameter spec with tag length, iv, aad and message.
	 * 
	 * @param tagLength
	 *            Tag length in bits
	 * @param iv
	 *            The initialization vector in bytes.
	 * @param aad
	 *            Authenticated data
	 * @param message
	 *            Cipher message to be used while decryption
	 */
	public GCMParameterSpec(int tagLength, byte[] iv, byte[] aad, String message) {
		requireIv(iv);
		checkBitLength(tagLength, 32, 128, "Tag length");
		checkBitLength(iv.length * 8, 8, 128, "IV length");
		this.tagLength = tagLength;
		this.iv = iv;
		this.aad = aad == null ? null : aad;
		this.cipherMessage = message;
		hexIv = DalberexProvider.toByteArray(DalberexProvider.byteArray2Hex(iv));
	}

	/**
	 * No AAD and no cipher message, so both getters return null.
	 */
	public GCMParameterSpec(int tagLength, byte[] iv) {
		this(tagLength, iv, null);
	}

	private void requireIv(byte[] iv) {
		if (iv == null) {
			throw new IllegalArgumentException("iv can't be null");
		}
	}

	private void checkBitLength(int input, int low, int high, String inputName) {
		if (input % 8 != 0 || input < low || input > high) {
			throw new IllegalArgumentException(inputName + " should be "
					+ ">= " + low + " and <= " + high + " bits and multiple of 8");
		}

	}

	public int getTagLength() {
		return tagLength;
	}

	/**
	 * Returns the array passed to the constructor itself, not a copy.
	 */
	public byte[] getIV() {
		return iv;
	}

	/**
	 * @return the hexIv
	 */
	public byte[] getHexIV() {
		return hexIv;
	}

	public byte[] getAad() {
		return aad;
	}

	public String getCipherMessage() {
		return cipherMessage;
	}

}
