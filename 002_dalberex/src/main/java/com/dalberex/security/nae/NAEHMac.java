/*
 * Computes and verifies HMACs as JCE MAC engines, either locally or on a key server. In local mode
 * the key is cached and exportable, and the MAC runs through a JCE or FIPS provider; in server
 * mode the data is streamed over a pooled connection. engineInit validates the key, loads its
 * version info from the local key cache, the server or the persistent cache, and prepares the
 * local Mac when caching allows it; otherwise it builds the server operation list. engineUpdate
 * feeds the local Mac when one is set, or sends the request header once and streams data through a
 * 2048-byte buffer. engineDoFinal finishes whichever path is active: versioned local results get a
 * three-byte version header, server results are read back, and engineInit is re-run with the saved
 * key and parameters. The nested subclasses fix the operation type, algorithm and expected result
 * lengths, and the Hmac*Verify ones take the MAC to check as their parameter spec.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.cache.ConcurrentEncryptingHashMap;
import com.dalberex.internal.cache.NAECachedKey;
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
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.MacSpi;
import javax.crypto.ShortBufferException;

/**
 * Concrete subclasses of this class are Dalberex MAC which work with JCE Mac object 
 */
public abstract class NAEHMac extends MacSpi {

	/**
	 * Crypto message written before the final data in server mode; while null, getCipherMessage
	 * uses the session's message instead.
	 */
	private String cachedCipherMessage = null;
	/**
	 * Expected MAC for verification, set by the Verify subclasses' initSpi; its header supplies
	 * the key version in engineUpdate, and createOperations sends its value in the iv slot.
	 */
	MACValue macValue;
	NAEKey key;
	/**
	 * Server error code that initKey rethrows instead of falling back to the persistent cache.
	 */
	protected static final int INSUFFICIENT_PERMISSION = 1401;
	/**
	 * True once the request header and data start are on the current connection;
	 * sendHeaderIfNeeded then skips the header, and in server mode engineDoFinal returns null
	 * while it is false.
	 */
	private boolean bufferFlushed;
	/**
	 * True while this instance works inside an open batch on its connection; resetBuffer then
	 * keeps bufferFlushed set so the open request is continued rather than restarted.
	 */
	private boolean cipherBatchActive = false;
	/**
	 * Millisecond timestamp of the last local Mac creation, compared against the expiry settings
	 * by isLocalCipherExpired.
	 */
	private long localCipherLastUpdateTime = 0;
	OperationName operationType;
	AlgorithmElement algorithm;

	Connection connection;

	OperationList operations;
	Operation operation;

	// For Symmetric Cache Enabled
	protected Mac localMac = null;
	protected FipsUtility fu = null;
	private Key macKey = null;

	/**
	 * Size of the version header that addVersionHeader prefixes and extractKeyVersion reads: a
	 * marker byte plus two version bytes.
	 */
	protected static final int VERSIONED_HEADER_SIZE = 3;
	/**
	 * Server-mode stream buffer: engineUpdate collects small chunks here and writes it whole once
	 * a chunk would not fit; engineDoFinal writes whatever remains.
	 */
	private byte[] buffer = new byte[2048];
	private int bufferedLength = 0;

	/**
	 * Saved by engineInit so reinitializeAfterFinal and doFinalBulk can re-run initialisation with
	 * the same inputs.
	 */
	Key initKey;
	AlgorithmParameterSpec initParams;

	static final OperationName MAC_OPERATION = new OperationName("MAC");
	static final OperationName MACV_OPERATION = new OperationName("MACV");

	/**
	 * Receives the server's reply in engineDoFinal; it is doubled when full and keeps its grown
	 * size for later messages.
	 */
	private byte[] outputBuffer = new byte[200];

	/**
	 * Set when setupConnection joins a batch opened by another instance; sendHeaderIfNeeded then
	 * writes the batch start before this instance's data.
	 */
	private boolean pendingBatchStart;

	private static final DalberexLogger logger = new DalberexLogger(NAEHMac.class.getName());

	/**
	 * Whether localMac has been keyed with the current key version; a version change or a new key
	 * clears it so initLocalMac keys the Mac again.
	 */
	private boolean keyInitialized = false;
	/**
	 * Whether engineUpdate has run initLocalMac at least once for this instance.
	 */
	private boolean initialized = false;
	/**
	 * Set after data reaches the local Mac and cleared by the local final, so no re-initialisation
	 * happens in the middle of a message.
	 */
	private boolean localUpdatePending = false;
	private int hash = 0;
	/**
	 * Set by engineDoFinal so that the next sendHeaderIfNeeded on a reused open request starts a
	 * new data section.
	 */
	private boolean finalRequested = false;
	/**
	 * Included in equals and hashCode, so otherwise equal instances with different timestamps are
	 * distinct.
	 */
	private String objectCreationTimestamp = null;

	public String get_objectCreationTimestamp() {
		return objectCreationTimestamp;
	}

	public void set_objectCreationTimestamp(String _objectCreationTimestamp) {
		this.objectCreationTimestamp = _objectCreationTimestamp;
	}

	/**
	 * Picks the symmetric or asymmetric cache setting by key type; the plain enabled value and its
	 * TCP variant both count as enabled. key must already be set.
	 */
	private boolean isKeyCacheEnabled() {
		if (key.isSymmetric()) {
			if (Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED || Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK){
				return true;
			}
		} else {
			if(Config.a_keyCacheEnabled == Config.KEY_CACHE_ENABLED || Config.a_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK){
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Instances are equal when they share the same operationType constant, both keys and
	 * algorithms are null or match, and operations and timestamps match. The operation check is
	 * skipped when other's operation is null.
	 */
	@Override
	public boolean equals(Object o) {

		if (null == o) {
			return false;
		}
		// If the object is not of type NAEHMac, return false
		if (!(o instanceof NAEHMac)) {
			return false;
		}

		boolean isEqual = false;
		NAEHMac other = (NAEHMac) o;

		if (this.operationType != other.operationType) {
			return false;
		}
		
		if (key == null && other.key != null) {
			return false;
		} else if (other.key == null && key != null) {
			return false;
		} 

		if (algorithm == null && other.algorithm != null) {
			return false;
		} else if (other.algorithm == null && algorithm != null) {
			return false;
		} else if (other.algorithm != null && !(other.algorithm.sameAs(algorithm))) {
			return false;
		}
		
		if (other.operation != null && !other.operation.equals(operation)) {
			return false;
		}

		if (other.key != null && !other.key.equals(key)) {
			return false;
		} else if (other.objectCreationTimestamp != null && objectCreationTimestamp == null) {
			return false;
		} else if (other.objectCreationTimestamp == null && objectCreationTimestamp != null) {
			return false;
		} else if (other.objectCreationTimestamp != null && objectCreationTimestamp != null && (!other.objectCreationTimestamp.equals(objectCreationTimestamp))) {
			return false;
		}
		
		isEqual = true;

		return isEqual;
	}
	
	/**
	 * Sums the hashes of the operation, key name, key version, algorithm and timestamp. For a
	 * versioned key whose keyVersion is still -1, the version from getKeyV() is hashed instead, so
	 * an unresolved key still hashes by a concrete version.
	 */
	@Override
	public int hashCode() {
		hash = (operation != null) ? operation.hashCode() : 0;
		if (key != null) {
			hash += key.keyName.hashCode();
			if(key.isVersioned()) {
				Integer version = null;
				if(key.keyVersion == -1) {
					version =  new Integer(key.getKeyV());
				} else {
					version = new Integer(key.keyVersion);			
				}
				hash += version.hashCode();
			}
		}
		
		if (algorithm != null) {
			hash += algorithm.hashCode();
		}
		if(objectCreationTimestamp!=null){
			hash += objectCreationTimestamp.hashCode();
		}
		return hash;
	}
	
	/**
	 * Generic requests start by taking maKey as their version. If maKey is non-negative and the
	 * session is an NAESession, maKey is stored in the session's map under the key name and
	 * returned. Otherwise the value stored earlier for that name is returned and, for a generic
	 * request, becomes the key version. Example: maKey -1 with an empty map returns -1; maKey 2
	 * records name→2 and returns 2.
	 */
	int restoreLastMak(NAESessionInterface session, NAEKey key) {
		if (logger.isInfoEnabled()) {
			logger.entry("createAndRestoreLastMak");
		}
		if (key == null) {
			return -1;
		}
		
		if( key.isGenericRequest()) {
			key.setKeyVersion(key.maKey);
		}
		
		int lastMak = -1;
		if(logger.isDebugEnabled())
			logger.debug("createAndRestoreLastMak", "restoreKeyToLastMak Session: "+session);
		
		if( (key.maKey >= 0) && (session != null ) && (session instanceof NAESession) ) {
			NAESession naeSession = (NAESession) session;
			Map<String, Integer> maks = naeSession.getMaks();
			String keyName = key.getName();
			maks.put(keyName, key.maKey);
			if (maks.get(keyName) != null) {
				lastMak = maks.get(keyName);
			}
			
			if(logger.isDebugEnabled())
				logger.debug("createAndRestoreLastMak", "restoreKeyToLastMak() MAK ="+ key.maKey + " session >lastMAK = " + lastMak +" map updated against key: " + keyName);
		} else {
			if ((session != null) && (session instanceof NAESession)) {
				String keyName = key.getName();
				NAESession naeSession = (NAESession) session;
				Map<String, Integer> maks = naeSession.getMaks();
				if(logger.isDebugEnabled()) {
					logger.debug("createAndRestoreLastMak", "KeyName: "+keyName+" Maks: " + maks);
				}
				if ((maks != null) && (maks.size() > 0) && (maks.get(keyName) != null)) {
					lastMak = maks.get(keyName);
				}
			}
			if( key.isGenericRequest() ) {
				key.setKeyVersion(lastMak);
			}
		}

		if (logger.isInfoEnabled()) {
		}
		logger.exit("createAndRestoreLastMak", lastMak);
		return lastMak;
	}
	
	/**
	 * Persistent-cache fallback: resolves a session (the default one if the key has none), copies
	 * the matching cached entry into key, then has the session prune that cache. If the session is
	 * not an NAESession, only the session is set on the key.
	 */
	protected void fillKeyInfoPCache(NAEKey key) {
		if(logger.isDebugEnabled())
			logger.debug("fillKeyInfoPCache", "fillKeyInfoPCache this key: "+ key);

		NAESessionInterface session = key.getSession();

		// A failure to open the default session is only logged; the key then keeps a null session.
		if (session == null) {
			try {
				session = DalberexProvider.getDefaultSession();
			} catch (IOException e) {
				logger.debug("fillKeyInfoPCache", "fillKeyInfoLocally", e);
			} catch (XMLException e) {
				logger.debug("fillKeyInfoPCache", "fillKeyInfoLocally", e);
			}
		}
		key.setSession(session);
		
		if(logger.isDebugEnabled())
			logger.debug("fillKeyInfoPCache", "fillKeyInfoPCache() session: " + session );
		
		if (session != null && (session instanceof NAESession)) {
			NAESession naeSession = (NAESession) session;

			NAEKey cachedKey = naeSession.getKeyInfoFromPCache(key);
			if(logger.isDebugEnabled())
				logger.debug("fillKeyInfoPCache", "fillKeyInfoPCache cachedKey: "+ cachedKey);
			copyKeyInfo(key, cachedKey);
			naeSession.forceCleanUpPCache();
		}

		if (logger.isInfoEnabled()) {
			logger.exit("fillKeyInfoPCache");
		}
	}
	
	/**
	 * Fills key's version info from the session's in-memory local key store. It returns true only
	 * when a cached entry with the same base name was copied and left at least one keyInfos entry.
	 * It returns false when there is no local store, no usable version (lastMak below 0) or no
	 * cached entry.
	 */
	protected boolean fillKeyInfoLocally(NAEKey key) {
		if (logger.isInfoEnabled()) {
			logger.entry("fillKeyInfoLocally");
		}
		if(logger.isDebugEnabled())
			logger.debug("fillKeyInfoLocally", "fillKeyInfoLocally this key: "+ this.key);

		if (key == null) {
			return false;
		}

		NAESessionInterface session = key.getSession();

		if (session == null) {
			try {
				session = DalberexProvider.getDefaultSession();
			} catch (IOException e) {
				logger.debug("fillKeyInfoLocally", "fillKeyInfoLocally", e);
			} catch (XMLException e) {
				logger.debug("fillKeyInfoLocally", "fillKeyInfoLocally", e);
			}
		}
		key.setSession(session);
		int lastMak = -1;
		
		boolean skip = false;
		
		// Generic requests resolve their version through the session's record of last known
		// versions; specific requests use their own version.
		if (key.isGenericRequest()) {
			if (!skip) {
				lastMak = restoreLastMak(session, key);
			}
		} else { // specific request
			lastMak = key.keyVersion;
		}
		
		LocalKey localKey = null;
		if (session instanceof NAESession) {
			localKey = ((NAESession) session).getLocalKey();
		}
		
		if(logger.isDebugEnabled())
			logger.debug("fillKeyInfoLocally", "fillKeyInfoLocally() for Policy Enforcement lastMak: "+ lastMak + " session: " + session );
		
		if (localKey != null) {
			// The local store is locked so cleanup, lookup and copy see one consistent cache
			// state.
			synchronized (localKey) {
				NAEKey cKey = null;
				try {
					if (localKey != null) {
						if (lastMak >= 0) {
							// Expired entries are dropped before the lookup so an outdated entry
							// is not copied.
							localKey.cleanupKeyStore(Config.s_keyCacheExpiry);
							ConcurrentEncryptingHashMap<String, NAECachedKey> map = localKey.getCache();
							String temp = null;
													
							// Cache entries are keyed as name#version; for example, key k1
							// resolved to version 2 is looked up as k1#2.
							if(key.isGenericRequest()){
								temp = key.getName() + "#" + lastMak;
							} else {
								temp = key.getName() + "#" + key.keyVersion;
							}
							NAECachedKey cachedKey = map.get(temp, NAECachedKey.class);
							// A specific request whose exact version is not cached borrows the
							// info of the first cached entry whose part before '#' equals the
							// key's base name.
							if (cachedKey == null && !key.isGenericRequest()) {
								if (logger.isDebugEnabled())
									logger.debug("fillKeyInfoLocally","Copy the keyinfo from other version in specific key");
								Set<String> keys = map.keySet();
								String token = null;
								if(logger.isDebugEnabled())
									logger.debug("fillKeyInfoLocally", "fillKeyInfoLocally keySet: "+keys);
								for (String key1 : keys) {
									String[] tokens = key1.split("#");
									if (tokens.length == 2 && tokens[0].equals(getBaseKeyName(key.getOrgName()))) {
										token = key1;
										break;
									}
								}
								if (token != null) {
									cachedKey = map.get(token, NAECachedKey.class);
								}
							}
							// A miss clears allVersions and returns false, which makes initKey
							// fetch the info from the server.
							if (cachedKey == null) {
								if (key.allVersions) {
									key.allVersions = false;
								}
								return false;
							}
							

							cKey = cachedKey.getKey();
							if(logger.isDebugEnabled())
								logger.debug("fillKeyInfoLocally","keyName "+ key.getName()+" cached keyname: " + cKey.getName());
							String genericName = getBaseKeyName(key.getOrgName());
							

							// Info is copied only when the base names match ignoring case;
							// otherwise the method falls through to false.
							if ((genericName != null && genericName.equalsIgnoreCase(getBaseKeyName(cKey.getOrgName())))) {
								copyKeyInfo(key, cKey);
								if (key.keyInfos != null && key.keyInfos.length > 0) {
									return true;
								}					
							}
						}				
					}
				} finally {
					// The cached key's secret data is cleared on every exit from the try block,
					// including the early returns.
					if (cKey != null) {
						cKey.clearKeyData();
					}
				}
				if(logger.isDebugEnabled())
					logger.debug("fillKeyInfoLocally", "fillKeyInfoLocally: Original : "+ cKey);

				if(logger.isDebugEnabled())
					logger.debug("fillKeyInfoLocally", "fillKeyInfoLocally Key: "+ key);

			}
		} else {
			return false;
		}		

		return false;
	}

	/**
	 * Copies version info from cachedKey into key and marks key as loaded for all versions. A key
	 * with no version yet (-1) also adopts the cached version and maKey. A null cachedKey leaves
	 * key untouched.
	 */
	private void copyKeyInfo(NAEKey key, NAEKey cachedKey){
		if (cachedKey == null) {
			return ;
		}

		cachedKey.copyKeyInfoTo(key);
		if( logger.isDebugEnabled())
			logger.debug( "copyKeyInfoData", "copyKeyInfoData Copied the key: Original : " + cachedKey );
		
				
		if(logger.isDebugEnabled())
			logger.debug("copyKeyInfoData", "copyKeyInfoData Copied Key: "+ key);

		if (key.keyInfos != null && key.keyInfos.length >= 0) {
			key.allVersions = true;
			key.infoLoaded = true;
			if (key.keyVersion == -1) {
				key.keyVersion = cachedKey.keyVersion;
				key.maKey = cachedKey.maKey;
			}
		}	
		
		
	}
	/**
	 * Returns the text before the first '#', e.g. k1#3 gives k1. A name without '#', and null, are
	 * returned as given.
	 */
	private String getBaseKeyName(String orgName) {
		if (orgName == null) {
			return null;
		}
		if (!orgName.contains("#")) {
			return orgName;
		} else {
			String[] nameParts = orgName.split("#");
			if (nameParts != null && nameParts.length > 0) {
				return nameParts[0];
			}			
		}		
		return orgName;		
	}
	/**
	 * Prepares localMac only when caching is on for this key type and the key is exportable;
	 * otherwise it returns at once and any existing localMac is left unchanged. It gets a Mac from
	 * the configured JCE provider, stamps the time, settles the key version, and keys the Mac with
	 * the local key unless keyInitialized is set. Provider errors become InvalidKeyException; I/O,
	 * XML and FIPS errors become NAEException.
	 */
	private void initLocalMac(int keyVersionFromHeader) throws InvalidKeyException {
		/**
		 * Local Mac: If key cache is enabled and keys are exportable then we can do local mac
		 */
		if (!isKeyCacheEnabled() || !key.isExportable()) {
			return;
		}

		Key _macKey = null;
		try {
			NAESessionInterface session = key.getSession();

			if (session == null) {
				session = DalberexProvider.getDefaultSession();
			}
			key.setSession(session);

			int keyVersion = -1;
			if (logger.isDebugEnabled()) {
				logger.debug("localModeInit", "Symmetric key caching is enabled: doing local hmacing. This key version" + key.keyVersion);
			}
			localMac = Mac.getInstance(algorithm.getAlgorithmName(), Config.s_JCEProvider);
			setLocalCipherLastUpdateTime(System.currentTimeMillis());			
					
			// The version is settled under the session lock because configureKeyVersion reads and
			// writes the session's shared version map.
			synchronized (key.getSession()) {
				keyVersion = key.keyVersion;
				configureKeyVersion(keyVersionFromHeader);
			}
			
			// A changed version means the Mac must be keyed with the new version's key material.
			if (keyVersion != key.keyVersion) {
				if (logger.isDebugEnabled()) {
					logger.debug("localModeInit","Version change after expiry This key version" + key.keyVersion);
				}
				keyInitialized = false;
			}
			
			// In FIPS mode the FIPS utility is initialised once per session and keyed with the raw
			// key bytes; updates and finals then go through it instead of localMac.
			if (Config.s_fipsMode) {	
				fu = FipsUtility.getInstance();
				initFips(fu, session);
				
				// getLocalKey is tried a second time before the lookup is given up with
				// InvalidKeyException.
				_macKey = session.getLocalKey(key);
				if (_macKey == null) {
					_macKey = session.getLocalKey(key);
					if (_macKey == null) {					
						logger.error("initSelf", "Cannot get key for local hmac.");
						throw new InvalidKeyException("Cannot get key for local hmac.");
					}
				}
				fu.encrypt_init(_macKey.getEncoded(), algorithm.getAlgorithmName(), null);
				DalberexUtils.clearSpecKeyData(_macKey);
			}
			if (!keyInitialized) {
				if (logger.isDebugEnabled()) {
					logger.debug("localModeInit", "init needed");
				}
				_macKey = session.getLocalKey(key);
				if (_macKey == null) {
					_macKey = session.getLocalKey(key);
					if (_macKey == null) {					
						logger.error("initSelf", "Cannot get key for local hmac.");
						throw new InvalidKeyException("Cannot get key for local hmac.");
					}
				}
				localMac.init(_macKey);
				DalberexUtils.clearSpecKeyData(_macKey);
				keyInitialized = true;
			} else {
				logger.debug("localModeInit", "init not needed");
			}

		} catch (NoSuchAlgorithmException e) {
			logger.error("initSelf","Local hmac failed with {} provider. {}", Config.s_JCEProvider, e);
			throw new InvalidKeyException(Config.s_JCEProvider + ": " + e.getMessage());
		} catch (NoSuchProviderException e) {
			logger.error("initSelf","Local hmac failed with {} provider. {}", Config.s_JCEProvider, e);
			throw new InvalidKeyException(Config.s_JCEProvider + ": " + e.getMessage());
		} catch (IOException e) {
			logger.error("initSelf","Local hmac failed with {} provider. {}", Config.s_JCEProvider, e);
			throw new NAEException(e);
		} catch (XMLException e) {
			logger.error("initSelf","Local hmac failed with {} provider. {}", Config.s_JCEProvider, e);
			throw new NAEException(e);
		} catch (FipsException e) {
			logger.error("initSelf","Local hmac failed with FIPS provider. {}", e);
			throw new NAEException(e);
		} finally {
			// Key material is cleared on every exit, both the NAEKey's own data and the local key
			// spec.
			if (key != null) {
				key.clearKeyData();
			}
			DalberexUtils.clearSpecKeyData(_macKey);
		}
	}

	
	/**
	 * Only generic requests change version here. A version read from a MAC header wins. Otherwise
	 * a non-negative maKey is recorded in the session map and used, or the session's last recorded
	 * version is used. Example: header version 4 sets 4 whatever maKey is; no header and maKey 2
	 * stores name→2 and uses 2.
	 */
	private void configureKeyVersion(int keyVersionFromHeader) {
		NAESessionInterface session = key.session;
		
		int lastMak = -1;
		
		if (key.isGenericRequest()) {
			key.setKeyVersion(key.maKey);
			if (keyVersionFromHeader != -1) {
				key.setKeyVersion(keyVersionFromHeader);
			} else {
				if ((key.maKey >= 0) && (key.session != null)&& (session instanceof NAESession)) {
					NAESession naeSession = (NAESession) session;
					Map<String, Integer> maks = naeSession.getMaks();
					String keyName = key.getName();
					maks.put(keyName, key.maKey);
					if (maks.get(keyName) != null) {
						lastMak = maks.get(keyName);
						key.setKeyVersion(lastMak);
					}
					
					if (logger.isDebugEnabled())
						logger.debug("configureKeyVersion", "configureKeyVersion() MAK =" + key.maKey + " session >lastMAK = " + lastMak + " map updated against key: " + keyName);
				} else {
					if ((session != null) && (session instanceof NAESession)) {
						String keyName = key.getName();
						NAESession naeSession = (NAESession) session;
						if (logger.isDebugEnabled()) {
							logger.debug("configureKeyVersion", "KeyName: " + keyName + " Maks: " + naeSession.getMaks());
						}
						if ((naeSession.getMaks() != null) && (naeSession.getMaks().size() > 0) && (naeSession.getMaks().get(keyName) != null)) {
							lastMak = (Integer) naeSession.getMaks().get(keyName);
							key.setKeyVersion(lastMak);
						}
					}
					if (logger.isDebugEnabled()) {
						logger.debug("configureKeyVersion", "configureKeyVersion() set key version MAK =" + key.maKey + " lastMAK = " + lastMak + " defaultIv: " + key.defaultIV);
					}
				}
			}

			if(logger.isDebugEnabled())
				logger.debug("configureKeyVersion", "State Version Restored to  "+key.getKeyVersion());
		}
	}
	
	
	/**
	 * Accepts only an NAEKey that is not a ChainedOperations, and marks it as an HMAC key. With
	 * caching on, it loads version info from the local store or else the server, and uses the
	 * persistent cache when that yields nothing or fails. A missing version becomes the last
	 * keyInfos index, e.g. three entries give version 2.
	 */
	private void initKey(Key key) throws InvalidKeyException {
		if (key == null) {
			logger.error("initSelf","Null key");
			throw new InvalidKeyException("Null key");
		}
		if (key instanceof ChainedOperations) {
			logger.error("initSelf","HMAC Key expected.");
			throw new InvalidKeyException("HMAC Key expected");
		}
		if (key instanceof NAEKey) {
			this.key = (NAEKey) key;
			this.key.isHMacKey = true;
			
			if (isKeyCacheEnabled()) {
				if (this.key.getSession() == null) {
					try {
						this.key.setSession(DalberexProvider.getDefaultSession());
					} catch (IOException e) {
						throw new NAEException(e);
					} catch (XMLException e) {
						throw new NAEException(e);
					}
				}
				try {
					KeyInfoData[] data = null;
					// Lookups run under the session lock, as configureKeyVersion's do, since the
					// session's caches and version map are shared.
					synchronized (((NAEKey) key).getSession()) {
						if (!fillKeyInfoLocally((NAEKey) key)) {
							data = (this.key).getKeyInfoData(true);
						} else {
							if (logger.isDebugEnabled()) {
								logger.debug("initSelf", "key info is not required as key is filled");
							}
						}
						if (this.key.keyInfos == null || (this.key.keyInfos != null && this.key.keyInfos.length < 1)) {
							if (logger.isDebugEnabled()) {
								logger.debug("initSelf", "Failed Keyinfo ");
							}
							if (Config.s_persistCacheEnabled) {
								fillKeyInfoPCache(this.key);
							}
							
						}
						if (this.key.keyVersion == -1 && (this.key.keyInfos != null)) {
							this.key.keyVersion = (this.key.keyInfos.length - 1);
						}
					}
				} catch (NAEException ex) {
					logger.error("initSelf", "policyEnforcerInit: Can not get KeyInfo" + ex.getMessage());
					// Insufficient permission is not masked by cached info; other server errors
					// fall back to the persistent cache when it is enabled.
					if (ex.getErrorCode() == INSUFFICIENT_PERMISSION) {
						throw new NAEException(ex);
					}
					if (Config.s_persistCacheEnabled) {
						fillKeyInfoPCache(this.key);
					}
				} catch (InvalidParameterException ex) {
					logger.error("initSelf", "policyEnforcerInit: Can not get KeyInfo" + ex.getMessage());
					if (Config.s_persistCacheEnabled) {
						fillKeyInfoPCache(this.key);
					}
				}
			}
			// Without the key cache, or with a key that is not exportable, the server path is
			// used, so its operation list is built and the stream buffer cleared now.
			if(!isKeyCacheEnabled() || !this.key.isExportable()){
				operations = createOperations();
				resetBuffer();
			}
			// Forces the next initLocalMac to key the Mac afresh for the new key.
			keyInitialized = false;
		} else {
			logger.error("initSelf","An instance of NAEKey expected.");
			throw new InvalidKeyException("An instance of NAEKey expected");
		}
	}

	/**
	 * The session's flag records FIPS initialisation, so later instances on the same session skip
	 * it.
	 */
	private synchronized void initFips(FipsUtility fu, NAESessionInterface session) throws FipsException{
		if(!((NAESession)session).isFipsInit()){
			((NAESession)session).fipsInit();
			fu.initFips();
		}
	}
	
	@Override
	protected void engineReset() {
		resetBuffer();
	}

	/**
	 * Discards buffered input. Outside a batch, the header has to be resent with the next update,
	 * so bufferFlushed is cleared; inside a batch it is kept so the open request continues.
	 */
	private void resetBuffer() {
		if (!cipherBatchActive) {
			bufferFlushed = false;
		}
		bufferedLength = 0;
	}

	/**
	 * Saves key and params for the re-initialisation after each final, then checks params, sets up
	 * the key and tries local mode. The order matters: initKey sets the key that initLocalMac
	 * reads.
	 */
	@Override
	protected void engineInit(Key key, AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException, InvalidKeyException {
		if (logger.isDebugEnabled()) {
			logger.debug("engineInit", "engineInit()");
		}		
		initKey = key;
		initParams = params;
		
		initSpi(params);
		initKey(key);
		initLocalMac(-1);
		keyInitialized = false;
	}
	
	/**
	 * Plain MAC engines take no parameters, so any non-null spec is rejected; the Hmac*Verify
	 * subclasses override this to receive the expected MAC.
	 */
	protected void initSpi(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
		if (params != null) {
			logger.error("initSpi", "This algorithm does not take parameters");
			throw new InvalidAlgorithmParameterException("This algorithm does not take parameters");
		}
	}

	

	private byte[] singleByte = new byte[1];
	private boolean singleByteUpdate = false;

	@Override
	protected void engineUpdate(byte value) {
		// The single byte goes through the array update via a reused one-element array.
		singleByte[0] = value;
		singleByteUpdate = true;
		engineUpdate(singleByte, 0, 1);
		singleByteUpdate = false;
	}

	/**
	 * First decides whether the local Mac must be re-initialised, then sends the data either to
	 * the local Mac or to the server stream. Any failure in server mode closes the connection and
	 * surfaces as a chained NAEException.
	 */
	@Override
	protected void engineUpdate(byte[] input, int inputOffset, int inputLen) {
		if (logger.isInfoEnabled()) {
			logger.entry("engineUpdate", "engineUpdate() 3 param", new Object[0]);
		}

		try {
			int keyVersionFromHeader = -1;
			// When verifying, the version comes from the expected MAC's header, so the Mac is
			// keyed with the version that produced it.
			if (macValue != null) {
				keyVersionFromHeader = extractKeyVersion(macValue.value, 0, macValue.value.length);
			}
			// Re-initialisation happens only between messages, when no local update is pending. It
			// is done when the local Mac has expired, when the header names another version than
			// the key, or on the first update.
			if (!localUpdatePending && isLocalCipherExpired()) {
				keyInitialized = false;
				initLocalMac(keyVersionFromHeader);
				initialized = true;
			} else if (!localUpdatePending && (keyVersionFromHeader != -1) && (key.keyVersion != keyVersionFromHeader)) {
				keyInitialized = false;
				initLocalMac(keyVersionFromHeader);
				initialized = true;
			} else if (!initialized) {
				initLocalMac(keyVersionFromHeader);
				initialized = true;
			}
		} catch (InvalidKeyException e) {
			throw new NAEException(e.getMessage());
		}

		if (logger.isDebugEnabled()) {
			logger.debug("engineUpdate", "engineUpdate() 3 param: " + localMac);
		}

		// A non-null localMac means local mode; in FIPS mode the FIPS utility processes the data
		// instead of the JCE Mac.
		if (localMac != null) {
			try {
				if (Config.s_fipsMode) {
					fu.crypto_update(input, inputOffset, inputLen, null, 0);
				} else {
					localMac.update(input, inputOffset, inputLen);
				}
			} catch (FipsException e) {
				logger.error("engineUpdate", "Local hmac failed with FIPS provider. {}", e);
				throw new NAEException(e);
			} finally {
				// Marked even when the update fails, so no re-initialisation happens until the
				// next local final clears it.
				localUpdatePending = true;
			}

		} else {
			try {
				// A connection is taken once per message and kept until final or failure; with a
				// cluster synchronisation delay it is chosen using this instance and the key name.
				if (connection == null) {
					if (Config.s_clusterSynchronizationDelay != 0) {
						connection = NAESessionBase.getConnection(key.getSession(), this, key.getKeyNameElement().getValue());
						if (logger.isDebugEnabled()) {
							logger.debug("engineUpdate", "New _connection :" + connection);
						}
					} else {
						connection = NAESessionBase.getConnection(key.getSession());
					}
				}

				if (logger.isDebugEnabled())
					logger.debug("engineUpdate", "Send request to NAE Server {}", connection.getIPAddress());
				
				OutputStream os = connection.getRawOutputStream();
				
				// MAC requests go through setupConnection and may start or join a batch; a MACV
				// request ends any open batch first and sends its header without batching.
				if (!(new String(fetchOperations().getOperationName().getNameBytes())).equalsIgnoreCase("MACV")) {
					setupConnection();
					sendHeaderIfNeeded(true);
				} else {
					pendingBatchStart = false;							
					if (connection.getBatch()) {
						XMLRequest.writeBatchEnd(connection.getOutputStream());
						connection.setBatch(false);
					}
					sendHeaderIfNeeded(false);
				}
				
				//buffering logic
				if (inputLen < 2048 - bufferedLength) { // If the chunk still fits into the buffer
					System.arraycopy(input, inputOffset, buffer, bufferedLength, inputLen); // copy entire chunk to buffer
					bufferedLength += inputLen;
					return;
				} else {
					XMLRequest.writeSize(os, inputLen + bufferedLength); // write buffered + current chunk size, so the server knows how much to receive
					int tmpLen = 2048 - bufferedLength; // usable amount of buf	
					System.arraycopy(input, inputOffset, buffer, bufferedLength, tmpLen);	// fill up buffer		
						
					inputLen -= tmpLen; // update chunk length and offset
					inputOffset += tmpLen;
						
					os.write(buffer);							
					bufferedLength = 0;	 // reset bufferedLength					
		
					// write remaining data without copy, if any
					if (inputLen > 0) {
						os.write(input, inputOffset, inputLen);						
					}
				}
				
				if (logger.isInfoEnabled()) {
					logger.info("engineUpdate","[{}] [-] [{}] [{}] [op={}] [{}] {}", connection.getLogString(), key.getSession() != null ? key.getSession().getUser() : "", new Long(connection.getConnectionID()), "CryptUpdate", key.getName(), "Success");
				}
			} catch (Exception e) {
				logger.error("engineUpdate","Read error. {}" , e);
				String errorOutput = "";
				// Any error text the server already sent is read, if available, and appended to
				// the exception message.
				try {
					int available = connection.getInputStream().available();
					if (available > 0) {
						byte[] error = new byte[available];
						connection.getInputStream().read(error);
						errorOutput += new String(error);
					}
				} catch (Exception ex) {
				}

				resetBuffer();
				cleanBadConnection();
				NAEException.throwChainedException("Read error\n" + errorOutput, e);
			}
		}
	}


	private static String describeKey(NAEKey key) {
		// Gives log lines a placeholder when the key is null.
		return key == null ? "<null key>" : key.getKeyNameElement().getValue();
	}
	
	
	/**
	 * The last chunk goes through engineUpdate, so the same mode choice applies before finishing.
	 */
	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) {
		engineUpdate(input, inputOffset, inputLen);
		return engineDoFinal();
	}
	

	/**
	 * There are three outcomes. With neither a connection nor a local Mac, nothing was sent, so
	 * the engine only re-initialises and returns an empty array. In local mode the Mac is finished
	 * here. In server mode the end of data is sent and the server's result is read.
	 */
	@Override
	protected byte[] engineDoFinal() {
		finalRequested = true;
		
		if ((connection == null) && (localMac == null)) {
			if(logger.isDebugEnabled()) {
				logger.debug("engineDoFinal", "engineDoFinal() Connection not available, need to do reset only operation");
			}
	
			reinitializeAfterFinal();
			if(logger.isDebugEnabled()) {
				logger.debug("engineDoFinal", "engineDoFinal() end execution " + this);
			}
			
			byte[] result = new byte[0];
			
			if(logger.isDebugEnabled()) {
				logger.debug("engineDoFinal", "engineDoFinal() end execution1");
			}
			
			return result;
		}
		
		if (localMac != null) {
			byte[] mac = null;
			try {
				if (Config.s_fipsMode) {
					mac = new byte[localMac.getMacLength()];
					fu.crypto_final(null, 0, 0, mac, 0);
				} else {
					// Mac.doFinal also resets the JCE Mac, so the local path needs no call to
					// reinitializeAfterFinal.
					mac = localMac.doFinal();
				}
			} catch (FipsException e) {
				logger.error("engineDoFinal", "Local hmac failed with FIPS provider. {}", e);
				throw new NAEException(e);
			} finally {
				localUpdatePending = false;
			}
			if (logger.isInfoEnabled()) {
				logger.info("engineDoFinal","[{}] [-] [{}] [{}] [op={}] [{}] {}", null, key.getSession() != null ? key.getSession().getUser() : "", null, "MacFinal", describeKey(key), "Success");
			}
			// A key version of at least 1 adds the three-byte header; see addVersionHeader.
			byte[] ret = addVersionHeader(key.getKeyVersion(), mac);
			
			// For verification, the computed value, header included, is compared with the expected
			// MAC using MessageDigest.isEqual and replaced by one byte: 1 on match, 0 otherwise.
			// Without an expected MAC the byte stays 0.
			if (operationType == MACV_OPERATION) {
				byte[] retVerify = new byte[1];
				if ((ret != null) && (macValue != null)) {
					if (MessageDigest.isEqual(ret, macValue.value)) {
						retVerify[0] = 1;
						if (logger.isDebugEnabled()) {
							logger.debug("HMACVerification", "engineDoFinal() end execution1 for HMAC Verifiaction successfully");
						}
					} else {
						retVerify[0] = 0;
						if (logger.isDebugEnabled()) {
							logger.debug("HMACVerification", "engineDoFinal() end execution1 for HMAC Verifiaction Failed");
						}
					}					
				}
				
				ret = retVerify;
			}
			
			Key _macKey = null; 
			try {
				// In FIPS mode the FIPS context is keyed again here so it is ready for the next
				// message.
				if (Config.s_fipsMode) {
					_macKey = key.getSession().getLocalKey(key);
					fu.encrypt_init(_macKey.getEncoded(), algorithm.getAlgorithmName(), null);
				}
			} catch (FipsException e) {
				logger.error("engineDoFinal", "Local hmac failed with {} provider. {}", Config.s_JCEProvider, e);
				throw new NAEException(e);
			}  finally {
				DalberexUtils.clearSpecKeyData(_macKey);           
	        }			
			return ret;
		}
		
		// Without an open data section no request exists on the server, so there is no result to
		// read.
		if (!bufferFlushed) {
			return null;
		}
		try {
			if (logger.isDebugEnabled())
				logger.debug("engineDoFinal", "Send request to NAE Server {}", connection.getIPAddress());
			
			OutputStream os = connection.getRawOutputStream();

			String msg = getCipherMessage();
			if(logger.isDebugEnabled()) {
				logger.debug("engineDoFinal", "engineDoFinal() cryptomsg : " + msg);
			}
			if (msg != null) {
				XMLRequest.writeCryptoMessage(os, msg);
			}

			// Whatever is still buffered goes out as the last block before the data end marker.
			if (bufferedLength != 0) {
				XMLRequest.writeSize(os, bufferedLength);
				os.write(buffer, 0, bufferedLength);
			}

			XMLRequest.writeDataEnd(os);
			os.flush();

			// Reads until processDataInternal returns 0, doubling outputBuffer when full; e.g. the
			// initial 200 bytes become 400 once 200 bytes have arrived.
			int count = 0;
			int tmp = 1;
			do {
				if (count >= outputBuffer.length) {
					byte[] tmpBuf = new byte[outputBuffer.length * 2];
					System.arraycopy(outputBuffer, 0, tmpBuf, 0, outputBuffer.length);
					outputBuffer = tmpBuf;
				}
				tmp = connection.processDataInternal(outputBuffer, count, outputBuffer.length - count);				
				count += tmp;
			} while (tmp != 0);
			if (tmp != 0) {
				logger.error("engineDoFinal","Received invalid data section");
				cleanBadConnection();
				throw new NAEException("Received invalid data section");
			}
			if (logger.isInfoEnabled())
				logger.info("engineDoFinal","[{}] [-] [{}] [{}] [op={}] [{}] {}", connection.getLogString(), key.getSession() != null ? key.getSession().getUser() : "", new Long(connection.getConnectionID()), "CryptFinal", key.getName(), "Success");

			byte[] result = new byte[count];
			System.arraycopy(outputBuffer, 0, result, 0, count);
			
			// The connection is returned to the pool as healthy before the result length is
			// checked.
			NAESessionBase.freeConnectionImpl(key.getSession(), connection, false);
			
			// Inside a batch bufferFlushed stays set so the next message continues the open
			// request.
			if (!connection.getBatch()) {
				bufferFlushed = false;
			}
			this.connection = null;
			resetBuffer();
			// The length must match the subclass's expectation, e.g. 35 bytes for a versioned
			// SHA-256 MAC or 1 for a verify result.
			if (!isValidMacLength(count)) {
				logger.error("engineDoFinal", "Received mac of invalid length");
				cleanBadConnection();
				throw new NAEException("Received mac of invalid length");
			}

			reinitializeAfterFinal();

			return result;
		} catch (IllegalStateException e) {
			logger.error("engineDoFinal","Crypto error {}", e);
			resetBuffer();
			cleanBadConnection();
			throw e;
		} catch (Exception e) {
			logger.error("engineDoFinal","Read error {}",e);
			resetBuffer();
			cleanBadConnection();
			throw new NAEException("Read error",e);
		}		
	}

	/**
	 * Reads a version from a three-byte header. The first byte must be 0x10, or -1 is returned.
	 * The next two bytes form a signed big-endian number whose bits above the lowest four hold the
	 * version. Example: 0x10 0x00 0x30 gives 48, and 48 >> 4 is 3.
	 */
	int extractKeyVersion(byte[] ciphertext, int offset, int len, byte[] output) {
		if(ciphertext[offset] != 0x10) {
			return -1;
		}
		byte[] data = new byte[2];
		
		data[0] = ciphertext[offset+1];
		data[1] = ciphertext[offset+2];
		
		BigInteger headerValue = new BigInteger(data);
		
		int version = headerValue.intValue();		
		int result = version >> 4;
		
		return result;
		
	}

	/**
	 * A key at version 0 is treated as unversioned and returns 0 without reading any header;
	 * otherwise the header at the start of the expected MAC is parsed.
	 */
	private int extractKeyVersion(byte[] input, int inputOffset, int inputLen) {
		byte[] ciphertext2 = null;
		int keyVersionFromHeader = -1;
		if (key.keyVersion == 0) {
			ciphertext2 = new byte[inputLen];
			keyVersionFromHeader = key.keyVersion;
		} else {
			ciphertext2 = new byte[inputLen - VERSIONED_HEADER_SIZE];
			keyVersionFromHeader = extractKeyVersion(macValue.value, inputOffset, inputLen, ciphertext2);
		}
		
		return keyVersionFromHeader;
	}

	/**
	 * Drops per-message state and allocates a fresh 2048-byte buffer, then re-runs engineInit with
	 * the saved key and params so the next message starts clean. Any failure is rethrown as a
	 * chained NAEException.
	 */
	private void reinitializeAfterFinal() {
		try {
			macValue = null;
			key = null;
			connection = null;
			operations = null;
			buffer = new byte[2048];
			engineInit(initKey, initParams);
		} catch (InvalidAlgorithmParameterException e) {
			logger.error("doFinalReset","Error re-initializing MAC after doFinal {}" , e);
			NAEException.throwChainedException("Error re-initializing MAC after doFinal", e);
		} catch (InvalidKeyException e) {
			logger.error("doFinalReset","Error re-initializing MAC after doFinal {}" , e);
			NAEException.throwChainedException("Error re-initializing MAC after doFinal", e);
		} catch (Exception ex) {
			logger.error("doFinalReset","Error re-initializing MAC after doFinal {}" , ex);
			NAEException.throwChainedException("Error re-initializing MAC after doFinal", ex);
		}
	}

	/**
	 * MACs each record independently. With caching enabled for the key type, each record goes
	 * through engineDoFinal after a fresh init. Otherwise all records are sent to the server in
	 * one batch. A null array or a null record throws IllegalArgumentException.
	 */
	public byte[][] doFinalBulk(byte[][] data) throws IOException, XMLException, GeneralSecurityException {
		// Error check

		if (logger.isInfoEnabled()) {
			logger.entry("doFinalBulk");
		}
		if (logger.isDebugEnabled()) {
			if (data == null) {
				logger.debug("doFinalBulk", "Input is null.");
			} else {
				logger.debug("doFinalBulk", "Number of records: {}", data.length);
			}
		}
		if (data == null) {
			String errMsg = "Null passed to doFinalBulk.";			
			throw new IllegalArgumentException(errMsg);
		}
		if ((key.isSymmetric() && ( Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED|| Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK)) || (!key.isSymmetric() && (  Config.a_keyCacheEnabled == Config.KEY_CACHE_ENABLED||  Config.a_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK) ) ) {
			engineInit(initKey, initParams);
			byte[][] output = new byte[data.length][];
			for (int i = 0; i < data.length; i++) {
				if (data[i] == null) {
					String errMsg = "Data element, " + i + ", is null, which " + "is not allowed.";
					if (logger.isDebugEnabled()) {
						logger.debug("doFinalBulk", errMsg);
					}
					throw new IllegalArgumentException(errMsg);
				}
				output[i] = engineDoFinal(data[i], 0, data[i].length);
			}
			return output;
		}

		byte[][] output = new byte[data.length][];
		// Output slots are sized from engineGetMacLength, which throws
		// UnsupportedOperationException for DalberexHMac and DalberexHMacVerify.
		int macLength = engineGetMacLength();

		for (int i = 0; i < data.length; i++) {
			if (data[i] == null) {
				String errMsg = "Data element, " + i + ", is null, which is not allowed.";
				if (logger.isDebugEnabled()) {
					logger.debug("doFinalBulk", errMsg);
				}
				throw new IllegalArgumentException(errMsg);
			}
			output[i] = new byte[macLength];
		}

		doFinalBulkWork(data, output);
		return output;
	}

	/**
	 * Gets a pooled connection for the key's session if none is held; a cluster synchronisation
	 * delay selects the connection by key name.
	 */
	private void ensureConnection() throws IOException, XMLException {
		if (connection == null) {
			if (Config.s_clusterSynchronizationDelay != 0) {
					connection = NAESessionBase.getConnectionForKey(key.getSession(), key.getKeyNameElement().getValue());
			} else {
				connection = NAESessionBase.getConnection(key.getSession());
			}
		}
	}

	/**
	 * Lets the connection fill the output slots with the server's per-record results.
	 */
	private int readBulkResponse(byte[][] output) throws ShortBufferException, IOException, InvalidServerResponseException, GeneralSecurityException {
		if (logger.isInfoEnabled()) {
			logger.entry("readData");
		}

		int result = connection.processDataBulkInternal(output);

		if (logger.isInfoEnabled()) {
			logger.exit("readData", result);
		}
		return result;
	}

	/**
	 * Writes one request header, then one batch holding a data section per record (size, bytes,
	 * data end), ends the batch and reads all results. On I/O, security or XML failure the stream
	 * state is reset and the connection closed before rethrowing. On success the connection is
	 * returned and the instance re-initialised as after a single final.
	 */
	private void doFinalBulkWork(byte[][] inputData, byte[][] outputData) throws IOException, XMLException, GeneralSecurityException {
		int retval = -1;
		if (connection == null) {
			ensureConnection();
		}

		try {
			sendHeaderIfNeeded(false);
			OutputStream os = null;
			os = connection.getOutputStream();
			for (int i = 0; i < inputData.length; i++) {
				if (i > 0) { // have to write data_start first
					XMLRequest.writeDataStart(os);
				} else {
					// only do batch start for first record
					XMLRequest.writeBatchStart(os);
					XMLRequest.writeDataStart(os); // write data_start for the first record
				}
				XMLRequest.writeSize(os, inputData[i].length);
				os.write(inputData[i], 0, inputData[i].length);
				XMLRequest.writeDataEnd(os);
			}
			XMLRequest.writeBatchEnd(os);
			os.flush();
			retval = readBulkResponse(outputData);
		} catch (IOException e) {
			logger.warn("doFinalBulkWork","got an IOException: {} retry operation", e);
			// Close the connection if it is still open
			resetConnectionState();
			cleanBadConnection();
			throw e;
		} catch (GeneralSecurityException e) {
			resetConnectionState();
			cleanBadConnection();
			throw e;
		} catch (XMLException e) {
			resetConnectionState();
			cleanBadConnection();
			throw e;
		}
		NAESessionBase.freeConnectionImpl(key.getSession(), connection, false);
		connection = null;
		resetBuffer();
		try {
			macValue = null;
			key = null;
			connection = null;
			operations = null;
			buffer = new byte[2048];
			engineInit(initKey, initParams);
		} catch (InvalidAlgorithmParameterException e) {
			logger.error("doFinalBulkWork","Error re-initializing MAC after doFinal {}" , e);
			NAEException.throwChainedException("Error re-initializing MAC after doFinal", e);
		} catch (InvalidKeyException e) {
			logger.error("doFinalBulkWork","Error re-initializing MAC after doFinal {}" , e);
			NAEException.throwChainedException("Error re-initializing MAC after doFinal", e);
		}
	}
	
	
	/**
	 * Decides whether this MAC can continue a batch already open on its connection. If another MAC
	 * owns an open batch, this instance joins it. When both operations have equal hash codes, the
	 * header is skipped. Otherwise this instance takes the connection, ends any open batch, and
	 * sets batching by the server's support.
	 */
	void setupConnection() throws IOException {
		if (logger.isInfoEnabled()) {
			logger.entry("setupConnection", "setupConnection()", new Object[0]);
		}
		Object prevCipher = connection.getCipher();
		if ((prevCipher != null) && (!cipherBatchActive) && connection.getBatch()) {
			cipherBatchActive = true;
			bufferFlushed = true;
			pendingBatchStart = true;
		}
		boolean cipherEqual = false;
		if (prevCipher != null) {
			// Two MACs share an open request only when their operations' hash codes are equal.
			cipherEqual = (fetchOperations().hashCode() == ((NAEHMac) prevCipher).fetchOperations().hashCode());
		}
		
		if (cipherEqual) {
			bufferFlushed = true;
			pendingBatchStart = false;
		}
		
		if ((!cipherBatchActive) || (!cipherEqual)) {
			connection.setCipher(this);
			if (connection.getBatch()) {
				XMLRequest.writeBatchEnd(connection.getOutputStream());
				connection.setBatch(false);
			}
			
			if (cipherBatchActive) {
				bufferFlushed = false;
				cipherBatchActive = false;
			}
			
			if (connection.supportsBatch()) {
				cipherBatchActive = true;
			} else {
				cipherBatchActive = false;
			}
		}
	}

	/**
	 * Clears the header and buffer state so the next message starts a fresh request.
	 */
	private void resetConnectionState() {
		if (logger.isInfoEnabled()) {
			logger.entry("resetConnectionState");
		}
		bufferFlushed = false;
		bufferedLength = 0;
		if (logger.isInfoEnabled()) {
			logger.exit("resetConnectionState");
		}
	}
	
	/**
	 * Checks a server result's length. Subclasses expect the raw MAC size, three bytes more when
	 * the key is versioned, 1 for verify results, or accept any length.
	 */
	abstract boolean isValidMacLength(int count) ;
	
	/**
	 * Versions below 1 return mac unchanged. Otherwise the result is 0x10, two bytes of version <<
	 * 4, then the MAC. Example: version 3 gives 48, one byte 0x30, so the header is 0x10 0x00
	 * 0x30. Version 10 gives 160, which BigInteger encodes as 0x00 0xA0, so the header is 0x10
	 * 0x00 0xA0.
	 */
	private byte[] addVersionHeader(int version, byte[] mac) {
		if (version < 1) {
			return mac;
		}
		int shifted = version << 4;
		BigInteger bigV = BigInteger.valueOf((long) shifted);
		byte[] data = bigV.toByteArray();
		int length = mac.length;
		
		byte[] result = new byte[length + VERSIONED_HEADER_SIZE];
		result[0] = 0x10;
		
		result[2] = data[data.length -1];
		
		if (data.length > 1)
			result[1] = data[0];
		else
			result[1] = 0x00;
		
		System.arraycopy(mac, 0, result, 3, length);
		return result;
	}

	/**
	 * If the request is already open, it writes only a pending batch start and, after a previous
	 * final, a new data start. Otherwise it writes a crypto request header with a new request ID,
	 * starts a batch when requested and supported, and opens the data section. It then reads the
	 * server's reply to the header before any data follows.
	 */
	private void sendHeaderIfNeeded(boolean batchFlag) throws IOException, XMLException, GeneralSecurityException {
		if (logger.isDebugEnabled())
			logger.debug("sendHeaderIfNeeded", "sendHeaderIfNeeded() : this instance > " + this);

		if (bufferFlushed) {
			if (pendingBatchStart) {
				XMLRequest.writeBatchStart(connection.getOutputStream());
				pendingBatchStart = false;
			}
			// Start a new data section after a previous final call
			if (finalRequested) {
				XMLRequest.writeDataStart(connection.getOutputStream());
				connection.getOutputStream().flush();
				finalRequested = false;
			}
		} else {
			CryptoResponseProcessor processor = new CryptoResponseProcessor();

			long requestID = connection.nextRequestID();
			XMLRequest.writeCryptoRequestHeader(connection, requestID, operations, connection.getVersionString(), connection.getVersionPerRequest());
			if (connection.supportsBatch() && batchFlag) {
				XMLRequest.writeBatchStart(connection.getOutputStream());
				connection.setBatch(true);
				cipherBatchActive = true;
			}
			XMLRequest.writeDataStart(connection.getOutputStream());
			connection.getOutputStream().flush();
			bufferFlushed = true;
			pendingBatchStart = false;
			
			processor.processResponse(connection, Long.toString(requestID));
			
			if (logger.isInfoEnabled())
				logger.info("sendHeaderIfNeeded","[{}] [-] [{}] [{}] [op={}] [{}] {}", connection.getLogString(), key.getSession() != null ? key.getSession().getUser() : "", new Long(requestID), "CryptoOp", key.getName(), "Success");
			
			
		}
	}
	
	/**
	 * Closes the connection and returns it to the pool flagged as bad; an IOException from closing
	 * is ignored.
	 */
	private void cleanBadConnection() {
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("cleanBadConnection", "cleanBadConnection: " + key + " connection: " + connection);
			}			
			if (connection != null) {
				connection.close();
				NAESessionBase.freeConnectionImpl(key.getSession(), connection, true);
			}
			connection = null;
		} catch (IOException e) {
		}
	}

	/**
	 * The single operation built by createOperations; it stays null until a server-mode initKey
	 * has run.
	 */
	public Operation fetchOperations() {
		return operation;
	}
	
	/**
	 * Builds a one-element operation list. Verify operations send version -1 and carry the
	 * expected MAC in the iv slot; MAC operations use the key's version from getKeyV().
	 */
	private OperationList createOperations()  {
		OperationList ops = new OperationList();
	
		byte[] iv = null;
		if (macValue != null) {
			iv = macValue.value;		
		}
		
		int ver = -1;

		if (!"MACV".equalsIgnoreCase(new String(this.operationType.name))) {
			ver = key.getKeyV();
		}
		
		operation = new Operation(operationType, key.getKeyNameElement(), ver, false, algorithm, iv, null, false);
	
		ops.add(operation);
		ops.finishAdd();
		return ops;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Cloning is refused, so cloning a Mac that uses this engine fails.
		throw new CloneNotSupportedException();
	}

	/**
	 * A message set through setCipherMessage takes precedence over the session's.
	 */
	public String getCipherMessage() {
		if (cachedCipherMessage == null) {
			NAESessionInterface session = key.getSession();
			return session.getCryptoMessage();
		} else {
			return cachedCipherMessage;
		}

	}

	public void setCipherMessage(String cipherMessage) {
		this.cachedCipherMessage = cipherMessage;
	}

	/**
	 * Shared algorithm elements; algorithm is compared with sameAs in equals and hashed in
	 * hashCode.
	 */
	private static final AlgorithmElement HMAC_MD2_ALGORITHM = new AlgorithmElement("HmacMD2");
	private static final AlgorithmElement HMAC_MD5_ALGORITHM = new AlgorithmElement("HmacMD5");
	private static final AlgorithmElement HMAC_SHA1_ALGORITHM = new AlgorithmElement("HmacSHA1");
	private static final AlgorithmElement HMAC_SHA256_ALGORITHM = new AlgorithmElement("HmacSHA256");
	private static final AlgorithmElement HMAC_SHA384_ALGORITHM = new AlgorithmElement("HmacSHA384");
	private static final AlgorithmElement HMAC_SHA512_ALGORITHM = new AlgorithmElement("HmacSHA512");	
	private static final AlgorithmElement DALBEREX_KHASH_ALGORITHM = new AlgorithmElement("DalberexKHash");
	private static final AlgorithmElement DALBEREX_HMAC_ALGORITHM = new AlgorithmElement("DalberexHMac");
	
	/**
	 * Raw MAC is 16 bytes, or 19 with the three-byte version header of a versioned key.
	 */
	public static class HmacMD2 extends NAEHMac {

		public HmacMD2() {
			operationType = MAC_OPERATION;
			algorithm = HMAC_MD2_ALGORITHM;
		}
		
		@Override
		boolean isValidMacLength(int count) {
			if (key.isVersioned()) {
				return (count == 19);
			} else {
				return (count == 16);
			}
		}
		
		@Override
		protected int engineGetMacLength() {
			if (key.isVersioned()) {
				return 19;
			} else {
				return 16;
			}
		}
	}

	public static class HmacMD5 extends NAEHMac {
		public HmacMD5() {
			operationType = MAC_OPERATION;
			algorithm =  HMAC_MD5_ALGORITHM;
		}

		@Override
		boolean isValidMacLength(int count) {
			if (key.isVersioned()) {
				return (count == 19);
			} else {
				return (count == 16);
			}
		}
		
		@Override
		protected int engineGetMacLength() {
			if (key.isVersioned()) {
				return 19;
			} else {
				return 16;
			}
		}
	}

	public static class HmacSHA1 extends NAEHMac {
		public HmacSHA1() {
			operationType = MAC_OPERATION;
			algorithm = HMAC_SHA1_ALGORITHM;
		}

		@Override
		boolean isValidMacLength(int count) {
			if (key.isVersioned()) {
				return (count == 23);
			} else {
				return (count == 20);
			}
		}
		
		@Override
		protected int engineGetMacLength() {
			if (key.isVersioned()) {
				return 23;
			} else {
				return 20;
			}
		}
	}

	/**
	 * Raw MAC is 32 bytes, or 35 when the versioned key adds the header.
	 */
	public static class HmacSHA256 extends NAEHMac {
		public HmacSHA256() {
			operationType = MAC_OPERATION;
			algorithm = HMAC_SHA256_ALGORITHM;
		}

		@Override
		boolean isValidMacLength(int count) {
			if (key.isVersioned()) {
				return (count == 35);
			} else {
				return (count == 32);
			}
		}
		
		@Override
		protected int engineGetMacLength() {
			if (key.isVersioned()) {
				return 35;
			} else {
				return 32;
			}
		}
	}
	
	public static class HmacSHA384 extends NAEHMac {
		public HmacSHA384() {
			operationType = MAC_OPERATION;
			algorithm = HMAC_SHA384_ALGORITHM;
		}
		
		@Override
		boolean isValidMacLength(int count) {
			if (key.isVersioned()) {
				return (count == 51);
			} else {
				return (count == 48);
			}
		}
		
		@Override
		protected int engineGetMacLength() {
			if (key.isVersioned()) {
				return 51;
			} else {
				return 48;
			}
		}
	}

	public static class HmacSHA512 extends NAEHMac {
		public HmacSHA512() {
			operationType = MAC_OPERATION;
			algorithm =  HMAC_SHA512_ALGORITHM;		
		}
		
		@Override
		boolean isValidMacLength(int count) {
			if (key.isVersioned()) {
				return (count == 67);
			} else {
				return (count == 64);
			}
		}
		
		@Override
		protected int engineGetMacLength() {
			if (key.isVersioned()) {
				return 67;
			} else {
				return 64;
			}
		}
	}
	
	/**
	 * Results are 40 bytes, or 43 with the version header.
	 */
	public static class DalberexKHash extends NAEHMac {
		public DalberexKHash() {
			operationType = MAC_OPERATION;
			algorithm = DALBEREX_KHASH_ALGORITHM;		
		}
		
		@Override
		boolean isValidMacLength(int count) {
			if (key.isVersioned()) {
				return (count == 43);
			} else {
				return (count == 40);
			}
		}
		
		@Override
		protected int engineGetMacLength() {
			if (key.isVersioned()) {
				return 43;
			} else {
				return 40;
			}
		}
	}
	
	/**
	 * The result length is not fixed: any server result length is accepted, and engineGetMacLength
	 * is refused.
	 */
	public static class DalberexHMac extends NAEHMac {
		public DalberexHMac() {
			operationType = MAC_OPERATION;
			algorithm = DALBEREX_HMAC_ALGORITHM;		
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
	 * Uses the MACV operation but keeps the base initSpi, so it accepts no parameter spec and no
	 * expected MAC is set for local comparison.
	 */
	public static class DalberexHMacVerify extends NAEHMac {
		public DalberexHMacVerify() {
			operationType = MACV_OPERATION;
			algorithm = DALBEREX_HMAC_ALGORITHM;		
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
	
	
	public static class HmacMD2Verify extends NAEHMac {

		public HmacMD2Verify() {
			operationType = MACV_OPERATION;
			algorithm = HMAC_MD2_ALGORITHM;

		}

		/**
		 * The spec is taken as the expected MAC; a spec of another type fails the cast, and null
		 * leaves macValue null.
		 */
		@Override
		protected void initSpi(AlgorithmParameterSpec params) {
			macValue = (MACValue) params;		
		}
		
		@Override
		boolean isValidMacLength(int count) {
			// The server answers a verification with a single result byte.
			return count == 1;
		}

		/**
		 * Reports the size of the MAC being verified, not the size of the one-byte result.
		 */
		@Override
		protected int engineGetMacLength() {
			if (key.isVersioned()) {
				return 19;
			} else {
				return 16;
			}
		}
	}

	public static class HmacMD5Verify extends NAEHMac {
		public HmacMD5Verify() {
			operationType = MACV_OPERATION;
			algorithm =  HMAC_MD5_ALGORITHM;
		}

		@Override
		protected void initSpi(AlgorithmParameterSpec params) {
			macValue = (MACValue) params;		
		}

		@Override
		boolean isValidMacLength(int count) {
			return count == 1;
		}
		
		@Override
		protected int engineGetMacLength() {
			if (key.isVersioned()) {
				return 19;
			} else {
				return 16;
			}
		}
	}

	public static class HmacSHA1Verify extends NAEHMac {
		public HmacSHA1Verify() {
			operationType = MACV_OPERATION;
			algorithm = HMAC_SHA1_ALGORITHM;
		}

		@Override
		boolean isValidMacLength(int count) {
			return count == 1; // 1 for boolean true or false result
		}

		@Override
		protected int engineGetMacLength() {
			if (key.isVersioned()) {
				return 23;
			} else {
				return 20;
			}
		}
		
		@Override
		protected void initSpi(AlgorithmParameterSpec params) {
			macValue = (MACValue) params;		
		}
	}

	public static class HmacSHA256Verify extends NAEHMac {
		public HmacSHA256Verify() {
			operationType = MACV_OPERATION;
			algorithm = HMAC_SHA256_ALGORITHM;
		}

		@Override
		boolean isValidMacLength(int count) {
			return count == 1;
		}

		@Override
		protected int engineGetMacLength() {
			if (key.isVersioned()) {
				return 35;
			} else {
				return 32;
			}
		}
		
		@Override
		protected void initSpi(AlgorithmParameterSpec params) {
			macValue = (MACValue) params;		
		}
	}
	
	public static class HmacSHA384Verify extends NAEHMac {
		public HmacSHA384Verify() {
			operationType = MACV_OPERATION;
			algorithm = HMAC_SHA384_ALGORITHM;
		}
		
		@Override
		boolean isValidMacLength(int count) {
			return count == 1;
		}

		@Override
		protected int engineGetMacLength() {
			if (key.isVersioned()) {
				return 51;
			} else {
				return 48;
			}
		}
		
		@Override
		protected void initSpi(AlgorithmParameterSpec params) {
			macValue = (MACValue) params;		
		}
	}

	public static class HmacSHA512Verify extends NAEHMac {
		public HmacSHA512Verify() {
			operationType = MACV_OPERATION;
			algorithm =  HMAC_SHA512_ALGORITHM;
		}
		
		@Override
		boolean isValidMacLength(int count) {
			return count == 1;
		}
		
		@Override
		protected int engineGetMacLength() {
			if (key.isVersioned()) {
				return 67;
			} else {
				return 64;
			}
		}
		
		@Override
		protected void initSpi(AlgorithmParameterSpec params) {
			macValue = (MACValue) params;		
		}
	}	
	
	
	/**
	 * Compares milliseconds since the local Mac was created. A setting of 0 always expires it, a
	 * negative setting uses the key cache expiry, and a positive setting uses the smaller of the
	 * two. Example: setting 5000 with a 3-second key cache expiry uses 3000, so the Mac expires
	 * after three seconds.
	 */
	boolean isLocalCipherExpired() {
		long localCipherExpiry = Config.s_local_cipher_expiry_timeout;
		long updateTime = (System.currentTimeMillis()) - localCipherLastUpdateTime;
		long symmetricCacheExpiry = Config.s_keyCacheExpiry * 1000L;
 
		if (localCipherExpiry == 0) {
			return true;
		} else if (localCipherExpiry < 0) {
			return (updateTime > symmetricCacheExpiry);			
		} else {
			if (localCipherExpiry > symmetricCacheExpiry) {
				return (updateTime > symmetricCacheExpiry);
			} else {
				return (updateTime > localCipherExpiry);
			}
		}
	}

	public long getLocalCipherLastUpdateTime() {
		return localCipherLastUpdateTime;
	}

	/**
	 * Called by initLocalMac on each local Mac creation; isLocalCipherExpired measures from this
	 * value.
	 */
	public void setLocalCipherLastUpdateTime(long localCipherLastUpdateTime) {
		this.localCipherLastUpdateTime = localCipherLastUpdateTime;
	}
}
