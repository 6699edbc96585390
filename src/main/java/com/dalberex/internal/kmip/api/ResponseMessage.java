/*
 * Represents a whole KMIP response: a header followed by any number of batch items, encoded as one
 * TTLV Sequence. encode() fills the inherited byte stream once, wrapping the member bytes from
 * encodeMembers() with tag, type and length. Later calls return those same bytes, so the header
 * and items must be complete before the first call.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.kmip.annotation.KMIPElement;
import com.dalberex.internal.ttlv.TTLVOutputStream;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;
import com.dalberex.internal.ttlv.TTLVType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A structure representing each KMIP response message
 */
@KMIPElement
public class ResponseMessage extends TTLVStructure {

    /** the header object */
    ResponseHeader responseHeader = null;

    /** array list of response batch items */
    ArrayList<ResponseBatchItem> responseBatchItems = new ArrayList<>();

    /** result status of the response, not serialized */
    transient ResultStatus resultStatus = null;

    /**
     * Class constructor
     */
    public ResponseMessage() {
        super();
        super.setTag(TTLVTag.TagValues.ResponseMessage);
    }

    public void setResponseHeader(ResponseHeader rh) {
        this.responseHeader = rh;
    }

    public ArrayList<ResponseBatchItem> getResponseBatchItems() {
        // Returns the live list, so items added through it are encoded too, as long as encode()
        // has not yet run.
        return responseBatchItems;
    }

    /**
     * Appends rather than replaces, exactly like add().
     */
    public void setResponseBatchItem(ResponseBatchItem rbi) {
        responseBatchItems.add(rbi);
    }

    public void add(ResponseBatchItem r) {
        responseBatchItems.add(r);
    }

    public byte[] encode() throws IOException {

        // encode only once; later calls return the cached bytes
        if (ttlvByteStream.size() == 0) {
            ByteArrayOutputStream memberBytes = encodeMembers();

            ttlvStream.writeKMIPTag(getTag().getValue());
            ttlvStream.writeKMIPType(TTLVType.TTLVtypes.Sequence);
            ttlvStream.writeKMIPLength(memberBytes.toByteArray().length);
            ttlvStream.write(memberBytes.toByteArray());
        }

        return ttlvByteStream.toByteArray();
    }

    private ByteArrayOutputStream encodeMembers() throws IOException {

        ByteArrayOutputStream memberBytes = new ByteArrayOutputStream();
        TTLVOutputStream ttlv = new TTLVOutputStream(memberBytes);
        // The header goes first and must be set, or this throws NullPointerException; an empty
        // item list yields a message holding only the header.
        ttlv.write(responseHeader.encode());

        for (ResponseBatchItem b : responseBatchItems) {
            ttlv.write(b.encode());
        }

        return memberBytes;
    }

}
