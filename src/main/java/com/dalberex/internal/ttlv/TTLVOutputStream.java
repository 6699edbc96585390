/*
 * Writes TTLV items in big-endian order. The caller writes writeKMIPTag first; each value method
 * then writes the type byte, the 4-byte length and the value. Fixed-size values always fill their
 * 8-byte slot. Text and byte strings declare their unpadded length and then append zero padding up
 * to a multiple of 8, which is exactly what TTLVInputStream skips.
 */
package com.dalberex.internal.ttlv;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

public class TTLVOutputStream extends DataOutputStream {

    /**
     * Source of zero bytes for padding. It is only ever read, never written.
     */
    private byte[] zeroPad = {0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0};

    public TTLVOutputStream(OutputStream out) {
        super(out);
    }


    /**
     * For tag 0x42005C the buffer holds 00 42 00 5C, and only 42 00 5C is written.
     */
    public void writeKMIPTag(int tag) throws IOException  {
        byte[] bytes = ByteBuffer.allocate(4).putInt(tag).array();
        // Since tag is 3 bytes in header, skip initial byte
        this.write(bytes, 1, 3);

    }

    public void writeKMIPLength(int length) throws IOException {
        // Writes the length as four big-endian bytes, the same layout as writeInt.
        byte[] bytes = {(byte) (length >>> 24), (byte) (length >>> 16), (byte) (length >>> 8), (byte) length};
        this.write(bytes);
    }

    public void writeKMIPType(TTLVType.TTLVtypes type) throws IOException {
        this.write(type.getType() & 0xFF);
    }

    public void writeKMIPType(int type) throws IOException {
        this.write(type & 0xFF);
    }

    public void writeKMIPInteger(int value) throws IOException {
        this.writeKMIPType(TTLVType.TTLVtypes.Integer);
        this.writeKMIPLength(TTLVType.TTLVtypes.Integer.getLength());
        byte[] bytes = ByteBuffer.allocate(4).putInt(value).array();
        this.write(bytes);
        this.write(zeroPad, 0, 4); // always write 4 zero bytes since this takes up 8 bytes
    }

    public void writeKMIPLongInteger(long value) throws IOException {
        this.writeKMIPType(TTLVType.TTLVtypes.LongInteger);
        this.writeKMIPLength(TTLVType.TTLVtypes.LongInteger.getLength());
        byte[] bytes = ByteBuffer.allocate(8).putLong(value).array();
        this.write(bytes);
    }

    public void writeKMIPBigInteger(BigInteger number) throws IOException {
        byte[] bytes = number.toByteArray();
        // The padding goes before the value bytes as leading sign bytes. A 5-byte positive value
        // gets 3 zero bytes and a length of 8.
        int padding = 8 - (bytes.length % 8);
        // Negative numbers are padded with 0xFF so that the sign survives. For example, -1 gives
        // the bytes FF, and padding with seven more FF bytes still reads back as -1.
        int padByte = number.signum() < 0 ? 0xFF : 0x00;

        this.writeKMIPType(TTLVType.TTLVtypes.BigInteger);
        this.writeKMIPLength(bytes.length + padding);
        for (int i = 0; i < padding; i++)
            this.write(padByte);
        this.write(bytes);
    }

    /**
     * Keeps only the low 32 bits, so 0x100000003 is written as 3, followed by four zero bytes left
     * by allocate.
     */
    public void writeKMIPEnumeration(long value) throws IOException {
        this.writeKMIPType(TTLVType.TTLVtypes.Enumeration);
        this.writeKMIPLength(TTLVType.TTLVtypes.Enumeration.getLength());
        // Fill buffer with 8 bytes to allow for padding since all serialized instances should be 8 bytes
        byte[] bytes = ByteBuffer.allocate(8).putInt((int) (value & 0xffffffffL)).array();
        this.write(bytes);

    }

    public void writeKMIPBoolean(boolean flag) throws IOException {
        this.writeKMIPType(TTLVType.TTLVtypes.Boolean);
        this.writeKMIPLength(TTLVType.TTLVtypes.Boolean.getLength());
        // Only byte 7 carries the flag, which matches the byte that readKMIPBoolean checks.
        byte[] bytes = ByteBuffer.allocate(8).put(7, (byte) ((flag) ? 0x1 : 0x0)).array();
        this.write(bytes);
    }

    /**
     * A 9-byte UTF-8 string is written with a length of 9, followed by 7 zero bytes.
     */
    public void writeKMIPTextString(String text)  throws IOException  {
        int padding = 0;

        this.writeKMIPType(TTLVType.TTLVtypes.TextString);

        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if ((bytes.length % 8) > 0)
            padding = 8 - (bytes.length % 8);

        this.writeKMIPLength(bytes.length);
        this.write(bytes);

        this.write(zeroPad, 0, padding);
    }

    public void writeKMIPByteString(byte[] bytes)  throws IOException  {
        int padding = 0;

        this.writeKMIPType(TTLVType.TTLVtypes.ByteString);
        if ((bytes.length % 8) > 0)
            padding = 8 - (bytes.length % 8);

        this.writeKMIPLength(bytes.length);
        this.write(bytes);
        this.write(zeroPad, 0, padding);
    }

    public void writeKMIPDateTime(Calendar calendar) throws IOException {
        // Integer division truncates to whole seconds, so 1500 ms is written as 1.
        long millis = calendar.getTimeInMillis()/1000;
        this.writeKMIPType(TTLVType.TTLVtypes.DateTime);
        this.writeKMIPLength(TTLVType.TTLVtypes.DateTime.getLength());
        byte[] bytes = ByteBuffer.allocate(8).putLong(millis).array();
        this.write(bytes);
    }

    public void writeKMIPInterval(long value) throws IOException {
        this.writeKMIPType(TTLVType.TTLVtypes.Interval);
        this.writeKMIPLength(TTLVType.TTLVtypes.Interval.getLength());
        // Only bytes 4 to 7, the low 32 bits, are written. For example, 0x100000005 is written as
        // 00 00 00 05, followed by four zero bytes.
        byte[] bytes = ByteBuffer.allocate(8).putLong(value).array();

        // This assumes Big endian
        this.write(bytes, 4, 4);

        this.write(zeroPad, 0, 4); // always write 4 zero bytes since this takes up 8 bytes
    }

}
