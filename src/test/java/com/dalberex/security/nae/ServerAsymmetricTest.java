/*
 * Checks the provider's RSA and EC operations against Bouncy Castle and SunJCE. A shared 2048-bit
 * RSA pair named rsa1 is made once in start. Each test either round-trips data through the
 * provider, or uses export to move key material to a JDK-side provider that checks the result.
 * start also sets the connection pool to two, and the AES wrap test makes three wraps on that
 * pool.
 */
package com.dalberex.security.nae;

import static org.junit.Assert.*;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

import org.junit.BeforeClass;
import org.junit.Test;

/** RSA ciphers, key wrap and signatures through the library against the stand-in server. */
public class ServerAsymmetricTest {
	private static DalberexProvider provider;
	private static NAESession session;
	private static KeyPair rsa;
	/**
	 * Bouncy Castle is handed to getInstance directly rather than registered, so it is used only
	 * where this field is passed.
	 */
	private static final java.security.Provider BC = new org.bouncycastle.jce.provider.BouncyCastleProvider();
	private static final byte[] DATA = "sign and seal me".getBytes();

	@BeforeClass
	public static void start() throws Exception {
		provider = StandIn.start("Size_of_Connection_Pool=2");
		session = StandIn.session();
		rsa = pair("RSA", "rsa1");
	}

	/**
	 * alg picks the spec: "RSA" gets a 2048-bit NAEParameterSpec, and any other value gets an
	 * ECCParameterSpec on prime256v1.
	 */
	private static KeyPair pair(String alg, String name) throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance(alg, provider);
		g.initialize(alg.equals("RSA") ? new NAEParameterSpec(name, true, true, 2048, session)
				: new ECCParameterSpec(name, true, true, session, ECCParameterSpec.CurveId.prime256v1));
		return g.generateKeyPair();
	}

	/** The pair's public key as the JDK reads the exported PEM. */
	private static PublicKey jce(KeyPair p, String alg) throws Exception {
		// Strips the BEGIN and END armor lines. The MIME decoder then skips the remaining line
		// breaks, leaving the X.509 SubjectPublicKeyInfo bytes for the KeyFactory.
		String pem = new String(((NAEKey) p.getPublic()).export()).replaceAll("-----[A-Z ]+-----", "");
		return java.security.KeyFactory.getInstance(alg, BC).generatePublic(
				new java.security.spec.X509EncodedKeySpec(java.util.Base64.getMimeDecoder().decode(pem.trim())));
	}

	@Test
	public void rsaCiphersRoundTrip() throws Exception {
		for (String name : new String[] { "RSA", "RSA/None/PKCS1Padding", "RSA/None/PKCS1OAEPPadding",
				"RSA/None/PKCS1OAEPPaddingSHA256", "RSA/None/PKCS1OAEPPaddingSHA384", "RSA/None/PKCS1OAEPPaddingSHA512" }) {
			Cipher c = Cipher.getInstance(name, provider);
			c.init(Cipher.ENCRYPT_MODE, rsa.getPublic());
			byte[] ct = c.doFinal(DATA);
			// A 2048-bit modulus makes every RSA ciphertext 256 bytes whatever the padding, so one
			// length check fits all six names.
			assertEquals(name, 256, ct.length);
			c.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
			assertArrayEquals(name, DATA, c.doFinal(ct));
		}
	}

	/** Every Signature the provider registers signs what Bouncy Castle verifies, verifies, and rejects a tampered message. */
	@Test
	public void signaturesVerifyWithJdk() throws Exception {
		PublicKey jdkRsa = jce(rsa, "RSA");
		KeyPair ec = pair("EC", "ec1");
		PublicKey jdkEc = jce(ec, "EC");
		int names = 0;
		// Walks every key of the provider's property table. Only keys of the form
		// "Signature.<name>" count: keys with a space are attributes of a name, and aliases begin
		// with "Alg.Alias.".
		for (Object k : provider.keySet()) {
			String name = k.toString().replace("Signature.", "");
			if (!k.toString().startsWith("Signature.") || name.contains(" "))
				continue;
			names++;
			boolean isEc = name.contains("ECDSA");
			// Maps the provider's name to one Bouncy Castle knows. Bare "RSA" or "ECDSA" becomes
			// SHA1withRSA or SHA1withECDSA. A PSS name is rebuilt from its last SHA digits, so one
			// holding "SHA384" becomes "SHA384withRSAandMGF1". Any other name is used unchanged.
			String bc = name.equals("RSA") || name.equals("ECDSA") ? "SHA1with" + name
					: name.contains("PSS") ? name.replaceAll(".*SHA(\\d+).*", "SHA$1withRSAandMGF1") : name;
			Signature s = Signature.getInstance(name, provider);
			s.initSign((PrivateKey) (isEc ? ec : rsa).getPrivate());
			s.update(DATA);
			byte[] sig = s.sign();
			Signature j = Signature.getInstance(bc, BC);
			j.initVerify(isEc ? jdkEc : jdkRsa);
			j.update(DATA);
			assertTrue(name, j.verify(sig));
			s.initVerify((isEc ? ec : rsa).getPublic());
			s.update(DATA);
			assertTrue(name, s.verify(sig));
			// Re-initializing starts a fresh verify, so only the tampered bytes are checked
			// against the signature.
			s.initVerify((isEc ? ec : rsa).getPublic());
			s.update("tampered".getBytes());
			assertFalse(name, s.verify(sig));
		}
		// Counts the names that passed, so a registration added or dropped changes the total and
		// fails the test.
		assertEquals(18, names);
	}

	@Test
	public void wrapUnwrapsWithJdk() throws Exception {
		KeyGenerator g = KeyGenerator.getInstance("AES", provider);
		g.init(new NAEParameterSpec("wrapme", true, true, 256, session));
		NAESecretKey aes = (NAESecretKey) g.generateKey();
		Cipher c = Cipher.getInstance("RSA", provider);
		c.init(Cipher.WRAP_MODE, rsa.getPublic(), new NAEParameterSpec("wrapme", true, true, session));
		byte[] wrapped = c.wrap(aes);
		// Fetches the private half of rsa1 as a PKCS#8 PEM so SunJCE can unwrap. A successful
		// unwrap with PKCS1Padding shows the provider's "RSA" wrap output is PKCS#1 v1.5 padded.
		String pem = NAEKey.getPrivateKey("rsa1", session).export(false, "PEM-PKCS#8")[0].getKeyData();
		Cipher j = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
		j.init(Cipher.UNWRAP_MODE, java.security.KeyFactory.getInstance("RSA").generatePrivate(new java.security.spec.PKCS8EncodedKeySpec(
				java.util.Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", "").trim()))));
		assertArrayEquals(aes.export(), j.unwrap(wrapped, "AES", Cipher.SECRET_KEY).getEncoded());
	}

	/** AES key wrap under a key on the server, inited without an NAEParameterSpec, unwrapped by the JDK; each wrap frees its connection. */
	@Test
	public void aesWrapUnwrapsWithJdk() throws Exception {
		KeyGenerator g = KeyGenerator.getInstance("AES", provider);
		g.init(new NAEParameterSpec("aeswrapped", true, true, 256, session));
		NAESecretKey aes = (NAESecretKey) g.generateKey();
		g.init(new NAEParameterSpec("aeskek", true, true, 128, session));
		NAESecretKey kek = (NAESecretKey) g.generateKey();
		Cipher c = Cipher.getInstance("AESWrap", provider);
		c.init(Cipher.WRAP_MODE, kek);
		byte[] wrapped = c.wrap(aes);
		// RFC 3394 key wrap has no random input, so every wrap of the same key under the same KEK
		// must equal the first. These three wraps all run against the pool of two set in start.
		for (int i = 0; i < 2; i++)
			assertArrayEquals("three wraps on a pool of 2", wrapped, c.wrap(aes));
		Cipher j = Cipher.getInstance("AESWrap", "SunJCE");
		j.init(Cipher.UNWRAP_MODE, new javax.crypto.spec.SecretKeySpec(kek.export(), "AES"));
		assertArrayEquals(aes.export(), j.unwrap(wrapped, "AES", Cipher.SECRET_KEY).getEncoded());
	}
}
