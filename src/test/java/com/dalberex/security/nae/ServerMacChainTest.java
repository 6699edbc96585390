/*
 * Checks the provider's HMACs, MAC verification, the library's own MAC names and a chained cipher.
 * Each expected value is computed by SunJCE from the server key's exported material. The verifier
 * Macs take the MAC to check as a MACValue and return one byte: 1 for a match, 0 otherwise.
 */
package com.dalberex.security.nae;

import static org.junit.Assert.*;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

/** HMAC, MAC verify and chained operations through the library against the stand-in server. */
public class ServerMacChainTest {
	private static DalberexProvider provider;
	private static NAESession session;
	private static final byte[] DATA = "the quick brown fox".getBytes();

	@BeforeClass
	public static void start() throws Exception {
		provider = StandIn.start();
		session = StandIn.session();
	}

	private static NAESecretKey key(String alg, String name) throws Exception {
		KeyGenerator g = KeyGenerator.getInstance(alg, provider);
		g.init(new NAEParameterSpec(name, true, true, -1, session));
		return (NAESecretKey) g.generateKey();
	}

	/**
	 * Computes the expected MAC locally from the exported key bytes under the same algorithm name.
	 */
	private static byte[] jdk(String alg, NAEKey key, byte[] data) throws Exception {
		Mac m = Mac.getInstance(alg, "SunJCE");
		m.init(new SecretKeySpec(key.export(), alg));
		return m.doFinal(data);
	}

	@Test
	public void hmacsMatchJdkAndVerify() throws Exception {
		for (String alg : new String[] { "HmacSHA1", "HmacSHA256", "HmacSHA384", "HmacSHA512" }) {
			NAESecretKey key = key(alg, "m-" + alg);
			Mac m = Mac.getInstance(alg, provider);
			m.init(key);
			byte[] mac = m.doFinal(DATA);
			assertArrayEquals(alg, jdk(alg, key, DATA), mac);
			Mac v = Mac.getInstance(alg + "Verify", provider);
			v.init(key, new MACValue(mac));
			assertArrayEquals(alg, new byte[] { 1 }, v.doFinal(DATA));
			// Flips one bit of the first MAC byte, so the verifier must now answer 0.
			mac[0] ^= 1;
			v.init(key, new MACValue(mac));
			assertArrayEquals(alg, new byte[] { 0 }, v.doFinal(DATA));
		}
	}

	@Test
	public void dalberexHMacAndKHash() throws Exception {
		NAESecretKey key = key("HmacSHA256", "m-dx");
		// DalberexHMac comes through NAEMac's factory; with an HmacSHA256 key its output must
		// equal SunJCE's HmacSHA256.
		Mac m = NAEMac.getNAEMacInstance("DalberexHMac", provider.getName());
		m.init(key);
		byte[] mac = m.doFinal(DATA);
		assertArrayEquals(jdk("HmacSHA256", key, DATA), mac);
		Mac v = Mac.getInstance("DalberexHMacVerify", provider);
		v.init(key, new MACValue(mac));
		assertArrayEquals(new byte[] { 1 }, v.doFinal(DATA));
		Mac k = Mac.getInstance("DalberexKHash", provider);
		k.init(key);
		// DalberexKHash must return the hex text of HmacSHA1 under the same key, although the key
		// was made for HmacSHA256.
		assertEquals(DalberexProvider.byteArray2Hex(jdk("HmacSHA1", key, DATA)), new String(k.doFinal(DATA)));
	}

	@Test
	public void chainEncryptThenMac() throws Exception {
		NAESecretKey aes = key("AES", "c-aes"), hmac = key("HmacSHA256", "c-mac");
		byte[] iv = new byte[16];
		// The chain encrypts, passes the ciphertext on with addSend, then MACs it. seal is called
		// before the chain becomes ChainedCipher's init parameter.
		ChainedOperations ops = new ChainedOperations(session);
		ops.addEncrypt(aes, "AES/CBC/PKCS5Padding", iv);
		ops.addSend();
		ops.addMAC(hmac, "HmacSHA256");
		ops.seal();
		Cipher c = Cipher.getInstance("ChainedCipher", provider);
		c.init(Cipher.ENCRYPT_MODE, ops);
		byte[] out = c.doFinal(DATA);
		Cipher j = Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE");
		j.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aes.export(), "AES"), new IvParameterSpec(iv));
		byte[] ct = j.doFinal(DATA);
		// The expected output is the AES-CBC ciphertext followed by its 32-byte HMAC-SHA256. The
		// 19 bytes of DATA pad to 32, so the whole is 64 bytes.
		byte[] expected = new byte[ct.length + 32];
		System.arraycopy(ct, 0, expected, 0, ct.length);
		System.arraycopy(jdk("HmacSHA256", hmac, ct), 0, expected, ct.length, 32);
		assertArrayEquals(expected, out);
	}
}
