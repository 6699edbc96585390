package com.dalberex.security.nae;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Digits and tokens for FormatPreservingEncryption and FPEHelper. Digits are read and written as
 * BaseConverter does for radix 10, 26 and 62, first character least significant. Tokens are the
 * runs of special characters (punctuation and whitespace) that may stand between the digits: they
 * are taken out with their positions before encryption and put back afterwards, so they keep
 * their places.
 */
final class FPETokenizer {

	/**
	 * A run of the special characters that the cardinality patterns allow beside the alphabet.
	 */
	private static final Pattern SPECIAL_CHARACTERS = Pattern
			.compile("[!#$%&\\'\\(\\)\"*+-\\./,:<=?>@\\[\\]\\\\^_`\\{\\}\\|\\~\\s;]+");

	private final BaseConverter converter = new BaseConverter();

	/**
	 * Reads input[startIndex..endIndex) as a number in the given radix.
	 * 
	 * @return the value and its modulus, the radix to the power of the number of digits.
	 */
	BranchData extractBranch(byte[] input, int startIndex, int endIndex, int cardinality)
			throws UnsupportedEncodingException {
		return new BranchData(converter.convertBytes(input, startIndex, endIndex, cardinality));
	}

	/**
	 * The character of a digit: 0-9 for radix 10, a-z for radix 26, 0-9A-Za-z for radix 62.
	 */
	char encodeDigit(int digit, int cardinality) {
		return converter.digitToChar(digit, cardinality, false);
	}

	/**
	 * The digit of a radix 26 character: 'a' gives 0 and 'z' 25.
	 */
	int decode26(char c) {
		return converter.alphanumericValue(c);
	}

	/**
	 * The digit of a radix 62 character: '0' gives 0, 'A' 10 and 'a' 36.
	 */
	int decode62(char c) {
		return converter.charToDigit(c);
	}

	/**
	 * Removes the special characters, adding one token per run to tokens in ascending order of
	 * position: "12-34 5" gives "12345" with tokens (2, 3, "-") and (5, 6, " ").
	 */
	static String removeTokens(String input, List<FormatToken> tokens) {
		Matcher matcher = SPECIAL_CHARACTERS.matcher(input);
		StringBuilder data = new StringBuilder();
		int last = 0;
		while (matcher.find()) {
			tokens.add(new FormatToken(matcher.start(), matcher.end(), matcher.group()));
			data.append(input, last, matcher.start());
			last = matcher.end();
		}
		return data.append(input, last, input.length()).toString();
	}

	/**
	 * Puts each token back at its position, the reverse of removeTokens: "98765" with tokens (2,
	 * 3, "-") and (5, 6, " ") gives "98-76 5".
	 */
	static String restoreTokens(String input, List<FormatToken> tokens) {
		StringBuilder data = new StringBuilder(input);
		for (FormatToken token : tokens) {
			data.insert(token.startPos, token.specGroup);
		}
		return data.toString();
	}

	/**
	 * removeTokens into a list that is cleared first, so the list of an earlier call is not
	 * restored into this one.
	 */
	static String mapChars(String input, List<FormatToken> tokens) {
		tokens.clear();
		return removeTokens(input, tokens);
	}

	/**
	 * Puts back the tokens that mapChars took out.
	 */
	static String unmapChars(String input, List<FormatToken> tokens) {
		return restoreTokens(input, tokens);
	}

	/**
	 * Throws NAEException with the given message unless the whole input matches the pattern.
	 */
	static void checkPattern(String input, String pattern, String message) {
		if (!Pattern.matches(pattern, input)) {
			throw new NAEException(message);
		}
	}

	static void validatePattern(String input, String pattern, String message) {
		checkPattern(input, pattern, message);
	}

	/**
	 * A branch of the Feistel input: its value and its modulus.
	 */
	static final class BranchData {
		private final BaseConverter.PositionalValue value;

		BranchData(BaseConverter.PositionalValue value) {
			this.value = value;
		}

		BigInteger getBranch() {
			return value.getData();
		}

		BigInteger getModulus() {
			return value.getPower();
		}
	}
}
