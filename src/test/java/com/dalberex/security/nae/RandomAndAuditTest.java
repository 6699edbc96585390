package com.dalberex.security.nae;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

import org.junit.BeforeClass;
import org.junit.Test;

/** Random numbers from the server, and audit messages that reach its event log. */
public class RandomAndAuditTest {
	private static DalberexProvider provider;
	private static NAESession session;

	@BeforeClass
	public static void start() throws Exception {
		provider = StandIn.start();
		session = StandIn.session();
	}

	/**
	 * Two draws must differ and the first must not be all zero bytes, which catches a generator
	 * returning fixed or empty output.
	 */
	private static void assertRandom(byte[] a, byte[] b) {
		assertFalse(Arrays.equals(a, b));
		assertFalse(Arrays.equals(a, new byte[a.length]));
	}

	@Test
	public void randomBytesComeFromEachEntryPoint() throws Exception {
		SecureRandom rng = SecureRandom.getInstance("DalberexRNG", provider);
		byte[] a = new byte[5000], b = new byte[5000];
		rng.nextBytes(a);
		rng.nextBytes(b);
		assertRandom(a, b);
		NAESecureRandom direct = new NAESecureRandom(session);
		byte[] c = new byte[32], d = new byte[32];
		direct.nextBytes(c);
		direct.nextBytes(d);
		assertRandom(c, d);
		// "SHA1PRNG" is requested from this provider rather than the platform default.
		SecureRandom sha1 = SecureRandom.getInstance("SHA1PRNG", provider);
		sha1.nextBytes(c);
		sha1.nextBytes(d);
		assertRandom(c, d);
	}

	@Test
	public void eventsAndCryptoMessagesReachTheServerLog() throws Exception {
		session.logEvent("rotated <all> keys & more");
		assertTrue(StandIn.server.getEvents().contains("record event: rotated <all> keys & more"));
		KeyGenerator generator = KeyGenerator.getInstance("AES", provider);
		generator.init(new NAEParameterSpec("audited", true, true, 128, session));
		// The message is set before the encryption so that it is sent with that operation and
		// shows up as a "crypto message" event.
		session.setCryptoMessage("why: <audit> & review");
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding", provider);
		cipher.init(Cipher.ENCRYPT_MODE, generator.generateKey());
		cipher.doFinal("data".getBytes());
		assertTrue(StandIn.server.getEvents().toString(), StandIn.server.getEvents().contains("crypto message: why: <audit> & review"));
		try {
			// An empty event text must be refused with an NAEException.
			session.logEvent("");
			fail();
		} catch (NAEException expected) {
		}
	}
}
