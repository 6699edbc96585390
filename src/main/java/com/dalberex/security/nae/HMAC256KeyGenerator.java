package com.dalberex.security.nae;

/**
 * 
 * This class generates a HMAC Key, which can be used to generate
 * the HMAC value
 */
public class HMAC256KeyGenerator extends AbstractNAEKeyGenerator
{

	public HMAC256KeyGenerator()
	{
		// Passes the standard JCA name for HMAC with SHA-256 to the base generator.
		super("HmacSHA256");
	}

}
