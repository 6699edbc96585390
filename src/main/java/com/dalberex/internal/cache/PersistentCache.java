/*
 * Keeps an encrypted, serialized key cache in one file per user name. readFromDisk and writeToDisk
 * open the file and take the static in-process lock, then an exclusive file lock, before handing
 * the channel to decryptCache or write. write merges the caller's map with what the file already
 * holds, keeping the greater copy of each key by compareTo. It then drops retired, wiped or
 * removed names, trims the result to the configured maximum through removeOldestKeys, and encrypts
 * it over the file. Both directions derive the password-based key, salt and IV from the passphrase
 * alone, so reading needs the passphrase used for writing.
 */
package com.dalberex.internal.cache;

import com.dalberex.internal.config.Config;
import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.ilc.DalberexUtils;
import com.dalberex.security.nae.NAESecretKey;
import com.dalberex.security.nae.NAESession;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;

import org.apache.commons.lang3.ArrayUtils;

/*
 * This class provides functionality to store and read a persistent Cache.
 */
public class PersistentCache {

	/**
	 * Created once for the class by the static block; if the algorithm or provider is unavailable
	 * it stays null and only an error is logged.
	 */
	static Mac hmacSha1 = null;
	NAESecretKey secretKey = null;
	static byte[] saltCache = null;
	

	NAESession session;

	/**
	 * Static, so every instance in the JVM serializes file access; file locks are held per JVM,
	 * and an overlapping request from another thread gets OverlappingFileLockException rather than
	 * waiting.
	 */
	static Lock threadLock = new ReentrantLock();

	private static final DalberexLogger logger = new DalberexLogger(
			"dalberex.internal.cache.PersistentCache");

	static {
		try {
			hmacSha1 = Mac.getInstance("HmacSHA1",
					Config.s_JCEProvider);
		} catch (NoSuchAlgorithmException e) {
			logger.error("PersistentCacheinitialization", e.getMessage());
		} catch (NoSuchProviderException e) {
			logger.error("PersistentCacheinitialization", e.getMessage());
		}
	}

	public PersistentCache() {

	}

	public PersistentCache(NAESession session) {

		this.session = session;
	}

	/**
	 * Merges the given cache with the cache already stored in the channel and
	 * writes the result back.
	 * 
	 * @param cache
	 * @param userName
	 * @param passphrase
	 * @param channel
	 * @param keyToBeRemoved
	 * @param listofRetiredOrWipedKeys
	 * @throws Exception
	 */
	public void write(
			ConcurrentPersistantEncryptingHashMap<String,NAECachedKey> cache,
			String userName, char[] passphrase, FileChannel channel,
			String keyToBeRemoved, List<String> listofRetiredOrWipedKeys)
			throws Exception {
		logger.debug("writeToDisk", "Writetodisk");

		// An empty file means nothing was stored yet, so the merge is skipped and only the
		// caller's map, after filtering, is written.
		if (channel.size() > 0) {
			ConcurrentPersistantEncryptingHashMap<String,NAECachedKey> oldCache = decryptCache(
					channel, passphrase);

			ConcurrentPersistantEncryptingHashMap<String,NAECachedKey> finalMap = new ConcurrentPersistantEncryptingHashMap<String,NAECachedKey>();

			HashSet<String> unionKeys = new HashSet<String>(oldCache.keySet());
			// Collects each surviving entry in the same pass as the merge, so removeOldestKeys can
			// rank them without walking finalMap again.
			List<NAECachedKey> list = new ArrayList<NAECachedKey>();
			unionKeys.addAll(cache.keySet());

			/*
			 * Iterate over the union of all the keys
			 */
			for (String key : unionKeys) {
				/*
				 * If key is being wiped/retired just skip the key
				 */

				if (listofRetiredOrWipedKeys != null
						&& listofRetiredOrWipedKeys.contains(key)) {
					continue;
				}
				if (oldCache.containsKey(key) && cache.containsKey(key)) {

					NAECachedKey oldKey = oldCache.get(key);
					NAECachedKey newkey = cache.get(key);
					// On a tie the stored copy wins, because compareTo returning 0 keeps oldKey.
					if (oldKey.compareTo(newkey) >= 0) {
						finalMap.put(key, oldKey);
						list.add(oldKey);
					} else {
						finalMap.put(key, newkey);
						list.add(newkey);
					}
				} else if (oldCache.containsKey(key)
						&& !cache.containsKey(key)) {
					finalMap.put(key, oldCache.get(key));
					list.add(oldCache.get(key));
				} else if (!oldCache.containsKey(key) && cache.containsKey(key)) {
					finalMap.put(key, cache.get(key));
					list.add(cache.get(key));
				}
			}

			// Removal runs after the merge so a copy read from the file cannot bring the name
			// back; removing it from the caller's map as well keeps memory in step with the file.
			if (keyToBeRemoved != null) {

				removeKey(finalMap, keyToBeRemoved);
				removeKey(cache, keyToBeRemoved);
			}
			int maxSize = Config.s_persistCacheMaxSize;
			if(logger.isDebugEnabled()){
				logger.debug("writeToDisk","currentMaxSize "+maxSize);
			}
			if (finalMap!= null) {
				// With a maximum of 100 and 103 merged entries, removeOldestKeys drops the first 3
				// entries of the sorted list.
				if (exceedsMaxSize(finalMap.size())) {
					Set<String> set = finalMap.keySet();
					// An empty map returns without writing, leaving the file as it was.
					if (set == null || set.isEmpty()) {
						return;
					}
					removeOldestKeys(list, finalMap);
				}
				// The merged map is written, not the caller's map, so the caller's map can still
				// hold entries that lost the merge.
				encryptCache(channel, passphrase, finalMap);

			}
		} else {
			// With no stored cache there is no merge loop to skip these names, so they are removed
			// from the caller's map directly.
			if (listofRetiredOrWipedKeys != null) {
				for (String key : listofRetiredOrWipedKeys) {
					cache.remove(key);
				}
			}
			if (keyToBeRemoved != null) {
				removeKey(cache, keyToBeRemoved);
			}
			if (exceedsMaxSize(cache.size())) {

				// Names whose value is gone are left out, so the list handed to removeOldestKeys
				// holds only live entries.
				List<String> keys = cache.getKeyList();
				List<NAECachedKey> keylist = new ArrayList<NAECachedKey>();
				if (keys.size() > 0 && !keys.isEmpty()) {
					for (String keyname : keys) {
						NAECachedKey cacheKey = cache.get(keyname);
						if (cacheKey != null) {
							keylist.add(cacheKey);
						}
					}

				}

				removeOldestKeys(keylist, cache);

			}
			encryptCache(channel, passphrase, cache);
		}

	}

	/**
	 * 
	 * @param cache
	 * @param useName
	 * @param passphrase
	 * @param keyToBeRemoved
	 * @param listofRetiredOrWipedKeys
	 * @throws Exception
	 */
	public void writeToDisk(
			ConcurrentPersistantEncryptingHashMap<String,NAECachedKey> cache,
			String useName, char[] passphrase,String keyToBeRemoved ,List<String> listofRetiredOrWipedKeys)
			throws Exception {

		logger.debug("writeToDisk", "Writetodisk");

		RandomAccessFile file = openCacheFile(useName);
		FileChannel channel = file.getChannel();
		FileLock lock = null;
		try {
			threadLock.lock();
			lock = acquireLock(channel);
			// decryptCache reads from the channel's current position, which follows the file
			// pointer, so rewinding makes it read the whole file.
			file.seek(0);
			write(cache, useName, passphrase, channel, keyToBeRemoved, listofRetiredOrWipedKeys);
		} finally {
			// The file lock is released before the in-process lock, in finally, so a failed write
			// still frees both.
			if (lock != null) {
				lock.release();
			}
			channel.close();
			threadLock.unlock();
		}
	}

	/**
	 * Loops until an exclusive lock on the file's current length is granted. After
	 * OverlappingFileLockException it sleeps a random 1 to 10 milliseconds and tries again. On
	 * interruption it restores the interrupt flag and gives up, and an I/O failure ends the wait
	 * at once.
	 */
	private static FileLock acquireLock(FileChannel channel) {

		FileLock lock = null;
		while (lock == null) {
			try {
				lock = channel.lock(0L, channel.size(), false);
			} catch (OverlappingFileLockException e) {
				try {
					Thread.sleep(DalberexUtils.getRandomNumberInRange(1, 10));
				} catch (InterruptedException e1) {
					Thread.currentThread().interrupt();
					throw new IllegalStateException("Interrupted while waiting for the cache file lock", e1);
				}

			} catch (IOException e) {
				throw new IllegalStateException("Unable to lock the cache file", e);
			}
		}
		return lock;
	}

	/**
	 * 
	 * @param useName
	 * @param passphrase
	 * @return ConcurrentPersistantEncryptingHashMap<String, NAECachedKey>
	 * @throws Exception
	 */
	public ConcurrentPersistantEncryptingHashMap<String,NAECachedKey> readFromDisk(String useName,
			char[] passphrase) throws Exception {

		RandomAccessFile file = openCacheFile(useName);
		FileChannel channel = file.getChannel();
		FileLock lock = null;
		// Stays null when the file is empty, so callers must treat null as no stored cache.
		ConcurrentPersistantEncryptingHashMap<String,NAECachedKey> cache = null;

		try {
			threadLock.lock();
			lock = acquireLock(channel);
			file.seek(0);
			if (channel.size() > 0)
				cache = decryptCache(channel, passphrase);
		} finally {
			if (lock != null) {
				lock.release();
			}
			channel.close();
			threadLock.unlock();
		}
		return cache;
	}

	/**
	 * 
	 * @param userName
	 * @return RandomAccessFile
	 */
	private static RandomAccessFile openCacheFile(String userName) {
		// Used when no user name is given, so every such caller shares one file.
		String fileName = "no#user";

		logger.debug("getCacheFile", "Inside getCacheFile()");

		if (userName != null) {
			if (userName.contains("|")) {
				userName = userName.replace("|", "_");
			}
			fileName = "";
			char[] array = userName.toCharArray();

			// Each upper-case letter gets a '#' in front, e.g. 'AdminA' becomes '#Admin#A', so
			// names that differ only in case still get distinct file names.
			for (char c : array) {
				// Check if the current character is a upper-case character
				if (Character.isUpperCase(c))
					fileName = fileName + (Character.isUpperCase(c) ? "#" : "")
							+ c;
				else
					fileName = fileName + String.valueOf(c);

			}
		}

		logger.debug("getCacheFile", "FileName : " + fileName);

		try {

			// The directory is joined without a separator, so the configured value needs its
			// trailing one.
			File file = new File(Config.s_persistCacheDirectory
					+ "keycache_" + fileName);
			if (file.exists()) {
				file.createNewFile();
			}

			// Mode "rw" creates the file when it does not exist yet.
			return new RandomAccessFile(file, "rw");
		} catch (IOException e) {
			throw new IllegalStateException("Unable to open the persistent cache file", e);
		}
	}

	/**
	 * @param cacheStream
	 * @param pswd
	 * @param cache
	 * @throws Exception
	 */
	private void encryptCache(FileChannel cacheStream, char[] pswd,
			ConcurrentPersistantEncryptingHashMap<String,NAECachedKey> cache) throws Exception {
		FileLock lock = null;
		// Holds the first up to eight passphrase chars, each cast to a byte so only the low 8 bits
		// stay, zero-padded; a 5-char passphrase fills indices 0-4 and leaves 5-7 zero.
		byte[] saltData = { 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0 };

		try {

			int pLen = pswd.length;

			for (int i = 0, l = pLen < 8 ? pLen : 8; i < l; i++) {
				saltData[i] = (byte) pswd[i];
			}

			MessageDigest md = MessageDigest
					.getInstance(Config.MESSAGE_DIGEST_ALGO);
			// Salt and IV both come from this digest: the first 8 bytes are the PBE salt and the
			// first 16 the IV, so the same passphrase always yields the same values, which
			// decryptCache depends on.
			byte[] salt = md.digest(saltData);

			byte[] salt8 = new byte[8];
			System.arraycopy(salt, 0, salt8, 0, 8);
			// The iteration count of 1000 and the key size must match decryptCache or the file
			// cannot be read back.
			PBEKeySpec spec = new PBEKeySpec(pswd, salt8, 1000, Config.PBE_KEY_SIZE);

			// start encryption of the keys cache using pbe algorithm
			SecretKeyFactory factory = SecretKeyFactory
					.getInstance(Config.PBE_KEYGEN_ALGO);
			SecretKey hmacKey = factory.generateSecret(spec);

			spec.clearPassword();

			AlgorithmParameterSpec pbeSpec = null;
			pbeSpec = DalberexUtils.getPBEParameterSpec(salt8, 1000,
					new IvParameterSpec(ArrayUtils.subarray(salt, 0, 16)));

			Cipher encrypt = Cipher.getInstance(Config.PBE_ENC_ALGO);

			encrypt.init(Cipher.ENCRYPT_MODE, hmacKey, pbeSpec);
			byte[] enData = encrypt.doFinal(DalberexUtils
					.getObjectToByteArray(cache));

			// Truncating to the new length before writing at position 0 drops the tail of a longer
			// earlier file, which would otherwise be left after the new ciphertext.
			cacheStream.truncate(enData.length);
			cacheStream.write(ByteBuffer.wrap(enData), 0);

		} catch (Exception e) {
			// The rethrown Exception carries only the message, so the original cause is not
			// chained.
			logger.error("writeCache", "Error writing out  persistent cache.",
					e);

			throw new Exception("Error writing out  persistent cache. "
					+ e.getMessage());
		}

		finally {
			if (lock != null) {
				lock.release();
			}
			// Zeroes the passphrase bytes copied into the salt buffer.
			if ((saltData != null) && (saltData.length != 0)) {
				for (int i = 0, l = saltData.length; i < l; i++) {
					saltData[i] = 0;
				}
				saltData = null;
			}
		}

	}

	/**
	 * @param cacheStream
	 * @param pswd
	 * @return ConcurrentPersistantEncryptingHashMap<String, NAECachedKey>
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private ConcurrentPersistantEncryptingHashMap<String,NAECachedKey> decryptCache(
			FileChannel cacheStream, char[] pswd) throws Exception {

		ByteBuffer buffer = null;

		try {
			// Same derivation as encryptCache, step for step, so the same key, salt and IV are
			// rebuilt.
			byte[] saltData = { 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0 };

			int pLen = pswd.length;

			for (int i = 0, l = pLen < 8 ? pLen : 8; i < l; i++) {
				saltData[i] = (byte) pswd[i];
			}

			MessageDigest md = MessageDigest
					.getInstance(Config.MESSAGE_DIGEST_ALGO);
			byte[] salt = md.digest(saltData);

			byte[] salt8 = new byte[8];
			System.arraycopy(salt, 0, salt8, 0, 8);
			PBEKeySpec spec = new PBEKeySpec(pswd, salt8, 1000, Config.PBE_KEY_SIZE);

			// start decryption of the keys cache using pbe algorithm
			SecretKeyFactory factory = SecretKeyFactory
					.getInstance(Config.PBE_KEYGEN_ALGO);
			SecretKey hmacKey = factory.generateSecret(spec);

			spec.clearPassword();

			AlgorithmParameterSpec pbeSpec = null;

			pbeSpec = DalberexUtils.getPBEParameterSpec(salt8, 1000,
					new IvParameterSpec(ArrayUtils.subarray(salt, 0, 16)));

			Cipher decrypt = Cipher.getInstance(Config.PBE_ENC_ALGO);

			decrypt.init(Cipher.DECRYPT_MODE, hmacKey, pbeSpec);
			// The buffer is sized to the whole file and filled from the current position, which
			// both callers set to 0.
			buffer = ByteBuffer.allocate((int) cacheStream.size());
			cacheStream.read(buffer);
			byte[] data = decrypt.doFinal(buffer.array());

			ConcurrentPersistantEncryptingHashMap<String,NAECachedKey> cache = (ConcurrentPersistantEncryptingHashMap<String,NAECachedKey>) DalberexUtils
					.getByteToObject(data);

			return cache;
		} catch (Exception e) {
			throw e;
		}

	}

	/**
	 * 
	 * @param cachedkeylist
	 * @param currentCache
	 */
	private void removeOldestKeys(List<NAECachedKey> cachedkeylist,
			ConcurrentPersistantEncryptingHashMap<String,NAECachedKey> currentCache) {

		if (cachedkeylist.isEmpty() || cachedkeylist.size() == 0) {
			return;
		}

		// Sorts ascending by compareTo, so the entries it ranks lowest are removed first; write
		// likewise keeps the greater of two copies.
		Collections.sort(cachedkeylist, new Comparator() {
			public int compareKeys(NAECachedKey o1, NAECachedKey o2) {
				return o1.compareTo(o2);
			}

			@Override
			public int compare(Object o, Object o1) {
				return compareKeys((NAECachedKey) o, (NAECachedKey) o1);
			}
		});

		int maxSize = Config.s_persistCacheMaxSize;

		// Removes size minus maximum entries, e.g. the first 5 of 105 with a maximum of 100;
		// callers only get here when the map exceeds the maximum, so the count is positive.
		int iteration_count = currentCache.size() - maxSize;
		String[] keysnames = new String[iteration_count];

		for (int i = 0; i < keysnames.length; i++) {
			String keyRemove = cachedkeylist.get(i).getImmutableKey().getKeyName();
			if (keyRemove != null) {
				if (logger.isDebugEnabled()) {
					logger.debug("removeOldestKeys", "key to be removed"
							+ keyRemove);
				}

				// Entries already gone from the map are skipped.
				NAECachedKey naeCachedKey = currentCache.get(keyRemove);
				if (naeCachedKey == null) {
					continue;
				}

				// A versioned key loses only its entry; for any other key the metadata is dropped
				// too, under the part before '#', so 'k#2' clears the metadata of 'k'.
				if (naeCachedKey.getImmutableKey().isVersioned()) {
					currentCache.remove(keyRemove);
				} else {
					currentCache.remove(keyRemove);
					if (keyRemove.contains("#")) {
						keyRemove = keyRemove.split("#")[0];

					}
					currentCache.getMetaData().remove(keyRemove);
				}
			}
		}

	}

	/**
	 * Removes the key's metadata and its entries: every version, and its public and private parts.
	 */
	private static void removeKey(ConcurrentPersistantEncryptingHashMap<String, NAECachedKey> map, String name) {
		map.getMetaData().remove(name);
		for (String key : map.keySet()) {
			// Only the part before the first '#' is compared, so 'k#3' matches 'k', and names with
			// the public or private suffix match as well.
			String base = key.split("#")[0];
			if (base.equals(name) || base.equals(name + Config.asymm_public_suffix)
					|| base.equals(name + Config.asymm_private_suffix)) {
				map.remove(key);
			}
		}
	}

	/**
	 * Strictly greater, so a map exactly at the maximum is kept whole.
	 */
	private boolean exceedsMaxSize(int size) {

		if (size > Config.s_persistCacheMaxSize) {
			return true;
		} else
			return false;
	}

}
