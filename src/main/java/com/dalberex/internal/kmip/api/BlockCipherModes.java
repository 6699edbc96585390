package com.dalberex.internal.kmip.api;

/**
 * KMIP Block Cipher Mode values.
 */
public class BlockCipherModes {

	/**
	 * Declaration order follows the values from 1 upward, since the int setters index values() by
	 * value minus one.
	 */
	public enum BlockCipherMode {
		CBC("CBC", 1),
		ECB("ECB", 2),
		PCBC("PCBC", 3),
		CFB("CFB", 4),
		OFB("OFB", 5),
		CTR("CTR", 6),
		CMAC("CMAC", 7),
		CCM("CCM", 8),
		GCM("GCM", 9),
		CBCMAC("CBC-MAC", 10),
		XTS("XTS", 11),
		AESKeyWrapPadding("AESKeyWrapPadding", 12),
		NISTKeyWrap("NISTKeyWrap", 13),
		X9102AESKW("X9.102 AESKW", 14),
		X9102TDKW("X9.102 TDKW", 15),
		X9102AKW1("X9.102 AKW1", 16),
		X9102AKW2("X9.102 AKW2", 17);

		private String printName;
		private long value;

		BlockCipherMode(String printName, long value) {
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
