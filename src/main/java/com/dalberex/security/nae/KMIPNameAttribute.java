package com.dalberex.security.nae;

import com.dalberex.internal.kmip.api.NameAttribute;
import com.dalberex.internal.kmip.api.NameType;

/**
 * A KMIP Name attribute: a name value and its name type.
 */
public class KMIPNameAttribute extends NameAttribute {

	/**
	 * KMIP Name Type values.
	 */
	public enum NameTypes {
		UninterpretedTextString("Uninterpreted Text String", 1),
		URI("URI", 2);

		private String printName;
		private long val;

		NameTypes(String printName, long val) {
			this.printName = printName;
			this.val = val;
		}

		public String getPrintName() {
			return printName;
		}

		@Override
		public String toString() {
			return printName;
		}

		public long getVal() {
			return val;
		}
	}

	/**
	 * A name of type UninterpretedTextString.
	 */
	public KMIPNameAttribute(String name) {
		this(NameTypes.UninterpretedTextString, name);
	}

	public KMIPNameAttribute(NameTypes nameType, String name) {
		super(name, new NameType(nameType));
	}
}
