/*
 * Checks that ConcurrentEncryptingHashMap gives an entry back intact through get with the value
 * class, while the Java serialization of the map holds neither the key name nor the key bytes as
 * readable text. The class setup selects the SunJCE provider and turns key caching on in the
 * static Config before any map is built.
 */
package com.dalberex.internal.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dalberex.internal.config.Config;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

public class ConcurrentEncryptingHashMapTest {

	/**
	 * Runs once before the test. These are static fields, so they stay set for any later test
	 * class in the same JVM.
	 */
	@BeforeClass
	public static void enableCaching() {
		Config.s_JCEProvider = "SunJCE";
		Config.s_keyCacheEnabled = Config.KEY_CACHE_ENABLED;
	}

	@Test
	public void givesBackWhatWasPutButHoldsItEncrypted() throws Exception {
		byte[] keyBytes = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
		NAECachedKey cachedKey = new NAECachedKey();
		cachedKey.setTimeStamp(12345L);
		cachedKey.setImmutableKey(new ImmutableNAEKey.Builder("clear-marker-key", 128, keyBytes)
				.keyInfoData(new ArrayList<>()).build());

		ConcurrentEncryptingHashMap<String, NAECachedKey> map = new ConcurrentEncryptingHashMap<String, NAECachedKey>();
		map.put("k1#1", cachedKey);

		NAECachedKey back = map.get("k1#1", NAECachedKey.class);
		assertEquals(12345L, back.getTimeStamp());
		assertEquals("clear-marker-key", back.getImmutableKey().getKeyName());
		assertArrayEquals(keyBytes, back.getImmutableKey().getKeyData());

		ByteArrayOutputStream held = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(held)) {
			out.writeObject(map);
		}
		// ISO-8859-1 maps each byte to one char, so a marker stored unencrypted anywhere in the
		// serialized bytes would show up as a substring.
		String heldText = new String(held.toByteArray(), StandardCharsets.ISO_8859_1);
		assertFalse(heldText.contains("clear-marker-key"));
		assertFalse(heldText.contains("0123456789abcdef"));
	}
}
