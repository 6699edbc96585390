/*
 * Stand-in for the key manager server (test and demo use only; not the real server).
 */
package com.dalberex.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import com.dalberex.standin.WireReader.Element;

/**
 * One client connection of the stand-in: reads requests with {@link WireReader}, hands each root element
 * to its handler and writes the response. A CryptoRequest is answered at once; its data sections follow,
 * and in batch mode further data sections reuse its operations until </Batch>.
 */
final class ClientSession implements Runnable {

	/** Handles one request; appends its fields to the reply or throws a Fault. */
	interface Handler {
		void handle(Element request, Reply reply) throws Exception;
	}

	private static final int CHUNK = 4096;
	private static final Set<String> ALGORITHMS = Set.of("AES", "DES", "DESede", "ARIA", "SEED", "RC4", "HmacMD5",
			"HmacSHA1", "HmacSHA256", "HmacSHA384", "HmacSHA512", "RSA", "EC");

	private final StandInServer server;
	private final Socket socket;
	private final Map<String, Handler> handlers = new HashMap<>();
	private WireReader in;
	private OutputStream out;
	StandInServer.User user;
	/** Operations of the last CryptoRequest; kept for the next data sections while batched. */
	private List<Element> operations;
	private boolean batch;
	/**
	 * The IV of a bulk request. The library opens its first record with <Data> and the IV, closes it with
	 * </DataSingle> and sends each further record as a <DataSingle> of its own without an IV; those use this one.
	 */
	private byte[] bulkIv;
	/** TweakAlgorithm and TweakData of the current data section (FPE). */
	private final Map<String, String> tweak = new HashMap<>();

	ClientSession(StandInServer server, Socket socket) {
		this.server = server;
		this.socket = socket;
		handlers.put("VersionRequest", this::version);
		handlers.put("AuthRequest", this::auth);
		handlers.put("KeyGenRequest", this::keyGen);
		handlers.put("KeyInfoRequest", this::keyInfo);
		handlers.put("KeyUsageRequest", this::keyUsage);
		handlers.put("KeyDelRequest", this::keyDel);
		handlers.put("KeyExportRequest", this::keyExport);
		KeyRequests.register(this, server, handlers);
	}

	@Override
	public void run() {
		try (Socket s = socket) {
			in = new WireReader(s.getInputStream());
			out = s.getOutputStream();
			for (String tag; (tag = in.tag()) != null;) {
				if (tag.equals("Batch"))
					batch = true;
				else if (tag.equals("/Batch")) {
					batch = false;
					operations = null;
				} else if (tag.equals("Data") || tag.equals("DataSingle"))
					data(tag);
				else if (tag.equals("CryptoRequest"))
					crypto(in.element(tag));
				else
					request(in.element(tag));
			}
		} catch (IOException | RuntimeException e) {
			server.log("connection ended: " + e);
		}
	}

	private void request(Element req) throws IOException {
		String root = req.name.endsWith("Request") ? req.name.substring(0, req.name.length() - 7) + "Response"
				: req.name + "Response";
		Reply reply = new Reply(root, req);
		try {
			Handler h = handlers.get(req.name);
			if (h == null)
				throw new Fault(Fault.UNSUPPORTED, "The stand-in does not serve " + req.name);
			h.handle(req, reply);
		} catch (Fault f) {
			reply = new Reply(root, req).error(f);
		} catch (Exception e) {
			reply = new Reply(root, req).error(new Fault(Fault.BAD_REQUEST, String.valueOf(e.getMessage())));
		}
		write(reply.finish());
	}

	// ---------------------------------------------------------------- handshake and auth

	private void version(Element req, Reply r) {
		String best = null;
		Element list = req.find("VersionList");
		for (Element v : list == null ? List.<Element>of() : list.kids)
			if (best == null || compareVersions(v.text, best) > 0)
				best = v.text;
		if (server.banner)
			r.prefix("<Banner><Version>1.0</Version><ServerName>StandIn</ServerName>"
					+ "<ServerVersion>1.0.0-1</ServerVersion></Banner>");
		r.ok().el("Version", best == null ? "1.0" : best);
	}

	private static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.parseInt(i < x.length ? x[i] : "0") - Integer.parseInt(i < y.length ? y[i] : "0");
			if (d != 0)
				return d;
		}
		return 0;
	}

	private void auth(Element req, Reply r) throws Fault {
		String name = req.get("User");
		String b64 = req.get("Base64Passwd");
		StandInServer.User u = name == null ? null : server.users.get(name);
		String password = b64 == null ? null : new String(Base64.getDecoder().decode(b64), StandardCharsets.UTF_8);
		if (u == null || !u.password.equals(password))
			throw new Fault(Fault.AUTH_FAILED, "Authentication failed for user " + name);
		user = u;
		r.ok();
	}

	// ---------------------------------------------------------------- key management

	private void keyGen(Element req, Reply r) throws Exception {
		String name = req.has("RandomKey") ? UUID.randomUUID().toString().replace("-", "") : req.get("KeyName");
		String alg = req.get("Algorithm");
		if ("ECDSA".equals(alg))
			alg = "EC";
		if (name == null || name.isEmpty() || alg == null || !ALGORITHMS.contains(alg))
			throw new Fault(Fault.ALGORITHM, "Cannot generate a key of algorithm " + alg);
		String owner = req.get("Owner") != null ? req.get("Owner") : (user == null ? null : user.name);
		KeyVault.Key key = new KeyVault.Key(name, alg, req.getInt("KeySize", KeyVault.defaultSize(alg)), owner,
				req.has("Exportable"), req.has("Deletable"), req.has("VersionedKey"), req.get("CurveID"));
		Element perms = req.find("Permissions");
		Set<String> ops = null;
		for (Element p : perms == null ? List.<Element>of() : perms.kids) {
			if (p.name.equals("Group"))
				key.permissions.put(p.text, ops = new LinkedHashSet<>());
			else if (ops != null)
				ops.add(p.name);
		}
		Element attrs = req.find("CustomAttributeList");
		for (Element a : attrs == null ? List.<Element>of() : attrs.kids)
			key.attributes.put(a.get("Name"), new String[] { a.get("Type"),
					new String(Base64.getMimeDecoder().decode(a.get("Value")), StandardCharsets.ISO_8859_1) });
		KeyVault.Version v = key.addVersion();
		if (req.has("DerivationAlgorithm"))
			key.versions.set(0, new KeyVault.Version(v.number, derive(req, v.material.length), null, v.defaultIv));
		if (!server.vault.add(key))
			throw new Fault(Fault.KEY_EXISTS, "Key " + name + " already exists");
		r.ok().el("KeyName", name);
	}

	/**
	 * HKDF ("HKDF/SHAn", RFC 5869) of the current material of the IkmKeyName key with the Salt and Info
	 * the request carries (hex text of the caller's bytes); the output is as long as a generated key's.
	 */
	private byte[] derive(Element req, int length) throws Fault {
		KeyVault.Key ikm = key(req.get("IkmKeyName"));
		String algo = req.get("DerivationAlgorithm");
		org.bouncycastle.crypto.Digest digest = algo.startsWith("HKDF/")
				? org.bouncycastle.jcajce.provider.util.DigestFactory.getDigest(algo.substring(5)) : null;
		if (digest == null || ikm.isAsymmetric() || ikm.current() == null)
			throw new Fault(Fault.ALGORITHM, "Cannot derive a key by " + algo + " from " + ikm.name);
		Element salt = req.find("Salt"), info = req.find("Info");
		org.bouncycastle.crypto.generators.HKDFBytesGenerator g = new org.bouncycastle.crypto.generators.HKDFBytesGenerator(digest);
		g.init(new org.bouncycastle.crypto.params.HKDFParameters(ikm.current().material, salt == null ? null : Ciphers.unhex(salt.text),
				info == null ? null : Ciphers.unhex(info.text)));
		byte[] out = new byte[length];
		g.generateBytes(out, 0, length);
		return out;
	}

	/** The key a KeyName names ("k", "k#3" for version 3, "k#all"), if this user may see it. */
	KeyVault.Key key(String keyName) throws Fault {
		KeyVault.Key key = keyName == null ? null : server.vault.get(keyName);
		if (key == null && keyName != null && keyName.lastIndexOf('#') > 0)
			key = server.vault.get(keyName.substring(0, keyName.lastIndexOf('#')));
		if (key == null || !(key.isOwner(user) || (user != null && user.groups.stream().anyMatch(key.permissions::containsKey))))
			throw new Fault(Fault.KEY_NOT_FOUND, "Key not found: " + keyName);
		return key;
	}

	/** The version a request asks for: KeyVersion, or the "#n" suffix of the name; -1 when neither; -2 for all. */
	static int requestedVersion(String keyName, String keyVersion, boolean all) {
		if (all)
			return -2;
		if (keyVersion != null && !keyVersion.isEmpty())
			return Integer.parseInt(keyVersion);
		int hash = keyName == null ? -1 : keyName.lastIndexOf('#');
		if (hash > 0) {
			String suffix = keyName.substring(hash + 1);
			if (suffix.equals("all"))
				return -2;
			if (suffix.matches("\\d+"))
				return Integer.parseInt(suffix);
		}
		return -1;
	}

	private void keyInfo(Element req, Reply r) throws Fault {
		KeyVault.Key key = key(req.get("KeyName"));
		int wanted = requestedVersion(req.get("KeyName"), req.get("KeyVersion"), req.has("AllVersions"));
		r.ok().el("KeyName", key.name);
		if (key.curveId != null)
			r.el("CurveID", key.curveId);
		r.open("Algorithms");
		for (String a : Ciphers.algorithms(key.algorithm))
			r.el("Algorithm", a);
		r.close("Algorithms").el("KeySize", String.valueOf(key.size));
		r.flag("VersionedKey", key.versioned).flag("Exportable", key.exportable).flag("Deletable", key.deletable);
		for (String op : key.isAsymmetric() ? new String[] { "Encrypt", "Decrypt", "Sign", "SignV", "UsePublic", "UsePrivate" }
				: key.algorithm.startsWith("Hmac") ? new String[] { "MAC", "MACV" } : new String[] { "Encrypt", "Decrypt" })
			r.flag(op, key.allows(user, op));
		r.flag("IsOwner", user != null && user.name.equals(key.owner));
		r.el("NumKeyVersions", String.valueOf(key.versions.size()))
				.el("NumActiveVersions", String.valueOf(key.count("Active")))
				.el("NumRestrictedVersions", String.valueOf(key.count("Restricted")))
				.el("NumRetiredVersions", String.valueOf(key.count("Retired")));
		if (!key.attributes.isEmpty()) {
			r.open("CustomAttributeList");
			for (Map.Entry<String, String[]> a : key.attributes.entrySet()) {
				r.open("CustomAttribute").el("Name", a.getKey());
				if (a.getValue()[0] != null)
					r.el("Type", a.getValue()[0]);
				r.el("Value", Base64.getEncoder().encodeToString(a.getValue()[1].getBytes(StandardCharsets.ISO_8859_1)))
						.close("CustomAttribute");
			}
			r.close("CustomAttributeList");
		}
		r.open("KeyInfoDataList");
		for (KeyVault.Version v : key.versions) {
			if (wanted >= 0 && key.versioned && v.number != wanted)
				continue;
			r.open("KeyInfoData");
			if (key.versioned)
				r.el("KeyVersion", String.valueOf(v.number)).el("KeyVersionState", v.state);
			// a non-versioned key's single entry has no version and no state
			r.el("KeyCreationDate", v.created.toInstant().truncatedTo(ChronoUnit.SECONDS).toString())
					.el("Fingerprint", v.fingerprint());
			if (v.defaultIv != null)
				r.el("DefaultIV", Ciphers.hex(v.defaultIv));
			r.close("KeyInfoData");
		}
		r.close("KeyInfoDataList");
	}

	private void keyUsage(Element req, Reply r) throws Fault {
		KeyVault.Key key = key(req.get("KeyName"));
		r.ok().el("UsageEncrypt", String.valueOf(key.usageEncrypt)).el("UsageDecrypt", String.valueOf(key.usageDecrypt))
				.el("UsageExport", String.valueOf(key.usageExport));
	}

	private void keyDel(Element req, Reply r) throws Fault {
		KeyVault.Key key = key(req.get("KeyName"));
		if (!key.deletable || !key.isOwner(user))
			throw new Fault(Fault.NOT_PERMITTED, "Key " + key.name + " may not be deleted");
		server.vault.remove(key.name);
		r.ok();
	}

	private void keyExport(Element req, Reply r) throws Exception {
		KeyVault.Key key = key(req.get("KeyName"));
		if (req.has("WrapPublicKey") || req.has("WrapSymmetricKeyName")) {
			CryptoOps.wrap(req, key, user, this::key, r);
			return;
		}
		if (req.has("WrapPublicKey") || req.has("WrapSymmetricKeyName") || key.isAsymmetric())
			throw new Fault(Fault.UNSUPPORTED, "The stand-in exports secret keys only, unwrapped");
		if (!key.exportable || !key.allows(user, "Export"))
			throw new Fault(Fault.NOT_PERMITTED, "Key " + key.name + " is not exportable");
		int wanted = requestedVersion(req.get("KeyName"), req.get("KeyVersion"), req.has("AllVersions"));
		List<KeyVault.Version> versions = new ArrayList<>();
		for (KeyVault.Version v : key.versions)
			if (!key.versioned || wanted == -2 || v.number == wanted || (wanted == -1 && v == key.current()))
				versions.add(v);
		if (versions.isEmpty())
			throw new Fault(Fault.BAD_VERSION, "Key " + key.name + " has no such version");
		r.ok().open("KeyExportDataList");
		for (KeyVault.Version v : versions) {
			r.open("KeyExportData");
			if (key.versioned)
				r.el("KeyVersion", String.valueOf(v.number));
			r.el("KeyData", Ciphers.hex(v.material)).el("Fingerprint", v.fingerprint()).close("KeyExportData");
		}
		r.close("KeyExportDataList");
		key.usageExport++;
	}

	// ---------------------------------------------------------------- crypto

	private void crypto(Element req) throws IOException {
		operations = new ArrayList<>();
		Element ops = req.find("Operations");
		for (Element e : ops == null ? List.<Element>of() : ops.kids) {
			if (e.name.equals("Operation"))
				operations.add(new Element(e.text));
			else if (!operations.isEmpty())
				operations.get(operations.size() - 1).kids.add(e);
		}
		batch = false;
		bulkIv = null;
		write(new Reply("CryptoResponse", req).ok().finish());
	}

	/** Builds the chain of operations for one data section. */
	private Ciphers.Transform transform(CryptoOps.Section sec) throws GeneralSecurityException, Fault {
		byte[] dataIv = sec.iv;
		if (operations == null || operations.isEmpty())
			throw new Fault(Fault.BAD_REQUEST, "Data without a CryptoRequest");
		List<Ciphers.Transform> steps = new ArrayList<>();
		List<Boolean> sends = new ArrayList<>();
		for (Element op : operations) {
			boolean encrypt = op.name.equals("ENCRYPT");
			if (CryptoOps.permission(op.name) == null)
				throw new Fault(Fault.UNSUPPORTED, "The stand-in does not serve operation " + op.name);
			String keyName = op.get("KeyName");
			KeyVault.Key key = key(keyName);
			if (!key.allows(user, CryptoOps.permission(op.name)))
				throw new Fault(Fault.NOT_PERMITTED, "No permission to use key " + key.name);
			String opIv = op.get("IV");
			byte[] iv = dataIv != null ? dataIv : (opIv == null ? null : Ciphers.unhex(opIv));
			int version = requestedVersion(keyName, op.get("KeyVersion"), op.has("WithAllActiveVersions"));
			Ciphers.Transform t = CryptoOps.serves(op, version) ? CryptoOps.forOp(op, key, version, sec) : op.get("Algorithm").startsWith("FPE/") ? FpeCrypto.forKey(encrypt, key, version,
					op.get("Algorithm"), iv, tweak.getOrDefault("TweakData", op.get("TweakData")),
					tweak.getOrDefault("TweakAlgorithm", op.get("TweakAlgorithm")))
					: Ciphers.forKey(encrypt, key, version, op.get("Algorithm"), iv);
			if (encrypt)
				key.usageEncrypt++;
			else if (op.name.equals("DECRYPT"))
				key.usageDecrypt++;
			steps.add(t);
			sends.add(op.has("Send"));
		}
		return steps.size() == 1 ? steps.get(0) : CryptoOps.chain(steps, sends);
	}

	/**
	 * One data section (open: <Data> or <DataSingle>, just read). Output goes back as
	 * <Data>{<Size>n</Size>bytes}</Data>; a full 4096-byte chunk of a streamed section is answered at once
	 * when the client waits for it; an error is sent in place of data.
	 */
	private void data(String open) throws IOException {
		CryptoOps.Section sec = new CryptoOps.Section();
		if (open.equals("Data"))
			bulkIv = null;
		sec.iv = bulkIv;
		Ciphers.Transform t = null;
		Fault fault = null;
		boolean opened = false;
		boolean failed = false;
		ByteArrayOutputStream pending = new ByteArrayOutputStream();
		tweak.clear();
		while (true) {
			String tag = in.tag();
			if (tag == null)
				return;
			if (tag.equals("/Data") || tag.equals("/DataSingle")) {
				if (open.equals("Data") && tag.equals("/DataSingle"))
					bulkIv = sec.iv;
				try {
					if (fault == null && t == null)
						t = transform(sec);
					if (fault == null)
						pending.write(t.doFinal());
				} catch (GeneralSecurityException | Fault | RuntimeException e) {
					fault = fault(e);
				}
				if (!failed)
					write(fault != null ? dataError(opened, fault) : t instanceof CryptoOps.Framed
							? ((CryptoOps.Framed) t).finish(opened, pending.toByteArray()) : chunk(opened, pending.toByteArray(), true));
				if (!batch)
					operations = null;
				return;
			}
			switch (tag) {
			case "IV":
				sec.iv = Ciphers.unhex(in.leaf());
				break;
			case "AADSize":
				sec.aad = in.bytes(Integer.parseInt(in.leaf()));
				break;
			case "Message":
				server.event("crypto message: " + in.leaf());
				break;
			case "MAC":
				sec.mac = in.until("</" + tag + ">");
				break;
			case "Size":
				String n = in.leaf();
				byte[] input = in.bytes(n.isEmpty() ? 0 : Integer.parseInt(n));
				if (sec.send) { // the signature SIGNV checks
					sec.signature = input;
					break;
				}
				try {
					if (fault == null && t == null)
						t = transform(sec);
					if (fault == null)
						pending.write(t.update(input));
				} catch (GeneralSecurityException | Fault | RuntimeException e) {
					fault = fault(e);
				}
				// the client waits for an answer to each full chunk it streams
				if (input.length == CHUNK && !in.moreAvailable() && !failed) {
					if (fault != null) {
						write(dataError(opened, fault));
						failed = true;
					} else if (pending.size() > 0) {
						write(chunk(opened, pending.toByteArray(), false));
						opened = true;
						pending.reset();
					}
				}
				break;
			case "Batch": // MAC bulk: <Data><Batch>\n<Data> before the first record
				batch = true;
				break;
			case "Data":
				break;
			case "TweakAlgorithm":
			case "TweakData":
				tweak.put(tag, in.leaf());
				break;
			default:
				if (tag.equals("Send/"))
					sec.send = true;
				else if (!tag.endsWith("/"))
					sec.fields.put(tag, in.leaf()); // AuthTag, DBINSTANCE
			}
		}
	}

	static byte[] chunk(boolean opened, byte[] payload, boolean last) {
		ByteArrayOutputStream b = new ByteArrayOutputStream(payload.length + 32);
		if (!opened)
			b.writeBytes(ascii("<Data>"));
		if (payload.length > 0) {
			b.writeBytes(ascii("<Size>" + payload.length + "</Size>"));
			b.writeBytes(payload);
		}
		if (last)
			b.writeBytes(ascii("</Data>"));
		return b.toByteArray();
	}

	private static byte[] dataError(boolean opened, Fault f) {
		return ascii((opened ? "" : "<Data>") + "<NonFatalError>" + f.code + "</NonFatalError><ErrorString>"
				+ Reply.escape(f.getMessage()) + "</ErrorString></Data>");
	}

	private static Fault fault(Exception e) {
		if (e instanceof Fault)
			return (Fault) e;
		int code = e instanceof IllegalBlockSizeException ? Fault.BLOCK_SIZE
				: e instanceof BadPaddingException ? Fault.BAD_PADDING
						: e instanceof NoSuchPaddingException ? Fault.NO_SUCH_PADDING
								: e instanceof NoSuchAlgorithmException ? Fault.ALGORITHM
										: e instanceof InvalidAlgorithmParameterException ? Fault.BAD_IV
												: e instanceof InvalidKeyException ? Fault.INVALID_KEY : Fault.BAD_REQUEST;
		return new Fault(code, e.getClass().getSimpleName() + ": " + e.getMessage());
	}

	private void write(byte[] b) throws IOException {
		out.write(b);
		out.flush();
	}

	static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	// ---------------------------------------------------------------- replies

	/** An XML response: root element, the request's ID (and Version, if it sent one), then the fields. */
	static final class Reply {
		private final StringBuilder sb = new StringBuilder();
		private final String root;
		private String prefix = "";
		/** Raw bytes sent right after the response (a data section), as ISO-8859-1 characters. */
		String suffix = "";

		Reply(String root, Element request) {
			this.root = root;
			sb.append('<').append(root).append('>');
			if (request.child("Version") != null && !request.name.equals("VersionRequest"))
				el("Version", request.child("Version"));
			el("ID", request.child("ID") == null ? "" : request.child("ID"));
		}

		void prefix(String p) {
			prefix = p;
		}

		Reply ok() {
			return el("Success", "true");
		}

		Reply error(Fault f) {
			String kind = f.code >= 200 && f.code < 300 ? "FatalError" : "NonFatalError";
			return el(kind, String.valueOf(f.code)).el("ErrorString", f.getMessage()).el("Success", "false");
		}

		Reply el(String name, String value) {
			sb.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
			return this;
		}

		Reply flag(String name, boolean on) {
			if (on)
				sb.append('<').append(name).append("/>");
			return this;
		}

		Reply open(String name) {
			sb.append('<').append(name).append('>');
			return this;
		}

		Reply close(String name) {
			sb.append("</").append(name).append('>');
			return this;
		}

		byte[] finish() {
			return ascii(prefix + sb + "</" + root + ">" + suffix);
		}

		/** XML escape; characters outside ASCII become character references so replies stay ASCII. */
		static String escape(String s) {
			StringBuilder b = new StringBuilder(s.length());
			for (char c : s.toCharArray()) {
				if (c == '<')
					b.append("&lt;");
				else if (c == '>')
					b.append("&gt;");
				else if (c == '&')
					b.append("&amp;");
				else if (c > 126 || (c < 32 && c != '\n' && c != '\t'))
					b.append("&#").append((int) c).append(';');
				else
					b.append(c);
			}
			return b.toString();
		}
	}
}
