/*
 * Base for objects identified by a byte-array name, compared by array contents and hashed with a
 * cached Arrays.hashCode.
 */
package com.dalberex.security.nae;

import java.io.Serializable;
import java.util.Arrays;

abstract class NamedByteArray implements Serializable {
    protected byte[] name;

    private int cachedHash = 0;

    void setName(byte[] n) {
        name = n;
        // Resetting to 0 forces hashCode to recompute from the new name.
        cachedHash = 0;
    }

    boolean nameEquals(NamedByteArray n) {
        return Arrays.equals(name, n.name);
    }

    public int hashCode() {
        // 0 means not yet computed, so a name whose content hash is 0 is recomputed on every call.
        if (cachedHash != 0) {
            return cachedHash;
        }
        cachedHash = Arrays.hashCode(name);
        return cachedHash;
    }

    public byte[] getDataName() {
        return name;
    }
}
