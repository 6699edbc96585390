package com.dalberex.security.nae;

import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.ilc.DalberexUtils;

import java.math.BigInteger;
import java.security.InvalidParameterException;

public class CipherValidateVersionInitListener implements CipherEventListener{
	byte[] input;

	int inputOffset;

	int inputLength;
	
	private CipherContext context;
	private static final DalberexLogger logger = new DalberexLogger("dalberex.security.nae.CipherValidateVersionInitListener");
	
	public CipherValidateVersionInitListener( int inputLength,
			byte[] input, int inputOffset, CipherContext context) {
		this.input = input;
		this.inputOffset = inputOffset;
		this.inputLength = inputLength;
		this.context = context;
	}
	
	
	@Override
	public void process() throws NAEException {
		
			// State init is re-run only when the ciphertext's key version differs from the one the
			// cipher was set up with.
			if(checkHeaderDifference())
			this.context.getState().doInit(context);
		
		
	}
	
	
	
	/**
	 * Check if there is a difference between the version held in the initialized NAEKey object and the version held in the ciphertext's header
	 * @return true if difference is detected; the key is then set to the header's version
	 */
	public boolean checkHeaderDifference() {
		String name = context.get_key().getName();
		// -1 stands for a version that could not be read; against it any positive key version
		// counts as a difference.
		int thisKeyVersion = -1;
		try {
			if (DalberexUtils.isCachingEnabled() && context.getImmutableNaeKey() != null)
				thisKeyVersion = context.getImmutableNaeKey().getCurrentVersion();
			else
				thisKeyVersion = context.get_key().getKeyVersion();
		} catch (NAEException ex) {
			logger.error("engineDoFinal", "DECRYPT MODE: Error in getting KeyVersion: " + ex.getMessage());
		} catch (InvalidParameterException ex) {
			logger.error("engineDoFinal", "DECRYPT MODE: Error in getting KeyVersion: " + ex.getMessage());
		}

		if (name != null || thisKeyVersion != 0) {
			// The version comes from the ciphertext's 3-byte header (0x10, then the version << 4).
			int version = (inputLength > 3 && input[inputOffset] == (byte) 0x10)
					? new BigInteger(new byte[] { input[inputOffset + 1], input[inputOffset + 2] }).intValue() >> 4 : -1;
			// A header version of 0 or below never counts as a difference.
			if (version > 0 && version != thisKeyVersion) {
				context.get_key().setKeyVersion(version);
				return true;
			}
		}


		return false;
	}
}
