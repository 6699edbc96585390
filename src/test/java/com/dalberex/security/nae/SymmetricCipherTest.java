/*
 * Checks the provider's symmetric ciphers by encrypting and decrypting one fixed plaintext and
 * comparing the ciphertext with Bouncy Castle under the same exported key bytes and IV. A one-time
 * setup starts the server through StandIn, registers both providers and opens one session that
 * every test shares, and newKey creates a uniquely named key on that server and reads it back
 * through the session. Further tests cover the NAECipher and getCipher entry points, a
 * provider-specific padding, DES parameter encoding, failure cases and external key versions.
 */
package com.dalberex.security.nae;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.AlgorithmParameters;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;

public class SymmetricCipherTest {
	private static DalberexProvider provider;
	private static NAESession session;
	/**
	 * 32 bytes, a whole number of both 8- and 16-byte blocks, so the NoPadding modes accept it
	 * without error.
	 */
	private static final byte[] PLAIN = "0123456789abcdef0123456789ABCDEF".getBytes();

	@BeforeClass
	public static void start() throws Exception {
		provider = StandIn.start();
		// Needed so that check can ask for reference ciphers from the "BC" provider.
		Security.addProvider(new BouncyCastleProvider());
		session = StandIn.session();
	}

	private static NAESecretKey newKey(String algorithm, int size) throws Exception {
		// Keys stay on the server for the whole class, so the nanoTime suffix keeps repeated calls
		// for the same algorithm from colliding.
		String name = algorithm + "-" + System.nanoTime();
		KeyGenerator generator = KeyGenerator.getInstance(algorithm, provider);
		generator.init(new NAEParameterSpec(name, true, true, size, session));
		generator.generateKey();
		return NAEKey.getSecretKey(name, session);
	}

	/** Encrypts and decrypts PLAIN, and checks the ciphertext against Bouncy Castle with the same key and IV. */
	private static void check(Cipher cipher, String bcName, NAESecretKey key, byte[] iv) throws Exception {
		IvParameterSpec spec = iv == null ? null : new IvParameterSpec(iv);
		cipher.init(Cipher.ENCRYPT_MODE, key, spec);
		byte[] encrypted = cipher.doFinal(PLAIN);
		cipher.init(Cipher.DECRYPT_MODE, key, spec);
		assertArrayEquals(bcName, PLAIN, cipher.doFinal(encrypted));
		Cipher reference = Cipher.getInstance(bcName, "BC");
		// The exported raw key bytes let Bouncy Castle encrypt locally, so equal ciphertext shows
		// that mode, padding and IV handling match.
		reference.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.export(), key.getAlgorithm()), spec);
		assertArrayEquals(bcName, reference.doFinal(PLAIN), encrypted);
	}

	@Test
	public void everyRegisteredSymmetricCipherMatchesBouncyCastle() throws Exception {
		String[][] table = { { "AES", "256", "CBC/PKCS5Padding", "CBC/NoPadding", "ECB/PKCS5Padding", "ECB/NoPadding",
				"CTR/NoPadding" }, { "DES", "64", "CBC/PKCS5Padding", "CBC/NoPadding", "ECB/PKCS5Padding", "ECB/NoPadding" },
				{ "DESede", "168", "CBC/PKCS5Padding", "CBC/NoPadding", "ECB/PKCS5Padding", "ECB/NoPadding" },
				{ "ARIA", "128", "CBC/PKCS5Padding", "CBC/NoPadding", "ECB/PKCS5Padding", "ECB/NoPadding" },
				{ "SEED", "128", "CBC/PKCS5Padding", "CBC/NoPadding", "ECB/PKCS5Padding", "ECB/NoPadding" } };
		for (String[] row : table) {
			NAESecretKey key = newKey(row[0], Integer.parseInt(row[1]));
			// DES and DESede have 8-byte blocks, so the 16-byte text is cut to its first 8 bytes,
			// "an iv of"; AES, ARIA and SEED use all 16.
			byte[] iv = Arrays.copyOf("an iv of 16 byte".getBytes(), row[0].startsWith("DES") ? 8 : 16);
			// The bare algorithm name is compared with ECB/PKCS5Padding, so this checks that
			// default, with no IV.
			check(Cipher.getInstance(row[0], provider), row[0] + "/ECB/PKCS5Padding", key, null);
			for (int i = 2; i < row.length; i++) {
				String name = row[0] + "/" + row[i];
				// ECB takes no IV, so only the other modes get one.
				check(Cipher.getInstance(name, provider), name, key, name.contains("ECB") ? null : iv);
			}
		}
		// RC4 is a stream cipher and gets no IV.
		check(Cipher.getInstance("RC4", provider), "RC4", newKey("RC4", 128), null);
	}

	@Test
	public void otherEntryPointsAndDesParameters() throws Exception {
		NAESecretKey key = newKey("DESede", 168);
		byte[] iv = "8 bytes!".getBytes();
		// The same check through the lookup by provider name instead of Cipher.getInstance.
		check(NAECipher.getNAECipherInstance("DESede/CBC/PKCS5Padding", "DalberexProvider"), "DESede/CBC/PKCS5Padding",
				key, iv);
		CipherSpi spi = DalberexProvider.getCipher("DESede/CBC/DalberexPadding");
		// getCipher must map this transformation directly to the nested SPI class.
		assertEquals(NAEDESedeCipher.CBCDalberexPadding.class, spi.getClass());
		// With no reference cipher for this padding, it is checked only by a round trip.
		Cipher padded = Cipher.getInstance("DESede/CBC/DalberexPadding", provider);
		padded.init(Cipher.ENCRYPT_MODE, key);
		byte[] encrypted = padded.doFinal(PLAIN);
		padded.init(Cipher.DECRYPT_MODE, key);
		assertArrayEquals(PLAIN, padded.doFinal(encrypted));

		// Parameters encoded by the DESede implementation are decoded by the DES one, so the IV
		// must come back unchanged across the two.
		AlgorithmParameters params = AlgorithmParameters.getInstance("DESede", provider);
		params.init(new IvParameterSpec(iv));
		AlgorithmParameters decoded = AlgorithmParameters.getInstance("DES", provider);
		decoded.init(params.getEncoded());
		assertArrayEquals(iv, decoded.getParameterSpec(IvParameterSpec.class).getIV());
	}

	@Test
	public void missingKeyAndBadNoPaddingLengthFail() throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding", provider);
		// Any exception passes, because the missing key may be reported either at init or at
		// doFinal.
		try {
			cipher.init(Cipher.ENCRYPT_MODE, NAEKey.getSecretKey("no-such-key", session));
			cipher.doFinal(PLAIN);
			fail("a key that does not exist was used");
		} catch (Exception expected) {
		}
		cipher.init(Cipher.ENCRYPT_MODE, newKey("AES", 128));
		try {
			// Five bytes are not a whole 16-byte AES block, which NoPadding cannot encrypt.
			cipher.doFinal("five!".getBytes());
			fail("NoPadding accepted a partial block");
		} catch (NAEException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("IllegalBlockSize"));
		}
	}

	/** An external-version spec takes the version header out of the ciphertext, and decrypt reads it back from the spec. */
	@Test
	public void externalVersionTravelsInTheSpec() throws Exception {
		String name = "ext-" + System.nanoTime();
		KeyGenerator generator = KeyGenerator.getInstance("AES", provider);
		generator.init(new NAEParameterSpec(name, true, true, true, 256, null, session));
		NAESecretKey key = (NAESecretKey) generator.generateKey();
		key.generateVersion();
		IvParameterSpec iv = new IvParameterSpec("an iv of 16 byte".getBytes());
		NAEIvAndTweakDataParameter spec = new NAEIvAndTweakDataParameter(iv, null, null, null, true, null);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", provider);
		cipher.init(Cipher.ENCRYPT_MODE, key, spec);
		byte[] encrypted = cipher.doFinal(PLAIN);
		// Encryption writes the key version into the spec; the expected three bytes are compared
		// as they are.
		assertArrayEquals(new byte[] { 0x10, 0, 0x20 }, spec.getKeyVersion());
		Cipher reference = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
		// Plain Bouncy Castle CBC output under the hex-decoded data of export(true)[1] must equal
		// the ciphertext, so no version header sits inside it.
		reference.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(DalberexProvider.hex2ByteArray(key.export(true)[1].getKeyData()), "AES"), iv);
		assertArrayEquals(reference.doFinal(PLAIN), encrypted);
		// A second new version makes the one used to encrypt no longer the latest, so decryption
		// can only succeed by taking the version from the spec.
		key.generateVersion();
		cipher.init(Cipher.DECRYPT_MODE, key, new NAEIvAndTweakDataParameter(iv, null, null, null, true, spec.getKeyVersion()));
		assertArrayEquals(PLAIN, cipher.doFinal(encrypted));
	}
}
