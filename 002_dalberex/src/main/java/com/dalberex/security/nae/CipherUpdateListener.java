/*
 * Runs one update step of an NAE cipher through the path the shared CipherContext selects: the
 * context's getFu() object in FIPS mode, the SPI's GCM routine, the local JCE Cipher, or the
 * remote update call. The context's header flags carry state between calls. On the first decrypt
 * update, a versioned key's 3-byte header is stripped. On the first encrypt update, the header is
 * written. The resulting byte count is stored in the context as its output size.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.config.Config;
import com.dalberex.internal.fips.FipsException;
import com.dalberex.internal.ilc.DalberexLogger;

import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;

/**
 * This listener does the work for updating the operation (encrypt or decrypt).
 */
public class CipherUpdateListener implements CipherEventListener{

	byte[] input;
	int inputOffset;
	int inputLen;
	byte[] output;
	int outputOffset;
	private CipherContext context;
	
	private final static DalberexLogger logger = new DalberexLogger("dalberex.security.nae.CipherUpdateListener");

	public CipherUpdateListener(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset, CipherContext context) {
		this.input = input;
		this.inputOffset = inputOffset;
		this.inputLen = inputLen;
		this.output = output;
		this.outputOffset = outputOffset;
		this.context = context;
	}
	
	@Override
	public void process() throws NAEException {
		int initialInputLen = inputLen;
		byte[] headerData = null;
		// on the first decrypt update of a versioned key, strip the 3-byte key version header
		if (context.get_key().keyVersion > 0 && !context.isHeaderRead() && context.get_opmode() == Cipher.DECRYPT_MODE) {
			// The first decrypt update of a versioned key needs at least 3 input bytes. For
			// example, inputLen 19 gives a 16-byte buffer, which readKeyHeader fills with the data
			// after the header.
			headerData = new byte[inputLen-3];
			context.get_spi().readKeyHeader(input, inputOffset, inputLen, headerData);
			context.setHeaderRead(true);
		}
		int ret;
		try {
			if (context.getLocalCipher() != null) {
				// headerData is non-null only in the call that stripped the header. Later updates
				// have isHeaderRead true but headerData null, so they take the raw-input branch
				// below.
				if (context.isHeaderRead() && headerData != null) {
					// In FIPS mode, only algorithm names starting with AES are accepted. Any other
					// algorithm fails before any data is processed.
					if (Config.s_fipsMode) {
						if (!context.get_algName().getAlgorithm().startsWith("AES")) {
							logger.error("engineUpdate",
									"Local encryption failed with FIPS provider. {} algorithm is not supported in FIPS mode.",
									context.get_algName().getAlgorithm());
							throw new NAEException(
									"Local encryption failed with FIPS provider. " + context.get_algName().getAlgorithm()
									+ " algorithm is not supported in FIPS mode.");
						}
						ret = context.getFu().crypto_update(headerData, 0, headerData.length,
								output, outputOffset);
					} else {
						// GCM uses the SPI's doCryptoOperations, which takes no length argument,
						// instead of Cipher.update.
						if (context.get_algName().getAlgorithm().contains("GCM")) {
							ret = context.get_spi().doCryptoOperations(headerData, 0, output, outputOffset);
						} else {
							ret = context.getLocalCipher().update(headerData, 0, headerData.length, output, outputOffset);
						}
					}
				} else {
					if (Config.s_fipsMode) {
						if (!context.get_algName().getAlgorithm().startsWith("AES")) {
							logger.error("engineUpdate",
									"Local encryption failed with FIPS provider. {} algorithm is not supported in FIPS mode.",
									context.get_algName().getAlgorithm());
							throw new NAEException(
									"Local encryption failed with FIPS provider. " + context.get_algName().getAlgorithm()
									+ " algorithm is not supported in FIPS mode.");
						}
						ret = context.getFu().crypto_update(input, inputOffset, inputLen, output, outputOffset);
					} else {
						if (context.get_algName().getAlgorithm().contains("GCM")) {
							ret = context.get_spi().doCryptoOperations(input, inputOffset, output, outputOffset);
						} else {
							ret = context.getLocalCipher().update(input, inputOffset, inputLen, output, outputOffset);
						}
					}
				}

				if (context.get_opmode() == Cipher.ENCRYPT_MODE) {
					if (!context.isHeaderWritten()) {
						// writeKeyHeader takes the count already produced and returns a new count,
						// so the header bytes are included in the stored output size. The flag
						// limits this to the first encrypt update.
						ret = context.get_spi().writeKeyHeader(context.get_key().getKeyVersion(), output, outputOffset, ret);
						context.setHeaderWritten(true);
					}
				}
			} else {
				// The remote path gets the full unstripped input, even when the decrypt check
				// above has already marked the header as read.
				ret = context.get_spi().remoteUpdate(input, inputOffset, initialInputLen, output, outputOffset);
			}
			context.setOutputSize(ret);
		} catch (FipsException fe) {
			// Both checked failures are logged and rethrown as NAEException, so callers see a
			// single exception type.
			logger.error("engineUpdate", "Exception Found ::", fe);
			throw new NAEException(fe);
		} catch (ShortBufferException se) {
			logger.error("engineUpdate", "Exception Found ::", se);
			throw new NAEException(se);
		}
	}

}
