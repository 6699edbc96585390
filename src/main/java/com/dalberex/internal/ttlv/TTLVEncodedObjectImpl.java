/*
 * Builds an in-memory TTLV item from a tag and a type, then stores a Java value into the holder
 * field that matches that type. Each setValue overload accepts only the types listed in its
 * branches and throws KMIPValueException for any other type. Objects of type Sequence get no value
 * holder. No setter has a Sequence branch, so calling a setter on such an object throws before the
 * null holder is touched.
 */
package com.dalberex.internal.ttlv;

import com.dalberex.internal.kmip.api.KMIPValueException;
import com.dalberex.internal.ttlv.TTLVTag.TagValues;
import com.dalberex.internal.ttlv.TTLVType.TTLVtypes;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Date;

public class TTLVEncodedObjectImpl extends TTLVEncodedObject {
    ValueHolder value = null;

    /**
     * The holder is created only for non-structure types, so a Sequence object keeps a null value.
     */
    public TTLVEncodedObjectImpl(TagValues atag, TTLVtypes atype) {
        tag = atag;
        type = atype;
        if (!isStructure())
            value = new ValueHolder();
    }

    /**
     * Widens an int into whichever numeric field the type uses. Enumeration keeps only the
     * unsigned low 32 bits, so -1 is stored as 4294967295. Interval, by contrast, keeps the
     * sign-extended value.
     */
    public void setValue(int number) throws KMIPValueException {
        if (type == TTLVtypes.Integer) {
            this.value.intValue = number;
        } else if (type == TTLVtypes.BigInteger) {
            // Builds the BigInteger from the decimal text of the number, so 42 becomes BigInteger
            // 42.
            this.value.bigIntegerValue = new BigInteger(number + "");
        } else if (type == TTLVtypes.LongInteger) {
            this.value.longValue = number;
        } else if (type == TTLVtypes.Enumeration) {
            this.value.enumerationValue = (number & 0xffffffffL);
        } else if (type == TTLVtypes.Interval) {
            this.value.intervalValue = number;
        } else {
            throw new KMIPValueException(
                    "Cannot assign int to KMIP type " + type.getPrintName());
        }
    }

    /**
     * Unlike the int overload, this has no Integer branch, so a long assigned to an Integer-typed
     * object throws.
     */
    public void setValue(long number) throws KMIPValueException {
        if (type == TTLVtypes.LongInteger) {
            this.value.longValue = number;
        } else if (type == TTLVtypes.BigInteger) {
            this.value.bigIntegerValue = new BigInteger(number + "");
        } else if (type == TTLVtypes.Enumeration) {
            // Masking drops the upper 32 bits: 0x100000002 is stored as 2.
            this.value.enumerationValue = (number & 0xffffffffL);
        } else if (type == TTLVtypes.Interval) {
            this.value.intervalValue = number;
        } else {
            throw new KMIPValueException("Cannot assign long to KMIP type "
                    + type.getPrintName());
        }
    }
    
    public void setValue(boolean flag) throws KMIPValueException {
        if (type == TTLVtypes.Boolean) {
            this.value.booleanValue = flag;
        } else {
            throw new KMIPValueException("Cannot assign long to KMIP type "
                    + type.getPrintName());
        }
    }
    
    public void setValue(BigInteger number) throws KMIPValueException {
        if (type == TTLVtypes.BigInteger) {
            this.value.bigIntegerValue = number;
        } else {
            throw new KMIPValueException(
                    "Cannot assign BigInteger to KMIP type " + type.getPrintName());
        }
    }
    public void setValue(String text) throws KMIPValueException {
        if (type == TTLVtypes.TextString) {
            this.value.stringValue = text;
        } else {
            throw new KMIPValueException(
                    "Cannot assign String to KMIP type " + type.getPrintName());
        }
    }
    
    /**
     * Stores the caller's array reference, so later changes to that array show up in this object.
     */
    public void setValue(byte[] bytes) throws KMIPValueException {
        if (type == TTLVtypes.ByteString) {
            this.value.bytesValue = bytes;
        } else {
            throw new KMIPValueException(
                    "Cannot assign byte array to KMIP type " + type.getPrintName());
        }
    }
    
    /**
     * array() returns the whole backing array, ignoring the buffer's position and limit. It throws
     * if the buffer is read-only or has no accessible array.
     */
    public void setValue(ByteBuffer buffer) throws KMIPValueException {
        if (type == TTLVtypes.ByteString) {
            this.value.bytesValue = buffer.array();
        } else {
            throw new KMIPValueException(
                    "Cannot assign ByteBuffer to KMIP type " + type.getPrintName());
        }
    }
    
    public void setValue(Calendar calendar) throws KMIPValueException {
        if (type == TTLVtypes.DateTime) {
            this.value.calendarValue = calendar;
        } else {
            throw new KMIPValueException(
                    "Cannot assign Calendar to KMIP type " + type.getPrintName());
        }
    }
    
    /**
     * If a Calendar is already stored, for example one passed through setValue(Calendar), it is
     * mutated in place. A newly created Calendar uses the default time zone.
     */
    public void setValue(Date date) throws KMIPValueException {
        if (type == TTLVtypes.DateTime) {
            if (this.value.calendarValue == null)
                this.value.calendarValue = Calendar.getInstance();
            this.value.calendarValue.setTimeInMillis(date.getTime());
        } else {
            throw new KMIPValueException(
                    "Cannot assign Date to KMIP type " + type.getPrintName());
        }
    }

}
