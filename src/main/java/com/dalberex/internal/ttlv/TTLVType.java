package com.dalberex.internal.ttlv;

import java.math.BigInteger;
import java.util.Calendar;

/**
 * The TTLV item types of KMIP 1.x. Each type code is the ordinal of its constant, so the first
 * constant is a placeholder for the unused code 0.
 */
public class TTLVType {

	/**
	 * Declaration order must follow the type codes 0x01 to 0x0A, since callers index values() by
	 * type code. The native class is the parameter type of the setter a decoded value is passed to.
	 */
	public enum TTLVtypes {
		Unknown(0x00, "Unknown", 0, null),
		Sequence(0x01, "Structure", 0, null),
		Integer(0x02, "Integer", 4, int.class),
		LongInteger(0x03, "Long Integer", 8, long.class),
		BigInteger(0x04, "Big Integer", 0, BigInteger.class),
		Enumeration(0x05, "Enumeration", 4, int.class),
		Boolean(0x06, "Boolean", 8, boolean.class),
		TextString(0x07, "Text String", 0, String.class),
		ByteString(0x08, "Byte String", 0, byte[].class),
		DateTime(0x09, "Date-Time", 8, Calendar.class),
		Interval(0x0A, "Interval", 4, long.class);

		private int type;
		private String printName;
		/**
		 * Fixed value length in bytes; 0 for the types whose length varies.
		 */
		private int length;
		private Class<?> nativeClazz;

		TTLVtypes(int type, String printName, int length, Class<?> nativeClazz) {
			this.type = type;
			this.printName = printName;
			this.length = length;
			this.nativeClazz = nativeClazz;
		}

		public int getType() {
			return type;
		}

		public String getPrintName() {
			return printName;
		}

		public int getLength() {
			return length;
		}

		public Class<?> getNativeClazz() {
			return nativeClazz;
		}
	}

	/**
	 * Returns the type with the given code, or null for a code no type has.
	 */
	public static TTLVtypes lookup(int type) {
		if (type <= 0 || type >= TTLVtypes.values().length) {
			return null;
		}
		return TTLVtypes.values()[type];
	}
}
