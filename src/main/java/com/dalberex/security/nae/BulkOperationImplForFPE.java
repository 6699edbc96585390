/*
 * Applies per-row format-preserving parameters to a shared FPE cipher context during bulk work.
 * For an NAEFPECipher the spec is read as an NAEIvAndTweakDataParameter: its IV bytes are checked
 * against the cardinality in the algorithm name, then the IV and tweak are stored. For the other
 * cipher type the spec is an FPEParameterAndFormatSpec, and its tweak, charset and encoding are
 * stored. A null spec clears the IV and tweak fields so the row does not keep the previous row's
 * values.
 */
package com.dalberex.security.nae;

import java.security.spec.AlgorithmParameterSpec;

public final class BulkOperationImplForFPE extends BulkOperationImpl {

	private final AdvAbstractNAECipher cipher;
	private AlgorithmParameterSpec userProvidedSpec;

	public BulkOperationImplForFPE(NAEFPECipher cipher) {
		super(cipher);
		this.cipher = cipher;
	}

	public BulkOperationImplForFPE(NAEFPEncryptionCipher cipher) {
		super(cipher);
		this.cipher = cipher;
	}

	@Override
	public final void setParametersWithValuesProvidedInSpec(AlgorithmParameterSpec spec)
			throws IllegalArgumentException {
		// The helper does all of the work and also records the spec for getUserProvidedSpec.
		isNullSpec(spec);
	}

	private void isNullSpec(final AlgorithmParameterSpec spec) {
		this.userProvidedSpec = spec;
		if (cipher instanceof NAEFPECipher) {
			NAEIvAndTweakDataParameter fpeParamSpec = (NAEIvAndTweakDataParameter) spec;
			// Clearing matters because the context is shared across rows: a row with no spec must
			// not inherit the previous row's IV or tweak.
			if (applyDefaultSpec(spec)) {
				this.cipher.getContext().set_iv(null);
				this.cipher.getContext().set_hexiv(null);
				this.cipher.getContext().set_TweakAlgorithm(null);
				this.cipher.getContext().set_TweakData(null);
				return;
			}
			// The cardinality is chosen by substring of the upper-cased algorithm name. Any name
			// that contains neither CARD10 nor CARD26 is checked against 62 values.
			if (this.cipher.getContext().get_algName().toString().toUpperCase().contains("CARD10")) {
				validateCard10Iv(fpeParamSpec.getIV());
			} else if (this.cipher.getContext().get_algName().toString().toUpperCase().contains("CARD26")) {
				validateCard26Iv(fpeParamSpec.getIV());
			} else {
				validateCard62Iv(fpeParamSpec.getIV());
			}
			this.cipher.getContext().set_iv(fpeParamSpec.getIV());
			this.cipher.getContext().set_hexiv(fpeParamSpec.getHexIV());
			this.cipher.getContext().set_TweakAlgorithm(fpeParamSpec.get_tweakAlgorithm());
			this.cipher.getContext().set_TweakData(fpeParamSpec.get_tweakData());
		} else {
			FPEParameterAndFormatSpec fpeParamSpec = (FPEParameterAndFormatSpec) spec;
			if (applyDefaultSpec(spec)) {
				this.cipher.getContext().set_TweakAlgorithm(null);
				this.cipher.getContext().set_TweakData(null);
				return;
			}
			this.cipher.getContext().set_TweakAlgorithm(fpeParamSpec.get_tweakAlgorithm());
			this.cipher.getContext().set_TweakData(fpeParamSpec.get_tweakData());
			// The character class splits on runs of slashes, so a name like "X/Y/CARD10" gives
			// s1[2] equal to "CARD10". That third segment picks the charset.
			String[] s1 = this.cipher.getContext().get_algName().getName().toUpperCase().split("[//]+");
			if (s1[2].equals("UNICODE")) {
				this.cipher.getContext().set_fpeCharset(fpeParamSpec.get_charset());
			} else {
				this.cipher.getContext().set_fpeCharset(FPECardinalityFormatter.getCardinalityCharset(s1[2]));
			}
			this.cipher.getContext().set_fpeencoding(fpeParamSpec.get_encoding());
		}

	}

	private boolean applyDefaultSpec(final AlgorithmParameterSpec spec) {
		return spec == null;
	}

	private void validateCard10Iv(byte[] array) {
		for (byte b : array) {
			// Each IV byte must be in the range 0 to 9, so for example 10 or -1 throws.
			if (b > 9 || b < 0) {
				throw new IllegalArgumentException("IV is not in cardianality of 10");
			}
		}
	}

	private void validateCard26Iv(byte[] array) {
		for (byte b : array) {
			if (b > 25 || b < 0) {
				throw new IllegalArgumentException("IV is not in cardianality of 26");
			}
		}
	}

	private void validateCard62Iv(byte[] array) {
		for (byte b : array) {
			if (b > 61 || b < 0) {
				throw new IllegalArgumentException("IV is not in cardianality of 62");
			}
		}
	}

	@Override
	public AlgorithmParameterSpec getUserProvidedSpec() {
		return this.userProvidedSpec;
	}
}
