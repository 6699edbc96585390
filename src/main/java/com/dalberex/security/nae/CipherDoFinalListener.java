/*
 * Performs the final step of a cipher operation against a shared CipherContext. The constructor
 * records the input and output ranges, and process() decides where the work runs. Encrypt-all
 * encryption with the local cache on either finishes locally or switches the context to the remote
 * cipher. Then the server handles the final step when no local or Bouncy Castle cipher applies.
 * Otherwise policy is enforced, a version header is stripped when decrypting, and
 * cryptoOperation_final runs. The produced byte count goes into the context rather than being
 * returned.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.ilc.DalberexUtils;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

/**
 * This is a single implementation of the event designed to handle calls to
 * doFinal.
 */
public class CipherDoFinalListener implements CipherEventListener {

	/** Input byte array */
	byte[] input;
	/** Input offset value */
	int inputOffset;
	/** Input length */
	int inputLen;
	/** Output byte array */
	byte[] output;
	/** Output offset value */
	int outputOffset;
	/** Instance of the Context */
	private CipherContext context;
	/** Instance of logger */
	private static final DalberexLogger logger = new DalberexLogger(
			"dalberex.security.nae.CipherDoFinalListener");
	protected final static ShortBufferException sbe = new ShortBufferException(
			"Buffer too short");
	/** Algorithm Parameter Spec Constant*/
	public static final String NAEIVANDTWAEKDATAPARAMETER = "NAEIvAndTweakDataParameter";
	/** FPEParameterAndFormatSpec constant*/
	public static final String FPEPARAMETERANDFORMATSPEC = "FPEParameterAndFormatSpec";
	/** NAEIvParameterSpec constant*/
	public static final String NAEIVPARAMETERSPEC = "NAEIvParameterSpec";
	
	/**
	 * Constructor
	 * @param input
	 * @param inputOffset
	 * @param inputLen
	 * @param output
	 * @param outputOffset
	 * @param context
	 */
	public CipherDoFinalListener(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset, CipherContext context) {
		// Stores the caller's arrays themselves, so process() reads input and writes output in
		// place; nothing is copied.
		this.input = input;
		this.inputOffset = inputOffset;
		this.inputLen = inputLen;
		this.output = output;
		this.outputOffset = outputOffset;
		this.context = context;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.dalberex.security.nae.CipherEventListener#process()
	 */
	@Override
	public void process() throws NAEException {
		/** The input length before processing **/
		int initialInputLen = inputLen;
		/** The number of bytes produced **/
		int ret = 0;
		// Encrypt-all handling applies only to encryption with the local cache enabled; decryption
		// or a disabled cache skips this block.
		if (context.is_encryptAll() && context.get_opName().contentEquals(CipherContext.encryptOperation)
				&& context.get_spi().isLocalCacheEnabled()) {
			if (!context.get_key().isSymmetric()) {
				throw new NAEException(
						"EncryptAll with Asymetric key, Operation Not Supported");
			}
			// Finishing locally is allowed when key info failed, when the key is exportable, or
			// when the non-exportable policy check returns false. The handler's byte count becomes
			// the output size and the method returns early.
			if (context.isKeyInfoError() || context.get_key().isExportable() || !context.get_spi().checkNonExportablePolicy()) {
				try {
					ret = context.get_spi().handleLocalEncryptAll(input,
							inputOffset, inputLen, output, outputOffset);
					context.setOutputSize(ret);
					return;
				} catch (ShortBufferException e2) {
					throw new NAEException(e2);
				} catch (IllegalBlockSizeException e3) {
					throw new NAEException(e3);
				} catch (BadPaddingException e4) {
					throw new NAEException(e4);
				}
			}
			if (logger.isWarnEnabled()) {
				logger.warn("engineDoFinal", "Key is not Exportable doing operation remotely #all");
			}
			// Otherwise the remote cipher is set up and the local cipher dropped, so the check
			// below sends the final step to the server.
			context.get_spi().initRemoteCipher();
			context.setLocalCipher(null);
		}

		// ignore the iv for small sized FPE messages
		final boolean isFPEAlgo = context.get_algName() != null && context.get_algName().getName().startsWith(CipherContext.FPE_ALGORITHM);
		// Applies only to FPE names with the local cache on and input no longer than the batch
		// limit; longer input keeps its IV.
		if (isFPEAlgo && context.get_spi().isLocalCacheEnabled()
				&& inputLen <= DalberexUtils.getMaxBatchLength(context)) {

			if (context.isIgnoreIv()) {
				logger.debug("engineDoFinal",
						"Ignoring IV for the dataset less than the required block size :" + inputLen);
				context.set_iv(null);
			}
			if (context.get_paramSpec() != null) {
				
				// Runs whether or not ignoreIv is set, clearing any hex IV the spec carries.
				applyIvToSpec(context.get_paramSpec(), context);
			}
			
			context.isUserSuppiedIv();
		}

		// Null input becomes the shared empty array so neither final path receives null; the
		// offset and length are passed on unchanged.
		if (input == null)
			input = CipherContext.getEmpty();

		// The server does the final step when no Bouncy Castle cipher object is set and either no
		// local Cipher exists or encrypt-all is on.
		if (context.getBouncyCastleCipher() == null
				&& (context.getLocalCipher() == null || context.is_encryptAll())) {
			try {
				ret = context.get_spi().remoteDoFinal(input, inputOffset, initialInputLen,
						output, outputOffset, true);
				if (context.get_algName().getName()
						.equals(CipherContext.AES_GCM_NO_PADDING)) {
					if (context.get_opmode() == Cipher.ENCRYPT_MODE) {
						// The tag length is in bits: a 128-bit tag adds 16, so 32 ciphertext bytes
						// are reported as 48.
						ret = ret + context.getAuthenticationTagLength() / 8;
					}

				}
			} catch (ShortBufferException e2) {
				logger.error(
						"engineDoFinal",
						"Remote encryption failed . {}", e2);
				throw new NAEException(e2);
			} catch (IllegalBlockSizeException e3) {
				logger.error(
						"engineDoFinal",
						"Remote encryption failed . {}", e3);
				throw new NAEException(e3);
			} catch (BadPaddingException e4) {
				logger.error(
						"engineDoFinal",
						"Remote encryption failed . {}", e4);
				throw new NAEException(e4);
			}
		} else {
			byte[] ciphertext = null;
			context.get_spi().enforcePolicy(context.get_key().getName(),
					context.get_opmode());
			// The header is stripped only when decrypting non-empty input under a versioned key
			// whose header has not yet been read.
			if (DalberexUtils.isVersioned(context.get_key(), context.getImmutableNaeKey()) && !context.isHeaderRead()
					&& inputLen > 0 && context.get_opmode() == Cipher.DECRYPT_MODE) {
				// strip the version header from the input
				if (logger.isDebugEnabled()) {
					logger.debug("engineDoFinal", "versionedKey && !headerRead");
				}
				// The header is VERSIONED_HEADER_SIZE bytes, so 35 input bytes leave a 32-byte
				// buffer for the ciphertext.
				ciphertext = new byte[inputLen - CipherContext.VERSIONED_HEADER_SIZE];
				context.get_spi().readVersionHeader(input, inputOffset, inputLen,
						ciphertext);
				context.setHeaderRead(true);
			}
			if (context.isHeaderRead() && ciphertext != null) {
				ret = context.get_spi().cryptoOperation_final(ciphertext, 0,
						ciphertext.length, output, outputOffset);
				// Reset so the next final decryption reads its own header.
				context.setHeaderRead(false);
			} else
				ret = context.get_spi().cryptoOperation_final(input, inputOffset,
						inputLen, output, outputOffset);
		}
		// Callers read the byte count with getOutputSize, since process() returns nothing.
		context.setOutputSize(ret);

	}

	/**
	 * Clears the hex IV of the given spec and stores the spec in the context.
	 * 
	 * @param algorithmParameterSpec
	 * @param context
	 */
	void applyIvToSpec(AlgorithmParameterSpec algorithmParameterSpec, CipherContext context)
	{
		logger.entry("setIvForSpec");
		
		// Matches on the spec's simple class name, so subclasses and other spec types fall to the
		// default branch and keep their IV.
		switch (algorithmParameterSpec.getClass().getSimpleName()) {
		case NAEIVANDTWAEKDATAPARAMETER:
			NAEIvAndTweakDataParameter ivAndTweakDataParameter = (NAEIvAndTweakDataParameter) algorithmParameterSpec;
			ivAndTweakDataParameter.set_hexIV(null);
			context.set_paramSpec(ivAndTweakDataParameter);
			break;
		case FPEPARAMETERANDFORMATSPEC:
			FPEParameterAndFormatSpec fpeParameterAndFormatSpec = (FPEParameterAndFormatSpec) algorithmParameterSpec;
			fpeParameterAndFormatSpec.set_hexIV(null);
			context.set_paramSpec(fpeParameterAndFormatSpec);
			break;
		default:
			// nothing to do
			break;
		}

	}

}
