package com.dalberex.security.nae;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * One Query Function of a KMIP Query request, encoded as an enumeration.
 */
public class KMIPQueryFunction extends TTLVStructure implements TTLVEncoder {

	/**
	 * KMIP Query Function values. Declaration order follows the values from 1 upward.
	 */
	public enum Query {
		QueryOperations("Query Operations", 1),
		QueryObjects("Query Objects", 2),
		QueryServerInformation("Query Server Information", 3),
		QueryApplicationNamespaces("Query Application Namespaces", 4),
		QueryExtensionList("Query Extension List", 5),
		QueryExtensionMap("Query Extension Map", 6);

		private String printName;
		private long value;

		Query(String printName, long value) {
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

	Query query = null;

	public KMIPQueryFunction() {
		setTag(TTLVTag.TagValues.QueryFunction);
	}

	public KMIPQueryFunction(Query query) {
		this();
		this.query = query;
	}

	/**
	 * i is the KMIP value, 1 to 6. Other values throw ArrayIndexOutOfBoundsException.
	 */
	public void setQueryFunction(int i) {
		this.query = Query.values()[i - 1];
	}

	@Override
	public String toString() {
		return query.getPrintName();
	}

	@Override
	public byte[] encode() throws IOException {
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPEnumeration(query.getValue());
		return ttlvByteStream.toByteArray();
	}
}
