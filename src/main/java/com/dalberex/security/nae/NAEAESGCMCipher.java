/*
 * Implements an AES-GCM Cipher SPI that either sends work to the key server or runs Bouncy
 * Castle's GCM cipher locally, with Bouncy Castle reached only through reflection on class names
 * from BouncyCastleMapper. initSpi copies the tag length, IV and AAD from a GCMParameterSpec into
 * fields and the shared context. For local work, initializeCipher looks up the cached key,
 * prepareAadAndIv builds the AAD (adding the key version), and initLocalCipherWithKey initialises
 * the cipher that doCryptoOperations and cryptoOperation_final then drive. On the server path,
 * engineUpdate holds decryption input and engineDoFinal sends it all, with writeGcmAuthTag and
 * writeGcmAuthData splitting the tag off the end. The file methods stream whole files through a
 * CipherInputStream, adding or reading a 3-byte version header for versioned keys.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.cache.ImmutableNAEKey;
import com.dalberex.internal.config.Config;
import com.dalberex.internal.enums.BouncyCastleMapper;
import com.dalberex.internal.fips.FipsException;
import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.ilc.DalberexUtils;
import com.dalberex.internal.session.Connection;
import com.dalberex.internal.xml.XMLException;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Implement javax.crypto.Cipher SPI for the "com.dalberex.security.nae"
 * provider.<br>
 * This class implement AES GCM algorithm.
 * 
 * @see NAEKey
 */
public class NAEAESGCMCipher extends NAEAESCipher {

	private static final DalberexLogger logger = new DalberexLogger("dalberex.internal.xml.NAEAESGCMCipher");
	/**
	 * Used by the no-argument constructor; it is also the only name validateAlgorithmName accepts.
	 */
	private static final AlgorithmName defaultAlgName = new AlgorithmName("AES/GCM/NoPadding");
	private final ClassLoader classLoader = NAEAESGCMCipher.class.getClassLoader();
	/**
	 * Bouncy Castle GCMBlockCipher built by intializeLocalCipher and also stored in the context;
	 * decryptFileWithKey reads this field, while the other local paths read the context's copy.
	 */
	private Object bouncyCastleCipher;
	/**
	 * Tag length in bits, taken from the bulk default spec or the caller's spec; byte counts
	 * elsewhere use tagLength / 8, so 128 gives 16.
	 */
	private int tagLength;
	/**
	 * AAD from the caller's spec as given in initSpi, without the key-version suffix that
	 * prepareAadAndIv adds to the context's copy; it is sent to the server and used by
	 * handleLocalEncryptAll.
	 */
	private byte[] aad;
	private byte[] iv;
	/**
	 * Most recent tag: either the tail cut from a file in decryptFile or the tail of server-bound
	 * input in writeGcmAuthTag.
	 */
	private byte[] authTag;
	
	static {
		// Classes are preloaded only when the key cache is set to one of these two enabled values;
		// otherwise each is loaded at its first Class.forName call.
		if (Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED
				|| Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK) {
			preloadBouncyCastle();
		}
	}

	/**
	 * Tries the system class loader first; any failure is passed to handleLoadFailure.
	 */
	private static void preloadBouncyCastle() {
		try {
			loadBouncyCastleClasses(ClassLoader.getSystemClassLoader());
		} catch (Exception e) {
			handleLoadFailure(e);
		}
	}

	/**
	 * Loads each of the seven Bouncy Castle classes the cipher needs, then registers a fresh
	 * provider instance with Security.addProvider.
	 */
	private static void loadBouncyCastleClasses(ClassLoader classLoader) throws Exception {
		classLoader.loadClass(BouncyCastleMapper.getClassName(BouncyCastleMapper.BouncyCastleProvider));
		classLoader.loadClass(BouncyCastleMapper.getClassName(BouncyCastleMapper.GCMBlockCipher));
		classLoader.loadClass(BouncyCastleMapper.getClassName(BouncyCastleMapper.AESEngine));
		classLoader.loadClass(BouncyCastleMapper.getClassName(BouncyCastleMapper.CipherInputStream));
		classLoader.loadClass(BouncyCastleMapper.getClassName(BouncyCastleMapper.AEADParameters));
		classLoader.loadClass(BouncyCastleMapper.getClassName(BouncyCastleMapper.KeyParameter));
		classLoader.loadClass(BouncyCastleMapper.getClassName(BouncyCastleMapper.AEADBlockCipher));

		Security.addProvider((Provider) Class
				.forName(BouncyCastleMapper.getClassName(BouncyCastleMapper.BouncyCastleProvider)).newInstance());
	}

	/**
	 * Only ClassNotFoundException gets a second try, with this class's own loader. Any other
	 * failure, or a failure on that retry, is thrown as NAEException out of the static
	 * initialiser, so class initialisation fails.
	 */
	private static void handleLoadFailure(Exception e) {
		if (e instanceof ClassNotFoundException) {
			try {
				loadBouncyCastleClasses(NAEAESGCMCipher.class.getClassLoader());
			} catch (Exception ex) {
				throw new NAEException(ex);
			}
		} else {
			throw new NAEException(e);
		}
	}

	/**
	 * Create NAEAESGCMCipher instance with algorithm name.
	 * 
	 * @param algName
	 *            the algorithm name.
	 */
	public NAEAESGCMCipher(AlgorithmName algName) {
		// The superclass constructor runs before the name check, so an unsupported name throws
		// only after the parent is built.
		super(algName);
		validateAlgorithmName(algName);
	}

	/**
	 * Create NAEAESGCMCipher instance without algorithm name. the default algorithm
	 * name : AES/GCM/NoPadding
	 */

	public NAEAESGCMCipher() {
		// No check is needed here, because the default name is the one that validation accepts.
		super(defaultAlgName);
	}

	private void validateAlgorithmName(AlgorithmName algName) {
		if (logger.isInfoEnabled()) {
			logger.info("validateAlgorithmName", "setting iv and hexiv to AES-GCM cipher");
		}
		// Exact, case-sensitive match, so "aes/gcm/nopadding" is rejected with
		// IllegalArgumentException.
		if (!algName.getName().equals("AES/GCM/NoPadding")) {
			throw new IllegalArgumentException("Only AES/GCM/NoPadding support available");
		}
	}

	@Override
	void initSpi(int opmode, Key key, AlgorithmParameterSpec params)
			throws InvalidAlgorithmParameterException, InvalidKeyException {
		// Checks run in this order: a null spec or key gives NAEException, a non-GCM spec gives
		// InvalidAlgorithmParameterException, and a key that is not an NAESecretKey gives
		// NAEException.
		checkParamsAndKey(params, key);
		checkGcmSpec(params);
		checkSecretKey(key);
		GCMParameterSpec spec = (GCMParameterSpec) params;
		// In a bulk operation with a default spec, the default's tag length replaces the caller's;
		// the IV and AAD still come from the caller's spec.
		if (context.getBulkOperation() != null && getDefaultSpec() != null) {
			GCMParameterSpec defaultSpec = (GCMParameterSpec) getDefaultSpec();
			this.tagLength = defaultSpec.getTagLength();
		} else {
			this.tagLength = spec.getTagLength();
		}
		this.iv = spec.getIV();
		this.aad = spec.getAad();
		// The cipher message is copied only when present, so a message already in the context
		// survives a spec that lacks one.
		if (spec.getCipherMessage() != null) {
			context.setCipherMessage(spec.getCipherMessage());
		}
		// Mirrors the spec into the context, where engineGetOutputSize, the file methods and the
		// server writers read it.
		context.setAuthenticationTagLength(tagLength);
		context.setAad(spec.getAad());
		context.set_iv(spec.getIV());
		context.set_hexiv(spec.getHexIV());
		new GCMParameterSpec(context.getAuthenticationTagLength(), context.get_iv(), context.getAad());
	}

	private void checkSecretKey(Key key) {
		if (!(key instanceof NAESecretKey))
			throw new NAEException("Only NAE-AES symmetric key allowed");
	}

	private void checkGcmSpec(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
		if (!(params instanceof GCMParameterSpec)) {
			logger.error("isGCMParameterSpecInstance", "Not an instance of GCMParameterSpec");
			throw new InvalidAlgorithmParameterException("Not an instance of GCMParameterSpec");
		}
	}
	private void checkParamsAndKey(AlgorithmParameterSpec params, Key key) {
		if (params == null || key == null) {
			logger.error("isNullInput", "Missing GCMParameterSpec or key");
			throw new NAEException("key or params can't be null");
		}
	}

	@Override
	protected int engineGetBlockSize() {
		// AES works on 16-byte blocks whatever the mode.
		return 16;
	}

	@Override
	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		if (padding == null)
			throw new IllegalArgumentException("Null padding");
		// Only the exact string "NoPadding" is accepted, because GCM is a stream-like mode with no
		// padding.
		if (!padding.equals("NoPadding")) {
			logger.error("engineSetPadding", "No such padding: " + padding);
			throw new NoSuchPaddingException("No such padding: " + padding);
		}
	}

	@Override
	protected void engineSetMode(String aesMode) throws NoSuchAlgorithmException {
		if (aesMode == null)
			throw new IllegalArgumentException("Null padding");
		// Only the exact mode "GCM" is accepted; any other mode gives NoSuchAlgorithmException.
		if (!aesMode.equals("GCM")) {
			logger.error("engineSetMode", "No such algorithm mode: " + aesMode);
			throw new NoSuchAlgorithmException("No such algorithm mode: " + aesMode);
		}
	}

	@Override
	protected void setSpecForlocal() {
		try {
			// A bulk operation picks the spec in this order: the user-provided spec, then the bulk
			// default, then null. Outside bulk mode the context's current spec is kept.
			if (context.getBulkOperation() != null && (context.getBulkOperation().isBulkOperation())) {
				AlgorithmParameterSpec spec = context.getBulkOperation().getUserProvidedSpec();
				if (spec != null) {
					context.set_paramSpec(spec);
				} else if (context.getBulkOperation().getDefaultSpec() != null) {
					context.set_paramSpec(context.getBulkOperation().getDefaultSpec());
				} else {
					context.set_paramSpec(null);
				}
			}
			// Re-initialises the context's SPI with the chosen spec; checked key and parameter
			// errors are rethrown unchecked as NAEException.
			context.get_spi().initSpi(context.get_opmode(), context.get_key(), context.get_paramSpec());
		} catch (InvalidKeyException e) {
			logger.error("engineInit", "Cannot get global session {}", e);
			throw new NAEException(e);
		} catch (InvalidAlgorithmParameterException e) {
			logger.error("engineInit", "Cannot get global session {}", e);
			throw new NAEException(e);
		}
	}

	@Override
	protected int engineGetOutputSize(int inputLen) {
		// Ciphertext held by engineUpdate for the server counts as input still to come.
		inputLen += context.getAuthByteBuf() == null ? 0 : context.getAuthByteBuf().length;
		// as is the version header an external-version spec adds
		inputLen += externalHeaderLength();
		try {
			// Once the Bouncy Castle cipher exists, its own getOutputSize answers, plus the 3-byte
			// header a versioned encryption still has to write, or minus the one a versioned
			// decryption still has to read. A reflection failure becomes NAEException.
			if ( context.getBouncyCastleCipher() != null) {
				Method init = Class.forName(BouncyCastleMapper.getClassName(BouncyCastleMapper.GCMBlockCipher)).getMethod("getOutputSize",
						int.class);
				int header = !context.get_key().isVersioned() ? 0
						: context.get_opmode() == Cipher.ENCRYPT_MODE ? (context.isHeaderWritten() ? 0 : 3)
								: (context.isHeaderRead() ? 0 : -3);
				// Clamping keeps a pending -3 from giving a negative size; for example, a cipher
				// answer of 0 with an unread header reports 0, not -3.
				return Math.max(0, ((Integer) init.invoke(context.getBouncyCastleCipher(), inputLen)).intValue() + header);
			}
		} catch (Exception e) {
			throw new NAEException(e);
		}
		// Cipher.DECRYPT_MODE is 2. Tag bytes are tagLength / 8, so 16 for a 128-bit tag, and a
		// versioned key adds a 3-byte header. If getTotalBytes gives 32 with nothing read, a
		// versioned encrypt reports 32 + 16 + 3 = 51. A versioned decrypt with the tag still
		// pending reports 32 - 3 - 16 = 13.
		if (context.get_opmode() == 2 && context.get_key().isVersioned()) {

			// File decryption does not subtract a tag, because decryptFile cuts the tag off the
			// file before the bytes are streamed.
			if (context.isFileEncryption()) {
				return (int) (getTotalBytes(inputLen) - context.get_readBytes());
			} else {
				// Until the tag has been sent, the last tagLength / 8 bytes of input are tag
				// rather than plaintext, so they are taken off; inputs no longer than the tag have
				// nothing taken off.
				if (!context.isAuthAlreadyWritten()) {
					if(getTotalBytes(inputLen) > this.tagLength / 8) {
					return (int) Math.max(0, getTotalBytes(inputLen) - 3 - context.get_readBytes() - this.tagLength / 8);
					}else {
					    return (int) Math.max(0, getTotalBytes(inputLen) - 3 - context.get_readBytes());
					}
				} else {
					return (int) (getTotalBytes(inputLen) - 3- context.get_readBytes());
				}
			}
		} else if (context.get_opmode() == 2 && !context.get_key().isVersioned()) {
			if (context.isFileEncryption()) {
				return (int) (getTotalBytes(inputLen) - context.get_readBytes());
			} else {
				if (!context.isAuthAlreadyWritten()) {
					if(getTotalBytes(inputLen) > this.tagLength / 8) {
					return (int) (getTotalBytes(inputLen) - context.get_readBytes()) - this.tagLength / 8;
					}else {
						return (int) (getTotalBytes(inputLen) - context.get_readBytes());
						}
				} else {
					return (int) (getTotalBytes(inputLen) - context.get_readBytes());
				}
			}
		} else {
			// Encryption adds the tag to its output, plus the 3-byte header for a versioned key.
			if (context.get_key().isVersioned()) {
				return (int) (getTotalBytes(inputLen) - context.get_readBytes() + this.tagLength / 8+ 3);
			} else {
				return (int) (getTotalBytes(inputLen) - context.get_readBytes()) + this.tagLength / 8;
			}
		}
	}

	/**
	 * The server takes a decryption's tag ahead of its ciphertext, but the tag ends the ciphertext:
	 * so a server decryption holds what update is given, as the JDK does, and engineDoFinal sends it
	 * all, the tag split off its end.
	 */
	@Override
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
			throws ShortBufferException {
		// The server path applies only to a non-file decryption with neither a Bouncy Castle nor a
		// local cipher. Input is appended to the context's auth buffer and no output is produced;
		// for example, updates of 10 and 20 bytes leave 30 bytes held and each return 0.
		if (context.get_opmode() == Cipher.DECRYPT_MODE && !context.isFileEncryption()
				&& context.getBouncyCastleCipher() == null && context.getLocalCipher() == null) {
			context.setAuthByteBuf(ArrayUtils.addAll(context.getAuthByteBuf(),
					ArrayUtils.subarray(input, inputOffset, inputOffset + inputLen)));
			return 0;
		}
		return super.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
	}

	@Override
	public int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
			throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		// Held bytes go in front of the final input; for example, 30 held plus 8 final gives one
		// 38-byte array at offset 0.
		byte[] held = context.getAuthByteBuf();
		if (held != null) {
			// The buffer is cleared before delegating, so the next operation starts empty even if
			// super.engineDoFinal throws.
			context.setAuthByteBuf(null);
			input = ArrayUtils.addAll(held, ArrayUtils.subarray(input, inputOffset, inputOffset + inputLen));
			inputOffset = 0;
			inputLen = input.length;
		}
		return super.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
	}

	/**
	 * Check that the algorithm is AES, otherwise throw NAEException.
	 */
	private void checkAesForFips() {
		// Only a prefix check: any name starting with "AES" passes.
		if (!context.get_algName().getName().startsWith("AES")) {
			logger.error("isAESAlgorithmForFIPS",
					"Local encryption failed with FIPS provider. " + context.get_algName().getName()
							+ " algorithm is not supported in FIPS mode.");
			throw new NAEException("Local encryption failed with FIPS provider. " + context.get_algName().getName()
					+ " algorithm is not supported in FIPS mode.");
		}
	}

	/**
	 * This method use local encryption to encrypt all.
	 * 
	 * @param input    the input buffer
	 * @param inputOffset the offset in input where the input actually starts
	 * @param inputLen the input length
	 * @param output     the buffer for the result
	 * @param outputOffset   the offset in output where the result is stored
	 */
	@Override
	protected int handleLocalEncryptAll(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
			throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		int encryptAllResult = 0;

		Key _encKey = null;
		// The superclass part runs first; its byte count decides where this method writes its own
		// output below.
		encryptAllResult = super.handleLocalEncryptAll(input, inputOffset, inputLen, output, outputOffset);
		try {
			Method init = Class.forName(BouncyCastleMapper.getClassName(BouncyCastleMapper.GCMBlockCipher))
					.getMethod("init", boolean.class, Class.forName(BouncyCastleMapper.getClassName(BouncyCastleMapper.CipherParameters)));
			ImmutableNAEKey cachedKey = context.getSession().getKeyUnchecked(context.get_key()
					.getName());
			_encKey = DalberexUtils.getCacheKey(cachedKey, context.getKeyProtector());
			// The cipher is re-keyed from the session's cached key with the tagLength, iv and aad
			// fields set by initSpi; true selects encryption in Bouncy Castle's init. The key
			// bytes are cleared in the finally block whether init succeeds or fails.
			if (context._opmode == Cipher.ENCRYPT_MODE)
				init.invoke(context.getBouncyCastleCipher(), true,
						createAeadParams(_encKey.getEncoded(), tagLength, iv, aad));
			else
				init.invoke(context.getBouncyCastleCipher(), false,
						createAeadParams(_encKey.getEncoded(), tagLength, iv, aad));
			context.localInit = true;
		} catch (Exception e) {
			logger.debug("handleLocalEncryptAll", e.getMessage(), e);
			throw new NAEException(e.getMessage());
		} finally {
			DalberexUtils.clearSpecKeyData(_encKey);
		}

		// With a zero count, output starts at outputOffset; otherwise the superclass count itself
		// is used as the output index. For example, a count of 3 means writing from output[3] and
		// returning 3 plus the bytes written here.
		if (encryptAllResult == 0) {
			encryptAllResult += doHandleLocalEncryptAll(input, inputOffset, inputLen, output, outputOffset);
			if (logger.isDebugEnabled()) {
				logger.debug("handleLocalEncryptAll", "encryptAllResult: " + encryptAllResult);
			}
		} else {
			encryptAllResult += doHandleLocalEncryptAll(input, inputOffset, inputLen, output, encryptAllResult);
			if (logger.isDebugEnabled()) {
				logger.debug("handleLocalEncryptAll", "encryptAllResult: " + encryptAllResult);
			}
		}

		return encryptAllResult;
	}

	/**
	 * Builds a KeyParameter from the raw key bytes, then an AEADParameters of (key, tag bits,
	 * nonce, aad). The constructor is looked up with keyParam's exact runtime class.
	 */
	private Object createAeadParams(byte[] keybyte, int authLength, byte[] ivBytes, byte[] aad) throws InstantiationException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException, ClassNotFoundException {
		Object keyParam = null;
		keyParam = Class.forName(BouncyCastleMapper.getClassName(BouncyCastleMapper.KeyParameter)).getDeclaredConstructor(byte[].class)
				.newInstance(new Object[] { keybyte });
		return Class.forName(BouncyCastleMapper.getClassName(BouncyCastleMapper.AEADParameters))
				.getDeclaredConstructor(keyParam.getClass(), int.class, byte[].class, byte[].class)
				.newInstance(keyParam, authLength, ivBytes, aad);

	}

	@Override
	protected int doHandleLocalEncryptAll(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
			throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		if (logger.isInfoEnabled())
			logger.entry("doHandleLocalEncryptAll");
		int ret = 0;

		if (logger.isDebugEnabled()) {
			if (context.get_key() != null) {
				logger.debug("doHandleLocalEncryptAll", "..................." + "doHandleLocalEncryptAll................." + context.isbUpdateInit()
					+ "operation: " + context.get_key().currentOperation + " encryptAll : " + context.is_encryptAll());
			}
			logger.debug("doHandleLocalEncryptAll", "param input.length = " + (input == null ? -1 : input.length));
			logger.debug("doHandleLocalEncryptAll", "param inputOffset = " + inputOffset);
			logger.debug("doHandleLocalEncryptAll", "param inputLen = " + inputLen);
			logger.debug("doHandleLocalEncryptAll", "param output.length = " + (output == null ? -1 : output.length));
			logger.debug("doHandleLocalEncryptAll", "param outputOffset = " + outputOffset);
			logger.debug("doHandleLocalEncryptAll", "at start _sendBufferCount = " + context.get_sendBufferCount());
			logger.debug("doHandleLocalEncryptAll", "at start _sentBytes = " + context.get_sentBytes());
		}

		// A null input is treated as an empty array, so the final step still runs and, on encrypt,
		// still produces a tag.
		if (input == null) {
			input = CipherContext.getEmpty();
		}

		Key _encKey = null;
		// With no local cipher nothing is processed and 0 is returned.
		if (context.getLocalCipher() != null) {
			// The IV is captured before the operation so that the FIPS path can re-initialise for
			// the next call with the same IV.
			byte[] iv = context.get_iv();
			try {
				if (Config.s_fipsMode) {
					checkAesForFips();
					ret = context.getFu().crypto_final(input, inputOffset, inputLen, output, outputOffset);
				} else {
					// The slice is copied first, so doCryptoOperations always starts at offset 0
					// and runs to the end of the copy.
					ret = doCryptoOperations(Arrays.copyOfRange(input, inputOffset, inputOffset + inputLen), 0, output, outputOffset);
				}
				logger.info("doHandleLocalEncryptAll", "[op=CryptFinal] [" + getKeyLogName(context.get_key()) + "] Success");
				// writeVersionHeader is given the byte count just produced and returns the new
				// total, which includes the header it writes.
				if (context.get_opmode() == Cipher.ENCRYPT_MODE && !context.isHeaderWritten()) {
					logger.debug("doHandleLocalEncryptAll", "write header");
					ret = writeVersionHeader(context.get_key().getKeyVersion(), output, outputOffset, ret);
				}
				// The flag is reset after every final step, so the next operation writes its own
				// header.
				context.setHeaderWritten(false);

				ImmutableNAEKey cachedKey = context.getSession().getKeyUnchecked(context.get_key()
						.getName());
				_encKey = DalberexUtils.getCacheKey(cachedKey, context.getKeyProtector());

				// In FIPS mode an encryption is re-initialised with the cached key after the final
				// step; in any other mode nothing is re-keyed here.
				if (Config.s_fipsMode) {
					checkAesForFips();
					if (context.get_opmode() == Cipher.ENCRYPT_MODE) {
						context.getFu().encrypt_init(_encKey.getEncoded(), context.get_algName().getName(), iv);
					}

				} else {

					if (logger.isDebugEnabled()) {
						logger.debug("doHandleLocalEncryptAll", "Return value: " + ret);
					}
				}

				return ret;
			} catch (FipsException e) {
				logger.error("doHandleLocalEncryptAll", "Local encryption failed with FIPS provider. {}", e);
				throw new NAEException(e);
			} catch (IllegalStateException e) {
				logger.error("doHandleLocalEncryptAll", "Local encryption failed {}", e);
				throw new NAEException(e.getMessage());
			} finally {
				// Clears the cached key's bytes on success and on every failure.
				DalberexUtils.clearSpecKeyData(_encKey);
			}
		}

		return ret;
	}

	/**
	 * Runs processBytes and doFinal as one step over the array from offset to its end, writing
	 * from outputOffset. On decrypt, doFinal checks the tag and a mismatch surfaces as
	 * NAEException. Returns the number of bytes produced.
	 */
	@Override
	public int doCryptoOperations(byte[] ciphertext, int offset, byte[] output, int outputOffset)
			throws IllegalStateException {
		if (logger.isInfoEnabled()) {
			logger.entry("doCryptoOperations");
		}
		if (logger.isDebugEnabled()) {
			logger.debug("doCryptoOperations", "cipher text: " + ciphertext.length);
			logger.debug("doCryptoOperations", "cipher text offset: " + offset);
			logger.debug("doCryptoOperations", "output text lenth: " + output.length);
		}
		
		try {
			Method processBytes = Class.forName(BouncyCastleMapper.getClassName(BouncyCastleMapper.GCMBlockCipher)).getMethod("processBytes",
					byte[].class, int.class, int.class, byte[].class, int.class);
			
			// processBytes returns how many bytes it wrote; with a partial block still buffered,
			// that can be less than the input length.
			int offOut1 = ((Integer) processBytes.invoke(context.getBouncyCastleCipher(), ciphertext, offset, ciphertext.length - offset, output, outputOffset)).intValue();

			if (logger.isDebugEnabled()) {
				logger.debug("doCryptoOperations", "bouncy castle output offset: " + offOut1);
			}
			Method doFinal = Class.forName(BouncyCastleMapper.getClassName(BouncyCastleMapper.GCMBlockCipher)).getMethod("doFinal", byte[].class,
					int.class);
			// doFinal writes right after the processBytes output, so the total is the sum of the
			// two; for example, 16 from processBytes and 32 from doFinal return 48. On encrypt,
			// doFinal's part includes the tag.
			return offOut1 + ((Integer) doFinal.invoke(context.getBouncyCastleCipher(), output, outputOffset + offOut1)).intValue();

		} catch (Exception e) {
			throw new NAEException(e);
		} finally {
			// The header-read flag is cleared even when the call fails, so the next decryption
			// reads a header again.
			context.setHeaderRead(false);
		}
	}
	
	public int doCryptoUpdateOperations(byte[] ciphertext, int offset,int inputLen, byte[] output, int outputOffset)
			throws IllegalStateException {
		if (logger.isInfoEnabled()) {
			logger.entry("doCryptoOperations");
		}
		if (logger.isDebugEnabled()) {
			logger.debug("doCryptoOperations", "cipher text: " + ciphertext.length);
			logger.debug("doCryptoOperations", "cipher text offset: " + offset);
			logger.debug("doCryptoOperations", "output text lenth: " + output.length);
		}
		try {
			Method processBytes = Class.forName(BouncyCastleMapper.getClassName(BouncyCastleMapper.GCMBlockCipher)).getMethod("processBytes",
					byte[].class, int.class, int.class, byte[].class, int.class);
			// Processes up to inputLen bytes but never more than the array's length; for example,
			// inputLen 40 with a 32-byte array processes 32. No doFinal is called, so the cipher
			// stays open for more input.
			int offOut1 = ((Integer) processBytes.invoke(context.getBouncyCastleCipher(), ciphertext, offset, (inputLen<=ciphertext.length)?inputLen:ciphertext.length, output, outputOffset)).intValue();
			if (logger.isDebugEnabled()) {
				logger.debug("doCryptoOperations", "bouncy castle output offset: " + offOut1);
			}
			return offOut1;
		} catch (Exception e) {
			throw new NAEException(e);
		}
	}

	@Override
	public void update(String srcFileName, String destFileName, int blockSize, Cipher cipher)
			throws ShortBufferException, IllegalStateException, IOException, InvalidKeyException, XMLException,
			FipsException {
		// With the local key cache, the Bouncy Castle path is used; otherwise the caller's JCE
		// Cipher does the work and the file flag makes the server tag code use the stored file
		// tag. Modes other than encrypt and decrypt do nothing.
		if (isLocalCacheEnabled()) {
			if (context.get_opmode() == Cipher.ENCRYPT_MODE) {
				encryptFileWithKey(srcFileName, destFileName, blockSize);
			} else if (context.get_opmode() == Cipher.DECRYPT_MODE) {
				decryptFileWithKey(srcFileName, destFileName, blockSize);
			}
		} else {
			context.setFileEncryption(true);
			if (context._opmode == Cipher.ENCRYPT_MODE)
				encryptFile(srcFileName, destFileName, blockSize, cipher);
			else if (context.get_opmode() == Cipher.DECRYPT_MODE)
				decryptFile(srcFileName, destFileName, blockSize, cipher);
		}
	}

	private void decryptFile(String srcFileName, String destFileName, int blockSize, Cipher cipher)
			throws IOException {
		CipherInputStream cis = null;
		FileOutputStream fos = null;
		File file = new File(srcFileName);
		// The "rwd" mode writes file content through to the device on each update, which matters
		// because the source file is truncated and then restored.
		RandomAccessFile randomFile = new RandomAccessFile(file, "rwd");
		authTag = new byte[context.getAuthenticationTagLength() / 8];
		// The tag is the last tagLength / 8 bytes; for a 100-byte file with a 128-bit tag, it is
		// bytes 84 to 99 and the ciphertext length is 84.
		long length = file.length() - context.getAuthenticationTagLength() / 8;
		try {
			randomFile.seek(length);
			randomFile.read(authTag, 0, context.getAuthenticationTagLength() / 8);
			// Stored in the context so that writeGcmAuthTag can send it to the server for file
			// decryption.
			context.setAuthTagByte(authTag);
			// Truncating the source means the stream below reads only ciphertext and never the
			// tag.
			randomFile.setLength(length);
		} catch (IOException e) {
			randomFile.close();
			throw e;
		}
		try {

			cis = new CipherInputStream(new FileInputStream(srcFileName), cipher);
			fos = new FileOutputStream(destFileName);

			byte[] inbuf = new byte[blockSize];
			int inlen = (int) 0;

			// Any failure while reading or writing is rethrown as IOException wrapping the cause.
			while ((inlen = cis.read(inbuf)) != -1) {
				fos.write(inbuf, 0, inlen);
			}
		} catch (Exception e) {
			throw new IOException(e);
		} finally {
			try {
				// Runs even after a failure, so the tag is always written back and the source
				// regains its full length.
				randomFile.getChannel().position(length);
				randomFile.setLength(length + authTag.length);
				randomFile.write(authTag);
			} finally {
				closeQuietly(cis);
				closeQuietly(fos);
				randomFile.close();
			}
		}
	}

	private void encryptFile(String srcFileName, String destFileName, int blockSize, Cipher cipher)
			throws IOException {
		// The stream finishes the cipher when its input ends, so the tag is the last part copied
		// to the destination.
		CipherInputStream cis = new CipherInputStream(new FileInputStream(srcFileName), cipher);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(destFileName);

			byte[] inbuf = new byte[blockSize];
			int inlen = (int) 0;

			while ((inlen = cis.read(inbuf)) != -1) {
				fos.write(inbuf, 0, inlen);
			}
			cis.close();
			fos.close();
		} finally {
			closeQuietly(cis);
			closeQuietly(fos);
		}
	}

	/**
	 * Close failures are logged at debug level and not rethrown, so one failed close does not stop
	 * the others.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				logger.debug("closeQuietly", e.getMessage(), e);
			}
		}
	}

	private void decryptFileWithKey(String srcFileName, String destFileName, int blockSize)
			throws IOException, XMLException, InvalidKeyException, FipsException {
		Key _encKey = null;
		FileInputStream fin = null;
		FilterInputStream cis = null;
		FileOutputStream fos = null;
		try {
			if (logger.isInfoEnabled())
				logger.entry("doFileDecryptOperation");
			fin = new FileInputStream(srcFileName);
			// For a versioned key, the first 3 bytes are the version header: they are consumed
			// here and used to choose the key, and the stream below starts after them.
			if (context.get_key().isVersioned()) {
				byte[] version = new byte[3];
				fin.read(version, 0, 3);
				initVersionedDecryption(version);
			}else {
				// A key without versions is fetched under its original name and set up for
				// decryption with the context's tag length, IV and AAD.
				ImmutableNAEKey immuatableKey = context.getSession().getKeyUnchecked(context.get_key().getOrgName());
				context.setImmutableNaeKey(immuatableKey);
				_encKey = DalberexUtils.getCacheKey(context.getImmutableNaeKey(), context.getKeyProtector());
				Method init = Class.forName(BouncyCastleMapper.getClassName(BouncyCastleMapper.GCMBlockCipher))
						.getMethod("init", boolean.class, Class.forName(BouncyCastleMapper.getClassName(BouncyCastleMapper.CipherParameters)));
				init.invoke(context.getBouncyCastleCipher(), false, createAeadParams(_encKey.getEncoded(),
						context.getAuthenticationTagLength(),
						context.get_iv(),
						context.getAad()));
			}
			// Bouncy Castle's CipherInputStream over an AEAD cipher finishes the cipher at end of
			// input, which includes the tag check; any failure during setup or reading becomes
			// NAEException.
			cis = (FilterInputStream) Class
					.forName(BouncyCastleMapper.getClassName(BouncyCastleMapper.CipherInputStream))
					.getDeclaredConstructor(InputStream.class,
							Class.forName(BouncyCastleMapper.getClassName(BouncyCastleMapper.AEADBlockCipher)))
					.newInstance(fin, this.bouncyCastleCipher);

			fos = new FileOutputStream(destFileName);

			byte[] inbuf = new byte[blockSize];
			int inlen = (int) 0;

			while ((inlen = cis.read(inbuf)) != -1) {
				fos.write(inbuf, 0, inlen);
			}
			cis.close();
			fos.close();
			fin.close();

		} catch (Exception e) {
			e.printStackTrace();
			throw new NAEException(e);
		} finally {
			DalberexUtils.clearSpecKeyData(_encKey);
			closeQuietly(cis);
			closeQuietly(fos);
			closeQuietly(fin);
		}

	}

	private void encryptFileWithKey(String srcFile, String destFile, int blockSize) throws IOException {
		if (logger.isInfoEnabled()) {
			logger.entry("doFileEncryptOperation");
		}
		FilterInputStream cis = null;
		try {
			  cis = (FilterInputStream) Class
							.forName(BouncyCastleMapper.getClassName(BouncyCastleMapper.CipherInputStream))
							.getDeclaredConstructor(InputStream.class,
									Class.forName(BouncyCastleMapper.getClassName(BouncyCastleMapper.AEADBlockCipher)))
							.newInstance(new FileInputStream(srcFile),
									this.context.getBouncyCastleCipher());
		} catch (Exception e) {
			throw new NAEException(e);
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(destFile);

			byte[] inbuf = new byte[blockSize];
			// For a versioned key, the first read of up to blockSize bytes goes into a buffer 3
			// bytes longer, so writeVersionHeader has room for the header; its return value is the
			// count to write.
			if (context.get_key().isVersioned()) {
				byte[] output = new byte[inbuf.length + 3];
				int in = cis.read(output, 0, inbuf.length);
				int write = writeVersionHeader(context.get_key().getKeyVersion(), output, 0, in);
				fos.write(output, 0, write);
				// Marks the header as written so that later size and final-step code does not
				// count or write it again.
				context.setHeaderWritten(true);
			}
			inbuf = new byte[blockSize];
			int inlen = (int) 0;
			while ((inlen = cis.read(inbuf)) != -1) {
				fos.write(inbuf, 0, inlen);
			}
			cis.close();
			fos.close();
		} finally {
			closeQuietly(cis);
			closeQuietly(fos);
		}
	}

	private void initVersionedDecryption(byte[] versionData) {
		  if( logger.isInfoEnabled()) {
			logger.entry("update");
		  }
		Key _encKey = null;
		// Does nothing unless a Bouncy Castle cipher exists, the mode is decrypt and the update
		// path has not already initialised it.
		if (context.getBouncyCastleCipher() != null) {
			try {
				if (context.get_opmode() == Cipher.DECRYPT_MODE && !context.isUpdateLocalInit()) {
					NAESessionInterface session = context.get_key().getSession();
					if (session == null) {
						session = DalberexProvider.getSession();
					}
					 
					String name = context.get_key().getName();
					if (!(context.get_key() instanceof NAESecretKey)) {
						throw new NAEException(name + " is not secret key.");
					}

					// The key is fetched again by name from its own session, or from the
					// provider's session when it has none.
					context.set_key(NAEKey.getSecretKey(name, session));
					// The cache is only consulted when the non-exportable policy allows it. A set
					// decrypt version selects the "name#version" entry; for example, version 2
					// looks up "orgName#2".
					if (applyNonExportablePloicy(context.get_key(), false, context.get_key().isExportable(), false)) {
						ImmutableNAEKey immuatableKey = context.getSession().getKeyUnchecked(context.get_key()
								.getOrgName()
								+ (context.getDecrptVersion() > 0 ? "#" + context.getDecrptVersion() : ""));
						context.setImmutableNaeKey(immuatableKey);
					}
					if (context.getImmutableNaeKey() == null) {
						logger.error("update", "Cannot get key for local encryption.");

						// A missing key that is not exportable during a decryption gives "Key is
						// unexportable"; any other missing key gives InvalidKeyException, which
						// the catch below wraps in NAEException.
						if ((!context.isKeyInfoError() && !context.get_key().isExportable())
								&& context.get_opName() == CipherContext.decryptOperation) {
							if (logger.isWarnEnabled()) {
								logger.warn("update", "engineUpdate() Key is not Exportable doing operation remotely");
							}
							context.setHeaderRead(false);
							throw new NAEException("Key is unexportable");
						}

						throw new InvalidKeyException("Cannot get key for local encryption.");
					}

					int thisKeyVersion = context.getImmutableNaeKey().getCurrentVersion();

					if (name != null || thisKeyVersion != 0) {
						int version = -1;
						// The header is parsed only when the cached key has a nonzero current
						// version; otherwise version stays -1 and the current key is used as is.
						if (thisKeyVersion != 0)
							version = readVersionHeader(versionData, 0, 3, versionData);

						if (version > 0) {
							// A header version that differs from the current one switches to that
							// version and re-initialises the state; for example, header 2 with
							// current version 5 sets decrypt version 2.
							if (version != thisKeyVersion) {
								if (logger.isDebugEnabled())
									logger.debug("update",
											"engineUpdate() version != thisKeyVersion Update the thisKeyVersion to version: "
													+ version);

								context.setDecrptVersion(version);
								context.getState().doInit(context);
							}
							context.setVersionedKey(true);
							context.setHeaderRead(true);
							ImmutableNAEKey immuatableKey = context.getSession().getKeyUnchecked(context.get_key()
									.getOrgName()
									+ (context.getDecrptVersion() > 0 ? "#" + context.getDecrptVersion() : ""));
							context.setImmutableNaeKey(immuatableKey);

							if (immuatableKey == null) {
								logger.error("update", "Cannot get key for local encryption.");

								if ((!isKeyInfoError() && !context.get_key().isExportable())
										&& context.get_opName() == CipherContext.decryptOperation) {
									context.setVersionedKey(true);
									context.setHeaderRead(false);
									throw new NAEException("Key is unexportable");
								}

								throw new InvalidKeyException("Cannot get key for local encryption.");
							}
						}

					}

					Method init = Class.forName(BouncyCastleMapper.getClassName(BouncyCastleMapper.GCMBlockCipher))
							.getMethod("init", boolean.class, Class.forName(BouncyCastleMapper.getClassName(BouncyCastleMapper.CipherParameters)));
					_encKey = DalberexUtils.getCacheKey(context.getImmutableNaeKey(), context.getKeyProtector());
					// Initialised for decryption (false) with the chosen key, the context's tag
					// length, IV and AAD; the key bytes are cleared in the finally block.
					init.invoke(context.getBouncyCastleCipher(), false,
							createAeadParams(_encKey.getEncoded(), context.getAuthenticationTagLength(),
									context.get_iv(),
									context.getAad()));

					context.setbUpdateInit(true);
					context.setLocalInit(true);
				}
			} catch (IOException e) {
				logger.error("Local encryption failed with {} provider. {}", Config.s_JCEProvider, e);
				throw new NAEException(e);
			} catch (XMLException e) {
				logger.error("Local encryption failed with {} provider. {}", Config.s_JCEProvider, e);
				throw new NAEException(e);
			} catch (InvalidKeyException e) {
				logger.error("Local encryption failed with {} provider. {}", Config.s_JCEProvider, e);
				throw new NAEException(e);
			} catch (InstantiationException e) {
				throw new NAEException(e);
			} catch (Exception e) {
				logger.error("Local encryption failed with {} provider. {}", Config.s_JCEProvider, e);
				throw new NAEException(e);
			}
			finally {
				DalberexUtils.clearSpecKeyData(_encKey);
			}
		}
	}

	/**
	 * Set the tag length, iv and aad from the GCMParameterSpec; for a versioned
	 * key the key version is appended to the aad.
	 * 
	 */
	void prepareAadAndIv() {
		// The context's spec must already be a GCMParameterSpec; the cast fails otherwise.
		GCMParameterSpec spec = (GCMParameterSpec) context.get_paramSpec();
		byte[] origAad = null;

		if (context.getBulkOperation() != null && getDefaultSpec() != null) {
			GCMParameterSpec defaultSpec = (GCMParameterSpec) getDefaultSpec();
			context.setAuthenticationTagLength(defaultSpec.getTagLength());
		} else {
			context.setAuthenticationTagLength(spec.getTagLength());
		}

		this.iv = spec.getIV();
		origAad = spec.getAad();
		context.set_iv(getIvFromSpec(spec));
		context.setAad(spec.getAad());
		// Only a current version other than -1 or 0 changes the AAD; otherwise the caller's AAD is
		// used unchanged.
		if (context.getImmutableNaeKey().getCurrentVersion() != -1 && context.getImmutableNaeKey().getCurrentVersion() != 0) {
			byte[] keyVersion = encodeKeyVersion(context.getImmutableNaeKey().getCurrentVersion());

			// only adding key Id

			int aadLength = 0;
			if (origAad != null) {
				aadLength = origAad.length;
			}
			// The new AAD is the original followed by the 3 version bytes; for example, a 5-byte
			// AAD becomes 8 bytes with the version in bytes 5 to 7, and a null AAD becomes just
			// the 3 bytes.
			context.setAad(new byte[aadLength + 3]);
			System.arraycopy(keyVersion, 0, context.getAad(), aadLength, 3);
			if (origAad != null) {
				System.arraycopy(origAad, 0, context.getAad(), 0, aadLength);
			}
		} else {
			context.setAad(origAad);
		}

	}

	@Override
	protected int cryptoOperation_final(byte[] ciphertext, int offset, int len, byte[] output, int outputOffset) {
		// This is the do_final operation. A versioned encryption not streamed through update
		// puts its header in front; engineGetOutputSize counted it in output.length.
		int ret = 0;
		ret = doCryptoOperations(Arrays.copyOfRange(ciphertext, offset, offset + len), 0, output, outputOffset);
		// Only a versioned key gets a header, and only if update has not already written one.
		if (context.get_opmode() == Cipher.ENCRYPT_MODE && !context.isHeaderWritten() && context.get_key().isVersioned()) {
			ret = writeVersionHeader(context.get_key().getKeyVersion(), output, outputOffset, ret);
		}
		// Reset after every final step so that the next message writes its own header.
		context.setHeaderWritten(false);
		return ret;

	}

	@Override
	protected void intializeLocalCipher()
			throws IOException, XMLException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
		try {
			// Creates an AESEngine and wraps it in a GCMBlockCipher via its BlockCipher
			// constructor; reflection failures become NAEException carrying only the message.
			Object aesEngine = Class.forName(BouncyCastleMapper.getClassName(BouncyCastleMapper.AESEngine)).newInstance();
			bouncyCastleCipher = Class
					.forName(BouncyCastleMapper.getClassName(BouncyCastleMapper.GCMBlockCipher)).getDeclaredConstructor(Class.forName(BouncyCastleMapper.getClassName(BouncyCastleMapper.BlockCipher))).newInstance(aesEngine);
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException | NoSuchMethodException | SecurityException | ClassNotFoundException e) {
			throw new NAEException(e.getMessage());
		}
		context.setBouncyCastleCipher(bouncyCastleCipher);

	}

	// Get the cached key
	ImmutableNAEKey validateAndGetImmutableKey() {
		ImmutableNAEKey cachedKey = null;
		String keyname = null;

		// A set decrypt version selects the versioned entry, for example "orgName#3" for version
		// 3; otherwise the plain original name is used.
		if (context.getDecrptVersion() > 0) {
			keyname = context.get_key().getOrgName() + "#" + context.getDecrptVersion();
		} else {
			keyname = context.get_key().getOrgName();
		}

		cachedKey = context.getSession().getKeyUnchecked(keyname);
		// A key missing from the session cache stops local encryption with NAEException.
		if (cachedKey == null) {
			logger.error("validateAndGetImmutableNAEKey", "Cannot get key for local encryption.");
			throw new NAEException("Cannot get key for local encryption");
		}

		return cachedKey;
	}

	@Override
	void initializeCipher() {
		// Looks up the cached key, then initialises the local cipher with it.
		initLocalCipherWithKey(validateAndGetImmutableKey());
	}

	void initLocalCipherWithKey(ImmutableNAEKey cachedKey) {
		try {
			// Must be set before prepareAadAndIv, which reads this key's current version to build
			// the AAD.
			context.setImmutableNaeKey(cachedKey);

			checkKeyState(cachedKey);
			Key key = DalberexUtils.getCacheKey(cachedKey, context.getKeyProtector());

			Method init = Class.forName(BouncyCastleMapper.getClassName(BouncyCastleMapper.GCMBlockCipher))
					.getMethod("init", boolean.class, Class.forName(BouncyCastleMapper.getClassName(BouncyCastleMapper.CipherParameters)));

			prepareAadAndIv();

			// Encrypt mode maps to true and every other mode to false, using the AAD with the
			// version suffix that prepareAadAndIv just stored.
			init.invoke(context.getBouncyCastleCipher(), context.get_opmode() == Cipher.ENCRYPT_MODE,
					createAeadParams(key.getEncoded(), 
							context.getAuthenticationTagLength(),
							context.get_iv(),
							context.getAad()));

		} catch (SecurityException e2) {
			logger.error("iniatlizeLocalCipherByIV", "Cannot initializeLocalCipher for GCM {}", e2);
			throw new NAEException(e2);
		} catch (NoSuchMethodException e2) {
			logger.error("iniatlizeLocalCipherByIV", "Cannot initializeLocalCipher for GCM {}", e2);
			throw new NAEException(e2);
		} catch (ClassNotFoundException e2) {
			logger.error("iniatlizeLocalCipherByIV", "Cannot initializeLocalCipher for GCM {}", e2);
			throw new NAEException(e2);
		} catch (IllegalArgumentException e2) {
			logger.error("iniatlizeLocalCipherByIV", "Cannot initializeLocalCipher for GCM {}", e2);
			throw new NAEException(e2);
		} catch (IllegalAccessException e2) {
			logger.error("iniatlizeLocalCipherByIV", "Cannot initializeLocalCipher for GCM {}", e2);
			throw new NAEException(e2);
		} catch (InvocationTargetException e2) {
			logger.error("iniatlizeLocalCipherByIV", "Cannot initializeLocalCipher for GCM {}", e2);
			throw new NAEException(e2);
		} catch (InstantiationException e2) {
			logger.error("iniatlizeLocalCipherByIV", "Cannot initializeLocalCipher for GCM {}", e2);
			throw new NAEException(e2);
		}

		finally {
			// Clears the context key's data whether initialisation succeeded or failed.
			if (context.get_key() != null) {
				context.get_key().clearKeyData();
			}
		}

	}

	/**
	 * Packs a 3-byte version header: byte 0 is 0x10, and the version is masked to 12 bits, with
	 * its upper 8 bits in byte 1 and its lower 4 in the high half of byte 2. For example, 0x123
	 * gives {0x10, 0x12, 0x30} and 5 gives {0x10, 0x00, 0x50}; 4096 masks to 0.
	 */
	private byte[] encodeKeyVersion(int version) {
		final int ID_MASK = 0xFFF;
		byte[] result = new byte[3];
		result[0] |= 0x10; // version
		int tmp = version & ID_MASK;
		result[1] = (byte) ((tmp & 0xFF0) >> 4); // first byte of id
		result[2] = (byte) ((tmp & 0x0F) << 4); // correct alignment
		return result;
	}

	private byte[] getIvFromSpec(AlgorithmParameterSpec params) {
		// A null spec gives NAEException; a non-GCM spec fails at the cast.
		if (params == null) {
			throw new NAEException("GCM Spec value is required");
		}
		byte[] iv = ((GCMParameterSpec) params).getIV();
		return iv;
	}

	@Override
	protected Operations getOperations() {
		if (logger.isInfoEnabled()) {
			logger.entry("getOperations");
		}
		// A chained-operations setup returns a copy of its own operations instead of building a
		// new one.
		if (context.get_chainedOperations() != null) {
			return context.get_chainedOperations().copy().getOperations();
		} else {
			Operations ops = new Operations();
			Operation op = null;
			byte[] iv = null;

			// A single Operation is built with mode "AES/GCM" and a null IV. Bulk mode uses the
			// default spec's tag length and the context's AAD; otherwise the tagLength and aad
			// fields from initSpi are used.
			if (context.isBulkOperation()) {
				GCMParameterSpec defaultSpec = (GCMParameterSpec) getDefaultSpec();
				op = new Operation(context.get_opName(), context.get_key().getKeyName(), context.get_key()
						.getV(), context.is_encryptAll(),
						"AES/GCM", iv, defaultSpec.getTagLength(), context.getAad(), context.get_dbColumnIdBytes(), false);
			} else {
				op = new Operation(context.get_opName(), context.get_key().getKeyName(), context.get_key()
						.getV(), context.is_encryptAll(),
						"AES/GCM", iv, this.tagLength, this.aad, context.get_dbColumnIdBytes(), false);
				if (logger.isDebugEnabled())
					logger.debug("getOperations", "getOperations() " + context.is_encryptAll());
			}

			// An encrypt-all operation also sets the context's encrypt-all header flag.
			if (context.is_encryptAll()) {
				context.setEncryptAllHeader(true);
			}
			ops.add2(op);

			ops.finishAdd2();
			if (logger.isInfoEnabled()) {
				logger.exit("getOperations: " + ops);
			}
			return ops;
		}
	}

	@Override
	void writeAdditionalHeaders(Connection con) {
		try {
			// The AAD is written only when present and the mode is encrypt or decrypt; a write
			// failure is only logged at debug level.
			if (this.aad != null && (context.get_opmode() == Cipher.ENCRYPT_MODE
					|| context.get_opmode() == Cipher.DECRYPT_MODE)) {
				XMLRequest.writeAAD(con, this.aad);
			}
			con.setAuthTagByte(new byte[context.getAuthenticationTagLength()]);

		} catch (IOException e) {
			logger.debug("addOtherParametersInXML", "Unable to write aad", e);
		}

	}

	@Override
	boolean isOperationValid(int count) {
		// True only for counts from -15 to 15, since integer division by 16 gives 0 only there.
		return count / 16 == 0;
	}

	@Override
	void writeGcmAuthData(OutputStream os, byte[] input, int inputOffset, int inputLen) throws IOException {
		// Create a new byte array without authentication tag to write into the
		// connection
		byte[] data = new byte[inputLen - context.getAuthenticationTagLength() / 8];
		System.arraycopy(input, inputOffset, data, 0, data.length);
		if (context.isBulkOperation()) {
			GCMParameterSpec defaultSpec = (GCMParameterSpec) getDefaultSpec();
			tagLength = defaultSpec.getTagLength();
		} else {
			tagLength = context.getAuthenticationTagLength();
		}

		// Create byte[] with only auth Tag and write into connection
		byte[] authData = new byte[context.getAuthenticationTagLength() / 8];
		System.arraycopy(input, inputOffset + data.length, authData, 0, authData.length);
		// The tag goes to the context's connection, and the size and data go to the given stream
		// after it.
		XMLRequest.writeAuthTag(context.get_connection(), authData);

		XMLRequest.writeSize(os, data.length);
		os.write(data, 0, data.length);

		byte[] input2 = new byte[input.length - this.tagLength / 8];
		System.arraycopy(input, 0, input2, 0, inputLen - this.tagLength / 8);
		input = input2;
	}

	@Override
	int writeGcmAuthTag(byte[] input, int inputLen, byte[] tagByte) throws IOException {
		// On the first non-file decryption, the tag is taken from the last tagLength / 8 bytes of
		// input, or from tagByte when one is given, then sent and marked as written. The tag
		// length is returned so the caller can drop those bytes; for example, 40 input bytes with
		// a 128-bit tag send bytes 24 to 39 and return 16.
		if (context.get_algName().getName().equals("AES/GCM/NoPadding") 
				&& context.get_opmode() == Cipher.DECRYPT_MODE 
				&& !context.isAuthAlreadyWritten()
				&& !context.isFileEncryption()){
				int length = context.getAuthenticationTagLength() / 8;
				this.authTag = new byte[length];
				if (tagByte == null) {
					System.arraycopy(input, inputLen - length, this.authTag, 0, length);
				} else {
					System.arraycopy(tagByte, 0, this.authTag, 0, tagByte.length);
				}
				context.setAuthTagByte(authTag);
				XMLRequest.writeAuthTag(context.get_connection(), context
						.getAuthTagByte());
				context.setAuthAlreadyWritten(true);
				return length;
			
		} else if (!context.isAuthAlreadyWritten() && context.isFileEncryption()) {
			XMLRequest.writeAuthTag(context.get_connection(), context
					.getAuthTagByte());
			context.setAuthAlreadyWritten(true);
		}
		return 0;
	}

	/**
	 * Keeps the last tagLength / 8 bytes seen across calls in the auth buffer and returns the
	 * bytes before them, or null when everything is held. With a 16-byte tag: 10 bytes are held
	 * and null is returned, 4 more make 14 held, and 8 more make 22, of which the last 16 stay
	 * held and the first 6 are returned.
	 */
	public byte[] doUpdateAuthBuffer(byte[] input, int inputOffset, int inputLen) {
		byte[] output = null;
		int tagLength = ((GCMParameterSpec) context.get_paramSpec()).getTagLength() / 8;
		if (inputLen <= tagLength) {
			if (context.getAuthByteBuf() == null) {
				context.setAuthByteBuf(new byte[inputLen]);
				System.arraycopy(input, inputOffset, context.getAuthByteBuf(), 0, inputLen);
			} else {
				if (inputLen + context.getAuthByteBuf().length <= tagLength) {
					// Put them back
					byte[] authBuf = context.getAuthByteBuf();
					context.setAuthByteBuf(new byte[inputLen + authBuf.length]);
					System.arraycopy(authBuf, 0, context.getAuthByteBuf(), 0, authBuf.length);
					System.arraycopy(input, inputOffset, context.getAuthByteBuf(), authBuf.length, inputLen);

				} else if (inputLen + context.getAuthByteBuf().length > tagLength) {
					byte[] tmp = new byte[inputLen + context.getAuthByteBuf().length];
					// get old tag
					System.arraycopy(context.getAuthByteBuf(), 0, tmp, 0, context.getAuthByteBuf().length);
					// append the new data
					System.arraycopy(input, inputOffset, tmp, context.getAuthByteBuf().length, inputLen);
					// Store only the tag part
					context.setAuthByteBuf(new byte[tagLength]);
					System.arraycopy(tmp, tmp.length - tagLength, context.getAuthByteBuf(), 0, tagLength);
					// Store the remaining in output
					output = new byte[tmp.length - tagLength];
					System.arraycopy(tmp, 0, output, 0, output.length);
				}
			}
		} else {

			// Input longer than the tag: its last 16 bytes replace the held bytes, and whatever
			// was held comes out in front of the rest. For example, 40 bytes with nothing held
			// return 24 and hold 16.
			if (context.getAuthByteBuf() == null) {
				context.setAuthByteBuf(new byte[tagLength]);
				System.arraycopy(input, inputLen - tagLength, context.getAuthByteBuf(), 0, tagLength);
				output = new byte[inputLen - tagLength];
				System.arraycopy(input, inputOffset, output, 0, inputLen - tagLength);
			} else {
				byte[] authBuf = new byte[context.getAuthByteBuf().length];
				System.arraycopy(context.getAuthByteBuf(), 0, authBuf, 0, authBuf.length);
				context.setAuthByteBuf(new byte[tagLength]);
				System.arraycopy(input, inputLen - tagLength, context.getAuthByteBuf(), 0, tagLength);
				byte[] tmpProcessed = ArrayUtils.addAll(authBuf, input);
				// Keep everything except the tag part
				output = new byte[tmpProcessed.length - tagLength];
				System.arraycopy(tmpProcessed, 0, output, 0, output.length);
			}
		}
		return output;

	}

	/**
	 * Validate auth buffer
	 */
	public byte[] validateAuthBuffer(byte[] input, int inputOffset, int inputLen) {
		// Takes the last tagLength / 8 bytes of the held bytes followed by the input, or just the
		// held bytes when both together are no longer than the tag.
		int tagLength = ((GCMParameterSpec) context.get_paramSpec()).getTagLength() / 8;
		if (context.getAuthByteBuf() != null) {
			byte[] authTagByte = new byte[tagLength];
			if (input.length + context.getAuthByteBuf().length > tagLength) {
				byte[] finalIn = new byte[input.length + context.getAuthByteBuf().length];
				System.arraycopy(context.getAuthByteBuf(), 0, finalIn, 0, context.getAuthByteBuf().length);
				System.arraycopy(input, inputOffset, finalIn, context.getAuthByteBuf().length, inputLen);
				System.arraycopy(finalIn, finalIn.length - tagLength, authTagByte, 0, tagLength);
			} else {
				System.arraycopy(context.getAuthByteBuf(), 0, authTagByte, 0, context.getAuthByteBuf().length);
			}

			GCMParameterSpec spec = (GCMParameterSpec) context.get_paramSpec();

			// Compares the bytes as hex strings only when the spec carries a tag; a mismatch gives
			// NAEException, and the input is returned unchanged.
			if (spec.getAuthTag() != null && !DalberexProvider.byteArray2Hex(spec.getAuthTag())
					.equals(DalberexProvider.byteArray2Hex(authTagByte))) {
				throw new NAEException("Auth tag validation failed ...");
			}
		}
		return input;
	}

	@Override
	BulkOperation createBulkOperation() {
		// Bulk operations for this cipher use the GCM-specific implementation, built around this
		// instance.
		return new BulkOperationImplForGCM(this);
	}

	@Override
	void resetState() {
		// Clears the connection's stored tag and the held input, so the next engineUpdate and
		// engineDoFinal start with nothing held.
		Connection conn = context.get_connection();
		if(conn != null) {
		  conn.resetAuthTag();
		}
		context.setAuthByteBuf(null);  
	}
}
