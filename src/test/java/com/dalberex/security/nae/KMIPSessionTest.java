/*
 * Runs KMIP sessions over the TLS port. One test queues two key generations in a batching session
 * and checks that another session sees nothing until sendBatch. The other checks that a bad
 * password surfaces as an NAEException mentioning Authentication.
 */
package com.dalberex.security.nae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.crypto.KeyGenerator;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * KMIP sessions over the stand-in's KMIP TLS port: a batching session sends its queued requests
 * in one message, and a wrong password is refused.
 */
public class KMIPSessionTest {
	static DalberexProvider provider;

	@BeforeClass
	public static void start() throws Exception {
		provider = StandIn.start("Protocol=ssl", "KMIP_Port=${kmipTlsPort}");
	}

	@Test
	public void batchIsSentInOneMessageWhenEnded() throws Exception {
		KMIPSession batching = KMIPSession.getSession(StandIn.USER, StandIn.PASSWORD);
		// Batching is switched on before the generator runs, so both generateKey calls are queued
		// instead of sent.
		batching.isBatching.set(true);
		KeyGenerator g = KeyGenerator.getInstance("AES", provider);
		for (String name : new String[] { "b1", "b2" }) {
			g.init(new NAEParameterSpec(name, 128, null, batching));
			g.generateKey();
		}
		KMIPSession other = KMIPSession.getSession(StandIn.USER, StandIn.PASSWORD.toCharArray());
		// The second session must find no keys yet; after sendBatch returns two results, it finds
		// both.
		assertTrue(other.locate(null).isEmpty());
		assertEquals(2, batching.sendBatch().size());
		assertEquals(2, other.locate(null).size());
	}

	@Test
	public void wrongPasswordIsRefused() {
		try {
			// The refusal shows up on the first request, locate, not on getSession.
			KMIPSession.getSession(StandIn.USER, "wrong").locate(null);
			fail("wrong password accepted");
		} catch (NAEException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Authentication"));
		}
	}
}
