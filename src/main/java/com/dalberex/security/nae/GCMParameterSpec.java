/*
 * Holds the settings for one GCM operation: tag length in bits, IV, optional additional
 * authenticated data, and optionally an authentication tag, a cipher message string, a key version
 * and a flag marking that version as external. Every constructor checks the IV and both bit
 * lengths before storing anything and sets hexIv from the IV through DalberexProvider. Arrays are
 * kept as passed, without copying, and setTagLength, setKeyVersion and setAuthTag can change a
 * spec after construction.
 */
package com.dalberex.security.nae;

import java.security.spec.AlgorithmParameterSpec;

public class GCMParameterSpec implements AlgorithmParameterSpec {
	private int tagLength;
	private byte[] iv, aad, hexIv, keyVersion;
	private boolean isExternalVersion = false;
	private static final byte[] EMPTY = new byte[0];
	private String cipherMessage;
	private byte[] authTag;
	
	public byte[] getAuthTag() {
		return authTag;
	}

	public void setAuthTag(byte[] authTag) {
		this.authTag = authTag;
	}
	
	/**
	 * checkIv runs first so a null IV gets its own message before iv.length is read; a 12-byte IV
	 * is 96 bits and passes, while an empty or 17-byte IV fails.
	 */
	public GCMParameterSpec(int tagLength, byte[] iv, byte[] aad) {
		checkIv(iv);
		checkBitLength(tagLength, 32, 128, "Tag length");
		checkBitLength((iv.length * 8), 8, 128, "IV length");
		this.tagLength = tagLength;
		this.iv = iv;
		this.aad = (aad == null) ? null : aad;
		hexIv = DalberexProvider.toByteArray(DalberexProvider.byteArray2Hex(iv));
	}
	
	public GCMParameterSpec(int tagLength, byte[] iv, byte[] aad, boolean isExternalVersion, byte[] keyVersion) {
		this(tagLength, iv, aad);
		this.isExternalVersion = isExternalVersion;
		this.keyVersion = keyVersion;
	}

	public GCMParameterSpec(int tagLength, byte[] iv, byte[] aad, byte[] authTagByte) {
		this(tagLength, iv, aad);
		this.authTag = authTagByte;
	}
	
	public GCMParameterSpec(int tagLength, byte[] iv, byte[] aad, byte[] authTagByte, boolean isExternalVersion, byte[] keyVersion) {
		this(tagLength, iv, aad);
		this.authTag = authTagByte;
		this.isExternalVersion = isExternalVersion;
		this.keyVersion = keyVersion;
	}

	/**
	 * Repeats the checks of the three-argument constructor instead of delegating, so the two must
	 * be kept in step.
	 */
	public GCMParameterSpec(int tagLength, byte[] iv, byte[] aad, String cipherMessage) {
		checkIv(iv);
		checkBitLength(tagLength, 32, 128, "Tag length");
		checkBitLength((iv.length * 8), 8, 128, "IV length");
		this.tagLength = tagLength;
		this.iv = iv;
		this.aad = (aad == null) ? null : aad;
		this.cipherMessage = cipherMessage;
		hexIv = DalberexProvider.toByteArray(DalberexProvider.byteArray2Hex(iv));
	}
	public GCMParameterSpec(int tagLength, byte[] iv, byte[] aad, String cipherMessage, boolean isExternalVersion, byte[] keyVersion) {
		this(tagLength, iv, aad, cipherMessage);
		this.isExternalVersion = isExternalVersion;
		this.keyVersion = keyVersion;
	}
	
	public GCMParameterSpec(int tagLength, byte[] iv) {
		this(tagLength, iv, null);
	}

	private void checkIv(byte[] iv) {
		if (iv == null) {
			throw new IllegalArgumentException("iv can't be null");
		}
	}

	private void checkBitLength(int inputLength, int minLength, int maxLength, String input) {
		// Passes only when the value is a multiple of 8 and within [minLength, maxLength]; a tag
		// length of 100 fails the multiple-of-8 rule.
		if( ! ( (inputLength % 8 == 0) && ( (inputLength >= minLength) && (inputLength <= maxLength) ) ) ){
			throw new IllegalArgumentException(input + " should be >= " + minLength + " and <= " + maxLength + " bits and multiple of 8");
		}
	}

	public int getTagLength() {
		return tagLength;
	}

	public byte[] getIV() {
		return iv;
	}

	public byte[] getHexIV() {
		return hexIv;
	}

	public byte[] getAad() {
		return aad;
	}
	
	void setTagLength(int tagLength) {
		this.tagLength = tagLength;
	}

	void setKeyVersion(byte[] keyVersion) {
		this.keyVersion = keyVersion;		
	}

	public byte[] getKeyVersion() {
		return keyVersion;
	}

	public boolean getIsExternalVersion() {
		return isExternalVersion;
	}
	
	public String getCipherMessage() {
		return cipherMessage;
	}
}
