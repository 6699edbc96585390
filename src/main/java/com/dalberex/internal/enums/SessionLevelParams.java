/*
 * Resolves connection settings for one session, taking each value from a per-session config when
 * present and acceptable, or otherwise from the global Config fields. Parameter names are looked
 * up case-insensitively.
 */
package com.dalberex.internal.enums;

import com.dalberex.internal.config.Config;
import com.dalberex.security.nae.KMIPSession;
import com.dalberex.security.nae.NAESession;
import com.dalberex.security.nae.SessionLevelConfig;

/**
 * This enum represents types of session config paramenters.
 *
 */
public enum SessionLevelParams
{
	
	S_IP, s_port, s_kmip_port, s_lbalg, s_clientCertAlias, s_clientCertPass, s_keyStoreLocation, s_keyStorePass, s_loadBalancersNumber;
	
	/**
	 * "s_ip" and "S_PORT" both resolve; an unknown key returns null.
	 */
	public static SessionLevelParams getValue(String key)
	{
		for (SessionLevelParams param: SessionLevelParams.values())
		{
			if (param.toString().equalsIgnoreCase(key))
			{
				return param;
			}
		}
		return null;
	}
	
	public static Object getConfigValue(SessionLevelConfig config,SessionLevelParams key)
	{
		// A null key throws NullPointerException from the switch; a null config yields the global
		// Config value in every case.
		switch (key)
		{
			// Addresses and ports come from the session config only when isValidLoadBalancer
			// accepts it, so a KMIP session with addresses but no KMIP port reads all three from
			// Config.
			case S_IP : return (config != null && isValidLoadBalancer(config)) ? config.getS_IP() : Config.s_IP;
			case s_port : return (config != null && isValidLoadBalancer(config)) ? config.getS_port() : Config.s_port;
			case s_kmip_port : return (config != null && isValidLoadBalancer(config)) ? config.getS_kmip_port() : Config.s_kmip_port;
			case s_lbalg : return (config != null && config.getS_lbalg() != null) ? config.getS_lbalg() : Config.s_lbalg;
			// Certificate and keystore settings come from any non-null config even when the value
			// there is null; there is no per-field fallback.
			case s_clientCertAlias : return ((config != null)) ? config.getS_clientCertAlias() : Config.s_clientCertAlias;
			case s_clientCertPass : return (config != null) ? config.getS_clientCertPass() : Config.s_clientCertPass;
			case s_keyStoreLocation : return (config != null) ? config.getS_keyStoreLocation() : Config.s_keyStoreLocation;
			case s_keyStorePass : return (config != null) ?  config.getS_keyStorePass() : Config.s_keyStorePass;
			// The count must also be positive, so a valid config with a count of 0 uses
			// Config.s_loadBalancersNumber.
			case s_loadBalancersNumber : return (config != null && config.getS_loadBalancersNumber() > 0 && isValidLoadBalancer(config)) ? config.getS_loadBalancersNumber() : Config.s_loadBalancersNumber;
		}
		return null;
	}
	
	/**
	 * Needs a non-null config with a session type set. NAESession requires a non-empty address
	 * array and a non-empty port string, KMIPSession requires the same with the KMIP port, and any
	 * other type is rejected.
	 */
	public static boolean isValidLoadBalancer(SessionLevelConfig config)
	{
		if(config.getSessionType().equals(NAESession.class))
		{
			if(config.getS_IP() != null && config.getS_IP().length > 0 && config.getS_port() != null && !config.getS_port().isEmpty())
				return true;
		}
		if(config.getSessionType().equals(KMIPSession.class))
		{
			if(config.getS_IP() != null && config.getS_IP().length > 0 && config.getS_kmip_port() != null && !config.getS_kmip_port().isEmpty())
				return true;
		}
		return false;
	}

}
