/*
 * Applies one row's GCMParameterSpec to the AES cipher by copying its IV, hex IV and additional
 * authenticated data onto the cipher.
 */
package com.dalberex.security.nae;

import java.security.spec.AlgorithmParameterSpec;

public final class BulkOperationImplForGCM extends BulkOperationImpl {

	private final NAEAESCipher cipher; 
	private AlgorithmParameterSpec userProvidedSpec;

	public BulkOperationImplForGCM(NAEAESCipher nae) {
		super(nae);
		cipher = nae;
	}
	
	@Override
	public final void setParametersWithValuesProvidedInSpec(AlgorithmParameterSpec spec) 
							throws IllegalArgumentException {
		// Stored before the cast, so it also holds the default spec whenever the base class falls
		// back to it.
		userProvidedSpec = spec;
		isNullSpec(spec);
	}

	private void isNullSpec(AlgorithmParameterSpec spec) {
		GCMParameterSpec gcm = (GCMParameterSpec) spec;
            cipher.set_iv(gcm.getIV());
    		cipher.set_hexiv(gcm.getHexIV());
    		cipher.setAad(gcm.getAad());
	}
	
	@Override
	public AlgorithmParameterSpec getUserProvidedSpec() {
		return userProvidedSpec;
	}
	
}
