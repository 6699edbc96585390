/*
 * Represents a symmetric key whose capability flags come from key info loaded on demand. Each
 * capability query calls refreshInfo while infoLoaded is false, then throws NAEException for a key
 * marked invalid before returning its flag. The setters fill in algorithm, caching, time, version
 * and default IV, and newInstance builds a new key carrying the same state.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.ilc.DalberexLogger;

import javax.crypto.SecretKey;

/**
 * A symmetric key.
 * 
 */
public class NAESecretKey extends NAEKey implements SecretKey {
	private static final DalberexLogger log = new DalberexLogger("dalberex.security.nae.NAESecretKey");
	private long time = 0;

	NAESecretKey(String name, NAESessionInterface session) {
		super(name, session);
		// For a KMIP session that is not batching, the unique identifier is fetched at
		// construction; while batching, that call is skipped.
		if(session instanceof KMIPSession) 
			if(!((KMIPSession) session).isBatching.get())
				getUniqueIdentifier();

		this.symmetric = true;

	}

	public boolean canEncrypt() {
		if (!infoLoaded)
			refreshInfo();
		if (!valid) {
			log.error("canEncrypt", "The key is not valid");
			throw new NAEException("The key is not valid");
		}
		return encryptable;
	}

	public boolean canDecrypt() {
		if (!infoLoaded)
			refreshInfo();
		if (!valid) {
			log.error("canDecrypt", "The key is not valid");
			throw new NAEException("The key is not valid");
		}
		return decryptable;
	}

	/**
	 * MAC permission is reported from the wrappable flag, and canMACV below reports unwrappable.
	 */
	public boolean canMAC() {
		if (!infoLoaded)
			refreshInfo();
		if (!valid) {
			log.error("canMAC", "The key is not valid");
			throw new NAEException("The key is not valid");
		}
		return wrappable;
	}

	public boolean canMACV() {
		if (!infoLoaded)
			refreshInfo();
		if (!valid) {
			log.error("canMACV", "The key is not valid");
			throw new NAEException("The key is not valid");
		}
		return unwrappable;
	}

	/**
	 * A null array gets one slot; an existing array keeps its length and only its first entry is
	 * replaced, which any key sharing the array also sees.
	 */
	protected void setAlgorithm(String alg) {
		if (algorithms == null) {
			algorithms = new String[1];
		}
		algorithms[0] = alg;
	}

	protected void setCacheOK(boolean ok) {
		cacheAllowed = ok;

	}

	protected void setTime(long time) {
		this.time = time;
	}

	protected long getTime() {
		return time;
	}

	/**
	 * After this call keyVersionCopy holds the same value as keyVersion.
	 */
	protected void setVersion(int version) {

		keyVersion = version;
		keyVersionCopy = version;
	}

	protected void setDefaultIV(String iv) {
		defaultIV = iv;
	}

	@Override
	NAEKey newInstance() {
		// The constructor gets the same name and session, so the KMIP identifier rule above
		// applies to the copy too.
		NAEKey key = new NAESecretKey(getName(), getSession());
		key.keyName = keyName;
		key.keySize = keySize;
		key.symmetric = symmetric;
		key.session = session;
		key.versioned = versioned;
		key.exportable = exportable;
		key.deletable = deletable;
		key.infoLoaded = infoLoaded;
		// Plain assignment shares arrays, maps and other objects such as algorithms and keyInfoMap
		// between this key and the copy instead of duplicating them.
		key.algorithms = algorithms;
		key.valid = valid;
		key.encryptable = encryptable;
		key.decryptable = decryptable;
		key.wrappable = wrappable;
		key.unwrappable = unwrappable;
		key.signable = signable;
		key.verifiable = verifiable;
		key.derivable = derivable;
		key.keyAgreeable = keyAgreeable;
		key.policyOwner = policyOwner;
		key.customAttributes = customAttributes;
		key.keyVersion = keyVersion;
		key.keyVersionCopy = keyVersionCopy;
		key.originalKeyVersion = originalKeyVersion;
		key.defaultIV = defaultIV;
		key.allVersions = allVersions;
		key._encryptAll = _encryptAll;
		key.keyInfoMap = keyInfoMap;
		key.keyInfos = keyInfos;
		key.allKeyVersionCount = allKeyVersionCount;
		key.activeKeyVersionCount = activeKeyVersionCount;
		key.restrictedKeyVersionCount = restrictedKeyVersionCount;
		key.retiredKeyVersionCount = retiredKeyVersionCount;
		key.exportCount = exportCount;
		key.encryptCount = encryptCount;
		key.decryptCount = decryptCount;
		key.cacheAllowed = cacheAllowed;
		key.uniqueIdentifier = uniqueIdentifier;
		key.format = format;
		key.policies = getPolicies();
		key.keyData = keyData;
		key.isHMacKey = isHMacKey;
		key.maKey = maKey;
		key.currentOperation = currentOperation;
		
		return key;
	}
}
