/*
 * Checks that a logger set before the provider starts receives the library's own log lines. It
 * expects an info line with parameters from one AES encryption and an error line from a lookup of
 * a key that does not exist.
 */
package com.dalberex.security.nae;

import static org.junit.Assert.assertTrue;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

import org.junit.Test;

/** A logger handed to new DalberexProvider(DalberexLogService); its own JVM, as Config loads once. */
public class ExternalLoggerTest {

	@Test
	public void constructorLoggerGetsTheLibrarysLines() throws Exception {
		ProviderSetupTest.Recorder log = new ProviderSetupTest.Recorder();
		// Set before StandIn.start so the provider is built with this logger.
		StandIn.logService = log;
		DalberexProvider provider = StandIn.start("Log_Level=INFO");
		NAESession session = StandIn.session();
		KeyGenerator g = KeyGenerator.getInstance("AES", provider);
		g.init(new NAEParameterSpec("logged", true, true, 128, session));
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding", provider);
		c.init(Cipher.ENCRYPT_MODE, g.generateKey());
		c.doFinal("logged".getBytes());
		try {
			// This failing lookup of a missing key is what the second assertion looks for in the
			// log; the exception itself is expected and ignored.
			NAEKey.getSecretKey("missing", session).getKeySize();
		} catch (NAEException expected) {
		}
		String all = String.join("\n", log.lines);
		assertTrue(all, all.contains("[alice] [1] [op=Crypt] [logged] Success")); // info with parameters
		assertTrue(all, all.contains("refreshInfo: exception")); // error
	}
}
