/*
 * Contract for objects that serialize themselves into a TTLV byte array.
 */
package com.dalberex.internal.ttlv;

import java.io.IOException;

public interface TTLVEncoder {
    public byte[] encode() throws IOException ;

}
