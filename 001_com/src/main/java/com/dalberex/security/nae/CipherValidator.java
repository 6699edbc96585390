/*
 * Checks Cipher init arguments and records them in a shared CipherContext. validateOperation maps
 * the opmode to an operation name and checks that the key type fits the algorithm.
 * validateAndSetKey installs the key or chained operations and, for caching keys, loads the
 * immutable cached key through loadImmutableKeyFromCache. applyParamSpec and applyDbColumnId
 * capture the spec, IV and column id. validateAndSetKey reads the operation name set by
 * validateOperation, and createHashKey snapshots several of these fields, so it gives a current
 * hash key only after the others have run.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.config.Config;
import com.dalberex.internal.ilc.DalberexLogger;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

public class CipherValidator {

	
	/**
	 * Shared with the listeners; every method here writes into it.
	 */
	CipherContext context;
	private static final DalberexLogger logger = new DalberexLogger("dalberex.security.nae.CipherValidator");
	
	
	public CipherValidator(CipherContext context)
	{
		this.context=context;
	}
	
	/**
	 * Only this spec type carries a column id; other specs leave any earlier id and bytes in
	 * place.
	 */
	void applyDbColumnId(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException, InvalidParameterSpecException
	{
		if (params instanceof NAEIvAndDbColumnIdParameterSpec) 
		{
			context.set_dbColumnId(((NAEIvAndDbColumnIdParameterSpec) params).getDbColumnId());
			context.set_dbColumnIdBytes(DalberexProvider.toByteArray(context.get_dbColumnId()));
				if (logger.isDebugEnabled()) {
					logger.debug("engineInit", context.get_dbColumnId());
				}
		}
	}
	
	/**
	 * The spec is always stored, but the IV changes only for the two IV spec types or a null spec;
	 * any other spec keeps the previous IV. Any non-null spec marks the IV as user supplied, even
	 * one with no IV.
	 */
	void applyParamSpec(AlgorithmParameterSpec params)
	{
		context.set_paramSpec(params);
		if (params instanceof IvWrapperSpec) {
			context.set_iv(((IvWrapperSpec) params).getIV());
		} else if (params instanceof IvParameterSpec) {
			context.set_iv(((IvParameterSpec) params).getIV());
		} else if (params == null) {
			context.set_iv(null);
		}
		if (context.get_paramSpec() !=  null) {
			context.setUserSuppiedIv(true);
			if (logger.isDebugEnabled()) {
				logger.debug("engineInit", "_paramSpec :" + context.get_paramSpec().getClass());
			}
		}
		else {
			context.setUserSuppiedIv(false);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("engineInit", "params :" + params);
		}

	}
	
	void validateOperation(int opmode, Key key) throws InvalidAlgorithmParameterException
	{
		String algName = null;
		if (context.get_algName() != null) {
			algName = context.get_algName().getName();
		}
		String keyName = null;
		if (opmode == Cipher.ENCRYPT_MODE) {
			this.context.set_opName(CipherContext.encryptOperation);
			if (algName != null) {
				// A name containing RSA or ECIES counts as asymmetric: encryption needs a public
				// key and decryption a private key.
				if (algName.indexOf("RSA") != -1 || algName.indexOf("ECIES") != -1) {
					if (!(key instanceof NAEPublicKey)) {
						throw new NAEException("NAE public key expected for encryption");
					}
					keyName = ((NAEPublicKey) key).getName();
				} else {
					if (!(key instanceof NAESecretKey)) {
						throw new NAEException("NAE secret key expected for encryption");
					}
					// Secret keys larger than 256 bits are rejected with error code 1323, so a
					// 384-bit key fails here while a 256-bit key passes.
					if (((NAEKey) key).keySize > 256) {
						NAEException naeException = new NAEException("Invalid algorithm/key pair");
						naeException.setErrorCode(1323);
						throw naeException;
					}
					keyName = ((NAESecretKey) key).getName();
				}
			}
		} else if (opmode == Cipher.DECRYPT_MODE) {
			this.context.set_opName(CipherContext.decryptOperation);
			if (algName != null) {
				if (algName.indexOf("RSA") != -1 || algName.indexOf("ECIES") != -1) {
					if (!(key instanceof NAEPrivateKey)) {
						throw new NAEException("NAE private key expected for decryption");
					}
					keyName = ((NAEPrivateKey) key).getName();
				} else {
					if (!(key instanceof NAESecretKey)) {
						throw new NAEException("NAE secret key expected for decryption");
					}
					if (((NAEKey) key).keySize > 256) {
						NAEException naeException = new NAEException("Invalid algorithm/key pair");
						naeException.setErrorCode(1323);
						throw naeException;
					}
					keyName = ((NAESecretKey) key).getName();
				}
			}
		} else if (opmode == Cipher.WRAP_MODE) {
			this.context.set_opName(CipherContext.wrapOperation);

		} else {
			logger.error("engineInit", "Only ENCRYPT, DECRYPT and WRAP modes are supported");
			throw new InvalidAlgorithmParameterException("Only ENCRYPT, DECRYPT and WRAP modes are supported");
		}
		// reset _remoteCipherInit flag if the set-up changes
		if (key != null && key instanceof NAEKey && ((NAEKey) key).isCachingEnabled()) {
			if (this.context.is_remoteCipherInit()) {
				String contextKeyName = this.context.get_key() != null ? 
						this.context.get_key().getKeyIdentity().getName() : null;
				// Remote init is redone if the opmode, the key name or the key version changed
				// since the last init; the opmode must be compared before the new one is stored
				// below.
				if (this.context.get_opmode() != opmode
						|| (contextKeyName != null && keyName != null && !contextKeyName.equals(keyName))
						|| isKeyVersionChanged((NAEKey) key))
					this.context.set_remoteCipherInit(false);
			}
		}
		this.context.set_opmode(opmode);
	}
	
	/**
	 * Both keys must be versioned; an unversioned key on either side never counts as changed.
	 */
	private boolean isKeyVersionChanged(NAEKey key) {
		boolean result = false;
		if (this.context.get_key() != null && this.context.get_key().isVersioned() && key.isVersioned() && this.context.get_key().getKeyV() != key.getKeyV())
			result = true;
		return result;
	}

	void validateAndSetKey(int opmode, Key key, SecureRandom random) throws InvalidKeyException 
	{
		
		if (key == null) {
			throw new InvalidKeyException("Null key");
		} else if (key instanceof ChainedOperations) {
			this.context.set_chainedOperations((ChainedOperations) key);
			key = null;
		} else if (!(key instanceof NAEKey)) {
			logger.error("engineInit", "An instance of NAEKey expected");
			throw new InvalidKeyException("An instance of NAEKey expected");
		} else {
			// It may be the same key or the same key with different session object.
			this.context.setDecrptVersion(-1);
			// Going from a public key to a private key always installs the new key, without the
			// match checks below.
			if (this.context.get_key() == null || !(this.context.get_key() instanceof NAEPublicKey
					&& key instanceof NAEPrivateKey)) {
				// The key is replaced unless the name, the keyV and the session (both null or
				// equal) all match the current key.
				if (!(this.context.get_key() != null && this.context.get_key().getName() != null
						&& this.context.get_key().getName().equals(((NAEKey) key).getName())
						&& this.context.get_key().getKeyV() == ((NAEKey) key).getKeyV()
						&& ((this.context.get_key().getSession() == null && ((NAEKey) key).getSession() == null)
								|| (this.context.get_key().getSession() != null
										&& this.context.get_key().getSession().equals(((NAEKey) key).getSession()))))) {
					if (logger.isDebugEnabled()) {
						logger.debug("engineInit", "engineInit 3. Key values: this.key" 
								+ this.context.get_key() + " key" + key);
					}
					useNaeKey(key);
					if (((NAEKey) key).isCachingEnabled()) {
						loadImmutableKeyFromCache(this.context.get_key());
					}
				} else if (key != null && key.getClass().getName() != this.context.get_key().getClass().getName()) {
					if (logger.isDebugEnabled()) {
						logger.debug("engineInit", "engineInit 2. Key values: this.key" 
								+ this.context.get_key() + " key" + key);
					}
					useNaeKey(key);
					if (((NAEKey) key).isCachingEnabled()) {
						loadImmutableKeyFromCache(this.context.get_key());
					}
				} else {
					// Compare their original names
					NAEKey newKey = ((NAEKey) key);
					if (newKey.getOrgName() != null
							&& newKey.getOrgName().equalsIgnoreCase(this.context.get_key().getOrgName())) {
						this.context.setSameKey(true);
					} else {
						useNaeKey(key);
						if (((NAEKey) key).isCachingEnabled()) {
							loadImmutableKeyFromCache(this.context.get_key());
						}
					}

				}
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("engineInit", "engineInit 1. Key values: this.key" + this.context.get_key() + " key" + key);
				}
				useNaeKey(key);
				if (((NAEKey) key).isCachingEnabled()) {
					loadImmutableKeyFromCache(this.context.get_key());
				}
			}
			// Set the current operation
			if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.ENCRYPT_MODE)
				this.context.get_key().currentOperation = opmode;

			// An NAEKey init clears earlier chained operations, so the two are not both set from
			// here.
			this.context.set_chainedOperations(null);
		}
		this.context.set_random(random);
		// Encrypting with all active versions needs a versioned key, e.g. an unversioned key with
		// encryptAll fails here.
		if (this.context.get_key() != null && this.context.get_key().is_encryptAll() && !this.context.get_key().isVersioned()) {
			logger.error("engineInit", "Cannot set EncryptWithAllActiveVersions: key is not versioned.");
			throw new InvalidKeyException("Cannot set EncryptWithAllActiveVersions: key is not versioned.");
		}
		if (logger.isDebugEnabled()) {
			logger.debug("engineInit", "Ops: " + this.context.get_opName());
		}

		// Reads the operation name, so validateOperation must have run first; encryptAll is kept
		// only for encryption.
		if (this.context.get_key() != null && this.context.get_key().is_encryptAll() && this.context.get_opName().matches(CipherContext.encryptOperation)) {
			if (logger.isDebugEnabled()) {
				logger.debug("engineInit", "engineInit() set to #all to true: " + this.context.get_key().is_encryptAll());
			}
			this.context.set_encryptAll(true);
		} else {
			this.context.set_encryptAll(false);
		}

	}
	
	/**
	 * Non-exportable cached keys are refused unless the non-exportable policy is "yes".
	 */
	void loadImmutableKeyFromCache(NAEKey key) throws InvalidKeyException {
		try {

			this.context.setImmutableNaeKey(this.context.getSession().getKey(key.getCachedKeyName()));
			
			if (this.context.getImmutableNaeKey() != null
					&& (!this.context.getImmutableNaeKey().isExportable()) && !checkNonExportablePolicy()) {
				throw new InvalidKeyException("Key is not exportable.");
			}
		} catch (InvalidKeyException e) {
			logger.error("getKeyFromCache", "Error: ", e);
			// Without a db column id the context key is cleared and the error rethrown; with one,
			// the error is only logged and init goes on.
			if (this.context.get_dbColumnId() == null) {
				this.context.set_key(null);
				throw new InvalidKeyException(e.getMessage());
			}
			logger.error("getKeyFromCache: Consuming error for replacement ", e.getMessage());
		}
	}
	
	void createHashKey()
	{
		// Taken from the context fields at call time, with false as the last argument.
		this.context.set_hashKey(new HashKey(this.context.get_opmode(), this.context.get_key(), this.context.get_chainedOperations(),
				this.context.get_dbColumnId(), this.context.get_algName(), this.context.get_iv(), false));
		
	}
	
	/**
	 * True only for a "yes" policy in any letter case; null gives false.
	 */
	private boolean checkNonExportablePolicy() {

		logger.entry("checkNonExportablePolicy");
		String policy = Config.Key_non_exportable_policy;
		logger.debug("checkNonExportablePolicy", "policy::::: " + policy);
		if (policy != null && policy.equalsIgnoreCase("yes")) {

			return true;
		}

		logger.exit("checkNonExportablePolicy");
		return false;

	}

	/**
	 * The context holds what duplicate() returns, not the caller's key object, and marks it as
	 * bound to a cipher.
	 */
	private void useNaeKey (Key key) {
		this.context.set_key(((NAEKey) key).duplicate());
		this.context.get_key().boundToCipher = true;
	}
}
