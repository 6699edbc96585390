/*
 * Lists the KMIP Key Format Type values in the nested enum KeyFormatType. Each constant pairs a
 * display name, which toString also returns, with its numeric KMIP value, and the values run from
 * 1 to 19 without gaps.
 */
package com.dalberex.security.nae;

/**
 * KMIP Key Format Type values.
 */
public class KMIPKeyFormatTypes {

	/**
	 * Declaration order follows the values from 1 upward, since KeyFormat indexes values() by value
	 * minus one.
	 */
	public enum KeyFormatType {
		Raw("Raw", 1),
		Opaque("Opaque", 2),
		PKCS1("PKCS#1", 3),
		PKCS8("PKCS#8", 4),
		X509("X.509", 5),
		ECPrivateKey("ECPrivateKey", 6),
		TransparentSymmetricKey("Transparent Symmetric Key", 7),
		TransparentDSAPrivateKey("Transparent DSA Private Key", 8),
		TransparentDSAPublicKey("Transparent DSA Public Key", 9),
		TransparentRSAPrivateKey("Transparent RSA Private Key", 10),
		TransparentRSAPublicKey("Transparent RSA Public Key", 11),
		TransparentDHPrivateKey("Transparent DH Private Key", 12),
		TransparentDHPublicKey("Transparent DH Public Key", 13),
		TransparentECDSAPrivateKey("Transparent ECDSA Private Key", 14),
		TransparentECDSAPublicKey("Transparent ECDSA Public Key", 15),
		TransparentECDHPrivateKey("Transparent ECDH Private Key", 16),
		TransparentECDHPublicKey("Transparent ECDH Public Key", 17),
		TransparentECMQVPrivateKey("Transparent ECMQV Private Key", 18),
		/**
		 * This is the highest value, 19, so a new constant belongs after it as 20. One inserted
		 * earlier would change which constant value minus one selects for every later value.
		 */
		TransparentECMQVPublicKey("Transparent ECMQV Public Key", 19);

		private String printName;
		private long value;

		KeyFormatType(String printName, long value) {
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
