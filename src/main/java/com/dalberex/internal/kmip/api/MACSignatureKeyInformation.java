/*
 * Builds the TTLV encoding of the key information that a wrapped key is MACed or signed with: a
 * Sequence holding a unique identifier, followed by optional cryptographic parameters. encode
 * first has encodeMembers collect the member bytes in a separate buffer. It then writes the tag,
 * the Sequence type, the byte count of those members and the members themselves into the inherited
 * stream. The identifier must be set before encode; the parameters may stay null.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVOutputStream;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;
import com.dalberex.internal.ttlv.TTLVType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The key a wrapped key is MACed or signed with: its unique identifier and, optionally, the cryptographic parameters.
 */
public class MACSignatureKeyInformation extends TTLVStructure implements TTLVEncoder {

	UniqueIdentifier uniqueIdentifier = null;
	CryptographicParameters cryptographicParameters = null;

	public MACSignatureKeyInformation() {
		setTag(TTLVTag.TagValues.MACSignatureKeyInformation);
	}

	public MACSignatureKeyInformation(UniqueIdentifier uniqueIdentifier, CryptographicParameters cryptographicParameters) {
		this();
		this.uniqueIdentifier = uniqueIdentifier;
		this.cryptographicParameters = cryptographicParameters;
	}

	public UniqueIdentifier getUniqueIdentifier() {
		return uniqueIdentifier;
	}

	public void setUniqueIdentifier(UniqueIdentifier uniqueIdentifier) {
		this.uniqueIdentifier = uniqueIdentifier;
	}

	public void setCryptographicParameters(CryptographicParameters cryptographicParameters) {
		this.cryptographicParameters = cryptographicParameters;
	}

	@Override
	public byte[] encode() throws IOException {
		// The members are encoded first because the header has to carry their total byte length
		// before they are written.
		ByteArrayOutputStream memberBytes = encodeMembers();
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPType(TTLVType.TTLVtypes.Sequence);
		ttlvStream.writeKMIPLength(memberBytes.toByteArray().length);
		ttlvStream.write(memberBytes.toByteArray());
		return ttlvByteStream.toByteArray();
	}

	/**
	 * Members are written in the order the KMIP specification gives; optional members that are
	 * not set are left out.
	 */
	private ByteArrayOutputStream encodeMembers() throws IOException {
		ByteArrayOutputStream memberBytes = new ByteArrayOutputStream();
		TTLVOutputStream ttlv = new TTLVOutputStream(memberBytes);
		// The identifier is a required member and is encoded with no null check, so it must be set
		// before encode.
		ttlv.write(uniqueIdentifier.encode());
		if (cryptographicParameters != null) {
			ttlv.write(cryptographicParameters.encode());
		}
		return memberBytes;
	}
}
