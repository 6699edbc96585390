package com.dalberex.security.nae;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

public class CipherRulesTest {

	/**
	 * Ciphertext of a versioned key starts with 0x10 and two bytes holding version << 4; decryption
	 * reads the version back and strips the header. Both cipher families (AdvAbstractNAECipher and
	 * AbstractNAECipher) must agree on it, and version 0 (a non-versioned key) writes no header.
	 */
	@Test
	public void versionHeaderWrittenAndReadBack() {
		AdvAbstractNAECipher adv = new NAEAESCipher.CBCPKCS5Padding();
		AbstractNAECipher plain = new NAERSACipher.PKCS1Padding();
		byte[] data = { 1, 2, 3, 4, 5 };
		for (int version : new int[] { 1, 15, 300, 2047 }) {
			byte[] buf = Arrays.copyOf(data, data.length + 3);
			assertEquals(data.length + 3, adv.writeVersionHeader(version, buf, 0, data.length));
			assertEquals(0x10, buf[0]);

			byte[] out = new byte[data.length];
			assertEquals(version, adv.readVersionHeader(buf, 0, buf.length, out));
			assertArrayEquals(data, out);
			out = new byte[data.length];
			assertEquals(version, plain.readVersionHeader(buf, 0, buf.length, out));
			assertArrayEquals(data, out);

			byte[] buf2 = Arrays.copyOf(data, data.length + 3);
			plain.writeVersionHeader(version, buf2, 0, data.length);
			assertArrayEquals(buf, buf2);
		}
		byte[] buf = Arrays.copyOf(data, data.length + 3);
		assertEquals(data.length, adv.writeVersionHeader(0, buf, 0, data.length));
		assertArrayEquals(Arrays.copyOf(data, data.length + 3), buf);
		assertEquals(-1, adv.readVersionHeader(data, 0, data.length, new byte[data.length]));
	}

	/**
	 * PKCS5Padding always adds a block: the last partial block is filled and an aligned input gets
	 * a whole extra block. NoPadding only rounds a partial block up. A versioned key adds the
	 * 3-byte header on top.
	 */
	@Test
	public void outputSizePadsLastBlock() {
		NAEAESCipher pkcs5 = new NAEAESCipher.CBCPKCS5Padding();
		NAEAESCipher noPad = new NAEAESCipher.CBCNoPadding();
		pkcs5.getContext().set_key(new NAESecretKey("k#0", null));
		noPad.getContext().set_key(new NAESecretKey("k#0", null));
		assertEquals(32, pkcs5.engineGetOutputSize(20));
		assertEquals(48, pkcs5.engineGetOutputSize(32));
		assertEquals(32, noPad.engineGetOutputSize(20));
		assertEquals(32, noPad.engineGetOutputSize(32));

		pkcs5.getContext().set_key(new NAESecretKey("k#3", null));
		noPad.getContext().set_key(new NAESecretKey("k#3", null));
		assertEquals(51, pkcs5.engineGetOutputSize(32));
		assertEquals(35, noPad.engineGetOutputSize(32));
	}

	/**
	 * Only Cipher.ENCRYPT_MODE (1) and DECRYPT_MODE (2) may start a cipher through init; the check
	 * comes before the key is looked at, so no server is needed to reject the others.
	 */
	@Test
	public void initRejectsOtherOperationModes() throws Exception {
		for (int opmode : new int[] { 0, 3, 4, -1 }) {
			try {
				new NAEAESCipher.CBCPKCS5Padding().init(opmode, null, null);
				fail("opmode " + opmode + " accepted");
			} catch (NAEException e) {
				assertEquals("Invalid operation mode", e.getMessage());
			}
		}
		for (int opmode : new int[] { 1, 2 }) {
			try {
				new NAEAESCipher.CBCPKCS5Padding().init(opmode, null, null);
				fail("null key accepted");
			} catch (NAEException e) {
				assertEquals("Not a valid key", e.getMessage());
			}
		}
	}
}
