/*
 * Supplies no IV, so doFinal fails whenever an RSA cipher was initialised with a spec.
 */
package com.dalberex.internal.kmip.api.crypto;

import com.dalberex.security.nae.NAEException;

public class KMIPCipherForRSA extends AbstractKMIPCipherSpi {
	
	
	public byte[] getIV(KMIPParameterSpec spec) {
		throw new NAEException("IV not required for RSA operations") ;
	}
	
}
