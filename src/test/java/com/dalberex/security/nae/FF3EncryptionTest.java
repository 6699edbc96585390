/*
 * Checks FF3Encryption with a fixed vector, then with a seven-byte tweak on a card number with
 * dashes. That ciphertext must keep the length and the dash positions and decrypt back.
 */
package com.dalberex.security.nae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * FF3 (NIST SP 800-38G sample 1) and an FF3-1 round trip that keeps the format of the input.
 */
public class FF3EncryptionTest {

	private static final String KEY = "EF4359D8D580AA4F7F036D6F04FC6A94";

	@Test
	public void encryptsKeepingFormatAndDecryptsBack() throws Exception {
		FF3Encryption ff3 = new FF3Encryption(reversedKeyCipher(KEY), "D8E7920AFA330A73", "None",
				FPECharset.CARD10, "UTF-8");
		assertEquals("750918814058654607", transform(ff3, Cipher.ENCRYPT_MODE, "890121234567890000"));

		// Fourteen hex digits give a seven-byte tweak, against eight bytes in the case above.
		ff3 = new FF3Encryption(reversedKeyCipher(KEY), "D8E7920AFA330A", "None", FPECharset.CARD10, "UTF-8");
		String card = "4111-1111-1111-1111";
		String encrypted = transform(ff3, Cipher.ENCRYPT_MODE, card);
		assertNotEquals(card, encrypted);
		assertEquals(card.length(), encrypted.length());
		// Turning every digit into 9 leaves only the layout, so this checks that dashes stay in
		// place and digits stay digits.
		assertEquals(card.replaceAll("[0-9]", "9"), encrypted.replaceAll("[0-9]", "9"));
		assertEquals(card, transform(ff3, Cipher.DECRYPT_MODE, encrypted));
	}

	/**
	 * The key bytes are reversed before AES is keyed, because FF3 computes its rounds under the
	 * reversed key.
	 */
	private static Cipher reversedKeyCipher(String key) throws Exception {
		Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
		aes.init(Cipher.ENCRYPT_MODE,
				new SecretKeySpec(FF3Encryption.reverse(DalberexProvider.hex2ByteArray(key)), "AES"));
		return aes;
	}

	private static String transform(FF3Encryption ff3, int opmode, String text) {
		return new String(ff3.performFPE(opmode, text.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
	}
}
