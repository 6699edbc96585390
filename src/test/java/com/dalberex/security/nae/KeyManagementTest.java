/*
 * Exercises NAEKey's management calls on one session whose pool holds only two connections. It
 * covers AES, EC and RSA import checked against the JDK, versions, custom attributes, permissions
 * seen by other users, key listing and refused lookups. The small pool makes a call that keeps its
 * connection show up quickly, and several tests check this directly with
 * StandIn.assertJobReturnsItsConnection. keyQueryCountsVersionsPerKey alone needs no server: it
 * feeds XML straight to KeyQueryResponseProcessor.
 */
package com.dalberex.security.nae;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.SAXParserFactory;

import org.junit.BeforeClass;
import org.junit.Test;

/** Key management through NAEKey against the stand-in. */
public class KeyManagementTest {
	private static DalberexProvider provider;
	private static NAESession session;
	private static final byte[] PLAIN = "key management, through the stand-in".getBytes();

	@BeforeClass
	public static void start() throws Exception {
		// With only two connections, a few jobs that keep theirs are enough to exhaust the pool.
		provider = StandIn.start("Size_of_Connection_Pool=2");
		session = StandIn.session();
	}

	/**
	 * Generates a 256-bit AES key through the JCE so the exportable, versioned and attrs settings
	 * reach the server, then returns a fresh handle by name rather than the generator's result.
	 */
	private static NAESecretKey generate(String name, boolean exportable, boolean versioned, CustomAttributes attrs)
			throws Exception {
		KeyGenerator generator = KeyGenerator.getInstance("AES", provider);
		generator.init(new NAEParameterSpec(name, exportable, true, versioned, 256, attrs, session));
		generator.generateKey();
		return NAEKey.getSecretKey(name, session);
	}

	/**
	 * The catch compiles inside a Runnable, so NAEException is unchecked; any other exception
	 * escapes and errors the test.
	 */
	private static void assertFails(Runnable job) {
		try {
			job.run();
			fail("expected NAEException");
		} catch (NAEException expected) {
		}
	}

	@Test
	public void importedKeyEncryptsAsTheJdkExportsUnchangedAndClones() throws Exception {
		// The 16 ASCII characters make a 128-bit key, matching the size asserted below.
		byte[] raw = "sixteen byte key".getBytes();
		NAEKey.importKey(raw, "AES", new NAEParameterSpec("imported", true, true, 128, session));
		NAESecretKey key = NAEKey.getSecretKey("imported", session);
		assertArrayEquals(raw, key.export());
		assertEquals(128, key.getKeySize());
		// ECB needs no IV, so the provider's and the JDK's outputs are directly comparable.
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding", provider);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		Cipher jdk = Cipher.getInstance("AES/ECB/PKCS5Padding");
		jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(raw, "AES"));
		assertArrayEquals(jdk.doFinal(PLAIN), cipher.doFinal(PLAIN));
		key.cloneKey("imported-clone");
		assertArrayEquals(raw, NAEKey.getSecretKey("imported-clone", session).export());
	}

	@Test
	public void importedEcKeySignsAndExports() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
		g.initialize(256);
		KeyPair pair = g.generateKeyPair();
		// The JDK's PKCS#8 private key is imported, and the JDK's own public key then verifies the
		// provider's signature.
		NAEKey.importKey(pair.getPrivate().getEncoded(), "EC", new NAEParameterSpec("ec", true, true, 256, session));
		java.security.Signature signer = java.security.Signature.getInstance("SHA256withECDSA", provider);
		signer.initSign(NAEKey.getPrivateKey("ec", session));
		signer.update(PLAIN);
		java.security.Signature jdk = java.security.Signature.getInstance("SHA256withECDSA");
		jdk.initVerify(pair.getPublic());
		jdk.update(PLAIN);
		assertTrue(jdk.verify(signer.sign()));
		String priv = NAEKey.getPrivateKey("ec", session).export(false, "PEM-PKCS#8")[0].getKeyData();
		// Strips the PEM header and footer, then MIME-decodes the body, which tolerates line
		// breaks, to compare with the original DER bytes.
		assertArrayEquals(pair.getPrivate().getEncoded(), Base64.getMimeDecoder().decode(priv.replaceAll("-----[A-Z ]+-----", "")));
	}

	@Test
	public void versionsAreGeneratedRetiredAndExportedTogether() throws Exception {
		NAESecretKey key = generate("versioned", true, true, null);
		// generateVersion returns the new version's number, which is 2 after the key's first
		// version.
		assertEquals(2, key.generateVersion());
		key.modifyVersion(1, "Retired");
		// The counts are read after refreshInfo, so they reflect version 1 being retired.
		key.refreshInfo();
		assertTrue(key.isVersioned());
		assertEquals(2, key.getAllKeyVersions());
		assertEquals(1, key.getActiveKeyVersions());
		assertEquals(1, key.getRetiredKeyVersions());
		// export(true) returns one entry per version, the retired one included: two entries here,
		// each with different material.
		KeyExportData[] all = key.export(true);
		assertEquals(2, all.length);
		assertFalse(all[0].getKeyData().equals(all[1].getKeyData()));
		key.refreshKeyUsageInfo();
		// A single export call is counted once, although it returned two versions.
		assertEquals(1, key.getNumExport());
	}

	/** Changing attributes, a version's state and cloning each give their connection back once, open. */
	@Test
	public void changesGiveTheirConnectionBackOpen() throws Exception {
		NAESecretKey key = generate("changed", true, true, null);
		StandIn.assertJobReturnsItsConnection(session, () -> {
			key.modifyCustomAttributes(false, null, new CustomAttributes("shade", "dark"));
			return null;
		});
		assertEquals(2, key.generateVersion());
		StandIn.assertJobReturnsItsConnection(session, () -> {
			key.modifyVersion(1, "Restricted");
			return null;
		});
		NAESecretKey plain = generate("plain", true, false, null);
		StandIn.assertJobReturnsItsConnection(session, () -> {
			plain.cloneKey("plain-clone");
			return null;
		});
	}

	@Test
	public void attributesPermissionsNamesAndQuery() throws Exception {
		// The key starts with team=blue; the modify below adds color=red and must leave team in
		// place.
		NAESecretKey key = generate("tagged", false, false, new CustomAttributes("team", "blue"));
		key.modifyCustomAttributes(false, null, new CustomAttributes("color", "red"));
		key.refreshInfo();
		assertEquals("red", key.getCustomAttributes().getAttribute("color"));
		assertEquals("blue", key.getCustomAttributes().getAttribute("team"));
		// no match: the server's 1021 becomes an empty list, and the connection goes back to the pool of 2
		for (int i = 0; i < 3; i++)
			assertTrue(NAEKey.getKeyNames("color", "green", null, 0, 10, session).getKeyNames().isEmpty());
		// Only the key tagged color=red matches.
		assertEquals(Arrays.asList("tagged"), NAEKey.getKeyNames("color", "red", null, 0, 10, session).getKeyNames());
		assertTrue(key.isPolicyOwner());
		assertTrue(key.getPolicies().isEmpty());

		// The new user's group, readers, gets encrypt permission only after the first listing, so
		// the key must be absent first and present afterwards.
		StandIn.server.addUser("bob", "pw");
		StandIn.server.addUserToGroup("bob", "readers");
		NAESession bob = NAESession.getSession("bob", "pw".toCharArray());
		assertFalse(names(NAEKey.getKeys(bob)).contains("tagged"));
		NAEPermission read = new NAEPermission("readers");
		read.setEncrypt(true);
		// modifyPermissions returns true on success. Encrypt alone is enough for the key to appear
		// in the user's listing.
		assertTrue(key.modifyPermissions(new NAEPermission[] { read }));
		assertTrue(names(NAEKey.getKeys(bob)).contains("tagged"));
		assertTrue(names(NAEKey.getKeys(session)).containsAll(Arrays.asList("tagged", "imported")));

		// an EC key is listed as its public and private halves, as an RSA key is
		KeyPairGenerator ec = KeyPairGenerator.getInstance("EC", provider);
		ec.initialize(new ECCParameterSpec("listed-ec", true, true, session, ECCParameterSpec.CurveId.prime256v1));
		ec.generateKeyPair();
		// Collects the class name of each listed entry with this name, in listing order: public
		// first, then private.
		List<String> types = new ArrayList<>();
		for (NAEKey k : NAEKey.getKeys(session))
			if (k.getName().equals("listed-ec"))
				types.add(k.getClass().getSimpleName());
		assertEquals(Arrays.asList("NAEPublicKey", "NAEPrivateKey"), types);
	}

	/** Re-initing a generator with a spec without permissions must not keep the earlier group permission. */
	@Test
	public void reinitedGeneratorDropsEarlierPermissions() throws Exception {
		// A user in auditors can list only keys whose permissions name that group.
		StandIn.server.addUser("ivy", "pw");
		StandIn.server.addUserToGroup("ivy", "auditors");
		NAEPermission audit = new NAEPermission("auditors");
		audit.setEncrypt(true);
		KeyGenerator generator = KeyGenerator.getInstance("AES", provider);
		generator.init(new NAEParameterSpec("shared", true, true, 256, session, new NAEPermission[] { audit }));
		generator.generateKey();
		// The same generator is re-inited with a spec that has no permissions; if it still carried
		// audit, unshared would be visible to the auditors user.
		generator.init(new NAEParameterSpec("unshared", true, true, 256, session));
		generator.generateKey();
		List<String> seen = names(NAEKey.getKeys(NAESession.getSession("ivy", "pw".toCharArray())));
		assertTrue(seen.contains("shared"));
		assertFalse(seen.contains("unshared"));
	}

	@Test
	public void keyQueryCountsVersionsPerKey() throws Exception {
		KeyQueryResponseProcessor processor = new KeyQueryResponseProcessor();
		// Key a has NumKeyVersions 5 and key b has none, so b must show 0 rather than a's count
		// carried over.
		SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(("<KeyQueryResponse>"
				+ "<KeyName>a</KeyName><Algorithm>AES</Algorithm><NumKeyVersions>5</NumKeyVersions>"
				+ "<KeyName>b</KeyName><Algorithm>AES</Algorithm></KeyQueryResponse>").getBytes()), processor);
		processor.processHeader();
		assertEquals(5, processor.keys[0].allKeyVersionCount);
		assertEquals(0, processor.keys[1].allKeyVersionCount);
	}

	/**
	 * Turns a key array into its names so list assertions can use contains.
	 */
	private static List<String> names(NAEKey[] keys) {
		List<String> names = new ArrayList<>();
		for (NAEKey k : keys)
			names.add(k.getName());
		return names;
	}

	@Test
	public void refusedExportDeletedKeyAndMissingKey() throws Exception {
		// Created neither exportable nor versioned.
		NAESecretKey locked = generate("locked", false, false, null);
		assertFails(locked::export);
		locked.delete();
		// After delete, a fresh handle by name fails on refreshInfo. A key that was never made
		// fails even on getKeySize.
		assertFails(() -> NAEKey.getSecretKey("locked", session).refreshInfo());
		assertFails(() -> NAEKey.getSecretKey("never-made", session).getKeySize());
	}

	@Test
	public void importedRsaKeyExportsItsPublicAndPrivateParts() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair pair = g.generateKeyPair();
		NAEKey.importKey(pair.getPrivate().getEncoded(), "RSA", new NAEParameterSpec("rsa", true, true, 2048, session));
		NAEPublicKey pub = NAEKey.getPublicKey("rsa", session);
		// exportJCEKey must rebuild a JDK public key equal to the one the JDK generated.
		assertEquals(pair.getPublic(), pub.exportJCEKey());
		// export() gives the public key as PEM text, decoded the same way as the private key
		// below.
		String pem = new String(pub.export());
		assertArrayEquals(pair.getPublic().getEncoded(), Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", "")));
		String priv = NAEKey.getPrivateKey("rsa", session).export(false, "PEM-PKCS#8")[0].getKeyData();
		assertArrayEquals(pair.getPrivate().getEncoded(), Base64.getMimeDecoder().decode(priv.replaceAll("-----[A-Z ]+-----", "")));
	}
}
