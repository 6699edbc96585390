/*
 * Lists the wrapping methods, each with a display name and a numeric code.
 */
package com.dalberex.internal.kmip.api;

public class WrappingMethodTypes {
	
	
	public enum WrappingMethodType {
		/**
		 * Codes run from 1 to 5 in declaration order, which setWrappingMethodType(int) in
		 * WrappingMethod relies on when it indexes values().
		 */
		Encrypt("Encrypt", 1L),
		MACSign("MAC/sign", 2L),
		EncryptThenMACSign("Encrypt then MAC/sign", 3L),
		MACSignThenEncrypt("MAC/sign then encrypt", 4L),
		TR31("TR-31", 5L);
		
		private String printName;
		private long value;
		
		WrappingMethodType(String printName, long value) {
         this.printName = printName;
         this.value = value;
		}
		
		public String getPrintName() {
			return this.printName;
		}
		
		public long getValue() {
			return this.value;
		}
	}
}
