/*
 * Builds the header of a KMIP response and encodes it as a TTLV Sequence. encode() first encodes
 * the members into a separate buffer so their total byte length is known. It then writes the tag,
 * the Sequence type, that length and the member bytes. Members go in a fixed order: protocol
 * version, then the time stamp only when set, then the batch count.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.kmip.annotation.KMIPElement;
import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVOutputStream;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;
import com.dalberex.internal.ttlv.TTLVType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Header of a KMIP response message
 */
@KMIPElement
public class ResponseHeader extends TTLVStructure implements TTLVEncoder {

    /**
     * Defaults to version 1.1, so a header whose version is never set still encodes one.
     */
    ProtocolVersion protocolVersion = new ProtocolVersion(1, 1);
    TimeStamp timeStamp = null;
    /**
     * Must be set before encode(), because encodeMembers() calls batchCount.encode() without a
     * null check.
     */
    BatchCount batchCount = null;

    /**
     * Class constructor
     */
    public ResponseHeader() {
        super();
        super.setTag(TTLVTag.TagValues.ResponseHeader);
    }

    public ProtocolVersion getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(ProtocolVersion protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public TimeStamp getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(TimeStamp timeStamp) {
        this.timeStamp = timeStamp;
    }

    public BatchCount getBatchCount() {
        return batchCount;
    }

    public void setBatchCount(BatchCount batchCount) {
        this.batchCount = batchCount;
    }

    @Override
    public byte[] encode() throws IOException {
        ByteArrayOutputStream memberBytes = encodeMembers();

        ttlvStream.writeKMIPTag(getTag().getValue());
        ttlvStream.writeKMIPType(TTLVType.TTLVtypes.Sequence);
        // The length counts only the member bytes; if the members come to 48 bytes, 48 is written
        // here.
        ttlvStream.writeKMIPLength(memberBytes.toByteArray().length);
        ttlvStream.write(memberBytes.toByteArray());

        return ttlvByteStream.toByteArray();
    }

    private ByteArrayOutputStream encodeMembers() throws IOException {

        ByteArrayOutputStream memberBytes = new ByteArrayOutputStream();
        TTLVOutputStream ttlv = new TTLVOutputStream(memberBytes);
        ttlv.write(protocolVersion.encode());

        if (timeStamp != null) {
            ttlv.write(timeStamp.encode());
        }

        ttlv.write(batchCount.encode());
        return memberBytes;
    }

}
