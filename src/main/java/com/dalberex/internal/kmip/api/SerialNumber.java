/*
 * Holds a serial number string and encodes it as its tag followed by the text string.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * A text string holding a serial number
 */
public class SerialNumber extends TTLVStructure implements TTLVEncoder {

    /**
     * Stays null after the no-argument constructor until setSerialNumber() is called, and encode()
     * writes whatever is held at that time.
     */
    String serialNumber = null;

    public SerialNumber() {
        super();
        super.setTag(TTLVTag.TagValues.SerialNumber);
    }

    public SerialNumber(String sn) {
        this();
        this.serialNumber = sn;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    @Override
    public byte[] encode() throws IOException {
        ttlvStream.writeKMIPTag(getTag().getValue());
        ttlvStream.writeKMIPTextString(serialNumber);
        return ttlvByteStream.toByteArray();
    }

}
