package com.dalberex.security.nae;

import com.dalberex.internal.config.Config;
import com.dalberex.internal.enums.CipherNameMapper;
import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.ilc.DalberexUtils;
import com.dalberex.internal.xml.XMLException;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * This class provides the functionality of a RSA cipher for encryption and
 * decryption. It can be used with RSA algorithm.
 */
public class NAERSACipher extends AbstractNAECipher {
	/**
	 * Shared by every instance. Only the PKCS1OAEPPadding constructor assigns it, so it stays null
	 * until one such cipher has been built. initializeCipher passes it to the local OAEP init.
	 */
	private static OAEPParameterSpec oaepSpec;
	private static final DalberexLogger log = new DalberexLogger(
			"dalberex.security.nae.NAERSACipher");

	/**
	 * Initialization constructor.
	 * 
	 * @param algName
	 *            The algorithm name
	 */
	public NAERSACipher(AlgorithmElement algName) {
		super(algName);
	}

	/**
	 * Initializes the cipher in appropriate mode.
	 * 
	 * @param opmode
	 *            The cipher mode
	 * @param key
	 *            The object of NAEKey class
	 * @param params
	 *            The parameter spec
	 * @throws InvalidAlgorithmParameterException
	 * @throws InvalidKeyException
	 */
	@Override
	void initBackend(int opmode, Key key, AlgorithmParameterSpec params)
			throws InvalidAlgorithmParameterException, InvalidKeyException {
		// Wrap and unwrap need a non-null params and skip the key-type checks below. Every other
		// mode takes no params and needs a key that matches the mode.
		if ((opmode == Cipher.UNWRAP_MODE)
		|| (opmode == Cipher.WRAP_MODE)) {
			if (params == null) {
				log.error("initSpi", "Session required for UNWRAP");
				throw new InvalidKeyException("Session required for UNWRAP");
				}
		} else {
			if (params != null) {
				// Outside wrap and unwrap, the only spec allowed is an
				// NAEIvAndDbColumnIdParameterSpec with a zero-length IV. Any other non-null spec
				// is rejected.
				if ((params instanceof NAEIvAndDbColumnIdParameterSpec)
						&& (((NAEIvAndDbColumnIdParameterSpec) params).getIV().length == 0)) {
					// an empty IV is accepted
				} else {
					log.error("initSpi", "This algorithm does not have parameters");
					throw new InvalidAlgorithmParameterException("This algorithm does not have parameters");
				}
			}

			if ((opmode == Cipher.ENCRYPT_MODE) && !(key instanceof NAEPublicKey)) {
				log.error("initSpi", "NAE public key expected for encryption");
				throw new InvalidKeyException(
						"NAE public key expected for encryption");
			}

			if ((opmode == Cipher.DECRYPT_MODE) && !(key instanceof NAEPrivateKey)) {
				log.error("initSpi", "NAE private key expected for decryption");
				throw new InvalidKeyException(
						"NAE private key expected for decryption");
			}

		}
	}

	/**
	 * Just a wrapper for the super class method but all it does is to call
	 * applyHeaderVersion method, before calling super class's method.
	 * 
	 * @param input
	 *            the input buffer
	 * @param inputOffset
	 *            the offset in input where the input starts
	 * @param inputLen
	 *            the input length
	 * @param output
	 *            the buffer for the result
	 * @param outputOffset
	 *            the offset in output where the result is stored
	 * @return the number of bytes stored in output.
	 * @throws ShortBufferException
	 *             if the given output buffer is too small to hold the result
	 * @throws IllegalBlockSizeException
	 *             if it's called on a padded cipher and this cipher is in
	 *             encryption mode and the total input length of
	 *             <code>update</code> and <code>doFinal</code> is not a
	 *             multiple of the block size.
	 * @throws BadPaddingException
	 *             if it's called on a padded cipher and this cipher is in
	 *             decryption mode and the (un)padding has been requested, but
	 *             the decrypted data is not bounded by the appropriate padding
	 *             bytes
	 */
	@Override
	public int engineDoFinal(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) throws ShortBufferException,
			IllegalBlockSizeException, BadPaddingException {

		// Apply the header and set the key version as per
		// the response is the header.
		if (_key.currentOperation == Cipher.DECRYPT_MODE) {
			// Only decryption with a versioned key reads the header. It must run before
			// super.engineDoFinal so the header's key version is the one used.
			if (_key.keyVersion > 0) {
				applyHeaderVersion(inputLen, input, inputOffset);
				}

			}
		return super
				.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
	}

	/**
	 * Check if we have the key version in the header and if yes then if
	 * there is a difference between used key version and the key version in the
	 * header, set the version from the header in the NAE Key.
	 * 
	 * @param inputLen
	 *            the input length
	 * @param input
	 *            the input buffer
	 * @param inputOffset
	 *            the inputOffset
	 */
	private void applyHeaderVersion(int inputLen, byte[] input, int inputOffset) {
		// -1 means no version was found. It is never applied, since only positive values change
		// the key.
		int version = -1;
		byte[] ciphertext = null;
		String name = _key.getName();
		int thisKeyVersion = -1;
		// A failure to fetch the key version is only logged. thisKeyVersion then stays -1 and the
		// key is left unchanged.
		try {
			thisKeyVersion = _key.getKeyVersion();
		} catch (NAEException ex) {
			if (log.isErrorEnabled()) {
				log.error("checkHeaderDifference",
						"DECRYPT MODE: Error in getting KeyVersion: " + ex.getMessage());
			}
		} catch (InvalidParameterException ex) {
			if (log.isErrorEnabled()) {
				log.error("checkHeaderDifference",
						"DECRYPT MODE: Error in getting KeyVersion: " + ex.getMessage());
			}
		}
		if (name != null && thisKeyVersion > 0) {
			// The input begins with a 3-byte version header and the rest is ciphertext, so for
			// inputLen 259 the buffer is 256 bytes. Inputs of 3 bytes or fewer are not read and
			// keep version -1.
			int size = inputLen - 3;
			if (size > 0) {
				ciphertext = new byte[size];
				version = readHeaderVersion(input,inputOffset,inputLen,ciphertext);
			}

			// The key switches only when the header gives a positive version that differs from the
			// current one. maKey is kept equal to that version.
			if (version > 0 && version != thisKeyVersion) {

				_key.setKeyVersion(version);
				_key.maKey = version;
			}
		}

	}

	/**
	 * Get block size of the cipher.
	 * 
	 * @return block size
	 */
	@Override
	protected int engineGetBlockSize() {
		// A block size of 0 tells the JCE framework this is not a block cipher.
		return 0;
	}

	/**
	 * Set the padding.
	 * 
	 * @param padding
	 *            PKCS1Padding or PKCS1OAEPPadding
	 * @throws NoSuchPaddingException
	 */
	@Override
	protected void engineSetPadding(String padding)
			throws NoSuchPaddingException {
		// Null is rejected with IllegalArgumentException, not NoSuchPaddingException. The two
		// padding names are matched case-sensitively.
		if (padding == null) {
			throw new IllegalArgumentException("Null Padding");
		} else if (!padding.equals("PKCS1Padding")
				&& !padding.equals("PKCS1OAEPPadding")) {
			log.error("engineSetPadding", "No such padding: {}", padding);
			throw new NoSuchPaddingException("No such padding: " + padding);
		}
	}

	/**
	 * Set the mode used. This method must be set to None for RSA cipher.
	 * 
	 * @param desMode
	 *            the mode to be used
	 * @throws NoSuchAlgorithmException
	 */
	@Override
	protected void engineSetMode(String desMode) throws NoSuchAlgorithmException {
		// "None" is accepted in any letter case. Every other mode is refused.
		if (!desMode.equalsIgnoreCase("None")) {
			log.error("engineSetMode", "This algorithm does not support modes");
			throw new NoSuchAlgorithmException(
					"This algorithm does not support modes");
		}
	}

	/**
	 * @see javax.crypto.CipherSpi#engineGetOutputSize(int)
	 */
	@Override
	protected int engineGetOutputSize(int inputLen) {
		// The size depends only on the key, not on inputLen. A 2048-bit key gives 2048/8 = 256
		// bytes, or 259 with a versioned key's 3-byte header. 245 is used when the key size cannot
		// be read.
		int retval = 0;
		log.entry("engineGetOutputSize");
		log.debug("engineGetOutputSize", "param inputLen = {}", inputLen);
		try {
			retval = this.getKeySize2()/8;
		} catch (NAEException e) {
			log.debug("engineGetOutputSize", "got NAEException: \"{}\", returning default size of 245", e.getMessage());
			retval = 245;
		}
		log.exit("engineGetOutputSize", retval);
		
		// versioned keys add a 3-byte header
		if(_key.isVersioned()) {
			return retval+3;
		} else {
			return retval;
		}
	}

	private static final AlgorithmElement algorithmRsa = new AlgorithmElement(
			"RSA");
	/**
	 * This class provides the functionality of a RSA cipher for encryption and
	 * decryption and does not support modes like ECB etc.
	 */
	public static final class RSA extends NAERSACipher {
		public RSA() {
			super(algorithmRsa);
		}
	}

	private static final AlgorithmElement algorithmRsaPkcs1 = new AlgorithmElement(
			"RSA/PKCS1Padding");
	/**
	 * This class provides the functionality of a RSA cipher for encryption and
	 * decryption and does not support modes like ECB etc. It just supports the
	 * padding type PKCS1Padding.
	 */
	public static final class PKCS1Padding extends NAERSACipher {
		public PKCS1Padding() {
			super(algorithmRsaPkcs1);
		}
	}

	private static final AlgorithmElement algorithmRsaOaep = new AlgorithmElement(
			"RSA/PKCS1OAEPPadding");

	/**
	 * This class provides the functionality of a RSA cipher for encryption and
	 * decryption and does not support modes like ECB etc. It just supports the
	 * padding type PKCS1OAEPPadding.
	 */
	public static final class PKCS1OAEPPadding extends NAERSACipher {
		public PKCS1OAEPPadding() {
			super(algorithmRsaOaep);
			// Every construction assigns the same values: SHA-1 digest, MGF1 with SHA-1, and the
			// default label source.
			oaepSpec = new OAEPParameterSpec("SHA-1", "MGF1",
					MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);

		}
	}

	/**
	 * Perform local initialization (only for encrypt).
	 */
	@Override
	void initializeCipher() {
		log.entry("initilizeCipher");
		Key _encKey = null;
		
		// Local setup happens only when key caching is enabled for this kind of key. Symmetric
		// keys follow s_keyCacheEnabled and others follow a_keyCacheEnabled; otherwise this method
		// sets nothing up.
		if(_key != null)
		{
			if((_key.isSymmetric()
					&& (Config.s_keyCacheEnabled==Config.KEY_CACHE_ENABLED || Config.s_keyCacheEnabled==Config.KEY_CACHE_ENABLED_TCP_OK)) 
					|| 
					(!_key.isSymmetric()
					&& (Config.a_keyCacheEnabled==Config.KEY_CACHE_ENABLED || Config.a_keyCacheEnabled==Config.KEY_CACHE_ENABLED_TCP_OK)))
			{
				try {
					log.debug("initilizeCipher", "initilizeCipher()");
					NAESessionInterface session = _key.getSession();
					if (session == null) {
						// get default session
						session = DalberexProvider.getDefaultSession();
					}
					_key.setSession(session);
					// This cast requires the session to be an NAESession. The session was just
					// stored on the key and may be the default session.
					NAEPolicyEnforcer policyEnforcer = ((NAESession) _key.getSession()).getPolicyEnforcer();
					setPolicyEnforcer(policyEnforcer);

					log.info("initilizeCipher", "Algo:" + _algName.getAlgorithmName());
					// The mapper's SunJCE name is used when it has one; otherwise the given name
					// is kept.
					_algName = new AlgorithmElement(CipherNameMapper.getValidSunJceAlgoName(_algName.getAlgorithmName()) != null ? CipherNameMapper
							.getValidSunJceAlgoName(_algName.getAlgorithmName()) : _algName.getAlgorithmName());

					// get local cipher
					localCipher = Cipher.getInstance(_algName.getAlgorithmName(), Config.s_JCEProvider);

					// not yet initialized locally
					localInit = false;
					setVersionedKey(false);
					applySession(session);

					// localInit stays false in every mode except encryption, and becomes true only
					// after the local init succeeds.
					if (_opmode == Cipher.ENCRYPT_MODE) {
						log.debug("initilizeCipher", "initilizeCipher() Now doing actual initialization");
						_encKey = session.getLocalKey(_key);
						// clear the key data
						DalberexUtils.clearSpecKeyData(_encKey);
						// With no local key, a non-exportable key with no key-info error switches
						// to the remote cipher (created only once) and drops localCipher. In any
						// other case the key is fetched once more, and a second failure throws.
						if (_encKey == null) {
							if (!isKeyInfoError() && !_key.isExportable()) {
								log.warn("initilizeCipher", "initilizeCipher() Key is not Exportable doing operation remotely: "
										+ isRemoteCipherInit());
								if (!isRemoteCipherInit()) {
									initRemoteCipher();
									setRemoteCipherInit(true);
								}
								localCipher = null;
								// The finally block still clears key data on this early return.
								return;
							} else {
								_encKey = session.getLocalKey(_key);
								// clear the key data
								DalberexUtils.clearSpecKeyData(_encKey);
								if (_encKey == null) {
									log.error("initilizeCipher", "Cannot get key for local encryption.");
									// This is caught below and rethrown wrapped in NAEException.
									throw new InvalidKeyException("Cannot get key for local encryption.");
								}
							}
						}
						SecureRandom rng = getSecureRandom();
						// use the user provided spec in case of bulk operations
						if (bulkOperation != null && bulkOperation.isBulkOperation()) {
							AlgorithmParameterSpec spec = bulkOperation.getUserProvidedSpec();
							if (spec != null) {
								_paramSpec = spec;
							}
						}
						// The key is fetched again right before init, because the copies fetched
						// above have already been passed to clearSpecKeyData.
						_encKey = session.getLocalKey(_key);

						// RSA with OAEPPadding
						if (CipherNameMapper.RSAPKCS1OAEPPadding.toString().equalsIgnoreCase(
								_algName.getAlgorithmName().replaceAll("/", ""))) {
							// OAEP is chosen when the name without slashes equals
							// RSAPKCS1OAEPPadding in any case. It needs oaepSpec to have been set
							// by a PKCS1OAEPPadding constructor.
							localCipher.init(_opmode, _encKey, NAERSACipher.oaepSpec, rng);
						} else {
							localCipher.init(_opmode, _encKey, rng);
						}

						// clear the key data
						DalberexUtils.clearSpecKeyData(_encKey);
						log.debug("init", "algoname" + _algName.getAlgorithmName());

						localInit = true;
					}
				}
				catch (NoSuchAlgorithmException ex) {
					log.error("initilizeCipher", "Local encryption failed with {} provider. {}", Config.s_JCEProvider, ex);
					// Checked exceptions are wrapped in NAEException, which this method throws
					// without a throws clause.
					throw new NAEException(Config.s_JCEProvider + ": "
							+ ex.getMessage());
				} catch (NoSuchPaddingException ex) {
					log.error("initilizeCipher", "Local encryption failed with {} provider. {}", Config.s_JCEProvider, ex);
					throw new NAEException(Config.s_JCEProvider + ": "
							+ ex.getMessage());
				} catch (NoSuchProviderException ex) {
					log.error("initilizeCipher", "Local encryption failed with {} provider. {}", Config.s_JCEProvider, ex);
					throw new NAEException(Config.s_JCEProvider + ": "
							+ ex.getMessage());
				} catch (IOException ex) {
					log.error("initilizeCipher", "Local encryption failed with {} provider. {}", Config.s_JCEProvider, ex);
					throw new NAEException(ex);
				} catch (XMLException ex) {
					log.error("initilizeCipher", "Local encryption failed with {} provider. {}", Config.s_JCEProvider, ex);
					throw new NAEException(ex);
				} catch (InvalidKeyException ex) {
					log.error("initilizeCipher", "Invalid key. {}", ex);
					throw new NAEException(ex);
				} catch (InvalidAlgorithmParameterException ex) {
					log.error("initilizeCipher", "Invalid Algorithm Parameter. {}", ex);
					throw new NAEException(ex);
				} finally {
					// clear the key data
					DalberexUtils.clearSpecKeyData(_encKey);
					// This runs on every exit, including the remote fallback and every error.
					if (_key != null)
						_key.clearKeyData();
				}
			}
		}
		log.exit("initilizeCipher");
		
	}

	@Override
	protected int remoteDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset,
			boolean invokeDoFinal) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		// This replaces _algName itself, so the converted name stays in place after the call.
		_algName = new AlgorithmElement(CipherNameMapper.covertToValidKSCipher(_algName.getAlgorithmName()));
		return super.remoteDoFinal(input, inputOffset, inputLen, output, outputOffset, invokeDoFinal);
	}

	@Override
	void resetState() {

	}

	@Override
	boolean canProcess(int count) {
		return true;
	}

}
