/*
 * Stand-in for the key manager server (test and demo use only; not the real server).
 */
package com.dalberex.standin;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.DefaultBufferedBlockCipher;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.IESEngine;
import org.bouncycastle.crypto.generators.KDF2BytesGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.jcajce.provider.asymmetric.ec.IESCipher;
import org.bouncycastle.jcajce.provider.util.DigestFactory;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.jce.spec.IESParameterSpec;

/**
 * ECIES ENCRYPT/DECRYPT with a stored EC key pair, by the scheme the client's local ECIES uses: Bouncy
 * Castle's IES cipher (ECDH, KDF2 and HMac with SHAn, AES-256 or DESede in CBC with the IV, or a zero one)
 * for "ECIESwithSHAn/AES|DESede/CBC/PKCS5Padding|NoPadding". A ciphertext is the ephemeral public key (an
 * X.509 SubjectPublicKeyInfo on the key's curve), the data and the MAC. Encrypt answers
 * {@code <EphemeralPubKey>HEX</EphemeralPubKey><Data>...</Data><MacData>HEX</MacData>}; decrypt takes the
 * whole ciphertext as its input and answers the plain data.
 */
final class EciesCrypto {

	private EciesCrypto() {
	}

	static Ciphers.Transform forKey(boolean encrypt, KeyVault.Key key, KeyVault.Version v, String alg, byte[] iv)
			throws GeneralSecurityException, Fault {
		String[] p = alg.substring("ECIESwith".length()).split("/");
		Digest digest = p.length == 4 && p[2].equals("CBC") ? DigestFactory.getDigest(p[0]) : null;
		BlockCipher block = p.length < 2 ? null : p[1].equals("AES") ? AESEngine.newInstance()
				: p[1].equals("DESede") ? new DESedeEngine() : null;
		if (!key.algorithm.equals("EC") || key.curveId == null || digest == null || block == null)
			throw new Fault(Fault.ALGORITHM, "Cannot run " + alg + " with key " + key.name);
		BufferedBlockCipher cbc = p[3].equals("PKCS5Padding") ? new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(block))
				: new DefaultBufferedBlockCipher(CBCBlockCipher.newInstance(block));
		IESEngine engine = new IESEngine(new ECDHBasicAgreement(), new KDF2BytesGenerator(digest),
				new HMac(DigestFactory.getDigest(p[0])), cbc);
		IESCipher c = iv == null ? new IESCipher(engine) : new IESCipher(engine, iv.length);
		c.engineInit(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
				encrypt ? CryptoOps.publicKey(key, v) : CryptoOps.privateKey(key, v),
				new IESParameterSpec(null, null, digest.getDigestSize() * 8, p[1].equals("AES") ? 256 : 192, iv),
				KeyVault.RANDOM);
		ECNamedCurveParameterSpec curve = ECNamedCurveTable.getParameterSpec(key.curveId);
		return new Transform(encrypt, c, curve, digest.getDigestSize());
	}

	private static final class Transform extends CryptoOps.OneShot implements CryptoOps.Framed {
		private final boolean encrypt;
		private final IESCipher c;
		private final ECNamedCurveParameterSpec curve;
		private final int macLength;
		private byte[] ephemeral;
		private byte[] mac;

		Transform(boolean encrypt, IESCipher c, ECNamedCurveParameterSpec curve, int macLength) {
			this.encrypt = encrypt;
			this.c = c;
			this.curve = curve;
			this.macLength = macLength;
		}

		/** Bouncy Castle's IES works on the bare EC point, followed by the data and the MAC. */
		public byte[] doFinal() throws GeneralSecurityException {
			byte[] in = input.toByteArray();
			if (!encrypt) {
				byte[] spki;
				try (ASN1InputStream a = new ASN1InputStream(in)) {
					spki = a.readObject().getEncoded(ASN1Encoding.DER);
				} catch (IOException | RuntimeException e) {
					throw new InvalidKeyException("The ciphertext does not start with an ephemeral public key");
				}
				byte[] point = SubjectPublicKeyInfo.getInstance(spki).getPublicKeyData().getBytes();
				byte[] bc = Ciphers.concat(point, Arrays.copyOfRange(in, spki.length, in.length));
				return c.engineDoFinal(bc, 0, bc.length);
			}
			byte[] out = c.engineDoFinal(in, 0, in.length);
			int n = curve.getG().getEncoded(false).length, m = out.length - macLength;
			ephemeral = KeyFactory.getInstance("EC", KeyVault.BC)
					.generatePublic(new ECPublicKeySpec(curve.getCurve().decodePoint(Arrays.copyOf(out, n)), curve))
					.getEncoded();
			mac = Arrays.copyOfRange(out, m, out.length);
			return Arrays.copyOfRange(out, n, m);
		}

		public byte[] finish(boolean opened, byte[] rest) {
			byte[] data = ClientSession.chunk(opened, rest, true);
			if (!encrypt)
				return data;
			return Ciphers.concat(Ciphers.concat(ClientSession.ascii("<EphemeralPubKey>" + Ciphers.hex(ephemeral)
					+ "</EphemeralPubKey>"), data), ClientSession.ascii("<MacData>" + Ciphers.hex(mac) + "</MacData>"));
		}
	}
}
