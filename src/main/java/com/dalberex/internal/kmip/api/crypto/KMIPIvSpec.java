package com.dalberex.internal.kmip.api.crypto;

import org.bouncycastle.util.Arrays;

/**
 * Class used as input to KMIPCipher when key used has a pre existing IV
 */
public class KMIPIvSpec implements KMIPParameterSpec {
	
	private byte[] iv;
	
	/**
	 * Constructor for KMIPIvSpec
	 * @param iv Initialization vector to be used in the initialization of KMIPCipher
	 */
	public KMIPIvSpec(byte[] iv){
		this.iv = iv;
	}
	
	/**
	 * Returns a copy; the constructor and setIv keep the given array itself.
	 */
	public byte[] getIv() {
		return Arrays.copyOf(iv, iv.length);
	}
	
	public void setIv(byte[] iv) {
		this.iv = iv;
	}
	
}
