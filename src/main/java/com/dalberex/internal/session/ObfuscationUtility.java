/*
 * Builds an AES key at class load and uses it to turn strings into hex ciphertext and back. The
 * static block rearranges a 32-character array by a fixed swap order and then XORs every character
 * with a fixed character. createKey turns the result into the key bytes. encryptToHex and
 * decryptHex use AES/CBC/PKCS5Padding with the same fixed 16-byte IV, so each undoes the other.
 */
package com.dalberex.internal.session;

import com.dalberex.security.nae.NAEException;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

public class ObfuscationUtility {

	
	private static char[] alphabet = "PLACEHOLDER_KEY_MATERIAL_32CHARS".toCharArray();
	private static int swapTemp = 0;
	private static char xorKey = 'E';
	private static int[] permutation = new int[]{14, 0, 11, 3, 8, 21, 12, 30, 18, 17, 4, 9, 19, 29, 28, 2, 1, 16, 27, 10, 31, 6, 15, 20, 25, 23, 13, 26, 24, 7, 5, 22};
	
	static{
		//shuffle
		for (int i = 0; i < 32; i++) {
			// Swaps position i with position permutation[i] for i from 0 to 31 in order. Later
			// swaps act on the output of earlier ones, so the order of the table matters.
			swapTemp = alphabet[permutation[i]];
			alphabet[permutation[i]] = alphabet[i];
			alphabet[i] = (char)swapTemp;
		}
		//mask
		for (int i = 0; i < 32; i++) {
			alphabet[i] = (char)((int)alphabet[i] ^ xorKey);
		}
	}

	
	
	private static Key createKey() throws Exception{
		// The key length is the UTF-8 byte length of the masked characters, and AES accepts only
		// 16, 24 or 32 bytes.
		byte[] arr = new String(alphabet).getBytes("UTF-8");
		Key key = new SecretKeySpec(arr, "AES");
		return key;   
	}
	
	/**
	 * Any failure, from bad hex to a padding error on a wrong key, becomes an NAEException whose
	 * cause is not kept.
	 */
	static String decryptHex(String input){
		String result = null;
			Key key = null;
			try{
		    	key = createKey();
	    		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
	    		byte[] ivB = new byte[16];
	    		IvParameterSpec ivSpec = new IvParameterSpec(ivB);
	    		cipher.init(Cipher.DECRYPT_MODE, key,ivSpec);
	        	byte[] decordedValue = DatatypeConverter.parseHexBinary(new String(input));
	        	byte[] decValue = cipher.doFinal(decordedValue);
	        	result = new String(decValue, "UTF-8");
		    	
	       }catch(Exception e){
	    	   throw new NAEException("Bad HEX input given for Obfuscation");
	       }
	       return result;
	   }
	
	/**
	 * Output is uppercase hex, which parseHexBinary in decryptHex reads back.
	 */
	static String encryptToHex(String data) throws Exception{
		Key key = createKey();
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		byte[] ivB = new byte[16]; 
		IvParameterSpec ivSpec = new IvParameterSpec(ivB);
		cipher.init(Cipher.ENCRYPT_MODE, key,ivSpec);
		byte[] encVal = cipher.doFinal(data.getBytes());
		String encryptedValue =  DatatypeConverter.printHexBinary(encVal);
		return encryptedValue;	
	}
	
	
}
