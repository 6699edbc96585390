package com.dalberex.security.nae;

import com.dalberex.internal.ilc.DalberexLogger;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * FF3-1 format-preserving encryption (NIST SP 800-38G Rev. 1) over the radix of an FPECharset. The
 * input is split into two halves and run through 8 Feistel rounds, so the output keeps the length
 * and alphabet of the input.
 * <p>
 * The tweak is 56 bits (FF3-1). A 64-bit tweak runs the original FF3 of SP 800-38G, whose tweak
 * halves are its two 32-bit words. Tweak data is hex when the tweak algorithm is None; with SHA1 or
 * SHA256 the first 56 bits of the digest of the tweak data are used. No tweak data gives a tweak of
 * zero bits set.
 * <p>
 * The cipher must be AES/ECB/NoPadding in ENCRYPT_MODE keyed with the key bytes in reverse order
 * (REVB(K) in the standard); {@link #reverse(byte[])} gives them.
 */
final class FF3Encryption implements FPE {

	private static final int NUM_ROUNDS = 8;
	private static final int BLOCK_SIZE = 16;
	private static final int TWEAK_FF3_1 = 7;
	private static final int TWEAK_FF3 = 8;
	/** SP 800-38G Rev. 1 requires radix^minlen of at least one million. */
	private static final BigInteger MINIMUM_DOMAIN = BigInteger.valueOf(1000000);
	/** The number in P is 96 bits, so radix^(maxlen/2) must not exceed 2^96. */
	private static final BigInteger MAXIMUM_HALF = BigInteger.ONE.shiftLeft(96);

	private static final DalberexLogger logger = new DalberexLogger("dalberex.security.nae.FF3Encryption");

	private final Cipher cipher;
	private final FPECardinalityFormatter formatter;
	private final int cardinality;
	private final BigInteger radix;
	private final int maxLength;
	private final String encoding;
	private final byte[] tweakLeft = new byte[4];
	private final byte[] tweakRight = new byte[4];

	FF3Encryption(Cipher cipher, String tweakD, String tweakAlgo, FPECharset fpeCharset, String encoding) {
		if (tweakAlgo == null) {
			tweakAlgo = "None";
		}
		if (!(FPEUtil.isSameAlgo(tweakAlgo, "SHA1") || FPEUtil.isSameAlgo(tweakAlgo, "SHA256")
				|| FPEUtil.isSameAlgo(tweakAlgo, "None"))) {
			throw new IllegalArgumentException("Tweak algo either SHA1, SHA256, None or null");
		}
		FPEUtil.validateEncoding(encoding);
		splitTweak(tweakBytes(tweakD, tweakAlgo));

		if (!(fpeCharset != null && fpeCharset.getCardinality() > 1)) {
			throw new NAEException("Empty charset.");
		}
		this.formatter = new FPECardinalityFormatter(fpeCharset);
		this.cardinality = fpeCharset.getCardinality();
		this.radix = BigInteger.valueOf(this.cardinality);
		this.maxLength = 2 * maxHalfLength(this.radix);
		this.encoding = encoding;
		this.cipher = cipher;
	}

	@Override
	public byte[] performFPE(int opmode, byte[] input) {
		if (input == null) {
			NAEException ex = new NAEException("Input data cannot be null");
			ex.setErrorCode(9090);
			throw ex;
		}
		try {
			// As in FF1Encryption, characters outside the charset keep their positions and are not
			// encrypted.
			String originalInput = new String(input, this.encoding);
			String inputData = formatter.removeSpecialChars(originalInput);
			validateInput(inputData);

			String output = (opmode == Cipher.ENCRYPT_MODE) ? encrypt(inputData) : decrypt(inputData);

			return formatter.insertSpecialChars(output, originalInput).getBytes(this.encoding);
		} catch (NAEException e) {
			throw e;
		} catch (Exception e) {
			logger.debug("performFPE", "Failure in ff3 operation", e);
			throw new NAEException(e.getMessage(), e);
		}
	}

	private String encrypt(String input) throws GeneralSecurityException {
		final int n = input.length();
		final int u = (n + 1) / 2;
		final int v = n - u;
		String a = input.substring(0, u);
		String b = input.substring(u);

		for (int i = 0; i < NUM_ROUNDS; i++) {
			// Even rounds use the right tweak half and replace a half of length u, odd rounds the
			// left tweak half and length v.
			int m = (i % 2 == 0) ? u : v;
			BigInteger y = roundValue(i, b);
			BigInteger c = numOfReversed(a).add(y).mod(radix.pow(m));
			a = b;
			b = reversedStr(c, m);
		}
		return a + b;
	}

	private String decrypt(String input) throws GeneralSecurityException {
		final int n = input.length();
		final int u = (n + 1) / 2;
		final int v = n - u;
		String a = input.substring(0, u);
		String b = input.substring(u);

		// Rounds run from 7 down to 0 and feed A to the round function, undoing encrypt.
		for (int i = NUM_ROUNDS - 1; i >= 0; i--) {
			int m = (i % 2 == 0) ? u : v;
			BigInteger y = roundValue(i, a);
			BigInteger c = numOfReversed(b).subtract(y).mod(radix.pow(m));
			b = a;
			a = reversedStr(c, m);
		}
		return a + b;
	}

	/**
	 * y = NUM(REVB(CIPH(REVB(P)))) with P = (W xor [i]^4) || [NUM_radix(REV(half))]^12.
	 */
	private BigInteger roundValue(int round, String half) throws GeneralSecurityException {
		byte[] p = new byte[BLOCK_SIZE];
		byte[] w = (round % 2 == 0) ? tweakRight : tweakLeft;
		System.arraycopy(w, 0, p, 0, 4);
		p[3] ^= (byte) round;
		byte[] num = FPEUtil.bigIntegerToByteArray(numOfReversed(half), BLOCK_SIZE - 4);
		System.arraycopy(num, 0, p, 4, num.length);

		byte[] s = reverse(FPEUtil.performCrypto(cipher, reverse(p)));
		return new BigInteger(1, s);
	}

	private BigInteger numOfReversed(String value) {
		return formatter.stringToBaseN(new StringBuilder(value).reverse().toString(), cardinality);
	}

	private String reversedStr(BigInteger value, int length) {
		return new StringBuilder(formatter.strRadixR(cardinality, length, value)).reverse().toString();
	}

	/**
	 * The tweak as 7 (FF3-1) or 8 (FF3) bytes.
	 */
	private static byte[] tweakBytes(String tweakD, String tweakAlgo) {
		if (FPEUtil.isSameAlgo(tweakAlgo, "None")) {
			if (tweakD == null) {
				return new byte[TWEAK_FF3_1];
			}
			if (!FPEUtil.isHexNumber(tweakD)) {
				throw new NAEException("Tweak Data must be in long HEX encoded format.");
			}
			return DalberexProvider.hex2ByteArray(tweakD);
		}
		if (tweakD == null || tweakD.length() == 0) {
			throw new IllegalArgumentException("Tweak algo 'SHA1' and 'SHA256' requires tweak data.");
		}
		try {
			byte[] digest = FPEUtil.calculateDigest(tweakD, FPEUtil.updateAlgorithm(tweakAlgo));
			return Arrays.copyOf(digest, TWEAK_FF3_1);
		} catch (NoSuchAlgorithmException e) {
			throw new NAEException(e);
		}
	}

	/**
	 * FF3-1 splits the 56-bit tweak T into TL = T[0..27] || 0^4 and TR = T[32..55] || T[28..31] ||
	 * 0^4; FF3 into its two 32-bit words.
	 */
	private void splitTweak(byte[] tweak) {
		if (tweak.length == TWEAK_FF3_1) {
			System.arraycopy(tweak, 0, tweakLeft, 0, 3);
			tweakLeft[3] = (byte) (tweak[3] & 0xF0);
			System.arraycopy(tweak, 4, tweakRight, 0, 3);
			tweakRight[3] = (byte) ((tweak[3] & 0x0F) << 4);
		} else if (tweak.length == TWEAK_FF3) {
			System.arraycopy(tweak, 0, tweakLeft, 0, 4);
			System.arraycopy(tweak, 4, tweakRight, 0, 4);
		} else {
			throw new NAEException("FF3 tweak must be 56 bits (FF3-1) or 64 bits (FF3).");
		}
	}

	/**
	 * The largest k with radix^k at most 2^96: 28 for radix 10, 20 for 26, 16 for 62.
	 */
	private static int maxHalfLength(BigInteger radix) {
		int k = 0;
		BigInteger value = radix;
		while (value.compareTo(MAXIMUM_HALF) <= 0) {
			value = value.multiply(radix);
			k++;
		}
		return k;
	}

	private void validateInput(String input) {
		int n = input.length();
		if (n < 2 || radix.pow(n).compareTo(MINIMUM_DOMAIN) < 0) {
			throw new IllegalArgumentException("Data length " + n + " is too short for radix " + cardinality);
		}
		if (n > maxLength) {
			throw new IllegalArgumentException("Data length should be less than or equals to " + maxLength);
		}
	}

	/**
	 * The bytes in reverse order, as a new array.
	 */
	static byte[] reverse(byte[] bytes) {
		byte[] reversed = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			reversed[i] = bytes[bytes.length - 1 - i];
		}
		return reversed;
	}
}
