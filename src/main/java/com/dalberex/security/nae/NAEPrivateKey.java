package com.dalberex.security.nae;

import com.dalberex.internal.config.Config;
import com.dalberex.internal.ilc.DalberexLogger;

import java.security.PrivateKey;

/**
 * 
 * This class holds the private part of the asymmetric key pair.
 */
public class NAEPrivateKey extends NAEKey implements PrivateKey {

    private static final DalberexLogger logger = new DalberexLogger(
            "dalberex.security.nae.NAEPrivateKey");

    /**
     * Instantiates a new NAE private key.
     * 
     * @param name
     *            private key name
     * @param session
     *            the session
     */
    NAEPrivateKey(String name, NAESessionInterface session) {
        super(name, session);
        // call get unique identifier to force key fetch on KMIPSession
        // if batching call will be deferred
        if (session instanceof KMIPSession && !((KMIPSession) session).isBatching.get()) {
            this.getUniqueIdentifier();
        }
    }

    /**
     * Returns true if allowed to sign.
     * 
     * @return true if allowed to sign.
     */
    public boolean canSign() {
        if (!infoLoaded)
            refreshInfo();
        if (!valid) {
            logger.error("canSign", "The key is not valid.");
            throw new NAEException("The key is not valid");
        }
        return this.signable;
    }

    /**
     * Returns true if allowed to use this private key for encryption/decryption etc.
     * 
     * @return true if allowed to use this private key.
     */
    public boolean canUsePrivate() {
        if (!infoLoaded)
            refreshInfo();
        if (!valid) {
            logger.error("canUsePrivate", "The key is not valid.");
            throw new NAEException("The key is not valid");
        }
        return this.keyAgreeable;
    }

    @Override
    NAEKey newInstance() {
        NAEKey key = new NAEPrivateKey(getName(), getSession());
        key.keyName = keyName;
        key.keySize = keySize;
        key.symmetric = symmetric;
        key.session = session;
        key.versioned = versioned;
        key.exportable = exportable;
        key.deletable = deletable;
        key.infoLoaded = infoLoaded;
        key.algorithms = algorithms;
        key.valid = valid;
        key.encryptable = encryptable;
        key.decryptable = decryptable;
        key.signable = signable;
        key.verifiable = verifiable;
        key.derivable = derivable;
        key.keyAgreeable = keyAgreeable;
        key.policyOwner = policyOwner;
        key.customAttributes = customAttributes;
        key.keyVersion = keyVersion;
        key.keyVersionCopy = keyVersionCopy;
        key.originalKeyVersion = originalKeyVersion;
        key._encryptAll = _encryptAll;
        key.keyInfos = keyInfos;
        key.uniqueIdentifier = uniqueIdentifier;
        key.format = format;
        key.policies = getPolicies();
        key.keyData = keyData;
        return key;
    }

    /**
     * Gets the cached key name.
     * 
     * @return the cached key name
     */
    @Override
    protected String getCachedKeyName() {
        String keyName = getName() + Config.asymm_private_suffix;
        if (this._encryptAll) {
            keyName = keyName + "#all";
        } else if (this.keyVersion != -1 && !isGenericRequest()) {
            keyName = keyName + "#" + this.keyVersion;
        }
        return keyName;
    }
}
