package com.dalberex.security.nae;

import java.security.spec.AlgorithmParameterSpec;

/**
 * The expected MAC handed to a MAC verify engine (NAEHMac Hmac*Verify) as its init parameter.
 * It is sent as the operation's IV, and a versioned key's header in it names the key version.
 */
public class MACValue implements AlgorithmParameterSpec {

	final byte[] value;

	/**
	 * The array is kept as passed, not copied.
	 */
	public MACValue(byte[] value) {
		this.value = value;
	}
}
