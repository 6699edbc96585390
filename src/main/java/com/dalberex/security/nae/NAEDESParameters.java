/*
 * Holds one 8-byte IV, set from an IvParameterSpec or from DER bytes, and returns it as an
 * IvParameterSpec, as DER bytes or as hex text. Every getter reads the iv field that an init call
 * sets, and the format arguments are ignored.
 */
package com.dalberex.security.nae;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEROctetString;

/**
 * The parameters of a DES or DESede cipher in a feedback mode: its 8-byte IV, encoded as an ASN.1
 * OCTET STRING.
 */
public class NAEDESParameters extends AlgorithmParametersSpi {

	private static final int IV_LENGTH = 8;

	private byte[] iv;

	@Override
	protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
		if (!(paramSpec instanceof IvParameterSpec)) {
			throw new InvalidParameterSpecException("IvParameterSpec expected");
		}
		byte[] value = ((IvParameterSpec) paramSpec).getIV();
		if (value.length != IV_LENGTH) {
			throw new InvalidParameterSpecException("IV must be " + IV_LENGTH + " bytes long");
		}
		iv = value.clone();
	}

	@Override
	protected void engineInit(byte[] params) throws IOException {
		// The bytes must be a DER OCTET STRING, so 04 08 followed by eight bytes yields those
		// eight.
		byte[] value = ASN1OctetString.getInstance(params).getOctets();
		if (value.length != IV_LENGTH) {
			throw new IOException("IV must be " + IV_LENGTH + " bytes long");
		}
		iv = value;
	}

	@Override
	protected void engineInit(byte[] params, String format) throws IOException {
		engineInit(params);
	}

	@Override
	protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec)
			throws InvalidParameterSpecException {
		// isAssignableFrom also admits supertypes, so asking for AlgorithmParameterSpec.class
		// returns an IvParameterSpec too.
		if (!paramSpec.isAssignableFrom(IvParameterSpec.class)) {
			throw new InvalidParameterSpecException("Only IvParameterSpec is supported");
		}
		return paramSpec.cast(new IvParameterSpec(iv));
	}

	@Override
	protected byte[] engineGetEncoded() throws IOException {
		// Gives the 10-byte form 04 08 plus the IV, which engineInit(byte[]) reads back.
		return new DEROctetString(iv).getEncoded();
	}

	@Override
	protected byte[] engineGetEncoded(String format) throws IOException {
		return engineGetEncoded();
	}

	@Override
	protected String engineToString() {
		return "IV: " + DalberexProvider.byteArray2Hex(iv);
	}
}
