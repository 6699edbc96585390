package com.dalberex.security.nae;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import com.dalberex.internal.ilc.DalberexLogService;
import com.dalberex.standin.StandInServer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

import org.junit.Test;

public class ProviderSetupTest {

	/** Keeps what the library logs. */
	static class Recorder implements DalberexLogService {
		/**
		 * Only info, warn and error calls append here; the test only checks that the list is not
		 * empty.
		 */
		final List<String> lines = new ArrayList<>();

		public boolean isDebugEnabled() { return false; }
		public boolean isErrorEnabled() { return true; }
		public boolean isInfoEnabled() { return true; }
		public boolean isTraceEnabled() { return false; }
		public boolean isWarnEnabled() { return true; }
		public void trace(String message) { }
		public void debug(String message) { }
		public void debug(String message, Throwable t) { }
		public void info(String message) { lines.add(message); }
		public void warn(String message) { lines.add(message); }
		public void warn(String message, Throwable t) { lines.add(message); }
		public void error(String message) { lines.add(message); }
		public void error(String message, Throwable t) { lines.add(message); }
	}

	@Test
	public void builderSetsUpAProviderThatWorksOverTls() throws Exception {
		// The TLS port is read back from the server afterwards rather than fixed, so the
		// configuration below is built from it.
		StandInServer server = StandInServer.start(0, 0, null, StandIn.STORE_PASS.toCharArray());
		server.addUser(StandIn.USER, StandIn.PASSWORD);
		// Lines are separated by "\n" and encoded as ISO-8859-1. Protocol=ssl together with the
		// TLS port sends the session over TLS, and the password must match the one the server's
		// key store was started with.
		String config = "Version=2.4\nNAE_IP.1=127.0.0.1\nNAE_Port=" + server.getTlsPort()
				+ "\nProtocol=ssl\nKey_Store_Password=" + StandIn.STORE_PASS + "\nLog_Level=NONE\nLog_Rotation=Daily\n";
		// the stream is what the provider reads; the file named here is never opened
		System.setProperty("com.dalberex.security.nae.DalberexNAE_Properties_Conf_Filename", "unused.properties");
		Recorder log = new Recorder();
		DalberexProvider provider = new DalberexProvider.Builder().addLoggerService(log)
				.addKeyStore(server.getTlsKeyStore())
				.addConfigFileInputStream(new ByteArrayInputStream(config.getBytes(StandardCharsets.ISO_8859_1))).build();
		// Registering the provider globally does not replace passing it explicitly; every
		// getInstance call below still names it.
		Security.addProvider(provider);

		// The certificate is taken by alias from the key store handed to the builder and is opened
		// with the same store password.
		NAESession session = NAESession.getSession(StandIn.USER, StandIn.PASSWORD.toCharArray(),
				new NAEClientCertificate(StandInServer.TLS_ALIAS, StandIn.STORE_PASS));
		KeyGenerator generator = KeyGenerator.getInstance("AES", provider);
		generator.init(new NAEParameterSpec("tls-key", true, true, 128, session));
		generator.generateKey();
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding", provider);
		// The key is fetched again by name from the server instead of reusing the generator's
		// result, so the lookup path is exercised too.
		cipher.init(Cipher.ENCRYPT_MODE, NAEKey.getSecretKey("tls-key", session));
		byte[] encrypted = cipher.doFinal("over tls".getBytes());
		cipher.init(Cipher.DECRYPT_MODE, NAEKey.getSecretKey("tls-key", session));
		assertArrayEquals("over tls".getBytes(), cipher.doFinal(encrypted));
		assertFalse(log.lines.isEmpty());
		server.close();
	}
}
