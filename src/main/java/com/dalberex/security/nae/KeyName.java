/*
 * Holds a key name as text and as bytes and writes it into request XML as a KeyName or NewKeyName
 * element.
 */
package com.dalberex.security.nae;

import java.io.IOException;
import java.io.OutputStream;

class KeyName extends NamedByteArray {

	private static final byte keyNameStartTag[] = DalberexProvider
			.toByteArray("<KeyName>");
	private static final byte keyNameEndTag[] = DalberexProvider
			.toByteArray("</KeyName>\n");
	private static final byte newKeyNameStartTag[] = DalberexProvider
			.toByteArray("<NewKeyName>");
	private static final byte newKeyNameEndTag[] = DalberexProvider
			.toByteArray("</NewKeyName>\n");

	private String keyName;

	public KeyName(String keyName) {
		// Checked before conversion; the empty and 128 limits below apply to the byte form in
		// name, not to the String length.
		if (keyName == null) {
			throw new IllegalArgumentException("Null key name");
		}
		this.keyName = keyName;
		setName(DalberexProvider.toByteArray(keyName));

		if (name.length == 0) {
			throw new IllegalArgumentException("Empty key name");
		}

		if (name.length > 128) {
			throw new IllegalArgumentException("Key name length exceeds 128");
		}
	}

	/**
	 * Writes the name bytes set in the constructor, with a newline after the end tag.
	 */
	public void writeTo(OutputStream os) throws IOException {
		os.write(keyNameStartTag);
		os.write(name);
		os.write(keyNameEndTag);
	}

	/**
	 * @param os - the output stream to write the element to
	 * @param newName whether to write a KeyName or a NewKeyName element.
	 * @throws IOException
	 */
	public void writeTo(OutputStream os, boolean newName) throws IOException {
		if (newName) {
			os.write(newKeyNameStartTag);
			os.write(name);
			os.write(newKeyNameEndTag);
		} else {
			writeTo(os);
		}
	}

	/**
	 * Only the exact, case-sensitive text RANDOMKEY counts.
	 */
	public boolean isRandomKey() {
		boolean isRandomKeyName = false;
		if ("RANDOMKEY".equals(keyName)) {
			isRandomKeyName = true;
		}
		return isRandomKeyName;
	}

	String getKeyName() {
		return keyName;
	}

	@Override
	public String toString() {
		return keyName;
	}

}
