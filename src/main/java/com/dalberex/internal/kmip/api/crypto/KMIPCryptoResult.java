/*
 * Holds a reply's key UID, output bytes and IV text; getData hands back a copy, while setData
 * stores the given array itself.
 */
package com.dalberex.internal.kmip.api.crypto;

import java.util.Arrays;

public class KMIPCryptoResult {
	private String uid;
	private byte[] data;
	private String iv;
	
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public byte[] getData() {
		return data != null ? Arrays.copyOf(data, data.length) : null;
	}
	public void setData(byte[] data) {
		this.data = data;
	}
	public String getIv() {
		return iv;
	}
	public void setIv(String iv) {
		this.iv = iv;
	}
}
