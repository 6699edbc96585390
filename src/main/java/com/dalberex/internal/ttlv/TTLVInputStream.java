/*
 * Reads TTLV items from a big-endian stream. readNextField consumes an item's 3-byte tag, 1-byte
 * type and 4-byte length and keeps them as the current header. The caller then calls exactly one
 * readKMIP* method that matches the type, which consumes the value and any padding. Each typed
 * reader first checks the stored length, either against the type's fixed length or for being a
 * multiple of 8, and throws IllegalStateException on a mismatch. toString formats the current
 * header and also reads the value, so it advances the stream just as a typed read does.
 */
package com.dalberex.internal.ttlv;

import com.dalberex.internal.kmip.api.CryptographicAlgorithms;
import com.dalberex.internal.kmip.api.ObjectType;
import com.dalberex.internal.kmip.api.OperationTypes;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Set;
import java.util.TimeZone;

/**
  * Methods to read KMIP TTLV formatted data
  *
  * Data is read in Big Endian.
 */
public class TTLVInputStream extends DataInputStream {

    private final int limit = 1000;

    /**
     * Header of the most recent item. It is set by readNextField or the setters and is used by
     * every length check and by toString.
     */
    int tag = 0x0;
    int type = 0x0;
    int length = 0;

    public TTLVInputStream(InputStream in) {
       super(in);
    }

    /**
     * Must be called before any readKMIP* method, because those methods validate and size their
     * reads from the length stored here.
     */
    public void readNextField() throws IOException {
        tag = readTag();
        type = readType();
        length = readLength();
    }

    public int getTag() {
        return this.tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getLength() {
        return this.length;
    }

    public void setLength(int length) {
        this.length = length;
    }


    /**
     * Combines three bytes in big-endian order. For example, bytes 42 00 5C give 0x42005C.
     */
    public int readTag() throws IOException {
       byte[] tagBytes = new byte[3];
       int tag = (int) 0x0;
        readFully(tagBytes);
        tag = ((tagBytes[0]&0xff) << 16) | ((tagBytes[1]&0xff) << 8) | (tagBytes[2]&0xff);
        return tag;
    }

    public int readType() throws IOException {
        int type = 0;
        // readByte is signed, so a type byte above 0x7F is stored as a negative int.
        type = (int) readByte();
        return type;
    }

    public int readLength() throws IOException {
        // The length is read as a signed int. A length with its top bit set becomes negative, and
        // readBytes then rejects it.
        int length = (int) readInt();
        return length;
    }

    /**
     * A negative count throws IllegalStateException, and a count of zero returns an empty array.
     * If the stream ends before count bytes arrive, it throws EOFException. With count 20000 the
     * chunk is 8192 bytes, so at least three reads are made.
     */
    private byte[] readBytes(int count) throws IOException {
        if (count < 0) {
            throw new IllegalStateException("Incorrect length (" + count + ") in stream");
        }
        // Grow the buffer as data actually arrives rather than trusting the declared length
        int chunkSize = Math.min(count, 8192);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = count;
        while (remaining > 0) {
            // read may return fewer bytes than requested, so the loop keeps going until remaining
            // reaches zero.
            int n = read(chunk, 0, Math.min(remaining, chunk.length));
            if (n < 0) {
                throw new EOFException();
            }
            buffer.write(chunk, 0, n);
            remaining -= n;
        }
        return buffer.toByteArray();
    }

    /**
     * Reads exactly count bytes and skips no padding; readKMIPTextString handles the padding.
     */
    public String readValueString(int count) throws IOException {
        // Decodes as UTF-8, the charset writeKMIPTextString uses to encode.
        return new String(readBytes(count), StandardCharsets.UTF_8);
    }

    /**
     * Used only for fixed-size types, where the declared length must equal the type's length
     * exactly.
     */
    private boolean checkLength(TTLVType.TTLVtypes expected) {
       return (this.length == expected.getLength());
    }

    private String lengthMessage(TTLVType.TTLVtypes expected) {
        return "Incorrect " + expected.getPrintName() + " length (" 
                + length + ") in stream. Expected = " + expected.getLength();
    }
    
    public BigInteger readKMIPBigInteger() throws IOException, IllegalStateException {
        // Requiring a multiple of 8 means no padding follows the value. A zero length passes this
        // check, but BigInteger then throws NumberFormatException on the empty array.
        if (this.length % 8 != 0) {
            throw new IllegalStateException("Incorrect Big Integer length in stream" + this.length);
        }
        byte[] bigintbytes = readBytes(this.length);
        // The bytes are read as two's complement, so leading sign-fill bytes leave the value
        // unchanged: 00 00 00 01 02 03 04 05 gives 0x0102030405.
        return new BigInteger(bigintbytes);
    }

    public boolean readKMIPBoolean() throws IOException, IllegalStateException {
        if(! (checkLength(TTLVType.TTLVtypes.Boolean))) {
            throw new IllegalStateException( lengthMessage(TTLVType.TTLVtypes.Boolean));
        }
        byte[] booleanbytes = new byte[this.length];
        this.readFully(booleanbytes);
        // Only the last of the bytes decides the result, and any nonzero value there means true.
        return ((booleanbytes[7] == 0x00) ? false : true);    
    }

    public byte[] readKMIPByteString() throws IOException, IllegalStateException {
        // The declared length excludes padding. With a length of 5, five bytes are returned and
        // the following 3 padding bytes are skipped.
        byte[] bytestring = readBytes(this.length);
        if (this.length % 8 != 0) {
            this.skipBytes((int) (8 - (this.length % 8)));
        }
        return bytestring;
    }
    
    public Calendar readKMIPDateTime() throws IOException, IllegalStateException {
       if ( ! (checkLength(TTLVType.TTLVtypes.DateTime))) {
           throw new IllegalStateException( lengthMessage(TTLVType.TTLVtypes.DateTime));
       }
       // The stored value is whole seconds since the epoch. It is scaled to milliseconds and
       // placed in a GMT calendar.
       long time = this.readLong();
       Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
       cal.setTimeInMillis(time*1000); // Convert to millis
       
       return cal;
    }
    
    public long readKMIPEnumeration() throws IOException, IllegalStateException {
        if ( ! (checkLength(TTLVType.TTLVtypes.Enumeration))) {
            throw new IllegalStateException( lengthMessage(TTLVType.TTLVtypes.Enumeration));
        
        }
        // The first four bytes are the value, read as a signed int; the second four bytes are
        // padding.
        long val = this.readInt();
        this.readInt(); //strip out remaining 4 bytes written since this takes up space
        return val;
    }

    /**
     * Fills the buffer twice: the first fill gives the value, and the second discards the padding
     * that follows it.
     */
    private long readRawInteger() throws IOException, IllegalStateException  {
// This method is used for both reading Integers and Intervals
        byte[] bytes = new byte[TTLVType.TTLVtypes.Integer.getLength()];
        this.readFully(bytes);
        // The value is assembled in int arithmetic and then widened to long. For example, bytes 00
        // 00 01 00 give 256.
        long val = (( (int)bytes[0]&0xff) << 24) + (((int)bytes[1]&0xff) <<16) + 
                        (((int)bytes[2]&0xff) <<8) + (((int)bytes[3]&0xff));
        this.readFully(bytes); //strip out remaining 4 bytes written since this takes up space
        return val;    
    }
    
    public long readKMIPInteger() throws IOException, IllegalStateException  {
        if ( ! (checkLength(TTLVType.TTLVtypes.Integer))) {
            throw new IllegalStateException( lengthMessage(TTLVType.TTLVtypes.Integer));
        
        }
        // Casting to int keeps the 32-bit signed value before it is returned as a long.
        return (int) readRawInteger();

    }
    
    public long readKMIPInterval() throws IOException, IllegalStateException  {
        if ( ! (checkLength(TTLVType.TTLVtypes.Interval))) {
            throw new IllegalStateException( lengthMessage(TTLVType.TTLVtypes.Interval));
        
        }
        return readRawInteger();
    }
    
    public long readKMIPLong() throws IOException, IllegalStateException {
        if ( ! (checkLength(TTLVType.TTLVtypes.LongInteger))) {
            throw new IllegalStateException( lengthMessage(TTLVType.TTLVtypes.LongInteger));
        
        }
            // The full 8 bytes are the value, so there is no padding to skip.
            return (long) readLong();
    }

    
    /**
     * For "abc" the length is 3, so 3 bytes are decoded and 5 padding bytes are skipped.
     */
    public String readKMIPTextString() throws IOException, IllegalStateException  {
        String result = this.readValueString(length);
        if (this.length % 8 != 0) {
            this.skipBytes((int) (8 - (this.length % 8)));
        }

         return result;
    }

    /**
     * Builds a map of Tag, Type, Length and Value. Because the Value comes from readValueText,
     * calling this method consumes the current item's value bytes from the stream.
     */
    public String toString() {
                java.util.HashMap<String, String>fields = new java.util.HashMap<String, String>();
                // A tag that findTag does not know is shown as ERROR with its hex code, rather
                // than causing a failure.
                if (TTLVTag.findTag(this.getTag()) == null)   {
                        fields.put("Tag", "ERROR (" + Integer.toHexString(this.getTag()).toUpperCase() + ")");
                }
                else  {
                        fields.put("Tag", TTLVTag.findTag(this.getTag()).tagName + " (" + Integer.toHexString(this.getTag()).toUpperCase() + ")");
                }

                int currentType = this.getType();
                fields.put("Type", typeName(currentType));

                int currentLength = this.getLength();

                fields.put("Length", currentLength + "");
                try {
                    // For type code 0x01 no value is read and no Value entry is added.
                    if (currentType != 0x01)
                        fields.put("Value", readValueText());
                } catch (Exception e)   {
                        // If reading the value fails, the stack trace is printed and the Value
                        // entry is left out, but the header fields are still returned.
                        e.printStackTrace();
                }

                return fields.toString();
        }

        /**
         * Searches every TTLVtypes constant for the given code and returns "UNKNOWN" when none
         * matches.
         */
        private String typeName(int typeCode)
        {
                String name = "UNKNOWN";
            
                Set<TTLVType.TTLVtypes> types = Collections.unmodifiableSet(java.util.EnumSet.allOf(TTLVType.TTLVtypes.class));
                for (TTLVType.TTLVtypes t: types)   {
                    if (t.getType() == typeCode)    {
                            name = t.getPrintName();
                            break;
                    }
	        } 

                return name;
        }

        /**
         * Dispatches on the type code to the matching reader, so each case consumes that item's
         * value and padding.
         */
        private String readValueText() throws Exception   {
                String s = null;
                int currentType = this.getType();
                switch (currentType)    {
                        case 0x01:      break;
                        case 0x02:      s = readKMIPInteger() + "";
                                        break;
                        case 0x03:      s = readKMIPLong() + "";
                                        break;
                        case 0x04:      s = readKMIPBigInteger().toString();
                                        break;

                        case 0x05:      long i = readKMIPEnumeration();
                                        // Print known enumeration names for selected tags
                                        if (this.tag == 0x0042005c)	{
			        			Set<OperationTypes.OperationType> operations = Collections.unmodifiableSet(EnumSet.allOf(OperationTypes.OperationType.class));
                                                for (OperationTypes.OperationType op: operations)	{
                                                        if (op.getValue() == i)	{
                                                                s = op.getPrintName();
                                                                break;
                                                        }
                                                }
                                        }
                                        if (this.tag == 0x00420057)	{
			        			Set<ObjectType.ObjectTypes> objectTypes = Collections.unmodifiableSet(EnumSet.allOf(ObjectType.ObjectTypes.class));
                                                for (ObjectType.ObjectTypes objectType: objectTypes)	{
                                                        if (objectType.getValue() == i)	{
                                                                s = objectType.getPrintName();
                                                                break;
                                                        }
                                                }
                                        }
                                        if (this.tag == 0x00420028)	{
			        			Set<CryptographicAlgorithms.Algorithm> algorithms = Collections.unmodifiableSet(EnumSet.allOf(CryptographicAlgorithms.Algorithm.class));
                                                for (CryptographicAlgorithms.Algorithm algorithm: algorithms)	{
                                                        if (algorithm.getValue() == i)	{
                                                                s = algorithm.getPrintName();
                                                                break;
                                                        }
                                                }
                                        }

                                        // Applies when the tag is not one of those three, or when
                                        // no constant has that value.
                                        if (s == null)
                                                s = (i + "");
                                        break;
                        case 0x06:      s = readKMIPBoolean() + "";
                                        break;
                        case 0x07:      s = readKMIPTextString();
                                        break;
                        case 0x08:      s = toHex(readKMIPByteString());
                                        break;
                        case 0x09:      s = readKMIPDateTime().toString();
                                        break;
                        case 0x0a:      s = readKMIPInterval() +"";
                                        break;
                        // For an unrecognised type code nothing is read, so the value bytes stay
                        // in the stream.
                        default:        s = "unknown";
                                        break;
                }

                return s;
        }

        /**
         * Adding 0x100 forces three hex digits, and the leading 1 is then dropped. For example,
         * 0x0A becomes 10a and then 0a. An empty array gives an empty string.
         */
        private static String toHex(byte[] bb) throws Exception
        {
                String result = "";
                for (int i=0; i < bb.length; i++) {
                        result += Integer.toString( ( bb[i] & 0xff ) + 0x100, 16).substring( 1 );
                }
                return result;
        }


}
