package com.dalberex.security.nae;

import com.dalberex.internal.cache.ConcurrentEncryptingHashMap;
import com.dalberex.internal.cache.NAECachedKey;
import com.dalberex.internal.config.Config;
import com.dalberex.internal.fips.FipsException;
import com.dalberex.internal.fips.FipsUtility;
import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.ilc.DalberexUtils;
import com.dalberex.internal.session.AbstractLoadBalancer;
import com.dalberex.internal.session.Connection;
import com.dalberex.internal.session.Session;
import com.dalberex.internal.xml.InvalidServerResponseException;
import com.dalberex.internal.xml.XMLException;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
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
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/** This class serves as a superclass for methods implementing the
 * javax.crypto.CipherSpi protocol for the NAE provider. It can be
 * subclassed to provide implementations for individual algorithms, or
 * for the special cases such as chained transforms.
 */
public abstract class AbstractNAECipher extends CipherSpi {
	/**
	 * Transformation used for the local cipher whenever the algorithm name starts with FPE, in
	 * place of the algorithm name itself; FPE decryption also initializes this cipher in encrypt
	 * mode.
	 */
	protected final static String AES_CBC_NO_PADDING = "AES/CBC/NoPadding";
	/**
	 * Prefix test value: any algorithm name starting with it takes the FPE paths, which are the
	 * short-input IV reset, the AES/CBC/NoPadding local cipher and the special handling in
	 * enforcePolicyForKey.
	 */
	protected final static String FPE_ALGORITHM = "FPE";
	/**
	 * Compared with equals against the full algorithm name; only this exact transformation gets
	 * the authentication-tag split in remoteDoFinal and the writeGcmData path in doOneShot during
	 * decryption.
	 */
	protected static final String AES_GCM_NO_PADDING = "AES/GCM/NoPadding";
	
	
	/*
	 * Inputs at or above this size are written to the raw output stream.
	 */
	protected static final int MAX_BUFFERED_OUTPUT_SIZE = 200000;
	/**
	 * Length of the version header: a 0x10 marker byte followed by two bytes that hold the key
	 * version shifted left by four bits, written by writeVersionHeader and parsed by
	 * readVersionHeader.
	 */
	protected static final int VERSIONED_HEADER_SIZE = 3;
	
	/**
	 * Stays -1 until the first init; when a later init passes a different mode, localInit is
	 * cleared so the local cipher is initialized again for the new direction.
	 */
	protected int _opmode = -1;
	/**
	 * Current key; an init keeps the existing object when the new key has the same name, version,
	 * session and class and the same original name, so cached state tied to it survives.
	 */
	protected NAEKey _key;
	/**
	 * Set when init receives a ChainedOperations instance as the key; session, operation list and
	 * hash then come from it instead of _key, and batching is not used on the connection.
	 */
	protected ChainedOperations _chainedOperations;
	/**
	 * Raw IV sent to the server and folded into the DI hash; hexIv caches its hex text and is only
	 * computed while null, so code that replaces iv must also clear hexIv or the earlier hex value
	 * keeps being sent.
	 */
	byte[] iv = null;
	byte[] hexIv = null;
	private byte[] aad;
	private byte[] dbColumnIdBytes = null;
	protected String _dbColumnId = null;
	/**
	 * Value returned by hashCode; recomputed by non-cached inits and by initRemoteCipher from
	 * mode, key name, version, algorithm, chained operations, column id and, on the DI path, the
	 * IV and a DI marker.
	 */
	private int keyHash = 0;
	private SecureRandom random;
	private AlgorithmParameters algParameters;
	/**
	 * Time in milliseconds when initializeCipher last built localCipher; isLocalCipherExpired
	 * measures the cipher's age from it, and a value of 0 counts as expired.
	 */
	private long localCipherUpdateTime;
	/**
	 * Parameters from init; later replaced by a derived default IV, a bulk-operation spec, or
	 * cleared for short FPE inputs. Code that reads an IV from it casts it to IvParameterSpec, so
	 * other spec types only work where no IV is read.
	 */
	protected AlgorithmParameterSpec _paramSpec;
	protected AlgorithmParameterSpec fpeSpec;
	
	/**
	 * True once the request header is on the current connection, so later data only needs a
	 * data-start marker instead of a full header.
	 */
	protected boolean _sentHeader = false;
	/**
	 * Set after each data end so the next request on a connection that already has a header writes
	 * a new data-start marker, followed by the IV where one exists.
	 */
	protected boolean _needDataStart = false;
	/**
	 * True while the connection carries a batch for this cipher; resetConnectionState keeps
	 * _sentHeader while it is set, because the batch header is still in effect.
	 */
	protected boolean _sendingBatched = false;
	protected OperationName _opName;
	/**
	 * True only in encrypt mode for keys flagged to encrypt with every active version; it changes
	 * output sizing, the reader used for server results and routes cached keys to
	 * handleLocalEncryptAll.
	 */
	boolean encryptAll = false;
	
	/**
	 * Marks that update ran in the current operation; it keeps remoteDoFinal off the one-shot path
	 * and is cleared when a local doFinal completes or init runs.
	 */
	protected boolean _updateCalled = false;
	
	protected AlgorithmElement _algName;
	
	protected Connection _connection;
	
	
	
	
	/**
	 * Staging area for remote input: holds fewer than 4096 pending bytes between calls and goes
	 * out as one packet when full; readData also reuses it as scratch space to probe for
	 * unexpected extra server data.
	 */
	protected final byte[] _sendBuffer = new byte[4096];
	private byte[] encryptAllBuf;
	/**
	 * Number of staged bytes in _sendBuffer not yet sent.
	 */
	private int sendBufferCount = 0;
	/**
	 * Bytes sent in full 4096-byte packets during this operation; remoteUpdate keeps reading
	 * results while sentBytes minus processedBytes exceeds the configured buffer size.
	 */
	private long sentBytes = 0;
	private long processedBytes;
	private HashKey hashKeyValue;
	/**
	 * JCE cipher for local work on a cached key; while it is null, update and doFinal take the
	 * remote path.
	 */
	protected Cipher localCipher = null;
	/**
	 * localInit means localCipher has key and IV for the current mode; updateLocalInit records
	 * that the update path did the lazy decrypt initialization, and a doFinal after update clears
	 * it.
	 */
	protected boolean localInit = false;
	protected boolean updateLocalInit = false;
	/**
	 * headerWritten stops a second version header within one encryption; headerRead means the
	 * header of the current input was already stripped; versionedKey means the data carries a
	 * header.
	 */
	private boolean headerWritten = false;
	private boolean headerRead = false;
	private boolean versionedKey = false;
	/**
	 * Set when init keeps the existing key because the new one has the same original name; it also
	 * turns off the zero padding in doHandleLocalEncryptAll.
	 */
	private boolean sameKey= false;
	protected NAESession session= null;
	protected FipsUtility fu=null;
	/**
	 * True once initializeCipher ran for the current init; the engineInit entry points clear it so
	 * the next update or doFinal rebuilds the local cipher.
	 */
	private boolean updateInit = false;
	//Static values
	static final OperationName encryptOp = new OperationName("ENCRYPT");
	/**
	 * Operation names are compared by reference (_opName == decryptOp) throughout, so _opName must
	 * always be one of these shared constants.
	 */
	private static final OperationName decryptOp = new OperationName("DECRYPT");
	private static final OperationName wrapOp = new OperationName("WRAP");
	private static final DalberexLogger logger = new DalberexLogger("dalberex.security.nae.AbstractNAECipher");

	/***
	 * String representation of the crypto message.
	 */
	private String cipherMessage = null;
	/**
	 * Set by the engineInitDI paths: selects the DI operation list, forces a full header on every
	 * request, skips the output-size check in remoteDoFinal and sizes doFinal buffers over active
	 * plus restricted versions.
	 */
	protected boolean _disearch=false;
	private boolean userSuppliedIv = false;
	/**
	 * hash is sent as the batch MAC and instanceId as the instance id in the header of a DI
	 * encryption request.
	 */
	byte[] hash = null;
	String instanceId = null;
	/**
	 * Taken from the key's NAESession in enforcePolicyForKey or initializeCipher; enforcePolicy
	 * reads it directly, so one of those must have run before a local doFinal.
	 */
	private NAEPolicyEnforcer policyEnforcer;
	/**
	 * Marks that initRemoteCipher already ran for this init, so initializeCipher and
	 * setRemoteModeForFPE do not repeat it.
	 */
	private boolean remoteCipherInit = false;
	

	/**
	 * Zero-length input used when no input is given.
	 */
	private static byte[] emptyBytes = new byte[0];
	/**
	 * Marks that initRemoteCipher ran for a cached-key decryption that fell back to the server;
	 * remoteDoFinal clears it after a one-shot doFinal so the next operation initializes again.
	 */
	protected boolean remoteUpdateInit = false;
	/**
	 * When set, doOneShot clears iv for inputs of 56 bytes or fewer before sending.
	 */
	private String tweakData= null;
	private String tweakAlgorithm = null;

	/**
	 * Tag split from the end of AES/GCM ciphertext in remoteDoFinal; remoteUpdate hands it to
	 * processAuthTag on the streamed decryption path.
	 */
	protected byte[] authTagByte;

	/**
	 * When true, remoteDoFinal leaves the GCM tag inside the input and only shortens the length
	 * handed to engineUpdate.
	 */
	protected boolean isFileEncryption;

	/**
	 * Built by createBulkOperation while the field initializers run; most uses check it for null
	 * before calling it.
	 */
	protected final BulkOperation bulkOperation = createBulkOperation();

	/**
	 * True when the last engineInit ran with no previous key on this instance; read through
	 * isConnectionReset.
	 */
	private boolean connectionReset;

	/**
	 * Passed into every HashKey built by the init methods and initRemoteCipher.
	 */
	private String objectCreationTimestamp = null;

	public String get_objectCreationTimestamp() {
		return objectCreationTimestamp;
	}

	public void set_objectCreationTimestamp(String _objectCreationTimestamp) {
		this.objectCreationTimestamp = _objectCreationTimestamp;
	}

	public boolean isUserSuppiedIv() {
		return userSuppliedIv;
	}

	public void setUserSuppiedIv(boolean isUserSuppiedIv) {
		this.userSuppliedIv = isUserSuppiedIv;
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

	
	public String getCipherMessage() {
		// Without an explicit message, the crypto message of the key's session is used, or of the
		// chained operations' session when there is no key.
		if(cipherMessage == null) {
			NAESessionInterface session =  _key == null?_chainedOperations.getSession():_key.getSession();
			return session.getCryptoMessage();
		}
		return cipherMessage;
	}
	
	protected ChainedOperations get_chainedOperations() {
		return _chainedOperations;
	}

	protected void set_chainedOperations(ChainedOperations _chainedOperations) {
		this._chainedOperations = _chainedOperations;
	}

	protected byte[] get_iv() {
		return iv;
	}
	
	void set_iv(byte[] _iv) {
		this.iv = _iv;
	}

	protected byte[] get_dbColumnIdBytes() {
		return dbColumnIdBytes;
	}

	protected void set_dbColumnIdBytes(byte[] _dbColumnIdBytes) {
		this.dbColumnIdBytes = _dbColumnIdBytes;
	}

	protected String get_dbColumnId() {
		return _dbColumnId;
	}

	protected void set_dbColumnId(String _dbColumnId) {
		this._dbColumnId = _dbColumnId;
	}

	protected OperationName get_opName() {
		return _opName;
	}

	protected void set_opName(OperationName _opName) {
		this._opName = _opName;
	}

	protected boolean is_encryptAll() {
		return encryptAll;
	}

	protected void set_encryptAll(boolean _encryptAll) {
		this.encryptAll = _encryptAll;
	}



	protected AlgorithmElement get_algName() {
		return _algName;
	}

	protected void set_algName(AlgorithmElement _algName) {
		this._algName = _algName;
	}

	

	protected boolean isEncryptAllHeader() {
		return encryptAllHeader;
	}

	protected void setEncryptAllHeader(boolean encryptAllHeader) {
		this.encryptAllHeader = encryptAllHeader;
	}

	protected byte[] get_hexiv() {
		return hexIv;
	}

	protected void set_hexiv(byte[] _hexiv) {
		this.hexIv = _hexiv;
	}



	public void setCipherMessage(String cipherMessage) {
		this.cipherMessage = cipherMessage;
	}



	AbstractNAECipher(AlgorithmElement algName) {
		
		this._algName = algName;
	}

	/** Wrap a key for secure transport. The wrapping key of this cipher
	   must be an NAEPublicKey; the key to be wrapped is an NAEKey that is
	   exported by the server.
	*/
	@Override
	protected byte[] engineWrap(Key keyToBeWrapped) {

		// Requires _paramSpec to be an NAEParameterSpec carrying the session; any other spec type
		// fails this cast.
		NAESession session = (NAESession) ((NAEParameterSpec)_paramSpec).session;
		
		// Key to be wrapped
		KeyNameRequest keyName = ((NAEKey) keyToBeWrapped).getKeyName();    
		// The requested version of the key to export is sent along with its name.
		int versionRequested = ((NAEKey) keyToBeWrapped).getV();
		Connection conn;
		try {
			// With a cluster synchronization delay configured, a connection tied to the key name
			// is requested; otherwise any pooled connection of the session is taken.
			if (Config.s_clusterSynchronizationDelay != 0)
			conn = NAESessionBase.getConnectionForKey(session, keyName.getKeyName());
			else 
				conn = NAESessionBase.getConnection(session);
		} catch (Exception e) {
			throw new NAEException(e);
		}

		// The wrapping-key check comes after the connection is taken, so the connection is
		// returned to the pool as good before throwing.
		if (!(_key instanceof NAEPublicKey)) {
			try {
				NAESessionBase.freeConnectionImpl(session, conn, false);
			} catch (IOException e1) {
			}
			logger.error("engineWrap", "Wrapping key must be an NAEPublic Key");
			throw new NAEException("Wrapping key must be an NAEPublic Key");                    
		}
		byte[] wrapKeyData = ((NAEPublicKey)_key).export();
		
		// The request id lets the response processor match the server's reply to this request.
		long requestID = conn.nextRequestID();


		
		try {
			// Asks the server to export the named key wrapped under the public key's exported
			// data, using PKCS1 v1.5 as the wrapping scheme.
			XMLRequest.writeKeyWrapRequest(conn, requestID, keyName, "PKCS1v1.5",
					conn.getVersionString(), conn.getVersionPerRequest(), wrapKeyData, versionRequested);
		} catch (IOException e) {
			// Close this connection
			conn.close();		
			// After a failed write the stream state is unknown, so the connection is closed and
			// returned flagged as bad.
			try {
				NAESessionBase.freeConnectionImpl(session, conn, true);
			} catch (IOException e1) {
				//ignoring error.
			}
			
			throw new NAEException("Could not write key wrap request", e);
		}

		try {
			KeyExportResponseProcessor processor = new KeyExportResponseProcessor();
			processor.processResponse(conn, Long.toString(requestID));

			logger.info("engineWrap", "[{}] [-] [{}] [{}] [op={}] [{}] {}", conn.getLogString(),
					session != null?session.getUser():"",
					new Long(requestID),
					"KeyExport",keyName.getKeyName(),"Success");

			// Key is base64 encoded
			// decode return that byte data
			byte[] encoded = processor.exportedKeys[0].keyData.getBytes();
			// The server returns the wrapped key as base64 text; only the first exported key in
			// the response is used.
			byte[] wrapped = Base64.decode(encoded,0,encoded.length);
			// The connection goes back as good only after the full response has been read.
			NAESessionBase.freeConnectionImpl(session, conn, false);
			return wrapped;
		} catch (Exception e) {
			// Close this connection
			conn.close();
			try {
				NAESessionBase.freeConnectionImpl(session, conn, true);
			} catch (IOException e1) {
				//ignore
			}
			throw new NAEException("Could not process key wrap response", e);
		}
	}




	
	
	
	
	
	
	/**
	 * Unwrapping is not offered by this engine; every call logs and throws
	 * UnsupportedOperationException.
	 */
	@Override
	protected Key engineUnwrap(byte[] wrappedKey,
			String wrappedKeyAlgorithm,
			int wrappedKeyType)
	{

		logger.error("engineUnwrap", "KeyUnwrap operation is not supported");
		throw new UnsupportedOperationException("Operation is not supported");
	}

	/**
	 * Chained operations report a size of 0; an NAEKey whose size lookup throws
	 * InvalidParameterException is logged and also yields 0; any other key type is rejected.
	 */
	@Override
	protected int engineGetKeySize(Key key) throws InvalidKeyException {

		int keySize = 0;
		logKeyDebugInfo(key);

		if (key instanceof ChainedOperations) {
			return 0;
		}
		else if (key instanceof NAEKey) {
			try {
				keySize = ((NAEKey) key).getKeySize();
			} catch (InvalidParameterException ex) {
				logger.error("engineGetKeySize", "Connection error while getting size" + ex.getMessage());
			}

		}
		else {
			logger.error("engineGetKeySize", "This key is not an NAE key");
			throw new InvalidKeyException("This key is not an NAE key");			
		}
		return keySize;

	}

	/**
	 * Debug-only: logs the key's class name and class hash, then the context class loader and each
	 * ancestor whose own parent is not null, walking up one parent per step.
	 */
	private void logKeyDebugInfo(Key key) { 
		if(key != null && logger.isDebugEnabled()) {
			logger.debug("debugInformmation","engineGetKeySize : Object Type Recieved: "+key.getClass().getName()+"  | expected key was NAEKey");
		   logger.debug("debugInformmation","engineGetKeySize : Class id of NAEKey class: "+key.getClass().hashCode());

		   ClassLoader loader = Thread.currentThread().getContextClassLoader();
		   boolean init = true; 
		   while (loader != null && loader.getParent() != null) {
		      if (init) {
		    	  logger.debug("debugInformmation","ClassLoader : " + loader);
		      }

		      logger.debug("debugInformmation","Parent " + loader.getParent());

		      loader = loader.getParent();
		      init = false;
		   }
		}
	}

	/**
	 * setupConnection calls this against the cipher bound to a connection to decide whether a
	 * batch can continue. Mode must match, and key, algorithm and column id must be null on both
	 * sides or set on both. With keys, algorithms are compared by isSameAlgorithm, keys and column
	 * ids by equals. Without keys, chained operations are compared with their equal method, and
	 * two ciphers that have neither key nor chained operations are not equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (!(o instanceof AbstractNAECipher)) {
			return false;
		}
		AbstractNAECipher c = (AbstractNAECipher) o;
		if (this == null) {
			return false;
		}
		if (_opmode != c._opmode) {
			return false;
		}
		if (_key == null && c._key != null) {
			return false;
		}
		if (c._key == null && _key != null) {
			return false;
		}
		if (_algName == null && c._algName != null) {
			return false;
		}
		if (c._algName == null && _algName != null) {
			return false;
		}
		if (_dbColumnId == null && c._dbColumnId != null) {
			return false;
		}
		if (c._dbColumnId == null && _dbColumnId != null) {
			return false;
		}
		if (_key == null) {
			if (_chainedOperations != null) {
				if (c._chainedOperations == null) {
					return false;
				}
				if (!_chainedOperations.equal(c._chainedOperations)) {
					return false;
				}
			} else {
				if (c._chainedOperations == null) {
					return false;
				}
			}
		} 
		else {
			if (c._algName != null) {
				if (!c._algName.isSameAlgorithm(_algName)) {
					return false;
				}
			}
			if (c._key != null) {
				if (!c._key.equals(_key)) {
					return false;
				}
			}
			if (c._dbColumnId != null) {
				if (!c._dbColumnId.equals(_dbColumnId)) {
					return false;
				}
			}

		}


		return true;
	}

	/**
	 * Returns the value stored at init time rather than recomputing from the fields equals reads;
	 * inits that take the key-cache branch leave it unchanged, and it is 0 until some init
	 * computes it.
	 */
	@Override
	public int hashCode() {
		return keyHash;
	}




	/**
	 * HashKey built by the last init that computed one; it holds mode, key, chained operations,
	 * column id, algorithm, IV and the creation timestamp.
	 */
	public HashKey hashKey() {
		return hashKeyValue;
	}

	@Override
	protected byte[] engineGetIV() {

		// Chained operations have no single IV; otherwise a copy is returned so callers cannot
		// change the stored IV.
		if (_chainedOperations != null) {
			return null;
		}
		if (iv == null) {
			return null;
		}
		else {
			return (byte[]) iv.clone();
		}
	}

	@Override
	protected AlgorithmParameters engineGetParameters() {
		// Chained operations report null parameters.
		if (_chainedOperations != null) {
			return null;
		}
		return algParameters;
	}

	@Override
	protected int engineGetOutputSize(int inputLen) {
		// Only the local JCE cipher can size output here; without one this throws, which also
		// affects the wrappers in this class that size their buffers through it.
		if ( localCipher != null ) {
			return localCipher.getOutputSize(inputLen);
		}
		throw new UnsupportedOperationException("Operation not supported");
	}

	/**
	 * Implemented by subclasses to prepare the server-side operation for mode, key and parameters;
	 * called when no key cache applies, for bulk inits, and from initRemoteCipher.
	 */
	abstract void initBackend(int opmode, 
			Key key,
			AlgorithmParameterSpec params)
			throws InvalidAlgorithmParameterException,InvalidKeyException;




	/** Obtains a connection from the session of the key or the chained
	   operations and sets it up. On an I/O error during setup the
	   connection is discarded and another one is obtained.
	 */
	protected void obtainConnection() throws IOException, XMLException,
	GeneralSecurityException {

		logger.entry("obtainConnection");
		// Keeps retrying as long as setupConnection throws IOException; each failure resets the
		// counters and discards the connection before a new one is taken, and this method sets no
		// retry limit.
		while (true) {
			if (_chainedOperations != null) {
				_connection = NAESessionBase.getCipherConnection(_chainedOperations.getSession(), this);
			}
			else {
				if (Config.s_clusterSynchronizationDelay != 0){
					// With a cluster synchronization delay configured the connection is requested
					// for the key's name, otherwise any cipher connection of the key's session.
					_connection = NAESessionBase.getCipherConnectionForKey(_key.getSession(), this, describeKey(_key));
				} else {
					_connection = NAESessionBase.getCipherConnection(_key.getSession(), this);
				}
			}
			try {
				setupConnection();	
			} catch (IOException e) {
				//we will retry in case of IO or time out error			
				logger.warn("obtainConnection", "Failed to get NAE Connection, retrying: {}", e); 
				resetConnectionState();
				cleanBadConnection();				
				
				continue;
			}
			// A connection that set up without error ends the loop.
			if (_connection != null) {
				break;
			}
		}
		logger.exit("obtainConnection");
	}

	protected void resetConnectionState() {
		if (logger.isInfoEnabled()) {
			logger.entry("resetConnectionState","resetConnectionState");
		}
		// A batch keeps its header in effect on the connection, so the header flag survives while
		// batching.
		if (!_sendingBatched) {
			_sentHeader = false;
		}
		// Clearing _updateCalled makes the next remoteDoFinal eligible for the one-shot path
		// again.
		_updateCalled= false;

		this.setSendBufferCount(0);
		sentBytes = 0;
		processedBytes = 0;
		// Subclass state is reset after the shared counters.
		resetState();
		if (logger.isInfoEnabled()) {
			logger.exit("resetConnectionState");
		}
	}

	

	/**
	 * Implemented by subclasses to clear their per-operation state; called on every connection
	 * state reset.
	 */
	abstract void resetState();

	/** Binds this cipher to the connection and ends any batch on the
	   connection that belongs to a different cipher.
	 */
	void setupConnection() throws IOException {
		logger.entry("setupConnection");
		Object prevCipher = _connection.getCipher();
		logger.debug("setupConnection","setupConnection _sendingBatched " + _sendingBatched +  " _connection.getBatch() " + _connection.getBatch() );
		// A connection still inside a batch already carries a header, so this cipher marks itself
		// as batching with the header sent and only a data-start marker still needed.
		if(!_sendingBatched && _connection.getBatch()) {
			logger.debug("setupConnection","setupConnection set sentHeder to true");
			_sendingBatched = true;
			_sentHeader= true;
			_needDataStart = true;
		}
		// Rebinding happens for DI requests, when not batching, or when another cipher (by equals)
		// owns the connection's batch; any open batch is ended so a new header is sent next.
		if (_disearch|| !_sendingBatched || !equals(prevCipher)) {
		     _connection.setCipher(this);
			if(_connection.getBatch()) {
				XMLRequest.writeBatchEnd(_connection.getOutputStream());
		    	_connection.setBatch(false);
			}
			if (_sendingBatched) {
				_sentHeader = false;
				_sendingBatched = false;
			}
			// Batching is used only for single-key ciphers on connections that support it.
			if (_connection.supportsBatch() && _chainedOperations == null) {
				_sendingBatched = true;
			}
			else {
				_sendingBatched = false;
			}
		}
		
		logger.exit("setupConnection");

	}

	

	/**
	 * Resets updateInit, records DI state and delegates with no parameters; parameter errors are
	 * reported as InvalidKeyException with the original cause kept.
	 */
	public void engineInitDI(int opmode, Key key, SecureRandom random,String instanceID, byte[] hash) throws InvalidKeyException {
		updateInit = false;
		_disearch = true; 	
		this.hash = hash;
		instanceId = instanceID;
		logger.debug("engineInitDI","Reset the bUpdateInit to false");
		try {
			engineInitDI(opmode,key,(AlgorithmParameters) null,random, instanceID, hash);
		} catch (InvalidAlgorithmParameterException e) {
			logger.error("engineInitDI","InvalidAlgorithmParameter: ", e);
			InvalidKeyException ikException = new InvalidKeyException(e.getMessage());
			if(e.getCause() != null) {
				ikException.initCause(e.getCause());
			}
			throw ikException;
		}

	}

	/**
	 * Only an IvParameterSpec can be taken from the parameters; a missing spec or a failed
	 * conversion is reported as InvalidAlgorithmParameterException with the cause kept.
	 */
	public void engineInitDI(int opmode, Key key, AlgorithmParameters params,SecureRandom random,String instanceID, byte[] hash) throws InvalidKeyException, InvalidAlgorithmParameterException {
		logger.entry("engineInitDI");
		AlgorithmParameterSpec spec = null;
		try {
			if (params != null) {
				spec = params.getParameterSpec(IvParameterSpec.class);
				if (spec == null) {
					logger.error("engineInitDI","Null algorithm parameters.");
					throw new InvalidAlgorithmParameterException("Invalid algorithm parameter");
				}
			}
			_disearch = true; 	
			this.hash = hash;
			instanceId = instanceID;
			engineInitDI(opmode, key, spec, random,instanceID , hash);
		}
		catch (InvalidParameterSpecException e) {
			logger.error("engineInitDI","Null algorithm parameters: {}", e);
			InvalidAlgorithmParameterException iapException = new InvalidAlgorithmParameterException(e.getMessage());
			if(e.getCause() != null) {
				iapException.initCause(e.getCause());
			}
			throw iapException;
		}
		logger.exit("engineInitDI");
	}
	
	public void engineInitDI(int opmode, Key key, AlgorithmParameterSpec params,SecureRandom random,String instanceID, byte[] hash) throws InvalidAlgorithmParameterException, InvalidKeyException,NAEException {
		
		logger.entry("engineInitDI");
		logger.debug("engineInitDI","engineInit:Enforce key Policy.....");
		// Policy and key info are loaded before the mode checks, so keyInfoError is current for
		// the later local or remote choices.
		enforcePolicyForKey(key);
		setRemoteCipherInit(false);
		_disearch=true; 
		this.hash = hash;
		instanceId = instanceID;
		// Its hash is added to keyHash so a DI cipher hashes differently from a plain one over the
		// same key.
		String DI = new String("DISEARCH");
		if (params instanceof IvParameterSpec) {
			_paramSpec = new HexIvParameterSpec((IvParameterSpec) params);
		}
		if (params instanceof HexIvParameterSpec) {
			_paramSpec =   params;
		} else {
      		_paramSpec = params;
		}
		
		if (_paramSpec!= null) {
			logger.debug("engineInitDI","_paramSpec :" + _paramSpec.getClass());
			logger.debug("engineInitDI","params :"+ params);
		}
		else {
			logger.debug("engineInitDI","params :"+ params);
		}
		String algName = null;
		if(_algName != null) {
			algName =_algName.getAlgorithmName();
		}
		// Key type follows the algorithm: names containing RSA need a public key to encrypt and a
		// private key to decrypt; all other algorithms need a secret key. Wrap mode skips these
		// checks.
		if (opmode == Cipher.ENCRYPT_MODE) {
			_opName = encryptOp;
			// Non-owners of a key that has a policy are charged one encrypt use here when key
			// caching is on.
			if ((key instanceof NAEKey)&&policyEnforcer.isPolicyExist((NAEKey) key) &&!((NAEKey)key).isPolicyOwner()){
				if(isSymmetricCacheEnabled()) {
					String name = ((NAEKey)key).getName();
					policyEnforcer.policyOperation(name, "PolicyEncrypt", false);
				}
			}
			if (algName != null) {
				if (algName.indexOf("RSA") != -1) {
					if (! (key instanceof NAEPublicKey)) {
						throw new NAEException("NAE public key expected for encryption");
					}
				}
				else  {
					if (! (key instanceof NAESecretKey)) {
						throw new NAEException("NAE secret key expected for encryption");	
					}
				}
			}
		} else if (opmode == Cipher.DECRYPT_MODE) {
			_opName = decryptOp;
			// Decryption charges one decrypt use under the same conditions as encryption.
			if ((key instanceof NAEKey)&&policyEnforcer.isPolicyExist((NAEKey) key) && !((NAEKey)key).isPolicyOwner()){
				if(isSymmetricCacheEnabled()) {
					
							String name = ((NAEKey)key).getName();
					    policyEnforcer.policyOperation(name, "PolicyDecrypt", false);
				}
			}
			if (algName != null) {
				if (algName.indexOf("RSA") != -1) {
					if (! (key instanceof NAEPrivateKey)) {
						throw new NAEException("NAE private key expected for decryption");				
					}
				}
				else {
					if (! (key instanceof NAESecretKey)) {
						throw new NAEException("NAE secret key expected for decryption");
					}
				}
			}
		} else if (opmode == Cipher.WRAP_MODE) {
			_opName = wrapOp;
		} else {
			logger.error("engineInitDI","Only ENCRYPT, DECRYPT and WRAP modes are supported");
			throw new InvalidAlgorithmParameterException(
			"Only ENCRYPT, DECRYPT and WRAP modes are supported");
		}

		// A mode change invalidates the local cipher's initialization.
		if (_opmode != -1 && opmode != _opmode) {
			localInit = false;
		}
		_opmode = opmode;
		
		if (key == null) {
			logger.error("engineInitDI","Null key");
			throw new InvalidKeyException("Null key");
		}
		

		// Chained operations replace the key; the local variable is nulled so later key-specific
		// branches skip it.
		if (key instanceof ChainedOperations) {
			_chainedOperations = (ChainedOperations) key;
			key = null;
		} else {
			if (! (key instanceof NAEKey)) {
				logger.error("engineInitDI","An instance of NAEKey expected");
				throw new InvalidKeyException("An instance of NAEKey expected");			
			}
			
			
			
				// A private key replaces a previously set public key.
				if (_key != null &&(_key instanceof NAEPublicKey)&& key instanceof NAEPrivateKey) {	
						// A private key replaces a previously set public key outright.
						logger.debug("engineInitDI","engineInit 1. Key values: this.key"+_key+ " key"+ key);
						_key = (NAEKey) key;
				}
				// Same name, version and session as the current key.
				else if (_key != null &&  _key.getName().equals(((NAEKey)key).getName())&&(_key.getKeyV() == ((NAEKey)key).getKeyV()) &&
						( (_key.getSession()== null&&((NAEKey)key).getSession()==null)||(_key.getSession().equals(((NAEKey)key).getSession())))
						) {
 					// Keys of a different class replace the current one; with the same class and
 					// the same original name, ignoring case, the current key object is kept and
 					// sameKey is set.
 					if(key != null && key.getClass().getName()!=_key.getClass().getName()){
							logger.debug("engineInitDI","engineInit 2. Key values: this.key"+_key+ " key"+ key);
							_key = (NAEKey) key;
					}
					else {
		 			NAEKey newKey = (NAEKey) key;
					if ((newKey.getOrgName()!= null) && (newKey.getOrgName().equalsIgnoreCase(_key.getOrgName()))) {
							logger.debug("engineInitDI","engineInit samekey");							
							sameKey = true;
					} else {
							_key = (NAEKey) key;
					} 
				}
				}
				else {
					logger.debug("engineInitDI","engineInit 3. Key values: this.key"+_key+ " key"+ key);
					_key = (NAEKey) key;
				}
				// currentOperation is set only for encrypt and decrypt, not for wrap.
				if(opmode == Cipher.DECRYPT_MODE  || opmode == Cipher.ENCRYPT_MODE ) {
					_key.currentOperation=opmode;
				}
				_chainedOperations = null;
			
			
					
			
		}

		this.random = random;

		// Encrypting with all active versions needs a versioned key.
		if(_key!= null && _key._encryptAll&&!_key.isVersioned()) {
			logger.error("engineInitDI","Cannot set EncryptWithAllActiveVersions: key is not versioned.");
			throw new InvalidKeyException("Cannot set EncryptWithAllActiveVersions: key is not versioned.");
		}
		logger.debug("engineInitDI","Ops: " + (_opName == encryptOp));
		// encryptAll is only honoured for encryption; decryption with the same key clears it.
		if(_key != null && _key._encryptAll && _opName ==encryptOp) {
			logger.debug("engineInitDI","engineInit() set to #all to true: " + _key._encryptAll);
			encryptAll=true;
		} else {
			encryptAll=false;
		}

		// Caching is checked per key kind: symmetric keys use s_keyCacheEnabled and other keys
		// a_keyCacheEnabled, and either enabled value counts. On this branch only the log line
		// runs; the local cipher is built later by initializeCipher from engineDoFinalDI.
		if ((_key != null && _key.isSymmetric() && (Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED || Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK) )||
				(_key != null && !_key.isSymmetric() && (Config.a_keyCacheEnabled == Config.KEY_CACHE_ENABLED || Config.a_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK) )) {
			logger.debug("engineInitDI", "Symmetric key caching is enabled: doing local encryption."+
	"Actual Init operation is in doFinal: " + _key+" encryptAll: "+encryptAll+" key: "+key);
		}
		else {
		initBackend(_opmode, _key, _paramSpec);

		// The column id from the parameters is kept as text and as bytes; the bytes go into the
		// operation list sent to the server.
		if (_paramSpec instanceof NAEIvAndDbColumnIdParameterSpec) {
			_dbColumnId = ((NAEIvAndDbColumnIdParameterSpec) _paramSpec).getDbColumnId();
			if (_dbColumnId != null) {
				logger.debug("engineInitDI","dbColumnId = {}", _dbColumnId);
				dbColumnIdBytes = DalberexProvider.toByteArray(_dbColumnId);
			}
		}
		// keyHash sums the mode, the key name's hash and the version; an Integer hashes to its own
		// value, so mode 1 with version 3 contributes 4 before the algorithm, chained-operations,
		// column-id, hex-IV and DI-marker hashes are added, with ordinary int overflow.
		keyHash = _opmode;
		if (_key != null) {
			keyHash += _key.keyName.hashCode();
			if (_key.isVersioned()) {
				Integer i = null;
				// A keyVersion of -1 means the version is not resolved yet, so getKeyVersion is
				// asked for it.
				if(_key.keyVersion == -1) {
					i = new Integer(_key.getKeyVersion());
				}
				else {
					i = new Integer(_key.keyVersion);
				}
				keyHash += i.hashCode();
			}
		}
		if (_algName != null) {
			keyHash += _algName.hashCode();
		}
		if (_chainedOperations != null) {
			keyHash += _chainedOperations.hashCode();
		}
		if (_dbColumnId != null) {
			keyHash += _dbColumnId.hashCode();
		}
		if (iv != null) {
			keyHash += DalberexProvider.byteArray2Hex(iv).hashCode();
		}
		if (_disearch) {
			keyHash += DI.hashCode();
		}
		
		// The true flag marks this HashKey as built by the DI init.
		hashKeyValue = new HashKey(_opmode, _key, _chainedOperations, _dbColumnId, _algName,iv,true,objectCreationTimestamp);
		resetConnectionState();

		// Be sure that the session is OK, and mark its location.
		NAESessionInterface session = null;
		if(_chainedOperations != null){
			session = _chainedOperations.getSession();
		}
		else{
			session = _key.getSession();
		}
		// A present session has its timed-out connections closed; a key or chained operations
		// without one are bound to the global session so doFinal later uses that same session.
		try {
			if (session != null) {
				session.closeTimedoutConnections();
			}
			else {
				// We need to ensure that EngineDoFinal uses the same session
				if (_key != null) {
					session = DalberexProvider.getGlobalSession();
					_key.setSession(session);
				}
				else if (_chainedOperations != null) {
					session = DalberexProvider.getGlobalSession();
					_chainedOperations.session = session;
				}
			}
		}

		catch (IOException e) {
			logger.error("engineInitDI","Cannot get global session {}", e);
			throw new NAEException(e);
		} catch (XMLException e) {
			logger.error("engineInitDI","Cannot get global session {}", e);

		}
	
		logger.exit("engineInitDI");
	}
	}
	
	public byte[] engineDoFinalDI(byte[] input, int inputOffset,int inputLen,int actualLen)
	throws IllegalBlockSizeException, BadPaddingException {
		logger.entry("engineDoFinalDI");
		if (logger.isDebugEnabled()) {
			if(_key!=null) {
				logger.debug("engineDoFinalDI","engineDoFinal 1: .......................Operation" +_key.currentOperation+".........................");
			}
			logger.debug("engineDoFinalDI","param input.length = {}", (input == null ? -1 : input.length));
			logger.debug("engineDoFinalDI","param inputOffset = {}", inputOffset);
			logger.debug("engineDoFinalDI","param inputLen = {}", inputLen);
			logger.debug("engineDoFinalDI","at start _sendBufferCount = {}", getSendBufferCount());
			logger.debug("engineD,oFinalDI","at start _sentBytes = {}", sentBytes);
		}
		
		// The local cipher is built once per DI init, except in encrypt-all mode, which builds its
		// own ciphers per version.
		if (!updateInit && !encryptAll) {
			initializeCipher();
			updateInit = true;
		}
		
		if (input == null) {
			input = getEmptyBytes();
		}
		byte[] tmp;
		// Chained operations get a fixed 8196-byte result buffer.
		if (_chainedOperations != null) {
			tmp = new byte[8196];
		} else {

			// The buffer holds one result per active version. Example: 3 active versions and an
			// output size of 48 give 144 bytes. A failed lookup leaves the length 0, which is
			// accepted only when key caching applies.
			if(encryptAll) {
				int len = 0;
				try {
					len = _key.getActiveKeyVersions() * engineGetOutputSize(inputLen);
				} catch (NAEException ex) {
					logger.error("engineDoFinalDI", "Cannot get active versions of the key " + ex.getMessage());
				} catch (InvalidParameterException ex) {
					logger.error("engineDoFinalDI", "Cannot get active versions of the key " + ex.getMessage());
				}
				if (len == 0 && !isSymmetricCacheEnabled()) {
					logger.error("engineDoFinalDI", "Cannot get active versions of the key.");
					throw new NAEException("Cannot get active versions of the key.");
				}
				tmp = new byte[len];
			} else if(_disearch){
				int len = _key.getActiveKeyVersions() * engineGetOutputSize(actualLen);
				len += _key.getRestrictedKeyVersions() * engineGetOutputSize(actualLen);
				if (len == 0) {
					logger.error("engineDoFinalDI", "Cannot get active versions of the key.");
					throw new NAEException("Cannot get active versions of the key.");
				}
				tmp = new byte[len];
			} else {

				// Non-secret keys get a fixed-size buffer.
				if(!(_key instanceof NAESecretKey)) {
					// Non-secret keys get a fixed 1024-byte buffer instead of a computed size.
					tmp = new byte[1024];
				} else {
					tmp = new byte[engineGetOutputSize(inputLen)];
				}
			}
			// In FIPS mode an empty buffer is replaced by 1024 bytes.
			if(Config.s_fipsMode  && tmp.length == 0) {
				tmp = new byte[1024];
			}
		}
		int result = 0;
		try {
			result = engineDoFinal(input, inputOffset, inputLen, tmp, 0);
			if (logger.isDebugEnabled()) {
				logger.debug("engineDoFinalDI","engineDoFinal1 engineDoFinal2 call result : "+result);
			}
		} catch (ShortBufferException e) {
			// This should never happen, as we are allocating our own presumably
			// sufficient buffer.
			logger.error("engineDoFinalDI","Short output buffer: {}", e);
			throw new NAEException(e.getMessage());
		}
		// -1 from engineDoFinal signals a failed operation.
		if (result == -1) { // Crypto failed
			logger.error("engineDoFinalDI","Crypto failed");
			throw new NAEException("Crypto failed");
		}
		byte[] retBuf = new byte[result];

		// When handleLocalEncryptAll had to grow its output because key info changed, it stored
		// the larger array in encryptAllBuf; results are copied from there instead, and the field
		// is cleared for the next call.
		if(this.get_encryptAllBuf()!=null && this.get_encryptAllBuf().length > 0) {
			if(encryptAll) {
				tmp = this.get_encryptAllBuf();	
			}
			if (logger.isDebugEnabled()) {
				logger.debug("engineDoFinalDI","Update tmp buf in engineDoFinal");
			}
			this.set_encryptAllBuf(null);
		}	
		if (logger.isDebugEnabled()) {
			logger.debug("engineDoFinalDI","Tmp: "+tmp.length+"retbuf: "+ retBuf.length+"result: "+result);
		}
		System.arraycopy(tmp, 0, retBuf, 0, result);
		if (logger.isInfoEnabled()) {
			logger.exit("engineDoFinalDI",result);
		}
		return retBuf;
	}
	
	
	/**
	 * Clears updateInit so the next update or doFinal rebuilds the local cipher, then delegates;
	 * parameter errors are reported as InvalidKeyException with the cause kept.
	 */
	@Override
	public void engineInit(int opmode,Key key,SecureRandom random) throws InvalidKeyException {
		setUpdateInit(false);
		try {
			engineInit(opmode, key, (AlgorithmParameters) null, random);
		} catch (InvalidAlgorithmParameterException e) {
			logger.error("engineInit","InvalidAlgorithmParameter: {}", e);
			InvalidKeyException ikException = new InvalidKeyException(e.getMessage());
			if(e.getCause() != null) {
				ikException.initCause(e.getCause());
			}
			throw ikException;
		}
	}

	/**
	 * Only an IvParameterSpec can be taken from the parameters; a missing spec is rejected and a
	 * conversion failure is rethrown as InvalidAlgorithmParameterException with its cause.
	 */
	@Override
	public void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (logger.isInfoEnabled()) {
			logger.entry("engineInit");
		}
		AlgorithmParameterSpec spec = null;
		try {
			if (params != null) {
				spec = params
						.getParameterSpec(IvParameterSpec.class);
				if (spec == null) {
					throw new InvalidAlgorithmParameterException(
					"Invalid algorithm parameter");
				}
			}
			engineInit(opmode, key, spec, random);
		} catch (InvalidParameterSpecException e) {
			logger.error("engineInit","Null algorithm parameters: {}", e);
			InvalidAlgorithmParameterException iapException = new InvalidAlgorithmParameterException(e.getMessage());
			if(e.getCause() != null) {
				iapException.initCause(e.getCause());
			}
			throw iapException;
		}
		logger.exit("engineInit");
	}

	/***
	 * (non-Javadoc)
	 * @see javax.crypto.CipherSpi#engineInit(int, java.security.Key, java.security.spec.AlgorithmParameterSpec, java.security.SecureRandom)
	 */
	@Override
	public void engineInit(int opmode, Key key, AlgorithmParameterSpec params,SecureRandom random) throws InvalidAlgorithmParameterException, InvalidKeyException,NAEException {
		// Validates mode and key type, selects or keeps the key, loads policy and key info, then
		// either prepares the server-side operation or, when key caching applies, leaves the work
		// to initializeCipher, which runs after every init that does not throw.
		if (logger.isInfoEnabled()) {
			logger.entry("engineInit");
		}
		try {
			// The column id is taken first so the catch at the end can decide whether an
			// NAEException is swallowed.
			if (params instanceof NAEIvAndDbColumnIdParameterSpec) {
				_dbColumnId = ((NAEIvAndDbColumnIdParameterSpec) params).getDbColumnId();
				dbColumnIdBytes = DalberexProvider.toByteArray(_dbColumnId);
			
				if (logger.isDebugEnabled()) {
					logger.debug("engineInit",_dbColumnId);
				}
			}
		_updateCalled=false;
		// connectionReset records whether this is the first init on the instance (no key set yet).
		if (_key == null) {
			setConnectionReset(true);
		} else {
			setConnectionReset(false);
		}
		
		enforcePolicyForKey(key);
		setRemoteCipherInit(false);
		if (params instanceof IvParameterSpec) {
			_paramSpec = new HexIvParameterSpec((IvParameterSpec) params);
		}
	
		if (params instanceof HexIvParameterSpec) {
			_paramSpec =   params;
		} else {
				_paramSpec =  params;			
		}
		
		if (_paramSpec!= null) {
			if (logger.isDebugEnabled()) {
				logger.debug("engineInit","_paramSpec :" + _paramSpec.getClass());
			}
			if (logger.isDebugEnabled()) {
				logger.debug("engineInit","params :"+ params);
			}
			// Any non-null params counts as a user-supplied IV; engineDoFinal then takes the IV
			// from the spec instead of deriving a default one, except for FPE.
			userSuppliedIv = true;
		}
		else {
			if (logger.isDebugEnabled()) {
				logger.debug("engineInit","params :"+ params);
			}
			userSuppliedIv = false;
		}
		String algName = null;
		if(_algName != null) {
			algName =_algName.getAlgorithmName();
		}
		if (opmode == Cipher.ENCRYPT_MODE) {
			_opName = getEncryptOp();
			
			if (algName != null) {
				if (algName.indexOf("RSA") != -1) {
					if (! (key instanceof NAEPublicKey)) {
						throw new NAEException("NAE public key expected for encryption");
					}
				}
				else  {
					if (! (key instanceof NAESecretKey)) {
						throw new NAEException("NAE secret key expected for encryption");	
					}
					// Secret keys whose keySize is above 256 are refused with error code 1323.
					if( ((NAEKey)key).keySize > 256) {
						NAEException naeException = new NAEException("Invalid algorithm/key pair");
						naeException.setErrorCode(1323);
						throw naeException;
					}
				}
			}
		} else if (opmode == Cipher.DECRYPT_MODE) {
			_opName = getDecryptOp();
			
			if (algName != null) {
				if (algName.indexOf("RSA") != -1) {
					if (! (key instanceof NAEPrivateKey)) {
						throw new NAEException("NAE private key expected for decryption");				
					}
				}
				else {
					if (! (key instanceof NAESecretKey)) {
						throw new NAEException("NAE secret key expected for decryption");
					}
					// The same keySize limit and error code apply to decryption.
					if( ((NAEKey)key).keySize > 256) {
						NAEException naeException = new NAEException("Invalid algorithm/key pair");
						naeException.setErrorCode(1323);
						throw naeException;
					}
				}
			}
			
		} else if (opmode == Cipher.WRAP_MODE) {
			_opName = wrapOp;
		} else {
			logger.error("engineInit","Only ENCRYPT, DECRYPT and WRAP modes are supported");
			throw new InvalidAlgorithmParameterException(
			"Only ENCRYPT, DECRYPT and WRAP modes are supported");
		}

		if (_opmode != -1 && opmode != _opmode) {
			localInit = false;
		}
		_opmode = opmode;
		if (key == null) {
			throw new InvalidKeyException("Null key");
		}
		

		if (key instanceof ChainedOperations) {
			_chainedOperations = (ChainedOperations) key;
			key = null;
		} else {
			if (! (key instanceof NAEKey)) {
				logger.error("engineInit","An instance of NAEKey expected");
				throw new InvalidKeyException("An instance of NAEKey expected");			
			}
			
			
			
				// A private key replaces a previously set public key.
				if (_key != null &&(_key instanceof NAEPublicKey)&& key instanceof NAEPrivateKey) {	
						if (logger.isDebugEnabled()) {
							logger.debug("engineInit","engineInit 1. Key values: this.key"+_key+ " key"+ key);
						}
						_key = (NAEKey) key;
				}
				// Same name, version and session as the current key.
				else if (_key != null &&  _key.getName().equals(((NAEKey)key).getName())&&(_key.getKeyV() == ((NAEKey)key).getKeyV()) &&
						( (_key.getSession()== null&&((NAEKey)key).getSession()==null)||(_key.getSession().equals(((NAEKey)key).getSession())))
						) {
 					if(key != null && key.getClass().getName()!=_key.getClass().getName()){
						 if (logger.isDebugEnabled()) {
							logger.debug("engineInit","engineInit 2. Key values: this.key"+_key+ " key"+ key);
						 }
							_key = (NAEKey) key;
					}
					else {
		 			NAEKey newKey = (NAEKey) key;
					if ((newKey.getOrgName()!= null) && (newKey.getOrgName().equalsIgnoreCase(_key.getOrgName()))) {
							setSameKey(true);
					} else {
							_key = (NAEKey) key;
					} 
				}
				}
				else {
					if (logger.isDebugEnabled()) {
						logger.debug("engineInit","engineInit 3. Key values: this.key"+_key+ " key"+ key);
					}
					_key = (NAEKey) key;
				}
				if(opmode == Cipher.DECRYPT_MODE  || opmode == Cipher.ENCRYPT_MODE ) {
					_key.currentOperation=opmode;
				}
				_chainedOperations = null;
			
			
					
			
		}

		this.random = random;

		if(_key!= null && _key._encryptAll&&!_key.isVersioned()) {
			logger.error("engineInit","Cannot set EncryptWithAllActiveVersions: key is not versioned.");
			throw new InvalidKeyException("Cannot set EncryptWithAllActiveVersions: key is not versioned.");
		}
		if (logger.isDebugEnabled()) {
			logger.debug("engineInit","Ops: " + (_opName == getEncryptOp()));
		}
		if(_key != null && _key._encryptAll && _opName ==getEncryptOp()) {
			if (logger.isDebugEnabled()) {
				logger.debug("engineInit","engineInit() set to #all to true: " + _key._encryptAll);
			}
			encryptAll=true;
		} else {
			encryptAll=false;
		}

		if ((_key != null && _key.isSymmetric() && (Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED || Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK) )||
				(_key != null && !_key.isSymmetric() && (Config.a_keyCacheEnabled == Config.KEY_CACHE_ENABLED || Config.a_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK) )) {
			if (logger.isDebugEnabled()) {
				logger.debug("engineInit", "Symmetric key caching is enabled: doing local encryption."+
						"Actual Init operation is in doFinal: " + _key+" encryptAll: "+encryptAll+" key: "+key);
			}
			// Bulk operations need the server-side operation ready even when the key is cached.
			if (bulkOperation != null && bulkOperation.isBulkOperation()) {
				// Bulk operations initialize the backend here as well.
				initBackend(_opmode, _key, _paramSpec);
			}
		}
		else {
		      initBackend(_opmode, _key, _paramSpec);

		if (_paramSpec instanceof NAEIvAndDbColumnIdParameterSpec) {
			_dbColumnId = ((NAEIvAndDbColumnIdParameterSpec) _paramSpec).getDbColumnId();
			if (_dbColumnId != null) {
				logger.debug("engineInit","dbColumnId = {}", _dbColumnId);
				dbColumnIdBytes = DalberexProvider.toByteArray(_dbColumnId);
			}
		}
		keyHash = _opmode;
		if (_key != null) {
			keyHash += _key.keyName.hashCode();
			if (_key.isVersioned()) {
				Integer i = null;
				if(_key.keyVersion == -1) {
					i = new Integer(_key.getKeyVersion());
				}
				else {
					i = new Integer(_key.keyVersion);
				}
				keyHash += i.hashCode();
			}
		}
		if (_algName != null) {
			keyHash += _algName.hashCode();
		}
		if (_chainedOperations != null) {
			keyHash += _chainedOperations.hashCode();
		}
		if (_dbColumnId != null) {
			keyHash += _dbColumnId.hashCode();
		}
		// Unlike the DI init, this hash has no IV or DI term, and the HashKey flag is false.
		hashKeyValue = new HashKey(_opmode, _key, _chainedOperations, _dbColumnId, _algName,iv,false,objectCreationTimestamp);
		resetConnectionState();

		// Be sure that the session is OK, and mark its location.
		NAESessionInterface session = null;
		if(_chainedOperations != null){
			session = _chainedOperations.getSession();
		}
		else{
			session = _key.getSession();
		}
		try {
			if (session != null) {
				session.closeTimedoutConnections();
			}
			else {
				// We need to ensure that EngineDoFinal uses the same session
				if (_key != null) {
					session = DalberexProvider.getGlobalSession();
					_key.setSession(session);
				}
				else if (_chainedOperations != null) {
					session = DalberexProvider.getGlobalSession();
					_chainedOperations.session = session;
				}
			}
		}

		catch (IOException e) {
			logger.error("engineInit","Cannot get global session {}", e);
			throw new NAEException(e);
		} catch (XMLException e) {
			logger.error("engineInit","Cannot get global session {}", e);

		}
		if (logger.isDebugEnabled()) {
			logger.exit("engineInit");
		}
		}
		} catch (NAEException e){
			// When a column id is set, an NAEException from init is only logged and
			// initializeCipher still runs; without one it is rethrown.
			if(_dbColumnId == null){
				throw e;
		}
			logger.error("engineInit: Consuming error for replacement ",e.getMessage());
		}
		// Runs after every init that does not throw, so a cached key gets its local cipher right
		// away; initializeCipher does nothing when no key cache applies.
		initializeCipher();
	}

	private void setConnectionReset(boolean b) {
		this.connectionReset = b;
		
	}

	/**
	 * Initializes FIPS once per session: the session is marked first, then the FIPS helper is
	 * initialized. The lock is this cipher instance, not the session.
	 */
	synchronized void initFipsSession(FipsUtility fu,NAESessionInterface session) throws FipsException {
		if(!session.isFipsInit()){
			session.fipsInit();
			fu.initFips();
		}
	}
	
	@Override
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) throws IllegalStateException {
		if (logger.isInfoEnabled()) {
			logger.entry("engineUpdate");
		}
		if (logger.isDebugEnabled()) {
			logger.debug("engineUpdate","Calling Initialization() before flag was : "+isUpdateInit());
		}
		// Initialization runs on the first update of each operation, since init and a completed
		// local doFinal clear _updateCalled.
		if (!isUpdateInit()|| !_updateCalled) {
			initializeCipher();
			setUpdateInit(true);
			_updateCalled = true;
		}

		// Sized through engineGetOutputSize, so this wrapper needs a local cipher.
		byte[] tmp = new byte[engineGetOutputSize(inputLen)];
		int result = 0;
		try {
			result = engineUpdate(input, inputOffset, inputLen, tmp, 0);
		} catch (ShortBufferException e) {
			// This should never happen, as we are allocating our own presumably
			// sufficient buffer.
			logger.error("engineUpdate","Short output buffer: {}", e);
			throw new IllegalStateException(e.getMessage());
		}
		// -999 is the timeout code from remoteUpdate.
		if (result == -999) {
			throw new IllegalStateException("Socket time out error in remote update");
		}
		// Zero means the input was only staged; callers get null instead of an empty array.
		if (result <= 0) {
			return null;
		}
		byte[] retBuf = new byte[result];
		System.arraycopy(tmp, 0, retBuf, 0, result);
		if (logger.isInfoEnabled()) {
			logger.exit("engineUpdate",result);
		}
		return retBuf;
	}

	/***
	 * (non-Javadoc)
	 * Byte arrays are logged by their length only.
	 * @see javax.crypto.CipherSpi#engineUpdate(byte[], int, int, byte[], int)
	 */
	@Override
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) throws ShortBufferException,
			IllegalStateException {
		// Processes part of a multi-part operation: locally through localCipher when it exists,
		// with lazy decrypt initialization and version-header handling, or remotely through
		// remoteUpdate, which stages and streams the data.
		if (logger.isInfoEnabled()) {
			logger.entry("engineUpdate");
		}
		if (logger.isDebugEnabled()) {
			if (_key != null) {
				logger.debug("engineUpdate","...................engineUpdate2................."
						+ isUpdateInit()+ "operation: "
						+ _key.currentOperation+ " version: "+_key.getKeyVersion());
			}
			logger.debug("engineUpdate","param input.length = {}", (input == null ? -1
					: input.length));
			logger.debug("engineUpdate","param inputOffset = {}", inputOffset);
			logger.debug("engineUpdate","param inputLen = {}", inputLen);
			logger.debug("engineUpdate","param output.length = {}", (output == null ? -1
					: output.length));
			logger.debug("engineUpdate","param outputOffset = {}", outputOffset);
			logger.debug("engineUpdate","at start _sendBufferCount = {}", getSendBufferCount());
			logger.debug("engineUpdate","at start _sentBytes = {}", sentBytes);
		}
		
		// initialInputLen keeps the length including any version header, because the remote
		// fallbacks must send the data unchanged.
		int initialInputLen = inputLen; 
		if (!isUpdateInit()|| !_updateCalled) {
			initializeCipher();
			setUpdateInit(true);
			_updateCalled = true;
		}
		Key _encKey = null;
		try {
			/***
			 * localCipher is null when the operation is done remotely.
			 */
			if (localCipher != null) {
				// Decryption initializes the local cipher lazily on the first update because the
				// key version comes from the header of the data.
				byte[] ciphertext = null;
				try {

					if( _opmode == Cipher.DECRYPT_MODE && !updateLocalInit) {
						NAESessionInterface session = _key.getSession();
						if(session == null) {
							session =  DalberexProvider.getGlobalSession();
						}

						String name = _key.getName();
						NAEKey key = null;

						// A fresh key object of the same kind is fetched by name, and the current
						// version is copied onto it below.
						if (_key instanceof NAESecretKey) {
							key = NAEKey.getSecretKey(name, session);
						}
						else if (_key instanceof NAEPublicKey) {
							key = NAEKey.getPublicKey(name, session);
						}
						else {
							key = NAEKey.getPrivateKey(name, session);
						}
						int thisKeyVersion = -1;
						try {
							thisKeyVersion = _key.getKeyVersion();
						} catch (NAEException ex) {
							logger.error("engineUpdate","DECRYPT MODE UPDATE: Error in getting KeyVersion: " + ex.getMessage());
						} catch (InvalidParameterException ex) {
							logger.error("engineUpdate","DECRYPT MODE UPDATE: Error in getting KeyVersion: " + ex.getMessage());
						}
						if (logger.isDebugEnabled()) {
							logger.debug("engineUpdate","This key version: " + thisKeyVersion);
						}
						// Reset key version to the original one.
						if(_key != null && thisKeyVersion >= 0){
							// Only a resolved, non-negative version is copied to the fresh key.
							if (logger.isDebugEnabled()) {
								logger.debug("engineUpdate","Restore key verison to " + thisKeyVersion);
							}
							key.setKeyVersion(thisKeyVersion);

						}
						// applyNonExportablePloicy is false only for a non-exportable key whose
						// key info loaded; then no local key is fetched here.
						if(applyNonExportablePloicy(_key,isKeyInfoError(),_key.isExportable(),false)){
							_encKey = session.getLocalKey(_key);
							DalberexUtils.clearSpecKeyData(_encKey);
						}
						if(_encKey == null) {
							name = null;
							if(applyNonExportablePloicy(_key,isKeyInfoError(),_key.isExportable(),false)){
								_encKey = session.getLocalKey(_key);
								DalberexUtils.clearSpecKeyData(_encKey);
							}
							if(_encKey == null) {
								// A non-exportable key with good key info is decrypted by the
								// server instead; the header is marked unread so the server
								// receives the full input.
								if (!isKeyInfoError() && !_key.isExportable() && _opName == decryptOp) {
									if (logger.isWarnEnabled()) {
										logger.warn("engineUpdate","engineUpdate() Key is not Exportable doing operation remotely");
									}
									setHeaderRead(false);
									return remoteUpdate(input, inputOffset, initialInputLen, output, outputOffset);
								} else {
									throw new InvalidKeyException("Cannot get key for local encryption.");
								}
							}
						}
						// Skipped only when the first local key lookup failed and the key version
						// is 0.
						if (name != null || thisKeyVersion != 0) {
							int version = -1;
							// Version-0 data has no header; this ciphertext array is only read
							// once headerRead is set, which this case does not do.
							if (thisKeyVersion == 0) {
								ciphertext = new byte[inputLen];
							} else {
								// Example: 35 input bytes leave a 32-byte ciphertext after the
								// 3-byte header; readVersionHeader returns -1 when the first byte
								// is not the 0x10 marker.
								ciphertext = new byte[inputLen-3];
								version = readVersionHeader(input,inputOffset,inputLen,ciphertext);
							}
							if (version > 0) {
							// A header naming another version switches the key to that version and
							// reloads its info; if reloading fails, the header version is set
							// again so it still wins.
							if (version != thisKeyVersion) {
									logger.debug("engineUpdate","engineUpdate() version != thisKeyVersion Update the thisKeyVersion to version: "+version);

									_key.setKeyVersion(version);
									try {
										_key.resetInfo();
								logger.debug("engineUpdate","After reset key info "+ _key.getKeyVersion());
								} catch (NAEException ex) {
									logger.error("engineUpdate","Error while reseting info:"+ex.getMessage());
									logger.debug("engineUpdate","After reset key info "+ _key.getKeyVersion());
									_key.setKeyVersion(version);
								} catch (InvalidParameterException ex) {
									logger.error("engineUpdate","Error while reseting info:"+ex.getMessage());
									logger.debug("engineUpdate","After reset key info "+ _key.getKeyVersion());
									_key.setKeyVersion(version);
								}
							}
								// The length excludes the header from here on.
								inputLen = inputLen-3;
								setVersionedKey(true);
								setHeaderRead(true);
								_encKey = session.getLocalKey(_key);
								DalberexUtils.clearSpecKeyData(_encKey);
								if(_encKey == null) {
									logger.error("engineUpdate","Cannot get key for local encryption.");
									if (!isKeyInfoError() && !_key.isExportable() && _opName == decryptOp) {
										logger.warn("engineUpdate","engineUpdate() Key is not Exportable doing operation remotely");
										setVersionedKey(true);
										setHeaderRead(false);
										return remoteUpdate(input, inputOffset, initialInputLen, output, outputOffset);
									} else {
										throw new InvalidKeyException("Cannot get key for local encryption.");
									}
								}
							} else {
								// Data without a usable header uses the key's current version; a
								// missing local key sends non-exportable keys to the server and
								// fails for all others.
								_encKey = session.getLocalKey(_key);
								DalberexUtils.clearSpecKeyData(_encKey);

								if(_encKey == null) {
									logger.error("engineUpdate","Cannot get key for local encryption.");
									if (!isKeyInfoError() && !_key.isExportable() && _opName == decryptOp) {
										logger.warn("engineUpdate","engineUpdate() Key is not Exportable doing operation remotely");
										setHeaderRead(false);
										return remoteUpdate(input, inputOffset, initialInputLen, output, outputOffset);
									} else {
										throw new InvalidKeyException("Cannot get key for local encryption.");
									}
								}
							}

						}
					// If IV is not set, we will generate IV here
					byte[] iv = null;
					// Without parameters an IV is derived: the mode is the text between the first
					// and last slash of the algorithm name, e.g. CBC for AES/CBC/PKCS5Padding;
					// names without a slash or in ECB mode get no IV.
					if(_paramSpec == null) {
						int firstIndex = _algName.getAlgorithmName().indexOf('/');
						int lastIndex = _algName.getAlgorithmName().lastIndexOf('/');

						String algMode = null;
						if(firstIndex!=-1 && lastIndex!=-1) {
							algMode =_algName.getAlgorithmName().substring(firstIndex+1, lastIndex);
						}
						if(algMode !=null && !algMode.equals("ECB")) {		
							String keyName = _key.getName();
							keyName = keyName +"#"+_key.getKeyVersion();

							// The session's cached default IV for name#version is preferred over
							// the key's own hex default IV.
							iv = session.getLocalDefaultIV(keyName);
							if(iv == null) {
								iv = generateDefaultIvFromKey();
							}

							_paramSpec = new IvParameterSpec(iv);
						}
					} else {
						// A supplied spec must be an IvParameterSpec or a subclass for this cast.
						iv = ((IvParameterSpec)_paramSpec).getIV();
					}

				
					// FIPS mode only accepts algorithm names starting with AES; the FIPS helper
					// gets the raw key bytes and the IV.
					if(Config.s_fipsMode) {
						if(!_algName.getAlgorithmName().startsWith("AES")){
							logger.error("engineUpdate","Local encryption failed with FIPS provider. {} algorithm is not supported in FIPS mode.",_algName.getAlgorithmName());
							throw new NAEException("Local encryption failed with FIPS provider. "+_algName.getAlgorithmName()+" algorithm is not supported in FIPS mode.");
						}
						fu = FipsUtility.getInstance();

						initFipsSession(fu, session);						
						if (_opmode==Cipher.ENCRYPT_MODE) {
							fu.encrypt_init(_encKey.getEncoded(), _algName.getAlgorithmName(), iv);
						}
						else {
							fu.decrypt_init(_encKey.getEncoded(), _algName.getAlgorithmName(), iv);
						}
					}

				// The key is fetched again right before init because earlier copies were cleared
				// after use.
				_encKey = session.getLocalKey(_key);

				localCipher.init(_opmode, _encKey, _paramSpec,
						getSecureRandom());
				DalberexUtils.clearSpecKeyData(_encKey);

				updateLocalInit = true;

				localInit = true;
				}

				// When the block above was skipped, a versioned key still has its header stripped
				// once per operation.
				if (isVersionedKey() && !isHeaderRead()) {
						ciphertext = new byte[inputLen-3];
						readVersionHeader(input,inputOffset,inputLen,ciphertext);
						setHeaderRead(true);
					}
				
					int ret=0;
				
					// The stripped ciphertext exists only in the call that read the header; later
					// updates pass their input through unchanged.
					if (isHeaderRead() && ciphertext != null) {
						if(Config.s_fipsMode) {
							if(!_algName.getAlgorithmName().startsWith("AES")){
								logger.error("engineUpdate","Local encryption failed with FIPS provider. {} algorithm is not supported in FIPS mode.",_algName.getAlgorithmName());
								throw new NAEException("Local encryption failed with FIPS provider. "+_algName.getAlgorithmName()+" algorithm is not supported in FIPS mode.");
							}
							ret = fu.crypto_update(ciphertext, 0, ciphertext.length, output, outputOffset);
						}
						else {
							ret = localCipher.update(ciphertext, 0,ciphertext.length, output, outputOffset);
						}	
					} else {
						if (Config.s_fipsMode) {
							if(!_algName.getAlgorithmName().startsWith("AES")){
								logger.error("engineUpdate","Local encryption failed with FIPS provider. {} algorithm is not supported in FIPS mode.",_algName.getAlgorithmName());
								throw new NAEException("Local encryption failed with FIPS provider. "+_algName.getAlgorithmName()+" algorithm is not supported in FIPS mode.");
							}
							ret = fu.crypto_update(input, inputOffset, inputLen, output,outputOffset);
						} else {
							ret = localCipher.update(input, inputOffset,inputLen, output, outputOffset);
						}
					}
				// Encryption prefixes the version header once per operation, in place in output,
				// so output needs 3 spare bytes past the result.
				if (_opmode == Cipher.ENCRYPT_MODE && !isHeaderWritten()){
					ret = writeVersionHeader(_key.getKeyVersion(),output,outputOffset,ret);
					setHeaderWritten(true);
				}
				
					return ret;
				} catch (IOException e) {
					logger.error("engineUpdate","Local encryption failed with {} provider. {}",Config.s_JCEProvider,e);
					throw new NAEException(e);
				} catch (NoSuchAlgorithmException e) {
					logger.error("engineUpdate","Local encryption failed with {} provider. {}",Config.s_JCEProvider,e);
					throw new NAEException(Config.s_JCEProvider+": "+e.getMessage());
				} catch (XMLException e) {
					logger.error("engineUpdate","Local encryption failed with {} provider. {}",Config.s_JCEProvider,e);
					throw new NAEException(e);
				} catch (InvalidKeyException e) {
					logger.error("engineUpdate","Local encryption failed with {} provider. {}",Config.s_JCEProvider,e);
					throw new NAEException(e);
				} catch (NoSuchProviderException e) {
					logger.error("engineUpdate","Local encryption failed with {} provider. {}",Config.s_JCEProvider,e);
					throw new NAEException(e);
				} catch (InvalidAlgorithmParameterException e) {
					logger.error("engineUpdate","Local encryption failed with {} provider. {}",Config.s_JCEProvider,e);
					throw new NAEException(e);
				} catch (FipsException e) {
					logger.error("engineUpdate","Local encryption failed with FIPS provider. {}",e);
					throw new NAEException(e);
				} 

				finally {
					// Key material is cleared on every exit, including the remote fallbacks.
					if(_key != null) {
						_key.clearKeyData();
					}
					DalberexUtils.clearSpecKeyData(_encKey);
				}
			} 

			// Remote encryption case

			
		int result = remoteUpdate(input, inputOffset, initialInputLen, output, outputOffset);
		// Returned unchanged: 0 means staged only, -999 a timeout.
		return result;
		}
		finally{
			if(_key != null) {
				_key.clearKeyData();
			}
			DalberexUtils.clearSpecKeyData(_encKey);
		}
	}

	/**
	 * The key's default IV is stored as hex text; null when the key has none.
	 */
	protected byte[] generateDefaultIvFromKey() {
		byte[] iv = null;
		if (_key != null && _key.getDefaultIV() != null) {
			iv = DalberexProvider.hex2ByteArray(_key.getDefaultIV());
		}
		return iv;
	}
	
	

	/**
	 * Returns false only when key info is available and the key is not exportable; the callers
	 * then skip the local key lookup.
	 */
	protected boolean  applyNonExportablePloicy(NAEKey key,boolean keyInfoError,boolean isExportable,boolean reset) {
		if(logger.isInfoEnabled()) {
			logger.entry("applyNonExportablePloicy",keyInfoError,isExportable);
		}

		if (!keyInfoError && !isExportable){
			
			if (logger.isDebugEnabled()) {
				logger.debug("applyNonExportablePloicy","Skip Export");
			}
			return false;
		}
		if(logger.isInfoEnabled()) {
			logger.exit("applyNonExportablePloicy");
		}
		return true;
	}



	/**
	 * True only when the first configured protocol entry is 1.
	 */
	private static boolean isProtocolOne() {
		int protocol = (Integer)Config.s_protocol.elementAt(0);
		if(protocol ==0 ) {
			return false;
		} else if (protocol == 1) {
			return true;
		}else {
			return false;
		}
	}	

	/**
	 * Streams input to the server in 4096-byte packets: small inputs are only staged, otherwise
	 * the staged buffer is topped up and sent, results are read, further full packets go straight
	 * from input, and the remainder is staged. Returns bytes written to output, 0 when only
	 * staged, or -999 on timeout.
	 */
	protected int remoteUpdate(byte[] input, int inputOffset, int inputLen, byte[] output,
			int outputOffset) throws ShortBufferException {
		if (logger.isInfoEnabled()) {
			logger.entry("remoteUpdate");
		}
		if(logger.isDebugEnabled()) {
			logger.debug("remoteUpdate","remoteUpdate: init > "+remoteUpdateInit);	
		}
		
			if (logger.isDebugEnabled()) {
				if (_key != null) {
					logger.debug("remoteUpdate","...................remoteupdate................."
							+ isUpdateInit()+ "operation: "
							+ _key.currentOperation +" version: "+_key.getKeyVersion());	
				}

				logger.debug("remoteUpdate","param input.length = {}", (input == null ? -1 : input.length));
				logger.debug("remoteUpdate","param inputOffset = {}", inputOffset);
				logger.debug("remoteUpdate","param inputLen = {}", inputLen);
				logger.debug("remoteUpdate","param output.length = {}", (output == null ? -1 : output.length));
				logger.debug("remoteUpdate","param outputOffset = {}", outputOffset);
				logger.debug("remoteUpdate","at start _sendBufferCount = {}", getSendBufferCount());
				logger.debug("remoteUpdate","at start _sentBytes = {}", sentBytes);
			}
			// A cached-key decryption that fell back to the server initializes the server-side
			// operation once.
			if((this.isSymmetricCacheEnabled()) && _opName == decryptOp && !remoteUpdateInit){
				initRemoteCipher();
				remoteUpdateInit =true;
			}
			
			_updateCalled=true;
			try {

				// A closed connection is dropped before use so obtainConnection can fetch a new
				// one.
				if (_connection != null && _connection.isClosed()) {
					cleanBadConnection();
				}

				if (_connection == null) {
					obtainConnection();
					setupConnection();	
				}

				OutputStream os = null;
				// With protocol 1 the buffered stream is always used; otherwise inputs of
				// MAX_BUFFERED_OUTPUT_SIZE bytes or more go to the raw stream.
				if(isProtocolOne()){
				os = _connection.getOutputStream();
				}
				else{
					if(inputLen < MAX_BUFFERED_OUTPUT_SIZE){
					os = _connection.getOutputStream();
					}
					else{
						os = _connection.getRawOutputStream();
					}
				}
				if (logger.isDebugEnabled()) {
					logger.debug("remoteUpdate", "Send request to NAE Server {}", _connection.getIPAddress());
				}

				int  curOffset  = outputOffset;



				sendHeaderIfNeeded2(false);


				int length = 0;

				AlgorithmElement algorithm = get_algName();
				// For AES/GCM decryption the stored tag is handed to processAuthTag; an empty
				// input array then ends the call, returning inputLen.
				if(algorithm != null && algorithm.getAlgorithmName().equals(AES_GCM_NO_PADDING) && _opmode == Cipher.DECRYPT_MODE ){
					processAuthTag(input, inputLen, authTagByte);
					if(input.length == 0){
						return inputLen;
					}
				}

				// Input that still fits is only staged and 0 is returned. Example: with 1000 bytes
				// staged, up to 3095 more bytes are staged.
				if (inputLen < 4096-getSendBufferCount()) {
					System.arraycopy(input, inputOffset, _sendBuffer, getSendBufferCount(), inputLen);
					setSendBufferCount(getSendBufferCount()+inputLen);
					if (logger.isDebugEnabled()) {
						logger.debug("remoteUpdate","when leaving _sendBufferCount = {}", getSendBufferCount());
						logger.debug("remoteUpdate","when leaving _sentBytes = {}", sentBytes);
					}	
					if (logger.isInfoEnabled()) {
						logger.exit("remoteUpdate", 0);
					}
					return 0;
				}
				// send out a full buffer from sendBuffer here,
				// keep track of how much we have sent for reconnect bookkeeping
				XMLRequest.writeSize(os, 4096L);
				// Top up the buffer from input. Example: 1000 staged and 10000 new bytes: 3096
				// fill the buffer, one 4096-byte packet follows straight from input, and 2808
				// bytes are staged.
				int tmpLen = 4096-getSendBufferCount();
				System.arraycopy(input, inputOffset, _sendBuffer, getSendBufferCount(), tmpLen);
				inputLen -= tmpLen;
				inputOffset += tmpLen;
				os.write(_sendBuffer);
				sentBytes += 4096;
				os.flush();
				setSendBufferCount(0);
				int retVal;
				int defaultBuffSize = Config.s_buffer_size;
				if(logger.isDebugEnabled()) {
					logger.debug("remoteUpdate","bufferSize confgured to "+defaultBuffSize);
				}
				// Results are read while more than Config.s_buffer_size sent bytes remain
				// unanswered and output has room; encrypt-all responses use readEncryptAllData.
				if(encryptAll) {
					do {	
					retVal = readEncryptAllData(output, curOffset);
					processedBytes +=retVal;
					curOffset = curOffset + retVal;
					} while((sentBytes - processedBytes) > defaultBuffSize && curOffset < output.length);
				} else {
					do {
					retVal = readChunk(output, curOffset);
					processedBytes += retVal;
					curOffset += retVal;
					} while((sentBytes - processedBytes) > defaultBuffSize && curOffset < output.length);
				}
				// Send packets the length of sendBuffer each time
				for (int i=0;i<inputLen/4096;i++) {
					// Each further full packet is written straight from input and followed by one
					// read.
					XMLRequest.writeSize(os, 4096L);
					os.write(input, inputOffset, 4096);
					_connection.getOutputStream().flush();
					inputOffset += 4096;
					sentBytes += 4096;
					retVal = readChunk(output, curOffset);
					processedBytes += retVal;
					curOffset += retVal;
				}
				inputLen = (inputLen%4096);

				if (inputLen > 0) {
					System.arraycopy(input, inputOffset, _sendBuffer, 0, inputLen);
					setSendBufferCount(inputLen);
				}
				// Session for the log line comes from the key, or from the chained operations
				// without a key.
				NAESessionInterface session =  _key==null?_chainedOperations.getSession():_key.getSession();
				if (logger.isInfoEnabled()) {
					logger.info("remoteUpdate", "[{}] [-] [{}] [{}] [op={}] [{}] {}", _connection.getLogString(),
							session != null?session.getUser():"",
							new Long(_connection.getConnectionID()),
							"CryptUpdate",describeKey(_key),"Success");
				}
				if (logger.isDebugEnabled()) {
					logger.debug("remoteUpdate","when leaving _sendBufferCount = {}", getSendBufferCount());
					logger.debug("remoteUpdate","when leaving _sentBytes = {}", sentBytes);
				}
				logger.exit("remoteUpdate",curOffset-outputOffset);
				return curOffset-outputOffset;
			}catch (SocketTimeoutException e) {
				resetConnectionState();
				cleanBadConnection();


				// log the error and  return to initial offset for retry.
				logger.error("remoteUpdate","Socket time out error while in remote update: ",e);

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
				NAEException.throwChainedException("Read error", e);
			} catch (Exception e) {
				resetConnectionState();
				cleanBadConnection();

				logger.error("remoteUpdate", "Read error: {}", e);
				NAEException.throwChainedException("Read error", e);
			}
			return -1;
		
	}

	/**
	 * Returns 0 in this class; remoteUpdate calls it for AES/GCM decryption with the stored tag.
	 */
	int processAuthTag(byte[] input, int inputLen, byte[] tagByte) throws IOException {
		return 0;
	}

	/**
	 * Reads encrypt-all results into the free part of output; a full buffer returns 0 without
	 * reading, and a non-positive read discards the connection and throws.
	 */
	int readEncryptAllData(byte[] output,int outputOffset) throws InvalidServerResponseException,IOException,ShortBufferException,GeneralSecurityException{
		logger.entry("remoteUpdate");
		int len = output.length-outputOffset;
		if(len == 0) {
			return 0;
		}

		int retVal = _connection.processEncryptAllData(output, outputOffset,len);
		if (retVal <= 0){
			logger.error("processEncryptAllData","Invalid server reponse");
			cleanBadConnection();
			throw new InvalidServerResponseException("Invalid server reponse");
		} 
		logger.exit("processEncryptAllData",retVal);
		return retVal;
	}
	/**
	 * Reads one chunk of results into the free part of output; a full buffer returns 0 without
	 * reading, and a non-positive read discards the connection and throws.
	 */
	int readChunk(byte[] output,int outputOffset) throws InvalidServerResponseException,IOException,ShortBufferException,GeneralSecurityException{
		logger.entry("processData");
		int len = output.length-outputOffset;
		if(len == 0) {
			return 0;
		}
		
			int retVal = _connection.processData(output,outputOffset,len);
			if (retVal <= 0){
				logger.error("processData","Invalid server response");
				cleanBadConnection();
				throw new InvalidServerResponseException("Invalid server reponse");
			}
		logger.exit("processData",retVal);
		return retVal;
	}

	/***
	 * For generic key requests, sets the key version to the last known MAK
	 * and records it in the session.
	 */
	void  restoreKeyVersion(NAESessionInterface session) {
		int lastMak = -1;
		// Example: maKey 4 sets version 4 and records name to 4; maKey -1 with name to 2 recorded
		// sets version 2; with nothing recorded the version becomes -1. Non-generic keys are left
		// unchanged.
		if (_key.isGenericRequest()) {
			_key.setKeyVersion(_key.maKey);
			if( _key.maKey >= 0 && session != null && session instanceof NAESession ) {
				NAESession naeSession = (NAESession) session;
				Map<String,Integer> maks =naeSession.getMaks();
				String keyName = _key.getName();
				maks.put(keyName,_key.maKey);

				if(maks.get(keyName) != null) {
					lastMak = maks.get(keyName);
				}

				if (logger.isInfoEnabled()) {
					logger.debug("initilizeCipher","initilizeCipher() MAK ="+_key.maKey+" session >lastMAK = "+lastMak+" map updated against key: "+keyName);
				}
			}
			else{

				if (session != null && session instanceof NAESession) {

					String keyName = _key.getName();
					NAESession naeSession = (NAESession) session;
					if (logger.isInfoEnabled()) {
						logger.debug("initilizeCipher","KeyName: " + keyName + " Maks: " + naeSession.getMaks());
					}

					if(naeSession.getMaks() != null && naeSession.getMaks().size() > 0) {
						if (naeSession.getMaks().get(keyName) != null) {
							lastMak = naeSession.getMaks().get(keyName);
						}
					}
				}

				if (logger.isInfoEnabled()) {

					logger.debug("initilizeCipher","initilizeCipher() DS DOWN set key version MAK ="+_key.maKey+" lastMAK = "+lastMak+" defaultIv: "+_key.defaultIV);
				}

				_key.setKeyVersion(lastMak);

			}
			if (logger.isInfoEnabled()) {
				logger.debug("initilizeCipher","State Version Restored to  " + _key.getKeyVersion());

			}
		}
	}

	/**
	 * Builds the local JCE cipher when key caching applies and, for encryption, initializes it
	 * with the cached key and IV; decryption only gets an uninitialized cipher here.
	 * Non-exportable keys switch to the server instead.
	 */
	void initializeCipher() {
		if (logger.isInfoEnabled()) {
			logger.entry("initilizeCipher");
		}
		Key _encKey = null;
		if(_key != null && ((_key.isSymmetric() && (Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED || Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK)) ||
				(!_key.isSymmetric() && (Config.a_keyCacheEnabled == Config.KEY_CACHE_ENABLED || Config.a_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK) ))){
			try {

				NAESessionInterface session = _key.getSession();
				if (session == null) {	
					session =  DalberexProvider.getGlobalSession();

				}
				_key.setSession(session);
				// The policy enforcer comes from the key's session, which must be an NAESession
				// here.
				policyEnforcer = ((NAESession)_key.getSession()).getPolicyEnforcer();

				//Initialize the local cipher
				if (logger.isDebugEnabled()) {
					logger.info("initilizeCipher","Algo:"+_algName.getAlgorithmName());
				}
				// FPE algorithms run on an AES/CBC/NoPadding cipher; the build time is recorded so
				// isLocalCipherExpired can age it.
				if(_algName!= null && _algName.getAlgorithmName().startsWith(FPE_ALGORITHM)){
					localCipher = Cipher.getInstance(AES_CBC_NO_PADDING, Config.s_JCEProvider);
					setLocalCipherUpdateTime(System.currentTimeMillis());
				}else{
					localCipher = Cipher.getInstance(_algName.getAlgorithmName(), Config.s_JCEProvider);
					setLocalCipherUpdateTime(System.currentTimeMillis());
				}
				// A new cipher instance starts uninitialized, and versionedKey is cleared until a
				// header is read.
				localInit = false;
				setVersionedKey(false);
				restoreKeyVersion(session);

					// Only encryption is initialized here; decryption waits for the data so its
					// version header can select the key.
					if (_opmode == Cipher.ENCRYPT_MODE) {
						_encKey = session.getLocalKey(_key);
						if(_encKey == null) {

							// A non-exportable key with good key info switches to the server once
							// and drops the local cipher, so update and doFinal take the remote
							// path.
							if (!isKeyInfoError() && !_key.isExportable()  ) {
								if (logger.isWarnEnabled()) {
									logger.warn("initilizeCipher","initilizeCipher() Key is not Exportable doing operation remotely: "+isRemoteCipherInit());
								}
								if (!isRemoteCipherInit()) {
									initRemoteCipher();
									setRemoteCipherInit(true);
								}

								localCipher = null;
								return; 
							}

							_encKey = session.getLocalKey(_key);
							if(_encKey == null) {
								logger.error("initilizeCipher","Cannot get key for local encryption.");
								throw new InvalidKeyException("Cannot get key for local encryption.");
							}
						}


						byte [] iv = null;
						// Bulk operations use the user spec when present, otherwise the default
						// spec.
						if (bulkOperation != null && bulkOperation.isBulkOperation()) {
							AlgorithmParameterSpec spec = bulkOperation.getUserProvidedSpec();
							if (spec != null) {
								_paramSpec = spec;
							} else {
								_paramSpec = bulkOperation.getDefaultSpec();
							}
						}
						// A spec that holds an IV is used as is; otherwise the same mode-based
						// default IV derivation as in engineUpdate applies.
						if(_paramSpec != null && ((IvParameterSpec)_paramSpec).getIV() != null){
							if (logger.isDebugEnabled()) {
								logger.debug("initilizeCipher","iv is set ");
							}
							iv = ((IvParameterSpec)_paramSpec).getIV();
						} else {
							if (logger.isDebugEnabled()) {
								logger.debug("initilizeCipher","this._paramSpec == null or (IvParameterSpec) _paramSpec).getIV() == null)");
							}
							int firstIndex = _algName.getAlgorithmName().indexOf('/');
							int  lastIndex =_algName.getAlgorithmName().lastIndexOf('/');
							String algMode = null; 
							if(firstIndex!=-1 && lastIndex!=-1) {
								algMode = _algName.getAlgorithmName().substring(firstIndex+1, lastIndex);
							}
							if(algMode !=null && !algMode.equals("ECB")) {		

								String keyName = _key.getName();

								keyName = keyName +"#"+_key.getKeyVersion();

								iv = session.getLocalDefaultIV(keyName);

								if(iv == null) {

									iv = generateDefaultIvFromKey();
								}

								_paramSpec = new IvParameterSpec(iv);
							}
						}
						if(Config.s_fipsMode) {
							if(!_algName.getAlgorithmName().startsWith("AES")  ){
								logger.error("initilizeCipher","Local encryption failed with FIPS provider. {} algorithm is not supported in FIPS mode.",_algName.getAlgorithmName());
								throw new NAEException("Local encryption failed with FIPS provider. "+_algName.getAlgorithmName()+" algorithm is not supported in FIPS mode.");
							}
							fu = FipsUtility.getInstance();

							initFipsSession(fu, session);
							if (_opmode==Cipher.ENCRYPT_MODE) {
								fu.encrypt_init(_encKey.getEncoded(), _algName.getAlgorithmName(), iv);
							}
							else {
								fu.decrypt_init(_encKey.getEncoded(), _algName.getAlgorithmName(), iv);
							}
						}

						// The key is fetched again for init because earlier copies may have been
						// cleared.
						_encKey = session.getLocalKey(_key);
						localCipher.init(_opmode, _encKey, _paramSpec, getSecureRandom());
						DalberexUtils.clearSpecKeyData(_encKey);
						localInit = true;

					}
			} catch (NoSuchAlgorithmException e) {
				logger.error("initilizeCipher","Local encryption failed with {} provider. {}",Config.s_JCEProvider,e);
				throw new NAEException(Config.s_JCEProvider+": "+e.getMessage());
			} catch (NoSuchPaddingException e) {
				logger.error("initilizeCipher","Local encryption failed with {} provider. {}",Config.s_JCEProvider,e);
				throw new NAEException(Config.s_JCEProvider+": "+e.getMessage());
			}
			catch (NoSuchProviderException e) {
				logger.error("initilizeCipher","Local encryption failed with {} provider. {}",Config.s_JCEProvider,e);
				throw new NAEException(Config.s_JCEProvider+": "+e.getMessage());
			}
			catch (IOException e) {
				logger.error("initilizeCipher","Local encryption failed with {} provider. {}",Config.s_JCEProvider,e);
				throw new NAEException(e);
			} 
			catch (XMLException e) {
				logger.error("initilizeCipher","Local encryption failed with {} provider. {}",Config.s_JCEProvider,e);
				throw new NAEException(e);
			}
			catch (FipsException e) {
				logger.error("initilizeCipher","Local encryption failed with FIPS provider. {}",e);
				throw new NAEException(e);
			}
			catch (InvalidKeyException e) {
				logger.error("initilizeCipher","Invalid key. {}",e);
				throw new NAEException(e);
			}  catch (InvalidAlgorithmParameterException e) {
				logger.error("initilizeCipher","Invalid Algorithm Parameter. {}", e);
				throw new NAEException(e);
			}
			finally {
				// Key material is cleared whether or not initialization succeeded.
				if(_key != null) {
					_key.clearKeyData();
				}
				DalberexUtils.clearSpecKeyData(_encKey);
			}  
			
		}
		if (logger.isInfoEnabled()) {
			logger.exit("initilizeCipher");
		}
	}

	boolean isConnectionReset() {
		return connectionReset;
	}

	/**
	 * Switches to the server: initRemoteCipher runs at most once, two specific failure messages
	 * become "Could not get connection" when the persistent cache is on, the flag is set even on
	 * failure, and the local cipher is dropped.
	 */
	public void setRemoteModeForFPE()  {
	  if(!isRemoteCipherInit()) {
		 try {
		   initRemoteCipher();
         } catch (InvalidParameterException e) {
           if(e.getMessage().contains("Cannot read cache from disk") & Config.s_persistCacheEnabled) {
               throw new NAEException("Could not get connection");
           }
           throw e;
         }catch (NAEException nae) {
	       if(nae.getMessage().contains("export is failed due to time out") & Config.s_persistCacheEnabled) {
	         throw new NAEException("Could not get connection");
	       }
         throw nae;
       } finally{
		   setRemoteCipherInit(true);
		 }
	  }
	  localCipher = null;
	}

	@Override
	public byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
			throws IllegalBlockSizeException, BadPaddingException {
		if (logger.isInfoEnabled()) {
			logger.entry("engineDoFinal");
		}
		if (logger.isDebugEnabled()) {
			if(_key!=null) {
			logger.debug("engineDoFinal","engineDoFinal 1: .......................Operation" +_key.currentOperation+".........................");
			}
			logger.debug("engineDoFinal","param input.length = {}", (input == null ? -1 : input.length));
			logger.debug("engineDoFinal","param inputOffset = {}", inputOffset);
			logger.debug("engineDoFinal","param inputLen = {}", inputLen);
			logger.debug("engineDoFinal","at start _sendBufferCount = {}", getSendBufferCount());
			logger.debug("engineDoFinal","at start _sentBytes = {}", sentBytes);
		}
		int result = 0;
		// FPE inputs of 56 bytes or fewer drop the IV parameters.
		if (_algName != null && input != null ) {
			if (inputLen <= 56 && _algName.getAlgorithmName().startsWith(FPE_ALGORITHM)) {
				_paramSpec = null;
			}
		}
		byte[] tmp = null;
		// Outside encrypt-all mode, a cipher not yet built for this init is built first; this
		// wrapper leaves updateInit for the five-argument doFinal to set.
		if(!isUpdateInit() && !encryptAll){
			initializeCipher();
		}
		if (input == null) {
			input = getEmptyBytes();
		}
		if (_chainedOperations != null) {
			// Buffer sizing matches engineDoFinalDI, except that DI sizing here uses inputLen.
			tmp = new byte[8196];
		} else {
			if(encryptAll) {
				int len = 0;
				try {
					len = _key.getActiveKeyVersions() * engineGetOutputSize(inputLen);
				} catch (NAEException ex) {
					logger.error("engineDoFinal", "Cannot get active versions of the key " + ex.getMessage());
				} catch (InvalidParameterException ex) {
					logger.error("engineDoFinal", "Cannot get active versions of the key " + ex.getMessage());
				}
				if (len == 0 && !isSymmetricCacheEnabled()) {
					logger.error("engineDoFinal", "Cannot get active versions of the key.");
					throw new NAEException("Cannot get active versions of the key.");
				}
				tmp = new byte[len];
			} else if(_disearch){
				int len = _key.getActiveKeyVersions() * engineGetOutputSize(inputLen);
				len += _key.getRestrictedKeyVersions() * engineGetOutputSize(inputLen);
				if (len == 0) {
					logger.error("engineDoFinal", "Cannot get active versions of the key.");
					throw new NAEException("Cannot get active versions of the key.");
				}
				tmp = new byte[len];
			} else {

				// Non-secret keys get a fixed-size buffer.
				if(!(_key instanceof NAESecretKey)) {
					tmp = new byte[1024];
				} else {
					tmp = new byte[engineGetOutputSize(inputLen)];
				}
			}
			if(Config.s_fipsMode  && tmp.length == 0) {
				tmp = new byte[1024];
			}
		}
		try {
			result = engineDoFinal(input, inputOffset, inputLen, tmp, 0);
			if (logger.isDebugEnabled()) {
				logger.debug("engineDoFinal","engineDoFinal1 engineDoFinal2 call result : "+result);
			}
		} catch (ShortBufferException e) {
			// This should never happen, as we are allocating our own presumably
			// sufficient buffer.
			logger.error("engineDoFinal","Short output buffer: {}", e);
			throw new NAEException(e.getMessage());
		}
		if (result == -1) { // Crypto failed
			logger.error("engineDoFinal","Crypto failed.");
			throw new NAEException("Crypto failed");
		}
		byte[] retBuf = new byte[result];

		// A larger buffer stored by handleLocalEncryptAll replaces tmp as the copy source, and the
		// field is cleared.
		if(this.get_encryptAllBuf()!=null && this.get_encryptAllBuf().length > 0) {
			if(encryptAll) {
				tmp = this.get_encryptAllBuf();	
			}
			this.set_encryptAllBuf(null);
		}		
		if (logger.isDebugEnabled()) {
			logger.debug("engineDoFinal","Tmp: "+tmp.length+"retbuf: "+ retBuf.length+"result: "+result);
		}
		System.arraycopy(tmp, 0, retBuf, 0, result);
		if (logger.isInfoEnabled()) {
			logger.exit("engineDoFinal",result);
		}
		return retBuf;
	}
	

	/**
	 * This method will return the number of IP address available load balancers. 
	 * @return the IP count of the last successful load balancer, or of the only one
	 */
	protected int getIPCountInAvailableLoadBalancers() {
		// The session is taken from the key, the chained operations, or the global session, in
		// that order; any failure is wrapped in NAEException.
		AbstractLoadBalancer[] loadBalancer = null;
		NAESessionInterface session = null;
		try {
			if(_key != null){
				session = _key.getSession();
				loadBalancer = session.getLoadBalancers();
			}else if(_chainedOperations != null) {
				session = _chainedOperations.getSession();
				loadBalancer = session.getLoadBalancers();
			}else{
				session = DalberexProvider.getGlobalSession();
				loadBalancer = session.getLoadBalancers();
			}
			if (session == null || loadBalancer == null ) {
				throw new NAEException("Could not get NAESession");
			}
			logger.debug("getIPCountInAvailableLoadBalancers","loadbalancer count: "+loadBalancer.length+" current loadbalancer id: "+((Session) session).getCurrentLoadBalancer()+" successful LB "+
					((Session) session).getCurrentLoadBalancer());

			if ( loadBalancer.length > 1) {
				// Path taken if there are multiple load balancers. 
				return	loadBalancer[((Session) session).get_lastSuccessFulBalancer()].getIPCount();
			} else {
				// Path taken if there is a single load balancer.
				return	loadBalancer[0].getIPCount();
			}

		} catch (Exception e) {
			throw new NAEException(e);
		}
	}

	/**
	 * Despite its name, also true for asymmetric keys when asymmetric caching is enabled; false
	 * without a key.
	 */
	boolean isSymmetricCacheEnabled() {
		if(_key != null && ((_key.isSymmetric() && (Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED || Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK)) ||
				(!_key.isSymmetric() && (Config.a_keyCacheEnabled == Config.KEY_CACHE_ENABLED || Config.a_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK)))) {
			return true;
		}
			return false;
	}

	

	/**
	 * Processes many records at once: with key caching each record is handled locally after a
	 * re-init, otherwise all records go to the server in one request and the connection is
	 * returned to the pool afterwards.
	 */
	public byte[][] doFinalBulk(byte[][] data)
			throws IOException, XMLException, GeneralSecurityException {
		logger.entry("doFinalBulk");
		if (logger.isDebugEnabled()) {
			if (data == null) {
				logger.debug("doFinalBulk","Input is null.");
			}
			else {
				logger.debug("doFinalBulk","Number of records: {0}", Integer.valueOf(data.length));
			}
		}
		if (data == null) {
			String errMsg = "Null passed to doFinalBulk.";
			throw new IllegalArgumentException(errMsg);
		}

		// The cached path has no element-count limit, and a null element stops processing with
		// IllegalArgumentException.
		if((this._key.isSymmetric() && (Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED  || Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK)) ||
				(!this._key.isSymmetric() && (Config.a_keyCacheEnabled == Config.KEY_CACHE_ENABLED || Config.a_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK))){
			this.engineInit(_opmode, _key,new SecureRandom());
			byte[][] output = new byte[data.length][];
			for(int i =0;i<data.length;i++){
				if (data[i] == null) {
					String errMsg = new StringBuilder().
					append("Data element, ").
					append(i).
					append(", is null, which ").
					append("is not allowed.").
					toString();
					logger.debug("doFinalBulk",errMsg);
					throw new IllegalArgumentException(errMsg);
				}
				output[i] = this.engineDoFinal(data[i], 0, data[i].length);

			}
			return output;
		}
		// Remote bulk requests are limited to 10000 elements.
		if (data.length > 10000) {
			String errMsg = new StringBuilder().
			append("Too many data elements.  Number of elements passed in: "). 
			append(data.length).
			append(".  Max number of elements allowed: ").
			append(10000).
			append(".").
			toString();
			logger.debug("doFinalBulk",errMsg);
			throw new IllegalArgumentException(errMsg);
		}
		byte[][] output = new byte[data.length][];
		for (int i = 0; i < data.length; i++) {
			if (data[i] == null) {
				String errMsg = "Data element, " + i + ", is null, which is not allowed.";
				logger.debug("doFinalBulk",errMsg);
				throw new IllegalArgumentException(errMsg);
			}
			// Each output element is sized by engineGetOutputSize for its own input length.
			output[i] = new byte[engineGetOutputSize(data[i].length)];
		}
		processBulkData(data,output);

		// Re-init resets per-operation state before the connection is released.
		this.engineInit(_opmode, _key,new SecureRandom());

		// free the connection now
		_connection.setCipher(this);
		// The connection goes back to the pool of the session it came from.
		if(_chainedOperations != null){
			NAESessionBase.freeConnectionImpl(_chainedOperations.getSession(), _connection, false);
		}
		else{
			NAESessionBase.freeConnectionImpl(_key.getSession(), _connection, false);
		}
		// not to reuse the connection.
		if(!_connection.getBatch() || !_sendingBatched){
			// A connection not in a batch, or a cipher not batching, needs a fresh header next
			// time.
			_sentHeader = false;
		}
		_connection = null;
		resetConnectionState();
		return output;
	}

	private void processBulkData(byte[][] inputData,byte[][] outputData) throws IOException, XMLException, GeneralSecurityException{
		logger.entry("doFinalBulkWork");
		int retval = -1;

		if (_connection == null) {
			obtainConnection();
		}
		try {
			// Send the header
			sendHeaderIfNeeded2(false);

			// Send the data down to the server
			OutputStream os = null;
		
				// All records go through the buffered stream regardless of size.
				os = _connection.getOutputStream();
			
			
			for(int i = 0; i<inputData.length; i++) {
				// The header already opened the first data element, so only later elements need
				// their own start marker.
				if(i>0) {
					XMLRequest.writeDataSingleStart(os);
				}
				XMLRequest.writeSize(os, inputData[i].length);
				os.write(inputData[i], 0, inputData[i].length);

				XMLRequest.writeDataSingleEnd(os);
			}
			// The next request on this connection must open a new data section.
			_needDataStart = true;

			os.flush();
			// and read data
			retval = readBulkData(outputData);
		} catch (IOException e) {
			logger.warn("doFinalBulkWork","got an IOException: {} retry operation", e); 
			resetConnectionState();
			cleanBadConnection();
			// No retry here; the caller receives the IOException after the connection is
			// discarded.
			throw e;
	}
		logger.exit("doFinalBulkWork",retval);


	}

	/**
	 * Shared instance thrown by remoteDoFinal when the caller's output is smaller than
	 * engineGetOutputSize, so its stack trace comes from class initialization.
	 */
	protected static final ShortBufferException sbe =
		new ShortBufferException("Buffer too short");

	/**
	 * Sends the whole input as a single data element and reads the result,
	 * retrying with a new connection on I/O errors other than time-outs.
	 */
	int doOneShot(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset)
	throws ShortBufferException, IllegalBlockSizeException, BadPaddingException, SocketTimeoutException,IOException, XMLException, GeneralSecurityException {
		// Sends the whole input as one data element, after any crypto message, and reads the reply
		// into output.
		logger.entry("doOneShot","doOneShot");

		int retval = -1;

		// Zero-length decryption is a no-op.
		if ((inputLen == 0) && (_opmode == Cipher.DECRYPT_MODE)) {
			// Zero-length decryption returns 0 without contacting the server.
			return 0;
		}

		// Attempt budget: IP count of the active load balancer plus the first configured pool
		// size. Example: 2 IPs and pool size 5 allow 7 attempts; the 7th IOException is rethrown.
		int retriesLeft = getIPCountInAvailableLoadBalancers() + ((Integer) Config.s_sizeOfPool.elementAt(0)).intValue();
		while (true) {
			if (_connection == null) {
				logger.debug("doOneShot","obtain connection");
				obtainConnection();
			}
			try {
				// With tweak data, inputs of 56 bytes or fewer are sent without an IV.
				if(inputLen <= 56 && tweakData != null){
					this.set_iv(null);
				}								
				sendHeaderIfNeeded2(true);
				// The input must fit in the send buffer next to staged bytes; remoteDoFinal only
				// calls this for inputs of 3500 bytes or fewer.
				if (inputLen >= 4096 - getSendBufferCount()) {
					// This should never happen
					logger.error("doOneShot", "excessive buffer size in doOneShot");
					throw new NAEException("excessive buffer size in doOneShot");
				}
				System.arraycopy(input, inputOffset, _sendBuffer, getSendBufferCount(), inputLen);

				setSendBufferCount(getSendBufferCount() + inputLen);
				isOpmodeSupported(inputLen);

				OutputStream os = null;
				if(inputLen < MAX_BUFFERED_OUTPUT_SIZE){
					os = _connection.getOutputStream();
				}
				else{
					os = _connection.getRawOutputStream();
				}

				NAESessionInterface session = _key == null ? _chainedOperations.getSession() : _key.getSession();

				// A crypto message, when one exists, is written before the data.
				String msg = getCipherMessage();
				if (msg != null) {
					XMLRequest.writeCryptoMessage(os, msg);
				}


				// For AES GCM 
				AlgorithmElement algorithm = get_algName();
				// AES/GCM decryption writes its data through writeGcmData; every other case writes
				// the size and then the bytes.
				if(algorithm == null ){
					XMLRequest.writeSize(os, inputLen);
					os.write(input, inputOffset, inputLen);
				} else {
					String algorithmName = algorithm.getAlgorithmName();
					if(algorithmName.equals(AES_GCM_NO_PADDING)) {
						
						if(_opmode == Cipher.DECRYPT_MODE) {
							writeGcmData(os, input, inputOffset, inputLen);
						}else {
							XMLRequest.writeSize(os, inputLen);
							os.write(input, inputOffset, inputLen);
						}
					}else {
						XMLRequest.writeSize(os, inputLen);
						os.write(input, inputOffset, inputLen);
					}
				}

				XMLRequest.writeDataSingleEnd(os);
				// The next request on this connection must open a new data section.
				_needDataStart = true;

				os.flush();
				retval = readData(output, outputOffset);
			}
			catch (SocketTimeoutException e) {
				// just throw it as we dont know how much of the data server had read.
				throw e;
			}  catch (IOException e) {
				// retry the operation with a new connection
				logger.warn("doOneShot","got an IOException: {} retry operation", e); 
				resetConnectionState();
				cleanBadConnection();
				logger.debug("doOneShot","Cleaned bad connection");
				if (--retriesLeft <= 0) {
					throw e;
				}
				continue;
			}
			logger.exit("doOneShot","doOneShot"+retval);
			return retval;
		}
	}

	/**
	 * Writes nothing in this class; doOneShot calls it for AES/GCM decryption.
	 */
	void writeGcmData(OutputStream os, byte[] input, int inputOffset, int inputLen) throws IOException {
	}

	/***
	 * For generic key requests, restores the key version from the session's
	 * MAK map, updating the map when the key has a MAK.
	 * @return the last MAK, or -1 if none is known
	 */
	int createAndRestoreLastMak(NAESessionInterface session,NAEKey key) {
		logger.entry("createAndRestoreLastMak");
		
		if(key== null) {
			return -1;
		}
		if (key.isGenericRequest()) {
			key.setKeyVersion(key.maKey);
		}
		int lastMak =-1;
		logger.debug("createAndRestoreLastMak","restoreKeyToLastMak Session: " + session);
		// Example: maKey 5 records name to 5 and returns 5; a generic key with maKey -1 and name
		// to 2 recorded gets version 2 and returns 2; a specific key keeps its version.
		if( key.maKey >= 0 && session != null && session instanceof NAESession ) {
			NAESession naeSession = (NAESession) session;
			Map<String,Integer> maks =naeSession.getMaks();
			String keyName = key.getName();
			maks.put(keyName,key.maKey);
			if(maks.get(keyName) != null) {
				lastMak = maks.get(keyName);
			}
			logger.debug("createAndRestoreLastMak","restoreKeyToLastMak() MAK ="+key.maKey+" session >lastMAK = "+lastMak+" map updated against key: "+keyName);
		}
		else{
			if (session != null && session instanceof NAESession) {
				String keyName = key.getName();
				NAESession naeSession = (NAESession) session;
				Map<String,Integer> maks =naeSession.getMaks();
				logger.debug("createAndRestoreLastMak","KeyName: " + keyName + " Maks: " + maks);
				if(maks != null && maks.size() > 0) {
					if (maks.get(keyName) != null) {
						lastMak = maks.get(keyName);
					}
				}
			}
			if (key.isGenericRequest()) {
				key.setKeyVersion(lastMak);
			}
		}
		logger.exit("createAndRestoreLastMak",lastMak);
		return lastMak;
	}
	
	
	/**
	 * Encrypts the input once per active key version with the local cipher and appends the
	 * results; if key info changes mid-way, it restarts into a larger buffer kept in
	 * encryptAllBuf.
	 */
	protected int handleLocalEncryptAll(byte[] input, int inputOffset,
			int inputLen, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException  {
		logger.entry("handleLocalEncryptAll");
		/***
		 * obtaining the session and setting the session to the key.
		 */
		NAESessionInterface session = _key.getSession();
		if (session == null) {	
			try {
				session =  DalberexProvider.getGlobalSession();
			} catch (IOException e1) {
				logger.error("handleLocalEncryptAll","Error in getting session: "+e1.getMessage());
				throw new NAEException(e1);
			} catch (XMLException e1) {
				logger.error("handleLocalEncryptAll","Error in getting session: "+e1.getMessage());
				throw new NAEException(e1);
			}
		}
		// The key is bound to the session used for all local key lookups below.
		_key.setSession(session);
		
		int lastMak = this.createAndRestoreLastMak(session,_key);
		
		logger.debug("handleLocalEncryptAll","handleLocalEncryptAll() lastMak: " + lastMak);
		// Needs either a positive key version or a positive last recorded version.
		if(!isKeyVersioned() && lastMak <=0) {
			throw new NAEException("Key is not valid");
		}
		int encryptAllResult = 0;
		if (logger.isDebugEnabled()) {
			logger.debug("handleLocalEncryptAll","...................handleLocalEncryptAll................."+ this._key.isGenericRequest() +  "operation: "+ _key.currentOperation+ " encryptAll : "+encryptAll);
			logger.debug("handleLocalEncryptAll","param input.length = {}", (input == null ? -1 : input.length));
			logger.debug("handleLocalEncryptAll","param inputOffset = {}", inputOffset);
			logger.debug("handleLocalEncryptAll","param inputLen = {}", inputLen);
			logger.debug("handleLocalEncryptAll","param output.length = {}", (output == null ? -1 : output.length));
			logger.debug("handleLocalEncryptAll","param outputOffset = {}", outputOffset);
			logger.debug("handleLocalEncryptAll","at start _sendBufferCount = {}", getSendBufferCount());
			logger.debug("handleLocalEncryptAll","at start _sentBytes = {}", sentBytes);
		}
		
		boolean error =false;

		// Snapshot of key info taken before getLocalKey may refresh it; only the array is new, its
		// KeyInfoData objects are shared.
		KeyInfoData []keyInfoDataList = copyKeyInfoList(this._key.keyInfos);
		
		// With no cached info the key info is fetched; a failure sets error.
		if(keyInfoDataList== null || keyInfoDataList.length == 0 ) {
			try {
				logger.debug("handleLocalEncryptAll","handleLocalEncryptAll keyInfoList Empty, calling keyinfo");
				_key.refreshInfo();
				keyInfoDataList = this._key.keyInfos;
			}catch (NAEException ex) {
				logger.error("handleLocalEncryptAll","Error in keyInfo in handleLocalEncryptAll: "+ex.getMessage());
				error =true;
			}
		}
		NAESession naeSession = null;
		if(session instanceof NAESession) {
			naeSession = (NAESession)session;
		}
		 List<Integer> list = new ArrayList<Integer>() ;
		//Collect only the active version of the keys from the object
		if(!error && keyInfoDataList!=null ) {
			// Only versions whose state is Active, ignoring case, are encrypted.
			for(KeyInfoData data:keyInfoDataList) {
				if(data.getKeyVersionState()!= null&&data.getKeyVersionState().equalsIgnoreCase("Active")){
						list.add(data.getKeyVersion());
					
				}

			}
		}
		else {
			// On error with an NAESession the operation fails.
			if(naeSession!= null) {
				logger.debug("handleLocalEncryptAll","this._key.getName()"+ this._key.getName() + "get maks" + naeSession.getMaks());
				lastMak = naeSession.getMaks().get(this._key.getName());
				logger.error("handleLocalEncryptAll","HandleLocalEncrypt DS Down, Can not get Snapshot: "+lastMak);
				throw new NAEException("Can not get Key for local Encryption");
				
			}
			Integer[] integers = list.toArray(new Integer[list.size()]);
		}
		 logger.debug("handleLocalEncryptAll","Key Set for encryptAll: " +list);
		 Key _encKey = null;
		try {
			int keyVersion =-1;
			// Versions are encrypted in ascending order, each result appended after the previous
			// one.
			Collections.sort(list);
			for(int i = 0;i<list.size();i++) {
				keyVersion = list.get(i);
				try {
				// Reset the cipher and back end.
				localCipher = Cipher.getInstance(_algName.getAlgorithmName(), Config.s_JCEProvider);
				// Each version gets a new cipher because each version has its own key.
				localInit = false;
				setVersionedKey(false);
				logger.debug("handleLocalEncryptAll","HandleLocalEncrypt Set key Version to : " + keyVersion + " Request same from DS or cache");
				this._key.setKeyVersion(keyVersion);
				_encKey = session.getLocalKey(_key);
				logger.debug("handleLocalEncryptAll","Getting size original : " + _key.keyInfos.length + " copied one after getLocalKey"+  keyInfoDataList.length);
				boolean updated = false;
				 // If fetching the key changed the key info, the version list is rebuilt, a new
				 // output of list size times output size is stored in encryptAllBuf, and the
				 // operation restarts into it; callers copy from that buffer.
				 if(isKeyDataDifferent(keyInfoDataList,_key.keyInfos)) {
					
						logger.debug("handleLocalEncryptAll","Update List is needed as keyinfo has been updated");

						updateEncryptAllList(list ,_key.keyInfos);

						int len = list.size() * engineGetOutputSize(inputLen);
						output = new byte[len];
						this.set_encryptAllBuf(output);
						return handleLocalEncryptAll(input, inputOffset, inputLen, output, outputOffset);
					}
				 /*****
				  * Versions restricted in the local cache are skipped in the error case.
				  */
				LocalKey localKey = null;
				// Versions marked restricted in the local cache are skipped only in the error
				// case.
				if(naeSession instanceof NAESession) {
					localKey = naeSession.getLocalKey();
				}
				if(error && localKey != null && localKey.isRestrictedInLocalCache(keyVersion,this._key.getName())) {
					continue;	
				}
				if(_encKey == null) {
					logger.error("handleLocalEncryptAll","Cannot get key for local encryption.");
					throw new InvalidKeyException("Cannot get key for local encryption.");
				}

				// Re-initialize local cipher.

				byte [] iv = null;
				// The IV derived for the first version stays in _paramSpec, so later versions
				// reuse it.
				if(_paramSpec != null && ((IvParameterSpec)_paramSpec).getIV() != null){
					logger.debug("handleLocalEncryptAll","iv is set ");
					iv = ((IvParameterSpec)_paramSpec).getIV();
				} else {
					logger.debug("handleLocalEncryptAll","this._paramSpec == null or (IvParameterSpec) _paramSpec).getIV() == null)");
					int firstIndex = _algName.getAlgorithmName().indexOf('/');
					int  lastIndex =_algName.getAlgorithmName().lastIndexOf('/');
					String algMode = null; 
					if(firstIndex!=-1 && lastIndex!=-1) {
						algMode = _algName.getAlgorithmName().substring(firstIndex+1, lastIndex);
					}
					if(algMode !=null && !algMode.equals("ECB")) {		

						String keyName = _key.getName();

						keyName = keyName +"#"+_key.getKeyVersion();

						iv = session.getLocalDefaultIV(keyName);

						if(iv == null) {

							iv = generateDefaultIvFromKey();
						}

						_paramSpec = new IvParameterSpec(iv);
					}
				}


				if(Config.s_fipsMode) {
					if(!_algName.getAlgorithmName().startsWith("AES")  ) {
						logger.error("handleLocalEncryptAll","Local encryption failed with FIPS provider. {} algorithm is not supported in FIPS mode.",_algName.getAlgorithmName());
						throw new NAEException("Local encryption failed with FIPS provider. "+_algName.getAlgorithmName()+" algorithm is not supported in FIPS mode.");
					}
					fu = FipsUtility.getInstance();

					initFipsSession(fu, session);
					if (_opmode==Cipher.ENCRYPT_MODE) {
						fu.encrypt_init(_encKey.getEncoded(), _algName.getAlgorithmName(), iv);
					}
					else {
						fu.decrypt_init(_encKey.getEncoded(), _algName.getAlgorithmName(), iv);
					}						
				}

				localCipher.init(_opmode, _encKey, _paramSpec, getSecureRandom());
				localInit = true;
				} catch (NoSuchAlgorithmException e) {
					logger.error("handleLocalEncryptAll","Local encryption failed with {} provider. {}",Config.s_JCEProvider,e);
					throw new NAEException(Config.s_JCEProvider+": "+e.getMessage());
				} catch (NoSuchPaddingException e) {
					logger.error("handleLocalEncryptAll","Local encryption failed with {} provider. {}",Config.s_JCEProvider,e);
					throw new NAEException(Config.s_JCEProvider+": "+e.getMessage());
				}
				catch (NoSuchProviderException e) {
					logger.error("handleLocalEncryptAll","Local encryption failed with {} provider. {}",Config.s_JCEProvider,e);
					throw new NAEException(Config.s_JCEProvider+": "+e.getMessage());
				}
				catch (FipsException e) {
					logger.error("handleLocalEncryptAll","Local encryption failed with FIPS provider. {}",e);
					throw new NAEException(e);
				} catch (InvalidKeyException e) {
					logger.error("handleLocalEncryptAll","Invalid key. {}",e);
					throw new NAEException(e);
				}  catch (InvalidAlgorithmParameterException e) {
					logger.error("handleLocalEncryptAll","Invalid Algorithm Parameter. {}", e);
					throw new NAEException(e);
				}

				// Example with output offset 0 and 35-byte results per version: writes start at 0,
				// 35 and 70, for a total of 105.
				if(encryptAllResult == 0) {
					encryptAllResult += doHandleLocalEncryptAll(input,inputOffset,inputLen,output,outputOffset);
					logger.debug("handleLocalEncryptAll","encryptAllResult: " + encryptAllResult);
				}
				else {
					encryptAllResult += doHandleLocalEncryptAll(input,inputOffset,inputLen,output,encryptAllResult);
					logger.debug("handleLocalEncryptAll","encryptAllResult: " + encryptAllResult); 
				}
			}
		}
		finally {

			DalberexUtils.clearSpecKeyData(_encKey);

		}
		return  encryptAllResult;
	}
	/***
	 * Returns true if the number of key infos differs or an active version
	 * has changed its state.
	 */
	protected boolean isKeyDataDifferent(KeyInfoData[] keyInfoDataList,KeyInfoData[] _keyInfoDataList) {
		
		// Compares the snapshot with the current key info: different lengths, or an Active
		// snapshot version whose state now differs, count as a change.
		logger.entry("isKeyDataDifferent", "isKeyDataDifferent");
		
		if(_keyInfoDataList.length != keyInfoDataList.length) {
			
			return true;
		}

		for(KeyInfoData data : keyInfoDataList) {
			if(data.getKeyVersionState()!= null&&data.getKeyVersionState().equalsIgnoreCase("Active")){
				int version = data.getKeyVersion();
				//loop for comparing
				for(KeyInfoData thisData:_keyInfoDataList) {
					if(thisData.getKeyVersion() == version) {
						if(thisData.getKeyVersionState()!= null){
							if(!data.getKeyVersionState().equalsIgnoreCase(thisData.getKeyVersionState())){
								logger.debug("isKeyDataDifferent","isKeyDataDifferent() key state Data is changes, need to change existing list");
								return true;
							}
						}
					}
				}
			}
		}
		logger.exit("isKeyDataDifferent", "isKeyDataDifferent");
		return false;
	}
	/***
	 * Refills the list with the sorted active versions of the key infos.
	 * @param list This is the List which will be used to encrypt the data.
	 * @param _keyInfoDataList List of all the keyInfo.  
	 */
	void updateEncryptAllList(List<Integer>list ,KeyInfoData[] _keyInfoDataList) {
		// Refills the caller's list in place so the loop in handleLocalEncryptAll sees the new
		// versions.
		logger.entry("updateEncryptAllList", "updateEncryptAllList");
		list.clear();
		for(KeyInfoData data:_keyInfoDataList) {
			if(data.getKeyVersionState()!= null&&data.getKeyVersionState().equalsIgnoreCase("Active")){
				list.add(data.getKeyVersion());
			}
		}
		Collections.sort(list);
		logger.exit("updateEncryptAllList","List Updated: " + list);
	}
	
	/***
	 * This method will copy the data cached in the objects so later comparison can be done
	 * @param _keyInfoDataList the key infos to copy
	 */
	KeyInfoData[] copyKeyInfoList(KeyInfoData[] _keyInfoDataList ) {
		// Null or empty input gives null, which handleLocalEncryptAll treats as missing key info.
		KeyInfoData[] copyData =null;
		if(_keyInfoDataList == null || (_keyInfoDataList !=null && _keyInfoDataList.length == 0)) {
			return null;
		}
		copyData = new KeyInfoData[_keyInfoDataList.length];
		System.arraycopy(_keyInfoDataList, 0, copyData, 0, _keyInfoDataList.length);
		logger.debug("copyDataList", "copyDataList: Copied Array: " + copyData);
		return copyData;
	}
	/**
	 * Finishes one version of an encrypt-all operation: runs doFinal with the local cipher or FIPS
	 * helper, prepends that version's header for encryption, and resets flags for the next
	 * version.
	 */
	protected int doHandleLocalEncryptAll(byte[] input, int inputOffset,
			int inputLen, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		logger.entry("doHandleLocalEncryptAll");
		int ret =0;
		if (logger.isDebugEnabled()) {
			if(_key != null) {
				logger.debug("doHandleLocalEncryptAll","...................doHandleLocalEncryptAll................."+ isUpdateInit() + "operation: " + _key.currentOperation+ " encryptAll : "+encryptAll);
			}
			logger.debug("doHandleLocalEncryptAll","param input.length = {}", (input == null ? -1 : input.length));
			logger.debug("doHandleLocalEncryptAll","param inputOffset = {}", inputOffset);
			logger.debug("doHandleLocalEncryptAll","param inputLen = {}", inputLen);
			logger.debug("doHandleLocalEncryptAll","param output.length = {}", (output == null ? -1 : output.length));
			logger.debug("doHandleLocalEncryptAll","param outputOffset = {}", outputOffset);
			logger.debug("doHandleLocalEncryptAll","at start _sendBufferCount = {}", getSendBufferCount());
			logger.debug("doHandleLocalEncryptAll","at start _sentBytes = {}", sentBytes);
		}
		if (input == null) {
			input = getEmptyBytes();
		}
		if (localCipher != null) {
			byte [] ciphertext = null;
			byte [] iv = null;
			try {
				if (Config.s_fipsMode) {
					if(!_algName.getAlgorithmName().startsWith("AES")){
						logger.error("doHandleLocalEncryptAll","Local encryption failed with FIPS provider. {} algorithm is not supported in FIPS mode.",_algName.getAlgorithmName());
						throw new NAEException("Local encryption failed with FIPS provider. "+_algName.getAlgorithmName()+" algorithm is not supported in FIPS mode.");
					}
					ret = fu.crypto_final(input, inputOffset, inputLen, output, outputOffset);
				}
				else {
					String s= _algName.getAlgorithmName();
					byte[] input2 = input;
					// For NoPadding transformations the input is zero-padded up to the block size
					// unless sameKey is set: 16 bytes for AES, 8 for DES and DESede. Example: 20
					// AES bytes become 32.
					if(s.indexOf("NoPadding")!=-1 && !this.isSameKey()) {
						String alg = _key.getAlgorithm();
						if(alg.equalsIgnoreCase("AES") && inputLen%16 != 0) {
								int newLen = inputLen /16 +1;
								inputLen =  newLen*16;
								input2 = new byte[inputLen];
								System.arraycopy(input, 0, input2, 0, input.length);

							} else if( (alg.equalsIgnoreCase("DES")||alg.equalsIgnoreCase("DESede")) && inputLen%8 != 0){
								
								int newLen = inputLen/8 +1;
								inputLen =  newLen*8;
								input2 = new byte[inputLen];
								System.arraycopy(input, 0, input2, 0, input.length);
								
							}				
					}
					
					logger.debug("doHandleLocalEncryptAll","2 headerRead && (ciphertext != null doFinal");
					
					ret = this.localCipher.doFinal(input2, inputOffset, inputLen, output, outputOffset);
					logger.debug("doHandleLocalEncryptAll","Return value: " + ret);		
				}
				logger.info("doHandleLocalEncryptAll", "[{}] [-] [{}] [{}] [op={}] [{}] {}", null,
						_key.getSession() != null?_key.getSession().getUser():"",
						null,
						"CryptFinal",describeKey(_key),"Success");
				// Header flags are cleared per version.
				setHeaderRead(false);	
				// Each version's result gets its own header, and the flag is cleared again so the
				// next version writes one too.
				if (_opmode == Cipher.ENCRYPT_MODE && !isHeaderWritten()){
					logger.debug("doHandleLocalEncryptAll","write header");
					ret = writeVersionHeader(_key.getKeyVersion(),output,outputOffset,ret);
				}
				setHeaderWritten(false);
				// The FIPS helper is re-initialized for the next version with the current key and
				// IV.
				if(Config.s_fipsMode) {
					if(!_algName.getAlgorithmName().startsWith("AES")  ){
						logger.error("doHandleLocalEncryptAll","Local encryption failed with FIPS provider. {} algorithm is not supported in FIPS mode.",_algName.getAlgorithmName());
						throw new NAEException("Local encryption failed with FIPS provider. "+_algName.getAlgorithmName()+" algorithm is not supported in FIPS mode.");
					}
					if (_opmode==Cipher.ENCRYPT_MODE) {
						if(_paramSpec != null) {
							iv = ((IvParameterSpec)_paramSpec).getIV(); 
						}
						fu.encrypt_init(_key.getSession().getLocalKey(_key).getEncoded(), _algName.getAlgorithmName(), iv);
					}
				}
				logger.debug("doHandleLocalEncryptAll","return: engineDoFinal2" );
				return ret;
			} catch (FipsException e) {
				
				logger.error("doHandleLocalEncryptAll","Local encryption failed with FIPS provider. {}",e);
				throw new NAEException(e);
			}

		} 
		return ret;
	}
	
	/**
	 * Example: original name k#3 on a non-generic decryption needs key version 3, and version 2
	 * throws. Names without a hash sign or with a non-integer suffix are not checked.
	 */
	void differentVersionCheck() {
		// For a decrypt with a specific key version in the name, the version
		// of the key must match it.
		String name = this._key.getOrgName();
		int index = name.indexOf('#');
		if (logger.isDebugEnabled()) {
			logger.debug("differentVersionCheck","differentVersionCheck isGenericFlag : " + _key.isGenericRequest());
		}
		if (_opmode == Cipher.DECRYPT_MODE && index != -1 && !(_key.isGenericRequest()) && isInteger(name.substring(index+1))) {
			int tmpVersion = Integer.parseInt(name.substring(index+1));
			if (_key.keyVersion != tmpVersion) {
				logger.error("differentVersionCheck","Error Not a Valid version","version");

				throw new NAEException("Local decryption failed ,Data encrypted with different key version");
			}
		}
	}

	/**
	 * Compare data version to key version.  Return true if the version of the data is not equal
	 * to the version of the key.  Return false if the key version equals the data version or if there is
	 * any problem with determining the versions.
	 *
	 * @return boolean if the version of the data is not equal to the version of the key.
	 *
	 */
	boolean isVersionMismatch(int inputLen, byte [] input, int inputOffset){
		// Example: key version 2 and data starting 0x10 0x00 0x30 give header version 3, so true.
		// Version-0 keys, inputs of 3 bytes or fewer, and data without the 0x10 marker give false.
		int version =-1;
		byte [] ciphertext = null;
		String name = _key.getName();
		int thisKeyVersion = -1;
		try {
			thisKeyVersion = _key.getKeyVersion();
		} catch (NAEException ex) {
			logger.error("engineDoFinal","DECRYPT MODE: Error in getting KeyVersion: " + ex.getMessage());
		} catch (InvalidParameterException ex) {
			logger.error("engineDoFinal","DECRYPT MODE: Error in getting KeyVersion: " + ex.getMessage());
		}
		if (name != null || thisKeyVersion != 0) {
			if (thisKeyVersion == 0) {
				ciphertext = new byte[inputLen];
			} else {
				int size = inputLen - VERSIONED_HEADER_SIZE;
				if(size > 0){
					ciphertext = new byte[size];
					version = readVersionHeader(input,inputOffset,inputLen,ciphertext);
				}
			}
			if (version > 0) {
				if(version != thisKeyVersion) {
					return true;
				}
			}
		}
		return false;

	}

	/***
	 * (non-Javadoc)
	 * Encrypts or decrypts locally when the key is cached, otherwise remotely.
	 * Encryption with all active versions is handled locally per version.
	 * For decryption the key version is taken from the header of the data.
	 * @see javax.crypto.CipherSpi#engineDoFinal(byte[], int, int, byte[], int)
	 */
	@Override
	public int engineDoFinal(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) throws ShortBufferException,
			IllegalBlockSizeException, BadPaddingException {

		// Completes an operation: encrypt-all with a cached key goes per version, other local work
		// decrypts after reading the version header or encrypts and prepends it, and without a
		// local cipher the data goes to the server through remoteDoFinal.
		Key _encKey = null;

		if (logger.isDebugEnabled()) {
			if(_key != null) {
				logger.debug("engineDoFinal","...................engineDoFinal 2................." + isUpdateInit() + "operation: " + _opmode+ " encryptAll : "+encryptAll);
				logger.debug("engineDoFinal","Key state now  : " + _key);
			}
			logger.debug("engineDoFinal","param input.length = {}", (input == null ? -1 : input.length));
			logger.debug("engineDoFinal","param inputOffset = {}", inputOffset);
			logger.debug("engineDoFinal","param inputLen = {}", inputLen) ;
			logger.debug("engineDoFinal","param output.length = {}", (output == null ? -1 : output.length));
			logger.debug("engineDoFinal","param outputOffset = {}", outputOffset);
			logger.debug("engineDoFinal","at start _sendBufferCount = {}", getSendBufferCount());
			logger.debug("engineDoFinal","at start _sentBytes = {}", sentBytes);
		}

		int initialInputLen = inputLen;
		
		// encrypt with all active versions while the key is cached.
		if(encryptAll && _opName == getEncryptOp() && this.isSymmetricCacheEnabled()) {
			// Encrypt-all is only offered for symmetric keys.
			if (!_key.isSymmetric()) {
				throw new NAEException("EncryptAll with Asymetric key, Operation Not Supported");
			}
			// Exportable keys, or any key while isKeyInfoError holds, are encrypted locally per
			// version; others go to the server.
			if(this.isKeyInfoError() || _key.isExportable()) {
				// Do local operations here for all versions.
				return handleLocalEncryptAll(input, inputOffset, inputLen,output,
						 outputOffset);
			}
			else { 
				if (logger.isWarnEnabled()) {
					logger.warn("engineDoFinal", "Key is not Exportable doing operation remotely #all");
				}

				initRemoteCipher();
				localCipher = null;				
			}
		}
		// FPE inputs of 56 bytes or fewer with caching drop the IV parameters and count as having
		// no user IV.
		boolean isFPEAlgo = (_algName != null &&_algName.getAlgorithmName().startsWith("FPE")) ?true:false;
		if(isFPEAlgo&& this.isSymmetricCacheEnabled() && inputLen <= 56) {
			_paramSpec = null;
			userSuppliedIv = false;
		}	
		// An expired local cipher with no init this operation, any bulk operation, or an expired
		// cipher with no update this operation all force initializeCipher to run again below.
		if (isLocalCipherExpired() && ! isUpdateInit()) {
			setUpdateInit(false);
			updateLocalInit = false;
		} else if (isBulkOperation2()){
			setUpdateInit(false);
			updateLocalInit = false;
		}else if (isLocalCipherExpired() && !_updateCalled) {
			setUpdateInit(false);
			updateLocalInit = false;
		}

		
		// A decrypt whose header version differs from the key's version rebuilds the local cipher
		// for that version.
		if (!isUpdateInit()&& !encryptAll) {
			initializeCipher();
			setUpdateInit(true);
		} else if (_opmode == Cipher.DECRYPT_MODE && _key != null && _key.keyVersion > 0
				&& isVersionMismatch(initialInputLen,input,inputOffset)) {
			// version of data does not match version of key so initialize for decrypt for new version
			initializeCipher();
		}
	
		if(input == null) {
			input = getEmptyBytes();
		}
		if (localCipher != null) {
			byte[] ciphertext = null;
			byte[] iv = null;
			try {
					try {

						// Decryption initializes the local cipher here on first use, reading the
						// version header to pick the key.
						if (_opmode == Cipher.DECRYPT_MODE && !localInit) {
							if (logger.isDebugEnabled()) {
								logger.debug("engineDoFinal",".................DECRYPT MODE......................");
							}
					
							NAESessionInterface session = _key.getSession();
							if(session == null) {
								session =  DalberexProvider.getGlobalSession();
							}

							String name = _key.getName();
							NAEKey key = null;

							if (_key instanceof NAESecretKey) {
								key = NAEKey.getSecretKey(name, session);
							}
							else if (_key instanceof NAEPublicKey) {
								key = NAEKey.getPublicKey(name, session);
							}
							else {
								key = NAEKey.getPrivateKey(name, session);
								if(_key!= null ) {
									key._encryptAll = _key._encryptAll;
								}
							}
							int thisKeyVersion = -1;
							try {
								thisKeyVersion = _key.getKeyVersion();
							} catch (NAEException ex) {
								logger.error("engineDoFinal","DECRYPT MODE: Error in getting KeyVersion: " + ex.getMessage());
							} catch (InvalidParameterException ex) {
								logger.error("engineDoFinal","DECRYPT MODE: Error in getting KeyVersion: " + ex.getMessage());
							}
							if (name != null || thisKeyVersion != 0) {
								int version =-1;
								if(thisKeyVersion == 0) {
									ciphertext = new byte[inputLen];
								} else {
									// Input no longer than the header: non-exportable keys go to
									// the server, all others produce 0 bytes.
									int size = inputLen - VERSIONED_HEADER_SIZE;
									if(size > 0){
										ciphertext = new byte[size];
										version = readVersionHeader(input,inputOffset,inputLen,ciphertext);
									} else{
										if ( !isKeyInfoError() && !_key.isExportable() && 
												_opName == decryptOp) {
											return remoteDoFinal(input, inputOffset,initialInputLen,output, outputOffset,false);
										}
										return 0;
									}
								}
								
								// A header naming another version switches the key to it before
								// the key is fetched.
								if(version >0) {
									if (logger.isDebugEnabled()) {
										logger.debug("engineDoFinal","this key version "+thisKeyVersion+" Header Version info: "+version);
									}
									if(version != thisKeyVersion) {
										if (logger.isDebugEnabled()) {
											logger.debug("engineDoFinal","Setting Keyversion and calling resetinfo");
										}
										_key.setKeyVersion(version);

									}	
									inputLen = inputLen-VERSIONED_HEADER_SIZE;
									setVersionedKey(true);
									setHeaderRead(true);
									// A non-generic name ending in #N must match the selected
									// version.
									differentVersionCheck();
									_encKey = session.getLocalKey(_key);
									DalberexUtils.clearSpecKeyData(_encKey);
									if(_encKey == null) {
										if (logger.isErrorEnabled()) {
											logger.error("engineDoFinal",
											"Cannot get key for local encryption.");
										}
										if (!isKeyInfoError() && !_key.isExportable() && 
												_opName == decryptOp) {
											if (logger.isWarnEnabled()) {
												logger.warn("engineDoFinal",
													"Key is not Exportable doing operation remotely");
											}
											setVersionedKey(true);
											setHeaderRead(false);
											return remoteDoFinal(input, inputOffset,initialInputLen, output, outputOffset,true);
										} else {
											throw new InvalidKeyException("Cannot get key for local encryption.");
										}
									}
								} else {
									// Data without a header is decrypted with version 0.
									_key.setKeyVersion(0);
									differentVersionCheck();
									_encKey = session.getLocalKey(_key);
									DalberexUtils.clearSpecKeyData(_encKey);
									if(_encKey == null) {
										logger.error("engineDoFinal",
										"Cannot get key for local encryption.");
										if (!isKeyInfoError() && !_key.isExportable() && 
												_opName == decryptOp) {
											if (logger.isWarnEnabled()) {
												logger.warn("engineDoFinal",
													"Key is not Exportable doing operation remotely");
											}
											setHeaderRead(false);
											return remoteDoFinal(input, inputOffset,initialInputLen, output, outputOffset,true);
										} else {
											throw new InvalidKeyException("Cannot get key for local encryption.");
										}
									}
								}
								
							}
							// The key is fetched again for init; if it is still missing the
							// operation fails.
							_encKey = session.getLocalKey(_key);
							if(_encKey == null) {
								name = null;
								differentVersionCheck();
								if(_encKey== null) {
									throw new InvalidKeyException("Cannot get key for local encryption.");
								}
							}
							if (logger.isDebugEnabled()) {
								logger.debug("engineDoFinal","User Supplied Iv: " + userSuppliedIv);
							}
							// Bulk operations override the IV choice with their user spec or
							// default spec.
							if (bulkOperation != null && bulkOperation.isBulkOperation()) {
								AlgorithmParameterSpec spec = bulkOperation.getUserProvidedSpec();
								if (spec != null) {
									userSuppliedIv = true;
									_paramSpec = spec;
								} else {
									userSuppliedIv = false;
									_paramSpec = bulkOperation.getDefaultSpec();
								}
							}
							// FPE always uses the derived IV; other algorithms use the spec IV
							// only when the caller supplied one.
							if(_paramSpec != null && userSuppliedIv && !isFPEAlgo){
								iv = ((IvParameterSpec)_paramSpec).getIV();
							}else{
								int firstIndex = _algName.getAlgorithmName().indexOf('/');
								int  lastIndex =_algName.getAlgorithmName().lastIndexOf('/');
								String algMode = null; 
								if(firstIndex!=-1 && lastIndex!=-1) {
									algMode = _algName.getAlgorithmName().substring(firstIndex+1, lastIndex);
								}
								// A mode of a single space is treated like ECB and gets no IV.
								if(algMode !=null && !algMode.equals("ECB") && !algMode.equals(" ")) {		

									String keyName = _key.getName();
									keyName = keyName +"#"+_key.getKeyVersion();
									iv = session.getLocalDefaultIV(keyName);
									if(iv == null) {
										iv = generateDefaultIvFromKey();
									}
									_paramSpec = new IvParameterSpec(iv);
									
								}
							}
							if(Config.s_fipsMode) {
								if(!_algName.getAlgorithmName().startsWith("AES") ) {
									logger.error("engineDoFinal","Local encryption failed with FIPS provider. {}  algorithm is not supported in FIPS mode.",_algName.getAlgorithmName());
									throw new NAEException("Local encryption failed with FIPS provider. "+_algName.getAlgorithmName()+" algorithm is not supported in FIPS mode.");
								}
								fu = FipsUtility.getInstance();
								initFipsSession(fu, session);
								if (_opmode==Cipher.ENCRYPT_MODE) {
									fu.encrypt_init(_encKey.getEncoded(), _algName.getAlgorithmName(), iv);
								}
								else {
									fu.decrypt_init(_encKey.getEncoded(), _algName.getAlgorithmName(), iv);
								}
							}
							
							// FPE initializes its AES/CBC/NoPadding cipher in encrypt mode even
							// when decrypting.
							if (isFPEAlgo) {
								localCipher.init(Cipher.ENCRYPT_MODE, _encKey, _paramSpec);
							} else {
								localCipher.init(_opmode, _encKey, _paramSpec);
							}
							DalberexUtils.clearSpecKeyData(_encKey);
							localInit = true;
						}
						
							
						// Usage policy is charged on every local doFinal.
						enforcePolicy(_key.getName(),_opmode);
						
						int ret=0;

						// A versioned key whose header was not yet stripped in this operation has
						// it removed now.
						if (isVersionedKey() && !isHeaderRead() && inputLen>0) {
							if (logger.isDebugEnabled()) {
								logger.debug("engineDoFinal","versionedKey && !headerRead");
							}
							ciphertext= new byte[inputLen-VERSIONED_HEADER_SIZE];
							readVersionHeader(input,inputOffset,inputLen,ciphertext);
							setHeaderRead(true);
						}
						if (isHeaderRead() && ciphertext != null) {
							if(Config.s_fipsMode) {
								if(!_algName.getAlgorithmName().startsWith("AES")  ){
									logger.error("engineDoFinal","Local encryption failed with FIPS provider. {} algorithm is not supported in FIPS mode.",_algName.getAlgorithmName());
									throw new NAEException("Local encryption failed with FIPS provider. "+_algName.getAlgorithmName()+" algorithm is not supported in FIPS mode.");
								}
								ret = fu.crypto_final(ciphertext, 0, ciphertext.length, output, outputOffset);
							}
							else {
								ret = localCipher.doFinal(ciphertext, 0,ciphertext.length, output, outputOffset);
							}
						} else {
							if(Config.s_fipsMode) {
								if(!_algName.getAlgorithmName().startsWith("AES")  ){
									logger.error("engineDoFinal","Local encryption failed with FIPS provider. {} algorithm is not supported in FIPS mode.",_algName.getAlgorithmName());
									throw new NAEException("Local encryption failed with FIPS provider. "+_algName.getAlgorithmName()+" algorithm is not supported in FIPS mode.");
								}
								ret = fu.crypto_final(input, inputOffset,inputLen, output, outputOffset);
							} else {		
								// Non-header input goes through localDoFinal.
								ret =localDoFinal(input, inputOffset,inputLen, output, outputOffset);
							}
						}
						if (logger.isInfoEnabled()) {
							logger.info("engineDoFinal", "[{}] [-] [{}] [{}] [op={}] [{}] {}", null,
									_key.getSession() != null?_key.getSession().getUser():"",
									null,
									"CryptFinal",describeKey(_key),"Success");	
						}
						setHeaderRead(false);	
						// Encryption prepends the version header unless an update already wrote
						// it; the flag is cleared for the next operation.
						if (_opmode == Cipher.ENCRYPT_MODE && !isHeaderWritten()){
							ret = writeVersionHeader(_key.getKeyVersion(),output,outputOffset,ret);
						}
						setHeaderWritten(false);

						// The FIPS helper is re-initialized with the current key and IV so it is
						// ready for the next operation.
						if(Config.s_fipsMode) {
							if(!_algName.getAlgorithmName().startsWith("AES")  ){
								logger.error("engineDoFinal","Local encryption failed with FIPS provider. {} algorithm is not supported in FIPS mode.",_algName.getAlgorithmName());
								throw new NAEException("Local encryption failed with FIPS provider. "+_algName.getAlgorithmName()+" algorithm is not supported in FIPS mode.");
							}
							if (_opmode==Cipher.ENCRYPT_MODE) {
								if(_paramSpec != null) {
									iv = ((IvParameterSpec)_paramSpec).getIV();
								}
								fu.encrypt_init(_encKey.getEncoded(), _algName.getAlgorithmName(), iv);
							}else {
								if(_paramSpec != null) {
									iv = ((IvParameterSpec)_paramSpec).getIV();
								}
								fu.decrypt_init(_encKey.getEncoded(), _algName.getAlgorithmName(), iv);
							}
						}
						
						// reset the update state once the operation is completed.
						if(_updateCalled) {
							// A completed operation clears update state so the next update
							// re-initializes.
							_updateCalled = false;
							updateLocalInit =false;
						}
						return ret;	
					} catch (IOException e) {
						logger.error("engineDoFinal","Local encryption failed with {} provider. {}",Config.s_JCEProvider,e);
						throw new NAEException(e);
					} catch (XMLException e) {
						logger.error("engineDoFinal","Local encryption failed with {} provider. {}",Config.s_JCEProvider,e);
						throw new NAEException(e);
					} catch (InvalidKeyException e) {
						logger.error("engineDoFinal","Local encryption failed with {} provider. {}",Config.s_JCEProvider,e);
						throw new NAEException(e);
					} catch (InvalidAlgorithmParameterException e) {
						logger.error("engineDoFinal","Local encryption failed with {} provider. {}",Config.s_JCEProvider,e);
						throw new NAEException(e);
					}  catch (FipsException e) {
						logger.error("engineDoFinal","Local encryption failed with FIPS provider. {}",e);
						throw new NAEException(e);
					}
			} finally{
				DalberexUtils.clearSpecKeyData(_encKey);
				if(_key != null) {
					_key.clearKeyData();
				}
			}
			
		} else {
			int result = 0;
			// The remote path receives the original length, including any header.
			result = remoteDoFinal(input, inputOffset,initialInputLen, output, outputOffset,true);
			return result;
		}
		

	}
	/**
	 * Plain doFinal on the local cipher; the non-header path of engineDoFinal goes through it.
	 */
	int localDoFinal(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		return localCipher.doFinal(input, inputOffset, inputLen, output, outputOffset);
	}

	/**
	 * Only non-owners of keys that have a policy are charged; wrap mode and policy owners pass
	 * without a charge.
	 */
	void enforcePolicy(String keyName,int opmode) {
		if (logger.isInfoEnabled()) {
			logger.entry("enforcePolicy");
		}

		if((policyEnforcer.isPolicyExist(_key) && !_key.isPolicyOwner()) ){

			if (logger.isDebugEnabled()) {
				logger.debug("enforcePolicy","Not a policy owner for operation "+opmode);
			}
			if (opmode == Cipher.ENCRYPT_MODE) {
				policyEnforcer.policyOperation(keyName,"PolicyEncrypt",false);
			} else if (opmode == Cipher.DECRYPT_MODE) {
				policyEnforcer.policyOperation(keyName,"PolicyDecrypt",false);
			}
		}
	}

	/**
	 * Sends the final part to the server as one message for small inputs or as streamed packets
	 * otherwise, reads the result, and returns the connection to the pool. Timeouts are retried;
	 * other failures discard the connection and throw.
	 */
	protected int remoteDoFinal(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset,boolean invokeDoFinal) throws ShortBufferException, IllegalBlockSizeException,
			BadPaddingException {
		// One attempt per IP of the active load balancer; only timeouts lead to another attempt.
		int numberOfRetry = getIPCountInAvailableLoadBalancers();
		if (numberOfRetry <= 0) {
			throw new NAEException("Could not get Connection, out of Connection Pools");
		}

		int result =0;
		while (numberOfRetry > 0) {
			numberOfRetry--;
			logger.info("remoteDoFinal", "Number of retries left: "+numberOfRetry);
			logger.entry("remoteDoFinal");
			logger.debug("remoteDoFinal","...................remoteDoFinal................." );
			logger.debug("remoteDoFinal","remoteDecryption: "+_updateCalled);

			// A cached-key decryption that reached the server initializes the server-side
			// operation once per operation.
			if((this.isSymmetricCacheEnabled()) && _opName == decryptOp){
				logger.debug("remoteDoFinal","remoteDecryption cache enabled , doing remote ops as key is made non exportable");
				if(!remoteUpdateInit) {
					initRemoteCipher();
					remoteUpdateInit = true;
				}
				// After a one-shot doFinal outside bulk mode the flag is cleared, so the next
				// operation initializes the remote cipher again.
				if(invokeDoFinal && !this._updateCalled && !isBulkOperation2()){
					logger.debug("remoteDoFinal","We are reseting the remote init");
					remoteUpdateInit = false;
				}
			}
			int retVal = 0;
			try {

				// Short buffer (unless this is disearch, in which case the hint is ignored)
				if (!_disearch && (output.length-outputOffset) < engineGetOutputSize(inputLen)) {
					// DI requests skip this size check.
					logger.error("remoteDoFinal","Output buffer is too short.");
					throw sbe;
				}
				if (_connection != null && _connection.isClosed()) {
					cleanBadConnection();
				}

				if (_connection == null) {
					obtainConnection();
					setupConnection();	
					
				}
				logger.debug("remoteDoFinal", "Send request to NAE Server {}", _connection.getIPAddress());

				String sOpToLog;
				// Small requests with no prior update go as one message: 3500 bytes or fewer on a
				// connection that supports it.
				if (!_updateCalled && inputLen <= 3500
						&&_connection.supportsOneShot()) {
					sOpToLog = "Crypt";

					retVal = doOneShot(input, inputOffset, inputLen,
							output, outputOffset);
					logger.debug("remoteDoFinal","doOne Shot return : "+ retVal);
					NAESessionInterface session = _key== null?_chainedOperations.getSession():_key.getSession();
					logger.debug("remoteDoFinal","After Session: ") ;
					

				}
				else {
					sOpToLog = "CryptFinal";
					
					int length = 0;
					AlgorithmElement algorithm = get_algName();
					// AES/GCM decryption splits the tag off the end: tag length in bits divided by
					// 8, so 128 bits gives 16 bytes, and 48 input bytes become 32 data bytes plus
					// a 16-byte tag.
					if(algorithm != null && algorithm.getAlgorithmName().equals(AES_GCM_NO_PADDING) && _opmode == Cipher.DECRYPT_MODE ){
						int tagLength =((GCMParameterSpec)_paramSpec).getTagLength()/8;
						//Get auth tag from cipher text
						
						if(inputLen == 0) {
							length = 0;
						}else{
							// this is not done for file encryption.
							if(!isFileEncryption) {
								authTagByte = new byte[tagLength];
								System.arraycopy(input, inputOffset+inputLen-tagLength, authTagByte, 0, tagLength);
								byte[] data= new byte[inputLen - tagLength];
								System.arraycopy(input, inputOffset, data, 0, inputLen-tagLength);
								input = data;
								inputOffset = 0;
								inputLen=inputLen-tagLength;
								this.setAuthTagByte(authTagByte);
							}
							length=isFileEncryption?tagLength:0;
						}
					}
						
					// The rest goes through engineUpdate, which stages or sends packets and may
					// return partial results.
					retVal = engineUpdate(input, inputOffset,inputLen-length, output, outputOffset);
					if(retVal == -999){
						throw new SocketTimeoutException("Socket time out error in remote update");
					}
					// If no header went out, for example because the update ran locally, the
					// update result is final.
					if (!_sentHeader) {
						return retVal;
					}

					outputOffset +=retVal;


				
				// isOpmodeSupported receives the count of staged bytes.
				isOpmodeSupported(getSendBufferCount()	);
				OutputStream os = null;
				if(getSendBufferCount() < MAX_BUFFERED_OUTPUT_SIZE){
					os = _connection.getOutputStream();
				}
				else{
					os = _connection.getRawOutputStream();
				}


				// Staged bytes are sent as the last packet, after any crypto message.
				if (getSendBufferCount() != 0) {
					NAESessionInterface session = _key == null ? _chainedOperations.getSession() : _key.getSession();

					String msg = getCipherMessage();
					if (msg != null) {
						XMLRequest.writeCryptoMessage(os, msg);
					}

					XMLRequest.writeSize(os, getSendBufferCount());
					os.write(_sendBuffer, 0, getSendBufferCount());
					
				}

				// Data end closes the request; the next request on this connection opens a new
				// data section.
				XMLRequest.writeDataEnd(os);
				_needDataStart = true;
				os.flush();
				retVal += readData(output, outputOffset);
				}

				// Session for the log line comes from the key, or from the chained operations
				// without a key.
				NAESessionInterface session = _key== null?_chainedOperations.getSession():_key.getSession();

				logger.info("remoteDoFinal", "[{}] [-] [{}] [{}] [op={}] [{}] {}", _connection.getLogString(),
							session != null?session.getUser():"",
							new Long(_connection.getConnectionID()),
						sOpToLog,describeKey(_key),"Success");

				// Now put the connection into the pool and free the reference
				_connection.setCipher(this);

				// The connection is returned to the pool of the session it came from.
				if(_chainedOperations != null){
					NAESessionBase.freeConnectionImpl(_chainedOperations.getSession(), _connection, false);
				}
				else{
					NAESessionBase.freeConnectionImpl(_key.getSession(), _connection, false);
				}
				// not to reuse the connection.
				if(!_connection.getBatch() || !_sendingBatched){
					// A connection not in a batch, or a cipher not batching, needs a fresh header
					// next time.
					_sentHeader = false;
				}
				_connection = null;
				resetConnectionState();
				logger.debug("remoteDoFinal","returning doOneshot remoteDoFinal");
				logger.exit("remoteDoFinal", retVal);
				return retVal;
			} catch (SocketTimeoutException e) {
				resetConnectionState();
				cleanBadConnection();
				logger.error("remoteDoFinal", "Got time out error. {}", e);
				result=-998;
			} catch (ShortBufferException e) {
				resetConnectionState();
				cleanBadConnection();
				logger.error("remoteDoFinal", "Read error: {}", e);
				throw e;
			} catch (GeneralSecurityException e) {
				resetConnectionState();
				cleanBadConnection();
				logger.error("remoteDoFinal", "Crypto error: {}", e);
				// Block-size errors are reported as IllegalBlockSizeException and padding errors
				// as BadPaddingException, keeping the cause.
				if (e instanceof IllegalBlockSizeException) {
					IllegalBlockSizeException ibsException = new IllegalBlockSizeException(e.getMessage());
					if(e.getCause() != null) {
						ibsException.initCause(e.getCause());
					}
					throw ibsException;
				}	
				else if (e instanceof NoSuchPaddingException) {
					BadPaddingException bpException = new BadPaddingException(e.getMessage());
					if(e.getCause() != null) {
						bpException.initCause(e.getCause());
					}
					throw bpException;
				} else {
					throw new NAEException(e);
				}
			} catch (IOException e) {
				resetConnectionState();
				cleanBadConnection();					
				logger.error("remoteDoFinal", "Read error: {}", e);
				NAEException.throwChainedException("Read error", e);
				return -1;
			} catch (NAEException e) {
				resetConnectionState();
				cleanBadConnection();
				
				logger.error("remoteDoFinal", "Error {}", e);
				throw e;
			} catch (Exception e) {
				resetConnectionState();
				cleanBadConnection();
				
				logger.error("remoteDoFinal", "Error {}", e);
				NAEException.throwChainedException("Error", e);
				return -1;
			}
		}
		// -998 after the loop means every attempt timed out.
		if (result == -998) {
			throw new NAEException("Crypto failed due to time out.");
		}
		return result;
	}


	void setFileEncryption(boolean isFileEncryption) {
		this.isFileEncryption =  isFileEncryption;
		
	}

	/**
	 * Prepares the server-side operation for the current key and mode: backend errors are only
	 * logged at debug level, then column id, hash and HashKey are rebuilt, connection state is
	 * reset, and the session is checked or bound to the global session.
	 */
	void initRemoteCipher() {
		if(logger.isDebugEnabled()) {
			logger.debug("remoteCipherInit", "remoteCipherInit");
		}
		try {
			initBackend(_opmode, _key, _paramSpec);
		} catch (InvalidKeyException e1) {
			logger.debug("remoteCipherInit", e1.getMessage());
		} catch (InvalidAlgorithmParameterException e1) {
			logger.debug("remoteCipherInit", e1.getMessage());
		}
		
		if (_paramSpec instanceof NAEIvAndDbColumnIdParameterSpec) {
			_dbColumnId = ((NAEIvAndDbColumnIdParameterSpec) _paramSpec).getDbColumnId();
			if (_dbColumnId != null) {
				logger.debug("remoteCipherInit","dbColumnId = {}", _dbColumnId);
				dbColumnIdBytes = DalberexProvider.toByteArray(_dbColumnId);
			}
		}
		keyHash = _opmode;
		if (_key != null) {
			keyHash += _key.keyName.hashCode();
			if (_key.isVersioned()) {
				Integer i = null;
				if(_key.keyVersion == -1) {
					i = new Integer(_key.getKeyVersion());
				}
				else {
					i = new Integer(_key.keyVersion);
				}
				keyHash += i.hashCode();
			}
		}
		if (_algName != null) {
			keyHash += _algName.hashCode();
		}
		if (_chainedOperations != null) {
			keyHash += _chainedOperations.hashCode();
		}
		if (_dbColumnId != null) {
			keyHash += _dbColumnId.hashCode();
		}
		
		hashKeyValue = new HashKey(_opmode, _key, _chainedOperations, _dbColumnId, _algName,iv,false,objectCreationTimestamp);
		// Resetting connection state here drops any counters left from the local attempt.
		resetConnectionState();

		// Be sure that the session is OK, and mark its location.
		NAESessionInterface session = null;
		if(_chainedOperations != null){
			session = _chainedOperations.getSession();
		}
		else{
			session = _key.getSession();
		}
		try {
			if (session != null) {
				session.closeTimedoutConnections();
			}
			else {
				// We need to ensure that EngineDoFinal uses the same session
				if (_key != null) {
					session = DalberexProvider.getGlobalSession();
					_key.setSession(session);
				}
				else if (_chainedOperations != null) {
					session = DalberexProvider.getGlobalSession();
					_chainedOperations.session = session;
				}
			}
		}
		catch (IOException e) {
			logger.error("remoteCipherInit","Cannot get global session {}", e);
			throw new NAEException(e);
		} catch (XMLException e) {
			logger.error("remoteCipherInit","Cannot get global session {}", e);

		}


	}

	/**
	 * True only for a version above 0; lookup failures count as not versioned.
	 */
	boolean isKeyVersioned(){
		int thisKeyVersion = -1;
		try {
			thisKeyVersion = _key.getKeyVersion();
			return thisKeyVersion > 0;
		} catch (Exception ex) {
			logger.error("isVersioned"," Error in getting KeyVersion: " + ex.getMessage());
			return false;
		}

	}



	/**
	 * Example: "3" and "-1" parse; "3a" and "" do not.
	 */
	private  boolean isInteger(String substring) {
		try {
			Integer.parseInt(substring);
			return true;
		} catch(NumberFormatException nfe) {
			return false;
		}
	}
	/**
	 * Reads the server's result into output until it is full or no data remains; encrypt-all and
	 * DI requests use processEncryptAllData, others processDataInternal.
	 */
	protected int readData(byte[] output,int outputOffset)throws ShortBufferException,IOException,InvalidServerResponseException,GeneralSecurityException{
		logger.entry("readData","readData");
		int curOffset = outputOffset;
		int tmp = 1;
		int retVal = 0;	
		if(!encryptAll && !_disearch){
			// Reads until the output is full or a read returns 0.
			while (curOffset < output.length) {
				tmp = _connection.processDataInternal(output, curOffset, output.length-curOffset);
				retVal += tmp;
				curOffset += tmp;
				if (tmp == 0) {
					// no more data available
					break;
				}
			}
			// Output filled up: one more read into the send buffer checks that nothing remains;
			// leftover data discards the connection and throws ShortBufferException.
			if (tmp != 0) {
				tmp = _connection.processDataInternal(_sendBuffer, 0, 4096);
				if (tmp != 0) {
					// more data than the output buffer can hold
					cleanBadConnection();
					logger.error("readData","processDataInternal returned a {} throwing a ShortBufferException", tmp);
					throw new ShortBufferException("Buffer unexpectedly short");
				}
			}
		} else {
			// The encrypt-all and DI path probes for leftover data only when the output was not
			// exactly filled.
			while (curOffset < output.length) {
				tmp = _connection.processEncryptAllData(output, curOffset, output.length-curOffset);
				retVal += tmp;
				curOffset += tmp;
				if (tmp == 0) {
					// no more data available
					break;
				}
			}
			if (output.length != curOffset && tmp != 0) {
				tmp = _connection.processEncryptAllData(_sendBuffer, 0, 4096);
				if (tmp != 0) {
					// more data than the output buffer can hold
					cleanBadConnection();
					logger.error("readData","processDataInternal returned a {} throwing a ShortBufferException", tmp);
					throw new ShortBufferException("Buffer unexpectedly short");
				}					
			} 
		}	
		logger.exit("readData","readData"+retVal);
		return retVal;

	}
	/**
	 * The connection fills each output record; the count it returns is passed back unchanged.
	 */
	private int readBulkData(byte [][] output) throws ShortBufferException,IOException,InvalidServerResponseException,GeneralSecurityException{
		logger.entry("readData");
		int result = _connection.processDataBulkInternal(output);
		logger.exit("readData",result);
		return result;
	}

	/**
	 * Implemented by subclasses; called with byte counts before data is sent.
	 */
	abstract boolean isOpmodeSupported(int opmode);

	/**
	 * Padding is fixed by the transformation name, so any padding request fails.
	 */
	@Override
	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		throw new NoSuchPaddingException("This algorithm does not support paddings");
	}

	/**
	 * Set whenever an operation list is built with encryptAll.
	 */
	boolean encryptAllHeader = false;
	/**
	 * Writes what the server needs before data: when a header is already in effect only a
	 * data-start marker and IV, otherwise a full request header with batch start, data start, IV
	 * and DI fields, followed by reading the server's reply to it.
	 */
	private void sendHeaderIfNeeded2(boolean oneShot) throws SocketTimeoutException, IOException, XMLException, GeneralSecurityException {
		logger.entry("sendHeaderIfNeeded");
		OutputStream os = _connection.getOutputStream();
		logger.debug("sendHeaderIfNeeded","sendHeaderIfNeeded() encryptAll: " + encryptAll + " encryptAllHeader: " + encryptAllHeader + " sentHeader: "+ _sentHeader+"_needDataStart: "+_needDataStart+" _sendingBatched "+_sendingBatched);

		// DI requests always send a full header; other requests reuse one already on the
		// connection.
		if (!_disearch && _sentHeader) {
			if (_needDataStart) {
				if (oneShot) {
					XMLRequest.writeDataSingleStart(os);
				}
				else {

					XMLRequest.writeDataStart(os);
				}
				// The IV goes out as hex text, computed once and cached in hexIv.
				if(iv!=null && iv.length != 0) {
					if(hexIv==null){
						hexIv = DalberexProvider.toByteArray(DalberexProvider.byteArray2Hex(iv));
					}
					XMLRequest.writeIV(_connection, hexIv);
				}

				setConnection(getConnection());
				_needDataStart = false;
			}
			logger.exit("sendHeaderIfNeeded");
			return;
		}

		NAESessionInterface session = null;
		if(_chainedOperations != null){
			session = _chainedOperations.getSession();
		}
		else{
			session = _key.getSession();
		}
		CryptoResponseProcessor processor = new CryptoResponseProcessor();
		long requestID = _connection.nextRequestID();

		// DI encryption sends the DI operation list; everything else the plain one.
		if(_disearch && this._opName == encryptOp) {
			XMLRequest.writeCryptoRequestHeader(_connection,
					requestID,
					getDIOperations(),
					_connection.getVersionString(),
					_connection.getVersionPerRequest());
		}
		else {
			XMLRequest.writeCryptoRequestHeader(_connection,
					requestID,
					getOperations(),
					_connection.getVersionString(),
					_connection.getVersionPerRequest());
		}


		// Batching starts only for single-key ciphers on connections that support it; the
		// connection also records the IV.
		if (_connection.supportsBatch() && _chainedOperations == null) {
			XMLRequest.writeBatchStart(os);	
			_connection.setBatch(true);
			_sendingBatched = true;
			_connection.setIV(iv);
		}

		if (oneShot) {
			XMLRequest.writeDataSingleStart(os);
		}
		else {
			XMLRequest.writeDataStart(os);
		}

		setConnection(getConnection());


		// The IV follows the data start only when batching.
		if(_sendingBatched && iv!=null && iv.length != 0) {
			if(hexIv==null){
				hexIv = DalberexProvider.toByteArray(DalberexProvider.byteArray2Hex(iv));
			}
			XMLRequest.writeIV(_connection, hexIv);
		}
		// DI encryption sends the batch MAC and the instance id after the data start.
		if (_disearch && this._opName == encryptOp) {
			XMLRequest.writeBatchMAC(_connection,hash);
			XMLRequest.writeBatchInsId(_connection,instanceId);
		}
		os.flush();
		
			logger.debug("sendHeaderIfNeeded","sendHeaderIfNeeded set sentHeder to true");
			// The flags are set before the reply is read, so a failing reply leaves them for the
			// caller's resetConnectionState to clear.
			_sentHeader = true;
			_needDataStart = false;
		
		// The reply to the header is matched by request id.
		processor.processResponse(_connection, Long.toString(requestID));
		logger.info("sendHeaderIfNeeded", "[{}] [-] [{}] [{}] [op={}] [{}] {}", _connection.getLogString(),
				session != null?session.getUser():"",
				new Long(requestID), "CryptoOp",describeKey(_key),"Success");
		
		logger.exit("sendHeaderIfNeeded");
	}

	/**
	 * Does nothing in this class; called with the current connection after each data start.
	 */
	void setConnection(Connection connection) {
		
	}

	 /**
	  * Same as getOperations except that the IV and an extra true flag are passed to the
	  * operation.
	  */
	 OperationList getDIOperations(){

		logger.entry("getDIOperations");
		if (_chainedOperations != null) {
			return _chainedOperations.getOperations();
		}
		OperationList ops = new  OperationList();

		Operation op = new Operation(_opName,
				_key.getKeyName(),
				_key.getV(),encryptAll,_algName,iv,dbColumnIdBytes,false,true);
		if(encryptAll) {
			encryptAllHeader=true;
		}
		ops.add2(op);
		ops.finishAdd2();
		logger.exit("getDIOperations",ops);
		return ops;
	}


	/**
	 * Closes the connection, returns it to its session's pool flagged bad, and clears the field
	 * even when that fails; a null connection is left alone.
	 */
	protected void cleanBadConnection() {
		logger.entry("cleanBadConnection");
		try {
			if (_connection == null) {
				return;
			}
			_connection.close();

			if(_chainedOperations != null){
				NAESessionBase.freeConnectionImpl(_chainedOperations.getSession(), _connection, true);
			}
			else{
				NAESessionBase.freeConnectionImpl(_key.getSession(), _connection, true);
			}
		} catch (Exception e) {
			logger.catching("cleanBadConnection",e);
		} finally {
			// Free up the bad connection
			_connection = null;
			logger.exit("cleanBadConnection");
		}
	}

	/**
	 * Chained operations supply their own list; otherwise one operation for mode, key name,
	 * version, encrypt-all flag, algorithm and column id, without an IV.
	 */
	protected OperationList getOperations() {
		logger.entry("getOperations");
		if (_chainedOperations != null) {
			return _chainedOperations.getOperations();
		}
		OperationList ops = new OperationList();
		Operation op = new Operation(_opName,
				_key.getKeyName(),
				_key.getV(),encryptAll,_algName,null,dbColumnIdBytes,false);
		logger.debug("getOperations","getOperations() " + encryptAll);
		if(encryptAll) {
			encryptAllHeader=true;
		}
		ops.add2(op);
		ops.finishAdd2();
		logger.exit("getOperations",ops);
		return ops;
	}

	

	final long getProcessedBytes() {
		return processedBytes;
	}

	final byte[] getIv() {
		return iv;
	}

	final void setIvBytes(byte[] _iv) {
		iv = _iv;
	}

	final void setHexIv(byte[] _hexiv) {
		hexIv = _hexiv;
	}

	final int getKeySize2() {
		return _key.getKeySize();
	}

	/**
	 * Example: 8192 sent, 100 staged and 50 new bytes give 8342.
	 */
	long getPendingBytes(int inputLen) {
		return sentBytes + getSendBufferCount() + inputLen;
	}

	/**
	 * Log-friendly key name that tolerates a null key.
	 */
	static String describeKey(NAEKey key) {
		return key==null?"<null key>":key.getKeyName().getKeyName();
	}
	

	/**
	 * Prepends the header in place: output[offset, offset+len) moves right by 3 and len+3 is
	 * returned, so the array needs 3 spare bytes. Version 3 gives 0x10 0x00 0x30; version 200
	 * gives 0x10 0x0C 0x80. Versions below 1 leave data unchanged. Two bytes hold version shifted
	 * left by 4, so only versions up to 2047 round-trip.
	 */
	int writeVersionHeader(int version,byte[] ciphertext,int offset,int len) {
		if(version < 1) {
			//this is default version
			return len;
		}
		int v=version<<4;
		BigInteger bigV = BigInteger.valueOf(v);
		byte[] data = bigV.toByteArray();
		byte[] result  = new byte[VERSIONED_HEADER_SIZE+len];
		result[0] = 0x10;
		result[2]= data[data.length-1];

		if (data.length > 1) {
			result[1]= data[0];
		} else {
			result[1]=0;
		}

		System.arraycopy(ciphertext, offset,result,3, len);
		System.arraycopy(result, 0, ciphertext, offset, VERSIONED_HEADER_SIZE+len);

		return VERSIONED_HEADER_SIZE+len;
	}

	/**
	 * @return version -1 if it was not able to get the version.
	 */
	int readVersionHeader(byte[] ciphertext,int offset,int len,byte[] output) {
		// Reads bytes 1 and 2 as a signed big-endian number and shifts right by 4, so 0x10 0x00
		// 0x30 gives 3; then copies the len-3 bytes after the header to the start of output.
		// Without the 0x10 marker it returns -1 and copies nothing.
		if (ciphertext[offset] != 0x10) {
			return -1;
		}
		byte[] data = new byte[2];
		data[0]= ciphertext[offset +1];
		data[1]= ciphertext[offset +2];
		BigInteger v = new BigInteger(data);
		int version = v.intValue();
		int result = version>>4;


		System.arraycopy(ciphertext, offset+VERSIONED_HEADER_SIZE,output,0,len-VERSIONED_HEADER_SIZE);
		return result;
	}
	
	/**
	 * Creates a new SHA1PRNG on each call: from the SUN provider when the configured provider is
	 * SunJCE, otherwise from the configured provider; if that fails, from a provider chosen by the
	 * JVM vendor properties.
	 */
	SecureRandom getSecureRandom() throws NoSuchAlgorithmException,NoSuchProviderException{
		SecureRandom rng = null;
		try {
			if(Config.s_JCEProvider.equals("SunJCE")){
				rng = SecureRandom.getInstance("SHA1PRNG", "SUN");
			}
			else{
				rng = SecureRandom.getInstance("SHA1PRNG",Config.s_JCEProvider);
			}
		} catch (GeneralSecurityException exc) {
			String ksProvider;
			// Fall back to a JRE-specific default provider.
			if ((System.getProperty("java.vm.info") != null &&
					System.getProperty("java.vm.info").indexOf("IBM") >= 0) ||
					(System.getProperty("java.vm.vendor") != null &&
							System.getProperty("java.vm.vendor").indexOf("IBM") >= 0)) {
				ksProvider = "IBMJCE";
			} else {
				ksProvider = "SUN";
			}
			rng = SecureRandom.getInstance("SHA1PRNG", ksProvider);
		}
		return rng;
	}
	
	/**
	 * Set by enforcePolicyForKey when no key info could be loaded; read through isKeyInfoError.
	 */
	private boolean keyInfoError;
	/**
	 * Error code that enforcePolicyForKey rethrows instead of falling back to the persistent
	 * cache.
	 */
	protected static final int INSUFFICIENT_PERMISSION = 1401;
	
/***
 * Initializes the policy enforcer and, if needed, fills the key info of the key
 * from the local cache, the server or the persistent cache, then enforces the policy.
 */
	
    void enforcePolicyForKey(Key key) {
		// Steps: skip keys that are not NAEKey or have caching off, pick up the policy enforcer,
		// fill key info locally or from the server under the session lock, fall back to the
		// persistent cache, record keyInfoError, then enforce the policy.
		logger.entry("policyEnforcerInit");
		
		if(!(key instanceof NAEKey)) {
			
			logger.debug("policyEnforcerInit","Some other type of key - skipping policy");
			return;
		}
		
		// Keys without caching skip both key info and policy, whatever their kind.
		if(!((NAEKey)key).isCachingEnabled()) {
			// irrespective of symmetric or not
			logger.debug("policyEnforcerInit","CACHING ........... disabled");
			return;
		}
		
		policyEnforcer = ((NAESession)((NAEKey)key).getSession()).getPolicyEnforcer();
		
		// FPE algorithms skip key info loading; with no column id the policy is enforced directly.
		if(!((NAEKey)key).isCachingEnabled() || (this._algName!= null&&this._algName.getAlgorithmName().startsWith(FPE_ALGORITHM))) {
			if(this._dbColumnId == null){
				logger.debug(" policyEnforcerInit","CACHING ........... disabled");
				if(_algName == null && !_algName.getAlgorithmName().startsWith(FPE_ALGORITHM)) {
					synchronized (((NAEKey)key).getSession()) {
						 ((NAEKey)key).getKeyInfoData(true);
					}
					
				}
				doEnforcePolicy((NAEKey)key);
				}
				return;
		}
		
		NAEKey naeKey = (NAEKey)key;
		KeyInfoData[] data = null;
		if(_key!=null) {						
			logger.debug("policyEnforcerInit","policyEnforcerInit: key info call"+this._key.infoLoaded+" allversion"+this._key.allVersions);
		}
		try {

			/***
			 * Fill the key info from the local cache, otherwise from the server.
			 */
			synchronized (((NAEKey)key).getSession()) {
				// Key info loading holds the key's session lock, so inits sharing a session do it
				// one at a time.
				if(!fillKeyInfoLocally((NAEKey) key)) {
					data = ((NAEKey)key).getKeyInfoData(true);
				}else {
					
					logger.debug("policyEnforcerInit","policyEnforcerInit:key info is not required as key is filled");
				}

				// No key info after both attempts: the persistent cache is tried when enabled.
				if((naeKey.keyInfos == null || (naeKey.keyInfos!= null && naeKey.keyInfos.length < 1) )){

					// it has failed to obtain the keyInfo and policy info
					logger.debug("policyEnforcerInit","Failed Keyinfo ");
					if (Config.s_persistCacheEnabled) {
						fillKeyInfoPCache((NAEKey)key);
					}
				}
			}
		} catch (NAEException ex) {
			String errorMsg = "policyEnforcerInit: Can not get KeyInfo" + ex.getMessage();
			logger.error("policyEnforcerInit",errorMsg);
			// Permission errors propagate; other errors fall back to the persistent cache when
			// enabled.
			if(ex.getErrorCode() == INSUFFICIENT_PERMISSION){
				throw new NAEException(ex);
			}

			// If persist cache option is true try to fill from Persistent cache
			if (Config.s_persistCacheEnabled) {
				fillKeyInfoPCache((NAEKey)key);
			}
			
		} catch (InvalidParameterException ex) {
			logger.error("policyEnforcerInit","policyEnforcerInit: Can not get KeyInfo" + ex.getMessage());
			if (Config.s_persistCacheEnabled) {
				fillKeyInfoPCache((NAEKey)key);
			}
			
		} 
		// keyInfoError reflects whether any key info was obtained; it steers the later local or
		// remote choices through isKeyInfoError.
		if(naeKey.keyInfos != null && (naeKey.keyInfos== null || (naeKey.keyInfos!= null && naeKey.keyInfos.length >= 1) )) {
			setKeyInfoError(false);
		}
		else {
			logger.debug("policyEnforcerInit","Failed Keyinfo set variable to notify");

			setKeyInfoError(true);
		} 
		logger.debug("policyEnforcerInit","policyEnforcerInit: key info call end, calling enforcePolicy");
		doEnforcePolicy((NAEKey)key);

		logger.exit("policyEnforcerInit");
	}

	/**
	 * For keys with a policy this client does not own, loads usage info and policy data into the
	 * enforcer the first time neither encrypt nor decrypt info exists; refresh failures are
	 * ignored when the persistent cache is enabled.
	 */
	protected void doEnforcePolicy(NAEKey key) {
		logger.entry("doEnforcePolicy",key);
		
		if(!key.isCachingEnabled()) {
			logger.debug("doEnforcePolicy","CACHING ........... disabled");
			return;
		}
		if (policyEnforcer.isPolicyExist(key)) {
			if(key.isPolicyOwner()){
				return;
			}
			String name = key.getName();
		
			//There is no policy data, it might have to be initialized here
			if (!policyEnforcer.hasInfo(name, "PolicyEncrypt")
					&& !policyEnforcer.hasInfo(name, "PolicyDecrypt")) {
				
				try {
					key.refreshKeyUsageInfo();
				} catch (NAEException e) {
					/***
					 * the error is raised only if the persistent cache is disabled
					 */
					if(!Config.s_persistCacheEnabled) {
						throw e;
					}
				}
				logger.debug("doEnforcePolicy","No policy data exists so far setting it");
				policyEnforcer.setData(name, key.getPolicies());
				policyEnforcer.initDataFromServer(key);

			}
			else if (!policyEnforcer.hasInfo(name, "PolicyDecrypt") 
					&& !policyEnforcer.hasInfo(name, "PolicyEncrypt") ) {
				try {
					key.refreshKeyUsageInfo();
				} catch (NAEException e) {
					/***
					 * the error is raised only if the persistent cache is disabled
					 */
					if(!Config.s_persistCacheEnabled) {
						throw e;
					}
				}
				logger.debug("doEnforcePolicy","No decrypt policy data exists so far setting it");
				policyEnforcer.setData(name, key.getPolicies());
				policyEnforcer.initDataFromServer(key);

			}
		}
		logger.exit("doEnforcePolicy");
	}
	
	/**
	 * Loads key info from the session's persistent cache and copies it onto the key; keys flagged
	 * for encrypt-all are skipped, and the cached copy's key data is cleared afterwards.
	 */
	protected void fillKeyInfoPCache(NAEKey key) {
		
		logger.debug("fillKeyInfoPCache","fillKeyInfoPCache()"+key.isSymmetric());
		if(key._encryptAll) {
			// not supported for encrypt with all versions
			logger.debug("fillKeyInfoPCache","fillKeyInfoPCache() No Support for encryptAll Operations");
			return ;
		}
		logger.debug("fillKeyInfoPCache","fillKeyInfoPCache this key: "+key);
		NAESessionInterface session = key.getSession();
		if(session == null) {
			try {
				session =  DalberexProvider.getGlobalSession();
			} catch (IOException e) {
				logger.debug("fillKeyInfoPCache","fillKeyInfoLocally", e);
			} catch (XMLException e) {
				logger.debug("fillKeyInfoPCache","fillKeyInfoLocally", e);
			}
		}
		key.setSession(session);
		logger.debug("fillKeyInfoPCache","fillKeyInfoPCache() session: " + session);
		if (session != null && session instanceof NAESession) {
			NAEKey cachedKey = null;
			try {
				NAESession naeSession = (NAESession) session;
				cachedKey = naeSession.getKeyInfoFromPCache(key);
				logger.debug("fillKeyInfoPCache","fillKeyInfoPCache cachedKey: " + cachedKey);
				copyKeyInfoFromCache(key,cachedKey);
			}
			finally {
				if (cachedKey != null) {
					cachedKey.clearKeyData();
				}
			}

		}

		logger.exit("fillKeyInfoPCache");
	}

	/**
	 * Tries to fill key info from the session's local key cache; returns true only when info was
	 * copied, false on any miss.
	 */
	protected boolean fillKeyInfoLocally(NAEKey key) {
		
		logger.debug("fillKeyInfoLocally","fillKeyInfoLocally this key: "+_key);
		if(key == null) {
			return false;
		}
		
		NAESessionInterface session = key.getSession();
		
		if(session == null) {
			try {
				session =  DalberexProvider.getGlobalSession();
			} catch (IOException e) {
				logger.debug("fillKeyInfoLocally","fillKeyInfoLocally", e);
			} catch (XMLException e) {
				logger.debug("fillKeyInfoLocally","fillKeyInfoLocally", e);
			}
		}
		key.setSession(session);
		
		// getting lastmak.
		int lastMak = -1;
		
		// skip is added in to prevent recalculating the lastMak
		boolean skip = false;
		// Generic decryptions with a known version use it; other generic keys restore the last
		// recorded version; specific keys use their own version.
		if(key.isGenericRequest()) {
			if(_opmode==Cipher.DECRYPT_MODE && key.keyVersion>=0) {
				lastMak = key.keyVersion;
				skip = true;
			}
			if(!skip) {
				lastMak = createAndRestoreLastMak(session,key);
			}
		}else {
			lastMak = key.keyVersion;
		}
			LocalKey localKey = null;
			if(session instanceof NAESession) {
				localKey = ((NAESession)session).getLocalKey();
			}
			if(localKey != null){
		
			// Cache lookups and cleanup hold the local key store's lock.
			synchronized (localKey) {
			
		 	logger.debug("fillKeyInfoLocally","fillKeyInfoLocally() for Policy Enforcement lastMak: " + lastMak + " session: " + session);
				NAEKey cKey = null;
				try {
					if(localKey != null && lastMak >= 0) {
					
						// Expired entries are purged before lookup.
						localKey.cleanupKeyStore2(Config.s_keyCacheExpiry);

						ConcurrentEncryptingHashMap<String, NAECachedKey> map = localKey.getCache();

						String temp = null;

						// Cache entries are keyed name#version, with _public or _private appended
						// for asymmetric keys, e.g. k#2_private.
						if (key.isGenericRequest()) {
							temp =key.getName()+"#"+lastMak;
						} else {
							temp =key.getName()+"#"+key.keyVersion;
						}
					
						if (key instanceof NAEPublicKey) {
							temp += "_public";
						}
						if (key instanceof NAEPrivateKey) {
							temp += "_private";
						}

						NAECachedKey cachedKey = map.get(temp,NAECachedKey.class);
						// A specific key with no entry for its version takes the key info of any
						// cached entry with the same base name.
						if (cachedKey == null && !key.isGenericRequest()) {
							logger.debug("fillKeyInfoLocally","Copy the keyinfo from other version in specific key");
							Set<String> keys = map.keySet();
							String token = null;
							logger.debug("fillKeyInfoLocally","fillKeyInfoLocally keySet: " + keys);

							for (String k : keys) {
								String[] tokens = k.split("#");
								if (tokens.length == 2) {
									if (tokens[0].equals(getBaseName(key.getOrgName()))) {
										token = k;
										break;
									}
								}
							}

							if (token != null) {
								cachedKey = map.get(token, NAECachedKey.class);		
							}

						}

						// A miss also clears allVersions, so the key does not claim complete
						// version info.
						if (cachedKey == null) {
							if(key.allVersions) {
								key.allVersions = false;
							}
							return false;
						}
						cKey = cachedKey.getKey();
						String genericName = getBaseName(key.getOrgName());
						// Info is copied only when the cached key's base name matches, ignoring
						// case.
						if(genericName != null && genericName.equalsIgnoreCase(getBaseName(cKey.getOrgName()))) {
							copyKeyInfoFromCache(key,cKey);
							if(key.keyInfos!= null && key.keyInfos.length > 0) {
								return true;
							}
						}
					}
				}
				finally {
					if (cKey != null) {
						cKey.clearKeyData();
					}	
				}
			logger.debug("fillKeyInfoLocally","fillKeyInfoLocally: Original : " + cKey);
			logger.debug("fillKeyInfoLocally","fillKeyInfoLocally Key: " + key);
			return false;
		}
		}
		return false;
	}
	/***
	 * Returns the part of the name before the first '#'.
	 */
	private String getBaseName(String orgName) {
		// Example: "k#3" gives "k"; "#3" gives an empty string; a name without a hash sign is
		// returned unchanged.
		if(orgName== null) {
			return null;
		}
		if(!orgName.contains("#")) {
			return orgName;
		}
		String[] nameParts = orgName.split("#");
		if(nameParts != null && nameParts.length > 0) {
			return nameParts[0];
		}
		return orgName;
	}
	/**
	 * After copying, non-empty key info marks the key as having all versions and loaded info.
	 */
	private void copyKeyInfoFromCache(NAEKey key, NAEKey cachedKey) {
		if(cachedKey== null) {
			return;
		}
		cachedKey.copyKeyInfoTo(key);
		
		logger.debug("copyKeyInfoData", "copyKeyInfoData Copied the key: Original : " +cachedKey );
		logger.debug("copyKeyInfoData", "copyKeyInfoData Copied Key: " +key );
		
		if(key.keyInfos!=null && key.keyInfos.length >0) {
			key.allVersions =true;
			key.infoLoaded = true;
		}
		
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
	 * True when key info failed to load; otherwise true unless Key_non_exportable_policy is "yes"
	 * in any case. The non-exportable remote fallbacks all require this to be false.
	 */
	public boolean isKeyInfoError() {
		if(keyInfoError){
			return keyInfoError;
		}
		return isNonExportablePolicyDenied();
	}

	/**
	 * Only the exact text "yes", ignoring case, yields false; a missing setting yields true.
	 */
	private boolean isNonExportablePolicyDenied() {
		logger.entry("checkNonExportablePolicy");
		String policy = Config.Key_non_exportable_policy;

		logger.debug("checkNonExportablePolicy","policy::::: "+policy);
		if (policy != null && policy.equalsIgnoreCase("yes")) {
			return false;
		}
		logger.exit("checkNonExportablePolicy");
		return true;
	}

	public void setKeyInfoError(boolean keyInfoError) {
		this.keyInfoError = keyInfoError;
	}
	
	boolean isRemoteCipherInit() {
		return remoteCipherInit ;
	}
	
	void setRemoteCipherInit(boolean _remoteCipherInit) {
		this.remoteCipherInit = _remoteCipherInit;
	}

	boolean isSameKey() {
		return sameKey;
	}
	
	void setSameKey(boolean sameKey) {
		this.sameKey = sameKey;
	}
	
	boolean isUpdateInit() {
		return updateInit;
	}
	
	void setUpdateInit(boolean bUpdateInit) {
		this.updateInit = bUpdateInit;
	}

	boolean isVersionedKey() {
		return versionedKey;
	}

	void setVersionedKey(boolean versionedKey) {
		this.versionedKey = versionedKey;
	}

	boolean isHeaderRead() {
		return headerRead;
	}

	void setHeaderRead(boolean headerRead) {
		this.headerRead = headerRead;
	}

	static OperationName getDecryptOp() {
		return decryptOp;
	}
	
	static OperationName getEncryptOp() {
		return encryptOp;
	}

	static byte[] getEmptyBytes() {
		return emptyBytes;
	}
	
	boolean isHeaderWritten() {
		return headerWritten;
	}
	
	void setHeaderWritten(boolean headerWritten) {
		this.headerWritten = headerWritten;
	}

	int getSendBufferCount() {
		return sendBufferCount;
	}

	void setSendBufferCount(int _sendBufferCount) {
		this.sendBufferCount = _sendBufferCount;
	}

	long getSentBytes() {
		return sentBytes;
	}
	public boolean isdiSearch() {
		return this._disearch;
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

	void setAuthTagByte(byte[] authTagByte) {
		this.authTagByte = authTagByte;
	}

	void setDefaultSpec(AlgorithmParameterSpec spec) {
		if (bulkOperation != null) {
			bulkOperation.setDefaultSpec(spec);			
		}
	}

	/**
	 * Called from the field initializer while the object is being constructed, before subclass
	 * fields are set; returns null in this class, leaving bulkOperation null.
	 */
	BulkOperation createBulkOperation() {
		return null;
	}

	/**
	 * Delegates to the bulk operation with per-record specs; errors per record are reported
	 * through the map.
	 */
	public byte[][] doFinalBulk(byte[][] data, AlgorithmParameterSpec[] specs, Map<Integer,String> errors) {
		return bulkOperation.doFinalBulk(data, specs, errors);
	}

	/**
	 * Bulk entry point: mode must be 1 or 2 (ENCRYPT_MODE or DECRYPT_MODE) and the key non-null;
	 * the bulk flag is set before engineInit so the server-side operation is prepared, and
	 * decryption hands the spec values to the bulk operation first.
	 */
	public void init(int opmode, Key key, AlgorithmParameterSpec params) throws InvalidKeyException, NAEException, InvalidAlgorithmParameterException {
		validateOpmode(opmode);
		checkNotNull(key, "Not a valid key");
		bulkOperation.setBulkOperation(true);
		if (opmode == Cipher.DECRYPT_MODE) {
			bulkOperation.setParametersWithValuesProvidedInSpec(params);	
		}
		engineInit(opmode, key, params, new SecureRandom());
	}

	private <T> void checkNotNull(T item, String message) {
		if(item == null) {
			throw new NAEException(message);
		}
		
	}

	private void validateOpmode(int opmode) {
		// Accepts only modes 1 and 2, so wrap mode is rejected here.
		if(opmode > 2 || opmode < 1) {
			throw new NAEException("Invalid operation mode");
		}
	}
	
	boolean isBulkOperation2() {
		return bulkOperation!=null?bulkOperation.isBulkOperation():false;
	}

	AlgorithmParameterSpec getDefaultSpec2() {
		return bulkOperation.getDefaultSpec();
	}
	
	void setLocalCipherUpdateTime(long localCipherLastUpdateTime) {
		this.localCipherUpdateTime = localCipherLastUpdateTime;
	}

	/**
	 * Returns true if the local cipher is older than its expiry timeout.
	 * A timeout of 0 always expires; a negative timeout, or one longer than
	 * the key cache expiry, is replaced by the key cache expiry.
	 */
	boolean isLocalCipherExpired() {
		long localCipherExpiry = Config.s_local_cipher_expiry_timeout;

		long updateTime = System.currentTimeMillis() - localCipherUpdateTime;
		// The local timeout is in milliseconds and the key cache expiry in seconds. Example: a
		// 3600-second cache expiry is 3,600,000 ms, and a 600000 timeout expires the cipher 10
		// minutes after it was built.
		long symmetricCacheExpiry = Config.s_keyCacheExpiry*1000L;
		
		if(localCipherExpiry == 0) {
			return true;
		} else if(localCipherExpiry < 0){
			return updateTime > symmetricCacheExpiry;
		} else if(localCipherExpiry > symmetricCacheExpiry){
			return updateTime > symmetricCacheExpiry;
		}
		return updateTime > localCipherExpiry;
	}

	
}
