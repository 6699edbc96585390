package com.dalberex.internal.ilc;

import com.dalberex.internal.config.Config;
import com.dalberex.internal.enums.LogParams;
import com.dalberex.security.nae.NAEException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Key;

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
				field.setAccessible(true);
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

}
