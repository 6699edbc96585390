package com.dalberex.security.nae;

import com.dalberex.internal.ilc.DalberexLogger;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * Does validation for Cipher engineInit() method.
 */
public class CipherValidator {

	CipherContext context;
	
	private final static DalberexLogger logger = new DalberexLogger("dalberex.security.nae.CipherValidator");

	public CipherValidator(CipherContext cipherContext) {
		this.context = cipherContext;
	}

	/**
	 * Checks whether the AlgorithmParameterSpec is instance of
	 * NAEIvAndDbColumnIdParameterSpec, if yes then it sets the value of dbColumnId
	 * and dbColumnIdBytes field in the CipherContext class and kept for future
	 * use.
	 * 
	 * @param params
	 * @throws InvalidAlgorithmParameterException
	 * @throws InvalidParameterSpecException
	 */
	void applyDbColumnId(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException,
			InvalidParameterSpecException {
		// Other spec types leave the stored column id as it was.
		if (params instanceof NAEIvAndDbColumnIdParameterSpec) {
			context.set_dbColumnId(((NAEIvAndDbColumnIdParameterSpec) params).getDbColumnId());
			context.set_dbColumnIdBytes(DalberexProvider.toByteArray(context.get_dbColumnId()));
			if(logger.isDebugEnabled()) {
				logger.debug("engineInit", context.get_dbColumnId());
			}
		}
	}

	/**
	 * Stores the parameter spec and IV in the context and records whether the
	 * user supplied parameters.
	 */
	void applyParamSpec(AlgorithmParameterSpec params) {
		if (params instanceof IvParameterSpec) {
			context.set_paramSpec(new HexIVParameterSpec((IvParameterSpec) params));
			context.set_iv(((IvParameterSpec) params).getIV());
		}
		if (params instanceof HexIVParameterSpec) {
			context.set_paramSpec(params);
			context.set_iv(((HexIVParameterSpec) params).getIV());
		} else {
			context.set_paramSpec(params);
		}
		// On every branch above, paramSpec ends up equal to params. So any non-null spec counts as
		// user-supplied, with or without an IV, and null counts as not supplied.
		if (context.get_paramSpec() != null) {
			if(logger.isDebugEnabled()) {
				logger.debug("engineInit", "_paramSpec :" + context.get_paramSpec().getClass());
			}
			if(logger.isDebugEnabled()) {
				logger.debug("engineInit", "params :" + params);
			}
			context.setUserSuppiedIv(true);
		} else {
			if(logger.isDebugEnabled()) {
				logger.debug("engineInit", "params :" + params);
			}
			context.setUserSuppiedIv(false);
		}
	}
	/**
	 * Validates the opmode and that the key type matches the algorithm: an NAE
	 * public or private key for RSA encryption or decryption, otherwise an NAE
	 * secret key of at most 256 bits. Throws exceptions if it finds any of the
	 * parameters to be invalid.
	 * 
	 * @param opmode
	 * @param k
	 * @throws InvalidAlgorithmParameterException
	 */
	void validateKeyForOpmode(int opmode, Key k) throws InvalidAlgorithmParameterException {
		NAEException naee;
		String algName = null;
		if ((context.get_algName() != null))
			algName = context.get_algName().getAlgorithmName();
		// The opmode is stored only when all checks pass. Key type checks are skipped when there
		// is no algorithm name.
		if ((opmode == Cipher.ENCRYPT_MODE)) {
			context.set_opName(CipherContext.encryptOperation);
			if (algName != null) {
				// Any algorithm name containing "RSA" takes the public/private key rules.
				if (algName.indexOf("RSA") != -1) {
					if (!(k instanceof NAEPublicKey))
						throw (new NAEException("NAE public key expected for encryption"));
				} else {
					if ((!(k instanceof NAESecretKey)))
						throw (new NAEException("NAE secret key expected for encryption"));

					// Key sizes up to 256 pass. For example, 512 fails with error code 1323.
					if (((NAEKey) k).keySize > 256) {
						naee = new NAEException("Invalid algorithm/key pair");
						naee.setErrorCode(1323);
						throw naee;
					}
				}
			}
		} else if ((opmode == Cipher.DECRYPT_MODE)) {
			context.set_opName(CipherContext.decryptOperation);
			if (algName != null) {
				if (algName.indexOf("RSA") != -1) {
					if (!(k instanceof NAEPrivateKey))
						throw (new NAEException("NAE private key expected for decryption"));
				} else {
					if ((!(k instanceof NAESecretKey)))
						throw (new NAEException("NAE secret key expected for decryption"));

					if (((NAEKey) k).keySize > 256) {
						naee = new NAEException("Invalid algorithm/key pair");
						naee.setErrorCode(1323);
						throw naee;
					}
				}
			}
		} else if ((opmode == Cipher.WRAP_MODE)) {
			// WRAP mode does no key type or size check.
			context.set_opName(CipherContext.wrapOperation);
		} else {
			logger.error("engineInit","Only ENCRYPT, DECRYPT and WRAP modes are supported");
			throw new InvalidAlgorithmParameterException("Only ENCRYPT, DECRYPT and WRAP modes are supported");
		}
		context.set_opmode(opmode);
	}

	/**
	 * Sets either the chained operations or the NAE key in the context, keeping
	 * the current key when the same key is supplied again, and ensures that only
	 * a versioned key can use the encrypt all active versions feature.
	 * 
	 * @param opmode
	 * @param key
	 * @param random
	 * @throws InvalidKeyException
	 */
	void initKey(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		if (key == null)
			throw new InvalidKeyException("Null key");
		// Chained operations replace the key. The previously stored key stays in the context and
		// still takes part in the encryptAll checks below.
		if (key instanceof ChainedOperations) {
			context.set_chainedOperations((ChainedOperations) key);
			key = null;
		} else {
			if (key instanceof NAEKey) {
				this.context.setDecrptVersion(-1);
				// A stored public key is always replaced by a private key.
				if ((context.get_key() != null) && (context.get_key() instanceof NAEPublicKey)
						&& (key instanceof NAEPrivateKey)) {
					if(logger.isDebugEnabled()) {
						logger.debug("engineInit", "engineInit 1. Key values: this.key" + context.get_key() + " key" + key);
					}
					context.set_key((NAEKey) key);
				} else if ((context.get_key() != null) && (context.get_key().getName() != null)
						&& context.get_key().getName().equals(((NAEKey) key).getName())
						&& (context.get_key().getKeyV() == ((NAEKey) key).getKeyV())
						&& (((context.get_key().getSession() == null) && (((NAEKey) key).getSession() == null))
								|| (context.get_key().getSession() != null
										&& context.get_key().getSession().equals(((NAEKey) key).getSession())))) {
					// This branch is reached when name, version and session (both null or equal)
					// match. A key of a different class still replaces the stored one.
					if ((key != null) && (key.getClass().getName() != context.get_key().getClass().getName())) {
						if(logger.isDebugEnabled()) {
							logger.debug("engineInit", 
									"engineInit 2. Key values: this.key" + context.get_key() + " key" + key);
						}
						context.set_key((NAEKey) key);
					} else {
						NAEKey sharedKey = (NAEKey) key;
						// The stored key is kept and marked as the same key only when org names
						// match ignoring case. A null org name always replaces it.
						if ((sharedKey.getOrgName() != null) && sharedKey.getOrgName().equalsIgnoreCase(context.get_key().getOrgName()))
							context.setSameKey(true);
						else
							context.set_key((NAEKey) key);
					}
				} else {
					if(logger.isDebugEnabled()) {
						logger.debug("engineInit", 
								"engineInit 3. Key values: this.key" + context.get_key() + " key" + key);
					}

					context.set_key((NAEKey) key);
				}
				if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.ENCRYPT_MODE) {
					// WRAP leaves the key's current operation unchanged.
					context.get_key().currentOperation = opmode;
				}
				// Setting an NAE key clears chained operations, so at most one of the two is set.
				context.set_chainedOperations(null);
			} else {
				logger.error("engineInit", "An instance of NAEKey expected");
				throw new InvalidKeyException("An instance of NAEKey expected");
			}
		}
		context.set_random(random);
		// This check runs after the key is stored, so the context already holds the rejected key.
		if(context.get_key() != null && context.get_key().is_encryptAll() && !context.get_key().isVersioned()){
			logger.error("engineInit", "Cannot set EncryptWithAllActiveVersions: key is not versioned." );
			throw new InvalidKeyException("Cannot set EncryptWithAllActiveVersions: key is not versioned.");
		}
		if(logger.isDebugEnabled()) {
			logger.debug("engineInit", "Ops: " + context.get_opName());
		}
		// The encrypt-all flag is honoured only for encryption. Decrypt always clears it.
		if (context.get_key() != null && context.get_key().is_encryptAll() && context.get_opName().contentEquals(CipherContext.encryptOperation)) {
			if(logger.isDebugEnabled()) {
				logger.debug("engineInit", "engineInit() set to #all to true: " + context.get_key().is_encryptAll());
			}

			context.set_encryptAll(true);
		} else {
			context.set_encryptAll(false);
		}
	}
	
	/**
	 * Call this after opmode, key, column id and IV are in place. The hash key takes them as they
	 * are at this point.
	 */
	void createHashKey(){
		context.set_hashKey(new HashKey(context.get_opmode(), context.get_key(), context.get_chainedOperations(), context.get_dbColumnId(),
				context.get_algName(), context.get_iv(), false, context.getAuthenticationTagLength()));
	}
}
