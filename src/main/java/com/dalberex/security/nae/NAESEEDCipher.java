/*
 * Encrypts and decrypts with SEED, either locally through Bouncy Castle objects reached only by
 * reflection, or through the remote path whenever localCipher is null. Construction builds the
 * buffered ECB or CBC object that matches the algorithm name. The lazy initializeCipher, or the
 * deferred decrypt setup in engineUpdate, engineDoFinal and readVersionHeader(byte[]), resolves
 * the key version, local key and IV, and checkProtocol then keys that object. A versioned key puts
 * a 3-byte version header before the ciphertext: encryption writes it once per operation and
 * decryption strips it before the cipher runs. Key data is cleared in finally blocks, and each
 * local doFinal resets the Bouncy Castle object.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.config.Config;
import com.dalberex.internal.enums.BouncyCastleMapper;
import com.dalberex.internal.fips.FipsException;
import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.ilc.DalberexUtils;
import com.dalberex.internal.xml.XMLException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * NAESEEDCipher handles creation of ciphers for SEED.
 */
public class NAESEEDCipher extends AbstractNAECipher {

	private static final DalberexLogger logger = new DalberexLogger(
			"dalberex.security.nae.NAESEEDCipher");

	/* BC Objects */
	protected Object bufferedBlockCipher;

	ClassLoader loader = NAESEEDCipher.class.getClassLoader();

	static {
		// The provider is registered at class load only when symmetric key caching is enabled,
		// because only then does initCipher build local Bouncy Castle objects. An unchecked
		// NAEException thrown here surfaces as ExceptionInInitializerError, and the class then
		// cannot be used.
		if (Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED
				|| Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK)
			loadBouncyCastleProvider();
	}

	/**
	 * Each Bouncy Castle class the cipher needs is loaded through the system class loader, so a
	 * missing class fails here, wrapped in NAEException, instead of on the first encryption. The
	 * provider class is then instantiated by name with newInstance and installed with
	 * Security.addProvider. That call returns -1 and changes nothing when a provider of the same
	 * name is already installed, so repeated calls do not add a second copy.
	 */
	public static void loadBouncyCastleProvider() {
		try {
			ClassLoader loader = ClassLoader.getSystemClassLoader();
			loader.loadClass(BouncyCastleMapper
					.getClassName(BouncyCastleMapper.BlockCipher));
			loader.loadClass(BouncyCastleMapper
					.getClassName(BouncyCastleMapper.BufferedBlockCipher));
			loader.loadClass(BouncyCastleMapper
					.getClassName(BouncyCastleMapper.CipherParameters));
			loader.loadClass(BouncyCastleMapper
					.getClassName(BouncyCastleMapper.DataLengthException));
			loader.loadClass(BouncyCastleMapper
					.getClassName(BouncyCastleMapper.InvalidCipherTextException));
			loader.loadClass(BouncyCastleMapper
					.getClassName(BouncyCastleMapper.SEEDEngine));
			loader.loadClass(BouncyCastleMapper
					.getClassName(BouncyCastleMapper.CBCBlockCipher));
			loader.loadClass(BouncyCastleMapper
					.getClassName(BouncyCastleMapper.PaddedBufferedBlockCipher));
			loader.loadClass(BouncyCastleMapper
					.getClassName(BouncyCastleMapper.KeyParameter));
			loader.loadClass(BouncyCastleMapper
					.getClassName(BouncyCastleMapper.ParametersWithIV));

			// newInstance needs an accessible no-argument constructor on the provider class; any
			// failure falls to the catch below.
			Security.addProvider((Provider) Class.forName(
					BouncyCastleMapper
							.getClassName(BouncyCastleMapper.BouncyCastleProvider))
					.newInstance());
		} catch (Exception e) {
			throw new NAEException(e);
		}
		return;
	}

	/**
	 * Builds bufferedBlockCipher from the algorithm name, but only when symmetric caching is
	 * enabled; otherwise the field stays null. Every branch starts from one new SEED engine. Names
	 * are matched ignoring case, and a name that matches none of the five leaves the field null.
	 * Any reflection failure is rethrown as NAEException.
	 */
	protected void initCipher(String algorithmName) {
		try {
			if (Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED
					|| Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK) {
				Object engine = Class.forName(
						BouncyCastleMapper
								.getClassName(BouncyCastleMapper.SEEDEngine))
						.newInstance();

				// CBC without padding: the engine is wrapped in a CBC chaining object and then in
				// a plain buffered cipher, which in Bouncy Castle refuses to finish a partial
				// 16-byte block at doFinal.
				if ("SEED/CBC/NoPadding".equalsIgnoreCase(algorithmName)) {
					Object cipher = Class
							.forName(
									BouncyCastleMapper
											.getClassName(BouncyCastleMapper.CBCBlockCipher))
							.getDeclaredConstructor(
									Class.forName(BouncyCastleMapper
											.getClassName(BouncyCastleMapper.BlockCipher)))
							.newInstance(engine);

					bufferedBlockCipher = Class
							.forName(
									BouncyCastleMapper
											.getClassName(BouncyCastleMapper.BufferedBlockCipher))
							.getDeclaredConstructor(
									Class.forName(BouncyCastleMapper
											.getClassName(BouncyCastleMapper.BlockCipher)))
							.newInstance(cipher);
				} else if ("SEED/CBC/PKCS5Padding"
						.equalsIgnoreCase(algorithmName)) {
					// CBC with PKCS5 padding uses the same chaining but wraps it in the padded
					// buffered cipher. Its one-argument constructor uses PKCS7 padding, which
					// gives the same bytes as PKCS5 for 16-byte blocks.
					Object cipher = Class
							.forName(
									BouncyCastleMapper
											.getClassName(BouncyCastleMapper.CBCBlockCipher))
							.getDeclaredConstructor(
									Class.forName(BouncyCastleMapper
											.getClassName(BouncyCastleMapper.BlockCipher)))
							.newInstance(engine);
					bufferedBlockCipher = Class
							.forName(
									BouncyCastleMapper
											.getClassName(BouncyCastleMapper.PaddedBufferedBlockCipher))
							.getDeclaredConstructor(
									Class.forName(BouncyCastleMapper
											.getClassName(BouncyCastleMapper.BlockCipher)))
							.newInstance(cipher);
				} else if ("SEED/ECB/NoPadding".equalsIgnoreCase(algorithmName)) {
					// ECB without padding: the bare engine goes straight into the buffered cipher,
					// so each 16-byte block is enciphered on its own.
					bufferedBlockCipher = Class
							.forName(
									BouncyCastleMapper
											.getClassName(BouncyCastleMapper.BufferedBlockCipher))
							.getDeclaredConstructor(
									Class.forName(BouncyCastleMapper
											.getClassName(BouncyCastleMapper.BlockCipher)))
							.newInstance(engine);

				} else if ("SEED".equalsIgnoreCase(algorithmName)) {
					// The bare name "SEED" builds the same padded ECB object as the
					// "SEED/ECB/PKCS5Padding" branch below.
					bufferedBlockCipher = Class
							.forName(
									BouncyCastleMapper
											.getClassName(BouncyCastleMapper.PaddedBufferedBlockCipher))
							.getDeclaredConstructor(
									Class.forName(BouncyCastleMapper
											.getClassName(BouncyCastleMapper.BlockCipher)))
							.newInstance(engine);

				} else if ("SEED/ECB/PKCS5Padding"
						.equalsIgnoreCase(algorithmName)) {
					bufferedBlockCipher = Class
							.forName(
									BouncyCastleMapper
											.getClassName(BouncyCastleMapper.PaddedBufferedBlockCipher))
							.getDeclaredConstructor(
									Class.forName(BouncyCastleMapper
											.getClassName(BouncyCastleMapper.BlockCipher)))
							.newInstance(engine);
				}
			}
		} catch (Exception e) {
			throw new NAEException(e);
		}
	}

	// Algorithms Names
	private static final AlgorithmName cbcNoPaddingAlgorithm;
	private static final AlgorithmName cbcPkcs5PaddingAlgorithm;
	private static final AlgorithmName ecbNoPaddingAlgorithm;
	private static final AlgorithmName ecbPkcs5PaddingAlgorithm;

	static {
		// These constants are created after the provider-loading static block and are the names
		// the four nested subclasses pass to the constructor.
		cbcNoPaddingAlgorithm = new AlgorithmName("SEED/CBC/NoPadding");
		cbcPkcs5PaddingAlgorithm = new AlgorithmName("SEED/CBC/PKCS5Padding");
		ecbNoPaddingAlgorithm = new AlgorithmName("SEED/ECB/NoPadding");
		ecbPkcs5PaddingAlgorithm = new AlgorithmName("SEED/ECB/PKCS5Padding");
	}

	/**
	 * Constructor
	 */
	public NAESEEDCipher(AlgorithmName algName) {
		// The superclass takes the name first, and initCipher then builds the matching Bouncy
		// Castle object from the same string. When caching is on, bufferedBlockCipher therefore
		// exists from construction onward.
		super(algName);
		initCipher(algName.getAlgorithmName());
	}

	/**
	 * method to check for block length.
	 * 
	 * @param count
	 *            Size of block
	 */
	@Override
	boolean isValidOpMode(int count) {
		// The base class accepts any byte count; the two no-padding subclasses override this to
		// demand whole 16-byte blocks.
		return true;
	}

	/**
	 * No-op
	 */
	@Override
	void resetCipherState() {
		// Nothing here needs resetting between operations; the Bouncy Castle object is reset at
		// the end of each local doFinal instead.
		return;
	}

	/**
	 * method to initialize the backend engine
	 * 
	 * @param opmode
	 *            Operation mode
	 * @param key
	 *            Key used by the cipher algorithm
	 * @param params
	 *            Parameters such as IV
	 * @exception InvalidKeyException
	 *                Capable of throwing InvalidKeyException
	 * @exception InvalidAlgorithmParameterException
	 *                Capable of throwing InvalidAlgorithmParameterException
	 */
	@Override
	void initCipher(int opmode, Key key, AlgorithmParameterSpec params)
			throws InvalidAlgorithmParameterException, InvalidKeyException {

		// A wrap request that carries an NAEParameterSpec returns at once, so the IV fields keep
		// whatever an earlier init stored.
		if (opmode == Cipher.WRAP_MODE
				&& params instanceof NAEParameterSpec) {
			return;
		}
		// Any other non-null spec must be an IvParameterSpec, and the casts below depend on this
		// check.
		if (params != null && !(params instanceof IvParameterSpec)) {
			logger.error("initSpi", "IvParameters expected");
			throw new InvalidAlgorithmParameterException("IvParameters expected");
		}
		// IV length check
		if (params != null && (((IvParameterSpec) params).getIV()).length != 0) {
			// An empty IV falls to the else branch and clears both IV fields, just as a null spec
			// does. The hex form is kept only for a HexIVParameterSpec and is set to null
			// otherwise, so an older hex IV is not carried into the new init.
			this.setIv(((IvParameterSpec) params).getIV());
			if (params instanceof HexIVParameterSpec) {
				this.setHexIv(((HexIVParameterSpec) params).getHexIV());
			} else {
				this.setHexIv(null);
			}
			// SEED blocks are 16 bytes, so an IV of any other length is refused; an 8-byte IV, for
			// example, throws here.
			if (this.getIv().length != 16) {
				logger.error("initSpi", "Iv length must be 16");
				throw new InvalidAlgorithmParameterException(
						"Iv length must be 16");
			}
		} else {
			// With no usable IV, both fields are cleared, and the later IV choice falls back to a
			// default for CBC.
			this.setIv((byte[]) null);
			this.setHexIv(null);
		}
	}

	/**
	 * method to get block size
	 */
	protected int engineGetBlockSize() {
		// SEED works on 128-bit blocks, so 16 is returned for every mode and padding; the size
		// arithmetic in engineGetOutputSize uses the same constant.
		return 16;
	}

	/**
	 * Method for PaddingMode setting. NoPadding and PKCS5Padding are supported.
	 * 
	 * @param paddingMode
	 *            It specifies the mode of padding
	 * @exception NoSuchPaddingException
	 *                Must be thrown if an invalid padding is specified
	 */
	protected void engineSetPadding(String paddingMode)
			throws NoSuchPaddingException {
		// Only validates the name: the padding is already fixed by the algorithm chosen at
		// construction, so nothing is stored. The comparison is exact and case-sensitive.
		if (paddingMode == null)
			throw new IllegalArgumentException("Null padding");
		if (!paddingMode.equals("PKCS5Padding") && !paddingMode.equals("NoPadding")) {
			logger.error("engineSetPadding", "No such padding: {}", paddingMode);
			throw new NoSuchPaddingException("No such padding: " + paddingMode);

		}
	}

	/**
	 * Method for mode setting. CBC and ECB are supported.
	 * 
	 * @param desMode
	 *            It specifies the mode
	 * @exception NoSuchAlgorithmException
	 *                Must be thrown if an invalid mode is specified
	 */
	protected void engineSetMode(String desMode)
			throws NoSuchAlgorithmException {
		// Validation only, as for padding: the mode comes from the constructor's algorithm name,
		// and only the exact strings "CBC" and "ECB" pass.
		if (desMode == null)
			throw new IllegalArgumentException("Null padding");
		if (!desMode.equals("CBC") && !desMode.equals("ECB")) {
			logger.error("engineSetMode", "No such algorithm mode: {}", desMode);
			throw new NoSuchAlgorithmException("No such algorithm mode: "
					+ desMode);

		}
	}

	/**
	 * Method computes buffer size.
	 * 
	 * @param inputLen
	 *            Input data length
	 * @return computed buffer size
	 */
	protected int engineGetOutputSize(int inputLen) {
		// Once the local cipher is keyed, the size comes from the Bouncy Castle getOutputSize,
		// which also counts bytes the object is still buffering. Encryption with a versioned key
		// adds 3 to leave room for the version header.
		if (localCipher != null && localInit) {
			try {
				Method method = Class
						.forName(BouncyCastleMapper
								.getClassName(BouncyCastleMapper.BufferedBlockCipher))
						.getMethod("getOutputSize", int.class);
				if (_opmode == Cipher.ENCRYPT_MODE && _key.isVersioned()) {
					return (Integer) method.invoke(bufferedBlockCipher,
							inputLen) + 3;
				} else {
					return (Integer) method.invoke(bufferedBlockCipher,
							inputLen);
				}

			} catch (IllegalAccessException e) {
				// Every reflection or invocation failure below is logged and rethrown as the
				// unchecked NAEException, so this method throws no checked exception.
				logger.error("engineGetOutputSize",
						"Invalid Algorithm Parameter. {}", e);
				throw new NAEException(e);
			} catch (IllegalArgumentException e) {
				logger.error("engineGetOutputSize",
						"Invalid Algorithm Parameter. {}", e);
				throw new NAEException(e);
			} catch (InvocationTargetException e) {
				logger.error("engineGetOutputSize",
						"Invalid target invokation. {}", e);
				throw new NAEException(e);
			} catch (NoSuchMethodException e) {
				logger.error("engineGetOutputSize",
						"No such method found in the class. {}", e);
				throw new NAEException(e);
			} catch (SecurityException e) {
				logger.error("engineGetOutputSize", "Security exception. {}", e);
				throw new NAEException(e);
			} catch (ClassNotFoundException e) {
				logger.error("engineGetOutputSize",
						"Class not found exception. {}", e);
				throw new NAEException(e);
			} catch (Exception e) {
				logger.error("engineGetOutputSize",
						"Exception occurred. {}", e);
				throw new NAEException(e);
			}
		} else {
			// Before local keying, the size comes from byte counters instead. Decryption can
			// return at most what is not yet output: getTotalBytes(inputLen) minus
			// getProcessedBytes().
			if (_opmode == Cipher.DECRYPT_MODE) {
				return (int) (getTotalBytes(inputLen) - getProcessedBytes());
			}
			if (_key.isVersioned()) {
				// Encryption rounds up past the total to the next whole block, which always leaves
				// room for a full padding block. A total of 20 gives (20/16+1)*16 = 32 and a total
				// of 32 gives 48, each less the bytes already processed. A versioned key adds 3,
				// so 20 becomes 35.
				return (int) (((getTotalBytes(inputLen) / 16) + 1) * 16
						- getProcessedBytes() + 3);
			}
			return (int) (((getTotalBytes(inputLen) / 16) + 1) * 16 - getProcessedBytes());
		}
	}

	/**
	 * Class to customize CBCNoPadding
	 */
	public static final class CBCNoPadding extends NAESEEDCipher {
		public CBCNoPadding() {
			super(cbcNoPaddingAlgorithm);
		}

		/**
		 * method to check for block length.
		 * 
		 * @param count
		 *            Size of block
		 */
		@Override
		boolean isValidOpMode(int count) {
			// Without padding, only whole blocks are accepted: 32 passes, 20 fails.
			if (count % 16 == 0) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Method computes buffer size.
		 * 
		 * @param inputLen
		 *            Input data length
		 * @return computed buffer size
		 */
		protected int engineGetOutputSize(int inputLen) {
			if (localCipher != null && localInit) {
				super.engineGetOutputSize(inputLen);
			}

			// The size returned is always derived from the byte counters below, on both the local
			// and the remote path.
			long total = getTotalBytes(inputLen);
			boolean keyVersioned = false;
			// If isVersioned throws NAEException, a positive getKeyV() counts as a versioned key,
			// so the estimate still leaves room for the 3-byte header.
			try {
				keyVersioned = _key.isVersioned();
			} catch (NAEException e) {
				if (_key.getKeyV() > 0)
					keyVersioned = true;
			}
			// Without padding, a block-aligned total needs no extra block: a total of 32 with 0
			// processed gives 32, or 35 with a header. A misaligned total is still rounded up to
			// the next block, so 20 gives 32.
			if (total % 16 == 0) {
				if (!keyVersioned) {
					return (int) (total - getProcessedBytes());
				} else {
					return (int) (total - getProcessedBytes() + 3);
				}
			}
			if (keyVersioned) {
				return (int) (((total / 16) + 1) * 16 - getProcessedBytes() + 3);
			} else {
				return (int) (((total / 16) + 1) * 16 - getProcessedBytes());
			}
		}
	}

	/**
	 * Keeps the base class size estimate, which on encryption always adds room for a padding
	 * block.
	 */
	public static final class CBCPKCS5Padding extends NAESEEDCipher {
		public CBCPKCS5Padding() {
			super(cbcPkcs5PaddingAlgorithm);
		}
	}

	public static final class ECBNoPadding extends NAESEEDCipher {
		public ECBNoPadding() {
			super(ecbNoPaddingAlgorithm);
		}

		/**
		 * method to check for block length.
		 * 
		 * @param count
		 *            Size of block
		 */
		@Override
		boolean isValidOpMode(int count) {
			// Same whole-block rule as CBCNoPadding, because ECB without padding also cannot
			// finish a partial block.
			if (count % 16 == 0) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Method computes buffer size.
		 * 
		 * @param inputLen
		 *            Input data length
		 * @return computed buffer size
		 */
		protected int engineGetOutputSize(int inputLen) {
			if (localCipher != null && localInit) {
				super.engineGetOutputSize(inputLen);
			}

			// Same counter-based estimate as CBCNoPadding: a total of 48 with 16 already processed
			// and an unversioned key returns 32.
			long total = getTotalBytes(inputLen);
			boolean keyVersioned = false;
			try {
				keyVersioned = _key.isVersioned();
			} catch (NAEException e) {
				if (_key.getKeyV() > 0)
					keyVersioned = true;
			}
			if (total % 16 == 0) {
				if (!keyVersioned) {
					return (int) (total - getProcessedBytes());
				} else {
					return (int) (total - getProcessedBytes() + 3);
				}
			}
			if (keyVersioned) {
				return (int) (((total / 16) + 1) * 16 - getProcessedBytes() + 3);
			} else {
				return (int) (((total / 16) + 1) * 16 - getProcessedBytes());
			}

		}
	}

	/**
	 * Keeps the base class padded size estimate and block-length rule.
	 */
	public static final class ECBPKCS5Padding extends NAESEEDCipher {
		public ECBPKCS5Padding() {
			super(ecbPkcs5PaddingAlgorithm);
		}
	}

	/**
	 * method to initialize the local cipher
	 */
	@Override
	void initializeCipher() {
		if (logger.isInfoEnabled()) {
			logger.entry("initilizeCipher");
		}

		Key key = null;

		// A local setup is tried only when caching is enabled for this kind of key: the symmetric
		// setting for secret keys and the asymmetric one for others. With caching off, this method
		// leaves the cipher fields alone.
		if (_key != null) {
			if ( ((_key.isSymmetric() && (Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED 
											|| Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK))) 
					|| (!_key.isSymmetric() && (Config.a_keyCacheEnabled == Config.KEY_CACHE_ENABLED 
											|| Config.a_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK))) {
				try {
					// The key's own session is preferred. If it has none, the provider-wide
					// session is used and attached to the key, so later calls find it there.
					NAESessionInterface s = (NAESessionInterface) _key
							.getSession();
					if (s == null) {
						s = DalberexProvider.getSession();
					}
					_key.setSession(s);
					NAEPolicyEnforcer policyEnforcer = ((NAESession) _key
							.getSession()).getPolicyEnforcer();
					this.setPolicyEnforcer(policyEnforcer);

					String algName = this.get_algName().getAlgorithmName();
					// A JCE cipher from the "BC" provider is stored in localCipher. In this class
					// only its null state is read, and that state routes update and doFinal to the
					// local path; bufferedBlockCipher does the actual processing. localInit is
					// cleared until checkProtocol has keyed the cipher.
					this.localCipher = Cipher.getInstance(algName, "BC");
					this.setLocalCipherUpdateTime(System.currentTimeMillis());
					this.localInit = false;
					this.setVersionedKey(false);
					this.updateKeyVersion(s);
					// Only encryption is keyed here. For decryption the key version must first
					// come from the ciphertext header, so that setup waits for engineUpdate,
					// engineDoFinal or readVersionHeader.
					if (_opmode == Cipher.ENCRYPT_MODE) {
						key = s.getLocalKey(_key);
						DalberexUtils.clearSpecKeyData(key);
						// If the session has no local key and the key is not exportable (with key
						// info read without error), the operation goes remote. The remote cipher
						// is initialized once, and both local objects are nulled so every later
						// call takes the remote path. The early return still runs the finally
						// block below.
						if (key == null) {

							if (!isKeyInfoError() && !_key.isExportable()) {
								if (logger.isWarnEnabled()) {
									logger.warn(
											"initilizeCipher",
											"initilizeCipher() Key is not Exportable doing operation remotely: "
													+ this.isRemoteCipherInit());
								}
								if (isRemoteCipherInit() == false) {
									this.initRemoteCipher();
									this.setRemoteCipherInit(true);
								}

								localCipher = null;
								bufferedBlockCipher = null;
								return;
							}
							// Otherwise one more fetch is tried before InvalidKeyException is
							// thrown, which the catch below turns into NAEException.
							key = s.getLocalKey(_key);
							DalberexUtils.clearSpecKeyData(key);
							if (key == null) {
								logger.error("initilizeCipher",
										"Cannot get key for local encryption.");
								throw new InvalidKeyException(
										"Cannot get key for local encryption.");
							}
						}

						byte[] iv = null;

						// Used by Bulk Operation.
						if (bulkOperation != null
								&& bulkOperation.isBulkOperation()) {
							// In a bulk operation the spec supplied for the batch is used; without
							// one, the batch default spec replaces _paramSpec.
							AlgorithmParameterSpec spec = bulkOperation
									.getUserProvidedSpec();
							if (spec != null) {
								this._paramSpec = spec;
							} else {
								this._paramSpec = bulkOperation
										.getDefaultSpec();
							}
						}

						String algMode = null;
						// The mode is the text between the first and last slash:
						// "SEED/CBC/PKCS5Padding" has slashes at 4 and 8, giving "CBC". The bare
						// name "SEED" has none, so algMode stays null and no default IV is made.
						int firstIndex = _algName.getAlgorithmName().indexOf(
								'/');
						int lastIndex = _algName.getAlgorithmName()
								.lastIndexOf('/');
						if (firstIndex != -1 && lastIndex != -1) {
							algMode = _algName.getAlgorithmName().substring(
									firstIndex + 1, lastIndex);
						}

						// _paramSpec is cast to IvParameterSpec here. Any other spec type throws
						// ClassCastException, which the final catch rethrows as NAEException.
						if (_paramSpec == null
								|| (((IvParameterSpec) _paramSpec).getIV()) == null) {
							if (logger.isDebugEnabled()) {
								logger.debug("initilizeCipher",
										"this._paramSpec == null or (IvParameterSpec) _paramSpec).getIV() == null)");
							}
							// A non-ECB mode without an IV gets the session's default IV, looked
							// up under "name#version": key "k1" at version 2 is looked up as
							// "k1#2". If the session has none, generateDefaultIvFromKey supplies
							// one.
							if (algMode != null && !algMode.equals("ECB")) {
								String keyName = this._key.getName();
								keyName = keyName + "#"
										+ this._key.getKeyVersion();
								iv = s.getLocalDefaultIV(keyName);
								if (iv == null) {
									iv = generateDefaultIvFromKey();
								}
								_paramSpec = new IvParameterSpec(iv);
							}
						} else {
							// A non-empty IV with ECB is refused because ECB uses no IV; an empty
							// IV array passes this check.
							if (null != ((IvParameterSpec) this._paramSpec)
									.getIV()
									&& ((IvParameterSpec) this._paramSpec)
											.getIV().length > 0) {
								if ("ECB".equalsIgnoreCase(algMode)) {
									logger.error("initilizeCipher",
											"IV is not required in case of ECB mode"
													+ _algName
													.getAlgorithmName());
									throw new NAEException(
											"IV is not required in case of ECB mode"
													+ _algName
															.getAlgorithmName());
								}
							}
							if (logger.isDebugEnabled()) {
								logger.debug("initilizeCipher",
										"iv is set ");
							}
							iv = ((IvParameterSpec) this._paramSpec).getIV();
						}

						// SEED is refused outright in FIPS mode, before any key reaches the Bouncy
						// Castle object.
						if (Config.s_fipsMode) {
							logger.error(
									"initilizeCipher",
									"Local encryption failed with FIPS provider. {} algorithm is not supported in FIPS mode.",
									_algName.getAlgorithmName());
							throw new InvalidAlgorithmParameterException(
									"Local encryption failed with FIPS provider. "
											+ _algName.getAlgorithmName()
											+ " algorithm is not supported in FIPS mode.");
						} else {
							// checkProtocol keys the buffered cipher. localInit is set only after
							// it returns, so a failure leaves the cipher marked as not keyed.
							checkProtocol();

							if (logger.isDebugEnabled()) {
								logger.debug("initilizeCipher",
										"bufferedBlockCipher initialized for local mode.");
							}
							localInit = true;
						}
					}
				} catch (NoSuchAlgorithmException e) {
					// For these provider-lookup failures only the provider name and the message
					// are kept in the NAEException; the later catches keep the cause itself.
					logger.error("initilizeCipher",
							"Local encryption failed with {} provider. {}",
							Config.s_JCEProvider, e);
					throw new NAEException(Config.s_JCEProvider + ": "
							+ e.getMessage());
				} catch (NoSuchPaddingException e) {
					logger.error("initilizeCipher",
							"Local encryption failed with {} provider. {}",
							Config.s_JCEProvider, e);
					throw new NAEException(Config.s_JCEProvider + ": "
							+ e.getMessage());
				} catch (NoSuchProviderException e) {
					logger.error("initilizeCipher",
							"Local encryption failed with {} provider. {}",
							Config.s_JCEProvider, e);
					throw new NAEException(Config.s_JCEProvider + ": "
							+ e.getMessage());
				} catch (IOException e) {
					logger.error("initilizeCipher",
							"Local encryption failed with {} provider. {}",
							Config.s_JCEProvider, e);
					throw new NAEException(e);
				} catch (XMLException e) {
					logger.error("initilizeCipher",
							"Local encryption failed with {} provider. {}",
							Config.s_JCEProvider, e);
					throw new NAEException(e);
				} catch (InvalidKeyException e) {
					logger.error("initilizeCipher", "Invalid key. {}", e);
					throw new NAEException(e);
				} catch (InvalidAlgorithmParameterException e) {
					logger.error("initilizeCipher",
							"Invalid Algorithm Parameter. {}", e);
					throw new NAEException(e);
				} catch (IllegalArgumentException e) {
					logger.error("initilizeCipher",
							"Invalid Algorithm Parameter. {}", e);
					throw new NAEException(e);
				} catch (SecurityException e) {
					logger.error("initilizeCipher", "Security exception. {}", e);
					throw new NAEException(e);
				} catch (Exception e) {
					logger.error("initilizeCipher",
							"Exception occurred. {}", e);
					throw new NAEException(e);
				} finally {
					// ///////////////////clear key data
					// from memory///////////////////////
					if (_key != null)
						_key.clearKeyData();
					// Runs on success, on the early remote return and on failure alike, so
					// clearKeyData and clearSpecKeyData are called after every initialization
					// attempt.
					DalberexUtils.clearSpecKeyData(key);
				}
			}
		}

		if (logger.isInfoEnabled()) {
			logger.exit("initilizeCipher");
		}
	}

	/**
	 * method implementing engineUpdate
	 * 
	 * @param input
	 *            Input buffer
	 * @param inputOffset
	 *            Offset for the next input byte
	 * @param inputLen
	 *            Input data length
	 * @return encrypted data
	 * @exception IllegalStateException
	 *                if cipher is in a wrong state
	 */
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
			throws IllegalStateException {

		if (logger.isInfoEnabled()) {
			logger.entry("engineUpdate");
		}

		if (logger.isDebugEnabled()) {
			logger.debug("engineUpdate",
					"Calling Initialization() before flag was : " + isUpdateInit());
			logger.debug("engineUpdate", "input[] length: "
					+ input.length + " inputLen:" + inputLen);
		}
		// Lazy initialization: the first update keys the cipher, and the flag stops later updates
		// from repeating it.
		if (!isUpdateInit()) {
			initializeCipher();
			setUpdateInit(true);
		}

		// The scratch buffer is sized by the estimate for this input alone. For example, 20 bytes
		// under padded encryption with nothing yet processed gives 32, and the result is then
		// trimmed to the bytes actually produced.
		byte[] returnResult = new byte[engineGetOutputSize(inputLen)];
		int outputLength = 0;

		_updateCalled = true;
		try {
			outputLength = engineUpdate(input, inputOffset, inputLen,
					returnResult, 0);
		} catch (ShortBufferException e) {
			logger.error("engineUpdate", "Short output buffer: {}", e);
			// The byte-array form cannot throw ShortBufferException, so a short buffer is reported
			// as IllegalStateException.
			throw new IllegalStateException(e.getMessage());
		}
		// Returning null when nothing was produced follows the CipherSpi rule that update may
		// return null, as when the input only fills the Bouncy Castle block buffer.
		if (outputLength <= 0)
			return null;
		byte[] retBuf = new byte[outputLength];
		System.arraycopy(returnResult, 0, retBuf, 0, outputLength);

		if (logger.isInfoEnabled()) {
			logger.exit("engineUpdate", outputLength);
		}

		return retBuf;
	}

	/**
	 * This method performs either encryption and decryption local or remote mode as per the key policy.
	 * Bulk operation and nonexportable policy are supported.
	 * 
	 * @param input - Buffer that contains the input message to encrypt and decrypt
	 * @param inputOffset - Offset within the input buffer where the message to encrypt and decrypt begins.
	 * @param inputLen - Number of bytes to encrypt and decrypt from the input buffer.
	 * @param output - Buffer where the encrypted and decrypted message data is returned. This buffer could have been the same as the input buffer.
	 * @param outputOffset - Offset within the output buffer where the returned, encrypted and decrypted message begins.
	 * @return Number of bytes stored in output
	 */
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) throws ShortBufferException,
			IllegalStateException {

		Key encKey = null;

		if (logger.isInfoEnabled()) {
			logger.entry("engineUpdate");
		}

		if (logger.isDebugEnabled()){
			if (_key != null){
				logger.debug("engineUpdate", "...................engineUpdate2................."
						+ isUpdateInit() + "operation: "+_key.currentOperation + " version: "+_key.getKeyVersion());
			}
			logger.debug("engineUpdate", "param input.length = {}",
					input == null ? -1 : input.length);
			logger.debug("engineUpdate", "param inputOffset = {}",
					inputOffset);
			logger.debug("engineUpdate", "param inputLen = {}", inputLen);
			logger.debug("engineUpdate", "param output.length = {}",
					output == null ? -1 : output.length);
			logger.debug("engineUpdate", "param outputOffset = {}",
					outputOffset);
			logger.debug("engineUpdate", "at start _sendBufferCount = {}",
					getSendBufferCount());
			logger.debug("engineUpdate", "at start _sentBytes = {}",
					getSentBytes());
		}

		// initialInputLen keeps the full length, header included, because the remote calls need
		// the untouched input while inputLen may lose 3 bytes below.
		int initialInputLen = inputLen;
		if (!isUpdateInit()) {
			initializeCipher();
			setUpdateInit(true);
		}

		// A null localCipher means caching is off or initializeCipher chose remote, so the input
		// goes to remoteUpdate unchanged.
		if (localCipher == null) {
			return remoteUpdate(input, inputOffset, initialInputLen, output,
					outputOffset);
		} else {
			byte[] cipherText = null;
			try {
				int ret = 0;
				// First local decrypting update: keying was deferred until now because the key
				// version is in the ciphertext header. updateLocalInit makes this block run once
				// per setup.
				if (_opmode == Cipher.DECRYPT_MODE && !updateLocalInit) { 
					NAESessionInterface s = (NAESessionInterface) _key
							.getSession();
					if (s == null) {
						s = DalberexProvider.getSession();
					}
					// A fresh key object of the same kind as _key (secret, public, otherwise
					// private) is fetched by name and set to _key's version, so the exportability
					// policy is judged for that version.
					String name = _key.getName();
					NAEKey key = null;
					if (_key instanceof NAESecretKey) {
						key = NAEKey.getSecretKey(name, s);
					} else if (_key instanceof NAEPublicKey) {
						key = NAEKey.getPublicKey(name, s);
					} else {
						key = NAEKey.getPrivateKey(name, s);
					}

					// A failed version lookup is only logged. thisKeyVersion then stays -1, which
					// the header test below treats as a versioned key.
					int thisKeyVersion = -1;
					try {
						thisKeyVersion = _key.getKeyVersion();
					} catch (NAEException ex) {
						logger.error("engineUpdate",
								"DECRYPT MODE UPDATE: Error in getting KeyVersion: "
										+ ex.getMessage());
					} catch (InvalidParameterException ex) {
						logger.error("engineUpdate",
								"DECRYPT MODE UPDATE: Error in getting KeyVersion: "
										+ ex.getMessage());
					}

					if (logger.isDebugEnabled()) {
						logger.debug("engineUpdate", "This key version: "
								+ thisKeyVersion);
					}
					// Set key version if key is specified.
					if (_key != null && thisKeyVersion >= 0) {
						if (logger.isDebugEnabled()) {
							logger.debug("engineUpdate",
									"Restore key verison to " + thisKeyVersion);
						}
						key.setKeyVersion(thisKeyVersion);
					}
					// applyNonExportablePloicy is consulted before each guarded local-key fetch,
					// first for the fresh key object and, if no key came back, for _key itself.
					if (this.applyNonExportablePloicy(key, isKeyInfoError(),
							_key.isExportable(), false)) {
						encKey = s.getLocalKey(_key);
					}

					encKey = s.getLocalKey(_key);
					DalberexUtils.clearSpecKeyData(encKey);

					// If no local key came back, name is set to null to mark that, and the
					// policy-guarded fetch is tried for _key. A non-exportable key in a decrypt
					// operation then goes remote with headerRead cleared, so the remote side gets
					// the whole input with its header. Otherwise InvalidKeyException is thrown.
					if (encKey == null) {
						name = null;
						if (this.applyNonExportablePloicy(_key, isKeyInfoError(),
								_key.isExportable(), false)) {
							encKey = s.getLocalKey(_key);
						}

						if (encKey == null) {
							if (!isKeyInfoError() && !_key.isExportable()
									&& _opName == getDecryptOp()) {
								// Overriding the policy: Doing the remote
								// update.
								if (logger.isWarnEnabled()) {
									logger.warn("engineUpdate",
											"engineUpdate() Key is not Exportable doing operation remotely");
								}
								this.setHeaderRead(false);
								return remoteUpdate(input, inputOffset,
										initialInputLen, output, outputOffset);
							}
							throw new InvalidKeyException(
									"Cannot get key for local encryption.");
						}
					}

					// Header handling runs when a key was found (name still set) or the key is not
					// at version 0. A version-0 key skips the header parse, leaves version at -1
					// and takes the version-0 branch.
					if (name != null || thisKeyVersion != 0) {
						int version = -1;
						if (thisKeyVersion == 0)
							cipherText = new byte[inputLen];
						else {
							// For a versioned key, readVersionHeader copies the bytes after the
							// 3-byte header into cipherText and returns the stored version: 35
							// input bytes give 32 bytes of ciphertext.
							cipherText = new byte[inputLen - 3];
							version = readVersionHeader(input, inputOffset,
									inputLen, cipherText);
						}

						if (version > 0) {
							// Set the updated version to _key.
							if (version != thisKeyVersion) {
								if (logger.isDebugEnabled()) {
									logger.debug("engineUpdate",
											"engineUpdate() "
													+ "version != thisKeyVersion Update the thisKeyVersion to version: "
													+ version);
								}
								// When the header names a different version, _key is switched to
								// it and its info reloaded. If the reload fails, the version is
								// set again and processing continues.
								_key.setKeyVersion(version);
								try {
									_key.resetInfo();
									if (logger.isDebugEnabled()) {
										logger.debug("engineUpdate",
												"After reset key info "
														+ _key.getKeyVersion());
									}
								} catch (NAEException ex) {
									logger.error("engineUpdate",
											"Error while reseting info:"
													+ ex.getMessage());
									_key.setKeyVersion(version);
								} catch (InvalidParameterException ex) {
									logger.error("engineUpdate",
											"Error while reseting info:"
													+ ex.getMessage());
									_key.setKeyVersion(version);
								}
							}

							// Remove Header Data
							inputLen -= 3;

							// The 3 header bytes have been dropped from inputLen. versionedKey and
							// headerRead record that the header was consumed, so it is not read
							// again in this operation.
							this.setVersionedKey(true);
							this.setHeaderRead(true);

							// The local key is fetched again for the header's version. If it is
							// missing, the same remote fallback applies, with versionedKey left
							// set.
							encKey = s.getLocalKey(_key);
							DalberexUtils.clearSpecKeyData(encKey);
							if (encKey == null) {
								logger.error("engineUpdate",
										"Cannot get key for local encryption.");

								if (!isKeyInfoError() && !_key.isExportable()
										&& _opName == getDecryptOp()) {
									// Overriding the policy: Doing the remote
									// update.
									if (logger.isWarnEnabled()) {
										logger.warn("engineUpdate",
												"engineUpdate() Key is not Exportable doing operation remotely");
									}
									this.setVersionedKey(true);
									this.setHeaderRead(false);
									return remoteUpdate(input, inputOffset,
											initialInputLen, output,
											outputOffset);
								}
								throw new InvalidKeyException(
										"Cannot get key for local encryption.");
							}
						} else {
							// Version is 0 so, get the keys again for version 0
							encKey = s.getLocalKey(_key);
							// Without a positive header version, the key is fetched at its current
							// version, with the same remote fallback or InvalidKeyException.
							DalberexUtils.clearSpecKeyData(encKey);
							if (encKey == null) {
								logger.error("engineUpdate",
										"Cannot get key for local encryption.");

								if (!isKeyInfoError() && !_key.isExportable()
										&& _opName == getDecryptOp()) {
									// Overriding the policy: Doing the remote
									// update.
									if (logger.isWarnEnabled()) {
										logger.warn("engineUpdate",
												"engineUpdate() Key is not Exportable doing operation remotely");
									}
									this.setHeaderRead(false);
									return remoteUpdate(input, inputOffset,
											initialInputLen, output,
											outputOffset);
								}
								throw new InvalidKeyException(
										"Cannot get key for local encryption.");
							}

						}
					}

					String algMode = null;
					byte[] iv = null;

					// The mode is parsed from the text between the slashes, as in
					// initializeCipher.
					int firstIndex = _algName.getAlgorithmName().indexOf('/');
					int lastIndex = _algName.getAlgorithmName().lastIndexOf(
							'/');
					if (firstIndex != -1 && lastIndex != -1)
						algMode = _algName.getAlgorithmName().substring(
								firstIndex + 1, lastIndex);

					// Only a null spec triggers the default IV here: the session's "name#version"
					// IV, else generateDefaultIvFromKey.
					if (_paramSpec == null) {
						if (algMode != null && !algMode.equals("ECB")) {
							String keyName = this._key.getName();
							keyName = keyName + "#" + this._key.getKeyVersion();
							iv = s.getLocalDefaultIV(keyName);
							if (iv == null) {
								iv = generateDefaultIvFromKey();
							}
							_paramSpec = new IvParameterSpec(iv);
						}
					} else {

						if (null != ((IvParameterSpec) this._paramSpec).getIV() && ((IvParameterSpec) this._paramSpec).getIV().length>0 ) {
							if ("ECB".equalsIgnoreCase(algMode)) {
								logger.error("initilizeCipher",
										"IV is not required in case of ECB mode"
												+ _algName.getAlgorithmName());
								throw new NAEException(
										"IV is not required in case of ECB mode"
												+ _algName.getAlgorithmName());
							}
						}

						iv = ((IvParameterSpec) _paramSpec).getIV();
					}

					// The FIPS refusal is checked again, because this setup can run without
					// initializeCipher having reached its own check.
					if (Config.s_fipsMode) {
						logger.error(
								"engineUpdate",
								"Local encryption failed with FIPS provider. {} algorithm is not supported in FIPS mode.",
								_algName.getAlgorithmName());
						throw new NAEException(
								"Local encryption failed with FIPS provider. "
										+ _algName.getAlgorithmName()
										+ " algorithm is not supported in FIPS mode.");
					}

					// checkProtocol keys the Bouncy Castle cipher for decryption with the resolved
					// key and IV. Both flags are then set so later updates skip this setup.
					checkProtocol();
					this.updateLocalInit = true;
					localInit = true;
				}// end outer if

				// A versioned key whose header is not yet consumed in this operation has it
				// stripped here. This happens on later operations over an already keyed cipher,
				// because engineDoFinal clears headerRead at its end.
				if (_opmode == Cipher.DECRYPT_MODE && _key.isVersioned() && !isHeaderRead()) {
					cipherText = new byte[inputLen - 3];
					readVersionHeader(input, inputOffset, inputLen, cipherText);
					this.setHeaderRead(true);
				}

				// processBytes is looked up by name on the buffered cipher class, since the Bouncy
				// Castle types are only reached through reflection.
				Method method = Class
						.forName(BouncyCastleMapper
								.getClassName(BouncyCastleMapper.BufferedBlockCipher))
						.getMethod("processBytes", byte[].class, int.class, int.class, byte[].class,int.class);

				// When a header was stripped, the separate cipherText copy is processed from
				// offset 0. Otherwise the caller's input is processed from inputOffset. The FIPS
				// check is repeated on both paths.
				if (isHeaderRead() && cipherText != null) {
					if (Config.s_fipsMode) {
						logger.error(
								"engineUpdate",
								"Local encryption failed with FIPS provider. {} algorithm is not supported in FIPS mode.",
								_algName.getAlgorithmName());
						throw new NAEException(
								"Local encryption failed with FIPS provider. "
										+ _algName.getAlgorithmName()
										+ " algorithm is not supported in FIPS mode.");
					} else {

						// ret is the number of bytes the Bouncy Castle object wrote. It can be
						// less than the input when part of a block stays buffered.
						ret = (Integer) method.invoke(bufferedBlockCipher,  cipherText, 0, cipherText.length, output, outputOffset);

					}
				} else {
					if (Config.s_fipsMode) {
						logger.error(
								"engineUpdate",
								"Local encryption failed with FIPS provider. {} algorithm is not supported in FIPS mode.",
								_algName.getAlgorithmName());
						throw new NAEException(
								"Local encryption failed with FIPS provider. "
										+ _algName.getAlgorithmName()
										+ " algorithm is not supported in FIPS mode.");

					} else {
						ret = (Integer) method.invoke(bufferedBlockCipher, input, inputOffset, inputLen, output, outputOffset);
					}

				}

				// On the first encrypting update of an operation, writeVersionHeader is given the
				// key version and the produced length, and its return value becomes the result.
				// headerWritten stops a second header later in the same operation.
				if (_opmode == Cipher.ENCRYPT_MODE && !isHeaderWritten()) {
					ret = writeVersionHeader(_key.getKeyVersion(), output,
							outputOffset, ret);
					this.setHeaderWritten(true);
				}
				return ret;
			} catch (IOException e) {
				// Every failure in the local path is logged and rethrown as NAEException with the
				// cause attached.
				logger.error("engineUpdate",
						"Local encryption failed with {} provider. {}",
						Config.s_JCEProvider, e);
				throw new NAEException(e);
			} catch (XMLException e) {
				logger.error("engineUpdate",
						"Local encryption failed with {} provider. {}",
						Config.s_JCEProvider, e);
				throw new NAEException(e);
			} catch (InvalidKeyException e) {
				logger.error("engineUpdate",
						"Local encryption failed with {} provider. {}",
						Config.s_JCEProvider, e);
				throw new NAEException(e);
			} catch (IllegalAccessException e) {
				logger.error("engineUpdate",
						"Invalid Algorithm Parameter. {}", e);
				throw new NAEException(e);
			} catch (IllegalArgumentException e) {
				logger.error("engineUpdate",
						"Invalid Algorithm Parameter. {}", e);
				throw new NAEException(e);
			} catch (InvocationTargetException e) {
				logger.error("engineUpdate",
						"Invalid target invokation. {}", e);
				throw new NAEException(e);
			} catch (NoSuchMethodException e) {
				logger.error("engineUpdate",
						"No such method found in the class. {}", e);
				throw new NAEException(e);
			} catch (java.lang.SecurityException e) {
				logger.error("engineUpdate", "Security exception. {}", e);
				throw new NAEException(e);
			} catch (ClassNotFoundException e) {
				logger.error("engineUpdate",
						"Class not found exception. {}", e);
				throw new NAEException(e);
			} catch (Exception e) {
				logger.error("engineUpdate",
						"Exception occurred. {}", e);
				throw new NAEException(e);
			} finally {
				// ///////////////////clear key data
				// from memory///////////////////////
				if (_key != null)
					_key.clearKeyData();
				// Runs on every exit from the local path, so key data from _key and the fetched
				// encKey is cleared after each update.
				DalberexUtils.clearSpecKeyData(encKey);
			}

		}
	}

	/**
	 * Encrypts or decrypts the source file into the destination file.
	 * 
	 * @param srcFileName
	 *            source file name
	 * @param destFileName
	 *            destination file name
	 * @param blockSize
	 *            Block size for stream/file Mode
	 * @param cipher
	 *            Cipher object for jce mode
	 * @exception ShortBufferException
	 *                if cipher is in a wrong state
	 */
	public void update(String srcFileName, String destFileName, int blockSize,
			Cipher cipher) throws ShortBufferException, IllegalStateException,
			IOException, InvalidKeyException, XMLException, FipsException,
			InvalidAlgorithmParameterException, NAEException {
		// File mode. With the local cache enabled, the Bouncy Castle object streams the file here.
		// Otherwise the caller's JCE Cipher does it, after the file-encryption flag is set. Any
		// failure, IO included, reaches the caller as NAEException carrying only the message.
		try {
			if (!isUpdateInit()) {
				initializeCipher();
				setUpdateInit(true);
			}

			// In local mode an _opmode other than encrypt or decrypt writes no output file.
			if (isLocalCacheEnabled()) {
				if (_opmode == Cipher.ENCRYPT_MODE) {
					encryptFile(srcFileName, destFileName, blockSize);
				} else if (_opmode == Cipher.DECRYPT_MODE) {
					decryptFile(srcFileName, destFileName, blockSize);
				}
			} else {
				setFileEncryption(true);
				transformFile(srcFileName, destFileName, blockSize, cipher);
			}
		} catch (Exception e) {
			logger.error("Local encryption failed with {} provider. {}",
					Config.s_JCEProvider, e);
			throw new NAEException(e.getMessage());
		}

	}


	/**
	 * Local encryption of the file.
	 * 
	 * @param srcFile
	 *            source file name to be encrypted
	 * @param destFile
	 *            encrypted file name
	 * @param blocksize
	 *            block size
	 * @exception IOException
	 *                IO exception
	 * @exception NAEException
	 *                Capable of throwing NAE
	 */
	private void encryptFile(String srcFile, String destFile, int blocksize)
			throws IOException, NAEException {
		if (logger.isInfoEnabled()) {
			logger.entry("doFileEncryptOperation");
		}

		FileInputStream fin = null;
		FileOutputStream fos = null;
		FilterInputStream cipherinputStream = null;
		try {
			fin = new FileInputStream(srcFile);

			// The Bouncy Castle CipherInputStream reads the file and returns bytes already passed
			// through bufferedBlockCipher, finishing the last block at end of stream, so the loop
			// below only copies.
			cipherinputStream = (FilterInputStream) Class
					.forName(BouncyCastleMapper
							.getClassName(BouncyCastleMapper.CipherInputStream))
					.getDeclaredConstructor(
							InputStream.class,
							Class.forName(BouncyCastleMapper
									.getClassName(BouncyCastleMapper.BufferedBlockCipher)))
					.newInstance(fin, bufferedBlockCipher);

			fos = new FileOutputStream(destFile);
			byte[] inbuf = new byte[blocksize];

			// Append Header Data
			if (_key.checkVersioned()) {
				// For a versioned key, the first chunk is read into a buffer 3 bytes longer so
				// writeVersionHeader can add the header. With blocksize 1024, up to 1024 cipher
				// bytes plus the header are written first.
				byte[] output = new byte[inbuf.length + 3];
				int in = cipherinputStream.read(output, 0, inbuf.length);
				int write = writeVersionHeader(_key.getKeyVersion(), output, 0, in);
				fos.write(output, 0, write);
				this.setHeaderWritten(true);
			}

			int inlen = 0;
			// Remaining chunks are copied as they arrive; read returns -1 only after the final
			// block has been flushed.
			while ((inlen = cipherinputStream.read(inbuf)) != -1) {
				fos.write(inbuf, 0, inlen);

			}
		} catch (Exception ex) {
			logger.error("Local encryption failed with {} provider. {}",
					Config.s_JCEProvider, ex);
			throw new NAEException(ex.getMessage());
		} finally {
			// Closing the cipher stream also closes the file stream beneath it, so fin is closed
			// directly only when the wrapper was never built.
			if (fos != null) {
				fos.close();
			}
			if (cipherinputStream != null) {
				cipherinputStream.close();
			} else if (fin != null) {
				fin.close();
			}
		}
	}

	/**
	 * Local decryption of the file.
	 * 
	 * @param srcFileName
	 *            source file name to be decrypted
	 * @param destFileName
	 *            decrypted file name
	 * @param blocksize
	 *            block size
	 * @exception IOException
	 *                IO exception
	 * @exception XMLException
	 *                XML exception
	 * @exception InvalidKeyException
	 *                Invalid key exception
	 * @exception FipsException
	 *                FIPS exception
	 * @exception InvalidAlgorithmParameterException
	 *                InvalidAlgorithmParameterException
	 * @exception NAEException
	 *                NAE exception
	 */
	private void decryptFile(String srcFileName, String destFileName,
			int blocksize) throws IOException, XMLException,
			InvalidKeyException, FipsException,
			InvalidAlgorithmParameterException, NAEException {
		if (logger.isInfoEnabled()) {
			logger.entry("doFileDecryptOperation");
		}

		FileOutputStream fos = null;
		FileInputStream fin = null;
		FilterInputStream cipherinputStream = null;
		try {
			fin = new FileInputStream(srcFileName);
			// Check for key version header.
			if (_key.checkVersioned()) {
				// For a versioned key, the 3 header bytes are taken from the raw file before the
				// cipher stream exists, so decryption sees only ciphertext.
				// readVersionHeader(byte[]) then keys the cipher for the header's version.
				byte[] version = new byte[3];
				fin.read(version, 0, 3);
				this.readVersionHeader(version);
			} else {
				// Without a header, setup happens here. A non-ECB name with a null _paramSpec hits
				// a NullPointerException on the cast spec, which falls back to the session's
				// "name#version" IV and then to generateDefaultIvFromKey. checkProtocol then keys
				// the cipher.
				byte[] iv = null;
				if (_algName != null
						&& !_algName.getAlgorithmName().contains("ECB")) {
					try {
						iv = ((IvParameterSpec) _paramSpec).getIV();
					} catch (NullPointerException npe) {
						String keyName = this._key.getName();
						keyName = keyName + "#" + this._key.getKeyVersion();
						try {
							iv = session.getLocalDefaultIV(keyName);
						} catch (NullPointerException ex) {
							iv = generateDefaultIvFromKey();
						}
						if (iv == null) {
							iv = generateDefaultIvFromKey();
						}
						_paramSpec = new IvParameterSpec(iv);
					}
				}
				checkProtocol();
			}

			// As in encryptFile, the stream applies the cipher and completes the last block,
			// removing padding for the padded variants.
			cipherinputStream = (FilterInputStream) Class
					.forName(BouncyCastleMapper
							.getClassName(BouncyCastleMapper.CipherInputStream))
					.getDeclaredConstructor(
							InputStream.class,
							Class.forName(BouncyCastleMapper
									.getClassName(BouncyCastleMapper.BufferedBlockCipher)))
					.newInstance(fin, bufferedBlockCipher);

			fos = new FileOutputStream(destFileName);
			byte[] inbuf = new byte[blocksize];

			int inlen = 0;
			while ((inlen = cipherinputStream.read(inbuf)) != -1) {
				fos.write(inbuf, 0, inlen);
			}
		} catch (Exception e) {
			logger.error("Local File encryption failed with {} provider. {}",
					Config.s_JCEProvider, e);
			throw new NAEException(e.getMessage());
		} finally {
			if (fos != null)
				fos.close();
			if (fin != null)
				fin.close();
			if (cipherinputStream != null)
				cipherinputStream.close();
		}

	}

	/**
	 * Local encryption of the file when symmetric caching is OFF
	 * 
	 * @param srcFileName
	 *            source file name to be encrypted
	 * @param destFileName
	 *            encrypted file name
	 * @param blocksize
	 *            block size
	 * @param cipher
	 *            cipher value
	 * @exception IOException
	 *                IO exception
	 */
	private void transformFile(String srcFileName, String destFileName,
			int blocksize, Cipher cipher) throws IOException {

		// The caller's Cipher must already be initialized. The JCE CipherInputStream calls its
		// doFinal at end of stream, and closing it also closes the file.
		CipherInputStream cis = new CipherInputStream(new FileInputStream(
				srcFileName), cipher);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(destFileName);
			byte[] inbuf = new byte[blocksize];

			int inlen = 0;
			while ((inlen = cis.read(inbuf)) != -1) {
				fos.write(inbuf, 0, inlen);
			}
		} finally {
			if (cis != null) {
				cis.close();
			}
			if (fos != null) {
				fos.close();
			}
		}
	}

	/**
	 * method finishes a multi-part encryption or decryption operation 
	 * 
	 * @param input
	 *            Input buffer
	 * @param inputOffset
	 *            Offset for the next input byte
	 * @param inputLen
	 *            Input data length
	 * @return the resulting bytes
	 * @exception IllegalBlockSizeException
	 *                if cipher is in a wrong state
	 * @exception BadPaddingException
	 *                if cipher is in a wrong state
	 */
	public byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
			throws IllegalBlockSizeException, BadPaddingException {
		if (logger.isInfoEnabled()) {
			logger.entry("engineDoFinal");
		}

		if (logger.isDebugEnabled()) {

			if (_key != null) {
				logger.debug("engineDoFinal",
						"engineDoFinal 1: .......................Operation"
								+ _key.currentOperation + ".........................");
			}

			logger.debug("engineDoFinal", "param input.length = {}",
					input == null ? -1 : input.length);
			logger.debug("engineDoFinal", "param inputOffset = {}",
					inputOffset);
			logger.debug("engineDoFinal", "param inputLen = {}", inputLen);
			logger.debug("engineDoFinal", "at start _sendBufferCount = {}",
					getSendBufferCount());
			logger.debug("engineDoFinal", "at start _sentBytes = {}",
					getSentBytes());
		}

		int outputLength = 0;
		byte[] buffer = null;

		// Lazy initialization, skipped for encryptAll, whose setup is handled inside the
		// five-argument overload.
		if (!isUpdateInit() && !encryptAll) {
			initializeCipher();
			setUpdateInit(true);
		}

		// A null input is replaced by getNormalArray() before the buffer is sized.
		if (input == null) {
			input = getNormalArray();
		}

		// Chained operations get a fixed 8196-byte buffer, whatever the input length.
		if (_chainedOperations != null) {
			buffer = new byte[8196];
		} else if (encryptAll)
		{
			// encryptAll yields one ciphertext per active key version, so the buffer is that count
			// times one estimate: 3 active versions and 20 input bytes under padding with an
			// unversioned key give 3 × 32 = 96. A zero size is allowed only with the local cache
			// on, where the result comes from the encryptAll buffer below.
			int len = 0;
			try {
				len = _key.getActiveKeyVersions()
						* engineGetOutputSize(inputLen);
			} catch (NAEException ex) {
				logger.error("engineDoFinal",
						"Cannot get active versions of the key " + ex.getMessage());
			} catch (InvalidParameterException ex) {
				logger.error("engineDoFinal",
						"Cannot get active versions of the key " + ex.getMessage());
			}
			if (len == 0 && !this.isLocalCacheEnabled()) {
				logger.error("engineDoFinal", "Cannot get active versions of the key.");
				throw new NAEException(
						"Cannot get active versions of the key.");
			}
			buffer = new byte[len];
		} else if (_disearch) {
			// The search case also counts restricted versions: 2 active and 1 restricted at 32
			// bytes each gives 96. A total of zero is an error.
			int len = _key.getActiveKeyVersions()
					* engineGetOutputSize(inputLen);
			len += _key.getRestrictedKeyVersions()
					* engineGetOutputSize(inputLen);
			if (len == 0) {
				logger.error("engineDoFinal",
						"Cannot get active versions of the key.");
				throw new NAEException(
						"Cannot get active versions of the key.");
			}
			buffer = new byte[len];
		} else if (!(_key instanceof NAESecretKey)) {
			// Keys that are not secret keys get a fixed 1024-byte buffer.
			buffer = new byte[1024];
		} else {
			buffer = new byte[engineGetOutputSize(inputLen)];
		}

		try {
			// The five-argument overload returns -1 to signal failure, which is turned into
			// NAEException below.
			outputLength = engineDoFinal(input, inputOffset, inputLen, buffer, 0);
			if (logger.isDebugEnabled()) {
				logger.debug("engineDoFinal", "engineDoFinal1 engineDoFinal2 call result : "+outputLength );
			}
		} catch (ShortBufferException e) {
			logger.error("engineDoFinal", "Short output buffer: {}", e);
			throw new NAEException(e.getMessage());
		}
		if (outputLength == -1) {
			logger.error("engineDoFinal", "Crypto failed.");
			throw new NAEException("Crypto failed");
		}
		byte[] retBuf = new byte[outputLength];
		// A non-empty encryptAll buffer left by the operation becomes the copy source when
		// encryptAll is set. It is cleared in every case, so the next call does not see it.
		if (this.get_encryptAllBuf() != null && this.get_encryptAllBuf().length > 0) {
			if (encryptAll) {
				buffer = this.get_encryptAllBuf();
			}
			this.set_encryptAllBuf(null);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("engineDoFinal", "Tmp: " + buffer.length + "retbuf: "
					+ retBuf.length + "result: " + outputLength);
		}

		// Only the outputLength bytes produced are copied, from whichever buffer holds them.
		System.arraycopy(buffer, 0, retBuf, 0, outputLength);

		if (logger.isInfoEnabled()) {
			logger.exit("engineDoFinal", outputLength);
		}
		return retBuf;
	}

	/**
	 * This method performs either encryption and decryption local or remote mode as per the key policy.
	 * Bulk operation and nonexportable policy are supported.
	 * 
	 * @param input - Buffer that contains the input message to encrypt and decrypt
	 * @param inputOffset - Offset within the input buffer where the message to encrypt and decrypt begins.
	 * @param inputLen - Number of bytes to encrypt and decrypt from the input buffer.
	 * @param output - Buffer where the encrypted and decrypted message data is returned. This buffer could have been the same as the input buffer.
	 * @param outputOffset - Offset within the output buffer where the returned, encrypted and decrypted message begins.
	 * @return Number of bytes stored in output
	 */
	public int engineDoFinal(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) throws ShortBufferException,
			IllegalBlockSizeException, BadPaddingException {
		Key encKey = null;

		if (logger.isDebugEnabled()) {

			if (_key != null) {
				logger.debug("engineDoFinal", "...................engineDoFinal 2................."
								+ isUpdateInit() + "operation: "
								+ _opmode  + " encryptAll : "+encryptAll);
				logger.debug("engineDoFinal", "Key state now  : "+ _key);
			}

			logger.debug("engineDoFinal", "param input.length = {}",
					input == null ? -1 : input.length);
			logger.debug("engineDoFinal", "param inputOffset = {}",
					inputOffset);
			logger.debug("engineDoFinal", "param inputLen = {}", inputLen);
			logger.debug("engineDoFinal", "param output.length = {}",
					output == null ? -1 : output.length);
			logger.debug("engineDoFinal", "param outputOffset = {}",
					outputOffset);
			logger.debug("engineDoFinal", "at start _sendBufferCount = {}",
					getSendBufferCount());
			logger.debug("engineDoFinal", "at start _sentBytes = {}",
					getSentBytes());
		}

		int initialInputLen = inputLen;
		
		// For encryptAll with the local cache, asymmetric keys are refused. A non-exportable key
		// nulls both local objects and falls through to remoteDoFinal. Otherwise
		// handleLocalEncryptAll does the whole operation and its length is returned.
		if (encryptAll && _opName == getEncryptOp()
				&& isLocalCacheEnabled()) {
			if (!_key.isSymmetric()) {
				throw new NAEException("EncryptAll with Asymetric key, "
						+ "Operation Not Supported");
			}

			// Do the local symmetric update of entire key list.
			if (!isKeyInfoError() && !_key.isExportable()) {
				if (logger.isWarnEnabled()) {
					logger.warn("engineDoFinal",
							"Key is not Exportable doing operation remotely #all");
				}
				this.initRemoteCipher();
				localCipher = null;
				bufferedBlockCipher = null;
			} else {
				return handleLocalEncryptAll(input, inputOffset, inputLen,
						output, outputOffset);
			}
		}

		// Once isLocalCipherExpired reports true, both init flags are cleared so initializeCipher
		// builds and keys a new local cipher.
		if (isLocalCipherExpired()) {
			setUpdateInit(false);
			updateLocalInit = false;
		}
		if (isUpdateInit() == false && encryptAll == false) {
			initializeCipher();
			setUpdateInit(true);
		} else{
			// On an already initialized decrypting cipher with a versioned key, initializeCipher
			// runs again when isDifferentKeyVersion finds a different version in this input's
			// header.
			if (_opmode == Cipher.DECRYPT_MODE && _key != null
					&& _key.isVersioned()
					&& isDifferentKeyVersion(initialInputLen, input, inputOffset))
				initializeCipher();
		}

		if (input == null) {
			input = getNormalArray();
		}

		// Without a local cipher the whole final block of data goes to remoteDoFinal with its
		// original length.
		if (localCipher == null) {
			int result = 0;
			result = remoteDoFinal(input, inputOffset, initialInputLen,
					output, outputOffset, true);
			return result;
		} else {
			byte[] cipherText = null;
			int ret = 0;
			int finalLen = 0;
			byte[] iv = null;

			try {

				// First local decryption in doFinal. It follows engineUpdate's deferred setup but
				// is guarded by localInit. For a private key, the fresh key object also takes
				// _key's encryptAll flag.
				if (_opmode == Cipher.DECRYPT_MODE && !localInit) {
					if (logger.isDebugEnabled()) {
						logger.debug("engineDoFinal",
								".................DECRYPT MODE......................");
					}

					NAESessionInterface s = (NAESessionInterface) _key
							.getSession();
					if (s == null) {
						s = DalberexProvider.getSession();
					}
					String name = _key.getName();
					NAEKey key = null;

					if (_key instanceof NAESecretKey) {
						key = NAEKey.getSecretKey(name, s);
					} else if (_key instanceof NAEPublicKey) {
						key = NAEKey.getPublicKey(name, s);
					} else {
						key = NAEKey.getPrivateKey(name, s);
						if (_key != null) {
							key._encryptAll = _key._encryptAll;
						}

					}

					int thisKeyVersion = -1;
					try {
						thisKeyVersion = _key.getKeyVersion();
					} catch (NAEException ex) {
						logger.error("engineDoFinal",
								"DECRYPT MODE: Error in getting KeyVersion: "
										+ ex.getMessage());
					} catch (InvalidParameterException ex) {
						logger.error("engineDoFinal",
								"DECRYPT MODE: Error in getting KeyVersion: "
										+ ex.getMessage());
					}

					if (name != null || thisKeyVersion != 0) {
						int version = -1;
						if (thisKeyVersion == 0) {
							cipherText = new byte[inputLen];
						} else {
							// Input of 3 bytes or fewer holds at most the header; inputLen 3 gives
							// size 0. A non-exportable decrypt is still sent to remoteDoFinal;
							// otherwise 0 is returned with nothing decrypted.
							int size = inputLen - 3;
							if (size <= 0) {
								if (!isKeyInfoError() && !_key.isExportable()
										&& _opName == getDecryptOp()) {
									// Overriding the policy: Doing the remote
									// doFinal.
									return remoteDoFinal(input, inputOffset,
											initialInputLen, output,
											outputOffset, false);
								}
								return 0;
							}
							cipherText = new byte[size];
							version = readVersionHeader(input, inputOffset,
									inputLen, cipherText);
						}
						// A positive header version replaces _key's version (without resetInfo
						// here) and the header is stripped. checkDifferentVersion runs before the
						// local key for that version is fetched, with the remote fallback for
						// non-exportable decryption.
						if (version > 0) {
							if (logger.isDebugEnabled()) {
								logger.debug("engineDoFinal",
										"this key version " + thisKeyVersion
												+ " Header Version info: "
												+ version);
							}

							if (version != thisKeyVersion) {
								if (logger.isDebugEnabled()) {
									logger.debug("engineDoFinal",
											"Setting Keyversion and calling resetinfo");
								}

								_key.setKeyVersion(version);
							}

							// Remove Header Data
							inputLen -= 3;
							this.setVersionedKey(true);
							this.setHeaderRead(true);

							checkDifferentVersion();

							encKey = s.getLocalKey(_key);
							DalberexUtils.clearSpecKeyData(encKey);
							if (encKey == null) {
								if (logger.isErrorEnabled()) {
									logger.error("engineDoFinal",
											"Cannot get key for local encryption.");
								}

								if (!isKeyInfoError() && !_key.isExportable()
										&& _opName == getDecryptOp()) {
									// Overriding the policy: Doing the remote
									// doFinal.
									if (logger.isWarnEnabled()) {
										logger.warn(
												"engineDoFinal",
												"Key is not Exportable doing operation remotely");
									}
									this.setVersionedKey(true);
									this.setHeaderRead(false);
									return remoteDoFinal(input, inputOffset,
											initialInputLen, output,
											outputOffset, true);
								}
								throw new InvalidKeyException(
										"Cannot get key for local encryption.");
							}
						} else {
							// Without a positive header version, the key is forced to version 0
							// before checkDifferentVersion and the key fetch.
							_key.setKeyVersion(0);
							checkDifferentVersion();
							// Version is 0 so, get the keys again for version 0
							encKey = s.getLocalKey(_key);
							DalberexUtils.clearSpecKeyData(encKey);
							if (encKey == null) {
								if (logger.isErrorEnabled()) {
									logger.error("engineDoFinal",
											"Cannot get key for local encryption.");
								}

								if (!isKeyInfoError() && !_key.isExportable()
										&& _opName == getDecryptOp()) {

									// Overriding the policy: Doing the remote
									// doFinal.
									if (logger.isWarnEnabled()) {
										logger.warn(
												"engineDoFinal",
												"Key is not Exportable doing operation remotely");
									}
									this.setHeaderRead(false);
									return remoteDoFinal(input, inputOffset,
											initialInputLen, output,
											outputOffset, true);
								} 
								throw new InvalidKeyException(
										"Cannot get key for local encryption.");
							}
						}
						// Accordingly key is generated (version>0 ) or
						// (version = 0)

					}

					if (logger.isDebugEnabled()) {
						logger.debug("engineDoFinal", "User Supplied Iv: "
								+ isUserSuppiedIv());
					}

					// Used by Bulk Operation.
					if (bulkOperation != null
							&& bulkOperation.isBulkOperation()) {
						// In a bulk operation, the flag also records whether the batch IV came
						// from the user, which decides the IV choice below.
						AlgorithmParameterSpec spec = bulkOperation
								.getUserProvidedSpec();
						if (spec != null) {
							this.setUserSuppiedIv(true);
							this._paramSpec = spec;
						} else {
							this.setUserSuppiedIv(false);
							this._paramSpec = bulkOperation.getDefaultSpec();
						}
					}

					String algMode = null;

					int firstIndex = _algName.getAlgorithmName().indexOf('/');
					int lastIndex = _algName.getAlgorithmName().lastIndexOf(
							'/');
					if (firstIndex != -1 && lastIndex != -1)
						algMode = _algName.getAlgorithmName().substring(
								firstIndex + 1, lastIndex);

					// A spec that was not user supplied is replaced as well: a bulk default spec,
					// for instance, gives way to the session's "name#version" IV. A mode of a
					// single space is treated like ECB and gets none.
					if (_paramSpec == null || !(isUserSuppiedIv())) {
						if (algMode != null && !algMode.equals("ECB")
								&& !algMode.equals(" ")) {
							String keyName = this._key.getName();
							keyName = keyName + "#" + this._key.getKeyVersion();
							iv = s.getLocalDefaultIV(keyName);
							if (iv == null) {
								iv = generateDefaultIvFromKey();
							}
							_paramSpec = new IvParameterSpec(iv);
						}
					} else {
						if (((IvParameterSpec) this._paramSpec).getIV() != null
								&& ((IvParameterSpec) this._paramSpec).getIV().length>0) {
							if ("ECB".equalsIgnoreCase(algMode)) {
								logger.error(
										"initilizeCipher",
										"IV is not required in case of ECB mode"
												+ _algName.getAlgorithmName());
								throw new NAEException(
										"IV is not required in case of ECB mode"
												+ _algName.getAlgorithmName());
							}
						}
						iv = ((IvParameterSpec) this._paramSpec).getIV();
					}

					if (Config.s_fipsMode) {
						logger.error(
								"engineDoFinal",
								"Local encryption failed with FIPS provider. {}  algorithm is not supported in FIPS mode.",
								_algName.getAlgorithmName());
						throw new NAEException(
								"Local encryption failed with FIPS provider. "
										+ _algName.getAlgorithmName()
										+ " algorithm is not supported in FIPS mode.");
					} else {
						// checkProtocol keys the Bouncy Castle cipher, and localInit then stops
						// this setup from running again until the flags are cleared.
						checkProtocol();
						if (logger.isDebugEnabled()) {
							logger.debug("engineDoFinal",
									"engineDoFinal3 bufferedBlockCipher initialized ");
						}
						localInit = true;
					}
				}// end if local cipher

				// On every doFinal, whether or not the setup above ran, the cached key is
				// refreshed from the session and enforcePolicy is called for the current mode
				// before any bytes are processed.
				setCachedKey(_key.getSession().getKeyUnchecked(_key.getCachedKeyName()));
				enforcePolicy(_opmode);

				// A versioned key whose header is still unread has it stripped here, but only when
				// there is input; with inputLen 0 nothing is read.
				if (this.isVersionedKey() && !isHeaderRead()&&inputLen>0) {
					if (logger.isDebugEnabled()) {
						logger.debug("engineDoFinal",
								"versionedKey && !headerRead");
					}

					cipherText = new byte[inputLen - 3];
					readVersionHeader(input, inputOffset, inputLen, cipherText);
					this.setHeaderRead(true);
				}
				

				// Both processBytes and doFinal are looked up by name, because the buffered cipher
				// is reached only through reflection.
				Method method_processBytes = Class
						.forName(BouncyCastleMapper
								.getClassName(BouncyCastleMapper.BufferedBlockCipher))
						.getMethod("processBytes", byte[].class, int.class, int.class, byte[].class, int.class);
				Method method_doFinal = Class
						.forName(BouncyCastleMapper
								.getClassName(BouncyCastleMapper.BufferedBlockCipher))
						.getMethod("doFinal", byte[].class, int.class);

				byte[] tempresults;
				int offset = 0;

				if ((isHeaderRead() && cipherText != null) ) {
					if (Config.s_fipsMode) {
						logger.error(
								"engineDoFinal",
								"Local encryption failed with FIPS provider. {} algorithm is not supported in FIPS mode.",
								_algName.getAlgorithmName());
						throw new NAEException(
								"Local encryption failed with FIPS provider. "
										+ _algName.getAlgorithmName()
										+ " algorithm is not supported in FIPS mode.");

					} else {
						// Output first goes into a temporary array sized by the estimate.
						// processBytes writes ret bytes and doFinal appends the rest at offset
						// ret. Decrypting 32 padded bytes of a 20-byte message gives 16 from
						// processBytes and 4 from doFinal, so 20 bytes are copied out.
						tempresults = new byte[engineGetOutputSize(cipherText.length)];

						// Empty cipherText skips processBytes, so doFinal only flushes what
						// earlier updates buffered.
						if (cipherText.length != 0) {
							ret = (Integer) method_processBytes.invoke(bufferedBlockCipher, cipherText, offset, cipherText.length, tempresults, offset);
						}

						offset = ret;
						ret = (Integer) method_doFinal.invoke(bufferedBlockCipher, tempresults, offset);
						ret += offset;
						System.arraycopy(tempresults, 0, output, outputOffset,ret);
					}
				} else {

					if (Config.s_fipsMode) {
						logger.error(
								"engineDoFinal",
								"Local encryption failed with FIPS provider. {} algorithm is not supported in FIPS mode.",
								_algName.getAlgorithmName());
						throw new NAEException(
								"Local encryption failed with FIPS provider. "
										+ _algName.getAlgorithmName()
										+ " algorithm is not supported in FIPS mode.");
					} else
					{
						// Same two-step processing on the caller's input from inputOffset, used
						// when no header copy was made.
						tempresults = new byte[engineGetOutputSize(inputLen)];

						if (inputLen != 0) {
							ret = (Integer) method_processBytes.invoke(bufferedBlockCipher, input, inputOffset, inputLen, tempresults, offset);
						}
						offset = ret;
						ret = (Integer) method_doFinal.invoke(bufferedBlockCipher, tempresults, offset);
						ret += offset;
						System.arraycopy(tempresults, 0, output, outputOffset,ret);
					}
				}

				if(logger.isInfoEnabled())
					logger.info("engineDoFinal", "[{}] [-] [{}] [{}] [op={}] [{}] {}",
						null, (_key.getSession() != null) ? _key.getSession()
								.getUser() : "", null,
						"CryptFinal", getKeyDisplayName(_key), "Success");
				

				// Header flags are reset at the end of every local doFinal. headerRead is cleared
				// so the next ciphertext's header is read again. In encrypt mode, if no update
				// wrote the header, writeVersionHeader is applied to the final output and its
				// return value becomes the result. The size estimates leave 3 extra bytes for this
				// header when the key is versioned.
				setHeaderRead(false);
				// Append Header Data
				if (_opmode == Cipher.ENCRYPT_MODE && !isHeaderWritten()) {
					ret = writeVersionHeader(_key.getKeyVersion(), output,
							outputOffset, ret);
				}
				this.setHeaderWritten(false);
				finalLen = ret;
				return finalLen;
			} catch (IOException e) {
				logger.error("engineDoFinal",
						"Local encryption failed with {} provider. {}",
						Config.s_JCEProvider, e);
				throw new NAEException(e);
			} catch (XMLException e) {
				logger.error("engineDoFinal",
						"Local encryption failed with {} provider. {}",
						Config.s_JCEProvider, e);
				throw new NAEException(e);
			} catch (InvalidKeyException e) {
				logger.error("engineDoFinal",
						"Local encryption failed with {} provider. {}",
						Config.s_JCEProvider, e);
				throw new NAEException(e);
			} catch (IllegalStateException e) {
				logger.error("engineDoFinal",
						"Local encryption failed with {} provider. {}",
						Config.s_JCEProvider, e);
				throw new NAEException(e);
			} catch (IllegalAccessException e) {
				logger.error("engineDoFinal",
						"Invalid Algorithm Parameter. {}", e);
				throw new NAEException(e);
			} catch (IllegalArgumentException e) {
				logger.error("engineDoFinal",
						"Invalid Algorithm Parameter. {}", e);
				throw new NAEException(e);
			} catch (InvocationTargetException e) {
				logger.error("engineDoFinal",
						"Invalid target invokation. {}", e);
				throw new NAEException(e);
			} catch (NoSuchMethodException e) {
				logger.error("engineDoFinal",
						"No such method found in the class. {}", e);
				throw new NAEException(e);
			} catch (java.lang.SecurityException e) {
				logger.error("engineDoFinal", "Security exception. {}", e);
				throw new NAEException(e);
			} catch (ClassNotFoundException e) {
				logger.error("engineDoFinal",
						"Class not found exception. {}", e);
				throw new NAEException(e);
			} catch (Exception e) {
				logger.error("engineDoFinal",
						"Exception occurred. {}", e);
				throw new NAEException(e);
			} finally {
				// ///////////////////clear key data
				// from memory///////////////////////
				try {
					// The Bouncy Castle object is reset after every local doFinal, whether it
					// succeeded or failed, so a new operation starts with an empty buffer under
					// the same key and IV. A reset error is only logged and never replaces the
					// exception already being thrown.
					Method method = Class
							.forName(
									BouncyCastleMapper
											.getClassName(BouncyCastleMapper.BufferedBlockCipher))
							.getMethod("reset");

					method.invoke(bufferedBlockCipher);
					logger.debug("engineDoFinal", " resetting Cipher");

				} catch (Throwable e) {
					logger.error("engineFinal",
							"Local cipher reset error: " + e.getMessage());
				} finally {
					if (_key != null)
						_key.clearKeyData();
					DalberexUtils.clearSpecKeyData(encKey);
				}
			}
		}

	}

	/**
	 * This method reads header data
	 * 
	 * @param versionData
	 *            Key Version data
	 */
	private void readVersionHeader(byte[] versionData) {
		// Decrypt setup for file mode from the 3 header bytes alone: it resolves the key version,
		// fetches the local key, picks the IV and keys the Bouncy Castle cipher. It acts only when
		// a local cipher exists and updateLocalInit is unset. Unlike the update paths it has no
		// remote fallback and throws NAEException for a non-exportable key.
		Key encKey = null;
		NAEKey key = null;

		if (logger.isInfoEnabled()) {
			logger.entry("update");

		}

		if (localCipher == null) {
		} else {
			try {
				if (_opmode == Cipher.DECRYPT_MODE && !updateLocalInit) {

					NAESessionInterface s = (NAESessionInterface) _key
							.getSession();
					if (s == null) {
						s = DalberexProvider.getSession();
					}
					String name = _key.getName();

					// Only secret keys are accepted here; any other key kind ends in NAEException.
					if (_key instanceof NAESecretKey) {
						key = NAEKey.getSecretKey(name, s);
					} else {
						throw new NAEException(name + " is not secret key.");
					}

					// A failed version lookup is not caught here as it is in the update paths; it
					// falls to the catch below and ends in NAEException.
					int thisKeyVersion = _key.getKeyVersion();

					// Set key version if key is specified.
					if (_key != null && thisKeyVersion >= 0) {
						if (logger.isDebugEnabled()) {
							logger.debug("update", "Restore key verison to "
									+ thisKeyVersion);
						}
						key.setKeyVersion(thisKeyVersion);
					}
					if (this.applyNonExportablePloicy(key, isKeyInfoError(),
							_key.isExportable(), false)) {
						encKey = s.getLocalKey(_key);
						DalberexUtils.clearSpecKeyData(encKey);
					}

					encKey = s.getLocalKey(_key);
					DalberexUtils.clearSpecKeyData(encKey);

					if (encKey == null) {
						name = null;
						if (this.applyNonExportablePloicy(_key, isKeyInfoError(),
								_key.isExportable(), false)) {
							encKey = s.getLocalKey(_key);
							DalberexUtils.clearSpecKeyData(encKey);
						}

						encKey = s.getLocalKey(_key);
						DalberexUtils.clearSpecKeyData(encKey);

						if (encKey == null) {
							logger.error("update",
									"Cannot get key for local encryption.");
							if (!isKeyInfoError() && !_key.isExportable()
									&& get_opName() == getDecryptOp()) {
								if (logger.isWarnEnabled()) {
									logger.warn("update",
											"engineUpdate() Key is not Exportable doing operation remotely");
								}
								this.setHeaderRead(false);

								throw new NAEException("Key is unexportable");
							}
						}
					}

					if (logger.isDebugEnabled()) {
						logger.debug("update", "name: " + name
								+ " thisKeyVersion: " + thisKeyVersion);
					}
					// For a nonzero version, the 3-byte array is passed as both source and target
					// of the four-argument readVersionHeader, which returns the stored version. A
					// version-0 key skips the parse and leaves version at -1.
					if (name != null || thisKeyVersion != 0) {
						int version = -1;
						if (thisKeyVersion != 0)
							version = readVersionHeader(versionData, 0, 3,
									versionData);

						if (version > 0) {
							// Set the updated version to _key.
							if (version != thisKeyVersion) {
								if (logger.isDebugEnabled()) {
									logger.debug("update",
											"engineUpdate() "
													+ "version != thisKeyVersion Update the thisKeyVersion to version: "
													+ version);
								}
								_key.setKeyVersion(version);
								try {
									_key.resetInfo();
									if (logger.isDebugEnabled()) {
										logger.debug(
												"update",
												"After reset key info "
														+ _key.getKeyVersion());
									}
								} catch (NAEException ex) {
									logger.error("update",
											"Error while reseting info:"
													+ ex.getMessage());
									logger.debug(
											"update",
											"After reset key info "
													+ _key.getKeyVersion());
									_key.setKeyVersion(version);
								} catch (InvalidParameterException ex) {
									logger.error("update",
											"Error while reseting info:"
													+ ex.getMessage());
									logger.debug(
											"update",
											"After reset key info "
													+ _key.getKeyVersion());
									_key.setKeyVersion(version);
								}
							}

							this.setVersionedKey(true);
							this.setHeaderRead(true);

							encKey = s.getLocalKey(_key);
							DalberexUtils.clearSpecKeyData(encKey);
							if (encKey == null) {
								logger.error("update",
										"Cannot get key for local encryption.");
								if (!isKeyInfoError() && !_key.isExportable()
										&& get_opName() == getDecryptOp()) {
									this.setVersionedKey(true);
									this.setHeaderRead(false);
									throw new NAEException("Key is unexportable");
								}
								throw new InvalidKeyException(
										"Cannot get key for local encryption.");
							}
						}

					}
					// As in decryptFile, a non-ECB name with a null spec takes the session's
					// "name#version" IV, falling back to generateDefaultIvFromKey if the session
					// lookup fails or returns nothing.
					byte[] iv = null;
					if (_algName != null
							&& !_algName.getAlgorithmName().contains("ECB")) {
						try {
							iv = ((IvParameterSpec) _paramSpec).getIV();

						} catch (NullPointerException npe) {
							String keyName = this._key.getName();
							keyName = keyName + "#"
									+ this._key.getKeyVersion();
							try {
								iv = s.getLocalDefaultIV(keyName);
							} catch (NullPointerException ex) {
								iv = generateDefaultIvFromKey();
							}
							if (iv == null) {
								iv = generateDefaultIvFromKey();
							}
							_paramSpec = new IvParameterSpec(iv);
						}
					}
					// checkProtocol keys the cipher, and both flags are then set so the following
					// reads and doFinal skip initialization.
					checkProtocol();

					this.setUpdateInit(true);
					localInit = true;
				}

			} catch (IOException e) {
				logger.error("Local encryption failed with {} provider. {}",
						Config.s_JCEProvider, e);
				throw new NAEException(e);
			} catch (XMLException e) {
				logger.error("Local encryption failed with {} provider. {}",
						Config.s_JCEProvider, e);
				throw new NAEException(e);
			} catch (InvalidKeyException e) {
				logger.error("Local encryption failed with {} provider. {}",
						Config.s_JCEProvider, e);
				throw new NAEException(e);
			} catch (Exception e) {
				logger.error("Local encryption failed with {} provider. {}",
						Config.s_JCEProvider, e);
				throw new NAEException(e);
			} finally {
				if (_key != null)
					_key.clearKeyData();
				// The temporary key object is cleared and released as well as _key.
				if (key != null) {
					key.clearKeyData();
					key = null;
				}
				DalberexUtils.clearSpecKeyData(encKey);
			}
		}
	}

	/**
	 * Initializes the buffered block cipher with the local key and, for CBC,
	 * the IV.
	 * 
	 * @exception NAEException
	 *                Capable of throwing NAE
	 */
	void checkProtocol() throws NAEException {
		// Keys bufferedBlockCipher for the current mode. forEncryption is true only for
		// ENCRYPT_MODE, so every other mode initializes it for decryption. The local key comes
		// from the key's session, or from the provider-wide session when the key has none.
		Object cipherParams = null;
		Object parameters = null;

		NAESessionInterface s = (NAESessionInterface) _key
				.getSession();

		if (s == null) {
			try {
				s = DalberexProvider.getSession();
			} catch (IOException e) {
				logger.error("Local encryption failed with {} provider. {}",
						Config.s_JCEProvider, e);
				throw new NAEException(e);
			} catch (XMLException e) {
				logger.error("Local encryption failed with {} provider. {}",
						Config.s_JCEProvider, e);
				throw new NAEException(e);
			}
		}
		// A missing local key makes encKey.getEncoded() throw NullPointerException, which the
		// catch below reports as NAEException carrying only the message.
		Key encKey = s.getLocalKey(_key);

		try {

			// "CBC" is searched for past index 1: "SEED/CBC/NoPadding" finds it at 5 and gets key
			// plus IV, while the ECB names and the bare "SEED" get the key alone.
			if (_algName.getAlgorithmName() != null
					&& _algName.getAlgorithmName().indexOf("CBC") > 1) {
				byte[] iv = null;
				try {
					// A null _paramSpec raises NullPointerException here and is reported as "CBC
					// requires IV."; a present IV is passed on unchanged.
					iv = ((IvParameterSpec) _paramSpec).getIV();
				} catch (NullPointerException npe) {
					throw new InvalidAlgorithmParameterException(
							"CBC requires IV.");
				}

				Object keyParameter = Class
						.forName(
								BouncyCastleMapper
										.getClassName(BouncyCastleMapper.KeyParameter))
						.getDeclaredConstructor(byte[].class)
						.newInstance(new Object[] { encKey.getEncoded() });

				parameters = Class
						.forName(
								BouncyCastleMapper
										.getClassName(BouncyCastleMapper.ParametersWithIV))
						.getDeclaredConstructor(
								Class.forName(BouncyCastleMapper
										.getClassName(BouncyCastleMapper.CipherParameters)),
								byte[].class).newInstance(keyParameter,
								((IvParameterSpec) _paramSpec).getIV());

				if (logger.isDebugEnabled()) {
					logger.debug("invoke_init",
							"engineDoFinal3 Cipher parameters initialized in cbc local mode ");
				}
				cipherParams = parameters;
			} else {
				Object keyParameter = Class
						.forName(
								BouncyCastleMapper
										.getClassName(BouncyCastleMapper.KeyParameter))
						.getDeclaredConstructor(byte[].class)
						.newInstance(new Object[] { encKey.getEncoded() });
				if (logger.isDebugEnabled()) {
					logger.debug("invoke_init",
							"engineDoFinal3 Cipher parameters initialized ");
				}
				cipherParams = keyParameter;
			}

			Method method = Class
					.forName(
							BouncyCastleMapper
									.getClassName(BouncyCastleMapper.BufferedBlockCipher))
					.getMethod(
							"init",
							boolean.class,
							Class.forName(BouncyCastleMapper
									.getClassName(BouncyCastleMapper.CipherParameters)));
			// init runs through reflection with the flag derived from _opmode and the parameters
			// chosen above.
			method.invoke(bufferedBlockCipher, _opmode == Cipher.ENCRYPT_MODE,
					cipherParams);
		} catch (Exception e) {
			logger.error("Local encryption failed with {} provider. {}",
					Config.s_JCEProvider, e);
			throw new NAEException(e.getMessage());
		} finally {
			// Runs on success and failure alike, so data held by _key and the fetched encKey is
			// cleared after each keying.
			if (_key != null)
				_key.clearKeyData();// clear all key info from memory
			DalberexUtils.clearSpecKeyData(encKey);

		}
	}
}
