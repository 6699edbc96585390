package com.dalberex.security.nae;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.apache.commons.collections4.bidimap.UnmodifiableBidiMap;

/**
 * The alphabet of format-preserving encryption: each character of the alphabet and its index,
 * which is its digit value in radix getCardinality(). Characters outside the alphabet are not
 * encrypted and keep their positions.
 * <ul>
 * <li>CARD10 (card10): 0-9, with '0' = 0 and '9' = 9.</li>
 * <li>CARD26 (card26): a-z, with 'a' = 0 and 'z' = 25.</li>
 * <li>CARD62 (card62): 0-9, A-Z, a-z, with '0' = 0, 'A' = 10 and 'a' = 36, the digit values
 * BaseConverter uses.</li>
 * </ul>
 * Any other alphabet, e.g. for FPE/FF1/UNICODE, is given as a string of its characters.
 */
public class FPECharset {

	public static final FPECharset CARD10 = new FPECharset("0123456789");

	public static final FPECharset CARD26 = new FPECharset("abcdefghijklmnopqrstuvwxyz");

	public static final FPECharset CARD62 = new FPECharset(
			"0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz");

	private final BidiMap<Character, Integer> charset;

	/**
	 * Numbers the characters from 0 in the order given. A repeated character keeps its first
	 * index, so the indexes run from 0 to getCardinality() - 1 without a gap: "abca" gives a = 0,
	 * b = 1, c = 2.
	 * 
	 * @param characters the characters of the alphabet
	 */
	public FPECharset(String characters) {
		BidiMap<Character, Integer> map = new DualHashBidiMap<Character, Integer>();
		for (char c : characters.toCharArray()) {
			if (!map.containsKey(c)) {
				map.put(c, map.size());
			}
		}
		this.charset = UnmodifiableBidiMap.unmodifiableBidiMap(map);
	}

	/**
	 * @return the characters mapped to their indexes (read-only).
	 */
	public BidiMap<Character, Integer> getCharset() {
		return charset;
	}

	/**
	 * @return the number of characters, the radix of the encryption.
	 */
	public int getCardinality() {
		return charset.size();
	}

	/**
	 * @return the character with the given index; an index outside 0 to getCardinality() - 1
	 *         throws NullPointerException.
	 */
	public char getCharacter(int index) {
		return charset.getKey(index);
	}

	/**
	 * @return the index of the character; a character outside the alphabet throws
	 *         NullPointerException.
	 */
	public int getIndex(char c) {
		return charset.get(c);
	}
}
