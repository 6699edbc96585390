/*
 * Runs one update step of a cipher against a shared CipherContext. When decrypting with a
 * versioned key, the first update strips a 3-byte version header from the input. The data then
 * goes to the remote SPI when no local or BouncyCastle cipher exists, or else through the FIPS
 * helper, the GCM cipher's own update or the local cipher. On encryption, the first local update
 * writes the version header into the output. The byte count produced is stored as the context's
 * output size.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.config.Config;
import com.dalberex.internal.fips.FipsException;
import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.ilc.DalberexUtils;

import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;

public class CipherUpdateListener implements CipherEventListener {
	byte[] input;

	int inputOffset;

	int inputLength;

	byte[] output;

	private CipherContext context;
	private static final DalberexLogger logger = new DalberexLogger("dalberex.security.nae.CipherUpdateListener");

	int outputOffset;

	public CipherUpdateListener(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset,
			CipherContext context) {
		this.input = input;
		this.inputOffset = inputOffset;
		this.inputLength = inputLength;
		this.output = output;
		this.outputOffset = outputOffset;
		this.context = context;
	}

	@Override
	public void process() throws NAEException {

		int ret = 0;
		int initialInputLen = inputLength;
		byte[] ciphertext = null;
		int version = 0;
		// With caching on and an immutable key loaded, its current version is used; otherwise the
		// key's own version.
		if (DalberexUtils.isCachingEnabled() && context.getImmutableNaeKey() != null)
			version = context.getImmutableNaeKey().getCurrentVersion();
		else
			version = context.get_key().keyVersion;

		// Only the first update of a decryption reads the header, and only for a positive version;
		// isHeaderRead blocks later reads.
		if (version > 0 && !context.isHeaderRead() && context.get_opmode() == Cipher.DECRYPT_MODE) {
			// read the version from the ciphertext
			ciphertext = new byte[inputLength - 3];
			context.get_spi().readVersionHeader(input, inputOffset, inputLength, ciphertext);
			context.setHeaderRead(true);
		}
		try {

			// With no local or BouncyCastle cipher, the whole input goes to the remote update and
			// the header is recorded as written.
			if (context.getBouncyCastleCipher() == null && context.getLocalCipher() == null) {
				ret = context.get_spi().remoteUpdate(input, inputOffset, initialInputLen, output, outputOffset);
				context.setHeaderWritten(true);
			} else {
				// ciphertext is set only on the update that read the header, so later updates pass
				// the raw input.
				if (context.isHeaderRead() && ciphertext != null) {
					// In FIPS mode only algorithm names starting with AES are accepted, through
					// the FIPS helper.
					if (Config.s_fipsMode) {
						if (!context.get_algName().getName().startsWith("AES")) {
							logger.error("engineUpdate", "Local encryption failed with FIPS provider. "
									+ context.get_algName().getName() + " algorithm is not supported in FIPS mode.");
							throw new NAEException("Local encryption failed with FIPS provider. "
									+ context.get_algName().getName() + " algorithm is not supported in FIPS mode.");
						} else {
							ret = context.getFu().crypto_update(ciphertext, 0, ciphertext.length, output,
									outputOffset);
						}
					} else {

						// GCM uses the SPI's own update rather than the local cipher.
						if (context.get_algName().getName().contains("GCM")) {
							ret = ((NAEAESGCMCipher) context.get_spi()).doCryptoUpdateOperations(ciphertext,
									0, ciphertext.length, output, outputOffset);

						} else {
							ret = context.getLocalCipher().update(ciphertext, 0, ciphertext.length, output,
									outputOffset);

						}
					}

				} else {

					if (Config.s_fipsMode) {
						if (!context.get_algName().getName().startsWith("AES")) {
							logger.error("engineUpdate", "Local encryption failed with FIPS provider. "
									+ context.get_algName().getName() + " algorithm is not supported in FIPS mode.");
							throw new NAEException("Local encryption failed with FIPS provider. "
									+ context.get_algName().getName() + " algorithm is not supported in FIPS mode.");
						} else {

							ret = context.getFu().crypto_update(input, inputOffset, inputLength, output, outputOffset);
						}
					}

					else {
						if (context.get_algName().getName().contains("GCM")) {

							ret = ((NAEAESGCMCipher) context.get_spi()).doCryptoUpdateOperations(input, inputOffset,
									initialInputLen, output, outputOffset);

						} else {
							ret = context.getLocalCipher().update(input, inputOffset, inputLength, output,
									outputOffset);

						}
					}

				}
				// Encryption writes the header once; writeVersionHeader takes the bytes produced
				// so far and returns the new count, and needs an immutable key loaded.
				if (context.get_opmode() == Cipher.ENCRYPT_MODE && !context.isHeaderWritten()) {

					ret = context.get_spi().writeVersionHeader(context.getImmutableNaeKey().getCurrentVersion(), output,
							outputOffset, ret);
					context.setHeaderWritten(true);
				}

			}

			context.setOutputSize(ret);

		} catch (FipsException e) {
			logger.error("engineUpdate", "Exception Found ::", e);
			throw new NAEException(e);
		} catch (ShortBufferException e) {
			logger.error("engineUpdate", "Exception Found ::", e);
			throw new NAEException(e);
		}

	}
}
