package com.dalberex.security.nae;

import com.dalberex.internal.session.Connection;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * The {@code ECCKeyPairGenerator} class is used to generate ECC key pairs.
 * 
 * 
 * @see ECCParameterSpec
 */
public class ECCKeyPairGenerator extends AbstractNAEKeyPairGenerator {
	/**
	 * Set by initialize and kept after generateKeyPair resets _inited.
	 */
	protected ECCParameterSpec.CurveId curveId = null;
	
	public ECCKeyPairGenerator() {
		super("EC");
	}
	
	@Override
	public synchronized void initialize(AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidAlgorithmParameterException {
		
		
		// A null or non-ECC spec throws NAEException, not InvalidAlgorithmParameterException.
		if(!(params instanceof ECCParameterSpec)) {
			// if not instance of ECCParameterSpec
			throw new NAEException("Invalid parameter spec");
		}
		
		// Updated before super.initialize, so it changes even if that call throws.
		curveId = ((ECCParameterSpec) params).curveId;
		super.initialize(params, random);
		
		
	}
	
	
	/**
	 * Writes the key generation request with the curve of the key pair.
	 */
	@Override
	void writeKeyGenRequest(Connection conn, long requestID) throws IOException {
		XMLRequest.writeKeyGenRequestForECC(conn, requestID, _keyName, _keyLength,
				_algorithmName, _permissions, _exportable,
				_deletable, _keyGenOptions, _attributes, conn.getVersionString(), conn
				.getVersionPerRequest(), curveId, _keyowner);
	}

}
