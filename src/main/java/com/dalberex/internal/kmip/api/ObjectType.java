package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * The Object Type of a managed object. Encoded as an enumeration of the constant's KMIP value.
 */
public class ObjectType extends TTLVStructure implements TTLVEncoder {

	/**
	 * Declaration order follows the values from 1 upward, since the int setter indexes values() by
	 * value minus one.
	 */
	public enum ObjectTypes {
		Certificate("Certificate", 1),
		SymmetricKey("Symmetric Key", 2),
		PublicKey("Public Key", 3),
		PrivateKey("Private Key", 4),
		SplitKey("Split Key", 5),
		Template("Template", 6),
		SecretData("Secret Data", 7),
		OpaqueObject("Opaque Object", 8);

		private String printName;
		private long value;

		ObjectTypes(String printName, long value) {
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

	ObjectType.ObjectTypes objectType = null;

	public ObjectType() {
		setTag(TTLVTag.TagValues.ObjectType);
	}

	public ObjectType(ObjectType.ObjectTypes objectType) {
		this();
		this.objectType = objectType;
	}

	public ObjectType.ObjectTypes getObjectType() {
		return objectType;
	}

	/**
	 * i is the KMIP value. The constants are declared in value order from 1, so values()[i-1] is the
	 * one with value i; 0 or a value above the constant count throws ArrayIndexOutOfBoundsException.
	 */
	public void setObjectType(int i) {
		this.objectType = ObjectType.ObjectTypes.values()[i - 1];
	}

	public String toString() {
		return objectType.getPrintName();
	}

	@Override
	public byte[] encode() throws IOException {
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPEnumeration(objectType.getValue());
		return ttlvByteStream.toByteArray();
	}
}
