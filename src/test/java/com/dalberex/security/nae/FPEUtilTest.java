package com.dalberex.security.nae;

import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class FPEUtilTest {

	/** FF1's PRF (NIST SP 800-38G) is the last block of AES-CBC with a zero IV over P || Q. */
	@Test
	public void prfIsCbcMacWithZeroIv() throws Exception {
		SecretKeySpec key = new SecretKeySpec(new byte[16], "AES");
		byte[] data = new byte[32];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 7 + 1);
		}
		Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
		ecb.init(Cipher.ENCRYPT_MODE, key);
		Cipher cbc = Cipher.getInstance("AES/CBC/NoPadding");
		cbc.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[16]));

		byte[] expected = Arrays.copyOfRange(cbc.doFinal(data), 16, 32);
		assertArrayEquals(expected, FPEUtil.prf(ecb, data));
	}
}
