/*
 * Base type for a single TTLV item, holding its tag and type code; isStructure returns true only
 * when the type is Sequence.
 */
package com.dalberex.internal.ttlv;

import java.math.BigInteger;
import java.util.Calendar;

public abstract class TTLVEncodedObject {

    /**
     * Holds one field per kind of TTLV value. Only the field that matches the object's type is set
     * by the subclass setters.
     */
    class ValueHolder {

        int intValue;
        long longValue;
        boolean booleanValue;
        BigInteger bigIntegerValue;
        String stringValue;
        byte[] bytesValue;
        Calendar calendarValue;
        long enumerationValue;
        long intervalValue;

    }
    
    TTLVTag.TagValues tag = null;
    TTLVType.TTLVtypes type = null;
    
    public boolean isStructure() {
        if ( type == TTLVType.TTLVtypes.Sequence ) {
            return true;
        }
        else {
            return false;
        }
    }
    
}
