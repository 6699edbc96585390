/*
 * Loads one row's IV into the AES cipher's context, storing both the raw bytes and their hex text.
 * A null spec, as for a row falling back to an unset default, clears both.
 */
package com.dalberex.security.nae;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.IvParameterSpec;

public class BulkOperationImplForAES extends BulkOperationImpl {
	
	private NAEAESCipher cipher;
	private AlgorithmParameterSpec userProvidedSpec;

	public BulkOperationImplForAES(NAEAESCipher nae) {
		super(nae);
		cipher = nae;
	}
	
	@Override
	public final void setParametersWithValuesProvidedInSpec(AlgorithmParameterSpec spec) 
												throws IllegalArgumentException {	
		isNullSpec(spec);
	}
	
	private void isNullSpec(AlgorithmParameterSpec spec) {
		userProvidedSpec = spec;
		if (setDefaultParameters(spec)) {
        	cipher.getContext().set_iv(null);
        	cipher.getContext().set_hexiv(null);
        } else {
    		// Any spec other than an IvParameterSpec fails this cast, and the base class then
    		// records the failure for that row or rethrows it.
    		IvParameterSpec ivspec = (IvParameterSpec) spec;
    		byte[] iv = ivspec.getIV();
            cipher.getContext().set_iv(iv);
    		cipher.getContext().set_hexiv(DalberexProvider.byteArray2Hex(iv).getBytes());
        }
	}


	private boolean setDefaultParameters(AlgorithmParameterSpec spec) {
		return (spec == null);
	}
	
	@Override
	public AlgorithmParameterSpec getUserProvidedSpec() {
		return userProvidedSpec;
	}
		

}
