package com.dalberex.security.nae;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.lang3.StringUtils;

/**
 * Utility methods for FPEEncrypt and FPEDecrypt classes.
 *
 */
 class SpecialCharUtil {
	/**
	 * Replaces tokens list of tokens for given indices.
	 * @param inputBytes input byte data
	 * @param byteOffset offset of the input data
	 * @param byteLength length of the input data
	 * @param tokensList List of tokens. Token list is the list of elements to be replaced with given index.
	 * @param index Index of tokens.
	 * @return result as a byte array
	 * @throws UnsupportedEncodingException
	 */
	static byte[] encodeWithTokens(byte[] inputBytes, int byteOffset, int byteLength,List<CharacterPosition> tokensList,int index)
			throws UnsupportedEncodingException {
		byte[] outputByteArray = BaseConverter.extractSeparators(new String(inputBytes, byteOffset, byteLength, "UTF-8"), tokensList, index).getBytes("UTF-8");
		return outputByteArray;
	}

	/**
	 * Removes prefix and suffix formatting characters
	 * @param formmattedInput is prefix and suffix formatting - format preserved input data
	 * @param cardinality (index) of input data.
	 * @param fpeFormat FPE specification for the input data
	 * @return result data with formatting stripped
	 */
	static byte[] stripFormatting(byte[] formmattedInput, int cardinality,FPEFormat fpeFormat) {
		int keepleft = fpeFormat.getNumberOfElementsFromStart();
		int keepright = fpeFormat.getNumberOfElementsBeforeEnd();
		
		// Range is byte-based. Example: 10 bytes with keepleft 2 and keepright 3 give bytes 2 to
		// 6, five bytes. If keepleft exceeds length minus keepright, copyOfRange throws.
		return Arrays.copyOfRange(formmattedInput, keepleft, formmattedInput.length - keepright);
	}            
	/**
	 * Checks that the input is long enough and its middle part does not exceed the maximum length.
	 * @param inputLen input data length
	 * @param inputLen2 number of leading characters kept unchanged
	 * @param keepright number of trailing characters kept unchanged
	 * @param maximumLength maximum number of data elements for indices
	 */
	private static void validateLengths(int inputLen, int inputLen2, int keepright,
			int maximumLength) {
		checkInputLength(inputLen, inputLen2, keepright);
		checkDataLength(inputLen, inputLen2, keepright, maximumLength);		
	}

	/**
	 * Requires at least two characters besides the leading and trailing kept characters.
	 */
	private static void checkInputLength(int inputLen, int inputLen2, int keepright) {
		// Example: keepleft 2 and keepright 3 need an input of at least 7.
		if (inputLen < inputLen2 + keepright + 2){
			throw new NAEException("Input length is not sufficient.");
		}
	}

	/**
	 * Requires the middle part to be no longer than maximumLength.
	 */
	private static void checkDataLength(int inputLen, int inputLen2, int keepright,
			int maximumLength) {
		// The middle length is inputLen minus both kept counts.
		if (inputLen - inputLen2 - keepright > maximumLength){
			throw new NAEException("Effective data length without special characters should be upto " + maximumLength);
		}
	}
	
	/**
	 * Restores formatting on the encrypted results
	 * @param tokensList List of tokens to be restored.
	 * @param formattedInput input data with formatting
	 * @param output output data to be combined with formatting
	 * @param fpeFormat FPE format specification to restore formatting of data
	 * @return final result with restored formatting
	 * @throws UnsupportedEncodingException
	 */
	static byte[] restoreFormatting(List<CharacterPosition> tokensList, byte[] formattedInput, byte[] output,FPEFormat fpeFormat) throws UnsupportedEncodingException {
		// Prefix and suffix are merged back on bytes first. Separators are then restored on the
		// UTF-8 string of the full result.
		byte[] formattedOutput = mergeFormatting(formattedInput, formattedInput.length, output, fpeFormat);
		return decodeTokens(tokensList, formattedOutput);
	}

	/**
	 * Combines the encrypted result with formatting
	 * @param formattedInput formatted input data
	 * @param inputLength length of the input data 
	 * @param output output data
	 * @param fpeFormat FPE format specification
	 * @return result data with formatting restored
	 */
	private static byte[] mergeFormatting(byte[] formattedInput,int inputLength, byte[] output,FPEFormat fpeFormat) {
		int keepleft = fpeFormat.getNumberOfElementsFromStart();
		int keepright = fpeFormat.getNumberOfElementsBeforeEnd();
		// Requires output.length to equal inputLength minus keepleft minus keepright. Example:
		// input 10 with kept 2 and 3 needs a 5-byte output. A longer output makes arraycopy throw.
		byte[] result = new byte[inputLength];
		// copy beginning part
		System.arraycopy(formattedInput, 0, result, 0, keepleft);
		// copy encrypted part
		System.arraycopy(output, 0, result, keepleft, output.length);
		// copy ending part
		System.arraycopy(formattedInput, keepleft + output.length, result,keepleft + output.length, keepright);
		return result;
	}

	/**
	 * Decodes list of tokens to their actual characters.
	 * @param tokensList List of tokens
	 * @param result data with tokens
	 * @return decoded data
	 * @throws UnsupportedEncodingException
	 */
	private static byte[] decodeTokens(List<CharacterPosition> tokensList,
			byte[] result) throws UnsupportedEncodingException {
		return BaseConverter.restoreSeparators(new String(result, "UTF-8"), tokensList).getBytes("UTF-8");
	}

	/**
	 * Maps input characters to their respective index values.
	 * @param inputBytes input data as a byte array
	 * @param byteOffset offset of the input data 
	 * @param byteLength length of the input data
	 * @param tokensList Token list
	 * @param specialCharactersMap map of supported characters to their index values
	 * @return List of indices for the input data
	 * @throws UnsupportedEncodingException
	 */
	static List<Integer> mapToIndices(byte[] inputBytes, int byteOffset,
			int byteLength, List<CharacterPosition> tokensList,
			Map<Character, Integer> specialCharactersMap)
			throws UnsupportedEncodingException {
		return  BaseConverter.mapCharacters(new String(inputBytes, byteOffset, byteLength, "UTF-8"), tokensList, specialCharactersMap);
	}
	
	/**
	 * Keeps only the characters of the initial value that are in the provided charset
	 * @param initialValue is the original value
	 * @param charset characters to keep
	 * @return filtered value
	 */
	public static String filterCharset(String initialValue,
			BidiMap<Character, Integer> charset) {
		// Null or empty input is returned unchanged. Kept characters stay in order. Example: with
		// a digit charset, "12-34" becomes "1234".
		if(StringUtils.isEmpty(initialValue)) return initialValue;
		char[] ibuf = new char[initialValue.length()];
		int count = 0;
		for (int i = 0; i < initialValue.length(); i++) {
			if (charset.get(initialValue.charAt(i)) != null) {
				ibuf[count] = initialValue.charAt(i);
				count++;
			}
		}
		String output =  new String(ibuf, 0, count);
		return output;
	}
	
	/**
	 * Replaces encrypted result with ignored characters at their initial positions.
	 * 
	 * @param initialValue is the original value
	 * @param updatedValue is the encrypted result
	 * @param charSet characters that are replaced by the encrypted result
	 * @return encrypted result with ignored characters at their initial position
	 */
	public static String replaceCharset(String initialValue,
			String updatedValue, BidiMap<Character, Integer> charSet) {
		// If either value is null or empty, initialValue is returned unchanged. Characters outside
		// the charset stay in place; the others are taken in order from updatedValue.
		if(StringUtils.isEmpty(initialValue)||StringUtils.isEmpty(updatedValue))return initialValue;
			char[] modifiedInput = new char[initialValue.length()];
			int count = 0;
			for (int i = 0; i < initialValue.length(); i++) {
				// Example: "12-34" with "5678" gives "56-78". updatedValue needs at least as many
				// characters as there are charset matches, or charAt throws.
				if (charSet.get(initialValue.charAt(i)) == null) {
					modifiedInput[i] = initialValue.charAt(i);
				} else {
					modifiedInput[i] = updatedValue.charAt(count);
					count++;
				}
			}
			String output =  new String(modifiedInput, 0, initialValue.length());
			return output;
	}
	
	/**
	 * Extracts the middle part of the input data by excluding prefix and suffix ignored characters.
	 * @param initialValue input data
	 * @param fpeFormat FPE format specification
	 * @return middle part of the input data
	 */
	public static String extractMiddle(String initialValue, FPEFormat fpeFormat) {
		// Null, empty, null-format and NONE inputs pass through unchanged.
		if(initialValue == null || initialValue.length() <= 0) return initialValue;
		
		if(fpeFormat == null || fpeFormat == FPEFormat.NONE) return initialValue;
			
		int keepleft = fpeFormat.getNumberOfElementsFromStart();
		int keepright = fpeFormat.getNumberOfElementsBeforeEnd();
		int len = initialValue.length();

		// The middle part is capped at 128000 characters and must be at least 2.
		validateLengths(len, keepleft, keepright, 128000); 

		// Example: "AB123456XY" with 2 kept on each side gives "123456".
		return initialValue.substring(keepleft, len-keepright);
	}
	
	/**
	 * Adds the ignored characters (with their positions in original data) to the encrypted result at their 
	 * initial positions.
	 * @param initialValue input data as the ignored characters are provided.
	 * @param updatedValue encrypted result
	 * @param fpeFormat FPE format specification
	 * @return encrypted result with ignored characters at their initial position
	 */
	 public static String applyFormat(String initialValue, String updatedValue, FPEFormat fpeFormat) {
		// Without input or formatting, the encrypted value is returned as it is.
		if(initialValue == null || initialValue.length() <= 0) return updatedValue;
			
		if(fpeFormat == null || fpeFormat == FPEFormat.NONE) return updatedValue;
			
		int keepleft = fpeFormat.getNumberOfElementsFromStart();
		int keepright = fpeFormat.getNumberOfElementsBeforeEnd();
		int len = initialValue.length();
			
		// If the kept characters cover the whole input, return the output as it is
		if (keepleft + keepright >= len) return updatedValue; 
			
		// Example: "AB123456XY", kept 2 and 2, with "987654" gives "AB987654XY".
		return initialValue.substring(0, keepleft) + updatedValue + initialValue.substring(initialValue.length() - keepright);
	}
}
