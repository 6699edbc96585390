package com.obmerex.security.nae;

import com.dalberex.security.nae.NAEException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

/**
 * EC key conversions for ECIES. The key server writes the ephemeral public key as an X.509
 * SubjectPublicKeyInfo on a named curve, BC's IES engine as the bare encoded point; EC keys come
 * out of the key cache as PEM text (PKCS#8 or SEC1 private keys, SubjectPublicKeyInfo public keys).
 * getEcPrivateKey and getEcPublicKey are looked up by name (LogParams.getEcPrivateKey,
 * LogParams.getEcPublicKey), so that this Bouncy Castle code loads only when an EC key is used.
 */
public final class NAEECIESUtils {

	private static final Provider BC = new BouncyCastleProvider();

	private NAEECIESUtils() {
	}

	/**
	 * The ephemeral key in the key server's format.
	 * 
	 * @param encodedPoint the EC point as BC's IES engine writes it
	 * @param curveId the curve name, e.g. prime256v1 or secp384r1
	 * @return the public key, whose getEncoded() is the DER SubjectPublicKeyInfo
	 */
	public static PublicKey convertBCEmpKeyToKS(byte[] encodedPoint, String curveId)
			throws NoSuchAlgorithmException, InvalidKeySpecException {
		ECNamedCurveParameterSpec curve = curveId == null ? null : ECNamedCurveTable.getParameterSpec(curveId);
		if (curve == null) {
			throw new NAEException("Invalid curveId found ...");
		}
		ECPublicKeySpec spec = new ECPublicKeySpec(curve.getCurve().decodePoint(encodedPoint), curve);
		return KeyFactory.getInstance("EC", BC).generatePublic(spec);
	}

	/**
	 * The ephemeral key in BC's format.
	 * 
	 * @param ksKey the DER SubjectPublicKeyInfo of the key server's format
	 * @return the encoded EC point
	 */
	public static byte[] convertKSEphKeyToBC(byte[] ksKey) {
		return SubjectPublicKeyInfo.getInstance(ksKey).getPublicKeyData().getBytes();
	}

	/**
	 * @param keyData the PEM text of an EC private key (PKCS#8 or SEC1), as bytes
	 * @return the private key
	 */
	public static PrivateKey getEcPrivateKey(byte[] keyData) throws IOException {
		Object pem = readPem(keyData);
		JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider(BC);
		if (pem instanceof PEMKeyPair) {
			return converter.getKeyPair((PEMKeyPair) pem).getPrivate();
		}
		if (pem instanceof PrivateKeyInfo) {
			return converter.getPrivateKey((PrivateKeyInfo) pem);
		}
		throw new NAEException("Not an EC private key.");
	}

	/**
	 * @param keyData the PEM text of an EC public key (SubjectPublicKeyInfo), as bytes
	 * @return the public key
	 */
	public static PublicKey getEcPublicKey(byte[] keyData) throws IOException {
		Object pem = readPem(keyData);
		if (pem instanceof SubjectPublicKeyInfo) {
			return new JcaPEMKeyConverter().setProvider(BC).getPublicKey((SubjectPublicKeyInfo) pem);
		}
		throw new NAEException("Not an EC public key.");
	}

	private static Object readPem(byte[] keyData) throws IOException {
		try (PEMParser parser = new PEMParser(
				new InputStreamReader(new ByteArrayInputStream(keyData), StandardCharsets.UTF_8))) {
			return parser.readObject();
		}
	}
}
