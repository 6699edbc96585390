/*
 * Keeps one in-memory copy of the persistent key cache per session and keeps it in step with the
 * file through PersistentCache. Lookups reload the whole file when the map is missing or lacks the
 * requested name's metadata. They then find a key under 'name#version', taking the latest version
 * from metadata when none is given. Saves and removals change the map, then call writeToDisk,
 * which merges with the file's current contents. Most public methods return early when the session
 * has persistence off, and the instance lock guards the map across reload, lookup and write.
 */
package com.dalberex.internal.cache;

import com.dalberex.internal.cache.ConcurrentPersistantEncryptingHashMap.Constant;
import com.dalberex.internal.config.Config;
import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.security.nae.DalberexProvider;
import com.dalberex.security.nae.KeyExportData;
import com.dalberex.security.nae.KeyInfoData;
import com.dalberex.security.nae.NAESession;

import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Cipher;

public class PersistentCacheManager {

	private NAESession session = null;
	private PersistentCache persistentCache;
	/**
	 * Reentrant, so persistPcacheFile and loadCache can take it again while getKey or
	 * savePersistantKey already hold it.
	 */
	private Lock lock = new ReentrantLock();
	private ConcurrentPersistantEncryptingHashMap<String,NAECachedKey> keyCache = null;
	private final static DalberexLogger logger = new DalberexLogger(
			"dalberex.security.nae.PersistentFileConnector");
	private final KeyEncryptor keyEncryptor = KeyEncryptor.getInstance();

	public PersistentCacheManager(NAESession session) {
		this.session = session;
		persistentCache = new PersistentCache(session);

	}

	/**
	 * 
	 * @param keyName
	 * @param version
	 * @param isError
	 * @return the cached key, or null
	 * @throws Exception
	 * 
	 *             1. check if key exists in cache 2. if exists get the version
	 *             of this key 3. check if version is > 0 if its > 0 means its a
	 *             newer version hence append it to key name else version is extracted from metadata
	 *             and key name is appended
	 *             
	 */
	public ImmutableNAEKey getKey(String keyName, int version, boolean isError)
			throws Exception {

		
		if (!session.isPersistentEnabled()){
			return null;
		}
		
		// Load the cache from disk when it is missing or does not know the key
		
		if( keyCache == null || (keyCache!=null && !keyCache.getMetaData().containsKey(keyName) )){
			keyCache = loadCache(session.getUser(),
					session.getPassphrase());
		}
		

		if (keyCache != null
				&& keyCache.getMetaData().containsKey(keyName)) {

			keyCache = loadCache(session.getUser(),
					session.getPassphrase());
			lock.lock();
			try {

				String kName = keyName;
				if(keyCache.getMetaData().get(keyName)== null){
					return null;
				}
				
				 // A version of 0 or below selects the one stored in metadata under
				 // Constant.maKey; asking for 'k' with version 0 when that value is 3 looks up
				 // 'k#3'.
				 version = version > 0 ? version
						: (Integer) keyCache.getMetaData().get(keyName)
								.get(Constant.maKey);

				kName = keyName + "#" + version;
				NAECachedKey key = keyCache.get(kName);
				if (key != null) {
					// An expired entry is read again from a fresh load; when isError is set, the
					// reloaded entry's timestamp becomes the current time and the cache is written
					// back to the file.
					if (key.getImmutableKey().isExpired()) {
						// reload the cache
						keyCache = loadCache(session.getUser(),
								session.getPassphrase());
						version = version > 0 ? version
								: (Integer) keyCache.getMetaData().get(keyName)
										.get(Constant.maKey);
						kName = keyName + "#" + version;
						key = keyCache.get(kName);
						if (isError) {
							key.setTimeStamp(System.currentTimeMillis());
							keyCache.put(kName, key);
							persistPcacheFile();
						}
					}
				}

				return key != null ? key.getImmutableKey() : null;
			} finally {
				lock.unlock();
			}

		} else {
			return null;
		}

	}

	/**
	 * 
	 * @param keyName
	 * @param version
	 * @param isError
	 * @throws Exception
	 */
	public ImmutableNAEKey getAllKeyVersions(String keyName, int version,
			boolean isError) throws Exception {

		if (!session.isPersistentEnabled()){
			return null;
		}
		
		
		if( keyCache == null || (keyCache!=null && !keyCache.getMetaData().containsKey(keyName) )){
			keyCache = loadCache(session.getUser(),
					session.getPassphrase());
		}
		

		if (keyCache != null
				&& keyCache.getMetaData().containsKey(keyName)) {

			    // The version is resolved before the lock is taken, in the same way as in getKey.
			    version = version > 0 ? version
						: (Integer) keyCache.getMetaData().get(keyName)
								.get(Constant.maKey);
				
			lock.lock();
			try {

				NAECachedKey key = keyCache.get(keyName + "#" + version);
				if (key != null) {
					ImmutableNAEKey naeKey = key.getImmutableKey();
					List<KeyInfoData> keyInfoDataList = Arrays
							.asList((KeyInfoData[]) keyCache.getMetaData()
									.get(keyName).get(Constant._keyInfoDataList));
					List<KeyExportData> exportData = new ArrayList<>();
					// Only versions in the active or restricted state, compared case-insensitively
					// and present in the cache, are exported, each with its version, fingerprint
					// and key bytes decrypted by keyEncryptor and rendered as hex.
					for (KeyInfoData keyInfo : keyInfoDataList) {
						if ("active"
								.equalsIgnoreCase(keyInfo.getKeyVersionState())
								|| "restricted".equalsIgnoreCase(keyInfo
										.getKeyVersionState())) {
							String name = keyName + "#"
									+ keyInfo.getKeyVersion();

							NAECachedKey cachedKey = keyCache.get(name);
							if (cachedKey != null) {
								exportData
										.add(new KeyExportData(
												keyInfo.getKeyVersion(),
												keyInfo.getFingerprint(),
												DalberexProvider
														.byteArray2Hex(keyEncryptor
																.process(
																		Cipher.DECRYPT_MODE,
																		cachedKey
																				.getImmutableKey()
																				.getKeyData()))));
								// Each exported version gets its own timestamp refresh and file
								// write.
								if (isError) {
									cachedKey
											.setTimeStamp(System
													.currentTimeMillis());
									keyCache.put(name, cachedKey);
									persistPcacheFile();
								}
							}
						}
					}
					// Returns null when no entry exists for the requested version.
					return naeKey.updateKeyExportDataList(exportData);

				}
			} finally {
				lock.unlock();
			}

		}
		return null;
	}

	/**
	 * The key is written to the file at once, so a reload by another thread keeps it.
	 * 
	 * @param name
	 * @param cachedKeyInstance
	 * @throws Exception
	 */
	public void savePersistantKey(String name, NAECachedKey cachedKeyInstance) throws Exception {
		if (!session.isPersistentEnabled()){
			return;
		}
		int maxSize = Config.s_persistCacheMaxSize;
		
		// A maximum of zero turns storing off entirely.
		if(maxSize ==0){
			if(logger.isDebugEnabled()){
			  logger.info("savePersistantKey","Persistance Cache Size is Set as 0. Can not Store keys in file");;
			}
			return;
		}
		
		if (keyCache == null) {
			keyCache = loadCache(session.getUser(),
					session.getPassphrase());
		}
		if (keyCache == null) {
			return;
		}
		lock.lock();
		try {
			keyCache.put(name, cachedKeyInstance);
			persistPcacheFile();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * 
	 * @param name
	 * @throws Exception
	 */
	public void removePersistantKey(String name) throws Exception {

		if (!session.isPersistentEnabled()){
			return;
		}
		
		if (keyCache == null) {
			keyCache = loadCache(session.getUser(),
					session.getPassphrase());
		}
		if (keyCache == null) {
			return;
		}
		lock.lock();
		try {
			// Passing the name as keyToBeRemoved makes write drop it, with every version and its
			// public and private parts, from both the merged file content and keyCache.
			persistentCache.writeToDisk(keyCache, session.getUser(),
					session.getPassphrase(), name, null);
		} finally {
			lock.unlock();
		}

	}

	/**
	 * 
	 * @throws Exception
	 */
	public void persistPcacheFile() throws Exception {
		// Writes keyCache, merged with the file, without loading first and without checking the
		// session's persistence flag; with no map yet there is nothing to write.
		if (keyCache == null) {
			return;
		}

		lock.lock();
		try {
			persistentCache.writeToDisk(keyCache, session.getUser(),
					session.getPassphrase(), null, null);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * 
	 * @param listofRetiredOrWipedKeys
	 * @throws Exception
	 */
	public void persistPcacheFile(List<String> listofRetiredOrWipedKeys)
			throws Exception {
		if (!session.isPersistentEnabled()){
			return;
		}
		
		if (keyCache == null) {
			keyCache = loadCache(session.getUser(),
					session.getPassphrase());
		}

		if (keyCache == null) {
			return;
		}
		lock.lock();
		try {
			persistentCache.writeToDisk(keyCache, session.getUser(),
					session.getPassphrase(), null, listofRetiredOrWipedKeys);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Returns a clone of the stored map, or a new empty map when the file is empty, with the
	 * provider set on either. Returns null when persistence is off or when reading fails with an
	 * exception that is not a GeneralSecurityException. A GeneralSecurityException is turned into
	 * InvalidParameterException.
	 */
	private ConcurrentPersistantEncryptingHashMap<String,NAECachedKey> loadCache(String userName,
			char[] passphrase)  {

		if(session.isPersistentEnabled()){
			try{
				lock.lock();
				ConcurrentPersistantEncryptingHashMap<String,NAECachedKey> fileCache = persistentCache
						.readFromDisk(userName, passphrase);
	
				if (fileCache!= null) {
	
					fileCache = (ConcurrentPersistantEncryptingHashMap<String,NAECachedKey>) fileCache.clone();
					fileCache.setProvider(Config.s_JCEProvider);
	
				} else {
					fileCache=new ConcurrentPersistantEncryptingHashMap<String,NAECachedKey>();
					fileCache.setProvider(Config.s_JCEProvider);
				}
				
				return fileCache;
	        }catch(Exception ex){
	        	logger.error("loadingPcache","error found",ex);
		     if (ex instanceof GeneralSecurityException)
	            throw new InvalidParameterException("Cannot read cache from disk");	
	        } finally{
	        	lock.unlock();
	        }
		}
		
		return null;
	}

	/**
	 * @param keyName
	 * @return true if the key's metadata is missing or older than the configured expiry
	 */
	public boolean isExpired(String keyName) {
	Map<Constant, Object> metdata = null;
	lock.lock();	
	try {
	if(keyCache != null){
		metdata = keyCache.getMetaData().get(keyName);
		if(metdata != null){
			 long timestamp=(Long)metdata.get(Constant._timeStamp);
			// The expiry is in seconds: with 300, a timestamp 301 seconds old is expired and one
			// exactly 300 seconds old is not.
			if ((System.currentTimeMillis() - timestamp) > (Config.s_persistCacheExpiryKeys * 1000L)) {
				return true;
			}
			else
				return false;
			}
		}
	} finally {
	lock.unlock();	
	}
	// Reached when there is no map or no metadata for the name, and both count as expired.
	return true;
	}


}
