/*
 * Enumerates certificate and key revocation reasons as codes 1 to 7, each with a display name and
 * numeric value.
 */
package com.dalberex.security.nae;

public enum KMIPRevocationReasons {

	Unspecified("Unspecified", 0x01),
	KeyCompromise("Key Compromise", 0x02),
	CACompromise("CA Compromise", 0x03),
	AffiliationChanged("Affiliation Changed", 0x04),
	Superseded("Superseded", 0x05),
	CessationOfOperation("Cessation of Operation", 0x06),
	PrivilegeWithdrawn("PrivilegeWithdrawn",0x07);
	
	String printName;
	long value;
	KMIPRevocationReasons(String name, long value) {
		this.value = value;
		this.printName = name;
	}
	
	/**
	 * Returns the display name, so concatenating KeyCompromise yields "Key Compromise" rather than
	 * the constant's name.
	 */
	@Override
	public String toString() {
		return printName;
	}

	public String getPrintName() {
		return printName;
	}
	
	public long getValue() {
		return value;
	}
}
