/*
 * Wraps a free-text result message and encodes it as its tag followed by the text string. The
 * no-argument constructor leaves the text null until setResultMessage() is called, and encode()
 * writes whatever text is held at the time of the call.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.kmip.annotation.KMIPElement;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

@KMIPElement
public class ResultMessage extends TTLVStructure {

    String resultMessage;

    public ResultMessage() {
        super();
        super.setTag(TTLVTag.TagValues.ResultMessage);
    }

    public ResultMessage(String mess) {
        this();
        this.resultMessage = mess;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    public void setResultMessage(String resultMessage) {
        this.resultMessage = resultMessage;
    }

    public byte[] encode() throws IOException {
        ttlvStream.writeKMIPTag(getTag().getValue());
        ttlvStream.writeKMIPTextString(resultMessage);
        return ttlvByteStream.toByteArray();
    }

}
