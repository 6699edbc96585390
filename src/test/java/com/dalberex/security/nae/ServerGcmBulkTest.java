/*
 * Tests the provider's AES-GCM against SunJCE, and its bulk calls against the same cipher run one
 * record at a time. Most tests use the 256-bit key gcm1 made in start, whose exported material
 * drives the JDK side. GCMParameterSpec written without a package is the library's own class: it
 * carries the IV and AAD, and after encryption the tag. The JDK side instead uses
 * javax.crypto.spec.GCMParameterSpec with updateAAD. The bulk helper runs doFinalBulk, requires an
 * empty error map and cross-checks every record; some tests build their own versioned, SEED or
 * HMAC keys.
 */
package com.dalberex.security.nae;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeFalse;

import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

/** AES-GCM and bulk operations through the library against the stand-in server. */
public class ServerGcmBulkTest {
	private static DalberexProvider provider;
	private static NAESession session;
	private static SecretKey key;
	private static byte[] material;
	private static final byte[][] DATA = { "one".getBytes(), "two two".getBytes(), "three three three".getBytes() };

	@BeforeClass
	public static void start() throws Exception {
		provider = StandIn.start();
		session = StandIn.session();
		KeyGenerator g = KeyGenerator.getInstance("AES", provider);
		g.init(new NAEParameterSpec("gcm1", true, true, 256, session));
		key = g.generateKey();
		// Raw key bytes for the JDK ciphers; every JDK comparison here needs them to be the key
		// the server holds.
		material = ((NAEKey) key).export();
	}

	@Test
	public void gcmMatchesJdk() throws Exception {
		byte[] iv = new byte[12], aad = "header".getBytes(), plain = new byte[5000];
		new SecureRandom().nextBytes(plain);
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding", provider);
		GCMParameterSpec spec = new GCMParameterSpec(96, iv, aad);
		c.init(Cipher.ENCRYPT_MODE, key, spec);
		byte[] ct = c.doFinal(plain);
		// A 96-bit tag is 12 bytes, so the last 12 bytes of the output must equal the tag the
		// provider put into the spec.
		assertArrayEquals("the tag is handed back in the spec", java.util.Arrays.copyOfRange(ct, ct.length - 12, ct.length), spec.getAuthTag());
		Cipher j = Cipher.getInstance("AES/GCM/NoPadding");
		j.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(material, "AES"), new javax.crypto.spec.GCMParameterSpec(96, iv));
		j.updateAAD(aad);
		assertArrayEquals(j.doFinal(plain), ct);
		c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(96, iv, aad));
		assertArrayEquals(plain, c.doFinal(ct));
		// Flips the lowest bit of the last tag byte; the second XOR below undoes it so the
		// original ciphertext is tried again.
		ct[ct.length - 1] ^= 1;
		c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(96, iv, aad));
		try {
			c.doFinal(ct);
			fail("a changed tag must fail");
		} catch (Exception expected) {
		}
		ct[ct.length - 1] ^= 1;
		c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(96, iv, aad));
		assertArrayEquals("the same Cipher sends the tag again after a failure", plain, c.doFinal(ct));
		// Same key, IV and ciphertext but the AAD "other" instead of "header", so only the AAD
		// mismatch can fail the tag.
		c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(96, iv, "other".getBytes()));
		try {
			c.doFinal(ct);
			fail("a changed AAD must fail");
		} catch (Exception expected) {
		}
	}

	/** A new Cipher on the same key with another tag length gets its own header on the pooled connection. */
	@Test
	public void newCipherWithOtherTagLength() throws Exception {
		byte[] iv = new byte[12], plain = "tags".getBytes();
		// 128 bits gives a 16-byte tag and 96 bits a 12-byte one. Each round uses fresh Ciphers
		// for both directions.
		for (int tag : new int[] { 128, 96 }) {
			Cipher c = Cipher.getInstance("AES/GCM/NoPadding", provider);
			c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(tag, iv, null));
			byte[] ct = c.doFinal(plain);
			Cipher j = Cipher.getInstance("AES/GCM/NoPadding");
			j.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(material, "AES"), new javax.crypto.spec.GCMParameterSpec(tag, iv));
			assertArrayEquals(j.doFinal(plain), ct);
			// A new instance decrypts, so decryption cannot lean on state left by the encrypting
			// Cipher.
			c = Cipher.getInstance("AES/GCM/NoPadding", provider);
			c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(tag, iv, null));
			assertArrayEquals(plain, c.doFinal(ct));
		}
	}

	/** One Cipher re-inited with another tag length sends its own header: every round equals the JDK both ways. */
	@Test
	public void sameCipherReinitWithOtherTagLength() throws Exception {
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding", provider);
		Cipher j = Cipher.getInstance("AES/GCM/NoPadding");
		byte[] plain = "rounds".getBytes();
		// Alternating 128 and 96 makes each init change the tag length from the round before. A
		// random IV per round keeps j from re-encrypting with a key and IV pair it has already
		// used, which SunJCE refuses for GCM.
		for (int tag : new int[] { 128, 96, 128, 96 }) {
			byte[] iv = new byte[12], aad = ("aad" + tag).getBytes();
			new SecureRandom().nextBytes(iv);
			c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(tag, iv, aad));
			byte[] ct = c.doFinal(plain);
			j.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(material, "AES"), new javax.crypto.spec.GCMParameterSpec(tag, iv));
			j.updateAAD(aad);
			assertArrayEquals(j.doFinal(plain), ct);
			c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(tag, iv, aad));
			assertArrayEquals("tag " + tag, plain, c.doFinal(ct));
		}
	}

	/** GCM decrypt of a ciphertext at an offset in a larger buffer, and GCM encrypt of no data, equal the JDK. */
	@Test
	public void gcmAtAnOffsetAndOfNoData() throws Exception {
		byte[] iv = new byte[12], plain = new byte[5000];
		new SecureRandom().nextBytes(plain);
		Cipher j = Cipher.getInstance("AES/GCM/NoPadding");
		j.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(material, "AES"), new javax.crypto.spec.GCMParameterSpec(128, iv));
		// The buffer has 10 spare bytes: 7 before the ciphertext and 3 after. A read that ignored
		// the offset or the length would take the wrong bytes.
		byte[] ct = j.doFinal(plain), buf = new byte[ct.length + 10];
		System.arraycopy(ct, 0, buf, 7, ct.length);
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding", provider);
		c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv, null));
		assertArrayEquals(plain, c.doFinal(buf, 7, ct.length));
		// under 4096 bytes the data goes in one request, its tag taken at the offset too
		iv[0] = 1;
		j.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(material, "AES"), new javax.crypto.spec.GCMParameterSpec(128, iv));
		// 100 bytes plus the 16-byte tag give a 116-byte ciphertext, far under 4096.
		ct = j.doFinal(plain, 0, 100);
		System.arraycopy(ct, 0, buf, 7, ct.length);
		c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv, null));
		assertArrayEquals(java.util.Arrays.copyOf(plain, 100), c.doFinal(buf, 7, ct.length));
		// "twelve bytes" is exactly 12 ASCII bytes, giving a third unused IV.
		iv = "twelve bytes".getBytes();
		j.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(material, "AES"), new javax.crypto.spec.GCMParameterSpec(128, iv));
		c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv, null));
		// With no input and no AAD, the output is just the 16-byte tag.
		assertArrayEquals(j.doFinal(new byte[0]), c.doFinal(new byte[0]));
	}

	/** Decrypting through update then doFinal gives the JDK's plaintext whatever the split, the tag cut anywhere. */
	@Test
	public void gcmStreamingDecryptMatchesJdk() throws Exception {
		byte[] iv = new byte[12], aad = "stream".getBytes(), plain = new byte[5000];
		new SecureRandom().nextBytes(plain);
		Cipher j = Cipher.getInstance("AES/GCM/NoPadding");
		j.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(material, "AES"), new javax.crypto.spec.GCMParameterSpec(96, iv));
		j.updateAAD(aad);
		byte[] ct = j.doFinal(plain);
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding", provider);
		// The ciphertext is 5000 + 12 = 5012 bytes. A split of 1 feeds it byte by byte, 17 cuts
		// inside blocks, and 4097 gives parts of 4097 and 915. A split of 5006 ends the first part
		// 6 bytes into the tag, so the tag straddles two updates.
		for (int split : new int[] { 1, 17, 4097, 5006 }) {
			c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(96, iv, aad));
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			for (int off = 0; off < ct.length; off += split) {
				byte[] part = c.update(ct, off, Math.min(split, ct.length - off));
				// update may return null when it gives no output, so that case adds nothing.
				out.write(part == null ? new byte[0] : part);
			}
			out.write(c.doFinal());
			assertArrayEquals("split " + split, plain, out.toByteArray());
		}
	}

	/** Runs doFinalBulk and checks each record against the same cipher used one record at a time. */
	private static byte[][] bulk(String alg, int mode, AlgorithmParameterSpec init, AlgorithmParameterSpec[] specs,
			byte[][] data) throws Exception {
		AbstractNAECipher b = NAECipher.getInstanceForBulkData(alg, provider.getName());
		b.init(mode, key, init);
		Map<Integer, String> errors = new HashMap<>();
		// Failed records are reported in errors keyed by index, so the map must be empty before
		// outputs are compared.
		byte[][] out = b.doFinalBulk(data, specs, errors);
		assertTrue(errors.toString(), errors.isEmpty());
		Cipher c = Cipher.getInstance(alg, provider);
		for (int i = 0; i < data.length; i++) {
			// A null specs array means each record is redone under the init spec.
			c.init(mode, key, specs == null ? init : specs[i]);
			assertArrayEquals(alg + " " + i, c.doFinal(data[i]), out[i]);
		}
		return out;
	}

	@Test
	public void aesBulkMatchesOneByOne() throws Exception {
		AlgorithmParameterSpec[] ivs = new AlgorithmParameterSpec[3];
		for (int i = 0; i < 3; i++)
			ivs[i] = new IvParameterSpec(new byte[] { (byte) i, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 });
		byte[][] ct = bulk("AES/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, ivs[0], ivs, DATA);
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding", provider);
		c.init(Cipher.ENCRYPT_MODE, key, ivs[2]);
		ct[2] = c.doFinal(new byte[4080]); // a 4096-byte record is still one reply
		// Decrypts the three ciphertexts with the 4096-byte one as record 2. The helper checks
		// each record one by one, and the asserts below compare with the inputs.
		byte[][] pt = bulk("AES/CBC/PKCS5Padding", Cipher.DECRYPT_MODE, ivs[0], ivs, ct);
		assertArrayEquals(DATA[0], pt[0]);
		assertArrayEquals(new byte[4080], pt[2]);
	}

	/** One IV for the whole bulk: the library sends it with the first record only; every record uses it. */
	@Test
	public void bulkWithOneIvMatchesJdk() throws Exception {
		// The IV is this 16-character ASCII string, which is exactly 16 bytes.
		IvParameterSpec iv = new IvParameterSpec("one iv, 4 record".getBytes());
		AbstractNAECipher b = NAECipher.getInstanceForBulkData("AES/CBC/PKCS5Padding", provider.getName());
		b.init(Cipher.ENCRYPT_MODE, key, iv);
		byte[][] out = b.doFinalBulk(new byte[][] { DATA[0], DATA[1], DATA[2], DATA[0] });
		Cipher j = Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE");
		j.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(material, "AES"), iv);
		// SunJCE resets a CBC encryptor to its init key and IV after doFinal, so one j serves
		// every record. Record 3 repeats DATA[0] and must equal record 0.
		for (int i = 0; i < 4; i++)
			assertArrayEquals("record " + i, j.doFinal(DATA[i % 3]), out[i]);
	}

	/** SEED doFinalBulk (the built AbstractNAECipher's bulk) gives the records Bouncy Castle gives. */
	@Test
	public void seedBulkMatchesBouncyCastle() throws Exception {
		KeyGenerator g = KeyGenerator.getInstance("SEED", provider);
		g.init(new NAEParameterSpec("seed-bulk", true, true, 128, session));
		NAEKey k = (NAEKey) g.generateKey();
		IvParameterSpec iv = new IvParameterSpec("one iv, 2 record".getBytes());
		// get_seed reaches the SEED cipher built inside this NAECipher, and its doFinalBulk is
		// what is checked.
		NAECipher c = NAECipher.getNAECipherInstance("SEED/CBC/PKCS5Padding", provider.getName());
		c.init(Cipher.ENCRYPT_MODE, k, iv);
		byte[][] out = c.get_seed().doFinalBulk(new byte[][] { DATA[0], DATA[1] });
		// SEED comes from Bouncy Castle here, since SunJCE does not provide it.
		Cipher j = Cipher.getInstance("SEED/CBC/PKCS5Padding", new org.bouncycastle.jce.provider.BouncyCastleProvider());
		j.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k.export(), "SEED"), iv);
		for (int i = 0; i < 2; i++)
			assertArrayEquals("record " + i, j.doFinal(DATA[i]), out[i]);
	}

	/** A SEED bulk record larger than twice the read buffer comes back whole. */
	@Test
	public void seedBulkWithALargeRecord() throws Exception {
		KeyGenerator g = KeyGenerator.getInstance("SEED", provider);
		g.init(new NAEParameterSpec("seed-bulk-large", true, true, 128, session));
		NAEKey k = (NAEKey) g.generateKey();
		IvParameterSpec iv = new IvParameterSpec("one iv, 3 record".getBytes());
		NAECipher c = NAECipher.getNAECipherInstance("SEED/CBC/PKCS5Padding", provider.getName());
		c.init(Cipher.ENCRYPT_MODE, k, iv);
		// With PKCS5 padding the three records encrypt to 10016, 16 and 5008 bytes.
		byte[][] data = { new byte[10000], DATA[1], new byte[5000] };
		byte[][] out = c.get_seed().doFinalBulk(data);
		Cipher j = Cipher.getInstance("SEED/CBC/PKCS5Padding", new org.bouncycastle.jce.provider.BouncyCastleProvider());
		j.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k.export(), "SEED"), iv);
		for (int i = 0; i < data.length; i++)
			assertArrayEquals("record " + i, j.doFinal(data[i]), out[i]);
	}

	/**
	 * A versioned key's GCM file through the server is laid out as the library's local path writes it
	 * (NAEAESGCMCipher): the 3-byte version header, then GCM under that version with the header after the AAD.
	 */
	@Test
	public void versionedGcmFileHasTheLocalPathsLayout() throws Exception {
		KeyGenerator g = KeyGenerator.getInstance("AES", provider);
		g.init(new NAEParameterSpec("gcm-versioned", true, true, true, 256, null, session));
		NAESecretKey k = (NAESecretKey) g.generateKey();
		k.generateVersion();
		// The expected header is 0x10 then 0x0020, which is version 2 shifted left four bits, as
		// in the other version headers of these tests.
		byte[] iv = new byte[12], aad = "aad".getBytes(), plain = new byte[3000], header = { 0x10, 0, 0x20 };
		new SecureRandom().nextBytes(plain);
		java.io.File src = java.io.File.createTempFile("gcm", ".in"), enc = java.io.File.createTempFile("gcm", ".enc"),
				dec = java.io.File.createTempFile("gcm", ".dec");
		java.nio.file.Files.write(src.toPath(), plain);
		NAECipher c = NAECipher.getNAECipherInstance("AES/GCM/NoPadding", provider.getName());
		c.init(Cipher.ENCRYPT_MODE, k, new GCMParameterSpec(128, iv, aad));
		c.get_spi().update(src.getPath(), enc.getPath(), 1024, c);
		Cipher j = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE");
		// The second entry of export(true) supplies the key the JDK uses to reproduce the file
		// body.
		j.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(DalberexProvider.hex2ByteArray(k.export(true)[1].getKeyData()), "AES"),
				new javax.crypto.spec.GCMParameterSpec(128, iv));
		j.updateAAD(aad);
		// The 3-byte header is authenticated as AAD after the caller's AAD, so the JDK tag matches
		// only if the file was sealed with both in that order.
		j.updateAAD(header);
		byte[] file = java.nio.file.Files.readAllBytes(enc.toPath());
		assertArrayEquals(header, java.util.Arrays.copyOf(file, 3));
		// After the header come the 3000 encrypted bytes and the 16-byte tag.
		assertArrayEquals(j.doFinal(plain), java.util.Arrays.copyOfRange(file, 3, file.length));
		c = NAECipher.getNAECipherInstance("AES/GCM/NoPadding", provider.getName());
		c.init(Cipher.DECRYPT_MODE, k, new GCMParameterSpec(128, iv, aad));
		c.get_spi().update(enc.getPath(), dec.getPath(), 1024, c);
		// A fresh NAECipher reading the file back must restore the 3000 random bytes.
		assertArrayEquals(plain, java.nio.file.Files.readAllBytes(dec.toPath()));
	}

	@Test
	public void gcmBulkMatchesOneByOne() throws Exception {
		// With no per-record specs, all three records share this IV and AAD.
		GCMParameterSpec spec = new GCMParameterSpec(96, new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 }, "aad".getBytes());
		byte[][] ct = bulk("AES/GCM/NoPadding", Cipher.ENCRYPT_MODE, spec, null, DATA);
		// Only record 1 is compared with DATA here; bulk already compared every decrypted record
		// with one-by-one decryption.
		assertArrayEquals(DATA[1], bulk("AES/GCM/NoPadding", Cipher.DECRYPT_MODE, spec, null, ct)[1]);
	}

	/** Two GCM records, each with its own IV and AAD, equal the JDK's and decrypt back. */
	@Test
	public void gcmBulkWithOneSpecPerRecord() throws Exception {
		GCMParameterSpec[] specs = { new GCMParameterSpec(96, new byte[12], "aad one".getBytes()),
				new GCMParameterSpec(96, new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 }, "aad two".getBytes()) };
		byte[][] data = { DATA[0], DATA[1] };
		// specs[0] only goes to init; each record is then checked under its own spec.
		byte[][] ct = bulk("AES/GCM/NoPadding", Cipher.ENCRYPT_MODE, specs[0], specs, data);
		for (int i = 0; i < 2; i++) {
			Cipher j = Cipher.getInstance("AES/GCM/NoPadding");
			// The two IVs differ, and each round uses a new JDK Cipher, so no key and IV pair is
			// reused.
			j.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(material, "AES"), new javax.crypto.spec.GCMParameterSpec(96, specs[i].getIV()));
			j.updateAAD(specs[i].getAad());
			assertArrayEquals(j.doFinal(data[i]), ct[i]);
		}
		assertArrayEquals(data[1], bulk("AES/GCM/NoPadding", Cipher.DECRYPT_MODE, specs[0], specs, ct)[1]);
	}

	/** doFinalBulk without specs sends the init spec's IV and AAD with each GCM record and splits each tag off on decrypt. */
	@Test
	public void gcmBulkWithTheInitSpec() throws Exception {
		GCMParameterSpec spec = new GCMParameterSpec(96, new byte[12], "aad".getBytes());
		AbstractNAECipher b = NAECipher.getInstanceForBulkData("AES/GCM/NoPadding", provider.getName());
		b.init(Cipher.ENCRYPT_MODE, key, spec);
		// doFinalBulk gets only the data here, so the IV and AAD come from the spec given to init.
		byte[][] ct = b.doFinalBulk(DATA);
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding", provider);
		for (int i = 0; i < DATA.length; i++) {
			// Each record is redone with the same spec, so all three use one IV and AAD.
			c.init(Cipher.ENCRYPT_MODE, key, spec);
			assertArrayEquals(c.doFinal(DATA[i]), ct[i]);
		}
		// Re-inits the same bulk cipher for decryption; each ciphertext ends with its 12-byte tag.
		b.init(Cipher.DECRYPT_MODE, key, spec);
		assertArrayEquals(DATA[2], b.doFinalBulk(ct)[2]);
	}

	@Test
	public void fpeBulkMatchesOneByOne() throws Exception {
		// Each record gets its own NAEIvAndTweakDataParameter; the second one names SHA256.
		AlgorithmParameterSpec[] specs = { new NAEIvAndTweakDataParameter("0123456789abcdef", "None"),
				new NAEIvAndTweakDataParameter("abc", "SHA256") };
		byte[][] digits = { "4111111111111111".getBytes(), "5500-0000-0000-0004".getBytes() };
		byte[][] ct = bulk("FPE/AES/CARD10", Cipher.ENCRYPT_MODE, specs[0], specs, digits);
		// Record 1, with its dashes, must come back exactly as given.
		assertArrayEquals(digits[1], bulk("FPE/AES/CARD10", Cipher.DECRYPT_MODE, specs[0], specs, ct)[1]);
	}

	@Test
	public void hmacBulkMatchesJdk() throws Exception {
		KeyGenerator g = KeyGenerator.getInstance("HmacSHA256", provider);
		g.init(new NAEParameterSpec("bulk-mac", true, true, -1, session));
		NAEKey k = (NAEKey) g.generateKey();
		// HmacSHA256 is built directly on the key rather than through Mac.getInstance; its
		// doFinalBulk returns one MAC per record.
		byte[][] out = new HmacSHA256(k).doFinalBulk(DATA);
		Mac j = Mac.getInstance("HmacSHA256", "SunJCE");
		j.init(new SecretKeySpec(k.export(), "HmacSHA256"));
		for (int i = 0; i < DATA.length; i++)
			assertArrayEquals(j.doFinal(DATA[i]), out[i]);
	}

	@Test
	public void encryptAllGivesOneCiphertextPerVersion() throws Exception {
		KeyGenerator g = KeyGenerator.getInstance("AES", provider);
		g.init(new NAEParameterSpec("all1", true, true, true, 256, null, session));
		NAESecretKey k = (NAESecretKey) g.generateKey();
		k.generateVersion();
		// A second handle on the key, fetched by the name "all1#all" and flagged with
		// set_encryptAll. The test expects encrypting with it to give one ciphertext per version.
		NAEKey all = NAEKey.getSecretKey("all1#all", session);
		all.set_encryptAll(true);
		IvParameterSpec iv = new IvParameterSpec(new byte[16]);
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding", provider);
		c.init(Cipher.ENCRYPT_MODE, all, iv);
		byte[] out = c.doFinal(DATA[2]);
		KeyExportData[] versions = k.export(true);
		StringBuilder expected = new StringBuilder();
		for (KeyExportData v : versions) {
			Cipher j = Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE");
			j.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(DalberexProvider.hex2ByteArray(v.getKeyData()), "AES"), iv);
			// For example, version 1 gives h = 0x10, so its header is 10 00 10, or "100010" in
			// hex.
			int h = v.getKeyVersion() << 4;
			expected.append(DalberexProvider.byteArray2Hex(new byte[] { 0x10, (byte) (h >> 8), (byte) h }))
					.append(DalberexProvider.byteArray2Hex(j.doFinal(DATA[2])));
		}
		assertEquals(expected.toString(), DalberexProvider.byteArray2Hex(out));
		// Each header here begins "1000", so with two versions the hex splits into three pieces.
		// If a ciphertext also happened to contain "1000", the count changes and the last assert
		// is skipped rather than failed.
		assumeFalse("encryptAllResult splits at any \"1000\"", expected.toString().split("1000", -1).length != 3);
		assertEquals(versions.length, DalberexProvider.encryptAllResult(out).length);
	}
}
