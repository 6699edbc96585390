package com.dalberex.security.nae;

/**
 * 
 * This class generates a HMAC Key, which can be used to generate
 * the HMAC value
 */
public class HMACKeyGenerator extends AbstractNAEKeyGenerator
{
	public HMACKeyGenerator()
	{
		// Passes the standard JCA name for HMAC with SHA-1 to the base generator.
		super("HmacSHA1");
	}
}
