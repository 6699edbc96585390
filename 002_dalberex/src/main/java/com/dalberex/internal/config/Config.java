/*
 * Loads the provider's settings once into static fields, taking each value from a
 * com.dalberex.security.nae.* system property or else from a properties file found beside the jar.
 * loadProperties locates the file and hands it to parseConfig, which reads logging and syslog
 * settings first, then the version, the server tiers and per-tier connection settings, and finally
 * key caching, FIPS and the local crypto provider. For versions 2.2 and 2.4 a base key fills every
 * tier and a key ending in .1, .2 or .3 replaces one tier's value. Version 2.1 reads only base
 * keys and skips most of the later settings. An invalid value aborts loading with
 * InvalidConfigValueException, and fields assigned before that point keep their new values.
 */
package com.dalberex.internal.config;

import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.security.nae.NAEException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static settings read once from DalberexNAE.properties and com.dalberex.security.nae.* system
 * properties. Per-tier settings are Vectors indexed like s_IP.
 */
public class  Config
{
	
	static String dalberexJarPattern = ".*\\\\*IngrianNAE-\\d\\.\\d\\.\\d\\.jar$"; 
	public final static String ROUND_ROBIN = "round-robin";
	public final static String RANDOM = "random";

	/**
	 * Created by parseConfig only after logging has been set up, so it is null until a load
	 * reaches that point.
	 */
	static DalberexLogger logger = null;

	private static String naeVersion;
	/**
	 * Compared case-insensitively with "true"; when it matches, server entries that fail to
	 * resolve are tolerated, but an empty primary list is still rejected. The mandatory
	 * Ignore_DNS_Resolution_Failure setting overwrites it.
	 */
	public static String ignore_DNS_Resolution_Failure = "false";
	
	
	/**
	 * One Vector of host strings per tier: index 0 primary, 1 secondary, 2 tertiary. Its length
	 * equals s_loadBalancersNumber after loading, and every other per-tier Vector is sized against
	 * that count.
	 */
	public static Vector[] s_IP;
	public static String   s_sysLogIp;
	/**
	 * Stays 0 unless SysLog_Port is present and within 0..65535.
	 */
	public static int      s_syslLogPort = 0;
	public static String   s_sysLopProtocol;
	public static Vector   s_port;
	public static Vector   s_kmip_port;
	/**
	 * Stays 0 unless NAE_SQL_Port is set; the range check in parseConfig also covers this default.
	 */
	public static int      s_sqlPort = 0;
	/**
	 * Holds Integer codes: 0 for tcp, 1 for ssl and 666 for mock. Key caching looks for code 0 to
	 * find a tier without encryption.
	 */
	public static Vector   s_protocol;
	public static boolean  s_usePersistentConn;
	public static Vector   s_sizeOfPool;
	public static Vector   s_connectTimeout;
	public static Vector   s_connectIdleTimeout;
	public static Vector   s_connectRetryTimeout;
	public static Vector   s_connectRetryInterval;
	public static Vector   s_connectReadTimeout;
	public static int      s_maxServerRetryPeriod = 0;
	/**
	 * In milliseconds; parseConfig sets it only for versions other than 2.1, and the
	 * Local_Cipher_Cache_Expiry default gives -1.
	 */
	public static long 	   s_local_cipher_expiry_timeout;
	/**
	 * parseConfig accepts only these three Version strings. 2.1 switches to the older key names,
	 * and the persistent cache needs exactly 2.4.
	 */
	public static final String s_new_providerVersion = "2.4";
	public static final String s_providerVersion = "2.2";
	public static final String s_old_providerVersion = "2.1";

	/**
	 * The client certificate and key store Vectors may hold fewer entries than there are tiers,
	 * and padded entries are null, because tiers are filled only where a value is given.
	 */
	public static Vector   s_clientCertAlias;
	public static Vector   s_clientCertPass;
	public static Vector   s_keyStoreLocation;
	public static Vector   s_keyStorePass;

	public static String   logLevel = null;
	public static String   Key_non_exportable_policy = null;
	/**
	 * Values stored in s_keyCacheEnabled and a_keyCacheEnabled; KEY_CACHE_ENABLED_TCP_OK allows
	 * caching even when a tier uses tcp.
	 */
	public static int      KEY_CACHE_DISABLED = 0;
	public static int      KEY_CACHE_ENABLED = 1;
	public static int      KEY_CACHE_ENABLED_TCP_OK = 2;
	public static int      s_keyCacheEnabled = KEY_CACHE_DISABLED;
	public static int      a_keyCacheEnabled = KEY_CACHE_DISABLED;
	/**
	 * In seconds. parseConfig passes Symmetric_Key_Cache_Expiry through parseDuration and divides
	 * by 1000, so the default 43200s becomes 43200.
	 */
	public static long      s_keyCacheExpiry = 60; //60 Seconds
	public static String   s_JCEProvider = null;

	/**
	 * After loading, equals round-robin or random in any letter case, and it applies to all tiers
	 * alike.
	 */
	public static String	s_lbalg = null;
	public static SecureRandom	s_globalRandom = new SecureRandom();

	public static Vector s_edgeSecureName;
	private static boolean loaded = false;
        public static String   s_persistCacheDirectory = null;
	/**
	 * In seconds; 60 * 12 * 60 = 43200, which is the 12 hours in the trailing comment.
	 */
	public static long 	   s_persistCacheExpiryKeys = 60 * 12 * 60; //12Hours
	public static boolean  s_persistCacheEnabled = false;
	public static char[]  s_persistCachePassphrase = null;
	/**
	 * Read only when the persistent cache is on; -1 is accepted, and anything below -1 is
	 * rejected.
	 */
	public static int      s_persistCacheMaxSize = 100;
	/**
	 * In seconds after parsing; with the default 100s, parseDuration returns 100000 ms and the
	 * division yields 100.
	 */
	public static long s_clusterSynchronizationDelay = 100;
	
	/**
	 * Number of configured tiers, from 1 to 3; it is reset to 0 at the start of each parse before
	 * counting.
	 */
	public static int s_loadBalancersNumber = 0;
	public static boolean s_fipsMode = false;
	public static boolean s_verifySSLCert = false;
	/**
	 * In milliseconds, where -1 is the only negative value accepted from SSL_Handshake_Timeout.
	 */
	public static long s_handshakeTimeout = -1;
	/**
	 * Either the path given by the DalberexNAE_Properties_Conf_Filename system property or the one
	 * derived from the jar location; it stays null when neither yields a path.
	 */
	public static String s_propertyFilePath = null;
	public static String s_publicKeyGenSuffix = "Public";
	public static String s_privateKeyGenSuffix = "Private";
	public static boolean s_isCredentialsObsfuscationEnabled = false;
	public static boolean s_isPassphraseObsfuscationEnabled = false;
	public static boolean s_iseTokenEnabled = false;
	public static String s_eTokenName;
	/**
	 * Always 4096 or 8192 once configureBufferSize has run.
	 */
	public static int s_buffer_size  = 8192;
	
	
	
	/**
	 * Synchronized together with the loaded flag, so concurrent first callers parse only once and
	 * later calls return at once. loaded is set only after parseConfig returns, so a load that
	 * throws is tried again on the next call.
	 */
	public static synchronized void loadProperties() throws IOException, InvalidConfigValueException, URISyntaxException
	{
		//Protocol is different Windows and Unix/Linux. Using a regular expression
		//that takes file path for windows.
		//That file path is trimmed if windows file path is found to remove single '/' which is
		// to be replaced by file.separator .
		String filePattern = "file:"+File.separator+File.separator+"*"; 
		Pattern  urlStart = Pattern.compile(filePattern);
		

		if (loaded == true) {
			return;
		}

		// To find Location of Jar File, we need the class name, so the
		// Config class name is used.
		s_propertyFilePath = System.getProperty("com.dalberex.security.nae.DalberexNAE_Properties_Conf_Filename");
		// With no explicit path, the location is derived from wherever this class was loaded from.
		if(s_propertyFilePath == null)
		{
			// The resource URL is decoded so escapes such as %20 become real characters, then cut
			// at '!' to drop the entry inside a jar. When the class comes from a directory there
			// is no '!'. The parent is then the class's own package directory, e.g.
			// ".../classes/com/dalberex/internal/config", and the file is looked for there.
			String cfgClass = Config.class.getName().replace(".", "/") + ".class";
		    	String uri = URLDecoder.decode(Config.class.getClassLoader().getResource(cfgClass).toString(),"UTF-8");
		    	File jarFile = new File(uri.indexOf("!") < 0 ? uri : uri.substring(0,uri.indexOf("!")));
			String propPath = jarFile.getParentFile().getPath();

			propPath = propPath + File.separator + "DalberexNAE.properties"; 
			Matcher mat  = urlStart.matcher(propPath);

			// Example on Unix: the resource URL
			// "jar:file:/opt/lib/DalberexNAE.jar!/com/dalberex/internal/config/Config.class" is cut
			// at '!', and its parent path is "jar:file:/opt/lib". Stripping through "file:/" and
			// prefixing the separator gives "/opt/lib/DalberexNAE.properties". Without a match the
			// path stays null.
			if (mat.find()) {
				s_propertyFilePath= File.separator + propPath.substring(mat.end());
			}
		}		
		
		// Read properties from file
		parseConfig(s_propertyFilePath);

		loaded = true;
	}
	
	/**
	 * Accepts anything InetAddress.getByName resolves, so host names pass as well as literal
	 * addresses, and a name lookup may block on DNS. Null and unresolvable input give false.
	 */
	public static boolean validateIPaddress(String addr) {
		if(addr == null)
			return false;
	    InetAddress ip = null;
	    try {
	        ip = InetAddress.getByName(addr);
	        if(ip != null)
	        {
	        	return true;
	        }
	        else
	        	return false;
	    } catch (UnknownHostException e) {
	    	return false;
	    }
	}
	
	/**
	 * True only when every entry resolves. An empty Vector gives true because the loop never runs,
	 * and null gives false.
	 */
	private static boolean areAllValidIPs(Vector ipV)
	{
		if(ipV == null)
			return false;

		for(int i = 0; i < ipV.size(); i++)
		{
			if (validateIPaddress((String)ipV.elementAt(i)) == false)
			{
				return false;
			}
		}
		return true;
	}
	/**
	 * Reads every setting in a fixed order and assigns the static fields as it goes. filename may
	 * be null, and props stays null when no file is read. getConfigValue then finds only system
	 * properties, and missing mandatory keys fail with the message about the absent file.
	 */
	private static void parseConfig(String filename) throws IOException, InvalidConfigValueException {
		 
		Properties props = null;
		boolean useOldVersion = false;

		try {
 
			if(filename != null)
			{
				File file = new File(filename);
				// A missing file only prints a warning; loading continues with system properties
				// alone.
				if(file.exists())
				{
					props = new Properties();
					InputStream defaultStream = new FileInputStream(filename);

					props.load(defaultStream);
					defaultStream.close();
				}
				else
				{
					System.err.println("Warning: Property file " + filename + " is missing" );
				}
		}
		} catch (SecurityException ex) {
			// A SecurityException while checking or opening the file is printed and then treated
			// like a missing file.
			System.err.println("Warning: Property file can't be loaded. Exception " +
				"is captured below:");
			ex.printStackTrace();
                }

		// Read properties for logging
		logLevel = getConfigValueOrDefault(props, "Log_Level", "NONE");

		String logfile = getConfigValueOrDefault(props, "Log_File", null);
		String logPrefix = null;
		String logSuffix = null;
			// Prefix and suffix come only from JVM properties and are applied only when Log_File
			// is set; e.g. prefix "node1-" and Log_File "nae.log" give "node1-nae.log".
			if(logfile != null && (logPrefix = System.getProperty("DALBEREX_LOGFILE_PREFIX")) != null)
				logfile = logPrefix.concat(logfile);
			if(logfile != null && (logSuffix = System.getProperty("DALBEREX_LOGFILE_SUFFIX")) != null)
				logfile = logfile.concat(logSuffix);

		// If logging is on, we should default the daily rotation. 		 
		String logRotation = getConfigValue(props, "Log_Rotation", false);
		// getConfigValue is used here, so only an absent key falls back to Daily; an empty value
		// stays an empty string.
		if (logRotation == null) {
			logRotation = "Daily";
		}
		String logSize = getConfigValueOrDefault(props, "Log_Size_Limit", "100k");
		String logGMT = getConfigValue(props, "Log_GMT", false);
		String backupIndex = getConfigValueOrDefault(props, "Log_MaxBackupIndex", "-1");
		String advLogConfig = getConfigValue(props,"Log_Config_Advanced",false);
		
		// parseSysLog runs before initLogging, so the syslog fields are already set when logging
		// starts. Any failure in this block is printed, and loading continues without logging.
		try { 
			//SYSLog
			parseSysLog(props);
			// Any level other than NONE, in any case, starts logging. With NONE, initLogging is
			// skipped but the logger below is still created.
			if (logLevel != null && !logLevel.equalsIgnoreCase("NONE") ) {
				DalberexLogger.initLogging(logfile, logLevel, logRotation, logSize, backupIndex, logGMT,advLogConfig);
			}
		}
		catch (Exception ex) {
			System.err.println( "Unable to create log file : "+ "Cause: " + ex.getMessage()); 
			ex.printStackTrace();
		}
		
		// Created after initLogging, so the entries below go through the logging setup just made.
		logger = new DalberexLogger("dalberex.internal.config.Config");

		logger.info("parseConfig", "*****************************");
		logger.info("parseConfig", "* Starting Dalberex Provider *");
		logger.info("parseConfig", "*****************************");
		logger.entry("parseConfig");
		// Only property names are logged, values may hold passphrases
		logger.debug("parseConfig", "System props = {}", System.getProperties().stringPropertyNames());

		// Version and Ignore_DNS_Resolution_Failure are mandatory; without them loading stops
		// here.
		naeVersion = getMandatoryConfigValue(props, "Version");

		ignore_DNS_Resolution_Failure = getMandatoryConfigValue(props, "Ignore_DNS_Resolution_Failure");

		Key_non_exportable_policy = getConfigValueOrDefault(props, "Key_non_exportable_policy", "no");
		
		// Reads a JVM property only, not the properties file.
		configureBufferSize();
		
		
		// 2.2 and 2.4 use the numbered keys below, 2.1 sets useOldVersion, and any other value
		// throws.
		if (!(Config.s_providerVersion.equals(naeVersion))
				&& !(Config.s_new_providerVersion.equals(naeVersion))) {
			if(Config.s_old_providerVersion.equals(naeVersion))
			{
				useOldVersion = true;
			}
			else
			{
				throw new InvalidConfigValueException("NAE version "
						+ getMandatoryConfigValue(props, "Version")
						+ " not supported");
			
			}
		}
		// Tiers are counted afresh: one for the primary list, plus one for each non-empty
		// secondary and tertiary list.
		s_loadBalancersNumber = 0;
		if(useOldVersion == true)
		{
		// Read all IP address of different load balancers
		Vector primaryIps = splitIPList(getMandatoryConfigValue(props, "NAE_IP"));
		// An empty primary list always throws; a list with unresolvable entries throws unless
		// Ignore_DNS_Resolution_Failure is true.
		if (primaryIps == null || primaryIps.isEmpty() || !areAllValidIPs(primaryIps) ){
			  if(ignore_DNS_Resolution_Failure.equalsIgnoreCase("true") == false 
					  || primaryIps.isEmpty())
			{
				throw new InvalidConfigValueException("NAE_IP contains invalid IP address(es) in DalberexNAE.properties ");
			}
		}
		s_loadBalancersNumber++;
		
		// An absent key gives an empty Vector, which passes areAllValidIPs and adds no tier.
		Vector secondaryIps = splitIPList(getConfigValue(props, "NAE_IP_Secondary", false));
		if(areAllValidIPs(secondaryIps) == false)
		{
			if(ignore_DNS_Resolution_Failure.equalsIgnoreCase("true") == false 
					 || secondaryIps.isEmpty())
			{
				throw new InvalidConfigValueException("NAE_IP_Secondary contains invalid IP address(es) in DalberexNAE.properties");
			}
		}

		// increment balmberCount
		if (secondaryIps != null && !secondaryIps.isEmpty())  { 
				s_loadBalancersNumber++; 
		}

		Vector tertiaryIps = splitIPList(getConfigValue(props, "NAE_IP_Tertiary", false));
		if(areAllValidIPs(tertiaryIps) == false)
		{
			if(ignore_DNS_Resolution_Failure.equalsIgnoreCase("true") == false 
					|| tertiaryIps.isEmpty())
			{
			throw new InvalidConfigValueException("NAE_IP_Tertiary contains invalid IP address(es) in DalberexNAE.properties");
			}
		}

		// A tertiary list without a secondary one is rejected, so s_IP never has a gap between
		// tiers.
		if (tertiaryIps != null && !tertiaryIps.isEmpty()) {
			if (secondaryIps == null || secondaryIps.isEmpty()) {
				throw new InvalidConfigValueException("Specifying NAE_IP_Tertiary without specifying NAE_IP_Secondary is illegal."); 
			} else {
				s_loadBalancersNumber++;
			}
		}
		
		// The array length equals the tier count, and the checks above ensure that index 2 is
		// filled only when index 1 is.
		s_IP = new Vector[s_loadBalancersNumber];
		s_IP[0] = primaryIps;
		
		if(secondaryIps != null && !secondaryIps.isEmpty())
		{
			s_IP[1] = secondaryIps;
		}
		if(tertiaryIps != null && !tertiaryIps.isEmpty())
		{
			s_IP[2] = tertiaryIps;
		}
		
		}  // end of if(useOldVersion == true)
		else // For new Version
		{
			Vector primaryIps = splitIPList(getMandatoryConfigValue(props, "NAE_IP.1"));
			if (primaryIps == null || primaryIps.isEmpty() || !areAllValidIPs(primaryIps)){
				  if(ignore_DNS_Resolution_Failure.equalsIgnoreCase("true") == false || primaryIps.isEmpty())
				{
					throw new InvalidConfigValueException("NAE_IP.1 contains invalid IP address(es) in DalberexNAE.properties ");
				}
			}
			s_loadBalancersNumber++;
			
			Vector secondaryIps = splitIPList(getConfigValue(props, "NAE_IP.2", false));
			if(secondaryIps != null && areAllValidIPs(secondaryIps) == false)
			{
				if(ignore_DNS_Resolution_Failure.equalsIgnoreCase("true") == false || secondaryIps.isEmpty())
				{
					throw new InvalidConfigValueException("NAE_IP.2 contains invalid IP address(es) in DalberexNAE.properties");
				}
			}

			// increment balmberCount
			if (secondaryIps != null && !secondaryIps.isEmpty())  { 
					s_loadBalancersNumber++; 
			}

			Vector tertiaryIps = splitIPList(getConfigValue(props, "NAE_IP.3", false));

			if(tertiaryIps != null)
			{
				// A non-empty NAE_IP.3 without NAE_IP.2 is rejected before its entries are
				// resolved.
				if(!tertiaryIps.isEmpty() &&  (secondaryIps == null || secondaryIps.isEmpty()))
					throw new InvalidConfigValueException("Specifying NAE_IP.3 without specifying NAE_IP.2 is illegal."); 

				if(areAllValidIPs(tertiaryIps) == false)
				{
						if(ignore_DNS_Resolution_Failure.equalsIgnoreCase("true") == false ||tertiaryIps.isEmpty())
						{
							throw new InvalidConfigValueException("NAE_IP.3 contains invalid IP address(es) in DalberexNAE.properties");
						}
				}
			} 

			if (tertiaryIps != null && !tertiaryIps.isEmpty()) {
					s_loadBalancersNumber++;
			}
			
			s_IP = new Vector[s_loadBalancersNumber];
			s_IP[0] = primaryIps;
			
			if(secondaryIps != null && !secondaryIps.isEmpty()){
				s_IP[1] = secondaryIps;
			}

			if( tertiaryIps != null && !tertiaryIps.isEmpty())
			{
				s_IP[2] = tertiaryIps;
			}
			
		}

		// Port
		s_port = new Vector(s_loadBalancersNumber);
		// NAE_Port, when set, becomes the port for every tier.
		String port_str = getConfigValue(props, "NAE_Port" , false);
		if(port_str != null)
		{
			Integer port;
			try {
				port = new Integer(port_str);
			} catch (Exception e) {
				throw new InvalidConfigValueException("Invalid port in DalberexNAE.properties");
			}
			// Each port must lie in 0..65535, and non-numeric text throws as well.
			if (port.intValue() < 0 || port.intValue() > 65535) {
				throw new InvalidConfigValueException("Invalid port in DalberexNAE.properties");
			}
			for(int i = 0; i < s_loadBalancersNumber; i++)
				s_port.add(i, port);
		} 
		if(useOldVersion != true) // For new version
		{
			// Without NAE_Port, every NAE_Port.N is mandatory and is appended in tier order. With
			// NAE_Port, the numbered keys are optional and replace that tier's entry. Example:
			// NAE_Port=9000 and NAE_Port.2=9443 over two tiers give [9000, 9443].
			boolean noDefault = s_port.isEmpty();
			for (int i= 0; i< s_loadBalancersNumber; i++){
				port_str = getConfigValue(props, "NAE_Port." + String.valueOf(i+1), noDefault);
				if(port_str != null){
					Integer port;
					try {
						port = new Integer(port_str);
					} catch (Exception e) {
						throw new InvalidConfigValueException("Invalid NAE_Port." +String.valueOf(i+1) + " in DalberexNAE.properties");
					}
					if (port.intValue() < 0 || port.intValue() > 65535) {
						throw new InvalidConfigValueException("Invalid NAE_Port." +String.valueOf(i+1) + " in DalberexNAE.properties");
					}
					//If default value was not set, set it
					if(noDefault){
						s_port.add(i, port);
					}
					else { //otherwise, overwrite it
					s_port.set(i, port);
					}
					
				}
			}
			
		}  
		// Only reachable for 2.1 without NAE_Port, since the numbered loop either fills every tier
		// or throws.
		if(s_port.isEmpty()){
			throw new InvalidConfigValueException("Missing port in DalberexNAE.properties");
		}
		
		// KMIP Port
		s_kmip_port = new Vector(s_loadBalancersNumber);
		// KMIP_Port has no per-tier form and is optional, so s_kmip_port stays empty when it is
		// absent.
		String kmip_port_str = getConfigValue(props, "KMIP_Port" , false);
		if(kmip_port_str != null)
		{
			Integer kmipport;
			try {
				kmipport = new Integer(kmip_port_str);
			} catch (Exception e) {
				throw new InvalidConfigValueException("Invalid port in DalberexNAE.properties");
			}
			if (kmipport.intValue() < 0 || kmipport.intValue() > 65535) {
				throw new InvalidConfigValueException("Invalid port in DalberexNAE.properties");
			}
			for(int i = 0; i < s_loadBalancersNumber; i++)
				s_kmip_port.add(i, kmipport);
		} 
		
		// SQL port
		try {
			// Stays 0 when absent; any parse failure is reported as an invalid SQL port.
			String temp = getConfigValue(props, "NAE_SQL_Port", false);
			if (temp != null) {
				s_sqlPort = Integer.parseInt(temp);
			}
		} catch (Exception e) {
			throw new InvalidConfigValueException("Invalid SQL port in DalberexNAE.properties");
		}
		if (s_sqlPort < 0 || s_sqlPort > 65535) {
			throw new InvalidConfigValueException("Invalid SQL port in DalberexNAE.properties");
		}
		
		// Protocol Type
		s_protocol = new Vector(s_loadBalancersNumber);
		// Protocol defaults to tcp, so the base value is always present and s_protocol has one
		// entry per tier before the numbered overrides run.
		String value = getConfigValueOrDefault(props, "Protocol", "tcp");

		if (value != null) {
			Integer protocol;
			if (value.equalsIgnoreCase("tcp")) {
				// mock is accepted only in the base key; the numbered Protocol.N keys allow just
				// tcp and ssl.
				protocol = new Integer(0);
			} else if (value.equalsIgnoreCase("ssl")) {
				protocol = new Integer(1);
			} else if (value.equalsIgnoreCase("mock")) {
				protocol = new Integer(666);
			} else {
				throw new InvalidConfigValueException("Invalid protocol in DalberexNAE.properties");
			}

			for (int i = 0; i < s_loadBalancersNumber; i++) {
				s_protocol.add(i, protocol);
			}
		}
		if( useOldVersion != true) // For new version
		{
			
			for(int i= 0; i< s_loadBalancersNumber; i++){
				// Protocol.N replaces only tier N; an absent key leaves the base value in place.
				value = getConfigValue(props, "Protocol." + String.valueOf(i+1), false);
				if (value == null){
					continue;
				}
				Integer protocol;
				if (value.equalsIgnoreCase("tcp")) {
					protocol = new Integer(0);
				} else if (value.equalsIgnoreCase("ssl")) {
					protocol = new Integer(1);
				} else {
					throw new InvalidConfigValueException("Invalid Protocol." +String.valueOf(i+1) + " in DalberexNAE.properties");
				}
				s_protocol.set(i, protocol);
			}
		} 

		if(s_protocol.isEmpty())
		{
			throw new InvalidConfigValueException("Missing protocol in DalberexNAE.properties");
		}

		// setting ssl protocol verification
		String strVerifySSLCert = getConfigValueOrDefault(props, "Verify_SSL_Certificate","no");
		
		// Only yes or no, in any case, is accepted; the default no turns verification off.
		if (strVerifySSLCert == null || strVerifySSLCert.equalsIgnoreCase("no")) {
			s_verifySSLCert = false;
		} else if (strVerifySSLCert.equalsIgnoreCase("yes")) {
			s_verifySSLCert = true;
		} else {
			throw new InvalidConfigValueException("Invalid value of Verify_SSL_Certificate "+
			"parameter. Valid values are yes or no.");
		}
		
		// A bare number means milliseconds. Example: "5s" gives 5000, and "-1" passes as the
		// sentinel, while "-1s" gives -1000 and is rejected.
		String strHandshakeTimeout = getConfigValueOrDefault(props, "SSL_Handshake_Timeout", "-1");
		Long handshakeTimeout = (long) -1;
		if (strHandshakeTimeout != null) {
			try {
				// parseDuration throws NumberFormatException for non-numeric text, and that
				// becomes the invalid-property error.
				handshakeTimeout = new Long(String.valueOf(parseDuration(strHandshakeTimeout, "ms")));
				if (handshakeTimeout < 0 && handshakeTimeout != -1) {
					throw new InvalidConfigValueException("Negative SSL_Handshake_Timeout in DalberexNAE.properties"); }
			} catch (NumberFormatException e) {
				throw new InvalidConfigValueException("Invalid SSL_Handshake_Timeout "+
					"property in DalberexNAE.properties");
			}
		}
		s_handshakeTimeout = handshakeTimeout;
		// Persistent connection option
		value = getConfigValueOrDefault(props, "Use_Persistent_Connections", "yes");
		// Each of these yes/no flags accepts only yes or no, in any case, and throws otherwise.
		if (value != null) {
			if (value.equalsIgnoreCase("yes"))
				s_usePersistentConn = true;
			else if (value.equalsIgnoreCase("no"))
				s_usePersistentConn = false;
			else throw new InvalidConfigValueException("Invalid Use_Persistent_Connections property in DalberexNAE.properties");
		} 
		
		// eToken Enabled
		value = getConfigValueOrDefault(props, "Use_Etoken", "no");
		if (value != null) {
			if (value.equalsIgnoreCase("yes"))
				s_iseTokenEnabled = true;
			else if (value.equalsIgnoreCase("no"))
				s_iseTokenEnabled = false;
			else throw new InvalidConfigValueException("Invalid Use_Etoken property in DalberexNAE.properties");
		} 
		
		// eToken Name
		String eTokenName = getConfigValue(props,"Etoken_Name", false);
		// s_eTokenName stays null when Etoken_Name is absent.
		if(eTokenName != null){
			s_eTokenName = eTokenName;
		}
		
		// Credentials Encryption Enabled
		value = getConfigValueOrDefault(props, "Credentials_Encrypted", "no");
		if (value != null) {
			if (value.equalsIgnoreCase("yes"))
				s_isCredentialsObsfuscationEnabled = true;
			else if (value.equalsIgnoreCase("no"))
				s_isCredentialsObsfuscationEnabled = false;
			else throw new InvalidConfigValueException("Invalid Obsfucation property in DalberexNAE.properties");
		} 
		
		
		// passphrase Encryption Enabled
		value = getConfigValueOrDefault(props, "Passphrase_Encrypted", "no");
		if (value != null) {
			if (value.equalsIgnoreCase("yes"))
				s_isPassphraseObsfuscationEnabled = true;
			else if (value.equalsIgnoreCase("no"))
				s_isPassphraseObsfuscationEnabled = false;
			else throw new InvalidConfigValueException("Invalid Obsfucation property in DalberexNAE.properties");
		} 
		
		// Connection Pool size
		s_sizeOfPool = new Vector(s_loadBalancersNumber);
		// Default 300 for each tier; Size_of_Connection_Pool.N may then replace one tier's value.
		value = getConfigValueOrDefault(props,"Size_of_Connection_Pool", "300");

		Integer sizeOfPool = null;
		if( value != null)
		{
			try {
				sizeOfPool = new Integer(value);
				// Zero is allowed; only negative sizes are rejected.
				if (sizeOfPool.intValue() < 0) {
					throw new InvalidConfigValueException("Negative Size_of_Connection_Pool in DalberexNAE.properties"); }
			} catch (NumberFormatException e) {
				throw new InvalidConfigValueException("Invalid Size_of_Connection_Pool property in DalberexNAE.properties");
			}
			for(int i = 0; i < s_loadBalancersNumber; i++) {
				s_sizeOfPool.add(i, sizeOfPool); 
			}
		}
		
		if(useOldVersion != true) // For new version
		{
			for (int i = 0; i<s_loadBalancersNumber; i++){
				value = getConfigValue(props, "Size_of_Connection_Pool." + String.valueOf(i+1), false);
				if(value != null)
				{
					try {
						sizeOfPool = new Integer(value);
						if(sizeOfPool.intValue() < 0)
						{
							throw new InvalidConfigValueException("Negative Size_of_Connection_Pool." + String.valueOf(i+1) + " in DalberexNAE.properties");
						}
					} catch (NumberFormatException e) {
						throw new InvalidConfigValueException("Invalid Size_of_Connection_Pool." +String.valueOf(i+1) + " property in DalberexNAE.properties");
					}
					s_sizeOfPool.set(i, sizeOfPool);
				}
			} 
		}

		if(s_sizeOfPool.isEmpty())
		{
			throw new InvalidConfigValueException("Missing sizeOfPool in DalberexNAE.properties");
		}

		//LoadBalanceing algorithm
		s_lbalg = getConfigValueOrDefault(props, "Load_Balancing_Algorithm", "round-robin");
		// The comparison ignores case, so the stored text keeps the case written in the file.
		if(!(s_lbalg.equalsIgnoreCase(ROUND_ROBIN)) && !(s_lbalg.equalsIgnoreCase(RANDOM)))
		{
			throw new InvalidConfigValueException("Invalid Load_Balancing_Algorithm property in DalberexNAE.properties");
		}
		
		// Checking MultiSite in case of RoundRobin
		if(getConfigValue(props,"Load_Balancing_Algorithm.1", false) != null ||
				getConfigValue(props,"Load_Balancing_Algorithm.2", false) != null ||
				getConfigValue(props,"Load_Balancing_Algorithm.3", false) != null)
		{
			// The algorithm is global, so any numbered form is rejected rather than ignored.
			throw new InvalidConfigValueException("Load_Balancing_Algorithm property " +
					" does not support multitiering.");
		}
		

		//Connection Timeout
		s_connectTimeout = new Vector(s_loadBalancersNumber);
		Integer connectTimeout;
		// Default 0. The value goes through parseDuration with milliseconds as the bare unit and
		// is then converted to Integer. A result above Integer.MAX_VALUE, such as 30d (2592000000
		// ms), fails that conversion and is reported as invalid.
		value = getConfigValueOrDefault(props, "Connection_Timeout","0");
		if( value != null)
		{
			try {
				connectTimeout = new Integer(String.valueOf(parseDuration(value, "ms")));
				if (connectTimeout.intValue() < 0) {
					throw new InvalidConfigValueException("Negative Connection_Timeout in DalberexNAE.properties"); }
			} catch (NumberFormatException e) {
				throw new InvalidConfigValueException("Invalid Connection_Timeout property in DalberexNAE.properties");
			}
			for(int i = 0; i < s_loadBalancersNumber; i++) {
				s_connectTimeout.add(i, connectTimeout);
			}
		}
			
		// Numbered overrides replace the base value for one tier, and missing ones leave it. Every
		// base default is non-empty, so the emptiness check after the loop does not trigger with
		// these defaults.
		if(useOldVersion != true) // For new version
		{
			for (int i = 0; i<s_loadBalancersNumber; i++){
				value = getConfigValue(props, "Connection_Timeout." + String.valueOf(i+1), false);
				if(value != null)
				{
					try {
						connectTimeout = new Integer(String.valueOf(parseDuration(value, "ms")));
						if(connectTimeout.intValue() < 0)
						{
							throw new InvalidConfigValueException("Negative Connection_Timeout." + String.valueOf(i+1) + " in DalberexNAE.properties");
						}
					} catch (NumberFormatException e) {
						throw new InvalidConfigValueException("Invalid Connection_Timeout." +String.valueOf(i+1) + " property in DalberexNAE.properties");
					}
					s_connectTimeout.set(i, connectTimeout);
				}		
			}
		}
		
		if(s_connectTimeout.isEmpty())
		{
			throw new InvalidConfigValueException("Missing Connection_Timeout property in DalberexNAE.properties");
		}

		//Connection ReadTimeout
		s_connectReadTimeout = new Vector(s_loadBalancersNumber);
		Integer readTimeout;
		// Default 7000 ms.
		value = getConfigValueOrDefault(props, "Connection_Read_Timeout", "7000");
		if( value != null)
		{
			try {
				readTimeout = new Integer(String.valueOf(parseDuration(value, "ms")));
				if (readTimeout.intValue() < 0) {
					throw new InvalidConfigValueException("Negative Connection_Read_Timeout in DalberexNAE.properties"); }
			} catch (NumberFormatException e) {
				throw new InvalidConfigValueException("Invalid Connection_Read_Timeout property in DalberexNAE.properties");
			}
			for(int i = 0; i < s_loadBalancersNumber; i++) {
				s_connectReadTimeout.add(i, readTimeout);
			}
		}
		
		if(useOldVersion != true) // For new version
		{
			for (int i = 0; i<s_loadBalancersNumber; i++){
				value = getConfigValue(props, "Connection_Read_Timeout." + String.valueOf(i+1), false);
				if(value != null)
				{
					try {
						readTimeout = new Integer(String.valueOf(parseDuration(value, "ms")));
						if(readTimeout.intValue() < 0)
						{
							throw new InvalidConfigValueException("Negative Connection_Read_Timeout." + String.valueOf(i+1) + " in DalberexNAE.properties");
						}
					} catch (NumberFormatException e) {
						throw new InvalidConfigValueException("Invalid Connection_Read_Timeout." + String.valueOf(i+1) + " property in DalberexNAE.properties");
					}
					s_connectReadTimeout.set(i, readTimeout);
				}
				
			}
			
		}
		if(s_connectReadTimeout.isEmpty())
		{
			throw new InvalidConfigValueException("Missing Connection_Read_Timeout property in DalberexNAE.properties");
		}

		//Connection Idle Timeout
		s_connectIdleTimeout = new Vector(s_loadBalancersNumber);
		Integer idleTimeout;
		// Default 600000 ms, which is ten minutes.
		value = getConfigValueOrDefault(props, "Connection_Idle_Timeout", "600000");
		if( value != null)
		{
			try {
				idleTimeout = new Integer(String.valueOf(parseDuration(value, "ms")));

				if (idleTimeout.intValue() < 0) {
					throw new InvalidConfigValueException("Negative Connection_Idle_Timeout in DalberexNAE.properties"); }
			} catch (NumberFormatException e) {
				throw new InvalidConfigValueException("Invalid Connection_Idle_Timeout property in DalberexNAE.properties");
			}
			for(int i = 0; i < s_loadBalancersNumber; i++) {
				s_connectIdleTimeout.add(i, idleTimeout);
			}
		} 
		if(useOldVersion != true) // For new version
		{
			for (int i = 0; i<s_loadBalancersNumber; i++){
				value = getConfigValue(props, "Connection_Idle_Timeout." + String.valueOf(i+1), false);
				if(value != null)
				{
					try {
						idleTimeout = new Integer(String.valueOf(parseDuration(value, "ms")));
						if(idleTimeout.intValue() < 0)
						{
							throw new InvalidConfigValueException("Negative Connection_Idle_Timeout." + String.valueOf(i+1) + " in DalberexNAE.properties");
						}
					} catch (NumberFormatException e) {
						throw new InvalidConfigValueException("Invalid Connection_Idle_Timeout." + String.valueOf(i+1) + " property in DalberexNAE.properties");
					}
					s_connectIdleTimeout.set(i, idleTimeout);
				}
				
			}
			
		}

		if(s_connectIdleTimeout.isEmpty())
		{
			throw new InvalidConfigValueException("Missing Connection_Idle_Timeout property in DalberexNAE.properties");
		}

		//connection Retry Interval 
		s_connectRetryInterval = new Vector(s_loadBalancersNumber);
		Integer retryInterval;
		// Same default of 600000 ms as the idle timeout.
		value = getConfigValueOrDefault(props, "Connection_Retry_Interval","600000");
		if( value != null)
		{
			try {
				retryInterval = new Integer(String.valueOf(parseDuration(value, "ms")));
				if (retryInterval.intValue() < 0) {
					throw new InvalidConfigValueException("Negative Connection_Retry_Interval in DalberexNAE.properties"); }
			} catch (NumberFormatException e) {
				throw new InvalidConfigValueException("Invalid Connection_Retry_Interval in DalberexNAE.properties");
			}
			for(int i = 0; i < s_loadBalancersNumber; i++) {
				s_connectRetryInterval.add(i, retryInterval);
			}
		} 
		
		if(useOldVersion != true) // For new version
		{
			for (int i = 0; i<s_loadBalancersNumber; i++){
				value = getConfigValue(props, "Connection_Retry_Interval." + String.valueOf(i+1), false);
				if(value != null)
				{
					try {
						retryInterval = new Integer(String.valueOf(parseDuration(value, "ms")));
						if(retryInterval.intValue() < 0)
						{
							throw new InvalidConfigValueException("Negative Connection_Retry_Interval." + String.valueOf(i+1) + " in DalberexNAE.properties");
						}
					} catch (NumberFormatException e) {
						throw new InvalidConfigValueException("Invalid Connection_Retry_Interval." + String.valueOf(i+1) + " in DalberexNAE.properties");
					}
					s_connectRetryInterval.set(i, retryInterval);
				}
				
			}
			
		}

		if(s_connectRetryInterval.isEmpty())
		{
			throw new InvalidConfigValueException("Missing Connection_Retry_Interval property in DalberexNAE.properties");
		}

		//connection Retry Timeout
		s_connectRetryTimeout = new Vector(s_loadBalancersNumber);
		Integer retryTimeout;
		// Default 60000 ms. Unlike the other timeouts there is no sign check here, so a negative
		// period is stored as parsed.
		value = getConfigValueOrDefault(props, "Unreachable_Server_Retry_Period", "60000");
		if( value != null)
		{
			try {
				retryTimeout = new Integer(String.valueOf(parseDuration(value, "ms")));
			} catch (NumberFormatException e) {
				throw new InvalidConfigValueException("Invalid Unreachable_Server_Retry_Period property in DalberexNAE.properties");
			}
			for(int i = 0; i < s_loadBalancersNumber; i++) {
				s_connectRetryTimeout.add(i, retryTimeout);
			}
		} 
		if(useOldVersion != true) // For new version
		{
			for (int i = 0; i<s_loadBalancersNumber; i++){
				value = getConfigValue(props, "Unreachable_Server_Retry_Period." + String.valueOf(i+1), false);
				if(value != null)
				{
					try {
						retryTimeout = new Integer(String.valueOf(parseDuration(value, "ms")));
					} catch (NumberFormatException e) {
						throw new InvalidConfigValueException("Invalid Unreachable_Server_Retry_Period." + String.valueOf(i+1) + " property in DalberexNAE.properties");
					}
					s_connectRetryTimeout.set(i, retryTimeout);
				}
				
			}
			
		}

		if(s_connectRetryTimeout.isEmpty())
		{
			throw new InvalidConfigValueException("Missing Unreachable_Server_Retry_Period property in DalberexNAE.properties");
		}

		if (useOldVersion != true) // For new Version
		{
			// Parsed with Integer.parseInt and no unit handling, so this value must be a plain
			// integer, and malformed text throws NumberFormatException rather than
			// InvalidConfigValueException.
			s_maxServerRetryPeriod  = Integer.parseInt(getConfigValueOrDefault(props, "Maximum_Server_Retry_Period", "0"));
		}

		// Optional for every tier; with no base value this Vector stays shorter than the tier
		// count.
		s_clientCertAlias = new Vector(s_loadBalancersNumber);
		String clientCertAlias = getConfigValue(props, "Client_Cert_Alias", false);
		if(clientCertAlias != null)
		{
			for (int i=0; i< s_loadBalancersNumber; i++)
				s_clientCertAlias.add(i, clientCertAlias );
		}
	
		if(useOldVersion != true) // For new version
		{
			for (int i= 0; i<s_loadBalancersNumber; i++) {
				clientCertAlias = getConfigValue(props, "Client_Cert_Alias." + String.valueOf(i+1), false);
				if(clientCertAlias != null){
					// When the tier lies beyond the current size, setSize(i) pads the earlier
					// tiers with null before appending. Example with three tiers and only
					// Client_Cert_Alias.2: setSize(1) gives [null], and the add gives [null,
					// alias]. Tier 3 has no entry at all, so readers must check the size.
					if(s_clientCertAlias.size() <= i){
						s_clientCertAlias.setSize(i);
						s_clientCertAlias.add(i, clientCertAlias);
					}
					else{
						s_clientCertAlias.set(i, clientCertAlias );
					}
				}
			}
		}
 


		s_clientCertPass = new Vector(s_loadBalancersNumber);
		// Filled by the same rules as the alias Vector above, including null padding.
		String clientCertPass = getConfigValue(props, "Client_Cert_Passphrase", false);
		if(clientCertPass != null)
		{
			for (int i=0; i< s_loadBalancersNumber; i++)
				s_clientCertPass.add(i, clientCertPass);
		}
	
		if(useOldVersion != true) // For new version
		{
			for (int i= 0; i<s_loadBalancersNumber; i++) {
				clientCertPass = getConfigValue(props, "Client_Cert_Passphrase." + String.valueOf(i+1), false);
				if(clientCertPass != null){
					if(s_clientCertPass.size() <= i){
						s_clientCertPass.setSize(i);
						s_clientCertPass.add(i, clientCertPass);
					}
					else{
						s_clientCertPass.set(i, clientCertPass);				
					}
				}
			}
		}

		// Key store settings are read only for 2.2 and 2.4; for 2.1 these Vectors stay empty.
		s_keyStoreLocation = new Vector(s_loadBalancersNumber);
		if(useOldVersion != true) // For new version
		{
			String keyStoreLocation = getConfigValue(props, "Key_Store_Location", false);
			if(keyStoreLocation != null)
			{
				for (int i=0; i< s_loadBalancersNumber; i++)
					s_keyStoreLocation.add(i, keyStoreLocation);
			}
			
			for (int i= 0; i<s_loadBalancersNumber; i++) {
				keyStoreLocation = getConfigValue(props, "Key_Store_Location." + String.valueOf(i+1), false);
				if(keyStoreLocation != null){
					if(s_keyStoreLocation.size() <= i){
						s_keyStoreLocation.setSize(i);
						s_keyStoreLocation.add(i, keyStoreLocation);
					}
					else{
						s_keyStoreLocation.set(i, keyStoreLocation);
					}
				}
			}
		}
 

		s_keyStorePass = new Vector(s_loadBalancersNumber);
		if(useOldVersion != true) // For new version
		{
			String keyStorePass = getConfigValue(props, "Key_Store_Password", false);
			if(keyStorePass != null)
			{
				for (int i=0; i< s_loadBalancersNumber; i++)
					s_keyStorePass.add(i, keyStorePass);
			}
			
			for (int i= 0; i<s_loadBalancersNumber; i++) {
				keyStorePass = getConfigValue(props, "Key_Store_Password." + String.valueOf(i+1), false);
				if(keyStorePass != null){
					if(s_keyStorePass.size() <= i){
						s_keyStorePass.setSize(i);
						s_keyStorePass.add(i, keyStorePass);
					}
					else{
						s_keyStorePass.set(i, keyStorePass);
					}
				}
			}
		}

		final boolean EDGE_SECURED_DISABLED = true;
		if(useOldVersion != true) // For new version
		{
			// Created empty for 2.2 and 2.4 and not filled in this method; for 2.1 it remains
			// null.
			s_edgeSecureName = new Vector(s_loadBalancersNumber);
		}
		
		if(useOldVersion != true) // For new version
		  {
			// Converted to whole seconds. Bare numbers mean seconds, so "100" and "100s" both give
			// 100, and "500ms" gives 0 after integer division.
			s_clusterSynchronizationDelay = parseDuration( getConfigValueOrDefault(props, "Cluster_Synchronization_Delay","100s"),"s")/1000;
		  }

		//Symmetric Key Caching
		if(useOldVersion != true) // For new version
		{
		  // Accepts no, tcp_ok or yes in any case. Any other text leaves the field at its initial
		  // disabled value.
		  String keyCacheEnabled = getConfigValueOrDefault(props, "Symmetric_Key_Cache_Enabled", "no");
			if (keyCacheEnabled.compareToIgnoreCase("no")==0)
				s_keyCacheEnabled = KEY_CACHE_DISABLED;
			else if (keyCacheEnabled.compareToIgnoreCase("tcp_ok")==0) 
				s_keyCacheEnabled = KEY_CACHE_ENABLED_TCP_OK;
			else if (keyCacheEnabled.compareToIgnoreCase("yes")==0) {
				// Make sure we are using ssl before allowing this. 
				for (int i = 0; i < s_protocol.size(); i++) {
					// yes requires every tier to use a code other than 0, so a single tcp tier
					// makes the whole load fail; mock tiers pass this check.
					if(((Integer) s_protocol.elementAt(i)).intValue() == 0) {
						logger.error("parseConfig", "Cannot enable key caching over unsecured connection. Please "
								+ "set your protocol to ssl to use key caching. If you wish to override this "
								+ "restriction, set the Key_Cache_Enabled to tcp_ok.");
						throw new InvalidConfigValueException("Cannot enable key caching over unsecured connection.");
					}
				}
				s_keyCacheEnabled = KEY_CACHE_ENABLED;
			}
		}

		//Assymetric Key Caching	
		if(useOldVersion != true) // For new version
		{
		  // Same rules and the same tier check as symmetric caching, but the result is stored in
		  // a_keyCacheEnabled.
		  String atemp_keyCacheEnabled = getConfigValueOrDefault(props, "Asymmetric_Key_Cache_Enabled", "no");
			if (atemp_keyCacheEnabled.compareToIgnoreCase("no")==0)
				a_keyCacheEnabled = KEY_CACHE_DISABLED;
			else if (atemp_keyCacheEnabled.compareToIgnoreCase("tcp_ok")==0) 
				a_keyCacheEnabled = KEY_CACHE_ENABLED_TCP_OK;
			else if (atemp_keyCacheEnabled.compareToIgnoreCase("yes")==0) {
				// Make sure we are using ssl before allowing this. 
				for (int i = 0; i < s_protocol.size(); i++) {
					if(((Integer) s_protocol.elementAt(i)).intValue() == 0) {
						logger.error("parseConfig", "Cannot enable key caching over unsecured connection. Please "
								+ "set your protocol to ssl to use key caching. If you wish to override this "
								+ "restriction, set the Key_Cache_Enabled to tcp_ok.");
						throw new InvalidConfigValueException("Cannot enable key caching over unsecured connection.");
					}
				}
				a_keyCacheEnabled = KEY_CACHE_ENABLED;
			}
		}
	
		
		// Symmetric Key cache expiry
		if(useOldVersion != true) // For new version
		{
			// As with the cluster delay, bare numbers mean seconds, and the result is whole
			// seconds.
			s_keyCacheExpiry = parseDuration( getConfigValueOrDefault(props, "Symmetric_Key_Cache_Expiry", "43200s"),"s")/1000;
		}
		if(useOldVersion != true) // For new version
		{
			try {
				// Stays in milliseconds; the default -1 passes through parseDuration unchanged.
				s_local_cipher_expiry_timeout = parseDuration(getConfigValueOrDefault(props, "Local_Cipher_Cache_Expiry", "-1"),"ms");
			} catch (NumberFormatException e) {
				throw new InvalidConfigValueException("Invalid Local_Cipher_Cache_Expiry property in DalberexNAE.properties");
			}
		}

		//Persistent Key Caching	
                if(naeVersion.equals(s_new_providerVersion) && s_keyCacheEnabled != KEY_CACHE_DISABLED)
                {
                  // Read only for version 2.4 with symmetric key caching on. Values other than yes
                  // or no leave the flag at false.
                  String persistCacheEnabled = getConfigValueOrDefault(props, "Persistent_Cache_Enabled", "no");
                        if (persistCacheEnabled.compareToIgnoreCase("no")==0)
                                s_persistCacheEnabled = false;
                        else if (persistCacheEnabled.compareToIgnoreCase("yes")==0)
                                s_persistCacheEnabled = true;
                }


		// Persistent Key cache expiry
		if(naeVersion.equals(s_new_providerVersion) && s_persistCacheEnabled == true)
		{
                       	// Converted to seconds, e.g. "1h" gives 3600000 ms and then 3600.
                       	s_persistCacheExpiryKeys  = parseDuration( getConfigValueOrDefault(props, "Persistent_Cache_Expiry_Keys", "43200s"),"s")/1000;
                }
		
                // Locating Persistent Key Cache Location
                if(naeVersion.equals(s_new_providerVersion) && s_persistCacheEnabled == true)
                {
			//Persistent Cache Directory
			s_persistCacheDirectory = getConfigValue(props, "Persistent_Cache_Directory", true);

			//Assign a trailing path separator to directory if missing
			String separator = System.getProperty("file.separator");
			// getConfigValue was called with mandatory true, so the directory is non-null here; a
			// path already ending in the separator is left unchanged.
			if(!s_persistCacheDirectory.endsWith(separator)) {
				s_persistCacheDirectory = s_persistCacheDirectory.concat(separator);
			}
		}

		// Locating Persistent Key Cache Size
                if(naeVersion.equals(s_new_providerVersion) && s_persistCacheEnabled == true)
                {
			// A plain integer with no unit suffix.
			s_persistCacheMaxSize = Integer.parseInt(getConfigValueOrDefault(props, "Persistent_Cache_Max_Size", "100"));
			if (s_persistCacheMaxSize < -1) {
					throw new NAEException("Negative value less than -1 is not Allowed for Persistent_Cache_Max_Size");
			}
		}

		//FIPS
        value = getMandatoryConfigValue(props, "FIPS_Mode");
		// FIPS_Mode is mandatory, but an unknown value is changed to off with a warning rather
		// than rejected.
		if ( value.compareToIgnoreCase("off") != 0 && value.compareToIgnoreCase("on") != 0){
			logger.warn("parseConfig", "FIPS_Mode property is set to invalid value: {}. The allowed values are 'on' or 'off'. "
					+ "Setting FIPS_Mode to 'off'.", value);
			value = "off";
		} 
		if (value.compareToIgnoreCase("off") == 0)
			s_fipsMode = false;
		else if (value.compareToIgnoreCase("on") == 0) {
			// FIPS stays on only with version 2.4, symmetric key caching enabled and os.name equal
			// to linux in any case; every other combination logs a warning and turns it off.
			if(naeVersion.equals(s_new_providerVersion) && s_keyCacheEnabled != KEY_CACHE_DISABLED) { 
				if(System.getProperty("os.name").compareToIgnoreCase("linux") != 0) {
					logger.warn("parseConfig", "FIPS operations are not available on {} platform, continue with FIPS mode off.",
							System.getProperty("os.name"));
					s_fipsMode = false;
				} else {
					s_fipsMode = true;
				}
			} else {
				logger.warn("parseConfig", "FIPS operations are not available in remote mode, continue with FIPS mode off.");
				s_fipsMode = false;
			}
		}


		// Local JCE
		if(useOldVersion != true) // For new version
		{
			// The local crypto provider is read only for 2.2 and 2.4.
			s_JCEProvider = getConfigValue(props, "Local_Crypto_Provider", false);	
			// Local crypto needs a different provider, so naming DalberexProvider is rejected.
			if (s_JCEProvider != null && s_JCEProvider.equals("DalberexProvider")){
				throw new InvalidConfigValueException("DalberexProvider does not support local crypto.");
			}
			// When either cache is enabled and no provider is named, one is chosen from the
			// running JVM: IBMJCE if java.vm.info or java.vm.vendor contains IBM, otherwise
			// SunJCE.
			if ( (s_JCEProvider == null || s_JCEProvider.equals("")) && 
				(s_keyCacheEnabled != KEY_CACHE_DISABLED || a_keyCacheEnabled != KEY_CACHE_DISABLED) )
			{
				// Check if the env is IBM
				if( (System.getProperty("java.vm.info") != null && 
					 System.getProperty("java.vm.info").indexOf("IBM") >= 0)
				    || (System.getProperty("java.vm.vendor") != null && 
					System.getProperty("java.vm.vendor").indexOf("IBM") >= 0) )
				{
					s_JCEProvider = "IBMJCE";
				}
				else // Use Sun as default provider.
				{
					s_JCEProvider = "SunJCE";
				}
			}
			// The named or chosen provider must already be registered with java.security.Security;
			// an empty name skips this check.
			if (s_JCEProvider != null && !s_JCEProvider.equals("") && Security.getProvider(s_JCEProvider) == null){
				throw new InvalidConfigValueException("JCE provider " + s_JCEProvider +
						" for local crypto is not loaded.");
			}
		}

		// Only property names are logged, values may hold passphrases
		logger.debug("parseConfig", "param props = {}", props == null ? null : props.stringPropertyNames());
		// These suffixes fall back to Private and Public when absent or empty.
		s_privateKeyGenSuffix= getConfigValueOrDefault(props,"KMIP_Private_Suffix","Private");
		s_publicKeyGenSuffix= getConfigValueOrDefault(props,"KMIP_Public_Suffix","Public");
		logger.exit("parseConfig");
	}
	
	/**
	 * Never throws: each problem is printed to standard error and the method returns. Fields are
	 * assigned in the order IP, port, protocol, and a return at any step leaves the later ones
	 * unset.
	 */
	private static void parseSysLog(Properties props)
	{
		// Sys log
		Integer sysport;
		String sys_port_str = null;
		String sys_protocol = null;
		
		try
		{
			String syslogIp = getConfigValue(props, "SysLog_IP", false);
			// An absent or empty SysLog_IP disables syslog without any message.
			if (syslogIp == null || syslogIp.isEmpty())
				return;
			if (!validateIPaddress(syslogIp)){
				// Empty value of SyslogIp will exit silently. If value is neither empty nor valid then an
				// invalid SysLog IP error is printed.
				if(syslogIp.isEmpty())
					return;
				System.err.println("Invalid SysLog IP");
				return; //we will not throw exception for SysLog
			}
			else {
				s_sysLogIp = syslogIp;
			}
			sys_port_str = getConfigValue(props, "SysLog_Port" , false);
			sys_protocol = getConfigValue(props, "SysLog_Protocol" , false);
		}
		catch(Exception e)
		{
			System.err.println("Could not configure SYSLog, Invalid data " + e.getMessage() );
			return;
		}
		
		// An empty SysLog_Port returns before SysLog_Protocol is applied, so the protocol is not
		// stored either.
		if(sys_port_str != null)
		{
			if(sys_port_str.isEmpty())
			{
				return;
			}
			try {
				sysport = new Integer(sys_port_str);
			} catch (Exception e) {
				System.err.println("Invalid value in SysLog Port " + e.getMessage());
				return;
			}
			if (sysport.intValue() < 0 || sysport.intValue() > 65535) {
				System.err.println("Invalid value in SysLog Port ");
				return;
			}
			else
				s_syslLogPort = sysport;
		}

		if(sys_protocol != null)
		{
			if(sys_protocol.isEmpty())
			{
				return;
			}
			s_sysLopProtocol = sys_protocol;
		}
	}

	/**
	 * Only the JVM property is read. Unparsable text prints a message and falls back to 8192, and
	 * any number other than 4096 or 8192, such as 16384, is silently replaced by 8192.
	 */
	private static void configureBufferSize(){

		String output = System.getProperty("com.dalberex.security.nae.BUFFER_SIZE", "8192");
		
		try {
			s_buffer_size = Integer.parseInt(output);
		} catch (Exception ex){
			System.err.println("Invalid value for bufferSize");
			s_buffer_size = 8192;
		}
		if(s_buffer_size != 8192 && s_buffer_size != 4096){
			s_buffer_size = 8192;
		}
	}

	/**
	 * A system property named "com.dalberex.security.nae." + key takes precedence over the file, so
	 * any setting can be supplied without a properties file. Values are trimmed. A missing
	 * mandatory key throws, and the message depends on whether the file was loaded.
	 */
	private static String getConfigValue(Properties prop, String key,
			boolean mandatory) throws InvalidConfigValueException {
		String output = null;

		output = System.getProperty("com.dalberex.security.nae." + key);
		if (output == null && prop != null) {
			output = prop.getProperty(key);
		} 
		// This check runs before trimming, so a mandatory key present with an empty value is
		// accepted and returned as an empty string.
		if (output == null && mandatory == true) {
			if (prop == null) {
				throw new InvalidConfigValueException("System property com.dalberex.security.nae." 
						+ key
						+ " is not set and DalberexNAE.properties file is "
						+ "not found. Please install DalberexNAE.properties "
						+ "file in the same directory where you installed "
						+ "DalberexNAE.jar or set all of the NAE properties "
						+ "using System.setProperty().");
			} else {
				throw new InvalidConfigValueException("Invalid or missing "
						+ key + " property in DalberexNAE.properties.");
			}
		}
		// Trimming happens after the lookup, so a value made only of spaces comes back as an empty
		// string, which getConfigValueOrDefault treats as absent.
		if(output != null)
		{
			output = output.trim();
		}
		return output;
	}

	private static String getMandatoryConfigValue(Properties prop, String key)
			throws InvalidConfigValueException {
		return getConfigValue(prop, key, true);
	}
	
	/**
	 * Empty and absent values both yield defaultValue; e.g. a line "Protocol=" in the file gives
	 * "tcp".
	 */
	private static String getConfigValueOrDefault(Properties prop, String key,
			String defaultValue) throws InvalidConfigValueException {
		String toReturn = getConfigValue(prop, key, false);
		if (toReturn == null || toReturn.equals("")) {
			toReturn = defaultValue;
		}
		return toReturn;
	}

	// split IP address list by ":"
	private static Vector splitIPList(String ipList) throws IOException {

		Vector v = new Vector();
		if (ipList != null) {
		StringTokenizer st = new StringTokenizer(ipList, ":");
		 
		  while (st.hasMoreElements()) {
		   Object next = st.nextElement();
		v.addElement(next);
 
		  }
		}
		return v;
	}

	// return total milliseconds from a value with an optional "ms", "s", "m", "h" or "d" suffix;
	// without a suffix the given unit is used
	private static long parseDuration(String time, String unit) {
		// The ms check must come first, since a value ending in ms also ends in s. The number is
		// the text before the first occurrence of the suffix, e.g. "2m" gives 2*60*1000 = 120000.
		// With no suffix, the unit argument picks the multiplier, and an unknown unit returns 0.
		// Non-numeric text throws NumberFormatException.
		long returnValue = 0;
		if (time.endsWith("ms"))
			returnValue = Long.valueOf(time.substring(0, time.indexOf("ms")));
		else if (time.endsWith("s"))
			returnValue = (Long.valueOf(time.substring(0, time.indexOf("s"))))*1000;
		else if (time.endsWith("m"))
			returnValue = (Long.valueOf(time.substring(0, time.indexOf("m"))))*60*1000;
		else if (time.endsWith("h"))
			returnValue = (Long.valueOf(time.substring(0, time.indexOf("h"))))*60*60*1000;
		else if (time.endsWith("d"))
			returnValue = (Long.valueOf(time.substring(0, time.indexOf("d"))))*60*60*24*1000;
		else if (unit.equals("ms"))
			returnValue = (Long.valueOf(time));
		else if (unit.equals("s"))
			returnValue = ((Long.valueOf(time)))*1000;
		else if (unit.equals("m"))
			returnValue = ((Long.valueOf(time)))*60*1000;
		else if (unit.equals("h"))
			returnValue = ((Long.valueOf(time)))*60*60*1000;
		else if (unit.equals("d"))
			returnValue = ((Long.valueOf(time)))*60*60*24*1000;

		return returnValue;
	}

}
