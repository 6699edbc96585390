package com.dalberex.security.nae;

/**
 * The {@code RSAKeyPairGenerator} class is used to generate RSA key pairs of the size given in the
 * {@link NAEParameterSpec}.
 */
public class RSAKeyPairGenerator extends AbstractNAEKeyPairGenerator {

	public RSAKeyPairGenerator() {
		super("RSA");
	}
}
