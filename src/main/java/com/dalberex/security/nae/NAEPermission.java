package com.dalberex.security.nae;

import com.dalberex.internal.kmip.api.CryptographicUsageMask;

/*
 *	This class is used for specifying group permissions during key creation
 */


public class NAEPermission {
	
	/**
	 * Nine flags, all false until set, indexed as: encrypt, decrypt, MAC, MACV, sign, signV,
	 * usePublic, usePrivate, export. Each setter and its can* getter share one index, so
	 * renumbering one means renumbering both.
	 */
	boolean[] flags = new boolean[9];
	
	String group;
	
	public void setEncrypt(boolean val) {flags[0] = val;}

	public void setDecrypt(boolean val) {flags[1] = val;}

	public void setMAC(boolean val) {flags[2] = val;}

	public void setMACV(boolean val) {flags[3] = val;}

	public void setSign(boolean val) {flags[4] = val;}

	public void setSignV(boolean val) {flags[5] = val;}

	public void setUsePublic(boolean val) {flags[6] = val;}

	public void setUsePrivate(boolean val) {flags[7] = val;}

	public void setExport(boolean val) {flags[8] = val;}
	
	/**
	 * Constructs new NAE-Permission object
	 * @param group name of the group for which the permissions are to be applied.
	 * @throws IllegalArgumentException if the group is empty string or null.
	 */
	public NAEPermission(String group) {
		
		//the group can't be null or empty string
		if (group == null) {
			throw new IllegalArgumentException("Null group");
		}
		
		// Null and empty names are rejected; whitespace-only names are accepted.
		if (group.length() == 0) {
			throw new IllegalArgumentException("Empty string group");
		}

		this.group = group;

	}
	
	/**
	 * Determines if the current group has permission to encrypt using the key.
	 * @return true, if the current group has permission to encrypt using the key.
	 */
	public boolean canEncrypt() { return flags[0]; }

	/**
	 * Determines if the current group has permission to decrypt using the key.
	 * @return true, if the current group has permission to decrypt using the key.
	 */
	public boolean canDecrypt() { return flags[1]; }

	/**
	 * Determines if the current group has permission to generate MAC using the key.
	 * @return true, if the current group has permission to generate MAC using the key.
	 */
	public boolean canMAC() { return flags[2]; }

	/**
	 * Determines if the current group has permission to verify MAC using the key.
	 * @return true, if the current group has permission to verify MAC using the key.
	 */
	public boolean canMACV() { return flags[3]; }

	/**
	 * Determines if the current group has permission to generate sign using the key.
	 * @return true, if the current group has permission to generate sign using the key.
	 */
	public boolean canSign() { return flags[4]; }

	/**
	 * Determines if the current group has permission to verify sign using the key.
	 * @return true, if the current group has permission to verify sign using the key.
	 */
	public boolean canSignV() { return flags[5]; }

	/**
	 * Determines if the current group has permission to use public portion of the key.
	 * @return true, if the current group has permission to use public portion of the key.
	 */
	public boolean canUsePublic() { return flags[6]; }

	/**
	 * Determines if the current group has permission to use private portion of the key.
	 * @return true, if the current group has permission to use private portion of the key.
	 */
	public boolean canUsePrivate() { return flags[7]; }

	/**
	 * Determines if the current group has permission to export the key.
	 * @return true, if the current group has permission to export the key.
	 */
	public boolean canExport() {return flags[8]; }
	
	Permission toPermission() {
		// Passes the nine flags in index order.
		return new Permission(group,
				canEncrypt(),
				canDecrypt(),
				canMAC(), 
				canMACV(),
				canSign(), 
				canSignV(),
				canUsePublic(),
				canUsePrivate(),
				canExport());
	}
	
	/*
	 * Convert permissions to KMIPUsageMask.
	 */
	public int toKMIPUsageMask() {
		// Starts with no usage bits set.
		int usageMask = 0;
		if (canEncrypt()) {
			// Plain assignment equals an OR here only because this is the first check and the mask
			// is still 0. Keep it first if the checks are reordered.
			usageMask = (int)CryptographicUsageMask.UsageMask.Encrypt.getValue();
		}
		if (canDecrypt()) {
			// Each getValue result is cast to int before being OR-ed in.
			usageMask |= (int)CryptographicUsageMask.UsageMask.Decrypt.getValue();
		}
		if (canMAC()) {
			usageMask |= (int)CryptographicUsageMask.UsageMask.MACGenerate.getValue();
		}
		if (canMACV()) {
			usageMask |= (int)CryptographicUsageMask.UsageMask.MACVerify.getValue();
		}
		if (canSign()) {
			usageMask |= (int)CryptographicUsageMask.UsageMask.Sign.getValue();
		}
		if (canSignV()) {
			usageMask |= (int)CryptographicUsageMask.UsageMask.Verify.getValue();
		}
		// usePublic and usePrivate have no bit here, so they do not affect the KMIP mask.
		if (canExport()) {
			usageMask |= (int)CryptographicUsageMask.UsageMask.Export.getValue();
		}
		return usageMask;
	}
}
