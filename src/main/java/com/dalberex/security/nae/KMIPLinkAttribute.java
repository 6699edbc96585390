package com.dalberex.security.nae;

/**
 * The value of a KMIP Link attribute: how this object relates to another, and that object's unique
 * identifier.
 */
public class KMIPLinkAttribute {

	/**
	 * KMIP Link Type values, numbered from 0x101.
	 */
	public enum LinkTypes {
		Certificate("Certificate Link", 0x101),
		PublicKey("Public Key Link", 0x102),
		PrivateKey("Private Key Link", 0x103),
		DerivationBaseObject("Derivation Base Object Link", 0x104),
		DerivedKey("Derived Key Link", 0x105),
		ReplacementObject("Replacement Object Link", 0x106),
		ReplacedObject("Replaced Object Link", 0x107);

		private String printName;
		private long value;

		LinkTypes(String printName, long value) {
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

	private LinkTypes linkType;
	private String linkedObjectIdentifier;

	public KMIPLinkAttribute(LinkTypes linkType, String linkedObjectIdentifier) {
		this.linkType = linkType;
		this.linkedObjectIdentifier = linkedObjectIdentifier;
	}

	public LinkTypes getLinkType() {
		return linkType;
	}

	public String getLinkedObjectIdentifier() {
		return linkedObjectIdentifier;
	}
}
