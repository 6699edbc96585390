package com.dalberex.security.nae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

public class SessionTest {

	@BeforeClass
	public static void start() throws Exception {
		StandIn.start();
	}

	@Test
	public void sessionsOpenAuthenticateAndClose() throws Exception {
		NAESession session = NAESession.getSession(StandIn.USER, StandIn.PASSWORD);
		assertEquals(StandIn.USER, session.getUser());
		assertTrue(session.getConnections().length > 0);
		session.closeSession();
		assertTrue(session.isClosed());
		try {
			session.validate();
			fail("a closed session was still valid");
		} catch (IllegalStateException expected) {
		}

		Properties props = new Properties();
		props.setProperty("Version", "2.4");
		props.setProperty("NAE_IP.1", "127.0.0.1");
		props.setProperty("NAE_Port", Integer.toString(StandIn.server.getPort()));
		NAESession perSession = NAESession.getSession(StandIn.USER, StandIn.PASSWORD.toCharArray(),
				new SessionLevelConfig(props));
		assertFalse(perSession.isClosed());
		perSession.closeSession();
	}

	@Test
	public void aWrongPasswordIsRefused() {
		try {
			NAESession.getSession(StandIn.USER, "not-the-password".toCharArray());
			fail("a wrong password was accepted");
		} catch (NAEException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().startsWith("201"));
		}
	}
}
