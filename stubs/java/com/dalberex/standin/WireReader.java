/*
 * Stand-in for the key manager server (test and demo use only; not the real server).
 */
package com.dalberex.standin;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Hand-written tokenizer for the request stream of the NAE XML protocol. The stream is not well-formed
 * XML (raw bytes follow <Size>N</Size>, <AADSize>, and sit inside <KeyData>, <MAC> and friends), so it is
 * read tag by tag: {@link #tag()} returns the inside of the next tag, {@link #text()} the text up to the
 * next '<', {@link #bytes(int)} raw bytes, and {@link #element(String)} a whole element as a small tree.
 */
final class WireReader {

	/** Elements whose content is raw bytes read up to their exact end tag. */
	private static final Set<String> RAW = Set.of("KeyData", "WrapPublicKey", "MAC", "Salt", "Info", "CSRData",
			"Message");

	private final InputStream in;
	private final byte[] buf = new byte[16384];
	private int pos;
	private int lim;

	WireReader(InputStream in) {
		this.in = in;
	}

	private boolean fill() throws IOException {
		if (pos < lim)
			return true;
		int n = in.read(buf, 0, buf.length);
		if (n <= 0)
			return false;
		pos = 0;
		lim = n;
		return true;
	}

	private int read() throws IOException {
		if (!fill())
			throw new EOFException("client closed the connection");
		return buf[pos++] & 0xff;
	}

	/** True when more request bytes can be read without blocking. */
	boolean moreAvailable() throws IOException {
		return pos < lim || in.available() > 0;
	}

	/**
	 * Skips whitespace and reads the next tag. Returns its inside ("KeyName", "/KeyName", "Send/"), or null
	 * when the client closed the connection between requests.
	 */
	String tag() throws IOException {
		int c;
		do {
			if (!fill())
				return null;
			c = read();
		} while (c == ' ' || c == '\t' || c == '\r' || c == '\n');
		if (c != '<')
			throw new IOException("expected a tag, found '" + (char) c + "'");
		StringBuilder sb = new StringBuilder();
		while ((c = read()) != '>')
			sb.append((char) c);
		return sb.toString();
	}

	/** Reads the text up to (not including) the next '<', unescaped and trimmed. */
	String text() throws IOException {
		StringBuilder sb = new StringBuilder();
		while (fill() && buf[pos] != '<')
			sb.append((char) (buf[pos++] & 0xff));
		return unescape(sb.toString().trim());
	}

	/** Reads a leaf element's text and its end tag. */
	String leaf() throws IOException {
		String t = text();
		tag();
		return t;
	}

	byte[] bytes(int n) throws IOException {
		byte[] out = new byte[n];
		for (int off = 0; off < n;) {
			if (!fill())
				throw new EOFException("client closed the connection");
			int k = Math.min(n - off, lim - pos);
			System.arraycopy(buf, pos, out, off, k);
			pos += k;
			off += k;
		}
		return out;
	}

	/** Reads raw bytes up to the given end tag and consumes the tag. */
	byte[] until(String endTag) throws IOException {
		byte[] end = endTag.getBytes(StandardCharsets.ISO_8859_1);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		int matched = 0;
		while (matched < end.length) {
			int c = read();
			out.write(c);
			matched = (c == (end[matched] & 0xff)) ? matched + 1 : (c == (end[0] & 0xff) ? 1 : 0);
		}
		byte[] all = out.toByteArray();
		return java.util.Arrays.copyOf(all, all.length - end.length);
	}

	/** Reads the rest of an element whose start tag was just read. Any end tag closes the open element. */
	Element element(String name) throws IOException {
		Element e = new Element(name);
		if (name.endsWith("/")) {
			e.name = name.substring(0, name.length() - 1);
			return e;
		}
		if (RAW.contains(name)) {
			e.raw = until("</" + name + ">");
			e.text = new String(e.raw, StandardCharsets.ISO_8859_1).trim();
			return e;
		}
		StringBuilder text = new StringBuilder();
		while (true) {
			text.append(text());
			String t = tag();
			if (t == null)
				throw new EOFException("client closed the connection inside <" + name + ">");
			if (t.startsWith("/"))
				break;
			e.kids.add(element(t));
		}
		e.text = text.toString();
		return e;
	}

	static String unescape(String s) {
		if (s.indexOf('&') < 0)
			return s;
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("&(lt|gt|quot|apos|amp|#\\d+|#x[0-9a-fA-F]+);").matcher(s);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			String e = m.group(1);
			String c = e.equals("lt") ? "<" : e.equals("gt") ? ">" : e.equals("quot") ? "\"" : e.equals("apos") ? "'"
					: e.equals("amp") ? "&" : new String(Character.toChars(e.startsWith("#x")
							? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1))));
			m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(c));
		}
		return m.appendTail(sb).toString();
	}

	/** A parsed request element: name, text, raw content (raw elements only) and children. */
	static final class Element {
		String name;
		String text = "";
		byte[] raw;
		final List<Element> kids = new ArrayList<>();

		Element(String name) {
			this.name = name;
		}

		/** First element of that name, depth first, or null. */
		Element find(String n) {
			for (Element k : kids) {
				if (k.name.equals(n))
					return k;
				Element f = k.find(n);
				if (f != null)
					return f;
			}
			return null;
		}

		/** Text of the direct child of that name, or null. */
		String child(String n) {
			for (Element k : kids)
				if (k.name.equals(n))
					return k.text;
			return null;
		}

		String get(String n) {
			Element f = find(n);
			return f == null ? null : f.text;
		}

		boolean has(String n) {
			return find(n) != null;
		}

		int getInt(String n, int dflt) {
			String v = get(n);
			return v == null || v.isEmpty() ? dflt : Integer.parseInt(v.trim());
		}
	}
}
