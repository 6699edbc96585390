/*
 * Wraps an IV and keeps its hex text as bytes, ready to write without converting again.
 */
package com.dalberex.security.nae;

import javax.crypto.spec.IvParameterSpec;

class HexIvParameterSpec extends IvParameterSpec {
    // hex-encoded form of the IV
    private final byte[] ivHex;
    public HexIvParameterSpec(IvParameterSpec spec) {
    	super(spec.getIV());
        this.ivHex = DalberexProvider.toByteArray(DalberexProvider.byteArray2Hex(spec.getIV()));
    }
    public final byte[] getHexIV() {
    	return ivHex;
    }
}
