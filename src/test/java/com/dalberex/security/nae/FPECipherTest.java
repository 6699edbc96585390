package com.dalberex.security.nae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

/** FPE/AES/CARDnn through the stand-in (no key cache): the server computes it. */
public class FPECipherTest {

	private static DalberexProvider provider;
	private static NAEKey key;
	private static Cipher aes;

	@BeforeClass
	public static void start() throws Exception {
		provider = StandIn.start();
		KeyGenerator kg = KeyGenerator.getInstance("AES", provider);
		kg.init(new NAEParameterSpec("fpe-aes", true, true, 256, StandIn.session()));
		key = (NAEKey) kg.generateKey();
		// the client's local rules: AES/CBC/NoPadding under the key and its default IV
		aes = Cipher.getInstance("AES/CBC/NoPadding");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.export(), "AES"),
				new IvParameterSpec(DalberexProvider.hex2ByteArray(key.getDefaultIV())));
	}

	private static String run(String alg, int mode, AlgorithmParameterSpec spec, String text) throws Exception {
		Cipher c = Cipher.getInstance(alg, provider);
		c.init(mode, key, spec);
		return new String(c.doFinal(text.getBytes(StandardCharsets.ISO_8859_1)), StandardCharsets.ISO_8859_1);
	}

	private static String local(String card, String tweak, String algo, String text, byte[] iv) {
		return new String(new FormatPreservingEncryption(card, aes, tweak, algo).performFpe(Cipher.ENCRYPT_MODE,
				text.getBytes(StandardCharsets.ISO_8859_1), iv), StandardCharsets.ISO_8859_1);
	}

	/**
	 * Each cardinality keeps the length, the alphabet and the special characters, decrypts back,
	 * and gives what the client's own FPE rules give with the exported key.
	 */
	@Test
	public void remoteKeepsFormatAndMatchesLocalRules() throws Exception {
		String[][] cases = { { "CARD10", "4111-1111-1111-1111", "[0-9]" }, { "CARD26", "hello world", "[a-z]" },
				{ "CARD62", "Ab3-xY9z.Q", "[0-9a-zA-Z]" } };
		NAEIvAndTweakDataParameter spec = new NAEIvAndTweakDataParameter("0123456789abcdef", "None");
		for (String[] c : cases) {
			String ct = run("FPE/AES/" + c[0], Cipher.ENCRYPT_MODE, spec, c[1]);
			assertEquals(local(c[0], "0123456789abcdef", "None", c[1], null), ct);
			assertNotEquals(c[1], ct);
			assertEquals(c[1].replaceAll(c[2], "x"), ct.replaceAll(c[2], "x"));
			assertEquals(c[1], run("FPE/AES/" + c[0], Cipher.DECRYPT_MODE, spec, ct));
		}
		// another tweak gives another ciphertext
		assertNotEquals(run("FPE/AES/CARD10", Cipher.ENCRYPT_MODE, spec, "4111111111111111"),
				run("FPE/AES/CARD10", Cipher.ENCRYPT_MODE, new NAEIvAndTweakDataParameter("abc", "SHA256"), "4111111111111111"));
	}

	/** A new Cipher with no spec after one with a tweak uses no tweak, on the pooled connection too. */
	@Test
	public void newCipherWithoutTweak() throws Exception {
		String pt = "4111111111111111";
		String tweaked = run("FPE/AES/CARD10", Cipher.ENCRYPT_MODE, new NAEIvAndTweakDataParameter("0123456789abcdef", "None"), pt);
		String plain = run("FPE/AES/CARD10", Cipher.ENCRYPT_MODE, null, pt);
		assertEquals(local("CARD10", null, null, pt, null), plain);
		assertNotEquals(tweaked, plain);
		assertEquals(pt, run("FPE/AES/CARD10", Cipher.DECRYPT_MODE, null, plain));
	}

	/** One Cipher re-inited with another tweak uses it: each round gives the client's own FPE rules. */
	@Test
	public void sameCipherReinitWithOtherTweak() throws Exception {
		String pt = "4111111111111111";
		Cipher c = Cipher.getInstance("FPE/AES/CARD10", provider);
		for (String tweak : new String[] { "0123456789abcdef", "fedcba9876543210", "0123456789abcdef" }) {
			NAEIvAndTweakDataParameter spec = new NAEIvAndTweakDataParameter(tweak, "None");
			c.init(Cipher.ENCRYPT_MODE, key, spec);
			String ct = new String(c.doFinal(pt.getBytes()));
			assertEquals(local("CARD10", tweak, "None", pt, null), ct);
			c.init(Cipher.DECRYPT_MODE, key, spec);
			assertEquals(pt, new String(c.doFinal(ct.getBytes())));
		}
	}

	/** One Cipher inited with a format spec, then re-inited with no spec, encrypts the whole number. */
	@Test
	public void reinitWithoutSpecDropsTheFormat() throws Exception {
		String pt = "4111111111111111";
		Cipher c = Cipher.getInstance("FPE/AES/CARD10", provider);
		c.init(Cipher.ENCRYPT_MODE, key, new FPEParameterAndFormatSpec.FPEParameterAndFormatBuilder()
				.setFpeFormat(FPEFormat.FIRST_SIX_LAST_FOUR).build());
		c.doFinal(pt.getBytes());
		c.init(Cipher.ENCRYPT_MODE, key, (AlgorithmParameterSpec) null);
		assertEquals(local("CARD10", null, null, pt, null), new String(c.doFinal(pt.getBytes())));
	}

	/**
	 * Data longer than one block (56 digits) is chained and needs an IV of 56 digit values; a
	 * single block must come without one.
	 */
	@Test
	public void chainedBlocksNeedAnIv() throws Exception {
		byte[] iv = new byte[56];
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 70; i++) {
			sb.append((i * 7) % 10);
			if (i < iv.length)
				iv[i] = (byte) (i % 10);
		}
		String pt = sb.toString();
		NAEIvAndTweakDataParameter spec = new NAEIvAndTweakDataParameter(new IvParameterSpec(iv), "abc", "SHA1");
		String ct = run("FPE/AES/CARD10", Cipher.ENCRYPT_MODE, spec, pt);
		assertEquals(local("CARD10", "abc", "SHA1", pt, iv), ct);
		assertEquals(pt, run("FPE/AES/CARD10", Cipher.DECRYPT_MODE, spec, ct));
		for (String text : new String[] { "4111111111111111", pt }) {
			try {
				run("FPE/AES/CARD10", Cipher.ENCRYPT_MODE,
						text == pt ? new NAEIvAndTweakDataParameter("abc", "SHA1") : spec, text);
				fail("accepted " + text.length() + " digits");
			} catch (NAEException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("IV"));
			}
		}
	}

	/** Init refuses tweak data of only spaces, and a versioned key (FPE carries no version header). */
	@Test
	public void blankTweakAndVersionedKeyAreRefused() throws Exception {
		KeyGenerator kg = KeyGenerator.getInstance("AES", provider);
		kg.init(new NAEParameterSpec("fpe-versioned", true, true, true, 256, null, StandIn.session()));
		Object[][] cases = { { key, new NAEIvAndTweakDataParameter("  ", "SHA1"), "Tweak Data could not be empty" },
				{ kg.generateKey(), null, "FPE doesn't support version keys." } };
		for (Object[] c : cases)
			try {
				Cipher.getInstance("FPE/AES/CARD10", provider).init(Cipher.ENCRYPT_MODE, (NAEKey) c[0], (AlgorithmParameterSpec) c[1]);
				fail("accepted " + c[2]);
			} catch (NAEException e) {
				assertEquals(c[2], e.getMessage());
			}
	}

	/**
	 * FPEParameterAndFormatSpec leaves the leading and trailing characters its FPEFormat names as
	 * they are; characters outside the alphabet are refused.
	 */
	@Test
	public void formatSpecKeepsEnds() throws Exception {
		FPEParameterAndFormatSpec spec = new FPEParameterAndFormatSpec.FPEParameterAndFormatBuilder("0123456789abcdef")
				.set_tweakAlgorithm("None").setFpeFormat(FPEFormat.FIRST_SIX_LAST_FOUR).build();
		String pt = "4111111111111111";
		String ct = run("FPE/AES/CARD10", Cipher.ENCRYPT_MODE, spec, pt);
		assertEquals("411111", ct.substring(0, 6));
		assertEquals("1111", ct.substring(12));
		assertNotEquals(pt, ct);
		assertEquals(pt, run("FPE/AES/CARD10", Cipher.DECRYPT_MODE, spec, ct));
		try {
			run("FPE/AES/CARD10", Cipher.ENCRYPT_MODE, null, "41111111abc");
			fail("letters accepted by CARD10");
		} catch (NAEException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Invalid data chunk"));
		}
	}
}
