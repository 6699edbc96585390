/*
 * Stand-in for the key manager server (test and demo use only; not the real server).
 */
package com.dalberex.standin;

import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/** The stand-in's key store: keys with their versions, flags, owner, permissions and custom attributes. */
final class KeyVault {

	static final Provider BC = new BouncyCastleProvider();
	static final SecureRandom RANDOM = new SecureRandom();

	/** One version of a key: its own material, state and default IV. */
	static final class Version {
		final int number;
		final byte[] material;
		final byte[] publicMaterial;
		final byte[] defaultIv;
		final Date created = new Date();
		String state = "Active";

		Version(int number, byte[] material, byte[] publicMaterial, byte[] defaultIv) {
			this.number = number;
			this.material = material;
			this.publicMaterial = publicMaterial;
			this.defaultIv = defaultIv;
		}

		String fingerprint() {
			try {
				return Ciphers.hex(MessageDigest.getInstance("SHA-256").digest(material));
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	static final class Key {
		final String name;
		final String algorithm;
		final int size;
		String owner;
		final boolean exportable;
		final boolean deletable;
		final boolean versioned;
		final String curveId;
		/** group name -> permitted operations (Encrypt, Decrypt, MAC, MACV, Sign, SignV, UsePublic, UsePrivate, Export) */
		final Map<String, Set<String>> permissions = new LinkedHashMap<>();
		/** name -> {type or null, value} */
		final Map<String, String[]> attributes = new LinkedHashMap<>();
		final List<Version> versions = new ArrayList<>();
		int usageEncrypt;
		int usageDecrypt;
		int usageExport;

		Key(String name, String algorithm, int size, String owner, boolean exportable, boolean deletable,
				boolean versioned, String curveId) {
			this.name = name;
			this.algorithm = algorithm;
			this.size = size;
			this.owner = owner;
			this.exportable = exportable;
			this.deletable = deletable;
			this.versioned = versioned;
			this.curveId = curveId;
		}

		boolean isOwner(StandInServer.User user) {
			return owner == null || (user != null && owner.equals(user.name));
		}

		/** Whether the user may do the operation (a permission name such as "Encrypt" or "Export"). */
		boolean allows(StandInServer.User user, String op) {
			if (isOwner(user))
				return true;
			if (user == null)
				return false;
			for (Map.Entry<String, Set<String>> p : permissions.entrySet())
				if (user.groups.contains(p.getKey()) && p.getValue().contains(op))
					return true;
			return false;
		}

		Version version(int number) {
			for (Version v : versions)
				if (v.number == number)
					return v;
			return null;
		}

		/** The newest active version. */
		Version current() {
			for (int i = versions.size() - 1; i >= 0; i--)
				if ("Active".equalsIgnoreCase(versions.get(i).state))
					return versions.get(i);
			return null;
		}

		int count(String state) {
			int n = 0;
			for (Version v : versions)
				if (state == null || state.equalsIgnoreCase(v.state))
					n++;
			return n;
		}

		boolean isAsymmetric() {
			return algorithm.equals("RSA") || algorithm.equals("EC");
		}

		/** Adds a version with fresh material. Versioned keys count from 1, others have version 0 only. */
		Version addVersion() throws GeneralSecurityException {
			int number = versioned ? versions.size() + 1 : 0;
			Version v;
			if (isAsymmetric()) {
				KeyPairGenerator g = curveId != null ? KeyPairGenerator.getInstance("EC", BC)
						: KeyPairGenerator.getInstance(algorithm, "SunRsaSign");
				if (curveId != null)
					g.initialize(new ECGenParameterSpec(curveId), RANDOM);
				else
					g.initialize(size, RANDOM);
				KeyPair kp = g.generateKeyPair();
				v = new Version(number, kp.getPrivate().getEncoded(), kp.getPublic().getEncoded(), null);
			} else {
				byte[] iv = new byte[Ciphers.blockSize(algorithm)];
				RANDOM.nextBytes(iv);
				v = new Version(number, secret(algorithm, size), null, iv.length == 0 ? null : iv);
			}
			versions.add(v);
			return v;
		}
	}

	/** Default key size in bits of each algorithm the stand-in generates. */
	static int defaultSize(String algorithm) {
		switch (algorithm) {
		case "DES": return 64;
		case "DESede": return 168;
		case "RSA": return 2048;
		case "EC": return 256;
		case "HmacSHA1": return 160;
		case "HmacSHA384": return 384;
		case "HmacSHA512": return 512;
		case "AES": case "HmacSHA256": return 256;
		default: return 128;
		}
	}

	/** The sizes in bits of the ciphers whose generators take other sizes too (the JDK's AES checks its own). */
	private static final Map<String, List<Integer>> SIZES = Map.of("DES", List.of(56, 64), "DESede",
			List.of(112, 128, 168, 192), "ARIA", List.of(128, 192, 256), "SEED", List.of(128));

	/** Secret key material made by the JDK's or Bouncy Castle's key generator. */
	static byte[] secret(String algorithm, int size) throws GeneralSecurityException {
		if (!SIZES.getOrDefault(algorithm, List.of(size)).contains(size))
			throw new InvalidParameterException("Wrong keysize: must be one of " + SIZES.get(algorithm));
		KeyGenerator g;
		try {
			g = KeyGenerator.getInstance(algorithm, "SunJCE");
		} catch (GeneralSecurityException e) {
			g = KeyGenerator.getInstance(algorithm, BC);
		}
		if (!algorithm.startsWith("DES"))
			g.init(size, RANDOM);
		else if (algorithm.equals("DESede"))
			g.init(size <= 128 ? 112 : 168, RANDOM);
		return g.generateKey().getEncoded();
	}

	private final Map<String, Key> keys = new ConcurrentHashMap<>();

	Key get(String name) {
		return keys.get(name);
	}

	/** Stores the key if no key of that name exists; returns false otherwise. */
	boolean add(Key key) {
		return keys.putIfAbsent(key.name, key) == null;
	}

	boolean remove(String name) {
		return keys.remove(name) != null;
	}

	Set<String> names() {
		return new HashSet<>(keys.keySet());
	}
}
