package com.dalberex.security.nae;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;

import com.dalberex.security.nae.KMIPKeyFormatTypes.KeyFormatType;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * NAEPublicKey.certify over KMIP: the certificate the server issues holds the registered key.
 */
public class KMIPCertificateJobsTest {
	static KMIPSession session;

	@BeforeClass
	public static void start() throws Exception {
		StandIn.start("KMIP_Port=${kmipPort}");
		session = KMIPSession.getSession(StandIn.USER, StandIn.PASSWORD);
	}

	@Test
	public void certifiedPublicKeyIsInTheCertificate() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		KeyPair kp = g.generateKeyPair();
		NAEPublicKey pub = NAEKey.getPublicKey("pub1", session);
		pub.registerKey(kp.getPublic().getEncoded(), "RSA", KeyFormatType.X509, new NAEParameterSpec("pub1", 1024, null, session));
		byte[] csr = new JcaPKCS10CertificationRequestBuilder(new X500Name("CN=pub1"), kp.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())).getEncoded();
		assertNotNull(pub.certify("cert1", KMIPCertificateRequestTypes.CertificateRequestType.PKCS10, csr));
		byte[] der = new NAECertificate("cert1", session).certificateExport();
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(der));
		assertArrayEquals(kp.getPublic().getEncoded(), cert.getPublicKey().getEncoded());
	}
}
