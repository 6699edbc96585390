package com.dalberex.security.nae;

/**
 * 
 * This class generates a HMAC Key, which can be used to generate
 * the HMAC value
 */
public class HMAC512KeyGenerator extends AbstractNAEKeyGenerator
{

	public HMAC512KeyGenerator()
	{
		// Passes the standard JCA name for HMAC with SHA-512 to the base generator.
		super("HmacSHA512");
	}

}
