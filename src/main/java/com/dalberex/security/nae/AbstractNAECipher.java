package com.dalberex.security.nae;

import com.dalberex.internal.cache.ImmutableNAEKey;
import com.dalberex.internal.cache.KeyEncryptor;
import com.dalberex.internal.config.Config;
import com.dalberex.internal.enums.CipherNameMapper;
import com.dalberex.internal.enums.NAEXmlFeaturesCollection;
import com.dalberex.internal.fips.FipsException;
import com.dalberex.internal.fips.FipsUtility;
import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.ilc.DalberexUtils;
import com.dalberex.internal.session.AbstractLoadBalancer;
import com.dalberex.internal.session.Connection;
import com.dalberex.internal.session.Session;
import com.dalberex.internal.xml.FatalErrorFromServerException;
import com.dalberex.internal.xml.InvalidServerResponseException;
import com.dalberex.internal.xml.XMLException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;

/**
 * Abstract base class for all normal transformation implementations.
 */
public abstract class AbstractNAECipher extends CipherSpi {

    /**
     * Abstract data member for cipher operation mode
     */
    protected int _opmode = -1;

    /**
     * The operation name for encryption operations
     * 
     */
    final static OperationName encryptOp = new OperationName("ENCRYPT");

    /**
     * The operation name for decryption operations
     */
    private final static OperationName decryptOp = new OperationName("DECRYPT");

    /**
     * Operation name for WRAP_MODE; the init methods store it in _opName, while engineWrap builds
     * its own key-wrap request and never reads _opName.
     */
    private final static OperationName wrapOp = new OperationName("WRAP");

    /**
     * One logger shared by every instance; the long debug messages are built only inside
     * isDebugEnabled or isInfoEnabled checks, so string building costs nothing when those levels
     * are off.
     */
    private final static DalberexLogger logger = new DalberexLogger(
            "dalberex.security.nae.AbstractNAECipher");

    /**
     * The NAEKey object for this object
     */
    protected NAEKey _key;

    /**
     * The ChainedOperations object for this object
     */
    protected ChainedOperations _chainedOperations;

    /**
     * Database column id taken from a NAEIvAndDbColumnIdParameterSpec at init. When set, its bytes
     * go into each operation built by getOperations and getDIOperations, it takes part in equals
     * and cacheHash, and engineInit logs an NAEException instead of rethrowing it.
     */
    protected String _dbColumnId = null;

    /**
     * The Algorithm name object for this object
     */
    protected AlgorithmName _algName;

    /**
     * The pregenerated db column id corresponding to this object
     */
    private byte[] dbColumnIdBytes = null;

    /**
     * JCE transformation that initializeCipher uses for the local cipher of any algorithm whose
     * name starts with FPE_ALGORITHM; engineDoFinal always initializes that cipher in encrypt
     * mode, whatever the requested direction.
     */
    protected static final String AES_CBC_NO_PADDING = "AES/CBC/NoPadding";

    /**
     * Name prefix that switches on FPE handling: the AES/CBC/NoPadding local cipher, dropping the
     * parameter spec for inputs of 56 bytes or less, and the policy work in initPolicyEnforcer.
     */
    protected static final String FPE_ALGORITHM = "FPE";

    /**
     * The remote paths compare algorithm names with the same literal text rather than with this
     * constant, so a change here does not reach them.
     */
    protected static final String AES_GCM_NO_PADDING = "AES/GCM/NoPadding";

    /**
     * Passed to DalberexUtils.getCacheKey to turn a cached key entry into usable key material;
     * each instance takes its own reference from getInstance when constructed.
     */
    protected KeyEncryptor protector = KeyEncryptor.getInstance();

    /**
     * Cached key entry last used to key the local cipher. enforcePolicy reads it, so
     * initializeCipher (encrypt) or engineDoFinal's decrypt setup must have set it before a local
     * final runs.
     */
    protected ImmutableNAEKey cachedKey;

    /**
     * Message set explicitly by the caller. While it is null, getCipherMessage falls back to the
     * session's crypto message, which doOneShot and remoteDoFinal write before the data.
     */
    private String cipherMessage = null;

    /**
     * Set only by the engineInitDI paths. It makes setupConnection always claim the connection,
     * makes sendHeaderIfNeeded2 resend the header every time, routes readData through the
     * encryptAll reader, sizes final buffers by active plus restricted versions, and skips the
     * output-size check in remoteDoFinal.
     */
    protected boolean _disearch = false;

    private byte[] aad;

    /**
     * True when engineInit received any non-null parameter spec. engineDoFinal keeps the spec's IV
     * for local decryption only while this is true and the algorithm is not FPE; bulk operations
     * overwrite it from their own spec.
     */
    private boolean userSuppliedIv = false;

    /**
     * Value returned by hashCode, summed during remote-style init in engineInit, engineInitDI and
     * initRemoteCipher. It stays 0 after an init that took the key-caching branch without any of
     * those running.
     */
    private int cacheHash = 0;

    /**
     * JCE cipher for local mode. While it is non-null, engineUpdate and engineDoFinal work
     * locally; setting it to null (non-exportable key, FPE remote mode) sends later calls to the
     * remote paths.
     */
    protected Cipher localCipher = null;

    /**
     * True once localCipher has been keyed. engineDoFinal redoes its decrypt setup only while this
     * is false, and it is cleared whenever a new localCipher is created or the mode differs from
     * the previous init.
     */
    protected boolean localInit = false;

    public boolean isUserSuppiedIv() {
        return userSuppliedIv;
    }

    public void setUserSuppiedIv(boolean userSuppiedIv) {
        this.userSuppliedIv = userSuppiedIv;
    }

    public String get_TweakData() {
        return tweakData;
    }

    public void set_TweakData(String _TweakData) {
        this.tweakData = _TweakData;
    }

    public String get_TweakAlgorithm() {
        return tweakAlgorithm;
    }

    public void set_TweakAlgorithm(String _TweakAlgorithm) {
        this.tweakAlgorithm = _TweakAlgorithm;
    }

    public byte[] getAad() {
        return aad;
    }

    public void setAad(byte[] aad) {
        this.aad = aad;
    }

    /**
     * The explicit message wins. Otherwise the message comes from the key's session, or from the
     * chained operations' session when there is no key, and callers send nothing when the result
     * is null.
     */
    public String getCipherMessage() {
        if (cipherMessage == null) {
            NAESessionInterface session = (_key == null) ? _chainedOperations
                    .getSession() : _key.getSession();
            return session.getCryptoMessage();
        }
        return cipherMessage;
    }

    /**
     * Get method for _chainedOperations
     * 
     * @return ChainedOperations
     */
    protected ChainedOperations get_chainedOperations() {
        return _chainedOperations;
    }

    /**
     * Set method for _chainedOperations
     * 
     * @param _chainedOperations
     */
    protected void set_chainedOperations(ChainedOperations _chainedOperations) {
        this._chainedOperations = _chainedOperations;
    }

    /**
     * Get method for _iV
     * 
     * @return _iV
     */
    protected byte[] get_iv() {
        return iv;
    }

    /**
     * Set method for _iv
     * 
     * @param _iv
     */
    void set_iv(byte[] _iv) {
        // sendHeaderIfNeeded2 and doFinalBulkWork derive hexIv from iv only while hexIv is null. A
        // caller that changes iv also resets hexIv, through set_hexiv or setHexIv, for the new IV
        // to be the one sent.
        this.iv = _iv;
    }

    /**
     * Get method for _dbColumnIdBytes
     * 
     * @return _dbColumnIdBytes
     */

    protected byte[] get_dbColumnIdBytes() {
        return dbColumnIdBytes;
    }

    /**
     * Set method for _dbColumnIdBytes
     * 
     * @param _dbColumnIdBytes
     */
    protected void set_dbColumnIdBytes(byte[] _dbColumnIdBytes) {
        this.dbColumnIdBytes = _dbColumnIdBytes;
    }

    /**
     * Get method for _dbColumnId
     * 
     * @return _dbColumnId
     */
    protected String get_dbColumnId() {
        return _dbColumnId;
    }

    /**
     * Set method for _dbColumnId
     * 
     * @param _dbColumnId
     */
    protected void set_dbColumnId(String _dbColumnId) {
        this._dbColumnId = _dbColumnId;
    }

    /**
     * Get method for _opName
     * 
     * @return _opName
     */
    protected OperationName get_opName() {
        return _opName;
    }

    /**
     * Set method for _opName
     * 
     * @param _opName
     */
    protected void set_opName(OperationName _opName) {
        this._opName = _opName;
    }

    /**
     * Get method for _encryptAll
     * 
     * @return _encryptAll
     */
    protected boolean is_encryptAll() {
        return encryptAll;
    }

    /**
     * Set method for _encryptAll
     * 
     * @param _encryptAll
     */
    protected void set_encryptAll(boolean _encryptAll) {
        this.encryptAll = _encryptAll;
    }

    /**
     * Get method for _algName
     * 
     * @return _algName
     */
    protected AlgorithmName get_algName() {
        return _algName;
    }

    /**
     * Set method for _algName
     * 
     * @param _algName
     */
    protected void set_algName(AlgorithmName _algName) {
        this._algName = _algName;
    }

    /**
     * Get method for _encryptAllHeader
     * 
     * @return _encryptAllHeader
     */
    protected boolean isEncryptAllHeader() {
        return encryptAllHeader;
    }

    /**
     * Set method for _encryptAllHeader
     * 
     * @param _encryptAllHeader
     */
    protected void setEncryptAllHeader(boolean encryptAllHeader) {
        this.encryptAllHeader = encryptAllHeader;
    }

    /**
     * Get method for _hexiv
     * 
     * @return _hexiv
     */
    protected byte[] get_hexiv() {
        return hexIv;
    }

    /**
     * Set method for _hexiv
     * 
     * @param _hexiv
     */
    protected void set_hexiv(byte[] _hexiv) {
        this.hexIv = _hexiv;
    }

    public void setCipherMessage(String cipherMessage) {
        this.cipherMessage = cipherMessage;
    }

    /**
     * Abstract constructor for objects of the AbstractNAECipher class
     * 
     * @param algName
     *            algorithm name for this object
     */
    AbstractNAECipher(AlgorithmName algName) {
        // _algName, which may be null, drives the local cipher choice, the RSA versus secret-key
        // checks at init, GCM handling and the cipher-mode parsing used to derive default IVs;
        // with a null name those init checks are skipped. Field initializers, including
        // bulkOperation, run after super() and before the assignment below.
        super();
        _algName = algName;
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.crypto.CipherSpi#engineWrap(java.security.Key)
     */
    @Override
    protected byte[] engineWrap(Key keyToBeWrapped) {

        // Key export: the session comes from the NAEParameterSpec given at init, the key to export
        // is the argument, and the wrapping key is this cipher's _key. Init therefore needs an
        // NAEParameterSpec, or the cast fails. The result is the base64-decoded key data of the
        // first exported key in the server's answer.
        NAESession session = (NAESession) ((NAEParameterSpec) _paramSpec).session;

        KeyName keyName = new KeyName(((NAEKey) keyToBeWrapped).getName());
        // The requested version travels in the request, so the server exports that version of the
        // key rather than the current one.
        int versionRequested = ((NAEKey) keyToBeWrapped).getV();

        Connection conn;
        try {
            // With a non-zero cluster synchronization delay, the connection is chosen by key name;
            // otherwise any connection of the session is used.
            if (Config.s_clusterSynchronizationDelay != 0) {
                conn = NAESessionBase.getConnection(session, keyName.getKeyName());
            } else {
                conn = NAESessionBase.getConnection(session);
            }
        } catch (Exception e1) {
            throw new NAEException(e1);
        }

        // The wrapping key must be a public key. The connection is closed and handed back with the
        // error flag before the throw, so a failed check does not leave it checked out of the
        // pool.
        if (_key instanceof NAEPublicKey == false) {
            conn.close();
            try {
                NAESessionBase.freeConnectionImpl(session, conn, true);
            } catch (IOException ioe) {
            }
            logger.error("engineWrap", "Wrapping key must be an NAEPublic Key");
            throw new NAEException("Wrapping key must be an NAEPublic Key");
        }

        // The wrapping public key travels in the request so the server can encrypt the exported
        // key with it.
        byte[] wrapKeyData = ((NAEPublicKey) _key).export();

        long requestID = conn.nextRequestID();
        try {

            // The request carries the padding format, the connection's version strings, the
            // wrapping key, the requested version, and the wrap format as text, or null when the
            // spec has none.
            XMLRequest.writeKeyWrapRequest(
                    conn,
                    requestID,
                    keyName,
                    ((NAEParameterSpec) _paramSpec).getWrapPaddingFormat()
                            .toString(), conn.getVersionString(),
                    conn.getVersionPerRequest(),
                    wrapKeyData,
                    versionRequested,
                    ((NAEParameterSpec) _paramSpec) == null ? null :
                        (((NAEParameterSpec) _paramSpec).getWrapFormat() == null ? null :
                            ((NAEParameterSpec) _paramSpec).getWrapFormat().toString()));
        } catch (IOException e) {
            conn.close();
            try {
                NAESessionBase.freeConnectionImpl(session, conn, true);
            } catch (IOException ioe) {
            }
            throw new NAEException("Could not write key wrap request", e);
        }

        try {
            // The processor matches the answer to this request by the request id sent above.
            KeyWrapResponseProcessor processor = new KeyWrapResponseProcessor();

            processor.processResponse(conn, Long.toString(requestID));

            logger.info(
                    "engineWrap",
                    "[" + conn.getLogString()
                    + "] [-] [" + new Long(requestID)
                    + "] [op=KeyExport] [" + keyName.getKeyName() + "] Success");

            // Only the first exported key is used; its keyData text is base64 and is decoded to
            // raw bytes before returning.
            byte[] encoded = processor.exportedKeys[0].keyData.getBytes();
            return Base64.decode(encoded, 0, encoded.length);
        } catch (Exception e) {
            throw new NAEException("Could not process key wrap response", e);
        } finally {
            // The finally block closes and frees the connection with the error flag on both
            // success and failure, so each export uses a connection once.
            conn.close();
            try {
                NAESessionBase.freeConnectionImpl(session, conn, true);
            } catch (IOException e) {
                logger.error("engineWrap ", "Error in closing connection");
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.crypto.CipherSpi#engineUnwrap(byte[], java.lang.String, int)
     */
    @Override
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
            int wrappedKeyType) {
        // Unwrapping is not offered; every call logs and throws.
        logger.error("engineUnwrap", "KeyUnwrap operation is not supported");
        throw new UnsupportedOperationException("Operation is not supported");
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.crypto.CipherSpi#engineGetKeySize(java.security.Key)
     */
    @Override
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        // Chained operations report size 0. Keys that are not NAEKey instances are rejected. An
        // InvalidParameterException from getKeySize (the comment calls it a connection error) is
        // only logged, so the caller gets 0.
        int keySize = 0;
        logKeyInfo(key);
        if (key instanceof ChainedOperations) {
            keySize = 0;
            return keySize;
        } else if (key instanceof NAEKey == false) {
            logger.error("engineGetKeySize", "This key is not an NAE key");
            throw new InvalidKeyException("This key is not an NAE key");
        }
        try {
            keySize = ((NAEKey) key).getKeySize();
        } catch (InvalidParameterException ex) {
            logger.error("engineGetKeySize",
                "Connection error while getting size" + ex.getMessage());
        }
        return keySize;
    }

    /**
     * Debug-only diagnostics: the key's class name, its class hash code and the context class
     * loader chain. These show which loader produced the key's class, which decides whether an
     * instanceof NAEKey test can succeed.
     */
    private void logKeyInfo(Key key) {
        if (key == null || !logger.isDebugEnabled()) {
            return;
        }

        {
            String debugInformmation = "debugInformmation";
            String m = "engineGetKeySize : Object Type Recieved: "
                + key.getClass().getName() + "  | expected key was NAEKey";
            logger.debug(debugInformmation, m);
        }
        {
            String debugInformmation = "debugInformmation";
            String m = "engineGetKeySize : Class id of NAEKey class: "
                + key.getClass().hashCode();
            logger.debug(debugInformmation, m);
        }

        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        boolean init = true;
        // The walk stops at a loader whose parent is null. The starting loader is printed once, on
        // the first pass, and every later loader appears only as the parent of the one below it.
        while (loader != null && loader.getParent() != null) {
            if (init) {
                String debugInformmation = "debugInformmation";
                String m = "ClassLoader : " + loader;
                logger.debug(debugInformmation, m);
            }
            {
                String debugInformmation = "debugInformmation";
                String m = "Parent " + loader.getParent();
                logger.debug(debugInformmation, m);
            }
            loader = loader.getParent();
            init = false;
        }
    }

    /**
     * Tests if this object is equal to another AbstractNAECipher object
     * 
     * @param obj
     *            object to compare
     * @return true is equal; else false
     */
    @Override
    public boolean equals(Object obj) {
        // Compares the mode, whether key, algorithm and column id are null on both sides, and then
        // either the chained operations (no key) or the contents of algorithm, key and column id.
        // setupConnection uses this to decide whether the last cipher on a batched connection
        // matches, in which case the batch goes on without a new header.
        if (obj == null)
            return false;

        if (obj instanceof AbstractNAECipher == false)
            return false;

        AbstractNAECipher other = (AbstractNAECipher) obj;

        if (this == null)
            return false;

        if (this._opmode != other._opmode)
            return false;
        if (this._key == null && other._key != null)
            return false;
        if (other._key == null && this._key != null)
            return false;
        if (this._algName == null && other._algName != null)
            return false;
        if (other._algName == null && this._algName != null)
            return false;
        if (this._dbColumnId == null && other._dbColumnId != null)
            return false;
        if (other._dbColumnId == null && this._dbColumnId != null)
            return false;

        // Key-less ciphers come from chained operations, so the chained operations are what
        // identify them.
        if (this._key == null) {
            // for chained operations, check the operations list is equal
            if (this._chainedOperations != null) {
                if (other._chainedOperations == null)
                    return false;
                if (this._chainedOperations.equal(other._chainedOperations) == false) {
                    return false;
                }
            } else {
                if (other._chainedOperations == null)
                    return false;
            }
        } else {
            // contentEquals compares the algorithm names by content; the key and column id use
            // their own equals.
            if (other._algName != null
                    && other._algName.contentEquals(this._algName) == false)
                return false;
            if (other._key != null && other._key.equals(this._key) == false)
                return false;
            if (other._dbColumnId != null
                    && other._dbColumnId.equals(this._dbColumnId) == false)
                return false;
        }

        return true;
    }

    /**
     * Generates the hashcode of this object's parameters
     * 
     * @return hashcode respresentation of the cipher
     * 
     */
    @Override
    public int hashCode() {
        // Returns the value summed during remote-style init: mode plus hashes of the key name, key
        // version, algorithm, chained operations and column id, and in DI mode also the IV hex and
        // a fixed marker string.
        return cacheHash;
    }

    /**
     * HashKey built at the same points as cacheHash; it is null until one of those init paths has
     * run.
     */
    public HashKey hashKey() {
        return keyHash;
    }

    /**
     * Returns this Cipher's init vector.
     * 
     * @return a byte array containing the IV copied out of this object's
     *         internal buffer; or null if this Cipher wasn't initialized with
     *         one
     */
    @Override
    protected byte[] engineGetIV() {
        // Chained operations carry their IVs per operation, so none is reported. Otherwise a clone
        // is returned, so callers cannot change the IV this cipher sends.
        if (_chainedOperations != null) {
            return null;
        }
        if (iv == null)
            return null;
        return (byte[]) (iv.clone());
    }

    /**
     * Returns this Cipher's AlgorithmParameters.
     * 
     * @return this Cipher's Alg params; or null if none are set
     */
    @Override
    protected AlgorithmParameters engineGetParameters() {
        // Chained operations have no single parameter set, so null is returned for them.
        if (_chainedOperations != null) {
            return null;
        }
        return algParams;
    }

    /**
     * Returns the output size of an encryption
     * 
     * @param inputLen
     *            length of input to encrypt in bytes
     */
    @Override
    protected int engineGetOutputSize(int inputLen) {
        // The size comes only from the local JCE cipher. With no local cipher the call throws, so
        // buffer sizing in engineDoFinal, engineUpdate and doFinalBulk depends on initializeCipher
        // having created one, unless a subclass answers differently.
        if (localCipher != null) {
            return localCipher.getOutputSize(inputLen);
        }
        throw new UnsupportedOperationException("Operation not supported");
    }

    /**
     * Initializes the cipher object and configures its state for
     * cryptographic operations
     * 
     * @param opmode
     *            the operation to perform
     * @param key
     *            the java.security.Key to use
     * @param paramSpec
     *            the parameter spec detailing the encryption specification
     * @throws InvalidAlgorithmParameterException
     *             if invalid parameters were given
     * @throws InvalidKeyException
     *             if an invalid key was given
     */
    abstract void initCipher(int opmode, Key key,
            AlgorithmParameterSpec paramSpec)
            throws InvalidAlgorithmParameterException, InvalidKeyException;

    /*
     * Obtains a connection and sets it up, retrying on I/O failures
     */
    protected void obtainConnection() throws IOException, XMLException,
        GeneralSecurityException {

        // Loops until a connection has been taken and set up. An IOException from setupConnection
        // resets state, discards that connection and tries again with no limit; exceptions from
        // taking a connection end the loop and reach the caller.
        logger.entry("obtainConnection");
        while (true) {
            // Chained operations take their connection from their own session; the cipher is
            // passed along so the connection can be tied to it.
            if (_chainedOperations != null) {
                _connection = NAESessionBase.getConnectionForCipher(
                        _chainedOperations.getSession(), this);
            } else {
                // With a cluster synchronization delay the key name steers connection choice, as
                // in engineWrap.
                if (Config.s_clusterSynchronizationDelay != 0) {
                    _connection = NAESessionBase.getConnectionForCipher(_key.getSession(), this,
                        getKeyDisplayName(_key));
                } else {
                    _connection = NAESessionBase.getConnectionForCipher(_key.getSession(), this);
                }
            }

            try {
                setupConnection();
            } catch (IOException e) {
                logger.warn("obtainConnection",
                    "Failed to get NAE Connection, retrying: {}", e);
                // The partial request state must be cleared before retrying, because a new
                // connection has seen neither the header nor the buffered data.
                resetConnectionState();
                cleanBadConnection();
                continue;
            }
            break;
        }
        logger.exit("obtainConnection");
    }

    /**
     * Resets the connection state as needed after an error
     */
    protected void resetConnectionState() {
        // Called after errors and at each init, so a reused cipher starts with an empty send
        // buffer, zero byte counters and no update in progress.
        if (logger.isInfoEnabled()) {
            logger.entry("resetConnectionState", "resetConnectionState");
        }
        // On a batched connection the header stays valid for the next record, so _sentHeader
        // survives; otherwise the next request must resend it.
        if (!_sendingBatched) {
            _sentHeader = false;
        }
        _updateCalled = false;
        setSendBufferCount(0);
        sentBytes = 0;
        processedBytes = 0;
        resetCipherState();
        if (logger.isInfoEnabled()) {
            logger.exit("resetConnectionState");
        }
    }

    /**
     * Resets the cipher state objects as required
     */
    abstract void resetCipherState();

    void setupConnection() throws IOException {
        logger.entry("setupConnection");
        // Decides whether this cipher can go on with the connection's open batch or must take the
        // connection over and start a new request.
        Object prevCipher = _connection.getCipher();
        logger.debug("setupConnection", "setupConnection _sendingBatched "
            + _sendingBatched + " _connection.getBatch() "
            + _connection.getBatch());

        // A connection left in batch mode by an earlier cipher already has a header and batch
        // start on the wire. This cipher adopts that state and marks that it only needs a new data
        // start.
        if (!_sendingBatched && _connection.getBatch()) {
            logger.debug("setupConnection", "setupConnection set sentHeder"
                + " to true");
            _sendingBatched = true;
            _sentHeader = true;
            _needDataStart = true;
        }

        // The connection is claimed when in DI mode, when not batching, or when the previous
        // cipher on it differs under equals. Claiming ends any open batch and resets the header
        // flags, so sendHeaderIfNeeded2 writes a fresh header.
        if (_disearch
            || (!_sendingBatched || !equals(prevCipher))) {
            _connection.setCipher(this);
            // The open batch is closed on the wire before another cipher's header can follow it.
            if (_connection.getBatch()) {
                OutputStream os = _connection.getOutputStream();
                XMLRequest.writeBatchEnd(os);
                _connection.setBatch(false);
            }
            if (_sendingBatched) {
                _sentHeader = false;
                _sendingBatched = false;
            }
            // Chained operations are never batched; batching is used only when the server
            // connection supports it.
            if (_connection.supportsBatch() && _chainedOperations == null) {
                _sendingBatched = true;
            } else {
                _sendingBatched = false;
            }
        }
        logger.exit("setupConnection");
    }

    /**
     * Initializes and configures this Cipher object.
     * 
     * @param opmode
     *            the operation to perform
     * @param key
     *            the java.security.Key to use, which must be an NAEKey
     * @param random
     *            the java.secureRandom to use, not currently used
     * @throws InvalidKeyException
     *             if an invalid key was given
     */
    public void engineInitDI(int opmode, Key key, SecureRandom random,
                          String instanceID, byte[] bArray)
        throws InvalidKeyException {
        // Clears the update-init flag so the next engineDoFinalDI runs initializeCipher, marks DI
        // mode with its MAC bytes and instance id, and delegates with null parameters. An
        // InvalidAlgorithmParameterException becomes an InvalidKeyException that keeps the
        // original cause.
        bUpdateInit = false;
        _disearch = true;
        this.bArray = bArray;
        this.instanceId = instanceID;
        logger.debug("engineInitDI", "Reset the bUpdateInit to false");
        try {
            engineInitDI(opmode, key, (AlgorithmParameters) null, random,
                         instanceID, bArray);
        } catch (InvalidAlgorithmParameterException e) {
            logger.error("engineInitDI", "InvalidAlgorithmParameter: ", e);
            InvalidKeyException ikException =
                new InvalidKeyException(e.getMessage());
            if (e.getCause() != null) {
                ikException.initCause(e.getCause());
            }
            throw ikException;
        }
    }


    /**
     * Initializes and configures this Cipher object.
     * 
     * @param opmode
     *            the operation to perform
     * @param key
     *            the java.security.Key to use, which must be an NAEKey
     * @param params
     *            the java.security.AlgorithmParameters detailing the encryption
     *            specification
     * @param random
     *            the java.secureRandom to use, not currently used
     * @throws InvalidAlgorithmParameterException
     *             if on error
     * @throws InvalidKeyException
     *             if an invalid key was given
     */
    public void engineInitDI(int opmode, Key key, AlgorithmParameters params,
                             SecureRandom random, String instanceID,
                             byte[] bArray)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        // Extracts an IvParameterSpec from the parameters; a null result or an unsupported spec
        // type is turned into InvalidAlgorithmParameterException, keeping any cause, before the
        // spec-based overload runs.
        logger.entry("engineInitDI");
        AlgorithmParameterSpec spec = null;
        try {
            if (params != null) {
                spec = params.getParameterSpec(IvParameterSpec.class);
                if (spec == null) {
                    logger.error("engineInitDI", "Null algorithm parameters.");
                    throw new InvalidAlgorithmParameterException(
                                                      "Invalid algorithm parameter");
                }
            }
            _disearch = true;
            this.bArray = bArray;
            this.instanceId = instanceID;

            engineInitDI(opmode, key, spec, random, instanceID, bArray);
        } catch (InvalidParameterSpecException e) {
            logger.error("engineInitDI", "Null algorithm parameters: {}", e);
            InvalidAlgorithmParameterException iapException =
                            new InvalidAlgorithmParameterException(e
                                            .getMessage());
            if (e.getCause() != null) {
                iapException.initCause(e.getCause());
            }
            throw iapException;
        }
        logger.exit("engineInitDI");
    }

    /**
     * Initializes and configures this Cipher object.
     * 
     * @param opmode
     *            the operation to perform
     * @param key
     *            the java.security.Key to use, which must be an NAEKey
     * @param params
     *            the parameter spec detailing the encryption specification
     * @param random
     *            the java.secureRandom to use, not currently used
     * @throws InvalidAlgorithmParameterException
     *             if on error
     * @throws InvalidKeyException
     *             if an invalid key was given
     */
    public void engineInitDI(int opmode, Key key,
                             AlgorithmParameterSpec params,
                             SecureRandom random, String instanceID,
                             byte[] bArray)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NAEException {
        // DI-mode init. It differs from engineInit by sending the batch MAC and instance id with
        // encrypt headers, by not checking key size, by storing the caller's key object itself,
        // and by mixing the IV and a DI marker into cacheHash.
        logger.entry("engineInitDI");
        logger.debug("engineInitDI", "engineInit:Enforce key Policy.....");
        // The policy enforcer is set up from the incoming key before any key-type checks, so an
        // FPE key's policy data is loaded even when a later check throws.
        initPolicyEnforcer(key);
        remoteCipherInit = false;
        _disearch = true;
        this.bArray = bArray;
        this.instanceId = instanceID;
        // Its hash goes into cacheHash so a DI cipher never hashes the same as a normal cipher
        // with the same key.
        String DI = new String("DISEARCH");

        if (params instanceof IvParameterSpec) {
            _paramSpec = new HexIVParameterSpec((IvParameterSpec) params);
        }
        if (params instanceof HexIVParameterSpec) {
            _paramSpec = params;
        } else {
            _paramSpec = params;
        }
        if (_paramSpec != null) {
            logger.debug("engineInitDI", "_paramSpec :" + _paramSpec.getClass());
            logger.debug("engineInitDI", "params :" + params);
        } else {
            logger.debug("engineInitDI", "params :" + params);
        }
        String algName = null;

        if (_algName != null) {
            algName = _algName.getName();
        }

        // The key type must fit the direction: an algorithm name containing RSA needs a public key
        // to encrypt and a private key to decrypt, any other needs a secret key. For example,
        // "RSA/ECB/PKCS1Padding" in encrypt mode rejects a secret key. With no algorithm name, no
        // type check is made.
        if (opmode == Cipher.ENCRYPT_MODE) {
            _opName = encryptOp;
            if (key instanceof NAEKey) {
                // When the key has a policy, the caller does not own it and local caching is on,
                // the policy enforcer records a PolicyEncrypt use for this key name at init.
                if (policyEnforcer.isPolicyExist((NAEKey)key)
                    && !((NAEKey)key).isPolicyOwner()
                    && isLocalCacheEnabled()) {
                    String name = ((NAEKey)key).getName();
                    policyEnforcer.policyOperation(name, "PolicyEncrypt",
                                                   false);
                }
            }

            if (algName != null) {
                if (algName.indexOf("RSA") != -1) { // asymmetric
                    if (key instanceof NAEPublicKey == false) {
                        throw new NAEException(
                                "NAE public key expected for encryption");
                    }
                } else { // symmetric
                    if (key instanceof NAESecretKey == false) {
                        throw new NAEException(
                                "NAE secret key expected for encryption");
                    }
                }
            }
        } else if (opmode == Cipher.DECRYPT_MODE) {
            _opName = decryptOp;
            if (key instanceof NAEKey) {
                if (policyEnforcer.isPolicyExist((NAEKey)key)
                    && !((NAEKey)key).isPolicyOwner()
                    && isLocalCacheEnabled()) {
                    String name = ((NAEKey)key).getName();
                    policyEnforcer.policyOperation(name, "PolicyDecrypt",
                                                   false);
                }
            }

            if (algName != null) {
                if (algName.indexOf("RSA") != -1) { // asymmetric
                    if (key instanceof NAEPrivateKey == false) {
                        throw new NAEException(
                                "NAE private key expected for decryption");
                    }
                } else {// symmetric
                    if (key instanceof NAESecretKey == false) {
                        throw new NAEException(
                                "NAE secret key expected for decryption");
                    }
                }
            }
        } else if (opmode == Cipher.WRAP_MODE) {
            // WRAP_MODE only records the operation name; engineWrap does its own key checks.
            _opName = wrapOp;
        } else {
            logger.error("engineInitDI",
                "Only ENCRYPT, DECRYPT and WRAP modes are supported");
            throw new InvalidAlgorithmParameterException(
                "Only ENCRYPT, DECRYPT and WRAP modes are supported");
        }
        // -1 means no earlier init. A different mode from last time clears localInit, so the local
        // cipher is keyed again for the new direction.
        if (_opmode != -1 && opmode != _opmode) {
            localInit = false;
        }
        _opmode = opmode;

        if (key == null) {
            logger.error("engineInitDI", "Null key");
            throw new InvalidKeyException("Null key");
        } else if (key instanceof ChainedOperations) {
            // Chained operations stand in for the key; clearing the local variable skips the
            // NAEKey branch below.
            _chainedOperations = (ChainedOperations) key;
            key = null;
        } else if (key instanceof NAEKey) {
            // A public key held from an earlier init is always replaced when a private key
            // arrives. The same name, version and session with a matching org name (ignoring case)
            // keeps the held key and marks sameKey; other keys replace it with bitFlag set.
            if ((_key != null) && (_key instanceof NAEPublicKey)
                && (key instanceof NAEPrivateKey)) {
                logger.debug("engineInitDI",
                    "engineInit 1. Key values: this.key" + _key + " key" + key);
                this._key = (NAEKey) key;
                this._key.bitFlag = true;
            } else if (_key != null
                        && _key.getName().equals(((NAEKey) key).getName())
                        && (_key.getKeyV() == ((NAEKey) key).getKeyV())
                        && ((_key.getSession() == null && ((NAEKey) key)
                                .getSession() == null) || (_key.getSession()
                                .equals(((NAEKey) key).getSession())))) {

                if ((key != null) && (key.getClass().getName() != _key
                                                      .getClass().getName())) {

                    {
                        String debugTag = "engineInitDI";
                        String m = "engineInit 2. " + "Key values: this.key"
                            + _key + " key" + key;
                        logger.debug(debugTag, m);
                    }
                    this._key = (NAEKey) key;
                    this._key.bitFlag = true;
                } else {

                    NAEKey newKey = (NAEKey) key;

                    if (newKey.getOrgName() != null
                            && newKey.getOrgName().equalsIgnoreCase(
                                    _key.getOrgName())) {
                        logger.debug("engineInitDI", "engineInit samekey");
                        this.sameKey = true;
                    } else {
                        this._key = (NAEKey) key;
                        this._key.bitFlag = true;
                    }
                }
            } else {

                logger.debug("engineInitDI", "engineInit 3. "
                    + "Key values: this.key" + _key + " key" + key);
                this._key = (NAEKey) key;
                this._key.bitFlag = true;
            }

            // The direction is recorded on the key for encrypt and decrypt only.
            if (opmode == Cipher.DECRYPT_MODE
                || opmode == Cipher.ENCRYPT_MODE) {
                this._key.currentOperation = opmode;
            }
            _chainedOperations = null; // should be redundant
        } else {
            logger.error("engineInitDI", "An instance of NAEKey expected");
            throw new InvalidKeyException("An instance of NAEKey expected");
        }

        this.random = random;

        // Encrypting with every active version needs a versioned key, so this is checked only
        // after _key is final for this init.
        if (_key != null && _key._encryptAll && !_key.isVersioned()) {
            logger.error("engineInitDI",
                "Cannot set EncryptWithAllActiveVersions: key is not versioned.");
            throw new InvalidKeyException(
                "Cannot set EncryptWithAllActiveVersions: key is not versioned.");
        }

        logger.debug("engineInitDI", "Ops: " + (_opName == encryptOp));

        // encryptAll applies only to encryption; decryption with such a key takes the normal path.
        if (_key != null && _key._encryptAll &&
            _opName == encryptOp) {
            logger.debug("engineInitDI",
                "engineInit() set to #all to true: " + _key._encryptAll);
            encryptAll = true;
        } else {
            encryptAll = false;
        }

        // Symmetric/asymmetric key caching: actual init happens in doFinal
        if (_key != null
                && ((_key.isSymmetric() && ((Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED) || (Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK))) || (!_key
                .isSymmetric() && ((Config.a_keyCacheEnabled == Config.KEY_CACHE_ENABLED) || (Config.a_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK))))) {

            // With caching on, nothing more is prepared here; the first engineDoFinalDI runs
            // initializeCipher and keys the local cipher.
            logger.debug("engineInitDI",
                    "Symmetric key caching is enabled: doing local "
                    + "encryption."
                    + "Actual Init operation is in doFinal: " + _key
                    + " encryptAll: " + encryptAll + " key: " + key);
        } else {

            // Without caching, the subclass prepares the remote request state before the column
            // id, hash and session are set up.
            initCipher(_opmode, _key, _paramSpec);

            // initialize instance variables also like dbColumnId
            // and iv

            if (_paramSpec instanceof NAEIvAndDbColumnIdParameterSpec) {
                this._dbColumnId = ((NAEIvAndDbColumnIdParameterSpec) _paramSpec)
                    .getDbColumnId();
                if (_dbColumnId != null) {
                    logger.debug("engineInitDI", "dbColumnId = " + _dbColumnId);
                    this.dbColumnIdBytes = DalberexProvider
                        .toByteArray(_dbColumnId);
                }
            }
            // Sum of parts. For example ENCRYPT_MODE (1) with versioned key k1 at version 3 gives
            // 1 + hash("k1"-name) + 3 + algorithm hash + any column id, IV hex and DI marker
            // hashes; Integer.hashCode of a version is the version itself.
            cacheHash = _opmode;
            if (_key != null) {
                cacheHash += _key.keyName.hashCode();
                if (_key.isVersioned()) {
                    Integer version = null;
                    // originalKeyVersion of -1 means the key was not opened at an explicit
                    // version, so the current version is hashed instead.
                    if (_key.originalKeyVersion == -1) {
                        version = new Integer(_key.getKeyVersion());
                    } else {
                        version = new Integer(_key.originalKeyVersion);
                    }
                    cacheHash += version.hashCode();
                }
            }
            if (_algName != null) {
                cacheHash += _algName.hashCode();
            }
            if (_chainedOperations != null) {
                cacheHash += _chainedOperations.hashCode();
            }
            if (_dbColumnId != null) {
                cacheHash += _dbColumnId.hashCode();
            }
            if (iv != null) {
                // Only the DI path hashes the IV, so DI ciphers with different IVs do not match
                // each other in equals-based batching.
                cacheHash += DalberexProvider.byteArray2Hex(iv).hashCode();
            }
            if (_disearch) {
                cacheHash += DI.hashCode();
            }

            // The final true marks the DI form; the other init paths pass false.
            keyHash = new HashKey(_opmode, _key, _chainedOperations,
                                  _dbColumnId, _algName, iv, true);
            resetConnectionState();

            NAESessionInterface session = null;
            if (_chainedOperations != null) {
                session = _chainedOperations.getSession();
            } else {
                session = _key.getSession();
            }
            try {
                // An existing session gets its timed-out connections closed; otherwise the
                // provider's global session is attached to the key or chained operations, so later
                // connection lookups have a session to use.
                if (session != null) {
                    session.closeTimedoutConnections();
                } else if (_key != null) {
                    session = DalberexProvider.getSession();
                    _key.setSession(session);
                } else if (_chainedOperations != null) {
                    session = DalberexProvider.getSession();

                    _chainedOperations.session = session;
                }
            } catch (IOException e) {
                logger.error("engineInitDI", "Cannot get global session {}", e);
                throw new NAEException(e);
            } catch (XMLException e) {
                logger.error("engineInitDI", "Cannot get global session {}", e);
                throw new NAEException(e);
            }

            logger.exit("engineInitDI");
        }
    }

    /**
     * Final step for DI mode. It works like the three-argument engineDoFinal, but the buffer is
     * sized from actualLen, the caller's real data length, and first-call initialization is
     * tracked by bUpdateInit.
     */
    public byte[] engineDoFinalDI(byte[] input, int inputOffset, int inputLen,
                 int actualLen) throws IllegalBlockSizeException,
      BadPaddingException {

        logger.entry("engineDoFinalDI");
        if (logger.isDebugEnabled()) {
            if (_key != null) {
                String debugTag = "engineDoFinalDI";
                String m = "engineDoFinal 1: ......................."
                        + "Operation" + _key.currentOperation
                        + "........................." ;
                logger.debug(debugTag, m);
            }

            {
                String debugTag = "engineDoFinalDI";
                String m = "param input.length = "
                        + ((input == null) ? -1 : input.length);
                logger.debug(debugTag, m);
            }

            {
                String debugTag = "engineDoFinalDI";
                String m = "param inputOffset = " + inputOffset;
                logger.debug(debugTag, m);
            }

            {
                String debugTag = "engineDoFinalDI";
                String m = "param inputLen = " + inputLen;
                logger.debug(debugTag, m);
            }

            {
                String debugTag = "engineDoFinalDI";
                String m = "at start _sendBufferCount = "
                        + this.getSendBufferCount();
                logger.debug(debugTag, m);
            }

            {
                String debugTag = "engineD,oFinalDI";
                String m = "at start _sentBytes = " + sentBytes;
                logger.debug(debugTag, m);
            }
        }
        // The first final after engineInitDI (and not encryptAll) creates and keys the local
        // cipher once; later calls reuse it until the next init clears the flag.
        if (!bUpdateInit && !encryptAll) {
            initializeCipher();
            bUpdateInit = true;
        }

        int result = 0;
        byte[] tmp;
        if (input == null) {
            // A null input is treated as empty, so the byte counts below see zero rather than
            // failing.
            input = getNormalArray();
        }
        // Output buffer size: chained operations get a fixed 8196 bytes. encryptAll needs one
        // output per active version; for example 3 active versions with a 48-byte output estimate
        // give 144 bytes.
        if (_chainedOperations != null) {
            tmp = new byte[8196];
        } else {
            if (encryptAll) {
                int len = 0;
                try {
                    len = (_key.getActiveKeyVersions()
                            * engineGetOutputSize(inputLen));
                } catch (NAEException ex) {
                    logger.error("engineDoFinalDI",
                            "Cannot get active versions of the key "
                                    + ex.getMessage());
                } catch (InvalidParameterException ex) {
                    logger.error("engineDoFinalDI",
                            "Cannot get active versions of the key "
                                    + ex.getMessage());
                }
                // A zero size is an error only without local caching.
                if ((len == 0) && (isLocalCacheEnabled() == false)) {
                    logger.error("engineDoFinalDI",
                            "Cannot get active versions of the key.");
                    throw new NAEException(
                            "Cannot get active versions of the key.");
                }
                tmp = new byte[len];
            } else {
                if (_disearch) {
                    /* Resolve for mutliple versions */
                    int len = (_key.getActiveKeyVersions()
                               * engineGetOutputSize(actualLen));

                    len += (_key.getRestrictedKeyVersions()
                            * engineGetOutputSize(actualLen));

                    if (len == 0) {
                    logger.error("engineDoFinalDI",
                        "Cannot get active versions of the key.");
                    throw new NAEException(
                       "Cannot get active versions of the key.");
                    }
                    tmp = new byte[len];
                } else {
                    // Keys that are not secret keys get a fixed 1024 bytes instead of the local
                    // cipher's estimate.
                    if (!(_key instanceof NAESecretKey)) {
                        tmp = new byte[1024];
                    } else {
                        tmp = new byte[engineGetOutputSize(inputLen)];
                    }
                }
                // In FIPS mode a zero estimate is replaced by 1024 bytes, so the FIPS final has
                // room to write.
                if (Config.s_fipsMode && tmp.length == 0) {
                    tmp = new byte[1024];
                }
            }
        }

        try {
            // The five-argument engineDoFinal does the work, writing into tmp from offset 0; the
            // bytes are then trimmed to the returned count.
            result = engineDoFinal(input, inputOffset, inputLen, tmp, 0);

            if (logger.isDebugEnabled()) {
                String debugTag = "engineDoFinalDI";
                String m = "engineDoFinal1 engineDoFinal2 call result : "
                        + result;
                logger.debug(debugTag, m);
            }

        } catch (ShortBufferException e) {
            logger.error("engineDoFinalDI", "Short output buffer: {}", e);
            throw new NAEException(e.getMessage());
        }

        // -1 means the crypto step failed.
        if (result == -1) {
            logger.error("engineDoFinalDI", "Crypto failed");
            throw new NAEException("Crypto failed");
        }
        byte[] retBuf = new byte[result];

        // When encryptAllBuf holds data, encryptAll output is taken from it instead of tmp, and it
        // is cleared so the next call cannot pick up stale bytes.
        if (get_encryptAllBuf() != null && get_encryptAllBuf().length > 0) {
            if (encryptAll) {
                tmp = get_encryptAllBuf();
            }
            if (logger.isDebugEnabled()) {
                logger.debug("engineDoFinalDI", "Update tmp buf in engineDoFinal");
            }
            set_encryptAllBuf(null);
        }
        if (logger.isDebugEnabled()) {
            String debugTag = "engineDoFinalDI";
            String m = "Tmp: " + tmp.length + "retbuf: " + retBuf.length + "result: "
                       + result;
            logger.debug(debugTag, m);
        }
        // Only result bytes are copied, so the returned array has no unused tail.
        System.arraycopy(tmp, 0, retBuf, 0, result);

        if (logger.isInfoEnabled()) {
            logger.exit("engineDoFinalDI : " + result);
        }
        return retBuf;
    }

    /**
     * Initializes and configures this Cipher object.
     * 
     * @param opmode
     *            the operation to perform
     * @param key
     *            the java.security.Key to use, which must be an NAEKey
     * @param random
     *            the java.secureRandom to use, not currently used
     * @throws InvalidKeyException
     *             if an invalid key was given
     */
    @Override
    public void engineInit(int opmode, Key key, SecureRandom random)
            throws InvalidKeyException {
        // Clearing the update-init flag makes the next update or final call recreate and key the
        // local cipher for this new init.
        setUpdateInit(false);
        try {
            engineInit(opmode, key, (AlgorithmParameters) null, random);
        } catch (InvalidAlgorithmParameterException e) {
            logger.error("engineInit", "InvalidAlgorithmParameter: {}", e);
            InvalidKeyException ikException = new InvalidKeyException(
                    e.getMessage());
            if (e.getCause() != null) {
                ikException.initCause(e.getCause());
            }
            throw ikException;
        }
    }

    /**
     * Initializes and configures this Cipher object.
     * 
     * @param opmode
     *            the operation to perform
     * @param key
     *            the java.security.Key to use, which must be an NAEKey
     * @param params
     *            the java.security.AlgorithmParameters detailing the encryption
     *            specification
     * @param random
     *            the java.secureRandom to use, not currently used
     * @throws InvalidAlgorithmParameterException
     *             if an invalid Algorithm Parameter was given
     * @throws InvalidKeyException
     *             if an invalid key was given
     */
    @Override
    public void engineInit(int opmode, Key key, AlgorithmParameters params,
            SecureRandom random) throws InvalidKeyException,
            InvalidAlgorithmParameterException {
        if (logger.isInfoEnabled()) {
            logger.entry("engineInit");
        }

        AlgorithmParameterSpec spec = null;
        try {
            if (params != null) {
                // Only an IvParameterSpec can be taken from AlgorithmParameters here; other
                // parameter types surface as InvalidAlgorithmParameterException.
                spec = params.getParameterSpec(IvParameterSpec.class);
                if (spec == null) {

                    throw new InvalidAlgorithmParameterException(
                            "Invalid algorithm parameter");
                }
            }

            engineInit(opmode, key, spec, random);
        } catch (InvalidParameterSpecException e) {
            logger.error("engineInit", "Null algorithm parameters: {}", e);
            // wrap the InvalidParameterSpecException as the
            // InvalidAlgorithmParameterException
            InvalidAlgorithmParameterException iapException = new InvalidAlgorithmParameterException(
                    e.getMessage());
            if (e.getCause() != null) {
                iapException.initCause(e.getCause());
            }
            throw iapException;
        }
        logger.exit("engineInit");
    }

    /**
     * Initializes and configures this Cipher object.
     * 
     * @param opmode
     *            the operation to perform
     * @param key
     *            the <code>java.security.Key</code> to use
     * @param params
     *            the <code>java.security.spec.AlgorithmParameterSpec</code>
     *            detailing the encryption specification; a
     *            <code>javax.crypto.spec.IvParameterSpec</code> is acceptable
     * @param random
     *            the <code>java.secureRandom</code> to use, not currently used
     * @throws InvalidAlgorithmParameterException
     *             if an invalid Algorithm Parameter was given
     * @throws InvalidKeyException
     *             if an invalid key was given
     */
    @Override
    public void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
            SecureRandom random) throws InvalidAlgorithmParameterException,
            InvalidKeyException, NAEException {
        if (logger.isInfoEnabled()) {
            logger.entry("engineInit");
        }

        try {

            // The column id is stored first so that it is already set if a later step throws; the
            // NAEException handler at the end uses it to choose between logging and rethrowing.
            if (params instanceof NAEIvAndDbColumnIdParameterSpec) {
                _dbColumnId = ((NAEIvAndDbColumnIdParameterSpec) params)
                        .getDbColumnId();
                dbColumnIdBytes = DalberexProvider.toByteArray(_dbColumnId);
                if (logger.isDebugEnabled()) {
                    logger.debug("engineInit", _dbColumnId);
                }
            }
            _updateCalled = false;

            // The flag records whether any key was held before this init.
            if (_key == null) {
                setLocalCipherFlag(true);
            } else {
                setLocalCipherFlag(false);
            }

            // Cleared so that initializeCipher can again set up the remote cipher for a
            // non-exportable key under the new init.
            setRemoteCipherInit(false);

            if (params instanceof IvParameterSpec) {
                _paramSpec = new HexIVParameterSpec((IvParameterSpec) params);
            }
            if (params instanceof HexIVParameterSpec) {
                _paramSpec = params;
            } else {
                _paramSpec = params;
            }
            if (_paramSpec != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("engineInit", "_paramSpec :"
                            + _paramSpec.getClass());
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("engineInit", "params :" + params);
                }
                // Any non-null spec counts as a user-supplied IV, even one carrying no IV bytes.
                this.userSuppliedIv = true;
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("engineInit", "params :" + params);
                }
                this.userSuppliedIv = false;
            }
            String algName = null;

            if (_algName != null) {
                algName = _algName.getName();
            }

            if (opmode == Cipher.ENCRYPT_MODE) {
                _opName = getEncryptOp();

                if (algName != null) {
                    if (algName.indexOf("RSA") != -1) { // asymmetric
                        if (key instanceof NAEPublicKey == false) {
                            throw new NAEException(
                                    "NAE public key expected for encryption");
                        }
                    } else { // symmetric
                        if (key instanceof NAESecretKey == false) {
                            throw new NAEException(
                                    "NAE secret key expected for encryption");
                        }
                        // Symmetric keys above 256 bits are rejected with error code 1323; a
                        // 256-bit key passes and a 512-bit key fails.
                        if (  ((NAEKey) key).keySize > 256) {
                            NAEException naeException =
                                new NAEException("Invalid algorithm/key pair");
                            naeException.setErrorCode(1323);
                            throw naeException;
                        }
                    }
                }
            } else if (opmode == Cipher.DECRYPT_MODE) {
                _opName = getDecryptOp();

                if (algName != null) {
                    if (algName.indexOf("RSA") != -1) { // asymmetric
                        if (key instanceof NAEPrivateKey == false) {
                            throw new NAEException(
                                    "NAE private key expected for decryption");
                        }
                    } else {// symmetric
                        if (key instanceof NAESecretKey == false) {
                            throw new NAEException(
                                    "NAE secret key expected for decryption");
                        }
                        if (  ((NAEKey) key).keySize > 256) {
                            NAEException naeException =
                                new NAEException("Invalid algorithm/key pair");
                            naeException.setErrorCode(1323);
                            throw naeException;
                        }
                    }
                }
            } else if (opmode == Cipher.WRAP_MODE) {
                _opName = wrapOp;
            } else {
                logger.error("engineInit",
                    "Only ENCRYPT, DECRYPT and WRAP modes are supported");
                throw new InvalidAlgorithmParameterException(
                        "Only ENCRYPT, DECRYPT and WRAP modes are supported");
            }
            // -1 means no earlier init; a different mode from last time clears localInit so the
            // local cipher is keyed again for the new direction.
            if (_opmode != -1 && opmode != _opmode) {
                localInit = false;
            }
            _opmode = opmode;

            if (key == null) {
                throw new InvalidKeyException("Null key");
            } else if (key instanceof ChainedOperations) {
                _chainedOperations = (ChainedOperations) key;
                key = null;
            } else if (key instanceof NAEKey) {
                if ((_key != null) && (_key instanceof NAEPublicKey)
                        && (key instanceof NAEPrivateKey)) {
                    if (logger.isDebugEnabled()) {
                        String debugTag = "engineInit";
                        String m = "engineInit 1. Key values: this.key" + _key
                                   + " key" + key;
                        logger.debug(debugTag, m);
                    }
                    // setKey stores the key's newInstance() result with bitFlag set, instead of
                    // the caller's object itself.
                    this.setKey(key);

                } else if (_key != null
                        && _key.getName().equals(((NAEKey) key).getName())
                        && (_key.getKeyV() == ((NAEKey) key).getKeyV())
                        && ((_key.getSession() == null && ((NAEKey) key)
                                .getSession() == null) || (_key.getSession()
                                .equals(((NAEKey) key).getSession())))) {
                    if ((key != null) && (key.getClass().getName() != _key
                                                                .getClass()
                                                                  .getName())) {
                        if (logger.isDebugEnabled()) {
                            String debugTag = "engineInit";
                            String m = "engineInit 2. Key values: this.key"
                                       + _key + " key" + key;
                            logger.debug(debugTag, m);
                        }
                        this.setKey(key);
                    } else {

                        NAEKey newKey = (NAEKey) key;

                        if (newKey.getOrgName() != null
                                && newKey.getOrgName().equalsIgnoreCase(
                                        _key.getOrgName())) {
                            // The held key object stays and only the sameKey flag is set;
                            // doHandleLocalEncryptAll then skips NoPadding block padding.
                            this.setSameKey(true);
                        } else {
                            this.setKey(key);
                        }
                    }
                } else {
                    if (logger.isDebugEnabled()) {
                        String debugTag = "engineInit";
                        String m = "engineInit 3. Key values: this.key" + _key
                                   + " key" + key;
                        logger.debug(debugTag, m);
                    }
                    this.setKey(key);
                }

                if (opmode == Cipher.DECRYPT_MODE
                        || opmode == Cipher.ENCRYPT_MODE) {
                    this._key.currentOperation = opmode;
                }
                _chainedOperations = null; // should be redundant
            } else {
                logger.error("engineInit", "An instance of NAEKey expected");
                throw new InvalidKeyException("An instance of NAEKey expected");
            }

            // Unlike the DI path, the enforcer is set up from the stored _key after key selection.
            initPolicyEnforcer((Key)_key);

            this.random = random;

            // Encrypting with every active version needs a versioned key, so the request is
            // refused for unversioned keys.
            if (_key != null && _key._encryptAll && !_key.isVersioned()) {
                logger.error("engineInit",
                        "Cannot set EncryptWithAllActiveVersions: key is not "
                                + "versioned.");
                throw new InvalidKeyException(
                        "Cannot set EncryptWithAllActiveVersions: key is not "
                                + "versioned.");
            }

            if (logger.isDebugEnabled()) {
                String debugTag = "engineInit";
                String m = "Ops: " + (_opName == getEncryptOp());
                logger.debug(debugTag, m);
            }

            // encryptAll applies only to encryption; decryption with such a key takes the normal
            // path.
            if (_key != null && _key._encryptAll &&
                  _opName == getEncryptOp()) {
                if (logger.isDebugEnabled()) {
                    String debugTag = "engineInit";
                    String m = "engineInit() set to #all to true: " +
                               _key._encryptAll;
                    logger.debug(debugTag, m);
                }
                encryptAll = true;
            } else {
                encryptAll = false;
            }

            // Symmetric/asymmetric key caching: actual init happens in doFinal
            if (_key != null
                    && ((_key.isSymmetric() && ((Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED) || (Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK))) || (!_key
                    .isSymmetric() && ((Config.a_keyCacheEnabled == Config.KEY_CACHE_ENABLED) || (Config.a_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK))))) {

                if (logger.isDebugEnabled()) {
                    String debugTag = "engineInit";
                    String m = "Symmetric key caching is enabled: doing local "
                            + "encryption."
                            + "Actual Init operation is in doFinal: " + _key
                            + " encryptAll: " + encryptAll + " key: " + key;
                    logger.debug(debugTag, m);
                }
                
                // With caching on, only bulk operations prepare the remote request state now;
                // other local work is keyed later by initializeCipher and engineDoFinal.
                if(bulkOperation != null && bulkOperation.isBulkOperation()) {
                    initCipher(_opmode, _key, _paramSpec);
                }
                
            } else {

                // Without caching, remote state, column id, hash and session are prepared here;
                // unlike the DI path, the IV is not part of cacheHash.
                initCipher(_opmode, _key, _paramSpec);

                // initialize instance variables also like dbColumnId
                // and iv
                if (_paramSpec instanceof NAEIvAndDbColumnIdParameterSpec) {
                    this._dbColumnId = ((NAEIvAndDbColumnIdParameterSpec) _paramSpec)
                        .getDbColumnId();
                    if (_dbColumnId != null) {
                        logger.debug("engineInit", "dbColumnId = " + _dbColumnId);
                        this.dbColumnIdBytes = DalberexProvider
                            .toByteArray(_dbColumnId);
                    }
                }
                cacheHash = _opmode;
                if (_key != null) {
                    // The key name, the effective version (original version when one was given,
                    // else the current one), algorithm, chained operations and column id are
                    // summed into cacheHash.
                    cacheHash += _key.keyName.hashCode();
                    if (_key.isVersioned()) {
                        Integer version = null;
                        if (_key.originalKeyVersion == -1) {
                            version = new Integer(_key.getKeyVersion());
                        } else {
                            version = new Integer(_key.originalKeyVersion);
                        }
                        cacheHash += version.hashCode();
                    }
                }
                if (_algName != null) {
                    cacheHash += _algName.hashCode();
                }
                if (_chainedOperations != null) {
                    cacheHash += _chainedOperations.hashCode();
                }
                if (_dbColumnId != null) {
                    cacheHash += _dbColumnId.hashCode();
                }

                // The final false marks the normal (non-DI) form of the hash key.
                keyHash = new HashKey(_opmode, _key, _chainedOperations,
                                      _dbColumnId, _algName, iv, false);
                // Resetting here gives a reused cipher an empty send buffer and fresh counters for
                // the new operation.
                resetConnectionState();

                NAESessionInterface session = null;
                if (_chainedOperations != null) {
                    session = _chainedOperations.getSession();
                } else {
                    session = _key.getSession();
                }
                try {
                    // An existing session gets its timed-out connections closed; otherwise the
                    // provider's global session is attached to the key or chained operations.
                    if (session != null) {
                        session.closeTimedoutConnections();
                    } else if (_key != null) {
                        session = DalberexProvider.getSession();
                        _key.setSession(session);
                    } else if (_chainedOperations != null) {
                        session = DalberexProvider.getSession();
                        _chainedOperations.session = session;
                    }
                } catch (IOException e) {
                    logger.error("engineInit", "Cannot get global session {}",
                                                                            e);
                    throw new NAEException(e);
                } catch (XMLException e) {
                    logger.error("engineInit", "Cannot get global session {}",
                                                                            e);
                    throw new NAEException(e);
                }

                if (logger.isDebugEnabled()) {
                    logger.exit("engineInit");
                }
            }

        } catch (NAEException e) {
            // With a column id the error is only logged and init goes on to initializeCipher;
            // without one it reaches the caller.
            if (_dbColumnId != null) {
                logger.error("engineInit: Consuming error for replacement ",
                        e.getMessage());

            } else {
                throw e;
            }

        }

        // Runs after every init that did not throw, so under key caching an encrypt cipher is
        // created and keyed here, and a decrypt cipher is created and keyed later in
        // engineDoFinal.
        initializeCipher();

    }

    private void setLocalCipherFlag(boolean b) {
        // Records whether this init started with no key held; isLocalCipherFlag reports it.
        localCipherFlag = b;
    }

    synchronized void initFips(FipsUtility fu, NAESessionInterface session)
            throws FipsException {

        // The session's FIPS flag makes the FIPS utility set up once per session; the method is
        // synchronized on this cipher.
        if (!session.isFipsInit()) {
            session.fipsInit();
            fu.initFips();
        }

    }

    /**
     * Continues a multi-part update of the Cipher.
     * 
     * @param input
     *            the input buffer
     * @return the new buffer with the result; null on error
     * @throws IllegalStateException
     *             if a crypto error occurs
     */
    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
            throws IllegalStateException {

        // Makes sure the cipher is set up, sizes output from the local cipher's estimate and runs
        // the five-argument update. The remote timeout code -999 becomes IllegalStateException,
        // and a count of 0 or less, for example input only buffered, returns null instead of an
        // empty array.
        if (logger.isInfoEnabled()) {
            logger.entry("engineUpdate");
        }

        if (logger.isDebugEnabled()) {
            String debugTag = "engineUpdate";
            String m = "Calling Initialization() before flag was : " +
                       isUpdateInit();
            logger.debug(debugTag, m);
        }

        // The setup runs again when the update-init flag is off or no update has happened since
        // the last final, so each new multi-part operation starts with a fresh local cipher.
        if (!isUpdateInit() || !_updateCalled) {
            initializeCipher();
            setUpdateInit(true);
            _updateCalled = true;
        }

        byte[] tmp = new byte[engineGetOutputSize(inputLen)];
        int result = 0;
        try {
            result = engineUpdate(input, inputOffset, inputLen, tmp, 0);
        } catch (ShortBufferException e) {
            logger.error("engineUpdate", "Short output buffer: {}", e);
            throw new IllegalStateException(e.getMessage());
        }
        if (result == -999) {
            throw new IllegalStateException("Socket time out error in remote update");
        }

        if (result <= 0) {
            return null;
        }
        byte[] retBuf = new byte[result];
        System.arraycopy(tmp, 0, retBuf, 0, result);
        if (logger.isInfoEnabled()) {
            logger.exit("engineUpdate : " + result);
        }
        return retBuf;
    }

    /**
     * Continues a multi-part update of the Cipher.
     * 
     * @param input
     *            the input buffer
     * @param inputOffset
     *            offset in input to start from
     * @param inputLen
     *            len bytes of input buffer, starting at inputOffset
     * @param output
     *            the buffer for the result
     * @param outputOffset
     *            offset in output where the result is stored
     * @return the number of bytes stored in output
     * @throws ShortBufferException
     *             if the output buffer is too small
     * @throws IllegalStateException
     *             if a crypto error occurs
     */
    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
            byte[] output, int outputOffset) throws ShortBufferException,
            IllegalStateException {
        if (logger.isInfoEnabled()) {
            logger.entry("engineUpdate");
        }
        if (logger.isDebugEnabled()) {
            if (_key != null) {
                String debugTag = "engineUpdate";
                String m = "...................engineUpdate2................."
                        + this.isUpdateInit() + "operation: "
                        + _key.currentOperation + " version: "
                        + _key.getKeyVersion();
                logger.debug(debugTag, m);
            }

            {
                String debugTag = "engineUpdate";
                String m = "param input.length = "
                        + ((input == null) ? -1 : input.length);
                logger.debug(debugTag, m);
            }

            {
                String debugTag = "engineUpdate";
                String m = "param inputOffset = " + inputOffset;
                logger.debug(debugTag, m);
            }
            {
                String debugTag = "engineUpdate";
                String m = "param inputLen = " + inputLen;
                logger.debug(debugTag, m);
            }
            {
                String debugTag = "engineUpdate";
                String m = "param output.length = "
                        + ((output == null) ? -1 : output.length);
                logger.debug(debugTag, m);
            }
            {
                String debugTag = "engineUpdate";
                String m = "param outputOffset = " + outputOffset;
                logger.debug(debugTag, m);
            }
            {
                String debugTag = "engineUpdate";
                String m = "at start _sendBufferCount = "
                        + getSendBufferCount();
                logger.debug(debugTag, m);
            }
            {
                String debugTag = "engineUpdate";
                String m = "at start _sentBytes = " + sentBytes;
                logger.debug(debugTag, m);
            }
        }

        // The header strip below shortens inputLen by 3, but the remote fallbacks must see the
        // whole input including the header, so the original length is kept.
        int initialInputLen = inputLen;

        if (!isUpdateInit() || !_updateCalled) {
            initializeCipher();
            setUpdateInit(true);
            _updateCalled = true;
        }

        Key _encKey = null;
        try {
            if (localCipher != null) {
                byte[] ciphertext = null;
                try {
                    // Decrypt-side keying happens once per multi-part operation, on the first
                    // chunk, because only that chunk carries the version header.
                    if (_opmode == Cipher.DECRYPT_MODE && !updateLocalInit) {
                        NAESessionInterface session = _key.getSession();

                        if (session == null) {
                            session = DalberexProvider.getSession();
                        }

                        String name = _key.getName();

                        NAEKey key = null;
                        if (_key instanceof NAESecretKey) {
                            key = NAEKey.getSecretKey(name, session);
                        } else if (_key instanceof NAEPublicKey) {
                            key = NAEKey.getPublicKey(name, session);
                        } else {
                            key = NAEKey.getPrivateKey(name, session);
                        }
                        // Version lookup failures are only logged; -1 then skips restoring the
                        // version on the fresh key handle below.
                        int thisKeyVersion = -1;
                        try {
                            thisKeyVersion = _key.getKeyVersion();
                        } catch (NAEException ex) {
                            logger.error("engineUpdate",
                                "DECRYPT MODE UPDATE: Error in getting KeyVersion: "
                                    + ex.getMessage());
                        } catch (InvalidParameterException ex) {
                            logger.error("engineUpdate",
                                "DECRYPT MODE UPDATE: Error in getting KeyVersion: "
                                    + ex.getMessage());
                        }

                        if (logger.isDebugEnabled()) {
                            String debugTag = "engineUpdate";
                            String m = "This key version: "
                                + thisKeyVersion;
                            logger.debug(debugTag, m);
                        }
                        if (_key != null && thisKeyVersion >= 0) {
                            if (logger.isDebugEnabled()) {
                                String debugTag = "engineUpdate";
                                String m = "Restore key verison to "
                                    + thisKeyVersion;
                                logger.debug(debugTag, m);
                            }
                            key.setKeyVersion(thisKeyVersion);
                        }
                        ImmutableNAEKey cachedKey = session.getKeyUnchecked(_key
                                                                    .getCachedKeyName());
                        // A non-exportable key under the non-exportable policy gives no key
                        // material; otherwise the cached entry is turned into key material through
                        // the protector.
                        if (!applyNonExportablePloicy(_key, false, cachedKey.isExportable(), false)) {
                            _encKey = null;
                        } else {
                            _encKey = DalberexUtils.getCacheKey(cachedKey, protector);
                        }
                        
                        if (_encKey == null) {
                            name = null;
                            if (_encKey == null) {
                                // With the non-exportable policy in force, decryption moves to the
                                // server. The header is marked unread so the server receives the
                                // full chunk including the version header.
                                if (!isKeyInfoError()
                                    && !cachedKey.isExportable()
                                    && _opName == getDecryptOp()) {
                                    if (logger.isWarnEnabled()) {
                                        String debugTag = "engineUpdate";
                                        String m = "engineUpdate() Key is not "
                                            + "Exportable doing operation remotely";
                                        logger.warn(debugTag, m);
                                    }
                                    setHeaderRead(false);
                                    return remoteUpdate(input, inputOffset,
                                        initialInputLen, output, outputOffset);
                                }
                                throw new InvalidKeyException(
                                "Cannot get key for local encryption.");
                            }
                        }
                        // A versioned key expects the 3-byte header on the first chunk. For
                        // example a 4099-byte chunk starting with 0x10 gives 4096 ciphertext bytes
                        // and the version stored in the next two bytes.
                        if (name != null || thisKeyVersion != 0) {
                            int version = -1;

                            if (thisKeyVersion == 0) {
                                // not a versioned key
                                ciphertext = new byte[inputLen];
                            } else {
                                ciphertext = new byte[inputLen - 3];
                                version = readVersionHeader(
                                        input,
                                        inputOffset,
                                        inputLen,
                                        ciphertext);
                            }

                            if (version > 0) {
                                // If the header names a different version, the key switches to it.
                                // If refreshing its info fails, the version is set again so
                                // decryption still targets the version in the header.
                                if (version != thisKeyVersion) {

                                    {
                                        String debugTag = "engineUpdate";
                                        String m = "engineUpdate() version"
                                        + " != thisKeyVersion "
                                        + "Update the thisKeyVersion to version: "
                                        + version;
                                        logger.debug(debugTag, m);
                                    }
                                    // reset the key and key version too
                                    _key.setKeyVersion(version);
                                    try {
                                        _key.refreshInfo();
                                        logger.debug("engineUpdate",
                                            "After reset key info " +
                                            _key.getKeyVersion());
                                    } catch (NAEException ex) {

                                        logger.error("engineUpdate",
                                            "Error while reseting info:" +
                                            ex.getMessage());

                                        logger.debug("engineUpdate",
                                            "After reset key info " +
                                            _key.getKeyVersion());
                                        _key.setKeyVersion(version);

                                    } catch (InvalidParameterException ex) {

                                        logger.error("engineUpdate",
                                            "Error while reseting info:" +
                                            ex.getMessage());

                                        logger.debug("engineUpdate",
                                            "After reset key info " +
                                            _key.getKeyVersion());
                                        _key.setKeyVersion(version);

                                    }

                                }
                                {
                                    // The rest of this chunk is ciphertext only, and later chunks
                                    // of the same operation carry no header.
                                    inputLen -= 3;
                                    setVersionedKey(true);
                                    setHeaderRead(true);
                                }
                                // Key material is fetched again because the key version may have
                                // changed above.
                                cachedKey = session.getKeyUnchecked(_key
                                                .getCachedKeyName());
                                _encKey = DalberexUtils.getCacheKey(cachedKey, protector);
                                if (_encKey == null) {
                                    logger.error("engineUpdate",
                                            "Cannot get key for local encryption.");
                                    if (!isKeyInfoError()
                                            && !cachedKey.isExportable()
                                            && _opName == getDecryptOp()) {
                                        logger.warn("engineUpdate", "engineUpdate() "
                                        + "Key is not Exportable doing operation remotely");
                                        setVersionedKey(true);
                                        setHeaderRead(false);
                                        return remoteUpdate(input, inputOffset,
                                                            initialInputLen,
                                                            output, outputOffset);
                                    }
                                    throw new InvalidKeyException(
                                            "Cannot get key for local encryption.");
                                }
                            } else {
                                cachedKey = session.getKeyUnchecked(_key
                                                    .getCachedKeyName());
                                _encKey = DalberexUtils.getCacheKey(cachedKey, protector);

                                if (_encKey == null) {
                                    logger.error("engineUpdate",
                                            "Cannot get key for local encryption.");
                                    if (!isKeyInfoError()
                                            && !_key.isExportable()
                                            && _opName == getDecryptOp()) {
                                       logger.warn("engineUpdate", "engineUpdate() "
                                                + "Key is not Exportable doing operation remotely");
                                        setHeaderRead(false);
                                        return remoteUpdate(input, inputOffset,
                                                            initialInputLen,
                                                            output, outputOffset);
                                    }
                                    throw new InvalidKeyException(
                                            "Cannot get key for local encryption.");
                                }
                            }
                        }
                        // Without a spec, the cipher mode is the text between the first and last
                        // slash. "AES/CBC/PKCS5Padding" gives CBC, so the cached entry's default
                        // IV is used, or else the key's hex default IV; ECB or a name without
                        // slashes uses no IV.
                        byte[] iv = null;
                        if (_paramSpec == null) {
                            int firstIndex = _algName.getName().indexOf('/');
                            int lastIndex =
                                            _algName.getName().lastIndexOf('/');

                            String algMode = null;
                            if (firstIndex != -1 && lastIndex != -1) {
                                algMode = _algName.getName().substring(
                                                firstIndex + 1, lastIndex);
                            }
                            if (algMode == null || algMode.equals("ECB")) {
                                // Do nothing
                            } else {
                                String keyName = _key.getName();

                                keyName =
                                    keyName + "#" + _key.getKeyVersion();

                                iv = cachedKey.getDefaultIv();
                                if (iv == null) {
                                    // try to generate from key default iv
                                    iv = generateDefaultIvFromKey();
                                }
                                _paramSpec = new IvParameterSpec(iv);
                            }

                        } else {
                           // A spec given at init must be an IvParameterSpec here, or the cast
                           // fails.
                           iv = ((IvParameterSpec)_paramSpec).getIV();
                        }

                        // FIPS mode allows only algorithms whose names start with AES. The FIPS
                        // utility is keyed with the raw key bytes, and the update below goes
                        // through it instead of localCipher.
                        if (Config.s_fipsMode == true) {
                            if (_algName.getName().startsWith("AES") == false) {
                                logger
                                        .error(
                                                "engineUpdate",
                                                "Local encryption failed with FIPS provider. "
                                                        + _algName.getName()
                                                        + " algorithm is not supported in FIPS mode.");
                                throw new NAEException(
                                        "Local encryption failed with FIPS provider. "
                                                + _algName.getName()
                                                + " algorithm is not supported in FIPS mode.");
                            } else {

                                fu = FipsUtility.getInstance();
                                initFips(fu, session);

                                if (_opmode == Cipher.ENCRYPT_MODE) {
                                    fu.encrypt_init(_encKey.getEncoded(),
                                            _algName.getName(), iv);
                                } else {
                                    fu.decrypt_init(_encKey.getEncoded(),
                                            _algName.getName(), iv);
                                }
                            }
                        }
                        // The local cipher is keyed, the key material is cleared straight away,
                        // and both init flags are set so later chunks skip this setup.
                        localCipher.init(_opmode, _encKey, _paramSpec,
                                                         getSecureRandom());
                        DalberexUtils.clearSpecKeyData(_encKey);
                        updateLocalInit = true;
                        localInit = true;

                    }
                    // When the cipher was already keyed by an earlier operation, the header of
                    // this operation's first chunk still has to be stripped here.
                    if (isVersionedKey() && !isHeaderRead()) {
                        ciphertext = new byte[inputLen - 3];
                        readVersionHeader(input, inputOffset, inputLen,
                                                               ciphertext);
                        setHeaderRead(true);
                    }
                    int ret = 0;
                    // After a header strip the ciphertext copy is fed in; otherwise the caller's
                    // input is used as given.
                    if (isHeaderRead() && ciphertext != null) {
                        if (Config.s_fipsMode == true) {
                            if (_algName.getName().startsWith("AES") == false) {
                                logger
                                        .error(
                                                "engineUpdate",
                                                "Local encryption failed with FIPS provider. "
                                                        + _algName.getName()
                                                        + " algorithm is not supported in FIPS mode.");
                                throw new NAEException(
                                        "Local encryption failed with FIPS provider. "
                                                + _algName.getName()
                                                + " algorithm is not supported in FIPS mode.");
                            } else {
                                 ret = fu.crypto_update(ciphertext, 0,
                                        ciphertext.length, output,
                                                    outputOffset);
                             }
                        } else {
                        ret = localCipher.update(ciphertext, 0,
                                    ciphertext.length, output, outputOffset);
                        }
                    } else {
                        if (Config.s_fipsMode == true) {
                            if (_algName.getName().startsWith("AES") == false) {
                                logger
                                        .error(
                                                "engineUpdate",
                                                "Local encryption failed with FIPS provider. "
                                                        + _algName.getName()
                                                        + " algorithm is not supported in FIPS mode.");
                                throw new NAEException(
                                        "Local encryption failed with FIPS provider. "
                                                + _algName.getName()
                                                + " algorithm is not supported in FIPS mode.");
                            } else {
                                ret = fu.crypto_update(input, inputOffset, inputLen, output,
                                outputOffset);
                            }
                        } else {
                        ret = localCipher.update(input, inputOffset, inputLen,
                                                 output, outputOffset);
                        }
                    }

                    // On encryption the first output chunk gets the version header in front. For
                    // example 16 output bytes at key version 2 become 19; the output buffer needs
                    // those 3 extra bytes.
                    if (_opmode == Cipher.ENCRYPT_MODE && !isHeaderWritten()) {
                        // write header
                        ret = writeVersionHeader(_key.getKeyVersion(), output,
                            outputOffset, ret);

                        setHeaderWritten(true);
                    }

                    return ret;
                } catch (IOException e) {
                    // Each checked failure of the local path is logged with the configured
                    // provider name and rethrown as an unchecked NAEException.
                    logger.error("engineUpdate", "Local encryption failed with "
                                     + Config.s_JCEProvider + " provider. ", e);
                    throw new NAEException(e);
                } catch (NoSuchAlgorithmException e) {
                    logger.error("engineUpdate", "Local encryption failed with "
                                     + Config.s_JCEProvider + " provider. ", e);
                    throw new NAEException(Config.s_JCEProvider + ": "
                                     + e.getMessage());
                } catch (XMLException e) {
                    logger.error("engineUpdate", "Local encryption failed with "
                                     + Config.s_JCEProvider + " provider. ", e);
                    throw new NAEException(e);
                } catch (InvalidKeyException e) {
                    logger.error("engineUpdate", "Local encryption failed with "
                                     + Config.s_JCEProvider + " provider. ", e);
                    throw new NAEException(e);
                } catch (NoSuchProviderException e) {
                    logger.error("engineUpdate", "Local encryption failed with "
                                     + Config.s_JCEProvider + " provider. ", e);
                    throw new NAEException(e);
                } catch (InvalidAlgorithmParameterException e) {
                    logger.error("engineUpdate", "Local encryption failed with "
                                      + Config.s_JCEProvider + " provider. ", e);
                    throw new NAEException(e);
                } catch (FipsException e) {
                    logger.error("engineUpdate",
                            "Local encryption failed with FIPS provider. ", e);
                    throw new NAEException(e);
                } finally{
                    // Key data held by the key object is cleared on every exit from the local
                    // path, whether it succeeded or threw.
                    if (_key != null) {
                        _key.clearKeyData();
                    }
                    DalberexUtils.clearSpecKeyData(_encKey);
                }
            }
            // With no local cipher, the chunk goes to the server.
            int result = remoteUpdate(input, inputOffset, initialInputLen, output, outputOffset);
            return result;
        } finally{
            if (_key != null) {
                _key.clearKeyData();
            }
            DalberexUtils.clearSpecKeyData(_encKey);            
        }
    }

    protected byte[] generateDefaultIvFromKey() {
        // Decodes the key's hex default IV; returns null when there is no key or the key has no
        // default IV.
        byte[] iv = null;

        if (_key != null && _key.getDefaultIV() != null) {
            iv = DalberexProvider.hex2ByteArray(_key.getDefaultIV());
        }
        return iv;
    }

    protected boolean applyNonExportablePloicy(NAEKey key,
                                           boolean bkeyInfoError,
                                           boolean isExportable,
                                           boolean bDoRemote) {
        // Returns false only when there is no key-info error and the key is not exportable; that
        // is the one case in which callers must not take key material.
        if (logger.isInfoEnabled()) {
            logger.entry("applyNonExportablePloicy ::" + bkeyInfoError +
                         " :: " + isExportable);
        }

        if (!bkeyInfoError && !isExportable) {
            if (logger.isDebugEnabled())  {
                logger.debug("applyNonExportablePloicy", "Skip Export");
            }
            return false;
        }

        if (logger.isInfoEnabled()) {
             logger.exit("applyNonExportablePloicy");
        }
        return true;
    }
    private static boolean isProtocolEnabled() {
        // Only the first configured protocol matters: 1 returns true, and 0 or any other value
        // returns false. True makes remoteUpdate always use the buffered output stream.
        int protocol = (Integer) Config.s_protocol.elementAt(0);
        if (protocol == 0) {
            return false;
        } else if (protocol == 1) {
            return true;
        }
        return false;
    }

    protected int remoteUpdate(byte[] input, int inputOffset, int inputLen,
                               byte[] output, int outputOffset)
            throws ShortBufferException {
        // Streams update data to the server in 4096-byte records, holding any remainder in
        // _sendBuffer. It returns the bytes written to output from outputOffset, 0 when the input
        // was only buffered, and -999 on a socket timeout.
        if (logger.isInfoEnabled()) {
            logger.entry("remoteUpdate");
        }
        if (logger.isDebugEnabled()) {
            String debugTag = "remoteUpdate";
            String m = "remoteUpdate: init > " + remoteUpdateInit ;
            logger.debug(debugTag, m);
        }
        if (logger.isDebugEnabled()) {
            if (_key != null) {
                {
                    String debugTag = "remoteUpdate";
                    String m = "...................remoteupdate................."
                        + this.isUpdateInit() + "operation: "
                        + _key.currentOperation + " version: "
                        + _key.getKeyVersion();
                    logger.debug(debugTag, m);
                }
            }

            {
                String debugTag = "remoteUpdate";
                String m = "param input.length = "
                        + ((input == null) ? -1 : input.length);
                logger.debug(debugTag, m);
            }
            {
                String debugTag = "remoteUpdate";
                String m = "param inputOffset = " + inputOffset;
                logger.debug(debugTag, m);
            }
            {
                String debugTag = "remoteUpdate";
                String m = "param inputLen = " + inputLen;
                logger.debug(debugTag, m);
            }
            {
                String debugTag = "remoteUpdate";
                String m = "param output.length = "
                    + ((output == null) ? -1 : output.length);
                logger.debug(debugTag, m);
            }
            {
                String debugTag = "remoteUpdate";
                String m = "param outputOffset = " + outputOffset;
                logger.debug(debugTag, m);
            }
            {
                String debugTag = "remoteUpdate";
                String m = "at start _sendBufferCount = " +
                            this.getSendBufferCount();
                logger.debug(debugTag, m);
            }
            {
                String debugTag = "remoteUpdate";
                String m = "at start _sentBytes = " + sentBytes;
                logger.debug(debugTag, m);
            }
        }
        // A cached-key decryption that falls back to the server prepares the remote request state
        // once per operation.
        if (isLocalCacheEnabled() && _opName == getDecryptOp()
            && !remoteUpdateInit) {
            initRemoteCipher();
            remoteUpdateInit = true;
        }
        _updateCalled = true;
        try {
            // A closed connection is discarded first, so the null check below takes and sets up a
            // fresh one.
            if (_connection != null && _connection.isClosed()) {
                cleanBadConnection();
            }
            if (_connection == null) {
                obtainConnection();
                setupConnection();
            }

            OutputStream os = null;
            boolean isProtocolEnabled = isProtocolEnabled();
            // Unless the protocol flag is set, inputs of 200000 bytes or more are written to the
            // raw stream instead of the buffered one.
            if (isProtocolEnabled) {
                os = _connection.getOutputStream();
            } else {
                if (inputLen < 200000) {
                    os = _connection.getOutputStream();
                } else {
                    os = _connection.getRawOutputStream();
                }
            }
            if (logger.isDebugEnabled()) {
                String debugTag = "remoteUpdate";
                String m =
                    "Send request to NAE Server " + _connection.getIPAddress();
                logger.debug(debugTag, m);
            }

            int curOffset = outputOffset;

            // The header, with a streamed data start, goes out once before the first data of the
            // operation.
            sendHeaderIfNeeded2(false);
            int length = 0;

            AlgorithmName algorithm = get_algName();
            // For GCM decryption the writeAuthTag hook may send the tag; here it writes nothing
            // and returns 0. An empty input array returns inputLen at once.
            if (algorithm != null && algorithm.getName().equals("AES/GCM/NoPadding")) {
                if (_opmode == Cipher.DECRYPT_MODE) {
                    length = writeAuthTag(input, inputLen, authTagByte);
                    if (input.length ==0) {
                        return inputLen;
                    }
                }
            }

            // Input that fits in the send buffer is only appended and reported as 0 output. For
            // example with 100 bytes buffered, up to 3995 more are appended; 3996 or more start
            // sending.
            if (inputLen < SEND_BUFFER_SIZE - getSendBufferCount()) {

                System.arraycopy(input, inputOffset, _sendBuffer,
                                            getSendBufferCount(), inputLen);
                setSendBufferCount(getSendBufferCount() + inputLen);

                if (logger.isDebugEnabled()) {
                    String debugTag = "remoteUpdate";
                    String m = "when leaving _sendBufferCount = " +
                        this.getSendBufferCount();
                    logger.debug(debugTag, m);
                }

                if (logger.isDebugEnabled()) {
                    String debugTag = "remoteUpdate";
                    String m = "when leaving _sentBytes = " + sentBytes;
                    logger.debug(debugTag, m);
                }
                if (logger.isInfoEnabled()) {
                    logger.exit("remoteUpdate: 0");
                }

                return 0;
            }

            // need to feed data until input exausted
            XMLRequest.writeSize(os, (long) SEND_BUFFER_SIZE);

            // Fills the buffer and sends one full record. For example 10000 input bytes with 100
            // buffered send 3996 of them, leaving 6004 to handle.
            int tmpLen = SEND_BUFFER_SIZE - getSendBufferCount();
            System.arraycopy(input, inputOffset, _sendBuffer,
                                    getSendBufferCount(), tmpLen);
            inputLen -= tmpLen;
            inputOffset += tmpLen;

            os.write(_sendBuffer);
            sentBytes += SEND_BUFFER_SIZE;
            os.flush();
            this.setSendBufferCount(0);

            int retVal, bufferSize;
            bufferSize = Config.s_buffer_size;
            if (logger.isDebugEnabled()) {
                String debugTag = "remoteUpdate";
                String m = "bufferSize confgured to " + bufferSize;
                logger.debug(debugTag, m);
            }
            // Responses are read while the bytes sent exceed the bytes read back by more than the
            // configured buffer size and output still has room; with a buffer size of 8192 and
            // 12288 bytes outstanding, reading goes on until 8192 or fewer remain.
            if (encryptAll) {
                do {
                    retVal = processEncryptAllResponse(output, curOffset);
                     processedBytes += retVal;

                    curOffset += retVal;
                } while ((sentBytes - processedBytes > bufferSize &&
                    (curOffset < output.length)));
            } else {
                do {
                    retVal = processDataResponse(output, curOffset);
                     processedBytes += retVal;

                    curOffset += retVal;
                } while ((sentBytes - processedBytes > bufferSize
                        && (curOffset < output.length)));
            }
            {
                // Whole 4096-byte records are sent straight from the input, with one response read
                // after each; the remainder is buffered. The 6004 bytes above give one record plus
                // 1908 buffered bytes.
                for (int i = 0; i < inputLen / SEND_BUFFER_SIZE; i++) {
                    XMLRequest.writeSize(os, (long) SEND_BUFFER_SIZE);
                    os.write(input, inputOffset, SEND_BUFFER_SIZE);
                    _connection.getOutputStream().flush();
                    inputOffset += SEND_BUFFER_SIZE;
                    sentBytes += SEND_BUFFER_SIZE;

                    {
                        retVal = processDataResponse(output, curOffset);
                        processedBytes += retVal;
                        curOffset += retVal;
                    }
                }
                inputLen = inputLen % SEND_BUFFER_SIZE;
                if (inputLen > 0) {
                    System.arraycopy(input, inputOffset, _sendBuffer, 0,
                            inputLen);
                    setSendBufferCount(inputLen);
                }
            }

            NAESessionInterface session = (_key == null) ? _chainedOperations
                    .getSession() : _key.getSession();

            if (logger.isInfoEnabled()) {
                {
                    String debugTag = "remoteUpdate";
                    String m = "[" + _connection.getLogString()
                        + "] [-] ["
                        + new Long(_connection.getConnectionID())
                        + "] [op=CryptUpdate] [" + getKeyDisplayName(_key)
                        + "] Success";
                    logger.info(debugTag, m);
                }
            }
            if (logger.isDebugEnabled()) {
                {
                    String debugTag = "remoteUpdate";
                    String m = "when leaving _sendBufferCount = " +
                        this.getSendBufferCount();
                    logger.debug(debugTag, m);
                }

                {
                    String debugTag = "remoteUpdate";
                    String m = "when leaving _sentBytes = " + sentBytes;
                    logger.debug(debugTag, m);
                }
            }

            logger.exit("remoteUpdate : " + (curOffset - outputOffset));
            // Returns the bytes added to output; the 3-argument engineUpdate returns null when
            // this is 0.
            return curOffset - outputOffset;

        } catch (SocketTimeoutException e) {
            // Timeouts discard the connection and return -999 instead of throwing; the callers
            // turn it into IllegalStateException or SocketTimeoutException.
            resetConnectionState();
            cleanBadConnection();
            logger.error("remoteUpdate", "Socket time out error while in remote update: ", e);
            return -999;
        } catch (ShortBufferException e) {
            resetConnectionState();
            cleanBadConnection();
            logger.error("remoteUpdate", "Read error: {}", e);
            throw e;

        } catch (IllegalStateException e) {
            resetConnectionState();
            cleanBadConnection();
            logger.error("remoteUpdate", "Crypto error: {}", e);
            throw e;
        } catch (IOException e) {
            resetConnectionState();
            cleanBadConnection();
            logger.error("remoteUpdate", "Read error: {}", e);
            // throwChainedException always throws, so the return below only satisfies the
            // compiler.
            NAEException.throwChainedException("Read error", e);
            // Will never get here
            return -1;
        } catch (Exception e) {
            resetConnectionState();
            cleanBadConnection();
            logger.error("remoteUpdate", "Read error: {}", e);
            NAEException.throwChainedException("Read error", e);
            // Will never get here
            return -1;
        }
    }

    /**
     * Hook for GCM decryption to send the authentication tag. The base class sends nothing and
     * reports 0 bytes.
     */
    int writeAuthTag(byte[] input, int inputLen, byte[] tagByte) throws IOException {
        //Ignore or override in subclass
        return 0;
    }


    int processEncryptAllResponse(byte[] output, int outputOffset)
            throws InvalidServerResponseException,
                    IOException, ShortBufferException, GeneralSecurityException {
        logger.entry("remoteUpdate");
        // Room left in output; with none, no read is attempted and 0 is returned.
        int len = output.length - outputOffset;
        if (len == 0) {
            return 0;
        }
        // The connection parses the encrypt-all response straight into output. A count of 0 or
        // less means a malformed answer, so the connection is discarded before the throw.
        int retVal = _connection.processEncryptAllData(output, outputOffset,
                 len);

        if (retVal <= 0) {
            logger.error("processEncryptAllData", "Invalid server reponse");
            cleanBadConnection();
            throw new InvalidServerResponseException("Invalid server reponse");
        }

        logger.exit("processEncryptAllData: " + retVal);
        return retVal;
    }

    int processDataResponse(byte[] output, int outputOffset)
            throws InvalidServerResponseException,
                    IOException, ShortBufferException, GeneralSecurityException {

        logger.entry("processData");

        // Room left in output; with none, no read is attempted and 0 is returned.
        int len = output.length - outputOffset;
        if (len == 0) {
            return 0;
        }
        // The connection parses one data response into output. A count of 0 or less means a
        // malformed answer, so the connection is discarded before the throw.
        int retVal = _connection.processData(output, outputOffset,
                 len);
        if (retVal <= 0) {
            logger.error("processData", "Invalid server response");
            cleanBadConnection();
            throw new InvalidServerResponseException("Invalid server reponse");
        }
        logger.exit("processData:" + retVal);
        return retVal;
    }

    void updateKeyVersion(NAESessionInterface session) {
        int lastMak = -1;

        // Applies only to keys opened without an explicit version. When maKey is 0 or more and the
        // session is an NAESession, that value becomes the key version and is remembered in the
        // session's maks map under the key name.
        if (_key.isGenericRequest()) {
            _key.setKeyVersion(_key.maKey);
            if (_key.maKey >= 0 && session != null
                    && (session instanceof NAESession)) {
                NAESession naeSession = (NAESession) session;

                Map<String, Integer> maks = naeSession.getMaks();

                String keyName = _key.getName();
                maks.put(keyName, _key.maKey);

                if (maks.get(keyName) != null) {
                    lastMak = maks.get(keyName);
                }

                if (logger.isInfoEnabled()) {
                    String debugTag = "initilizeCipher";
                    String m = "initilizeCipher() MAK =" + _key.maKey
                            + " session >lastMAK = " + lastMak
                            + " map updated against key: " + keyName;
                    logger.debug(debugTag, m);
                }
            } else {
                // Otherwise the key takes the version last remembered for its name in the session,
                // or -1 when none was remembered.
                if (session != null
                        && (session instanceof NAESession)) {

                    String keyName = _key.getName();
                    NAESession naeSession = (NAESession) session;

                    if (logger.isInfoEnabled()) {
                        String debugTag = "initilizeCipher";
                        String m =
                            "KeyName: " + keyName +
                            " Maks: " + naeSession.getMaks();
                        logger.debug(debugTag, m);
                    }

                    if (naeSession.getMaks() != null &&
                        naeSession.getMaks().size() > 0 &&
                        naeSession.getMaks().get(keyName) != null) {
                        lastMak = naeSession.getMaks().get(keyName);
                    }

                }
                if (logger.isInfoEnabled()) {
                    String debugTag = "initilizeCipher";
                    String m =
                        "initilizeCipher() Key Manager DOWN set key version "
                        + "MAK =" + _key.maKey
                        + " lastMAK = " + lastMak +
                        " defaultIV: " + _key.defaultIV;
                    logger.debug(debugTag, m);
                }
                _key.setKeyVersion(lastMak);
            }
        }
    }

    void initializeCipher() {
        if (logger.isInfoEnabled()) {
            logger.entry("initilizeCipher");
        }
        // Creates the local JCE cipher when key caching is on for this key's kind (symmetric or
        // asymmetric), and for encryption also keys it from the cached entry. With caching off,
        // nothing is done and the remote paths are used.
        Key _encKey = null;
        // Initializing the Local Cipher for Local Caching
        if ((_key == null) == false
                && ((_key.isSymmetric()
                        && ((Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED) || (Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK))) || (!_key
                        .isSymmetric() && ((Config.a_keyCacheEnabled == Config.KEY_CACHE_ENABLED) || (Config.a_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK))))) {
            try {
                NAESessionInterface session = _key.getSession();
                if (session == null) {
                    session = DalberexProvider.getSession();
                }

                // The session is attached to the key, and the policy enforcer is taken from it;
                // the cast requires an NAESession.
                _key.setSession(session);
                policyEnforcer =
                    ((NAESession)_key.getSession()).getPolicyEnforcer();

                if (logger.isDebugEnabled()) {
                    String debugTag = "initilizeCipher";
                    String m = "Algo:" + _algName.getName();
                    logger.info(debugTag, m);
                }

                // FPE names use AES/CBC/NoPadding; any other name is used as the transformation.
                // The creation time drives isLocalCipherExpired.
                if (_algName != null &&
                    _algName.getName().startsWith(FPE_ALGORITHM)) {
                    localCipher = Cipher.getInstance(AES_CBC_NO_PADDING,
                                             Config.s_JCEProvider);
                    setLocalCipherUpdateTime(System.currentTimeMillis());
                } else {
                    localCipher = Cipher.getInstance(_algName.getName(),
                                             Config.s_JCEProvider);
                    setLocalCipherUpdateTime(System.currentTimeMillis());
                }
                // A new cipher is unkeyed and has no header state yet, and the key's version is
                // refreshed before the cached entry is looked up.
                localInit = false;
                setVersionedKey(false);
                updateKeyVersion(session);
                // Only encryption is keyed here. Decryption waits until engineDoFinal or
                // engineUpdate has read the ciphertext's version header.
                if (_opmode == Cipher.ENCRYPT_MODE) {
                    ImmutableNAEKey cachedKey =
                        session.getKeyUnchecked(_key.getCachedKeyName());
                    // Under the non-exportable policy a non-exportable key cannot be used locally:
                    // the remote state is prepared once and localCipher is dropped, so update and
                    // final go to the server.
                    if (!isKeyInfoError() &&
                        !_key.isExportable()) {
                        if (logger.isWarnEnabled())
                            logger.warn("initilizeCipher",
                                "initilizeCipher() Key is not Exportable "
                                + "doing operation remotely: "
                                + isRemoteCipherInit());
                        if (!isRemoteCipherInit()) {
                            initRemoteCipher();
                            setRemoteCipherInit(true);
                        }
                        localCipher = null;
                        return;
                    } else {
                        if (cachedKey == null) {
                            logger.error("initilizeCipher",
                                "Cannot get key for local encryption.");
                            throw new InvalidKeyException(
                                "Cannot get key for local encryption.");
                        }
                        // The entry is stored so enforcePolicy and checkKeyState see the same
                        // entry that keyed the cipher.
                        this.setCachedKey(cachedKey);
                        _encKey = DalberexUtils.getCacheKey(cachedKey, protector);

                        byte[] iv = null;
                        
                        // For bulk operations the bulk object's spec wins: the caller's spec when
                        // one was given, else its default spec.
                        if(bulkOperation != null && bulkOperation.isBulkOperation()) {
                            AlgorithmParameterSpec spec = bulkOperation.getUserProvidedSpec();
                            if(spec != null) {
                                this._paramSpec = spec;
                            } else {
                                this._paramSpec = bulkOperation.getDefaultSpec();
                            }                            
                        }
                        
                        // With no IV, the cipher mode is parsed from the name:
                        // "AES/CBC/PKCS5Padding" gives CBC and a default IV, taken from the cached
                        // entry first and the key's hex default IV second, while ECB or a name
                        // without slashes uses none.
                        if (_paramSpec == null ||
                                ((IvParameterSpec)_paramSpec).getIV() == null) {
                             if (logger.isDebugEnabled()) {
                                String debugTag = "initilizeCipher";
                                String m = "this._paramSpec == null or "
                                    + "(IvParameterSpec) _paramSpec).getIV()"
                                    + " == null)";
                                logger.debug(debugTag, m);
                              }
                            // Only Generate Default iv for non ECB cipher modes
                            // get name of transformation
                            int firstIndex = _algName.getName().indexOf('/');
                            int lastIndex =_algName.getName().lastIndexOf('/');

                            String algMode = null;
                            if (firstIndex != -1 && lastIndex != -1) {
                                algMode = _algName.getName().substring(
                                   firstIndex + 1, lastIndex);
                            }
                            if (algMode == null || algMode.equals("ECB")) {
                                // Do nothing
                            } else {
                                String keyName = _key.getName();
                                keyName = keyName + "#" + _key.getKeyVersion();
                                iv = cachedKey.getDefaultIv();
                                if (iv == null) {
                                // try to generate from key default iv
                                    iv = generateDefaultIvFromKey();
                                }
                                _paramSpec = new IvParameterSpec(iv);
                            }
                        } else {
                            if (logger.isDebugEnabled()) {
                                logger.debug("initilizeCipher", "iv is set ");
                            }
                            iv = ((IvParameterSpec) _paramSpec).getIV();
                        }

                        // FIPS mode allows only AES names and keys the FIPS utility with the raw
                        // key bytes and the IV for the chosen direction.
                        if (Config.s_fipsMode == true) {
                            if (_algName.getName().startsWith("AES") == false){
                                logger
                                        .error(
                                                "initilizeCipher",
                                                "Local encryption failed with FIPS provider. "
                                                        + _algName.getName()
                                                        + " algorithm is not supported in FIPS mode.");
                                throw new NAEException(
                                 "Local encryption failed with FIPS provider. "
                                                        + _algName.getName()
                                                        + " algorithm is not supported in FIPS mode.");
                            } else {

                                fu = FipsUtility.getInstance();
                                initFips(fu, session);

                                if (_opmode == Cipher.ENCRYPT_MODE) {
                                    fu.encrypt_init(_encKey.getEncoded(),
                                            _algName.getName(), iv);
                                } else {
                                    fu.decrypt_init(_encKey.getEncoded(),
                                            _algName.getName(), iv);
                                }
                            }
                        }

                    // A Restricted version cannot encrypt and a Retired one cannot be used at all,
                    // so the state is checked before the cipher is keyed.
                    checkKeyState(this.cachedKey);

                        // Key material is cleared right after keying, and localInit tells
                        // engineDoFinal not to key again.
                        localCipher.init(_opmode, _encKey, _paramSpec,
                                                getSecureRandom());
                        DalberexUtils.clearSpecKeyData(_encKey);
                    localInit = true;
                    }
                }

            } catch (NoSuchAlgorithmException e) {
                // Checked failures become NAEException. The finally block clears key data whether
                // or not setup succeeded.
                logger.error("initilizeCipher",
                    "Local encryption failed " + Config.s_JCEProvider + ". ", e);
                throw new NAEException(Config.s_JCEProvider + ": "
                        + e.getMessage());
            } catch (NoSuchPaddingException e) {
                logger.error("initilizeCipher",
                    "Local encryption failed " + Config.s_JCEProvider + ". ", e);
                throw new NAEException(Config.s_JCEProvider + ": "
                        + e.getMessage());
            } catch (NoSuchProviderException e) {
                logger.error("initilizeCipher",
                    "Local encryption failed " + Config.s_JCEProvider + ". ", e);
                throw new NAEException(Config.s_JCEProvider + ": "
                       + e.getMessage());
            } catch (IOException e) {
                logger.error("initilizeCipher",
                    "Local encryption failed " + Config.s_JCEProvider + ". ", e);
                throw new NAEException(e);
            } catch (XMLException e) {
                logger.error("initilizeCipher",
                    "Local encryption failed " + Config.s_JCEProvider + ". ", e);
                throw new NAEException(e);
            } catch (FipsException e) {
                logger.error("initilizeCipher",
                        "Local encryption failed with FIPS provider. ", e);
                throw new NAEException(e);
            } catch (InvalidKeyException e) {
                logger.error("initilizeCipher", "Invalid key. {}", e);
                throw new NAEException(e);
            } catch (InvalidAlgorithmParameterException e) {
                logger.error("initilizeCipher", "Invalid Algorithm Parameter. {}",
                        e);
                throw new NAEException(e);
            } finally {
                if (_key != null) {
                    _key.clearKeyData();
                }
                DalberexUtils.clearSpecKeyData(_encKey);
            }
        }

        if (logger.isInfoEnabled()) {
            logger.exit("initilizeCipher");
        }
    }
    
    boolean isLocalCipherFlag() {
        // True when the last engineInit began with no key held.
        return localCipherFlag;
    }

    public void setRemoteModeForFPE() {
        // Forces FPE operations to the server. The remote state is prepared at most once; when the
        // persistent cache is on, cache-read and export-timeout failures are reported as a
        // connection failure.
        if (!isRemoteCipherInit()) {
            try {
                initRemoteCipher();
            } catch (InvalidParameterException e) {
                if ((e.getMessage().contains(
                    "Cannot read cache from disk") &
                    Config.s_persistCacheEnabled)) {
                    throw new NAEException(
                      "Could not get connection");
                } else {
                    throw e;
                }
            } catch (NAEException nae) {
                if ((nae.getMessage().contains(
                  "export is failed due to time out") &
                    Config.s_persistCacheEnabled)) {
                    throw new NAEException(
                      "Could not get connection");
                } else {
                    throw nae;
                }
            }
            finally{
                // Marked as set up even when setup threw, so this method will not retry it.
                setRemoteCipherInit(true);
            }
        }
        // Dropping the local cipher sends later update and final calls to the server.
        localCipher = null;
    }

    @Override
    public byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
            throws IllegalBlockSizeException, BadPaddingException {
        // Single-call final that allocates the output itself. It sizes a buffer the way
        // engineDoFinalDI does, using inputLen for DI, runs the five-argument engineDoFinal and
        // returns exactly the bytes produced.
        if (logger.isInfoEnabled()) {
            logger.entry("engineDoFinal");
        }
        if (logger.isDebugEnabled()) {
            if (_key != null) {
                String debugTag = "engineDoFinal";
                String m = "engineDoFinal 1: ......................."
                        + "Operation" + _key.currentOperation
                        + ".........................";
                logger.debug(debugTag, m);
            }

            logger.debug("engineDoFinal", "param input.length = "
                    + ((input == null) ? -1 : input.length));

            logger.debug("engineDoFinal", "param inputOffset = " + inputOffset);

            logger.debug("engineDoFinal", "param inputLen = " + inputLen);

            logger.debug("engineDoFinal", "at start _sendBufferCount = "
                    + this.getSendBufferCount());

            logger.debug("engineDoFinal", "at start _sentBytes = " + sentBytes);
        }

        int result = 0;

        if (_algName != null
                && input != null
                && ((inputLen <= 56) && _algName.getName().startsWith(
                                                                FPE_ALGORITHM))) {
            // FPE inputs of 56 bytes or less are processed without the parameter spec.
            _paramSpec = null;
        }
        byte[] tmp = null;

        if (!isUpdateInit() && !encryptAll) {
            // Unlike the DI form, the flag is not set here; the five-argument engineDoFinal sets
            // it after its own setup.
            initializeCipher();
        }

        if (input == null) {
            input = getNormalArray();
        }

        if (_chainedOperations != null) {
            // Chained operations get a fixed 8196-byte buffer; encryptAll needs one output per
            // active version, for example 2 versions at 32 bytes give 64.
            tmp = new byte[8196];
        } else {
            if (encryptAll) {
                int len = 0;

                try {
                    len = (_key.getActiveKeyVersions()
                                   * engineGetOutputSize(inputLen));
                } catch (NAEException ex) {
                    logger.error("engineDoFinal",
                      "Cannot get active versions of the key " + ex.getMessage());
                } catch (InvalidParameterException ex) {
                   logger.error("engineDoFinal",
                       "Cannot get active versions of the key " + ex.getMessage());
                }
                
                if ((len == 0) &&(isLocalCacheEnabled() == false)) {
                    logger.error("engineDoFinal",
                              "Cannot get active versions of the key.");
                    throw new NAEException(
                            "Cannot get active versions of the key.");
                }

                tmp = new byte[len];
            } else {
                // DI encryption answers with one output per active and per restricted version, so
                // the buffer holds all of them.
                if (this._disearch) {
                    int len = (_key.getActiveKeyVersions()
                                    * engineGetOutputSize(inputLen));
                    len += (_key.getRestrictedKeyVersions()
                                    * engineGetOutputSize(inputLen));

                    if (len == 0) {
                        logger.error("engineDoFinal",
                            "Cannot get active versions of the key.");
                        throw new NAEException(
                                "Cannot get active versions of the key.");
                    }

                    tmp = new byte[len];
                } else {
                    // Keys that are not secret keys get a fixed 1024 bytes; secret keys use the
                    // local cipher's estimate, and FIPS mode replaces a zero estimate with 1024.
                    if (!(_key instanceof NAESecretKey)) {
                        tmp = new byte[1024];
                    } else {
                        tmp = new byte[engineGetOutputSize(inputLen)];
                    }
                }
                if (Config.s_fipsMode && tmp.length == 0) {
                    tmp = new byte[1024];
                }
            }
        }

        try {
            result = engineDoFinal(input, inputOffset, inputLen, tmp, 0);

            if (logger.isDebugEnabled()) {
                String debugTag = "engineDoFinal";
                String m = "engineDoFinal1 engineDoFinal2 call result : "
                        + result;
                logger.debug(debugTag, m);
            }
        } catch (ShortBufferException e) {
            logger.error("engineDoFinal", "Short output buffer: {}", e);
            throw new NAEException(e.getMessage());
        }

        if (result == -1) {
            logger.error("engineDoFinal", "Crypto failed.");
            throw new NAEException("Crypto failed");
        }
        byte[] retBuf = new byte[result];

        // encryptAll output, when collected in encryptAllBuf, replaces tmp as the copy source; the
        // buffer is cleared for the next call.
        if (get_encryptAllBuf() != null && get_encryptAllBuf().length > 0) {
            if (encryptAll) {
                tmp = get_encryptAllBuf();
            }
            set_encryptAllBuf(null);
        }
        if (logger.isDebugEnabled()) {
            String debugTag = "engineDoFinal";
            String m = "Tmp: " + tmp.length + "retbuf: " + retBuf.length +
                        "result: " + result;
            logger.debug(debugTag, m);
        }

        System.arraycopy(tmp, 0, retBuf, 0, result);
        if (logger.isInfoEnabled()) {
            logger.exit("engineDoFinal: " + result);
        }
        return retBuf;
    }

    /**
     * How many fresh connections a one-shot operation tries after a failed one: one per server
     * and one per pooled connection, which may all be stale.
     */
    protected int getConnectionRetryCount() {
        // For example a current load balancer with 2 connection pools and a configured pool size
        // of 10 allows doOneShot 12 fresh connections.
        return getIPCountInAvailableLoadBalancers() + ((Integer) Config.s_sizeOfPool.elementAt(0)).intValue();
    }

    /**
     * OAEP parameters for a local RSA decryption; only NAERSACipher has any.
     */
    OAEPParameterSpec getLocalOaepSpec() {
        // engineDoFinal passes this to localCipher.init when an RSA decryption has no spec of its
        // own.
        return null;
    }

    protected int getIPCountInAvailableLoadBalancers() {
        // Session comes from the key, else the chained operations, else the provider's global
        // session; any failure, including a missing session or balancer list, is rethrown as
        // NAEException.
        AbstractLoadBalancer[] loadBalancer = null;
        NAESessionInterface session = null;

        try {

            if (_key != null) {
                session = _key.getSession();
                loadBalancer = session.getLoadBalancers();
            } else if (_chainedOperations != null) {
                session = _chainedOperations.getSession();
                loadBalancer = session.getLoadBalancers();
            } else {
                session = DalberexProvider.getSession();
                 loadBalancer = session.getLoadBalancers();
            }

            if (session == null || loadBalancer == null) {
                throw new NAEException("Could not get NAESession");
            }

            {
                String debugTag = "getIPCountInAvailableLoadBalancers";
                String m = "loadbalancer count: " + loadBalancer.length
                        + " current loadbalancer id: "
                        + ((Session) session).getCurrentLoadBalancer()
                        + " successful LB "
                        + ((Session) session).getCurrentLoadBalancer();
                logger.debug(debugTag, m);
            }

            // With several load balancers, the one that last succeeded is counted; otherwise the
            // only one is. checkForReenable runs first so that pools due to come back are
            // included.
            if (loadBalancer.length > 1) {
                loadBalancer[((Session) session).get_lastSuccessFulBalancer()]
                        .checkForReenable();

                return loadBalancer[(((Session) session)
                        .get_lastSuccessFulBalancer())].connectionPoolsCount();
            } else {
                loadBalancer[0].checkForReenable();
                return loadBalancer[0].connectionPoolsCount();
            }

        } catch (Exception e) {
            throw new NAEException(e);
        }
    }

    /**
     * Utility method to add the code in one place.
     * 
     * @return boolean
     */
    boolean isLocalCacheEnabled() {
        // Symmetric keys follow the symmetric cache setting and other keys the asymmetric one;
        // both the plain and the TCP_OK enabled values count. With no key the result is false.
        if (_key != null
                && ((_key.isSymmetric()
                        && ((Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED) || (Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK))) || (!_key
                        .isSymmetric() && ((Config.a_keyCacheEnabled == Config.KEY_CACHE_ENABLED) || (Config.a_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK))))) {
            return true;
        }
        return false;
    }

    /**
     * finish a bulk encryption/decryption.
     * 
     * @param data
     *            the byte arrays of data to encrypt/decrypt
     * 
     * @return the byte arrays of decrypted/encrypted data. Any unencrypted/
     *         undecypted data elements are null.
     */
    public byte[][] doFinalBulk(byte[][] data) throws IOException, XMLException,
            GeneralSecurityException {

        // Processes many records in one call. Under key caching each record is finished locally
        // one by one; otherwise all records go to the server in one batch of single-data elements
        // and are read back together.
        logger.entry("doFinalBulk");

        if (logger.isDebugEnabled()) {
            if (data == null) {
                logger.debug("doFinalBulk", "Input is null.");
            } else {
                logger.debug("doFinalBulk", "Number of records: "
                        + data.length);
            }
        }

        // A null array is refused before anything is sent.
        if (data == null) {
            String errMsg = "Null passed to doFinalBulk.";
            throw new IllegalArgumentException(errMsg);
        }
        // _key must be set here; bulk mode on chained operations is not handled by this check.
        if ((this._key.isSymmetric()
           &&
           ((Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED)
            || (Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK)))
            || (!this._key.isSymmetric()
                && ((Config.a_keyCacheEnabled == Config.KEY_CACHE_ENABLED)
                || (Config.a_keyCacheEnabled
                    == Config.KEY_CACHE_ENABLED_TCP_OK)))) {

            // Re-initializing clears update state, so each record below is a fresh single-part
            // operation.
            engineInit(_opmode, _key, new SecureRandom());

            byte[][] output = new byte[data.length][];
            for (int i = 0; i < data.length; i++) {
                if (data[i] == null) {
                    String errMsg =
                        "Data element, " + i + ", is null, which is not " +
                         "allowed.";
                    logger.debug("doFinalBulk", errMsg);
                    throw new IllegalArgumentException(errMsg);
                }
                // A null record aborts the call after the earlier records have already been
                // processed.
                output[i] = engineDoFinal(data[i], 0, data[i].length);
            }
            return output;
        }
        // The remote batch is limited to 10000 records.
        if (data.length > 10000) {
            throw new IllegalArgumentException("Too many data elements.  Number of elements passed in: "
                + data.length + ".  Max number of elements allowed: " + 10000 + ".");
        }

        byte[][] output = new byte[data.length][];
        for (int i = 0; i < data.length; i++) {
            if (data[i] == null) {
                String errMsg =
                    "Data element, " + i + ", is null, which is not allowed.";
                logger.debug("doFinalBulk", errMsg);
                throw new IllegalArgumentException(errMsg);
            }
            // Each output array is allocated at the estimated size up front, since readBulkData
            // fills the given arrays in place.
            output[i] = new byte[engineGetOutputSize(data[i].length)];
        }
        doFinalBulkNoSpecs(data, output);

        // re-init the cipher object since we will have changed modes
        engineInit(_opmode, _key, new SecureRandom());

        // The connection is handed back to the pool as good (false flag), still tagged with this
        // cipher so a following matching batch can reuse it.
        _connection.setCipher(this);
        if (this._chainedOperations != null) {
            NAESessionBase.freeConnectionImpl(this._chainedOperations
                    .getSession(), _connection, false);
        } else {
            NAESessionBase
                    .freeConnectionImpl(this._key.getSession(), _connection,
                            false);
        }
        // The header state is only kept while the connection stays batched
        if (!_connection.getBatch() || !this._sendingBatched) {
            _sentHeader = false;
        }
        // Clearing the field makes the next operation take a connection again.
        _connection = null;
        resetConnectionState();
        return output;
    }

    /**
     * finish a bulk encryption/decryption without any specifications.
     * 
     * @param inputData
     *            the byte arrays of data to encrypt/decrypt
     * @param outputData
     *            the byte arrays of decrypted/encrypted data after the
     *            method returns.
     */
    private void doFinalBulkNoSpecs(byte[][] inputData, byte[][] outputData)
            throws IOException, XMLException, GeneralSecurityException {

        doFinalBulkWork(inputData, outputData, null, null, false);
    }

    void doFinalBulkWork(byte[][] inputData, byte[][] outputData,
            AlgorithmParameterSpec[] specs, Map<Integer, String> errors,
            boolean bulkOperation) throws IOException, XMLException,
            GeneralSecurityException {
        // Writes every record as its own data element on one connection and reads all the answers
        // afterwards. With bulkOperation set, each record may carry its own IV and tweak from
        // specs; otherwise the cipher's IV is repeated per record.
        logger.entry("doFinalBulkWork");

        int retval = -1;
        if (_connection == null) {
            obtainConnection();
        }

        try {
            // The header goes out with a streamed data start, which the first record uses; each
            // later record opens with its own single-data start.
            this.sendHeaderIfNeeded2(false);

            byte[] iv = null;
            byte[] hexiv = null;
            String tweakAlgo = null;
            String tweakData = null;
            OutputStream os = _connection.getOutputStream();
                if (bulkOperation == true) {
                    for (int i = 0; i < inputData.length; i++) {
                        if (i > 0) {
                            XMLRequest.writeDataSingleStart(os);
                        }
                        // A record's spec must be an NAEIvAndTweakDataParameter; a null spec sends
                        // the record with no IV or tweak elements. specs must be at least as long
                        // as inputData.
                        if (specs[i] != null) {
                            NAEIvAndTweakDataParameter fpeParamSpec =
                                (NAEIvAndTweakDataParameter) specs[i];
                            iv = fpeParamSpec.getIV();
                            hexiv = null;

                            tweakAlgo = fpeParamSpec.get_tweakAlgorithm();

                            tweakData = fpeParamSpec.get_tweakData();
                            // The IV goes out in its hex form, and only non-empty IVs, tweak
                            // algorithms and tweak data are written.
                            if (iv != null && iv.length != 0) {
                                if (hexiv == null) {
                                    hexiv = DalberexProvider.toByteArray(DalberexProvider.byteArray2Hex(iv));
                                }
                                XMLRequest.writeIV(_connection, hexiv);
                            }

                            if (tweakAlgo != null && tweakAlgo.length() != 0) {
                                XMLRequest.writeTweakAlgorithm(_connection,
                                    tweakAlgo);
                            }

                            if (tweakData != null && tweakData.length() != 0) {
                                XMLRequest.writeTweakData(_connection,
                                    tweakData);
                            }
                        }
                        XMLRequest.writeSize(os, inputData[i].length);
                        os.write(inputData[i], 0, inputData[i].length);
                        XMLRequest.writeDataSingleEnd(os);
                        os.flush();
                    }
                } else {
                    for (int i = 0; i < inputData.length; i++) {
                        if (i > 0) {
                            XMLRequest.writeDataSingleStart(os);
                        }
                        // The first record relies on the IV written with the header (when
                        // batching); every later record repeats it.
                        if (i != 0 && this.iv != null && this.iv.length != 0) {
                            if (hexIv == null) {
                                hexIv = DalberexProvider.toByteArray(DalberexProvider.byteArray2Hex(this.iv));
                            }
                            XMLRequest.writeIV(_connection, hexIv);
                        }
                        XMLRequest.writeSize(os, inputData[i].length);
                        os.write(inputData[i], 0, inputData[i].length);
                        XMLRequest.writeDataSingleEnd(os);
                        os.flush();
                    }
                }
                // Marks that the next operation on this connection must open a new data element.
                this._needDataStart = true;
            if (bulkOperation) {
                // The bulk form records per-record errors in the map, keyed by record index.
                retval = readBulkData(outputData, errors);
            } else {
                retval = readBulkData(outputData);
            }
        } catch (IOException e) {
            // No retry here: the connection is discarded and the caller must resend the whole
            // batch.
            logger.error("doFinalBulkWork", "got an IOException: {} retry operation", e);
            resetConnectionState();
            cleanBadConnection();
            // Throw exception to the caller, they have to redo their
            // request
            throw e;
        }

        logger.exit("doFinalBulkWork: " + retval);
    }

    /**
     * One shared instance thrown by remoteDoFinal when output is too small; its stack trace is the
     * one captured when the class was loaded.
     */
    protected static final ShortBufferException sbe
        = new ShortBufferException("Buffer too short");

    int doOneShot(byte[] input, int inputOffset, int inputLen, byte[] output,
                  int outputOffset) throws ShortBufferException,
                           IllegalBlockSizeException, BadPaddingException,
                           SocketTimeoutException, IOException, XMLException,
                           GeneralSecurityException {
        // Sends the whole input as one single-data request and reads the answer, retrying on I/O
        // errors with fresh connections up to getConnectionRetryCount attempts. Socket timeouts
        // are not retried here.
        logger.entry("doOneShot", "doOneShot");
        int retval = -1;

        // Decrypting nothing gives nothing, so no connection is used.
        if (inputLen == 0 && _opmode == Cipher.DECRYPT_MODE ) {
            return 0;
        }

        int retriesLeft = -1;
        while (true) {
            if (_connection == null) {
                logger.debug("doOneShot", "obtain connection");
                obtainConnection();
            }

            try {
                // Short FPE inputs (56 bytes or less) that carry tweak data are sent without an IV
                // element.
                if (inputLen <= 56 && tweakData != null) {
                    this.set_iv(null);
                }
                this.sendHeaderIfNeeded2(true);

                // add data to proper position
                if (inputLen < SEND_BUFFER_SIZE - getSendBufferCount()) {

                    System.arraycopy(input, inputOffset, _sendBuffer,
                                                getSendBufferCount(), inputLen);
                    setSendBufferCount(getSendBufferCount() + inputLen);
                } else {
                    logger.error("doOneShot",
                            "excessive buffer size in doOneShot");
                    throw new NAEException("excessive buffer size in doOneShot");
                }

                isValidOpMode(inputLen);
                OutputStream os = null;

                // Inputs of 200000 bytes or more are written to the raw stream.
                if (inputLen < 200000) {
                    os = _connection.getOutputStream();
                } else {
                    os = _connection.getRawOutputStream();
                }

                NAESessionInterface session =
                    (_key == null) ? _chainedOperations.getSession()
                                   : _key.getSession();
                // The optional crypto message goes before the data element.
                String msg = getCipherMessage();
                if (msg != null) {
                    XMLRequest
                        .writeCryptoMessage(os, msg);
                }

                AlgorithmName algorithm = get_algName();

                if (algorithm == null) {
                    XMLRequest.writeSize(os, inputLen);
                    os.write(input, inputOffset, inputLen);
                } else {
                    String algorithmName = algorithm.getName();
                    // GCM decryption writes through the writeAuthData hook, which writes nothing
                    // in this class; other cases write a size and the data.
                    if (algorithmName.equals("AES/GCM/NoPadding")) {
                        if (_opmode == Cipher.DECRYPT_MODE) {
                            writeAuthData(os, input, inputOffset, inputLen);
                        } else {
                            XMLRequest.writeSize(os, inputLen);
                            os.write(input, inputOffset, inputLen);
                        }
                    } else {
                        XMLRequest.writeSize(os, inputLen);
                        os.write(input, inputOffset, inputLen);
                    }
                }

                // The data element is closed and flushed before the answer is read; the next
                // operation must open a new data element.
                XMLRequest.writeDataSingleEnd(os);
                this._needDataStart = true;
                os.flush();

                retval = readData(output, outputOffset);
            } catch (SocketTimeoutException e) {
                // Timeouts go to remoteDoFinal, which has its own retry count and time-out
                // handling.
                throw e;
            } catch (IOException e) {
                logger.warn("doOneShot", "got an IOException: {} retry operation", e);
                resetConnectionState();
                cleanBadConnection();
                logger.debug("doOneShot", "Cleaned bad connection");
                // The retry budget is computed on the first failure. With a count of 3, the first
                // failure leaves 2, the second 1, and the third reaches 0 and rethrows, so 3
                // attempts are made.
                if (retriesLeft < 0) {
                    retriesLeft = getConnectionRetryCount();
                }
                if (--retriesLeft <= 0) {
                    throw e;
                }
                continue;
            }
            break;
        }
        logger.exit("doOneShot", "doOneShot" + retval);
        return retval;
    }

    /**
     * Hook for GCM decryption in one-shot requests; this class writes nothing.
     */
    void writeAuthData(OutputStream os, byte[] input, int inputOffset,
            int inputLen) throws IOException {

    }

    /** Method to implement the encryptAll operation */
    protected int handleLocalEncryptAll(byte[] input, int inputOffset,
            int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException, IllegalBlockSizeException,
            BadPaddingException {
        // Encrypts the same input once for each active key version, each time with a fresh local
        // cipher keyed from that version's cached entry, and writes the results one after another
        // into output. Each result carries its own version header.
        logger.entry("handleLocalEncryptAll");

        NAESessionInterface session = _key.getSession();
        if (session == null) {
            try {
                session = DalberexProvider.getSession();
            } catch (IOException e1) {
                logger.error("handleLocalEncryptAll",
                    "Error in getting session: " + e1.getMessage());
                throw new NAEException(e1);
            } catch (XMLException e1) {
                logger.error("handleLocalEncryptAll",
                    "Error in getting session: " + e1.getMessage());
                throw new NAEException(e1);
            }
        }


        boolean error = false;
        ImmutableNAEKey cachedKey = null;

        try {
             // The checked lookup must return a versioned key, since encryptAll needs several
             // versions.
             cachedKey = session.getKey(_key.getName());
             if (!cachedKey.isVersioned()) {
                 throw new NAEException("Key is not valid");
             }
        } catch (InvalidKeyException ex) {
           logger.error("handleLocalEncryptAll",
             "Error in keyInfo in handleLocalEncryptAll: " + ex.getMessage());
           throw new NAEException("Can not get Key for local Encryption");
        }


        int encryptAllResult = 0;
        if (logger.isDebugEnabled()) {
            logger.debug("handleLocalEncryptAll",
                "...................handleLocalEncryptAll................."
                + this._key.isGenericRequest() + "operation: "
                + this._key.currentOperation
                + " encryptAll : " + encryptAll);

            logger.debug("handleLocalEncryptAll",
                "param input.length = "
                + ((input == null) ? -1 : input.length));
            logger.debug("handleLocalEncryptAll",
                "param inputOffset = " + inputOffset);
            logger.debug("handleLocalEncryptAll", "param inputLen = " + inputLen);
            logger.debug("handleLocalEncryptAll",
                "param output.length = "
                + ((output == null) ? -1 : output.length));
            logger.debug("handleLocalEncryptAll",
                "param outputOffset = " + outputOffset);
            logger.debug("handleLocalEncryptAll",
                "at start _sendBufferCount = " + this.getSendBufferCount());
            logger.debug("handleLocalEncryptAll",
                "at start _sentBytes = " + sentBytes);
        }


        Key _encKey = null;
        NAESession naeSession = null;
        if (session instanceof NAESession) {
            naeSession = (NAESession) session;
        }

        List<KeyInfoData> keyInfoDataList = cachedKey.getKeyInfoDataList();

        // set of all active key versions to encrypt with
        List<Integer> list = new ArrayList<Integer>();
        if (!error) {
            // Only Active versions are used, in ascending order; for example states 1 Active, 2
            // Restricted, 3 Active give versions 1 and 3.
            for (KeyInfoData data : keyInfoDataList) {
                if ((data.getKeyVersionState() != null)
                    && (data.getKeyVersionState().equalsIgnoreCase("Active"))) {
                    list.add(data.getKeyVersion());
                }
            }
        }
        logger.debug("handleLocalEncryptAll",
            "Key Set for encryptAll: " + list);

        // iterate through the versions and encrypt with each
        try {
            int keyVersion = -1;
            // sort list of version numbers
            Collections.sort(list);

            for (int i = 0; i < list.size(); i++) {
                keyVersion = list.get(i);
                try {
                   // A new cipher per version, so no state carries over from the previous
                   // version's final.
                   localCipher = Cipher.getInstance(_algName.getName(),
                                                     Config.s_JCEProvider);                    
                    localInit = false;
                    setVersionedKey(false);
                    
                    logger.debug("handleLocalEncryptAll",
                                    "HandleLocalEncrypt Set key Version to : " +
                                    keyVersion + " Request same from Key Manager or cache");
                    // The key version is set before lookup so the per-version entry named
                    // "name#version" is fetched and writeVersionHeader tags this segment with that
                    // version.
                    _key.setKeyVersion(keyVersion);    
                    ImmutableNAEKey specificVersionCachedKey =
                        session.getKeyUnchecked(_key.getName() + "#" + keyVersion);
                    if (specificVersionCachedKey == null) {
                        throw new InvalidKeyException("Cannot get key for local encryption.");
                    }
                    _encKey = DalberexUtils.getCacheKey(specificVersionCachedKey, 
                        protector);
                    if (_encKey == null) {
                        logger.error("handleLocalEncryptAll",
                        "Cannot get key for local encryption.");

                        throw new InvalidKeyException(
                            "Cannot get key for local encryption.");
                    }
                    
                    byte[] iv = null;
                    // Without an IV, the mode between the slashes decides whether a default IV is
                    // needed, taken from the version's cached entry or else from the key's hex
                    // default IV.
                    if (_paramSpec == null || ((IvParameterSpec) _paramSpec)
                                        .getIV() == null) {
                        logger.debug("handleLocalEncryptAll",
                            "this._paramSpec == null or (IvParameterSpec) "
                            + "_paramSpec).getIV() == null)");
                        // Only Generate Default iv for non ECB cipher modes
                        // get name of transformation
                        int firstIndex = _algName.getName().indexOf('/');
                        int lastIndex =
                                        _algName.getName().lastIndexOf('/');

                        String algMode = null;
                        if (firstIndex != -1 && lastIndex != -1) {
                            algMode = _algName.getName().substring(
                                            firstIndex + 1, lastIndex);
                        }
                        if (algMode == null || algMode.equals("ECB")) {
                            // Do nothing
                        } else {
                            String keyName = _key.getName();

                            keyName =
                                keyName + "#" + _key.getKeyVersion();

                            iv = specificVersionCachedKey.getDefaultIv();
                            if (iv == null) {
                                // try to generate from key default iv
                                iv = generateDefaultIvFromKey();
                            }
                            _paramSpec =
                                new IvParameterSpec(iv);
                        }

                    } else {
                        logger.debug("handleLocalEncryptAll", "iv is set ");
                        iv = ((IvParameterSpec) _paramSpec).getIV();
                    }

                    // FIPS mode allows only AES names and keys the FIPS utility with this
                    // version's raw key bytes.
                    if (Config.s_fipsMode == true) {
                        if (_algName.getName().startsWith("AES") == false) {
                            logger
                                    .error(
                                            "handleLocalEncryptAll",
                                            "Local encryption failed with FIPS provider. "
                                                    + _algName.getName()
                                                    + " algorithm is not "
                                                    + "supported in FIPS mode.");
                            throw new NAEException(
                                    "Local encryption failed with FIPS "
                                    + "provider. " + _algName.getName()
                                    + " algorithm is not supported in FIPS "
                                    + "mode.");
                        } else {

                            fu = FipsUtility.getInstance();
                            initFips(fu, session);

                            if (_opmode == Cipher.ENCRYPT_MODE) {
                                fu.encrypt_init(_encKey.getEncoded(),
                                        _algName.getName(), iv);
                            } else {
                                fu.decrypt_init(_encKey.getEncoded(),
                                        _algName.getName(), iv);
                            }
                        }
                    }


                    localCipher.init(_opmode, _encKey, _paramSpec,
                                    getSecureRandom());
                    localInit = true;
                } catch (NoSuchAlgorithmException e) {
                    logger.error("handleLocalEncryptAll",
                        "Local encryption failed " + Config.s_JCEProvider +
                        ". ", e);
                    throw new NAEException(Config.s_JCEProvider +
                                     ": " + e.getMessage());
                } catch (NoSuchPaddingException e) {
                    logger.error("handleLocalEncryptAll",
                        "Local encryption failed " +
                               Config.s_JCEProvider + ". ", e);
                    throw new NAEException(
                           Config.s_JCEProvider + ": " + e.getMessage());
                } catch (NoSuchProviderException e) {
                    logger.error("handleLocalEncryptAll",
                                    "Local encryption failed " +
                                     Config.s_JCEProvider + ". ", e);
                    throw new NAEException(Config.s_JCEProvider +
                                    ": " + e.getMessage());
                } catch (FipsException e) {
                    logger.error("handleLocalEncryptAll",
                        "Local encryption failed with FIPS provider. ", e);
                    throw new NAEException(e);
                } catch (InvalidKeyException e) {
                    logger.error("handleLocalEncryptAll", "Invalid key. ", e);
                    throw new NAEException(e);
                } catch (InvalidAlgorithmParameterException e) {
                    logger.error("handleLocalEncryptAll",
                        "Invalid Algorithm Parameter. ", e);
                    throw new NAEException(e);
        }

                // Results are appended: the first goes at outputOffset and later ones at the
                // running total. For example two 35-byte results (32 bytes plus a 3-byte header)
                // fill bytes 0 to 69 and return 70.
                if (encryptAllResult == 0) {
                    encryptAllResult += doHandleLocalEncryptAll(input,
                        inputOffset, inputLen, output, outputOffset);
                    logger.debug("handleLocalEncryptAll",
                        "encryptAllResult: " + encryptAllResult);
                } else {
                    encryptAllResult += doHandleLocalEncryptAll(input,
                        inputOffset, inputLen, output, encryptAllResult);
                    logger.debug("handleLocalEncryptAll",
                        "encryptAllResult: " + encryptAllResult);
                }
                
            }
        } finally {
            // Only the last version's key material is still referenced when the loop ends, and it
            // is cleared here.
            DalberexUtils.clearSpecKeyData(_encKey);
        }
        return encryptAllResult;
    }

    protected boolean isKeyDataDifferent(KeyInfoData[] keyInfoDataList,
            KeyInfoData[] _keyInfoDataList) {
        // Reports a change when the lists differ in length, or when an Active version in the first
        // list has the same version number with a different, non-null state in the second. For
        // example version 2 Active in one and Restricted in the other gives true.
        logger.entry("isKeyDataDifferent", "isKeyDataDifferent");
        
        if (_keyInfoDataList.length != keyInfoDataList.length) {
            return true;
        }

        for (KeyInfoData data : keyInfoDataList) {
            if ((data.getKeyVersionState() != null)
                    && (data.getKeyVersionState().equalsIgnoreCase("Active"))) {
                int version = data.getKeyVersion();

                for (KeyInfoData thisData : _keyInfoDataList) {
                    if (thisData.getKeyVersion() == version) {
                        if ((thisData.getKeyVersionState() != null)
                                && (data.getKeyVersionState()
                                        .equalsIgnoreCase(thisData
                                                .getKeyVersionState()) == false)) {

                            {
                                String debugTag = "isKeyDataDifferent";
                                String m = "isKeyDataDifferent() key state Data" +
                                           " is changes, need to change " +
                                           "existing list";
                                logger.debug(debugTag, m);
                            }
                            return true;
                        }
                    }
                }
            }
        }
        logger.exit("isKeyDataDifferent", "isKeyDataDifferent");
        return false;
    }

    protected int doHandleLocalEncryptAll(byte[] input, int inputOffset,
            int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException, IllegalBlockSizeException,
            BadPaddingException {

        // Finishes one local encryption for the version currently keyed, through FIPS or the JCE
        // cipher, adds the version header, and re-keys FIPS for the next use. It returns the bytes
        // written.
        logger.entry("doHandleLocalEncryptAll");
        int ret = 0;

        if (logger.isDebugEnabled()) {
            if (_key != null) {
                String debugTag = "doHandleLocalEncryptAll";
                String m = "...................doHandleLocalEncryptAll................."
                        + this.isUpdateInit()
                        + "operation: "
                        + _key.currentOperation + " encryptAll : " + encryptAll;
                logger.debug(debugTag, m);
            }

            {
                String debugTag = "doHandleLocalEncryptAll";
                String m = "param input.length = "
                        + ((input == null) ? -1 : input.length);
                logger.debug(debugTag, m);
            }

            {
                String debugTag = "doHandleLocalEncryptAll";
                String m = "param inputOffset = " + inputOffset;
                logger.debug(debugTag, m);
            }

            {
                String debugTag = "doHandleLocalEncryptAll";
                String m = "param inputLen = " + inputLen;
                logger.debug(debugTag, m);
            }

            {
                String debugTag = "doHandleLocalEncryptAll";
                String m = "param output.length = "
                        + ((output == null) ? -1 : output.length);
                logger.debug(debugTag, m);
            }

            {
                String debugTag = "doHandleLocalEncryptAll";
                String m = "param outputOffset = " + outputOffset;
                logger.debug(debugTag, m);
            }

            {
                String debugTag = "doHandleLocalEncryptAll";
                String m = "at start _sendBufferCount = "
                        + this.getSendBufferCount();
                logger.debug(debugTag, m);
            }

            {
                String debugTag = "doHandleLocalEncryptAll";
                String m = "at start _sentBytes = " + sentBytes;
                logger.debug(debugTag, m);
            }
        }

        // A null input is treated as empty.
        if (input == null) {
            input = getNormalArray();
        }

        if (localCipher != null) {
            byte[] ciphertext = null;
            byte[] iv = null;
            try {

                if (Config.s_fipsMode == true) {

                    if (_algName.getName().startsWith("AES") == false) {
                        logger
                                .error(
                                        "doHandleLocalEncryptAll",
                                        "Local encryption failed with FIPS provider. "
                                                + _algName.getName()
                                                + " algorithm is not supported in FIPS mode.");
                        throw new NAEException(
                                "Local encryption failed with FIPS provider. "
                                        + _algName.getName()
                                        + " algorithm is not supported in FIPS mode.");
                    } else {
                        ret = fu.crypto_final(input, inputOffset, inputLen,
                                output, outputOffset);
                    }
                } else {

                    String s = _algName.getName();
                    byte[] input2 = input;
                    // NoPadding needs whole blocks, so unless sameKey is set the input is copied
                    // into a zero-filled array rounded up to the block size. For example AES with
                    // 20 bytes becomes 32, and DES or DESede with 13 bytes becomes 16.
                    if (s.indexOf("NoPadding") != -1 && (isSameKey() == false)) {
                        String alg = _key.getAlgorithm();
                        // check AES or DES/DESede
                        if (alg.equalsIgnoreCase("AES") && (inputLen % 16 != 0)) {
                            int newLen = inputLen / 16 + 1;

                            inputLen = (newLen * 16);

                            input2 = new byte[inputLen];
                            System.arraycopy(input, 0, input2, 0, input.length);

                        } else if ((alg.equalsIgnoreCase("DES") || alg
                                .equalsIgnoreCase("DESede"))
                                && (inputLen % 8 != 0)) {
                            int newLen = inputLen / 8 + 1;

                            inputLen = (newLen * 8);

                            input2 = new byte[inputLen];
                            System.arraycopy(input, 0, input2, 0, input.length);

                        }
                    }
                    logger.debug("doHandleLocalEncryptAll",
                        "2 headerRead && (ciphertext != null doFinal");

                    // A padded copy starts at index 0, so the offset is 0 for it and the caller's
                    // offset otherwise.
                    ret = localCipher.doFinal(input2, input2 == input ? inputOffset : 0, inputLen,
                                                       output, outputOffset);
                    logger.debug("doHandleLocalEncryptAll",
                        "Return value: " + ret);
                }
                logger.info("doHandleLocalEncryptAll",
                    "[op=CryptFinal] [" + getKeyDisplayName(_key) + "] Success");
                // Header flags are reset after each segment so the next version's segment gets its
                // own header.
                setHeaderRead(false);
                if (_opmode == Cipher.ENCRYPT_MODE && !isHeaderWritten()) {
                    // write header
                    logger.debug("doHandleLocalEncryptAll", "write header");
                    ret = writeVersionHeader(_key.getKeyVersion(), output,
                                                   outputOffset, ret);
                }

                setHeaderWritten(false);

                // The FIPS utility is keyed again for encryption with the current version's cached
                // key, ready for the next use.
                if (Config.s_fipsMode == true) {

                    if (_algName.getName().startsWith("AES") == false) {
                        logger
                                .error(
                                        "doHandleLocalEncryptAll",
                                        "Local encryption failed with FIPS provider. "
                                                + _algName.getName()
                                                + " algorithm is not supported in FIPS mode.");
                        throw new NAEException(
                                "Local encryption failed with FIPS provider. "
                                        + _algName.getName()
                                        + " algorithm is not supported in FIPS mode.");
                    } else {
                        if (_opmode == Cipher.ENCRYPT_MODE) {

                            if (_paramSpec != null) {
                                iv = ((IvParameterSpec) _paramSpec).getIV();
                            }

                            ImmutableNAEKey specificVersionCachedKey =
                                _key.getSession().getKeyUnchecked(_key.getCachedKeyName());
                            if (specificVersionCachedKey == null) {
                               throw new NAEException("Cannot get key for local encryption.");
                            }
                              
                            Key _encKey =  DalberexUtils.getCacheKey(specificVersionCachedKey, 
                                                        protector);
                            fu.encrypt_init(_encKey.getEncoded(), _algName.getName(), iv);
                        }

                    }
                }

                logger.debug("doHandleLocalEncryptAll",
                              "return: engineDoFinal2");
                return ret;

            } catch (FipsException e) {
                logger.error("doHandleLocalEncryptAll",
                    "Local encryption failed with FIPS provider. {}", e);
                throw new NAEException(e);

            }
        }

        return ret;
    }

    void checkDifferentVersion() {
        // Decryption of a key opened as "name#n" must use version n. For example "k1#3" with
        // originalKeyVersion 2 throws; generic requests and names whose suffix is not a number are
        // not checked.
        String name = _key.getOrgName();
        int index = name.indexOf('#');
        if (logger.isDebugEnabled()) {
            String debugTag = "differentVersionCheck";
            String m = "differentVersionCheck isGenericFlag : " +
                       _key.isGenericRequest();
            logger.debug(debugTag, m);
        }

        if (_opmode == Cipher.DECRYPT_MODE && index !=-1
                && _key.isGenericRequest() != true
                && isNumeric(name.substring(index + 1))) {
            int tmpVersion =
                Integer.parseInt(name.substring(index + 1));

            if (_key.originalKeyVersion != tmpVersion) {
                logger.error("differentVersionCheck", "Error Not a Valid version");
                throw new NAEException("Local decryption failed ,Data encrypted with different key version");
            }
        }
    }
    
    boolean isDifferentKeyVersion(int inputLen, byte[]input, 
        int inputOffset) {
        // Reads the version header from the input and reports true when it names a version other
        // than the key's current one; it then also clears the key's generic-request flag. Input of
        // 3 bytes or less, or input without the 0x10 marker, gives false.
        int version = -1;
        byte[] ciphertext = null;
        String name = _key.getName();
        int thisKeyVersion = -1;
        try {
            thisKeyVersion = _key.getKeyVersion();
        } catch (NAEException ex) {
            logger.error("engineDoFinal",
                "DECRYPT MODE: Error in getting KeyVersion: "
                    + ex.getMessage());
        } catch (InvalidParameterException ex) {
            logger.error("engineDoFinal",
                "DECRYPT MODE: Error in getting KeyVersion: "
                    + ex.getMessage());
        }
        
         if (name != null || thisKeyVersion != 0) {
                            if (thisKeyVersion == 0) {
                                // not a versioned key
                                ciphertext = new byte[inputLen];
                            } else {
                                int size = inputLen - 3;
                                if (  size > 0 ) {
                                    ciphertext = new byte[size];
                                
                                    version = readVersionHeader(
                                        input,
                                        inputOffset,
                                        inputLen,
                                        ciphertext);
                                } else {
                                    return false;
                                }
                            }

                            if (version > 0) {
                                if (version != thisKeyVersion) {
                                    _key.setGenericRequest(false);
                                    return true;
                                }                   
                            }
                        }
        return false;
    }

    /**
     * Encrypts or decrypts data in a single-part operation or a final part of a
     * multi-part operation.
     * 
     * @param input
     *            the input buffer
     * @param inputOffset
     *            offset in input to start from
     * @param inputLen
     *            len bytes of input buffer, starting at inputOffset
     * @param output
     *            the buffer for the result
     * @param outputOffset
     *            offset in output where the result is stored
     * @return the number of bytes stored in output
     * @throws ShortBufferException
     *             if the output buffer is too small
     * @throws IllegalBlockSizeException
     *             if the input data size is not a multiple of the algorithm
     *             block size
     * @throws BadPaddingException
     *             if padding bytes are not correct
     */
    @Override
    public int engineDoFinal(byte[] input, int inputOffset, int inputLen,
            byte[] output, int outputOffset) throws ShortBufferException,
            IllegalBlockSizeException, BadPaddingException {
        // Main final step. encryptAll under caching is handled first. Then the local cipher is
        // recreated if expired or re-keyed for a different header version, and decryption reads
        // the header and keys the cipher. The final runs locally, through FIPS, or through
        // remoteDoFinal when no local cipher exists.
        Key _encKey = null;

        if (logger.isDebugEnabled()) {
            if (_key != null) {
                {
                    String debugTag = "engineDoFinal";
                    String m = "...................engineDoFinal 2................."
                            + this.isUpdateInit() + "operation: " + _opmode
                            + " encryptAll : " + encryptAll;
                    logger.debug(debugTag, m);
                }
                logger.debug("engineDoFinal", "Key state now  : " + _key);
            }

            logger.debug("engineDoFinal", "param input.length = "
                    + ((input == null) ? -1 : input.length));

            logger.debug("engineDoFinal", "param inputOffset = " + inputOffset);

            logger.debug("engineDoFinal", "param inputLen = " + inputLen);

            logger.debug("engineDoFinal", "param output.length = "
                    + ((output == null) ? -1 : output.length));

            logger.debug("engineDoFinal", "param outputOffset = " + outputOffset);

            logger.debug("engineDoFinal", "at start _sendBufferCount = "
                    + this.getSendBufferCount());

            logger.debug("engineDoFinal", "at start _sentBytes =" + sentBytes);
        }

        // inputLen shrinks by 3 when a header is stripped, but the remote fallbacks need the full
        // input length.
        int initialInputLen = inputLen;

        // handle the encryptAll case with local key caching
        if (encryptAll && _opName == getEncryptOp()
                && isLocalCacheEnabled()) {

            // Encrypting with all versions locally is offered only for symmetric keys.
            if (!_key.isSymmetric()) {
                throw new NAEException(
                    "EncryptAll with Asymetric key, "
                    + "Operation Not Supported");
            }
            // The local route applies when key material may be exported. isKeyInfoError is true
            // unless the non-exportable policy is set to yes, so without that policy even
            // non-exportable keys take this route.
            if (isKeyInfoError() || _key.isExportable()) {
                return handleLocalEncryptAll(input, inputOffset, inputLen,
                    output, outputOffset);
            } else {
                if (logger.isWarnEnabled()) {
                    logger.warn(
                        "engineDoFinal",
                        "Key is not Exportable doing operation " +
                        "remotely #all");
                }
                // Otherwise the remote state is prepared and the local cipher dropped, so the call
                // ends in remoteDoFinal.
                initRemoteCipher();
                localCipher = null;
             }
        }

        boolean isFPEAlgo =_algName != null && _algName.getName()
                .startsWith(FPE_ALGORITHM);

        // FPE inputs of 56 bytes or less under caching drop the spec and count as having no user
        // IV, so a default IV is derived below.
        if (isFPEAlgo && isLocalCacheEnabled() && inputLen <= 56) {
            _paramSpec = null;
            this.userSuppliedIv = false;
        }

        // recreate the local cipher once it has expired
        if (isLocalCipherExpired() && !isUpdateInit()) {
            // Three cases clear the init flags so the cipher is rebuilt: expired with no setup
            // since the last init, any bulk operation, and expired with no update in progress.
            this.setUpdateInit(false);
            updateLocalInit = false;
        } else if (isBulkOperation()) {
            this.setUpdateInit(false);
            updateLocalInit = false;
        } else if (isLocalCipherExpired() && !_updateCalled) {
            this.setUpdateInit(false);
            updateLocalInit = false;
        }
        // Setup runs when needed. A decryption of a key opened at an explicit version is also
        // re-keyed when the ciphertext's header names another version.
        if (!isUpdateInit() && !encryptAll) {
            initializeCipher();
            setUpdateInit(true);

        } else if (_opmode == Cipher.DECRYPT_MODE && _key != null
            && _key.originalKeyVersion > 0) {
            if (isDifferentKeyVersion(initialInputLen, input, inputOffset)) {
                initializeCipher();
            }
        }

        if (input == null) {
            input = getNormalArray();
        }
        if (localCipher != null) {
            byte[] ciphertext = null;
            byte[] iv = null;
            try {
                try {
                    ImmutableNAEKey specificVersionCachedKey = null;

                    // Decrypt keying happens here, once per operation, because the key version is
                    // known only after reading the header.
                    if (_opmode == Cipher.DECRYPT_MODE && !localInit) {
                        if (logger.isDebugEnabled()) {
                            String debugTag = "engineDoFinal";
                            String m =
                                    ".................DECRYPT MODE......................";
                            logger.debug(debugTag, m);
                        }

                        NAESessionInterface session = _key.getSession();

                        if (session == null) {
                            session = DalberexProvider.getSession();
                        }

                        String name = _key.getName();

                       // Private keys carry the encryptAll flag over to the fresh handle.
                       NAEKey key = null;
                        if (_key instanceof NAESecretKey) {
                            key = NAEKey.getSecretKey(name, session);
                        } else if (_key instanceof NAEPublicKey) {
                            key = NAEKey.getPublicKey(name, session);
                        } else {
                            key = NAEKey.getPrivateKey(name, session);
                            if (_key != null) {
                                key._encryptAll = _key._encryptAll;
                            }
                        }
                        specificVersionCachedKey =
                            session.getKeyUnchecked(_key.getCachedKeyName());
                        if (specificVersionCachedKey == null) {
                            throw new NAEException(
                                "Cannot get key for local encryption.");
                        }
                        // Under the non-exportable policy a non-exportable key decrypts on the
                        // server; invokeDoFinal false leaves the remote init flag alone.
                        if (!isKeyInfoError() &&
                            !specificVersionCachedKey.isExportable()
                               && _opName == getDecryptOp()) {
                                return remoteDoFinal(input, inputOffset,
                                      initialInputLen, output, outputOffset,
                                      false);
                        }
                        // Reached only when isKeyInfoError is true, where a non-exportable key can
                        // be used neither locally nor by this fallback.
                        if (!specificVersionCachedKey.isExportable()) {
                            throw new NAEException(
                                            "Key is not exportable");
                        }

                        int thisKeyVersion = -1;

                        try {
                            // The cache's most active version decides the format: 0 means
                            // unversioned, so the whole input is ciphertext; any other value means
                            // a 3-byte header is expected.
                            thisKeyVersion =
                                specificVersionCachedKey.getMostActiveVersion();
                        } catch (NAEException ex) {
                            String errorTag = "engineDoFinal";
                            String m =
                              "DECRYPT MODE: Error in getting KeyVersion: "
                                 + ex.getMessage();
                            logger.error(errorTag, m);
                        } catch (InvalidParameterException ex) {
                            String errorTag = "engineDoFinal";
                            String m =
                              "DECRYPT MODE: Error in getting KeyVersion: "
                                 + ex.getMessage();
                           logger.error(errorTag, m);
                        }

                        if (name != null || thisKeyVersion != 0) {
                            int version = -1;

                            if (thisKeyVersion == 0) {
                                // not a versioned key
                                ciphertext = new byte[inputLen];
                            } else {
                                // A 35-byte input gives 32 ciphertext bytes. Input of 3 bytes or
                                // less goes remote under the non-exportable policy and otherwise
                                // produces 0 output bytes.
                                int size = inputLen - 3;
                                if (  size > 0 ) {
                                    ciphertext = new byte[size];
                                    version = readVersionHeader(
                                        input,
                                        inputOffset,
                                        inputLen,
                                        ciphertext);
                                } else {
                                    if (!isKeyInfoError() &&
                                        !_key.isExportable()
                                        && _opName == getDecryptOp()) {
                                            return remoteDoFinal(input,
                                                inputOffset, initialInputLen,
                                                output, outputOffset, false);
                                    }
                                    return 0;
                                }
                            }

                            if (version > 0) {
                                if (logger.isDebugEnabled()) {
                                    String debugTag = "engineDoFinal";
                                    String m = "this key version "
                                            + thisKeyVersion
                                            + " Header Version info: "
                                            + version;
                                    logger.debug(debugTag, m);
                                }
                                if (version != thisKeyVersion) {

                                    if (logger.isDebugEnabled()) {
                                        String debugTag = "engineDoFinal";
                                        String m = "Setting Keyversion and "
                                                + "calling resetinfo";
                                        logger.debug(debugTag, m);
                                    }
                                    // The header's version replaces the key's version, so the
                                    // matching cached entry is fetched below.
                                    _key.setKeyVersion(version);

                                }
                                {
                                    inputLen -= 3;
                                    setVersionedKey(true);
                                    setHeaderRead(true);
                                }

                                checkDifferentVersion();
                                // Per-version entries are named cachedKeyName plus "#" and the
                                // version, for example "k1#2".
                                String keyName = _key.getCachedKeyName()
                                    + "#" + version;
                                specificVersionCachedKey = session.getKeyUnchecked(keyName);
                                if (specificVersionCachedKey != null) {
                                    _encKey = DalberexUtils.getCacheKey(specificVersionCachedKey, 
                                        protector);
                                }
                                if (_encKey == null) {
                                    if (logger.isErrorEnabled()) {
                                        String debugTag = "engineDoFinal";
                                        String m =
                                         "Cannot get key for local encryption.";
                                        logger.error(debugTag, m);
                                    }
                                    if (!isKeyInfoError() &&
                                        !_key.isExportable()
                                        && _opName == getDecryptOp()) {
                                        if (logger.isWarnEnabled()) {
                                            String debugTag = "engineDoFinal";
                                            String m =
                                         "Key is not Exportable doing operation remotely";
                                            logger.warn(debugTag, m);
                                        }
                                        this.setVersionedKey(true);
                                        setHeaderRead(false);
                                        return remoteDoFinal(input, inputOffset,
                                                             initialInputLen,
                                                             output,
                                                             outputOffset,
                                                             true);
                                    }
                                    throw new InvalidKeyException(
                                        "Cannot get key for local encryption.");
                                }
                            } else {
                                /*
                                 * This key is versioned in Local cache but
                                 * version is not available in ciphertext So to
                                 * maintain backward compatablity, considering
                                 * this is of version's 0 Get key and do local
                                 * decryption
                                 */
                                _key.setKeyVersion(0);
                                // The version-0 key must still pass the explicit-version check
                                // before its cached entry is used.
                                checkDifferentVersion();
                                specificVersionCachedKey =
                                    session.getKeyUnchecked(_key.getCachedKeyName());
                                _encKey = DalberexUtils.getCacheKey(specificVersionCachedKey, 
                                    protector);
                                if (_encKey == null) {

                                    logger.error("engineDoFinal",
                                        "Cannot get key for local encryption.");

                                    if (!isKeyInfoError() && !_key.isExportable()
                                            && _opName == getDecryptOp()) {
                                        if (logger.isWarnEnabled()) {
                                            String debugTag = "engineDoFinal";
                                            String m = "Key is not Exportable "
                                                    + "doing operation remotely";
                                            logger.warn(debugTag, m);
                                        }
                                        setHeaderRead(false);
                                        return remoteDoFinal(input, inputOffset,
                                                             initialInputLen,
                                                             output,
                                                             outputOffset,
                                                             true);
                                    }
                                    throw new InvalidKeyException(
                                            "Cannot get key for local encryption.");
                                }
                            }
                        }

                        if (logger.isDebugEnabled()) {
                            logger.debug("engineDoFinal",
                                "User Supplied Iv: " + this.userSuppliedIv);
                        }
                        
                        // Bulk operations replace the spec: the caller's spec counts as user
                        // supplied, while the bulk default does not.
                        if(bulkOperation != null && bulkOperation.isBulkOperation()) {
                            AlgorithmParameterSpec spec = bulkOperation.getUserProvidedSpec();
                            if(spec != null) {
                                this.userSuppliedIv = true;
                                this._paramSpec = spec;
                            } else {
                                this.userSuppliedIv = false;
                                this._paramSpec = bulkOperation.getDefaultSpec();
                            }                            
                        }

                        // A default IV is derived when there is no spec, the spec was not user
                        // supplied, or the algorithm is FPE. ECB, a mode of a single space, or a
                        // name without slashes uses none.
                        if (_paramSpec == null
                            || !userSuppliedIv
                            || isFPEAlgo) {
                            // Only Generate Default iv for non ECB cipher modes
                            // get name of transformation
                            int firstIndex = _algName.getName().indexOf('/');
                            int lastIndex =
                                            _algName.getName().lastIndexOf('/');

                            String algMode = null;
                            if (firstIndex != -1 && lastIndex != -1) {
                                algMode = _algName.getName().substring(
                                                firstIndex + 1, lastIndex);
                            }
                           if (algMode == null ||
                                algMode.equals("ECB") ||
                                algMode.equals(" ")) {
                                // Do nothing
                            } else {
                                String keyName = _key.getName();

                                keyName =
                                    keyName + "#" + _key.getKeyVersion();

                                iv = specificVersionCachedKey.getDefaultIv();
                                if (iv == null) {
                                // try to generate from key default iv
                                    iv = generateDefaultIvFromKey();
                                }
                                _paramSpec =
                                     new IvParameterSpec(iv);
                            }

                        } else {
                            // Specs that are not IvParameterSpec, such as OAEP, leave iv null.
                            if (_paramSpec instanceof IvParameterSpec) {
                                iv = ((IvParameterSpec) _paramSpec).getIV();
                            }
                        }

                        if (Config.s_fipsMode == true) {
                            if (_algName.getName().startsWith("AES") == false) {
                                logger
                                        .error(
                                                "engineDoFinal",
                                                "Local encryption failed with FIPS provider. "
                                                        + _algName.getName()
                                                        + " algorithm is not supported in FIPS mode.");
                                throw new NAEException(
                                        "Local encryption failed with FIPS provider. "
                                                + _algName.getName()
                                                + " algorithm is not supported in FIPS mode.");
                            } else {

                                fu = FipsUtility.getInstance();
                                initFips(fu, session);

                                if (_opmode == Cipher.ENCRYPT_MODE) {
                                    fu.encrypt_init(_encKey.getEncoded(),
                                            _algName.getName(), iv);
                                } else {
                                    fu.decrypt_init(_encKey.getEncoded(),
                                            _algName.getName(), iv);
                                }
                            }
                        }

                        // The version actually used must not be Retired, and must not be
                        // Restricted when encrypting.
                        checkKeyState(specificVersionCachedKey);

                        // Keying is done while holding the session's lock, so ciphers sharing a
                        // session key their local ciphers one at a time.
                        synchronized (session) {
                            if (isFPEAlgo) {
                                
                                // FPE always keys the AES/CBC/NoPadding cipher in encrypt mode,
                                // whichever direction was requested.
                                localCipher.init(Cipher.ENCRYPT_MODE, _encKey,
                                           _paramSpec);
                                
                            } else if (CipherNameMapper.covertToValidKSCipher(_algName.getName()) != null) {
                                // this part will execute only for RSA based decryption
                                if(_paramSpec != null) {
                                    // A spec given here must be an OAEPParameterSpec; without one,
                                    // getLocalOaepSpec supplies the parameters.
                                    localCipher.init(_opmode, _encKey, 
                                                       (OAEPParameterSpec)  _paramSpec, 
                                                        new SecureRandom());
                                } else {
                                    localCipher.init(_opmode, _encKey, 
                                            getLocalOaepSpec(), new SecureRandom());
                                }
                                
                            } else {
                                
                                localCipher.init(_opmode, _encKey, _paramSpec);
                            }
                        }

                        // Stored so enforcePolicy checks permissions against the entry that keyed
                        // this cipher.
                        setCachedKey(specificVersionCachedKey);

                          DalberexUtils.clearSpecKeyData(_encKey);
                        localInit = true;
                    }
                    // Permissions and policy use are checked on every local final, not only when
                    // the cipher is keyed.
                    enforcePolicy(_opmode);
                    int ret = 0;
                    // When the cipher was keyed earlier, this operation's header is stripped here
                    // instead.
                    if (isVersionedKey() && !isHeaderRead() &&
                        inputLen > 0) {
                        if (logger.isDebugEnabled()) {
                            String debugTag = "engineDoFinal";
                            String m = "versionedKey && !headerRead";
                            logger.debug(debugTag, m);
                        }

                        ciphertext = new byte[inputLen - 3];
                        readVersionHeader(input, inputOffset, inputLen,
                                          ciphertext);
                        setHeaderRead(true);
                    }

                    // After a header strip the ciphertext copy is finished; otherwise the caller's
                    // input goes to doLocalFinal or the FIPS utility.
                    if (isHeaderRead() && ciphertext != null) {
                        if (Config.s_fipsMode == true) {
                            if (_algName.getName().startsWith("AES") == false) {
                                logger
                                        .error(
                                                "engineDoFinal",
                                                "Local encryption failed with FIPS provider. "
                                                        + _algName.getName()
                                                        + " algorithm is not supported in FIPS mode.");
                                throw new NAEException(
                                        "Local encryption failed with FIPS provider. "
                                                + _algName.getName()
                                                + " algorithm is not supported in FIPS mode.");
                            } else {

                                ret = fu.crypto_final(ciphertext, 0,
                                        ciphertext.length, output, outputOffset);

                               
                            }
                        } else {
                        ret = localCipher.doFinal(ciphertext, 0,
                                                 ciphertext.length, output,
                                                 outputOffset);
                        }
                    } else {

                        if (Config.s_fipsMode == true) {
                            if (_algName.getName().startsWith("AES") == false) {
                                logger
                                        .error(
                                                "engineDoFinal",
                                                "Local encryption failed with FIPS provider. "
                                                        + _algName.getName()
                                                        + " algorithm is not supported in FIPS mode.");
                                throw new NAEException(
                                        "Local encryption failed with FIPS provider. "
                                                + _algName.getName()
                                                + " algorithm is not supported in FIPS mode.");
                            } else {
                                ret = fu.crypto_final(input, inputOffset,
                                        inputLen, output, outputOffset);
                            }
                        } else {
                            ret = doLocalFinal(input, inputOffset, inputLen,
                                          output, outputOffset);
                        }
                    }
                    if (logger.isInfoEnabled()) {
                        String debugTag = "engineDoFinal";
                        String m = "[op=CryptFinal] [" + getKeyDisplayName(_key)
                                + "] Success";
                        logger.info(debugTag, m);
                    }

                    setHeaderRead(false);
                    // Encryption output gets the version header in front; version 0 adds nothing.
                    if (_opmode == Cipher.ENCRYPT_MODE && !isHeaderWritten()) {
                        // write header
                        ret = writeVersionHeader(_key.getKeyVersion(), output,
                                                 outputOffset, ret);
                    }

                    // Cleared so the next operation writes its own header.
                    setHeaderWritten(false);

                    // The FIPS utility is keyed again with the same key and IV for the next
                    // operation, in the current direction.
                    if (Config.s_fipsMode == true) {
                        if (_algName.getName().startsWith("AES") == false) {
                            logger
                                    .error(
                                            "engineDoFinal",
                                            "Local encryption failed with FIPS provider. "
                                                    + _algName.getName()
                                                    + " algorithm is not supported in FIPS mode.");
                            throw new NAEException(
                                    "Local encryption failed with FIPS provider. "
                                            + _algName.getName()
                                            + " algorithm is not supported in FIPS mode.");
                        } else {
                            if (_opmode == Cipher.ENCRYPT_MODE) {

                                if (_paramSpec != null) {
                                    iv = ((IvParameterSpec) _paramSpec).getIV();
                                }
                                fu.encrypt_init(_encKey.getEncoded(),
                                        _algName.getName(), iv);
                            }
                            // For decryption - re init FIPS with IV
                            else {

                                if (_paramSpec != null) {
                                    iv = ((IvParameterSpec) _paramSpec).getIV();
                                }
                                fu.decrypt_init(_encKey.getEncoded(),
                                        _algName.getName(), iv);
                            }
                        }
                    }
                    // reset update flag
                    if (_updateCalled) {
                        _updateCalled = false;
                        // Need to call Local cipher init if update() is called
                        updateLocalInit = false;
                    }

                    return ret;

                } catch (IOException e) {
                    logger.error("engineDoFinal", "Local encryption failed "
                            + Config.s_JCEProvider + ". ", e);
                    throw new NAEException(e);

                } catch (XMLException e) {
                    logger.error("engineDoFinal", "Local encryption failed "
                            + Config.s_JCEProvider + ". ", e);
                    throw new NAEException(e);

                } catch (InvalidKeyException e) {
                    logger.error("engineDoFinal", "Local encryption failed "
                            + Config.s_JCEProvider + ". ", e);
                    throw new NAEException(e);

                } catch (InvalidAlgorithmParameterException e) {
                    logger.error("engineDoFinal", "Local encryption failed "
                            + Config.s_JCEProvider + ". ", e);
                    throw new NAEException(e);

                } catch (FipsException e) {
                    logger.error("engineDoFinal",
                            "Local encryption failed with FIPS provider. {}", e);
                    throw new NAEException(e);
                }
            } finally{
                DalberexUtils.clearSpecKeyData(_encKey);
                if (_key != null) {
                    _key.clearKeyData();
                }
            }
        }

        int result = 0;

        // With no local cipher, the work goes to the server; true lets it reset the remote init
        // flag for one-shot calls.
        result = remoteDoFinal(input, inputOffset, initialInputLen, output,
                               outputOffset, true);

        return result;
    }

    int doLocalFinal(byte[] input, int inputOffset, int inputLen, byte[] output,
                     int outputOffset) throws ShortBufferException,
                                              IllegalBlockSizeException,
                                              BadPaddingException {
        // Hook for subclasses that finish local data differently; here the JCE cipher finishes
        // directly.
        return localCipher.doFinal(input, inputOffset, inputLen,
                                   output, outputOffset);    
    }
    
    void enforcePolicy(int opmode) {
        if (logger.isInfoEnabled()) {
            logger.entry("enforcePolicy");
        }

        // Throws when the cached entry does not permit the operation. After that, a non-owner's
        // use is recorded against the key's policy.
        checkCachedPermissions(this.cachedKey, opmode);

        if (this.policyEnforcer.isPolicyExist(_key)
                && !this._key.isPolicyOwner()) {

            if (logger.isDebugEnabled()) {
                String debugTag = "enforcePolicy";
                String m = "Not a policy owner for operation " + opmode;
                logger.debug(debugTag, m);
            }
            if (opmode == Cipher.ENCRYPT_MODE) {
                this.policyEnforcer.policyOperation(this.cachedKey.getKeyName(),
                                   "PolicyEncrypt", false);
            } else if (opmode == Cipher.DECRYPT_MODE) {
                this.policyEnforcer.policyOperation(this.cachedKey.getKeyName(),
                                    "PolicyDecrypt", false);
            }
        }
    }

    /**
     * A user who is not the policy owner needs the cached key's permission for the operation.
     */
    void checkCachedPermissions(ImmutableNAEKey cachedKey, int opmode) {
        // Applies only to non-owners: secret keys need encrypt or decrypt permission for that
        // direction, public keys need public-use permission to encrypt, and private keys need
        // private-use permission to decrypt. Other type and mode pairs pass.
        if (!cachedKey.isPolicyOwner()) {
            if (cachedKey.getType().equalsIgnoreCase("NAESecretKey") 
                && opmode == Cipher.ENCRYPT_MODE && !cachedKey.isCanEncrypt()) {
                      throw new NAEException(
                                   "User is not authorized to perform this operation at this time for: "
                                           + "Encrypt");                
           } else if (cachedKey.getType().equalsIgnoreCase("NAESecretKey") 
                      && opmode == Cipher.DECRYPT_MODE
                 && !cachedKey.isCanDecrypt()) {
                 throw new NAEException(
                                      "User is not authorized to perform this operation at this time for: "
                                              + "Decrypt");
           } else if (cachedKey.getType().equalsIgnoreCase("NAEPublicKey") 
                     && opmode == Cipher.ENCRYPT_MODE
                &&  !cachedKey.isCanUsePublic()) {
                throw new NAEException(
                                     "User is not authorized to perform this operation at this time for: "
                                             + "Encrypt");
           } else if (cachedKey.getType().equalsIgnoreCase("NAEPrivateKey") 
                   && opmode == Cipher.DECRYPT_MODE &&  !cachedKey.isCanUsePrivate()) {
               throw new NAEException(
                                    "User is not authorized to perform this operation at this time for: "
                                            + "Decrypt");
           }
        }
    }

    /**
     * Performs a remote call.
     * 
     * @return the number of bytes stored in output
     */
    protected int remoteDoFinal(byte[] input, int inputOffset, int inputLen,byte[] output,
        int outputOffset, boolean invokeDoFinal)
        throws ShortBufferException,IllegalBlockSizeException,BadPaddingException {

        // One attempt per connection pool of the current load balancer, for example 3 pools allow
        // 3 attempts. Attempts repeat after a closed-connection ConnectException, an unknown
        // server error in one-shot mode, or a socket timeout; if every attempt times out, the
        // time-out error is thrown.
        int numberOfRetry = getIPCountInAvailableLoadBalancers();

        if (numberOfRetry <= 0) {
            throw new NAEException(
                "Could not get Connection, out of Connection Pools");
        } else {
            int result = 0;
            while (numberOfRetry > 0) {
                numberOfRetry--;
                logger.info(
                        "remoteDoFinal",
                        "Number of retries left: " + numberOfRetry);

                logger.entry("remoteDoFinal");

                logger.debug("remoteDoFinal",
                              "...................remoteDoFinal.................");
                logger.debug("remoteDoFinal",
                              "remoteDecryption: " + _updateCalled);
                // A cached-key decryption done on the server prepares the remote state once per
                // operation. After a one-shot final with no update (and not bulk), the flag is
                // cleared so the next operation prepares it again.
                if (isLocalCacheEnabled() && _opName == getDecryptOp()) {
                    logger
                        .debug(
                                "remoteDoFinal",
                                "remoteDecryption cache enabled , doing remote ops as key is made non exportable");
                    if (!remoteUpdateInit) {
                        initRemoteCipher();
                        remoteUpdateInit = true;
                    }
                    if (invokeDoFinal && !_updateCalled && !isBulkOperation()) {
                        logger.debug("remoteDoFinal", "We are reseting the remote init");
                        this.remoteUpdateInit = false;
                    }
                }

                int retVal = 0;
                try {
                    // Output must hold the local estimate for the input, except in DI mode, where
                    // the answer has several ciphertexts.
                    if (!_disearch && output.length - outputOffset < engineGetOutputSize(inputLen)) {
                        logger.error("remoteDoFinal", "Output buffer is too short.");
                        throw sbe;
                    }

                    // a closed connection must be reallocated
                    if (_connection != null && _connection.isClosed()) {
                        cleanBadConnection();
                    }

                    if (_connection == null) {
                        obtainConnection();
                        setupConnection();
                    }

                    logger.debug("remoteDoFinal",
                                  "Send request to NAE Server " + _connection.getIPAddress());

                    String sOpToLog;

                    // The streamed path is used when updates were made, the input exceeds 3500
                    // bytes, or the server lacks one-shot support. For example 3000 bytes with no
                    // prior update on a one-shot server go through doOneShot.
                    if (_updateCalled || inputLen > 3500 || !_connection.supportsOneShot()) {
                        sOpToLog = "CryptFinal";

                        int length = 0;

                        AlgorithmName algorithm = get_algName();

                        if (algorithm != null && algorithm.getName().equals("AES/GCM/NoPadding")) {
                            if (_opmode == Cipher.DECRYPT_MODE) {

                                // The GCM tag length is given in bits. For example 128 bits is 16
                                // bytes, so a 48-byte input becomes 32 data bytes plus a
                                // separately sent 16-byte tag.
                                int tagLength = ((GCMParameterSpec) _paramSpec).getTagLength()/8;     
                                if ( inputLen == 0) {
                                    length  = 0;
                                } else {
                                    if (!isFileEncryption) {
                                        authTagByte = new byte[tagLength];
                                        System.arraycopy(input, inputOffset + inputLen - tagLength, authTagByte, 0, tagLength);

                                        byte[] data = new byte[input.length - tagLength];
                                        System.arraycopy(input, inputOffset, data, 0, inputLen - tagLength);

                                        input = data;
                                        inputOffset = 0;
                                        inputLen = inputLen -tagLength; 
                                        this.setAuthTag(authTagByte);
                                    }
                                    // In file encryption the tag stays in the input and its length
                                    // is passed so the update below leaves it out.
                                    length = isFileEncryption ? tagLength : 0;
                                   
                                }

                            }
                        }

                        // The five-argument engineUpdate sends the data; with no local cipher it
                        // reaches remoteUpdate, whose timeout code -999 becomes a
                        // SocketTimeoutException here.
                        retVal = engineUpdate(input, inputOffset, inputLen - length,
                                                    output, outputOffset);
                        if (retVal == -999) {
                            throw new SocketTimeoutException(
                                "Socket time out error in remote update");
                        }

                        // Without a sent header there is no open request to finish, so the
                        // update's output is returned as it is.
                        if (!this._sentHeader) { // cryptoupdate process header
                        return retVal;
                        }

                        outputOffset += retVal;

                    // now add data to proper position
                        isValidOpMode(this.getSendBufferCount());

                        OutputStream os = null;

                        if (this.getSendBufferCount() < 200000) {
                            os = _connection.getOutputStream();
                        } else {
                            os = _connection.getRawOutputStream();
                        }
                        // Bytes still in the send buffer go out, after the optional crypto
                        // message, before the data element is closed and the answer is read.
                        if (this.getSendBufferCount() != 0) {

                            NAESessionInterface session =
                                (_key == null) ? _chainedOperations.getSession()
                                               : _key.getSession();

                            String msg = getCipherMessage();
                            if (msg != null) {
                                XMLRequest
                                    .writeCryptoMessage(os,
                                                        msg);
                            }

                            XMLRequest.writeSize(os, this.getSendBufferCount());
                            os.write(_sendBuffer, 0, this.getSendBufferCount());
                        }

                        XMLRequest.writeDataEnd(os);
                        this._needDataStart = true;
                        os.flush();

                        retVal += readData(output, outputOffset);
                    }
                    else {
                        sOpToLog = "Crypt";

                    try {
                        retVal =
                        doOneShot(input, inputOffset, inputLen,
                                  output, outputOffset);
                        } catch (Exception e) {
                            // An unknown server error with attempts left removes the connection
                            // and its pool and tries again; any other failure is rethrown.
                            if ((numberOfRetry > 0) && (e.getMessage() != null && 
                                    e instanceof FatalErrorFromServerException && 
                                    e.getMessage().contains("Unknown server error"))) {
                                try {
                                    NAESessionInterface session = (_key == null) ? 
                                            _chainedOperations.getSession() : _key.getSession();

                                    if (session != null) {
                                        NAESessionBase.closeConnAndRemoveConnPool(session,
                                                _connection, false, true);
                                    }
                                    continue;
                                } catch (Exception e1) {
                                    logger.error("remoteDoFinal",
                                        "failed while removing connection from pool ", e1);
                                    continue;
                                }
                            } else {
                                throw e;
                            }
                        }
                        logger.debug("remoteDoFinal", "doOne Shot return : " + retVal);

                        NAESessionInterface session =
                            (_key == null) ? _chainedOperations.getSession() :
                             _key.getSession();

                        logger.debug("remoteDoFinal", "After Session: ");
                    }
                    NAESessionInterface session =
                            (_key == null) ? _chainedOperations.getSession() :
                            _key.getSession();

                    if (logger.isInfoEnabled()) {
                        {
                            String debugTag = "remoteDoFinal";
                            String m = "[" + _connection.getLogString()
                                + "] [-] ["
                                + new Long(_connection.getConnectionID())
                                + "] [op=" + sOpToLog + "] ["
                                + getKeyDisplayName(_key) + "] Success";
                            logger.info(debugTag, m);
                        }
                    }
                    // On success the connection goes back to the pool as good. The header flag is
                    // kept only if the connection stays batched, and the state is reset for the
                    // next operation.
                    this._connection.setCipher(this);

                    if (this._chainedOperations != null) {
                        NAESessionBase.freeConnectionImpl(this._chainedOperations
                                .getSession(), _connection, false);
                    } else {
                        NAESessionBase.freeConnectionImpl(this._key
                                 .getSession(), _connection, false);
                    }
                    // The header state is only kept while the connection
                    // stays batched
                    if (!this._connection.getBatch() || !this._sendingBatched) {
                        this._sentHeader = false;
                    }
                    _connection = null;
                    resetConnectionState();
                    logger.debug("remoteDoFinal",
                                  "returning doOneshot remoteDoFinal");

                    logger.exit("remoteDoFinal: " + retVal);
                    return retVal;
                }
                catch (ConnectException e) {
                    // A closed connection is retried on the next attempt; otherwise the error ends
                    // the call.
                    if (_connection.isClosed()) {
                        continue;
                    }
                    resetConnectionState();
                    cleanBadConnection();
                    logger.error("remoteDoFinal", "Error {}", e);
                    NAEException.throwChainedException("Error", e);
                    // Will never get here
                    return -1;
                }
                catch (SocketTimeoutException e) {
                    resetConnectionState();
                    cleanBadConnection();
                    logger.error("remoteDoFinal", "Got time out error. {}", e);
                    // -998 marks that the last attempt timed out; the loop tries again, and after
                    // the loop it becomes the time-out error.
                    result = -998;
                }
                catch (ShortBufferException e) {
                    resetConnectionState();
                    cleanBadConnection();
                    logger.error("remoteDoFinal", "Read error: {}", e);
                    throw e;
                }
                catch (GeneralSecurityException e) {
                    resetConnectionState();
                    cleanBadConnection();
                    logger.error("remoteDoFinal", "Crypto error: {}", e);
                    // Security failures are rethrown as the JCE exception types that Cipher
                    // callers expect, keeping the original cause.
                    if (e instanceof IllegalBlockSizeException) {
                        IllegalBlockSizeException ibsException =
                            new IllegalBlockSizeException(e.getMessage());
                        if (e.getCause() != null) {
                            ibsException.initCause(e.getCause());
                        }
                        throw ibsException;
                    }
                    if (e instanceof NoSuchPaddingException || e instanceof BadPaddingException) {
                        BadPaddingException bpException =
                            new BadPaddingException(e.getMessage());
                        if (e.getCause() != null) {
                            bpException.initCause(e.getCause());
                        }
                        throw bpException;
                    }
                    throw new NAEException(e);
                }
                catch (IOException e) {
                    resetConnectionState();
                    cleanBadConnection();
                    logger.error("remoteDoFinal", "Read error: {}", e);
                    NAEException.throwChainedException("Read error", e);
                    // Will never get here
                    return -1;
                }
                catch (NAEException e) {
                    resetConnectionState();
                    cleanBadConnection();
                    logger.error("remoteDoFinal", "Error {}", e);
                    throw e;
                }
                catch (Exception e) {
                    resetConnectionState();
                    cleanBadConnection();
                    logger.error("remoteDoFinal", "Error {}", e);
                    NAEException.throwChainedException("Error", e);
                    // Will never get here
                    return -1;
                }

            }

            if (result == -998) {
                throw new NAEException("Crypto failed due to time out.");
            } else {
                return result;
            }
        }
    }

    void setFileEncryption(
            boolean isFileEncryption) {
        // Set for file encryption, where the GCM tag stays inside the data passed to update.
        this.isFileEncryption = isFileEncryption;
        
    }

    void initRemoteCipher() {
        // Prepares the remote request state. initCipher errors are only logged, so the column id,
        // hash, HashKey and session steps still run.
        if (logger.isDebugEnabled()) {
            logger.debug("remoteCipherInit", "remoteCipherInit");
        }
        try {
            initCipher(_opmode, _key, _paramSpec);
        } catch (InvalidKeyException e1) {
            logger.debug("remoteCipherInit", e1.getMessage());
        } catch (InvalidAlgorithmParameterException e1) {
            logger.debug("remoteCipherInit", e1.getMessage());
        }

        // initialize instance variables also like dbColumnId
        // and iv
        if (_paramSpec instanceof NAEIvAndDbColumnIdParameterSpec) {
            this._dbColumnId =
                ((NAEIvAndDbColumnIdParameterSpec) _paramSpec).getDbColumnId();
            if (_dbColumnId != null) {
                    logger.debug("remoteCipherInit",
                        "dbColumnId = " + _dbColumnId);
                this.dbColumnIdBytes =
                    DalberexProvider.toByteArray(_dbColumnId);
            }
        }
        // Same sum as in engineInit: mode, key name, effective version, algorithm, chained
        // operations and column id, without the IV.
        cacheHash = _opmode;
        if (_key != null) {
            cacheHash += _key.keyName.hashCode();
            if (_key.isVersioned()) {
                Integer version = null;
                if (_key.originalKeyVersion == -1) {
                    version = new Integer(_key.getKeyVersion());
                } else {
                    version = new Integer(_key.originalKeyVersion);
                }
                cacheHash += version.hashCode();
            }
        }
        if (_algName != null) {
            cacheHash += _algName.hashCode();
        }
        if (_chainedOperations != null) {
            cacheHash += _chainedOperations.hashCode();
        }
        if (_dbColumnId != null) {
            cacheHash += _dbColumnId.hashCode();
        }

        keyHash = new HashKey(_opmode, _key, _chainedOperations,
                              _dbColumnId, _algName, iv, false);
        resetConnectionState();

        NAESessionInterface session = null;
        if (_chainedOperations != null) {
            session = _chainedOperations.getSession();
        } else {
            session = _key.getSession();
        }
        try {
            if (session != null) {
                session.closeTimedoutConnections();
            } else if (_key != null) {
                session = DalberexProvider.getSession();
                _key.setSession(session);
            } else if (_chainedOperations != null) {
                session = DalberexProvider.getSession();
                _chainedOperations.session = session;
            }
        } catch (IOException e) {
            logger.error("remoteCipherInit",
                "Cannot get global session {}", e);
            throw new NAEException(e);

        } catch (XMLException e) {
            logger.error("remoteCipherInit",
                "Cannot get global session {}", e);
            throw new NAEException(e);
        }

    }

    boolean isVersioned() {
        // True only when the key reports a version above 0; lookup errors are logged and count as
        // unversioned.
        int version = -1;
        boolean vKey = false;
        try {
            version = _key.getKeyVersion();
            if (version > 0) {
                vKey = true;
            }
        } catch (Exception ex) {
            logger.error("isVersioned",
                " Error in getting KeyVersion: " + ex.getMessage());
        }
        return vKey;
    }

    private boolean isNumeric(String substring) {
        // "12" gives true, while "v2", "" and numbers too large for an int give false, because
        // parseInt throws for them.
        try {
            Integer.parseInt(substring);
            return true;
        } catch (java.lang.NumberFormatException nfe) {
            // not an integer values
            return false;
        }
    }

    protected int readData(byte[] output, int outputOffset)
            throws ShortBufferException, IOException,
            InvalidServerResponseException, GeneralSecurityException {
        // Fills output from outputOffset until it is full or the connection reports 0. If output
        // filled up, one more read into the send buffer must return 0 (the end of the answer); any
        // bytes there mean the output was too small.
        logger.entry("readData", "readData");
        int curOffset = outputOffset;
        int retVal, tmp = 1;
        retVal = 0;
        if (!encryptAll && !_disearch) {
            while (curOffset < output.length) {
                tmp = _connection.processDataInternal(output, curOffset,
                                                output.length - curOffset);
                retVal += tmp;
                curOffset += tmp;
                if (tmp == 0) {
                    break;
                }
            }

            if (tmp != 0) {
                if ((tmp = _connection.processDataInternal(_sendBuffer, 0,
                                                      SEND_BUFFER_SIZE)) != 0) {
                    cleanBadConnection();
                    {
                        String debugTag = "readData";
                        String m = "processDataInternal returned a " + tmp +
                                   " throwing a ShortBufferException";
                        logger.error(debugTag, m);
                    }
                    throw new ShortBufferException("Buffer unexpectedly short");
                }
            }
        } else {
            // DI and encryptAll answers use the encrypt-all reader, and an extra end read is
            // needed only when output was not filled and the last read was non-zero.
            while (curOffset < output.length) {
                tmp
                        = _connection.processEncryptAllData(
                                output, curOffset, output.length - curOffset);
                retVal += tmp;
                curOffset += tmp;
                if (tmp == 0) {
                    break;
                }
            }

            // need to process one of the non-empty chunks left over to hit end
            // marker
            if (output.length != curOffset
                    && tmp != 0
                    && (tmp =
                        _connection.processEncryptAllData(_sendBuffer, 0,
                                SEND_BUFFER_SIZE)) != 0) {
                cleanBadConnection();
                {
                    String debugTag = "readData";
                    String m = "processDataInternal returned a " + tmp +
                               " throwing a ShortBufferException";
                    logger.error(debugTag, m);
                }

                throw new ShortBufferException("Buffer unexpectedly short");
            }
        }

        {
            logger.exit("readData", "readData" + retVal);
            return retVal;
        }

    }

    private int readBulkData(byte[][] output, Map<Integer, String> errorsMap)
            throws ShortBufferException, IOException,
            InvalidServerResponseException, GeneralSecurityException {
        logger.entry("readData");
        // The connection fills the preallocated arrays and records per-record errors in the map.
        int result = _connection.processDataBulkInternal(output, errorsMap);
        {
            logger.exit("readData: " + result);
            return result;
        }
    }

    private int readBulkData(byte[][] output) throws ShortBufferException,
            IOException, InvalidServerResponseException,
            GeneralSecurityException {
        logger.entry("readData");
        // The connection fills the preallocated arrays directly.
        int result = _connection.processDataBulkInternal(output);
        {
            logger.exit("readData: " + result);
            return result;
        }
    }

    /**
     * Called by doOneShot with the input length and by remoteDoFinal with the buffered byte count
     * before data is written.
     */
    abstract boolean isValidOpMode(int opmode);

    /**
     * Sets the padding mechanism of this cipher; currently not implemented
     * 
     * @param padding
     *            padding mechanism
     */
    @Override
    protected void engineSetPadding(String padding)
        throws NoSuchPaddingException {
        // Padding comes from the transformation name, so setting it separately is refused.
        throw new NoSuchPaddingException(
                "This algorithm does not support paddings");
    }

    /**
     * Set by getOperations and getDIOperations when an encryptAll operation goes into a header.
     */
    boolean encryptAllHeader = false;

    /*
     * Sends the crypto request header if it was not sent yet, otherwise the
     * data start element when needed
     */
    private void
    sendHeaderIfNeeded2(boolean oneShot)
            throws SocketTimeoutException, IOException, XMLException,
            GeneralSecurityException {
        // Writes the request header when none is open, or in DI mode every time: operations, batch
        // start when batching, the data start, the IV, and the DI MAC and instance id. It then
        // reads the header response. Otherwise it writes a data start with the IV only when one is
        // pending.
        logger.entry("sendHeaderIfNeeded");
        OutputStream os = _connection.getOutputStream();

        {
            String debugTag = "sendHeaderIfNeeded";
            String m = "sendHeaderIfNeeded() encryptAll: " + encryptAll +
                       " encryptAllHeader: " + encryptAllHeader + " sentHeader: "
                     + _sentHeader + "_needDataStart: " + _needDataStart +
                       " _sendingBatched " + _sendingBatched;
            logger.debug(debugTag, m);
        }
        if (_disearch || !_sentHeader) {
            NAESessionInterface session = null;
            if (_chainedOperations != null) {
                session = _chainedOperations.getSession();
            } else {
                session = _key.getSession();
            }

            // The header answer is read after the flush and matched by request id; the header
            // counts as sent even if this read throws.
            HeaderResponseProcessor processor = new HeaderResponseProcessor();
            long requestID = _connection.nextRequestID();
            if (_disearch && _opName == encryptOp) {
                XMLRequest.writeCryptoRequestHeader(
                        _connection,
                        requestID,
                        getDIOperations(),
                        _connection.getVersionString(),
                        _connection.getVersionPerRequest());
            } else {
            XMLRequest.writeCryptoRequestHeader(
                    _connection,
                    requestID,
                    getOperations(),
                    _connection.getVersionString(),
                    _connection.getVersionPerRequest());
            }
                // Batching starts only for non-chained ciphers on connections that support it, and
                // the connection keeps the IV of the batch.
                if (_connection.supportsBatch()
                    && this._chainedOperations == null) {
                    XMLRequest.writeBatchStart(os);
                    _connection.setBatch(true);
                    _sendingBatched = true;
                    this._connection.setIV(iv);
                }

            if (oneShot) {
                XMLRequest.writeDataSingleStart(os);
            } else {
                XMLRequest.writeDataStart(os);
            }

                    onConnectionSet(getConnection());

            // When batching, the IV goes right after the data start, in hex form computed once.
            if (_sendingBatched) {
                    if (iv != null && iv.length != 0) {
                        if (hexIv == null) {
                            hexIv = DalberexProvider.toByteArray(DalberexProvider.byteArray2Hex(iv));
                        }
                        XMLRequest.writeIV(_connection, hexIv);
                    }

            }
            // DI encryption headers carry the MAC bytes and instance id given to engineInitDI.
            if (_disearch  && _opName == encryptOp) {
                XMLRequest.writeBatchMAC(_connection, bArray);
                XMLRequest.writeBatchInsId(_connection, instanceId);
            }
            os.flush();

            {
                String debugTag = "sendHeaderIfNeeded";
                String m = "sendHeaderIfNeeded set sentHeder to true";
                logger.debug(debugTag, m);

            }
            _sentHeader = true;
            _needDataStart = false;
            processor.processResponse(_connection, Long.toString(requestID));
            {
                String debugTag = "sendHeaderIfNeeded";
                String m = "[" + _connection.getLogString()
                    + "] [-] ["
                    + new Long(requestID)
                    + "] [op=CryptoOp] [" + getKeyDisplayName(_key)
                    + "] Success";
                logger.info(debugTag, m);
            }
        }

        else if (this._needDataStart) {
            // A new record on an open request gets its own data start and IV, and the hook may
            // prepare the connection for this cipher.
            if (oneShot) {
                XMLRequest.writeDataSingleStart(os);
            } else {
                XMLRequest.writeDataStart(os);
            }
        if (iv != null && iv.length != 0) {
            if (hexIv == null) {
                hexIv = DalberexProvider.toByteArray(DalberexProvider.byteArray2Hex(iv));
            }
             XMLRequest.writeIV(_connection, hexIv);
        }
        {
        // possibly setup the connection for another cipher
            onConnectionSet(getConnection());
        }
            this._needDataStart = false;
        }
        logger.exit("sendHeaderIfNeeded");
    }

    void onConnectionSet(Connection connection) {
        // do nothing
    }

    Operations getDIOperations() {
        // Builds the DI operation list: one operation with the key name, version, encryptAll flag,
        // algorithm, IV and column id bytes and a trailing true flag. Chained operations supply
        // their own list.
        logger.entry("getDIOperations");
        if (_chainedOperations != null) {
            return _chainedOperations.getOperations();
        }
        Operations ops = new Operations();
        Operation op = new Operation(
                _opName,
                _key.getKeyName(),
                _key.getV(),
                encryptAll,
                _algName,
                iv,
                dbColumnIdBytes,
                false,
                true);

        if (encryptAll) {
            encryptAllHeader = true;
        }
       ops.add2(op);
       ops.finishAdd2();
       logger.exit("getDIOperations: " + ops);
       return ops;
    }

    protected void cleanBadConnection() {
        // Closes the connection and returns it to its pool flagged as bad. Errors are only logged,
        // and the field is cleared in every case so the next request takes a fresh connection.
        logger.entry("cleanBadConnection");
        try {
            if (_connection == null) {
                return;
            }
            _connection.close();
            if (this._chainedOperations != null) {
                NAESessionBase
                    .freeConnectionImpl(
                            this._chainedOperations
                                .getSession(),
                            _connection,
                            true);
            } else {
                NAESessionBase
                    .freeConnectionImpl(
                            this._key.getSession(),
                            _connection,
                            true);
            }
        } catch (Exception e) {
            logger.catching("cleanBadConnection", e);
        } finally {
        _connection = null;
        logger.exit("cleanBadConnection");
        }
    }

    protected Operations getOperations() {
        // Builds the normal operation list: one operation with the key name, version, encryptAll
        // flag, algorithm and column id bytes and no IV, since the IV goes in separate elements.
        // Chained operations supply their own list.
        logger.entry("getOperations");
        if (_chainedOperations != null) {
            return _chainedOperations.getOperations();
        }
        Operations ops = new Operations();
        Operation op = new Operation(
                _opName,
                _key.getKeyName(),
                _key.getV(),
                encryptAll,
                _algName,
                null,
                dbColumnIdBytes,
                false);

        logger.debug("getOperations",
                "getOperations() " + encryptAll);

        if (encryptAll) {
            encryptAllHeader = true;
        }
        ops.add2(op);
        ops.finishAdd2();
        logger.exit("getOperations: " + ops);
        return ops;
    }

    /**
     * Size of one streamed data record and of _sendBuffer.
     */
    static final int SEND_BUFFER_SIZE = 4096;

    /**
     * Holds input until a full record can be sent; readData also uses it as scratch space for the
     * end-of-answer read.
     */
    protected final byte[] _sendBuffer = new byte[SEND_BUFFER_SIZE];

    /**
     * Bytes waiting in _sendBuffer, from 0 to SEND_BUFFER_SIZE; cleared by resetConnectionState.
     */
    private int sendBufferCount = 0;

    /**
     * Bytes sent in full records during the current operation; remoteUpdate compares it with
     * processedBytes to limit unread answers.
     */
    private long sentBytes = 0;

    /**
     * Output bytes read back during the current operation.
     */
    private long processedBytes;

    private HashKey keyHash;

    /**
     * IV sent in IV elements; it is set through set_iv or setIv, and doOneShot clears it for short
     * FPE inputs.
     */
    byte[] iv = null;
    
    /**
     * Hex form of iv, computed on first use while null.
     */
    byte[] hexIv = null;

    /**
     * Stored from init; getSecureRandom creates its own generator for keying the local cipher.
     */
    private SecureRandom random;

    final long getProcessedBytes() {
        return processedBytes;
    }

    final byte[] getIv() {
        return iv;
    }

    final void setIv(byte[] _iv) {

        iv = _iv;
    }
    final void setHexIv(byte[] _hexiv) {

        hexIv = _hexiv;
    }

    final int getKeySize2() {
        return _key.getKeySize();
    }

    long getTotalBytes(int inputLen) {
        // Total data of the operation so far: for example 8192 bytes sent, 100 buffered and 50 new
        // give 8342.
        return sentBytes + this.getSendBufferCount() + inputLen;
    }

    /**
     * Provides a more user-friendly display of the key's name.
     * 
     * @param key
     *            the NAEKey whose name is to be displayed
     * 
     * @return the key's name
     */
    static String getKeyDisplayName(NAEKey key) {
        // Readable key name for logs, "<null key>" when there is no key.
        return (key == null) ? "<null key>" : key.getName();
    }

    /**
     * Writes version header bytes to ciphertext.
     * 
     * @param version
     *            key version to be added to the ciphertext
     * @param ciphertext
     *            cipher text value
     * @param offset
     *            offset of the ciphertext
     * @param len
     *            length of the ciphertext
     * @return the new length of the ciphertext
     */
    int writeVersionHeader(int version, byte[] ciphertext, int offset, int len) {
        // Versions below 1 add nothing. Otherwise the header is placed before the len bytes at
        // offset and the new length returned, for example version 2 with 32 bytes gives 35, so the
        // buffer needs 3 bytes of room after the data.
        if (version < 1) {
            return len;
        }

        byte[] result = DalberexUtils.writeVersionHeader(version, len);

        System.arraycopy(ciphertext, offset, result, 3, len);

        System.arraycopy(result, 0, ciphertext, offset, 3 + len);
        return ( 3 + len);
    }

    /**
     * Read version header infromation from ciphertext.
     * 
     * @param ciphertext
     *            cipher text value
     * @return the version read, or -1 if there is no header
     */
    int readVersionHeader(byte[] ciphertext, int offset, int len, byte[] output) {
        // A first byte other than 0x10 means no header and gives -1 with nothing copied. Otherwise
        // the next two bytes give the version and the len - 3 following bytes go to output, for
        // example 35 bytes give 32.
        if (ciphertext[offset] != 0x10) {
            return -1;
        }

        byte[] data = new byte[2];
        data[0] = ciphertext[offset + 1];
        data[1] = ciphertext[offset + 2];

        int result = DalberexUtils.readVersionHeader(data);

        System.arraycopy(ciphertext, offset + 3, output, 0, len - 3);

        return result;
    }

    /*
     * Gets the secure random number generator
     */
    SecureRandom getSecureRandom() throws NoSuchAlgorithmException,
            NoSuchProviderException {
        // SHA1PRNG comes from the SUN provider when the configured provider is SunJCE, and
        // otherwise from the configured provider. If that fails, a fallback provider is chosen
        // from the java.vm.info and java.vm.vendor properties.
        SecureRandom rng = null;
        try {
            if (Config.s_JCEProvider.equals("SunJCE")) {
                rng = SecureRandom.getInstance("SHA1PRNG", "SUN");
            } else {
                rng = SecureRandom.getInstance("SHA1PRNG",
                                                           Config.s_JCEProvider);
            }
        } catch (GeneralSecurityException exc) {
            String ksProvider;
            if ((System.getProperty("java.vm.info") != null
                    && System.getProperty("java.vm.info").indexOf("IBM") >= 0)
                    || (System.getProperty("java.vm.vendor") != null
                    && System.getProperty("java.vm.vendor").indexOf("IBM") >= 0)) {
                ksProvider = "IBMJCE";
            } else {
                ksProvider = "SUN";
            }
            rng = SecureRandom.getInstance("SHA1PRNG",
                    ksProvider);
        }
        return rng;
    }

    /**
     * Set explicitly by callers; while false, isKeyInfoError takes its answer from the
     * non-exportable policy setting.
     */
    private boolean keyInfoError = false;

    protected static final int INSUFFICIENT_PERMISSION = 1401;

    void initPolicyEnforcer(Key key) {
        // Loads the policy enforcer for cached NAE keys. Only FPE algorithms go further, and then
        // only without a column id, to fill in policy data from the cached entry.
        logger.entry("policyEnforcerInit");
        if (!(key instanceof NAEKey)) {
            logger.debug("policyEnforcerInit", "Some other type of key - skipping policy");
            return;
        }
        if (!((NAEKey) key).isCachingEnabled()) {
            logger.debug("policyEnforcerInit", "CACHING ........... disabled");
            return;
        }
        // The enforcer is taken from the key's session, which must be an NAESession.
        policyEnforcer = ((NAESession) ((NAEKey) key).getSession()).getPolicyEnforcer();
        if (((NAEKey) key).isCachingEnabled()
                && (_algName == null || !_algName.getName().startsWith(FPE_ALGORITHM))) {
            return;
        }
        NAEKey naeKey = (NAEKey) key;
        ImmutableNAEKey cachedKey = naeKey.getSession().getKeyUnchecked(naeKey.getName());
        if (_dbColumnId == null) {
            logger.debug(" policyEnforcerInit", "CACHING ........... disabled");
            doEnforcePolicy(cachedKey);
        }
    }

    protected void doEnforcePolicy(ImmutableNAEKey key) {
        // Does nothing when caching is off globally or the key has no policy. A policy owner is
        // not limited. For other callers the key's policies are loaded into the enforcer when none
        // are stored yet for either operation.
        logger.entry("doEnforcePolicy :: " + key);
        if (!DalberexUtils.isCachingEnabled()) {
            logger.debug("doEnforcePolicy", "CACHING ........... disabled");
            return;
        }
        if (policyEnforcer.isPolicyExist(key.getPolicies())) {
            if (key.isPolicyOwner()) {
                return;
            }
            String name = key.getKeyName();
            if (!policyEnforcer.hasInfo(name, "PolicyEncrypt")
                    && !policyEnforcer.hasInfo(name, "PolicyDecrypt")) {
                logger.debug("doEnforcePolicy", "No policy data exists so far setting it");
                policyEnforcer.setData(name, key.getPolicies());
            } else if (!policyEnforcer.hasInfo(name, "PolicyDecrypt")
                    && !policyEnforcer.hasInfo(name, "PolicyEncrypt")) {
                logger.debug("doEnforcePolicy", "No decrypt policy data exists so far setting it");
                policyEnforcer.setData(name, key.getPolicies());
            }
        }
        logger.exit("doEnforcePolicy");
    }

    void setPolicyEnforcer(NAEPolicyEnforcer policyEnforcer) {
        this.policyEnforcer = policyEnforcer;
    }

    public byte[] get_encryptAllBuf() {
        return encryptAllBuf;
    }

    public void set_encryptAllBuf(byte[] _encryptAllBuf) {
        this.encryptAllBuf = _encryptAllBuf;
    }

    /**
     * True when set explicitly, otherwise true unless the non-exportable policy is "yes". The
     * non-exportable checks in this class need false here before they send work to the server.
     */
    public boolean isKeyInfoError() {
        if (keyInfoError) {
            return keyInfoError;
        }
        return checkNonExportablePolicy();
    }

    protected boolean checkNonExportablePolicy() {
        // Returns false only when the configured non-exportable policy is "yes", in any case; a
        // missing or other value returns true.
        logger.entry("checkNonExportablePolicy");
        String policy = Config.Key_non_exportable_policy;
        logger.debug("checkNonExportablePolicy", "policy::::: " + policy);
        if (policy != null && policy.equalsIgnoreCase("yes")) {
            return false;
        }
        logger.exit("checkNonExportablePolicy");
        return true;
    }

    public void setKeyInfoError(boolean keyInfoError) {
        this.keyInfoError = keyInfoError;
    }

    /**
     * True once the local cipher has been created for the current init; the init methods clear it
     * so the next update or final rebuilds it.
     */
    private boolean bUpdateInit = false;

    /**
     * Buffer that, when filled, replaces the normal output of an encryptAll final; the final
     * copies from it and clears it.
     */
    private byte[] encryptAllBuf;

    /**
     * Time the local cipher was last created, in milliseconds; isLocalCipherExpired measures age
     * from it.
     */
    private long localCipherUpdateTime;

    /**
     * True once the decrypt cipher has been keyed during updates; a final after updates clears it.
     */
    protected boolean updateLocalInit = false;

    /**
     * True once the remote state has been prepared for a cached-key decryption that goes to the
     * server.
     */
    protected boolean remoteUpdateInit = false;

    /**
     * True once the version header has been written to output for the current encryption.
     */
    private boolean headerWritten = false;

    /**
     * True once the version header has been stripped from the current decryption's input.
     */
    private boolean headerRead = false;

    /**
     * True when the current decryption's ciphertext starts with a version header.
     */
    private boolean versionedKey = false;

    /**
     * True when init received a key matching the one already held; then doHandleLocalEncryptAll
     * does not pad NoPadding input.
     */
    private boolean sameKey = false;

    private boolean localCipherFlag;

    private NAEPolicyEnforcer policyEnforcer;

    private static byte[] emptyBytes = new byte[0];

    /**
     * True while the server has an open request header for this cipher's connection.
     */
    protected boolean _sentHeader = false;

    /**
     * True when the next data must open a new data element.
     */
    protected boolean _needDataStart = false;

    /**
     * True while this cipher's requests go inside a batch on the connection.
     */
    protected boolean _sendingBatched = false;

    /**
     * Compared by reference with encryptOp, decryptOp and wrapOp, so it must hold one of those
     * shared instances.
     */
    protected OperationName _opName;

    /**
     * True when encrypting with every active version; set only for versioned keys in encrypt mode.
     */
    boolean encryptAll = false;

    /**
     * True once update data has gone into the current operation; a final clears it.
     */
    protected boolean _updateCalled = false;

    /**
     * Instance id written with DI encrypt headers.
     */
    String instanceId = null;

    /**
     * MAC bytes written with DI encrypt headers.
     */
    byte[] bArray = null;

    private String tweakData = null;

    private String tweakAlgorithm = null;

    /**
     * GCM tag cut from decryption input so it can be sent on its own.
     */
    protected byte[] authTagByte;

    /**
     * When true, the GCM tag stays in the data and only its length is left out of the update.
     */
    protected boolean isFileEncryption;

    void setAuthTag(byte[] authTagByte) {
        this.authTagByte = authTagByte;
    }

    protected static final int MAX_BUFFERED_OUTPUT_SIZE = 200000;

    /** Number of bytes for the version header */
    protected static final int VERSIONED_HEADER_SIZE = 3;

    /**
     * Marks that the remote state has been prepared, so initializeCipher and setRemoteModeForFPE
     * do it once.
     */
    private boolean remoteCipherInit = false;

    boolean isRemoteCipherInit() {
        return remoteCipherInit;
    }

    void setRemoteCipherInit(boolean remoteCipherInit) {
        this.remoteCipherInit = remoteCipherInit;
    }

    boolean isSameKey() {
        return sameKey;
    }

    void setSameKey(boolean sameKey) {
        this.sameKey = sameKey;
    }

    /**
     * @return the bUpdateInit
     */
    boolean isUpdateInit() {
        return bUpdateInit;
    }

    /**
     * @param updateInit
     *            the bUpdateInit to set
     */
    void setUpdateInit(boolean updateInit) {
        bUpdateInit = updateInit;
    }

    /**
     * @return the versionedKey
     */
    boolean isVersionedKey() {
        return versionedKey;
    }

    /**
     * @param versionedKey
     *            the versionedKey to set
     */
    void setVersionedKey(boolean versionedKey) {
        this.versionedKey = versionedKey;
    }

    /**
     * @return the headerRead
     */
    boolean isHeaderRead() {
        return headerRead;
    }

    /**
     * @param headerRead
     *            the headerRead to set
     */
    void setHeaderRead(boolean headerRead) {
        this.headerRead = headerRead;
    }

    /**
     * @return the decryptOp
     */
    static OperationName getDecryptOp() {
        return decryptOp;
    }

    /**
     * @return the encryptOp
     */
    static OperationName getEncryptOp() {
        return encryptOp;
    }

    /**
     * @return the emptyBytes
     */
    static byte[] getNormalArray() {
        return emptyBytes;
    }

    /**
     * @return the headerWritten
     */
    boolean isHeaderWritten() {
        return headerWritten;
    }

    /**
     * @param headerWritten
     *            the headerWritten to set
     */
    void setHeaderWritten(boolean headerWritten) {
        this.headerWritten = headerWritten;
    }

    /**
     * @return the sendBufferCount
     */
    int getSendBufferCount() {
        return sendBufferCount;
    }

    /**
     * @param sendBufferCount
     *            the sendBufferCount to set
     */
    void setSendBufferCount(int sendBufferCount) {
        this.sendBufferCount = sendBufferCount;
    }

    /**
     * @return the sentBytes
     */
    long getSentBytes() {
        return sentBytes;
    }

    public boolean isdiSearch() {
        return _disearch;
    }

    Connection getConnection() {
        return _connection;
    }
    
    public boolean is_needDataStart() {
        return _needDataStart;
    }

    public void set_needDataStart(boolean _needDataStart) {
        this._needDataStart = _needDataStart;
    }

    public boolean is_sentHeader() {
        return _sentHeader;
    }

    public void set_sentHeader(boolean _sentHeader) {
        this._sentHeader = _sentHeader;
    }

    public boolean is_sendingBatched() {
        return _sendingBatched;
    }

    public void set_sendingBatched(boolean _sendingBatched) {
        this._sendingBatched = _sendingBatched;
    }

    /**
     * Spec in force for the current operation. The init methods set it, and the default-IV logic,
     * bulk operations and FPE short inputs may replace or clear it.
     */
    protected AlgorithmParameterSpec _paramSpec;
    
    protected AlgorithmParameterSpec fpeSpec; 
      
    /**
     * FIPS utility used in place of localCipher for updates and finals when FIPS mode is on.
     */
    protected FipsUtility fu = null;
    
    protected NAESession session = null;
    
    private AlgorithmParameters algParams;
    
    /* Connection associated with the object */
    protected Connection _connection;

    /**
     * Factory for the bulk helper; it runs during field initialization, before a subclass's own
     * fields are set, and here returns none.
     */
    BulkOperation createBulkOperation() {
        return null;
    }

    /**
     * Bulk helper shared by the bulk entry points below; those entry points need a subclass to
     * supply one.
     */
    protected final BulkOperation bulkOperation = createBulkOperation();
    
    public byte[][] doFinalBulk(byte[][] data, AlgorithmParameterSpec[] specs, 
        Map<Integer, String> errors) {

            // Bulk records with per-record specs go through the bulk helper; per-record errors
            // land in the map.
            return bulkOperation.doFinalBulk(data, specs, errors);           
    }
    
    
    public void init(int opmode, Key key, AlgorithmParameterSpec params) 
                throws InvalidKeyException, NAEException, 
                InvalidAlgorithmParameterException {
        // Bulk init: the mode must be encrypt or decrypt and the key non-null. Decryption copies
        // values from the given spec into the bulk helper before the normal engineInit runs.
        checkOpmode(opmode);
        checkNotNull(key,"Not a valid key");
        bulkOperation.setBulkOperation(true);
        if(opmode == Cipher.DECRYPT_MODE) {
            bulkOperation.setParametersWithValuesProvidedInSpec(params);
        }
            engineInit(opmode, key, params, new SecureRandom());           
    }
    
    private <T> void checkNotNull(T item,String message) {
        if(item ==null) {
            throw new NAEException(message);
        }
    }

    private void checkOpmode(int opmode) {
        // Accepts only values from ENCRYPT_MODE (1) to DECRYPT_MODE (2); wrap and unwrap modes
        // fail.
        if(opmode > Cipher.DECRYPT_MODE || opmode < Cipher.ENCRYPT_MODE) {
            throw new NAEException("Invalid operation mode");
        }
    }

   boolean isBulkOperation() {
        // False when no bulk helper exists.
        return bulkOperation != null ? bulkOperation.isBulkOperation() : false;        
    }
    
    AlgorithmParameterSpec getDefaultSpec(){
        return bulkOperation.getDefaultSpec();
    }

    /**
     * @param localCipherLastUpdateTime
     *            the time the local cipher was last created
     */
    void setLocalCipherUpdateTime(long localCipherLastUpdateTime) {
        this.localCipherUpdateTime = localCipherLastUpdateTime;
    }

    /**
     * @return whether the local cipher has expired
     */
    boolean isLocalCipherExpired() {
        // Expiry limit: a local cipher timeout of 0 means expired every time. With a negative
        // local timeout only the cache and refresh settings (in seconds) count; otherwise the
        // smallest configured limit applies. For example local 60000 ms and cache 30 s with no
        // refresh give 30000 ms.
        long localCipherExpiry = Config.s_local_cipher_expiry_timeout;
        long updateTime = System.currentTimeMillis() - localCipherUpdateTime;
        long symmetricCacheExpiry = Config.s_keyCacheExpiry * 1000L;
        long refreshCacheTimeout =  Config.refreshCache_interval * 1000L;
        boolean isCacheEligibleforRefresh = (refreshCacheTimeout) > 0;

        // Local cipher expiry set as zero means it is always expired
        if (localCipherExpiry == 0) {
            return true;
        } else if (localCipherExpiry < 0 &&  symmetricCacheExpiry == 0 
            && !isCacheEligibleforRefresh) {
            return false;
        } else if (localCipherExpiry < 0 &&  symmetricCacheExpiry == 0 
            && isCacheEligibleforRefresh) {
            return updateTime > refreshCacheTimeout;
        } else if (localCipherExpiry < 0 &&  symmetricCacheExpiry > 0  
            && !isCacheEligibleforRefresh) {
             return updateTime > symmetricCacheExpiry;
        } else if (localCipherExpiry < 0 &&  symmetricCacheExpiry > 0  
            && isCacheEligibleforRefresh) {
             return updateTime > Math.min(symmetricCacheExpiry, 
                 refreshCacheTimeout);
        } else if (localCipherExpiry > 0 &&  symmetricCacheExpiry == 0  
               && isCacheEligibleforRefresh) {
             return updateTime > Math.min(localCipherExpiry, refreshCacheTimeout);

        // setting least value of either setting

        } else if (localCipherExpiry > 0 &&  symmetricCacheExpiry > 0 
                 && !isCacheEligibleforRefresh) {
            return updateTime > Math.min(localCipherExpiry, symmetricCacheExpiry);
        } else if (localCipherExpiry > 0 &&  symmetricCacheExpiry > 0 
                && isCacheEligibleforRefresh) {
            return updateTime 
            > Math.min(localCipherExpiry, 
                Math.min(symmetricCacheExpiry, refreshCacheTimeout));
        } else {
            return updateTime > localCipherExpiry;
        }
    }
    
    protected ImmutableNAEKey getCachedKey() {
            return cachedKey;
    }

    protected void setCachedKey(ImmutableNAEKey cachedKey) {
            this.cachedKey = cachedKey;
    }
    
    void checkKeyState(ImmutableNAEKey key) {
            // Checks against the cipher's current mode.
            checkKeyState(key, _opmode);
    }

    /**
     * Restricted versions may decrypt but not encrypt, and Retired ones may do neither.
     */
    void checkKeyState(ImmutableNAEKey key, int opmode) {
            // Only versioned entries are checked: Restricted blocks encryption and Retired blocks
            // every operation.
            if (key != null && key.isVersioned()) {
                final String keyState = key.getKeyState();
                if (keyState.equalsIgnoreCase("Restricted") 
                                && opmode == Cipher.ENCRYPT_MODE) {
                    throw new NAEException(
                                    "Cannot Encrypt with Restricted Version");
                } else if (keyState.equalsIgnoreCase("Retired")) {
                    throw new NAEException(
                                    "Cannot peform operation with Retired Version");
                }
            }
    }
    
    private void setKey(Key key) {
        // Stores the key's newInstance() result, with bitFlag set, rather than the caller's
        // object.
        this._key = ((NAEKey) key).newInstance();
        this._key.bitFlag = true;
    }
    
    /**
     * Checks whether a feature (operation, algorithm...) is supported by the 
     * currently connected NAE server.
     * 
     * @return true if the required feature is supported, otherwise false
     * @throws XMLException
     * @throws GeneralSecurityException
     * @throws IOException
     */
    public boolean isFeatureSupported() 
                        throws IOException, XMLException, GeneralSecurityException {
        // Takes a connection when none is held, then asks whether the server's version string
        // supports bulk encryption.
        if(_connection == null) {
            obtainConnection();
        }
        return NAEXmlFeatureUtility.isFeatureSupported(
                                NAEXmlFeaturesCollection.BULKENCRYPTION,
                                _connection.getVersionString());        
    }
    public boolean performFormatPreserve() 
            throws IOException, XMLException, GeneralSecurityException {
        // Takes a connection when none is held. It returns false when the bulk default spec is an
        // FPE format spec with a format other than NONE, and true otherwise.
        if(_connection == null) {
            obtainConnection();
        }
        AlgorithmParameterSpec algorithmParameterSpec = getDefaultSpec();
        if (algorithmParameterSpec instanceof FPEParameterAndFormatSpec &&
         (((FPEParameterAndFormatSpec)algorithmParameterSpec).getFpeFormat() != FPEFormat.NONE)) {
            return  false;
        }
        return true;
    }
}
