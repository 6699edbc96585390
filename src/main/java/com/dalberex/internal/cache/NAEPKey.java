/*
 * A mutable per-key record with plain getters and setters: raw key bytes, a time value, a version
 * number, a default IV held as a String, the active-version count, the key state, and usage flags.
 * Nothing is derived or checked, so every value is exactly what the last setter stored.
 */
package com.dalberex.internal.cache;

public class NAEPKey  {
	
	/**
	 * Protected, so subclasses and classes in this package can read and replace the bytes directly
	 * without calling the setter.
	 */
	protected byte[] keyData;
	private long time;
	private int version;
	private String defaultIv;
	/**
	 * These flags are package-private and start false, so code in this package can bypass the
	 * underscore-named accessors.
	 */
	boolean canEncrypt = false;
	boolean canDecrypt = false;
	boolean canUsePublic = false;
	boolean canUsePrivate = false;
	boolean policyOwner = false;
	boolean versioned = false;
	private int numActiveKeyVersions;
	private String keyState;

	public byte[] getKeyData() {
		return keyData;
	}

	public void setKeyData(byte[] keyData) {
		this.keyData = keyData;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getDefaultIv() {
		return defaultIv;
	}

	public void setDefaultIv(String defaultIv) {
		this.defaultIv = defaultIv;
	}

	public boolean is_canEncrypt() {
		return canEncrypt;
	}

	public void set_canEncrypt(boolean _canEncrypt) {
		this.canEncrypt = _canEncrypt;
	}

	public boolean is_canDecrypt() {
		return canDecrypt;
	}

	public void set_canDecrypt(boolean _canDecrypt) {
		this.canDecrypt = _canDecrypt;
	}

	public boolean is_canUsePublic() {
		return canUsePublic;
	}

	public void set_canUsePublic(boolean _canUsePublic) {
		this.canUsePublic = _canUsePublic;
	}

	public boolean is_canUsePrivate() {
		return canUsePrivate;
	}

	public void set_canUsePrivate(boolean _canUsePrivate) {
		this.canUsePrivate = _canUsePrivate;
	}

	public boolean is_policyOwner() {
		return policyOwner;
	}

	public void set_policyOwner(boolean _policyOwner) {
		this.policyOwner = _policyOwner;
	}

	public boolean is_isVersioned() {
		return versioned;
	}

	public void set_isVersioned(boolean _isVersioned) {
		this.versioned = _isVersioned;
	}
		
	public String getKeyState() {
		return keyState;
	}
	
	public void setKeyState(String keyState) {
		this.keyState = keyState;
	}
	
	public int getNumActiveKeyVersions() {
		return numActiveKeyVersions;
	}

	/**
	 * Stores the argument as given, with no check against the other counts or the version.
	 */
	public void setNumActiveKeyVersions(int numAvtiveKeyVersions) {
		this.numActiveKeyVersions = numAvtiveKeyVersions;
	}	
}
