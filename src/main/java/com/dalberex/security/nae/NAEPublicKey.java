package com.dalberex.security.nae;

import com.dalberex.internal.cache.KeyEncryptor;
import com.dalberex.internal.config.Config;
import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.kmip.api.ResponseBatchItem;
import com.dalberex.internal.kmip.api.ResponseMessage;
import com.dalberex.internal.kmip.api.UniqueIdentifier;
import com.dalberex.internal.session.Connection;
import com.dalberex.internal.session.Session;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * 
 * This class holds the public part of the asymmetric key pair.
 */
public class NAEPublicKey extends NAEKey implements PublicKey {

    private static final DalberexLogger logger = new DalberexLogger(
            "dalberex.security.nae.NAEPublicKey");

    /**
     * Instantiates a new nAE public key.
     * 
     * @param name
     *            public key name
     * @param session
     *            the session
     */
    NAEPublicKey(String name, NAESessionInterface session) {
        super(name, session);
        // call get unique identifier to force key fetch on KMIPSession
        // if batching call will be deferred
        if (session instanceof KMIPSession && !((KMIPSession) session).isBatching.get()) {
            this.getUniqueIdentifier();
        }
        this.fromCache = false;
    }

    /**
     * Returns true if allowed to sign/verify.
     * 
     * @return true if allowed to sign/verify.
     */
    public boolean canSignV() {
        if (!infoLoaded)
            refreshInfo();

        if (!valid) {
            logger.error("canSignV", "The key is not valid.");
            throw new NAEException("The key is not valid");
        }
        return this.verifiable;
    }

    /**
     * Returns true if allowed to use this public key for encryption/decryption etc.
     * 
     * @return true if allowed to use this public key.
     */
    public boolean canUsePublic() {
        if (!infoLoaded)
            refreshInfo();
        if (!valid) {
            logger.error("canUsePublic", "The Key is not valid.");
            throw new NAEException("The key is not valid");
        }
        return this.derivable;
    }

    /**
     * This method exports the public key data.
     * 
     * @return the export data of public key
     */
    @Override
    public byte[] export() {
        return doXMLExport(false);
    }


    /**
     * Get the XML export of this key.
     *
     * @return the exported key data, or null if nothing was exported
     */
    @Override
    protected byte[] doXMLExport(boolean isPolicyCalled) {
        if (session instanceof KMIPSession) {
            return exportViaKmip((KMIPKeyFormatTypes.KeyFormatType) null);
        } else {
            KeyExportData keyData[] = export(false);
            if (keyData == null) {
                return null;
            }
            int index = keyData.length - 1;
            return keyData[index].getKeyData().getBytes();
        }
    }

    /**
     * get public key via kmip
     *
     * @param kft
     *            key format type
     * @return exported key
     */
    private byte[] exportViaKmip(KMIPKeyFormatTypes.KeyFormatType kft) {
        Connection conn = null;
        KMIPResponse resp = new KMIPResponse();
        try {
            conn = Session.getConnection(session);
            if (kft == null) {
                KMIPRequest.writeGetKeyRequest(conn, keyName.toString(), this.session);
            } else {
                KMIPRequest.writeGetKeyRequestWithFormat(conn, keyName.toString(), kft,
                        this.session);
            }
            byte[] exp = resp.processGetKeyResponse(conn);
            Connection done = conn;
            conn = null;
            this.releaseConnection(done);
            return exp;
        } catch (Exception e) {
            logger.error("kmipExport", e.getMessage());
            if (conn != null) {
                conn.close();
                try {
                    NAESessionBase.freeConnectionImpl(session, conn, true);
                } catch (IOException e1) {
                    // Ignore...we've already caught another exception
                }
            }
            return null;
        }
    }

    /**
     * put connection back in pool
     *
     * @param conn
     *            NAE connection
     * @throws NAEException
     *             if the connection cannot be freed
     */
    private void releaseConnection(Connection conn) throws NAEException {
        try {
            NAESessionBase.freeConnectionImpl(this.session, conn, false);
        } catch (IOException e) {
            throw new NAEException(e);
        }
    }

    /**
     * Decodes the <code>keyData</code> of public key.
     * 
     * @param keyData
     *            the key data to decode
     */
    protected String decodeKeyData(byte[] keyData) {
        return DalberexProvider.toString(KeyEncryptor.getInstance().process(Cipher.DECRYPT_MODE,
                keyData));
    }

    /**
     * Export or return the public part of the specified asymmetric key pair.
     *
     * @param allVersions
     *            A boolean flag specifying whether to return the full key history (if true) or only the effective key version (if false).
     *
     * @return KeyExportData An array of key export data - each public key is stored a Strings in the KeyExportData object.
     */
    @Override
    public KeyExportData[] export(boolean allVersions) {
        return export(allVersions, null);
    }

    /**
     * Export or return the public part of the specified asymmetric key pair.
     *
     * @param allVersions
     *            A boolean flag specifying whether to return the full key history (if true) or only the effective key version (if false).
     * @param format
     *            the export format passed with the request
     *
     * @return KeyExportData An array of key export data - each public key is stored a Strings in the KeyExportData object.
     */
    @Override
    public KeyExportData[] export(boolean allVersions, String format) {
        logger.entry("export");
        KeyExportData keyData[] = null;
        Connection conn = null;
        long requestID = 0;

        try {
            // check for the policy
            policyExportEnforcer();

            // check cache
            keyData = super.fetchFromCache(allVersions);
            if (keyData != null)
                return keyData;

            try {
                if (Config.s_clusterSynchronizationDelay != 0) {
                    conn = NAESessionBase.getConnection(session, keyName.toString());
                } else {
                    conn = NAESessionBase.getConnection(session);
                }
            } catch (Exception e) {
                logger.error("export", "Cannot get connection. {}", e);
                throw new NAEException(e);
            }

            requestID = conn.nextRequestID();
            if (logger.isDebugEnabled()) {
                logger.debug("export", "Send request to NAE Server " + conn.getIPAddress());
            }
            if (Config.s_persistCacheEnabled) {
                XMLPublicKeyExportRequest.write(conn, requestID, new KeyName(keyName.getKeyName()), this.keyVersion, true,
                        format);
            } else {
                XMLPublicKeyExportRequest.write(conn, requestID, new KeyName(keyName.getKeyName()), this.keyVersion,
                        allVersions, format);
            }
        } catch (IOException e) {
            logger.error("export", "Could not write key export request. {}", e);

            conn.close();
            try {
                NAESessionBase.freeConnectionImpl(session, conn, true);
            } catch (IOException e1) {
                // Ignore...we've already thrown another exception
            }

            throw new NAEException("Could not write key export request", e);
        }

        // Process response
        try {
            PublicKeyExportResponseProcessor processor = new PublicKeyExportResponseProcessor();
            processor.processResponse(conn, Long.toString(requestID));
            logger.info("export", "[" + conn.getLogString() + "] [-] [" + new Long(requestID)
                    + "] [op=PublicKeyExport] [" + keyName.toString() + "] Success");
            keyData = processor.keyExportDataArray;
        } catch (Exception e) {
            logger.error("export", "Could not process key export response. {}", e);

            conn.close();
            try {
                NAESessionBase.freeConnectionImpl(session, conn, true);
            } catch (IOException e1) {
                // Ignore...we've already thrown another exception
            }

            throw new NAEException("Could not process key export response", e);
        } finally {

            // Clear the read buffer
            if (conn.getReadBuffer() != null) {
                for (int i = 0; i < conn.getReadBuffer().length; ++i) {
                    conn.getReadBuffer()[i] = 0;
                }
            }
        }
        try {
            NAESessionBase.freeConnectionImpl(session, conn, false);
        } catch (IOException e) {
            throw new NAEException(e);
        }
        logger.exit("export");
        return keyData;
    }

    /**
     * This method is used to export the underlying RSA public key as a java security public key.
     * 
     * @return the java public key
     * @throws InvalidKeySpecException
     *             when key is not RSA key type or invalid
     */
    public PublicKey exportJCEKey() throws InvalidKeySpecException {

        KeyExportData data[] = export(false, "PEM-PKCS#6");
        String keyData = null;
        if (keyVersion > 0) {
            for (KeyExportData exportData : data) {
                if (exportData.getKeyVersion() == keyVersion) {
                    keyData = exportData.getKeyData();
                }

            }
            if (keyData == null && keyVersion > 0) {
                throw new NAEException("keydata cannot be fetched");
            }
        } else {
            if (keyVersion < -1) {
                throw new NAEException("keydata cannot be fetched");
            }
            keyData = data[data.length - 1].getKeyData();
        }
        // to get public key's data

        int index = keyData.indexOf("\n");
        keyData = keyData.substring(index + 1);
        index = keyData.indexOf("-----");
        String pubData = keyData.substring(0, index);
        try {
            byte[] encoding = Base64.decode(pubData);
            X509EncodedKeySpec kSpec = new X509EncodedKeySpec(encoding);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(kSpec);

        } catch (NoSuchAlgorithmException e) {
            throw new NAEException("JCE provider does not support RSA algorithm.");
        }

    }

    /**
     * Certify certificate to public key
     *
     * @param certificateName
     * @param certificateRequestType
     * @param certifyRequestBytes
     *            raw bytes representing the certificate request
     * @return unique id
     * @throws Exception
     *             exception
     */
    public String certify(String certificateName,
            KMIPCertificateRequestTypes.CertificateRequestType certificateRequestType,
            byte[] certifyRequestBytes) throws Exception {
        return certify(certificateName, certificateRequestType, certifyRequestBytes, null);
    }

    /**
     * Certify certificate to public key
     *
     * @param certificateName
     * @param certificateRequestType
     * @param certifyRequestBytes
     *            raw bytes representing the certificate request
     * @param attributes
     *            - optional attributes, may be null
     * @return unique id
     * @throws Exception
     *             exception
     */
    public String certify(String certificateName,
            KMIPCertificateRequestTypes.CertificateRequestType certificateRequestType,
            byte[] certifyRequestBytes, KMIPAttributes attributes) throws Exception {
        String uid = null;
        if (!(session instanceof KMIPSession)) {
            throw new NAEException("The certify() method can only be used with a KMIPSession");
        }
        Connection conn = null;
        conn = NAESessionBase.getConnection(session);

        if (certificateRequestType == KMIPCertificateRequestTypes.CertificateRequestType.PEM) {

            String strippedCsr = new String(certifyRequestBytes).replaceFirst(
                    "-----BEGIN NEW CERTIFICATE REQUEST-----", "");
            strippedCsr = strippedCsr.replaceFirst("-----END NEW CERTIFICATE REQUEST-----", "");
            strippedCsr = strippedCsr.replaceAll("[\\x00-\\x1F]", "");
            certifyRequestBytes = strippedCsr.getBytes();
        }
        ResponseMessage rm;
        try {
            KMIPRequest.writeCertifyRequest(conn, this.keyName.toString(), certificateName,
                    certificateRequestType, certifyRequestBytes, attributes, this.session);
            KMIPResponse r = new KMIPResponse();

            rm = r.getResponseMessage(conn);
        } catch (Exception e) {
            conn.close();
            try {
                NAESessionBase.freeConnectionImpl(session, conn, true);
            } catch (IOException e1) {
                // Ignore...we've already thrown another exception
            }
            throw e;
        }
        this.releaseConnection(conn);
        if (rm.getResponseBatchItems().size() < 2) {
            throw new NAEException("General failure");
        }

        ResponseBatchItem rbi = (ResponseBatchItem) rm.getResponseBatchItems().get(0);
        if (rbi.getResultStatus().getResultStatus() != KMIPResultStatuses.Statuses.Success) {
            throw new NAEException(rbi.getResultMessage().getResultMessage());
        }
        rbi = (ResponseBatchItem) rm.getResponseBatchItems().get(1);
        if (rbi.getResultStatus().getResultStatus() != KMIPResultStatuses.Statuses.Success) {
            throw new NAEException(rbi.getResultMessage().getResultMessage());
        }
        for (Object o : rbi.getResponsePayload().getAllResponsePayload()) {
            if (o instanceof UniqueIdentifier) {
                uid = ((UniqueIdentifier) o).getUniqueIdentifier();
                break;
            }
        }
        NAECertificate naeCert = new NAECertificate(certificateName, this.session);
        naeCert.refreshInfo();
        return uid;
    }

    /**
     * Link the current public key with a private key
     *
     * @param privKey
     *            - private key to be linked with public key
     * @throws Exception
     *             exception
     */
    public void link(NAEPrivateKey privKey) throws Exception {
        Connection conn = null;
        if (!(this.session instanceof KMIPSession) || privKey.getKmipUniqueIdentifier() == null
                || this.uniqueIdentifier == null) {
            if (!(this.session instanceof KMIPSession)) {
                throw new NAEException("link method only applies to KMIP sessions");
            } else if (privKey.getKmipUniqueIdentifier() == null) {
                throw new NAEException("Private Key Unique Identifier is NULL");
            } else {
                throw new NAEException("Public Key Unique Identifier is NULL");
            }
        }
        try {
            if (Config.s_clusterSynchronizationDelay != 0) {
                conn = NAESessionBase.getConnection(session, keyName.toString());
            } else {
                conn = NAESessionBase.getConnection(session);
            }
        } catch (Exception e) {
            throw new NAEException(e);
        }

        logger.debug("link", "Send link key request to NAE Server " + conn.getIPAddress());
        long requestID = conn.nextRequestID();
        try {

            KMIPRequest.writeLinkRequest(conn, this.uniqueIdentifier,
                    privKey.getKmipUniqueIdentifier(), requestID,
                    KMIPLinkAttribute.LinkTypes.PrivateKey, this.session);
        } catch (IOException e) {

            conn.close();
            try {
                NAESessionBase.freeConnectionImpl(session, conn, true);
            } catch (IOException e1) {
                // Ignore...we've already thrown another exception
            }

            throw new NAEException("Could not write link request", e);
        }

        KMIPResponse resp = new KMIPResponse();
        ResponseMessage rm = readKMIPResponse(resp, conn);
        this.freeKMIPConnection(conn);
        resp.checkAllBatchResults(rm);
    }

    /**
     * Link the current public key with a certificate
     *
     * @param cert
     *            - certificate to be linked
     * @throws Exception
     *             exception
     */
    public void link(NAECertificate cert) throws Exception {
        Connection conn = null;
        if (!(this.session instanceof KMIPSession) || cert.getUniqueIdentifier() == null
                || this.uniqueIdentifier == null) {
            if (!(this.session instanceof KMIPSession)) {
                throw new NAEException("link method only applies to KMIP sessions");
            } else if (cert.getUniqueIdentifier() == null) {
                throw new NAEException("Private Key Unique Identifier is NULL");
            } else {
                throw new NAEException("Public Key Unique Identifier is NULL");
            }
        }
        try {
            if (Config.s_clusterSynchronizationDelay != 0) {
                conn = NAESessionBase.getConnection(session, keyName.toString());
            } else {
                conn = NAESessionBase.getConnection(session);
            }
        } catch (Exception e) {
            throw new NAEException(e);
        }

        logger.debug("link", "Send link key request to NAE Server " + conn.getIPAddress());
        long requestID = conn.nextRequestID();
        try {

            KMIPRequest.writeLinkRequest(conn, this.uniqueIdentifier,
                    new UniqueIdentifier(cert.getUniqueIdentifier()), requestID,
                    KMIPLinkAttribute.LinkTypes.Certificate, this.session);
        } catch (IOException e) {

            conn.close();
            try {
                NAESessionBase.freeConnectionImpl(session, conn, true);
            } catch (IOException e1) {
                // Ignore...we've already thrown another exception
            }

            throw new NAEException("Could not write link request", e);
        }

        KMIPResponse resp = new KMIPResponse();
        ResponseMessage rm = readKMIPResponse(resp, conn);
        this.freeKMIPConnection(conn);
        resp.checkAllBatchResults(rm);
    }

    /* ******************************************* */
    /* non public methods */
    /* ******************************************* */
    /**
     * Copy key.
     * 
     * @return the nAE key
     */
    //@formatter:off
    @Override
    NAEKey newInstance() {
        NAEKey key = new NAEPublicKey(this.getName(), this.getSession());
        key.keyName = this.keyName;
        key.fromCache = this.fromCache;
        key.session = this.session;
        key.symmetric = this.symmetric;
        key.infoLoaded = this.infoLoaded;
        key.valid = this.valid;
        key.keySize = this.keySize;
        key.deletable = this.deletable;
        key.encryptable = this.encryptable;
        key.decryptable = this.decryptable;
        key.signable = this.signable;
        key.verifiable = this.verifiable;
        key.derivable = this.derivable;
        key.keyAgreeable = this.keyAgreeable;
        key.keyInfos = this.keyInfos;
        key.algorithms = this.algorithms;
        key.keyVersion = this.keyVersion;
        key.keyVersionCopy = this.keyVersionCopy;
        key.originalKeyVersion = this.originalKeyVersion;
        key.versioned = this.versioned;
        key.policyOwner = this.policyOwner;
        key._encryptAll = this._encryptAll;
        key.exportable = this.exportable;
        key.customAttributes = this.customAttributes;
        key.defaultIV = this.defaultIV;
        key.wrappable = this.wrappable;
        key.unwrappable = this.unwrappable;
        key.uniqueIdentifier = this.uniqueIdentifier;
        key.format = this.format;
        key.policies = this.getPolicies();
        key.keyData = this.keyData;
        key.isHMacKey = this.isHMacKey;
        key.maKey = this.maKey;
        key.currentOperation = this.currentOperation;
        key.curveId = this.curveId;
        key.setGenericRequest(this.isGenericRequest());
        return key;
    }
    //@formatter:on

    /**
     * Gets the cached key name.
     * 
     * @return the cached key name
     */
    @Override
    protected String getCachedKeyName() {
        String keyName = getName() + Config.asymm_public_suffix;
        if (this._encryptAll) {
            keyName = keyName + "#all";
        } else if (this.keyVersion != -1 && !isGenericRequest()) {
            keyName = keyName + "#" + this.keyVersion;
        }
        return keyName;
    }
}
