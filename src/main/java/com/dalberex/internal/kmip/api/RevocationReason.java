/*
 * Pairs a revocation reason code with an optional revocation message and encodes them as one TTLV
 * Sequence. encode() builds the member bytes first so their length can be written ahead of them.
 * It then writes the tag, the Sequence type, the length and the members. The single-argument
 * constructor leaves the message null, which simply drops it from the encoding.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVOutputStream;
import com.dalberex.internal.ttlv.TTLVTag;
import com.dalberex.internal.ttlv.TTLVType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class RevocationReason extends Attribute implements TTLVEncoder {

    RevocationReasonCode reason;
    /**
     * Optional; a null message adds no bytes and no member.
     */
    RevocationMessage message;

    public RevocationReason() {
        super();
        super.setTag(TTLVTag.TagValues.RevocationReason);
    }

    public RevocationReason(RevocationReasonCode reason) {
        this();
        this.reason = reason;
    }

    public RevocationReason(RevocationReasonCode reason, RevocationMessage message) {
        this();
        this.reason = reason;
        this.message = message;
    }

    public RevocationReasonCode getReason() {
        return reason;
    }

    public RevocationMessage getMessage() {
        return message;
    }

    public void setReason(RevocationReasonCode reason) {
        this.reason = reason;
    }

    public void setMessage(RevocationMessage message) {
        this.message = message;
    }

    @Override
    public byte[] encode() throws IOException {
        ByteArrayOutputStream memberBytes = encodeMembers();

        ttlvStream.writeKMIPTag(getTag().getValue());
        ttlvStream.writeKMIPType(TTLVType.TTLVtypes.Sequence);
        ttlvStream.writeKMIPLength(memberBytes.toByteArray().length);
        // If the code encodes to 16 bytes and the message to 24, the length field above holds 40
        // and these 40 bytes follow it.
        ttlvStream.write(memberBytes.toByteArray());

        return ttlvByteStream.toByteArray();
    }

    private ByteArrayOutputStream encodeMembers() throws IOException {

        ByteArrayOutputStream memberBytes = new ByteArrayOutputStream();
        TTLVOutputStream ttlv = new TTLVOutputStream(memberBytes);
        // The reason code is written, followed by the message when present. reason must be
        // non-null, or this throws NullPointerException.
        ttlv.write(reason.encode());
        if (message != null) {
            ttlv.write(message.encode());
        }
        return memberBytes;
    }

}
