package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVOutputStream;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * An item whose tag no class of this library models, such as a vendor extension. The decoder keeps
 * a primitive one as its raw tag and the text form of its value, and a structure one as its raw
 * tag and its decoded members.
 */
public class Extension extends TTLVStructure implements TTLVEncoder {

	int tag;
	String value;
	ArrayList<TTLVEncoder> members = null;

	/**
	 * For a structure; the decoder adds its members.
	 */
	public Extension() {
	}

	public Extension(int tag, String value) {
		this.tag = tag;
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public void add(TTLVEncoder member) {
		if (members == null) {
			members = new ArrayList<TTLVEncoder>();
		}
		members.add(member);
	}

	public String toString() {
		return (members != null) ? members.toString() : Integer.toHexString(tag) + "=" + value;
	}

	/**
	 * A primitive extension is written back as a text string, since only the text form of its
	 * value was kept. A structure extension has lost its tag, so only its members are written.
	 */
	@Override
	public byte[] encode() throws IOException {
		if (members != null) {
			ByteArrayOutputStream memberBytes = new ByteArrayOutputStream();
			TTLVOutputStream ttlv = new TTLVOutputStream(memberBytes);
			for (TTLVEncoder member : members) {
				ttlv.write(member.encode());
			}
			return memberBytes.toByteArray();
		}
		ttlvStream.writeKMIPTag(tag);
		ttlvStream.writeKMIPTextString(value);
		return ttlvByteStream.toByteArray();
	}
}
