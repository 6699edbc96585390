/*
 * Encrypts one value through the DI search entry points with a versioned key. The expected output
 * is rebuilt with SunJCE from every exported version except version 2, which the test marks
 * Retired. For each kept version in export order, the expected bytes are a 3-byte version header
 * followed by that version's AES-CBC ciphertext under the shared zero IV, compared as hex.
 */
package com.dalberex.security.nae;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

/** DI search (engineInitDI/engineDoFinalDI) through the library against the stand-in server. */
public class ServerDiSearchTest {
	private static DalberexProvider provider;
	private static NAESession session;

	@BeforeClass
	public static void start() throws Exception {
		provider = StandIn.start();
		session = StandIn.session();
	}

	@Test
	public void diSearchGivesOneCiphertextPerActiveOrRestrictedVersion() throws Exception {
		KeyGenerator g = KeyGenerator.getInstance("AES", provider);
		g.init(new NAEParameterSpec("di1", true, true, true, 256, null, session));
		NAESecretKey k = (NAESecretKey) g.generateKey();
		k.generateVersion();
		k.generateVersion();
		// Version 1 is kept in the search as Restricted, while version 2 is retired and skipped in
		// the loop below.
		k.modifyVersion(1, "Restricted");
		k.modifyVersion(2, "Retired");
		KeyExportData[] versions = k.export(true);
		byte[] plain = "search me".getBytes(StandardCharsets.US_ASCII);
		IvParameterSpec iv = new IvParameterSpec(new byte[16]);
		AbstractNAECipher c = NAECipher.getInstanceForBulkData("AES/CBC/PKCS5Padding", provider.getName());
		c.engineInitDI(Cipher.ENCRYPT_MODE, NAEKey.getSecretKey("di1", session), iv, null, "db-1",
				"mac-of-row".getBytes(StandardCharsets.US_ASCII));
		byte[] out = c.engineDoFinalDI(plain, 0, plain.length, plain.length);
		StringBuilder expected = new StringBuilder();
		for (KeyExportData v : versions) {
			if (v.getKeyVersion() == 2)
				continue; // retired: not searched
			Cipher j = Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE");
			j.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(DalberexProvider.hex2ByteArray(v.getKeyData()), "AES"), iv);
			// The header is 0x10 followed by the version shifted left four bits, written as two
			// bytes. For example, version 3 gives h = 0x30 and the bytes 10 00 30.
			int h = v.getKeyVersion() << 4;
			expected.append(DalberexProvider.byteArray2Hex(new byte[] { 0x10, (byte) (h >> 8), (byte) h }))
					.append(DalberexProvider.byteArray2Hex(j.doFinal(plain)));
		}
		assertEquals(expected.toString(), DalberexProvider.byteArray2Hex(out));
	}
}
