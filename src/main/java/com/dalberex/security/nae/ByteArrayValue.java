/*
 * Base for values held as a byte array, with content comparison and a lazily cached hash that
 * setData resets.
 */
package com.dalberex.security.nae;

import java.io.Serializable;
import java.util.Arrays;

abstract class ByteArrayValue implements Serializable {
    protected byte [] data;
    private int cachedHash = 0;
    
    void setData( byte [] value ) { 
        this.data = value;
        cachedHash = 0;
    }

    boolean contentEquals( ByteArrayValue other ) {
        return Arrays.equals(data, other.data);
    }

    /**
     * The hash is the sum of the signed bytes, so {1, -1} gives 0. Since 0 means not cached, such
     * arrays are summed again on every call.
     */
    public int hashCode() {
        if ( cachedHash != 0 )
            return cachedHash;
        int hashval = 0;
        int i = 0 ;
        for( i = 0; i < this.data.length; i++ ) {
            hashval += data[ i ];
        }
        cachedHash = hashval;
        return hashval;
    }

    public byte [] getData() {
        return data;
    }
}
