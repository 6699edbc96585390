/*
 * Carries validated GCM input. The constructor accepts 1 to 16 IV bytes and only the tag lengths
 * listed in VALID_TAG_LENGTHS, keeps a copy of the IV and records its length in bits. The setters
 * store values without these checks.
 */
package com.dalberex.internal.kmip.api.crypto;

import com.dalberex.security.nae.NAEException;

import org.bouncycastle.util.Arrays;

public class KMIPGCMSpec implements KMIPParameterSpec {
	private int ivLength;
	private int tagLength;
	private byte[] ivBytes;
	private byte[] aad;
	
	private final static int[] VALID_TAG_LENGTHS = {4, 8, 12, 13, 14, 15, 16};
	
	
	public KMIPGCMSpec(int tagLength, byte[] ivBytes){
		
		if(ivBytes == null || ivBytes.length < 1 || ivBytes.length >16){
			throw new NAEException("IV should be 1-16 bytes long");
		}
		
		boolean isValid = false;
		// A linear scan of the allowed set: 16 matches the last entry, while 10 matches none and
		// the constructor throws.
		for(int i = 0; i < VALID_TAG_LENGTHS.length; i++){
			if(VALID_TAG_LENGTHS[i] == tagLength){
				isValid = true;
				break;
			}
		}
		
		if(!isValid){
			throw new NAEException("Tag length should be one of [4,8,12,13,14,15,16]");
		}
		
		// Stored in bits, so a 12-byte IV gives 96.
		this.ivLength = ivBytes.length * 8;
		this.tagLength = tagLength;
		// Copied so that later changes to the caller's array do not alter the stored IV.
		this.ivBytes = Arrays.copyOf(ivBytes, ivBytes.length);
		
	}

	public int getIvLength() {
		return ivLength;
	}

	public void setIvLength(int ivLength) {
		this.ivLength = ivLength;
	}

	public int getTagLength() {
		return tagLength;
	}

	public void setTagLength(int tagLength) {
		this.tagLength = tagLength;
	}

	public byte[] getIvBytes() {
		return ivBytes;
	}

	public void setIvBytes(byte[] ivBytes) {
		this.ivBytes = ivBytes;
	}

	public byte[] getAad() {
		return aad;
	}

	public void setAad(byte[] aad) {
		this.aad = aad;
	}
	
	
}
