/*
 * Stand-in for the key manager server (test and demo use only; not the real server).
 */
package com.dalberex.standin;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.spec.ECPublicKeySpec;

import com.dalberex.standin.ClientSession.Reply;
import com.dalberex.standin.WireReader.Element;

/**
 * Key management requests of the stand-in: key query and names, clone, modify (attributes, permissions,
 * owner), version generation and state, import (secret keys, RSA and EC private keys, certificates), and export of
 * public keys, private keys and certificates.
 */
final class KeyRequests {

	static final String CERTIFICATE = "RSA-Certificate";
	private static final int NO_KEYS = 1021;

	private final ClientSession s;
	private final StandInServer server;

	private KeyRequests(ClientSession s, StandInServer server) {
		this.s = s;
		this.server = server;
	}

	static void register(ClientSession s, StandInServer server, Map<String, ClientSession.Handler> h) {
		KeyRequests k = new KeyRequests(s, server);
		h.put("KeyQueryRequest", k::query);
		h.put("KeyNamesRequest", k::names);
		h.put("KeyCloneRequest", k::cloneKey);
		h.put("KeyModifyRequest", k::modify);
		h.put("KeyVersionGenRequest", k::versionGen);
		h.put("KeyVersionModifyRequest", k::versionModify);
		h.put("KeyImportRequest", k::importKey);
		h.put("PublicKeyExportRequest", k::publicExport);
		h.put("KeyCertificateExportRequest", k::certificateExport);
		ClientSession.Handler secretExport = h.get("KeyExportRequest");
		h.put("KeyExportRequest", (q, r) -> k.export(q, r, secretExport));
		CertRequests.register(s, server, h);
		AdminRequests.register(s, server, h);
	}

	/** The keys this user may see, by name. */
	private List<KeyVault.Key> visibleKeys() {
		List<KeyVault.Key> keys = new ArrayList<>();
		for (String name : new TreeSet<>(server.vault.names()))
			try {
				keys.add(s.key(name));
			} catch (Fault notVisible) {
				// another user's key
			}
		return keys;
	}

	private void query(Element req, Reply r) {
		r.ok();
		for (KeyVault.Key key : visibleKeys()) {
			r.el("KeyName", key.name);
			for (String a : Ciphers.algorithms(key.algorithm))
				r.el("Algorithm", a);
			r.el("KeySize", String.valueOf(key.size)).flag("Exportable", key.exportable)
					.flag("Deletable", key.deletable).flag("VersionedKey", key.versioned);
			for (String op : new String[] { "Encrypt", "Decrypt", "MAC", "MACV", "Sign", "SignV", "UsePublic", "UsePrivate" })
				r.flag(op, key.allows(s.user, op));
			r.el("NumKeyVersions", String.valueOf(key.versions.size()))
					.el("NumActiveVersions", String.valueOf(key.count("Active")))
					.el("NumRestrictedVersions", String.valueOf(key.count("Restricted")))
					.el("NumRetiredVersions", String.valueOf(key.count("Retired")));
		}
	}

	/** KeyNamesRequest: names filtered by a custom attribute and/or a fingerprint, a page of them. */
	private void names(Element req, Reply r) throws Fault {
		String attrName = req.get("AttributeName"), attrValue = req.get("AttributeValue"), fp = req.get("Fingerprint");
		List<String> names = new ArrayList<>();
		for (KeyVault.Key key : visibleKeys()) {
			String[] attr = attrName == null ? null : key.attributes.get(attrName);
			if (attrName != null && (attr == null || !attr[1].equals(attrValue)))
				continue;
			if (fp == null || key.versions.stream().anyMatch(v -> v.fingerprint().equalsIgnoreCase(fp)))
				names.add(key.name);
		}
		if (names.isEmpty())
			throw new Fault(NO_KEYS, "No keys found");
		int offset = Math.min(req.getInt("KeyOffset", 0), names.size());
		int max = req.getInt("MaxKeys", 0);
		List<String> page = names.subList(offset, max > 0 ? Math.min(names.size(), offset + max) : names.size());
		r.ok().el("KeysCount", String.valueOf(page.size())).el("TotalKeysCount", String.valueOf(names.size()));
		for (String n : page)
			r.el("KeyName", n);
	}

	private KeyVault.Key owned(Element req) throws Fault {
		KeyVault.Key key = s.key(req.get("KeyName"));
		if (!key.isOwner(s.user))
			throw new Fault(Fault.NOT_PERMITTED, "Only the owner may change key " + key.name);
		return key;
	}

	private void cloneKey(Element req, Reply r) throws Fault {
		KeyVault.Key key = owned(req);
		String name = req.get("NewKeyName");
		if (key.versioned)
			throw new Fault(Fault.BAD_VERSION, "Versioned keys cannot be cloned");
		KeyVault.Key copy = new KeyVault.Key(name, key.algorithm, key.size, s.user == null ? null : s.user.name,
				key.exportable, key.deletable, false, key.curveId);
		copy.permissions.putAll(key.permissions);
		copy.attributes.putAll(key.attributes);
		for (KeyVault.Version v : key.versions)
			copy.versions.add(new KeyVault.Version(v.number, v.material, v.publicMaterial, v.defaultIv));
		if (name == null || name.isEmpty() || !server.vault.add(copy))
			throw new Fault(Fault.KEY_EXISTS, "Key " + name + " already exists");
		r.ok().el("KeyName", name);
	}

	/** KeyModifyRequest: custom attribute deletions and additions, a new permission list, or a new owner. */
	private void modify(Element req, Reply r) throws Fault {
		KeyVault.Key key = owned(req);
		String owner = req.get("Owner");
		if (owner != null && !server.users.containsKey(owner))
			throw new Fault(Fault.BAD_REQUEST, "No such user: " + owner);
		if (owner != null)
			key.owner = owner;
		if (req.has("Permissions")) {
			key.permissions.clear();
			permissions(req, key);
		}
		if (req.has("DeleteAllCustomAttributes"))
			key.attributes.clear();
		Element delete = req.find("DeleteCustomAttribute");
		for (Element n : delete == null ? List.<Element>of() : delete.kids)
			key.attributes.remove(n.text);
		attributes(req, key);
		r.ok().el("KeyName", key.name);
	}

	/** Reads a request's Permissions: each Group followed by the operations granted to it. */
	static void permissions(Element req, KeyVault.Key key) {
		Element perms = req.find("Permissions");
		Set<String> ops = null;
		for (Element p : perms == null ? List.<Element>of() : perms.kids) {
			if (p.name.equals("Group"))
				key.permissions.put(p.text, ops = new LinkedHashSet<>());
			else if (ops != null)
				ops.add(p.name);
		}
	}

	static void attributes(Element req, KeyVault.Key key) {
		Element attrs = req.find("CustomAttributeList");
		for (Element a : attrs == null ? List.<Element>of() : attrs.kids)
			key.attributes.put(a.get("Name"), new String[] { a.get("Type"),
					new String(Base64.getMimeDecoder().decode(a.get("Value")), StandardCharsets.ISO_8859_1) });
	}

	private void versionGen(Element req, Reply r) throws Exception {
		KeyVault.Key key = owned(req);
		if (!key.versioned)
			throw new Fault(Fault.BAD_VERSION, "Key " + key.name + " is not versioned");
		KeyVault.Version v = key.addVersion();
		r.ok().el("KeyName", key.name).el("KeyVersion", String.valueOf(v.number)).el("Fingerprint", v.fingerprint());
	}

	private void versionModify(Element req, Reply r) throws Fault {
		KeyVault.Key key = owned(req);
		KeyVault.Version v = key.versioned ? key.version(req.getInt("KeyVersion", -1)) : null;
		String state = req.get("KeyVersionState");
		if (v == null)
			throw new Fault(Fault.BAD_VERSION, "Key " + key.name + " has no version " + req.get("KeyVersion"));
		for (String known : new String[] { "Active", "Restricted", "Retired" })
			if (known.equalsIgnoreCase(state)) {
				v.state = known;
				r.ok().el("KeyName", key.name);
				return;
			}
		throw new Fault(Fault.BAD_REQUEST, "Unknown key version state " + state);
	}

	/** KeyImportRequest: secret keys as hex, RSA private keys as PKCS#8 (PEM or DER), EC ones as hex PKCS#8, certificates. */
	private void importKey(Element req, Reply r) throws Exception {
		String name = req.has("RandomKey") ? UUID.randomUUID().toString().replace("-", "") : req.get("KeyName");
		String alg = req.get("Algorithm");
		Element data = req.find("KeyData");
		if (name == null || name.isEmpty() || alg == null || data == null)
			throw new Fault(Fault.BAD_REQUEST, "A key import needs a name, an algorithm and key data");
		byte[] material, publicMaterial = null, iv = null;
		int size;
		if (alg.equals(CERTIFICATE)) {
			X509Certificate cert = CertRequests.readCertificate(data.raw, req.get("Password"));
			material = cert.getEncoded();
			publicMaterial = cert.getPublicKey().getEncoded();
			size = CertRequests.bits(cert.getPublicKey());
		} else if (alg.equals("RSA")) {
			PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(CertRequests.der(data.raw)));
			RSAPrivateCrtKey crt = (RSAPrivateCrtKey) key;
			material = key.getEncoded();
			publicMaterial = KeyFactory.getInstance("RSA")
					.generatePublic(new RSAPublicKeySpec(crt.getModulus(), crt.getPublicExponent())).getEncoded();
			size = crt.getModulus().bitLength();
		} else if (alg.equals("EC")) { // PKCS#8 in hex; the public half is d times the curve's generator
			material = Ciphers.unhex(data.text);
			KeyFactory f = KeyFactory.getInstance("EC", KeyVault.BC);
			ECPrivateKey key = (ECPrivateKey) f.generatePrivate(new PKCS8EncodedKeySpec(material));
			publicMaterial = f.generatePublic(new ECPublicKeySpec(key.getParameters().getG().multiply(key.getD()),
					key.getParameters())).getEncoded();
			size = key.getParameters().getN().bitLength();
		} else {
			if (!alg.matches("AES|DES|DESede|ARIA|SEED|RC4|Hmac(MD5|SHA1|SHA256|SHA384|SHA512)"))
				throw new Fault(Fault.ALGORITHM, "Cannot import a key of algorithm " + alg);
			material = Ciphers.unhex(data.text);
			size = req.getInt("KeySize", alg.equals("DESede") && material.length == 24 ? 168 : material.length * 8);
			iv = new byte[Ciphers.blockSize(alg)];
			KeyVault.RANDOM.nextBytes(iv);
		}
		KeyVault.Key key = new KeyVault.Key(name, alg, size, s.user == null ? null : s.user.name, req.has("Exportable"),
				req.has("Deletable"), false, null);
		permissions(req, key);
		attributes(req, key);
		key.versions.add(new KeyVault.Version(0, material, publicMaterial, iv == null || iv.length == 0 ? null : iv));
		if (!server.vault.add(key))
			throw new Fault(Fault.KEY_EXISTS, "Key " + name + " already exists");
		r.ok().el("KeyName", name);
	}

	/** The versions an export asks for: AllVersions, KeyVersion / "#n", or the current one. */
	private static List<KeyVault.Version> versions(KeyVault.Key key, Element req) throws Fault {
		int wanted = ClientSession.requestedVersion(req.get("KeyName"), req.get("KeyVersion"), req.has("AllVersions"));
		List<KeyVault.Version> versions = new ArrayList<>();
		for (KeyVault.Version v : key.versions)
			if (!key.versioned || wanted == -2 || v.number == wanted || (wanted == -1 && v == key.current()))
				versions.add(v);
		if (versions.isEmpty())
			throw new Fault(Fault.BAD_VERSION, "Key " + key.name + " has no such version");
		return versions;
	}

	private static void exportData(Reply r, KeyVault.Key key, List<KeyVault.Version> versions, List<String> data) {
		r.ok().open("KeyExportDataList");
		for (int i = 0; i < versions.size(); i++) {
			r.open("KeyExportData");
			if (key.versioned)
				r.el("KeyVersion", String.valueOf(versions.get(i).number));
			r.el("KeyData", data.get(i)).el("Fingerprint", versions.get(i).fingerprint()).close("KeyExportData");
		}
		r.close("KeyExportDataList");
	}

	/** KeyExportRequest for private keys (PEM PKCS#8) and certificates (PEM, or PKCS#12 in base64). */
	private void export(Element req, Reply r, ClientSession.Handler secretExport) throws Exception {
		KeyVault.Key key = req.has("WrapPublicKey") || req.has("WrapSymmetricKeyName") ? null : s.key(req.get("KeyName"));
		if (key == null || !(key.isAsymmetric() || key.algorithm.equals(CERTIFICATE))) {
			secretExport.handle(req, r);
			return;
		}
		if (!key.exportable || !key.allows(s.user, "Export"))
			throw new Fault(Fault.NOT_PERMITTED, "Key " + key.name + " is not exportable");
		List<KeyVault.Version> versions = versions(key, req);
		List<String> data = new ArrayList<>();
		String format = req.get("Format");
		for (KeyVault.Version v : versions)
			if (!key.isAsymmetric())
				data.add(CertRequests.exportCertificate(v.material, format, req.get("Password"), key.name));
			else if (format == null || format.equals("PEM-PKCS#8"))
				data.add(CertRequests.pem("PRIVATE KEY", v.material));
			else
				throw new Fault(Fault.BAD_REQUEST, "Unknown export format " + format);
		exportData(r, key, versions, data);
		key.usageExport++;
	}

	/** PublicKeyExportRequest: the public key of each asked-for version as PEM (X.509 SubjectPublicKeyInfo). */
	private void publicExport(Element req, Reply r) throws Fault {
		KeyVault.Key key = s.key(req.get("KeyName"));
		String format = req.get("Format");
		if (!key.isAsymmetric() && !key.algorithm.equals(CERTIFICATE))
			throw new Fault(Fault.INVALID_KEY, "Key " + key.name + " has no public key");
		if (format != null && !format.equals("PEM-PKCS#6"))
			throw new Fault(Fault.BAD_REQUEST, "Unknown export format " + format);
		List<KeyVault.Version> versions = versions(key, req);
		List<String> data = new ArrayList<>();
		for (KeyVault.Version v : versions)
			data.add(CertRequests.pem("PUBLIC KEY", v.publicMaterial));
		exportData(r, key, versions, data);
	}

	private void certificateExport(Element req, Reply r) throws Fault {
		KeyVault.Key key = s.key(req.get("KeyName"));
		if (!key.algorithm.equals(CERTIFICATE))
			throw new Fault(Fault.INVALID_KEY, key.name + " is not a certificate");
		r.ok().el("CertificateData", CertRequests.pem("CERTIFICATE", key.versions.get(0).material));
	}
}
