/*
 * Stand-in for the key manager server (test and demo use only; not the real server).
 */
package com.dalberex.standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import com.dalberex.standin.ClientSession.Reply;
import com.dalberex.standin.WireReader.Element;

/**
 * Certificate requests of the stand-in: CA certificate export, PKCS#10 requests made with a key the stand-in
 * holds (CSRCreateRequest) and certificates signed by a CA it holds (CertificateSignRequest); PEM, DER and
 * PKCS#12 helpers for certificate import and export.
 */
final class CertRequests {

	private final ClientSession s;
	private final StandInServer server;

	private CertRequests(ClientSession s, StandInServer server) {
		this.s = s;
		this.server = server;
	}

	static void register(ClientSession s, StandInServer server, Map<String, ClientSession.Handler> h) {
		CertRequests c = new CertRequests(s, server);
		h.put("CAExportRequest", c::caExport);
		h.put("CSRCreateRequest", c::csrCreate);
		h.put("CertificateSignRequest", c::sign);
	}

	/** Makes a CA: an RSA key and a self-signed CA certificate valid for ten years. */
	static X509Certificate addAuthority(StandInServer server, String name) throws GeneralSecurityException {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048, KeyVault.RANDOM);
		KeyPair kp = g.generateKeyPair();
		X500Name dn = new X500Name("CN=" + name + ", O=Stand-in key manager");
		long now = System.currentTimeMillis();
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(dn, BigInteger.valueOf(now),
				new Date(now - 3600_000L), new Date(now + 3650L * 86400_000L), dn, kp.getPublic());
		try {
			b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
			b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		} catch (java.io.IOException e) {
			throw new GeneralSecurityException(e);
		}
		X509Certificate cert = sign(b, kp.getPrivate());
		server.authorities.put(name, new KeyStore.PrivateKeyEntry(kp.getPrivate(), new Certificate[] { cert }));
		return cert;
	}

	private static X509Certificate sign(X509v3CertificateBuilder b, PrivateKey key) throws GeneralSecurityException {
		try {
			return new JcaX509CertificateConverter().getCertificate(
					b.build(new JcaContentSignerBuilder(signatureAlgorithm(key)).setProvider(KeyVault.BC).build(key)));
		} catch (org.bouncycastle.operator.OperatorCreationException e) {
			throw new GeneralSecurityException(e);
		}
	}

	private static String signatureAlgorithm(PrivateKey key) {
		return key.getAlgorithm().startsWith("EC") ? "SHA256withECDSA" : "SHA256withRSA";
	}

	private KeyStore.PrivateKeyEntry authority(Element req) throws Fault {
		KeyStore.PrivateKeyEntry ca = server.authorities.get(String.valueOf(req.get("CAName")));
		if (ca == null)
			throw new Fault(Fault.KEY_NOT_FOUND, "No such certificate authority: " + req.get("CAName"));
		return ca;
	}

	private void caExport(Element req, Reply r) throws Exception {
		r.ok().el("CertificateData", pem("CERTIFICATE", authority(req).getCertificate().getEncoded()));
	}

	/** CSRCreateRequest: a PKCS#10 request for the subject given, signed with the named key pair's private key. */
	private void csrCreate(Element req, Reply r) throws Exception {
		KeyVault.Key key = s.key(req.get("KeyName"));
		if (!key.isAsymmetric() || !key.allows(s.user, "UsePrivate"))
			throw new Fault(Fault.INVALID_KEY, "Key " + key.name + " is not a key pair this user may sign with");
		KeyVault.Version v = key.current();
		KeyFactory f = KeyFactory.getInstance(key.algorithm, KeyVault.BC);
		PrivateKey priv = f.generatePrivate(new PKCS8EncodedKeySpec(v.material));
		PublicKey pub = f.generatePublic(new java.security.spec.X509EncodedKeySpec(v.publicMaterial));
		X500NameBuilder dn = new X500NameBuilder(BCStyle.INSTANCE);
		String[][] fields = { { "CommonName", "CN" }, { "OrganizationName", "O" }, { "OrganizationalUnitName", "OU" },
				{ "Locality", "L" }, { "StateProvinceName", "ST" }, { "CountryName", "C" }, { "EmailAddr", "E" } };
		for (String[] field : fields)
			if (req.get(field[0]) != null && !req.get(field[0]).isEmpty())
				dn.addRDN(BCStyle.INSTANCE.attrNameToOID(field[1]), req.get(field[0]));
		JcaPKCS10CertificationRequestBuilder b = new JcaPKCS10CertificationRequestBuilder(dn.build(), pub);
		Element alt = req.find("SubjectAlternativeName");
		if (alt != null) {
			List<GeneralName> names = new ArrayList<>();
			for (Element n : alt.kids)
				names.add(new GeneralName(n.name.equals("DNS") ? GeneralName.dNSName : GeneralName.iPAddress, n.text));
			ExtensionsGenerator ext = new ExtensionsGenerator();
			ext.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names.toArray(new GeneralName[0])));
			b.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, ext.generate());
		}
		PKCS10CertificationRequest csr = b
				.build(new JcaContentSignerBuilder(signatureAlgorithm(priv)).setProvider(KeyVault.BC).build(priv));
		r.ok().el("CSRData", pem("CERTIFICATE REQUEST", csr.getEncoded()));
	}

	/** CertificateSignRequest: checks the CSR's own signature, then issues a certificate signed by the CA. */
	private void sign(Element req, Reply r) throws Exception {
		KeyStore.PrivateKeyEntry ca = authority(req);
		PKCS10CertificationRequest csr;
		try {
			csr = new PKCS10CertificationRequest(der(req.find("CSRData").raw));
		} catch (RuntimeException | java.io.IOException e) {
			throw new Fault(Fault.BAD_REQUEST, "Not a PKCS#10 request: " + e.getMessage());
		}
		if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(KeyVault.BC)
				.build(csr.getSubjectPublicKeyInfo())))
			throw new Fault(Fault.BAD_REQUEST, "The CSR's signature does not verify");
		X509Certificate caCert = (X509Certificate) ca.getCertificate();
		long now = System.currentTimeMillis();
		X509v3CertificateBuilder b = new X509v3CertificateBuilder(X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded()),
				new BigInteger(64, KeyVault.RANDOM), new Date(now - 60_000L),
				new Date(now + req.getInt("CertificateExpiry", 365) * 86400_000L), csr.getSubject(), csr.getSubjectPublicKeyInfo());
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
		b.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(
				"Server".equalsIgnoreCase(req.get("CertificateUsage")) ? KeyPurposeId.id_kp_serverAuth : KeyPurposeId.id_kp_clientAuth));
		for (org.bouncycastle.asn1.pkcs.Attribute a : csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)) {
			Extension alt = Extensions.getInstance(a.getAttrValues().getObjectAt(0)).getExtension(Extension.subjectAlternativeName);
			if (alt != null)
				b.addExtension(alt);
		}
		r.ok().el("CertificateData", pem("CERTIFICATE", sign(b, ca.getPrivateKey()).getEncoded()));
	}

	static String pem(String type, byte[] der) {
		return "-----BEGIN " + type + "-----\n"
				+ Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(der) + "\n-----END " + type + "-----\n";
	}

	/** DER bytes from PEM text (armor lines dropped), from base64 text, or as given. */
	static byte[] der(byte[] data) {
		String text = new String(data, StandardCharsets.ISO_8859_1).trim();
		if (text.startsWith("-----BEGIN"))
			return Base64.getMimeDecoder().decode(text.replaceAll("-----[A-Z0-9 ]+-----", ""));
		if (text.matches("[A-Za-z0-9+/=\\s]+"))
			return Base64.getMimeDecoder().decode(text);
		return data;
	}

	/** A certificate import's data: PEM, base64 DER, or base64 PKCS#12 opened with the password (base64). */
	static X509Certificate readCertificate(byte[] data, String password) throws GeneralSecurityException, java.io.IOException {
		byte[] der = der(data);
		if (password == null)
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new ByteArrayInputStream(der), password(password));
		return (X509Certificate) ks.getCertificate(ks.aliases().nextElement());
	}

	private static char[] password(String base64) {
		return new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.ISO_8859_1).toCharArray();
	}

	/** A stored certificate as export data: PEM, or for format PKCS#12 a base64 PKCS#12 keystore. */
	static String exportCertificate(byte[] der, String format, String password, String alias) throws Exception {
		if (format == null || format.equals("PEM"))
			return pem("CERTIFICATE", der);
		if (!format.equals("PKCS#12") || password == null)
			throw new Fault(Fault.BAD_REQUEST, "Unknown certificate export format " + format);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setCertificateEntry(alias, CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der)));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ks.store(out, password(password));
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}

	static int bits(PublicKey key) {
		return key instanceof RSAPublicKey ? ((RSAPublicKey) key).getModulus().bitLength()
				: key instanceof ECPublicKey ? ((ECPublicKey) key).getParams().getOrder().bitLength() : 0;
	}
}
