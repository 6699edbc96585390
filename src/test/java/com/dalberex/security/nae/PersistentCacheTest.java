/*
 * Checks the persistent key cache end to end. A key generated with the cache on is written to a
 * per-user file that holds neither its raw nor its hex material. A key that is not exportable is
 * refused for local encryption. After the server is closed and the in-memory entries expire, a
 * session with a different passphrase finds nothing, while one with the original passphrase reads
 * the key back from the file and decrypts the earlier ciphertext.
 */
package com.dalberex.security.nae;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

import org.junit.Test;

import com.dalberex.internal.cache.ImmutableNAEKey;
import com.dalberex.internal.cache.KeyEncryptor;
import com.dalberex.internal.ilc.DalberexUtils;

/**
 * Persistent_Cache_Enabled (Version 2.4): exported keys go to an encrypted file per user in
 * Persistent_Cache_Directory, under the passphrase of the session's NAEKeyCachePassphrase
 * callback, and serve local crypto after the in-memory cache expired while the server is down.
 */
public class PersistentCacheTest {

	@Test
	public void cacheFileServesKeysWhileServerIsDown() throws Exception {
		File dir = Files.createTempDirectory("pcache").toFile();
		// An in-memory expiry of 1 lets the sleep below push every lookup onto the file.
		DalberexProvider provider = StandIn.start("Symmetric_Key_Cache_Enabled=tcp_ok", "Symmetric_Key_Cache_Expiry=1",
				"Persistent_Cache_Enabled=yes", "Persistent_Cache_Directory=" + dir, "Unreachable_Server_Retry_Period=100");
		// The callback ignores its argument and always returns the same characters; reusing this
		// same instance for the later session is what lets it open the file.
		NAEKeyCachePassphrase passphrase = s -> "cache passphrase".toCharArray();
		NAESession session = NAESession.getSession(StandIn.USER, StandIn.PASSWORD.toCharArray(), passphrase);
		KeyGenerator kg = KeyGenerator.getInstance("AES", provider);
		kg.init(new NAEParameterSpec("persisted", true, true, 256, session));
		NAEKey key = (NAEKey) kg.generateKey();
		byte[] data = "kept on disk".getBytes(StandardCharsets.US_ASCII);
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding", provider);
		c.init(Cipher.ENCRYPT_MODE, key);
		byte[] ct = c.doFinal(data);
		// The exported bytes are the reference for both checks: they must not appear in the file,
		// and they must match what is read back from it.
		byte[] material = key.export();

		File file = new File(dir, "keycache_" + StandIn.USER);
		String stored = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
		// ISO-8859-1 maps every byte to exactly one char, so any run of raw key bytes survives as
		// a substring; hex is compared after upper-casing both sides so either case is caught.
		assertFalse("key material stored in the clear", stored.contains(new String(material, StandardCharsets.ISO_8859_1))
				|| stored.toUpperCase().contains(DalberexProvider.byteArray2Hex(material).toUpperCase()));

		// Key_non_exportable_policy is "no" here: a key that may not be exported is refused instead
		// of being used on the server.
		kg.init(new NAEParameterSpec("not-exportable", false, true, 256, session));
		// The false second argument to NAEParameterSpec is what makes this key non-exportable.
		try {
			c.init(Cipher.ENCRYPT_MODE, kg.generateKey());
			fail("non-exportable key used");
		} catch (GeneralSecurityException | NAEException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Cannot get key for local encryption"));
		}

		StandIn.server.close();
		// 1.5 s exceeds the 1 s expiry, and with the server closed the key can only come from the
		// file.
		Thread.sleep(1500); // the in-memory entries expire after 1 s

		NAESession wrong = NAESession.getSession(StandIn.USER, StandIn.PASSWORD.toCharArray(),
				s -> "another passphrase".toCharArray());
		// A wrong passphrase gives null rather than an exception.
		assertNull(wrong.getKeyUnchecked("persisted"));

		NAESession later = NAESession.getSession(StandIn.USER, StandIn.PASSWORD.toCharArray(), passphrase);
		ImmutableNAEKey cached = later.getKeyUnchecked("persisted");
		assertArrayEquals(material, DalberexUtils.getCacheKey(cached, KeyEncryptor.getInstance()).getEncoded());
		c = Cipher.getInstance("AES/CBC/PKCS5Padding", provider);
		// The key is looked up by name while the server is down, so this decryption is served from
		// the cache file.
		c.init(Cipher.DECRYPT_MODE, NAEKey.getSecretKey("persisted", later));
		assertArrayEquals(data, c.doFinal(ct));
	}
}
