package com.dalberex.internal.kmip.api;

/**
 * KMIP Operation values of the operations this library sends.
 */
public class OperationTypes {

	/**
	 * The values have gaps where operations this library does not send would be, so a constant is
	 * found by its value, not by its position.
	 */
	public enum OperationType {
		Create("Create", 0x01),
		CreateKeyPair("Create Key Pair", 0x02),
		Register("Register", 0x03),
		Certify("Certify", 0x06),
		Recertify("Re-certify", 0x07),
		Locate("Locate", 0x08),
		Get("Get", 0x0A),
		GetAttributes("Get Attributes", 0x0B),
		GetAttributeList("Get Attribute List", 0x0C),
		AddAttribute("Add Attribute", 0x0D),
		ModifyAttribute("Modify Attribute", 0x0E),
		DeleteAttribute("Delete Attribute", 0x0F),
		Activate("Activate", 0x12),
		Revoke("Revoke", 0x13),
		Destroy("Destroy", 0x14),
		Query("Query", 0x18),
		DiscoverVersions("Discover Versions", 0x1E),
		Encrypt("Encrypt", 0x1F),
		Decrypt("Decrypt", 0x20);

		private String printName;
		private long value;

		OperationType(String printName, long value) {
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
