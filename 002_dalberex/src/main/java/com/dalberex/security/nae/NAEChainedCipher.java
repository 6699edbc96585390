/*
 * A cipher engine built on AbstractNAECipher that passes null to its parent, accepts any input
 * length, does nothing on reset or backend init, and reports block size 0. It rejects every
 * padding and every mode with an exception, and it sizes output in whole 16-byte blocks.
 */
package com.dalberex.security.nae;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.NoSuchPaddingException;

public class NAEChainedCipher extends AbstractNAECipher {

	/**
	 * Construct a new instance of {@link com.dalberex.security.nae.NAEChainedCipher}
	 */

	public NAEChainedCipher() {
		super(null);
	}
	
	@Override
	boolean acceptsLength(int len) {
		return true;
	}

	@Override
	void resetState() {}

	@Override
	void initBackend(int opmode, Key key, AlgorithmParameterSpec params)
			throws InvalidAlgorithmParameterException, InvalidKeyException {
	}

	@Override
	protected int engineGetBlockSize() {
		return 0;
	}

	@Override
	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		throw new NoSuchPaddingException("No such paddings supported: ");
	}

	@Override
	protected void engineSetMode(String desMode) throws NoSuchAlgorithmException {
		throw new NoSuchAlgorithmException("No modes supported");
	}

	// Rounds the pending length up to the next 16-byte block, always adding one block
	@Override
	protected int engineGetOutputSize(int inputLen) {
		// The pending count is totalInputLength(inputLen) minus getProcessedBytes(), worked in
		// long before the int cast. For example, 20 pending bytes give 20/16 = 1, plus one is 2,
		// so 32 bytes; exactly 32 pending gives 2 + 1 = 3 blocks, so 48; 0 pending still gives 16.
		return (int)(((totalInputLength(inputLen) - getProcessedBytes()) / 16L + 1L) * 16L);
	}
}
