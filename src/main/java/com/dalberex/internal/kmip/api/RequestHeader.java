package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVOutputStream;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;
import com.dalberex.internal.ttlv.TTLVType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Header of a KMIP request message: protocol version, the credential the server authenticates
 * the request with, the batch order option and the batch count.
 */
public class RequestHeader extends TTLVStructure implements TTLVEncoder {

	/**
	 * The version defaults to 1.1, as in ResponseHeader, unless replaced.
	 */
	ProtocolVersion protocolVersion = new ProtocolVersion(1, 1);
	Credential credential = null;
	BatchOrderOption batchOrderOption = null;
	BatchCount batchCount = null;

	/**
	 * @param credential the credential sent in the Authentication structure, or null for none
	 */
	public RequestHeader(Credential credential) {
		setTag(TTLVTag.TagValues.RequestHeader);
		this.credential = credential;
	}

	public ProtocolVersion getProtocolVersion() {
		return protocolVersion;
	}

	public void setProtocolVersion(ProtocolVersion protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	public void setBatchOrderOption(BatchOrderOption batchOrderOption) {
		this.batchOrderOption = batchOrderOption;
	}

	public void setBatchCount(BatchCount batchCount) {
		this.batchCount = batchCount;
	}

	@Override
	public byte[] encode() throws IOException {
		// Members are encoded first because their total byte length must be written before them.
		ByteArrayOutputStream memberBytes = encodeMembers();
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPType(TTLVType.TTLVtypes.Sequence);
		ttlvStream.writeKMIPLength(memberBytes.toByteArray().length);
		ttlvStream.write(memberBytes.toByteArray());
		return ttlvByteStream.toByteArray();
	}

	/**
	 * The order is the one the KMIP specification gives. The credential goes inside an
	 * Authentication structure; batchCount must be set before encoding.
	 */
	private ByteArrayOutputStream encodeMembers() throws IOException {
		ByteArrayOutputStream memberBytes = new ByteArrayOutputStream();
		TTLVOutputStream ttlv = new TTLVOutputStream(memberBytes);
		ttlv.write(protocolVersion.encode());
		if (credential != null) {
			byte[] credentialBytes = credential.encode();
			ttlv.writeKMIPTag(TTLVTag.TagValues.Authentication.getValue());
			ttlv.writeKMIPType(TTLVType.TTLVtypes.Sequence);
			ttlv.writeKMIPLength(credentialBytes.length);
			ttlv.write(credentialBytes);
		}
		if (batchOrderOption != null) {
			ttlv.write(batchOrderOption.encode());
		}
		ttlv.write(batchCount.encode());
		return memberBytes;
	}
}
