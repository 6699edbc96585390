package com.dalberex.security.nae;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

/**
 * Helpers for format-preserving encryption: strip format tokens, cut out the part to encrypt,
 * check it, then merge the result back and restore the tokens.
 */
class FPEHelper {

	static byte[] encodeTokens(byte[] input, int inputOffset,
			int inputLen, List<FormatToken> tokens) throws UnsupportedEncodingException {
		
		// The input range is decoded as UTF-8 before tokens are removed.
		String inputData = new String(input, inputOffset, inputLen, "UTF-8");
		
		inputData = FPETokenizer.removeTokens(inputData, tokens);
		
		return inputData.getBytes("UTF-8");
	}	
	
	/**
	 * Returns the pattern of characters allowed for the given cardinality
	 * (digits for 10, lower-case letters for 26, digits and letters for 62,
	 * each together with the special characters), or null for any other cardinality.
	 * @param card the cardinality for which the pattern is desired.
	 * @return the pattern
	 */
	private static String cardinalityPattern(int card) {
		// Each pattern also accepts the listed punctuation and whitespace, and the trailing +
		// requires at least one character.
		String pattern = null;
		
		switch(card) {
			case 10:
				pattern = "[0-9!#$%&\\'\\(\\)\"*+-\\./,:<=?>@\\[\\]\\\\^_`\\{\\}\\|\\~\\s;]+"; 
				break;

			case 26:
				pattern = "[a-z!#$%&\\'\\(\\)\"*+-\\./,:<=?>@\\[\\]\\\\^_`\\{\\}\\|\\~\\s;]+"; 
				break;
				
			case 62:
				pattern = "[0-9a-zA-Z!#$%&\\'\\(\\)\"*+-\\./,:<=?>@\\[\\]\\\\^_`\\{\\}\\|\\~\\s;]+"; 
				break;
		}
		
		return pattern;
		
	}	

	/**
	 * Returns the allowed length (maximum) of the data without special characters:<br>
	 * 32 for cardinality 62, <br>
	 * 40 for cardinality 26, <br>
	 * 56 for cardinality 10 and -1 otherwise.
	 * @param card the cardinality for which the max length is desired.
	 * @return the maximum length
	 */
	private static int getMaximumLength(int card) {
		
		int maxLength = -1;
		
		switch(card) {
			case 10:
				maxLength = 56;
				break;
			case 26:
				maxLength = 40;
				break;
			case 62:
				maxLength = 32;
				break;
		}
		
		return maxLength;
	}

	/**
	 * Extracts the data from a given chunk of input
	 * 
	 * @param formmattedInput the source data chunk
	 * @param cardinality the cardinality of the data chunk
	 * @param fpeFormat the format specifier that specifies the number 
	 *                  of initial and trailing elements left out of the returned byte array
	 * @return the extracted portion of data.
	 */
	static byte[] extractData(byte[] formmattedInput, int cardinality, FPEFormat fpeFormat) {
		
		int start = fpeFormat.getNumberOfElementsFromStart();
		int end = fpeFormat.getNumberOfElementsBeforeEnd();

		int maximumLength = getMaximumLength(cardinality);
		
		// Lengths are validated only for formats other than NONE.
		if(fpeFormat != FPEFormat.NONE) {
			validateLengths(formmattedInput.length, start, end, maximumLength);
		}
	
		// Keeps the bytes between the first start and the last end. For example, length 16 with
		// start 6 and end 4 gives bytes 6..11, which is 6 bytes.
		return Arrays.copyOfRange(formmattedInput, start, formmattedInput.length - end);  
	}

	/**
	 * Validate for minimum and maximum length
	 * @param inputLen the length of the data for validation
	 * @param start the number of elements left out at the start
	 * @param end the number of elements left out at the end
	 * @param maximumLength the maximum allowed length for effective encryption
	 */
	private static void validateLengths(int inputLen, int start, int end, int maximumLength) {
		
		checkMinLength(inputLen, start, end);
		
		checkMaxLength(inputLen, start, end, maximumLength);
		
	}

	/**
	 * Check minimum length and throw exception
	 * @param inputLen the length of the data for validation
	 * @param start the number of elements left out at the start
	 * @param end the number of elements left out at the end
	 */
	private static void checkMinLength(int inputLen, int start, int end) {
		// At least 2 bytes must remain after the left-out elements. With start 6 and end 4, input
		// must be at least 12 bytes.
		if(inputLen < start + end + 2) {
			throw new NAEException("Input length is not sufficient.");
		}
		
	}

	/**
	 * Check maximum length and throw exception
	 * @param inputLen the length of the data for validation
	 * @param start the number of elements left out at the start
	 * @param end the number of elements left out at the end
	 * @param maximumLength the maximum allowed length for effective encryption
	 */
	private static void checkMaxLength(int inputLen, int start, int end,
			int maximumLength) {
		
		// For example, cardinality 10 allows 56 bytes, so 6 + 60 + 4 = 70 input bytes fails.
		if(inputLen - start - end > maximumLength) {
			throw new NAEException("Effective data length without special characters should be upto " 
					+ maximumLength);
		}
		
	}

	/**
	 * Restores a "merged" byte array of the encryption output and the unencrypted preprocessed data.
	 * The tokens that were stripped out during the encryption process are restored. 
	 */
	static byte[] decodeTokens(List<FormatToken> tokens,
			byte[] formattedInput, byte[] encryptedResult, FPEFormat fpeFormat) 
					throws UnsupportedEncodingException {
		
		byte[] data = mergeFormatted(formattedInput, formattedInput.length, encryptedResult, fpeFormat);
				
		return restoreTokens(tokens, data);
	}

	/**
	 * Combines the unaltered portions of the plaintext and the encrypted ciphertext
	 */
	private static byte[] mergeFormatted(byte[] input, int inputLen, byte[] output, FPEFormat fpeFormat) {

		int start = fpeFormat.getNumberOfElementsFromStart();
		int end = fpeFormat.getNumberOfElementsBeforeEnd();
	
		// The merged array has the full input length, so encryptedResult must be exactly inputLen
		// - start - end bytes long.
		byte[] data = new byte[inputLen];
		
		System.arraycopy(input, 0, data, 0, start);
		
		System.arraycopy(output, 0, data, start, output.length);
		
		// The trailing end bytes start right after the encrypted part. For input 16, start 6 and
		// output 6, bytes 12..15 are copied.
		System.arraycopy(input, start+output.length, data, start+output.length, end);
		
		return data;
	}
	
	private static byte[] restoreTokens(List<FormatToken> tokens, byte[] data) throws UnsupportedEncodingException {
		
		String tmp = FPETokenizer.restoreTokens(new String(data, "UTF-8"), tokens);
		
		// Encoded back as UTF-8, matching the decoding just before it.
		return tmp.getBytes("UTF-8");
	}
	
	static void validateChunk(byte[] formattedInput, 
			int cardinality) throws UnsupportedEncodingException { 
		
		String inputStr = new String(formattedInput, "UTF-8");
		
		FPETokenizer.validatePattern(inputStr, cardinalityPattern(cardinality), "Invalid data chunk");
	}
}
