package com.dalberex.internal.cache;

import com.dalberex.security.nae.NAEException;
import com.dalberex.security.nae.NAEExtension;
import com.dalberex.security.nae.NAEKey;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

/**
 * Thread-safe map that holds its values only in encrypted form. put turns a value into JSON and
 * encrypts it; get decrypts and parses it again, so every get returns a new copy equal to what was
 * put. The names used as keys stay in clear, so callers can list and search them.
 * <p>
 * Values are encrypted with the process-wide KeyEncryptor, whose key never leaves it. A key held in
 * a cached value (NAECachedKey.getKey) is rebuilt through NAEInstanceCreator as the same kind of
 * key, and its policies through NAEExtensionInstanceCreator.
 */
public class ConcurrentEncryptingHashMap<K, V> implements Serializable {

	private static final long serialVersionUID = 1L;

	private ConcurrentHashMap<K, SealedValue> entries = new ConcurrentHashMap<K, SealedValue>();

	/**
	 * Stores the value encrypted under the given name, replacing any value stored under it before.
	 */
	public void put(K key, V value) {
		String keyType = null;
		if (value instanceof NAECachedKey && ((NAECachedKey) value).getKey() != null) {
			keyType = ((NAECachedKey) value).getKey().getClass().getSimpleName();
		}
		byte[] clear = toJson(value, gson(keyType)).getBytes(StandardCharsets.UTF_8);
		try {
			entries.put(key, new SealedValue(encrypt(clear), keyType));
		} finally {
			Arrays.fill(clear, (byte) 0);
		}
	}

	/**
	 * Returns a decrypted copy of the value stored under the name, read as the given type, or null
	 * if nothing is stored under it or it cannot be decrypted.
	 */
	public <T> T get(K key, Class<T> type) {
		SealedValue sealed = entries.get(key);
		if (sealed == null) {
			return null;
		}
		byte[] clear = decrypt(sealed.data);
		if (clear == null) {
			return null;
		}
		try {
			return fromJson(new String(clear, StandardCharsets.UTF_8), type, gson(sealed.keyType));
		} finally {
			Arrays.fill(clear, (byte) 0);
		}
	}

	/**
	 * Live view of the names; removing a name from it removes its value. Safe to use while the map
	 * changes.
	 */
	public Set<K> keySet() {
		return entries.keySet();
	}

	public boolean containsKey(Object key) {
		return entries.containsKey(key);
	}

	public void remove(Object key) {
		entries.remove(key);
	}

	public int size() {
		return entries.size();
	}

	/**
	 * The copy gets its own table of entries; the encrypted values themselves are never changed, so
	 * they are shared.
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected Object clone() throws CloneNotSupportedException {
		ConcurrentEncryptingHashMap<K, V> copy = (ConcurrentEncryptingHashMap<K, V>) super.clone();
		copy.entries = new ConcurrentHashMap<K, SealedValue>(entries);
		return copy;
	}

	protected byte[] encrypt(byte[] clear) {
		return keyEncryptor().process(Cipher.ENCRYPT_MODE, clear);
	}

	/**
	 * Returns null if the data cannot be decrypted.
	 */
	protected byte[] decrypt(byte[] data) {
		return keyEncryptor().process(Cipher.DECRYPT_MODE, data);
	}

	protected String toJson(V value, Gson gson) {
		return gson.toJson(value);
	}

	protected <T> T fromJson(String json, Class<T> type, Gson gson) {
		return gson.fromJson(json, type);
	}

	/**
	 * KeyEncryptor exists only while key caching is enabled; without it nothing can be stored.
	 */
	private static KeyEncryptor keyEncryptor() {
		KeyEncryptor keyEncryptor = KeyEncryptor.getInstance();
		if (keyEncryptor == null) {
			throw new NAEException("Key caching is disabled; the key cache cannot encrypt its values.");
		}
		return keyEncryptor;
	}

	/**
	 * @param keyType simple class name of the key held in the value, or null for a secret key
	 */
	private static Gson gson(String keyType) {
		NAEInstanceCreator keyCreator = new NAEInstanceCreator();
		keyCreator.setInstanceType(keyType);
		return new GsonBuilder()
				.registerTypeAdapter(NAEKey.class, keyCreator)
				.registerTypeAdapter(NAEExtension.class, new NAEExtensionInstanceCreator())
				.create();
	}

	/**
	 * An encrypted value and the kind of key it holds, which is needed to rebuild it.
	 */
	private static final class SealedValue implements Serializable {

		private static final long serialVersionUID = 1L;

		private final byte[] data;
		private final String keyType;

		SealedValue(byte[] data, String keyType) {
			this.data = data;
			this.keyType = keyType;
		}
	}
}
