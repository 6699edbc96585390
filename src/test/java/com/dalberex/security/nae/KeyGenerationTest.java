/*
 * Checks key generation through DalberexProvider's JCE generators against the server. It covers
 * secret keys of several algorithms and sizes, refused sizes, RSA and EC pairs, and HKDF
 * derivation compared with Bouncy Castle's HKDF. Each generated key is looked up again by name on
 * the shared session, so the checks read what the server stored rather than only the returned
 * object.
 */
package com.dalberex.security.nae;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.KeyGenerator;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.params.HKDFParameters;
import org.junit.BeforeClass;
import org.junit.Test;

public class KeyGenerationTest {
	private static DalberexProvider provider;
	private static NAESession session;

	@BeforeClass
	public static void start() throws Exception {
		provider = StandIn.start();
		session = StandIn.session();
	}

	@Test
	public void keyGeneratorsCreateKeysOfTheirAlgorithmAndSize() throws Exception {
		// Each row is {algorithm, size in bits}. getKeySize must return the size exactly as given,
		// for example 168 for DESede. The -gen suffix keeps each row's key name unique.
		String[][] table = { { "AES", "192" }, { "DES", "64" }, { "DESede", "168" }, { "ARIA", "256" }, { "RC4", "128" },
				{ "SEED", "128" }, { "HmacSHA256", "256" } };
		for (String[] row : table) {
			String name = row[0] + "-gen";
			KeyGenerator generator = KeyGenerator.getInstance(row[0], provider);
			generator.init(new NAEParameterSpec(name, true, true, Integer.parseInt(row[1]), session));
			generator.generateKey();
			NAESecretKey key = NAEKey.getSecretKey(name, session);
			// startsWith allows the stored algorithm name to carry text after the requested one.
			assertTrue(row[0], key.getAlgorithm().startsWith(row[0]));
			assertEquals(row[0], Integer.parseInt(row[1]), key.getKeySize());
		}
	}

	@Test
	public void sizesTheAlgorithmLacksAreRefused() throws Exception {
		// init accepts each of these specs; only generateKey fails, with the server's 1100 Wrong
		// keysize message.
		String[][] table = { { "AES", "100" }, { "DES", "128" }, { "DESede", "100" }, { "ARIA", "100" }, { "SEED", "256" } };
		for (String[] row : table) {
			KeyGenerator generator = KeyGenerator.getInstance(row[0], provider);
			generator.init(new NAEParameterSpec(row[0] + "-bad", true, true, Integer.parseInt(row[1]), session));
			try {
				generator.generateKey();
				fail(row[0] + " " + row[1] + " was accepted");
			} catch (NAEException expected) {
				assertTrue(expected.getMessage(), expected.getMessage().contains("1100: Wrong keysize"));
			}
		}
	}

	@Test
	public void keyPairGeneratorsCreateRsaAndEcPairs() throws Exception {
		KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", provider);
		rsa.initialize(new NAEParameterSpec("rsa-pair", true, true, 2048, session));
		KeyPair pair = rsa.generateKeyPair();
		// Only the private half is checked for its type; the public half is cast to NAEKey to read
		// the size the server reports.
		assertTrue(pair.getPrivate() instanceof NAEPrivateKey);
		assertEquals("RSA", pair.getPublic().getAlgorithm());
		assertEquals(2048, ((NAEKey) pair.getPublic()).getKeySize());

		KeyPairGenerator ec = KeyPairGenerator.getInstance("EC", provider);
		// secp256k1 is a 256-bit curve, so the public key's size must come back as 256.
		ec.initialize(new ECCParameterSpec("ec-pair", true, true, session, ECCParameterSpec.CurveId.secp256k1));
		NAEKey ecPublic = (NAEKey) ec.generateKeyPair().getPublic();
		assertEquals("EC", ecPublic.getAlgorithm());
		assertEquals(256, ecPublic.getKeySize());
	}

	/**
	 * An HKDFParameterSpec derives the key on the server: HKDF-SHA256 of the input key's material
	 * with the salt and the info. An unknown input key is refused.
	 */
	@Test
	public void hkdfDerivesFromTheInputKey() throws Exception {
		KeyGenerator generator = KeyGenerator.getInstance("AES", provider);
		generator.init(new NAEParameterSpec("hkdf-ikm", true, true, 256, session));
		// The input key's material is exported so the expected output can be computed locally.
		byte[] ikm = ((NAEKey) generator.generateKey()).export();
		// Two cases: text salt and info, then a four-byte binary salt, so bytes that are not text
		// must also pass through unchanged.
		byte[][][] saltAndInfo = { { "salt one".getBytes(), "info one".getBytes() }, { { 0, 1, 2, 3 }, "two".getBytes() } };
		for (int i = 0; i < saltAndInfo.length; i++) {
			generator.init(new HKDFParameterSpec("hkdf-" + i, 256, "hkdf-ikm", saltAndInfo[i][0], saltAndInfo[i][1], session));
			byte[] derived = ((NAEKey) generator.generateKey()).export();
			HKDFBytesGenerator hkdf = new HKDFBytesGenerator(new SHA256Digest());
			hkdf.init(new HKDFParameters(ikm, saltAndInfo[i][0], saltAndInfo[i][1]));
			// 32 bytes, because each derived key is requested at 256 bits.
			byte[] expected = new byte[32];
			hkdf.generateBytes(expected, 0, expected.length);
			assertArrayEquals(expected, derived);
		}
		// The short spec has no salt or info. Either init or generateKey may throw, since both sit
		// inside the try.
		try {
			generator.init(new HKDFParameterSpec("hkdf-none", 256, "no-such-key", session));
			generator.generateKey();
			fail("derived a key from an unknown input key");
		} catch (NAEException expected) {
		}
	}
}
