package com.dalberex.security.nae;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import com.dalberex.internal.config.Config;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Symmetric and asymmetric key caches on: a key is exported once and the crypto runs locally
 * (Local_Crypto_Provider, SunJCE by default), giving what the JDK gives with the exported key.
 */
public class LocalCryptoTest {

	private static DalberexProvider provider;
	private static NAESession session;

	@BeforeClass
	public static void start() throws Exception {
		provider = StandIn.start("Symmetric_Key_Cache_Enabled=tcp_ok", "Asymmetric_Key_Cache_Enabled=tcp_ok",
				"Key_non_exportable_policy=yes");
		session = StandIn.session();
	}

	private static NAEKey secretKey(String alg, String name, boolean exportable) throws Exception {
		KeyGenerator kg = KeyGenerator.getInstance(alg, provider);
		kg.init(new NAEParameterSpec(name, exportable, true, 256, session));
		return (NAEKey) kg.generateKey();
	}

	private static KeyPair ecPair(String name) throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC", provider);
		g.initialize(new ECCParameterSpec(name, true, true, session, ECCParameterSpec.CurveId.prime256v1));
		return g.generateKeyPair();
	}

	/** Server-side use counts of the key: {export, encrypt, decrypt}. */
	private static int[] usage(NAEKey key) {
		key.refreshKeyUsageInfo();
		return new int[] { key.getNumExport(), key.getNumEncrypt(), key.getNumDecrypt() };
	}

	/**
	 * AES, HMAC and FPE with cached keys equal the JDK (and the client's FPE rules) over the
	 * exported material; repeated use neither exports again nor asks the server to encrypt.
	 */
	@Test
	public void symmetricRunsLocallyWithTheExportedKey() throws Exception {
		NAEKey aesKey = secretKey("AES", "local-aes", true);
		byte[] material = aesKey.export();
		byte[] iv = DalberexProvider.hex2ByteArray(aesKey.getDefaultIV());
		byte[] data = "local crypto with a cached key".getBytes(StandardCharsets.US_ASCII);
		Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding");
		jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(material, "AES"), new IvParameterSpec(iv));
		Cipher fpeAes = Cipher.getInstance("AES/CBC/NoPadding");
		fpeAes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(material, "AES"), new IvParameterSpec(iv));
		String card = "4111-1111-1111-1111";
		String fpe = new String(new FormatPreservingEncryption("CARD10", fpeAes, null, null)
				.performFpe(Cipher.ENCRYPT_MODE, card.getBytes(StandardCharsets.US_ASCII), null), StandardCharsets.US_ASCII);

		int[] before = null;
		for (int round = 0; round < 3; round++) {
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding", provider);
			c.init(Cipher.ENCRYPT_MODE, aesKey);
			byte[] ct = c.doFinal(data);
			assertArrayEquals(jdk.doFinal(data), ct);
			c.init(Cipher.DECRYPT_MODE, aesKey);
			assertArrayEquals(data, c.doFinal(ct));

			c = Cipher.getInstance("FPE/AES/CARD10", provider);
			c.init(Cipher.ENCRYPT_MODE, aesKey);
			assertEquals(fpe, new String(c.doFinal(card.getBytes(StandardCharsets.US_ASCII)), StandardCharsets.US_ASCII));
			if (before == null)
				before = usage(aesKey);
		}
		assertArrayEquals(before, usage(aesKey));
		assertEquals(0, before[1]);

		NAEKey hmacKey = secretKey("HmacSHA256", "local-hmac", true);
		Mac mac = Mac.getInstance("HmacSHA256", provider);
		mac.init(hmacKey);
		Mac jdkMac = Mac.getInstance("HmacSHA256");
		jdkMac.init(new SecretKeySpec(hmacKey.export(), "HmacSHA256"));
		assertArrayEquals(jdkMac.doFinal(data), mac.doFinal(data));
	}

	/**
	 * FPE/AES/UNICODE runs only locally, over the alphabet NAESession.readSupportedCharacters read
	 * (spaces and line ends in the file are skipped): characters stay in it and decrypt back.
	 */
	@Test
	public void unicodeUsesTheSessionAlphabet() throws Exception {
		File alphabet = File.createTempFile("alphabet", ".txt");
		alphabet.deleteOnExit();
		Files.write(alphabet.toPath(), "αβγδεζηθ ικλμ\nνξοπρστυ".getBytes(StandardCharsets.UTF_8));
		session.readSupportedCharacters(alphabet.getPath());
		assertEquals(20, session.getSupportedCharacters().size());
		NAEKey key = secretKey("AES", "local-unicode", true);
		String text = "γδεζηθικλμ";
		Cipher c = Cipher.getInstance("FPE/AES/UNICODE", provider);
		c.init(Cipher.ENCRYPT_MODE, key);
		String ct = new String(c.doFinal(text.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
		assertEquals(text.length(), ct.length());
		assertNotEquals(text, ct);
		assertEquals("", ct.replaceAll("[α-υ]", ""));
		c.init(Cipher.DECRYPT_MODE, key);
		assertEquals(text, new String(c.doFinal(ct.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
	}

	/** RSA with the asymmetric cache: the cached private key decrypts what the JDK encrypted. */
	@Test
	public void rsaRunsLocally() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", provider);
		g.initialize(new NAEParameterSpec("local-rsa", true, true, 2048, session));
		KeyPair pair = g.generateKeyPair();
		byte[] data = "rsa".getBytes(StandardCharsets.US_ASCII);
		Cipher jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		jdk.init(Cipher.ENCRYPT_MODE, ((NAEPublicKey) pair.getPublic()).exportJCEKey());
		Cipher c = Cipher.getInstance("RSA/None/PKCS1Padding", provider);
		c.init(Cipher.DECRYPT_MODE, pair.getPrivate());
		assertArrayEquals(data, c.doFinal(jdk.doFinal(data)));
		c.init(Cipher.ENCRYPT_MODE, pair.getPublic());
		byte[] ct = c.doFinal(data);
		c.init(Cipher.DECRYPT_MODE, pair.getPrivate());
		assertArrayEquals(data, c.doFinal(ct));
		assertEquals(0, usage((NAEKey) pair.getPrivate())[2]);
	}

	/**
	 * An OAEP-SHA256 cipher keeps its own OAEP parameters for the local decrypt after another RSA
	 * variant was created, and RC4's local decrypt takes none after an OAEP cipher was created.
	 */
	@Test
	public void localDecryptKeepsItsOwnOaepParameters() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", provider);
		g.initialize(new NAEParameterSpec("local-rsa-oaep", true, true, 2048, session));
		KeyPair pair = g.generateKeyPair();
		byte[] data = "oaep".getBytes(StandardCharsets.US_ASCII);
		Cipher jdk = Cipher.getInstance("RSA/ECB/OAEPPadding");
		jdk.init(Cipher.ENCRYPT_MODE, ((NAEPublicKey) pair.getPublic()).exportJCEKey(), new OAEPParameterSpec("SHA-256", "MGF1",
				MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
		Cipher oaep = Cipher.getInstance("RSA/None/PKCS1OAEPPaddingSHA256", provider);
		Cipher.getInstance("RSA/None/PKCS1Padding", provider);
		oaep.init(Cipher.DECRYPT_MODE, pair.getPrivate());
		assertArrayEquals(data, oaep.doFinal(jdk.doFinal(data)));

		NAEKey rc4 = secretKey("RC4", "local-rc4-after-oaep", true);
		Cipher c = Cipher.getInstance("RC4", provider);
		c.init(Cipher.ENCRYPT_MODE, rc4);
		byte[] ct = c.doFinal(data);
		Cipher.getInstance("RSA/None/PKCS1OAEPPaddingSHA256", provider);
		c.init(Cipher.DECRYPT_MODE, rc4);
		assertArrayEquals(data, c.doFinal(ct));
	}

	/**
	 * Key_non_exportable_policy=yes: a key that may not be exported is used on the server
	 * instead, with no failed export first.
	 */
	@Test
	public void nonExportableKeyRunsOnTheServer() throws Exception {
		NAEKey key = secretKey("AES", "remote-only", false);
		byte[] data = "server side".getBytes(StandardCharsets.US_ASCII);
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding", provider);
		c.init(Cipher.ENCRYPT_MODE, key);
		byte[] ct = c.doFinal(data);
		c.init(Cipher.DECRYPT_MODE, key);
		assertArrayEquals(data, c.doFinal(ct));
		int[] counts = usage(key);
		assertEquals(0, counts[0]);
		assertEquals(1, counts[1]);
		assertEquals(1, counts[2]);
	}

	/**
	 * A key that may not be exported decrypts on the server through update in chunks and a final
	 * doFinal() as one stream.
	 */
	@Test
	public void nonExportableKeyDecryptsInChunks() throws Exception {
		NAEKey key = secretKey("AES", "remote-only-chunks", false);
		byte[] data = new byte[10000];
		new java.util.Random(7).nextBytes(data);
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding", provider);
		c.init(Cipher.ENCRYPT_MODE, key);
		byte[] ct = c.doFinal(data);
		c.init(Cipher.DECRYPT_MODE, key);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (int off = 0; off < ct.length; off += 4500) {
			byte[] part = c.update(ct, off, Math.min(4500, ct.length - off));
			if (part != null)
				out.write(part);
		}
		out.write(c.doFinal());
		assertArrayEquals(data, out.toByteArray());
	}

	/** The same for AES/GCM: a key that may not be exported encrypts on the server as the JDK does. */
	@Test
	public void nonExportableGcmKeyRunsOnTheServer() throws Exception {
		byte[] raw = "sixteen byte key".getBytes(StandardCharsets.US_ASCII), iv = new byte[12];
		byte[] aad = "aad".getBytes(StandardCharsets.US_ASCII), data = "server side gcm".getBytes(StandardCharsets.US_ASCII);
		NAEKey.importKey(raw, "AES", new NAEParameterSpec("remote-only-gcm", false, true, 128, session));
		NAEKey key = NAEKey.getSecretKey("remote-only-gcm", session);
		Cipher jdk = Cipher.getInstance("AES/GCM/NoPadding");
		jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(raw, "AES"), new javax.crypto.spec.GCMParameterSpec(128, iv));
		jdk.updateAAD(aad);
		byte[] expected = jdk.doFinal(data);
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding", provider);
		c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv, aad));
		assertArrayEquals(expected, c.doFinal(data));
		c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv, aad));
		assertArrayEquals(data, c.doFinal(expected));
	}

	/**
	 * Local key checks: a Restricted version may not encrypt; the ciphertext of an older version
	 * decrypts with that version under the key's plain name; a user who may decrypt and export but
	 * not encrypt is refused a local encrypt.
	 */
	@Test
	public void localKeyChecks() throws Exception {
		KeyGenerator g = KeyGenerator.getInstance("AES", provider);
		g.init(new NAEParameterSpec("local-versions", true, true, true, 256, null, session));
		NAESecretKey key = (NAESecretKey) g.generateKey();
		key.generateVersion();
		KeyExportData first = key.export(true)[0];
		key.modifyVersion(first.getKeyVersion(), "Restricted");
		String restricted = "local-versions#" + first.getKeyVersion();
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding", provider);
		try {
			c.init(Cipher.ENCRYPT_MODE, NAEKey.getSecretKey(restricted, session));
			fail("encrypted with a Restricted version");
		} catch (GeneralSecurityException | RuntimeException expected) {
			assertEquals("Cannot Encrypt with Restricted Version", expected.getMessage());
		}
		IvParameterSpec iv = new IvParameterSpec(new byte[16]);
		Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding");
		jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(DalberexProvider.hex2ByteArray(first.getKeyData()), "AES"), iv);
		int h = first.getKeyVersion() << 4;
		byte[] ct = DalberexProvider.hex2ByteArray(DalberexProvider.byteArray2Hex(new byte[] { 0x10, (byte) (h >> 8), (byte) h })
				+ DalberexProvider.byteArray2Hex(jdk.doFinal("old".getBytes(StandardCharsets.US_ASCII))));
		c.init(Cipher.DECRYPT_MODE, NAEKey.getSecretKey("local-versions", session), iv);
		assertEquals("old", new String(c.doFinal(ct), StandardCharsets.US_ASCII));

		NAEKey shared = secretKey("AES", "local-shared", true);
		StandIn.server.addUser("reader", "pw");
		StandIn.server.addUserToGroup("reader", "readers");
		NAEPermission read = new NAEPermission("readers");
		read.setDecrypt(true);
		read.setExport(true);
		shared.modifyPermissions(new NAEPermission[] { read });
		c.init(Cipher.ENCRYPT_MODE, NAEKey.getSecretKey("local-shared", NAESession.getSession("reader", "pw".toCharArray())));
		try {
			c.doFinal(ct);
			fail("encrypted without the Encrypt permission");
		} catch (NAEException expected) {
			assertEquals("User is not authorized to perform this operation at this time for: Encrypt", expected.getMessage());
		}
	}

	/**
	 * The FF1, FF1v2 and FF3 names run locally with the cached key: each keeps the format and
	 * decrypts back; FPE/FF1/CARD10 equals FF1Encryption (checked against NIST) over the
	 * exported key.
	 */
	@Test
	public void ffSchemesThroughCipherNames() throws Exception {
		NAEKey key = secretKey("AES", "local-ff", true);
		String[][] cards = { { "CARD10", "4111-1111-1111-1111", "[0-9]" }, { "CARD26", "format-preserving", "[a-z]" },
				{ "CARD62", "Card-62.Value", "[0-9a-zA-Z]" } };
		for (String scheme : new String[] { "FF1", "FF1v2", "FF3" })
			for (String[] c : cards) {
				Cipher cipher = Cipher.getInstance("FPE/" + scheme + "/" + c[0], provider);
				cipher.init(Cipher.ENCRYPT_MODE, key);
				String ct = new String(cipher.doFinal(c[1].getBytes(StandardCharsets.US_ASCII)), StandardCharsets.US_ASCII);
				assertNotEquals(scheme + c[0], c[1], ct);
				assertEquals(c[1].replaceAll(c[2], "x"), ct.replaceAll(c[2], "x"));
				cipher.init(Cipher.DECRYPT_MODE, key);
				assertEquals(c[1], new String(cipher.doFinal(ct.getBytes(StandardCharsets.US_ASCII)), StandardCharsets.US_ASCII));
			}
		Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.export(), "AES"));
		Cipher ff1 = Cipher.getInstance("FPE/FF1/CARD10", provider);
		ff1.init(Cipher.ENCRYPT_MODE, key);
		assertArrayEquals(new FF1Encryption(aes, null, "None", FPECharset.CARD10, "ISO-8859-1")
				.performFPE(Cipher.ENCRYPT_MODE, "0123456789".getBytes(StandardCharsets.US_ASCII)),
				ff1.doFinal("0123456789".getBytes(StandardCharsets.US_ASCII)));
	}

	/**
	 * Each ECIESwith... name encrypts with the cached public half of an EC key pair and decrypts
	 * with the private half; a changed ciphertext fails its MAC.
	 */
	@Test
	public void eciesWithEachName() throws Exception {
		KeyPair pair = ecPair("local-ec");
		byte[] data = "sixteen byte msg".getBytes(StandardCharsets.US_ASCII);
		for (String sha : new String[] { "SHA1", "SHA224", "SHA256", "SHA384", "SHA512" })
			for (String mode : new String[] { "AES/CBC/PKCS5Padding", "AES/CBC/NoPadding", "DESede/CBC/PKCS5Padding",
					"DESede/CBC/NoPadding" }) {
				Cipher c = Cipher.getInstance("ECIESwith" + sha + mode, provider);
				c.init(Cipher.ENCRYPT_MODE, pair.getPublic());
				byte[] ct = c.doFinal(data);
				c.init(Cipher.DECRYPT_MODE, pair.getPrivate());
				assertArrayEquals(data, c.doFinal(ct));
				ct[ct.length - 1] ^= 1;
				try {
					c.doFinal(ct);
					fail("tampered ciphertext accepted by " + sha + mode);
				} catch (GeneralSecurityException | RuntimeException expected) {
				}
			}
	}

	/**
	 * With the asymmetric key cache off the server runs ECIES: what it encrypts decrypts there and
	 * locally, and what the local path encrypted decrypts there.
	 */
	@Test
	public void eciesRunsOnTheServerWithTheCacheOff() throws Exception {
		KeyPair pair = ecPair("server-ec");
		byte[] data = "an odd-length message".getBytes(StandardCharsets.US_ASCII);
		Cipher c = Cipher.getInstance("ECIESwithSHA256AES/CBC/PKCS5Padding", provider);
		c.init(Cipher.ENCRYPT_MODE, pair.getPublic());
		byte[] local = c.doFinal(data);
		int[] before = usage((NAEKey) pair.getPublic());
		byte[] remote;
		Config.a_keyCacheEnabled = Config.KEY_CACHE_DISABLED;
		try {
			c.init(Cipher.ENCRYPT_MODE, pair.getPublic());
			remote = c.doFinal(data);
			c.init(Cipher.DECRYPT_MODE, pair.getPrivate());
			assertArrayEquals(data, c.doFinal(remote));
			assertArrayEquals(data, c.doFinal(local));
		} finally {
			Config.a_keyCacheEnabled = Config.KEY_CACHE_ENABLED_TCP_OK;
		}
		assertArrayEquals(new int[] { before[0], before[1] + 1, before[2] + 2 }, usage((NAEKey) pair.getPublic()));
		c.init(Cipher.DECRYPT_MODE, pair.getPrivate());
		assertArrayEquals(data, c.doFinal(remote));
	}

	/**
	 * refreshCache exports a cached key again (a name not cached yet is loaded); a key the server
	 * does not know fails.
	 */
	@Test
	public void refreshCacheExportsAgain() throws Exception {
		NAEKey key = secretKey("AES", "local-refresh", true);
		assertNotNull(session.getKeyUnchecked("local-refresh"));
		int exports = usage(key)[0];
		session.refreshCache("local-refresh");
		assertEquals(exports + 1, usage(key)[0]);
		try {
			session.refreshCache("no-such-key");
			fail("refreshed a missing key");
		} catch (NAEException expected) {
		}
	}

	/** A versioned AES key encrypts locally into the version header and the JDK's ciphertext, and decrypts back. */
	@Test
	public void versionedKeyRunsLocally() throws Exception {
		KeyGenerator kg = KeyGenerator.getInstance("AES", provider);
		kg.init(new NAEParameterSpec("local-versioned", true, true, true, 256, null, session));
		NAEKey key = (NAEKey) kg.generateKey();
		IvParameterSpec iv = new IvParameterSpec(new byte[16]);
		byte[] data = "versioned and cached".getBytes(StandardCharsets.US_ASCII);
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding", provider);
		c.init(Cipher.ENCRYPT_MODE, key, iv);
		byte[] ct = c.doFinal(data);
		Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding");
		jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(DalberexProvider.hex2ByteArray(key.export(true)[0].getKeyData()), "AES"), iv);
		assertEquals("100010" + DalberexProvider.byteArray2Hex(jdk.doFinal(data)), DalberexProvider.byteArray2Hex(ct));
		c.init(Cipher.DECRYPT_MODE, key, iv);
		assertArrayEquals(data, c.doFinal(ct));
	}

	/**
	 * A versioned SEED key's local update writes the version header and Bouncy Castle's first block,
	 * encrypting the whole input; update+doFinal equals the one-shot and decrypts back.
	 */
	@Test
	public void versionedSeedUpdateEncryptsTheWholeInput() throws Exception {
		KeyGenerator kg = KeyGenerator.getInstance("SEED", provider);
		kg.init(new NAEParameterSpec("local-seed-versioned", true, true, true, 128, null, session));
		NAEKey key = (NAEKey) kg.generateKey();
		IvParameterSpec iv = new IvParameterSpec(new byte[16]);
		byte[] data = "versioned seed, cached locally".getBytes(StandardCharsets.US_ASCII);
		Cipher bc = Cipher.getInstance("SEED/CBC/PKCS5Padding", new org.bouncycastle.jce.provider.BouncyCastleProvider());
		bc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(DalberexProvider.hex2ByteArray(key.export(true)[0].getKeyData()), "SEED"), iv);
		String expected = "100010" + DalberexProvider.byteArray2Hex(bc.doFinal(data));
		Cipher c = Cipher.getInstance("SEED/CBC/PKCS5Padding", provider);
		c.init(Cipher.ENCRYPT_MODE, key, iv);
		String first = DalberexProvider.byteArray2Hex(c.update(data, 0, 20));
		assertEquals(expected.substring(0, 38), first);
		String ct = first + DalberexProvider.byteArray2Hex(c.doFinal(data, 20, data.length - 20));
		assertEquals(expected, ct);
		c.init(Cipher.DECRYPT_MODE, key, iv);
		assertArrayEquals(data, c.doFinal(DalberexProvider.hex2ByteArray(ct)));
	}

	/**
	 * Local AES/GCM doFinal reads the input at its offset and length and writes the result at the
	 * output offset, for a plain and a versioned key, both ways.
	 */
	@Test
	public void localGcmDoFinalAtOffsets() throws Exception {
		byte[] iv = new byte[12], data = "local gcm at offsets".getBytes(StandardCharsets.US_ASCII);
		byte[] in = new byte[data.length + 7], out = new byte[100], back = new byte[100];
		System.arraycopy(data, 0, in, 3, data.length);
		KeyGenerator kg = KeyGenerator.getInstance("AES", provider);
		for (boolean versioned : new boolean[] { false, true }) {
			kg.init(new NAEParameterSpec("local-gcm-offsets-" + versioned, true, true, versioned, 256, null, session));
			NAEKey key = (NAEKey) kg.generateKey();
			Cipher c = Cipher.getInstance("AES/GCM/NoPadding", provider);
			c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv, null));
			byte[] whole = c.doFinal(data);
			c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv, null));
			int n = c.doFinal(in, 3, data.length, out, 5);
			assertArrayEquals(whole, Arrays.copyOfRange(out, 5, 5 + n));
			c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv, null));
			assertArrayEquals(data, Arrays.copyOfRange(back, 2, 2 + c.doFinal(out, 5, n, back, 2)));
		}
	}

	/**
	 * A versioned key's local AES/GCM doFinal writes the version header and adds it to the AAD, as
	 * the server does, so each decrypts the other's; an external-version spec carries the header.
	 */
	@Test
	public void versionedGcmRunsLocallyAsOnTheServer() throws Exception {
		KeyGenerator kg = KeyGenerator.getInstance("AES", provider);
		kg.init(new NAEParameterSpec("local-gcm-versioned", true, true, true, 256, null, session));
		NAEKey key = (NAEKey) kg.generateKey();
		byte[] iv = new byte[12], aad = "aad".getBytes(StandardCharsets.US_ASCII), header = { 0x10, 0, 0x10 };
		byte[] data = "versioned, cached and authenticated".getBytes(StandardCharsets.US_ASCII);
		Cipher jdk = Cipher.getInstance("AES/GCM/NoPadding");
		jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(DalberexProvider.hex2ByteArray(key.export(true)[0].getKeyData()), "AES"),
				new javax.crypto.spec.GCMParameterSpec(128, iv));
		jdk.updateAAD(aad);
		jdk.updateAAD(header);
		String expected = DalberexProvider.byteArray2Hex(jdk.doFinal(data));
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding", provider);
		c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv, aad));
		byte[] ct = c.doFinal(data);
		assertEquals("100010" + expected, DalberexProvider.byteArray2Hex(ct));
		c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv, aad));
		assertArrayEquals(data, c.doFinal(ct));
		Config.s_keyCacheEnabled = Config.KEY_CACHE_DISABLED;
		try {
			c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv, aad));
			assertArrayEquals(data, c.doFinal(ct));
		} finally {
			Config.s_keyCacheEnabled = Config.KEY_CACHE_ENABLED_TCP_OK;
		}
		GCMParameterSpec external = new GCMParameterSpec(128, iv, aad, true, null);
		c.init(Cipher.ENCRYPT_MODE, key, external);
		assertEquals(expected, DalberexProvider.byteArray2Hex(c.doFinal(data)));
		assertArrayEquals(header, external.getKeyVersion());
		c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv, aad, true, header));
		assertArrayEquals(data, c.doFinal(DalberexProvider.hex2ByteArray(expected)));
	}

	/**
	 * The five-argument doFinal and update+doFinal with an external-version spec give what the
	 * one-shot gives (the JDK's ciphertext, the header in the spec) and decrypt back, cache on and off.
	 */
	@Test
	public void externalVersionThroughEveryDoFinalForm() throws Exception {
		KeyGenerator kg = KeyGenerator.getInstance("AES", provider);
		kg.init(new NAEParameterSpec("external-forms", true, true, true, 256, null, session));
		NAEKey key = (NAEKey) kg.generateKey();
		IvParameterSpec iv = new IvParameterSpec(new byte[16]);
		byte[] data = "twenty-five bytes of data".getBytes(StandardCharsets.US_ASCII);
		Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding");
		jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(DalberexProvider.hex2ByteArray(key.export(true)[0].getKeyData()), "AES"), iv);
		String expected = DalberexProvider.byteArray2Hex(jdk.doFinal(data));
		try {
			for (int cache : new int[] { Config.KEY_CACHE_ENABLED_TCP_OK, Config.KEY_CACHE_DISABLED }) {
				Config.s_keyCacheEnabled = cache;
				Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding", provider);
				for (int mode : new int[] { Cipher.ENCRYPT_MODE, Cipher.DECRYPT_MODE }) {
					byte[] in = mode == Cipher.ENCRYPT_MODE ? data : DalberexProvider.hex2ByteArray(expected);
					byte[] out = mode == Cipher.ENCRYPT_MODE ? DalberexProvider.hex2ByteArray(expected) : data;
					NAEIvAndTweakDataParameter spec = new NAEIvAndTweakDataParameter(iv, null, null, null, true,
							mode == Cipher.ENCRYPT_MODE ? null : new byte[] { 0x10, 0, 0x10 });
					c.init(mode, key, spec);
					byte[] buf = new byte[c.getOutputSize(in.length)];
					assertEquals("cache " + cache, DalberexProvider.byteArray2Hex(out),
							DalberexProvider.byteArray2Hex(java.util.Arrays.copyOf(buf, c.doFinal(in, 0, in.length, buf, 0))));
					assertArrayEquals(new byte[] { 0x10, 0, 0x10 }, spec.getKeyVersion());
					c.init(mode, key, spec);
					byte[] first = c.update(in, 0, 20);
					java.io.ByteArrayOutputStream parts = new java.io.ByteArrayOutputStream();
					parts.write(first == null ? new byte[0] : first);
					parts.write(c.doFinal(in, 20, in.length - 20));
					assertEquals("cache " + cache, DalberexProvider.byteArray2Hex(out), DalberexProvider.byteArray2Hex(parts.toByteArray()));
					assertArrayEquals(new byte[] { 0x10, 0, 0x10 }, spec.getKeyVersion());
				}
			}
		} finally {
			Config.s_keyCacheEnabled = Config.KEY_CACHE_ENABLED_TCP_OK;
		}
	}

	/** FPE doFinalBulk on cached keys keeps the init spec's tweak, giving what doFinal gives one record at a time. */
	@Test
	public void fpeBulkKeepsTheTweak() throws Exception {
		NAEKey key = secretKey("AES", "local-fpe-bulk", true);
		NAEIvAndTweakDataParameter spec = new NAEIvAndTweakDataParameter("0123456789abcdef", "None");
		byte[][] cards = { "4111111111111111".getBytes(StandardCharsets.US_ASCII), "5500000000000004".getBytes(StandardCharsets.US_ASCII) };
		AbstractNAECipher b = NAECipher.getInstanceForBulkData("FPE/AES/CARD10", provider.getName());
		b.init(Cipher.ENCRYPT_MODE, key, spec);
		byte[][] out = b.doFinalBulk(cards);
		Cipher c = Cipher.getInstance("FPE/AES/CARD10", provider);
		c.init(Cipher.ENCRYPT_MODE, key, spec);
		assertArrayEquals(c.doFinal(cards[1]), out[1]);
	}

	/**
	 * Encrypt-all on cached keys (AES through AdvAbstractNAECipher, RC4 through AbstractNAECipher) encrypts
	 * under each active version's own key, behind that version's header.
	 */
	@Test
	public void encryptAllUsesEachVersionsKey() throws Exception {
		for (String alg : new String[] { "AES/CBC/PKCS5Padding", "RC4" }) {
			String keyAlg = alg.split("/")[0];
			KeyGenerator kg = KeyGenerator.getInstance(keyAlg, provider);
			kg.init(new NAEParameterSpec("local-all-" + keyAlg, true, true, true, keyAlg.equals("RC4") ? 128 : 256, null, session));
			NAESecretKey key = (NAESecretKey) kg.generateKey();
			key.generateVersion();
			NAEKey all = NAEKey.getSecretKey("local-all-" + keyAlg + "#all", session);
			all.set_encryptAll(true);
			IvParameterSpec iv = keyAlg.equals("RC4") ? null : new IvParameterSpec(new byte[16]);
			byte[] data = "one per version".getBytes(StandardCharsets.US_ASCII);
			Cipher c = Cipher.getInstance(alg, provider);
			c.init(Cipher.ENCRYPT_MODE, all, iv);
			StringBuilder expected = new StringBuilder();
			for (KeyExportData v : key.export(true)) {
				Cipher jdk = Cipher.getInstance(alg);
				jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(DalberexProvider.hex2ByteArray(v.getKeyData()), keyAlg), iv);
				expected.append("1000").append(v.getKeyVersion()).append("0").append(DalberexProvider.byteArray2Hex(jdk.doFinal(data)));
			}
			assertEquals(alg, expected.toString(), DalberexProvider.byteArray2Hex(c.doFinal(data)));
		}
	}

	/** Encrypt-all with the input at an offset gives what it gives with the input at 0 (AES and RC4). */
	@Test
	public void encryptAllReadsTheInputAtItsOffset() throws Exception {
		byte[] data = "one per version".getBytes(StandardCharsets.US_ASCII), buf = new byte[data.length + 3];
		System.arraycopy(data, 0, buf, 3, data.length);
		for (String alg : new String[] { "AES/CBC/PKCS5Padding", "RC4" }) {
			String keyAlg = alg.split("/")[0];
			KeyGenerator kg = KeyGenerator.getInstance(keyAlg, provider);
			kg.init(new NAEParameterSpec("local-all-offset-" + keyAlg, true, true, true, keyAlg.equals("RC4") ? 128 : 256, null, session));
			((NAESecretKey) kg.generateKey()).generateVersion();
			NAEKey all = NAEKey.getSecretKey("local-all-offset-" + keyAlg + "#all", session);
			all.set_encryptAll(true);
			Cipher c = Cipher.getInstance(alg, provider);
			c.init(Cipher.ENCRYPT_MODE, all, keyAlg.equals("RC4") ? null : new IvParameterSpec(new byte[16]));
			byte[] expected = c.doFinal(data);
			assertArrayEquals(alg, expected, c.doFinal(buf, 3, data.length));
		}
	}

	/** RC4 encrypt-all on cached keys (AbstractNAECipher) is refused when the key's info can no longer be had. */
	@Test
	public void encryptAllWithoutKeyInfoIsRefused() throws Exception {
		KeyGenerator kg = KeyGenerator.getInstance("RC4", provider);
		kg.init(new NAEParameterSpec("local-rc4-gone", true, true, true, 128, null, session));
		NAESecretKey gone = (NAESecretKey) kg.generateKey();
		NAEKey all = NAEKey.getSecretKey("local-rc4-gone#all", session);
		all.set_encryptAll(true);
		Cipher c = Cipher.getInstance("RC4", provider);
		c.init(Cipher.ENCRYPT_MODE, all);
		gone.delete();
		try {
			c.doFinal("data".getBytes(StandardCharsets.US_ASCII));
			fail("encrypted without the key's info");
		} catch (NAEException expected) {
			assertEquals("Can not get Key for local Encryption", expected.getMessage());
		}
	}
}
