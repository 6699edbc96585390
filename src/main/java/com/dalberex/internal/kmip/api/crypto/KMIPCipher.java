package com.dalberex.internal.kmip.api.crypto;

import com.dalberex.security.nae.KMIPSession;
import com.dalberex.security.nae.NAEException;

/**
 * This class provides Encryption and Decryption operations against a Key stored on key server. If
 * Initialization vector is null, then IV is generated from server. It can get auto generated
 * server side IV if IV is null in case of CBC Mode.
 *
 */

public final class KMIPCipher {

	AbstractKMIPCipherSpi spi;
	
	/**
	 * Only these two values pass checkMode; init rejects any other mode.
	 */
	public static final int ENCRYPT_MODE = 1;
	public static final int DECRYPT_MODE = 2;
	
	KMIPCipher(AbstractKMIPCipherSpi spi) {
		this.spi = spi;
	}
	
	/**
	 * Use this static method to get an instance of KMIP cipher.
	 * 
	 * @param algorithm
	 *            algorithm to be used. Existing algorithms are as follows
	 *            AES/CBC/NoPadding AES/CBC/PKCS5Padding AES/ECB/NoPadding AES/ECB/PKCS5Padding
	 *            AES/GCM/NoPadding AES RSA
	 * @return KMIPCipher
	 */
	public static KMIPCipher getInstance(String algorithm) {

		// Names are matched exactly and case-sensitively. Plain "AES" selects ECB with PKCS5
		// padding.
		if (algorithm == null) {
			throw new NAEException("Invalid input");
		} else if ("AES/CBC/NoPadding".equals(algorithm)) {
			return new KMIPCipher(new KMIPIvCipherSpi.CbcNoPaddingCipher());
		} else if ("AES/CBC/PKCS5Padding".equals(algorithm)) {
			return new KMIPCipher(new KMIPIvCipherSpi.CbcPkcs5Cipher());
		} else if ("AES/ECB/NoPadding".equals(algorithm)) {
			return new KMIPCipher(new KMIPIvCipherSpi.EcbNoPaddingCipher());
		} else if ("AES/ECB/PKCS5Padding".equals(algorithm)) {
			return new KMIPCipher(new KMIPIvCipherSpi.EcbPkcs5Cipher());
		} else if ("AES/GCM/NoPadding".equals(algorithm)) {
			return new KMIPCipher(new KMIPCipherForGCM());
		} else if ("AES".equals(algorithm)) {
			return new KMIPCipher(new KMIPIvCipherSpi.EcbPkcs5Cipher());
		} else if ("RSA".equals(algorithm)) {
			return new KMIPCipher(new KMIPCipherForRSA());
		} else {
			throw new IllegalArgumentException(algorithm + " is not supported.");
		}
	}

	/**
	 * This method initializes cipher for specific algorithms which implement KMIPParameterSpec
	 * interface
	 * 
	 * @param opmode
	 *            one of the following constants {@value #ENCRYPT_MODE} or {@value #DECRYPT_MODE}
	 *            indicating work mode
	 * @param keyName
	 *            key name
	 * @param spec
	 *            Initialization vector details
	 * @param session
	 *            DalberexProvider session
	 */
    public void init(int opmode, String keyName, KMIPParameterSpec spec, KMIPSession session) {
    	// This overload and the uid one below both require a spec. The ECB ciphers refuse any
    	// spec, so they cannot be initialized this way. RSA accepts the spec here, but doFinal
    	// then fails in getIV.
    	checkNotNull(spec, "spec is required");
    	checkNotNull(session, "session is required");
    	checkNotNull(keyName, "KeyName is required");
    	checkMode(opmode, "Invalid mode");
    	spi.init(opmode, keyName, spec, session);
    }
    
    /**
     * Accepts ENCRYPT_MODE (1) or DECRYPT_MODE (2) only.
     */
    private void checkMode(int opmode, String msg) {
		if (opmode == ENCRYPT_MODE || opmode == DECRYPT_MODE) {
		}else{
			throw new NAEException(msg);
		}
	}
    
    private <T> void checkNotNull(T t, String msg){
    	if(t == null) {
    		throw new NAEException(msg);
    	}
    }
    
    /**
	 * This method initializes cipher for specific algorithms which implement KMIPParameterSpec
	 * interface
	 * 
	 * @param opmode
	 *            one of the following constants {@value #ENCRYPT_MODE} or {@value #DECRYPT_MODE}
	 *            indicating work mode
	 * @param spec
	 *            Initialization vector details
	 * @param session
	 *            DalberexProvider session
	 * @param uid Key ID of the key on the server
	 */
   public void init(int opmode, KMIPParameterSpec spec, KMIPSession session, String uid){
	   checkNotNull(spec, "spec is required");
   	   checkNotNull(session, "session is required");
   	   checkNotNull(uid, "UID is required");
   	   checkMode(opmode, "Invalid mode");
   	   spi.init(opmode, spec, session, uid);
	}

	/**
	 * This method initializes cipher for specific algorithms which supports initialization vector
	 * 
	 * @param opmode
	 *            one of the following constants {@value #ENCRYPT_MODE} or {@value #DECRYPT_MODE}
	 *            indicating work mode
	 * @param keyName
	 *            Name of the key possessed by the key server
	 * @param session
	 *            DalberexProvider session
	 */
	public void init(int opmode, String keyName, KMIPSession session) {
		// Passes a null spec. CBC then requests a random server IV when encrypting and refuses to
		// decrypt. GCM always rejects this overload.
		checkNotNull(session, "session is required");
		checkNotNull(keyName, "KeyName is required");
		checkMode(opmode, "Invalid mode");
		spi.init(opmode, keyName, null, session);
	}

	/**
	 * This method initializes cipher for specific algorithms which supports initialization vector
	 * 
	 * @param opmode
	 *            one of the following constants {@value #ENCRYPT_MODE} or {@value #DECRYPT_MODE}
	 *            indicating work mode
	 * @param session
	 *            DalberexProvider session
	 * @param uid
	 *            Key ID of the key on the server
	 */
	public void init(int opmode, KMIPSession session, String uid) {
		// Same null-spec behaviour as the name-based overload above.
		checkNotNull(session, "session is required");
		checkNotNull(uid, "UID is required");
		checkMode(opmode, "Invalid mode");
		spi.init(opmode, null, session, uid);
	}

	
	/**
	 * This method encrypts or decrypts data using the algorithm used in init methods. In case of encryption, IV and
	 * encrypted data is retrieved from KMIPCryptoResult.getIv() and KMIPCryptoResult.getData(), respectively. In case
	 * of decryption, Decrypted data is retrieved from KMIPCryptoResult.getData()
	 * 
	 * @param data
	 *            data array to be encrypted or decrypted
	 * @return KMIPCryptoResult object which contains Initialization Vector(Hexa decimal format of IV) and data
	 */
	public KMIPCryptoResult doFinal(byte[] data) {
		// Throws NAEException if no init overload has been called on this cipher.
		return spi.doFinal(data);
	}

}
