/*
 * Provides one process-wide AES-256 CBC cipher pair for encrypting and decrypting cached data, and
 * creates it only while caching is enabled. getInstance builds the singleton lazily. The
 * constructor generates a random key, derives a 16-byte IV through generateIv, and initialises
 * both ciphers with that key and IV. All later work goes through the synchronized process method,
 * which reuses those two ciphers for every call.
 */
package com.dalberex.internal.cache;

import com.dalberex.internal.config.Config;
import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.ilc.DalberexUtils;
import com.dalberex.security.nae.NAEException;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class KeyEncryptor {

	private static final DalberexLogger logger = new DalberexLogger("com.dalberex.internal.cache.KeyEncryptor");
	private static String jceProvider = Config.s_JCEProvider;
	Cipher encryptCipher;
	Cipher decryptCipher;
	byte[] iv = null;
	
	/**
	 * Declared volatile so the double-checked test in getInstance reads a fully constructed
	 * object. getInstance returns null when caching is disabled.
	 */
	private static volatile KeyEncryptor instance = null;
	
	public static KeyEncryptor getInstance() {
		if(instance == null && DalberexUtils.isCachingEnabled()) {
			synchronized (KeyEncryptor.class) {
				if(instance == null && DalberexUtils.isCachingEnabled()) {
					instance = new KeyEncryptor();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Any checked setup failure is rethrown as NAEException, which must be unchecked because the
	 * constructor declares no throws clause. The finally block clears the local key reference and
	 * the iv field. The ciphers keep their own initialised state.
	 */
	private KeyEncryptor() {
		 SecretKey SecKey = null;
		try {
			KeyGenerator KeyGen = KeyGenerator.getInstance("AES", Config.s_JCEProvider);
			KeyGen.init(256);
			SecKey = KeyGen.generateKey();
			iv = generateIv(SecKey.getEncoded());
			IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
			encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding", Config.s_JCEProvider);
			encryptCipher.init(Cipher.ENCRYPT_MODE, SecKey, ivParameterSpec);
			decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding", Config.s_JCEProvider);
			decryptCipher.init(Cipher.DECRYPT_MODE, SecKey, ivParameterSpec);
		} catch (NoSuchAlgorithmException e) {
			throw new NAEException(e.getMessage());
		} catch (NoSuchProviderException e) {
			throw new NAEException(e.getMessage());
		} catch (NoSuchPaddingException e) {
			throw new NAEException(e.getMessage());
		} catch (InvalidKeyException e) {
			throw new NAEException(e.getMessage());
		} catch (InvalidAlgorithmParameterException e) {
			throw new NAEException(e.getMessage());
		 } finally {
          if (SecKey != null) {
              SecKey = null;
            }
          if (iv != null) {
        	  iv = null;
          }
		}
	}
	
	/**
	 * Synchronized because both Cipher objects are shared across threads. doFinal returns each
	 * cipher to its initialised state, so every call uses the same key and IV. Any mode other than
	 * encrypt or decrypt, and any padding or block-size error (which is logged), returns null.
	 */
	public synchronized byte[] process(int cipherMode, byte[] text) {
		try {			
			if (cipherMode == Cipher.ENCRYPT_MODE) {
				return encryptCipher.doFinal(text);
			}
			else if (cipherMode == Cipher.DECRYPT_MODE) {
				return decryptCipher.doFinal(text);
			}
		} catch (IllegalBlockSizeException | BadPaddingException e) {
			logger.error("get", e.getMessage(), e);
		}
		return null;
	}
	
	private byte[] generateIv(byte[] keyBytes)
			throws NoSuchAlgorithmException, NoSuchProviderException {
		SecureRandom rng = null;
		try {
			// The configured JCE provider is tried unless it is null or "SunJCE", in which case
			// the "SUN" provider is used.
			if (jceProvider != null && !jceProvider.equals("SunJCE")) {
				rng = SecureRandom.getInstance("SHA1PRNG", jceProvider);
			} else {
				rng = SecureRandom.getInstance("SHA1PRNG", "SUN");
			}
		} catch (GeneralSecurityException exc) {
			String ksProvider;

			if (((System.getProperty("java.vm.info") != null)
					&& (System.getProperty("java.vm.info").indexOf("IBM") >= 0)
					|| ((System.getProperty("java.vm.vendor") != null)
							&& (System.getProperty("java.vm.vendor").indexOf("IBM") >= 0)))) {
				ksProvider = "IBMJCE";
			} else {
				ksProvider = "SUN";
			}

			rng = SecureRandom.getInstance("SHA1PRNG", ksProvider);
		}

		byte[] ts = new Date(System.currentTimeMillis()).toString().getBytes();

		// The seed is the digest of the key bytes followed by the current date string.
		MessageDigest md = MessageDigest.getInstance(Config.MESSAGE_DIGEST_ALGO);
		md.update(keyBytes);
		byte[] seed = md.digest(ts);

		rng.setSeed(seed);
		// Sixteen bytes, matching the AES block size that the CBC IvParameterSpec requires.
		byte[] returnBytes = new byte[16];
		rng.nextBytes(returnBytes);
		return returnBytes;
	}
	
	
}
