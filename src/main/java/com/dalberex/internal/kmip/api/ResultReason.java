package com.dalberex.internal.kmip.api;

import com.dalberex.internal.kmip.annotation.KMIPElement;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * A reason for the result status of an operation
 */
@KMIPElement
public class ResultReason extends TTLVStructure {

    ResultReasons.ResultReason resultReason = null;

    public ResultReasons.ResultReason getResultReason() {
        return resultReason;
    }

    public void setResultReason(ResultReasons.ResultReason resultReason) {
        this.resultReason = resultReason;
    }

    @Override
    public String toString() {
        // Uses the constant name rather than its description. Throws NullPointerException if no
        // reason has been set.
        return resultReason.name();
    }

    /**
     * Every reason is matched by its value, so 3 gives AuthenticationNotSuccessful, 0x12
     * EncodingOptionError and 0x100 GeneralFailure. A value that names no reason leaves the
     * reason unset.
     */
    public void setResultReason(int i) {
        ResultReasons.ResultReason[] reasons = ResultReasons.ResultReason.values();
        for (ResultReasons.ResultReason reason : reasons) {
            if (reason.value == i) {
                resultReason = reason;
            }
        }
    }

    public ResultReason(ResultReasons.ResultReason resultReason) {
        this();
        this.resultReason = resultReason;
    }

    public ResultReason() {
        super();
        super.setTag(TTLVTag.TagValues.ResultReason);
    }

    public byte[] encode() throws IOException {
        ttlvStream.writeKMIPTag(getTag().getValue());
        // Writes the constant's numeric code, not its ordinal.
        ttlvStream.writeKMIPEnumeration(resultReason.getValue());
        return ttlvByteStream.toByteArray();
    }

}
