package com.dalberex.security.nae;

import com.dalberex.internal.kmip.api.HashingAlgorithm;

/**
 * The value of a KMIP Digest attribute: the hashing algorithm and the digest it gave.
 */
public class KMIPDigestAttribute {

	private HashingAlgorithm.HashingAlgorithms hashingAlgorithm;
	private byte[] digestValue;

	public KMIPDigestAttribute(HashingAlgorithm.HashingAlgorithms hashingAlgorithm, byte[] digestValue) {
		this.hashingAlgorithm = hashingAlgorithm;
		this.digestValue = digestValue;
	}

	public HashingAlgorithm.HashingAlgorithms getHashingAlgorithm() {
		return hashingAlgorithm;
	}

	public byte[] getDigestValue() {
		return digestValue;
	}
}
