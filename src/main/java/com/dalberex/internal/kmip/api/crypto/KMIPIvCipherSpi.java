/*
 * Runs AES in CBC or ECB mode through four nested variants, each pairing a block mode with a
 * padding choice. Every variant calls the base init and then replaces param with its own mode and
 * padding. CBC variants accept a KMIPIvSpec or, for encryption only, no spec, in which case the
 * server is asked for a random IV. ECB variants refuse any spec, so doFinal never calls getIV for
 * them.
 */
package com.dalberex.internal.kmip.api.crypto;

import com.dalberex.internal.kmip.api.BlockCipher;
import com.dalberex.internal.kmip.api.BlockCipherModes;
import com.dalberex.internal.kmip.api.CryptographicParameters;
import com.dalberex.internal.kmip.api.PaddingMethod;
import com.dalberex.internal.kmip.api.PaddingMethods;
import com.dalberex.internal.kmip.api.RandomIV;
import com.dalberex.security.nae.KMIPSession;
import com.dalberex.security.nae.NAEException;

/**
 * This class provides encryption and decryption operations for AES algorithm
 * using {@link KMIPSession}
 * 
 **/
class KMIPIvCipherSpi extends AbstractKMIPCipherSpi {

	static class CbcNoPaddingCipher extends KMIPIvCipherSpi {

		@Override
		public void init(int opmode, String keyName, KMIPParameterSpec spec, KMIPSession session) {
			super.init(opmode, keyName, spec, session);
			// Rebuilt on every init, so parameters from a previous init, including a random-IV
			// flag, do not carry over.
			param = new CryptographicParameters(new BlockCipher(BlockCipherModes.BlockCipherMode.CBC),
					new PaddingMethod(PaddingMethods.Padding.None), null, null);
			// A null spec means no IV reaches doFinal. Encryption therefore sets RandomIV(true) to
			// have one generated server side, while decryption cannot proceed without the original
			// IV.
			if(spec == null){
				if(getOpmode() == KMIPCipher.ENCRYPT_MODE){
					param.setRandomIV(new RandomIV(true));
				}else{
					throw new NAEException("IV is required in decryption");
				}
			}

		}

		@Override
		public void init(int opmode, KMIPParameterSpec spec, KMIPSession session, String uid) {
			super.init(opmode, spec, session, uid);
			param = new CryptographicParameters(new BlockCipher(BlockCipherModes.BlockCipherMode.CBC),
					new PaddingMethod(PaddingMethods.Padding.None), null, null);
			// Same rule as the key-name overload: the UID route also needs an IV for decryption.
			if(spec == null){
				if(getOpmode() == KMIPCipher.ENCRYPT_MODE){
					param.setRandomIV(new RandomIV(true));
				}else{
					throw new NAEException("IV is required in decryption");
				}
			}
		}

	}

	/**
	 * Same flow as CbcNoPaddingCipher, with PKCS5 padding in the parameters.
	 */
	static class CbcPkcs5Cipher extends KMIPIvCipherSpi {
		@Override
		public void init(int opmode, String key, KMIPParameterSpec spec, KMIPSession session) {
			super.init(opmode, key, spec, session);
			param = new CryptographicParameters(new BlockCipher(BlockCipherModes.BlockCipherMode.CBC),
					new PaddingMethod(PaddingMethods.Padding.PKCS5), null, null);
			if(spec == null){
				if(getOpmode() == KMIPCipher.ENCRYPT_MODE){
					param.setRandomIV(new RandomIV(true));
				}else{
					throw new NAEException("IV is required in decryption");
				}
			}
		}

		@Override
		public void init(int opmode, KMIPParameterSpec spec, KMIPSession session, String uid) {
			super.init(opmode, spec, session, uid);
			param = new CryptographicParameters(new BlockCipher(BlockCipherModes.BlockCipherMode.CBC),
					new PaddingMethod(PaddingMethods.Padding.PKCS5), null, null);
			if(spec == null){
				if(getOpmode() == KMIPCipher.ENCRYPT_MODE){
					param.setRandomIV(new RandomIV(true));
				}else{
					throw new NAEException("IV is required in decryption");
				}
			}
		}

	}

	static class EcbNoPaddingCipher extends KMIPIvCipherSpi {
		
		@Override
		public void init(int opmode, String key, KMIPParameterSpec spec, KMIPSession session) {
			
			// Rejects a spec before calling the base init, so a refused call leaves the cipher's
			// earlier state unchanged.
			if(spec != null){
				throw new NAEException("IV is not suported in AES/ECB/NoPadding");
			}
			
			super.init(opmode, key, spec, session);
			param = new CryptographicParameters(new BlockCipher(BlockCipherModes.BlockCipherMode.ECB),
					new PaddingMethod(PaddingMethods.Padding.None), null, null);
		}

		@Override
		public void init(int opmode, KMIPParameterSpec spec, KMIPSession session, String uid) {
			
			if(spec != null){
				throw new NAEException("IV is not suported in AES/ECB/NoPadding");
			}
			super.init(opmode, spec, session, uid);
			param = new CryptographicParameters(new BlockCipher(BlockCipherModes.BlockCipherMode.ECB),
					new PaddingMethod(PaddingMethods.Padding.None), null, null);
		}


	}

	/**
	 * KMIPCipher.getInstance selects this for both AES/ECB/PKCS5Padding and plain AES; like
	 * EcbNoPaddingCipher, it refuses any spec.
	 */
	static class EcbPkcs5Cipher extends KMIPIvCipherSpi {
			
		@Override
		public void init(int opmode, String key, KMIPParameterSpec spec, KMIPSession session) {
			
			if(spec != null){
				throw new NAEException("IV is not suported in AES/ECB/PKCS5Padding");
			} 
			
			super.init(opmode, key, spec, session);
			
			param = new CryptographicParameters(new BlockCipher(BlockCipherModes.BlockCipherMode.ECB),
			new PaddingMethod(PaddingMethods.Padding.PKCS5), null, null);
					
		}

		@Override
		public void init(int opmode, KMIPParameterSpec spec, KMIPSession session, String uid) {
			
			if(spec != null){
				throw new NAEException("IV is not suported in AES/ECB/PKCS5Padding");
			}
			super.init(opmode, spec, session, uid);
			param = new CryptographicParameters(new BlockCipher(BlockCipherModes.BlockCipherMode.ECB),
					new PaddingMethod(PaddingMethods.Padding.PKCS5), null, null);
		}

	}
	
	/**
	 * Used only by the CBC variants. It reads the stored spec, which must be a KMIPIvSpec or the
	 * cast throws, and returns a copy of its IV.
	 */
	public byte[] getIV(KMIPParameterSpec spec) {
		return ((KMIPIvSpec)getSpec()).getIv();
	}
	
}
