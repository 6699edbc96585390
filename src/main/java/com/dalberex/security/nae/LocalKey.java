package com.dalberex.security.nae;

import com.dalberex.internal.cache.ConcurrentEncryptingHashMap;
import com.dalberex.internal.cache.NAECachedKey;

/**
 * Store of the keys a session holds for local crypto and local policy checks. Entries are named
 * like "name#version", with "_public" or "_private" appended for the two halves of a key pair, and
 * are kept encrypted in the cache map. Callers synchronize on this object around a lookup.
 */
public class LocalKey {

	private final ConcurrentEncryptingHashMap<String, NAECachedKey> cache = new ConcurrentEncryptingHashMap<String, NAECachedKey>();

	private final boolean refreshChain;

	/**
	 * @param refreshChain true if a key whose info cannot be refreshed from the server may keep its
	 *            old info instead of failing
	 */
	public LocalKey(boolean refreshChain) {
		this.refreshChain = refreshChain;
	}

	public ConcurrentEncryptingHashMap<String, NAECachedKey> getCache() {
		return cache;
	}

	public boolean isRefreshChain() {
		return refreshChain;
	}

	/**
	 * Removes every entry stored more than the given number of seconds ago.
	 * 
	 * @param expiry age limit in seconds
	 */
	public void cleanupKeyStore2(long expiry) {
		long now = System.currentTimeMillis();
		for (String name : cache.keySet()) {
			NAECachedKey cachedKey = cache.get(name, NAECachedKey.class);
			if (cachedKey == null) {
				continue;
			}
			if (cachedKey.getKey() != null) {
				cachedKey.getKey().clearKeyData();
			}
			if (now - cachedKey.getTimeStamp() > expiry * 1000L) {
				cache.remove(name);
			}
		}
	}

	/**
	 * Looks through the cached entries of the key (the part of keyName before '#') for the info of
	 * the given version.
	 * 
	 * @return true if that version is cached in state Restricted; false if it is in another state or
	 *         not cached
	 */
	public boolean isRestrictedInLocalCache(int keyVersion, String keyName) {
		if (keyName == null) {
			return false;
		}
		String baseName = keyName.split("#")[0];
		for (String name : cache.keySet()) {
			if (!name.split("#")[0].equals(baseName)) {
				continue;
			}
			NAECachedKey cachedKey = cache.get(name, NAECachedKey.class);
			if (cachedKey == null || cachedKey.getKey() == null) {
				continue;
			}
			NAEKey key = cachedKey.getKey();
			key.clearKeyData();
			if (key.keyInfos == null) {
				continue;
			}
			for (KeyInfoData keyInfo : key.keyInfos) {
				if (keyInfo != null && keyInfo.getKeyVersion() == keyVersion) {
					return "Restricted".equalsIgnoreCase(keyInfo.getKeyVersionState());
				}
			}
		}
		return false;
	}
}
