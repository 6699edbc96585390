/*
 * Performs format-preserving encryption over a configured character set. performFPE decodes the
 * bytes with the chosen encoding, lets the formatter remove special characters, runs ten Feistel
 * rounds on what remains, and puts the removed characters back around the result before
 * re-encoding. The constructor validates and digests the tweak once into tweakValue and
 * tweakBytes, which every later call reads. In each round one half of the string, held as a
 * base-cardinality BigInteger, goes with a fixed header, the tweak and the round number into
 * FPEUtil.prf and further cipher calls on the supplied Cipher. The result is added to the other
 * half modulo cardinality raised to that half's length, and decrypt replays the rounds in reverse
 * order and subtracts instead.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.ilc.DalberexLogger;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.apache.commons.lang3.ArrayUtils;

public final class FF1Encryption implements FPE {

	/**
	 * Bits per byte, used by computeByteWidth to turn a bit count into bytes.
	 */
	public static final int BYTE_LENGTH = 8;
	public static final int MINIMUM_DATA_LENGTH = 2;
	/**
	 * Input lengths are checked against these bounds after special characters are removed; both
	 * ends are inclusive.
	 */
	public static final int MAXIMUM_DATA_LENGTH = 128 * 1000;

	/**
	 * With no tweak data the tweak is zero with no bytes, so t is 0 in every round.
	 */
	private BigInteger tweakValue = BigInteger.ZERO;
	private byte[] tweakBytes = new byte[] {};

	private int cardinality;
	private final BigInteger radix;
	private final Cipher cipher;
	private final FPECardinalityFormatter formatter;
	private String encoding = StandardCharsets.ISO_8859_1.name();

	private static final DalberexLogger logger = new DalberexLogger("dalberex.security.nae.FF1Encryption");
	/**
	 * Selects how extra PRF blocks are derived when a round needs more than 16 bytes; the two
	 * settings give different output, so data must be decrypted in the mode it was encrypted with.
	 */
	private boolean ff1v2Mode = false;

	public FF1Encryption(Cipher cipher, String tweakD, String tweakAlgo, FPECharset fpeCharset, String encoding,
			boolean isFF1v2) {
		this(cipher, tweakD, tweakAlgo, fpeCharset, encoding);
		this.ff1v2Mode = isFF1v2;
	}

	public FF1Encryption(Cipher cipher, String tweakD, String tweakAlgo, FPECharset fpeCharset, String encoding) {
		try {
			// A null algorithm is treated as "None"; the name is validated before updateAlgorithm
			// normalises it.
			if (tweakAlgo == null) {
				tweakAlgo = "None";
			}

			validateTweak(tweakAlgo, tweakD);
			FPEUtil.validateEncoding(encoding);

			tweakAlgo = FPEUtil.updateAlgorithm(tweakAlgo);

			if (tweakD != null) {
				byte[] digest = FPEUtil.calculateDigest(tweakD, tweakAlgo);
				// When the digest is empty, tweakD itself, which checkTweakData required to be hex
				// when no hashing algorithm is set, is used as the hex string. Both the number and
				// the byte form come from that one string, so they stay consistent.
				String hexDigest = (digest.length != 0) ? DalberexProvider.byteArray2Hex(digest) : tweakD;

				tweakValue = FPEUtil.hexToBigInteger(1, hexDigest);
				tweakBytes = DalberexProvider.hex2ByteArray(hexDigest);
			}

		} catch (NoSuchAlgorithmException e) {
			throw new NAEException(e);
		}
		// The cardinality must be positive because it becomes the radix of every branch value.
		if (!(fpeCharset != null && fpeCharset.getCardinality() > 0)) {
			throw new NAEException("Empty charset.");
		}
		this.formatter = new FPECardinalityFormatter(fpeCharset);
		this.cardinality = fpeCharset.getCardinality();
		this.radix = BigInteger.valueOf(this.cardinality);
		this.encoding = encoding;
		this.cipher = cipher;
	}

	@Override
	public byte[] performFPE(int opmode, byte[] input) {
		// Null input is rejected with error code 9090 rather than being wrapped like the other
		// failures.
		if (input == null) {
			NAEException ex = new NAEException("Input data cannot be null");
			ex.setErrorCode(9090);
			throw ex;
		}
		String output = null;
		try {
			// The same encoding is used to decode and re-encode. Validation errors and cipher
			// failures from the rounds all surface as an NAEException that carries the original
			// message.
			String originalInput = new String(input, this.encoding);

			String inputData = formatter.removeSpecialChars(originalInput);

			output = runCipher(opmode, inputData);

			return formatter.insertSpecialChars(output, originalInput).getBytes(this.encoding);
		} catch (Exception e) {
			logger.debug("performFF1", "Faiulre in ff1 operation",e);
			throw new NAEException(e.getMessage(), e);
		}
	}

	private String runCipher(int opmode, String input) {
		// Any opmode other than Cipher.ENCRYPT_MODE decrypts.
		return isEncryptMode(opmode) ? encrypt(input) : decrypt(input);
	}

	private String encrypt(String input) {
		if (logger.isInfoEnabled()) {
			logger.entry("FF1 doEncypt");
		}
	
		validateInput(input);

		try {
			if (logger.isDebugEnabled()) {
				logger.debug("FF1 doEncypt", "Converting input into L and R branch");
			}

			// The split puts the shorter half on the left: n=7 gives u=3 and v=4.
			final int n = input.length();
			// u = floor(n/2),
			final int left_u = leftBranchLength(n);

			// v = n - u
			final int right_v = n - left_u;

			BigInteger leftSideData = leftBranchValue(input);

			BigInteger rightSideData = rightBranchValue(input);

			// b is the number of bytes needed for v digits, and d is b rounded up to a multiple of
			// 4 plus 4. For cardinality 10 and v=4, b is 2 and d is 8.
			final int b = computeByteWidth(this.cardinality, right_v);
			final int d = 4 * (int) Math.ceil(b / 4.0F) + 4;
			final int t = tweakBytes.length;

			byte[] p = buildHeaderBlock(this.cardinality, n, left_u, t);

			BigInteger q = tweakValue;
			// When calculateModulo gives a remainder in 0..15, b_Prime lies in 1..16 and makes t +
			// b_Prime + b a multiple of 16. For t=0 and b=2, b_Prime is 14 and Q is 16 bytes, so P
			// plus Q fills two cipher blocks.
			int b_Prime = FPEUtil.calculateModulo(-t - b - 1, 16) + 1;
			q = FPEUtil.multiplyBy(q, (b_Prime * 8));

			final int num_of_iteration = 10;
			for (int i = 0; i < num_of_iteration; i++) {

				// Each round starts again from the padded tweak, adds the round index, then shifts
				// in the right branch; each multiplyBy is given the bit width of the field that
				// follows.
				BigInteger myQ = q;
				myQ = FPEUtil.addToBigInteger(myQ, BigInteger.valueOf(i));
				myQ = FPEUtil.multiplyBy(myQ, (b * 8));
				myQ = FPEUtil.addToBigInteger(myQ, rightSideData);

				byte qBytes[] = FPEUtil.bigIntegerToByteArray(myQ, t + b_Prime + b);
				byte[] blocks = ArrayUtils.addAll(p, qBytes);
				byte[] output = FPEUtil.prf(cipher, blocks);
				byte[] prf = output;

				// r is how many 16-byte blocks cover d bytes: d=8 gives r=1 and no extra blocks,
				// while d=20 gives r=2 and one extra block.
				final int r = (int) Math.ceil(d / 16.0f);
				for (int j = 1; j < r; j++) {
					byte[] p2 = new byte[output.length];

					// In v2 mode only the last byte of the copied block is XORed with j; otherwise
					// each of the first 16 bytes is XORed with j.
					if (this.ff1v2Mode) {
						for (int x = 0; x < 16; x++) {
							p2[x] = output[x];
						}
						p2[15] ^= j;
					} else {
						for (int x = 0; x < 16; x++) {
							p2[x] = (byte) (output[x] ^ j);
						}
					}
					byte[] res = FPEUtil.performCrypto(cipher, p2);
					prf = ArrayUtils.addAll(prf, res);
				}
				// y is the first d bytes read as an unsigned big-endian number.
				BigInteger y = new BigInteger(1, Arrays.copyOfRange(prf, 0, d));

				// Even rounds produce a value of u digits and odd rounds v digits, matching the
				// branch being replaced; for n=7 the sizes alternate 3 and 4.
				int m = (i % 2 == 0) ? left_u : right_v;
				BigInteger modVal = radix.pow(m);

				BigInteger branch_new = y.add(leftSideData);
				branch_new = FPEUtil.calculateModulo(branch_new, modVal);

				leftSideData = rightSideData;
				rightSideData = branch_new;
			}

			// After the even number of rounds the left branch again has u digits and the right
			// branch v digits.
			String result = mergeBranches(leftSideData, left_u, rightSideData, right_v);

			return result;
		} catch (Exception e) {
			logger.debug("FF1 doEncypt", "Operation fails", e);
			throw new IllegalArgumentException(e);
		}
	}

	private String decrypt(String input) {
		if (logger.isInfoEnabled()) {
			logger.entry("FF1 doDecypt");
		}

		validateInput(input);

		try {
			if (logger.isDebugEnabled()) {
				logger.debug("FF1 doDecypt", "Converting input into L and R branch");
			}

			final int n = input.length();
			final int left_U = leftBranchLength(n);

			// v = n - u
			final int right_v = n - left_U;

			BigInteger leftSideData = leftBranchValue(input);
			BigInteger rightSideData = rightBranchValue(input);

			// The sizes are derived exactly as in encrypt, so each round rebuilds the same PRF
			// input.
			final int b = computeByteWidth(this.cardinality, right_v);
			final int d = 4 * (int) Math.ceil(b / 4.0f) + 4;
			final int t = tweakBytes.length;

			byte P[] = buildHeaderBlock(this.cardinality, n, left_U, t);
			BigInteger q = this.tweakValue;

			int q_prime = FPEUtil.calculateModulo(-t - b - 1, 16) + 1;

			final int num_of_iteration = 10;

			q = FPEUtil.multiplyBy(q, (q_prime * 8));

			// Each round undoes the matching encryption round. The PRF is fed the left branch,
			// which holds what encrypt fed at that round, and subtracting y from the right branch
			// recovers the old left branch before the swap restores the order.
			for (int iteration = num_of_iteration - 1; iteration >= 0; iteration--) {

				BigInteger myQ = q;
				myQ = FPEUtil.addToBigInteger(myQ, BigInteger.valueOf(iteration));
				myQ = FPEUtil.multiplyBy(myQ, (b * 8));
				myQ = FPEUtil.addToBigInteger(myQ, leftSideData);

				byte qBytes[] = FPEUtil.bigIntegerToByteArray(myQ, t + q_prime + b);
				byte[] block = ArrayUtils.addAll(P, qBytes);
				byte[] output = FPEUtil.prf(cipher, block);

				byte[] prf = output;

				final int r = (int) Math.ceil(d / 16.0f);
				for (int j = 1; j < r; j++) {

					byte[] p2 = new byte[output.length];
					if (this.ff1v2Mode) {
						for (int x = 0; x < 16; x++) {
							p2[x] = output[x];
						}
						p2[15] ^= j;
					} else {
						for (int x = 0; x < 16; x++) {
							p2[x] = (byte) (output[x] ^ j);
						}
					}

					byte[] res = FPEUtil.performCrypto(cipher, p2);
					prf = ArrayUtils.addAll(prf, res);
				}

				BigInteger y = new BigInteger(1, Arrays.copyOfRange(prf, 0, d));

				int m = (iteration % 2 == 0) ? left_U : right_v;

				BigInteger modVal = radix.pow(m);

				BigInteger branch_new = rightSideData.subtract(y);
				branch_new = FPEUtil.calculateModulo(branch_new, modVal);

				rightSideData = leftSideData;
				leftSideData = branch_new;
			}

			String result = mergeBranches(leftSideData, left_U, rightSideData, right_v);

			return result;
		} catch (Exception e) {
			logger.debug("FF1 doDecypt", "Operation fails", e);
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Builds a fixed 16-byte header. The cardinality is stored in 3 bytes, only the low byte of u
	 * is stored, and n and t are 4 bytes each, big-endian. For cardinality 10, n=7, u=3 and t=0
	 * the bytes are 01 02 01 00 00 0A 0A 03 00 00 00 07 00 00 00 00.
	 */
	private byte[] buildHeaderBlock(int cardinality, int n, int u, int t) {
		return new byte[] {

				(byte) 0x01, // 0 // version number 1 byte
				(byte) 0x02, // 1 // Method 1 byte (always 2)
				(byte) 0x01, // 2 // Addition method byte 1 byte (always 1)

				(byte) (cardinality >> 16), // 3 // cardinality of a
				(byte) ((cardinality & 0xffff) >> 8), // 4
				(byte) (cardinality & 0xff), // 5

				(byte) 0x0A, // 6 // number of rounds (always 10)

				(byte) (u & 0xFF), // 7
				(byte) (n >> 24), // 8 // n
				(byte) ((n & 0xffffff) >> 16), // 9
				(byte) ((n & 0xffff) >> 8), // 10
				(byte) (n & 0xff), // 11

				(byte) (t >> 24), // 12 // t
				(byte) ((t & 0xffffff) >> 16), // 13
				(byte) ((t & 0xffff) >> 8), // 14
				(byte) (t & 0xff), // 15

		};
	}

	/**
	 * The split point is recomputed from the whole length, so it always agrees with
	 * leftBranchLength.
	 */
	private BigInteger rightBranchValue(String input) throws UnsupportedEncodingException {
		final int n = input.length();
		final int leftBranchSize = leftBranchLength(n);

		BigInteger rightSideData = formatter.stringToBaseN(input.substring(leftBranchSize, n), this.cardinality);
		return rightSideData;
	}

	private BigInteger leftBranchValue(String input) throws UnsupportedEncodingException {
		final int n = input.length();
		final int leftBranchSize = leftBranchLength(n);

		BigInteger leftSideData = formatter.stringToBaseN(input.substring(0, leftBranchSize), this.cardinality);
		return leftSideData;
	}

	private int leftBranchLength(int n) {
		return n / 2;
	}

	/**
	 * Each branch is rendered with exactly its own digit count, so zero-valued leading digits come
	 * back as the character at index 0 and the output keeps length n.
	 */
	private String mergeBranches(BigInteger left, int leftBranchSize, BigInteger right, int rightBranchSize)
			throws UnsupportedEncodingException {
		logger.entry("convertAndMergeEachBranch");
		String value = formatter.strRadixR(this.cardinality, leftBranchSize, left);
		value = value + formatter.strRadixR(this.cardinality, rightBranchSize, right);
		return value;
	}

	/**
	 * Returns ceil(ceil(strLen × log2 radix) / 8). For radix 62 and strLen 5, 5 × 5.954 ≈ 29.77
	 * rounds up to 30 bits, which is 4 bytes.
	 */
	private static int computeByteWidth(int radix, int strLen) {
		double b = Math.log(radix) / Math.log(2d) + 1E-10d;
		int bBytes = (int) Math.ceil((Math.ceil(strLen * b) / BYTE_LENGTH));
		return bBytes;
	}

	private void validateTweak(String algo, String tweak) {
		// The algorithm name is checked first, so an unknown name fails before the tweak data is
		// examined.
		checkTweakAlgo(algo);
		checkTweakData(algo, tweak);
	}

	private void checkTweakData(String algo, String tweak) {
		// Without a hashing algorithm the tweak must already be hex, and SHA1 or SHA256 need
		// non-empty tweak data to hash.
		if (tweak != null && (algo == null || algo.equalsIgnoreCase("None") || algo.equals(""))
				&& !FPEUtil.isHexNumber(tweak)) {
			throw new NAEException("Tweak Data must be in long HEX encoded format.");
		}
		if ((FPEUtil.isSameAlgo(algo, "SHA1") || FPEUtil.isSameAlgo(algo, "SHA256"))
				&& (tweak == null || tweak.length() == 0)) {
			throw new IllegalArgumentException("Tweak algo 'SHA1' and 'SHA256' requires tweak data.");
		}
	}

	private void checkTweakAlgo(String algo) {
		if (algo != null && !(FPEUtil.isSameAlgo(algo, "SHA1") || FPEUtil.isSameAlgo(algo, "SHA256")
				|| FPEUtil.isSameAlgo(algo, "None"))) {
			throw new IllegalArgumentException("Tweak algo either SHA1, SHA256, None or null");
		}

	}

	private void validateInput(String input) {
		FPEUtil.checkForNull(input, "Data can't be null.");
		// Length 1 fails this check and length 2 passes; the next check caps the length at 128000.
		checkLength(MINIMUM_DATA_LENGTH, input.length(), "Data length should be greater than " + MINIMUM_DATA_LENGTH);
		checkLength(input.length(), maxDataLength(),
				"Data length should be less than or equals to " + maxDataLength());
	}

	private void checkLength(int val1, int val2, String msg) {
		// Throws only when the first argument exceeds the second, so callers pass lower bound then
		// value, or value then upper bound.
		if (val1 > val2) {
			throw new IllegalArgumentException(msg);
		}
	}

	private int maxDataLength() {
		return MAXIMUM_DATA_LENGTH;
	}

	private boolean isEncryptMode(int opmode) {
		return opmode == Cipher.ENCRYPT_MODE;
	}

}
