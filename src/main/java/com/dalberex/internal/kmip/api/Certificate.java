/*
 * Encodes a certificate managed object as a TTLV structure. encode first builds the member bytes
 * in a separate buffer so their byte count is known. It then writes the tag, the structure type,
 * that count and the members to the inherited stream.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVOutputStream;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;
import com.dalberex.internal.ttlv.TTLVType;
import com.dalberex.security.nae.KMIPCertificateTypes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A certificate managed object: the certificate type and the certificate bytes. It has no key
 * block, so getKeyBlock returns null and setKeyBlock is ignored.
 */
public class Certificate extends TTLVStructure implements ManagedObject, TTLVEncoder {

	CertificateType certificateType = null;
	CertificateValue certificateValue = null;

	/**
	 * Leaves both members null, so setCertificateType and setCertificateValue must run before
	 * encode.
	 */
	public Certificate() {
		setTag(TTLVTag.TagValues.Certificate);
	}

	public Certificate(KMIPCertificateTypes certificateType, CertificateValue certificateValue) {
		this();
		// The enum value is wrapped in a CertificateType item here, so callers pass the plain
		// certificate type.
		this.certificateType = new CertificateType(certificateType);
		this.certificateValue = certificateValue;
	}

	public void setCertificateType(CertificateType certificateType) {
		this.certificateType = certificateType;
	}

	public CertificateValue getCertificateValue() {
		return certificateValue;
	}

	public void setCertificateValue(CertificateValue certificateValue) {
		this.certificateValue = certificateValue;
	}

	@Override
	public KeyBlock getKeyBlock() {
		return null;
	}

	@Override
	public void setKeyBlock(KeyBlock keyBlock) {
	}

	@Override
	public byte[] encode() throws IOException {
		// Members are encoded before the header because the length field comes first and must hold
		// their exact byte count.
		ByteArrayOutputStream memberBytes = encodeMembers();
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPType(TTLVType.TTLVtypes.Sequence);
		ttlvStream.writeKMIPLength(memberBytes.toByteArray().length);
		ttlvStream.write(memberBytes.toByteArray());
		return ttlvByteStream.toByteArray();
	}

	private ByteArrayOutputStream encodeMembers() throws IOException {
		ByteArrayOutputStream memberBytes = new ByteArrayOutputStream();
		// Writing into a private buffer keeps member bytes out of this object's own stream until
		// their length has been written.
		TTLVOutputStream ttlv = new TTLVOutputStream(memberBytes);
		// Both members are required: type first, then value.
		ttlv.write(certificateType.encode());
		ttlv.write(certificateValue.encode());
		return memberBytes;
	}
}
