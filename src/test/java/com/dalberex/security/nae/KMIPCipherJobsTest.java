/*
 * Checks KMIPCipher against the JDK. An AES key made through KeyGenerator with a KMIP
 * NAEParameterSpec is exported and used locally to compare CBC, ECB and GCM results. A CBC
 * encryption without an IV returns the server's IV with the data, and a registered RSA private key
 * works with the JDK's pair in both directions. The provider and session start once for all tests.
 */
package com.dalberex.security.nae;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dalberex.internal.kmip.api.crypto.KMIPCipher;
import com.dalberex.internal.kmip.api.crypto.KMIPCryptoResult;
import com.dalberex.internal.kmip.api.crypto.KMIPGCMSpec;
import com.dalberex.internal.kmip.api.crypto.KMIPIvSpec;
import com.dalberex.security.nae.KMIPKeyFormatTypes.KeyFormatType;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A key made by KeyGenerator with a KMIP NAEParameterSpec (Create), and KMIPCipher's Encrypt and
 * Decrypt, give what the JDK computes with the same key.
 */
public class KMIPCipherJobsTest {
	static DalberexProvider provider;
	static KMIPSession session;
	/**
	 * The data is 27 bytes and so not block aligned: PKCS5Padding pads it to 32, and GCM is
	 * checked on a partial block.
	 */
	static final byte[] DATA = "sixteen byte blk and a tail".getBytes();
	/**
	 * These sixteen ASCII bytes serve as the CBC IV and as one plaintext block for ECB NoPadding,
	 * and their first 12 serve as the GCM nonce.
	 */
	static final byte[] IV = "0123456789abcdef".getBytes();

	@BeforeClass
	public static void start() throws Exception {
		provider = StandIn.start("KMIP_Port=${kmipPort}");
		session = KMIPSession.getSession(StandIn.USER, StandIn.PASSWORD);
	}

	/**
	 * A null spec picks the init without parameters; any other object is cast to
	 * KMIPParameterSpec, so it must be one.
	 */
	private static byte[] kmip(String transform, int mode, String key, Object spec, byte[] data) {
		KMIPCipher c = KMIPCipher.getInstance(transform);
		if (spec == null)
			c.init(mode, key, session);
		else
			c.init(mode, key, (com.dalberex.internal.kmip.api.crypto.KMIPParameterSpec) spec, session);
		return c.doFinal(data).getData();
	}

	@Test
	public void createdAesKeyEncryptsAsTheJdk() throws Exception {
		SecretKeySpec jdkKey = new SecretKeySpec(generate("gen1", 128).export(), "AES");

		Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding");
		jdk.init(Cipher.ENCRYPT_MODE, jdkKey, new IvParameterSpec(IV));
		byte[] ct = kmip("AES/CBC/PKCS5Padding", KMIPCipher.ENCRYPT_MODE, "gen1", new KMIPIvSpec(IV), DATA);
		assertArrayEquals(jdk.doFinal(DATA), ct);
		assertArrayEquals(DATA, kmip("AES/CBC/PKCS5Padding", KMIPCipher.DECRYPT_MODE, "gen1", new KMIPIvSpec(IV), ct));

		jdk = Cipher.getInstance("AES/ECB/NoPadding");
		jdk.init(Cipher.ENCRYPT_MODE, jdkKey);
		assertArrayEquals(jdk.doFinal(IV), kmip("AES/ECB/NoPadding", KMIPCipher.ENCRYPT_MODE, "gen1", null, IV));

		jdk = Cipher.getInstance("AES/GCM/NoPadding");
		// The KMIP spec is given 16 where the JDK is given a 128-bit tag, and both use the first
		// 12 bytes of IV as the nonce.
		jdk.init(Cipher.ENCRYPT_MODE, jdkKey, new GCMParameterSpec(128, IV, 0, 12));
		ct = kmip("AES/GCM/NoPadding", KMIPCipher.ENCRYPT_MODE, "gen1", new KMIPGCMSpec(16, java.util.Arrays.copyOf(IV, 12)), DATA);
		assertArrayEquals(jdk.doFinal(DATA), ct);
		assertArrayEquals(DATA, kmip("AES/GCM/NoPadding", KMIPCipher.DECRYPT_MODE, "gen1",
				new KMIPGCMSpec(16, java.util.Arrays.copyOf(IV, 12)), ct));
	}

	@Test
	public void serverIvComesBackWithTheCipherText() throws Exception {
		KMIPCipher c = KMIPCipher.getInstance("AES/CBC/PKCS5Padding");
		// A 256-bit Create exports 32 bytes of key.
		assertEquals(32, generate("gen2", 256).export().length);
		// No IV spec is given, so the server supplies the IV; it comes back hex-encoded in the
		// result and is decoded for the decryption.
		c.init(KMIPCipher.ENCRYPT_MODE, "gen2", session);
		KMIPCryptoResult r = c.doFinal(DATA);
		byte[] iv = DalberexProvider.hex2ByteArray(r.getIv());
		assertArrayEquals(DATA, kmip("AES/CBC/PKCS5Padding", KMIPCipher.DECRYPT_MODE, "gen2", new KMIPIvSpec(iv), r.getData()));
	}

	@Test
	public void registeredRsaPairEncryptsAndDecrypts() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		KeyPair kp = g.generateKeyPair();
		// The PKCS#8 encoding of the private key is registered, while the JDK keeps both halves of
		// the pair for the checks below.
		NAEKey.getPrivateKey("rsa1", session).registerKey(kp.getPrivate().getEncoded(), "RSA", KeyFormatType.PKCS8,
				new NAEParameterSpec("rsa1", 1024, null, session));
		Cipher jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		jdk.init(Cipher.ENCRYPT_MODE, kp.getPublic());
		assertArrayEquals(DATA, kmip("RSA", KMIPCipher.DECRYPT_MODE, "rsa1", null, jdk.doFinal(DATA)));
		jdk.init(Cipher.DECRYPT_MODE, kp.getPrivate());
		// KMIP encryption under rsa1 must give ciphertext that the JDK's private key decrypts.
		assertArrayEquals(DATA, jdk.doFinal(kmip("RSA", KMIPCipher.ENCRYPT_MODE, "rsa1", null, DATA)));
	}

	private static NAEKey generate(String name, int bits) throws Exception {
		KeyGenerator g = KeyGenerator.getInstance("AES", provider);
		g.init(new NAEParameterSpec(name, bits, null, session));
		return (NAEKey) g.generateKey();
	}
}
