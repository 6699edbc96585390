/*
 * Converts between strings over one FPECharset and numbers. stringToBaseN and strRadixR map
 * characters to digit indices and back, and the special-character helpers pass the charset's map
 * to SpecialCharUtil. The two modular helpers combine two strings position by position. Every
 * method reads the charset given at construction.
 */
package com.dalberex.security.nae;

import java.math.BigInteger;

public class FPECardinalityFormatter {

    // cardinality strings
	
	/** Please refer FPECharset for description. */
	public static final String CARDINALITY_26 = "card26";
    /** Please refer FPECharset for description. */
	public static final String CARDINALITY_62 = "card62";
    /** Please refer FPECharset for description. */
	public static final String CARDINALITY_10 = "card10";
	
	private FPECharset charset;

	public FPECardinalityFormatter(FPECharset charset) {
		this.charset = charset;
	}

	/**
	 * Applies Horner's rule, x = x × base + index, most significant character first; indices 1, 2
	 * and 3 in base 10 give 123.
	 */
	public BigInteger stringToBaseN(String data, int base) {
		BigInteger x = BigInteger.ZERO;
		BigInteger bigIntBase = BigInteger.valueOf(base);
		for (int i = 0; i < data.length(); i++) {
			x = x.multiply(bigIntBase);
			x = x.add(BigInteger.valueOf(((Integer) charset.getCharset().get(data.charAt(i))).intValue()));
		}
		return x;
	}

	/**
	 * Takes strlen digits, least significant first, prepending each one. The result always has
	 * exactly strlen characters: with base 10 and strlen 4, the value 123 gives the characters at
	 * indices 0, 1, 2 and 3.
	 */
	public String strRadixR(int base, int strlen, BigInteger value) {

		BigInteger bigIntBase = BigInteger.valueOf(base);
		String str = new String();
		for (int i = 0; i < strlen; i++) {
			int index = value.mod(bigIntBase).intValue();
			Character s = (Character) charset.getCharset().getKey(index);
			str = s + str;
			value = value.divide(bigIntBase);
		}
		return str;
	}

	public String removeSpecialChars(String value) {
		return SpecialCharUtil.filterCharset(value, charset.getCharset());
	}

	public String insertSpecialChars(String newValue, String originalValue) {
		return SpecialCharUtil.replaceCharset(originalValue, newValue, charset.getCharset());
	}
	
	/** Please refer FPECharset for description. */
	public static FPECharset getCardinalityCharset(String cardinalityStr) {
		// Matching is case-insensitive and an unknown name returns null.
		if (cardinalityStr.equalsIgnoreCase(CARDINALITY_10))
			return FPECharset.CARD10;
		if (cardinalityStr.equalsIgnoreCase(CARDINALITY_26))
			return FPECharset.CARD26;
		if (cardinalityStr.equalsIgnoreCase(CARDINALITY_62))
			return FPECharset.CARD62;
		else
			return null;
	}

	public String characterWiseModularAdd(String prevBlock, String currentBlock, int len) {
		char[] first = prevBlock.toCharArray();
		char[] second = currentBlock.toCharArray();
		char[] res = new char[len];
		// Works from the last position back to the first, so both strings need at least len
		// characters; with cardinality 10, indices 7 and 5 give index 2.
		while (len-- > 0) {
			res[len] = charset.getCharacter((charset.getIndex(first[len]) + charset.getIndex(second[len])) % charset.getCardinality());
		}
		return new String(res);
	}

	public String characterWiseModularDiff(String currentBlock, String prevBlock, int len) {
		char[] first = currentBlock.toCharArray();
		char[] second = prevBlock.toCharArray();
		char[] res = new char[len];
		while (len-- > 0) {
			// The inverse of the add: when the first index is smaller, the cardinality is added
			// before subtracting so the result stays non-negative. With cardinality 10, 2 minus 5
			// gives 7.
			if (charset.getIndex(first[len]) < charset.getIndex(second[len])) {
				res[len] = charset.getCharacter((charset.getIndex(first[len]) + charset.getCardinality() - charset.getIndex(second[len])) % charset.getCardinality());
			} else {
				res[len] = charset.getCharacter((charset.getIndex(first[len]) - charset.getIndex(second[len])) % charset.getCardinality());
			}
		}
		return new String(res);
	}
}
