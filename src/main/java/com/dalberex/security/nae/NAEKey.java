/*
 * Represents a key held on a key server and lets callers query and manage it over pooled
 * connections, using an XML protocol or KMIP depending on the session type. Most server operations
 * follow one path. They borrow a connection, chosen by key name when a cluster synchronization
 * delay is configured, and write a request tagged with the connection's next request ID. They then
 * parse the matching response, record which device served the key, and return the connection to
 * the pool. Key metadata is loaded lazily by refreshInfo into fields guarded by infoLoaded and
 * valid, which most getters check first. Exports try the session cache, then the server, then a
 * disk copy, and the export policy is checked before key material is read; when the server cannot
 * be reached, several paths return quietly if a local copy of the key exists instead of throwing.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.config.Config;
import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.ilc.DalberexUtils;
import com.dalberex.internal.jaxb.KeyNamesRequest;
import com.dalberex.internal.jaxb.KeyNamesResponse;
import com.dalberex.internal.kmip.api.Attribute;
import com.dalberex.internal.kmip.api.AttributeName;
import com.dalberex.internal.kmip.api.AttributeValue;
import com.dalberex.internal.kmip.api.ObjectType;
import com.dalberex.internal.kmip.api.ResponseBatchItem;
import com.dalberex.internal.kmip.api.ResponseMessage;
import com.dalberex.internal.kmip.api.UniqueIdentifier;
import com.dalberex.internal.session.AbstractLoadBalancer;
import com.dalberex.internal.session.Connection;
import com.dalberex.internal.session.Session;
import com.dalberex.internal.xml.KeyNamesResponseProcessor;
import com.dalberex.internal.xml.NonFatalErrorFromServerException;
import com.dalberex.internal.xml.XMLException;
import com.dalberex.internal.xml.XMLForKeyNames;
import com.sun.xml.internal.stream.util.BufferAllocator;
import com.sun.xml.internal.stream.util.ThreadLocalBufferAllocator;

import java.io.IOException;
import java.io.Serializable;
import java.net.SocketTimeoutException;
import java.security.Key;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Abstract base for secret, public and private keys; getObjectType picks the KMIP object type from
 * the concrete subclass. The class is Serializable, but session, infoLoaded, cacheAllowed,
 * refreshFailed and uniqueIdentifier are transient. A deserialized key therefore has no session
 * and reloads its info on first use. cacheAllowed reads false after deserialization, because field
 * initializers do not run during deserialization.
 */
public abstract class NAEKey implements Serializable, java.security.Key {
    /** Key name */
    KeyNameRequest keyName = null;

    /** Key size */
    int keySize;

    /** True if symmetric */
    boolean symmetric;

    /** Session */
    transient NAESessionInterface session = null;

    /** Version quick access flag */
    boolean versioned = false;

    /** Exportability flag */
    boolean exportable;

    /** Deletability flag */
    boolean deletable;

    /** True once the key info has been loaded */
    transient boolean infoLoaded = false;

    /** Cached NAE key algorithms */
    String[] algorithms;

    /** valid (not invalidated on server) flag */
    boolean valid = true;

    /** encrypt flag */
    boolean encryptable = false;

    /** decrypt flag */
    boolean decryptable = false;

    /** wrap flag */
    boolean wrappable = false;

    /** unwrap flag */
    boolean unwrappable = false;

    /** sign flag */
    boolean signable = false;

    /** verify flag */
    boolean verifiable = false;

    /** key derivation flag */
    boolean derivable = false;

    /** key agreement flag */
    boolean keyAgreeable = false;

    /** Flag for policy owner. */
    boolean policyOwner = false;

    /** Custom attributes **/
    CustomAttributes customAttributes;

    /** Key version **/
    volatile int keyVersion = -1;

    /**
     * Copy of the key version, set in the 'name#version' constructor format and after a refreshInfo() or a version
     * generation.
     */
    int keyVersionCopy = -1;

    /** Key version as given in the constructor **/
    int originalKeyVersion = -1;

    /**
     * Cached default IV. Once set, getDefaultIV returns it without a server call or validity
     * check. refreshInfo overwrites it for versioned keys, and copyKeyInfoTo copies it only from a
     * versioned source.
     */
    String defaultIV = null;

    /**
     * When true, refreshInfo asks the server for information on every version. isVersioned also
     * treats it as marking the key versioned. getKeyInfoData changes it around its own refresh and
     * may leave it set.
     */
    boolean allVersions = false;

    /**
     * Set by the constructor when the name ends in "#all". It makes refreshInfo request all
     * versions, makes isVersioned return true, and adds "#all" to the cached key name.
     */
    protected boolean _encryptAll = false;

    public boolean is_encryptAll() {
        return _encryptAll;
    }

    public void set_encryptAll(boolean all) {
        _encryptAll = all;
    }

    /** Key Versions */
    Map<Integer, KeyInfoData> keyInfoMap = new HashMap<Integer, KeyInfoData>();

    /**
     * Per-version info from the last successful refreshInfo. refreshInfo replaces it or merges
     * into it. getFingerprint reads its last entry and getDefaultIV indexes it by keyVersion - 1.
     */
    KeyInfoData keyInfos[];

    /**
     * Version counts as reported in the last key info response. They are compared in equals and
     * copied by copyKeyInfoTo, and they stay 0 until info is loaded.
     */
    int allKeyVersionCount = 0;

    int activeKeyVersionCount = 0;

    int restrictedKeyVersionCount = 0;

    int retiredKeyVersionCount = 0;

    /**
     * Usage counters filled only by refreshKeyUsageInfo; they stay 0 until that call succeeds and
     * are not refreshed by refreshInfo.
     */
    int exportCount = 0;

    int encryptCount = 0;

    int decryptCount = 0;

    /**
     * Together with the global key cache setting, decides whether exportXML stores exported secret
     * key data in the session cache.
     */
    transient boolean cacheAllowed = true;

    /**
     * Set when a server refresh could not complete and cleared by getLocalInfo. While it is set,
     * isVersioned, checkVersioned and getKeyVersion do not attempt another refresh for an unknown
     * version.
     */
    transient boolean refreshFailed = false;

    /**
     * KMIP unique identifier, filled by registerKey, getUID, getUniqueIdentifier, revoke and
     * activate. getUID reuses it instead of asking the server again.
     */
    transient UniqueIdentifier uniqueIdentifier = null;

    /**
     * Key format for KMIP keys. getFormat returns it and triggers refreshInfo only while it is
     * null and info is not yet loaded.
     */
    String format;

    /** policies assigned to the key */
    protected List<NAEExtension> policies = null;

    /**
     * Raw key material held by this object. setKeyData stores a copy, getKeyData fills it lazily
     * from an export and hands out copies, and clearKeyData zeroes it in place.
     */
    protected byte[] keyData;

    /**
     * Copies loaded metadata into another key object. Arrays, the policy list and the custom
     * attributes are shared by reference, so later changes to their contents show in both keys. A
     * non-versioned source pins the target to version 0. A versioned source passes only its
     * default IV and leaves the target's version alone. infoLoaded is copied last, so a target
     * copied from a loaded key skips its own refresh.
     */
    synchronized void copyKeyInfoTo(NAEKey otherKey) {
        log.debug("copyKeyInfo", "NAEKey : copyKeyInfo");
        otherKey.policies = this.policies;
        otherKey.keySize = this.keySize;
        otherKey.versioned = this.versioned;
        otherKey.deletable = this.deletable;
        otherKey.exportable = this.exportable;
        otherKey.encryptable = this.encryptable;
        otherKey.decryptable = this.decryptable;
        otherKey.signable = this.signable;
        otherKey.verifiable = this.verifiable;
        otherKey.wrappable = this.wrappable;
        otherKey.unwrappable = this.unwrappable;
        otherKey.derivable = this.derivable;
        otherKey.keyAgreeable = this.keyAgreeable;
        otherKey.algorithms = this.algorithms;
        otherKey.keyInfos = this.keyInfos;
        otherKey.allKeyVersionCount = this.allKeyVersionCount;
        otherKey.activeKeyVersionCount = this.activeKeyVersionCount;
        otherKey.restrictedKeyVersionCount = this.restrictedKeyVersionCount;
        otherKey.retiredKeyVersionCount = this.retiredKeyVersionCount;
        otherKey.isHMacKey = this.isHMacKey;
        otherKey.policyOwner = this.policyOwner;
        otherKey.customAttributes = this.customAttributes;
        otherKey.keyInfos = this.keyInfos;

        if (this.versioned) {
            otherKey.defaultIV = this.defaultIV;
        } else {
            otherKey.keyVersion = 0;
            otherKey.keyVersionCopy = 0;
        }
        otherKey.infoLoaded = this.infoLoaded;
    }

    /**
     * Logger
     */
    private static final transient DalberexLogger log = new DalberexLogger("dalberex.security.nae.NAEKey");

    /**
     * Calls the NAEKey overload of equals below, not Object.equals, because the argument's static
     * type is NAEKey.
     */
    public boolean equal(NAEKey other) {
        return this.equals(other);
    }

    /**
     * Overloads rather than overrides Object.equals, so code that calls equals through an Object
     * reference still gets identity comparison. Compares name content, size, the exportable,
     * deletable and versioned flags, the version, the custom attributes and the four version
     * counts. Info is not loaded first, so unrefreshed keys compare default values. A key without
     * a name never equals anything, not even itself.
     */
    public boolean equals(NAEKey other) {
        if (keyName == null || other.keyName == null) {
            return false;
        }
        if (!keyName.contentEquals(other.keyName)) {
            return false;
        }
        if (keySize != other.keySize) {
            return false;
        }
        if (exportable != other.exportable) {
            return false;
        }
        if (deletable != other.deletable) {
            return false;
        }
        if (this.versioned != other.versioned) {
            return false;
        }

        if (this.keyVersion != other.keyVersion) {
            return false;
        }

        if (customAttributes != null) {
            if (other.customAttributes == null) {
                return false;
            }
            if (!customAttributes.equals(other.customAttributes)) {
                return false;
            }
        } else if (other.customAttributes != null)
            return false;

        if (allKeyVersionCount != other.allKeyVersionCount) {
            return false;
        }
        if (activeKeyVersionCount != other.activeKeyVersionCount) {
            return false;
        }
        if (restrictedKeyVersionCount != other.restrictedKeyVersionCount) {
            return false;
        }
        if (retiredKeyVersionCount != other.retiredKeyVersionCount) {
            return false;
        }
        return true;
    }

    /**
     * Generic request
     */
    private boolean genericRequest = true;

    /** original key Name */
    private String orgName;

    /**
     * Parses "name", "name#version" or "name#all" for non-KMIP sessions; KMIP sessions take the
     * name as given and allow null. For example, "k#3" sets keyVersion, keyVersionCopy and
     * originalKeyVersion to 3, marks the key versioned and clears genericRequest. By contrast,
     * "k#all" sets _encryptAll and leaves the versions at -1. The session is validated before any
     * name checks run.
     */
    NAEKey(String keyNameStr, NAESessionInterface session) {
        if (session != null)
            session.validate();

        // The name rules below apply to every session that is not a KMIP session, including a null
        // session.
        if (!(session instanceof KMIPSession)) {
            if (keyNameStr == null) {
                log.error("NAEKey", "Null key name");
                throw new IllegalArgumentException("Null key name");
            }

            if (keyNameStr.length() == 0) {
                log.error("NAEKey", "Empty key name");
                throw new IllegalArgumentException("Empty key name");
            }

            // A trailing '#' is rejected here because split drops the trailing empty part. For
            // "k#" it would leave nameParts with one element, and nameParts[1] would then throw.
            if (keyNameStr.endsWith("#")) {
                throw new IllegalArgumentException("Key Name is invalid: cannot contain '#' character.");
            }

            orgName = keyNameStr;
            if (!keyNameStr.contains("#")) {

                keyName = new KeyNameRequest(keyNameStr);
            } else {
                // Splitting "a#b#c" gives three parts and is rejected. A leading '#' as in "#3"
                // gives an empty base name, which passes these checks.
                String[] nameParts = keyNameStr.split("#");
                if (nameParts.length > 2) {
                    throw new IllegalArgumentException("Key Name is invalid: contain more than one '#' character.");
                }
                String keyName = nameParts[0];
                // Only the part before '#' is length-checked; a name without '#' is not limited to
                // 128 characters here.
                if (keyName.length() > 128) {
                    log.error("NAEKey", "Key Name: {} has more than 128 characters", keyName);
                    throw new IllegalArgumentException("Key Name: " + keyName + " has more than 128 characters");
                }
                // The version is trimmed, so "k# 3" is read as version 3. The word "all" must
                // match exactly, in lower case.
                String version = nameParts[1].trim();

                if (version.equals("all")) {
                    this._encryptAll = true;
                } else {

                    try {
                        // Negative numbers parse too: "k#-1" keeps keyVersion at -1 yet marks the
                        // key versioned and not generic.
                        keyVersion = Integer.parseInt(version);
                    } catch (NumberFormatException nfe) {
                        throw new IllegalArgumentException(
                                "Key Name is invalid: unparseable version: '" + version + "'");
                    }

                    versioned = true;
                    setGenericRequest(false);
                }

                // For "#all" these copies stay -1 because keyVersion was not changed above.
                keyVersionCopy = keyVersion;
                originalKeyVersion = keyVersion;
                this.keyName = new KeyNameRequest(keyName);
            }
        } else {
            // On a KMIP session a null name leaves keyName null.
            if (keyNameStr != null) {
                keyName = new KeyNameRequest(keyNameStr);
            }
        }
        // The session is stored even when null; getNaeSession and getLocalInfo fill it from the
        // provider when they need it.
        this.session = session;
    }

    /**
     * Returns the part of the first supported algorithm before any '/', e.g.
     * "AES/CBC/PKCS5Padding" gives "AES". Info is loaded only while algorithms is still null, and
     * the validity check is skipped once algorithms is known.
     */
    @Override
    public String getAlgorithm() {
        if (algorithms == null) {
            if (!infoLoaded) {
                refreshInfo();
            }
            if (!valid) {
                log.error("getAlgorithm", "The key is not valid");
                throw new NAEException("The key is not valid");
            }
        }
        String keyAlg = algorithms[0];
        int index = keyAlg.indexOf('/');
        if (index != -1) {
            keyAlg = keyAlg.substring(0, index);
        }
        return keyAlg;
    }

    /**
     * KMIP sessions get null. Otherwise the fingerprint comes from the last entry of keyInfos,
     * which follows the order the server listed the versions in.
     */
    public String getFingerprint() {
        if (session instanceof KMIPSession) {
            return null;
        }
        if (!infoLoaded) {
            refreshInfo();
        }
        if (!valid) {
            log.error("getFingerprint", "The key is not valid");
            throw new NAEException("The key is not valid");
        }
        int index = keyInfos.length - 1;
        return keyInfos[index].getFingerprint();
    }

    /**
     * A cached IV is returned at once, before any loading or validity check. With several entries,
     * the entry at keyVersion - 1 is used: keyVersion 3 reads keyInfos[2], which presumes version
     * n sits at index n - 1. With a single entry, index 0 is used whatever the version.
     */
    public String getDefaultIV() {
        if (session instanceof KMIPSession) {
            return null;
        }

        if (null != defaultIV)
            return defaultIV;

        if (!this.infoLoaded) {
            this.refreshInfo();
        }
        if (!this.valid) {
            log.error("getDefaultIV", "The key is not valid");
            throw new NAEException("The key is not valid");
        }
        int index = 0;
        if (keyInfos.length > 1) {
            index = this.keyVersion - 1;
        }
        // The assignment keeps the IV so the next call returns it without a lookup.
        return defaultIV = keyInfos[index].getDefaultIV();
    }

    /**
     * Unlike the other getters, this one asks the server on every call, even when info is already
     * loaded. It throws if the key has become invalid.
     */
    public CustomAttributes getCustomAttributes() {
        refreshInfo();
        if (!valid)
            throw new NAEException("The key is not valid");
        if (customAttributes == null) {
            return null;
        } else {
            return customAttributes;
        }
    }

    /**
     * Modifies the key permissions. Replaces all existing permission entries for the key with the given set of
     * permissions. Null or empty permissions are not sent and false is returned.
     * 
     * @param permissions
     *            the new permissions
     */
    public boolean modifyPermissions(NAEPermission[] permissions) {
        // For null or empty input nothing is sent, no connection is taken, and false is returned.
        if (permissions == null || (permissions != null && permissions.length == 0))
            return false;
        Connection conn = null;
        // Retries equal the connection pool count of the current load balancer. Because the loop
        // tests numberOfRetry-- >= 0, that many retries follow the first attempt: 2 pools give 3
        // attempts.
        int numberOfRetry = getRetryCount();
        log.info("modifyPermissions", "modifyPermissions: number of retry: " + numberOfRetry);
        boolean isSuccessful = false;
        String message = null;
        while (numberOfRetry-- >= 0) {
            try {
                // With a cluster synchronization delay set, the connection is requested by key
                // name, matching the key-to-device mapping that stickyKey records.
                if (Config.s_clusterSynchronizationDelay != 0)
                    conn = NAESessionBase.getConnection(session, keyName.toString());
                else
                    conn = NAESessionBase.getConnection(session);

            } catch (Exception ex) {
                log.error("modifyPermissions", "Cannot get connection. {}", ex);
                throw new NAEException(ex);
            }

            log.debug("modifyPermissions", "Send request to NAE Server {}", conn.getIPAddress());
            // The response processor matches the reply against this ID, so each attempt takes a
            // fresh ID from its own connection.
            long requestID = conn.nextRequestID();

            try {
                XMLRequest.writeKeyPermissionsRequest(conn, requestID, keyName, permissions, conn.getVersionString(),
                        conn.getVersionPerRequest());
            } catch (IOException ex) {
                // A failure while writing is not retried. The connection is closed, returned with
                // the flag used on every error path, and the error is rethrown.
                log.error("modifyPermissions", "Could not write key modify request. {}", ex);
                conn.close();
                try {
                    NAESessionBase.freeConnectionImpl(session, conn, true);
                } catch (IOException ex2) {
                }
                NAEException.throwChainedException("Could not write key modify request", ex);
            }

            try {
                KeyModifyResponseProcessor processor = new KeyModifyResponseProcessor();
                processor.processResponse(conn, Long.toString(requestID));
                // The logged name gets "#version" only when keyVersion is not 0, so a key whose
                // version is still unknown logs "#-1".
                log.info("modifyPermissions", "[{}] [-] [{}] [{}] [op={}] [{}] {}", conn.getLogString(),
                        (session != null ? session.getUser() : ""), new Long(requestID), "KeyModify",
                        keyName.toString() + (keyVersion != 0 ? "#" + String.valueOf(keyVersion) : ""), "Success");
            } catch (SocketTimeoutException ex) {
                // Read timeouts and other I/O errors close and release the connection, keep the
                // message for the final log, and start another attempt with a new connection.
                message = ex.getMessage();
                log.error("modifyPermissions", "exception in modifyPermissions", ex);
                conn.close();
                try {
                    NAESessionBase.freeConnectionImpl(session, conn, true);
                } catch (IOException ex2) {
                    log.error("modifyPermissions", ex2.getMessage());
                }
                continue;
            } catch (IOException ex) {
                message = ex.getMessage();
                log.error("modifyPermissions", "exception in modifyPermissions", ex);
                conn.close();
                try {
                    NAESessionBase.freeConnectionImpl(session, conn, true);
                } catch (IOException ex2) {
                    log.error("modifyPermissions", ex2.getMessage());
                }
                continue;
            } catch (Exception ex) {
                // Any other read error ends the method at once by rethrowing, with no further
                // attempts.
                log.error("modifyPermissions", "Read error. {}", ex);
                conn.close();
                try {
                    NAESessionBase.freeConnectionImpl(session, conn, true);
                } catch (IOException ex2) {
                }
                NAEException.throwChainedException(ex);
            }
            isSuccessful = true;
            break;

        }
        // When every attempt failed, the last I/O message is logged and false is returned;
        // modifyCustomAttributes throws in the same situation.
        if (!isSuccessful) {
            log.error("modifyPermissions", message);
        }

        // After success, the device that served the key is recorded before the connection goes
        // back to the pool as good.
        stickyKey(conn, session, keyName.getKeyName());
        freeKMIPConnection(conn);
        return isSuccessful;
    }

    /**
     * Modifies the key's custom attributes.
     * 
     * @param deleteAll
     *            true if deleting all existing custom attributes
     * @param attrsToDelete
     *            list of named data entries to delete, if deleteAll is false
     * @param attrsToAdd
     *            list of named data entries to be added
     */
    public void modifyCustomAttributes(boolean deleteAll, String[] attrsToDelete, CustomAttributes attrsToAdd) {
        // Same attempt and retry structure as modifyPermissions: pool count plus one attempts,
        // with read timeouts and I/O errors retried and other errors rethrown.
        Connection conn = null;
        int numberOfRetry = getRetryCount();
        log.info("modifyCustomAttributes", "modifyCustomAttributes: number of retry: " + numberOfRetry);
        boolean isSuccessful = false;
        String message = null;
        while (numberOfRetry-- >= 0) {

            try {
                if (Config.s_clusterSynchronizationDelay != 0)
                    conn = NAESessionBase.getConnection(session, keyName.toString());
                else
                    conn = NAESessionBase.getConnection(session);
            } catch (Exception ex) {
                log.error("modifyCustomAttributes", "Cannot get connection. {}", ex);
                throw new NAEException(ex);
            }

            log.debug("modifyCustomAttributes", "Send request to NAE Server {}", conn.getIPAddress());
            long requestID = conn.nextRequestID();

            // deleteAll overrides any list of names, so only the delete-all flag and the
            // attributes to add reach the request.
            if (deleteAll) {
                attrsToDelete = null;
            }

            try {
                XMLRequest.writeKeyModifyRequest(conn, requestID, keyName, deleteAll, attrsToDelete, attrsToAdd,
                        conn.getVersionString(), conn.getVersionPerRequest());
            } catch (IOException ex) {
                log.error("modifyCustomAttributes", "Could not write key modify request. {}", ex);

                conn.close();
                try {
                    NAESessionBase.freeConnectionImpl(session, conn, true);
                } catch (IOException ex2) {
                }
                NAEException.throwChainedException("Could not write key modify request", ex);
            }

            try {
                KeyModifyResponseProcessor processor = new KeyModifyResponseProcessor();
                processor.processResponse(conn, Long.toString(requestID));
                log.info("modifyCustomAttributes", "[{}] [-] [{}] [{}] [op={}] [{}] {}", conn.getLogString(),
                        (session != null ? session.getUser() : ""), new Long(requestID), "KeyModify",
                        keyName.toString() + (keyVersion != 0 ? "#" + String.valueOf(keyVersion) : ""), "Success");
            } catch (SocketTimeoutException ex) {
                message = ex.getMessage();
                log.error("modifyCustomAttributes", "exception in modifyCustomAttributes", ex);
                conn.close();
                try {
                    NAESessionBase.freeConnectionImpl(session, conn, true);
                } catch (IOException ex2) {
                    log.error("modifyCustomAttributes", ex2.getMessage());
                }
                continue;
            } catch (IOException ex) {
                message = ex.getMessage();
                log.error("modifyCustomAttributes", "exception in modifyCustomAttributes", ex);
                conn.close();
                try {
                    NAESessionBase.freeConnectionImpl(session, conn, true);
                } catch (IOException ex2) {
                    log.error("modifyCustomAttributes", ex2.getMessage());
                }
                continue;
            } catch (Exception ex) {
                log.error("modifyCustomAttributes", "Read error. {}", ex);
                conn.close();
                try {
                    NAESessionBase.freeConnectionImpl(session, conn, true);
                } catch (IOException ex2) {
                }
                NAEException.throwChainedException(ex);
            }
            isSuccessful = true;
            break;
        }
        // Exhausting the attempts throws an NAEException carrying the last I/O error message.
        if (!isSuccessful) {
            log.error("modifyCustomAttributes", message);
            throw new NAEException(message);
        }

        // Like modifyPermissions, records the serving device and returns the connection as good
        // after a confirmed change.
        stickyKey(conn, session, keyName.getKeyName());
        freeKMIPConnection(conn);
    }

    /**
     * Returns all the supported algorithms for the key.
     * 
     */
    public String[] getAllAlgorithms() {
        // Returns the cached array itself, not a copy, so changes made by the caller alter this
        // key's state.
        if (!infoLoaded) {
            refreshInfo();
        }
        if (!valid) {
            log.error("getAllAlgorithms", "The key is not valid");
            throw new NAEException("The key is not valid");
        }
        return algorithms;
    }

    /**
     * Generate a new version of the key.
     * 
     * @return the version number generated
     */
    public int generateVersion() {
        // isVersioned may itself call refreshInfo when the key's version is still unknown, and
        // throws if the key turns out invalid.
        if (!isVersioned()) {
            throw new NAEException("Cannot generate a new version for non-versioned key.");
        }

        Connection conn;
        try {
            if (Config.s_clusterSynchronizationDelay != 0) {
                conn = NAESessionBase.getConnection(session, keyName.toString());
            } else {
                conn = NAESessionBase.getConnection(session);
            }
        } catch (Exception ex) {
            throw new NAEException(ex);
        }

        log.debug("generateVersion", "Send request to NAE Server {}", conn.getIPAddress());
        long requestID = conn.nextRequestID();

        // A write failure closes the connection, releases it and throws; this method makes no
        // retries.
        try {
            XMLRequest.writeKeyVersionGenRequest(conn, requestID, keyName, conn.getVersionString(),
                    conn.getVersionPerRequest());
        } catch (IOException ex) {
            conn.close();
            try {
                NAESessionBase.freeConnectionImpl(session, conn, true);
            } catch (IOException ex2) {
            }
            throw new NAEException("Could not write key version gen request", ex);
        }

        try {
            KeyVersionGenResponseProcessor processor = new KeyVersionGenResponseProcessor();
            processor.processResponse(conn, Long.toString(requestID));
            // The server's new version becomes this object's current version, so later exports and
            // operations on this object use it.
            keyVersion = processor.getKeyVersion();
            keyVersionCopy = keyVersion;

            log.info("generateVersion", "[{}] [-] [{}] [{}] [op={}] [{}] {}", conn.getLogString(),
                    (session != null ? session.getUser() : ""), new Long(requestID), "KeyVersionGen",
                    keyName.toString() + "#" + keyVersion, "Success");
        } catch (Exception ex) {
            conn.close();
            throw new NAEException("Could not process key version gen response", ex);
        }
        // The device mapping is recorded before the connection is returned as good.
        stickyKey(conn, session, keyName.getKeyName());
        try {
            NAESessionBase.freeConnectionImpl(session, conn, false);
        } catch (IOException ex) {
        }
        log.debug("generateVersion", "generateVersion() Set got info to false");
        // Clearing infoLoaded makes the next getter reload info, picking up the new version list,
        // counts and IV.
        infoLoaded = false;
        return keyVersion;
    }

    /**
     * Import a new key to the NAE Server.
     * 
     * @param rawKey
     *            the key data to be imported
     * @param algorithm
     *            application level algorithm/mode/padding (null if none)
     * @param keySpec
     *            key parameters
     */
    public static void importKey(byte[] rawKey, String algorithm, NAEParameterSpec keySpec) {
        // Static: the parameter spec supplies name, length, session, permissions, flags and
        // attributes. Keys marked versioned in the spec are refused before any connection is
        // taken.
        if (keySpec.versioned) {
            throw new NAEException("Cannot import versioned key.");
        }
        byte[] keyData;

        // RSA material is sent as given. For any other algorithm, the bytes pass through
        // byteArray2Hex and then toByteArray before being sent.
        if (algorithm.equals("RSA")) {
            keyData = rawKey;
        } else {
            keyData = DalberexProvider.toByteArray(DalberexProvider.byteArray2Hex(rawKey));
        }

        Connection conn;
        try {
            conn = NAESessionBase.getConnection(keySpec.session);
        } catch (Exception ex) {
            log.error("importKey", "Cannot get connection. {}", ex);
            throw new NAEException(ex);
        }

        log.debug("importKey", "Send request to NAE Server {}", conn.getIPAddress());
        long requestID = conn.nextRequestID();

        // For a KMIP session no import request is written here; the connection is only recorded
        // for the key name and released.
        if (!(keySpec.session instanceof KMIPSession)) {
            try {
                PermissionList perm = null;
                // Permissions are wrapped in a PermissionList only when present; otherwise null is
                // passed to the request writer.
                if (keySpec.permissions != null) {
                    perm = new PermissionList(keySpec.permissions);
                }

                XMLRequest.writeKeyImportRequest(conn, requestID, keySpec.name, keySpec.length,
                        new AlgorithmName(algorithm), keyData, null, perm, keySpec.exportable, keySpec.deletable,
                        keySpec.attributes, conn.getVersionString(), conn.getVersionPerRequest());
            } catch (IOException ex) {
                log.error("importKey", "Could not write key import request. {}", ex);
                conn.close();
                try {
                    NAESessionBase.freeConnectionImpl(keySpec.session, conn, true);
                } catch (IOException ex2) {
                }
                NAEException.throwChainedException("Could not write key XML import request", ex);
            }

            // Any read error closes and releases the connection and rethrows; there is no retry.
            try {
                KeyImportResponseProcessor processor = new KeyImportResponseProcessor();
                processor.processResponse(conn, Long.toString(requestID));
                log.info("importKey", "[{}] [-] [{}] [{}] [op={}] [{}] {}", conn.getLogString(),
                        (keySpec.session != null ? keySpec.session.getUser() : ""), new Long(requestID), "KeyImport",
                        keySpec.name, "Success");
            } catch (Exception ex) {
                log.error("importKey", "Read error. {}", ex);
                conn.close();
                try {
                    NAESessionBase.freeConnectionImpl(keySpec.session, conn, true);
                } catch (IOException ex2) {
                }
                NAEException.throwChainedException(ex);
            }
        }
        // Records the device for the imported key's name, then releases the connection.
        stickyKey(conn, keySpec.session, keySpec.name.getKeyName());
        try {
            NAESessionBase.freeConnectionImpl(keySpec.session, conn, true);
        } catch (IOException ex2) {
        }
    }

    /**
     * Registers a key with the KMIP server using the given KMIP template.
     * 
     * @param rawKey
     *            the key data to be imported
     * @param keyName
     *            name of key
     * @param formatType
     *            is the format of the key
     * @param template
     *            kmip template
     * @return the UniqueIdentifier of the key
     */
    public String registerKey(byte[] rawKey, String keyName, KMIPKeyFormatTypes.KeyFormatType formatType,
            KMIPTemplate template) throws NAEException {
        // Registers raw key material under keyName using a named server-side template; only KMIP
        // sessions are accepted. Returns the unique identifier from the response item whose batch
        // ID matches the request ID. It also stores that identifier in uniqueIdentifier, or
        // returns null if no such item carries one.
        if (template == null) {
            throw new IllegalArgumentException("KMIPTemplate is null");
        }

        if (!(template.session instanceof KMIPSession)) {
            throw new NAEException("registerKey applies only to KMIP sessions");
        }

        Connection conn = null;

        try {
            conn = NAESessionBase.getConnection(template.session);
        } catch (Exception ex) {
            if (conn != null)
                freeKMIPConnection(conn);
            log.error("registerKey", "Cannot get connection. {}", ex);
            throw new NAEException(ex);
        }

        try {
            log.debug("registerKey", "Sending request via KMIP {}", conn.getIPAddress());

            long requestID = conn.nextRequestID();

            // getObjectType reports the subclass of this object, not of the new key, so this
            // should be called on a key object of the matching kind.
            KMIPRequest.writeKeyTemplateRegisterRequest(conn, requestID,
                    keyName, template.name, getObjectType(), formatType, rawKey, session);

            KMIPResponse response = new KMIPResponse();
            ResponseMessage responseMessage = response.getResponseMessage(conn);
            for (ResponseBatchItem batchItem : responseMessage.getResponseBatchItems()) {
                // Batch IDs come back as bytes and are compared as text with the decimal form of
                // the request ID.
                if (new String(batchItem.getBatchId().getBatchID()).equals(Long.toString(requestID))) {
                    // A matching item without a payload carries the server's error, whose result
                    // message is thrown.
                    if (batchItem.getResponsePayload() == null)
                        throw new NAEException(batchItem.getResultMessage().getResultMessage());

                    for (Object attr : batchItem.getResponsePayload().getAllResponsePayload()) {
                        if (attr instanceof UniqueIdentifier) {
                            uniqueIdentifier = (UniqueIdentifier) attr;
                            return uniqueIdentifier.getUniqueIdentifier();
                        }
                    }
                }
            }
        } catch (IOException ex) {
            log.error("registerKey", "Could not write key register request. {}", ex);
            NAEException.throwChainedException("Could not write key register request", ex);
        } finally {
            conn.close();
            try {
                NAESessionBase.freeConnectionImpl(session, conn, true);
            } catch (IOException ex2) {
            }
        }
        // Reached only when no matching item carried an identifier.
        stickyKey(conn, session, keyName);
        return null;
    }

    /**
     * Registers a key with the KMIP server.
     * 
     * @param rawKey
     *            the key data to be imported
     * @param algorithm
     *            application level algorithm/mode/padding (null if none)
     * @param type
     *            is the format of the key
     * @param keySpec
     *            key parameters
     * @return the UniqueIdentifier of the key
     */
    public String registerKey(byte[] rawKey, String algorithm, KMIPKeyFormatTypes.KeyFormatType type,
            NAEParameterSpec keySpec) throws NAEException {
        // Registers key material for the key this object names, using the parameter spec's length,
        // permissions and KMIP attributes. Returns the new unique identifier, or null when the
        // response carries none.
        if (keySpec == null) {
            throw new IllegalArgumentException("NAEParameterSpec is null");
        }
        if (!(keySpec.session instanceof KMIPSession)) {
            throw new NAEException("registerKey applies only to KMIP sessions");
        }

        // The spec's key name must equal this key's name; otherwise the call is refused before a
        // connection is taken.
        if (!(keySpec.name.getKeyName().equals(this.keyName.toString()))) {
            throw new IllegalArgumentException("NAEParameterSpec key name does not match key name parameter");
        }

        Connection conn;
        try {
            conn = NAESessionBase.getConnection(keySpec.session);
        } catch (Exception ex) {
            log.error("registerKey", "Cannot get connection. {}", ex);
            throw new NAEException(ex);
        }
        try {
            log.debug("registerKey", "Sending request via KMIP {}", conn.getIPAddress());
            long requestID = conn.nextRequestID();
            KMIPRequest.writeKeyRegisterRequest(conn, requestID, keySpec.name, getObjectType(), keySpec.length,
                    keySpec.permissions, keySpec.kmipAttributes, algorithm, type, rawKey, session);

            KMIPResponse response = new KMIPResponse();
            // readKMIPResponse closes and releases the connection itself if the read throws a
            // runtime exception.
            ResponseMessage responseMessage = readKMIPResponse(response, conn);
            // The connection is returned as good before the response is examined, so a server
            // error thrown below does not keep it.
            freeKMIPConnection(conn);
            for (ResponseBatchItem batchItem : responseMessage.getResponseBatchItems()) {
                if (new String(batchItem.getBatchId().getBatchID()).equals(Long.toString(requestID))) {
                    if (batchItem.getResponsePayload() == null)
                        throw new NAEException(batchItem.getResultMessage().getResultMessage());
                    for (Object attr : batchItem.getResponsePayload().getAllResponsePayload()) {
                        if (attr instanceof UniqueIdentifier) {
                            uniqueIdentifier = (UniqueIdentifier) attr;
                            return uniqueIdentifier.getUniqueIdentifier();
                        }
                    }
                }
            }
        } catch (IOException ex) {
            log.error("registerKey", "Could not write key register request. {}", ex);
            conn.close();
            try {
                NAESessionBase.freeConnectionImpl(keySpec.session, conn, true);
            } catch (IOException ex2) {
            }
            NAEException.throwChainedException("Could not write key register request", ex);
        }
        return null;
    }

    /**
     * Maps the concrete subclass to a KMIP object type. A subclass not listed here is sent as
     * SecretData.
     */
    private ObjectType.ObjectTypes getObjectType() {
        if (this instanceof NAEPrivateKey)
            return ObjectType.ObjectTypes.PrivateKey;
        else if (this instanceof NAEPublicKey)
            return ObjectType.ObjectTypes.PublicKey;
        else if (this instanceof NAESecretKey)
            return ObjectType.ObjectTypes.SymmetricKey;
        else
            return ObjectType.ObjectTypes.SecretData;
    }

    /**
     * Export the key material in the appropriate encoded format
     * 
     * @return the key data
     */
    public byte[] export() {
        // Returns the current key material. A KMIP key is read straight from the server.
        // Otherwise, the export policy is checked, then the session cache is tried, then the
        // server. On a server error, a disk copy is used if one exists.
        log.entry("export", "export key : " + this, new Object[0]);
        byte[] exportData = null;
        KeyExportData[] keyData = null;
        if (session instanceof KMIPSession) {
            return doXMLExport(false);
        }
        try {
            // The policy check comes before the cache, so a refused export is refused even when
            // the key material is already cached.
            policyExportEnforcer();
        } catch (RuntimeException e) {
            log.error("export", "export command : Error in enforcing policy");
            log.catching("export", e);
            throw e;
        }
        keyData = fetchFromCache(false);
        log.debug("export", "Cached key now : " + this);
        if (keyData != null) {
            // The last element of the cached array is used. For secret keys, the stored text is
            // decoded through hex2ByteArray; other keys return the text's bytes in the platform
            // default charset.
            int index = keyData.length - 1;
            if (this instanceof NAESecretKey) {
                return DalberexProvider.hex2ByteArray(keyData[index].getKeyData());
            }
            return keyData[index].getKeyData().getBytes();
        } else {
            try {

                // Nothing cached: the material is exported from the server, which may also fill
                // the cache.
                exportData = doXMLExport(true);
                return exportData;
            } catch (NAEException e) {
                log.error("export", "export command : Error in XML export command");
                log.catching("export", e);
                // On a server failure, a copy stored on disk is used if the session has one;
                // otherwise the server error is wrapped and thrown.
                keyData = getFromDisk(false);
                if (keyData != null) {
                    int index = keyData.length - 1;
                    if (this instanceof NAESecretKey) {
                        return DalberexProvider.hex2ByteArray(keyData[index].getKeyData());
                    }
                    return keyData[index].getKeyData().getBytes();
                } else {
                    throw new NAEException(e);
                }
            }
        }

    }

    /**
     * Only single-version lookups are served from disk. An all-versions request, or a session that
     * is not an NAESession, yields null.
     */
    protected KeyExportData[] getFromDisk(boolean allVersion) {
        KeyExportData[] keyData = null;
        if(allVersion){
            return null;
        }

        NAESession naeSession = getNaeSession();
        if (null == naeSession) {
            return null;
        }
        keyData = naeSession.getKeyFromDisk(this, allVersion);
        return keyData;
    }

    /**
     * Fills a missing session from the provider, then returns it only if it is an NAESession. A
     * KMIP session gives null, which disables the cache and disk lookups that depend on this
     * helper.
     */
    private NAESession getNaeSession() {
        try {
            if (session == null) {
                session = DalberexProvider.getSession();
            }
        } catch (IOException e1) {
            throw new NAEException(e1);
        } catch (XMLException e2) {
            throw new NAEException(e2);
        }
        if(!(session instanceof NAESession)){
            return null;
        }
        NAESession naeSession = (NAESession) session;
        return naeSession;
    }

    protected byte[] doXMLExport(boolean isPolicyCalled) {

        log.entry("doXMLExport", "doXMLExport key : " + this.getKeyVersion(), new Object[0]);
        // For KMIP, the material comes from a Get request, and any error is logged and turned into
        // a null result instead of an exception.
        if (session instanceof KMIPSession) {
            KMIPResponse resp = new KMIPResponse();
            try {
                Connection conn = Session.getConnection(session);
                KMIPRequest.writeGetKeyRequest(conn, keyName.getKeyName(), session);
                byte[] material = resp.processGetKeyResponse(conn);
                freeKMIPConnection(conn);
                return material;
            } catch (Exception fe) {
                log.error("doXMLExport", fe.getMessage());
                return null;
            }
        }
        // Non-KMIP export through exportXML; a null result from it passes through as null.
        KeyExportData[] keyData = doXMLExport(false, isPolicyCalled);
        if (keyData == null) {
            return null;
        }
        int index = 0;
        // With the persistent cache on, exportXML requests every version, so the current version's
        // element is picked at keyVersion - 1: keyVersion 2 reads keyData[1]. Otherwise the
        // request covers one version and element 0 is used.
        if (keyVersion > 0 && com.dalberex.internal.config.Config.s_persistCacheEnabled) {
            index = keyVersion - 1;
        }
        if (this instanceof NAESecretKey) {
            return DalberexProvider.hex2ByteArray(keyData[index].getKeyData());
        }
        return keyData[index].getKeyData().getBytes();
    }

    /**
     * Export the key material
     * 
     * @param allVersions
     * @return the key data in an appropriate encoding
     */
    public KeyExportData[] export(boolean allVersions) {
        return export(allVersions, null);
    }

    public KeyExportData[] doXMLExport(boolean allVersions, boolean isPolicyCalled) {
        return exportXML(allVersions, null, isPolicyCalled);
    }

    /**
     * Returns the name string exactly as passed to the constructor, including any "#version" part.
     * It stays null for keys created on a KMIP session.
     */
    public String getOrgName() {
        return orgName;
    }

    /**
     * Name of this key in the local key cache: the key name, then "#all" for a "name#all" key or
     * "#" and the version for a key named with an explicit version ("k#3"). A generic name stays
     * bare. Public and private keys add their suffix from Config before the version.
     */
    protected String getCachedKeyName() {
        String name = getName();
        if (this._encryptAll) {
            name = name + "#all";
        } else if (this.keyVersion != -1 && !isGenericRequest()) {
            name = name + "#" + this.keyVersion;
        }
        return name;
    }

    /**
     * Export the key material specifying the key format
     * 
     * @param allVersions
     * @param format
     *            the key format, or null
     * @return the key data in the format specified
     */
    public KeyExportData[] export(boolean allVersions, String format) {
        try {
            policyExportEnforcer();
        } catch (RuntimeException e) {
            log.error("export", "export command : Error in enforcing policy");
            log.catching("export", e);
            throw e;
        }
        // A key opened at a fixed version exports only that version, whatever the caller asked
        // for.
        if (!genericRequest) {
            allVersions = false;
        }
        KeyExportData[] keyData = null;
        keyData = fetchFromCache(allVersions);

        if (keyData != null) {
            return keyData;
        } else {
            KeyExportData[] exportData = null;
            try {
                // format reaches only the server request; a cache or disk hit returns stored data
                // whatever format was asked for.
                exportData = exportXML(allVersions, format, true);

            } catch (NAEException e) {
                log.error("export", "export command : Error in XML export command");
                log.catching("export", e);
                exportData = getFromDisk(allVersions);
                if (null == exportData) {
                    throw new NAEException(e);
                }
            }
            return exportData;
        }
    }

    /**
     * Writes an export request and caches the result for secret keys when caching allows it. The
     * loop tests numberOfRetry-- > 0, so there are exactly pool-count attempts: 2 pools give 2
     * attempts, one fewer than refreshInfo makes. Only read timeouts and I/O errors lead to
     * another attempt.
     */
    private KeyExportData[] exportXML(boolean allVersions, String format, boolean isPolicyCalled) {

        if (log.isInfoEnabled()) {
            log.entry("doXMLExport");
        }

        KeyExportData[] keyData = null;
        Connection conn = null;
        long requestID = 0L;
        int numberOfRetry = getRetryCount();
        if (log.isInfoEnabled()) {
            log.info("doXMLExport", "export: number of retry: " + numberOfRetry);
        }
        int count = 0;
        // Thrown as is when no attempt succeeds, including when the pool count is 0 and the loop
        // never runs.
        String message = "export is failed due to time out";

        while (numberOfRetry-- > 0) {
            try {
                if (Config.s_clusterSynchronizationDelay != 0) {
                    conn = NAESessionBase.getConnection(session, keyName.toString());
                } else {
                    conn = NAESessionBase.getConnection(session);
                }
            } catch (Exception ex) {
                throw new NAEException(ex);
            }

            if (log.isDebugEnabled())
                log.debug("doXMLExport", "Send request to NAE Server {}", conn.getIPAddress());
            requestID = conn.nextRequestID();

            try {
                // The export policy is checked again on every attempt, just before the request is
                // written.
                policyExportEnforcer();
                // With the persistent cache on, all versions are always requested, so the whole
                // set can be cached and later indexed by version.
                if (Config.s_persistCacheEnabled) {
                    XMLRequest.writeKeyExportRequest(conn, requestID, keyName, keyVersion, true, format, null,
                            conn.getVersionString(), conn.getVersionPerRequest());
                } else {
                    XMLRequest.writeKeyExportRequest(conn, requestID, keyName, keyVersion, allVersions, format, null,
                            conn.getVersionString(), conn.getVersionPerRequest());
                }

            } catch (IOException ex) {
                // A write failure is not retried: the connection is closed, released, and the
                // error thrown.
                message = ex.getMessage();
                conn.close();
                try {
                    NAESessionBase.freeConnectionImpl(session, conn, true);
                } catch (IOException ex2) {
                }
                throw new NAEException("Could not write key export request", ex);
            }

            try {
                KeyExportResponseProcessor processor = new KeyExportResponseProcessor();
                processor.processResponse(conn, Long.toString(requestID));
                if (log.isDebugEnabled()) {
                    log.info("doXMLExport", "[{}] [-] [{}] [{}] [op={}] [{}] {}", conn.getLogString(),
                            (session != null ? session.getUser() : ""), new Long(requestID), "KeyExport",
                            keyName.toString() + "#" + (keyVersion != 0 ? String.valueOf(keyVersion) : ""), "Success");
                }

                // The processor's exportedKeys holds the exported entries, one per version
                // returned.
                keyData = processor.exportedKeys;

            } catch (SocketTimeoutException e) {
                log.error("doXMLExport", "read time out in processing response from the server", e);
                message = e.getMessage();
                conn.close();
                try {
                    NAESessionBase.freeConnectionImpl(session, conn, true);
                } catch (IOException e1) {
                    log.error("doXMLExport", "got io exception while freeing the connection", e1);
                }
                continue;
            } catch (IOException e) {
                log.error("doXMLExport", "got exception", e);
                message = e.getMessage();
                conn.close();
                try {
                    NAESessionBase.freeConnectionImpl(session, conn, true);
                } catch (IOException e1) {
                }
                continue;

            } catch (Exception ex) {
                // Other read errors release the connection and leave the loop without counting a
                // success, so the method throws the saved message below. A non-fatal server error
                // is thrown at once, wrapped in NAEException.
                log.error("doXMLExport", "got exception", ex);
                message = ex.getMessage();
                conn.close();
                try {
                    NAESessionBase.freeConnectionImpl(session, conn, true);
                } catch (IOException ex2) {
                    log.error("doXMLExport", "got io exception while freeing the connection", ex2);
                    throw new NAEException("Could not write key export request", ex2);
                }
                if (ex instanceof NonFatalErrorFromServerException) {
                    throw new NAEException(ex);
                }
                break;
            } finally {
                // wipe the buffers that held the exported key material
                if (conn.getReadBuffer() != null) {
                    for (int i = 0; i < conn.getReadBuffer().length; i++) {
                        conn.getReadBuffer()[i] = 0;
                    }
                }
                // Buffers of the read buffer's length from the thread-local allocator are also
                // overwritten: characters with spaces and bytes with zero.
                BufferAllocator ba = ThreadLocalBufferAllocator.getBufferAllocator();
                if (ba != null) {
                    char[] chars = ba.getCharBuffer(conn.getReadBuffer().length);
                    if (chars != null)
                        for (int i = 0; i < chars.length; i++)
                            chars[i] = ' ';
                    byte[] bytes = ba.getByteBuffer(conn.getReadBuffer().length);
                    if (bytes != null)
                        for (int i = 0; i < bytes.length; i++)
                            bytes[i] = 0;
                }
            }
            // Reached only after a successful read; count records that success for the check after
            // the loop.
            count++;
            break;
        }

        if (count == 0) {
            throw new NAEException(message);
        }

        // After a successful export the connection goes back to the pool as good.
        freeKMIPConnection(conn);

        // Only secret keys are cached, and only when the global key cache is not disabled and this
        // key allows caching.
        if (this instanceof NAESecretKey
                && (Config.s_keyCacheEnabled != Config.KEY_CACHE_DISABLED && cacheAllowed)) {
            try {
                if (session == null) {
                    session = DalberexProvider.getSession();
                }
            } catch (IOException e1) {
                throw new NAEException(e1);
            } catch (XMLException e2) {
                throw new NAEException(e2);
            }
            if (log.isDebugEnabled()) {
                log.debug("doXMLExport", "SetCacheKeyData" + this.getKeyVersion());
            }
            // With the persistent cache, the data is cached as the full version set, matching the
            // all-versions request above.
            if (Config.s_persistCacheEnabled) {
                setCacheKeyData((NAEKey) this, keyData, true);
            } else {
                setCacheKeyData((NAEKey) this, keyData, allVersions);
            }

        }

        log.exit("doXMLExport");
        return keyData;
    }

    /**
     * Aligns keyVersion with maKey, the highest active version found by refreshInfo, then asks the
     * session cache. When the version is still unknown, info is loaded for all versions and maKey
     * is stored in the session's per-name map. If that load fails, the version saved in the map is
     * reused. Returns null for sessions that are not NAESession.
     */
    protected KeyExportData[] fetchFromCache(boolean allVersion) {
        log.entry("fetchFromCache", "fetchFromCache key version : " + this.keyVersion, new Object[0]);
        KeyExportData[] result = null;

        NAESession naeSession = getNaeSession();
        if (null == naeSession) {
            return null;
        }

        // A known maKey fills an unknown version without a server call: keyVersion -1 and maKey 4
        // give 4.
        if (keyVersion < 0 && maKey > 0) {
            keyVersion = maKey;
        }
        if (keyVersion < 0) {
            try {
                // getKeyInfoData(true) runs refreshInfo for all versions, which sets maKey when an
                // active version exists.
                getKeyInfoData(true);
                keyVersion = maKey;
                Map<String, Integer> maks = naeSession.getMaks();
                String keyName = getName();
                maks.put(keyName, maKey);
            } catch (Exception e) {
                log.error("fetchFromCache", "fetchKeyInfo command : Error in keyinfo");
                log.catching("fetchFromCache", e);
                // Falls back to the version last stored for this name, if any; otherwise
                // keyVersion stays -1.
                if ((naeSession.getMaks() != null) && (naeSession.getMaks().size() > 0)
                        && (naeSession.getMaks().get(getName()) != null)) {
                    keyVersion = ((Integer) naeSession.getMaks().get(getName())).intValue();
                }
            }
        }
        // For a generic key, a known maKey always wins: keyVersion 2 with maKey 3 looks up version
        // 3. A key named with a fixed version is not generic and keeps its version.
        if (genericRequest && maKey >= 0) {
            log.debug("fetchFromCache", "Existing key version : " + keyVersion + " MAK key version : " + maKey);
            if (keyVersion != maKey) {
                keyVersion = maKey;
            }
        }
        result = naeSession.getKeyFromCache(this, allVersion);
        log.exit("fetchFromCache", result);
        return result;

    }

    /**
     * Modifies a key version state
     * 
     * @param keyVersionToModify
     *            the key version to modify
     * @param versionState
     *            the new key version state
     */
    public void modifyVersion(int keyVersionToModify, String versionState) {
        // Changes the state of one version on the server. keyVersionToModify need not be this
        // object's current version, and no retries are made.
        Connection conn;
        try {
            if (Config.s_clusterSynchronizationDelay != 0) {
                conn = NAESessionBase.getConnection(session, keyName.toString());
            } else {
                conn = NAESessionBase.getConnection(session);
            }
        } catch (Exception ex) {
            throw new NAEException(ex);
        }

        log.debug("modifyVersion", "Send request to NAE Server {}", conn.getIPAddress());
        long requestID = conn.nextRequestID();

        try {
            XMLRequest.writeKeyVersionModifyRequest(conn, requestID, keyName, keyVersionToModify, versionState,
                    conn.getVersionString(), conn.getVersionPerRequest());
        } catch (IOException ex) {
            conn.close();
            try {
                NAESessionBase.freeConnectionImpl(session, conn, true);
            } catch (IOException ex2) {
            }
            throw new NAEException("Could not write key version modify request", ex);
        }

        try {
            KeyVersionModifyResponseProcessor processor = new KeyVersionModifyResponseProcessor();
            processor.processResponse(conn, Long.toString(requestID));
            log.info("modifyVersion", "[{}] [-] [{}] [{}] [op={}] [{}] {}", conn.getLogString(),
                    (session != null ? session.getUser() : ""), new Long(requestID), "KeyVersionModify",
                    keyName + "#" + keyVersionToModify, "Success");
        } catch (Exception ex) {
            log.error("modifyVersion", "Read error. {}", ex);
            conn.close();
            try {
                NAESessionBase.freeConnectionImpl(session, conn, true);
            } catch (IOException ex2) {
            }
            NAEException.throwChainedException(ex);
        }
        // The device mapping is recorded, then the connection is returned as good.
        stickyKey(conn, session, keyName.getKeyName());
        freeKMIPConnection(conn);
        log.debug("modifyVersion", "modifyVersion() set to false");
        // Forces the next getter to reload info, so the version states and counts reflect the
        // change.
        infoLoaded = false;
    }

    /**
     * Clones the key
     * 
     * @param newKeyName
     *            the key name
     */
    public void cloneKey(String newKeyName) {

        // Versioned keys cannot be cloned; isVersioned may contact the server to find out.
        if (isVersioned()) {
            throw new NAEException("Cannot clone versioned key.");
        }

        Connection conn;
        try {
            if (Config.s_clusterSynchronizationDelay != 0) {
                conn = NAESessionBase.getConnection(session, keyName.toString());

            } else {
                conn = NAESessionBase.getConnection(session);
            }
        } catch (Exception ex) {
            throw new NAEException(ex);
        }

        // KMIP keys are cloned on the client by exporting and re-registering. The connection taken
        // above is released in finally whether or not that succeeds.
        if (session instanceof KMIPSession) {
            try {
                cloneKMIPKey(conn, newKeyName);
            } catch (Exception ex) {
                throw new NAEException(ex);
            } finally {
                freeKMIPConnection(conn);
            }
            return;
        }

        log.debug("cloneKey", "Send request to NAE Server {}", conn.getIPAddress());
        long requestID = conn.nextRequestID();

        try {
            // The XML path asks the server to copy the key under the new name in one request.
            XMLRequest.writeKeyCloneRequest(conn, requestID, keyName, new KeyNameRequest(newKeyName),
                    conn.getVersionString(), conn.getVersionPerRequest());
        } catch (IOException ex) {
            conn.close();
            try {
                NAESessionBase.freeConnectionImpl(session, conn, true);
            } catch (IOException ex2) {
            }
            throw new NAEException("Could not write key clone request", ex);
        }

        try {
            KeyCloneResponseProcessor processor = new KeyCloneResponseProcessor();
            processor.processResponse(conn, Long.toString(requestID));
            log.info("cloneKey", "[{}] [-] [{}] [{}] [op={}] [{}] {}", conn.getLogString(),
                    (session != null ? session.getUser() : ""), new Long(requestID), "KeyClone", newKeyName,
                    "Success");
        } catch (Exception ex) {
            log.error("cloneKey", "Read error. {}", ex);
            conn.close();
            try {
                NAESessionBase.freeConnectionImpl(session, conn, true);
            } catch (IOException ex2) {
            }
            NAEException.throwChainedException(ex);
        }

        // The device is recorded under the source key's name, not the new one.
        stickyKey(conn, session, keyName.getKeyName());
        freeKMIPConnection(conn);
    }

    /*
     * Clones a KMIP key: exports its material and registers it under the new name with the same KMIP attributes.
     */
    private void cloneKMIPKey(Connection conn, String newKeyName) throws NAEException, Exception {

        // Asks the server for the source key's attributes, which the new key reuses.
        KMIPAttributes getAttributes = new KMIPAttributes();
        getAttributes.add(KMIPAttributeNames.KMIPAttribute.ApplicationSpecificInformation);
        getAttributes.add(KMIPAttributeNames.KMIPAttribute.CryptographicAlgorithm);
        getAttributes.add(KMIPAttributeNames.KMIPAttribute.CryptographicLength);
        getAttributes.add(KMIPAttributeNames.KMIPAttribute.ContactInformation);
        getAttributes.add(KMIPAttributeNames.KMIPAttribute.Link);
        getAttributes.add(KMIPAttributeNames.KMIPAttribute.ObjectGroup);
        getAttributes.add(KMIPAttributeNames.KMIPAttribute.ContactInformation);
        KMIPAttributes got = getKMIPAttributes(getAttributes);

        // The key material is read from the server in plain form and registered under the new name
        // in Raw format.
        byte[] stuff = doXMLExport(false);

        // The new key takes the source's cryptographic length and the attribute set fetched above.
        NAEParameterSpec spec = new NAEParameterSpec(newKeyName, got.getCryptographicLength(), got,
                (KMIPSession) session);

        // The new key object has the same kind as this one, so registerKey sends the matching
        // object type. Anything that is neither secret nor public is handled as private.
        if (this instanceof NAESecretKey) {
            NAESecretKey naeSK = getSecretKey(newKeyName, session);
            naeSK.registerKey(stuff, got.getCryptographicAlgorithm().getPrintName(),
                    KMIPKeyFormatTypes.KeyFormatType.Raw, spec);
        } else if (this instanceof NAEPublicKey) {
            NAEPublicKey naePK = getPublicKey(newKeyName, session);
            naePK.registerKey(stuff, got.getCryptographicAlgorithm().getPrintName(),
                    KMIPKeyFormatTypes.KeyFormatType.Raw, spec);
        } else {
            NAEPrivateKey naePK = getPrivateKey(newKeyName, session);
            naePK.registerKey(stuff, got.getCryptographicAlgorithm().getPrintName(),
                    KMIPKeyFormatTypes.KeyFormatType.Raw, spec);
        }
    }

    /**
     * Key material is not exposed through the Key interface; export and getKeyData are the ways to
     * read it.
     */
    @Override
    public byte[] getEncoded() {
        return null;
    }

    /**
     * Only KMIP keys report a format; for every other session type this returns null.
     */
    @Override
    public String getFormat() {
        if (session instanceof KMIPSession) {
            if (format == null && !infoLoaded) {
                refreshInfo();
            }
            return format;
        }
        return null;
    }

    /**
     * Retrieve a private key
     * 
     * @param name
     *            the key name
     * @return the private key
     */
    public static NAEPrivateKey getPrivateKey(String name) {
        // If the provider cannot supply a session, the key is built with a null session.
        // getNaeSession and getLocalInfo later try the provider again.
        NAESession session;
        try {
            session = (NAESession) DalberexProvider.getSession();
        } catch (IOException ioe) {
            session = null;
        } catch (XMLException xmle) {
            session = null;
        }
        return new NAEPrivateKey(name, session);
    }

    /**
     * Retrieve a private key
     * 
     * @param name
     *            the key name
     * @param session
     *            the session
     * @return retrieved key
     */
    public static NAEPrivateKey getPrivateKey(String name, NAESessionInterface session) {

        return new NAEPrivateKey(name, session);
    }

    /**
     * Retrieve a public key
     * 
     * @param name
     *            the key name
     * @return the public key
     */
    public static NAEPublicKey getPublicKey(String name) {
        // Same session lookup as getPrivateKey(String); the name is passed unescaped.
        NAESession session;
        try {
            session = (NAESession) DalberexProvider.getSession();
        } catch (IOException ioe) {
            session = null;
        } catch (XMLException xmle) {
            session = null;
        }
        return new NAEPublicKey(name, session);
    }

    /**
     * Retrieve a public key
     * 
     * @param name
     * @param session
     *            the session
     * @return the requested key
     */
    public static NAEPublicKey getPublicKey(String name, NAESessionInterface session) {
        return new NAEPublicKey(name, session);
    }

    /**
     * Retrieve a secret key
     * 
     * @param name
     *            the key name
     * @return the secret key
     */
    public static NAESecretKey getSecretKey(String name) {
        // Same session fallback as getPrivateKey(String), but the name is XML-escaped.
        NAESession session;
        try {
            session = (NAESession) DalberexProvider.getSession();
        } catch (IOException ioe) {
            session = null;
        } catch (XMLException xmle) {
            session = null;
        }
        // The name is XML-escaped before construction, so "a&b" is stored, and later returned by
        // getName(), as "a&amp;b".
        return new NAESecretKey(StringEscapeUtils.escapeXml(name), session);
    }

    /**
     * Retrieve a secret key
     * 
     * @param name
     *            the key name
     * @param session
     *            NAESessionInterface
     * @return the secret key
     */
    public static NAESecretKey getSecretKey(String name, NAESessionInterface session) {
        // Escapes the name like the one-argument form: "a<b" becomes "a&lt;b". Private and public
        // key names are not escaped.
        return new NAESecretKey(StringEscapeUtils.escapeXml(name), session);
    }

    /**
     * Get all keys associated with the session
     * 
     * @return array of keys (of any type)
     */
    public static NAEKey[] getKeys() {
        return getKeys(null);
    }

    /**
     * Get all keys associated with the session
     * 
     * @param session
     *            If the session is KMIPSession, returned objects will reflect the actual key type.
     * @return array of keys (of any type)
     */
    public static NAEKey[] getKeys(NAESessionInterface session) {

        // KMIP sessions use a Locate-based listing; all other sessions send one key query request
        // with no retries.
        if (session instanceof KMIPSession) {
            return getKMIPKeys(session);
        }
        Connection conn;
        try {
            conn = NAESessionBase.getConnection(session);
        } catch (Exception ex) {
            throw new NAEException(ex);
        }

        log.debug("getKeys", "Send request to NAE Server {}", conn.getIPAddress());
        long requestID = conn.nextRequestID();

        try {
            XMLRequest.writeKeyQueryRequest(conn, requestID, conn.getVersionString(), conn.getVersionPerRequest());
        } catch (IOException ex) {
            conn.close();
            try {
                NAESessionBase.freeConnectionImpl(session, conn, true);
            } catch (IOException ex2) {
            }
            throw new NAEException("Could not write key query request", ex);
        }
        KeyQueryResponseProcessor processor;
        try {
            processor = new KeyQueryResponseProcessor();
            processor.processResponse(conn, Long.toString(requestID));
            log.info("getKeys", "[{}] [-] [{}] [{}] [op={}] [{}] {}", conn.getLogString(),
                    (session != null ? session.getUser() : ""), new Long(requestID), "KeyQuery", "", "Success");
        } catch (Exception ex) {
            conn.close();
            try {
                NAESessionBase.freeConnectionImpl(session, conn, true);
            } catch (IOException ex2) {
            }
            throw new NAEException("Could not process key gen response", ex);
        }
        // The connection is returned as good before the key objects are handed back.
        try {
            NAESessionBase.freeConnectionImpl(session, conn, false);
        } catch (IOException ex) {
            throw new NAEException(ex);
        }
        NAEKey[] keys = processor.keys;
        // Keys parsed from the response get the caller's session, which may be null.
        for (int i = 0; i < keys.length; i++) {
            keys[i].session = session;
        }
        return keys;
    }

    /**
     * Uses the KMIP "Locate" message to retrieve all objects associated with the session. (Locate is called with
     * no attributes, to return all objects)
     * 
     * @return an array of objects for this session, or null if the Locate fails.
     */
    private static NAEKey[] getKMIPKeys(NAESessionInterface session) {
        // Each located identifier is fetched as a managed object. Objects of other types leave
        // their slot null, so the returned array may contain null entries.
        KMIPSession ksession = (KMIPSession) session;
        Set<String> managedObjectIdentifiers = null;
        try {
            /* Does a Locate with no attributes */
            managedObjectIdentifiers = ksession.locate((KMIPAttributes) null);
        } catch (Exception ex) {
            log.debug("getKMIPKeys", "Exceeeption locating all keys");
            // A failed Locate yields null rather than an exception.
            return null;
        }
        NAEKey[] answer = new NAEKey[managedObjectIdentifiers.size()];
        int index = 0;
        Object managedObject = null;

        for (String uid : managedObjectIdentifiers) {
            try {
                managedObject = ksession.getManagedObject(uid);
            } catch (Exception ex) {
                throw new NAEException(ex);
            }
            if (managedObject instanceof NAEPublicKey)
                answer[index] = (NAEPublicKey) managedObject;
            else if (managedObject instanceof NAEPrivateKey)
                answer[index] = (NAEPrivateKey) managedObject;
            else if (managedObject instanceof NAESecretKey)
                answer[index] = (NAESecretKey) managedObject;
            index++;
        }
        return answer;
    }

    /**
     * Deletes the key on the server.
     */
    public synchronized void delete() {
        // Deleting a key that is already invalid does nothing, so a second delete on the same
        // object sends no request.
        if (!this.valid) {
            return;
        }

        Connection conn = null;

        try {
            if (Config.s_clusterSynchronizationDelay != 0) {
                conn = NAESessionBase.getConnection(session, keyName.toString());
            } else {
                conn = NAESessionBase.getConnection(session);
            }
        } catch (Exception ex) {
            if (conn != null)
                freeKMIPConnection(conn);
            throw new NAEException(ex);
        }

        log.debug("delete", "Send request to NAE Server {}", conn.getIPAddress());
        long requestID = conn.nextRequestID();

        if (session instanceof KMIPSession) {
            // The KMIP writer returns the batch ID to look for in the response, which replaces the
            // connection's request ID.
            requestID = writeKMIPDeleteRequest(conn, requestID);

            processKMIPDeleteResponse(conn, requestID);
        } else {
            writeXMLDeleteRequest(conn, requestID);
            processXMLDeleteResponse(conn, requestID);
        }
        freeKMIPConnection(conn);
        // The key is marked invalid only after the server confirms the deletion. Most getters then
        // throw, and the KMIP attribute calls return null.
        this.valid = false;

    }

    /**
     * Failures close and release the connection and are rethrown.
     */
    private void processXMLDeleteResponse(Connection conn, long requestID) {
        try {
            KeyDeleteResponseProcessor processor = new KeyDeleteResponseProcessor();
            processor.processResponse(conn, Long.toString(requestID));
            log.info("processXMLDeleteResponse", "[{}] [-] [{}] [{}] [op={}] [{}] {}", conn.getLogString(),
                    (session != null ? session.getUser() : ""), new Long(requestID), "DestroyKey", keyName,
                    "Success");
            // After a confirmed delete, the key-to-device mapping for this name is dropped.
            if (com.dalberex.internal.config.Config.s_clusterSynchronizationDelay != 0 && session != null) {
                session.removeKeyToDeviceIPMapping(keyName.toString());
            }
        } catch (Exception ex) {
            conn.close();
            try {
                NAESessionBase.freeConnectionImpl(session, conn, true);
            } catch (IOException ex2) {
            }
            NAEException.throwChainedException(ex);
        }
    }

    /**
     * Only the item whose batch ID matches is checked; a status other than Success throws that
     * item's result message.
     */
    private void processKMIPDeleteResponse(Connection conn, long requestID) {
        try {
            KMIPResponse processor = new KMIPResponse();
            ResponseMessage responseMessage = processor.getResponseMessage(conn);
            for (ResponseBatchItem batchItem : responseMessage.getResponseBatchItems()) {
                if (new String(batchItem.getBatchId().getBatchID()).equals(Long.toString(requestID))) {
                    if (batchItem.getResultStatus().getResultStatus() != KMIPResultStatuses.Statuses.Success)
                        throw new NAEException(batchItem.getResultMessage().getResultMessage());
                }
            }
            log.info("processKMIPDeleteResponse", "[{}] [-] [{}] [{}] [op={}] [{}] {}", conn.getLogString(), "",
                    new Long(requestID), "Destroy", keyName.toString(), "Success");

            if (com.dalberex.internal.config.Config.s_clusterSynchronizationDelay != 0 && session != null) {
                session.removeKeyToDeviceIPMapping(keyName.toString());
            }
        } catch (Exception ex) {
            conn.close();
            try {
                NAESessionBase.freeConnectionImpl(session, conn, true);
            } catch (IOException ex2) {
            }
            NAEException.throwChainedException(ex);
        }
    }

    /**
     * Any write error closes and releases the connection and is rethrown as NAEException.
     */
    private void writeXMLDeleteRequest(Connection conn, long requestID) {
        try {
            XMLRequest.writeKeyDelRequest(conn, requestID, keyName, conn.getVersionString(),
                    conn.getVersionPerRequest());
        } catch (Exception ex) {
            conn.close();
            try {
                NAESessionBase.freeConnectionImpl(session, conn, true);
            } catch (IOException ex2) {
            }
            NAEException.throwChainedException("Could not write key del request", ex);
        }
    }

    /**
     * Returns the batch ID produced by the KMIP writer, which processKMIPDeleteResponse then
     * matches.
     */
    private long writeKMIPDeleteRequest(Connection conn, long requestID) {
        try {
            requestID = KMIPRequest.writeDelRequest(conn, requestID, keyName, session);
        } catch (Exception ex) {
            conn.close();
            NAEException.throwChainedException("Could not write key del request", ex);
            try {
                NAESessionBase.freeConnectionImpl(session, conn, true);
            } catch (IOException ex2) {
            }
        }
        return requestID;
    }

    /**
     * Get the key name.
     *
     * @return key name
     */
    public String getName() {
        // Returns the stored name. It is XML-escaped when created by getSecretKey and has no "#"
        // part when the key was named with a version.
        return keyName.toString();
    }

    /**
     * Changes only the local name; nothing is sent to the server.
     */
    protected void renameKey(String newName) {
        keyName = new KeyNameRequest(newName);
    }

    /**
     * Get the versioned quick access flag. The versioned quick access flag will be set to true if keyName after # is
     * 'all' or some version number.
     * 
     * @return true if this key is treated as versioned
     */
    public boolean isVersioned() {

        // A known version decides at once: 3 gives true and 0 gives false. allVersions or "#all"
        // also gives true. Only for an unknown version (-1) is the server consulted, and the
        // versioned flag set by refreshInfo is returned. After a failed refresh no new attempt is
        // made, and the current flag, false by default, is returned.
        if (keyVersion > 0 || allVersions || _encryptAll) {
            versioned = true;
        } else if (keyVersion == 0) {
            versioned = false;
        } else {
            if (!infoLoaded && !refreshFailed) {
                refreshInfo();
            }
            if (!valid) {
                throw new NAEException("The key is not valid");
            }
        }

        // refreshInfo sets keyVersion to 0 for a non-versioned key, so this recheck covers a
        // refresh made just above.
        if (keyVersion == 0) // version 0: treat the key as non-versioned
        {
            versioned = false;
        }
        if (log.isDebugEnabled()) {
            log.debug("isVersioned", "return: " + versioned + ",_allVersion: " + allVersions + ",_encall" + _encryptAll
                    + ",got info: " + infoLoaded);
        }
        return versioned;
    }

    /**
     * Same decision as isVersioned, without allVersions, _encryptAll or the debug log, so an
     * "#all" key with an unknown version still consults the server.
     */
    boolean checkVersioned() {
        if (keyVersion > 0) {
            versioned = true;
        } else if (keyVersion == 0) {
            versioned = false;
        } else {
            if (!infoLoaded && !refreshFailed) {
                refreshInfo();
            }
            if (!valid) {
                throw new NAEException("The key is not valid");
            }
        }

        if (keyVersion == 0) // version 0: treat the key as non-versioned
        {
            versioned = false;
        }
        return versioned;
    }

    /**
     * Return the symmetric quick access flag
     * 
     * @return true if symmetric
     */
    public boolean isSymmetric() {
        return symmetric;
    }

    /**
     * Return the deletable flag
     * 
     * @return true if key is deletable.
     */
    public boolean isDeletable() {
        // Like most getters below: info is loaded once on first use, and a key the server reported
        // missing, or that was deleted, throws.
        if (!infoLoaded) {
            refreshInfo();
        }
        if (!valid) {
            throw new NAEException("The key is not valid");
        }
        return deletable;
    }

    /**
     * Return the exportable flag
     * 
     * @return true if key is exportable
     */
    public synchronized boolean isExportable() {
        if (!infoLoaded) {
            refreshInfo();
        }
        if (!valid) {
            throw new NAEException("The key is not valid");
        }
        return exportable;
    }

    /**
     * Return the key size
     * 
     * @return the key size
     */
    public int getKeySize() {
        if (!infoLoaded) {
            refreshInfo();
        }
        if (!valid) {
            throw new NAEException("The key is not valid");
        }
        return keySize;
    }

    public int getAllKeyVersions() {
        if (!infoLoaded) {
            refreshInfo();
        }
        if (!valid) {
            throw new NAEException("The key is not valid");
        }
        return allKeyVersionCount;
    }

    public int getActiveKeyVersions() {
        if (!infoLoaded) {
            refreshInfo();
        }
        if (!valid) {
            throw new NAEException("The key is not valid");
        }
        return activeKeyVersionCount;
    }

    public int getRestrictedKeyVersions() {
        if (!infoLoaded) {
            refreshInfo();
        }
        if (!valid) {
            throw new NAEException("The key is not valid");
        }
        return restrictedKeyVersionCount;
    }

    /**
     * Version given in the constructor's name, or -1 if none was given.
     */
    protected int getV() {
        return this.originalKeyVersion;
    }

    /**
     * Updated by the constructor, refreshInfo and generateVersion. fetchFromCache changes
     * keyVersion but not this copy.
     */
    protected int getKeyV() {
        return this.keyVersionCopy;
    }

    protected synchronized void setKeyVersion(int version) {
        this.keyVersion = version;
    }

    /**
     * Non-versioned keys report 0. A known version returns without a server call. Otherwise info
     * is loaded unless a refresh already failed, in which case -1 can be returned.
     */
    public synchronized int getKeyVersion() {
        if (!isVersioned()) {
            return 0;
        }

        if (keyVersion != -1) {
            return keyVersion;
        }

        if (!refreshFailed) {
            if (!infoLoaded) {
                refreshInfo();
            }
            if (!valid) {
                throw new NAEException("The key is not valid");
            }
        }

        return keyVersion;
    }

    public int getRetiredKeyVersions() {
        if (!infoLoaded) {
            refreshInfo();
        }
        if (!valid) {
            throw new NAEException("The key is not valid");
        }
        return retiredKeyVersionCount;
    }

    /**
     * Set the key data
     * 
     * @param data
     *            the key material
     */
    public void setKeyData(byte[] data) {
        // Stores a copy, so the caller may clear its own array afterwards; a null argument throws
        // NullPointerException.
        keyData = new byte[data.length];
        System.arraycopy(data, 0, keyData, 0, keyData.length);
    }

    /**
     * Overwrites the internal key data with zeros.
     */
    public void clearKeyData() {
        // Zeroes the array in place but keeps it, so a later getKeyData returns zeros instead of
        // exporting again.
        if (keyData != null) {
            for (int i = 0; i < keyData.length; i++) {
                keyData[i] = (byte) 0;
            }
        }
    }

    /**
     * Retrieves a copy of the key data, exporting it first if it is not yet held.
     * 
     * @return the server's key data
     */
    public byte[] getKeyData() {
        // The first call exports one version from the server and keeps the bytes. Later calls
        // reuse them even if the key changed on the server since.
        if (keyData == null) {
            keyData = doXMLExport(false);
        }

        if (keyData == null) {
            return null;
        }

        // A copy is returned so callers cannot change the held bytes.
        byte[] data = new byte[keyData.length];
        System.arraycopy(keyData, 0, data, 0, keyData.length);
        return data;
    }

    /**
     * Gets all the versions of key data
     * 
     * @param allVersions
     *            if true will return all versions of key info data
     * @return KeyInfoData array
     */
    public KeyInfoData[] getKeyInfoData(boolean allVersions) {

        if (log.isDebugEnabled()) {
            log.debug("getKeyInfoData",
                    "Keyinfo: _gotInfo" + infoLoaded + " Local allVersions:" + allVersions + " instance _allVersions:"
                            + this.allVersions);
        }
        // Reloads when info is missing or the requested scope differs from the instance flag. The
        // flag is restored only if it was true before. A call with true on a key whose flag was
        // false leaves allVersions true for later refreshes.
        if (!infoLoaded || allVersions != this.allVersions) {
            boolean prevState = this.allVersions;
            this.allVersions = allVersions;
            refreshInfo();
            if (prevState) {
                this.allVersions = prevState;
            }
        }
        if (!valid) {
            throw new NAEException("The key is not valid");
        }

        // Returns the shared array itself, not a copy.
        return keyInfos;
    }

    /**
     * Loads info once; that load can mark the key invalid when the server's error reply carries
     * the error ID that refreshInfo checks.
     */
    public boolean isValid() {
        if (!infoLoaded) {
            refreshInfo();
        }
        return valid;
    }

    public NAESessionInterface getSession() {
        return session;
    }

    public UniqueIdentifier getKmipUniqueIdentifier() {
        return uniqueIdentifier;
    }

    /**
     * Only a key without a session takes the given one; an existing session is never replaced.
     */
    protected void setSession(NAESessionInterface session) {
        if (this.session == null)
            this.session = session;
    }

    /**
     * With several load balancers, the pool count comes from the one that last succeeded, which
     * requires the session to be a Session because of the cast. With one balancer, its count is
     * used.
     */
    private int getRetryCount() {
        if (session == null)
            throw new NAEException("Session is null");
        AbstractLoadBalancer[] loadBalancer = session.getLoadBalancers();
        if (loadBalancer.length > 1) {
            return loadBalancer[((com.dalberex.internal.session.Session) session).get_lastSuccessFulBalancer()]
                    .connectionPoolsCount();

        } else
            return loadBalancer[0].connectionPoolsCount();
    }

    /**
     * Loads key metadata from the server: flags, algorithms, per-version info, counts, policies,
     * custom attributes, maKey and the version fields. KMIP sessions take a separate path, and an
     * invalid key is left alone. If the server cannot be reached, refreshFailed is set. The method
     * then returns quietly when the session's local key asks for a refresh chain or a local copy
     * exists, and throws otherwise.
     */
    public synchronized void refreshInfo() {

        if (session instanceof KMIPSession) {
            refreshKMIPInfo();
            return;
        }

        if (!valid) {
            return;
        }

        Connection conn = null;
        KeyInfoResponseProcessor processor = null;
        long requestID = 0L;
        boolean refreshChain = false;
        boolean isSuccessful = false;
        String message = null;
        int numberOfRetry = getRetryCount();
        // Attempts are the pool count plus one, as in modifyPermissions.
        while (numberOfRetry-- >= 0) {
            log.info("refreshInfo", "refreshInfo: number of retry: " + numberOfRetry);
            try {
                if (Config.s_clusterSynchronizationDelay != 0) {
                    conn = NAESessionBase.getConnection(session, keyName.toString());
                } else {
                    conn = NAESessionBase.getConnection(session);
                }

            } catch (Exception ex) {
                // A connection failure ends the loop at once, with no further attempts.
                refreshFailed = true;
                if ((session instanceof NAESession) && (((NAESession) session).getLocalKey() != null)) {
                    refreshChain = ((NAESession) session).getLocalKey().isRefreshChain();
                    log.debug("refreshInfo", "Connection Error: RefreshChain is set as " + refreshChain);
                }
                if (!refreshChain && getLocalInfo() == null) {
                    throw new NAEException(ex);
                }
                return;
            }

            if (conn == null) {
                throw new NAEException("Could not get connection due to: " + message);
            }
            log.debug("refreshInfo", "Send request to NAE Server {}", conn.getIPAddress());
            requestID = conn.nextRequestID();
            // All versions are requested when allVersions or "#all" is set. An unknown keyVersion
            // is sent as -1.
            boolean all = false;
            if (allVersions || _encryptAll)
                all = true;
            try {
                log.debug("refreshInfo",
                        "keyinfo request: Allversion: " + allVersions + " _encryptAll: " + _encryptAll + " version= "
                                + keyVersion + " all flag: " + all);
                XMLRequest.writeKeyInfoRequest(conn, requestID, keyName, keyVersion, all, conn.getVersionString(),
                        conn.getVersionPerRequest());
            } catch (SocketTimeoutException ex) {
                // A write timeout releases the connection and starts another attempt.
                message = ex.getMessage();
                log.error("refreshInfo", "exception in refresh info", ex);
                try {
                    NAESessionBase.freeConnectionImpl(session, conn, true);
                } catch (IOException ex2) {
                    log.error("refreshInfo", ex2.getMessage());
                }
                continue;

            } catch (IOException ex) {
                // Other write errors end the loop: quietly when a refresh chain or local copy
                // exists, otherwise by throwing.
                log.error("refreshInfo", "exception in refresh info", ex);
                message = ex.getMessage();
                try {
                    NAESessionBase.freeConnectionImpl(session, conn, true);
                } catch (IOException ex2) {
                    log.error("refreshInfo", ex2.getMessage());
                }
                refreshFailed = true;
                refreshChain = false;
                if ((session instanceof NAESession) && (((NAESession) session).getLocalKey() != null)) {
                    refreshChain = ((NAESession) session).getLocalKey().isRefreshChain();
                }
                if (refreshChain || getLocalInfo() != null) {
                    return;
                }
                NAEException.throwChainedException("Could not write key info request", ex);
            }
            try {
                processor = new KeyInfoResponseProcessor();
                processor.processResponse(conn, Long.toString(requestID));

                // refresh policies as well
                policies = processor.getPolicies();

            } catch (SocketTimeoutException ex) {
                log.error("refreshInfo", "exception in refresh info", ex);
                message = ex.getMessage();
                try {
                    NAESessionBase.freeConnectionImpl(session, conn, true);
                } catch (IOException e) {
                    log.error("refreshInfo", "failed while free connection");
                }
                continue;
            } catch (XMLException ex) {
                log.error("refreshInfo", "exception in refresh info", ex);
                message = ex.getMessage();
                try {
                    NAESessionBase.freeConnectionImpl(session, conn, true);
                } catch (IOException ex2) {
                }

                // Server error 1401 is always thrown, even when a local copy exists.
                if (ex instanceof NonFatalErrorFromServerException
                        && ((NonFatalErrorFromServerException) ex).getError() == 1401) {
                    throw new NAEException(ex);
                }

                // A reply carrying error ID 17 marks the key invalid and loaded, so later getters
                // throw without contacting the server again.
                if (ex.getMessage().indexOf("<ErrorID>17</ErrorID>") != -1) {
                    this.valid = false;
                    infoLoaded = true;
                    return;
                }
                refreshFailed = true;
                refreshChain = false;
                if ((session instanceof NAESession) && (((NAESession) session).getLocalKey() != null)) {
                    refreshChain = ((NAESession) session).getLocalKey().isRefreshChain();
                }
                if (!refreshChain && (null == getLocalInfo())) {
                    throw new NAEException(ex);
                }
                return;
            } catch (IOException ex) {
                log.error("refreshInfo", "exception in refresh info", ex);
                message = ex.getMessage();
                try {
                    NAESessionBase.freeConnectionImpl(session, conn, true);
                } catch (IOException ex2) {
                    log.error("refreshInfo", ex2.getMessage());
                }
                refreshFailed = true;
                refreshChain = false;
                if ((session instanceof NAESession) && (((NAESession) session).getLocalKey() != null)) {
                    refreshChain = ((NAESession) session).getLocalKey().isRefreshChain();
                }
                if (refreshChain || getLocalInfo() != null) {
                    return;
                }
                NAEException.throwChainedException("Could not write key info request", ex);
            }
            isSuccessful = true;
            break;
        }
        // Reached when every attempt ended in a timeout, either while writing or while reading.
        if (!isSuccessful) {
            log.error("refreshInfo", message);
            refreshFailed = true;
            refreshChain = false;
            if ((session instanceof NAESession) && (((NAESession) session).getLocalKey() != null)) {
                refreshChain = ((NAESession) session).getLocalKey().isRefreshChain();
            }
            if (!refreshChain && getLocalInfo() == null) {
                throw new NAEException(message);
            }
            return;
        }

        // Copies the processor's results. Its mac, macVerify, usePublic and usePrivate flags are
        // stored in wrappable, unwrappable, derivable and keyAgreeable respectively.
        this.keySize = processor.keySize;
        this.versioned = processor.versionedKey;
        this.deletable = processor.deletable;
        this.exportable = processor.exportable;
        this.encryptable = processor.encrypt;
        this.decryptable = processor.decrypt;
        this.signable = processor.sign;
        this.verifiable = processor.signVerify;
        this.wrappable = processor.mac;
        this.unwrappable = processor.macVerify;
        this.derivable = processor.usePublic;
        this.keyAgreeable = processor.usePrivate;
        this.algorithms = processor.algorithms;

        // A first load takes the server's array. Later loads merge it into the existing array, so
        // a reply covering fewer versions updates the matching entries without dropping the
        // others.
        if (this.keyInfos == null) {
            this.keyInfos = processor.keyInfoDataArray;
        } else {
            if (keyInfos == null || keyInfos.length < 1) {
                this.keyInfos = processor.keyInfoDataArray;
            } else {
                mergeKeyInfo(processor.keyInfoDataArray);
            }
        }
        this.allKeyVersionCount = processor.numKeyVersions;
        this.activeKeyVersionCount = processor.numActiveVersions;
        this.restrictedKeyVersionCount = processor.numRestrictedVersions;
        this.retiredKeyVersionCount = processor.numRetiredVersions;
        policyOwner = processor.isOwner;

        if (log.isDebugEnabled()) {
            for (KeyInfoData data : keyInfos) {
                log.debug("refreshInfo", "KeyInfo : " + data.getKeyVersion() + " " + data.getKeyVersionState());
            }
        }
        // Finds maKey, the highest version whose state is Active. For example, versions 1 Active,
        // 2 Retired and 3 Active give 3 at index 2. A single entry with version 0 and no state
        // gives maKey 0. If nothing qualifies, maKey keeps its previous value.
        int maIndex = -1;
        if ((keyInfos != null) && (keyInfos.length > 0)) {
            int tmak = -1;
            for (int i = 0; i < keyInfos.length; i++) {
                int keyV = keyInfos[i].getKeyVersion();
                String keyState = keyInfos[i].getKeyVersionState();
                if ((keyV > 0) && (keyState != null) && (keyState.equalsIgnoreCase("Active"))) {
                    if (keyV > tmak) {
                        tmak = keyV;
                        maIndex = i;
                    }
                }
            }
            if (tmak > 0) {
                this.maKey = tmak;
            } else if (keyInfos.length == 1) {
                int keyV = keyInfos[0].getKeyVersion();
                if ((keyV == 0) && (keyInfos[0].getKeyVersionState() == null)) {
                    this.maKey = tmak = keyV;
                    maIndex = 0;
                }
            }
            // maIndex = -1 indicates no usable active key version was found
            log.debug("refreshInfo", "TMAK::::::::::::::::: " + tmak + ":::::this: " + this.maKey + " index::::::::"
                    + maIndex);
            if (maIndex > -1)
                log.debug("refreshInfo", "MAK::::::::::::::::: " + keyInfos[maIndex]);
        }

        // Custom attributes are rebuilt as a new object, or cleared when the reply has none.
        if (processor.customAttributes != null) {
            this.customAttributes = new CustomAttributes(processor.customAttributes);
        } else
            this.customAttributes = null;

        // A non-versioned key is pinned to version 0. A versioned key with a known version takes
        // the IV of the last entry with that version, or of entry 0 if none matches. With an
        // unknown version, it adopts the entry of the highest active version, or the last entry
        // when there is none.
        if (!this.versioned) {
            this.keyVersion = 0;
            this.keyVersionCopy = 0;
        } else {
            int index = 0;
            if (this.keyVersion != -1) {
                for (int i = 0; i < keyInfos.length; i++) {
                    if (keyInfos[i].getKeyVersion() == this.keyVersion) {
                        index = i;
                    }
                }
                this.defaultIV = keyInfos[index].getDefaultIV();
            } else {
                if (maIndex > -1)
                    index = maIndex;
                else
                    index = keyInfos.length - 1;
                this.keyVersion = keyInfos[index].getKeyVersion();
                this.defaultIV = keyInfos[index].getDefaultIV();
            }
        }
        log.info("refreshInfo", "[{}] [-] [{}] [{}] [op={}] [{}] {}", conn.getLogString(),
                (session != null) ? session.getUser() : "", new Long(requestID), "KeyInfo",
                keyName + "#" + keyVersion, "Success");
        // infoLoaded is set only after all the fields above are filled.
        keyVersionCopy = this.keyVersion;
        infoLoaded = true;
        // A failure returning the connection marks refreshFailed but keeps the loaded info; it
        // throws only when no local copy exists.
        try {
            NAESessionBase.freeConnectionImpl(session, conn, false);
        } catch (IOException ex) {
            refreshFailed = true;
            if (getLocalInfo() == null) {
                throw new NAEException(ex);
            }
        }
    }

    /**
     * An empty reply changes nothing, and a reply at least as long as the current array replaces
     * it. A shorter reply only updates entries whose version it contains. For example, existing
     * versions 1 to 3 and a reply for version 2 replace only that entry.
     */
    private void mergeKeyInfo(KeyInfoData[] keyInfoDS) {
        if ((keyInfoDS == null) || (keyInfoDS.length < 1))
            return;
        int length = keyInfoDS.length;
        if (length >= keyInfos.length) {
            keyInfos = keyInfoDS;
            return;
        }
        for (int i = 0; i < keyInfos.length; i++) {
            KeyInfoData temp = findKeyInfo(keyInfos[i].getKeyVersion(), keyInfoDS);
            if (temp != null)
                keyInfos[i] = temp;
        }
    }

    /**
     * Linear search returning the first entry with the given version, or null.
     */
    private KeyInfoData findKeyInfo(int keyVersion, KeyInfoData[] keyInfoDS) {
        for (KeyInfoData data : keyInfoDS) {
            if (data.getKeyVersion() == keyVersion)
                return data;
        }
        return null;
    }

    /**
     * Sends a KMIP Get for the key and lets the response processor fill this object. Any failure
     * marks refreshFailed and is thrown, with no local fallback. The connection is returned as
     * good in finally once it was obtained.
     */
    public void refreshKMIPInfo() {

        Connection conn = null;

        try {
            if (Config.s_clusterSynchronizationDelay != 0) {
                conn = NAESessionBase.getConnection(session, keyName.toString());
            } else {
                conn = NAESessionBase.getConnection(session);
            }

            KMIPRequest.writeGetKeyRequest(conn, keyName.toString(), session);
            KMIPResponse r = new KMIPResponse();
            r.processGetKeyInfoResponse(conn, this);
        } catch (Exception fe) {
            refreshFailed = true;
            throw new NAEException(fe);
        } finally {
            if (conn != null)
                freeKMIPConnection(conn);
        }
    }

    KeyNameRequest getKeyName() {
        return keyName;
    }

    /**
     * Asks the session for a locally held copy of the key. When one is found, its algorithm
     * becomes the first entry of algorithms. refreshFailed is cleared whenever the lookup itself
     * does not throw, even if no copy exists. finally clears the spec key data of the returned
     * copy, and callers here only test the result for null.
     */
    protected Key getLocalInfo() {
        Key key = null;
        try {
            if (session == null)
                session = DalberexProvider.getSession();
            key = session.getLocalKey(this);
            if (key != null) {
                if (algorithms == null)
                    algorithms = new String[1];
                this.algorithms[0] = key.getAlgorithm();
            }
            refreshFailed = false;
            return key;
        } catch (IOException e1) {
            throw new NAEException(e1);
        } catch (XMLException e2) {
            throw new NAEException(e2);
        } finally {
            DalberexUtils.clearSpecKeyData(key);

        }

    }

    /**
     * Calls KMIP Locate, which retrieves all objects matching the given conditions. (Locate is called with no
     * attributes, to return all objects)
     * 
     * @return the set of Unique Attribute identifiers associated with the request
     * @throws NAEException
     *             if the session is not a KMIP session.
     * @throws Exception
     *             if the request failed.
     */
    public Set<String> locate() throws NAEException, Exception {
        // A null attribute list locates every object.
        return locate(null);
    }

    /**
     * Calls KMIP Locate, which retrieves all objects matching the given conditions. (Locate is called with
     * attributes, to return all objects having those attributes)
     * 
     * @param attrs
     *            attributes of the keys being searched for
     * @return the set of Unique Attribute identifiers associated with the request
     * @throws NAEException
     *             if the session is not a KMIP session.
     * @throws Exception
     *             if the request failed.
     */

    public Set<String> locate(KMIPAttributes attrs) throws NAEException, Exception {
        // Returns null for an invalid key. On a connection failure, returns null if a local copy
        // exists and throws otherwise.
        Set<String> uniqueAttributeIDs = new HashSet<String>();
        if (!valid) {
            return null;
        }
        if (!(session instanceof KMIPSession))
            throw new NAEException("Not a KMIP Session");

        Connection conn;
        try {
            if (Config.s_clusterSynchronizationDelay != 0) {
                conn = NAESessionBase.getConnection(session, keyName.toString());
            } else {
                conn = NAESessionBase.getConnection(session);
            }
        } catch (Exception ex) {
            refreshFailed = true;
            if (getLocalInfo() == null) {
                throw new NAEException(ex);
            }
            return null;
        }

        log.debug("locate", "Send request to NAE Server {}", conn.getIPAddress());

        long requestID = conn.nextRequestID();

        // The writer returns the batch ID to match; items with other IDs are ignored.
        long batchid = KMIPRequest.writeLocateRequest(conn, requestID, (attrs == null ? null : attrs.getAttributeList()),
                session);

        KMIPResponse r = new KMIPResponse();
        ResponseMessage rm = readKMIPResponse(r, conn);
        freeKMIPConnection(conn);
        for (ResponseBatchItem rbi : rm.getResponseBatchItems()) {
            if (new String(rbi.getBatchId().getBatchID()).equals(Long.toString(batchid))) {

                for (Object item : rbi.getResponsePayload().getAllResponsePayload()) {
                    if (item instanceof UniqueIdentifier) {
                        UniqueIdentifier uniqueIdentifierResponse = (UniqueIdentifier) item;
                        uniqueAttributeIDs.add(uniqueIdentifierResponse.getUniqueIdentifier());
                    }
                }
            }
        }
        return uniqueAttributeIDs;
    }

    /**
     * Retrieves the names of the Attributes known on the server for this object
     * 
     * @return the list of Attribute names
     * @throws NAEException
     *             if the session is not a KMIP session
     * @throws Exception
     *             if the request failed
     */

    public Set<String> listKMIPAttributes() throws NAEException, Exception {
        // Same validity, session and fallback rules as locate.
        HashSet<String> attrs = new HashSet<String>();
        if (!valid) {
            return null;
        }
        if (!(session instanceof KMIPSession))
            throw new NAEException("Not a KMIP Session");

        Connection conn = null;
        try {
            if (Config.s_clusterSynchronizationDelay != 0) {
                conn = NAESessionBase.getConnection(session, keyName.toString());
            } else {
                conn = NAESessionBase.getConnection(session);
            }
        } catch (Exception ex) {
            if (conn != null)
                freeKMIPConnection(conn);
            refreshFailed = true;
            if (getLocalInfo() == null) {
                throw new NAEException(ex);
            }
            return null;
        }

        log.debug("listKMIPAttributes", "Send request to NAE Server {}", conn.getIPAddress());

        long requestID = conn.nextRequestID();
        long batchid = KMIPRequest.writeAttributeListRequest(conn, requestID, keyName, session);

        KMIPResponse r = new KMIPResponse();
        ResponseMessage rm = readKMIPResponse(r, conn);

        freeKMIPConnection(conn);

        for (ResponseBatchItem rbi : rm.getResponseBatchItems()) {
            if (new String(rbi.getBatchId().getBatchID()).equals(Long.toString(batchid))) {
                for (Object attr : rbi.getResponsePayload().getAllResponsePayload()) {
                    if (attr instanceof AttributeName) {
                        AttributeName attributeName = (AttributeName) attr;
                        // Collects names only; getKMIPAttributes(KMIPAttributes) fetches the
                        // values.
                        attrs.add(attributeName.getAttributeName().getName());

                    }
                }
            }
        }

        return attrs;
    }

    /**
     * Retrieves all the attributes associated with the object
     * 
     * @return the attributes
     * @throws NAEException
     *             if the session is not a KMIP session
     * @throws Exception
     *             if the request failed
     */
    public KMIPAttributes getKMIPAttributes() throws NAEException, Exception {
        // Builds a list without values: names known to the enum become enum attributes, and
        // unknown names are added as plain strings.
        KMIPAttributes attrs = new KMIPAttributes();
        Set<String> attributeNames = listKMIPAttributes();
        HashMap<String, KMIPAttributeNames.KMIPAttribute> map = KMIPAttributes.buildAttributesByName();
        for (String name : attributeNames) {
            KMIPAttributeNames.KMIPAttribute kmipAttribute = (KMIPAttributeNames.KMIPAttribute) map.get(name);
            if (kmipAttribute != null) {
                attrs.add(kmipAttribute);
            } else {
                attrs.add(name);
            }
        }
        return attrs;
    }

    /**
     * Retrieves the values of the supplied attributes
     * 
     * @param attributes
     *            list of attributes required, with no values (e.g., KMIPAttribute.Name)
     * @return the KMIP attributes object with values
     * @throws NAEException
     *             if the session is not a KMIP session
     * @throws Exception
     *             if the request failed
     */
    public KMIPAttributes getKMIPAttributes(KMIPAttributes attributes) throws NAEException, Exception {
        // Same validity, session and fallback rules as locate. The request asks for the given
        // attribute names on this key's name and object type.
        KMIPAttributes kma = new KMIPAttributes();
        if (!valid) {
            return null;
        }
        if (!(session instanceof KMIPSession))
            throw new NAEException("Not a KMIP Session");

        Connection conn = null;
        try {
            if (Config.s_clusterSynchronizationDelay != 0) {
                conn = NAESessionBase.getConnection(session, keyName.toString());
            } else {
                conn = NAESessionBase.getConnection(session);
            }
        } catch (Exception ex) {
            if (conn != null)
                freeKMIPConnection(conn);
            refreshFailed = true;
            if (getLocalInfo() == null) {
                throw new NAEException(ex);
            }
            return null;
        }

        log.debug("getKMIPAttributes", "Send get attribute request to server {}", conn.getIPAddress());
        long requestID = conn.nextRequestID();
        long batchid = KMIPRequest.writeGetAttributesRequest(conn, requestID, keyName.getKeyName(), getObjectType(),
                attributes.getAttributes(), session);
        List<Object> attrs = new ArrayList<Object>();

        KMIPResponse r = new KMIPResponse();
        ResponseMessage rm = readKMIPResponse(r, conn);

        freeKMIPConnection(conn);
        // Any item with a status other than Success throws, even one whose batch ID does not
        // match.
        for (ResponseBatchItem rbi : rm.getResponseBatchItems()) {
            KMIPResultStatuses.Statuses rs = rbi.getResultStatus().getResultStatus();
            if (rs != KMIPResultStatuses.Statuses.Success) {
                throw new NAEException(rbi.getResultMessage().getResultMessage());
            }
            if (new String(rbi.getBatchId().getBatchID()).equals(Long.toString(batchid))) {
                for (Object attr : rbi.getResponsePayload().getAllResponsePayload()) {
                    if (attr instanceof Attribute) {
                        kma.add((Attribute) attr);
                    }
                    // A returned unique identifier is turned into a UniqueIdentifier text
                    // attribute, so callers read it like the other attributes.
                    if (attr instanceof UniqueIdentifier) {
                        Attribute uid = new Attribute();
                        uid.setAttributeName(new AttributeName(KMIPAttributeNames.KMIPAttribute.UniqueIdentifier));
                        AttributeValue av = new AttributeValue();
                        av.setTextStringVal(((UniqueIdentifier) attr).getUniqueIdentifier());
                        uid.setAttributeValue(av);
                        kma.add(uid);
                    }
                }
            }
        }
        return kma;
    }

    /**
     * Removes the supplied attributes from the set of attributes
     * 
     * @param attributes
     *            attributes to remove; they should not have values
     * @return the results of the deletion
     * @throws NAEException
     *             if the session is not KMIP based
     * @throws IOException
     *             if writing to the connection fails
     */
    public ArrayList<KMIPDeleteResult> deleteKMIPAttributes(KMIPAttributes attributes) throws NAEException, IOException {
        // Same validity, session and fallback rules as locate.
        ArrayList<KMIPDeleteResult> result = new ArrayList<KMIPDeleteResult>();
        if (!valid) {
            return null;
        }
        if (!(session instanceof KMIPSession))
            throw new NAEException("Not a KMIP Session");

        Connection conn;
        try {
            if (Config.s_clusterSynchronizationDelay != 0) {
                conn = NAESessionBase.getConnection(session, keyName.toString());
            } else {
                conn = NAESessionBase.getConnection(session);
            }
        } catch (Exception ex) {
            refreshFailed = true;
            if (getLocalInfo() == null) {
                throw new NAEException(ex);
            }
            return null;
        }

        if (log.isDebugEnabled()) {
            log.debug("deleteKMIPAttributes", "Send delete attribute request to server {}", conn.getIPAddress());
        }
        long requestID = conn.nextRequestID();
        KMIPRequest.writeDeleteAttributesRequest(conn, requestID, keyName.getKeyName(), getObjectType(), attributes,
                session);

        KMIPResponse r = new KMIPResponse();
        ResponseMessage rm = readKMIPResponse(r, conn);

        freeKMIPConnection(conn);

        // Every batch item is read without matching its batch ID, and each deleted attribute name
        // is reported with that item's status.
        for (ResponseBatchItem rbi : rm.getResponseBatchItems()) {
            KMIPResultStatuses.Statuses rs = rbi.getResultStatus().getResultStatus();
            if (rs != KMIPResultStatuses.Statuses.Success) {
                throw new NAEException(rbi.getResultMessage().getResultMessage());
            }
            for (Object attr : rbi.getResponsePayload().getAllResponsePayload()) {
                if (attr instanceof Attribute) {
                    AttributeName name = ((Attribute) attr).getAttributeName();
                    result.add(new KMIPDeleteResult(name.toString(), rs));
                }

            }

        }

        return result;
    }

    /**
     * Sets new values for attributes
     * 
     * @param attributes
     *            the attributes to change and their new values
     * @throws NAEException
     *             if the key is not valid or the session is not KMIP based
     * @throws Exception
     *             if the Modify Request fails at the socket level, or the key cannot be modified
     */

    public void modifyKMIPAttributes(KMIPAttributes attributes) throws NAEException, Exception {
        // An invalid key gets the same "Not a KMIP Session" error as a session of another type.
        if (!valid || !(session instanceof KMIPSession))
            throw new NAEException("Not a KMIP Session");

        Connection conn;
        try {
            if (Config.s_clusterSynchronizationDelay != 0) {
                conn = NAESessionBase.getConnection(session, keyName.toString());
            } else {
                conn = NAESessionBase.getConnection(session);
            }
        } catch (Exception ex) {
            refreshFailed = true;
            if (getLocalInfo() == null) {
                throw new NAEException(ex);
            }
            return;
        }

        log.debug("modifyKMIPAttributes", "Send modify attribute request to server {}", conn.getIPAddress());

        long requestID = conn.nextRequestID();
        KMIPRequest.writeModifyAttributesRequest(conn, requestID, keyName.getKeyName(), getObjectType(), attributes,
                session);

        KMIPResponse r = new KMIPResponse();
        ResponseMessage rm = readKMIPResponse(r, conn);

        freeKMIPConnection(conn);

        // No payload is read; only each item's status is checked.
        for (ResponseBatchItem rbi : rm.getResponseBatchItems()) {
            KMIPResultStatuses.Statuses rs = rbi.getResultStatus().getResultStatus();
            if (rs != KMIPResultStatuses.Statuses.Success) {
                throw new NAEException(rbi.getResultMessage().getResultMessage());
            }
        }
    }

    /**
     * Forces a fresh load from the server, whether or not info was loaded before.
     */
    void resetInfo() {
        log.debug("resetInfo", "resetInfo");
        this.infoLoaded = false;
        this.refreshInfo();
    }

    /**
     * Adds new values for attributes
     * 
     * @param attributes
     *            the attributes to add and their values
     * @throws NAEException
     *             if the key is not valid or the session is not KMIP based
     * @throws Exception
     *             if the Add Request fails at the socket level, or the key cannot be modified
     */

    public void addKMIPAttributes(KMIPAttributes attributes) throws NAEException, Exception {
        // Same checks and connection handling as modifyKMIPAttributes, with an add request instead
        // of a modify.
        if (!valid || !(session instanceof KMIPSession))
            throw new NAEException("Not a KMIP Session");

        Connection conn;
        try {
            if (Config.s_clusterSynchronizationDelay != 0) {
                conn = NAESessionBase.getConnection(session, keyName.toString());
            } else {
                conn = NAESessionBase.getConnection(session);
            }
        } catch (Exception ex) {
            refreshFailed = true;
            if (getLocalInfo() == null) {
                throw new NAEException(ex);
            }
            return;
        }
        if (log.isDebugEnabled()) {
            log.debug("addKMIPAttributes", "Send delete attribute request to server {}", conn.getIPAddress());
        }
        long requestID = conn.nextRequestID();
        KMIPRequest.writeAddAttributesRequest(conn, requestID, keyName.getKeyName(), getObjectType(), attributes,
                session);

        KMIPResponse r = new KMIPResponse();
        ResponseMessage rm = readKMIPResponse(r, conn);

        freeKMIPConnection(conn);

        for (ResponseBatchItem rbi : rm.getResponseBatchItems()) {
            KMIPResultStatuses.Statuses rs = rbi.getResultStatus().getResultStatus();
            if (rs != KMIPResultStatuses.Statuses.Success) {
                throw new NAEException(rbi.getResultMessage().getResultMessage());
            }
        }
    }

    /**
     * Returns a connection to the pool as good. Despite the name, it is also used on success paths
     * of the XML requests.
     */
    protected void freeKMIPConnection(Connection conn) throws NAEException {
        try {
            NAESessionBase.freeConnectionImpl(session, conn, false);
        } catch (IOException e) {
            throw new NAEException(e);
        }
    }

    /**
     * Reads the KMIP response; a failed read closes the connection and frees it as bad.
     */
    ResponseMessage readKMIPResponse(KMIPResponse r, Connection conn) throws IOException {
        // Only runtime exceptions are caught here. An IOException passes to the caller with the
        // connection still open.
        try {
            return r.getResponseMessage(conn);
        } catch (RuntimeException e) {
            conn.close();
            NAESessionBase.freeConnectionImpl(session, conn, true);
            throw e;
        }
    }

    /**
     * Gets the Unique identifier associated with the attached name. (Returns the KMIP Unique Attribute identifier
     * value)
     * 
     * @return UID string
     * @throws NAEException
     *             if the session is not KMIP based
     * @throws Exception
     *             if the request fails
     */
    public String getUID() throws NAEException, Exception {
        // A cached identifier is reused. Otherwise a locate by name is sent, and the first
        // UniqueIdentifier in the matching item is kept for later calls.
        if (!valid) {
            return null;
        }
        if (!(session instanceof KMIPSession))
            throw new NAEException("Not a KMIP Session");

        if (this.uniqueIdentifier == null) {
            Connection conn;
            try {
                if (Config.s_clusterSynchronizationDelay != 0) {
                    conn = NAESessionBase.getConnection(session, keyName.toString());
                } else {
                    conn = NAESessionBase.getConnection(session);
                }
            } catch (Exception ex) {
                refreshFailed = true;
                if (getLocalInfo() == null) {
                    throw new NAEException(ex);
                }
                return null;
            }

            log.debug("getUID", "Send request to NAE Server {}", conn.getIPAddress());
            long requestID = conn.nextRequestID();
            long batchid = KMIPRequest.writeOldLocateRequest(conn, requestID, keyName, session);

            KMIPResponse r = new KMIPResponse();
            ResponseMessage rm = readKMIPResponse(r, conn);
            freeKMIPConnection(conn);
            for (ResponseBatchItem rbi : rm.getResponseBatchItems()) {
                if (new String(rbi.getBatchId().getBatchID()).equals(Long.toString(batchid))) {
                    // A failed lookup throws a fixed message instead of the server's result
                    // message.
                    if (rbi.getResultStatus().getResultStatus() != KMIPResultStatuses.Statuses.Success)
                        throw new NAEException("Could not retrieve UID for key");

                    for (Object attr : rbi.getResponsePayload().getAllResponsePayload()) {
                        if (attr instanceof UniqueIdentifier) {
                            this.uniqueIdentifier = (UniqueIdentifier) attr;
                            break;
                        }
                    }
                }
            }
        }
        if (this.uniqueIdentifier == null)
            return null;
        return this.uniqueIdentifier.getUniqueIdentifier();
    }

    /**
     * Fetches the identifier as an attribute; errors are only logged and leave the field
     * unchanged.
     */
    protected void getUniqueIdentifier() {
        KMIPAttributes getAttributes = new KMIPAttributes();
        getAttributes.add(KMIPAttributeNames.KMIPAttribute.UniqueIdentifier);
        try {
            KMIPAttributes got = getKMIPAttributes(getAttributes);
            this.uniqueIdentifier = new UniqueIdentifier(got.getUniqueIdentifier());
        } catch (Exception ex) {
            log.error("getUniqueIdentifier", ex.getMessage());
        }
    }

    /**
     * Revokes the key with the provided reason.
     * 
     * @param reason
     *            values of KMIPreasons
     * @return UID string
     * @throws Exception
     *             if the request fails
     */
    public String revoke(KMIPRevocationReasons reason) throws Exception {
        // Revoke without a compromise date or message, so the reasons KeyCompromise and
        // CACompromise are refused here.
        return revoke(reason, null, null);
    }

    /**
     * Revokes the key with the provided reason. A compromise date is required for KeyCompromise and CACompromise.
     * 
     * @param reason
     *            values of KMIPreasons
     * @param compromiseDate
     *            required if the reason is CACompromise or KeyCompromise. Otherwise, pass null
     * @return UID string
     * @throws Exception
     *             if the request fails
     */
    public String revoke(KMIPRevocationReasons reason, Calendar compromiseDate) throws Exception {
        return revoke(reason, compromiseDate, null);
    }

    /**
     * Revokes the key with the provided reason. A compromise date is required for KeyCompromise and CACompromise.
     * 
     * @param reason
     *            values of KMIPreasons
     * @param compromiseDate
     *            required if the reason is CACompromise or KeyCompromise. Otherwise, pass null
     * @param revocationMessage
     *            can be supplied optionally with any reason
     * @return UID string
     * @throws Exception
     *             if the request fails
     */

    public String revoke(KMIPRevocationReasons reason, Calendar compromiseDate, String revocationMessage)
            throws Exception {
        // The compromise date check runs before any network call.
        if (reason == KMIPRevocationReasons.KeyCompromise || reason == KMIPRevocationReasons.CACompromise) {
            if (compromiseDate == null)
                throw new NAEException("Must specify compromise date for reason " + reason.toString());

        }
        // getUID runs first. It returns null for an invalid key and throws for a session that is
        // not KMIP.
        String uid = getUID();
        if (!(session instanceof KMIPSession))
            throw new NAEException("Not a KMIP Session");

        Connection conn;
        try {
            if (Config.s_clusterSynchronizationDelay != 0) {
                conn = NAESessionBase.getConnection(session, keyName.toString());
            } else {
                conn = NAESessionBase.getConnection(session);
            }
        } catch (Exception ex) {
            throw new NAEException(ex);
        }

        log.debug("revoke", "Send revoke request to server {}", conn.getIPAddress());

        long requestID = conn.nextRequestID();

        KMIPRequest.writeRevokeRequest(conn, requestID, uid, reason, compromiseDate, revocationMessage, session);

        KMIPResponse r = new KMIPResponse();
        ResponseMessage rm = readKMIPResponse(r, conn);

        freeKMIPConnection(conn);

        for (ResponseBatchItem rbi : rm.getResponseBatchItems()) {
            // The response is matched on the connection's request ID, not on a batch ID from the
            // writer.
            if (new String(rbi.getBatchId().getBatchID()).equals(Long.toString(requestID))) {
                if (rbi.getResultStatus().getResultStatus() != KMIPResultStatuses.Statuses.Success) {
                    throw new NAEException("Could not revoke: " + rbi.getResultMessage().getResultMessage());
                }
                // A returned identifier replaces the cached one.
                for (Object attr : rbi.getResponsePayload().getAllResponsePayload()) {
                    if (attr instanceof UniqueIdentifier) {
                        this.uniqueIdentifier = (UniqueIdentifier) attr;
                        break;
                    }
                }
            }
        }
        if (this.uniqueIdentifier == null)
            return null;
        return this.uniqueIdentifier.getUniqueIdentifier();
    }

    /**
     * Activates the key.
     * 
     * @return UID string
     * @throws Exception
     *             if the request fails
     */
    public String activate() throws Exception {
        // Same flow as the full revoke, with an Activate request and no date check.
        String uid = getUID();
        if (!(session instanceof KMIPSession))
            throw new NAEException("Not a KMIP Session");

        Connection conn;
        try {
            if (Config.s_clusterSynchronizationDelay != 0) {
                conn = NAESessionBase.getConnection(session, keyName.toString());
            } else {
                conn = NAESessionBase.getConnection(session);
            }
        } catch (Exception ex) {
            throw new NAEException(ex);
        }

        log.debug("activate", "Send activate request to server {}", conn.getIPAddress());

        long requestID = conn.nextRequestID();

        KMIPRequest.writeActivateRequest(conn, requestID, uid, session);

        KMIPResponse r = new KMIPResponse();
        ResponseMessage rm = readKMIPResponse(r, conn);

        freeKMIPConnection(conn);

        for (ResponseBatchItem rbi : rm.getResponseBatchItems()) {
            if (new String(rbi.getBatchId().getBatchID()).equals(Long.toString(requestID))) {
                if (rbi.getResultStatus().getResultStatus() != KMIPResultStatuses.Statuses.Success) {
                    throw new NAEException("Could not revoke: " + rbi.getResultMessage().getResultMessage());
                }
                for (Object attr : rbi.getResponsePayload().getAllResponsePayload()) {
                    if (attr instanceof UniqueIdentifier) {
                        this.uniqueIdentifier = (UniqueIdentifier) attr;
                        break;
                    }
                }
            }
        }
        if (this.uniqueIdentifier == null)
            return null;
        return this.uniqueIdentifier.getUniqueIdentifier();
    }

    /**
     * Records which device served keyName, only when a cluster synchronization delay is set; the
     * same setting makes the methods here request connections by key name. A null session falls
     * back to the provider's session. Any error is wrapped in NAEException.
     */
    public static void stickyKey(Connection conn, NAESessionInterface session, String keyName) throws NAEException {
        try {
            if (Config.s_clusterSynchronizationDelay != 0) {
                if (session == null)
                    DalberexProvider.getSession().recordKeytoDeviceIPMapping(keyName, conn.getIPAddress());
                else
                    session.recordKeytoDeviceIPMapping(keyName, conn.getIPAddress());
            }
        } catch (Exception ex) {
            throw new NAEException(ex);
        }

    }

    /**
     * get policy details for this key
     * 
     * @return the policies assigned to the key
     */
    public List<NAEExtension> getPolicies() {

        // Returns the policies from the last refreshInfo; null before any refresh.
        return policies;
    }

    abstract NAEKey newInstance();

    public void setValid(boolean value) {
        this.valid = value;
    }

    /**
     * Hands exported data to the session cache; allVersion tells the cache whether the array
     * covers every version.
     */
    protected void setCacheKeyData(NAEKey naeKey, KeyExportData[] keyData, boolean allVersion) {
        session.cacheLocalKey(naeKey, keyData, allVersion);
    }

    /**
     * Runs only when caching applies to this kind of key. It loads info for all versions, then
     * checks the export policy through the session's enforcer, so the session must be an
     * NAESession. The policy owner is exempt. Otherwise the key's policies are registered with the
     * enforcer on first use, and the export operation is checked.
     */
    protected void policyExportEnforcer() {

        log.debug("policyExportEnforcer", "Policy export enforcer called ");
        if (!isCachingEnabled()) {
            return;
        }
        getKeyInfoData(true);
        NAEPolicyEnforcer policyEnforcer = ((NAESession) session).getPolicyEnforcer();
        if (policyEnforcer.isPolicyExist(this)) {
            if(isPolicyOwner()){
                log.debug("policyExportEnforcer", "policy owner has no restriction");
                return;
            }
            String name = getName();
            if (!policyEnforcer.hasInfo(name, "PolicyExport")) {
                log.debug("policyExportEnforcer", "export policy is not set. Setting up now..");
                policyEnforcer.setData(name, getPolicies());
            }
            policyEnforcer.policyOperation(name, "PolicyExport", false);
        }

    }

    public boolean isPolicyOwner() {

        return policyOwner;
    }

    /**
     * Loads the export, encrypt and decrypt counters. Attempts equal the pool count, and only read
     * timeouts and I/O errors are retried. A connection or write failure only logs and returns,
     * without throwing.
     */
    public synchronized void refreshKeyUsageInfo() {
        String message = null;
        int count = 0;
        int numberOfRetry = getRetryCount();
        Connection conn = null;
        while (numberOfRetry-- > 0) {
            try {
                if (Config.s_clusterSynchronizationDelay != 0) {
                    conn = NAESessionBase.getConnection(session, keyName.toString());
                } else {
                    conn = NAESessionBase.getConnection(session);
                }
            } catch (Exception ex) {
                message = ex.getMessage();
                log.error("refreshKeyUsageInfo", "Cannot get connection for key usage refresh {}", ex);
                return;
            }

            log.debug("refreshKeyUsageInfo", "Send request to NAE Server {}", conn.getIPAddress());

            long requestID = conn.nextRequestID();

            try {
                XMLRequest.writeKeyUsageRequest(conn, requestID, keyName);
            } catch (IOException ex) {
                message = ex.getMessage();
                log.error("refreshKeyUsageInfo", "Cannot write key usage request {}", ex);
                conn.close();
                try {
                    NAESessionBase.freeConnectionImpl(session, conn, true);
                } catch (IOException ex2) {
                    log.error("refreshKeyUsageInfo", "Error in key usage ", ex);
                }
                return;
            }

            KeyUsageResponseProcessor processor;

            try {
                processor = new KeyUsageResponseProcessor();
                processor.processResponse(conn, Long.toString(requestID));
            } catch (SocketTimeoutException ex) {
                message = ex.getMessage();
                conn.close();
                try {
                    NAESessionBase.freeConnectionImpl(session, conn, true);
                } catch (IOException ex2) {
                    log.error("refreshKeyUsageInfo", "got io exception while freeing the connection", ex2);
                }
                log.error("refreshKeyUsageInfo", "read time out in refreshing key usage info: ", ex);
                continue;
            } catch (IOException ex) {
                message = ex.getMessage();
                log.error("refreshKeyUsageInfo", "Cannot write key usage request {}", ex);
                conn.close();
                try {
                    NAESessionBase.freeConnectionImpl(session, conn, true);
                } catch (IOException ex2) {
                    log.error("refreshKeyUsageInfo", "Error in key usage ", ex);
                }
                continue;
            } catch (Exception ex) {
                message = ex.getMessage();
                log.error("refreshKeyUsageInfo", message, ex);
                conn.close();
                try {
                    NAESessionBase.freeConnectionImpl(session, conn, true);
                } catch (IOException ex2) {
                    log.error("refreshKeyUsageInfo", "Error in key usage ", ex);
                }
                // Other read errors end the loop without a success, so the check below throws the
                // message.
                break;
            }

            this.exportCount = processor.usageExport;
            this.encryptCount = processor.usageEncrypt;
            this.decryptCount = processor.usageDecrypt;
            count++;
            break;
        }
        // Count is 0 after every attempt failed, after a non-I/O read error, or when the pool
        // count is 0.
        if (count == 0)
            throw new NAEException(message);
        // conn is the connection of the successful attempt; it goes back to the pool as good.
        if (conn != null) {
            try {
                NAESessionBase.freeConnectionImpl(session, conn, false);
            } catch (IOException ex) {
                refreshFailed = true;
                if (getLocalInfo() == null) {
                    throw new NAEException(ex);
                }
                return;
            }
        }
    }

    public int getNumExport() {
        return this.exportCount;
    }

    public int getNumEncrypt() {
        return this.encryptCount;
    }

    public int getNumDecrypt() {
        return this.decryptCount;
    }

    /**
     * Symmetric keys follow the symmetric cache setting and all other keys the asymmetric one;
     * either of the two enabled values counts.
     */
    public boolean isCachingEnabled() {
        if ((isSymmetric() && (Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED
                || Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK))
                || (!isSymmetric() && (Config.a_keyCacheEnabled == Config.KEY_CACHE_ENABLED
                        || Config.a_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK))) {
            return true;
        } else {
            return false;
        }
    }

    
    public boolean isGenericRequest() {
        return genericRequest;
    }

    public void setGenericRequest(boolean isGenericRequest) {
        this.genericRequest = isGenericRequest;
    }

    /**
     * Copied by copyKeyInfoTo.
     */
    protected boolean isHMacKey = false;
    /**
     * Highest active version found by refreshInfo, -1 until one is found. fetchFromCache uses it
     * to choose which version to look up.
     */
    public int maKey = -1;
    public int currentOperation;
    /** Set when a cipher is initialized with the key, and when NAEHMac takes it. */
    boolean bitFlag, usedForMac;
    /** False for a key built by its constructor; copied with the key. */
    boolean fromCache;
    /** Curve of an EC key, from its key info. */
    String curveId;

    /**
     * Lists key names a page at a time, optionally filtered by an attribute name and value pair
     * and by a fingerprint. Only NAESession sessions are accepted; a null session is taken from
     * the provider. Server error 1021 yields an empty result instead of an exception.
     */
    public static final UserKeysDetail getKeyNames(String attributeName, String attributeValue, String fingerPrint,
            int keyOffset, int maxKeys, NAESessionInterface session) {
        // checkRange rejects negative values and Integer.MAX_VALUE itself.
        checkRange(keyOffset, 0, Integer.MAX_VALUE, "keyOffset");
        checkRange(maxKeys, 0, Integer.MAX_VALUE, "maxKeys");
        // Name and value must be given together or both left null.
        if ((attributeName != null && attributeValue == null) || (attributeName == null && attributeValue != null))
            throw new NAEException("attributeName and attributeValue should be used together");
        Connection con = null;
        try {
            if (session == null) {
                session = DalberexProvider.getSession();
            }
            validateNAESession(session);
            con = NAESessionBase.getConnection(session);
        } catch (Exception ex) {
            // Setup errors are rethrown with their message only.
            throw new NAEException(ex.getMessage());
        }

        long requestId = con.nextRequestID();

        KeyNamesRequest keyNamesRequest = buildKeyNamesRequest(attributeName, attributeValue, fingerPrint, keyOffset,
                maxKeys, requestId);
        KeyNamesResponse nameResponse = null;
        try {
            if (log.isDebugEnabled())
                log.debug("getKeyNames", "writing XML key request");
            XMLForKeyNames.writeKeyNamesRequest(con, keyNamesRequest);
            KeyNamesResponseProcessor processor = new KeyNamesResponseProcessor();
            nameResponse = processor.processResponse(con, String.valueOf(requestId));
        } catch (NonFatalErrorFromServerException ex) {
            if (log.isDebugEnabled())
                log.debug("getKeyNames", ex.getMessage(), ex);
            // The processor leaves the error reply unread, so the connection goes back as bad.
            try {
                NAESessionBase.freeConnectionImpl(session, con, true);
            } catch (IOException ex2) {
            }
            // With error 1021, an empty name list is returned and no counts are set.
            if (ex.getError() == 1021) {
                UserKeysDetail keyDetails = new UserKeysDetail();
                keyDetails.setKeyNames(new ArrayList<>(0));
                return keyDetails;
            }
            throw new NAEException(ex.getMessage());
        } catch (Exception ex) {
            if (log.isDebugEnabled())
                log.debug("getKeyNames", ex.getMessage(), ex);
            try {
                NAESessionBase.freeConnectionImpl(session, con, true);
            } catch (IOException ex2) {
            }
            throw new NAEException(ex.getMessage());
        }

        try {
            if (log.isDebugEnabled())
                log.debug("getKeyNames", "freeing connection");
            // After a good response the connection is returned as good before the result is
            // converted.
            NAESessionBase.freeConnectionImpl(session, con, false);
        } catch (IOException ex) {
            throw new NAEException(ex);
        }

        return toUserKeysDetail(nameResponse);
    }

    /**
     * Counts arrive as strings and are parsed. A missing count leaves the field unset, and
     * non-numeric text throws NumberFormatException.
     */
    private static UserKeysDetail toUserKeysDetail(KeyNamesResponse nameResponse) throws NumberFormatException {
        UserKeysDetail userDetail = new UserKeysDetail();
        if (nameResponse.getTotalKeysCount() != null) {
            userDetail.setTotalKeys(Integer.valueOf(nameResponse.getTotalKeysCount()));
        }
        userDetail.setKeyNames(nameResponse.getKeyName());
        if (nameResponse.getKeysCount() != null) {
            userDetail.setKeyCount(Integer.valueOf(nameResponse.getKeysCount()));
        }
        return userDetail;
    }

    /**
     * The filter is set only when both name and value are present. Offset and limit are sent as
     * decimal strings: offset 0 and max 50 become "0" and "50".
     */
    private static KeyNamesRequest buildKeyNamesRequest(String attributeName, String attributeValue,
            String fingerPrint, int keyOffset, int maxKeys, long requestId) {
        KeyNamesRequest keyNamesRequest = new KeyNamesRequest();
        if (attributeName != null && attributeValue != null) {
            keyNamesRequest.setAttributeName(attributeName);
            keyNamesRequest.setAttributeValue(attributeValue);
        }
        if (fingerPrint != null) {
            keyNamesRequest.setFingerprint(fingerPrint);
        }
        keyNamesRequest.setId(String.valueOf(requestId));
        keyNamesRequest.setKeyOffset(String.valueOf(keyOffset));
        keyNamesRequest.setMaxKeys(String.valueOf(maxKeys));
        return keyNamesRequest;
    }

    /**
     * Only the request ID is set, so no filter, offset or limit is sent.
     */
    private static KeyNamesRequest buildIdKeyNamesRequest(long requestId) {
        KeyNamesRequest keyNamesRequest = new KeyNamesRequest();
        keyNamesRequest.setId(String.valueOf(requestId));
        return keyNamesRequest;
    }

    private static void validateNAESession(NAESessionInterface session) throws NAEException {
        if (session == null)
            throw new NAEException("NAESession is required.");
        if (!(session instanceof NAESession))
            throw new NAEException("Only NAESession is allowed.");
    }

    private static void checkRange(int item, int lowValue, int maxValue, String itemName) {
        if (item >= Integer.MAX_VALUE || item < lowValue)
            throw new NAEException(itemName + " should have valid positive value.");

    }
    
    /**
     * Same flow as the filtered getKeyNames, but sends an unfiltered request without paging.
     */
    public static final UserKeysDetail getKeyNames(NAESessionInterface session) {

        Connection con = null;
        try {
            if (session == null) {
                session = DalberexProvider.getSession();
            }
            validateNAESession(session);
            con = NAESessionBase.getConnection(session);
        } catch (Exception ex) {
            throw new NAEException(ex.getMessage());
        }

        long requestId = con.nextRequestID();

        KeyNamesRequest keyNamesRequest = buildIdKeyNamesRequest(requestId);
        KeyNamesResponse nameResponse = null;
        try {
            if (log.isDebugEnabled())
                log.debug("getKeyNames", "writing XML key request");
            XMLForKeyNames.writeKeyNamesRequest(con, keyNamesRequest);
            KeyNamesResponseProcessor processor = new KeyNamesResponseProcessor();
            nameResponse = processor.processResponse(con, String.valueOf(requestId));
        } catch (NonFatalErrorFromServerException ex) {
            if (log.isDebugEnabled())
                log.debug("getKeyNames", ex.getMessage(), ex);
            // The processor leaves the error reply unread, so the connection goes back as bad.
            try {
                NAESessionBase.freeConnectionImpl(session, con, true);
            } catch (IOException ex2) {
            }
            if (ex.getError() == 1021) {
                UserKeysDetail keyDetails = new UserKeysDetail();
                keyDetails.setKeyNames(new ArrayList<>(0));
                return keyDetails;
            }
            throw new NAEException(ex.getMessage());
        } catch (Exception ex) {
            if (log.isDebugEnabled())
                log.debug("getKeyNames", ex.getMessage(), ex);
            try {
                NAESessionBase.freeConnectionImpl(session, con, true);
            } catch (IOException ex2) {
            }
            throw new NAEException(ex.getMessage());
        }

        try {
            if (log.isDebugEnabled())
                log.debug("getKeyNames", "freeing connection");
            NAESessionBase.freeConnectionImpl(session, con, false);
        } catch (IOException ex) {
            throw new NAEException(ex);
        }

        return toUserKeysDetail(nameResponse);
    }

}
