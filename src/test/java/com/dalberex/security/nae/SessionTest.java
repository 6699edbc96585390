/*
 * Exercises session handling after StandIn.start is given a 300 ms connection timeout and a retry
 * period of 0. The tests open, close and validate sessions, list connections after a cipher job,
 * fail against a port that never answers, and refuse a wrong password. Two sessions name their
 * server explicitly through SessionLevelConfig properties instead of the provider's settings.
 */
package com.dalberex.security.nae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;

import org.junit.BeforeClass;
import org.junit.Test;

public class SessionTest {
	private static DalberexProvider provider;

	@BeforeClass
	public static void start() throws Exception {
		provider = StandIn.start("Connection_Timeout=300", "Unreachable_Server_Retry_Period=0");
	}

	@Test
	public void sessionsOpenAuthenticateAndClose() throws Exception {
		NAESession session = NAESession.getSession(StandIn.USER, StandIn.PASSWORD);
		assertEquals(StandIn.USER, session.getUser());
		assertTrue(session.getConnections().length > 0);
		session.closeSession();
		assertTrue(session.isClosed());
		try {
			// Once closeSession has run, validate must throw IllegalStateException.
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

	/** A cipher job must leave the session on its one load balancer, so getConnections still works. */
	@Test
	public void connectionsAreListedAfterACipherJob() throws Exception {
		NAESession session = StandIn.session();
		KeyGenerator generator = KeyGenerator.getInstance("AES", provider);
		generator.init(new NAEParameterSpec("session-aes", true, true, 128, session));
		generator.generateKey();
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", provider);
		cipher.init(Cipher.ENCRYPT_MODE, NAEKey.getSecretKey("session-aes", session), new IvParameterSpec(new byte[16]));
		cipher.doFinal("one block or so".getBytes());
		assertTrue(session.getConnections().length > 0);
		// The job must not move the session off load balancer 0.
		assertEquals(0, session.getCurrentLoadBalancer());
	}

	@Test(timeout = 20000)
	public void aServerThatDoesNotAnswerFailsAfterTheConnectionTimeout() throws Exception {
		// a listener whose accept queue is full drops further connection attempts unanswered
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			List<Socket> queued = new ArrayList<>();
			try {
				while (true) {
					Socket s = new Socket();
					queued.add(s);
					s.connect(silent.getLocalSocketAddress(), 300);
				}
			} catch (SocketTimeoutException full) {
			}
			Properties props = new Properties();
			props.setProperty("Version", "2.4");
			props.setProperty("NAE_IP.1", "127.0.0.1");
			props.setProperty("NAE_Port", Integer.toString(silent.getLocalPort()));
			long start = System.currentTimeMillis();
			try {
				NAESession.getSession(StandIn.USER, StandIn.PASSWORD.toCharArray(), new SessionLevelConfig(props));
				fail("a server that does not answer gave a session");
			} catch (NAEException expected) {
			}
			// The refusal must come within 10 seconds, well under the 20-second test timeout.
			assertTrue(System.currentTimeMillis() - start < 10000);
			// Closes every queued socket, the timed-out one included, before the listener closes.
			for (Socket s : queued)
				s.close();
		}
	}

	@Test
	public void aWrongPasswordIsRefused() {
		try {
			NAESession.getSession(StandIn.USER, "not-the-password".toCharArray());
			fail("a wrong password was accepted");
		} catch (NAEException expected) {
			// The refusal is identified by the message beginning "201", not just by the exception
			// type.
			assertTrue(expected.getMessage(), expected.getMessage().startsWith("201"));
		}
	}
}
