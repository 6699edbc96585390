/*
 * Represents a symmetric key managed through an NAE session. Capability checks fetch the key's
 * details from the server only on first use, then reject a key marked invalid. The protected
 * setters fill in cached state such as algorithm, version, default IV and cache flag. copy builds
 * a new instance through the constructor and then copies every state field into it. Array and
 * object fields are shared by reference, not duplicated, so the copy and the original see the same
 * arrays.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.ilc.DalberexLogger;

import javax.crypto.SecretKey;

/**
 * The NAE secret key.
 */
public class NAESecretKey extends NAEKey implements SecretKey {

	private static final DalberexLogger logger = new DalberexLogger("dalberex.security.nae.NAESecretKey");

	
	/**
	 * The name and session go to NAEKey; the constructor then fills in fields that depend on the
	 * session type.
	 */
	NAESecretKey(final String name, final NAESessionInterface session) {
		super(name, session);
        
        // Resolve the unique identifier now unless the KMIP session is batching
        if (session instanceof KMIPSession){
            KMIPSession kmipSession = (KMIPSession)session;
            // The unique identifier is fetched right away only for a KMIP session that is not
            // batching. For every other session type, and while batching, nothing is fetched here.
            if (!kmipSession.isBatching.get()){
                getUniqueIdentifier();
            }    
        }
        // Marks the key as symmetric; copy carries this flag over to the new instance.
        symmetric = true;
        
	}

    /**
     * Return canEncrypt
     * @return canEncrypt
     */
    public boolean canEncrypt() {
        // Key details are loaded once, on the first capability query, and reused after that. The
        // keyValid check runs only after this refresh, so it sees the server's answer.
        if (!infoRetrieved) {
            refreshInfo();
        }
        // An invalid key throws NAEException instead of returning false, so callers cannot treat
        // "not valid" as "not permitted".
        if (!keyValid) {
            logger.error("canEncrypt", "The key is not valid");
            throw new NAEException("The key is not valid");
        }
        return encryptAllowed;
    }
    
    /**
     * Return canDecrypt
     * @return canDecrypt
     */
    public boolean canDecrypt() {
        if (!infoRetrieved) {
            refreshInfo();
        }
        if (!keyValid) {
            logger.error("canDecrypt", "The key is not valid");
            throw new NAEException("The key is not valid");
        }
        return decryptAllowed;
    }

    /**
     * Return canMAC
     * @return canMAC
     */
    public boolean canMAC() {
        // Same refresh-then-validate order as canEncrypt, here returning the MAC permission.
        if (!infoRetrieved) {
            refreshInfo();
        }
        if (!keyValid) {
            logger.error("canMAC", "The key is not valid");
            throw new NAEException("The key is not valid");
        }
        return macAllowed;
    }

    /**
     * Return canMACV
     * @return canMACV
     */
    public boolean canMACV() {
        // Same pattern, returning the MAC-verify permission.
        if (!infoRetrieved) {
            refreshInfo();
        }
        if (!keyValid) {
            logger.error("canMACV", "The key is not valid");
            throw new NAEException("The key is not valid");
        }
        return macVerifyAllowed;
    }

	
    /**
     * Set the algorithm
     * @param alg the algorithm name
     */
    protected void setAlgorithm(final String alg) {
        // A one-slot array is created only when none exists. Otherwise only element 0 is
        // overwritten and any later entries stay. Because copy shares this array, the write is
        // also seen by copies.
        if (algorithms == null) {
            algorithms = new String[1];
        }
        algorithms[0] = alg;
    }

    /**
     * Set the cache state used for this instance of the class.
     * @param useCache the cache state
     */
    protected void setCacheOK(boolean useCache) {
        this.cacheOK = useCache;
    }

	private long time = 0;
	
	
    /**
     * Set time
     * @param time
     */
    protected void setTime(long time) {
        this.time = time;
    }
    
    /**
     * Return time
     * @return time
     */
    protected long getTime() {
        return this.time;
    }
    
    /**
     * Set version
     * @param version
     */
    protected void setVersion(int version){
        // Current and active version are both set to the same value.
        this.currentVersion = version;
        this.activeVersion = version;
    }
    
    /**
     * Set the default IV.
     * @param defaultIV the default IV
     */
    protected void setDefaultIV(final String defaultIV) {	
        this.defaultIV = defaultIV;
    }


    @Override
    NAEKey copy() {
        // The copy is built through the constructor, so for a non-batching KMIP session the
        // unique-identifier lookup runs again. The field assignments below then overwrite that
        // state.
        NAEKey key = new NAESecretKey(getOrgName(), getSession());
        key.keyId = this.keyId;
        key.ownerName = this.ownerName;
        key.symmetric = this.symmetric;
        key.deletable = this.deletable;
        key.exportable = this.exportable;
        key.keySize = this.keySize;
        key.globalKey = this.globalKey;
        key.infoRetrieved = this.infoRetrieved;
        key.algorithms = this.algorithms;
        key.keyValid = this.keyValid;
        key.encryptAllowed = this.encryptAllowed;
        key.decryptAllowed = this.decryptAllowed;
        key.macAllowed = this.macAllowed;
        key.macVerifyAllowed = this.macVerifyAllowed;
        key.signAllowed = this.signAllowed;
        key.signVerifyAllowed = this.signVerifyAllowed;
        key.customAttributes = this.customAttributes;
        key.groupPermissions = this.groupPermissions;
        key.keyState = this.keyState;
        key.versioned = this.versioned;
        key.currentVersion = this.currentVersion;
        key.activeVersion = this.activeVersion;	
        key.allVersions = this.allVersions;
        key.defaultIV = this.defaultIV;
        key.publicKeyData = this.publicKeyData;
        key._encryptAll = this._encryptAll;
        key.deleted = this.deleted;
        key.creationDate = this.creationDate;
        key.lastUpdateDate = this.lastUpdateDate;
        key.activationDate = this.activationDate;
        key.deactivationDate = this.deactivationDate;
        key.objectType = this.objectType;
        key.uniqueId = this.uniqueId;
        key.versionHeaderSize = this.versionHeaderSize;
        key.privateKeyPresent = this.privateKeyPresent;
        key.cacheOK = this.cacheOK;
        key.keyAttributes = this.keyAttributes;
        key.lifecycleState = this.lifecycleState;
        // Policies are read through the getter instead of the field, unlike the other assignments.
        key.policies = this.getPolicies();
        key.keyData = this.keyData;
        key.isHMacKey = this.isHMacKey;
        key.maKey = this.maKey;
        key.currentOperation = this.currentOperation;
        return key;
    }
}
