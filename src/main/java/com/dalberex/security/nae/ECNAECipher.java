package com.dalberex.security.nae;

import com.dalberex.internal.cache.ImmutableNAEKey;
import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.ilc.DalberexUtils;
import com.dalberex.internal.session.Connection;

import com.obmerex.security.nae.NAEECIESEngine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * ECIES cipher (ECDH, KDF2 and HMAC with the named SHA digest, AES-256 or DESede in CBC mode) with
 * an EC key pair held on the key server. The nested classes fix the digest, cipher and padding.
 * <p>
 * With the asymmetric key cache on, the operation runs locally with {@link NAEECIESEngine} and the
 * key material of the session's cache, and the key must be exportable; with it off, the key server
 * runs it. An NAEPublicKey encrypts, an NAEPrivateKey decrypts. The ciphertext starts with the
 * ephemeral public key in the key server's format. Input given to update is held back until doFinal. An IvParameterSpec sets
 * the IV of the CBC cipher; without one it is zero.
 */
public class ECNAECipher extends CipherSpi {

	private static final DalberexLogger logger = new DalberexLogger("dalberex.security.nae.ECNAECipher");

	/** Upper bounds for getOutputSize: a P-521 ephemeral key, a SHA-512 MAC, one padding block. */
	private static final int MAX_EPHEMERAL_KEY = 158;
	private static final int MAX_MAC = 64;
	private static final int MAX_PADDING = 16;

	/** The name NAEECIESEngine takes, e.g. "ECIESwithSHA256/AES/CBC/PKCS5Padding". */
	private final String algorithmName;
	private NAEECIESEngine engine;
	private IvParameterSpec ivSpec;
	private int opmode = -1;
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
	/** The key of the server path (asymmetric key cache off); null on the local path. */
	private NAEKey serverKey;

	ECNAECipher(String algorithmName) {
		this.algorithmName = algorithmName;
	}

	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		try {
			engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
		} catch (InvalidAlgorithmParameterException e) {
			throw new InvalidKeyException(e.getMessage(), e);
		}
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		IvParameterSpec spec = null;
		if (params != null) {
			try {
				spec = params.getParameterSpec(IvParameterSpec.class);
			} catch (InvalidParameterSpecException e) {
				throw new InvalidAlgorithmParameterException(e.getMessage(), e);
			}
		}
		engineInit(opmode, key, spec, random);
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (params != null && !(params instanceof IvParameterSpec)) {
			throw new InvalidAlgorithmParameterException("IvParameterSpec expected");
		}
		// The cache holds the two halves of a key pair under the key name with the public or
		// private suffix.
		String cachedKeyName;
		if (opmode == Cipher.ENCRYPT_MODE) {
			if (!(key instanceof NAEPublicKey)) {
				throw new NAEException("NAE public key expected for encryption");
			}
			cachedKeyName = ((NAEPublicKey) key).getCachedKeyName();
		} else if (opmode == Cipher.DECRYPT_MODE) {
			if (!(key instanceof NAEPrivateKey)) {
				throw new NAEException("NAE private key expected for decryption");
			}
			cachedKeyName = ((NAEPrivateKey) key).getCachedKeyName();
		} else {
			throw new InvalidAlgorithmParameterException("Only ENCRYPT_MODE and DECRYPT_MODE are supported");
		}

		serverKey = DalberexUtils.isAssymmetricCacheEnabled() ? null : (NAEKey) key;
		if (serverKey != null) {
			// With the asymmetric key cache off the key server runs the operation (doFinalOnServer).
			engine = null;
			ivSpec = (IvParameterSpec) params;
			this.opmode = opmode;
			pending.reset();
			return;
		}
		NAESessionInterface session = ((NAEKey) key).getSession();
		ImmutableNAEKey cachedKey = session != null ? session.getKeyUnchecked(cachedKeyName) : null;
		if (cachedKey == null) {
			logger.error("engineInit", "Cannot get key for local encryption.");
			throw new InvalidKeyException("Cannot get key for local encryption");
		}
		if (!cachedKey.isExportable()) {
			throw new InvalidKeyException("Key is not exportable: " + algorithmName + " runs only locally.");
		}

		NAEECIESEngine ecies = new NAEECIESEngine(algorithmName);
		ivSpec = (IvParameterSpec) params;
		ecies.init(opmode, cachedKey, ivSpec);
		this.engine = ecies;
		this.opmode = opmode;
		pending.reset();
	}

	@Override
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		if (input != null) {
			pending.write(input, inputOffset, inputLen);
		}
		return new byte[0];
	}

	@Override
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
		engineUpdate(input, inputOffset, inputLen);
		return 0;
	}

	@Override
	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
			throws IllegalBlockSizeException, BadPaddingException {
		if (engine == null && serverKey == null) {
			throw new IllegalStateException("Cipher not initialized");
		}
		engineUpdate(input, inputOffset, inputLen);
		byte[] data = pending.toByteArray();
		pending.reset();
		try {
			return serverKey != null ? doFinalOnServer(data) : engine.doFinal(data, 0, data.length);
		} catch (IllegalBlockSizeException | BadPaddingException e) {
			throw e;
		} catch (GeneralSecurityException e) {
			throw new NAEException(e.getMessage(), e);
		}
	}

	@Override
	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
			throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		byte[] result = engineDoFinal(input, inputOffset, inputLen);
		if (output == null || output.length - outputOffset < result.length) {
			throw new ShortBufferException("Buffer too short");
		}
		System.arraycopy(result, 0, output, outputOffset, result.length);
		return result.length;
	}

	/**
	 * ENCRYPT or DECRYPT of the whole input in one crypto request on the key server. The encrypt
	 * answer comes in three sections, the ephemeral key (hex of its SubjectPublicKeyInfo), the data
	 * and the MAC (hex), joined here as the local path writes them; decrypt sends such a ciphertext
	 * and reads back the data.
	 */
	private byte[] doFinalOnServer(byte[] data) throws GeneralSecurityException {
		NAESessionInterface session = serverKey.getSession();
		Connection conn = null;
		try {
			conn = NAESessionBase.getConnection(session);
			Operations ops = new Operations();
			ops.add2(new Operation(opmode == Cipher.ENCRYPT_MODE ? CipherContext.encryptOperation : CipherContext.decryptOperation,
					serverKey.getKeyName(), new AlgorithmName(algorithmName), ivSpec != null ? ivSpec.getIV() : null, false));
			ops.finishAdd2();
			long requestID = conn.nextRequestID();
			XMLRequest.writeCryptoRequestHeader(conn, requestID, ops, conn.getVersionString(), conn.getVersionPerRequest());
			XMLRequest.writeDataStart(conn.getOutputStream());
			conn.getOutputStream().flush();
			new HeaderResponseProcessor().processResponse(conn, Long.toString(requestID));
			OutputStream os = conn.getRawOutputStream();
			XMLRequest.writeSize(os, data.length);
			os.write(data);
			XMLRequest.writeDataEnd(os);
			os.flush();
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			if (opmode == Cipher.ENCRYPT_MODE) {
				EcResponseProcessor answer = new EcResponseProcessor();
				answer.processResponse(conn, Long.toString(requestID));
				result.write(DalberexProvider.hex2ByteArray(answer.getEphermalKey()));
				result.write(answer.getData());
				result.write(DalberexProvider.hex2ByteArray(answer.getMacData()));
			} else {
				byte[] buf = new byte[4096];
				for (int n; (n = conn.processDataInternal(buf, 0, buf.length)) != 0;) {
					result.write(buf, 0, n);
				}
			}
			NAESessionBase.freeConnectionImpl(session, conn, false);
			return result.toByteArray();
		} catch (Exception e) {
			logger.error("doFinalOnServer", "Crypto error. {}", e);
			if (conn != null) {
				conn.close();
				try {
					NAESessionBase.freeConnectionImpl(session, conn, true);
				} catch (IOException ignore) {
				}
			}
			if (e instanceof GeneralSecurityException) {
				throw (GeneralSecurityException) e;
			}
			throw new NAEException(e.getMessage(), e);
		}
	}

	/**
	 * Encryption adds the ephemeral key, the MAC and up to one padding block; decryption gives
	 * less than its input.
	 */
	@Override
	protected int engineGetOutputSize(int inputLen) {
		int total = pending.size() + inputLen;
		return opmode == Cipher.DECRYPT_MODE ? total : total + MAX_EPHEMERAL_KEY + MAX_MAC + MAX_PADDING;
	}

	@Override
	protected int engineGetBlockSize() {
		return 0;
	}

	@Override
	protected byte[] engineGetIV() {
		return ivSpec != null ? ivSpec.getIV() : null;
	}

	@Override
	protected AlgorithmParameters engineGetParameters() {
		return null;
	}

	@Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		if (!"CBC".equalsIgnoreCase(mode)) {
			throw new NoSuchAlgorithmException("No such algorithm mode: " + mode);
		}
	}

	@Override
	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		if (padding == null || !algorithmName.endsWith("/" + padding)) {
			throw new NoSuchPaddingException("No such padding: " + padding);
		}
	}

	public static final class SHA1_AES_CBC_PKCS5Padding extends ECNAECipher {
		public SHA1_AES_CBC_PKCS5Padding() {
			super("ECIESwithSHA1/AES/CBC/PKCS5Padding");
		}
	}

	public static final class SHA224_AES_CBC_PKCS5Padding extends ECNAECipher {
		public SHA224_AES_CBC_PKCS5Padding() {
			super("ECIESwithSHA224/AES/CBC/PKCS5Padding");
		}
	}

	public static final class SHA256_AES_CBC_PKCS5Padding extends ECNAECipher {
		public SHA256_AES_CBC_PKCS5Padding() {
			super("ECIESwithSHA256/AES/CBC/PKCS5Padding");
		}
	}

	public static final class SHA384_AES_CBC_PKCS5Padding extends ECNAECipher {
		public SHA384_AES_CBC_PKCS5Padding() {
			super("ECIESwithSHA384/AES/CBC/PKCS5Padding");
		}
	}

	public static final class SHA512_AES_CBC_PKCS5Padding extends ECNAECipher {
		public SHA512_AES_CBC_PKCS5Padding() {
			super("ECIESwithSHA512/AES/CBC/PKCS5Padding");
		}
	}

	public static final class SHA1_AES_CBC_NoPadding extends ECNAECipher {
		public SHA1_AES_CBC_NoPadding() {
			super("ECIESwithSHA1/AES/CBC/NoPadding");
		}
	}

	public static final class SHA224_AES_CBC_NoPadding extends ECNAECipher {
		public SHA224_AES_CBC_NoPadding() {
			super("ECIESwithSHA224/AES/CBC/NoPadding");
		}
	}

	public static final class SHA256_AES_CBC_NoPadding extends ECNAECipher {
		public SHA256_AES_CBC_NoPadding() {
			super("ECIESwithSHA256/AES/CBC/NoPadding");
		}
	}

	public static final class SHA384_AES_CBC_NoPadding extends ECNAECipher {
		public SHA384_AES_CBC_NoPadding() {
			super("ECIESwithSHA384/AES/CBC/NoPadding");
		}
	}

	public static final class SHA512_AES_CBC_NoPadding extends ECNAECipher {
		public SHA512_AES_CBC_NoPadding() {
			super("ECIESwithSHA512/AES/CBC/NoPadding");
		}
	}

	public static final class SHA1_DESede_CBC_PKCS5Padding extends ECNAECipher {
		public SHA1_DESede_CBC_PKCS5Padding() {
			super("ECIESwithSHA1/DESede/CBC/PKCS5Padding");
		}
	}

	public static final class SHA224_DESede_CBC_PKCS5Padding extends ECNAECipher {
		public SHA224_DESede_CBC_PKCS5Padding() {
			super("ECIESwithSHA224/DESede/CBC/PKCS5Padding");
		}
	}

	public static final class SHA256_DESede_CBC_PKCS5Padding extends ECNAECipher {
		public SHA256_DESede_CBC_PKCS5Padding() {
			super("ECIESwithSHA256/DESede/CBC/PKCS5Padding");
		}
	}

	public static final class SHA384_DESede_CBC_PKCS5Padding extends ECNAECipher {
		public SHA384_DESede_CBC_PKCS5Padding() {
			super("ECIESwithSHA384/DESede/CBC/PKCS5Padding");
		}
	}

	public static final class SHA512_DESede_CBC_PKCS5Padding extends ECNAECipher {
		public SHA512_DESede_CBC_PKCS5Padding() {
			super("ECIESwithSHA512/DESede/CBC/PKCS5Padding");
		}
	}

	public static final class SHA1_DESede_CBC_NoPadding extends ECNAECipher {
		public SHA1_DESede_CBC_NoPadding() {
			super("ECIESwithSHA1/DESede/CBC/NoPadding");
		}
	}

	public static final class SHA224_DESede_CBC_NoPadding extends ECNAECipher {
		public SHA224_DESede_CBC_NoPadding() {
			super("ECIESwithSHA224/DESede/CBC/NoPadding");
		}
	}

	public static final class SHA256_DESede_CBC_NoPadding extends ECNAECipher {
		public SHA256_DESede_CBC_NoPadding() {
			super("ECIESwithSHA256/DESede/CBC/NoPadding");
		}
	}

	public static final class SHA384_DESede_CBC_NoPadding extends ECNAECipher {
		public SHA384_DESede_CBC_NoPadding() {
			super("ECIESwithSHA384/DESede/CBC/NoPadding");
		}
	}

	public static final class SHA512_DESede_CBC_NoPadding extends ECNAECipher {
		public SHA512_DESede_CBC_NoPadding() {
			super("ECIESwithSHA512/DESede/CBC/NoPadding");
		}
	}
}
