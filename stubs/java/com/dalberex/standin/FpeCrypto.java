/*
 * Stand-in for the key manager server (test and demo use only; not the real server).
 */
package com.dalberex.standin;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

import com.dalberex.security.nae.StandInFpe;

/**
 * FPE/AES/CARD10, CARD26 and CARD62 of the stand-in: the whole input is gathered, then put through the
 * library's FormatPreservingEncryption over AES/CBC/NoPadding with the key and its default IV, as the
 * client's local path does. UNICODE needs the client's character set, which the request does not carry.
 */
final class FpeCrypto {

	private FpeCrypto() {
	}

	static Ciphers.Transform forKey(boolean encrypt, KeyVault.Key key, int version, String algorithm, byte[] iv,
			String tweakData, String tweakAlgorithm) throws GeneralSecurityException, Fault {
		String[] parts = algorithm.split("/");
		if (parts.length != 3 || !parts[1].equals("AES") || !parts[2].matches("CARD(10|26|62)"))
			throw new Fault(Fault.ALGORITHM, "The stand-in does not serve " + algorithm);
		if (!key.algorithm.equals("AES"))
			throw new Fault(Fault.ALGORITHM, "Key " + key.name + " is a " + key.algorithm + " key, not AES");
		KeyVault.Version v = version >= 0 ? key.version(version) : key.versioned ? key.current() : key.version(0);
		if (v == null)
			throw new Fault(Fault.BAD_VERSION, "Key " + key.name + " has no such version");
		Cipher aes = Ciphers.cipher("AES/CBC/NoPadding", Cipher.ENCRYPT_MODE, v.material, v.defaultIv);
		ByteArrayOutputStream input = new ByteArrayOutputStream();
		return new Ciphers.Transform() {
			public byte[] update(byte[] in) {
				input.writeBytes(in);
				return Ciphers.EMPTY;
			}

			public byte[] doFinal() {
				return StandInFpe.transform(parts[2], aes, tweakData, tweakAlgorithm,
						encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, input.toByteArray(), iv);
			}
		};
	}
}
