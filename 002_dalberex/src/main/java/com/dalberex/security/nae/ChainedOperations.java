package com.dalberex.security.nae;

import java.security.Key;

/**
 * ChainedOperations specifies a list of cryptographic operations to be performed on data in the given order.
 * The first operation is applied to the data, the second operation 
 * is then applied to the result of the first operation and so on. The last operation returns the actual result.
 */
public class ChainedOperations implements Key {
	 /**
	  * Holds the operations in the order added. Comparison and hashing delegate to this list.
	  */
	 OperationList operations;

	/**
	 * Volatile, so a seal done on one thread is seen by checkNotSealed on others.
	 */
	volatile boolean sealed = false;
	
	NAESessionInterface session;

	/**
	 * Constructor for ChainedOperations.
	 */
	public ChainedOperations() {
		super();
		operations = new OperationList();
	}

	/**
	 * This is not equals(Object), so hash-based collections still compare instances by identity. A
	 * null argument throws NullPointerException.
	 */
	public boolean equal(ChainedOperations chainedOps) {
		if (operations == null) {
			return (chainedOps.operations == null);
		} else {
			return operations.equalsOperations(chainedOps.operations);
		}
	}

	@Override
	public int hashCode() {
		if (operations == null) {
			return 0;
		} else {
			return operations.hashCode();
		}
	}

	/**
	 * Constructor for ChainedOperations.
	 * @param session current session
	 */
	public ChainedOperations(NAESessionInterface session) {
		super();
		operations = new OperationList();
		this.session = session;
	}
	
	NAESessionInterface getSession() {
		return session;
	}

	/**
	 * Add encryption operation with NAEKey to the list of operations.
	 * @param key Key, use for encryption.
	 * @param algorithm Algorithm to be used for encryption. 
	 * @param iv Initialization vector
	 */
	public void addEncrypt(NAEKey key, String algorithm, byte[] iv) {
        checkNotSealed();
		// A private key used for encryption switches to the reverse algorithm, so "RSA" becomes
		// "RSA-REVERSE". addDecrypt does the same for a public key.
		if (key instanceof java.security.PrivateKey) 
			algorithm = algorithm + "-REVERSE";
		operations.add2(new Operation(ENCRYPT, key.getKeyName(), new AlgorithmElement(algorithm), iv, false));
	}
	private static final OperationName ENCRYPT = new OperationName("ENCRYPT");

	/**
	 * Add decryption operation with NAEKey to the list of operations.
	 * @param key Key, use for decryption.
	 * @param algorithm Algorithm to be used for decryption. 
	 * @param iv Initialization vector
	 */ 
	public void addDecrypt(NAEKey key, String algorithm, byte[] iv) {
        checkNotSealed();
		if (key instanceof java.security.PublicKey)
			algorithm = algorithm + "-REVERSE";
		operations.add2(new Operation(DECRYPT, key.getKeyName(), new AlgorithmElement(algorithm), iv, false));
	}
	private static final OperationName DECRYPT = new OperationName("DECRYPT");
	
	/**
	 * Add MAC operation with MACKey to the list of operations.
	 * @param key Key, use for MAC generation.
	 * @param algorithm Algorithm to be used for MAC generation. 
	 */
	public void addMAC(NAESecretKey key, String algorithm) {
        checkNotSealed();
		operations.add2(new Operation(MAC, key.getKeyName(), new AlgorithmElement(algorithm), null, false));
	}
	private static final OperationName MAC = new OperationName("MAC");
	private static final int VERIFY_SUFFIX_LENGTH = "Verify".length();
	
	/**
	 * Add MAC verify operation to the list of operations.
	 * @param key MAC Key 
	 * @param algorithm Algorithm to be used for MAC verification.
	 * @param verifyValue MAC Value to be verified.
	 */
	public void addMACV(NAESecretKey key, String algorithm, byte[] verifyValue) {
		// The null check runs before the seal check, so a null value on a sealed list gives
		// IllegalArgumentException, not IllegalStateException.
		if (verifyValue == null) throw new IllegalArgumentException("Null mac value");
		checkNotSealed();
		// A trailing "Verify" is stripped: "HmacSHA256Verify" becomes "HmacSHA256".
		// VERIFY_SUFFIX_LENGTH is 6.
		if (algorithm.endsWith("Verify"))
			algorithm = algorithm.substring(0, algorithm.length()
                                                          - VERIFY_SUFFIX_LENGTH);		
			
		operations.add2(new Operation(MACV, key.getKeyName(), new AlgorithmElement(algorithm),
							verifyValue, false));
	}
	private static final OperationName MACV = new OperationName("MACV");
	
	/**
	 * Add Sign operation to the list of operations.
	 * @param key Signature Key 
	 *  @param algorithm Algorithm to be used for signature generation.
	 */
	public void addSign(NAEPrivateKey key, String algorithm) {
        checkNotSealed();
		operations.add2(new Operation(SIGN, key.getKeyName(), new AlgorithmElement(algorithm), null, false));
	}
	private static final OperationName SIGN = new OperationName("SIGN");
	
	/**
	 * Add SignV operation to the list of operations.
	 * @param key Signature Key 
	 * @param algorithm Algorithm to be used for signature verification. 
	 * @param signature Signature to be verified.
	 */
	public void addSignV(NAEPublicKey key, String algorithm, byte[] signature) {
		if (signature == null) throw new IllegalArgumentException("Null signature value");
		checkNotSealed();
		operations.add2(new Operation(SIGNV, key.getKeyName(), new AlgorithmElement(algorithm), 
				signature, false));
	}
	private static final OperationName SIGNV = new OperationName("SIGNV");
	
	/**
	 * Delegates to finishLastOperation on the list. Rejected once sealed.
	 */
	public void addSend() {
        checkNotSealed();
		operations.finishLastOperation();
	}
    /**
     * The list is finished before the volatile flag is raised, so a thread that sees sealed as
     * true also sees the finished list.
     */
    public void seal() {
        operations.finishAdd2();
        sealed = true;
    }
    void checkNotSealed() {
        if(sealed) {
            throw new IllegalStateException("Can't add operation to sealed operations");
        }
    }

    public boolean isSealed() {
        return sealed;
    }
    
    
    /* (non-Javadoc)
	 * @see java.security.Key#getEncoded()
	 */
	public byte[] getEncoded() {
		// Only a list of operations is carried, not key material, so encoding and format are
		// unsupported.
		throw new java.lang.UnsupportedOperationException(
				"This operation is not supported");
	}

	/* (non-Javadoc)
	 * @see java.security.Key#getFormat()
	 */
	public String getFormat() {
		throw new java.lang.UnsupportedOperationException(
				"This operation is not supported");
	}

	/* (non-Javadoc)
	 * @see java.security.Key#getAlgorithm()
	 */
	public String getAlgorithm() {
		return "CHAIN_OF_CRYPTOGRAPHIC_OPERATIONS";
	}
	
	OperationList getOperations() {
		return operations;
	}

}
