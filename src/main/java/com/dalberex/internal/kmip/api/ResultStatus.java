/*
 * Holds one result status and encodes it as its tag followed by the status value as an
 * enumeration.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.kmip.annotation.KMIPElement;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;
import com.dalberex.security.nae.KMIPResultStatuses;

import java.io.IOException;

@KMIPElement
public class ResultStatus extends TTLVStructure {

    KMIPResultStatuses.Statuses resultStatus = null;

    public ResultStatus() {
        super();
        super.setTag(TTLVTag.TagValues.ResultStatus);
    }

    public ResultStatus(KMIPResultStatuses.Statuses rs) {
        this();
        this.resultStatus = rs;
    }

    public KMIPResultStatuses.Statuses getResultStatus() {
        return resultStatus;
    }

    @Override
    public String toString() {
        // Throws NullPointerException when no status has been set.
        return resultStatus.getPrintName();
    }

    public void setResultStatus(KMIPResultStatuses.Statuses resultStatus) {
        this.resultStatus = resultStatus;
    }

    /**
     * Indexes values() directly, so 0 selects the first declared status. No offset is applied,
     * unlike the one-based setters in RevocationReasonCode and State, and a value outside the
     * array throws ArrayIndexOutOfBoundsException.
     */
    public void setResultStatus(int ordinal) {
        KMIPResultStatuses.Statuses[] ops = KMIPResultStatuses.Statuses.values();
        this.resultStatus = ops[ordinal];
    }

    public byte[] encode() throws IOException {
        ttlvStream.writeKMIPTag(getTag().getValue());
        ttlvStream.writeKMIPEnumeration(resultStatus.getValue());
        return ttlvByteStream.toByteArray();
    }

}
