/*
 * Holds one operation name as bytes and writes it to a stream between <Operation> tags, followed
 * by a newline.
 */
package com.dalberex.security.nae;

import java.io.IOException;
import java.io.OutputStream;

class Operation2 extends NamedByteArray {

    public Operation2(String operationName) {
        // Checked before conversion, so a null name fails here instead of inside toByteArray.
        if (operationName == null) {
            throw new IllegalArgumentException("Null operation name");
        }
        setName(DalberexProvider.toByteArray(operationName));
        // The limits apply to the converted byte count, not the string length, so any name between
        // 1 and 256 bytes passes.
        if (name.length == 0) {
            throw new IllegalArgumentException("Empty operation name");
        }
        if (name.length > 256) {
            throw new IllegalArgumentException(
                "Operation name length exceeds 256");
        }
    }

    private static final byte[] startTag = DalberexProvider
        .toByteArray("<Operation>");

    private static final byte[] endTag = DalberexProvider
        .toByteArray("</Operation>\n");

    public void writeTo(OutputStream os) throws IOException {
        os.write(startTag);
        os.write(name);
        os.write(endTag);
    }
}
