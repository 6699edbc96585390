package com.dalberex.internal.kmip.api;

public class CryptographicAlgorithms {

  /**
   * Case-insensitive lookup by constant name. "desede" needs its own branch because that constant
   * is named threedes. Any other unknown name makes valueOf throw IllegalArgumentException, and
   * null throws NullPointerException.
   */
  public static Algorithm findByName(String name) {
    if (name.toLowerCase().equals("desede")) {
      return Algorithm.threedes;
    }
    return Algorithm.valueOf(name.toLowerCase());
  }
	// Enumeration REQ (R/O) Section
	//
	// DES 1
	// 3DES 2
	// AES 3
	// RSA 4
	// DSA 5
	// ECDSA 6
	// HMAC-SHA1 7
	// HMAC-SHA224 8
	// HMAC-SHA256 9
	// HMAC-SHA384 10
	// HMAC-SHA512 11
	// HMAC-MD5 12
	// DH 13
	// ECDH 14
	// ECMQV 15
	// Blowfish 16
	// Camellia 17
	// CAST5 18
	// IDEA 19
	// MARS 20
	// RC2 21
	// RC4 22
	// RC5 23
	// SKIPJACK 24
	// Twofish 25
	
	public enum Algorithm {
		/**
		 * Declaration order must follow the values from 1 upward, since the int setter in
		 * CryptographicAlgorithm indexes values() by value minus one.
		 */
		des("des",1L),
		/**
		 * The print name differs from the constant name, and findByName maps it explicitly.
		 */
		threedes("DESede",2L),
		aes("aes",3L),
		rsa("rsa",4L),
		dsa("dsa",5L),
		ecdsa("ecdsa",6L),
		hmacsha1("hmacsha1",7L),
		hmacsha224("hmacsha224",8L),
		hmacsha256("hmacsha256",9L),
		hmacsha384("hmacsha384",10L),
		hmacsha512("hmacsha512",11L),
		hmacmd5("hmacmd5",12L),
		dh("dh",13L),
		ecdh("ecdh",14L),
		ecmqv("ecmqv",15L),
		blowfish("blowfish",16L),
		camelia("camelia",17L),
		cast5("cast5",18L),
		idea("idea",19L),
		mars("mars",20L),
		rc2("rc2",21L),
		rc4("rc4",22L),
		rc5("rc5",23L),
		skipjack("skipjack",24L),
		twofish("twofish",25L);
		
		private String printName;
		private long value;
		Algorithm(String printName, long value) {
			this.printName = printName;
			this.value = value;
		}
		public String getPrintName() {
		  return printName;	
		}
		public String toString() {
			return printName;
		}
		
		public long getValue() {
			return value;
		}
	}
 
}
