package com.dalberex.security.nae;

import java.io.Serializable;
import java.util.Date;

/**
 * A KeyInfoData object contains information about a specific version of a key.
 *
 */
public class KeyInfoData implements Serializable {

	/**
	 * Package-private, so classes in this package fill them. With the no-argument constructor they
	 * stay 0 or null.
	 */
	int keyVersion = 0;
	String fingerprint = null;
	String keyVersionState = null;
	String defaultIV = null;
	Date keyCreationDate = null;

	KeyInfoData(int keyVersion, String fingerprint, String keyVersionState,
			String defaultIV, Date keyCreationDate) {
		this.keyVersion = keyVersion;
		this.fingerprint = fingerprint;
		this.keyVersionState = keyVersionState;
		this.defaultIV = defaultIV;
		this.keyCreationDate = keyCreationDate;
	}

	/**
	 * Leaves every field at its default, so getters return 0 or null until package code assigns
	 * values.
	 */
	KeyInfoData() {
	}

	/**
	 * Returns the creation date of this key version
	 * @return the creation date
	 */
	public Date getKeyCreationDate() {
		return keyCreationDate;
	}

	/**
	 * Returns the version id for this key version. 
	 * @return the version id
	 */
	public int getKeyVersion() {
		return keyVersion;
	}

	/**
	 * Returns the fingerprint for this key version.
	 * @return the fingerprint of this key version
	 */
	public String getFingerprint() {
		return fingerprint;
	}

	/**
	 * Returns the state of this key version, such as Active.
	 * @return the state of this key version
	 */
	public String getKeyVersionState() {
		// KeyInfoDataAdapter compares this value with "Active" ignoring case. A null state never
		// counts as active.
		return keyVersionState;
	}

	/**
	 * Returns the default IV for this key version.
	 * @return the default IV for this key version
	 */
	public String getDefaultIV() {
		return defaultIV;
	}
}
