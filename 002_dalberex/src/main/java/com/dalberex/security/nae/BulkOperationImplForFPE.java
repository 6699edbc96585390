/*
 * Loads a format-preserving cipher's IV and tweak settings from one row's
 * NAEIvAndTweakDataParameter. A null spec instead clears the IV, hex IV, tweak algorithm and tweak
 * data.
 */
package com.dalberex.security.nae;

import java.security.spec.AlgorithmParameterSpec;

public final class BulkOperationImplForFPE extends BulkOperationImpl {

	private final NAEFPECipher cipher;
	private AlgorithmParameterSpec userProvidedSpec;

	public BulkOperationImplForFPE(AbstractNAECipher cipher) {
		super(cipher);
		this.cipher = (NAEFPECipher) cipher;
	}

	@Override
	public final void setParametersWithValuesProvidedInSpec(
		AlgorithmParameterSpec spec) throws IllegalArgumentException { 
		
		isNullSpec(spec);
	}
	
	private void isNullSpec(AlgorithmParameterSpec spec) {
		
		NAEIvAndTweakDataParameter fpe = (NAEIvAndTweakDataParameter) spec;
		// Recorded even when the spec is the default passed in by the base class.
		userProvidedSpec = spec;
		if (setDefaultParameters(spec)) {
    		cipher.set_iv(null);
    		cipher.set_hexiv(null);
    		cipher.set_TweakAlgorithm(null);
    		cipher.set_TweakData(null);
        } else {
        	// Every IV byte must lie in 0 to n-1 for the alphabet chosen by the algorithm name, so
        	// under CARD10 a byte of 10 throws, and names without CARD10 or CARD26 use 62. The
        	// check runs before any setter, so a rejected IV leaves the cipher's previous values
        	// in place.
        	if (cipher._algName.toString().toUpperCase().contains("CARD10")) {
        		checkIvCardinality10(fpe.getIV());
    		} else if (cipher._algName.toString().toUpperCase().contains("CARD26")) {
    			checkIvCardinality26(fpe.getIV());
    		} else {
    			checkIvCardinality62(fpe.getIV());
    		}
    		cipher.set_iv(fpe.getIV());
    		cipher.set_hexiv(fpe.getHexIV());
    		cipher.set_TweakAlgorithm(fpe.get_tweakAlgorithm());
    		cipher.set_TweakData(fpe.get_tweakData());
        }
	}

	private boolean setDefaultParameters(AlgorithmParameterSpec spec) {
		return (spec == null);
	}
	
	private void checkIvCardinality10(byte[] iv) {
		for (byte b : iv) {
			if (b > 9 || b < 0) {
				throw new IllegalArgumentException(
						"IV is not in cardianality of 10");
			}
		}
	}

	private void checkIvCardinality26(byte[] iv) {
		for (byte b : iv) {
			if (b > 25 || b < 0) {
				throw new IllegalArgumentException(
						"IV is not in cardianality of 26");
			}
		}

	}

	private void checkIvCardinality62(byte[] iv) {
		for (byte b : iv) {
			if (b > 61 || b < 0) {
				throw new IllegalArgumentException(
						"IV is not in cardianality of 62");
			}
		}
	}

	@Override
	public AlgorithmParameterSpec getUserProvidedSpec() {
		return userProvidedSpec;
	}

}
