/*
 * Stand-in for the key manager server (test and demo use only; not the real server).
 */
package com.dalberex.standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.dalberex.internal.ttlv.TTLVTag.TagValues;

/**
 * One KMIP TTLV item as the stand-in's KMIP port reads and writes it: a tag, a type and either the
 * raw value bytes or, for a structure (type 1), the member items.
 */
final class Ttlv {
	/**
	 * Only these type codes are named here, while KMIP also defines Big Integer (4) and Interval
	 * (10); parse still accepts those, keeping their value as raw bytes like any type other than
	 * STRUCTURE.
	 */
	static final int STRUCTURE = 1, INTEGER = 2, LONG = 3, ENUMERATION = 5, BOOLEAN = 6, TEXT = 7, BYTES = 8,
			DATE_TIME = 9;

	final int tag;
	final int type;
	final byte[] value;
	final List<Ttlv> members = new ArrayList<>();

	Ttlv(int tag, int type, byte[] value) {
		this.tag = tag;
		this.type = type;
		this.value = value;
	}

	static Ttlv struct(TagValues tag, Ttlv... members) {
		Ttlv t = new Ttlv(tag.getValue(), STRUCTURE, null);
		for (Ttlv m : members)
			if (m != null)
				t.members.add(m);
		return t;
	}

	static Ttlv text(TagValues tag, String s) {
		return new Ttlv(tag.getValue(), TEXT, s.getBytes(StandardCharsets.UTF_8));
	}

	static Ttlv bytes(TagValues tag, byte[] b) {
		return new Ttlv(tag.getValue(), BYTES, b);
	}

	static Ttlv integer(TagValues tag, int v) {
		return new Ttlv(tag.getValue(), INTEGER, ByteBuffer.allocate(4).putInt(v).array());
	}

	static Ttlv enumeration(TagValues tag, int v) {
		return new Ttlv(tag.getValue(), ENUMERATION, ByteBuffer.allocate(4).putInt(v).array());
	}

	static Ttlv dateTime(TagValues tag, long seconds) {
		return new Ttlv(tag.getValue(), DATE_TIME, ByteBuffer.allocate(8).putLong(seconds).array());
	}

	/** Reads one whole item from the stream; null at the end of the stream. */
	static Ttlv read(InputStream in) throws IOException {
		byte[] head = new byte[8];
		DataInputStream din = new DataInputStream(in);
		int first = din.read();
		if (first < 0)
			return null;
		head[0] = (byte) first;
		din.readFully(head, 1, 7);
		int len = ByteBuffer.wrap(head, 4, 4).getInt();
		if (len < 0 || len > (1 << 24))
			throw new IOException("bad TTLV length " + len);
		byte[] all = Arrays.copyOf(head, 8 + len + pad(len));
		din.readFully(all, 8, len);
		return parse(all, 0, all.length).get(0);
	}

	private static List<Ttlv> parse(byte[] b, int off, int end) throws IOException {
		List<Ttlv> items = new ArrayList<>();
		while (off + 8 <= end) {
			ByteBuffer h = ByteBuffer.wrap(b, off, 8);
			int tag = h.getInt() >>> 8;
			int type = b[off + 3];
			int len = h.getInt(off + 4);
			if (len < 0 || off + 8 + len > end)
				throw new IOException("bad TTLV item at " + off);
			Ttlv t = new Ttlv(tag, type, type == STRUCTURE ? null : Arrays.copyOfRange(b, off + 8, off + 8 + len));
			if (type == STRUCTURE)
				t.members.addAll(parse(b, off + 8, off + 8 + len));
			items.add(t);
			off += 8 + len + pad(len);
		}
		return items;
	}

	private static int pad(int len) {
		return (8 - len % 8) % 8;
	}

	byte[] encode() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] v = value;
		if (type == STRUCTURE) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			for (Ttlv m : members)
				body.writeBytes(m.encode());
			v = body.toByteArray();
		}
		out.writeBytes(ByteBuffer.allocate(8).putInt(tag << 8 | type).putInt(v.length).array());
		out.writeBytes(v);
		out.writeBytes(new byte[pad(v.length)]);
		return out.toByteArray();
	}

	/** The first member with the tag, or null. */
	Ttlv get(TagValues tag) {
		for (Ttlv m : members)
			if (m.tag == tag.getValue())
				return m;
		return null;
	}

	List<Ttlv> all(TagValues tag) {
		List<Ttlv> found = new ArrayList<>();
		for (Ttlv m : members)
			if (m.tag == tag.getValue())
				found.add(m);
		return found;
	}

	boolean is(TagValues t) {
		return tag == t.getValue();
	}

	String text() {
		return new String(value, StandardCharsets.UTF_8);
	}

	int intValue() {
		return ByteBuffer.wrap(value).getInt();
	}

	long longValue() {
		return ByteBuffer.wrap(value).getLong();
	}

	/** The text of the member with the tag, or null. */
	String text(TagValues tag) {
		Ttlv m = get(tag);
		return m == null ? null : m.text();
	}

	boolean sameAs(Ttlv other) {
		return Arrays.equals(encode(), other.encode());
	}
}
