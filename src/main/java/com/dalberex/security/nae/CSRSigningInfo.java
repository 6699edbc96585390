/*
 * Packages what a certificate authority needs to sign a CSR: the CA name, an expiry value kept as
 * decimal text, a usage fixed to Client, and the CSR bytes. The bytes come either straight from
 * the caller or from reading a file. When the file name holds no path separator, it is taken under
 * the user's home directory. Both constructors validate first and throw IllegalStateException on
 * bad input. equals and hashCode use all four fields, comparing the CSR bytes by content.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.ilc.DalberexLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

public class CSRSigningInfo {
	private final String caName;
	private final String certificateUsage;
	private final String certificateExpiry;
	private final byte[] csrData;
	/**
	 * Read once when the class loads; a bare file name is joined to the home directory with this
	 * separator, e.g. req.csr becomes the home path, the separator, then req.csr.
	 */
	private static final String userHome = System.getProperty("user.home");
	private static final String fileSeparator = System.getProperty("file.separator");
	private final static DalberexLogger logger = new DalberexLogger(
			"dalberex.security.nae.CSRSigningInfo"); 

	public CSRSigningInfo(String caName, int certificateExpiry, byte[] csrData) {
		validateByteArgs(caName, certificateExpiry, csrData);
		this.caName = caName;
		this.certificateUsage = "Client";
		// Zero is allowed and a negative value is rejected; 365 is stored as "365".
		this.certificateExpiry = Integer.toString(certificateExpiry);
		this.csrData = csrData;
	}
	
	public CSRSigningInfo(String caName, int certificateExpiry, String csrFile) 
									throws FileNotFoundException, IOException {
		validateFileArgs(caName, certificateExpiry, csrFile);
		// A separator anywhere in the name means the name is used as given, so a relative name
		// like dir/req.csr resolves against the working directory.
		csrFile = (hasPathSeparator(csrFile)) ? csrFile : resolveFromHome(csrFile);
		this.caName = caName;
		this.certificateUsage = "Client";
		this.certificateExpiry = Integer.toString(certificateExpiry);
		this.csrData = readFileBytes(csrFile);
	}
	
	private String resolveFromHome(String csrFile) {
		return userHome + fileSeparator + csrFile;
	}

	private boolean hasPathSeparator(String csrFile) {
		return csrFile.contains(fileSeparator);
	}

	private byte[] readFileBytes(String csrFile) throws FileNotFoundException, IOException {
		try {
			File file = new File(csrFile);
	        // The buffer is sized from File.length() and filled by a single read call, and the
	        // array is returned as allocated.
	        byte[] fileBytes = new byte[(int) file.length()];
	        FileInputStream fis = new FileInputStream(file);
	        int number = -1;
	        try {
	        	number = fis.read(fileBytes);
	        } finally {
	        	if(fis != null || number == -1) {
	        		fis.close();
	        	}
	        }
	        return fileBytes;
		} catch (FileNotFoundException e) {
			logger.error("convertFileToBytes", "Got exception" + e);
			throw e;
		} catch (IOException e) {
			logger.error("convertFileToBytes", "Got exception" + e);
			throw e;
		}
	}

	private void validateFileArgs(String caName, int certificateExpiry, String csrFile) 
			throws IllegalStateException {
		// Nulls are rejected before the blank checks, because those call trim and would fail on
		// null.
		if (isNullString(caName) || isNullString(csrFile)) {
			throw new IllegalStateException("parameter(s) can not be null");
		} 
		if (isBlankString(caName) || isNegative(certificateExpiry) || isBlankString(csrFile))  {
			throw new IllegalStateException("parameter(s) can not be of 0 length");
		} 
	}
	
	private boolean isNegative(int certificateExpiry) {
		return certificateExpiry < 0;
	}

	private void validateByteArgs(String caName, int certificateExpiry, byte[] csrData) 
			throws IllegalStateException {
		if (isNullString(caName) || isNullArray(csrData)) {
			throw new IllegalStateException("parameter(s) can not be null");
		} 
		if (isBlankString(caName) || isNegative(certificateExpiry) 
				|| isEmptyArray(csrData)) {
			throw new IllegalStateException("parameter(s) can not be \tof 0 length");
		} 
	}

	private boolean isNullArray(byte[] data) {
		return data == null;  
	}
	private boolean isBlankString(String data) {
		return data.trim().length() == 0;
	}

	private boolean isEmptyArray(byte[] data) {
		return data.length == 0;
	}
	
	private boolean isNullString(String data) {
		return data == null;
	}
	
	public String getCaName() {
		return caName;
	}

	public String getCertificateUsage() {
		return certificateUsage;
	}

	public String getCertificateExpiry() {
		return certificateExpiry;
	}

	public byte[] getCsrData() {
		return csrData;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((caName == null) ? 0 : caName.hashCode());
		result = prime * result
				+ ((certificateExpiry == null) ? 0 : certificateExpiry.hashCode());
		result = prime * result
				+ ((certificateUsage == null) ? 0 : certificateUsage.hashCode());
		result = prime * result + Arrays.hashCode(csrData);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CSRSigningInfo other = (CSRSigningInfo) obj;
		if (caName == null) {
			if (other.caName != null)
				return false;
		} else if (!caName.equals(other.caName))
			return false;
		if (certificateExpiry == null) {
			if (other.certificateExpiry != null)
				return false;
		} else if (!certificateExpiry.equals(other.certificateExpiry))
			return false;
		if (certificateUsage == null) {
			if (other.certificateUsage != null)
				return false;
		} else if (!certificateUsage.equals(other.certificateUsage))
			return false;
		// CSR bytes compare by content, matching Arrays.hashCode in hashCode, so two instances
		// built from identical CSR data with the same CA name and expiry are equal.
		if (!Arrays.equals(csrData, other.csrData))
			return false;
		return true;
	}

	
}
