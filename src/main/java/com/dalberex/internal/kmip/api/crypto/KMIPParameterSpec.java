package com.dalberex.internal.kmip.api.crypto;

/**
 * Interface implemented by classes that provide input to KMIPCipher for specific algorithms. 
 * An implementation of this interface is class KMIPIvSpec, whose object is passed as input to 
 * {@link KMIPCipher} when encryption/decryption uses a key with a pre-existing IV
 */

public interface KMIPParameterSpec {
	
	
}
