package com.dalberex.internal.ilc;

import com.dalberex.internal.cache.ImmutableNAEKey;
import com.dalberex.internal.cache.KeyEncryptor;
import com.dalberex.internal.config.Config;
import com.dalberex.internal.enums.LogParams;
import com.dalberex.security.nae.CipherContext;
import com.dalberex.security.nae.DalberexProvider;
import com.dalberex.security.nae.FPECharset;
import com.dalberex.security.nae.NAEException;
import com.dalberex.security.nae.NAEKey;
import com.dalberex.security.nae.NAESession;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ThreadLocalRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.collections4.BidiMap;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

/**
 * This is DalberexUtils class. This class provides helper functions to other classes.
 * 
 * 
 */
public class DalberexUtils
{
	/**
	 * The logger for this class.
	 */
	private static final DalberexLogger logger = new DalberexLogger(
			"dalberex.security.nae.DalberexUtils");

	/**
	 * 
	 * Convert the Object into byte Array.
	 * 
	 * @param obj the Object
	 * @return byte Array
	 * @throws IOException
	 */
	public static byte[] getObjectToByteArray(Object obj) throws IOException {
		// The serialized bytes are copied out before the streams are closed, so the result does
		// not depend on the close calls succeeding.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutput out = null;
		byte[] b = null;
		try {
			out = new ObjectOutputStream(bos);
			out.writeObject(obj);
			b = bos.toByteArray();
		} catch (IOException e) {
			logger.error("getObjectInByteArray", "Error found :", e);
			// Every failure is logged and rethrown unchanged, so callers still get the original
			// IOException.
			throw e;
		} finally {
			// An exception thrown from this finally block replaces any exception already leaving
			// the try block.
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				logger.error("getObjectInByteArray", "Error found :", e);
				throw e;
			}
			try {
				bos.close();
			} catch (IOException e) {
				logger.error("getObjectInByteArray", "Error found :", e);
				throw e;
			}
		}
		return b;
	}
	
	
	/**
	 * 
	 * Set the symmetric key value to zero.
	 * 
	 * @param _encKey, (optional) symmetric key whose bytes are to be cleared
	 * @return void
	 */
	public static void clearSpecKeyData(Key _encKey) {
		
		byte[] val = null;
	
		// A null key is ignored and nothing happens.
		if (_encKey != null) {
			
			// Only fields declared on the key's own concrete class are visited, not inherited
			// ones.
			Field[] keyFields = _encKey.getClass().getDeclaredFields();
			for (Field field : keyFields) {
				// A JDK key class (java.base, not opened) can't be reached: its bytes stay as they are.
				if (!field.trySetAccessible())
					continue;
				try {
					Object value = field.get(_encKey);
					// Only a non-null field named "key", in any letter case, is zeroed in place.
					if(value != null && field.getName().equalsIgnoreCase("key")) {
						val = (byte[])value;
						for (int i = 0; i < _encKey.getEncoded().length; i++) {
							val[i] = 0;
						}
						val = null;
					}
				} catch (IllegalArgumentException e) {
					logger.error("clearSpecKeyData", "Error found :", e);
				} catch (IllegalAccessException e) {
					logger.error("clearSpecKeyData", "Error found :", e);
				}
			}
		}
	}
	
	/**
	 * 
	 * Convert the byte Array into Object.
	 * 
	 * @param bytes the byte Array
	 * @return Object
	 * @throws ClassNotFoundException, IOException
	 */
	public static Object getByteToObject(byte[] bytes)
			throws ClassNotFoundException, IOException {
		// A null array throws here, before the try block, so nothing is logged.
		ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
		ObjectInput in = null;
		Object o = null;
		try {
			in = new ObjectInputStream(bis);
			o = in.readObject();
		} catch (ClassNotFoundException e) {
			logger.error("getObjectInByteArray", "Error found :", e);
			throw e;
		} catch (IOException e) {
			logger.error("getObjectInByteArray", "Error found :", e);
			throw e;
		} finally {
			try {
				bis.close();
			} catch (IOException e) {
				logger.error("getObjectInByteArray", "Error found :", e);
				throw e;
			}
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				logger.error("getObjectInByteArray", "Error found :", e);
				throw e;
			}
		}
		return o;
	}
	
	/**
	 * Checks if the symmetric key cache is enabled. 
	 * 
	 * @return true if cache is enabled.
	 */
	public static boolean isSymmetricCacheEnabled(){
		// The cache counts as enabled for either of these two Config values; any other value means
		// disabled.
		return (Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED || Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK);
	}
	
	
	/**
	 * Checks if the asymmetric key cache is enabled.
	 * 
	 * @return true if cache is enabled.
	 */
	public static boolean isAssymmetricCacheEnabled(){
		
		// Same rule as the symmetric check, applied to the asymmetric setting.
		return (Config.a_keyCacheEnabled == Config.KEY_CACHE_ENABLED || Config.a_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK);
	}


	/**
	 * Checks if either key cache, symmetric or asymmetric, is enabled.
	 *
	 * @return true if a key cache is enabled.
	 */
	public static boolean isCachingEnabled() {
		return isSymmetricCacheEnabled() || isAssymmetricCacheEnabled();
	}

	/**
	 * Loads the class whose name the given constant holds.
	 *
	 * @param name a LogParams constant holding a fully qualified class name
	 * @return the class
	 * @throws ClassNotFoundException if the class is not on the class path
	 */
	public static Class getClass(LogParams name) throws ClassNotFoundException {
		return Class.forName(LogParams.getName(name));
	}

	/**
	 * Reads a static field of the class named by one constant, the field named by the other.
	 *
	 * @param className constant holding the class name
	 * @param fieldName constant holding the field name
	 * @param obj the instance to read from, null for a static field
	 * @return the field's value
	 */
	public static Object getField(LogParams className, LogParams fieldName, Object obj) {
		try {
			return getClass(className).getField(LogParams.getName(fieldName)).get(obj);
		} catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
			throw new NAEException("Unable to read field " + LogParams.getName(fieldName) + ": " + e);
		}
	}

	/**
	 * Returns the enum constant named by one constant, of the enum class named by the other.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Object getEnum(LogParams className, LogParams constant) throws ClassNotFoundException {
		return Enum.valueOf(getClass(className), LogParams.getName(constant));
	}

	/**
	 * Looks up a public method by the name the given constant holds.
	 *
	 * @param clazz the class to search
	 * @param name constant holding the method name
	 * @param parameterTypes the method's parameter types
	 * @return the method
	 */
	public static Method getMethod(Class clazz, LogParams name, Class... parameterTypes) {
		try {
			return clazz.getMethod(LogParams.getName(name), parameterTypes);
		} catch (NoSuchMethodException e) {
			throw new NAEException("Unable to find method " + LogParams.getName(name) + ": " + e);
		}
	}

	/**
	 * Invokes a method found by getMethod.
	 *
	 * @param method the method
	 * @param obj the instance, null for a static method
	 * @param args the arguments; null for none
	 * @return what the method returned
	 */
	public static Object invoke(Method method, Object obj, Object... args) {
		try {
			return method.invoke(obj, args);
		} catch (IllegalAccessException e) {
			throw new NAEException("Unable to invoke " + method.getName() + ": " + e);
		} catch (InvocationTargetException e) {
			throw new NAEException("Unable to invoke " + method.getName() + ": " + e.getCause());
		}
	}

	/**
	 * Marker byte that starts the version header of a versioned key's ciphertext or MAC.
	 */
	private static final byte VERSION_HEADER_MARKER = 0x10;

	/**
	 * Length of the version header: the marker and two bytes holding (version << 4).
	 */
	private static final int VERSION_HEADER_SIZE = 3;

	/**
	 * Longest key name the server accepts, in bytes as the name goes on the wire.
	 */
	private static final int MAX_KEY_NAME_LENGTH = 128;

	/**
	 * Bits of one FPE block that carry data; see FormatPreservingEncryptionUnicode.
	 */
	private static final int FPE_BLOCK_BITS = 96;

	/**
	 * 
	 * Builds a buffer for a value of a versioned key: the 3-byte header 0x10, hi, lo of
	 * (version << 4), followed by len zero bytes the caller fills with the value. The header has
	 * room for versions up to 4095.
	 * 
	 * @param version the key version
	 * @param len length of the value that follows the header
	 * @return a new array of 3 + len bytes holding the header
	 */
	public static byte[] writeVersionHeader(int version, int len) {
		int v = version << 4;
		byte[] result = new byte[VERSION_HEADER_SIZE + len];
		result[0] = VERSION_HEADER_MARKER;
		result[1] = (byte) (v >> 8);
		result[2] = (byte) v;
		return result;
	}

	/**
	 * 
	 * Reads the key version from the two header bytes that follow the 0x10 marker, the reverse
	 * of writeVersionHeader. The caller checks the marker.
	 * 
	 * @param data the two bytes hi, lo of (version << 4)
	 * @return the version, or -1 if data is missing or is not a version shifted left by 4
	 */
	public static int readVersionHeader(byte[] data) {
		if (data == null || data.length < 2) {
			return -1;
		}
		int v = ((data[0] & 0xff) << 8) | (data[1] & 0xff);
		if ((v & 0x0f) != 0) {
			return -1;
		}
		return v >> 4;
	}

	/**
	 * 
	 * Checks whether the key is versioned. The cached copy decides when there is one, so no
	 * request goes to the server; otherwise the key itself is asked, which may fetch its info.
	 * 
	 * @param key the key, may be null when cached is given
	 * @param cached the cached copy of the key, may be null
	 * @return true if the key is versioned
	 * @throws NAEException if the key has to be asked and is not valid
	 */
	public static boolean isVersioned(NAEKey key, ImmutableNAEKey cached) {
		if (cached != null) {
			return cached.isVersioned();
		}
		return key != null && key.isVersioned();
	}

	/**
	 * 
	 * Rebuilds a usable key from the cached copy: its key data is decrypted with the cache's
	 * encryptor. Secret key data is the raw key; public and private key data is PEM text
	 * (X.509 SubjectPublicKeyInfo, PKCS#8 or a traditional key pair).
	 * 
	 * @param cached the cached key, with key data
	 * @param encryptor the encryptor that encrypted the key data
	 * @return a SecretKeySpec named after the key's algorithm, or the public or private key
	 * @throws NAEException if the key has no key data or it can not be decrypted or parsed
	 */
	public static Key getCacheKey(ImmutableNAEKey cached, KeyEncryptor encryptor) {
		if (cached.getKeyData() == null) {
			throw new NAEException("No key material cached for key " + cached.getKeyName());
		}
		byte[] keyBytes = encryptor.process(Cipher.DECRYPT_MODE, cached.getKeyData());
		if (keyBytes == null) {
			throw new NAEException("Unable to decrypt cached key " + cached.getKeyName());
		}
		try {
			String type = cached.getType();
			if (!"NAEPublicKey".equals(type) && !"NAEPrivateKey".equals(type)) {
				return new SecretKeySpec(keyBytes, cached.getAlgorithm());
			}
			JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
			try (PEMParser parser = new PEMParser(new StringReader(new String(keyBytes, "UTF-8")))) {
				Object pem = parser.readObject();
				if (pem instanceof SubjectPublicKeyInfo) {
					return converter.getPublicKey((SubjectPublicKeyInfo) pem);
				}
				if (pem instanceof PrivateKeyInfo) {
					return converter.getPrivateKey((PrivateKeyInfo) pem);
				}
				if (pem instanceof PEMKeyPair) {
					PEMKeyPair pair = (PEMKeyPair) pem;
					return "NAEPublicKey".equals(type) ? converter.getPublicKey(pair.getPublicKeyInfo())
							: converter.getPrivateKey(pair.getPrivateKeyInfo());
				}
				throw new NAEException("Unsupported key data for cached key " + cached.getKeyName());
			}
		} catch (IOException e) {
			logger.error("getCacheKey", "Error found :", e);
			throw new NAEException("Unable to read cached key " + cached.getKeyName() + ": " + e.getMessage());
		} finally {
			Arrays.fill(keyBytes, (byte) 0);
		}
	}

	/**
	 * 
	 * Returns the longest FPE input that fits in one block, so that no IV is needed to chain
	 * blocks: twice the number of whole digits of the cardinality that fit in 96 bits, e.g. 56 for
	 * CARD10, 40 for CARD26 and 32 for CARD62. For FPE/AES/UNICODE the cardinality is the size of
	 * the context's charset, or else of the characters the session supports.
	 * 
	 * @param context the FPE cipher's context
	 * @return the length, 0 when a UNICODE context has no charset
	 */
	public static int getMaxBatchLength(CipherContext context) {
		String[] parts = context.get_algName().getName().split("/");
		int cardinality;
		if (parts.length > 2 && "UNICODE".equalsIgnoreCase(parts[2])) {
			FPECharset charset = context.get_fpeCharset();
			if (charset != null) {
				cardinality = charset.getCardinality();
			} else if (context.get_key() != null && context.get_key().getSession() instanceof NAESession) {
				BidiMap<Character, Integer> supported = ((NAESession) context.get_key().getSession())
						.getSupportedCharacters();
				cardinality = supported == null ? 0 : supported.size();
			} else {
				cardinality = 0;
			}
			if (cardinality == 0) {
				return 0;
			}
		} else {
			// As in FormatPreservingEncryption: card62 and card26 by name, anything else is 10.
			String card = parts.length > 2 ? parts[2] : "";
			cardinality = "card62".equalsIgnoreCase(card) ? 62 : "card26".equalsIgnoreCase(card) ? 26 : 10;
		}
		double digits = Math.log10(Math.pow(2, FPE_BLOCK_BITS)) / Math.log10(cardinality);
		return (int) (2 * Math.floor(digits));
	}

	/**
	 * 
	 * Builds the parameters of a PBE cipher that also takes an IV, such as
	 * PBEWithHmacSHA1AndAES_256.
	 * 
	 * @param salt the salt
	 * @param iterationCount the iteration count
	 * @param ivSpec the IV
	 * @return the PBE parameter spec
	 */
	public static AlgorithmParameterSpec getPBEParameterSpec(byte[] salt, int iterationCount,
			IvParameterSpec ivSpec) {
		return new PBEParameterSpec(salt, iterationCount, ivSpec);
	}

	/**
	 * 
	 * Returns a random number from min to max, both included.
	 * 
	 * @param min the smallest value
	 * @param max the largest value
	 * @return the random number
	 */
	public static int getRandomNumberInRange(int min, int max) {
		return ThreadLocalRandom.current().nextInt(min, max + 1);
	}

	/**
	 * 
	 * Parses the text of a KeyCreationDate element, an ISO-8601 instant such as
	 * 2024-05-01T10:15:30Z.
	 * 
	 * @param text the element text
	 * @return the date, or null if the text is not such an instant
	 */
	public static Date parseKeyCreation(String text) {
		try {
			return Date.from(Instant.parse(text.trim()));
		} catch (DateTimeParseException e) {
			logger.error("parseKeyCreation", "Unparseable key creation date: " + text);
			return null;
		}
	}

	/**
	 * 
	 * Checks user, group or owner names before they go into a request.
	 * 
	 * @param names the names
	 * @throws NAEException if a name is null or empty
	 */
	public static void validate(String... names) {
		for (String name : names) {
			if (name == null || name.length() == 0) {
				throw new NAEException("Name can't be null or empty");
			}
		}
	}

	/**
	 * 
	 * Checks a user's password.
	 * 
	 * @param password the password
	 * @throws NAEException if the password is null or empty
	 */
	public static void validatePassword(String password) {
		if (password == null || password.length() == 0) {
			throw new NAEException("Password can't be null or empty");
		}
	}

	/**
	 * 
	 * Checks a key name that goes on the wire: not null, not empty and at most 128 bytes.
	 * 
	 * @param keyName the key name
	 * @throws NAEException if the name is null, empty or longer than 128 bytes
	 */
	public static void validateKeyName(String keyName) {
		validateKey(keyName);
		if (DalberexProvider.toByteArray(keyName).length > MAX_KEY_NAME_LENGTH) {
			throw new NAEException("Key name length exceeds " + MAX_KEY_NAME_LENGTH);
		}
	}

	/**
	 * 
	 * Checks a key name used to look up the key cache.
	 * 
	 * @param keyName the key name, possibly with a #version suffix
	 * @throws NAEException if the name is null or empty
	 */
	public static void validateKey(String keyName) {
		if (keyName == null || keyName.length() == 0) {
			throw new NAEException("Key name can't be null or empty");
		}
	}

	/**
	 * 
	 * Checks a custom attribute name, already trimmed.
	 * 
	 * @param attrName the trimmed name
	 * @throws NAEException if the name is blank
	 */
	public static void validateAttrName(String attrName) {
		if (attrName == null || attrName.length() == 0) {
			throw new NAEException("Custom attribute name is not set.");
		}
	}

}
