package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * The Encoding Option of key wrapping: whether the wrapped key value is TTLV encoded. Encoded as an enumeration of the constant's KMIP value.
 */
public class EncodingOption extends TTLVStructure implements TTLVEncoder {

	/**
	 * Declaration order follows the values from 1 upward, since the int setter indexes values() by
	 * value minus one.
	 */
	public enum EncodingOptions {
		NoEncoding("No Encoding", 1),
		TTLVEncoding("TTLV Encoding", 2);

		private String printName;
		private long value;

		EncodingOptions(String printName, long value) {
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

	EncodingOption.EncodingOptions encodingOption = null;

	public EncodingOption() {
		setTag(TTLVTag.TagValues.EncodingOption);
	}

	public EncodingOption(EncodingOption.EncodingOptions encodingOption) {
		this();
		this.encodingOption = encodingOption;
	}

	public EncodingOption.EncodingOptions getEncodingOption() {
		return encodingOption;
	}

	public void setEncodingOption(EncodingOption.EncodingOptions encodingOption) {
		this.encodingOption = encodingOption;
	}

	/**
	 * i is the KMIP value. The constants are declared in value order from 1, so values()[i-1] is the
	 * one with value i; 0 or a value above the constant count throws ArrayIndexOutOfBoundsException.
	 */
	public void setEncodingOption(int i) {
		this.encodingOption = EncodingOption.EncodingOptions.values()[i - 1];
	}

	public String toString() {
		return encodingOption.getPrintName();
	}

	@Override
	public byte[] encode() throws IOException {
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPEnumeration(encodingOption.getValue());
		return ttlvByteStream.toByteArray();
	}
}
