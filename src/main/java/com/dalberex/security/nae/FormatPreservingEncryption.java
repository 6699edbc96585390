/*
 * Encrypts or decrypts strings of decimal digits, lowercase letters or alphanumerics into strings
 * of the same length and alphabet. performFpe is the entry point: it checks the characters and
 * runs a single block through encrypt or decrypt when the input fits maxInputLength. Longer input
 * is chained block by block with a digit IV, and a short last block borrows characters from the
 * previous ciphertext block. Each block's round function passes one half plus a tweak word through
 * the supplied Cipher. The tweak, branch and length fields are instance state rewritten by every
 * call, so calls on one instance must not overlap.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.ilc.DalberexLogger;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/**
 * Format-preserving encryption (FPE) built on a Feistel network. The
 * cardinality (card10, card26 or card62; anything else selects 10) determines
 * the alphabet of the data. The input is split into a left and a right half,
 * eight rounds are applied using the supplied block cipher, and the halves are
 * merged back into a string of the same alphabet.
 * 
 * Inputs longer than one block are processed as chained blocks using an IV.
 */

public final class FormatPreservingEncryption {
	private static final BigInteger DECIMAL_RADIX = BigInteger.TEN;
	private static final BigInteger BASE62_RADIX = BigInteger.valueOf(62);
	private static final BigInteger BASE26_RADIX = BigInteger.valueOf(26);
	/**
	 * Two 32-bit tweak words set once by the constructor: tweak[0] feeds the even rounds and
	 * tweak[1] the odd ones. applyTweakOffset changes them briefly during chained processing.
	 */
	private final long[] tweak = new long[2];
	private final BigInteger radix;
	private final int cardinality;
	private final int roundShift;
	/**
	 * Working halves of the current block and the moduli their round sums are reduced by, filled
	 * by splitInput and updated by each round.
	 */
	private volatile BigInteger leftBranch = BigInteger.ZERO;
	private volatile BigInteger leftModulus = BigInteger.ZERO;
	private volatile BigInteger rightBranch = BigInteger.ZERO;
	private volatile BigInteger rightModulus = BigInteger.ZERO;
	private final List<FormatToken> charMappings = new ArrayList<FormatToken>();
	private final Cipher cipher;
	private static final DalberexLogger LOGGER = new DalberexLogger(
			"dalberex.security.nae.FormatPreservingEncryption");
	/**
	 * Character counts of the two halves, kept so mergeBranches can write each half back to its
	 * original width.
	 */
	private int leftLength;
	private int rightLength;
	private final FPETokenizer codec = new FPETokenizer();

	/**
	 * Creates instance of FPE using cardinality provided and reference to the
	 * cipher used for performing block encryption.
	 * 
	 * @param cardIn
	 *            card62/card26/card10
	 * @param cipher
	 *            the cipher used to perform a Feistel round.
	 * @param tweakD
	 *            tweak data
	 * @param tweakAlgo
	 *            SHA1, SHA256, None or null
	 */
	public FormatPreservingEncryption(String cardIn, Cipher cipher,
			String tweakD, String tweakAlgo) {
		// With no tweak data and either no algorithm or None, both tweak words are zero.
		if (tweakD == null
				&& (tweakAlgo == null || matchesAlgorithm(tweakAlgo, "None"))) {
			tweak[0] = 0L;
			tweak[1] = 0L;
		} else {
			try {
				// Tweak data without an algorithm is treated as literal (None) tweak data, so it
				// must then be exactly 16 characters.
				if (tweakAlgo == null && tweakD != null) {
					tweakAlgo = "None";
				}

				validateTweak(tweakAlgo, tweakD);

				tweakAlgo = normalizeTweakAlgo(tweakAlgo);

				byte[] digest = computeTweakDigest(tweakD, tweakAlgo);

				// For None the 16 tweak characters are parsed directly as hex below, so they must
				// be hex digits.
				String hexDigest = digest.length != 0 ? DalberexProvider
						.byteArray2Hex(digest) : tweakD;

				// Only the first 16 hex characters (8 bytes) of the digest are used, split into
				// two 32-bit words. For a digest starting "0011223344556677", tweak[1] is
				// 0x00112233 and tweak[0] is 0x44556677.
				tweak[0] = Long.valueOf(hexDigest.substring(8, 16), 16);
				tweak[1] = Long.valueOf(hexDigest.substring(0, 8), 16);
			} catch (NoSuchAlgorithmException e) {
				throw new NAEException(e);
			} catch (UnsupportedEncodingException e) {
				throw new NAEException(e);
			}
		}
		// Any cardinality string other than card62 or card26, including null, gives radix 10, so
		// cardinality is 10, 26 or 62.
		this.radix = radixFor(cardIn);
		this.cardinality = radix.intValue();
		// A shift of 96 puts the 32-bit tweak word in bits 96 to 127 of the 128-bit cipher block,
		// above the branch value.
		this.roundShift = 96;
		this.cipher = cipher;
	}

	private String normalizeTweakAlgo(String tweakAlgo) {
		if (matchesAlgorithm(tweakAlgo, "SHA1")) {
			tweakAlgo = "SHA-1";
		} else if (matchesAlgorithm(tweakAlgo,
				"SHA256")) {
			tweakAlgo = "SHA-256";
		}
		return tweakAlgo;
	}

	private boolean matchesAlgorithm(String userPassedAlgo,
			String standardAlgo) {
		return standardAlgo.equalsIgnoreCase(userPassedAlgo);
	}

	/**
	 * These checks run in order. For example SHA256 with null data fails in requireTweakData, and
	 * None with 15 characters fails in validateNoneTweak.
	 */
	private void validateTweak(String tweakAlgo, String tweakD) {
		requireNonNull(tweakAlgo, "Tweak algo can't be null with tweak data");
		validateTweakAlgo(tweakAlgo);
		validateNoneTweak(tweakAlgo, tweakD);
		requireTweakData(tweakAlgo, tweakD);
	}

	private void requireTweakData(String tweakAlgo,
			String tweakD) {
		if ((matchesAlgorithm(tweakAlgo,
				"SHA1") || matchesAlgorithm(tweakAlgo,
				"SHA256"))
				&& tweakD == null) {
			throw new IllegalArgumentException(
					"Tweak algo 'SHA1' and 'SHA256' requires tweak data.");
		}
	}

	private void validateNoneTweak(String tweakAlgo,
			String tweakD) {
		if (matchesAlgorithm(tweakAlgo, "None")
				&& tweakD != null && tweakD.length() != 16) {
			throw new IllegalArgumentException(
					"Tweak algo None requires tweak of 16 byte");
		}
	}

	private void validateTweakAlgo(String tweakAlgo) {
		if (!matchesAlgorithm(tweakAlgo,
				"SHA1")
				&& !matchesAlgorithm(tweakAlgo,
						"SHA256")
				&& !matchesAlgorithm(tweakAlgo, "None")) {
			throw new IllegalArgumentException(
					"Tweak algo either SHA1, SHA256, None or null");
		}
	}

	/**
	 * Returns an empty array for None, which the constructor takes as the signal to use the raw
	 * tweak data instead.
	 */
	private byte[] computeTweakDigest(String data, String algorithm)
			throws NoSuchAlgorithmException, UnsupportedEncodingException {
		byte[] digest = new byte[0];
		if (!matchesAlgorithm(algorithm, "None")) {
			MessageDigest md = MessageDigest.getInstance(algorithm);
			md.update(data.getBytes("UTF-8"));
			digest = md.digest();
		}
		return digest;
	}

	private <T> void requireNonNull(T input, String message) {
		if (input == null) {
			throw new IllegalArgumentException(message);
		}
	}

	private BigInteger radixFor(String cardinality) {
		return "card62".equalsIgnoreCase(cardinality) ? BASE62_RADIX
				: "card26"
						.equalsIgnoreCase(cardinality) ? BASE26_RADIX
						: DECIMAL_RADIX;
	}

	/**
	 * Encrypts a single block with eight Feistel rounds.
	 */
	private String encrypt(String inputString) {
		if (LOGGER.isInfoEnabled()) {
			LOGGER.entry("doEncypt");
		}
		byte[] inputData = DalberexProvider.toByteArray(inputString);
		validateInput(inputData);
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("doEncypt", "Converting input into L and R branch");
			}
			splitInput(inputData);

			// Each of the eight rounds computes F from one half, the round's tweak word and the
			// cipher, then adds F into the other half.
			for (int index = 0; index < 8; index++) {
				BigInteger temp = BigInteger.ZERO;
				// The round number is XORed into the tweak word, so no two rounds feed the same
				// tweak: with tweak[1] equal to 0x10, round 3 uses 0x13.
				temp = index % 2 == 0 ? xorValues(
						toBigInteger(tweak[0]),
						toBigInteger(index)) : xorValues(
						toBigInteger(tweak[1]),
						toBigInteger(index));
				BigInteger input = index % 2 == 0 ? rightBranch
						: leftBranch;
				// The shifted word must leave the sum within 16 bytes, or toPaddedBytes fails in
				// its array copy.
				temp = shiftLeft(temp, roundShift);
				input = addValues(input, temp);

				byte[] data = toRoundBlock(input);

				String output = encryptBlock(data);

				temp = parseHex(output);

				// Even rounds read the right half and change the left, odd rounds the reverse, so
				// each half is changed four times.
				updateBranch(index, temp);
			}
			// The original length is passed so the output has exactly as many characters as the
			// input.
			return mergeBranches(inputData.length);
		} catch (Exception e) {
			LOGGER.debug("doEncypt", "Operation fails", e);
			throw new IllegalArgumentException(e);
		}
	}

	private void validateInput(byte[] input) {
		requireNonNull(input, "Data can't be null.");
		// checkLimit throws only when its first argument exceeds the second. Lengths below 2 or
		// above maxInputLength are rejected, and a length of exactly 2 is accepted.
		checkLimit(2, input.length,
				"Data length should be greater than 2");
		checkLimit(input.length,
				maxInputLength(), "Data length should be less than or equals to "
						+ maxInputLength());
	}

	private void splitInput(byte[] input)
			throws UnsupportedEncodingException {
		computeLeftBranch(input);
		computeRightBranch(input);
	}

	private void computeLeftBranch(byte[] input)
			throws UnsupportedEncodingException {
		int length = input.length;
		// For an odd length the left half takes the extra character: 7 characters split into 4 on
		// the left and 3 on the right.
		leftLength = leftHalfLength(length);
		checkLimit(leftLength,
				maxInputLength(),
				"Data length should be less than "
						+ maxInputLength());
		FPETokenizer.BranchData leftBranchData = codec.extractBranch(
				input,
				0, leftLength, cardinality);
		leftBranch = leftBranchData.getBranch();
		leftModulus = leftBranchData.getModulus();
	}

	private int leftHalfLength(int length) {
		return length % 2 == 0 ? length / 2
				: (length + 1) / 2;
	}

	private void checkLimit(int length, int limit, String message) {
		if (length > limit) {
			throw new IllegalArgumentException(message);
		}
	}

	/**
	 * Block size per alphabet: 56 digits, 40 lowercase letters or 32 alphanumerics. It is also the
	 * required IV length and the chunk size in chained mode.
	 */
	private int maxInputLength() {
		return cardinality == 10 ? 56 : cardinality == 26 ? 40
				: 32;
	}

	private void computeRightBranch(byte[] input)
			throws UnsupportedEncodingException {
		int length = input.length;
		rightLength = rightHalfLength(length);
		checkLimit(rightLength,
				maxInputLength(),
				"Data length should be less than "
						+ maxInputLength());
		FPETokenizer.BranchData rightBranchData = codec.extractBranch(
				input, leftLength,
				length, cardinality);
		rightBranch = rightBranchData.getBranch();
		rightModulus = rightBranchData.getModulus();
	}

	private int rightHalfLength(int length) {
		return length % 2 == 0 ? length / 2
				: (length - 1) / 2;
	}

	private BigInteger xorValues(BigInteger input, BigInteger value) {
		return input.xor(value);
	}

	private BigInteger toBigInteger(long tweak) {
		return BigInteger.valueOf(tweak);
	}

	private BigInteger shiftLeft(BigInteger temp, int value) {
		return temp.shiftLeft(value);
	}

	private BigInteger addValues(BigInteger input, BigInteger temp) {
		return input.add(temp);
	}

	private byte[] toRoundBlock(BigInteger input) {
		byte[] data = toPaddedBytes(input);
		checkBlockMultiple(data);
		return data;
	}

	/**
	 * The bytes are in reversed order and right-aligned in 16 zero bytes. The value 0x0102 gives
	 * hex "0102", reversed "0201", so data[14] is 0x02 and data[15] is 0x01.
	 */
	private byte[] toPaddedBytes(BigInteger input) {
		String hex = toEvenHex(input);
		byte[] tempInput = hexToBytes(hex);
		byte[] data = new byte[16];
		System.arraycopy(tempInput,
				0, data, data.length
						- tempInput.length,
				tempInput.length);
		return data;
	}

	private String toEvenHex(BigInteger input) {
		String hex = input.toString(16);
		// `0 + hex` is string concatenation: an odd-length string such as "abc" becomes "0abc" so
		// it splits into whole bytes.
		return hex.length() % 2 == 0 ? hex : 0
				+ hex;
	}

	private byte[] hexToBytes(String hex) {
		return DalberexProvider.hex2ByteArray(reverseHexPairs(hex));
	}

	private String encryptBlock(byte[] data)
			throws IllegalBlockSizeException, BadPaddingException {
		// The cipher output is also read with reversed byte order. decrypt calls this same method,
		// so the round function always uses the cipher the same way, and the inversion comes from
		// subtraction in reverseUpdateBranch.
		byte[] output = cipher.doFinal(data);
		return reverseHexPairs(DalberexProvider.byteArray2Hex(output));
	}

	/**
	 * Reverses the order of two-character pairs but keeps each pair intact, so "0a1b2c" becomes
	 * "2c1b0a". The input must have an even length.
	 */
	private String reverseHexPairs(String hex) {
		byte[] data = hex.getBytes();
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i += 2) {
			out[i] = data[data.length - i - 2];
			out[i + 1] = data[data.length
					- i - 1];
		}
		return new String(out);
	}

	private void checkBlockMultiple(byte[] data) {
		if (data.length % 16 != 0) {
			throw new IllegalArgumentException(
					"Data length should be multiple of 16");
		}
	}

	private BigInteger parseHex(String reverseString) {
		return new BigInteger(reverseString, 16);
	}

	/**
	 * Adds F into one half modulo that half's modulus. With a modulus of 100, a left value of 42
	 * and F of 1234, F reduces to 34 and left becomes 76.
	 */
	private void updateBranch(int index, BigInteger data) {
		if (index % 2 == 0) {
			data = data.mod(leftModulus);
			leftBranch = addValues(leftBranch, data).mod(
					leftModulus);
		} else {
			data = data.mod(rightModulus);
			rightBranch = addValues(rightBranch, data).mod(
					rightModulus);
		}
	}

	private String mergeBranches(int inputLength)
			throws UnsupportedEncodingException {
		LOGGER.entry("convertAndMergeEachBranch");
		int[] encrypt = new int[inputLength];
		// toDigits writes the least significant digit first: radix 10, branch 123 and length 4
		// give [3,2,1,0], each turned back into a character by encodeDigit.
		int[] left = toDigits(leftBranch, 0, leftLength);
		System.arraycopy(left, 0, encrypt, 0,
				left.length);
		int[] right = toDigits(rightBranch, 0, rightLength);
		System.arraycopy(right, 0, encrypt,
				left.length, right.length);
		return digitsToString(encrypt);
	}

	private int[] toDigits(BigInteger data, int startIndex,
			int endIndex) {
		int[] encrypt = new int[endIndex - startIndex];
		for (int pos = startIndex; pos < endIndex; pos++) {
			BigInteger temp = data.remainder(radix);
			encrypt[pos] = (byte) temp.intValue();
			data = data.subtract(temp);
			data = data.divide(radix);
		}
		return encrypt;
	}

	private String digitsToString(int[] encrypt)
			throws UnsupportedEncodingException {
		StringBuffer tempStorage = new StringBuffer();
		for (int element : encrypt) {
			tempStorage.append(codec.encodeDigit(element, cardinality));
		}
		return new String(tempStorage);
	}

	/**
	 * Decrypts a single block by running the Feistel rounds in reverse.
	 */
	private String decrypt(String inputString) {
		LOGGER.entry("doDecrypt");
		byte[] inputData = DalberexProvider.toByteArray(inputString);
		validateInput(inputData);
		try {
			LOGGER.debug("doDecrypt", "Converting input into L and R branch");
			splitInput(inputData);

			// The rounds run 7 down to 0 with the same F. Each F depends only on the half that
			// round leaves alone, which at this point holds the same value as in the forward
			// round, so subtracting it undoes that round.
			for (int index = 7; index >= 0; index--) {
				BigInteger temp = BigInteger.ZERO;
				temp = index % 2 == 0 ? xorValues(
						toBigInteger(tweak[0]),
						toBigInteger(index)) : xorValues(
						toBigInteger(tweak[1]),
						toBigInteger(index));

				BigInteger input = index % 2 == 0 ? rightBranch
						: leftBranch;

				temp = shiftLeft(temp, roundShift);

				input = addValues(input, temp);
				byte[] data = toRoundBlock(input);
				LOGGER.debug("doDecrypt", "Performing encryption");

				String reverseString = encryptBlock(data);

				LOGGER.debug("doDecrypt", "connvert encrypted data to\tbig integer");

				temp = parseHex(reverseString);

				reverseUpdateBranch(index, temp);
			}
			return mergeBranches(inputData.length);
		} catch (Exception e) {
			LOGGER.debug("doDecrypt", e.getMessage(), e);
			throw new IllegalArgumentException(e);
		}
	}

	private void reverseUpdateBranch(int index, BigInteger temp) {
		if (index % 2 == 0) {
			// Both branches give (branch − F) mod modulus without a negative intermediate. With a
			// modulus of 100, left 5 and F 230: 225 mod 100 is 25, 100 − 25 is 75, matching (5 −
			// 230) mod 100. The final mod turns a result equal to the modulus into 0.
			if (leftBranch.compareTo(temp) >= 0) {
				leftBranch = subtract(leftBranch, temp);
				leftBranch = mod2(leftBranch, leftModulus);
			} else {
				leftBranch = subtract(temp, leftBranch);
				leftBranch = mod2(leftBranch, leftModulus);
				leftBranch = subtract(leftModulus, leftBranch);
				leftBranch = mod2(leftBranch, leftModulus);
			}
		} else {
			if (rightBranch.compareTo(temp) >= 0) {
				rightBranch = subtract(rightBranch, temp);
				rightBranch = mod2(rightBranch, rightModulus);
			} else {
				rightBranch = subtract(temp, rightBranch);
				rightBranch = mod2(rightBranch, rightModulus);
				rightBranch = subtract(rightModulus, rightBranch);
				rightBranch = mod2(rightBranch, rightModulus);
			}
		}
	}

	private BigInteger subtract(BigInteger data, BigInteger temp) {
		return data.subtract(temp);
	}

	private BigInteger mod2(BigInteger data, BigInteger temp) {
		return data.mod(temp);
	}

	/**
	 * Null input fails with error code 9090. Other failures inside the try, including the IV
	 * checks, are rethrown as NAEException carrying the cause's message.
	 */
	byte[] performFpe(int opmode, byte[] input, byte[] iv) {
		if (input == null) {
			NAEException ex = new NAEException(
					"Input data cannot be null");
			ex.setErrorCode(9090);
			throw ex;
		}
		String inputData = DalberexProvider.toString(input);
		validateChunk(inputData, cardinality);
		// Characters are mapped through charMappings before the cipher steps and unmapped with the
		// same list afterwards.
		inputData = FPETokenizer.mapChars(inputData, charMappings);
		String output;
		int length = inputData.length();
		try {
			// Input up to one block needs no IV, and a non-empty IV is rejected.
			if (isSingleBlock(length)) {
				checkNoIv(iv);
				output = cryptBlock(opmode, inputData);
			} else {
				validateIv(iv);
				String ivData = DalberexProvider.toString(iv);
				// Any opmode other than ENCRYPT_MODE decrypts.
				if (opmode == Cipher.ENCRYPT_MODE) {
					output = encryptBlocks(inputData,
							ivData, length);
				} else {
					output = decryptBlocks(inputData,
							ivData, length);
				}
			}
			return DalberexProvider.toByteArray(FPETokenizer.unmapChars(
					output, charMappings));
		} catch (Exception e) {
			LOGGER.debug("performFPE", "Faiulre in FPE operation", e);
			throw new NAEException(e.getMessage(), e);
		}
	}

	private void checkNoIv(byte[] iv) {
		if (iv != null && iv.length != 0) {
			NAEException ex = new NAEException(
					"Algorithm doesn't requires IV");
			ex.setErrorCode(9090);
			throw ex;
		}
	}

	private void validateIv(byte[] iv) {
		requireNonNull(iv, "IV can't be null.");
		checkIvLength(iv);
		checkIvRange(iv);
	}

	private void checkIvRange(byte[] iv) {
		for (byte value : iv) {
			// IV bytes are digit values, not characters: for cardinality 10 each byte must be 0 to
			// 9.
			if (value >= cardinality || value < 0) {
				throw new IllegalArgumentException(
						"Hex IV must be of cardinality " + cardinality);
			}
		}
	}

	private void checkIvLength(byte[] iv) {
		if (iv.length != maxInputLength()) {
			throw new IllegalArgumentException("IV length should be "
					+ maxInputLength() + " bytes.");
		}
	}

	/**
	 * Mixes the block offset into both tweak halves; calling it twice with
	 * the same offset restores the original tweak.
	 * 
	 * @param offset
	 */
	private void applyTweakOffset(int offset) {
		// XORing the same value twice cancels, so callers wrap each block's cipher work in a pair
		// of calls. Offset 2 flips 0x20000 in both words, and offset 0 leaves the tweak unchanged
		// for the first block.
		tweak[0] ^= Long.valueOf(offset) << 16;
		tweak[1] ^= Long.valueOf(offset) << 16;
	}

	private String decryptLastBlock(String inputData, int length)
			throws UnsupportedEncodingException {
		String last = inputData.substring(length - maxInputLength());
		String outputBytes = decrypt(last);
		return outputBytes;
	}

	private boolean isSingleBlock(int length) {
		return length <= maxInputLength();
	}

	private String cryptBlock(int opmode, String input) {
		return isEncryptMode(opmode) ? encrypt(input) : decrypt(input);
	}

	private boolean isEncryptMode(int opmode) {
		// 1 is the value of Cipher.ENCRYPT_MODE, so this matches the chained path's comparison.
		return opmode == 1;
	}

	private String encryptBlocks(String inputData,
			String ivData, int inputLength)
			throws UnsupportedEncodingException {
		int maxBatchLength = maxInputLength();
		StringBuffer temp = new StringBuffer();
		// The do-while encrypts full blocks and stops when fewer than a full block's characters
		// remain. With n = 60 and M = 56, rest is 4 and the loop ends with block equal to 1.
		int rest = inputLength % maxBatchLength;
		int block = 0;
		StringBuffer output = new StringBuffer();
		do {
			if (block == 0) {
				// The first block is masked with the IV, and later blocks with the previous
				// ciphertext block.
				temp.append(applyIvMask(inputData, ivData));
			} else {
				temp.append(chainBlockMask(inputData, block,
						output, maxBatchLength));
			}
			// Each block is encrypted under its own tweak offset, and the second call restores the
			// base tweak.
			applyTweakOffset(block);

			String tempData = encrypt(new String(temp));

			output.append(tempData);
			applyTweakOffset(block);
			block++;
			temp = new StringBuffer();
		} while ((inputLength
				- block * maxBatchLength) >= maxBatchLength);
		temp = new StringBuffer();
		// Tail handling for n = 60: the last 52 characters of ciphertext block 0 (output[4..56])
		// are joined with the 4 masked tail characters, and these 56 characters are encrypted as
		// block 1.
		if (rest != 0) {
			temp.append(output.substring(
					(block - 1)
							* maxBatchLength + rest,
					(block)
							* maxBatchLength));
			// The mask reads output[0..rest), which are still ciphertext block 0 characters not
			// yet replaced.
			temp.append(chainBlockMask(inputData, block, output, rest));
			applyTweakOffset(block);
			String tempData = encrypt(new String(temp));
			// Overwrites output[rest..M) with the 56-character block, so the output grows to
			// exactly n characters: rest characters of block 0 followed by the final block.
			output.replace(
					(block - 1)
							* maxBatchLength + rest,
					(block)
							* maxBatchLength,
					tempData);
			applyTweakOffset(block);
		}
		return new String(output);
	}

	private void validateChunk(String data, int cardinality) {
		// checkPattern gets each alphabet's characters: digits for 10, lowercase for 26,
		// alphanumerics for 62, each plus the same punctuation and whitespace set.
		switch (cardinality) {
			case 10 :
				FPETokenizer.checkPattern(data,
						"[0-9!#$%&\\'\\(\\)\"*+-\\./,:<=?>@\\[\\]\\\\^_`\\{\\}\\|\\~\\s;]+",
						"Invalid data chunk");
				break;
			case 26 :
				FPETokenizer.checkPattern(data,
						"[a-z!#$%&\\'\\(\\)\"*+-\\./,:<=?>@\\[\\]\\\\^_`\\{\\}\\|\\~\\s;]+",
						"Invalid data chunk");
				break;
			case 62 :
				FPETokenizer.checkPattern(data,
						"[0-9a-zA-Z!#$%&\\'\\(\\)\"*+-\\./,:<=?>@\\[\\]\\\\^_`\\{\\}\\|\\~\\s;]+",
						"Invalid data chunk");
				break;
			default :
				NAEException ex = new NAEException(
						"Unsupported cardinality");
				ex.setErrorCode(9090);
				throw ex;
		}
	}

	private StringBuilder applyIvMask(String inputData,
			String ivData) {
		StringBuilder temp = new StringBuilder();
		int maxBatchLength = maxInputLength();
		int result = 0;
		for (int pos = 0; pos < maxBatchLength; pos++) {
			// Adds the IV value to each digit modulo the cardinality. For cardinality 10, digit 6
			// with IV value 7 gives 3.
			result = (digitAt(inputData, pos,
					cardinality) + (byte) ivData.charAt(pos)) % cardinality;
			temp.append(codec.encodeDigit(result, cardinality));
		}
		return temp;
	}

	private StringBuffer chainBlockMask(String inputData,
			int currentBlock, StringBuffer output,
			int range) {
		StringBuffer temp = new StringBuffer();
		int maxLength = maxInputLength();
		int result = 0;
		for (int pos = 0; pos < range; pos++) {
			// Adds the digit at the same position of the previous ciphertext block, modulo the
			// cardinality.
			result = (digitAt(inputData,
					(currentBlock) * maxLength
							+ pos, cardinality)
					+ digitAt(output.toString(),
							(currentBlock
									- 1) * maxLength
									+ pos,
							cardinality))
					% cardinality;
			temp.append(codec.encodeDigit(result, cardinality));
		}
		return temp;
	}

	/**
	 * Turns a character into its digit value for the given alphabet. Any base other than 10, 26 or
	 * 62 throws with error code 9090.
	 */
	private int digitAt(String data, int pos, int base) {
		if (base == 26) {
			return codec.decode26(data.charAt(pos));
		} else if (base == 62) {
			return codec.decode62(data.charAt(pos));
		} else if (base == 10) {
			return Character.digit(data.charAt(pos), 10);
		} else {
			NAEException ex = new NAEException(
					"Invalid cardinality found!");
			ex.setErrorCode(9090);
			throw ex;
		}
	}

	private String decryptBlocks(String inputData,
			String ivData, int length)
			throws UnsupportedEncodingException {
		int maxLength = maxInputLength();
		int rest = length % maxLength;

		// Index of the block whose tweak offset the final encryption used: n = 60 or n = 112 with
		// M = 56 gives 1, and n = 140 (rest 28) gives 2.
		int numberOfBlocks = rest == 0 ? (length / maxLength)
				- 1 : (length - rest) / maxLength;

		applyTweakOffset(numberOfBlocks);
		// Decrypting the last M characters undoes the final encryption and gives its masked input.
		String lastBlock = decryptLastBlock(inputData, length);
		applyTweakOffset(numberOfBlocks);

		// Recovers the last plaintext characters by subtracting the preceding ciphertext
		// characters: all of the previous block when rest is 0, otherwise its first rest
		// characters, which the encryption left in place.
		StringBuilder restBytes = buildTailBlock(inputData, length, rest,
				lastBlock);

		// Rebuilds ciphertext block numberOfBlocks − 1 as it was before the tail overwrote it: the
		// first rest characters from the input plus the first M − rest characters of the decrypted
		// last block.
		lastBlock = buildLastBlock(inputData, length, rest, lastBlock,
				numberOfBlocks);

		numberOfBlocks--;
		applyTweakOffset(numberOfBlocks);
		String secondBlock = decrypt(lastBlock);
		applyTweakOffset(numberOfBlocks);
		StringBuilder firstBlockTemp = new StringBuilder();
		String result;
		// A block after the first is unmasked with the ciphertext block before it. Block 0 is kept
		// masked until the IV is removed.
		if (numberOfBlocks != 0) {
			StringBuilder tempi = mixBlocks(inputData,
					(numberOfBlocks - 1) * maxLength, secondBlock, 0, maxLength);

			tempi.append(restBytes);
			result = new String(tempi);
		} else {
			firstBlockTemp.append(secondBlock);
			result = new String(restBytes);
		}
		numberOfBlocks--;
		// Remaining blocks are decrypted backwards, each under its own offset, and prepended to
		// result.
		for (; numberOfBlocks != -1; numberOfBlocks--) {
			applyTweakOffset(numberOfBlocks);
			String temp = decrypt(inputData.substring(
					numberOfBlocks * maxLength,
					(numberOfBlocks + 1) * maxLength));
			applyTweakOffset(numberOfBlocks);
			if (numberOfBlocks != 0) {
				StringBuilder tempZ = mixBlocks(inputData,
						(numberOfBlocks - 1) * maxLength, temp, 0,
						maxLength);
				result = tempZ + result;
			} else {
				firstBlockTemp.append(temp);
			}
		}
		if (numberOfBlocks == -1) {
			restBytes = unmaskFirstBlock(ivData, numberOfBlocks,
					firstBlockTemp);
		}
		// The first block, now stripped of the IV mask, goes in front of all later plaintext.
		result = restBytes + result;
		return result;
	}

	private StringBuilder unmaskFirstBlock(String ivData,
			int numberOfBlocks,
			StringBuilder firstBlockTemp) {
		StringBuilder temp = new StringBuilder();
		int maxLength = maxInputLength();
		for (int idx = 0; idx < maxLength; idx++) {
			// Adding the cardinality first keeps the value non-negative. For cardinality 10, digit
			// 3 and IV value 7 give (10 + 3 − 7) % 10 = 6, undoing 6 + 7 = 13 → 3.
			int number = (cardinality
					+ digitAt(new String(firstBlockTemp), idx,
							cardinality)
					- (byte) ivData.charAt(idx)) % cardinality;
			temp.append(codec.encodeDigit(number, cardinality));
		}
		return temp;
	}

	private String buildLastBlock(String inputData, int length,
			int rest, String lastBlock,
			int numberOfBlocks) {
		int maxLength = maxInputLength();
		String temp = null;
		// With no tail, the previous ciphertext block is read from the input unchanged.
		if (rest == 0) {
			int secondBlockLength = (numberOfBlocks - 1) * maxLength;
			int lastBlockLength = numberOfBlocks * maxLength;
			temp = substringRange(inputData, secondBlockLength,
					lastBlockLength);
		} else {
			StringBuilder last = new StringBuilder();
			for (int idx = 0; idx < rest; idx++) {
				last.append(charAtPos(inputData, length - (maxLength) - rest
						+ idx));
			}
			last.append(substringRange(lastBlock,
					0,
					(maxLength - rest)));
			temp = new String(last);
		}
		return temp;
	}

	private String substringRange(String data, int start, int end) {
		return data.substring(start, end);
	}

	private char charAtPos(String data, int pos) {
		return data.charAt(pos);
	}

	private StringBuilder buildTailBlock(String inputData, int length,
			int rest, String lastBlock) {
		int maxLength = maxInputLength();
		StringBuilder tempL;
		// rest 0 means the final block was a full chained block. Otherwise only its last rest
		// characters are tail plaintext.
		if (rest == 0) {
			tempL = buildCycleBlock(inputData,
					length
							- (2)
									* maxLength,
					lastBlock, (lastBlock.length()
							- maxLength), length);
		} else {
			tempL = buildRestBlock(inputData, length, rest, lastBlock);
		}
		return tempL;
	}

	private StringBuilder buildRestBlock(String inputData, int length, int rest,
			String lastBlock) {
		// For n = 60 and M = 56 this pairs lastBlock[52..56) with input[0..4), the characters that
		// masked the tail.
		return mixBlocks(
				inputData, (length - maxInputLength()) - rest,
				lastBlock, (lastBlock.length() - rest), rest);
	}

	private StringBuilder buildCycleBlock(String inputData, int inputPos,
			String block, int blockPos, int length) {
		return mixBlocks(inputData,
				inputPos,
				block, blockPos, maxInputLength());
	}

	private StringBuilder mixBlocks(String inputData, int inputPos,
			String block, int blockPos, int cycle) {
		StringBuilder temp = new StringBuilder();
		for (int idx = 0; idx < cycle; idx++) {
			int number = blockDifference(block, blockPos + idx, inputData,
					inputPos + idx);
			temp.append(codec.encodeDigit(number, cardinality));
		}
		return temp;
	}

	private int blockDifference(String block, int outPos, String input,
			int inputPos) {
		// Digit difference modulo the cardinality, kept non-negative: for cardinality 26, block
		// digit 2 and input digit 5 give (26 + 2 − 5) % 26 = 23.
		return (cardinality + digitAt(block, outPos, cardinality) - digitAt(
				input, inputPos,
				cardinality)) % cardinality;
	}
}
