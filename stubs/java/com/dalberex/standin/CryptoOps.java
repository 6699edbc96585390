/*
 * Stand-in for the key manager server (test and demo use only; not the real server).
 */
package com.dalberex.standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.modes.GCMModeCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;

import com.dalberex.standin.WireReader.Element;

/**
 * The CryptoRequest operations beyond plain symmetric ENCRYPT/DECRYPT: AES-GCM (streaming, so decrypt
 * answers each chunk at once), RSA (PKCS1, OAEP), MAC/MACV, SIGN/SIGNV, chains of operations with
 * &lt;Send/&gt;, encrypt-all (one result per active key version), and key wrap for KeyExportRequest.
 */
final class CryptoOps {

	/** What a data section brings besides its input: IV, AAD, the MAC of DI mode, a signature, leaf fields. */
	static final class Section {
		byte[] iv;
		byte[] aad;
		byte[] mac;
		byte[] signature;
		/** A &lt;Send/&gt; was read: the next &lt;Size&gt; carries the signature to verify. */
		boolean send;
		/** AuthTag, DBINSTANCE, TweakData, TweakAlgorithm as sent. */
		final Map<String, String> fields = new HashMap<>();
	}

	/** A transform whose last answer is framed otherwise than {@code <Data>...</Data>}. */
	interface Framed {
		byte[] finish(boolean opened, byte[] rest);
	}

	/** Looks a key up for the requesting user, as ClientSession does. */
	interface Keys {
		KeyVault.Key get(String keyName) throws Fault;
	}

	private CryptoOps() {
	}

	/** The permission an operation needs, as KeyGen/KeyInfo name them. */
	static String permission(String op) {
		switch (op) {
		case "ENCRYPT": return "Encrypt";
		case "DECRYPT": return "Decrypt";
		case "MAC": return "MAC";
		case "MACV": return "MACV";
		case "SIGN": return "Sign";
		case "SIGNV": return "SignV";
		default: return null;
		}
	}

	/** Whether this class serves the operation (everything but plain symmetric ENCRYPT/DECRYPT of one version). */
	static boolean serves(Element op, int version) {
		String alg = String.valueOf(op.get("Algorithm"));
		if (alg.startsWith("ECIES"))
			return true;
		return !op.name.equals("ENCRYPT") && !op.name.equals("DECRYPT") || alg.startsWith("AES/GCM")
				|| alg.startsWith("RSA") || version == -2 || op.has("DISearch");
	}

	/** The transform of one operation of a chain; the key's permission has been checked. */
	static Ciphers.Transform forOp(Element op, KeyVault.Key key, int version, Section sec)
			throws GeneralSecurityException, Fault {
		String alg = op.get("Algorithm");
		String opIv = op.get("IV");
		byte[] iv = sec.iv != null ? sec.iv : opIv == null ? null : Ciphers.unhex(opIv);
		boolean encrypt = op.name.equals("ENCRYPT");
		if (version == -2 || op.has("DISearch")) {
			if (!encrypt)
				throw new Fault(Fault.UNSUPPORTED, "Only ENCRYPT runs with all versions");
			return encryptAll(key, alg, iv, op.has("DISearch"));
		}
		if (alg.startsWith("AES/GCM")) {
			String tag = sec.fields.get("AuthTag");
			if (key.versioned)
				return new VersionedGcm(encrypt, key, version, iv, sec.aad, op.getInt("TagLen", 16),
						tag == null ? null : Ciphers.unhex(tag));
			return gcm(encrypt, usable(key, version).material, iv, sec.aad, op.getInt("TagLen", 16),
					tag == null ? null : Ciphers.unhex(tag));
		}
		if (alg.startsWith("RSA") && (encrypt || op.name.equals("DECRYPT")))
			return rsa(encrypt, key, usable(key, version), alg);
		if (alg.startsWith("ECIES") && (encrypt || op.name.equals("DECRYPT")))
			return EciesCrypto.forKey(encrypt, key, usable(key, version), alg, iv);
		switch (op.name) {
		case "MAC":
			return mac(key, version, alg, null);
		case "MACV":
			return mac(key, version, alg, opIv == null ? Ciphers.EMPTY : Ciphers.unhex(opIv));
		case "SIGN":
		case "SIGNV":
			return sign(op.name.equals("SIGN"), key, usable(key, version), alg, op.getInt("SaltLength", -1),
					opIv == null ? null : Ciphers.unhex(opIv), sec);
		default:
			throw new Fault(Fault.UNSUPPORTED, "The stand-in does not serve operation " + op.name);
		}
	}

	private static KeyVault.Version usable(KeyVault.Key key, int version) throws Fault {
		KeyVault.Version v = !key.versioned ? key.version(0) : version >= 0 ? key.version(version) : key.current();
		if (v == null)
			throw new Fault(Fault.BAD_VERSION, "Key " + key.name + " has no such version");
		return v;
	}

	/**
	 * Several operations: each one's output feeds the next; the outputs of the operations marked
	 * &lt;Send/&gt;, and of the last, go back to the client.
	 */
	static Ciphers.Transform chain(List<Ciphers.Transform> steps, List<Boolean> send) {
		return new Ciphers.Transform() {
			public byte[] update(byte[] in) throws GeneralSecurityException, Fault {
				byte[] out = Ciphers.EMPTY;
				for (int i = 0; i < steps.size(); i++) {
					in = steps.get(i).update(in);
					if (send.get(i) || i == steps.size() - 1)
						out = Ciphers.concat(out, in);
				}
				return out;
			}

			public byte[] doFinal() throws GeneralSecurityException, Fault {
				byte[] out = Ciphers.EMPTY;
				byte[] in = Ciphers.EMPTY;
				for (int i = 0; i < steps.size(); i++) {
					in = Ciphers.concat(steps.get(i).update(in), steps.get(i).doFinal());
					if (send.get(i) || i == steps.size() - 1)
						out = Ciphers.concat(out, in);
				}
				return out;
			}
		};
	}

	/** AES-GCM with Bouncy Castle's streaming GCM; the tag is sent apart from the data both ways. */
	static Ciphers.Transform gcm(boolean encrypt, byte[] material, byte[] iv, byte[] aad, int tagBytes, byte[] tag)
			throws Fault {
		if (iv == null)
			throw new Fault(Fault.BAD_IV, "AES/GCM needs an IV");
		if (!encrypt && tag == null)
			throw new Fault(Fault.BAD_REQUEST, "AES/GCM decrypt needs an AuthTag");
		GCMModeCipher c = GCMBlockCipher.newInstance(AESEngine.newInstance());
		c.init(encrypt, new AEADParameters(new KeyParameter(material), tagBytes * 8, iv, aad));
		return new GcmTransform(c, encrypt, tagBytes, tag);
	}

	private static final class GcmTransform implements Ciphers.Transform, Framed {
		private final GCMModeCipher c;
		private final boolean encrypt;
		private final int tagBytes;
		private byte[] tag;

		GcmTransform(GCMModeCipher c, boolean encrypt, int tagBytes, byte[] tag) {
			this.c = c;
			this.encrypt = encrypt;
			this.tagBytes = tagBytes;
			this.tag = tag;
		}

		public byte[] update(byte[] in) {
			byte[] out = new byte[c.getUpdateOutputSize(in.length)];
			int n = c.processBytes(in, 0, in.length, out, 0);
			return n == out.length ? out : java.util.Arrays.copyOf(out, n);
		}

		public byte[] doFinal() throws GeneralSecurityException {
			byte[] rest = encrypt ? Ciphers.EMPTY : update(tag);
			byte[] out = new byte[c.getOutputSize(0)];
			try {
				int n = c.doFinal(out, 0);
				if (!encrypt)
					return Ciphers.concat(rest, java.util.Arrays.copyOf(out, n));
				tag = java.util.Arrays.copyOfRange(out, n - tagBytes, n);
				return java.util.Arrays.copyOf(out, n - tagBytes);
			} catch (InvalidCipherTextException e) {
				throw new AEADBadTagException("GCM tag mismatch");
			}
		}

		/** Encrypt ends with the tag: {@code <AuthTag>HEX</AuthTag></Data>}. */
		public byte[] finish(boolean opened, byte[] rest) {
			String head = (opened ? "" : "<Data>") + (rest.length > 0 ? "<Size>" + rest.length + "</Size>" : "");
			String tail = (encrypt ? "<AuthTag>" + Ciphers.hex(tag) + "</AuthTag>" : "") + "</Data>";
			return Ciphers.concat(Ciphers.concat(ClientSession.ascii(head), rest), ClientSession.ascii(tail));
		}
	}

	/**
	 * AES-GCM with a versioned key, as the library's local path (NAEAESGCMCipher) computes it: the version
	 * header (Ciphers.versioned) leads the ciphertext and is appended to the AAD.
	 */
	private static final class VersionedGcm implements Ciphers.Transform, Framed {
		private final Ciphers.Transform t;
		private GcmTransform gcm;

		VersionedGcm(boolean encrypt, KeyVault.Key key, int version, byte[] iv, byte[] aad, int tagBytes, byte[] tag)
				throws GeneralSecurityException, Fault {
			byte[] a = aad == null ? Ciphers.EMPTY : aad;
			t = Ciphers.versioned(encrypt, key, version, (v, header) -> gcm = (GcmTransform) gcm(encrypt, v.material, iv,
					Ciphers.concat(a, header), tagBytes, tag));
		}

		public byte[] update(byte[] in) throws GeneralSecurityException, Fault {
			return t.update(in);
		}

		public byte[] doFinal() throws GeneralSecurityException, Fault {
			return t.doFinal();
		}

		public byte[] finish(boolean opened, byte[] rest) {
			return gcm.finish(opened, rest);
		}
	}

	/** A transform that collects its whole input and computes at the end. */
	abstract static class OneShot implements Ciphers.Transform {
		final ByteArrayOutputStream input = new ByteArrayOutputStream();

		public byte[] update(byte[] in) {
			input.writeBytes(in);
			return Ciphers.EMPTY;
		}
	}

	/** RSA: "RSA", "RSA/PKCS1Padding", "RSA/PKCS1OAEPPadding[SHAn]"; "-REVERSE" uses the other half of the pair. */
	static Ciphers.Transform rsa(boolean encrypt, KeyVault.Key key, KeyVault.Version v, String alg)
			throws GeneralSecurityException, Fault {
		if (!key.algorithm.equals("RSA"))
			throw new Fault(Fault.INVALID_KEY, "Key " + key.name + " is not an RSA key");
		boolean reverse = alg.endsWith("-REVERSE");
		String padding = alg.replace("-REVERSE", "").replaceFirst("^RSA/?", "");
		Cipher c;
		if (padding.isEmpty() || padding.equals("PKCS1Padding"))
			c = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
		else if (padding.startsWith("PKCS1OAEPPadding")) {
			String sha = padding.length() > 16 ? "SHA-" + padding.substring(19) : "SHA-1";
			c = Cipher.getInstance("RSA/ECB/OAEPPadding", "SunJCE");
			c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, encrypt != reverse ? publicKey(key, v)
					: privateKey(key, v), new OAEPParameterSpec(sha, "MGF1", new MGF1ParameterSpec(sha),
							PSource.PSpecified.DEFAULT));
			return oneShot(c);
		} else
			throw new Fault(Fault.NO_SUCH_PADDING, "No such padding: " + padding);
		c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
				encrypt != reverse ? publicKey(key, v) : privateKey(key, v));
		return oneShot(c);
	}

	private static Ciphers.Transform oneShot(Cipher c) {
		return new OneShot() {
			public byte[] doFinal() throws GeneralSecurityException {
				return c.doFinal(input.toByteArray());
			}
		};
	}

	static PublicKey publicKey(KeyVault.Key key, KeyVault.Version v) throws GeneralSecurityException {
		return KeyFactory.getInstance(key.algorithm, KeyVault.BC).generatePublic(new X509EncodedKeySpec(v.publicMaterial));
	}

	static PrivateKey privateKey(KeyVault.Key key, KeyVault.Version v) throws GeneralSecurityException {
		return KeyFactory.getInstance(key.algorithm, KeyVault.BC).generatePrivate(new PKCS8EncodedKeySpec(v.material));
	}

	/**
	 * MAC, or MACV of the expected value. HmacX uses that hash; DalberexHMac the hash of the key's own
	 * algorithm; DalberexKHash gives the upper-case hex of HmacSHA1 (40 bytes, the length the client
	 * expects). A versioned key's MAC carries the 3-byte version header, read back on MACV.
	 * MACV answers one byte, 1 when the MAC matches.
	 */
	static Ciphers.Transform mac(KeyVault.Key key, int version, String alg, byte[] expected)
			throws GeneralSecurityException, Fault {
		if (!key.algorithm.startsWith("Hmac"))
			throw new Fault(Fault.INVALID_KEY, "Key " + key.name + " is not an HMAC key");
		if (expected != null && key.versioned) {
			if (expected.length < 3 || expected[0] != 0x10)
				throw new Fault(Fault.BAD_VERSION, "MAC has no key version header");
			version = (((expected[1] & 0xff) << 8) | (expected[2] & 0xff)) >> 4;
		}
		KeyVault.Version v = usable(key, version);
		boolean khash = alg.equals("DalberexKHash");
		String jdk = khash ? "HmacSHA1" : alg.equals("DalberexHMac") ? key.algorithm : alg;
		Mac m = Mac.getInstance(jdk, "SunJCE");
		m.init(new SecretKeySpec(v.material, jdk));
		byte[] header = key.versioned ? new byte[] { 0x10, (byte) ((v.number << 4) >> 8), (byte) (v.number << 4) }
				: Ciphers.EMPTY;
		return new Ciphers.Transform() {
			public byte[] update(byte[] in) {
				m.update(in);
				return Ciphers.EMPTY;
			}

			public byte[] doFinal() {
				byte[] mac = m.doFinal();
				if (khash)
					mac = Ciphers.hex(mac).getBytes(StandardCharsets.ISO_8859_1);
				mac = Ciphers.concat(header, mac);
				return expected == null ? mac : new byte[] { (byte) (MessageDigest.isEqual(mac, expected) ? 1 : 0) };
			}
		};
	}

	/**
	 * SIGN or SIGNV. "RSA" is SHA1withRSA and "ECDSA" SHA1withECDSA; "SHAnwithRSA/PSSPadding" and
	 * "RSA/PSSPaddingSHAn" are RSASSA-PSS with SHAn and MGF1-SHAn, salt of SaltLength bytes or the digest
	 * length. SIGNV takes the signature from &lt;Send/&gt;&lt;Size&gt; or the IV and answers one byte, 1 if valid.
	 */
	static Ciphers.Transform sign(boolean sign, KeyVault.Key key, KeyVault.Version v, String alg, int saltLength,
			byte[] ivSignature, Section sec) throws GeneralSecurityException, Fault {
		if (!key.isAsymmetric())
			throw new Fault(Fault.INVALID_KEY, "Key " + key.name + " is not a key pair");
		Signature s;
		if (alg.contains("PSSPadding")) {
			String sha = alg.replaceAll(".*SHA(\\d+).*", "$1");
			String digest = sha.equals("1") ? "SHA-1" : "SHA-" + sha;
			s = Signature.getInstance("RSASSA-PSS", "SunRsaSign");
			s.setParameter(new PSSParameterSpec(digest, "MGF1", new MGF1ParameterSpec(digest),
					saltLength >= 0 ? saltLength : MessageDigest.getInstance(digest).getDigestLength(), 1));
		} else
			s = Signature.getInstance(alg.equals("RSA") ? "SHA1withRSA" : alg.equals("ECDSA") ? "SHA1withECDSA" : alg,
					KeyVault.BC);
		if (sign)
			s.initSign(privateKey(key, v), KeyVault.RANDOM);
		else
			s.initVerify(publicKey(key, v));
		return new Ciphers.Transform() {
			public byte[] update(byte[] in) throws GeneralSecurityException {
				s.update(in);
				return Ciphers.EMPTY;
			}

			public byte[] doFinal() throws GeneralSecurityException, Fault {
				if (sign)
					return s.sign();
				byte[] sig = sec.signature != null ? sec.signature : ivSignature;
				if (sig == null)
					throw new Fault(Fault.BAD_REQUEST, "SIGNV without a signature");
				boolean ok;
				try {
					ok = s.verify(sig);
				} catch (java.security.SignatureException e) {
					ok = false;
				}
				return new byte[] { (byte) (ok ? 1 : 0) };
			}
		};
	}

	/**
	 * ENCRYPT with each active version of the key, and for a DI search (&lt;DISearch/&gt;; its MAC and
	 * DBINSTANCE are accepted unchecked) each restricted one too; answered as a DataSet.
	 */
	static Ciphers.Transform encryptAll(KeyVault.Key key, String alg, byte[] iv, boolean di)
			throws GeneralSecurityException, Fault {
		List<KeyVault.Version> versions = new ArrayList<>();
		for (KeyVault.Version v : key.versions)
			if ("Active".equalsIgnoreCase(v.state) || di && "Restricted".equalsIgnoreCase(v.state))
				versions.add(v);
		List<Ciphers.Transform> ts = new ArrayList<>();
		ByteArrayOutputStream[] outs = new ByteArrayOutputStream[versions.size()];
		for (int i = 0; i < outs.length; i++) {
			KeyVault.Version v = versions.get(i);
			outs[i] = new ByteArrayOutputStream();
			boolean restricted = "Restricted".equalsIgnoreCase(v.state);
			if (restricted && !alg.startsWith("RSA")) // encrypt takes Active versions only: header written here
				outs[i].writeBytes(new byte[] { 0x10, (byte) ((v.number << 4) >> 8), (byte) (v.number << 4) });
			ts.add(alg.startsWith("RSA") ? rsa(true, key, v, alg)
					: restricted ? Ciphers.inner(true, alg, v, iv) : Ciphers.forKey(true, key, v.number, alg, iv));
		}
		class All implements Ciphers.Transform, Framed {
			public byte[] update(byte[] in) throws GeneralSecurityException, Fault {
				for (int i = 0; i < outs.length; i++)
					outs[i].writeBytes(ts.get(i).update(in));
				return Ciphers.EMPTY;
			}

			public byte[] doFinal() throws GeneralSecurityException, Fault {
				for (int i = 0; i < outs.length; i++)
					outs[i].writeBytes(ts.get(i).doFinal());
				return Ciphers.EMPTY;
			}

			public byte[] finish(boolean opened, byte[] rest) {
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				b.writeBytes(ClientSession.ascii("<DataSet>"));
				for (int i = 0; i < outs.length; i++) {
					b.writeBytes(ClientSession.ascii("<DataSetElement><KeyVersion>" + versions.get(i).number
							+ "</KeyVersion><Data><Size>" + outs[i].size() + "</Size>"));
					b.writeBytes(outs[i].toByteArray());
					b.writeBytes(ClientSession.ascii("</Data></DataSetElement>"));
				}
				b.writeBytes(ClientSession.ascii("</DataSet>"));
				return b.toByteArray();
			}
		}
		return new All();
	}

	/**
	 * KeyExportRequest with WrapPublicKey (PKCS#1 v1.5 under the given RSA public key, PEM or DER) or
	 * WrapSymmetricKeyName (AES key wrap, RFC 3394, or RFC 5649 when the material is no multiple of 8):
	 * KeyData is the base64 of the wrapped material, one KeyExportData per version with AllVersions.
	 * Format PEM-PKCS#8 wraps an asymmetric key's private key as PEM text instead of DER.
	 */
	static void wrap(Element req, KeyVault.Key key, StandInServer.User user, Keys keys, ClientSession.Reply r)
			throws Exception {
		if (!key.exportable || !key.allows(user, "Export"))
			throw new Fault(Fault.NOT_PERMITTED, "Key " + key.name + " is not exportable");
		List<KeyVault.Version> versions = req.has("AllVersions") ? key.versions : List.of(usable(key, req.getInt("KeyVersion", -1)));
		Cipher c = null;
		SecretKeySpec kek = null;
		if (req.has("WrapPublicKey")) {
			String text = new String(req.find("WrapPublicKey").raw, StandardCharsets.ISO_8859_1).trim();
			byte[] der = text.startsWith("-----BEGIN")
					? Base64.getMimeDecoder().decode(text.replaceAll("-----[A-Z ]+-----", ""))
					: req.find("WrapPublicKey").raw;
			c = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
			c.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA", "SunRsaSign").generatePublic(new X509EncodedKeySpec(der)),
					KeyVault.RANDOM);
		} else {
			KeyVault.Key wrapKey = keys.get(req.get("WrapSymmetricKeyName"));
			if (!wrapKey.algorithm.equals("AES"))
				throw new Fault(Fault.INVALID_KEY, "Key " + wrapKey.name + " is not an AES key");
			kek = new SecretKeySpec(usable(wrapKey, -1).material, "AES");
		}
		r.ok().open("KeyExportDataList");
		for (KeyVault.Version v : versions) {
			byte[] material = key.isAsymmetric() && "PEM-PKCS#8".equals(req.get("Format"))
					? CertRequests.pem("PRIVATE KEY", v.material).getBytes(StandardCharsets.ISO_8859_1) : v.material;
			if (kek != null) {
				c = Cipher.getInstance(material.length % 8 == 0 ? "AESWrap" : "AESWrapPad", "SunJCE");
				c.init(Cipher.ENCRYPT_MODE, kek);
			}
			r.open("KeyExportData");
			if (key.versioned)
				r.el("KeyVersion", String.valueOf(v.number));
			r.el("KeyData", Base64.getEncoder().encodeToString(c.doFinal(material))).el("Fingerprint", v.fingerprint())
					.close("KeyExportData");
		}
		r.close("KeyExportDataList");
		key.usageExport++;
	}
}
