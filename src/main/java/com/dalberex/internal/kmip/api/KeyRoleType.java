package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * The Key Role Type of Cryptographic Parameters. Encoded as an enumeration of the constant's KMIP value.
 */
public class KeyRoleType extends TTLVStructure implements TTLVEncoder {

	/**
	 * Declaration order follows the values from 1 upward, since the int setter indexes values() by
	 * value minus one.
	 */
	public enum KeyRoleTypes {
		BDK("BDK", 1),
		CVK("CVK", 2),
		DEK("DEK", 3),
		MKAC("MKAC", 4),
		MKSMC("MKSMC", 5),
		MKSMI("MKSMI", 6),
		MKDAC("MKDAC", 7),
		MKDN("MKDN", 8),
		MKCP("MKCP", 9),
		MKOTH("MKOTH", 10),
		KEK("KEK", 11),
		MAC16609("MAC16609", 12),
		MAC97971("MAC97971", 13),
		MAC97972("MAC97972", 14),
		MAC97973("MAC97973", 15),
		MAC97974("MAC97974", 16),
		MAC97975("MAC97975", 17),
		ZPK("ZPK", 18),
		PVKIBM("PVKIBM", 19),
		PVKPVV("PVKPVV", 20),
		PVKOTH("PVKOTH", 21);

		private String printName;
		private long value;

		KeyRoleTypes(String printName, long value) {
			this.printName = printName;
			this.value = value;
		}

		public String getPrintName() {
			return printName;
		}

		@Override
		public String toString() {
			return printName;
		}

		public long getValue() {
			return value;
		}
	}

	KeyRoleType.KeyRoleTypes keyRoleType = null;

	public KeyRoleType() {
		setTag(TTLVTag.TagValues.KeyRoleType);
	}

	public KeyRoleType(KeyRoleType.KeyRoleTypes keyRoleType) {
		this();
		this.keyRoleType = keyRoleType;
	}

	public KeyRoleType.KeyRoleTypes getKeyRoleType() {
		return keyRoleType;
	}

	/**
	 * i is the KMIP value. The constants are declared in value order from 1, so values()[i-1] is the
	 * one with value i; 0 or a value above the constant count throws ArrayIndexOutOfBoundsException.
	 */
	public void setKeyRoleType(int i) {
		this.keyRoleType = KeyRoleType.KeyRoleTypes.values()[i - 1];
	}

	public String toString() {
		return keyRoleType.getPrintName();
	}

	@Override
	public byte[] encode() throws IOException {
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPEnumeration(keyRoleType.getValue());
		return ttlvByteStream.toByteArray();
	}
}
