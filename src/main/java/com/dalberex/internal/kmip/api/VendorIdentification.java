/*
 * Carries a vendor identification string and encodes it as a TTLV text string under the
 * VendorIdentification tag; toString returns the raw string.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

public class VendorIdentification extends TTLVStructure implements TTLVEncoder {

	/**
	 * Null after the no-argument constructor until setVendorIdentification is called; encode
	 * passes the current value through unchanged.
	 */
	String vendorIdentification;

	public VendorIdentification(String vendorIdentification) {
		this();
		this.vendorIdentification = vendorIdentification;
	}

	public VendorIdentification() {
		setTag(TTLVTag.TagValues.VendorIdentification);
	}

	public String getVendorIdentification() {
		return vendorIdentification;
	}

	public void setVendorIdentification(String vendorIdentification) {
		this.vendorIdentification = vendorIdentification;
	}

	public String toString() {
		// Returns null when no value has been set.
		return vendorIdentification;
	}

	@Override
	public byte[] encode() throws IOException {
		this.ttlvStream.writeKMIPTag(getTag().getValue());
		this.ttlvStream.writeKMIPTextString(vendorIdentification);
		return this.ttlvByteStream.toByteArray();
	}

}
