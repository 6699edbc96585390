package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * The Hashing Algorithm of a Digest attribute or of Cryptographic Parameters. Encoded as an enumeration of the constant's KMIP value.
 */
public class HashingAlgorithm extends TTLVStructure implements TTLVEncoder {

	/**
	 * Declaration order follows the values from 1 upward, since the int setter indexes values() by
	 * value minus one.
	 */
	public enum HashingAlgorithms {
		MD2("MD2", 1),
		MD4("MD4", 2),
		MD5("MD5", 3),
		SHA1("SHA-1", 4),
		SHA224("SHA-224", 5),
		SHA256("SHA-256", 6),
		SHA384("SHA-384", 7),
		SHA512("SHA-512", 8);

		private String printName;
		private long value;

		HashingAlgorithms(String printName, long value) {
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

	HashingAlgorithm.HashingAlgorithms hashingAlgorithm = null;

	public HashingAlgorithm() {
		setTag(TTLVTag.TagValues.HashingAlgorithm);
	}

	public HashingAlgorithm(HashingAlgorithm.HashingAlgorithms hashingAlgorithm) {
		this();
		this.hashingAlgorithm = hashingAlgorithm;
	}

	public HashingAlgorithm.HashingAlgorithms getHashingAlgorithm() {
		return hashingAlgorithm;
	}

	/**
	 * i is the KMIP value. The constants are declared in value order from 1, so values()[i-1] is the
	 * one with value i; 0 or a value above the constant count throws ArrayIndexOutOfBoundsException.
	 */
	public void setHashingAlgorithm(int i) {
		this.hashingAlgorithm = HashingAlgorithm.HashingAlgorithms.values()[i - 1];
	}

	public String toString() {
		return hashingAlgorithm.getPrintName();
	}

	@Override
	public byte[] encode() throws IOException {
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPEnumeration(hashingAlgorithm.getValue());
		return ttlvByteStream.toByteArray();
	}
}
