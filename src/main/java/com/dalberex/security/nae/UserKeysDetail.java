/*
 * Holds a result about a user's keys: a total, a list of key names and a key count. Package code
 * or subclasses fill it through the protected setters, and anyone can read it through the public
 * getters.
 */
package com.dalberex.security.nae;

import java.util.Collections;
import java.util.List;

public final class UserKeysDetail {

	private int totalKeys;

	private List<String> keyNames;

	private int keyCount;

	public int getTotalKeys() {
		return totalKeys;
	}

	protected void setTotalKeys(int totalKeys) {
		this.totalKeys = totalKeys;
	}

	public List<String> getKeyNames() {

		// Returns a read-only view over the stored list, so later changes made through the list
		// passed to setKeyNames still show; null stays null.
		return keyNames != null ? Collections.unmodifiableList(keyNames) : null;

	}

	protected void setKeyNames(List<String> keyNames) {
		this.keyNames = keyNames;
	}

	public int getKeyCount() {
		return keyCount;
	}

	protected void setKeyCount(int keyCount) {
		this.keyCount = keyCount;
	}

}
