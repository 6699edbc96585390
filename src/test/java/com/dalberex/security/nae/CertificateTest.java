/*
 * Drives NAECertificate through CSR creation, CA signing, certificate import, export in several
 * formats, verification and deletion. It also checks that these calls give their pooled
 * connections back. Setup starts the server with a pool of two connections, registers an authority
 * whose certificate is kept for verification, and imports a fresh RSA private key under the name
 * used for CSRs. Results are parsed with the JDK X.509 factory and Bouncy Castle PKCS#10 classes,
 * so they are checked apart from the library.
 */
package com.dalberex.security.nae;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import com.dalberex.internal.session.Connection;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.BeforeClass;
import org.junit.Test;

/** Certificates and CSRs through NAECertificate against the stand-in and a CA it holds. */
public class CertificateTest {
	private static NAESession session;
	private static X509Certificate ca;
	private static KeyPair pair;

	@BeforeClass
	public static void start() throws Exception {
		// With only two pooled connections, a call that kept its connection would leave too few
		// for the repeated calls in the tests below.
		StandIn.start("Size_of_Connection_Pool=2");
		session = StandIn.session();
		ca = StandIn.server.addAuthority("TestCA");
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		pair = g.generateKeyPair();
		// The private key goes in by its encoded form under "csrkey", the name CSRInformation
		// refers to when a CSR is made.
		NAEKey.importKey(pair.getPrivate().getEncoded(), "RSA", new NAEParameterSpec("csrkey", true, true, 2048, session));
	}

	private static X509Certificate parse(byte[] data) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data));
	}

	/**
	 * Gives a temporary output path, deleted when the JVM exits.
	 */
	private static String file() throws Exception {
		File f = File.createTempFile("cert", ".pem");
		f.deleteOnExit();
		return f.getPath();
	}

	/**
	 * createCSR writes the CSR to the file and also returns its PEM text, which callers decode.
	 */
	private static String csr() throws Exception {
		return NAECertificate.createCSR(session, new CSRInformation("csrkey", "client.example", "US"), file());
	}

	@Test
	public void csrIsSignedByTheCaThenImportedExportedVerifiedAndDeleted() throws Exception {
		String csr = csr();
		JcaPKCS10CertificationRequest request = new JcaPKCS10CertificationRequest(
				Base64.getMimeDecoder().decode(csr.replaceAll("-----[A-Z ]+-----", "")));
		assertEquals(pair.getPublic(), request.getPublicKey());
		assertEquals("CN=client.example,C=US", request.getSubject().toString());
		X509Certificate signed = parse(NAECertificate.signCSR(session, new CSRSigningInfo("TestCA", 30, csr.getBytes()), file()).getBytes());
		// verify throws unless the CA's key made the signature.
		signed.verify(ca.getPublicKey());
		assertEquals(pair.getPublic(), signed.getPublicKey());
		assertEquals(ca, parse(NAECertificate.CACertificateExport("TestCA", session)));

		// Imported under "issued", the name the lookup below uses.
		NAECertificate.importCertificate(signed.getEncoded(), null, new NAEParameterSpec("issued", true, true, session));
		NAECertificate cert = new NAECertificate("issued", session);
		cert.verify(ca.getPublicKey());
		cert.checkValidity();
		assertEquals(signed, parse(cert.certificateExport()));
		// The PEM export takes no password. The PKCS#12 export takes one, which also opens the
		// keystore.
		assertEquals(signed, parse(cert.export("PEM", null)));
		KeyStore p12 = KeyStore.getInstance("PKCS12");
		p12.load(new ByteArrayInputStream(cert.export("PKCS#12", "pw".toCharArray())), "pw".toCharArray());
		assertArrayEquals(signed.getEncoded(), p12.getCertificate(p12.aliases().nextElement()).getEncoded());
		// After delete the name no longer resolves, so exporting through a new NAECertificate must
		// throw.
		cert.delete();
		try {
			new NAECertificate("issued", session).certificateExport();
			fail("a deleted certificate was exported");
		} catch (NAEException expected) {
		}
	}

	/** delete gives its connection back once: the next two callers get different connections. */
	@Test
	public void deleteFreesItsConnectionOnce() throws Exception {
		NAECertificate.importCertificate(ca.getEncoded(), null, new NAEParameterSpec("to-delete", true, true, session));
		new NAECertificate("to-delete", session).delete();
		// If delete had given its connection back twice, the pool could hold it twice and hand the
		// same one to both a and b.
		Connection a = NAESessionBase.getConnection(session), b = NAESessionBase.getConnection(session);
		// Both connections are returned so that later tests find the full pool.
		NAESessionBase.freeConnectionImpl(session, a, false);
		NAESessionBase.freeConnectionImpl(session, b, false);
		assertNotSame(a, b);
	}

	/** createCSR and signCSR give their connection back: three of each on a pool of 2. */
	@Test
	public void csrCallsFreeTheirConnection() throws Exception {
		// Three rounds of creating and signing a CSR take six connections in turn. With a pool of
		// two, this succeeds only if each call returns its connection.
		for (int i = 0; i < 3; i++)
			NAECertificate.signCSR(session, new CSRSigningInfo("TestCA", 30, csr().getBytes()), file());
	}

	@Test
	public void tamperedCsrAndUnknownCaAreRefused() throws Exception {
		byte[] der = new PKCS10CertificationRequest(Base64.getMimeDecoder().decode(csr().replaceAll("-----[A-Z ]+-----", ""))).getEncoded();
		// The last bytes of a PKCS#10 DER encoding belong to its signature, so flipping one bit
		// there must make signing fail with "signature" in the message.
		der[der.length - 5] ^= 1;
		// The second case sends a valid CSR to an authority that does not exist, and the message
		// must name that authority.
		for (String[] c : new String[][] { { "TestCA", Base64.getEncoder().encodeToString(der) }, { "NoSuchCA", csr() } })
			try {
				NAECertificate.signCSR(session, new CSRSigningInfo(c[0], 30, c[1].getBytes()), file());
				fail("signed with " + c[0]);
			} catch (NAEException expected) {
				assertTrue(expected.getMessage(), expected.getMessage().contains(c[0].equals("TestCA") ? "signature" : "NoSuchCA"));
			}
	}
}
