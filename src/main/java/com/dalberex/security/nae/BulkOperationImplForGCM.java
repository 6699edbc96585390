/*
 * Applies each row's GCM parameters to an AES cipher during bulk work. The spec is read as a
 * GCMParameterSpec, and its IV, hex IV and AAD replace the cipher's current values.
 */
package com.dalberex.security.nae;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;

public final class BulkOperationImplForGCM extends BulkOperationImpl {

	private final NAEAESCipher cipher;
	private AlgorithmParameterSpec userProvidedSpec;

	public BulkOperationImplForGCM(NAEAESCipher cipher) {
		super(cipher);
		this.cipher = cipher;
	}

	@Override
	public final void setParametersWithValuesProvidedInSpec(AlgorithmParameterSpec userProvidedspec)
			throws IllegalArgumentException {
			 this.userProvidedSpec = userProvidedspec;
			 isNullSpec(userProvidedspec);
	}

	@Override
	protected boolean isEncryption() {
		// Overrides the base check so that the row-count and per-row limits follow the mode held
		// in the cipher's context.
		return cipher.getContext().get_opmode() == Cipher.ENCRYPT_MODE;
	}

	private void isNullSpec(final AlgorithmParameterSpec spec) {
			GCMParameterSpec gcm = (GCMParameterSpec) spec;
			cipher.set_iv(gcm.getIV());
			cipher.set_hexiv(gcm.getHexIV());
			cipher.setAad(gcm.getAad());
	}

	@Override
	public AlgorithmParameterSpec getUserProvidedSpec() {
        return this.userProvidedSpec;
    }
}
