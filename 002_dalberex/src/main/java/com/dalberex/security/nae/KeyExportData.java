package com.dalberex.security.nae;

/**
 * A Class represents KeyExportData object.<br>
 * Holds the key version, fingerprint and key data of an exported key.
 */
public class KeyExportData {

	int keyVersion = 0;
	String fingerprint = null;
	String keyData = null;

	KeyExportData(int version, String print, String key) {
		this.keyVersion = version;
		this.fingerprint = print;
		this.keyData = key;
	}

	/**
	 *
	 * @return int key version number.
	 */
	public int getKeyVersion() {
		return keyVersion;
	}

	/**
	 *
	 * @return String fingerprint of the key.
	 */
	public String getFingerprint() {
		return fingerprint;
	}

	/**
	 *
	 * @return String exported key data.
	 */
	public String getKeyData() {
		return keyData;
	}

	/**
	 * Drops the references to the key data and fingerprint; keyVersion is kept.
	 */
	void clear() {
		keyData = null;
		fingerprint = null;
	}

}
