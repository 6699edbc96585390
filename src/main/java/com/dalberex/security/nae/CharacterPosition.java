package com.dalberex.security.nae;

/**
 * A run of characters kept out of format-preserving encryption, with its start (inclusive) and end
 * (exclusive) position in the original data. It is a FormatToken under the name the BaseConverter
 * and SpecialCharUtil callers use: startPos, endPos and specGroup hold start, end and text.
 */
class CharacterPosition extends FormatToken {

	CharacterPosition(int start, int end, String text) {
		super(start, end, text);
	}
}
