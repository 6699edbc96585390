/*
 * Reads the 3-byte header of incoming ciphertext to detect that its key version differs from the
 * version the context was initialized with. When it does, the key's version is updated and the
 * context state's doInit is run again. checkHeaderDifference makes the decision and changes the
 * key, and process only triggers the reinit.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.ilc.DalberexLogger;

import java.math.BigInteger;
import java.security.InvalidParameterException;

/**
 * When a key version is changed in the intermediate the cipher needs to reinit.
 * This listener handles that part.
 */
public class CipherValidateVersionInitListener implements CipherEventListener{

	byte[] input;
	int inputOffset;
	int inputLen;
	private CipherContext context;
	
	private final static DalberexLogger logger = new DalberexLogger("dalberex.security.nae.CipherValidateVersionInitListener");
	
	public CipherValidateVersionInitListener(int inputLen, byte[] input, int inputOffset, CipherContext context) {
		this.input = input;
		this.inputOffset = inputOffset;
		this.inputLen = inputLen;
		this.context = context;
	}
	
	@Override
	public void process() throws NAEException{
		if (checkHeaderDifference(inputLen, input, inputOffset, context)) {
			context.getState().doInit(context);
		}
	}

	public boolean checkHeaderDifference(int inputLen, byte[] input, int inputOffset, CipherContext context){
		int v = -1;
		byte[] subInput = null;
		String name = context.get_key().getName();
		int thisKeyVersion = -1;
		try {
			// If the version cannot be read, the error is only logged and thisKeyVersion stays -1.
			// A header is then still parsed, and any positive header version counts as different.
			thisKeyVersion = context.get_key().getKeyVersion();
		} catch (NAEException e) {
			logger.error("engineDoFinal", "DECRYPT MODE: Error in getting KeyVersion: " + e.getMessage());
		} catch (InvalidParameterException e) {
			logger.error("engineDoFinal", "DECRYPT MODE: Error in getting KeyVersion: " + e.getMessage());
		}

		// An unnamed key with version 0 is skipped. A named key with version 0 gets a buffer, but
		// v stays -1, so the method returns false.
		if (!((name == null) && (thisKeyVersion == 0))) {

			if (thisKeyVersion == 0) {
				subInput = new byte[inputLen];
			} else {
				int size = inputLen - 3;
				// Input of 3 bytes or fewer is not parsed, so v stays -1.
				if(size > 0 ){
					subInput = new byte[size];
					v = parseHeader(input, inputOffset, inputLen, subInput);
				}
			}

			if ((v > 0) && (v != thisKeyVersion)) {
				context.get_key().setKeyVersion(v);
				context.get_key().maKey = v;
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Parses the 3-byte header to get the key version and copies the bytes
	 * after the header to outInput. Returns -1 if there is no header.
	 */
	int parseHeader(byte[] input, int inputOffset, int inputLen, byte[] outInput) {
		// A first byte other than 0x10 means there is no header.
		if (input[inputOffset] != (byte) 0x10) {
			return -1;
		}
		byte[] versionString = new byte[2];
		versionString[0] = input[inputOffset + 1];
		versionString[1] = input[inputOffset + 2];
		// The two version bytes are read as a signed big-endian number and shifted right 4 bits:
		// 0x00 0x20 gives 32, then 2. A set top bit yields a negative version, which the v > 0
		// check rejects.
		BigInteger bigVersion = new BigInteger(versionString);
		int keyVersion = bigVersion.intValue();
		keyVersion = keyVersion >> 4;

		System.arraycopy(input, inputOffset + 3, outInput, 0, inputLen - 3);
		return keyVersion;
	}
	

}
