/*
 * Runs local AES and HMAC in FIPS mode with the symmetric key cache and compares the provider's
 * output with the JDK's over the exported key material. It also checks that tampered padding and a
 * DESede cipher are refused. The provider and session are started once and shared by both tests.
 */
package com.dalberex.security.nae;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

import com.dalberex.internal.config.Config;

/**
 * FIPS_Mode=on with the symmetric key cache: local AES and HMAC run through FipsUtility and the
 * native library "fips" (the stand-in in stubs/native, found through java.library.path).
 */
public class FipsModeTest {

	private static DalberexProvider provider;
	private static NAESession session;

	@BeforeClass
	public static void start() throws Exception {
		provider = StandIn.start("FIPS_Mode=on", "Symmetric_Key_Cache_Enabled=tcp_ok");
		session = StandIn.session();
	}

	private static NAEKey secretKey(String alg, String name) throws Exception {
		KeyGenerator kg = KeyGenerator.getInstance(alg, provider);
		// DESede keys are asked for 168 bits, every other algorithm here for 256.
		kg.init(new NAEParameterSpec(name, true, true, alg.equals("DESede") ? 168 : 256, session));
		return (NAEKey) kg.generateKey();
	}

	/** AES (one-shot and streamed) and HMAC through the FIPS module equal the JDK over the exported key. */
	@Test
	public void aesAndHmacRunThroughTheFipsModule() throws Exception {
		assertTrue(Config.s_fipsMode);
		NAEKey key = secretKey("AES", "fips-aes");
		SecretKeySpec material = new SecretKeySpec(key.export(), "AES");
		// The provider is inited with no IV, so matching the JDK shows it used the key's default
		// IV.
		IvParameterSpec iv = new IvParameterSpec(DalberexProvider.hex2ByteArray(key.getDefaultIV()));
		byte[] data = "local AES through the FIPS module, streamed".getBytes(StandardCharsets.US_ASCII);
		for (String alg : new String[] { "AES/CBC/PKCS5Padding", "AES/CTR/NoPadding" }) {
			Cipher jdk = Cipher.getInstance(alg);
			jdk.init(Cipher.ENCRYPT_MODE, material, iv);
			byte[] expected = jdk.doFinal(data);
			Cipher c = Cipher.getInstance(alg, provider);
			c.init(Cipher.ENCRYPT_MODE, key);
			assertArrayEquals(alg, expected, c.doFinal(data));
			c.init(Cipher.DECRYPT_MODE, key);
			// Splitting at byte 20 cuts inside the second block. update may return null when it
			// has no output yet, so head is copied only when present and tail always goes at the
			// end.
			byte[] head = c.update(expected, 0, 20);
			byte[] tail = c.doFinal(expected, 20, expected.length - 20);
			byte[] plain = new byte[(head == null ? 0 : head.length) + tail.length];
			System.arraycopy(tail, 0, plain, plain.length - tail.length, tail.length);
			if (head != null)
				System.arraycopy(head, 0, plain, 0, head.length);
			assertArrayEquals(alg, data, plain);
		}
		// The local runs above must have left FIPS initialised on the session.
		assertTrue(session.isFipsInit());

		NAEKey hmacKey = secretKey("HmacSHA256", "fips-hmac");
		Mac mac = Mac.getInstance("HmacSHA256", provider);
		mac.init(hmacKey);
		Mac jdkMac = Mac.getInstance("HmacSHA256");
		jdkMac.init(new SecretKeySpec(hmacKey.export(), "HmacSHA256"));
		assertArrayEquals(jdkMac.doFinal(data), mac.doFinal(data));
	}

	/** A tampered ciphertext fails the module's padding check; a non-AES cipher is refused in FIPS mode. */
	@Test
	public void tamperedInputAndNonAesFail() throws Exception {
		NAEKey key = secretKey("AES", "fips-tamper");
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding", provider);
		c.init(Cipher.ENCRYPT_MODE, key);
		// The text is exactly 16 ASCII bytes, so PKCS5Padding adds a whole block of sixteen 0x10
		// bytes and the ciphertext is 32 bytes.
		byte[] ct = c.doFinal("one block of 16B".getBytes(StandardCharsets.US_ASCII));
		// In CBC the first ciphertext block is XORed into the decryption of the second, so
		// flipping its byte 15 flips byte 15 of the padding block.
		ct[15] ^= 1; // the last pad byte 0x10 becomes 0x11
		c.init(Cipher.DECRYPT_MODE, key);
		try {
			c.doFinal(ct);
			fail("tampered padding accepted");
		} catch (NAEException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("Invalid padding."));
		}
		NAEKey des = secretKey("DESede", "fips-des");
		Cipher d = Cipher.getInstance("DESede/CBC/PKCS5Padding", provider);
		// The refusal may come at init or at doFinal, so both steps sit in the try and both
		// exception types are caught.
		try {
			d.init(Cipher.ENCRYPT_MODE, des);
			d.doFinal(new byte[8]);
			fail("DESede ran in FIPS mode");
		} catch (GeneralSecurityException | NAEException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("not supported in FIPS mode"));
		}
	}
}
