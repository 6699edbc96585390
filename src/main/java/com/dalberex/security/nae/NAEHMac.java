/*
 * Implements a JCE MAC engine that computes or verifies HMACs in one of two ways. The local path
 * loads a cached copy of the key into a javax.crypto.Mac or a FIPS module; the server path streams
 * the data to a key server over a pooled Connection. engineInit copies the key, picks the path
 * and, for the local path, sets up the local Mac. engineUpdate feeds, buffers or streams the data,
 * and engineDoFinal returns the MAC (possibly with a three-byte version header) or a one-byte
 * verify result. After a server final or a bulk run, engineInit is re-run with the saved key and
 * parameters so the instance can be reused, and nested subclasses fix the operation, algorithm and
 * expected MAC length.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.cache.ImmutableNAEKey;
import com.dalberex.internal.cache.KeyEncryptor;
import com.dalberex.internal.config.Config;
import com.dalberex.internal.fips.FipsException;
import com.dalberex.internal.fips.FipsUtility;
import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.ilc.DalberexUtils;
import com.dalberex.internal.session.Connection;
import com.dalberex.internal.xml.InvalidServerResponseException;
import com.dalberex.internal.xml.XMLException;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.MacSpi;
import javax.crypto.ShortBufferException;

abstract public class NAEHMac extends MacSpi {

    /**
     * Crypto message written before the last data section on the server path; while null,
     * getCipherMessage falls back to the session's message.
     */
    private String cipherMessage = null;
    /**
     * Expected MAC for the verify engines, set from the init parameter. Its leading header gives
     * the key version to use, and buildOperations passes its bytes as the operation's IV.
     */
    MACValue macValue;

    /**
     * Private copy of the caller's key made by setKey; reinitAfterFinal nulls it before engineInit
     * builds a new one.
     */
    NAEKey key;
    protected static final int INSUFFICIENT_PERMISSION = 1401;
    /**
     * True once the request header for the current operation set is on the connection;
     * sendHeaderIfNeeded then writes only batch and data markers.
     */
    private boolean headerSent;
    /**
     * True while this engine is inside a batch on the connection; resetState keeps headerSent set
     * while it is true so the batch can continue.
     */
    private boolean batchActive = false;
	/**
	 * Creation time of the local Mac. Its starting value of 0 makes the first expiry check see a
	 * very large age.
	 */
	private long localCipherLastUpdateTime = 0;

    
    OperationName operationType;
    AlgorithmName algorithmName;
    Connection connection;
    Operations operationSet;
    /**
     * The single Operation built by buildOperations; hashCode, equals and setupConnection compare
     * engines through it.
     */
    Operation operation;

    /**
     * Non-null only when the local path is in use; engineUpdate and engineDoFinal test it to
     * choose between local and server MACing.
     */
    protected Mac localMac = null;
	/**
	 * FIPS module handle, used instead of localMac for update and final when Config.s_fipsMode is
	 * set.
	 */
	protected FipsUtility fu = null;
	private Key savedKey = null;
    

    /**
     * Size of the version header: the marker byte plus the two version bytes that
     * parseVersionHeader reads.
     */
    protected static final int VERSIONED_HEADER_SIZE = 3;

    /**
     * Two engines are equal when they have the same operation type object, keys that are both null
     * or equal, algorithm names with the same content, and matching operations. The operation and
     * key checks run only when the other engine's value is non-null.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (!(o instanceof NAEHMac)) {
            return false;
        }

        NAEHMac other = (NAEHMac) o;
        if (operationType != other.operationType) {
            return false;
        }

        if (key == null && other.key != null) {
            return false;
        }

        if (other.key == null && key != null) {
            return false;
        }

        if (algorithmName == null && other.algorithmName != null) {
            return false;
        }

        if (other.algorithmName == null && algorithmName != null) {
            return false;
        }

        if (other.algorithmName != null && !other.algorithmName.contentEquals(algorithmName)) {
            return false;
        }

        if (other.operation != null && !other.operation.equals(operation)) {
            return false;
        }

        if (other.key != null && !other.key.equals(key)) {
            return false;
        }

        return true;
    }

    /**
     * Sums the hashes of the operation, the key name, the key version (for versioned keys only)
     * and the algorithm name; a missing part adds nothing.
     */
    @Override
    public int hashCode() {
        int hash = (operation != null) ? operation.hashCode() : 0;
        if (key != null) {
            hash += key.keyName.hashCode();
            // Include the key version in the hash for versioned keys
            if (key != null && key.isVersioned()) {
                Integer version = null;
                // A keyVersion of -1 means no version has been resolved yet, so the key's
                // default version is used instead.
                if (key != null && key.keyVersion == -1) {
                    version = new Integer(key.getKeyV());
                } else {
                    version = new Integer(key.keyVersion);
                }

                hash += version.hashCode();
            }
        }

        if (algorithmName != null) {
            hash += algorithmName.hashCode();
        }

        return hash;
    }
    
    
	/**
	 * Returns the HashKey that setKey builds on the server path. setKey does not set it when it
	 * picks the local path, so it is null after a first init that goes local.
	 */
	public HashKey hashKey() {
		return keyHashState;
	}

    /**
     * Receives the server's MAC in engineDoFinal; it starts at 200 bytes and doubles whenever a
     * read fills it.
     */
    private byte[] outputBuffer = new byte[200];
    /**
     * Holds up to 2048 bytes of input for the server path; engineUpdate sends it only once a call
     * would fill it.
     */
    private byte[] dataBuffer = new byte[2048];

    /**
     * Number of valid bytes at the start of dataBuffer.
     */
    private int bufferedLength = 0;

    /**
     * Saved by engineInit so reinitAfterFinal and doFinalBulkWork can repeat the same init.
     */
    Key initKey;
    AlgorithmParameterSpec initParams;
    /**
     * Shared OperationName constants. Each subclass picks one, and engineDoFinal and checkKeyState
     * compare against them by reference.
     */
    static final OperationName operationMac = new OperationName("MAC");
    static final OperationName operationMacVerify = new OperationName("MACV");

    private static final DalberexLogger log = new DalberexLogger(NAEHMac.class.getName());
	/**
	 * True once initLocalMac has loaded the cached key into localMac. engineInit and engineUpdate
	 * clear it to force the key to be loaded again.
	 */
	private boolean keyInitialized = false;
	/**
	 * Set by the first engineUpdate that runs initLocalMac. Nothing here clears it, so later
	 * updates reload only on expiry or a version change.
	 */
	private boolean initialized = false;
	/**
	 * True from the first local update until the final, so the reload checks in engineUpdate never
	 * swap the Mac in the middle of a message.
	 */
	private boolean updateInProgress = false;
	private HashKey keyHashState;
    /**
     * When the header is already sent, a true value makes sendHeaderIfNeeded write a data start
     * marker; engineDoFinal sets it so the next message opens its own data section.
     */
    private boolean dataStartPending = true;
    /**
     * Set in setupConnection when a batch is already open on the connection; sendHeaderIfNeeded
     * writes a batch start and clears it when the header counts as sent.
     */
    private boolean batchPending;
    
	private KeyEncryptor keyEncryptor = KeyEncryptor.getInstance();
	
	/**
	 * Returns true when the cache setting for this key's kind, symmetric or asymmetric, is either
	 * enabled value; this is what lets the local path be tried. key must already be set.
	 */
	private boolean isKeyCacheEnabled() {
    	
    	if ((key.isSymmetric() &&
                (Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED ||
                Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK)) ||
            (!key.isSymmetric() && 
                (Config.a_keyCacheEnabled == Config.KEY_CACHE_ENABLED ||
                Config.a_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK))) {
    		return true;
    	}
    	return false;
    }

	/**
	 * Returns false when the non-exportable key policy is "yes" in any case, and true otherwise,
	 * including when it is unset. initLocalMac reads false as "fall back to the server" for keys
	 * that are not exportable.
	 */
	private boolean checkNonExportablePolicy() {
		log.entry("checkNonExportablePolicy");
		String policy = Config.Key_non_exportable_policy;
		log.debug("checkNonExportablePolicy", "policy::::: "+policy);
		if (null != policy && policy.equalsIgnoreCase("yes")) {
			return false;
		}
		log.exit("checkNonExportablePolicy");
		return true;
	}
	/**
	 * Returns without a local Mac when caching is off, or when the key is not exportable and the
	 * policy is "yes"; a non-exportable key under any other policy throws. Otherwise it creates a
	 * Mac from the configured provider and stamps its creation time. In FIPS mode it arms the
	 * module, and unless keyInitialized it loads the cached key, checks its state and records its
	 * version. A version of -1 looks up the key's cached name; any other value looks up the name
	 * followed by "#" and that version.
	 */
	private void initLocalMac(int keyVersionFromHeader) throws InvalidKeyException {
		if (!isKeyCacheEnabled() 
			|| !(key.isExportable() || checkNonExportablePolicy())) {
			return;
		}
		if (!key.isExportable()) {
			throw new NAEException("Key is not exportable");
		}
		Key macKey = null;
		ImmutableNAEKey cachedKey = null;
		try {
			NAESessionInterface session = key.getSession();
			int keyVersion = -1;
			if (log.isDebugEnabled())
				log.debug("localModeInit", "Symmetric key caching is enabled: doing local hmacing. "+
					"This key version"+key.keyVersion);
			
			localMac = Mac.getInstance(algorithmName.getName(), Config.s_JCEProvider);
			setLocalCipherLastUpdateTime(System.currentTimeMillis());
			if (Config.s_fipsMode) {
				fu = FipsUtility.getInstance();
				initFips(fu, session);
				if (keyVersionFromHeader != -1) {
					cachedKey = session.getKeyUnchecked(
							key.getName()+"#"+keyVersionFromHeader);
				} 
				else {
					cachedKey = session.getKeyUnchecked(key.getCachedKeyName());
				}
				if (cachedKey == null) {
					log.error("initSelf", "Cannot get key for local hmac.");
					throw new InvalidKeyException("Cannot get key for local hmac.");
				}
				// The plain key object is needed only to hand its encoded bytes to the FIPS
				// module, so it is cleared straight after.
				macKey = DalberexUtils.getCacheKey(cachedKey, keyEncryptor);
				fu.encrypt_init(macKey.getEncoded(), 
						algorithmName.getName(), null);
				DalberexUtils.clearSpecKeyData(macKey);
				macKey = null;
			}
			if (!keyInitialized) {
				if (log.isDebugEnabled())
					log.debug("localModeInit", "init needed");
				if (keyVersionFromHeader != -1) {
					cachedKey = session.getKeyUnchecked(
							key.getName()+"#"+keyVersionFromHeader);
				} 
				else {
					cachedKey = session.getKeyUnchecked(key.getCachedKeyName());
				}
				if (cachedKey == null) {
					log.error("initSelf", "Cannot get key for local hmac.");
					throw new InvalidKeyException("Cannot get key for local hmac.");
				}
				// Refuses a retired version, and a restricted one when generating a MAC, before
				// the key reaches the Mac.
				checkKeyState(cachedKey);
				macKey = DalberexUtils.getCacheKey(cachedKey, keyEncryptor);
				localMac.init(macKey);
				// Records the version actually loaded, so engineUpdate can compare it with the
				// version named in an expected MAC's header.
				key.keyVersion = cachedKey.getCurrentVersion();
				keyInitialized = true;
			}
			else {
				log.debug("localModeInit", "init not needed");
			}
		}
		catch (NoSuchAlgorithmException nsae) {
			log.error("initSelf", "Local hmac failed with "+Config.s_JCEProvider+" provider. ",
					nsae);
			throw new InvalidKeyException(Config.s_JCEProvider + ": " +
					nsae.getMessage());
		}
		catch (NoSuchProviderException nspe) {
			log.error("initSelf", "Local hmac failed with "+Config.s_JCEProvider+" provider. ",
					nspe);
			throw new InvalidKeyException(Config.s_JCEProvider + ": " +
					nspe.getMessage());
		}
		catch (FipsException e) {
			log.error("initSelf", "Local hmac failed with FIPS provider. {}",e);
			throw new NAEException(e);
		}
		finally {
			if (key != null) {
				key.clearKeyData();
			}
			DalberexUtils.clearSpecKeyData(macKey);
		}
	}
    
    /**
     * Rejects a null key, a ChainedOperations and anything that is not an NAEKey, then works on a
     * new instance of the key marked for HMAC use. With caching on, the key info is refreshed
     * first. When the server path will be used (caching off or key not exportable), it builds the
     * operation set and hash key and drops buffered state. keyInitialized is cleared so the local
     * key is loaded again.
     */
    private void setKey(Key key) throws InvalidKeyException {

        if (key == null) {
            log.error("initSelf", "Null key");
            throw new InvalidKeyException("Null key");
        }

        if (key instanceof ChainedOperations) {
            log.error("initSelf", "HMAC Key expected.");
            throw new InvalidKeyException("HMAC Key expected");
        }

        if (!(key instanceof NAEKey)) {
            log.error("initSelf", "An instance of NAEKey expected.");
            throw new InvalidKeyException("An instance of NAEKey expected");
        }

        this.key = ((NAEKey) key).newInstance();
        this.key.usedForMac = true;

        this.key.isHMacKey = true;

        if (isKeyCacheEnabled()) {
            this.key.refreshInfo();
        }

        if(!isKeyCacheEnabled() ||
                !this.key.isExportable()){
            operationSet = buildOperations();

            keyHashState = new HashKey(operation.hashCode(),
                    this.key, null, null, algorithmName, null, false);

            resetState();
        }
        keyInitialized = false;
    }

	/**
	 * Initializes the FIPS module the first time a session is used, tracked by the session's own
	 * flag. The session must be an NAESession or the cast fails, and the lock is on this engine
	 * rather than on the session.
	 */
	private synchronized void initFips(FipsUtility fu, NAESessionInterface session) 
			throws FipsException {
		if (!((NAESession)session).isFipsInit()) {
			((NAESession)session).fipsInit();
			fu.initFips();
		}
	}
   

    /**
     * Delegates to resetState, so an active batch keeps its header.
     */
    @Override
    protected void engineReset() {
        resetState();
    }

    /**
     * Discards buffered input and, unless a batch is active, forgets that the header was sent so
     * the next update writes a fresh one. The local Mac is left as it is.
     */
    private void resetState() {
        if (!batchActive) {
            headerSent = false;
        }
        bufferedLength = 0;
    }



    /**
     * Saves the key and parameters for later re-init. initSpi runs before setKey so a verify
     * engine already has macValue when buildOperations reads it; then the local Mac is tried.
     * Clearing keyInitialized at the end makes the next initLocalMac call load the key again.
     */
    @Override
    protected void engineInit(Key key, AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException,
            InvalidKeyException {
        if (log.isDebugEnabled()) {
            log.debug("engineInit", "engineInit()");
        }
        initKey = key;
        initParams = params;
        initSpi(params);
        setKey(key);
        initLocalMac(-1);
        keyInitialized = false;
    }

    /**
     * Base engines take no parameters and reject any non-null spec; the verify subclasses override
     * this to accept a MACValue.
     */
    protected void initSpi(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        if (params != null) {
            log.error("initSpi", "This algorithm does not take parameters");
            throw new InvalidAlgorithmParameterException("This algorithm does not take parameters");
        }
    }
    
    private byte[] singleByteBuffer = new byte[1];
    private boolean singleByteUpdate = false;

    /**
     * Routes a single byte through the array form using a reusable one-byte buffer.
     */
    @Override
    protected void engineUpdate(byte input) {
        singleByteBuffer[0] = input;
        singleByteUpdate = true;
        engineUpdate(singleByteBuffer, 0, 1);
        singleByteUpdate = false;
    }

    /**
     * First decides whether the local Mac needs loading or reloading. It then either feeds the
     * bytes to the local Mac or FIPS module, or buffers and streams them to the server.
     */
    @Override
    protected void engineUpdate(byte[] input, int inputOffset, int inputLen) {
        if (log.isInfoEnabled()) {
            log.entry("engineUpdate", "engineUpdate() 3 param");
        }
        try {
			// For verify engines, the header of the expected MAC names the key version to use; -1
			// means none was found.
			int keyVersionFromHeader = -1;
			if (macValue != null) {
				keyVersionFromHeader = resolveKeyVersion(
						macValue.value, 0, macValue.value.length);
			}
			// No reload happens while a message is in progress. Otherwise it reloads when the
			// local Mac has expired, when the header names a version other than the loaded one, or
			// on this instance's first update.
			if (!updateInProgress && isLocalCipherExpired()) {
				keyInitialized = false;
				initLocalMac(keyVersionFromHeader);
				initialized = true;
			}
			else if (!updateInProgress && keyVersionFromHeader != -1 && 
						key.keyVersion != keyVersionFromHeader) {
				keyInitialized = false;
				initLocalMac(keyVersionFromHeader);
				initialized = true;
			}
			else {
				if (!initialized) {
					initLocalMac(keyVersionFromHeader);
					initialized = true;
				}
			}
		} catch (InvalidKeyException e) {
			throw new NAEException(e.getMessage());
		}
		if (log.isDebugEnabled()) {
			log.debug("engineUpdate", "engineUpdate() 3 param: "+ localMac);
		}
		// localMac stays null when initLocalMac returned early, which sends the data down the
		// server path below.
		if (localMac != null) {
			try {
				if (Config.s_fipsMode) {
					fu.crypto_update(input, inputOffset, 
							inputLen, null, 0);
				}
				else {
					localMac.update(input, inputOffset, inputLen);
				}
			}
			catch (FipsException e) {
				log.error("engineUpdate", 
						"Local hmac failed with FIPS provider. {}",e);
				throw new NAEException(e);
			}
			finally {
				// Marks the message as started even if the update failed, so further updates in
				// this message do not reload the Mac.
				updateInProgress = true;
			}
			return;
		}
		try {
        // A connection is obtained once per message and kept until the final releases it. With a
        // nonzero cluster synchronization delay the key name is also passed.
        if (this.connection == null) {
            if (Config.s_clusterSynchronizationDelay != 0) {
                this.connection = NAESessionBase.getConnection(key.getSession(), this,
                        key.getKeyName().getKeyName());
                if (log.isDebugEnabled()) {
                    log.debug("engineUpdate", "New _connection :" + this.connection);
                }
            } else {
                this.connection = NAESessionBase.getConnection(key.getSession(), this);
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("engineUpdate", "Send request to NAE Server " + connection.getIPAddress());
        }
        OutputStream os = connection.getRawOutputStream();

    	// Verify operations are not batched: any batch open on the connection is ended and the
    	// header is sent without one. MAC operations first let setupConnection decide whether the
    	// existing header or batch can be reused.
    	if ((new String(fetchOperations()
    			.getOperationName().getData())).equalsIgnoreCase("MACV")){
    		batchPending = false;
    	    if (connection.getBatch()) {
    	        XMLRequest.writeBatchEnd(connection.getOutputStream());
    	        connection.setBatch(false);
    	    }
    		sendHeaderIfNeeded(false);
    	}else{
	        setupConnection();
	        sendHeaderIfNeeded(true);

    	}
        // Input that fits in the space left in dataBuffer is only copied. Example: with 1000 bytes
        // buffered, 1047 new bytes are copied, while 1048 or more take the path below.
        if (inputLen < (2048 - bufferedLength)) {
            System.arraycopy(input, inputOffset, dataBuffer, bufferedLength, inputLen);
            bufferedLength += inputLen;
            return;
        }

        // Otherwise one size frame covers the buffered and new bytes together. Example: 1000
        // buffered plus 1500 new writes size 2500, tops the buffer up with 1048 bytes, writes all
        // 2048, then writes the last 452 straight from input.
        XMLRequest.writeSize(os, inputLen + bufferedLength);
        int tmpLen = 2048 - bufferedLength;
        System.arraycopy(input, inputOffset, dataBuffer, bufferedLength, tmpLen);
        inputLen -= tmpLen;
        inputOffset += tmpLen;
        os.write(dataBuffer);
        bufferedLength = 0;
        if (inputLen > 0) {
            os.write(input, inputOffset, inputLen);
        }

        if (log.isInfoEnabled()) {
            log.info("engineUpdate", "[" + connection.getLogString() + "] [-] [" + new Long(connection.getConnectionID())
                    + "] [op=CryptUpdate] [" + key.getName() + "] Success");
        }
		}

        catch (Exception e) {
            // Any failure on the server path, including getting the connection, lands here. Only
            // the bytes the input stream reports as available are read, and that server text is
            // added to the exception message.
            log.error("engineUpdate", "Read error. {}", e);
            // Collect any error text the server has already sent
            String errorText = ""; 
            try {
                int available = connection.getInputStream().available();
                if (available > 0) {
                    byte[] error = new byte[available];
                    connection.getInputStream().read(error);
                    errorText += new String(error);
                }
            }
            catch (Exception ex) {}
            
            // Buffered state is dropped and the connection is closed and released as bad before
            // the chained exception is thrown; failures while reading the error text are ignored.
            resetState();
            cleanBadConnection();
            NAEException.throwChainedException("Read error\n" + errorText, e);
        }
    }

    /**
     * Used in log lines where the key may be null.
     */
    private static String describeKey(NAEKey key) {
        return key == null ? "<null key>" : key.getKeyName().getKeyName();
    }

    /**
     * Overload that is not part of MacSpi, used by doFinalBulk for one record: an update followed
     * by the final.
     */
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) {
        engineUpdate(input, inputOffset, inputLen);
        return engineDoFinal();
    }

    /**
     * Produces the MAC from the local Mac or the server, or an empty array when neither was
     * started. The server path and the empty case re-run init through reinitAfterFinal; the local
     * path does not.
     */
    @Override
    protected byte[] engineDoFinal() {
        // The next message on this connection needs its own data start marker.
        dataStartPending = true;
    	// Nothing was sent and no local Mac exists, as when no update was made on the server path;
    	// the engine is re-initialized and an empty MAC is returned.
    	if (connection == null && localMac == null) {
            if (log.isDebugEnabled()) {
                log.debug("engineDoFinal", "engineDoFinal() Connection not available, need to do reset only operation");
            }
            reinitAfterFinal();
            if (log.isDebugEnabled()) {
                log.debug("engineDoFinal", "engineDoFinal() end execution " + this);
            }
            byte[] result = new byte[] {};
            if (log.isDebugEnabled()) {
                log.debug("engineDoFinal", "engineDoFinal() end execution1");
            }
            return result;
        }

		if (localMac != null) {
			byte[] mac = null;
			try {
				if (Config.s_fipsMode) {
					// In FIPS mode the module writes the result into a buffer sized by localMac's
					// MAC length.
					mac = new byte[localMac.getMacLength()];
					fu.crypto_final(null, 0, 0, mac, 0);
				}
				else {
					mac = localMac.doFinal();
				}
			}
			catch (FipsException e) {
				log.error("engineDoFinal", 
						"Local hmac failed with FIPS provider. {}",e);
				throw new NAEException(e);
			}
			finally {
			    // Ends the message so the next update may reload the Mac.
			    updateInProgress = false;
			}
			if (log.isInfoEnabled()) {
				log.info("engineDoFinal", "[op=MacFinal] [" + describeKey(key) + "] Success");
			}
			// Versions below 1 leave the MAC bare; otherwise the three-byte header is added,
			// giving the same layout that parseVersionHeader reads.
			byte[] ret = addVersionHeader(key.getKeyVersion(), mac);
			// Verification compares the computed value, header included, with the expected bytes
			// using MessageDigest.isEqual. It returns one byte: 1 on a match, 0 otherwise, and
			// also 0 when no expected value was given.
			if (operationType == operationMacVerify){
				byte[] retVerify = new byte[1];
				if (ret != null && macValue != null){
					if (MessageDigest.isEqual(ret, macValue.value)){
						retVerify[0] = 1;
						if (log.isDebugEnabled()) {
							log.debug("HMACVerification", "engineDoFinal() end execution1 for HMAC Verifiaction successfully");
						}

					}else {
						retVerify[0] = 0;

						if (log.isDebugEnabled()) {
							log.debug("HMACVerification", "engineDoFinal() end execution1 for HMAC Verifiaction Failed");
						}
					}

				}
				ret = retVerify;
			}
			// In FIPS mode the module is armed again with the key looked up by its plain name,
			// ready for the next message, and the plain key is cleared afterwards.
			Key macKey = null;
			try {
				if (Config.s_fipsMode) {
					macKey = DalberexUtils.getCacheKey(key.getSession().getKeyUnchecked(key.getName()), keyEncryptor);
					fu.encrypt_init(macKey.getEncoded(), 
							algorithmName.getName(), null);

				}
			}
			catch (FipsException e) {
				log.error("engineDoFinal", "Local hmac failed with "+Config.s_JCEProvider+" provider. ",
						e);
				throw new NAEException(e);
			}
			finally{
				DalberexUtils.clearSpecKeyData(macKey);
			}

			return ret;
		}

        // With no header on the connection there is no server operation to finish, so null is
        // returned.
        if (!headerSent) {
            return null;
        }

        byte[] result = null;
        try {
            if (log.isDebugEnabled()) {
                log.debug("engineDoFinal", "Send request to NAE Server " + connection.getIPAddress());
            }

            int count = 0;
            OutputStream os = connection.getRawOutputStream();

            // The crypto message, if any, goes ahead of the last buffered bytes, and the data end
            // marker closes the section before the reply is read.
            String msg = getCipherMessage();
            if (log.isDebugEnabled()) {
                log.debug("engineDoFinal", "engineDoFinal() cryptomsg : " + msg);
            }
            if (msg != null) {
                XMLRequest.writeCryptoMessage(os, msg);
            }
            if (bufferedLength != 0) {
                XMLRequest.writeSize(os, bufferedLength);
                os.write(dataBuffer, 0, bufferedLength);
            }
            XMLRequest.writeDataEnd(os);
            os.flush();
            int tmp = 1;
            // Reads the reply until processDataInternal returns 0, doubling outputBuffer whenever
            // it is full. Example: a 250-byte reply grows the 200-byte buffer to 400 once the
            // first 200 bytes are in.
            while (true) {

                if (count >= outputBuffer.length) {
                    byte[] tmpBuf = new byte[outputBuffer.length * 2];
                    System.arraycopy(outputBuffer, 0, tmpBuf, 0, outputBuffer.length);
                    outputBuffer = tmpBuf;
                }

                tmp = connection.processDataInternal(outputBuffer, count, outputBuffer.length - count);
                count += tmp;

                if (tmp == 0) {
                    break;
                }
            }

            if (tmp != 0) {
                log.error("engineDoFinal", "Received invalid data section");
                cleanBadConnection();
                throw new NAEException("Received invalid data section");
            }

            if (log.isInfoEnabled()) {
                log.info("engineDoFinal", "[" + connection.getLogString() + "] [-] [" + new Long(connection.getConnectionID())
                        + "] [op=CryptFinal] [" + key.getName() + "] Success");
            }

            result = new byte[count];

            System.arraycopy(outputBuffer, 0, result, 0, count);

            // Recording this engine on the connection lets the next setupConnection see which
            // operation last ran there; the connection then goes back to the session with the bad
            // flag false.
            connection.setCipher(this);
            NAESessionBase.freeConnectionImpl(key.getSession(), connection, false);
            // While the connection keeps a batch open, the header flag stays set so a following
            // message can skip the header.
            if (!connection.getBatch()){
                headerSent = false;
            }
            this.connection = null;
            resetState();

            // The length check runs after the connection has been released. Each subclass gives
            // the size it expects, for example 35 for a versioned HMAC-SHA256 or 1 for most verify
            // engines.
            if (!isValidMacLength(count)) {
                log.error("engineDoFinal", "Received mac of invalid length");
                cleanBadConnection();
                throw new NAEException("Received mac of invalid length");
            }
            reinitAfterFinal();
            return result;

        } catch (IllegalStateException e) {
            log.error("engineDoFinal", "Crypto error {}", e);
            resetState();
            cleanBadConnection();
            throw e;
        } catch (Exception e) {
            log.error("engineDoFinal", "Read error {}", e);
            resetState();
            cleanBadConnection();
            throw new NAEException("Read error", e);
        }
    }
    
    
    /**
     * Returns -1 unless the value starts with the marker byte. Otherwise it decodes the next two
     * bytes as the version and copies the remaining len - 3 bytes into output; a 23-byte versioned
     * HMAC-SHA1, for example, yields its version and 20 MAC bytes.
     */
    int parseVersionHeader(byte[] ciphertext, int offset, int len, 
                                   byte[] output) {
        // A versioned value starts with the marker byte 16
        if (ciphertext[offset] != 16) {
            return -1;
        }
        byte[] data = new byte[2];
        data[0] = ciphertext[offset + 1];
        data[1] = ciphertext[offset + 2];

        int result = DalberexUtils.readVersionHeader(data);
        System.arraycopy(ciphertext, offset + 3, output, 0, len - 3);
        return result;
    } 
    
    /**
     * Unversioned keys give the key's own version; versioned keys take it from the header of
     * macValue.value, which the caller passes as input. For versioned keys inputLen must be at
     * least 3 for the scratch array, and -1 comes back when the marker byte is missing.
     */
    private int resolveKeyVersion(byte[] input, int 
    		inputOffset, int inputLen) {
        
    	byte[] ciphertext = null;
        int keyVersionFromHeader = -1;
        if (!key.isVersioned()) {
            ciphertext = new byte[inputLen]; 
            keyVersionFromHeader = key.getKeyVersion();
        } else {
            ciphertext = new byte[inputLen - 3];
            keyVersionFromHeader = parseVersionHeader(macValue.value, inputOffset, inputLen, ciphertext); 
        }
        return keyVersionFromHeader;
        
    }
    
    /**
     * Drops the expected value, key copy, connection and operation set, replaces the data buffer,
     * and re-runs engineInit with the saved key and parameters. For verify engines, initSpi
     * restores macValue from the saved MACValue. Any failure is passed to
     * NAEException.throwChainedException.
     */
    private void reinitAfterFinal() {
    	try {
    		this.macValue = null;
    	// Clear the state and re-initialize with the original key and
    	// parameters so that the instance can be re-used.
    	this.key = null;
    	this.connection = null;
    	operationSet=null;
    	this.dataBuffer = new byte[2048];
    	engineInit(initKey, initParams);
    	} catch (InvalidAlgorithmParameterException e) {
    		log.error("doFinalReset", "Error re-initializing MAC after doFinal {}", e);
    		NAEException.throwChainedException("Error re-initializing MAC after doFinal", e);
    	} catch (InvalidKeyException e) {
    		log.error("doFinalReset", "Error re-initializing MAC after doFinal {}", e);
    		NAEException.throwChainedException("Error re-initializing MAC after doFinal", e);
    	}catch (Exception e){
    	    log.error("doFinalReset", "Error re-initializing MAC after doFinal {}", e);
    	    NAEException.throwChainedException("Error re-initializing MAC after doFinal", e);
    	}
    }

    /**
     * Perform a HMAC on multiple records at a time.
     * 
     * @param data - An array of the data to be hmac'ed. One byte array per
     *        record.
     * @return An array of hmac byte arrays. One byte array per hmaced record.
     * 
     */
    public byte[][] doFinalBulk(byte[][] data) throws IOException, XMLException, GeneralSecurityException {
        if (log.isInfoEnabled())
            log.entry("doFinalBulk");

        if (log.isDebugEnabled()) {
            if (data == null) {
                log.debug("doFinalBulk", "Input is null.");
            } else {
                log.debug("doFinalBulk", "Number of records: " + data.length);
            }
        }

        // A null array is rejected before any work; null records are rejected one at a time below.
        if (data == null) {
            String errMsg = "Null passed to doFinalBulk.";
            throw new IllegalArgumentException(errMsg);
        }
        
        // Same test as isKeyCacheEnabled. With caching on, the engine is re-initialized and each
        // record goes through its own update and final, so a null record stops the loop after the
        // earlier records are done. Otherwise every record is checked and output arrays sized by
        // engineGetMacLength are allocated before a single batched server request; that length
        // call throws for both DalberexHMac engines.
        if ((key.isSymmetric() &&
                (Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED ||
                Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK)) ||
            (!key.isSymmetric() && 
                (Config.a_keyCacheEnabled == Config.KEY_CACHE_ENABLED ||
                Config.a_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK))) {
        	engineInit(this.initKey, (AlgorithmParameterSpec)this.initParams);
        	byte[][] output = new byte[data.length][];
        	for (int index=0; index < data.length; ++index) {
        		if (data[index] == null) {
        			String errMsg = "Data element, " + index + ", is null, " +
        					"which is not allowed.";
        			if (log.isDebugEnabled()) {
        				log.debug("doFinalBulk", errMsg);
        			}
        			throw new IllegalArgumentException(errMsg);
        		}
        		output[index] = engineDoFinal(data[index], 0, data[index].length);
        	}
        	return output;
        } else {
	        byte[][] output = new byte[data.length][];
	        int macLength = engineGetMacLength();
	        for (int index=0; index < data.length; ++index) {
	            if (data[index] == null) {
	                String errMsg = "Data element, " + index + ", is null, " +
	                        "which is not allowed.";
	                if (log.isDebugEnabled()) {
	                    log.debug("doFinalBulk", errMsg);
	                }
	                throw new IllegalArgumentException(errMsg);
	            }
	            output[index] = new byte[macLength];
	        }
	        doFinalBulkWork(data, output);
	        return output;
        }

    }

    /**
     * Gets a connection from the session when none is held, also passing the key name when a
     * cluster synchronization delay is set.
     */
    private void ensureConnection() throws IOException, XMLException {
        // Do we have a connection?
        if (connection == null) {
            if (Config.s_clusterSynchronizationDelay != 0) {
                connection = NAESessionBase.getConnection(key.getSession(), key.getKeyName().getKeyName());
            } else {
                connection = NAESessionBase.getConnection(key.getSession());
            }
        }
    }

    /**
     * Lets the connection fill the output arrays from the bulk reply and returns its result.
     */
    private int readBulkData(byte[][]output) throws ShortBufferException, IOException,
            InvalidServerResponseException, GeneralSecurityException {
        if (log.isInfoEnabled())
            log.entry("readData");

        int result = 0;

        result = connection.processDataBulkInternal(output);

        if (log.isInfoEnabled())
            log.exit("readData :" + result);
        return result;
    }

    /**
     * Perform an HMAC operation on multpile records.
     * 
     * @param inputData - Data, in bytes, to be hmaced. Use one element of array
     *        per record.
     * @param outputData - Upon return, this will hold the results of the bulk
     *        operation. Use one element of this array per record.
     * 
     */
    private void doFinalBulkWork(byte[][] inputData, byte[][] outputData) throws IOException, XMLException,
            GeneralSecurityException {
        // Sends the header without opening a batch, then writes one batch itself. The batch start
        // goes before the first record; each record gets a data start, its size, its bytes and a
        // data end; the batch end follows the last record.
        if(this.connection == null){
            ensureConnection();
        }
        int retval = -1;
        try {
            sendHeaderIfNeeded(false);
            OutputStream os = null;
            os = connection.getOutputStream();

            for (int i = 0; i < inputData.length; i++) {
                if (i > 0) {
                    XMLRequest.writeDataStart(os);
                }else{
                    XMLRequest.writeBatchStart(os);
                    XMLRequest.writeDataStart(os);
                }

                // Write the size of the data
                XMLRequest.writeSize(os, inputData[i].length);
                // Write the data out
                os.write(inputData[i], 0, inputData[i].length);
                XMLRequest.writeDataEnd(os);
            }

            XMLRequest.writeBatchEnd(os);

            os.flush();

            // The reply for all records is read only after the whole batch has been flushed.
            retval = readBulkData(outputData);

        } catch (IOException e) {
            // Both handlers clear the header and buffer even inside a batch, then close and
            // release the connection as bad before rethrowing.
            log.warn("doFinalBulkWork", "got an IOException: {} retry operation", e);

            resetConnectionState();// Reset the header and buffer state

            cleanBadConnection();// Close and release the bad connection

            throw e;
        } catch (Exception e) {
            log.error("doFinalBulkWork", "Bulk operation failed: {}", e);
            resetConnectionState();
            cleanBadConnection();
            throw e;
        }

        // On success the connection is released with the bad flag false, and the engine is
        // re-initialized the same way as in reinitAfterFinal, ready for the next call.
        NAESessionBase.freeConnectionImpl(key.getSession(), connection, false);
        this.connection = null;
        resetState();
        try {
	        this.macValue = null;
	    	// Clear the state and re-initialize with the original key and
	    	// parameters so that the instance can be re-used.
	    	this.key = null;
	    	this.connection = null;
	    	operationSet=null;
	    	this.dataBuffer = new byte[2048];
	    	engineInit(this.initKey, (AlgorithmParameterSpec)this.initParams);
            
        } catch (InvalidAlgorithmParameterException e) {
            log.error("doFinalBulkWork", "Error re-initializing MAC after doFinal {}", e);
            NAEException.throwChainedException("Error re-initializing MAC after doFinal", e);
        } catch (InvalidKeyException e) {
            log.error("doFinalBulkWork", "Error re-initializing MAC after doFinal {}", e);
            NAEException.throwChainedException("Error re-initializing MAC after doFinal", e);
        }
    }
    
    /**
     * Decides, from the engine last recorded on the connection, whether this MAC can reuse the
     * header and batch already there. If a batch is open and this engine is not yet in one, it
     * joins it; if the previous engine's operation hashes the same, the header counts as sent.
     * Otherwise the connection is claimed and any open batch is ended. headerSent is cleared if a
     * batch had been joined, and batchActive is set to whether the connection supports batching.
     */
    void setupConnection() throws IOException {
        if (log.isInfoEnabled()) {
            log.entry("setupConnection", "setupConnection()");
        }
        Object prevCipher = connection.getCipher();

        if (prevCipher!=null && !batchActive
            && connection.getBatch()) {
          // An NAE cipher has been sent to the connection before;
          // reset the state of the batch
          batchActive = true;
          headerSent = true;
          batchPending = true;
        }

        boolean cipherEqual = false; 
        // Engines are matched by the hash codes of their operations only, not by equals.
        if (prevCipher instanceof NAEHMac) {
            /*
             * If an NAE cipher with the same operations has been used on this connection then no need to do anything,
             * otherwise send auth header, and do crypto init
             */
            cipherEqual = ((fetchOperations().hashCode() ==  ((NAEHMac) prevCipher).fetchOperations().hashCode()));
        }

        // Example: a second engine with the same key and algorithm on a connection with an open
        // batch gets headerSent true and batchPending false, so sendHeaderIfNeeded writes only a
        // data start.
        if (cipherEqual) {
            headerSent = true;
            batchPending = false;
        }
        // Only a joined batch with matching operations leaves the connection as it is.
        if (!(batchActive && cipherEqual)) {
            connection.setCipher(this);

            if (connection.getBatch()) {
                XMLRequest.writeBatchEnd(connection.getOutputStream());
                connection.setBatch(false);
            }

            if (batchActive) {
                headerSent = false;
                batchActive = false;
            }
            if (connection.supportsBatch()) {
                batchActive = true;
            } else {
                batchActive = false;
            }
        }
    }

    /**
     * Unlike resetState, clears headerSent even inside a batch; it runs before the connection is
     * closed as bad.
     */
    private void resetConnectionState() {
        if (log.isInfoEnabled())
            log.entry("resetConnectionState");
        headerSent = false;
        bufferedLength = 0;
        if (log.isInfoEnabled())
            log.exit("resetConnectionState");
    }

    /**
     * Checks the length of the server's reply in engineDoFinal; each subclass fixes the expected
     * value.
     */
    abstract boolean isValidMacLength(int count);
    
    /**
     * Applies only to versioned keys: a Restricted version may still verify but not generate a
     * MAC, and a Retired version is refused for both. States are compared ignoring case.
     */
    void checkKeyState(ImmutableNAEKey key) {
        if (key.isVersioned()) {
            String keyState = key.getKeyState();
            if (keyState.equalsIgnoreCase("Restricted") && 
                    operationType == operationMac) {
                throw new NAEException("Cannot MAC with Restricted Version");
            }
            if (keyState.equalsIgnoreCase("Retired") ) {
                throw new NAEException("Cannot peform operation with Retired Version");
            }
        }
    }
    
    /**
     * Returns the MAC unchanged for versions below 1. Otherwise it copies the MAC after the three
     * header bytes that writeVersionHeader lays out for this version and length, so a 32-byte MAC
     * lands at offsets 3 to 34.
     */
    private byte[] addVersionHeader (int version, byte [] mac) {
    	if (version < 1) {
    		return mac;
    	}
    	byte[] result = DalberexUtils.writeVersionHeader(version, mac.length);
    	System.arraycopy(mac, 0, result, 3, mac.length);
    	return result;

    }
    /**
     * If the header is already on the connection, it writes only a pending batch start and a
     * pending data start. Otherwise it writes the request header for operationSet under a new
     * request ID, and opens a batch when asked and supported. It then writes the data start and
     * processes the server's reply to the header, matched by that request ID.
     */
    private void sendHeaderIfNeeded(boolean batchFlag) throws IOException, XMLException, GeneralSecurityException {
        if (log.isDebugEnabled()) {
            log.debug("sendHeaderIfNeeded", "sendHeaderIfNeeded() : this instance > " + this);
        }
        if (headerSent) {
            if (batchPending) {
                XMLRequest.writeBatchStart(connection.getOutputStream());
                batchPending = false;
            }

            if( dataStartPending){
                XMLRequest.writeDataStart(connection.getOutputStream());
                connection.getOutputStream().flush();
                dataStartPending=false; 
            }

            return;
        }


        HeaderResponseProcessor processor = new HeaderResponseProcessor();

        long requestID = connection.nextRequestID();

        XMLRequest.writeCryptoRequestHeader(connection, requestID, operationSet, connection
                .getVersionString(), connection.getVersionPerRequest());

        if (connection.supportsBatch() && batchFlag) {
            XMLRequest.writeBatchStart(connection.getOutputStream());
            connection.setBatch(true);
            batchActive = true;

        }

        XMLRequest.writeDataStart(connection.getOutputStream());
        connection.getOutputStream().flush();

        headerSent = true;
        batchPending = false;
        dataStartPending = false;
        processor.processResponse(connection, Long.toString(requestID));

        if (log.isInfoEnabled()) {
            log.info("sendHeaderIfNeeded", "[" + connection.getLogString() + "] [-] [" +
                    new Long(requestID) + "] [op=CryptoOp] [" + key.getName() + "] Success");
        }
    }

    /**
     * Closes the current connection, releases it to the session flagged as bad and forgets it. An
     * IOException from closing is ignored, and a null connection is skipped.
     */
    private void cleanBadConnection() {
        try {
            if (log.isDebugEnabled())
                log.debug("cleanBadConnection", "cleanBadConnection: " + key + " connection: "
                        + connection);

            if (connection != null) {
                connection.close();
                NAESessionBase.freeConnectionImpl(key.getSession(), connection, true);
            }
            connection = null;
        } catch (IOException e) {
        }
    }

    /**
     * Returns the operation built by buildOperations, or null if it has not run.
     */
    public Operation fetchOperations() {
        return operation;
    }

    /**
     * Builds a one-entry operation set and keeps that entry in operation. Verify operations pass
     * the expected MAC bytes as the IV and version -1; MAC operations pass the version from the
     * key's getKeyV.
     */
    private Operations buildOperations() {
        Operations ops = new Operations();

        byte[] iv = null;
        if (macValue != null) {
            iv = macValue.value;
        }

        int ver = -1;
        if (!"MACV".equalsIgnoreCase(new String(operationType.data))) {
            ver = key.getKeyV();
        }
        operation = new Operation(operationType, key.getKeyName(), ver, false, algorithmName, iv, null, false);
        ops.add2(operation);
        ops.finishAdd2();
        return ops;
    }

    /**
     * HMAC-MD2 generation: 16-byte MACs, or 19 with the version header of a versioned key.
     */
    public static class HmacMD2 extends NAEHMac {
        {
            operationType = operationMac;
            algorithmName = hmacMD2Name;
        }

        @Override
        boolean isValidMacLength(int count) {
            if (key.isVersioned()) {
                return count == 16 +VERSIONED_HEADER_SIZE; 
            }
            return (count == 16);
        }

        @Override
        protected int engineGetMacLength() {
            if (key.isVersioned()) {
                return 16 + VERSIONED_HEADER_SIZE;
            }
            return 16;
        }
    }

    /**
     * HMAC-MD5 generation: 16 bytes, or 19 when the key is versioned.
     */
    public static class HmacMD5 extends NAEHMac {
        {
            operationType = operationMac;
            algorithmName = hmacMD5Name;
        }

        @Override
        boolean isValidMacLength(int count) {
            if (key.isVersioned()) {
                return count == 16 + VERSIONED_HEADER_SIZE; 
            }
            return (count == 16);
        }
        @Override
        protected int engineGetMacLength() {
            if (key.isVersioned()) {
                return 16 + VERSIONED_HEADER_SIZE;
            }
            return 16;
        }
    }

    /**
     * HMAC-SHA1 generation: 20 bytes, or 23 when the key is versioned.
     */
    public static class HmacSHA1 extends NAEHMac {
        {
            operationType = operationMac;
            algorithmName = hmacSha1Name;
        }

        @Override
        boolean isValidMacLength(int count) {
            if (key.isVersioned()) {
                return count == 20 + VERSIONED_HEADER_SIZE; 
            }
            return (count == 20);
        }

        @Override
        protected int engineGetMacLength() {
            if (key.isVersioned()) {
                return 20 + VERSIONED_HEADER_SIZE;
            }   
            return 20;
        }
    }

    /**
     * HMAC-SHA256 generation: 32 bytes, or 35 when the key is versioned.
     */
    public static class HmacSHA256 extends NAEHMac {
        {
            operationType = operationMac;
            algorithmName = hmacSha256Name;
        }

        @Override
        boolean isValidMacLength(int count) {
            if (key.isVersioned()) {
                return count == 32 + VERSIONED_HEADER_SIZE; 
            }
            return (count == 32);
        }

        @Override
        protected int engineGetMacLength() {
            if (key.isVersioned()) {
                return 32 + VERSIONED_HEADER_SIZE;
            }   
            return 32;
        }
    }
    
    /**
     * HMAC-SHA384 generation: 48 bytes, or 51 when the key is versioned.
     */
    public static class HmacSHA384 extends NAEHMac {
        {
            operationType = operationMac;
            algorithmName = hmacSha384Name;
        }

        @Override
        boolean isValidMacLength(int count) {
            if (key.isVersioned()) {
                return count == 48 + VERSIONED_HEADER_SIZE; 
            }
            return (count == 48);
        }
        
        @Override
        protected int engineGetMacLength() {
            if (key.isVersioned()) {
                return 48 + VERSIONED_HEADER_SIZE;
            }   
            return 48;
        }
    
    }

    /**
     * HMAC-SHA512 generation: 64 bytes, or 67 when the key is versioned.
     */
    public static class HmacSHA512 extends NAEHMac {
        {
            operationType = operationMac;
            algorithmName = hmacSha512Name;
        }

        @Override
        boolean isValidMacLength(int count) {
            if (key.isVersioned()) {
                return count == 64 + VERSIONED_HEADER_SIZE; 
            }
            return (count == 64);
        }
        @Override
        protected int engineGetMacLength() {
            if (key.isVersioned()) {
                return 64 + VERSIONED_HEADER_SIZE;
            }   
            return 64;
        }
    }

    /**
     * DalberexKHash generation: 40 bytes, or 43 when the key is versioned.
     */
    public static class DalberexKHash extends NAEHMac {
        {
            operationType = operationMac;
            algorithmName = dalberexKHashName;
        }

        @Override
        boolean isValidMacLength(int count) {
            if (key.isVersioned()) {
                return (count == 40 + VERSIONED_HEADER_SIZE);
            }
            return (count == 40);
        }

        @Override
        protected int engineGetMacLength() {
            if (key.isVersioned()) {
                return 40 + VERSIONED_HEADER_SIZE;
            }   
            return 40;
        }

    }

    /**
     * DalberexHMac generation accepts a reply of any length and has no fixed MAC length, so
     * engineGetMacLength, and with it the bulk server path, throws.
     */
    public static class DalberexHMac extends NAEHMac {
        {
            operationType = operationMac;
            algorithmName = dalberexHMacName;
        }

        @Override
        boolean isValidMacLength(int count) {
            return true;
        }
        @Override
        protected int engineGetMacLength() {
            throw new UnsupportedOperationException("Operation not supported");
        }
    }

    /**
     * DalberexHMac verification: the init parameter must be a MACValue or null, and any reply
     * length is accepted.
     */
    public static class DalberexHMacVerify extends NAEHMac {
        {
            operationType = operationMacVerify;
            algorithmName = dalberexHMacName;
        }

        @Override
        protected void initSpi(AlgorithmParameterSpec params) {
            this.macValue = (MACValue)params;
        }

        @Override
        boolean isValidMacLength(int count) {
            return true;
        }
        @Override
        protected int engineGetMacLength() {
            throw new UnsupportedOperationException("Operation not supported");
        }
    }
    
    /**
     * HMAC-MD2 verification. The init parameter is cast to MACValue (null leaves no expected
     * value), and the server reply must be the one-byte result. engineGetMacLength still reports
     * the MAC size, not the result size.
     */
    public static class HmacMD2Verify extends NAEHMac {
        {
            operationType = operationMacVerify;
            algorithmName = hmacMD2Name;
        }

        @Override
        protected void initSpi(AlgorithmParameterSpec params) {
            this.macValue = (MACValue)params;
        }

        @Override
        boolean isValidMacLength(int count) {
        	return (count == 1); 
        }
        @Override
        protected int engineGetMacLength() {
            if (key.isVersioned()) {
                return 16 + VERSIONED_HEADER_SIZE;
            }
            return 16;
        }
    }
    
    /**
     * HMAC-MD5 verification, following the same pattern as HmacMD2Verify.
     */
    public static class HmacMD5Verify extends NAEHMac {
        {
            operationType = operationMacVerify;
            algorithmName = hmacMD5Name;
        }

        @Override
        protected void initSpi(AlgorithmParameterSpec params) {
            this.macValue = (MACValue)params;
        }

        @Override
        boolean isValidMacLength(int count) {
        	return (count == 1);
        }
        @Override
        protected int engineGetMacLength() {
            if (key.isVersioned()) {
                return 16 + VERSIONED_HEADER_SIZE;
            }
            return 16;
        }
    }
    
    
    /**
     * HMAC-SHA1 verification, following the same pattern as HmacMD2Verify with 20-byte MACs.
     */
    public static class HmacSHA1Verify extends NAEHMac {
        {
            operationType = operationMacVerify;
            algorithmName = hmacSha1Name;
        }

        @Override
        boolean isValidMacLength(int count) {
            return (count == 1); 
        }

        @Override
        protected int engineGetMacLength() {
            if (key.isVersioned()) {
                return 20 + VERSIONED_HEADER_SIZE;
            }   
            return 20;
        }
        @Override
        protected void initSpi(AlgorithmParameterSpec params) {
            this.macValue = (MACValue)params;
        }

    }

    /**
     * HMAC-SHA256 verification, following the same pattern with 32-byte MACs.
     */
    public static class HmacSHA256Verify extends NAEHMac {
        {
            operationType = operationMacVerify;
            algorithmName = hmacSha256Name;
        }

        @Override
        boolean isValidMacLength(int count) {
            return (count == 1); 
        }

        @Override
        protected int engineGetMacLength() {
            if (key.isVersioned()) {
                return 32 + VERSIONED_HEADER_SIZE;
            }   
            return 32;
        }
        @Override
        protected void initSpi(AlgorithmParameterSpec params) {
            this.macValue = (MACValue)params;
        }

    }

    /**
     * HMAC-SHA384 verification, following the same pattern with 48-byte MACs.
     */
    public static class HmacSHA384Verify extends NAEHMac {
        {
            operationType = operationMacVerify;
            algorithmName = hmacSha384Name;
        }

        @Override
        boolean isValidMacLength(int count) {
            return (count == 1); 
        }
        
        @Override
        protected int engineGetMacLength() {
            if (key.isVersioned()) {
                return 48 + VERSIONED_HEADER_SIZE;
            }   
            return 48;
        }
        @Override
        protected void initSpi(AlgorithmParameterSpec params) {
            this.macValue = (MACValue)params;
        }
    

    }
    
    /**
     * HMAC-SHA512 verification, following the same pattern with 64-byte MACs.
     */
    public static class HmacSHA512Verify extends NAEHMac {
        {
            operationType = operationMacVerify;
            algorithmName = hmacSha512Name;
        }

        @Override
        boolean isValidMacLength(int count) {
            return (count == 1); 
        }
        @Override
        protected int engineGetMacLength() {
            if (key.isVersioned()) {
                return 64 + VERSIONED_HEADER_SIZE;
            }   
            return 64;
        }
        @Override
        protected void initSpi(AlgorithmParameterSpec params) {
            this.macValue = (MACValue)params;
        }


    }

    /**
     * Names passed to Mac.getInstance on the local path and placed in the server operation.
     */
    private static final AlgorithmName hmacMD2Name = new AlgorithmName("HmacMD2");
    private static final AlgorithmName hmacMD5Name = new AlgorithmName("HmacMD5");
    private static final AlgorithmName hmacSha1Name = new AlgorithmName("HmacSHA1");
    private static final AlgorithmName hmacSha256Name = new AlgorithmName("HmacSHA256");
    private static final AlgorithmName hmacSha384Name = new AlgorithmName("HmacSHA384");
    private static final AlgorithmName hmacSha512Name = new AlgorithmName("HmacSHA512");
    private static final AlgorithmName dalberexKHashName = new AlgorithmName("DalberexKHash");
    private static final AlgorithmName dalberexHMacName = new AlgorithmName("DalberexHMac");
    
    /**
     * Cloning is refused outright, so Mac.clone on this engine fails.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
    
    /**
     * An explicitly set message wins; otherwise the session's crypto message is fetched on each
     * call without being stored.
     */
    public String getCipherMessage() {
        if (cipherMessage == null) {
            NAESessionInterface session = key.getSession();
            return session.getCryptoMessage();
        }
        return cipherMessage;
    }

    public void setCipherMessage(String cipherMessage) {
        this.cipherMessage = cipherMessage;
    }
    

    /**
     * Compares the age of the local Mac with the smallest applicable timeout. Example: a 60000 ms
     * local expiry, a 30 s key cache expiry and refresh off give a limit of 30000 ms, so a Mac
     * created 45 s ago has expired. Combinations not matched below, such as a negative key cache
     * expiry, reach the final comparison with the local expiry alone.
     */
    boolean isLocalCipherExpired() {
        long localCipherExpiry = Config.s_local_cipher_expiry_timeout;  
        long updateTime = System.currentTimeMillis() - localCipherLastUpdateTime;
        // Key cache and refresh settings are in seconds and converted to milliseconds; the local
        // expiry is used as is.
        long symmetricCacheExpiry = Config.s_keyCacheExpiry*1000L;
		long refreshCacheTimeout = Config.refreshCache_interval*1000L;
        boolean isCacheEligibleforRefresh = refreshCacheTimeout > 0;
        

        // localCipherExpiry(milliS)   symkeycache(S)   RefreshCache(S)    Should localCipher expires   
        // =======================================================================
        //         0                       any             any                   true (Should always expire)
        //         -1                      0               0                     false
        //         -1                      0               1                     if "updateTime" is greater than 'RefreshCache' specified timeout,  then expires
        //         -1                      1               0                     if "updateTime" is greater than 'Cache' specified timeout, then expires
        //         -1                      1               1                     if "updateTime" is greater than ('minimum between Cache & RefreshCache " specified timeout, then expires
        //         1                       0               1                     if "updateTime" is greater than Min(localCipherExpiry, refreshCache) then expires
        //         1                       1               0                     if "updateTime" is greater than Min(localCipherExpiry, Symmetric Timeout), then expires
        //         1                       1               1                     if "updateTime" is greater than Min (localCipherExpiry, Symmetric Timeout, RefreshCache), then expires
        //         1                       0               0                     if the "updatetime" is greater than "Local cipher expiry timeout" specified then expire, else do not expire.

        if (localCipherExpiry == 0) { //Cipher should always expire..
            return true;
        }

        // Check basic scenarios (-1, 0, 0/1)
        if (localCipherExpiry < 0  && symmetricCacheExpiry == 0 && !isCacheEligibleforRefresh) { //never expires
            return false;
        }else if (localCipherExpiry < 0 && symmetricCacheExpiry == 0 && isCacheEligibleforRefresh ) {
            return (updateTime > refreshCacheTimeout);
        }else if (localCipherExpiry < 0 && symmetricCacheExpiry > 0 && !isCacheEligibleforRefresh ) {
            return (updateTime > symmetricCacheExpiry);
        }else if (localCipherExpiry < 0 && symmetricCacheExpiry > 0 && isCacheEligibleforRefresh ) {
            return updateTime > Math.min(symmetricCacheExpiry, refreshCacheTimeout);
        }else if (localCipherExpiry > 0 && symmetricCacheExpiry == 0 && isCacheEligibleforRefresh ) {
            return updateTime > Math.min(localCipherExpiry, refreshCacheTimeout); 
        }else if (localCipherExpiry > 0 && symmetricCacheExpiry > 0 && !isCacheEligibleforRefresh ) {
            return updateTime > Math.min(localCipherExpiry, symmetricCacheExpiry);
        }else if (localCipherExpiry > 0 && symmetricCacheExpiry > 0 && isCacheEligibleforRefresh ) {
            return updateTime > Math.min(localCipherExpiry, Math.min(symmetricCacheExpiry, refreshCacheTimeout));
        }
        // 1, 0, 0 aka 'Local Cipher' scenario with refresh cache as disabled.
        return updateTime > localCipherExpiry;
    }

    public long getLocalCipherLastUpdateTime() {
        return localCipherLastUpdateTime;
    }

    public void setLocalCipherLastUpdateTime(long localCipherLastUpdateTime) {
        this.localCipherLastUpdateTime = localCipherLastUpdateTime;
    }
}
