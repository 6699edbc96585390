/*
 * Holds a revocation reason and encodes it as its tag followed by the reason's value as an
 * enumeration.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVTag;
import com.dalberex.security.nae.KMIPRevocationReasons;

import java.io.IOException;

public class RevocationReasonCode extends Attribute implements TTLVEncoder {

    KMIPRevocationReasons reason;

    /**
     * Cached once per class, since each values() call returns a new array.
     */
    static KMIPRevocationReasons[] reasonValues = KMIPRevocationReasons.values();

    public RevocationReasonCode() {
        super();
        super.setTag(TTLVTag.TagValues.RevocationReasonCode);
    }

    public RevocationReasonCode(KMIPRevocationReasons reason) {
        this();
        this.reason = reason;
    }

    public KMIPRevocationReasons getReason() {
        return reason;
    }

    public void setReason(KMIPRevocationReasons reason) {
        this.reason = reason;
    }

    public void setReason(int i) {
        // One-based: 1 selects the first declared reason; 0 or a value past the array length
        // throws ArrayIndexOutOfBoundsException.
        this.reason = reasonValues[i - 1];
    }

    @Override
    public byte[] encode() throws IOException {
        ttlvStream.writeKMIPTag(getTag().getValue());
        ttlvStream.writeKMIPEnumeration(reason.getValue());
        return ttlvByteStream.toByteArray();
    }

}
