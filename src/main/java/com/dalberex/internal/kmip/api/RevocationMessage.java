/*
 * Holds the free-text part of a revocation reason and encodes it as its tag followed by the text
 * string; RevocationReason writes it after the reason code when one is attached.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

public class RevocationMessage extends TTLVStructure implements TTLVEncoder {

    String revocationMessage = null;

    public RevocationMessage() {
        super();
        super.setTag(TTLVTag.TagValues.RevocationMessage);
    }

    public RevocationMessage(String s) {
        this();
        setRevocationMessage(s);
    }

    public void setRevocationMessage(String s) {
        revocationMessage = s;
    }

    public String getRevocationMessage() {
        return revocationMessage;
    }

    @Override
    public String toString() {
        // Returns the raw text, which is null when none was set.
        return revocationMessage;
    }

    @Override
    public byte[] encode() throws IOException {
        ttlvStream.writeKMIPTag(getTag().getValue());
        this.ttlvStream.writeKMIPTextString(revocationMessage);
        return this.ttlvByteStream.toByteArray();

    }
}
