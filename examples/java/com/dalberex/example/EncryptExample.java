/*
 * Registers the provider, opens a session with the user name and password from the first two
 * arguments, and creates a 256-bit AES key on the key manager under a new name. It then looks the
 * key up by that name, encrypts the message with AES/CBC/PKCS5Padding under a random IV, prints
 * the result in hex, and decrypts it again with the same key and IV.
 */
package com.dalberex.example;

import com.dalberex.security.nae.DalberexProvider;
import com.dalberex.security.nae.NAEKey;
import com.dalberex.security.nae.NAEParameterSpec;
import com.dalberex.security.nae.NAESession;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Registers the provider, opens a session on the key manager, generates an AES key there and
 * encrypts and decrypts a message with it. Usage: EncryptExample user password [message]
 */
public class EncryptExample {

	public static void main(String[] args) throws Exception {
		DalberexProvider provider = new DalberexProvider();
		Security.addProvider(provider);
		NAESession session = NAESession.getSession(args[0], args[1].toCharArray());

		// The current time in milliseconds gives each run a different key name, as long as two
		// runs do not start in the same millisecond.
		String keyName = "example-" + System.currentTimeMillis();
		KeyGenerator generator = KeyGenerator.getInstance("AES", provider);
		generator.init(new NAEParameterSpec(keyName, true, true, 256, session));
		generator.generateKey();
		// The key is fetched by its name through the session, not taken from the generator's
		// return value.
		SecretKey key = NAEKey.getSecretKey(keyName, session);

		String message = args.length > 2 ? args[2] : "Hello from the key manager";
		// 16 bytes is the AES block size, which is the IV length CBC mode takes.
		byte[] ivBytes = new byte[16];
		new SecureRandom().nextBytes(ivBytes);
		IvParameterSpec iv = new IvParameterSpec(ivBytes);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", provider);
		cipher.init(Cipher.ENCRYPT_MODE, key, iv);
		byte[] encrypted = cipher.doFinal(message.getBytes(StandardCharsets.UTF_8));
		System.out.println("Encrypted with key " + keyName + ": " + DalberexProvider.byteArray2Hex(encrypted));

		// Decryption reuses the same IV; with any other IV the first decrypted block would come
		// out wrong.
		cipher.init(Cipher.DECRYPT_MODE, key, iv);
		System.out.println("Decrypted: " + new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8));
		session.closeSession();
	}
}
