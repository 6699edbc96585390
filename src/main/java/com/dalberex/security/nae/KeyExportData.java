package com.dalberex.security.nae;

/**
 * The KeyExportData class stores the data for an exported key.  Currently 
 * this consists of the key version, fingerprint, and key data.
 *
 */
public class KeyExportData {
	
	/**
	 * Set only through the constructor and exposed without setters. Package code can still write
	 * the fields directly.
	 */
	int keyVersion = 0;
	String fingerprint = null;
	String keyData = null;
	
	/**
	 * Construct a new KeyExportData class.
	 * @param keyVersion the version of this key
	 * @param fingerprint the fingerprint for this key
	 * @param keyData the actual key data
	 */
	public KeyExportData(int keyVersion, String fingerprint, String keyData){
		this.keyVersion = keyVersion;
		this.fingerprint = fingerprint;
		this.keyData = keyData;
	}
	
	/**
	 * Return the version of this key.
	 * @return the version of this key
	 */
	public int getKeyVersion(){
		return keyVersion;
	}
	
	/**
	 * Return the fingerprint of this key.
	 * @return the fingerprint of this key
	 */
	public String getFingerprint(){
		return fingerprint;
	}
	
	/**
	 * Return the key data.
	 * @return the key data
	 */
	public String getKeyData(){
		return keyData;
	}
}
