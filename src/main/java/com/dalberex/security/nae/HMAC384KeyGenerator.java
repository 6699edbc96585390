package com.dalberex.security.nae;

/**
 * 
 * This class generates a HMAC Key, which can be used to generate
 * the HMAC value
 */
public class HMAC384KeyGenerator extends AbstractNAEKeyGenerator
{

	public HMAC384KeyGenerator()
	{
		// Passes the standard JCA name for HMAC with SHA-384 to the base generator.
		super("HmacSHA384");
	}

}
