/*
 * Checks FF1Encryption against fixed vectors. Each case builds an AES/ECB/NoPadding cipher from a
 * hex key, encrypts a plaintext to the expected string and decrypts it back with the same
 * instance. Each key size is tried once without a tweak and twice with one.
 */
package com.dalberex.security.nae;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * FF1 against the NIST SP 800-38G FF1 sample vectors (AES-128 and AES-256, radix 10 and 36).
 */
public class FF1EncryptionTest {

	private static final String KEY_128 = "2B7E151628AED2A6ABF7158809CF4F3C";
	/**
	 * Appending 32 more hex digits gives 64, that is a 32-byte AES-256 key.
	 */
	private static final String KEY_256 = KEY_128 + "EF4359D8D580AA4F7F036D6F04FC6A94";
	/**
	 * Ten digits followed by 26 lowercase letters make a radix-36 alphabet.
	 */
	private static final FPECharset RADIX_36 = new FPECharset("0123456789abcdefghijklmnopqrstuvwxyz");

	@Test
	public void matchesNistSampleVectors() throws Exception {
		check(KEY_128, null, FPECharset.CARD10, "0123456789", "2433477484");
		check(KEY_128, "39383736353433323130", FPECharset.CARD10, "0123456789", "6124200773");
		check(KEY_128, "3737373770717273373737", RADIX_36, "0123456789abcdefghi", "a9tv40mll9kdu509eum");
		check(KEY_256, null, FPECharset.CARD10, "0123456789", "6657667009");
		check(KEY_256, "39383736353433323130", FPECharset.CARD10, "0123456789", "1001623463");
		check(KEY_256, "3737373770717273373737", RADIX_36, "0123456789abcdefghi", "xs8a0azh2avyalyzuwd");
	}

	private static void check(String key, String tweak, FPECharset charset, String plain, String expected)
			throws Exception {
		// Only the forward AES block is used, so the cipher stays in ENCRYPT_MODE even when
		// performFPE decrypts.
		Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(DalberexProvider.hex2ByteArray(key), "AES"));
		FF1Encryption ff1 = new FF1Encryption(aes, tweak, "None", charset, "UTF-8");

		byte[] cipherText = ff1.performFPE(Cipher.ENCRYPT_MODE, plain.getBytes(StandardCharsets.UTF_8));
		assertEquals(expected, new String(cipherText, StandardCharsets.UTF_8));
		assertEquals(plain, new String(ff1.performFPE(Cipher.DECRYPT_MODE, cipherText), StandardCharsets.UTF_8));
	}
}
