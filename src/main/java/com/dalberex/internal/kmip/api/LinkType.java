package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;
import com.dalberex.security.nae.KMIPLinkAttribute;

import java.io.IOException;

/**
 * The Link Type of a Link attribute. Encoded as an enumeration of the constant's KMIP value.
 */
public class LinkType extends TTLVStructure implements TTLVEncoder {

	KMIPLinkAttribute.LinkTypes linkType = null;

	public LinkType() {
		setTag(TTLVTag.TagValues.LinkType);
	}

	public LinkType(KMIPLinkAttribute.LinkTypes linkType) {
		this();
		this.linkType = linkType;
	}

	public KMIPLinkAttribute.LinkTypes getLinkType() {
		return linkType;
	}

	/**
	 * i is the KMIP value. The values do not follow the declaration order, so the constant is
	 * looked up by value; a value no constant has throws IllegalArgumentException.
	 */
	public void setLinkType(int i) {
		for (KMIPLinkAttribute.LinkTypes t : KMIPLinkAttribute.LinkTypes.values()) {
			if (t.getValue() == i) {
				this.linkType = t;
				return;
			}
		}
		throw new IllegalArgumentException("Unknown LinkType value " + i);
	}

	public String toString() {
		return linkType.getPrintName();
	}

	@Override
	public byte[] encode() throws IOException {
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPEnumeration(linkType.getValue());
		return ttlvByteStream.toByteArray();
	}
}
