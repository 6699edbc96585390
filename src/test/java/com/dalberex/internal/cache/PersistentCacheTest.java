/*
 * Writes a ConcurrentPersistantEncryptingHashMap of cached keys to disk with PersistentCache under
 * a user name and passphrase, then reads it back to check entries, metadata and the two filter
 * arguments of writeToDisk. The class rule creates a temporary folder, and the setup points
 * Config.s_persistCacheDirectory at it, so every file lands there. The tests call setProvider on a
 * map before put or get, including on a map returned by readFromDisk.
 */
package com.dalberex.internal.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dalberex.internal.cache.ConcurrentPersistantEncryptingHashMap.Constant;
import com.dalberex.internal.config.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PersistentCacheTest {

	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();

	@BeforeClass
	public static void configure() {
		Config.s_JCEProvider = "SunJCE";
		Config.s_keyCacheEnabled = Config.KEY_CACHE_ENABLED;
		// The path ends with a separator. getRoot works here because JUnit applies the class rule
		// before @BeforeClass methods run.
		Config.s_persistCacheDirectory = dir.getRoot().getPath() + File.separator;
	}

	@Test
	public void reloadsWithTheRightPassphraseOnly() throws Exception {
		byte[] keyBytes = "fedcba9876543210".getBytes(StandardCharsets.US_ASCII);
		KeyEncryptor keyEncryptor = KeyEncryptor.getInstance();
		NAECachedKey cachedKey = new NAECachedKey();
		cachedKey.setTimeStamp(System.currentTimeMillis());
		// callers hand over key bytes encrypted by the KeyEncryptor, as LocalKeyCacheManager does
		cachedKey.setImmutableKey(new ImmutableNAEKey.Builder("k1#0", 128,
				keyEncryptor.process(Cipher.ENCRYPT_MODE, keyBytes)).keyInfoData(new ArrayList<>()).build());
		ConcurrentPersistantEncryptingHashMap<String, NAECachedKey> cache = new ConcurrentPersistantEncryptingHashMap<String, NAECachedKey>();
		cache.setProvider(Config.s_JCEProvider);
		cache.put("k1#0", cachedKey);

		// The last two arguments are null here. The other test shows the fourth naming a key to
		// drop and the fifth listing retired keys.
		new PersistentCache().writeToDisk(cache, "someUser", "right passphrase".toCharArray(), null, null);

		ConcurrentPersistantEncryptingHashMap<String, NAECachedKey> reloaded = new PersistentCache()
				.readFromDisk("someUser", "right passphrase".toCharArray());
		reloaded.setProvider(Config.s_JCEProvider);
		NAECachedKey back = reloaded.get("k1#0");
		assertEquals(cachedKey.getTimeStamp(), back.getTimeStamp());
		assertArrayEquals(keyBytes, keyEncryptor.process(Cipher.DECRYPT_MODE, back.getImmutableKey().getKeyData()));
		// Metadata is keyed by the name before the '#', here "k1". After only "k1#0" was stored,
		// its Constant.maKey entry reads 0.
		assertEquals(0, reloaded.getMetaData().get("k1").get(Constant.maKey));

		try {
			// A wrong passphrase must make readFromDisk throw. Any exception type counts.
			new PersistentCache().readFromDisk("someUser", "wrong passphrase".toCharArray());
			fail("the cache file was read with a wrong passphrase");
		} catch (Exception expected) {
		}
	}

	@Test
	public void removesOnlyTheNamedKeyAndRetiredKeys() throws Exception {
		char[] pass = "passphrase".toCharArray();
		ConcurrentPersistantEncryptingHashMap<String, NAECachedKey> cache = cacheOf("k#1", "kk#1", "k$$public#1");
		new PersistentCache().writeToDisk(cache, "remover", pass, null, null);
		// Writing again with "k" as the fourth argument removes "k#1" and "k$$public#1". The
		// assertion shows that "kk#1", which merely starts with "k", is kept.
		new PersistentCache().writeToDisk(cache, "remover", pass, "k", null);
		assertEquals(Set.of("kk#1"), new PersistentCache().readFromDisk("remover", pass).keySet());

		// The fifth argument lists "r#1" as retired, so only "r#2" is read back for this user.
		new PersistentCache().writeToDisk(cacheOf("r#1", "r#2"), "retirer", pass, null, List.of("r#1"));
		assertEquals(Set.of("r#2"), new PersistentCache().readFromDisk("retirer", pass).keySet());
	}

	/**
	 * Builds a map with one entry per name, each stored under its own name. Each entry's key data
	 * is encrypted by KeyEncryptor, as callers hand keys over.
	 */
	private static ConcurrentPersistantEncryptingHashMap<String, NAECachedKey> cacheOf(String... names) {
		ConcurrentPersistantEncryptingHashMap<String, NAECachedKey> cache = new ConcurrentPersistantEncryptingHashMap<String, NAECachedKey>();
		cache.setProvider(Config.s_JCEProvider);
		for (String name : names) {
			NAECachedKey cachedKey = new NAECachedKey();
			cachedKey.setTimeStamp(System.currentTimeMillis());
			cachedKey.setImmutableKey(new ImmutableNAEKey.Builder(name, 128,
					KeyEncryptor.getInstance().process(Cipher.ENCRYPT_MODE, new byte[16])).keyInfoData(new ArrayList<>()).build());
			cache.put(name, cachedKey);
		}
		return cache;
	}
}
