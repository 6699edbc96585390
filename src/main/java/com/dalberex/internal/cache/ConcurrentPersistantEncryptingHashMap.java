package com.dalberex.internal.cache;

import com.dalberex.security.nae.KeyInfoData;
import com.dalberex.security.nae.NAEException;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Encrypting map that PersistentCache writes to the cache file, where it is serialized whole and
 * encrypted with the passphrase. Unlike its superclass it encrypts values with a key of its own,
 * which is serialized with it, so a later process that reads the file with the right passphrase
 * can decrypt them. Key bytes of a cached ImmutableNAEKey, which callers encrypt with the
 * KeyEncryptor of their process, are kept here under this map's key instead and are encrypted
 * again with the reader's KeyEncryptor on get.
 * <p>
 * Besides the values, the map keeps metadata per key name (the part of the entry name before
 * '#'), taken from the newest value put for that name.
 */
public class ConcurrentPersistantEncryptingHashMap<K, V> extends ConcurrentEncryptingHashMap<K, V>
		implements Cloneable {

	private static final long serialVersionUID = 1L;

	private static final String CIPHER_ALGO = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	/**
	 * Metadata kept per key name.
	 */
	public enum Constant {
		/** Most active version of the key (Integer). */
		maKey,
		/** Info of all versions of the key (KeyInfoData[]). */
		_keyInfoDataList,
		/** Time in milliseconds at which the cached key was stored (Long). */
		_timeStamp
	}

	private ConcurrentHashMap<String, Map<Constant, Object>> metaData = new ConcurrentHashMap<String, Map<Constant, Object>>();

	/** This map's AES key, made on first use. */
	private byte[] secret;

	/** Value class, used by get(Object). */
	private Class<?> valueType;

	/** JCE provider for this map's cipher; null means the default provider. */
	private transient String provider;

	/**
	 * Sets the JCE provider used to encrypt and decrypt values. It is not serialized, so it must be
	 * set again on a map read from the file.
	 */
	public void setProvider(String provider) {
		this.provider = provider;
	}

	@Override
	public void put(K key, V value) {
		super.put(key, value);
		if (value != null) {
			valueType = value.getClass();
		}
		if (value instanceof NAECachedKey && ((NAECachedKey) value).getImmutableKey() != null) {
			NAECachedKey cachedKey = (NAECachedKey) value;
			ImmutableNAEKey immutableKey = cachedKey.getImmutableKey();
			String keyName = String.valueOf(key).split("#")[0];
			metaData.compute(keyName, (name, current) -> {
				if (current == null || (Long) current.get(Constant._timeStamp) <= cachedKey.getTimeStamp()) {
					Map<Constant, Object> data = new EnumMap<Constant, Object>(Constant.class);
					data.put(Constant.maKey, immutableKey.getMostActiveVersion());
					data.put(Constant._keyInfoDataList, immutableKey.getKeyInfoDataList().toArray(new KeyInfoData[0]));
					data.put(Constant._timeStamp, cachedKey.getTimeStamp());
					return data;
				}
				return current;
			});
		}
	}

	/**
	 * Returns a decrypted copy of the value stored under the name, or null.
	 */
	@SuppressWarnings("unchecked")
	public V get(Object key) {
		if (valueType == null) {
			return null;
		}
		return (V) get((K) key, valueType);
	}

	/**
	 * Live map of the metadata by key name; callers remove names from it directly.
	 */
	public Map<String, Map<Constant, Object>> getMetaData() {
		return metaData;
	}

	/**
	 * @return the names of the stored values, as a list that does not change with the map
	 */
	public List<K> getKeyList() {
		return new ArrayList<K>(keySet());
	}

	/**
	 * The copy shares this map's key and provider, and gets its own entries and metadata.
	 */
	@Override
	public Object clone() {
		try {
			@SuppressWarnings("unchecked")
			ConcurrentPersistantEncryptingHashMap<K, V> copy = (ConcurrentPersistantEncryptingHashMap<K, V>) super.clone();
			copy.metaData = new ConcurrentHashMap<String, Map<Constant, Object>>();
			for (Map.Entry<String, Map<Constant, Object>> entry : metaData.entrySet()) {
				copy.metaData.put(entry.getKey(), new EnumMap<Constant, Object>(entry.getValue()));
			}
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new NAEException(e.getMessage());
		}
	}

	/**
	 * Each value gets a random IV, stored in front of the encrypted bytes.
	 */
	@Override
	protected byte[] encrypt(byte[] clear) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			return ArrayUtils.addAll(iv, cipher(Cipher.ENCRYPT_MODE, iv).doFinal(clear));
		} catch (GeneralSecurityException e) {
			throw new NAEException(e.getMessage());
		}
	}

	@Override
	protected byte[] decrypt(byte[] data) {
		try {
			return cipher(Cipher.DECRYPT_MODE, ArrayUtils.subarray(data, 0, IV_LENGTH))
					.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
		} catch (GeneralSecurityException e) {
			throw new NAEException(e.getMessage());
		}
	}

	@Override
	protected String toJson(V value, Gson gson) {
		JsonElement tree = gson.toJsonTree(value);
		convertKeyData(tree, Cipher.DECRYPT_MODE, gson);
		return tree.toString();
	}

	@Override
	protected <T> T fromJson(String json, Class<T> type, Gson gson) {
		JsonElement tree = JsonParser.parseString(json);
		convertKeyData(tree, Cipher.ENCRYPT_MODE, gson);
		return gson.fromJson(tree, type);
	}

	/**
	 * Runs the key bytes of the cached ImmutableNAEKey in the value, if any, through the
	 * KeyEncryptor in the given mode.
	 */
	private static void convertKeyData(JsonElement value, int mode, Gson gson) {
		if (!value.isJsonObject() || !value.getAsJsonObject().has("immutableKey")
				|| !value.getAsJsonObject().get("immutableKey").isJsonObject()) {
			return;
		}
		JsonObject immutableKey = value.getAsJsonObject().getAsJsonObject("immutableKey");
		if (!immutableKey.has("keyData") || immutableKey.get("keyData").isJsonNull()) {
			return;
		}
		KeyEncryptor keyEncryptor = KeyEncryptor.getInstance();
		if (keyEncryptor == null) {
			throw new NAEException("Key caching is disabled; the key cache cannot encrypt its values.");
		}
		byte[] keyData = gson.fromJson(immutableKey.get("keyData"), byte[].class);
		immutableKey.add("keyData", gson.toJsonTree(keyEncryptor.process(mode, keyData)));
	}

	private synchronized Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
		if (secret == null) {
			KeyGenerator keyGenerator = provider != null ? KeyGenerator.getInstance("AES", provider)
					: KeyGenerator.getInstance("AES");
			keyGenerator.init(256);
			secret = keyGenerator.generateKey().getEncoded();
		}
		Cipher cipher = provider != null ? Cipher.getInstance(CIPHER_ALGO, provider) : Cipher.getInstance(CIPHER_ALGO);
		cipher.init(mode, new SecretKeySpec(secret, "AES"), new IvParameterSpec(iv));
		return cipher;
	}
}
