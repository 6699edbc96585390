/*
 * Stand-in for the key manager server (test and demo use only; not the real server).
 */
package com.dalberex.standin;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

import com.dalberex.internal.ttlv.TTLVTag.TagValues;

/**
 * The KMIP port of the stand-in: reads TTLV request messages (plain TCP and TLS), checks the
 * Credential in each request header against the stand-in's users, and runs each batch item on an
 * in-memory store of managed objects (keys, secret data, certificates, templates) with their
 * attributes. Items without a Unique Identifier act on the ID placeholder the item before them set.
 */
final class KmipServer implements Closeable {

	// KMIP 1.x enumerations (OASIS KMIP 1.2, section 9.1.3.2)
	static final int CREATE = 1, REGISTER = 3, CERTIFY = 6, RECERTIFY = 7, LOCATE = 8, GET = 10,
			GET_ATTRIBUTES = 11, GET_ATTRIBUTE_LIST = 12, ADD_ATTRIBUTE = 13, MODIFY_ATTRIBUTE = 14,
			DELETE_ATTRIBUTE = 15, ACTIVATE = 18, REVOKE = 19, DESTROY = 20, QUERY = 24, DISCOVER_VERSIONS = 30,
			ENCRYPT = 31, DECRYPT = 32;
	static final int CERTIFICATE = 1, SYMMETRIC_KEY = 2, PUBLIC_KEY = 3, PRIVATE_KEY = 4, TEMPLATE = 6;
	static final int ITEM_NOT_FOUND = 1, AUTHENTICATION_NOT_SUCCESSFUL = 3, OPERATION_NOT_SUPPORTED = 5,
			INVALID_FIELD = 7, CRYPTOGRAPHIC_FAILURE = 10, ILLEGAL_OPERATION = 11, INDEX_OUT_OF_BOUNDS = 14;
	static final int PRE_ACTIVE = 1, ACTIVE = 2, DEACTIVATED = 3, COMPROMISED = 4;
	private static final String[] ALGORITHMS = { null, "DES", "DESede", "AES", "RSA" };
	private static final int[][] VERSIONS = { { 1, 2 }, { 1, 1 }, { 1, 0 } };

	/** A failed batch item: its Result Reason and Result Message. */
	static final class Failure extends Exception {
		final int reason;

		Failure(int reason, String message) {
			super(message);
			this.reason = reason;
		}
	}

	/** A managed object: its owner, its object (Symmetric Key, Certificate, ...) and its attributes. */
	static final class Managed {
		final String owner;
		final Ttlv object;
		final List<Ttlv> attributes = new ArrayList<>();

		Managed(String owner, Ttlv object) {
			this.owner = owner;
			this.object = object;
		}
	}

	private final StandInServer server;
	private final Map<String, Managed> objects = new LinkedHashMap<>();
	private final SecureRandom random = new SecureRandom();
	private long nextId = 1;
	private KeyPair caKey;
	private final ServerSocket plain;
	private final ServerSocket tls;

	KmipServer(StandInServer server, KeyStore keyStore, char[] storePass) throws IOException, GeneralSecurityException {
		this.server = server;
		InetAddress local = InetAddress.getLoopbackAddress();
		plain = new ServerSocket(0, 50, local);
		if (keyStore != null) {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, storePass);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, random);
			SSLServerSocket s = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0, 50, local);
			s.setEnabledProtocols(new String[] { "TLSv1.3", "TLSv1.2" });
			tls = s;
		} else
			tls = null;
		listen(plain);
		if (tls != null)
			listen(tls);
	}

	int getPort() {
		return plain.getLocalPort();
	}

	int getTlsPort() {
		return tls == null ? -1 : tls.getLocalPort();
	}

	@Override
	public void close() {
		for (ServerSocket s : new ServerSocket[] { plain, tls })
			try {
				if (s != null)
					s.close();
			} catch (IOException ignored) {
			}
	}

	private void listen(ServerSocket socket) {
		Thread t = new Thread(() -> {
			while (!socket.isClosed()) {
				try {
					Socket s = socket.accept();
					Thread c = new Thread(() -> serve(s), "stand-in kmip client " + s.getPort());
					c.setDaemon(true);
					c.start();
				} catch (IOException e) {
					server.log("kmip accept: " + e);
				}
			}
		}, "stand-in kmip accept " + socket.getLocalPort());
		t.setDaemon(true);
		t.start();
	}

	private void serve(Socket s) {
		try (Socket socket = s; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
			for (Ttlv request; (request = Ttlv.read(in)) != null;) {
				out.write(answer(request).encode());
				out.flush();
			}
		} catch (IOException | RuntimeException e) {
			server.log("kmip client: " + e);
		}
	}

	/** Answers a Request Message: one response batch item per request batch item, in order. */
	Ttlv answer(Ttlv request) {
		Ttlv header = request.get(TagValues.RequestHeader);
		String user = authenticate(header);
		Ttlv version = header.get(TagValues.ProtocolVersion);
		Ttlv response = Ttlv.struct(TagValues.ResponseMessage);
		List<Ttlv> items = request.all(TagValues.BatchItem);
		response.members.add(Ttlv.struct(TagValues.ResponseHeader, version,
				Ttlv.dateTime(TagValues.TimeStamp, System.currentTimeMillis() / 1000),
				Ttlv.integer(TagValues.BatchCount, items.size())));
		String[] placeholder = new String[1];
		// Every batch item runs and gets its own result, even after an earlier item fails. The
		// header's Batch Error Continuation Option is never read, whereas KMIP's default for it,
		// Stop, skips the items after a failure.
		for (Ttlv item : items) {
			Ttlv op = item.get(TagValues.Operation);
			Ttlv id = item.get(TagValues.UniqueBatchItemID);
			Ttlv answer;
			try {
				if (user == null)
					throw new Failure(AUTHENTICATION_NOT_SUCCESSFUL, "Authentication failed");
				Ttlv payload = item.get(TagValues.RequestPayload);
				List<Ttlv> result;
				synchronized (this) {
					result = run(op.intValue(), payload == null ? Ttlv.struct(TagValues.RequestPayload) : payload, user,
							placeholder);
				}
				answer = Ttlv.struct(TagValues.BatchItem, op, id, Ttlv.enumeration(TagValues.ResultStatus, 0),
						Ttlv.struct(TagValues.ResponsePayload, result.toArray(new Ttlv[0])));
			} catch (Failure f) {
				answer = Ttlv.struct(TagValues.BatchItem, op, id, Ttlv.enumeration(TagValues.ResultStatus, 1),
						Ttlv.enumeration(TagValues.ResultReason, f.reason), Ttlv.text(TagValues.ResultMessage, f.getMessage()));
			}
			response.members.add(answer);
		}
		return response;
	}

	/** The user whose name and password the header's Credential carries, or null. */
	private String authenticate(Ttlv header) {
		Ttlv auth = header.get(TagValues.Authentication);
		Ttlv credential = auth == null ? null : auth.get(TagValues.Credential);
		Ttlv value = credential == null ? null : credential.get(TagValues.CredentialValue);
		if (value == null)
			return null;
		StandInServer.User u = server.users.get(String.valueOf(value.text(TagValues.Username)));
		return u != null && u.password.equals(value.text(TagValues.Password)) ? u.name : null;
	}

	private List<Ttlv> run(int op, Ttlv p, String user, String[] placeholder) throws Failure {
		List<Ttlv> out = new ArrayList<>();
		String uid = p.text(TagValues.UniqueIdentifier);
		if (uid == null)
			uid = placeholder[0];
		switch (op) {
		case CREATE:
		case REGISTER:
		case CERTIFY:
		case RECERTIFY:
			placeholder[0] = op == CREATE ? create(p, user) : op == REGISTER ? register(p, user) : certify(p, user, uid, op);
			out.add(Ttlv.text(TagValues.UniqueIdentifier, placeholder[0]));
			return out;
		case LOCATE:
			uid = null;
			// Locate lists every object of the caller that matches. A Maximum Items in the payload
			// is ignored here, unlike KMIP, which returns at most that many identifiers.
			for (Map.Entry<String, Managed> e : objects.entrySet())
				if (e.getValue().owner.equals(user) && matches(e.getValue(), p.all(TagValues.Attribute))) {
					out.add(Ttlv.text(TagValues.UniqueIdentifier, e.getKey()));
					uid = uid == null ? e.getKey() : uid;
				}
			placeholder[0] = uid;
			return out;
		case QUERY:
			for (Ttlv f : p.all(TagValues.QueryFunction))
				if (f.intValue() == 1)
					for (int o : new int[] { CREATE, REGISTER, CERTIFY, RECERTIFY, LOCATE, GET, GET_ATTRIBUTES,
							GET_ATTRIBUTE_LIST, ADD_ATTRIBUTE, MODIFY_ATTRIBUTE, DELETE_ATTRIBUTE, ACTIVATE, REVOKE,
							DESTROY, QUERY, DISCOVER_VERSIONS, ENCRYPT, DECRYPT })
						out.add(Ttlv.enumeration(TagValues.Operation, o));
				else if (f.intValue() == 2)
					for (int o = 1; o <= 7; o++)
						out.add(Ttlv.enumeration(TagValues.ObjectType, o));
				else if (f.intValue() == 3)
					out.add(Ttlv.text(TagValues.VendorIdentification, "Stand-in key manager"));
			return out;
		case DISCOVER_VERSIONS:
			List<Ttlv> asked = p.all(TagValues.ProtocolVersion);
			for (int[] v : VERSIONS) {
				Ttlv pv = Ttlv.struct(TagValues.ProtocolVersion, Ttlv.integer(TagValues.ProtocolVersionMajor, v[0]),
						Ttlv.integer(TagValues.ProtocolVersionMinor, v[1]));
				if (asked.isEmpty() || asked.stream().anyMatch(pv::sameAs))
					out.add(pv);
			}
			return out;
		default:
			break;
		}
		Managed m = find(uid, user);
		out.add(Ttlv.text(TagValues.UniqueIdentifier, uid));
		switch (op) {
		case GET:
			// Get hands back the object exactly as stored. A requested Key Format Type or Key
			// Wrapping Specification is ignored, whereas KMIP returns the key in the asked format
			// or wrapping, or fails the item.
			out.add(m.object);
			break;
		case GET_ATTRIBUTES:
		case GET_ATTRIBUTE_LIST:
			List<String> names = new ArrayList<>();
			for (Ttlv n : p.all(TagValues.AttributeName))
				names.add(n.text());
			for (Ttlv a : m.attributes) {
				String name = a.text(TagValues.AttributeName);
				if (op == GET_ATTRIBUTES && (names.isEmpty() || names.contains(name)))
					out.add(a);
				else if (op == GET_ATTRIBUTE_LIST && !names.contains(name)) {
					names.add(name);
					out.add(a.get(TagValues.AttributeName));
				}
			}
			break;
		case ADD_ATTRIBUTE:
			if (p.get(TagValues.Attribute) == null)
				throw new Failure(INVALID_FIELD, "No attribute to add");
			out.add(addAttribute(m, p.get(TagValues.Attribute)));
			break;
		case MODIFY_ATTRIBUTE:
		case DELETE_ATTRIBUTE:
			Ttlv a = p.get(TagValues.Attribute);
			String name = a == null ? p.text(TagValues.AttributeName) : a.text(TagValues.AttributeName);
			Ttlv index = (a == null ? p : a).get(TagValues.AttributeIndex);
			int at = indexOf(m, name, index == null ? 0 : index.intValue());
			if (op == DELETE_ATTRIBUTE)
				out.add(m.attributes.remove(at));
			else {
				Ttlv old = m.attributes.get(at);
				Ttlv changed = Ttlv.struct(TagValues.Attribute, old.get(TagValues.AttributeName),
						old.get(TagValues.AttributeIndex), a.get(TagValues.AttributeValue));
				m.attributes.set(at, changed);
				out.add(changed);
			}
			break;
		case ACTIVATE:
			if (state(m) != PRE_ACTIVE)
				throw new Failure(ILLEGAL_OPERATION, "Object is not pre-active");
			setState(m, ACTIVE, "Activation Date");
			break;
		case REVOKE:
			Ttlv reason = p.get(TagValues.RevocationReason);
			// Only the reason code is used to pick the new state. A Compromise Occurrence Date in
			// the payload is not recorded, unlike KMIP, which keeps it as an attribute of a
			// compromised object.
			boolean compromised = reason.get(TagValues.RevocationReasonCode).intValue() == 2;
			setState(m, compromised ? COMPROMISED : DEACTIVATED, compromised ? "Compromise Date" : "Deactivation Date");
			m.attributes.add(attribute("Revocation Reason", reason));
			break;
		case DESTROY:
			// Destroy removes the object and all its attributes from the map whatever its state,
			// so a later request on the same id fails with Item Not Found. KMIP instead moves the
			// object to the Destroyed or Destroyed Compromised state and keeps its attributes.
			objects.remove(uid);
			break;
		case ENCRYPT:
		case DECRYPT:
			crypt(op == ENCRYPT, m, p, out);
			break;
		default:
			throw new Failure(OPERATION_NOT_SUPPORTED, "Operation " + op + " is not supported");
		}
		placeholder[0] = uid;
		return out;
	}

	private Managed find(String uid, String user) throws Failure {
		Managed m = uid == null ? null : objects.get(uid);
		if (m == null || !m.owner.equals(user))
			throw new Failure(ITEM_NOT_FOUND, "No object with identifier " + uid);
		return m;
	}

	/** Stores an object with the template's attributes and the ones the server keeps; returns its id. */
	private String store(String user, int type, Ttlv object, List<Ttlv> template) {
		String uid = Long.toString(nextId++);
		Managed m = new Managed(user, object);
		m.attributes.add(attribute("Unique Identifier", Ttlv.text(TagValues.AttributeValue, uid)));
		m.attributes.add(attribute("Object Type", Ttlv.enumeration(TagValues.AttributeValue, type)));
		// Every stored object starts Pre-Active and leaves that state only through Activate. An
		// Activation Date taken from the template is kept as an attribute but does not make the
		// object Active, as a date that is already reached does in KMIP.
		m.attributes.add(attribute("State", Ttlv.enumeration(TagValues.AttributeValue, PRE_ACTIVE)));
		m.attributes.add(attribute("Initial Date", now()));
		Ttlv block = object.get(TagValues.KeyBlock);
		if (block != null && block.get(TagValues.CryptographicAlgorithm) != null) {
			m.attributes.add(attribute("Cryptographic Algorithm", as(block.get(TagValues.CryptographicAlgorithm))));
			m.attributes.add(attribute("Cryptographic Length", as(block.get(TagValues.CryptographicLength))));
		}
		objects.put(uid, m);
		for (Ttlv a : template)
			if (find(m, a.text(TagValues.AttributeName)) == null || !single(a.text(TagValues.AttributeName)))
				addAttribute(m, a);
		return uid;
	}

	/**
	 * Attributes of a Template-Attribute: a Name naming a registered Template stands for that
	 * template's attributes (other than its name); the others are taken as they are.
	 */
	private List<Ttlv> templateAttributes(Ttlv ta) {
		List<Ttlv> list = new ArrayList<>();
		for (Ttlv a : ta == null ? new ArrayList<Ttlv>() : ta.all(TagValues.Attribute)) {
			Managed template = null;
			for (Managed m : objects.values())
				if (m.object.is(TagValues.Template) && a.text(TagValues.AttributeName).equals("Name")
						&& a.get(TagValues.AttributeValue).text(TagValues.NameValue).equals(nameOf(m)))
					template = m;
			if (template == null)
				list.add(a);
			else
				for (Ttlv t : template.object.all(TagValues.Attribute))
					if (!t.text(TagValues.AttributeName).equals("Name"))
						list.add(t);
		}
		return list;
	}

	private String create(Ttlv p, String user) throws Failure {
		List<Ttlv> template = templateAttributes(p.get(TagValues.TemplateAttribute));
		Ttlv alg = null, len = null;
		for (Ttlv a : template)
			if ("Cryptographic Algorithm".equals(a.text(TagValues.AttributeName)))
				alg = a.get(TagValues.AttributeValue);
			else if ("Cryptographic Length".equals(a.text(TagValues.AttributeName)))
				len = a.get(TagValues.AttributeValue);
		if (alg == null || len == null || alg.intValue() >= ALGORITHMS.length || alg.intValue() == 4)
			throw new Failure(INVALID_FIELD, "A symmetric algorithm and a length are required");
		byte[] key;
		try {
			KeyGenerator g = KeyGenerator.getInstance(ALGORITHMS[alg.intValue()]);
			g.init(len.intValue(), random);
			key = g.generateKey().getEncoded();
		} catch (GeneralSecurityException | RuntimeException e) {
			throw new Failure(INVALID_FIELD, "Cannot generate the key: " + e.getMessage());
		}
		Ttlv block = Ttlv.struct(TagValues.KeyBlock, Ttlv.enumeration(TagValues.KeyFormatType, 1),
				Ttlv.struct(TagValues.KeyValue, Ttlv.bytes(TagValues.KeyMaterial, key)),
				Ttlv.enumeration(TagValues.CryptographicAlgorithm, alg.intValue()),
				Ttlv.integer(TagValues.CryptographicLength, len.intValue()));
		List<Ttlv> rest = new ArrayList<>();
		for (Ttlv a : template)
			if (!a.text(TagValues.AttributeName).startsWith("Cryptographic "))
				rest.add(a);
		return store(user, SYMMETRIC_KEY, Ttlv.struct(TagValues.SymmetricKey, block), rest);
	}

	private String register(Ttlv p, String user) throws Failure {
		int type = p.get(TagValues.ObjectType).intValue();
		for (Ttlv o : p.members)
			if (o.type == Ttlv.STRUCTURE && !o.is(TagValues.TemplateAttribute)) {
				List<Ttlv> attributes = templateAttributes(p.get(TagValues.TemplateAttribute));
				if (type == TEMPLATE)
					for (Ttlv a : o.all(TagValues.Attribute))
						if (a.text(TagValues.AttributeName).equals("Name"))
							attributes.add(a);
				return store(user, type, o, attributes);
			}
		throw new Failure(INVALID_FIELD, "No object to register");
	}

	/** Certify (a public key) or Recertify (a certificate): signs the request's key with the stand-in's CA key. */
	private String certify(Ttlv p, String user, String uid, int op) throws Failure {
		Managed subject = find(uid, user);
		byte[] request = p.get(TagValues.CertificateRequest).value;
		try {
			if (p.get(TagValues.CertificateRequestType).intValue() == 3)
				request = Base64.getMimeDecoder().decode(new String(request).replaceAll("-----[A-Z ]+-----", ""));
			PKCS10CertificationRequest csr = new PKCS10CertificationRequest(request);
			if (caKey == null) {
				KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
				g.initialize(2048, random);
				caKey = g.generateKeyPair();
			}
			Ttlv offset = p.get(TagValues.Offset);
			long start = System.currentTimeMillis() + (offset == null ? 0 : offset.longValue() * 1000);
			X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
					new X500Name("CN=Stand-in CA"), new BigInteger(64, random), new Date(start - 60_000),
					new Date(start + 365L * 86400_000L), csr.getSubject(),
					KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(csr.getSubjectPublicKeyInfo().getEncoded())))
					.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey.getPrivate())));
			String newUid = store(user, CERTIFICATE, Ttlv.struct(TagValues.Certificate,
					Ttlv.enumeration(TagValues.CertificateType, 1), Ttlv.bytes(TagValues.CertificateValue, cert.getEncoded())),
					templateAttributes(p.get(TagValues.TemplateAttribute)));
			if (op == CERTIFY) {
				addAttribute(objects.get(newUid), link(0x102, uid));
				addAttribute(subject, link(0x101, newUid));
			}
			return newUid;
		} catch (Exception e) {
			throw new Failure(INVALID_FIELD, "Bad certificate request: " + e.getMessage());
		}
	}

	private static Ttlv link(int type, String uid) {
		return attribute("Link", Ttlv.struct(TagValues.AttributeValue, Ttlv.enumeration(TagValues.LinkType, type),
				Ttlv.text(TagValues.LinkedObjectIdentifier, uid)));
	}

	/** Encrypt or Decrypt with the key's material; a generated IV goes back with the data. */
	private void crypt(boolean encrypt, Managed m, Ttlv p, List<Ttlv> out) throws Failure {
		Ttlv params = p.get(TagValues.CryptographicParameters);
		params = params == null ? Ttlv.struct(TagValues.CryptographicParameters) : params;
		Ttlv block = m.object.get(TagValues.KeyBlock);
		Ttlv ivItem = p.get(TagValues.IVCounterNonce);
		byte[] iv = ivItem == null ? null : ivItem.value;
		try {
			byte[] material = block.get(TagValues.KeyValue).get(TagValues.KeyMaterial).value;
			int alg = block.get(TagValues.CryptographicAlgorithm).intValue();
			Cipher c;
			Key key;
			if (alg == 4) {
				c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				if (m.object.is(TagValues.PublicKey))
					key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(material));
				else {
					RSAPrivateCrtKey k = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA")
							.generatePrivate(new PKCS8EncodedKeySpec(material));
					key = encrypt ? KeyFactory.getInstance("RSA")
							.generatePublic(new RSAPublicKeySpec(k.getModulus(), k.getPublicExponent())) : k;
				}
				c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key);
			} else {
				Ttlv mode = params.get(TagValues.BlockCipherMode);
				Ttlv pad = params.get(TagValues.PaddingMethod);
				String modeName = mode == null ? "ECB" : mode.intValue() == 1 ? "CBC" : mode.intValue() == 9 ? "GCM" : "ECB";
				String padName = pad == null || pad.intValue() == 3 ? "PKCS5Padding" : "NoPadding";
				c = Cipher.getInstance(ALGORITHMS[alg] + "/" + modeName + "/" + (modeName.equals("GCM") ? "NoPadding" : padName));
				key = new SecretKeySpec(material, ALGORITHMS[alg]);
				if (modeName.equals("ECB"))
					c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key);
				else {
					if (iv == null && encrypt) {
						Ttlv ivLength = params.get(TagValues.IVLength);
						iv = new byte[ivLength == null ? c.getBlockSize() : ivLength.intValue() / 8];
						random.nextBytes(iv);
						out.add(Ttlv.bytes(TagValues.IVCounterNonce, iv));
					}
					Ttlv tagLength = params.get(TagValues.TagLength);
					c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key, modeName.equals("GCM")
							? new GCMParameterSpec(tagLength.intValue() * 8, iv) : new IvParameterSpec(iv));
				}
			}
			out.add(1, Ttlv.bytes(TagValues.Data, c.doFinal(p.get(TagValues.Data).value)));
		} catch (GeneralSecurityException | RuntimeException e) {
			throw new Failure(CRYPTOGRAPHIC_FAILURE, "Cryptographic failure: " + e.getMessage());
		}
	}

	private static boolean matches(Managed m, List<Ttlv> wanted) {
		for (Ttlv w : wanted) {
			boolean found = false;
			for (Ttlv a : m.attributes)
				if (a.text(TagValues.AttributeName).equals(w.text(TagValues.AttributeName))
						&& (a.text(TagValues.AttributeName).equals("Name")
								? a.get(TagValues.AttributeValue).text(TagValues.NameValue)
										.equals(w.get(TagValues.AttributeValue).text(TagValues.NameValue))
								: a.get(TagValues.AttributeValue).sameAs(w.get(TagValues.AttributeValue))))
					found = true;
			if (!found)
				return false;
		}
		return true;
	}

	/** Adds an attribute at the next free index of its name and returns it as stored. */
	private static Ttlv addAttribute(Managed m, Ttlv a) {
		String name = a.text(TagValues.AttributeName);
		int index = 0;
		for (Ttlv b : m.attributes)
			if (b.text(TagValues.AttributeName).equals(name))
				index++;
		Ttlv stored = Ttlv.struct(TagValues.Attribute, a.get(TagValues.AttributeName),
				Ttlv.integer(TagValues.AttributeIndex, index), a.get(TagValues.AttributeValue));
		m.attributes.add(stored);
		return stored;
	}

	private static int indexOf(Managed m, String name, int index) throws Failure {
		int seen = 0;
		for (int i = 0; i < m.attributes.size(); i++)
			if (m.attributes.get(i).text(TagValues.AttributeName).equals(name) && seen++ == index)
				return i;
		throw new Failure(seen == 0 ? ITEM_NOT_FOUND : INDEX_OUT_OF_BOUNDS, "No attribute " + name + " at index " + index);
	}

	private static Ttlv find(Managed m, String name) {
		for (Ttlv a : m.attributes)
			if (a.text(TagValues.AttributeName).equals(name))
				return a;
		return null;
	}

	/** Attributes an object has at most once. */
	private static boolean single(String name) {
		return !(name.equals("Name") || name.equals("Object Group") || name.equals("Link")
				|| name.equals("Application Specific Information") || name.startsWith("x-"));
	}

	private static String nameOf(Managed m) {
		Ttlv name = find(m, "Name");
		return name == null ? null : name.get(TagValues.AttributeValue).text(TagValues.NameValue);
	}

	private static int state(Managed m) {
		return find(m, "State").get(TagValues.AttributeValue).intValue();
	}

	private static void setState(Managed m, int state, String dateName) {
		m.attributes.remove(find(m, "State"));
		m.attributes.add(attribute("State", Ttlv.enumeration(TagValues.AttributeValue, state)));
		m.attributes.add(attribute(dateName, now()));
	}

	private static Ttlv now() {
		return Ttlv.dateTime(TagValues.AttributeValue, System.currentTimeMillis() / 1000);
	}

	/** A value item (leaf or structure) under the Attribute Value tag. */
	private static Ttlv as(Ttlv value) {
		Ttlv v = new Ttlv(TagValues.AttributeValue.getValue(), value.type, value.value);
		v.members.addAll(value.members);
		return v;
	}

	private static Ttlv attribute(String name, Ttlv value) {
		return Ttlv.struct(TagValues.Attribute, Ttlv.text(TagValues.AttributeName, name),
				Ttlv.integer(TagValues.AttributeIndex, 0), as(value));
	}
}
