package com.dalberex.security.nae;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

/**
 * Arithmetic, tweak and block helpers of FF1Encryption (NIST SP 800-38G). Numbers are unsigned
 * and big-endian, as FF1 writes them into its blocks.
 */
final class FPEUtil {

	private static final int BLOCK_SIZE = 16;

	/**
	 * One or more pairs of hex digits, the rule NAEIvAndTweakDataParameter applies to a tweak used
	 * without a digest.
	 */
	private static final Pattern HEX_PATTERN = Pattern.compile("^([0-9A-Fa-f]{2})+$");

	private FPEUtil() {
	}

	/**
	 * Throws NAEException unless the JVM supports the named encoding; null is not supported.
	 */
	static void validateEncoding(String encoding) {
		try {
			if (encoding != null && Charset.isSupported(encoding)) {
				return;
			}
		} catch (IllegalCharsetNameException e) {
			// falls through to the exception below
		}
		throw new NAEException("Unsupported encoding: " + encoding);
	}

	/**
	 * Maps the names SHA1 and SHA256 (any case) to the standard digest names "SHA-1" and
	 * "SHA-256"; other names are returned unchanged.
	 */
	static String updateAlgorithm(String tweakAlgo) {
		if (isSameAlgo(tweakAlgo, "SHA1")) {
			return "SHA-1";
		} else if (isSameAlgo(tweakAlgo, "SHA256")) {
			return "SHA-256";
		}
		return tweakAlgo;
	}

	/**
	 * Digest of the UTF-8 bytes of the tweak data. For None the result is empty, which callers
	 * take as "use the tweak data itself as hex".
	 */
	static byte[] calculateDigest(String data, String algorithm) throws NoSuchAlgorithmException {
		if (isSameAlgo(algorithm, "None")) {
			return new byte[0];
		}
		return MessageDigest.getInstance(algorithm).digest(data.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The hex text as a number with the given sign, like BigInteger(signum, magnitude): (1, "0102")
	 * gives 258.
	 */
	static BigInteger hexToBigInteger(int signum, String hex) {
		return new BigInteger(signum, new BigInteger(hex, 16).toByteArray());
	}

	static boolean isHexNumber(String data) {
		return HEX_PATTERN.matcher(data).matches();
	}

	static boolean isSameAlgo(String userPassedAlgo, String standardAlgo) {
		return standardAlgo.equalsIgnoreCase(userPassedAlgo);
	}

	static <T> void checkForNull(T input, String message) {
		if (input == null) {
			throw new IllegalArgumentException(message);
		}
	}

	/**
	 * a mod m in 0 to m - 1, also for negative a: (-3, 16) gives 13.
	 */
	static int calculateModulo(int a, int m) {
		return Math.floorMod(a, m);
	}

	/**
	 * a mod m in 0 to m - 1, also for negative a.
	 */
	static BigInteger calculateModulo(BigInteger a, BigInteger m) {
		return a.mod(m);
	}

	/**
	 * value * 2^bits, i.e. the value shifted left by bits, making room for the next field of a
	 * block.
	 */
	static BigInteger multiplyBy(BigInteger value, int bits) {
		return value.shiftLeft(bits);
	}

	static BigInteger addToBigInteger(BigInteger value, BigInteger addend) {
		return value.add(addend);
	}

	/**
	 * The number as exactly length big-endian bytes, zero-padded on the left; higher bytes are
	 * dropped: (258, 3) gives 00 01 02.
	 */
	static byte[] bigIntegerToByteArray(BigInteger value, int length) {
		byte[] bytes = value.toByteArray();
		byte[] result = new byte[length];
		int count = Math.min(bytes.length, length);
		System.arraycopy(bytes, bytes.length - count, result, length - count, count);
		return result;
	}

	/**
	 * FF1's PRF, a CBC-MAC with a zero IV: each 16-byte block of data is XORed into the running
	 * value, which is then encrypted with the cipher (AES on one block). data must be a whole
	 * number of blocks.
	 * 
	 * @return the last 16-byte value.
	 */
	static byte[] prf(Cipher cipher, byte[] data) throws GeneralSecurityException {
		byte[] y = new byte[BLOCK_SIZE];
		for (int offset = 0; offset < data.length; offset += BLOCK_SIZE) {
			byte[] x = Arrays.copyOfRange(data, offset, offset + BLOCK_SIZE);
			for (int i = 0; i < BLOCK_SIZE; i++) {
				x[i] ^= y[i];
			}
			y = performCrypto(cipher, x);
		}
		return y;
	}

	/**
	 * Encrypts one block with the cipher.
	 */
	static byte[] performCrypto(Cipher cipher, byte[] block) throws GeneralSecurityException {
		return cipher.doFinal(block);
	}
}
