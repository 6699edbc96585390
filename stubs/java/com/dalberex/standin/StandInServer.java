/*
 * Stand-in for the key manager server (test and demo use only; not the real server).
 */
package com.dalberex.standin;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * A small working stand-in for the key manager server, for tests and the demo: it speaks the NAE XML
 * protocol over plain TCP and TLS on localhost, keeps users and keys in memory, generates keys with the
 * JDK and Bouncy Castle and does the crypto with the stored key material.
 *
 * <pre>
 * java -cp &lt;classes&gt; com.dalberex.standin.StandInServer --port 9000 [--tls-port 9443 [--keystore file --storepass pw]]
 *      [--user name:password ...] [--ca name ...] [--no-banner]
 * </pre>
 *
 * In-process: {@code StandInServer s = StandInServer.start(0); s.getPort(); s.addUser(u, p); s.close();}
 */
public final class StandInServer implements Closeable {

	/** A user of the stand-in: name, password and the groups it belongs to. */
	static final class User {
		final String name;
		String password;
		boolean modifyUserInfo;
		final Set<String> groups = ConcurrentHashMap.newKeySet();
		/** Custom attributes given at creation: name to the Base64 value as sent. */
		final Map<String, String> attributes = new ConcurrentHashMap<>();

		User(String name, String password) {
			this.name = name;
			this.password = password;
		}
	}

	/** Alias of the server key in a keystore the stand-in makes itself. */
	public static final String TLS_ALIAS = "standin";

	final Map<String, User> users = new ConcurrentHashMap<>();
	final KeyVault vault = new KeyVault();
	/** User groups (a group exists once created or once a user is put in it). */
	final Set<String> groups = ConcurrentHashMap.newKeySet();
	/** Certificate authorities by name: their key and self-signed certificate. */
	final Map<String, KeyStore.PrivateKeyEntry> authorities = new ConcurrentHashMap<>();
	private final java.util.List<String> events = new java.util.concurrent.CopyOnWriteArrayList<>();
	volatile boolean banner = true;
	private volatile boolean verbose;
	private final ServerSocket plain;
	private final ServerSocket tls;
	private final KeyStore tlsKeyStore;
	private final KmipServer kmip;
	private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

	private StandInServer(int port, int tlsPort, KeyStore keyStore, char[] storePass)
			throws IOException, GeneralSecurityException {
		InetAddress local = InetAddress.getLoopbackAddress();
		plain = new ServerSocket(port, 50, local);
		tlsKeyStore = keyStore;
		if (tlsPort >= 0) {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, storePass);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), new TrustManager[] { new AnyClient() }, new SecureRandom());
			SSLServerSocket s = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(tlsPort, 50, local);
			s.setEnabledProtocols(new String[] { "TLSv1.3", "TLSv1.2" });
			s.setWantClientAuth(true);
			tls = s;
		} else
			tls = null;
		listen(plain);
		if (tls != null)
			listen(tls);
		kmip = new KmipServer(this, tls == null ? null : keyStore, storePass);
	}

	/** Starts a plain TCP stand-in on the port (0: a free one) of 127.0.0.1. */
	public static StandInServer start(int port) throws IOException, GeneralSecurityException {
		return new StandInServer(port, -1, null, null);
	}

	/**
	 * Starts the stand-in on a plain port and a TLS port (0: free ones). The TLS key comes from the
	 * keystore, or, when it is null, from a self-signed localhost certificate the stand-in makes.
	 */
	public static StandInServer start(int port, int tlsPort, KeyStore keyStore, char[] storePass)
			throws IOException, GeneralSecurityException {
		if (keyStore == null) {
			storePass = storePass == null ? "changeit".toCharArray() : storePass;
			keyStore = selfSignedKeyStore(storePass);
		}
		return new StandInServer(port, tlsPort, keyStore, storePass);
	}

	public int getPort() {
		return plain.getLocalPort();
	}

	/** The TLS port, or -1 when TLS is off. */
	public int getTlsPort() {
		return tls == null ? -1 : tls.getLocalPort();
	}

	/** The KMIP ports (TCP, and TLS or -1), free ones of 127.0.0.1. */
	public int getKmipPort() {
		return kmip.getPort();
	}

	public int getKmipTlsPort() {
		return kmip.getTlsPort();
	}

	/** The keystore holding the TLS key and certificate (null when TLS is off). */
	public KeyStore getTlsKeyStore() {
		return tlsKeyStore;
	}

	public void addUser(String name, String password) {
		users.put(name, new User(name, password));
	}

	/** Puts a user in a group; key permissions are granted to groups. */
	public void addUserToGroup(String name, String group) {
		users.get(name).groups.add(group);
		groups.add(group);
	}

	/** Makes a certificate authority the stand-in signs certificates with; returns its certificate. */
	public X509Certificate addAuthority(String name) throws GeneralSecurityException {
		return CertRequests.addAuthority(this, name);
	}

	/** Audit events the clients recorded (RecordEvent messages and crypto messages), oldest first. */
	public java.util.List<String> getEvents() {
		return events;
	}

	void event(String message) {
		events.add(message);
		log("event: " + message);
	}

	/** Whether the handshake answer starts with a Banner (the default). */
	public void setBanner(boolean on) {
		banner = on;
	}

	public void setVerbose(boolean on) {
		verbose = on;
	}

	void log(String message) {
		if (verbose)
			System.err.println("[stand-in] " + message);
	}

	@Override
	public void close() {
		kmip.close();
		for (ServerSocket s : new ServerSocket[] { plain, tls })
			try {
				if (s != null)
					s.close();
			} catch (IOException ignored) {
			}
		for (Socket c : clients)
			try {
				c.close();
			} catch (IOException ignored) {
			}
	}

	private void listen(ServerSocket server) {
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					s.setTcpNoDelay(true);
					clients.add(s);
					Thread c = new Thread(() -> {
						try {
							new ClientSession(this, s).run();
						} finally {
							clients.remove(s);
						}
					}, "stand-in client " + s.getPort());
					c.setDaemon(true);
					c.start();
				} catch (IOException e) {
					if (!server.isClosed())
						log("accept: " + e);
				}
			}
		}, "stand-in accept " + server.getLocalPort());
		t.setDaemon(true);
		t.start();
	}

	/** A PKCS12 keystore with an RSA key and a self-signed certificate for localhost / 127.0.0.1. */
	static KeyStore selfSignedKeyStore(char[] pass) throws GeneralSecurityException, IOException {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair kp = g.generateKeyPair();
		X500Name dn = new X500Name("CN=localhost, O=Stand-in key manager");
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(dn, BigInteger.valueOf(now),
				new Date(now - 3600_000L), new Date(now + 3650L * 86400_000L), dn, kp.getPublic());
		X509Certificate cert;
		try {
			b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
					new GeneralName(GeneralName.dNSName, "localhost"), new GeneralName(GeneralName.iPAddress, "127.0.0.1") }));
			cert = new JcaX509CertificateConverter()
					.getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
		} catch (org.bouncycastle.operator.OperatorCreationException | org.bouncycastle.cert.CertIOException e) {
			throw new GeneralSecurityException(e);
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry(TLS_ALIAS, kp.getPrivate(), pass, new Certificate[] { cert });
		return ks;
	}

	/** Takes any client certificate: client certificates only identify, the stand-in checks passwords. */
	private static final class AnyClient implements X509TrustManager {
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}

	/** Runs the stand-in until it is killed. A --keystore file that does not exist is made and saved there. */
	public static void main(String[] args) throws Exception {
		int port = 9000;
		int tlsPort = -1;
		String keystore = null;
		char[] pass = "changeit".toCharArray();
		java.util.List<String[]> users = new java.util.ArrayList<>();
		java.util.List<String> authorities = new java.util.ArrayList<>();
		boolean banner = true;
		boolean verbose = false;
		for (int i = 0; i < args.length; i++) {
			switch (args[i]) {
			case "--port": port = Integer.parseInt(args[++i]); break;
			case "--tls-port": tlsPort = Integer.parseInt(args[++i]); break;
			case "--keystore": keystore = args[++i]; break;
			case "--storepass": pass = args[++i].toCharArray(); break;
			case "--user": users.add(args[++i].split(":", 2)); break;
			case "--ca": authorities.add(args[++i]); break;
			case "--no-banner": banner = false; break;
			case "--verbose": verbose = true; break;
			default:
				System.err.println("usage: StandInServer --port N [--tls-port N [--keystore file --storepass pw]]"
						+ " [--user name:password ...] [--ca name ...] [--no-banner] [--verbose]");
				System.exit(2);
			}
		}
		KeyStore ks = null;
		if (tlsPort >= 0 && keystore != null) {
			File f = new File(keystore);
			if (f.exists()) {
				ks = KeyStore.getInstance("PKCS12");
				try (InputStream in = new FileInputStream(f)) {
					ks.load(in, pass);
				}
			} else {
				ks = selfSignedKeyStore(pass);
				try (OutputStream out = new FileOutputStream(f)) {
					ks.store(out, pass);
				}
			}
		}
		StandInServer s = tlsPort >= 0 ? start(port, tlsPort, ks, pass) : start(port);
		s.setBanner(banner);
		s.setVerbose(verbose);
		for (String[] u : users)
			s.addUser(u[0], u.length > 1 ? u[1] : "");
		for (String ca : authorities)
			s.addAuthority(ca);
		System.out.println("StandInServer listening on 127.0.0.1 tcp port " + s.getPort()
				+ (s.getTlsPort() >= 0 ? ", tls port " + s.getTlsPort() : "") + ", kmip port " + s.getKmipPort()
				+ (s.getKmipTlsPort() >= 0 ? ", kmip tls port " + s.getKmipTlsPort() : ""));
		System.out.flush();
		Thread.currentThread().join();
	}
}
