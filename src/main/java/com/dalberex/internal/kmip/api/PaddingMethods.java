package com.dalberex.internal.kmip.api;

/**
 * KMIP Padding Method values.
 */
public class PaddingMethods {

	/**
	 * Declaration order follows the values from 1 upward, since the int setters index values() by
	 * value minus one.
	 */
	public enum Padding {
		None("None", 1),
		OAEP("OAEP", 2),
		PKCS5("PKCS5", 3),
		SSL3("SSL3", 4),
		Zeros("Zeros", 5),
		ANSIX923("ANSI X9.23", 6),
		ISO10126("ISO 10126", 7),
		PKCS1v15("PKCS1 v1.5", 8),
		X931("X9.31", 9),
		PSS("PSS", 10);

		private String printName;
		private long value;

		Padding(String printName, long value) {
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
}
