package com.dalberex.internal.kmip.api;

import java.util.HashSet;
import java.util.Set;

/**
 * Bit-flag values for the Cryptographic Usage Mask. A key's mask is the OR of its flags.
 */
public class CryptographicUsageMask {

	/**
        
Sign 0000 0001
Verify 0000 0010
Encrypt 0000 0100
Decrypt 0000 1000
Wrap Key 0001 0000
Unwrap Key 0010 0000
Export 0100 0000
MAC Generate 1000 0000
MAC Verify 0001 0000 0000
Derive Key 0010 0000 0000
Content Commitment 0100 0000 0000
 (non-Repudiation)
Key Agreement 1000 0000 0000
Certificate Sign 0001 0000 0000 0000
CRL Sign 0010 0000 0000 0000
Generate Cryptogram 0100 0000 0000 0000
Validate Cryptogram 1000 0000 0000 0000
Translate Encrypt 0001 0000 0000 0000 0000
Translate Decrypt 0010 0000 0000 0000 0000
Translate Wrap 0100 0000 0000 0000 0000
Translate Unwrap 1000 0000 0000 0000 0000

	 */
	
	public enum UsageMask {
		/**
		 * Each mask is a distinct single bit, so flags never overlap and decode can test them
		 * independently.
		 */
		Sign("Sign",1),
		Verify("Verify",2),
		Encrypt("Encrypt",4),
		Decrypt("Decrypt",8),
		WrapKey("Wrap Key",16),
		UnwrapKey("Unwrap Key",32),
		Export("Export",64),
		MACGenerate("MAC Generate",128),
		MACVerify("MAC Verify",256),
		DeriveKey("Derive Key",512),
		ContentCommitment("Content Commitment (Non Repudiation)",1024),
		KeyAgreement("Key Agreement",2048),
		CertificateSign("Certificate Sign",4096),
		CRLSign("CRL Sign",8192),
		GenerateCryptogram("Generate Cryptogram",16384),
		ValidateCryptogram("Validate Cryptogram",32768),
		TranslateEncrypt("Translate Encrypt",65536),
		TranslateDecrypt("Translate Decrypt",131072),
		TranslateWrap("Translate Wrap",262144),
		TranslateUnwrap("Translate Unwrap", 524288);

		private final int mask;
		private String printName;
		
		UsageMask(String printName, int mask) {
			this.mask = mask;
			this.printName = printName;
		}
		public long getValue() { return mask; }
		public String toString() { return printName; }
	}
	
	/**
	 * Returns every flag whose bit is set in value. For example, 12 (4 | 8) gives Encrypt and
	 * Decrypt. Bits matching no constant are ignored, and 0 yields an empty set. The set has no
	 * defined order.
	 */
	public static Set<UsageMask> decode(long value) {
		HashSet<UsageMask> vals = new HashSet<UsageMask>();
		for(UsageMask um : UsageMask.values()) {
			if ((um.getValue() & value) != 0) {
				vals.add(um);
			}
		}
		return vals;
	}
}
