/*
 * Tests certificate work over KMIP against a session opened once. A registered RSA public key is
 * certified from a PKCS#10 request. A self-signed certificate is imported with a contact
 * attribute, linked both ways to its public key, activated and re-certified under a new subject.
 * Each result is read back and compared with what the JDK and Bouncy Castle made locally.
 */
package com.dalberex.security.nae;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalberex.internal.kmip.api.AttributeNames.KMIPAttribute;
import com.dalberex.security.nae.KMIPKeyFormatTypes.KeyFormatType;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Certificates over KMIP: NAEPublicKey.certify, and NAECertificate import, link, activate and
 * reCertify, checked against the certificates and keys the JDK and Bouncy Castle hold.
 */
public class KMIPCertificateJobsTest {
	static KMIPSession session;

	@BeforeClass
	public static void start() throws Exception {
		// Starts the library with a KMIP port configured, then opens the one KMIPSession both
		// tests use.
		StandIn.start("KMIP_Port=${kmipPort}");
		session = KMIPSession.getSession(StandIn.USER, StandIn.PASSWORD);
	}

	@Test
	public void certifiedPublicKeyIsInTheCertificate() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		KeyPair kp = g.generateKeyPair();
		NAEPublicKey pub = NAEKey.getPublicKey("pub1", session);
		// getEncoded of an RSA public key gives the X.509 SubjectPublicKeyInfo form, matching
		// KeyFormatType.X509.
		pub.registerKey(kp.getPublic().getEncoded(), "RSA", KeyFormatType.X509, new NAEParameterSpec("pub1", 1024, null, session));
		// The request names CN=pub1 and is signed by the pair's private key, so the server
		// certifies this exact public key.
		byte[] csr = new JcaPKCS10CertificationRequestBuilder(new X500Name("CN=pub1"), kp.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())).getEncoded();
		assertNotNull(pub.certify("cert1", KMIPCertificateRequestTypes.CertificateRequestType.PKCS10, csr));
		byte[] der = new NAECertificate("cert1", session).certificateExport();
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(der));
		assertArrayEquals(kp.getPublic().getEncoded(), cert.getPublicKey().getEncoded());
	}

	@Test
	public void importedCertificateIsLinkedActivatedAndRecertified() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		KeyPair kp = g.generateKeyPair();
		NAEPublicKey pub = NAEKey.getPublicKey("pub2", session);
		pub.registerKey(kp.getPublic().getEncoded(), "RSA", KeyFormatType.X509, new NAEParameterSpec("pub2", 1024, null, session));
		assertArrayEquals(kp.getPublic().getEncoded(), pub.export());
		X500Name dn = new X500Name("CN=c2");
		ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate());
		// Issuer and subject are the same name and the key signs its own certificate; 86,400,000
		// ms makes it valid for one day.
		byte[] der = new JcaX509v3CertificateBuilder(dn, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400_000L),
				dn, kp.getPublic()).build(signer).getEncoded();
		KMIPAttributes contact = new KMIPAttributes();
		contact.add(KMIPAttribute.ContactInformation, null, "ops");
		NAECertificate.importCertificate(der, new NAEParameterSpec("c2", 0, null, session), contact);

		NAECertificate cert = new NAECertificate("c2", session);
		cert.refreshInfo();
		// An imported certificate reports no fingerprint after refreshInfo.
		assertNull(cert.getFingerprint());
		assertArrayEquals(der, cert.certificateExport());
		// The attribute request names two attributes, so one query answers both the contact check
		// and the link checks.
		KMIPAttributes ask = new KMIPAttributes();
		ask.add(KMIPAttribute.ContactInformation);
		ask.add(KMIPAttribute.Link);
		assertEquals("ops", cert.getKMIPAttributes(ask).getContactInformation());
		// Links are set in both directions, and each side's Link attribute is then checked to name
		// the other's UID.
		cert.link(pub);
		pub.link(cert);
		KMIPLinkAttribute link = cert.getKMIPAttributes(ask).getLink();
		assertEquals(KMIPLinkAttribute.LinkTypes.PublicKey, link.getLinkType());
		assertEquals(pub.getUID(), link.getLinkedObjectIdentifier());
		assertEquals(cert.getUID(), pub.getKMIPAttributes(ask).getLink().getLinkedObjectIdentifier());
		// activate returns the UID of the object it activated, and the server afterwards lists an
		// Activation Date.
		assertEquals(cert.getUID(), cert.activate());
		assertTrue(cert.listKMIPAttributes().contains("Activation Date"));

		// This is a new request for CN=c3 over the same key pair, so the renewed certificate must
		// carry that subject and the same public key.
		byte[] csr = new JcaPKCS10CertificationRequestBuilder(new X500Name("CN=c3"), kp.getPublic()).build(signer).getEncoded();
		assertNotNull(cert.reCertify("c3", KMIPCertificateRequestTypes.CertificateRequestType.PKCS10, csr, null, null));
		X509Certificate renewed = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(new NAECertificate("c3", session).certificateExport()));
		assertEquals("CN=c3", renewed.getSubjectX500Principal().getName());
		assertArrayEquals(kp.getPublic().getEncoded(), renewed.getPublicKey().getEncoded());
	}
}
