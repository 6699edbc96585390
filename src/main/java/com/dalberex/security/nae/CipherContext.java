/*
 * Holds the mutable state of one cipher operation: the key and its immutable copy, algorithm and
 * mode, IV and parameter specs, connection, session, send buffer, and many flags that track
 * header, init and batching progress. Other classes, such as the doFinal listener, read and update
 * it through plain getters and setters, and most methods only store or return a field. getSession
 * and getCipherMessage fall back to the key's session when nothing was set here. hashCode adds up
 * the mode, key name and version, algorithm, chained operations, column id, IV and search flag
 * into one int. Nothing here is synchronized.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.cache.ImmutableNAEKey;
import com.dalberex.internal.cache.KeyEncryptor;
import com.dalberex.internal.enums.CipherState;
import com.dalberex.internal.fips.FipsUtility;
import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.session.Connection;

import java.security.AlgorithmParameters;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;

public class CipherContext {

	/**
	 * Returns an instance of the key protector.
	 * 
	 * @return KeyEncryptor
	 */
	public KeyEncryptor getKeyProtector() {
		// Fetches the KeyEncryptor from its static getInstance factory on every call; the private
		// keyEncryptor field plays no part here.
		return KeyEncryptor.getInstance();
	}

	/**
	 * Returns the associated {@link ImmutableNAEKey}.
	 * 
	 * @return
	 */
	public ImmutableNAEKey getImmutableNaeKey() {
		return immutableNaeKey;
	}

	/**
	 * Sets the {@link ImmutableNAEKey} for current operations.
	 * 
	 * @param immutableNaeKey
	 */
	public void setImmutableNaeKey(ImmutableNAEKey immutableNaeKey) {
		// The doFinal listener passes both this key and get_key() to DalberexUtils.isVersioned to
		// decide whether a version header must be stripped before decryption.
		this.immutableNaeKey = immutableNaeKey;
	}

	/**
	 * Returns the version of decryption.
	 * 
	 * @return
	 */
	public int getDecrptVersion() {
		return decrptVersion;
	}

	/**
	 * Accepts any int, including -1, which is the initial value and marks the version as unset.
	 */
	public void setDecrptVersion(int decrptVersion) {
		this.decrptVersion = decrptVersion;
	}

	/**
	 * Returns the length of the tag.
	 * 
	 * @return
	 */
	public int getTagLength() {
		return tagLength;
	}

	/**
	 * Sets the length of the tag.
	 * 
	 * @param tagLength
	 */
	public void setTagLength(int tagLength) {
		this.tagLength = tagLength;
	}

	/**
	 * it carries the tag length
	 */
	private int tagLength;

	/**
	 * The decryption version, -1 when not set.
	 */
	protected int decrptVersion = -1;

	protected boolean _sentHeader = false;

	protected boolean _needDataStart = false;

	protected boolean _sendingBatched = false;

	protected OperationName _opName;

	/**
	 * When true, the doFinal listener treats the final step as encrypt-all: for encryption with
	 * the local cache on, it may finish locally in one call. Otherwise, unless a Bouncy Castle
	 * cipher object is set, it goes to the server even if a local Cipher exists.
	 */
	boolean encryptAll = false;

	protected boolean _updateCalled = false;

	protected AlgorithmName _algName;

	protected Connection _connection;
	/**
	 * The number of buffered bytes to send to the server
	 */
	private int sendBufferCount = 0;
	/**
	 * The number of bytes sent to the server.
	 */
	private long sentBytes = 0;
	/**
	 * The number of bytes read from the server, post decryption
	 */
	private long readBytes;

	private HashKey hashKey;

	/**
	 * Null means there is no local JCE cipher; if no Bouncy Castle cipher object is set either,
	 * the doFinal listener sends the final step to the server.
	 */
	protected Cipher localCipher = null;

	protected boolean localInit = false;

	protected boolean updateLocalInit = false;

	private boolean headerWritten = false;

	/**
	 * The doFinal listener sets this after stripping a versioned header and clears it once the
	 * final step is done, so it stays true only between those two steps.
	 */
	private boolean headerRead = false;

	private boolean versionedKey = false;

	private byte[] authByteBuf = null;

	private boolean sameKey = false;

	protected NAESession session = null;

	protected FipsUtility fu = null;

	private boolean bUpdateInit = false;

	/**
	 * These static instances are shared by every context; the doFinal listener compares
	 * get_opName() against encryptOperation to decide whether the encrypt-all path applies.
	 */
	static final OperationName encryptOperation = new OperationName("ENCRYPT");

	static final OperationName decryptOperation = new OperationName("DECRYPT");

	static final OperationName wrapOperation = new OperationName("WRAP");

	private static final DalberexLogger logger = new DalberexLogger("dalberex.security.nae.CipherContext");

	private String cipherMessage = null;

	protected boolean _disearch = false;

	private boolean userSuppliedIv = false;
	byte[] macHash = null;
	String insId = null;

	private NAEPolicyEnforcer policyEnforcer;

	private boolean remoteCipherInit = false;

	protected BulkOperation bulkOperation = null;

	protected boolean remoteUpdateInit = false;

	private String tweakData = null;

	private String tweakAlgorithm = null;

	protected byte[] authTagByte;

	protected boolean isFileEncryption;

	private byte[] dbColumnIdBytes = null;

	protected String _dbColumnId = null;

	/**
	 * Raw IV bytes. hashCode includes their hex form, and for short FPE input with ignoreIv set
	 * the doFinal listener sets this to null.
	 */
	byte[] iv = null;

	/**
	 * Instance of {@link AdvAbstractNAECipher}
	 */
	private AdvAbstractNAECipher spi;

	/**
	 * To check if encrypt all the header is already added
	 */
	boolean encryptAllHeader = false;

	/**
	 * When true, the doFinal listener runs encrypt-all locally without consulting exportability or
	 * the non-exportable policy.
	 */
	private boolean keyInfoError = false;

	/**
	 * Errors thrown by the NAE server
	 */
	protected final static int INSUFFICIENT_PERMISSION = 1401;

	public static final String AES_CBC_NO_PADDING = "AES/CBC/NoPadding";

	public static final String AES_ECB_NO_PADDING = "AES/ECB/NoPadding";

	/**
	 * This is a prefix, not a full name: the doFinal listener treats any algorithm name starting
	 * with "FPE" as FPE.
	 */
	public final static String FPE_ALGORITHM= "FPE";

	/**
	 * The doFinal listener compares this by exact equality with the algorithm name, and on a match
	 * adds the authentication tag to the byte count of a remote encryption.
	 */
	public final static String AES_GCM_NO_PADDING = "AES/GCM/NoPadding";

	/**
	 * Bytes a versioned-key header takes in front of the ciphertext; the doFinal listener
	 * allocates inputLen minus this for the stripped data, so a 35-byte input yields a 32-byte
	 * ciphertext.
	 */
	public final static int VERSIONED_HEADER_SIZE = 3;

	/**
	 * 4 * 1024 = 4096 bytes, which fixes the length of _sendBuffer; sendBufferCount records how
	 * much of it is filled.
	 */
	public final static int SEND_BUFFER_SIZE = (1024 * 4);

	public final static int MAX_BUFFERED_OUTPUT_SIZE = 200000;

	/**
	 * The field is final, so the array reference never changes for the life of the context;
	 * get_sendBuffer hands out this same array, so callers write into it directly.
	 */
	protected final byte[] _sendBuffer = new byte[SEND_BUFFER_SIZE];

	/**
	 * The tag for disearch operations.
	 */
	private final String disearchTag = new String("DISEARCH");

	/**
	 * The mode of the cipher
	 */
	protected int _opmode = -1;

	private long localCipherLastUpdateTime;

	/**
	 * NONE is an inner class, so a throwaway outer CipherState is created to build it; every
	 * context starts in NONE until setState replaces it.
	 */
	private CipherState state = new CipherState().new NONE();

	private AlgorithmParameters params;

	/**
	 * For the two named FPE spec types, the doFinal listener clears the hex IV inside the spec and
	 * stores it back here.
	 */
	protected AlgorithmParameterSpec _paramSpec;

	/**
	 * hashCode, getSession and getCipherMessage tolerate null here, while the doFinal listener's
	 * encrypt-all and local paths need it set.
	 */
	protected NAEKey _key;

	/**
	 * Represents the immutable version of the NAEKey Object.
	 */
	protected ImmutableNAEKey immutableNaeKey;

	private KeyEncryptor keyEncryptor = null;

	private byte[] encryptAllBuf;

	/**
	 * For the output size
	 */
	private int outputSize;

	/**
	 * additional authenticated data
	 */
	private byte[] aad;

	/**
	 * The Chained Operations (if any) of this cipher
	 */
	protected ChainedOperations _chainedOperations;

	private FPECharset fpeCharset;

	private String fpeEncoding;

	private boolean ignoreIv;

	private SecureRandom random;

	public boolean isAuthAlreadyWritten() {
		return authAlreadyWritten;
	}

	public void setAuthAlreadyWritten(boolean isAuthAlreadyWritten) {
		this.authAlreadyWritten = isAuthAlreadyWritten;
	}

	/**
	 * Typed as Object. When non-null, the doFinal listener takes the local final path even if
	 * localCipher is null and encrypt-all is on.
	 */
	private Object bouncyCastleCipher;

	public Object getBouncyCastleCipher() {
		return bouncyCastleCipher;
	}

	public void setBouncyCastleCipher(Object bouncyCastleCipher) {
		this.bouncyCastleCipher = bouncyCastleCipher;
	}

	private byte[] ivBytes;

	public byte[] getIvBytes() {
		return ivBytes;
	}

	public void setIvBytes(byte[] ivBytes) {
		this.ivBytes = ivBytes;
	}

	public int getAuthenticationTagLength() {
		return authenticationTagLength;
	}

	public void setAuthenticationTagLength(int authenticationTagLength) {
		this.authenticationTagLength = authenticationTagLength;
	}

	/**
	 * Measured in bits: the doFinal listener divides it by 8, so a 128-bit tag adds 16 bytes to
	 * the reported size of a remote GCM encryption.
	 */
	private int authenticationTagLength;

	private boolean firstKeyInit;
	// Check if Authentication is already written in bytes Array for
	// EncryptAll.

	private boolean authAlreadyWritten;

	public boolean isFirstKeyInit() {
		return firstKeyInit;
	}

	public void setFirstKeyInit(boolean isFirstKeyInit) {
		this.firstKeyInit = isFirstKeyInit;
	}

	/**
	 * Returns the internal array itself, not a copy.
	 */
	public byte[] get_sendBuffer() {
		return _sendBuffer;
	}

	// method of transferring default ivSpec
	/**
	 * @param spec
	 */
	void applyDefaultSpec(AlgorithmParameterSpec spec) {
		// Does nothing unless a bulk operation is attached, so a spec passed before
		// setBulkOperation is dropped.
		if (bulkOperation != null)
			bulkOperation.setDefaultSpec(spec);
	}

	// test if bulk operation is in progress
	boolean isBulkOperation() {
		// False when no bulk operation is attached; otherwise it returns the attached object's own
		// answer.
		return bulkOperation != null ? bulkOperation.isBulkOperation() : false;
	}

	public void setBulkOperation(BulkOperation bulkOperation) {
		this.bulkOperation = bulkOperation;
	}

	public byte[] get_iv() {
		return iv;
	}

	public void set_iv(byte[] _iv) {
		this.iv = _iv;
	}

	public byte[] get_dbColumnIdBytes() {
		return dbColumnIdBytes;
	}

	public void set_dbColumnIdBytes(byte[] _dbColumnIdBytes) {
		this.dbColumnIdBytes = _dbColumnIdBytes;
	}

	public String get_dbColumnId() {
		return _dbColumnId;
	}

	public void set_dbColumnId(String _dbColumnId) {
		this._dbColumnId = _dbColumnId;
	}

	public AlgorithmParameters get_params() {
		return params;
	}

	public void set_params(AlgorithmParameters _params) {
		this.params = _params;
	}

	public AlgorithmParameterSpec get_paramSpec() {
		return _paramSpec;
	}

	public void set_paramSpec(AlgorithmParameterSpec _paramSpec) {
		this._paramSpec = _paramSpec;
	}

	public NAEKey get_key() {
		return _key;
	}

	public void set_key(NAEKey _key) {
		this._key = _key;
	}

	public ChainedOperations get_chainedOperations() {
		return _chainedOperations;
	}

	public void set_chainedOperations(ChainedOperations _chainedOperations) {
		this._chainedOperations = _chainedOperations;
	}

	public SecureRandom get_random() {
		return random;
	}

	public void set_random(SecureRandom _random) {
		this.random = _random;
	}

	public boolean is_sentHeader() {
		return _sentHeader;
	}

	public void set_sentHeader(boolean _sentHeader) {
		this._sentHeader = _sentHeader;
	}

	public byte[] getAad() {
		return aad;
	}

	public void setAad(byte[] aad) {
		this.aad = aad;
	}

	public boolean is_needDataStart() {
		return _needDataStart;
	}

	public void set_needDataStart(boolean _needDataStart) {
		this._needDataStart = _needDataStart;
	}

	public boolean is_sendingBatched() {
		return _sendingBatched;
	}

	public void set_sendingBatched(boolean _sendingBatched) {
		this._sendingBatched = _sendingBatched;
	}

	public OperationName get_opName() {
		return _opName;
	}

	public void set_opName(OperationName _opName) {
		this._opName = _opName;
	}

	public boolean is_encryptAll() {
		return encryptAll;
	}

	public void set_encryptAll(boolean _encryptAll) {
		this.encryptAll = _encryptAll;
	}

	public boolean is_updateCalled() {
		return _updateCalled;
	}

	public void set_updateCalled(boolean _updateCalled) {
		this._updateCalled = _updateCalled;
	}

	public AlgorithmName get_algName() {
		return _algName;
	}

	public void set_algName(AlgorithmName _algName) {
		this._algName = _algName;
	}

	public Connection get_connection() {
		return _connection;
	}

	public void set_connection(Connection _connection) {
		this._connection = _connection;
	}

	public int get_sendBufferCount() {
		return sendBufferCount;
	}

	public void set_sendBufferCount(int _sendBufferCount) {
		this.sendBufferCount = _sendBufferCount;
	}

	public long get_sentBytes() {
		return sentBytes;
	}

	public void set_sentBytes(long _sentBytes) {
		this.sentBytes = _sentBytes;
	}

	public long get_readBytes() {
		return readBytes;
	}

	public void set_readBytes(long _readBytes) {
		this.readBytes = _readBytes;
	}

	public HashKey get_hashKey() {
		return hashKey;
	}

	public void set_hashKey(HashKey _hashKey) {
		this.hashKey = _hashKey;
	}

	public Cipher getLocalCipher() {
		return localCipher;
	}

	public void setLocalCipher(Cipher localCipher) {
		this.localCipher = localCipher;
	}

	public boolean isLocalInit() {
		return localInit;
	}

	public void setLocalInit(boolean localInit) {
		this.localInit = localInit;
	}

	public boolean isUpdateLocalInit() {
		return updateLocalInit;
	}

	public void setUpdateLocalInit(boolean updateLocalInit) {
		this.updateLocalInit = updateLocalInit;
	}

	public boolean isHeaderWritten() {
		return headerWritten;
	}

	public void setHeaderWritten(boolean headerWritten) {
		this.headerWritten = headerWritten;
	}

	public boolean isHeaderRead() {
		return headerRead;
	}

	public void setHeaderRead(boolean headerRead) {
		this.headerRead = headerRead;
	}

	public boolean isVersionedKey() {
		return versionedKey;
	}

	public void setVersionedKey(boolean versionedKey) {
		this.versionedKey = versionedKey;
	}

	public boolean isSameKey() {
		return sameKey;
	}

	public void setSameKey(boolean sameKey) {
		this.sameKey = sameKey;
	}

	public NAESession getSession() {
		// Unless one was set here, the session of the key the cipher was initialised with.
		if (session == null && get_key() != null && get_key().getSession() instanceof NAESession)
			return (NAESession) get_key().getSession();
		return session;
	}

	public void setSession(NAESession session) {
		this.session = session;
	}

	public FipsUtility getFu() {
		return fu;
	}

	public void setFu(FipsUtility fu) {
		this.fu = fu;
	}

	public boolean isbUpdateInit() {
		return bUpdateInit;
	}

	public void setbUpdateInit(boolean bUpdateInit) {
		this.bUpdateInit = bUpdateInit;
	}

	public String getCipherMessage() {
		// With no message set, this asks the key's session, or the chained operations' session
		// when there is no key. The result is not stored, so each call asks again. With neither a
		// key nor chained operations, this throws NullPointerException.
		if (cipherMessage == null) {
			// if the key is null then make sure that we are setting session
			// from the chained operations.
			NAESessionInterface session = (get_key() == null) ? get_chainedOperations().getSession() : get_key().getSession();
			return session.getCryptoMessage();
		}
		return cipherMessage;
	}

	public void setCipherMessage(String cipherMessage) {
		this.cipherMessage = cipherMessage;
	}

	public boolean is_disearch() {
		return _disearch;
	}

	public void set_disearch(boolean _disearch) {
		this._disearch = _disearch;
	}

	public boolean isUserSuppiedIv() {
		return userSuppliedIv ;
	}

	public void setUserSuppiedIv(boolean isUserSuppiedIv) {
		this.userSuppliedIv = isUserSuppiedIv;
	}

	public byte[] get_macHash() {
		return macHash;
	}

	public void set_macHash(byte[] _macHash) {
		this.macHash = _macHash;
	}

	public String get_insId() {
		return insId;
	}

	public void set_insId(String _insId) {
		this.insId = _insId;
	}

	public NAEPolicyEnforcer getPolicyEnforcer() {
		return policyEnforcer;
	}

	public void setPolicyEnforcer(NAEPolicyEnforcer policyEnforcer) {
		this.policyEnforcer = policyEnforcer;
	}

	public boolean is_remoteCipherInit() {
		return remoteCipherInit;
	}

	public void set_remoteCipherInit(boolean _remoteCipherInit) {
		this.remoteCipherInit = _remoteCipherInit;
	}

	// an empty byte array for internal purposes.
	private static byte[] empty = new byte[0];

	public static byte[] getEmpty() {
		return empty;
	}

	/**
	 * The field is static, so replacing the array changes it for every context and for every
	 * doFinal listener that uses it in place of null input.
	 */
	public static void setEmpty(byte[] empty) {
		CipherContext.empty = empty;
	}

	public boolean isRemoteUpdateInit() {
		return remoteUpdateInit;
	}

	public void setRemoteUpdateInit(boolean remoteUpdateInit) {
		this.remoteUpdateInit = remoteUpdateInit;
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

	public byte[] getAuthTagByte() {
		return authTagByte;
	}

	public void setAuthTagByte(byte[] authTagByte) {
		this.authTagByte = authTagByte;
	}

	public boolean isFileEncryption() {
		return isFileEncryption;
	}

	public void setFileEncryption(boolean isFileEncryption) {
		this.isFileEncryption = isFileEncryption;
	}

	/**
	 * @return the encryptOperation
	 */
	public static OperationName getEncryptOperation() {
		return encryptOperation;
	}

	/**
	 * @return the decryptOperation
	 */
	public static OperationName getDecryptOperation() {
		return decryptOperation;
	}

	/**
	 * @return the wrapOperation
	 */
	public static OperationName getWrapOperation() {
		return wrapOperation;
	}

	/**
	 * @return the logger
	 */
	public static DalberexLogger getsLogger() {
		return logger;
	}

	public BulkOperation getBulkOperation() {
		return bulkOperation;
	}

	/**
	 * @return the state
	 */
	public CipherState getState() {
		return state;
	}

	/**
	 * @param state
	 *            the state to set
	 */
	public void setState(CipherState state) {
		this.state = state;
	}

	/**
	 * Reads mutable fields, so changing the mode, key, algorithm, chained operations, column id,
	 * IV or search flag after storing this object in a hash-based collection changes its hash.
	 */
	@Override
	public int hashCode() {
		// Starts from the mode, so an unset context contributes -1. The int sum may overflow and
		// wrap, which Java defines and which stays deterministic.
		int _hash = this._opmode;
		if (_key != null) {
			_hash += _key.getKeyName().hashCode();
			// Only positive versions are mixed in. Integer.hashCode is the value itself, so
			// version 3 adds 3, while version 0 or -1 adds nothing.
			if (_key.keyVersion > 0) {
				Integer version = null;
				if (_key.keyVersion == -1) {
					version = new Integer(_key.keyVersion);
				} else {
					version = new Integer(_key.keyVersion);
				}
				_hash += version.hashCode();
			}
		}
		if (_algName != null)
			_hash += _algName.hashCode();
		if (_chainedOperations != null) {
			_hash += _chainedOperations.hashCode();
		}

		if (_dbColumnId != null) {
			_hash += _dbColumnId.hashCode();
		}

		if (iv != null)
			_hash += DalberexProvider.byteArray2Hex(iv).hashCode();
		if (_disearch) {
			// Adds the hash of "DISEARCH", so otherwise identical search and non-search contexts
			// hash differently.
			_hash += disearchTag.hashCode();
		}
		return _hash;
	}

	/**
	 * Returns the same field as get_hashKey.
	 */
	public HashKey hashKey() {
		return hashKey;
	}

	public long getLocalCipherLastUpdateTime() {
		return localCipherLastUpdateTime;
	}

	public void setLocalCipherLastUpdateTime(long localCipherLastUpdateTime) {
		this.localCipherLastUpdateTime = localCipherLastUpdateTime;
	}

	public boolean isKeyInfoError() {
		return keyInfoError;
	}

	public void setKeyInfoError(boolean keyInfoError) {
		this.keyInfoError = keyInfoError;
	}

	public byte[] get_encryptAllBuf() {
		return encryptAllBuf;
	}

	public void set_encryptAllBuf(byte[] _encryptAllBuf) {
		this.encryptAllBuf = _encryptAllBuf;
	}

	/**
	 * @return the _opmode
	 */
	public int get_opmode() {
		return _opmode;
	}

	/**
	 * @param _opmode
	 *            the _opmode to set
	 */
	public void set_opmode(int _opmode) {
		this._opmode = _opmode;
	}

	/**
	 * @return the spi
	 */
	public AdvAbstractNAECipher get_spi() {
		return spi;
	}

	/**
	 * @param _spi
	 *            the spi to set
	 */
	public void set_spi(AdvAbstractNAECipher _spi) {
		this.spi = _spi;
	}

	/**
	 * @return the encryptAllHeader
	 */
	public boolean isEncryptAllHeader() {
		return encryptAllHeader;
	}

	/**
	 * @param encryptAllHeader
	 *            the encryptAllHeader to set
	 */
	public void setEncryptAllHeader(boolean encryptAllHeader) {
		this.encryptAllHeader = encryptAllHeader;
	}

	byte[] hexIv = null;

	/**
	 * @return the hexIv
	 */
	public byte[] get_hexiv() {
		return hexIv;
	}

	/**
	 * @param _hexiv
	 *            the hexIv to set
	 */
	public void set_hexiv(byte[] _hexiv) {
		this.hexIv = _hexiv;
	}

	/**
	 * @return the outputSize
	 */
	public int getOutputSize() {
		return outputSize;
	}

	/**
	 * @param outputSize
	 *            the outputSize to set
	 */
	public void setOutputSize(int outputSize) {
		this.outputSize = outputSize;
	}

	/**
	 * @return the authByteBuf
	 */
	public byte[] getAuthByteBuf() {
		return authByteBuf;
	}

	/**
	 * @param authByteBuf
	 *            the authByteBuf to set
	 */
	public void setAuthByteBuf(byte[] authByteBuf) {
		this.authByteBuf = authByteBuf;
	}

	/**
	 * @return the fpeCharset
	 */
	public FPECharset get_fpeCharset() {
		return fpeCharset;
	}

	/**
	 * @param _fpeCharset
	 *            the fpeCharset to set
	 */
	public void set_fpeCharset(FPECharset _fpeCharset) {
		this.fpeCharset = _fpeCharset;
	}

	/**
	 * @return the fpeEncoding
	 */
	public String get_fpeencoding() {
		return fpeEncoding;
	}

	/**
	 * @param _fpeencoding
	 *            the fpeEncoding to set
	 */
	public void set_fpeencoding(String _fpeencoding) {
		this.fpeEncoding = _fpeencoding;
	}

	/**
	 * @return the ignoreIv
	 */
	public boolean isIgnoreIv() {
		// The doFinal listener reads this only for FPE input within the max batch length with the
		// local cache on; there, true makes it discard iv.
		return ignoreIv;
	}

	/**
	 * @param isIgnoreIv
	 *            the ignoreIv to set
	 */
	public void setIgnoreIv(boolean isIgnoreIv) {
		this.ignoreIv = isIgnoreIv;
	}
}
