package com.dalberex.security.nae;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Digit sequences are read least significant first, e.g. the bytes "12" in base 10 give 1 + 2*10 =
 * 21.
 */
final class BaseConverter {
    private final static BigInteger RADIX_10 = BigInteger.TEN;
    private final static BigInteger RADIX_26 = BigInteger.valueOf(26);
    private final static BigInteger RADIX_62 = BigInteger.valueOf(62);

    /**
     * Convert a range of the data from the given base
     * 
     * @param input
     *            Byte contents of the data
     * @param startIndex
     *            Start position
     * @param endIndex
     *            End position
     * @param base
     *            Base of the data
     * @return Input format of data
     * @throws UnsupportedEncodingException
     *             An UnsupportedEncodingException is thrown when an unsupported
     *             encoding is used
     */
    @SuppressWarnings("all")
    PositionalValue convertBytes(byte[] input, int startIndex, int endIndex, int base) throws UnsupportedEncodingException {
        // endIndex is exclusive. An endIndex past the array pads with zero bytes, and startIndex >
        // endIndex throws IllegalArgumentException.
        byte[] data = Arrays.copyOfRange(input, startIndex, endIndex);
        if (base == RADIX_10.intValue()) {
            return fromBase10Bytes(data);
        } else if (base == RADIX_26.intValue()) {
            return fromBase26Bytes(data);
        } else if (base == RADIX_62.intValue()) {
            return fromBase62Bytes(data);
        }
        // Any base other than 10, 26 or 62 gives value 0 with power 10. No error is raised.
        return new PositionalValue(BigInteger.valueOf(0), BigInteger.TEN);
    }

    /**
     * Convert a range of digit values from the given base
     * 
     * @param input
     *            Digit values of the data
     * @param startIndex
     *            Start position
     * @param endIndex
     *            End position
     * @param base
     *            base of the data
     * @return Input format of data
     * @throws UnsupportedEncodingException
     *             An UnsupportedEncodingException is thrown when an unsupported
     *             encoding is used
     */
    @SuppressWarnings("all")
    PositionalValue convertIntRange(int[] input, int startIndex, int endIndex, int base) throws UnsupportedEncodingException {
        int[] data = Arrays.copyOfRange(input, startIndex, endIndex);
        return fromDigitValues(data, base);
    }

    /**
     * Method for conversion operation
     * 
     * @param input
     *            Array of digit values
     * @param bse
     *            Base of the data
     * @return Input format of data
     * @throws UnsupportedEncodingException
     *             An UnsupportedEncodingException is thrown when an unsupported
     *             encoding is used
     */
    PositionalValue fromDigitValues(int[] input, int bse)
            throws UnsupportedEncodingException {
        requireNonNull(input);
        BigInteger base = BigInteger.ONE;
        BigInteger result = BigInteger.ZERO;
        for (int element : input) {
            // The cast to char keeps only the low 16 bits, so digit values must lie in 0..65535.
            char el = (char) element;
            BigInteger value = toBigInteger(el);
            BigInteger multiple = multiply(base, value);
            result = result.add(multiple);
            base = multiply(base, BigInteger.valueOf(bse));
        }
        // Power is bse to the number of digits, e.g. [3,1] in base 10 gives data 13, power 100. An
        // empty array gives (0, 1).
        return new PositionalValue(result, base);
    }

    /**
     * Conversion from base 26 (lowercase letters)
     * 
     * @param input
     *            array of bytes whose values are ascii values
     * @return input format of data
     * @throws UnsupportedEncodingException
     *             An UnsupportedEncodingException is thrown when an unsupported
     *             encoding is used
     */
    PositionalValue fromBase26Bytes(byte[] input)
            throws UnsupportedEncodingException {
        requireNonNull(input);
        BigInteger base = BigInteger.ONE;
        BigInteger result = BigInteger.ZERO;
        for (byte element : input) {
            char el = (char) element;
            // 'a' or 'A' gives 0 and 'z' gives 25. '0'..'9' give -10..-1 unchecked. Other
            // characters throw NumberFormatException.
            int character = alphanumericValue(el);
            BigInteger value = toBigInteger(character);
            BigInteger multiple = multiply(base, value);
            result = result.add(multiple);
            base = multiply(base, RADIX_26);
        }
        return new PositionalValue(result, base);
    }

    /**
     * Conversion from base 62
     * 
     * @param input
     *            Byte contents of the data
     * @return Input format of data
     * @throws UnsupportedEncodingException
     *             An UnsupportedEncodingException is thrown when an unsupported
     *             encoding is used
     */
    PositionalValue fromBase62Bytes(byte[] input)
            throws UnsupportedEncodingException {
        requireNonNull(input);
        BigInteger base = BigInteger.ONE;
        BigInteger result = BigInteger.ZERO;
        for (byte element : input) {
            char el = (char) element;
            // Unlike base 26, no character is rejected here. Ones outside 0-9, A-Z and a-z map to
            // c - 61, e.g. '-' becomes -16.
            int character = charToDigit(el);
            BigInteger value = toBigInteger(character);
            BigInteger multiple = multiply(base, value);
            result = result.add(multiple);
            base = multiply(base, RADIX_62);
        }
        return new PositionalValue(result, base);
    }

    /**
     * Conversion from base 10
     * 
     * @param input
     *            Byte contents of the data
     * @return Input format of data
     * @throws UnsupportedEncodingException
     *             An UnsupportedEncodingException is thrown when an unsupported
     *             encoding is used
     */
    PositionalValue fromBase10Bytes(byte[] input)
            throws UnsupportedEncodingException {
        requireNonNull(input);
        // Bytes are decoded as UTF-8, so one multi-byte character becomes one char and the digit
        // count can be below the byte count.
        return fromBase10String(new String(input, "UTF-8"));
    }

    /**
     * Converts a letter to its position in the alphabet (a = 0)
     * 
     * @param c
     *            Any letter
     * @return Position of the letter
     */
    int alphanumericValue(char c) {
        // Radix 36 reads 'a' as 10, so 'c' gives 12 - 10 = 2.
        return Integer.valueOf("" + c, Character.MAX_RADIX) - 10;
    }

    /**
     * Convert characters to digits
     * 
     * @param c
     *            Character in the data to be encrypted
     * @return Characters in the data to be encrypted as digits
     */
    int charToDigit(char c) {
    	int value=0;
		if (c >= '0' && c <= '9') {
			// Gives 0-9 for digits, 10-35 for 'A'-'Z' (65 - 55) and 36-61 for 'a'-'z' (97 - 61).
			value = c - 48;
		} else if (c >= 'A' && c <= 'Z') {
			value = c - 55;
		} else {
			value = c - 61;
		}

		return value;
	}

    /**
     * Convert the data in string from base 10
     * 
     * @param input
     *            Data to be encrypted
     * @return Data in base 10
     */
    private PositionalValue fromBase10String(String input) {
        validateInput(input);
        BigInteger base = BigInteger.ONE;
        BigInteger result = BigInteger.ZERO;
        for (int i = 0; i < input.length(); i++) {
            // Character.digit also accepts non-ASCII Unicode decimal digits. Spaces and other
            // non-digits return -1 and are rejected below.
            int character = Character.digit(input.charAt(i), 10);
            requireNonNegative(character, "Invalid data chunk");
            BigInteger value = toBigInteger(character);
            BigInteger multiple = multiply(base, value);
            result = result.add(multiple);
            base = multiply(base, RADIX_10);
        }
        return new PositionalValue(result, base);
    }

    /**
     * Check if Input is valid
     * @param input
     *            Blank set of values
     */
    private void validateInput(String input) {
        requireNonNull(input);
        requireNonEmpty(input);
    }

    /**
     * Check for Null values
     * @param t
     *            Generic Object
     */
    private <T> void requireNonNull(T t) {
    	if(t == null) {
    		throw new IllegalArgumentException("Null value not allowed");
    	}
    }

    /**
     * Check for empty values
     * @param input
     *            Blank set of values
     */
    private void requireNonEmpty(String input) {
    	 // Whitespace-only input is rejected here. Embedded whitespace instead fails the per-digit
    	 // check.
    	 if(input.trim().length() == 0) {
    		throw new IllegalArgumentException("Invalid input");
    	}
    }

    /**
     * Check for negative values
     * @param ch
     *            unit of data in encryption request
     */
    private void requireNonNegative(int ch, String errorMsg) {
    	if(ch < 0) {
    		// NumberFormatException is a subclass of IllegalArgumentException, so callers catching
    		// the latter also get this.
    		throw new NumberFormatException(errorMsg);
    	}
    }

    /**
     * Convert data to big integer
     * 
     * @param index
     *            Index of any character in the data to be encrypted
     * @return Character present in the index as a big integer
     */
    private BigInteger toBigInteger(int index) {
        return BigInteger.valueOf(index);
    }

    /**
     * Multiply base and value
     * 
     * @param base
     *            Value depending on the base that needs to be present with the
     *            result base and data stored in result
     * @param value
     *            Index value
     * @return The product of the base and value
     */
    private BigInteger multiply(BigInteger base, BigInteger value) {
        return base.multiply(value);
    }

    /**
     * Class to store the encrypted/decrypted data and the power at which data
     * should be multiplied
     */
    static final class PositionalValue {
        private final BigInteger data;
        private final BigInteger power;

        PositionalValue(BigInteger data, BigInteger power) {
            this.data = data;
            this.power = power;
        }

        BigInteger getData() {
            return data;
        }

        BigInteger getPower() {
            return power;
        }

        /**
         * Convert the value to string
         * 
         * @return String format of the value
         */
        @Override
        public String toString() {
            // data is shown in hexadecimal, power in decimal.
            return "Data [data=" + data.toString(16) + ", power=" + power + "]";
        }
    }

    /**
     * Convert a digit into a character
     * 
     * @param element
     *            Digit value, or the character value in the unicode form
     * @param cardinality
     *            Base of the data
     * @return Unicode character
     */
    @SuppressWarnings("deprecation")
    char digitToChar(int element, int cardinality, boolean isUnicode) {
        if (isUnicode) {
            return (char) element;
        } else if (cardinality == RADIX_10.intValue()) {
            return Character.forDigit(element, RADIX_10.intValue());
        } else if (cardinality == RADIX_26.intValue()) {
            // Inverse of alphanumericValue: 0 gives 'a', 25 gives 'z'.
            return Character.forDigit((element + 10), Character.MAX_RADIX);
        } else if (cardinality == RADIX_62.intValue()) {
            if (element >= 36) {
                String str = "" + Character.forDigit(element - 26,
                        Character.MAX_RADIX);
                return str.toLowerCase().charAt(0);
            }

            char c = Character.forDigit(element, Character.MAX_RADIX);
            if (element >= 10) {
                return (("" + c).toUpperCase()).charAt(0);
            }

            return c;
        }
        // For any other cardinality the value is returned as a raw char code.
        return (char) element;
    }

	/**
	 * Method to provide common extractSeparators for base 10, 26, 62.
	 * 
	 * @param input
	 *            Input data
	 * @param outTokenList
	 *            Separators that are extracted are added to the input tokens
	 * @param cardinality
	 *            Cardinality of the base operation
	 * @return Data without separators
	 */
	static String extractSeparators(String input,
			List<CharacterPosition> outTokenList, int cardinality) {

		String reg = null;
		switch (cardinality) {
		case 10:
			// In Java regex \D excludes only ASCII 0-9. For base 26 uppercase letters count as
			// separators.
			reg = "\\D+";
			break;
		case 26:
			reg = "[^a-z]+";
			break;
		case 62:
			reg = "[^a-z0-9A-Z]+";
			break;
		default:
			throw new NAEException("Invalid cardinality");
		}

		Pattern pattern = Pattern.compile(reg);
		Matcher matcher = pattern.matcher(input);

		while (matcher.find()) {
			// Each maximal run of separators is one token, positioned in the original input.
			// "12-34" gives token (2, 3, "-") and returns "1234".
			outTokenList.add(new CharacterPosition(matcher.start(), matcher
					.end(), matcher.group()));
		}

		return input.replaceAll(reg, "");
	}

    /**
     * Method for restoring separators
     * 
     * @param input
     *            decrypted input
     * @param tokens
     *            Separators in the input that will be restored
     * @return input data with separators
     */
    static String restoreSeparators(String input, List<CharacterPosition> tokens) {
        if (tokens == null || tokens.isEmpty()) {
            return input;
        }

        int index = 0;
        CharacterPosition token = tokens.get(index);
        StringBuilder buffer = new StringBuilder();

        char[] array = input.toCharArray();
        for (char b : array) {
            // Tokens must be in ascending start order. A token is inserted once the rebuilt text
            // reaches its start, e.g. "1234" with (2, 3, "-") gives "12-34".
            while (token != null && (buffer.length() == token.startPos)) {
                buffer.append(token.specGroup);
                index++;

                // After the last token, index passes the end but token stays the last one. The
                // loop still stops because the buffer is now longer than its start.
                if (index < tokens.size()) {
                    token = tokens.get(index);
                }
            }
            buffer.append(b);
        }

        // Inserts separators that start right after the last data character, i.e. trailing ones.
        appendRemainingTokens(buffer, index, tokens, token);
        return buffer.toString();
    }

    private static void appendRemainingTokens(StringBuilder buffer, int index,
            List<CharacterPosition> tokens, CharacterPosition token) {
        while (token != null && buffer.length() == token.startPos) {
            buffer.append(token.specGroup);
            index++;

            if (index < tokens.size()) {
                token = tokens.get(index);
            }
        }

    }

    static List<Integer> mapCharacters(String input, List<CharacterPosition> tokens, Map<Character, Integer> supportedCharacters) {
	    List<Integer> buffer = new ArrayList<Integer>();
	    int i = 0;
	    for(char currentChar : input.toCharArray()) {
	        Integer value = supportedCharacters.get(currentChar);
	        if(value == null){
	            // Each unmapped character becomes its own one-char token at its original index,
	            // the form restoreSeparators expects.
	            tokens.add(new CharacterPosition(i,i+1, input.substring(i,i+1)));
	        } else {
	            buffer.add(value);
	        }
	        i++;
	    }
	    return buffer;
	}

}
