package com.dalberex.internal.enums;

import com.dalberex.security.nae.CipherContext;
import com.dalberex.security.nae.NAEException;

/**
 * Instances of this interface are used by the internal implementation classes of the CipherImpl class
 * to execute the logic that corresponds to each state.
 */
public interface EventStrategy
{
	public void doInit(Object... params) throws NAEException;
	public void doUpdate(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset, CipherContext context) throws NAEException;
	public void doFinal(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset, CipherContext context)throws NAEException;	
	public void doCipherExpired(Object... params) throws NAEException;
	public void doValidateVersionInit(final int inputLen, final byte[] input, final int inputOffset, final CipherContext context) throws NAEException;
}
