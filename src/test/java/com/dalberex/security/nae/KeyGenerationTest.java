package com.dalberex.security.nae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.KeyGenerator;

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
		String[][] table = { { "AES", "192" }, { "DES", "64" }, { "DESede", "168" }, { "ARIA", "256" }, { "RC4", "128" },
				{ "SEED", "128" }, { "HmacSHA256", "256" } };
		for (String[] row : table) {
			String name = row[0] + "-gen";
			KeyGenerator generator = KeyGenerator.getInstance(row[0], provider);
			generator.init(new NAEParameterSpec(name, true, true, Integer.parseInt(row[1]), session));
			generator.generateKey();
			NAESecretKey key = NAEKey.getSecretKey(name, session);
			assertTrue(row[0], key.getAlgorithm().startsWith(row[0]));
			assertEquals(row[0], Integer.parseInt(row[1]), key.getKeySize());
		}
	}

	@Test
	public void sizesTheAlgorithmLacksAreRefused() throws Exception {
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
		assertTrue(pair.getPrivate() instanceof NAEPrivateKey);
		assertEquals("RSA", pair.getPublic().getAlgorithm());
		assertEquals(2048, ((NAEKey) pair.getPublic()).getKeySize());

		KeyPairGenerator ec = KeyPairGenerator.getInstance("EC", provider);
		ec.initialize(new ECCParameterSpec("ec-pair", true, true, session, ECCParameterSpec.CurveId.secp256k1));
		NAEKey ecPublic = (NAEKey) ec.generateKeyPair().getPublic();
		assertEquals("EC", ecPublic.getAlgorithm());
		assertEquals(256, ecPublic.getKeySize());
	}
}
