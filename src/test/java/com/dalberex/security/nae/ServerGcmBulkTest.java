package com.dalberex.security.nae;

import static org.junit.Assert.*;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

/** AES-GCM and bulk operations through the library against the stand-in server. */
public class ServerGcmBulkTest {
	private static DalberexProvider provider;
	private static NAESession session;
	private static SecretKey key;
	private static byte[] material;

	@BeforeClass
	public static void start() throws Exception {
		provider = StandIn.start();
		session = StandIn.session();
		KeyGenerator g = KeyGenerator.getInstance("AES", provider);
		g.init(new NAEParameterSpec("gcm1", true, true, 256, session));
		key = g.generateKey();
		material = ((NAEKey) key).export();
	}

	@Test
	public void gcmMatchesJdk() throws Exception {
		byte[] iv = new byte[12], aad = "header".getBytes(), plain = new byte[5000];
		new SecureRandom().nextBytes(plain);
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding", provider);
		c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(96, iv, aad));
		byte[] ct = c.doFinal(plain);
		Cipher j = Cipher.getInstance("AES/GCM/NoPadding");
		j.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(material, "AES"), new javax.crypto.spec.GCMParameterSpec(96, iv));
		j.updateAAD(aad);
		assertArrayEquals(j.doFinal(plain), ct);
		c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(96, iv, aad));
		assertArrayEquals(plain, c.doFinal(ct));
		ct[ct.length - 1] ^= 1;
		c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(96, iv, aad));
		try {
			c.doFinal(ct);
			fail("a changed tag must fail");
		} catch (Exception expected) {
		}
		ct[ct.length - 1] ^= 1;
		c = Cipher.getInstance("AES/GCM/NoPadding", provider);
		c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(96, iv, "other".getBytes()));
		try {
			c.doFinal(ct);
			fail("a changed AAD must fail");
		} catch (Exception expected) {
		}
	}
}
