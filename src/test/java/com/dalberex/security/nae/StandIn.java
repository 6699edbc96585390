package com.dalberex.security.nae;

import com.dalberex.standin.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Security;

/**
 * Starts the stand-in key manager server on free localhost ports, writes a properties file that
 * points the library at it, and registers a DalberexProvider configured by that file. Each test
 * class runs in its own JVM, since the configuration is static.
 */
public final class StandIn {
	public static final String USER = "alice";
	public static final String PASSWORD = "secret";
	public static final String STORE_PASS = "changeit";

	public static StandInServer server;
	public static File keyStore;
	/** When set, start() hands it to new DalberexProvider(DalberexLogService). */
	public static com.dalberex.internal.ilc.DalberexLogService logService;

	private StandIn() {
	}

	/**
	 * @param extraProperties lines added to the properties file (later lines win); "${tlsPort}"
	 *            stands for the stand-in's TLS port, "${kmipPort}" and "${kmipTlsPort}" for its KMIP ports
	 */
	public static synchronized DalberexProvider start(String... extraProperties) throws Exception {
		server = StandInServer.start(0, 0, null, STORE_PASS.toCharArray());
		server.addUser(USER, PASSWORD);
		keyStore = File.createTempFile("standin", ".p12");
		keyStore.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(keyStore)) {
			server.getTlsKeyStore().store(out, STORE_PASS.toCharArray());
		}
		StringBuilder props = new StringBuilder("Version=2.4\nNAE_IP.1=127.0.0.1\nNAE_Port=" + server.getPort()
				+ "\nProtocol=tcp\nLog_Level=NONE\nLog_Rotation=Daily\nVerify_SSL_Certificate=no\nKey_Store_Location="
				+ keyStore.getPath() + "\nKey_Store_Password=" + STORE_PASS + "\n");
		for (String line : extraProperties) {
			props.append(line.replace("${tlsPort}", Integer.toString(server.getTlsPort()))
					.replace("${kmipPort}", Integer.toString(server.getKmipPort()))
					.replace("${kmipTlsPort}", Integer.toString(server.getKmipTlsPort()))).append('\n');
		}
		File file = File.createTempFile("standin", ".properties");
		file.deleteOnExit();
		Files.write(file.toPath(), props.toString().getBytes(StandardCharsets.ISO_8859_1));
		System.setProperty("com.dalberex.security.nae.DalberexNAE_Properties_Conf_Filename", file.getPath());
		DalberexProvider provider = logService == null ? new DalberexProvider() : new DalberexProvider(logService);
		Security.addProvider(provider);
		return provider;
	}

	public static NAESession session() {
		return NAESession.getSession(USER, PASSWORD.toCharArray());
	}

	/** The job hands back the pooled connection it used, open: the next take gets the same one. */
	public static void assertJobReturnsItsConnection(NAESessionInterface s, java.util.concurrent.Callable<?> job)
			throws Exception {
		com.dalberex.internal.session.Connection before = NAESessionBase.getConnection(s);
		NAESessionBase.freeConnectionImpl(s, before, false);
		job.call();
		com.dalberex.internal.session.Connection after = NAESessionBase.getConnection(s);
		NAESessionBase.freeConnectionImpl(s, after, false);
		org.junit.Assert.assertSame(before, after);
	}
}
