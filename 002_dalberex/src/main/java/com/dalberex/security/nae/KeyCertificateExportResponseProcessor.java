/*
 * Reads a KeyCertificateExportResponse and keeps its CertificateData text for getCertificateData.
 * The text is available only after processHeader has run on the response.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.xml.AbstractResponseProcessor;
import com.dalberex.internal.xml.InvalidServerResponseException;
import com.dalberex.internal.xml.XMLException;

/**
 * Processor for the Key Cert Export Response
 *
 */
class KeyCertificateExportResponseProcessor	extends AbstractResponseProcessor
{
	/**
	 * Stays null until processHeader succeeds, then holds the trimmed CertificateData value.
	 */
	String certificateData;
	
	private static final byte[] openTagBytes = DalberexProvider.toByteArray("<KeyCertificateExportResponse>");
	private static final byte[] closeTagBytes = DalberexProvider.toByteArray("</KeyCertificateExportResponse>");
	
	KeyCertificateExportResponseProcessor() throws XMLException 
	{
		responseStart	= openTagBytes;
		responseEnd		= closeTagBytes;
	}
	
	String getCertificateData()
	{
		return(certificateData);
	}
	
	@Override 
	protected void processHeader() throws InvalidServerResponseException
	{
		// Either failure, an absent element or a null value, throws
		// InvalidServerResponseException. A caller that sees no exception can rely on
		// certificateData being non-null.
		if (doesElementExist("CertificateData"))
		{
			certificateData = getValue("CertificateData");
		
			if (certificateData == null)
			{
				throw new InvalidServerResponseException("Invalid cert data in server response");
			}
			
			certificateData = certificateData.trim();
		}
		else
		{
			throw new InvalidServerResponseException("No cert data in server response");
		}
	}
}
