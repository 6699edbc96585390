/*
 * Runs AES in GCM mode and accepts only a KMIPGCMSpec. Each init overload checks the spec's IV
 * length, tag length and IV bytes before calling the base init, so a rejected spec leaves earlier
 * state in place. It then builds GCM parameters carrying both lengths and installs them with
 * setParam. doFinal later sends the spec's IV bytes through getIV.
 */
package com.dalberex.internal.kmip.api.crypto;

import com.dalberex.internal.kmip.api.BlockCipher;
import com.dalberex.internal.kmip.api.BlockCipherModes;
import com.dalberex.internal.kmip.api.CryptographicParameters;
import com.dalberex.internal.kmip.api.IVLength;
import com.dalberex.internal.kmip.api.TagLength;
import com.dalberex.security.nae.KMIPSession;
import com.dalberex.security.nae.NAEException;

public class KMIPCipherForGCM extends AbstractKMIPCipherSpi {
	
	CryptographicParameters gcmParameters;
	
	@Override
	public void init(int opmode, String keyName, KMIPParameterSpec spec, KMIPSession session) {
		// A null spec, including the one KMIPCipher passes from its spec-less init, ends in the
		// GCM spec error below.
		if(spec != null && spec instanceof KMIPGCMSpec ) {
			KMIPGCMSpec gcmSpec = (KMIPGCMSpec) spec;
			if(gcmSpec.getIvLength() <= 0){
				throw new NAEException("IV length is required");
			}
			if(gcmSpec.getTagLength() <= 0){
				throw new NAEException("Tag length is required");
			}
			if(gcmSpec.getIvBytes() == null) {
				throw new NAEException("IV bytes are required");
			}
			super.init(opmode, keyName, spec, session);
			// For a spec built from a 12-byte IV with tag length 16, this gives IVLength 96 and
			// TagLength 16.
			gcmParameters = new CryptographicParameters(new BlockCipher(BlockCipherModes.BlockCipherMode.GCM), null, null, null);
			gcmParameters.setIvLength(new IVLength(gcmSpec.getIvLength()));
			gcmParameters.setTagLength(new TagLength(gcmSpec.getTagLength()));
			setParam(gcmParameters);
		
		}else {
			throw new NAEException("GCM spec is required");
		}
	}
	
	@Override
	public void init(int opmode, KMIPParameterSpec spec, KMIPSession session, String uid){
		if(spec != null && spec instanceof KMIPGCMSpec ) {
			KMIPGCMSpec gcmSpec = (KMIPGCMSpec) spec;
			if(gcmSpec.getIvLength() <= 0){
				throw new NAEException("IV length is required");
			}
			if(gcmSpec.getTagLength() <= 0){
				throw new NAEException("Tag length is required");
			}
			if(gcmSpec.getIvBytes() == null) {
				throw new NAEException("IV bytes are required");
			}
			super.init(opmode, spec, session, uid);
			gcmParameters = new CryptographicParameters(new BlockCipher(BlockCipherModes.BlockCipherMode.GCM), null, null, null);
			gcmParameters.setIvLength(new IVLength(gcmSpec.getIvLength()));
			gcmParameters.setTagLength(new TagLength(gcmSpec.getTagLength()));
			setParam(gcmParameters);
		
		}else {
			throw new NAEException("GCM spec is required");
		}
		
	}

	/**
	 * Reads the IV from the spec stored at init; the argument is not consulted.
	 */
	public byte[] getIV(KMIPParameterSpec spec) {
		return ((KMIPGCMSpec)getSpec()).getIvBytes();
	}
		
}
