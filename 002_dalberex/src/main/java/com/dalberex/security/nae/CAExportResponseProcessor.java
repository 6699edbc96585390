/*
 * Reads a CAExportResponse from the server and keeps the CertificateData text. getCertificateData
 * returns that text once processHeader has run.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.xml.AbstractResponseProcessor;
import com.dalberex.internal.xml.InvalidServerResponseException;
import com.dalberex.internal.xml.XMLException;

/**
 * Processor for the CA Cert Export Response
 *
 */
class CAExportResponseProcessor	extends AbstractResponseProcessor
{
	/**
	 * Null until processHeader runs. After a successful run it holds the CertificateData text with
	 * surrounding whitespace trimmed.
	 */
	String certificateData;
	
	private static final byte[] openTagBytes = DalberexProvider.toByteArray("<CAExportResponse>");
	private static final byte[] closeTagBytes = DalberexProvider.toByteArray("</CAExportResponse>");
	
	CAExportResponseProcessor() throws XMLException 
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
		// A missing element and a null value both throw InvalidServerResponseException with
		// different messages, so a successful parse never leaves certificateData null.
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
