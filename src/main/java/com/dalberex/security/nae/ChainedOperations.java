package com.dalberex.security.nae;

import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * <p/>
 * Class containing a chain of cryptographic operations on a Key when performed on the NAE Server.
 * <p/>
 * Operations are added with addEncrypt, addDecrypt, addMAC, addMACV, addSign and addSignV.
 */
public class ChainedOperations implements Key {
	Operations operations;
	/**
	 * Volatile, so a seal on one thread is visible to checkNotSealed on another. Every add method
	 * checks it before appending.
	 */
	volatile boolean sealed = false;
	NAESessionInterface session;
	private static final OperationName encryptType = new OperationName("ENCRYPT");
	private static final OperationName decryptType = new OperationName("DECRYPT");
	private static final OperationName macType = new OperationName("MAC");
	private static final OperationName macVerifyType = new OperationName("MACV");
	private static final OperationName signType = new OperationName("SIGN");
	private static final OperationName signVerifyType = new OperationName("SIGNV");

	/**
	 * Equals 6. For example, "HmacSHA256Verify" becomes "HmacSHA256".
	 */
	private static final int verifySuffixLength = ("Verify").length();

	/**
	 * C'tor.
	 * Use the add methods to add operations
	 */
	public ChainedOperations() {
		operations = new Operations();
	}

	ChainedOperations copy() {
		// The session is shared and the sealed state carries over, so a copy of a sealed chain
		// also rejects adds.
		ChainedOperations co = new ChainedOperations();
		if (operations != null) {
			co.operations = operations.copy();
		}
		co.sealed = sealed;
		co.session = session;
		return co;
	}

	/**
        * @exclude  
        */
	public boolean equal(ChainedOperations c) {
		// Compares only the operations and ignores session and sealed. c must be non-null.
		// hashCode follows the same rule, but equals(Object) is not overridden.
		if (operations == null) {
			return c.operations == null ? true : false;
		} else {
			return operations.equalsOperations(c.operations);
		}
	}

	/**
	 * @exclude 
	 */
	@Override
	public int hashCode() {
		if (operations == null) {
			return 0;
		} else {
			return operations.hashCode();
		}
	}

	/**
        * @exclude 
        */
	public ChainedOperations(NAESessionInterface session) {
		operations = new Operations();
		this.session = session;
	}

	NAESessionInterface getSession() {
		return session;
	}

	/**
	 * Add an encryption operation to the chained operations.
	 * @param key NED of the desired key.
	 * @param algorithm The algorithm name.
	 * @param iv The IV to use in encryption.
	 */
	public void addEncrypt(NAEKey key, String algorithm, byte[] iv) {
		checkNotSealed();
		// Encrypting with a private key appends "-REVERSE", so "RSA" becomes "RSA-REVERSE".
		// Decrypting with a public key does the same.
		if (key instanceof PrivateKey) {
			algorithm = algorithm + "-REVERSE";
		}
		operations.add2(new Operation(encryptType, key.getKeyName(), new AlgorithmName(algorithm), iv,false));
	}

	/**
	 * Add a decryption operation to the chained operations.
	 * @param key A key NED.
	 * @param algorithm The encryption algorithm.
	 * @param iv The IV, must match the IV used in encryption.
	 */
	public void addDecrypt(NAEKey key, String algorithm, byte[] iv) {
		checkNotSealed();
		if (key instanceof PublicKey) {
			algorithm = algorithm + "-REVERSE";
		}
		operations.add2(new Operation(decryptType, key.getKeyName(), new AlgorithmName(algorithm), iv,false));
	}

	/**
	 * Add a mac operation to the chained operations.
	 * @param key The secret key.
	 * @param algorithm The algorithm name.
	 */
	public void addMAC(NAESecretKey key, String algorithm) {
		checkNotSealed();
		operations.add2(new Operation(macType, key.getKeyName(), new AlgorithmName(algorithm), null,false));
	}

	/**
	 * Add a MAC verify operation to the chained operations.
	 * @param key The secret key.
	 * @param algorithm The algorithm name; a trailing "Verify" is removed.
	 * @param mac The mac value to verify.
	 */
	public void addMACV(NAESecretKey key, String algorithm, byte[] mac) {

		// The null check runs before the sealed check, so a null mac raises
		// IllegalArgumentException even on a sealed chain.
		if (mac == null) {
			throw new IllegalArgumentException("Null mac value");
		}

		checkNotSealed();

		if (algorithm.endsWith("Verify")) {
			algorithm = algorithm.substring(0, algorithm.length() - verifySuffixLength);
		}

		operations.add2(new Operation(macVerifyType, key.getKeyName(), new AlgorithmName(algorithm), mac,false));
	}

	/**
	 * Add a signature operation to the chained operations.
	 * @param key the key to use for signature.
	 * @param algorithm the algorithm.
	 */
	public void addSign(NAEPrivateKey key, String algorithm) {
		checkNotSealed();
		operations.add2(new Operation(signType, key.getKeyName(), new AlgorithmName(algorithm), null,false));
	}

	/**
	 * <p> Add a signature operation with a salt length to the chained operations.</p>
	 * 
	 * @param key The key to use.
	 * @param algorithm The algorithm.
	 * @param saltLength The length of the salt value.
	 * @throws IllegalArgumentException if the saltLength is a negative value.
	 */
	public void addSign(NAEPrivateKey key, String algorithm, int saltLength) {
		// Zero is accepted, despite the message saying positive.
		if (saltLength < 0) {
			throw new IllegalArgumentException("SaltLength must be a positive Integer.");
		}
		checkNotSealed();
		operations.add2(new Operation.OperationBuilder(signType, key.getKeyName(), new AlgorithmName(algorithm))
				.setSaltLength(saltLength).build());
	}
	
	/**
	 * Add a signature verification operation to the chained operations.
	 * @param key The key to use.
	 * @param algorithm The algorithm.
	 * @param signature The signature value to verify.
	 */
	public void addSignV(NAEPublicKey key, String algorithm, byte[] signature) {

		// The signature goes in the same byte-array argument that encryption uses for the IV.
		if (signature == null) {
			throw new IllegalArgumentException("Null signature value");
		}

		checkNotSealed();
		operations.add2(new Operation(signVerifyType, key.getKeyName(), new AlgorithmName(algorithm), signature,false));
	}
	/**
	 * <p> Add a signature verification operation with a salt length to the chained operations.</p>
	 * 
	 * @param key The key to use.
	 * @param algorithm The algorithm.
	 * @param saltLength The length of the salt value.
	 * @param signature the signature to be verify.
	 * @throws IllegalArgumentException if the saltLength is a negative value.
	 */
	public void addSignV(NAEPublicKey key, String algorithm, int saltLength, byte[] signature) {
		if (signature == null) {
			throw new IllegalArgumentException("Null signature value");
		}
		if (saltLength < 0) {
			throw new IllegalArgumentException("SaltLength must be a positive Integer.");
		}
		checkNotSealed();
		// The signature travels through setIV, the same slot used by the other constructors.
		operations.add2(new Operation.OperationBuilder(signVerifyType, key.getKeyName(), new AlgorithmName(algorithm))
				.setSaltLength(saltLength).setIV(signature).build());
	}

	/**
        * @exclude 
        */
	public void addSend() {
		checkNotSealed();
		operations.invalidateLast();
	}

	/**
        * @exclude 
        */
	public void seal() {
		// No sealed check here, so seal may be called again and finishAdd runs each time. After
		// sealing, every add throws IllegalStateException.
		operations.finishAdd2();
		sealed = true;
	}

	void checkNotSealed() {
		if (sealed) {
			throw new IllegalStateException("Can't add operation to sealed operations");
		}
	}

	/**
        * @exclude 
        */
	public boolean isSealed() {
		return sealed;
	}

	@Override
	public String getAlgorithm() {
		// This is a fixed marker name. getEncoded and getFormat are unsupported, so this Key
		// cannot be exported through them.
		return "CHAIN_OF_CRYPTOGRAPHIC_OPERATIONS";
	}

	/**
        * @exclude 
        */
	@Override
	public byte[] getEncoded() {
		throw new UnsupportedOperationException("This operation is not supported");
	}

	/**
        * @exclude 
        */
	@Override
	public String getFormat() {
		throw new UnsupportedOperationException("This operation is not supported");
	}

	Operations getOperations() {
		return operations;
	}

}
