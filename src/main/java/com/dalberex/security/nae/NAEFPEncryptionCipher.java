package com.dalberex.security.nae;

import com.dalberex.internal.cache.ImmutableNAEKey;
import com.dalberex.internal.config.Config;
import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.ilc.DalberexUtils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.collections4.BidiMap;

/**
 * Format-preserving cipher for FF1, FF1v2 and FF3-1 (NIST SP 800-38G) over AES. The nested classes
 * fix the scheme and the cardinality: "FPE/FF1/CARD10" and so on.
 * <p>
 * The server knows none of these schemes, so the operation always runs locally with the key
 * material of the session's key cache (exported on first use), as NAEFPECipher gets it for its
 * local path. A key that may not be exported can't be used. Input given to update is held back
 * until doFinal, which transforms it as one value.
 * <p>
 * The spec is null, an NAEIvAndTweakDataParameter (tweak data and algorithm) or an
 * FPEParameterAndFormatSpec (also format, charset and encoding). CARD10, CARD26 and CARD62 use the
 * FPECharset of that name; UNICODE uses the spec's charset, else the characters read by
 * NAESession.readSupportedCharacters. With a format other than NONE, the leading and trailing
 * charset characters it names are left as they are.
 */
public class NAEFPEncryptionCipher extends AdvAbstractNAECipher {

	private static final DalberexLogger logger = new DalberexLogger("dalberex.security.nae.NAEFPEncryptionCipher");

	private static final String UNICODE = "UNICODE";

	private final String algorithmName;
	/** FF1, FF1v2 or FF3, the second part of the algorithm name. */
	private final String scheme;
	/** CARD10, CARD26, CARD62 or UNICODE, the third part of the algorithm name. */
	private final String cardinality;

	/** AES/ECB/NoPadding keyed for the scheme; FF3 is keyed with the key bytes reversed. */
	private Cipher aesCipher;
	private FPEFormat fpeFormat = FPEFormat.NONE;
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

	NAEFPEncryptionCipher(AlgorithmName algName) {
		super(algName);
		this.algorithmName = algName.getName();
		String[] parts = algorithmName.split("[//]+");
		this.scheme = parts[1];
		this.cardinality = parts[2].toUpperCase();
	}

	@Override
	public void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		try {
			engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
		} catch (InvalidAlgorithmParameterException e) {
			throw new InvalidKeyException(e.getMessage(), e);
		}
	}

	@Override
	public void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (params != null) {
			throw new InvalidAlgorithmParameterException("IV and TweakDataParameters expected");
		}
		engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
	}

	@Override
	public void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (opmode != Cipher.ENCRYPT_MODE && opmode != Cipher.DECRYPT_MODE) {
			throw new InvalidAlgorithmParameterException("Only ENCRYPT_MODE and DECRYPT_MODE are supported");
		}
		if (!(key instanceof NAEKey)) {
			throw new InvalidKeyException("NAE secret key expected");
		}
		if (params != null && !(params instanceof NAEIvAndTweakDataParameter)) {
			logger.error("engineInit", "Missing NAEIvAndTweakDataParameter");
			throw new InvalidAlgorithmParameterException("IV and TweakDataParameters expected");
		}
		NAEKey naeKey = (NAEKey) key;
		getContext().set_key(naeKey);
		getContext().set_opmode(opmode);
		getContext().set_paramSpec(params);
		applySpec((NAEIvAndTweakDataParameter) params);
		pending.reset();
		aesCipher = initAesCipher(naeKey);
	}

	/**
	 * Puts the spec's tweak, charset and encoding into the context, where a bulk operation's
	 * BulkOperationImplForFPE also puts them for each item.
	 */
	private void applySpec(NAEIvAndTweakDataParameter spec) {
		FPECharset charset = UNICODE.equals(cardinality) ? null
				: FPECardinalityFormatter.getCardinalityCharset(cardinality);
		String encoding = null;
		fpeFormat = FPEFormat.NONE;
		if (spec != null) {
			getContext().set_TweakData(spec.get_tweakData());
			getContext().set_TweakAlgorithm(spec.get_tweakAlgorithm());
			if (spec.getFpeFormat() != null) {
				fpeFormat = spec.getFpeFormat();
			}
			if (UNICODE.equals(cardinality)) {
				charset = spec.getFpeCharset();
			}
			if (spec instanceof FPEParameterAndFormatSpec) {
				encoding = ((FPEParameterAndFormatSpec) spec).get_encoding();
			}
		} else {
			getContext().set_TweakData(null);
			getContext().set_TweakAlgorithm(null);
		}
		getContext().set_fpeCharset(charset);
		getContext().set_fpeencoding(encoding);
	}

	/**
	 * Keys AES with the cached key's material, taken from the session's key cache under the key's
	 * name as NAEFPECipher does for its local path.
	 */
	private Cipher initAesCipher(NAEKey naeKey) throws InvalidKeyException {
		NAESessionInterface session = naeKey.getSession();
		ImmutableNAEKey cachedKey = session != null ? session.getKeyUnchecked(naeKey.getOrgName()) : null;
		if (cachedKey == null) {
			logger.error("initAesCipher", "Cannot get key for local encryption.");
			throw new InvalidKeyException(Config.s_JCEProvider + ": Cannot get key for local encryption.");
		}
		if (!cachedKey.isExportable()) {
			throw new InvalidKeyException("Key is not exportable: " + algorithmName + " runs only locally.");
		}
		Key encKey = null;
		byte[] reversed = null;
		try {
			encKey = DalberexUtils.getCacheKey(cachedKey, getContext().getKeyProtector());
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding", Config.s_JCEProvider);
			if ("FF3".equalsIgnoreCase(scheme)) {
				reversed = FF3Encryption.reverse(encKey.getEncoded());
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(reversed, "AES"));
			} else {
				cipher.init(Cipher.ENCRYPT_MODE, encKey);
			}
			return cipher;
		} catch (GeneralSecurityException e) {
			logger.error("initAesCipher", "Local encryption failed with " + Config.s_JCEProvider + " provider. {}", e);
			throw new InvalidKeyException(Config.s_JCEProvider + ": " + e.getMessage(), e);
		} finally {
			naeKey.clearKeyData();
			DalberexUtils.clearSpecKeyData(encKey);
			if (reversed != null) {
				Arrays.fill(reversed, (byte) 0);
			}
		}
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
	public byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
			throws IllegalBlockSizeException, BadPaddingException {
		if (aesCipher == null) {
			throw new IllegalStateException("Cipher not initialized");
		}
		engineUpdate(input, inputOffset, inputLen);
		byte[] data = pending.toByteArray();
		pending.reset();
		try {
			return transform(getContext().get_opmode(), data);
		} catch (UnsupportedEncodingException e) {
			throw new NAEException(e.getMessage(), e);
		}
	}

	@Override
	public int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
			throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		if (output == null || output.length - outputOffset < engineGetOutputSize(inputLen)) {
			throw new ShortBufferException("Buffer too short");
		}
		byte[] result = engineDoFinal(input, inputOffset, inputLen);
		System.arraycopy(result, 0, output, outputOffset, result.length);
		return result.length;
	}

	/**
	 * Builds the transform from the tweak, charset and encoding in the context on each call, so a
	 * bulk item's spec applies to that item.
	 */
	private byte[] transform(int opmode, byte[] data) throws UnsupportedEncodingException {
		String encoding = getContext().get_fpeencoding() != null ? getContext().get_fpeencoding() : defaultEncoding();
		FPE fpe = createFPE(charset(), encoding);
		if (fpeFormat == null || fpeFormat == FPEFormat.NONE) {
			return fpe.performFPE(opmode, data);
		}
		// The kept characters are counted among the charset's characters, so separators don't
		// count: FIRST_SIX_LAST_FOUR of "4111-1111-1111-1111" keeps "4111-11" and "1111".
		String text = new String(data, encoding);
		int[] bounds = formatBounds(text, charset());
		String middle = text.substring(bounds[0], bounds[1]);
		String changed = new String(fpe.performFPE(opmode, middle.getBytes(encoding)), encoding);
		return (text.substring(0, bounds[0]) + changed + text.substring(bounds[1])).getBytes(encoding);
	}

	/**
	 * Without an encoding in the spec, UNICODE reads UTF-8 and the CARD alphabets ISO-8859-1, the
	 * default of FPEParameterAndFormatSpec, which maps every byte to one character.
	 */
	private String defaultEncoding() {
		return UNICODE.equals(cardinality) ? StandardCharsets.UTF_8.name() : StandardCharsets.ISO_8859_1.name();
	}

	private FPE createFPE(FPECharset charset, String encoding) {
		String tweakData = getContext().get_TweakData();
		String tweakAlgo = getContext().get_TweakAlgorithm();
		if ("FF3".equalsIgnoreCase(scheme)) {
			return new FF3Encryption(aesCipher, tweakData, tweakAlgo, charset, encoding);
		}
		return new FF1Encryption(aesCipher, tweakData, tweakAlgo, charset, encoding, "FF1v2".equalsIgnoreCase(scheme));
	}

	/**
	 * The charset in the context; for UNICODE without one, the characters the session read, in
	 * index order.
	 */
	private FPECharset charset() {
		FPECharset charset = getContext().get_fpeCharset();
		if (charset == null && !UNICODE.equals(cardinality)) {
			charset = FPECardinalityFormatter.getCardinalityCharset(cardinality);
		}
		if (charset == null && getContext().get_key() != null && getContext().get_key().getSession() instanceof NAESession) {
			BidiMap<Character, Integer> supported = ((NAESession) getContext().get_key().getSession()).getSupportedCharacters();
			if (supported != null && supported.size() > 0) {
				StringBuilder characters = new StringBuilder();
				for (Map.Entry<Integer, Character> entry : new TreeMap<Integer, Character>(supported.inverseBidiMap()).entrySet()) {
					characters.append(entry.getValue().charValue());
				}
				charset = new FPECharset(characters.toString());
			}
		}
		if (charset == null) {
			throw new NAEException("supported character sets not provided");
		}
		return charset;
	}

	/**
	 * Start (inclusive) and end (exclusive) of the part to transform: after the format's leading
	 * charset characters and before its trailing ones.
	 */
	private int[] formatBounds(String text, FPECharset charset) {
		int start = fpeFormat.getNumberOfElementsFromStart();
		int end = fpeFormat.getNumberOfElementsBeforeEnd();
		int total = 0;
		for (int i = 0; i < text.length(); i++) {
			if (charset.getCharset().containsKey(text.charAt(i))) {
				total++;
			}
		}
		if (total < start + end + 2) {
			throw new NAEException("Input length is not sufficient.");
		}
		int[] bounds = new int[] { 0, text.length() };
		int seen = 0;
		for (int i = 0; i < text.length(); i++) {
			if (charset.getCharset().containsKey(text.charAt(i))) {
				seen++;
				if (seen == start) {
					bounds[0] = i + 1;
				}
				if (seen == total - end + 1) {
					bounds[1] = i;
					break;
				}
			}
		}
		return bounds;
	}

	/**
	 * The output has as many characters as the input; a Unicode character may take up to four
	 * bytes in the chosen encoding.
	 */
	@Override
	protected int engineGetOutputSize(int inputLen) {
		int total = pending.size() + inputLen;
		return UNICODE.equals(cardinality) ? total * 4 : total;
	}

	@Override
	protected int engineGetBlockSize() {
		return 0;
	}

	@Override
	protected byte[] engineGetIV() {
		return null;
	}

	@Override
	protected AlgorithmParameters engineGetParameters() {
		return null;
	}

	@Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		if (!scheme.equals(mode)) {
			throw new NoSuchAlgorithmException("No such algorithm mode: " + mode);
		}
	}

	@Override
	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		if (padding == null || !cardinality.equalsIgnoreCase(padding)) {
			throw new NoSuchPaddingException("No such padding: " + padding);
		}
	}

	/**
	 * FF1 and FF3 run only locally, so a bulk operation transforms item by item.
	 */
	@Override
	boolean isLocalCacheEnabled() {
		return true;
	}

	@Override
	BulkOperation createBulkOperation() {
		return new BulkOperationImplForFPE(this);
	}

	@Override
	void initSpi(int opmode, Key key, AlgorithmParameterSpec params) {
	}

	@Override
	void setSpecForlocal() {
	}

	@Override
	void resetState() {
		pending.reset();
	}

	@Override
	boolean isOperationValid(int len) {
		return true;
	}

	private static final AlgorithmName ff1Card10Algorithm = new AlgorithmName("FPE/FF1/CARD10");
	private static final AlgorithmName ff1Card26Algorithm = new AlgorithmName("FPE/FF1/CARD26");
	private static final AlgorithmName ff1Card62Algorithm = new AlgorithmName("FPE/FF1/CARD62");
	private static final AlgorithmName ff1UnicodeAlgorithm = new AlgorithmName("FPE/FF1/UNICODE");
	private static final AlgorithmName ff1v2Card10Algorithm = new AlgorithmName("FPE/FF1v2/CARD10");
	private static final AlgorithmName ff1v2Card26Algorithm = new AlgorithmName("FPE/FF1v2/CARD26");
	private static final AlgorithmName ff1v2Card62Algorithm = new AlgorithmName("FPE/FF1v2/CARD62");
	private static final AlgorithmName ff1v2UnicodeAlgorithm = new AlgorithmName("FPE/FF1v2/UNICODE");
	private static final AlgorithmName ff3Card10Algorithm = new AlgorithmName("FPE/FF3/CARD10");
	private static final AlgorithmName ff3Card26Algorithm = new AlgorithmName("FPE/FF3/CARD26");
	private static final AlgorithmName ff3Card62Algorithm = new AlgorithmName("FPE/FF3/CARD62");
	private static final AlgorithmName ff3UnicodeAlgorithm = new AlgorithmName("FPE/FF3/UNICODE");

	public static final class FF1Card10 extends NAEFPEncryptionCipher {
		public FF1Card10() {
			super(ff1Card10Algorithm);
		}
	}

	public static final class FF1Card26 extends NAEFPEncryptionCipher {
		public FF1Card26() {
			super(ff1Card26Algorithm);
		}
	}

	public static final class FF1Card62 extends NAEFPEncryptionCipher {
		public FF1Card62() {
			super(ff1Card62Algorithm);
		}
	}

	public static final class FF1Unicode extends NAEFPEncryptionCipher {
		public FF1Unicode() {
			super(ff1UnicodeAlgorithm);
		}
	}

	public static final class FF1v2Card10 extends NAEFPEncryptionCipher {
		public FF1v2Card10() {
			super(ff1v2Card10Algorithm);
		}
	}

	public static final class FF1v2Card26 extends NAEFPEncryptionCipher {
		public FF1v2Card26() {
			super(ff1v2Card26Algorithm);
		}
	}

	public static final class FF1v2Card62 extends NAEFPEncryptionCipher {
		public FF1v2Card62() {
			super(ff1v2Card62Algorithm);
		}
	}

	public static final class FF1v2Unicode extends NAEFPEncryptionCipher {
		public FF1v2Unicode() {
			super(ff1v2UnicodeAlgorithm);
		}
	}

	public static final class FF3Card10 extends NAEFPEncryptionCipher {
		public FF3Card10() {
			super(ff3Card10Algorithm);
		}
	}

	public static final class FF3Card26 extends NAEFPEncryptionCipher {
		public FF3Card26() {
			super(ff3Card26Algorithm);
		}
	}

	public static final class FF3Card62 extends NAEFPEncryptionCipher {
		public FF3Card62() {
			super(ff3Card62Algorithm);
		}
	}

	public static final class FF3Unicode extends NAEFPEncryptionCipher {
		public FF3Unicode() {
			super(ff3UnicodeAlgorithm);
		}
	}
}
