/*
 * Reads the provider's settings once per process into public static fields that the rest of the
 * code reads directly. loadProperties picks the source: an injected stream, a path from one of two
 * system properties, or a properties file beside the jar. loadPropertiesFile then sets up syslog
 * and logging, counts the server tiers, and fills per-tier vectors for ports, protocol, pool size,
 * timeouts and credentials, followed by cache, FIPS and local provider settings. Every key goes
 * through getProperty, so a system property with the "com.dalberex.security.nae." prefix overrides
 * the file. initExternalLogger and initPropertiesFileInputStream must run before loadProperties to
 * have any effect on it.
 */
package com.dalberex.internal.config;

import com.dalberex.internal.enums.LogParams;
import com.dalberex.internal.ilc.DalberexLogService;
import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.ilc.DalberexUtils;
import com.dalberex.security.nae.NAEException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class Config {
	
	static String jarNamePattern = ".*\\\\*CADP_for_JAVA-" + "\\d\\.\\d\\.\\d\\.jar$"; 
	
	
	
	public static final String ROUND_ROBIN = "round-robin";
	
	public static final String RANDOM = "random";
	
	public static String PBE_KEYGEN_ALGO = "PBEWithHmacSHA1AndAES_256";
	public static String PBE_ENC_ALGO = "PBEWithHmacSHA1AndAES_256";
	public static int PBE_KEY_SIZE = 256;
	public static String MESSAGE_DIGEST_ALGO = "SHA-256";
	public static String KEY_MAC_ALGO = "HmacSHA256";
	public static int KEY_MAC_LENGTH = 32;
    /**
     * Compared against logLevel in lower case, so WARN or Warn pass, while MEDIUM, HIGH and LOW
     * are not in the list.
     */
    private static List<String> validLogLevels = Arrays.asList ("warn", "info", "none", "error","debug");
	
	public static final String JAVA_VENDOR = System.getProperty("java.vendor");
	/**
	 * Evaluated once at class load from java.vendor: a vendor string starting with "IBM" yields
	 * "IBMJCE", and anything else yields "SUN".
	 */
	public static final String JAVA_VENDOR_KEYSTORE_PROVIDER = JAVA_VENDOR.startsWith("IBM") ? "IBMJCE" : "SUN";
	
	public static final List<String> BLACKLIST_PROTOCOLS = Arrays.asList(new String[]{"SSLv2Hello", "TLSv1", "TLSv1.1", "SSLv3"});
	
	 /**
     * Root application logger.
     */
    public static DalberexLogService rootLogger;

	/**
	 * Stays null until loadPropertiesFile creates it, which happens before that method's first log
	 * call.
	 */
	static DalberexLogger logger = null;
	
	/**
	 * The Version value as read; only 2.1, 2.2 and 2.4 get past loadPropertiesFile, and the
	 * persistent cache settings are read only when it equals 2.4.
	 */
	private static String naeVersion;
	
	/**
	 * Compared case-insensitively with "true"; when it matches, a non-empty server list whose host
	 * names do not resolve is still accepted.
	 */
	public static String ignore_DNS_Resolution_Failure = "false";
	
	/**
	 * List of IPs of the load balancers to use. The first ip of the array will be used in normal
	 * conditions. If that ip encounters faults against the related load balancer, then
	 * the second ip will be used, etc. In each element of the array there can be one or many ips
	 * colon separated.
	 */
	public static Vector[] s_IP;

	public static String s_sysLogIp;

	/**
	 * Stays 0 when no syslog port is configured, and is reset to 0 when the reachability check
	 * fails.
	 */
	public static int s_syslLogPort = 0;

	/**
	 * Set from SysLog_Protocol only after the reachability checks pass, and reset to the empty
	 * string when they fail.
	 */
	public static String s_sysLopProtocol;

	public static String s_sysLogSSLTLSKeyStoreLocation;

	public static String s_sysLogSSLTLSKeyStorePassword;

	/**
	 * List of ports to use when interacting with the related load balancer.
	 */
	public static Vector s_port;
	
	/**
	 * Holds one KMIP_Port value per tier, copied from the single KMIP_Port key; it stays empty
	 * when that key is absent, and it has no numbered per-tier override.
	 */
	public static Vector s_kmip_port;
			

	/**
	 * Port to use when interacting with the load balancer for SQL traffic.
	 */
	public static int s_sqlPort = 0;
	
	/**
	 * List of protocols to use when interacting with the related load balancer. A value of 1
	 * means the secured protocol will be used.
	 */
	public static Vector s_protocol;

	/**
	 * Holds Use_Persistent_Connections, which is yes by default.
	 */
	public static boolean s_usePersistentConn;

	/**
	 * List of the size of the connections pools - one for each load balancer.
	 */
	public static Vector s_sizeOfPool;

	/**
	 * List of connection timeouts for the sockets - one for each load balancer.
	 */
	public static Vector s_connectTimeout;
	
	/**
	 * List of idle timeouts for the sockets - one for each load balancer.
	 */
	public static Vector s_connectIdleTimeout;
	
	/**
	 * List of retry timeouts for unsuccessful connection attempts - one for each load balancer.
	 */
	public static Vector s_connectRetryTimeout;
	
	/**
	 * List of retry intervals for unsuccessful connection attempts - one for each load balancer.
	 */
	public static Vector s_connectRetryInterval;
	
	/**
	 * List of retry intervals for read operation when server is unreachable - one for each load balancer.
	 */
	public static Vector s_connectReadTimeout;
	
	/**
	 * Holds Maximum_Server_Retry_Period as a plain integer, read only when Version is not 2.1.
	 */
	public static int s_maxServerRetryPeriod=0;
	
	/**
	 * The cache entry expiry interval for locally cached ciphers. 
	 * Default value is -1: local cipher are cached forever.
	 * Value = 0 means Don't cache  
	 * Value > 0 means please expire each local cipher at after this time interval (in milliseconds)
	 */
	public static long s_local_cipher_expiry_timeout;

	/**
	 * The version to use for the provider. Allowed:
	 * 2.1, 2.2, 2.4
	 */
	public static final String s_new_providerVersion = "2.4";	// versions are of the format major.minor, e.g. "2.2"
	/**
	 * Version values accepted: this one and s_new_providerVersion use the numbered NAE_IP.N keys,
	 * while s_old_providerVersion uses NAE_IP, NAE_IP_Secondary and NAE_IP_Tertiary.
	 */
	public static final String s_providerVersion = "2.2";
	public static final String s_old_providerVersion = "2.1";

	/**
	 * Alias of the client cert in the keystore. The list contains this alias for every load balancer.
	 */
	public static Vector s_clientCertAlias;
	
	/**
	 * Passphrase associated to the client cert in the keystore. The list contains this passphrase
	 * for every load balancer.
	 */
	public static Vector s_clientCertPass;
	
	/**
	 * Holds Key_Store_Location per tier and is filled only when Version is not 2.1; it may be
	 * shorter than s_loadBalancersNumber or hold null gaps, because of the padding in
	 * loadPropertiesFile.
	 */
	public static Vector s_keyStoreLocation;
	
	/**
	 * Holds Key_Store_Password per tier, built the same way as s_keyStoreLocation.
	 */
	public static Vector s_keyStorePass;

	/**
	 * Created empty when Version is not 2.1 and left untouched for 2.1; loadPropertiesFile adds
	 * nothing to it.
	 */
	public static Vector s_edgeSecureName;

	/**
	 * Holds the raw Log_Level text, NONE by default. The list check is case-insensitive, while the
	 * MEDIUM, HIGH and LOW checks match exact case.
	 */
	public static String logLevel = null;
	
	/**
	 * Holds the Key_non_exportable_policy text, "no" when absent or empty; it is stored without
	 * any check.
	 */
	public static String Key_non_exportable_policy = null;

	/**
	 * Indicates what key caching strategy the user wants. Current options are:
	 *   disabled - no key caching
	 *   enabled - key caching enabled, no resuming after a failover
	 *   enabled_tcp_ok - key caching enabled, unsecure channel is ok for resuming after a failover
	 */
	public static int KEY_CACHE_DISABLED=0;
	public static int KEY_CACHE_ENABLED=1;
	public static int KEY_CACHE_ENABLED_TCP_OK=2;
	
	/**
	 * Indicates the key caching strategy currently in use, as set by the user.
	 */
	public static int s_keyCacheEnabled= KEY_CACHE_DISABLED;
	/**
	 * Holds Asymmetric_Key_Cache_Enabled, mapped onto the same three KEY_CACHE_* values as
	 * s_keyCacheEnabled.
	 */
	public static int a_keyCacheEnabled= KEY_CACHE_DISABLED;

	/**
	 * Key caching expiry time in seconds
	 */
	public static long s_keyCacheExpiry = 60;

	/**
	 * Name of local key caching JCE provider
	 */
	public static String s_JCEProvider = null;

	/**
	 * Round Robin or Random
	 */
	public static String s_lbalg = null;
	
	/**
	 * Central Java secure random instance.
	 */
	public static SecureRandom s_globalRandom = new SecureRandom();

	/**
	 * Indicates the parsing of the properties file(s) is done. 
	 */
	private static boolean propertiesLoaded = false;
	
	/**
	 * Local cache key persistence 
	 */
	public static String s_persistCacheDirectory = null;
	/**
	 * Persistent cache key expiry in seconds. It is replaced only when Version is 2.4 and the
	 * persistent cache is on, and a parsed 0 falls back to 43200.
	 */
	public static long s_persistCacheExpiryKeys = 43200;
	/**
	 * Turned on only when Version is 2.4, symmetric key caching is not disabled and
	 * Persistent_Cache_Enabled is yes.
	 */
	public static boolean s_persistCacheEnabled =false;
	public static char[] s_persistCachePassphrase =null;
	
	
	/**
	 * 
	 * Persistent Cache Max Size
	 */
	
	 public static int s_persistCacheMaxSize = 100;

	/**
	 * Delay time between cluster synchronization.
	 * Default 170 sec.
	 */
		public static long s_clusterSynchronizationDelay = 170;
	
	/**
	 * Number of load balancers configured. All the lists related to the load balancers
	 * have s_loadBalancersNumber items.
	 */
	public static int s_loadBalancersNumber = 0;

	
	/**
	 * True only when FIPS_Mode is on, Version is 2.4, symmetric caching is enabled and os.name
	 * equals linux ignoring case.
	 */
	public static boolean s_fipsMode = false;
	/**
	 * Holds Verify_SSL_Certificate: yes gives true, no or absent gives false, and any other text
	 * is rejected.
	 */
	public static boolean s_verifySSLCert = false;
	/**
	 * Holds SSL_Handshake_Timeout in milliseconds; -1, the default, is the only negative value
	 * allowed.
	 */
	public static long s_handshakeTimeout = -1;
	
	/**
	 * Path chosen by loadProperties. It is null when neither system property is set and the jar
	 * location does not match the file URL pattern.
	 */
	public static String s_propertyFilePath = null;

	/**
	 * Name of kmip object will have Public as suffix.
	 */
	public static String s_publicKeyGenSuffix = "Public";
	
    /**
	 * Name of kmip object will have Private as Suffix.
	 */
    public static String s_privateKeyGenSuffix = "Private"; 
	
	/**
	 * Holds Credentials_Encrypted as yes/no, no by default.
	 */
	public static boolean s_isCredentialsObsfuscationEnabled = false;
	
	/**
	 * Holds Passphrase_Encrypted as yes/no, no by default.
	 */
	public static boolean s_isPassphraseObsfuscationEnabled = false;
	
	/**
	 * Holds Use_Etoken as yes/no, no by default; s_eTokenName is set independently from
	 * Etoken_Name.
	 */
	public static boolean s_iseTokenEnabled = false;
	
	public static String s_eTokenName;
	
	
	/**
	 * Only 4096 or 8192 are kept; initBufferSize reads the value from a system property, never
	 * from the file.
	 */
	public static int s_buffer_size= 8192;
	
	public static boolean s_checkPersistenceCacheFirst = true; 
	
	
    /**
     * Set only through initKeyStore; nothing in this class reads it.
     */
    public static KeyStore keystore ;
    
	/**
	 * Stores the logger in both this class and DalberexLogger. Once it is set, loadPropertiesFile
	 * skips its own logging initialization, so it must be called before loadProperties.
	 */
	synchronized public static void initExternalLogger(DalberexLogService rootLogger) {
		Config.rootLogger = rootLogger;
		DalberexLogger.rootLogger = rootLogger;
	}
	/**
	 * Holds Symmetric_Key_Cache_AutoRefresh_Interval in seconds, read only when
	 * DalberexUtils.isCachingEnabled() is true; otherwise it keeps its previous value.
	 */
	public static long refreshCache_interval;
	/**
	 * Suffix to be used with the asymmetric public key name.
	 */
	public static String asymm_public_suffix = "$$public";

	/**
	 * Suffix to be used with the asymmetric private key name.
	 */
	public static String asymm_private_suffix = "$$private";
	
	/**
	 * Optional source that takes precedence over any file. loadPropertiesFile closes it and sets
	 * it back to null, so it serves one load only.
	 */
	public static InputStream propFileInputStream;


	/**
	 * Loads parameters from the property file 
	 * @throws InvalidConfigValueException 
	 * @throws URISyntaxException 
	 * @throws IOException 
	 **/
	public synchronized static void loadProperties() throws IOException, InvalidConfigValueException, URISyntaxException {
		String filePattern = "file:" + File.separator + File.separator + "*";
		Pattern urlStart = Pattern.compile(filePattern);
		// Later calls return at once. The flag is set only after loadPropertiesFile returns
		// normally, so a load that threw can be retried.
		if (propertiesLoaded) {
			return;
		}
		
		// Lookup order: the CADP_for_JAVA system property, then the DalberexNAE system property,
		// then the file next to the jar.
		s_propertyFilePath = System.getProperty("com.dalberex.security.nae.CADP_for_JAVA_Properties_Conf_Filename");
		if(s_propertyFilePath == null) {
			s_propertyFilePath = System.getProperty("com.dalberex.security.nae.DalberexNAE_Properties_Conf_Filename");
		}
		if(s_propertyFilePath==null){
			// Finds where this class was loaded from. For a jar, the decoded URL looks like
			// jar:file:/opt/app/lib/x.jar!/com/..., and cutting at "!" leaves the jar URL.
			String cname = Config.class.getName().replace(".", "/") + ".class";
			String uri = URLDecoder.decode(Config.class.getClassLoader().getResource(cname).toString(), "UTF-8");
			File jarFile = new File(uri.indexOf("!") < 0 ? uri : uri.substring(0,uri.indexOf("!")));
			// Trace: the parent of jar:file:/opt/app/lib/x.jar gives
			// jar:file:/opt/app/lib/CADP_for_JAVA.properties. The regex matches "file:/", and the
			// remainder "opt/app/lib/CADP_for_JAVA.properties" gets a leading separator.
			String propPath = jarFile.getParentFile().getPath()+File.separator+"CADP_for_JAVA.properties";
			Matcher mat = urlStart.matcher(propPath);
			// With no match the path stays null, and loadPropertiesFile only prints a warning,
			// leaving system properties as the only source.
			if(mat.find()){
				s_propertyFilePath = File.separator + propPath.substring(mat.end());	
			}
		}
		loadPropertiesFile(s_propertyFilePath);
		propertiesLoaded = true;
	}
	
	/**
	 * Resolves the text with InetAddress.getByName, so a host name counts as valid when DNS
	 * resolves it, and each call may trigger a lookup. An empty string is rejected first, but null
	 * reaches getByName, which returns the loopback address, so null is accepted.
	 */
	public static boolean validateIPaddress(String addr) {
		
		if((addr != null) && (addr.length()==0 ))
			return false;
			try{
				InetAddress ip = InetAddress.getByName(addr);
				if(ip!=null)
					return true;
				else
					return false;
			}catch(UnknownHostException e){
				return false;
			}
	}
	/**
	 * Null gives false and an empty vector gives true; otherwise every entry must pass
	 * validateIPaddress.
	 */
	private static boolean areIpAddressesValid(Vector ipV) {
		if (ipV == null)
			return false;
		for(int i=0;i< ipV.size();i++){
			if (!validateIPaddress((String)ipV.elementAt(i)))
				return false;
		}
		return true;
	}
	
	
	/**
	 * Fills every static setting from props and system properties, throwing
	 * InvalidConfigValueException on the first bad or missing value; fields assigned before that
	 * point keep their new values. Logging is set up first so that parse warnings can be logged.
	 * The server tiers are counted next, because every per-tier vector is sized and indexed by
	 * s_loadBalancersNumber.
	 */
	private static void loadPropertiesFile(String filename) throws IOException,	InvalidConfigValueException {
		Properties props = null;
		boolean useOldVersion = false;
		InputStream defaultStream = null;
		try {
		// An injected stream wins over the file name, and no file is opened in that case.
		if(propFileInputStream !=null){
			props = new Properties();
			props.load(propFileInputStream);
		}
		else{
		
		if (filename != null) {
			File file = new File(filename);
			// A missing file only prints a warning. props stays null and getProperty then reads
			// system properties alone, so a mandatory key without a system property fails with the
			// install hint.
			if (file.exists()) {
				props = new Properties();
				defaultStream = new FileInputStream(filename);
				props.load(defaultStream);
			}
			else {
				System.err.println("Warning: Property file " + filename + " is missing");
			}
		}
		else {
			System.err.println("Warning: Property file is missing");
		}
		}
		
		} catch (SecurityException ex) {
			System.err.println("Warning: Property file can't be loaded. Exception is captured below:");
			ex.printStackTrace();
		}	finally{
			if(defaultStream!= null)
			defaultStream.close();
		if(propFileInputStream !=null){
			propFileInputStream.close();
			propFileInputStream = null;
		}
		}
		
		// Reading logger parameters
		logLevel = getPropertyOrDefault(props, "Log_Level", "NONE");
		// Null when absent, which also stops the prefix and suffix below from being applied.
		String logfile = getPropertyOrDefault(props, "Log_File", null);
		String logPrefix =null;
		String logSuffix = null;
		
		// Prefix and suffix come from system properties and apply only when Log_File is set; for
		// example, prefix a_, file cadp.log and suffix .1 give a_cadp.log.1.
		if((logPrefix = System.getProperty("DALBEREX_LOGFILE_PREFIX")) != null && logfile != null){
			logfile = logPrefix.concat(logfile);
		}
		
		if((logSuffix = System.getProperty("DALBEREX_LOGFILE_SUFFIX")) != null && logfile != null){
			logfile = logfile.concat(logSuffix);
		}
		
		
		
		// Read with getProperty rather than getPropertyOrDefault, so only an absent key defaults
		// to Daily and an empty value stays empty; Log_GMT and Log_Config_Advanced pass null when
		// absent.
		String logRotation = getProperty(props, "Log_Rotation", false );
		if(logRotation == null){
			logRotation = "Daily";
		}
		
		
		String logSize = getPropertyOrDefault(props,"Log_Size_Limit","100k") ;
		String logGMT = getProperty(props,"Log_GMT",false) ;
		// Set to -1 when the key is absent or empty.
		String backupIndex = getPropertyOrDefault(props,"Log_MaxBackupIndex","-1") ;
		String advLogConfig = getProperty(props,"Log_Config_Advanced",false) ;
		
		
		
		try {
			// The syslog fields are filled before the logging setup, and the fallback below checks
			// those fields to decide whether to retry without syslog.
			configureSyslog(props);
			
			// initialize logging only if it is not initialized before
			if (rootLogger == null && !logLevel.equalsIgnoreCase("NONE")) {
				disableStatusLogger();
				DalberexLogger.initLogging(logfile, logLevel, logRotation, logSize,backupIndex,logGMT,advLogConfig,false);
				logger = new DalberexLogger(
						"dalberex.internal.config.Config");
				logger.info("parseConfig",
						"*****************************");
			}
		} catch (Exception ex) {

			System.err.println("Unable to create log file : Cause 1: "
					+ ex.getMessage());
			
			try {
				//remove the Logger as it is not successful
			if(s_sysLogIp !=null && s_sysLogIp.length() > 0 || s_syslLogPort !=0 
					|| s_sysLopProtocol !=null && s_sysLopProtocol.length() > 0) {
				
				// The syslog fields are cleared, and the root logger is removed from the logging
				// library's configuration through reflection, before the second initLogging call,
				// so that call runs without them.
				s_sysLogIp = "";
				s_syslLogPort = 0;
				s_sysLopProtocol = "";
				Method getContext = DalberexUtils.getMethod(DalberexUtils.getClass(LogParams.LogManager), 
						LogParams.GetContext, boolean.class );
				Object ctx = DalberexUtils.invoke(getContext, null, false);
				
				Method getConfiguration = DalberexUtils.getMethod(DalberexUtils.getClass(LogParams.LoggerContext), 
						LogParams.GetConfiguration);
				Object configration = DalberexUtils.invoke(getConfiguration, ctx, null);
				
				Method removeLogger =  DalberexUtils.getMethod( configration.getClass(), LogParams.RemoveLogger, String.class);
				DalberexUtils.invoke(removeLogger, configration, 
						DalberexUtils.getField(LogParams.LogManager, 
								LogParams.ROOTLOGGERNAME, 
								null));
				
				// update the loggers
				Method updateLoggers = DalberexUtils.getMethod(ctx.getClass(), LogParams.UpdateLoggers);
				DalberexUtils.invoke(updateLoggers, ctx);
				
				// Uses the same arguments as the first attempt except the last flag, which is true
				// on this retry.
				DalberexLogger.initLogging(logfile, logLevel, logRotation, logSize,backupIndex,logGMT,advLogConfig,true);
				logger = new DalberexLogger(
						"dalberex.internal.config.Config");
				logger.info("parseConfig",
						"*****************************");
			}
			
			} catch (Exception exp) {
				System.err.println("Unable to create log file : Cause 2: "
						+ exp.getMessage());
				exp.printStackTrace();
			}
		}
		
		
		// Ensures a logger exists for the rest of the method, even when logging was skipped or
		// both attempts failed.
		if (logger == null) {
			logger = new DalberexLogger(
					"dalberex.internal.config.Config");
		}
		logger.info("parseConfig", "* Starting CADP for JAVA Provider *");
		logger.info("parseConfig", "*****************************");
		logger.entry("parseConfig");
		
		// MEDIUM gets both this warning and its own below, since it is not in validLogLevels.
		// Neither step changes logLevel here.
		if(logLevel != null && ( !validLogLevels.contains( logLevel.toLowerCase() ) ) ) {
            logger.warn("parseConfig", "Log level is not valid. Configured with default 'WARN'.");

		}
		if(logLevel != null && logLevel.equals("MEDIUM")) {
            logger.warn("parseConfig", "Log level is not correct. It has been changed to match new parameter. Please set Log_Level as 'WARN' instead of 'MEDIUM'.");
		} else if(logLevel != null && logLevel.equals("HIGH")) {
            logger.warn("parseConfig", "Log level is not correct. It has been changed to match new parameter. Please set Log_Level as'INFO' instead of 'HIGH'.");

		} else if(logLevel != null && logLevel.equals("LOW")) {
			
            logger.warn("parseConfig", "Log level is not correct. It has been changed to match new parameter.  Please set Log_Level as 'ERROR' instead of 'LOW'.");

		}
		// only property names are logged, values may hold passwords
		logger.debug("parseConfig", "System props = "
				+ System.getProperties().stringPropertyNames().toString());
		// Mandatory: without Version the method throws before any server setting is touched.
		naeVersion = getMandatoryProperty(props, "Version");
		
		ignore_DNS_Resolution_Failure =  getPropertyOrDefault(props, "Ignore_DNS_Resolution_Failure", "false");
		
		Key_non_exportable_policy = getPropertyOrDefault(props, "Key_non_exportable_policy", "no");
		
		
		// The buffer size comes from a system property only, so it is read independently of props.
		initBufferSize();

		// 2.2 and 2.4 use numbered per-tier keys, 2.1 sets useOldVersion and uses the unnumbered
		// keys, and any other value is rejected; for example, Version=2.3 throws.
		if (!s_providerVersion.equals(naeVersion) && !s_new_providerVersion.equals(naeVersion) ) {
			if (s_old_providerVersion.equals(naeVersion)) {
				useOldVersion = true;
			} else {
				throw new InvalidConfigValueException("NAE version " + getMandatoryProperty(props, "Version")
						+ " not supported");
			}
		}

		
		// Each tier found below adds one, giving 1 to 3, and every per-tier vector is built with
		// this many entries.
		s_loadBalancersNumber = 0;
		if (useOldVersion) {
			// Parse ip

			// There MUST be one item.
			// There can be more items separated by ":" inside each item.
			Vector primaryIps = parseIpList(getMandatoryProperty(props, "NAE_IP"));
			if (primaryIps == null || primaryIps.isEmpty() || !areIpAddressesValid(primaryIps)) {
				// An empty list always fails. A non-empty list with names that do not resolve
				// passes only when Ignore_DNS_Resolution_Failure is true.
				if(ignore_DNS_Resolution_Failure.equalsIgnoreCase("true") && !primaryIps.isEmpty()){
					// DNS resolution failure is ignored
				}else{
					throw new InvalidConfigValueException("NAE_IP contains invalid IP address(es) in "
						+ "CADP_for_JAVA.properties ");
				}
			}
			// The count is incremented rather than assigned, starting from the 0 it is reset to
			// above.
			s_loadBalancersNumber++;
			
			Vector secondaryIps = parseIpList(getProperty(props, "NAE_IP_Secondary", false));
			if (!areIpAddressesValid(secondaryIps)) {
				if(ignore_DNS_Resolution_Failure.equalsIgnoreCase("true") && !secondaryIps.isEmpty()){
					// DNS resolution failure is ignored
				}else{
					throw new InvalidConfigValueException("NAE_IP_Secondary contains invalid IP address(es) in "
						+ "CADP_for_JAVA.properties");
				}
			}
			if (secondaryIps != null && !secondaryIps.isEmpty()) {
				s_loadBalancersNumber++;
			}
			
			Vector tertiaryIps = parseIpList(getProperty(props, "NAE_IP_Tertiary", false));
			if (!areIpAddressesValid(tertiaryIps)) {
				if(ignore_DNS_Resolution_Failure.equalsIgnoreCase("true") && !tertiaryIps.isEmpty()){
					// DNS resolution failure is ignored
				}else{
					throw new InvalidConfigValueException("NAE_IP_Tertiary contains invalid IP address(es) in "
							+ "CADP_for_JAVA.properties");
				}
			}
			// A tertiary tier requires a secondary one, so s_IP never has a null slot in the
			// middle: counts 1, 2 or 3 fill indices 0, 0-1 or 0-2.
			if (tertiaryIps != null && !tertiaryIps.isEmpty()) {
				if (secondaryIps == null || secondaryIps.isEmpty())
					throw new InvalidConfigValueException("Specifying NAE_IP_Tertiary without specifying NAE_IP_Secondary is illegal.");
				
				s_loadBalancersNumber++;
			}

			// The array length equals the tier count, and index i here is tier i+1 in the numbered
			// keys used elsewhere.
			s_IP = new Vector[s_loadBalancersNumber];
			s_IP[0] = primaryIps;
			if (secondaryIps != null && !secondaryIps.isEmpty()) {
				s_IP[1] = secondaryIps;
			}
			if (tertiaryIps != null && !tertiaryIps.isEmpty()) {
				s_IP[2] = tertiaryIps;
			}
		} else {
			// Can have more Ips list (more load balancers).
			// There MUST be the first one.
			// There can be more items properties NAE_IP.1, NAE_IP.2, NAE_IP.3
			Vector primaryIps = parseIpList(getMandatoryProperty(props, "NAE_IP.1"));
			if (primaryIps == null || primaryIps.isEmpty() || !areIpAddressesValid(primaryIps)) {
				if(ignore_DNS_Resolution_Failure.equalsIgnoreCase("true") && !primaryIps.isEmpty()){
					// DNS resolution failure is ignored
				}else{
					throw new InvalidConfigValueException("NAE_IP.1 contains invalid IP address(es) in "
						+ "CADP_for_JAVA.properties ");
				}
			}
			s_loadBalancersNumber++;
			Vector secondaryIps = parseIpList(getProperty(props, "NAE_IP.2", false));
			if (secondaryIps != null && !areIpAddressesValid(secondaryIps)) {
				if(ignore_DNS_Resolution_Failure.equalsIgnoreCase("true") && !secondaryIps.isEmpty()){
					// DNS resolution failure is ignored
				}else{
					throw new InvalidConfigValueException("NAE_IP.2 contains invalid IP address(es) in "
						+ "CADP_for_JAVA.properties");
				}
			}
			if (secondaryIps != null && !secondaryIps.isEmpty()){
				s_loadBalancersNumber++;
			}
			Vector tertiaryIps = parseIpList(getProperty(props, "NAE_IP.3", false));
			if (tertiaryIps != null) {
				// The order check comes before resolution, so NAE_IP.3 without NAE_IP.2 fails even
				// when its addresses resolve.
				if (!tertiaryIps.isEmpty() && (secondaryIps == null || secondaryIps.isEmpty()))
					throw new InvalidConfigValueException("Specifying NAE_IP.3 without specifying NAE_IP.2 is illegal.");
				if (!areIpAddressesValid(tertiaryIps)) {
				if(ignore_DNS_Resolution_Failure.equalsIgnoreCase("true") && !tertiaryIps.isEmpty()){
					// DNS resolution failure is ignored
				}else{
					throw new InvalidConfigValueException("NAE_IP.3 contains invalid IP address(es) in "
							+ "CADP_for_JAVA.properties");
				}
				}
			}
			if (tertiaryIps != null && !tertiaryIps.isEmpty()) {
				s_loadBalancersNumber++;
			}

			s_IP = new Vector[s_loadBalancersNumber];
			s_IP[0] = primaryIps;
			if (secondaryIps != null && !secondaryIps.isEmpty()) {
				s_IP[1] = secondaryIps;
			}
			if (tertiaryIps != null && !tertiaryIps.isEmpty()) {
				s_IP[2] = tertiaryIps;
			}
		}
		

		// Parse ports
		// If we don't have the secondary ips, the port doesn't end
		// with ".".
		s_port = new Vector(s_loadBalancersNumber);
		// A common NAE_Port, when present, is copied into every tier, and numbered NAE_Port.N keys
		// then replace single entries. The valid range is 0 to 65535 inclusive.
		String port_str = getProperty(props, "NAE_Port", false);
		if (port_str != null) {
			Integer port;
			try {
				port = new Integer(port_str);
			} catch (Exception e) {
				throw new InvalidConfigValueException("Invalid port "
						+ "in CADP_for_JAVA.properties");
			}
			if (port.intValue() < 0 || port.intValue() > 65535)
				throw new InvalidConfigValueException("Invalid port "
						+ "in CADP_for_JAVA.properties");
			for (int i = 0; i < s_loadBalancersNumber; i++)
				s_port.add(i, port);
		}
		if (!useOldVersion) {
			// Without a common port, every NAE_Port.N becomes mandatory, so add(i) appends in
			// order; with one, set(i) overwrites. Example: two tiers with NAE_Port=9000 and
			// NAE_Port.2=9001 give [9000, 9001].
			boolean noDefault = s_port.isEmpty();
			for (int i = 0; i < s_loadBalancersNumber; i++) {
				port_str = getProperty(props, "NAE_Port." + String.valueOf(i + 1), noDefault);
				if (port_str != null) {
					Integer port;
					try {
						port = new Integer(port_str);
					} catch (Exception e) {
						throw new InvalidConfigValueException(
								"Invalid NAE_Port." + String.valueOf(i + 1) + " in "
										+ "CADP_for_JAVA.properties");
					}
					if (port.intValue() < 0 || port.intValue() > 65535)
						throw new InvalidConfigValueException(
								"Invalid NAE_Port." + String.valueOf(i + 1) + " in "
										+ "CADP_for_JAVA.properties");
					if (noDefault) {
						s_port.add(i, port);
					} else {
						s_port.set(i, port);
					}
				}
			}
		}
		// The vector can be empty here only for Version 2.1 without NAE_Port.
		if (s_port.isEmpty()) {
			throw new InvalidConfigValueException("Missing port "
					+ "in CADP_for_JAVA.properties");
		}
		
		s_kmip_port = new Vector(s_loadBalancersNumber);
		String kmip_port_str = getProperty(props, "KMIP_Port", false);
		if (kmip_port_str != null) {
			Integer kmipport;
			try {
				kmipport = new Integer(kmip_port_str);
			} catch (Exception e) {
				throw new InvalidConfigValueException("Invalid port "
						+ "in CADP_for_JAVA.properties");
			}
			if (kmipport.intValue() < 0 || kmipport.intValue() > 65535)
				throw new InvalidConfigValueException("Invalid port "
						+ "in CADP_for_JAVA.properties");
			for (int i = 0; i < s_loadBalancersNumber; i++)
				s_kmip_port.add(i, kmipport);
		}

		// Parse s_sqlPort
		try {
			// NAE_SQL_Port is optional; when absent, s_sqlPort keeps its current value, which is 0
			// on the first load.
			String temp = getProperty(props, "NAE_SQL_Port", false);
			if (temp != null) {
				s_sqlPort = Integer.parseInt(temp);
			}
		} catch (Exception e) {
			throw new InvalidConfigValueException("Invalid SQL port "
					+ "in CADP_for_JAVA.properties");
		}
		if (s_sqlPort < 0 || s_sqlPort > 65535) {
			throw new InvalidConfigValueException("Invalid SQL port "
					+ "in CADP_for_JAVA.properties");
		}

		// Use secured protocol
		String value;
		Integer protocol;
		s_protocol = new Vector(s_loadBalancersNumber);
		// Defaults to tcp, so the common protocol list is always filled. tcp is stored as 0, ssl
		// as 1 and mock as 666, and mock is accepted for the common key only.
		value = getPropertyOrDefault(props, "Protocol", "tcp");
		if (value != null) {
			// Use value != null in order to throw an exception or to not set it
			// when it is missing in the properties file
			if (value.equalsIgnoreCase("tcp")) {
				protocol = new Integer(0);
			} else if (value.equalsIgnoreCase("ssl")) {
				protocol = new Integer(1);
			} else if (value.equalsIgnoreCase("mock")) {
				protocol = new Integer(666);
			} else {
				throw new InvalidConfigValueException("Invalid protocol "
						+ "in CADP_for_JAVA.properties");
			}
			for (int i = 0; i < s_loadBalancersNumber; i++)
				s_protocol.add(i, protocol);
		}
		if (!useOldVersion) {
			for (int i = 0; i < s_loadBalancersNumber; i++) {
				// Numbered Protocol.N keys accept only tcp or ssl and replace that tier's entry.
				value = getProperty(props, "Protocol." + String.valueOf(i + 1), false);
				if (value != null) {
					if (value.equalsIgnoreCase("tcp")) {
						protocol = new Integer(0);
					} else if (value.equalsIgnoreCase("ssl")) {
						protocol = new Integer(1);
					} else {
						throw new InvalidConfigValueException("Invalid Protocol." + String.valueOf(i + 1)
								+ " in CADP_for_JAVA.properties");
					}
					s_protocol.set(i, protocol);
				}
			}
		}
		if (s_protocol.isEmpty()) {
			throw new InvalidConfigValueException("Missing protocol "
					+ "in CADP_for_JAVA.properties");
		}
		String strVerifySSLCert = getPropertyOrDefault(props,"Verify_SSL_Certificate", "no");
		if (strVerifySSLCert == null) {
			s_verifySSLCert = false;
		} else {
			if (strVerifySSLCert.equalsIgnoreCase("no"))
				s_verifySSLCert = false;
			else if (strVerifySSLCert.equalsIgnoreCase("yes"))
				s_verifySSLCert = true;
			else {
				throw new InvalidConfigValueException("Invalid value of Verify_SSL_Certificate parameter."
						+ " Valid values are yes or no.");
			}
		}
		// Parsed as a duration in milliseconds, so 5s gives 5000 and a bare 250 gives 250.
		String strHandshakeTimeout = getPropertyOrDefault(props, "SSL_Handshake_Timeout", "-1");
		Long handshakeTimeout=-1L;
		if(strHandshakeTimeout != null){
			try {
				handshakeTimeout =  new Long(String.valueOf(parseDuration(strHandshakeTimeout, "ms")));
				if (handshakeTimeout < 0 && handshakeTimeout!=-1) {
					throw new InvalidConfigValueException("Negative SSL_Handshake_Timeout in "
							+ "CADP_for_JAVA.properties");
				}
			} catch (NumberFormatException e) {
				throw new InvalidConfigValueException("Invalid SSL_Handshake_Timeout property "
						+ "in CADP_for_JAVA.properties");
			}
		}
		s_handshakeTimeout = handshakeTimeout;
		// Each yes/no option below accepts either case and rejects any other text; an absent or
		// empty key takes the default.
		value = getPropertyOrDefault(props, "Use_Persistent_Connections", "yes");
		if (value != null) {
			if (value.equalsIgnoreCase("yes")) {
				s_usePersistentConn = true;
			} else if (value.equalsIgnoreCase("no")) {
				s_usePersistentConn = false;
			} else {
				throw new InvalidConfigValueException("Invalid Use_Persistent_Connections property "
						+ "in CADP_for_JAVA.properties");
			}
		}
		value = getPropertyOrDefault(props,"Use_Etoken", "no");
		if(value != null) {
			if (value.equalsIgnoreCase("yes")) {
				s_iseTokenEnabled = true;
			} else if (value.equalsIgnoreCase("no")) {
				s_iseTokenEnabled = false;
			} else {
				throw new InvalidConfigValueException("Invalid Use_Etoken property "
						+ "in CADP_for_JAVA.properties");
			}
			
		}
		// Etoken_Name is stored whenever present, regardless of Use_Etoken; when absent,
		// s_eTokenName keeps its previous value.
		String eTokenName = getProperty(props, "Etoken_Name", false);
		if (eTokenName != null) {
			s_eTokenName = eTokenName;
			
		}
		
		value = getPropertyOrDefault(props,"Credentials_Encrypted", "no");
		if(value != null) {
			//Is credentials obsfuscation enabled ?
			if(value.equalsIgnoreCase("yes")) {
				s_isCredentialsObsfuscationEnabled = true;
			}else if(value.equalsIgnoreCase("no")) {
				s_isCredentialsObsfuscationEnabled = false;
			}else {
				throw new InvalidConfigValueException("Invalid Obsfucation property " + 
						"in CADP_for_JAVA.properties");
			}
		}
		
		value = getPropertyOrDefault(props,"Passphrase_Encrypted", "no");
		if(value != null) {
			if(value.equalsIgnoreCase("yes")) {
				s_isPassphraseObsfuscationEnabled = true;
			}else if(value.equalsIgnoreCase("no")) {
				s_isPassphraseObsfuscationEnabled = false;
			}else {
				throw new InvalidConfigValueException("Invalid Obsfucation property " + 
						"in CADP_for_JAVA.properties");
			}
			
		}
		
		Integer sizeOfPool = null;
		s_sizeOfPool = new Vector(s_loadBalancersNumber);
		// Defaults to 300 per tier; negative values are rejected, while zero passes.
		value = getPropertyOrDefault(props, "Size_of_Connection_Pool", "300");
		if (value != null) {
			try {
				sizeOfPool = new Integer(value);
				if (sizeOfPool.intValue() < 0) {
					throw new InvalidConfigValueException("Negative Size_of_Connection_Pool"
							+ " in CADP_for_JAVA.properties");
				}
			} catch (NumberFormatException e) {
				throw new InvalidConfigValueException("Invalid Size_of_Connection_Pool property "
						+ "in CADP_for_JAVA.properties");
			}
			for (int i = 0; i < s_loadBalancersNumber; i++) {
				s_sizeOfPool.add(i, sizeOfPool);
			}
		}
		if (!useOldVersion) {
			for (int i = 0; i < s_loadBalancersNumber; i++) {
				value = getProperty(props, "Size_of_Connection_Pool." + String.valueOf(i + 1), false);
				if (value != null) {
					try {
						sizeOfPool = new Integer(value);
						if (sizeOfPool.intValue() < 0) {
							throw new InvalidConfigValueException("Negative "
									+ "Size_of_Connection_Pool." + String.valueOf(i + 1)
									+ " in CADP_for_JAVA.properties");
						}
					} catch (NumberFormatException e) {
						throw new InvalidConfigValueException("Invalid "
								+ "Size_of_Connection_Pool." + String.valueOf(i + 1)
								+ " property in CADP_for_JAVA.properties");
					}
					s_sizeOfPool.set(i, sizeOfPool);
				}
			}
		}
		if (s_sizeOfPool.isEmpty()) {
			throw new InvalidConfigValueException("Missing sizeOfPool "
					+ "in CADP_for_JAVA.properties");
		}
		
		// A single algorithm applies to all tiers, and numbered variants are rejected outright.
		s_lbalg = getPropertyOrDefault(props, "Load_Balancing_Algorithm", ROUND_ROBIN);
		if(! (s_lbalg.equalsIgnoreCase(ROUND_ROBIN) || s_lbalg.equalsIgnoreCase(RANDOM)) )
			throw new InvalidConfigValueException("Invalid Load_Balancing_Algorithm property "
					+ "in CADP_for_JAVA.properties");
		if (getProperty(props, "Load_Balancing_Algorithm.1", false) != null
			|| getProperty(props, "Load_Balancing_Algorithm.2", false) != null
			|| getProperty(props, "Load_Balancing_Algorithm.3", false) != null) {
			throw new InvalidConfigValueException("Load_Balancing_Algorithm property " +
					" does not support multitiering.");
		}

		Integer connectTimeout = null;
		s_connectTimeout = new Vector(s_loadBalancersNumber);
		// Durations here and below go through parseDuration and then Integer, so a value above
		// 2147483647 ms fails as invalid; for example, 30d is 2592000000 ms and is rejected.
		value = getPropertyOrDefault(props, "Connection_Timeout", "0");
		if (value != null) {
			try {
				connectTimeout = new Integer(String.valueOf(parseDuration(value,"ms")));
				if (connectTimeout.intValue() < 0) {
					throw new InvalidConfigValueException("Negative Connection_Timeout"
							+ " in CADP_for_JAVA.properties");
				}
			} catch (NumberFormatException e) {
				throw new InvalidConfigValueException("Invalid Connection_Timeout property "
						+ "in CADP_for_JAVA.properties");
			}
			for (int i = 0; i < s_loadBalancersNumber; i++)
				s_connectTimeout.add(i, connectTimeout);
		}
		if (!useOldVersion) {
			for (int i = 0; i < s_loadBalancersNumber; i++) {
				value = getProperty(props, "Connection_Timeout." + String.valueOf(i + 1), false);
				if (value != null) {
					try {
						connectTimeout = new Integer(String.valueOf(parseDuration(value, "ms")));
						if (connectTimeout.intValue() < 0) {
							throw new InvalidConfigValueException("Negative "
									+ "Connection_Timeout." + String.valueOf(i + 1)
									+ " in CADP_for_JAVA.properties");
						}
					} catch (NumberFormatException e) {
						throw new InvalidConfigValueException("Invalid "
								+ "Connection_Timeout." + String.valueOf(i + 1)
								+ " property in CADP_for_JAVA.properties");
					}
					s_connectTimeout.set(i, connectTimeout);
				}
			}
		}
		if (s_connectTimeout.isEmpty()) {
			throw new InvalidConfigValueException("Missing Connection_Timeout property "
					+ "in CADP_for_JAVA.properties");
		}
		
		s_connectReadTimeout= new Vector(s_loadBalancersNumber);
		// Defaults to 7000 ms per tier and can be overridden per tier like the connection timeout.
		value = getPropertyOrDefault(props, "Connection_Read_Timeout", "7000");
		if (value != null) {
			Integer readTimeout = null;
			try {
				readTimeout = new Integer(String.valueOf(parseDuration(value,"ms")));
				if (readTimeout.intValue() < 0) {
					throw new InvalidConfigValueException("Negative Connection_Read_Timeout"
							+ " in CADP_for_JAVA.properties");
				}
			} catch (NumberFormatException e) {
				throw new InvalidConfigValueException("Invalid Connection_Read_Timeout property "
						+ "in CADP_for_JAVA.properties");
			}
			for (int i = 0; i < s_loadBalancersNumber; i++)
				s_connectReadTimeout.add(i, readTimeout);
		}
		if (!useOldVersion) {
			for (int i = 0; i < s_loadBalancersNumber; i++) {
				value = getProperty(props, "Connection_Read_Timeout." + String.valueOf(i + 1), false);
				if (value != null) {
					Integer readTimeout = null;
					try {
						readTimeout = new Integer(String.valueOf(parseDuration(value, "ms")));
						if (readTimeout.intValue() < 0) {
							throw new InvalidConfigValueException("Negative "
									+ "Connection_Read_Timeout." + String.valueOf(i + 1)
									+ " in CADP_for_JAVA.properties");
						}
					} catch (NumberFormatException e) {
						throw new InvalidConfigValueException("Invalid "
								+ "Connection_Read_Timeout." + String.valueOf(i + 1)
								+ " property in CADP_for_JAVA.properties");
					}
					s_connectReadTimeout.set(i, readTimeout);
				}
			}
		}
		if (s_connectReadTimeout.isEmpty()) {
			throw new InvalidConfigValueException("Missing Connection_Read_Timeout property "
					+ "in CADP_for_JAVA.properties");
		}

		Integer idleTimeout = null;
		s_connectIdleTimeout = new Vector(s_loadBalancersNumber);
		// Defaults to 600000 ms, which is the same as 10m in parseDuration terms.
		value = getPropertyOrDefault(props, "Connection_Idle_Timeout", "600000");
		if (value != null) {
			try {
				idleTimeout = new Integer(String.valueOf(parseDuration(value,"ms")));
				if (idleTimeout.intValue() < 0) {
					throw new InvalidConfigValueException("Negative Connection_Idle_Timeout"
							+ " in CADP_for_JAVA.properties");
				}
			} catch (NumberFormatException e) {
				throw new InvalidConfigValueException("Invalid Connection_Idle_Timeout property "
						+ "in CADP_for_JAVA.properties");
			}
			for (int i = 0; i < s_loadBalancersNumber; i++)
				s_connectIdleTimeout.add(i, idleTimeout);
		}
		if (!useOldVersion) {
			for (int i = 0; i < s_loadBalancersNumber; i++) {
				value = getProperty(props, "Connection_Idle_Timeout." + String.valueOf(i + 1), false);
				if (value != null) {
					try {
						idleTimeout = new Integer(String.valueOf(parseDuration(value, "ms")));
						if (idleTimeout.intValue() < 0) {
							throw new InvalidConfigValueException("Negative "
									+ "Connection_Idle_Timeout." + String.valueOf(i + 1)
									+ " in CADP_for_JAVA.properties");
						}
					} catch (NumberFormatException e) {
						throw new InvalidConfigValueException("Invalid "
								+ "Connection_Idle_Timeout." + String.valueOf(i + 1)
								+ " property in CADP_for_JAVA.properties");
					}
					s_connectIdleTimeout.set(i, idleTimeout);
				}
			}
		}
		if (s_connectIdleTimeout.isEmpty()) {
			throw new InvalidConfigValueException("Missing Connection_Idle_Timeout property "
					+ "in CADP_for_JAVA.properties");
		}

		Integer retryInterval = null;
		s_connectRetryInterval = new Vector(s_loadBalancersNumber);
		// Uses the same default and parsing as the idle timeout.
		value = getPropertyOrDefault(props, "Connection_Retry_Interval", "600000");
		if (value != null) {
			try {
				retryInterval = new Integer(String.valueOf(parseDuration(value,"ms")));
				if (retryInterval.intValue() < 0) {
					throw new InvalidConfigValueException("Negative "
							+ "Connection_Retry_Interval in CADP_for_JAVA.properties");
				}
			} catch (NumberFormatException e) {
				throw new InvalidConfigValueException(
						"Invalid Connection_Retry_Interval in CADP_for_JAVA.properties");
			}
			for (int i = 0; i < s_loadBalancersNumber; i++)
				s_connectRetryInterval.add(i, retryInterval);
		}
		if (!useOldVersion) {
			for (int i = 0; i < s_loadBalancersNumber; i++) {
				value = getProperty(props, "Connection_Retry_Interval." + String.valueOf(i + 1), false);
				if (value != null) {
					try {
						retryInterval = new Integer(String.valueOf(parseDuration(value,"ms")));
						if (retryInterval.intValue() < 0) {
							throw new InvalidConfigValueException("Negative "
									+ "Connection_Retry_Interval." + String.valueOf(i + 1)
									+ " in CADP_for_JAVA.properties");
						}
					} catch (NumberFormatException e) {
						throw new InvalidConfigValueException("Invalid "
								+ "Connection_Retry_Interval." + String.valueOf(i + 1)
								+ " in CADP_for_JAVA.properties");
					}
					s_connectRetryInterval.set(i, retryInterval);
				}
			}
		}
		if (s_connectRetryInterval.isEmpty()) {
			throw new InvalidConfigValueException("Missing Connection_Retry_Interval property "
					+ "in CADP_for_JAVA.properties");
		}

		s_connectRetryTimeout = new Vector(s_loadBalancersNumber);
		// Defaults to 60000 ms; unlike the timeouts above, negative values are not rejected.
		value = getPropertyOrDefault(props, "Unreachable_Server_Retry_Period", "60000");
		if (value != null) {
			try {
				Integer retryTimeout = new Integer(String.valueOf(parseDuration(value,"ms")));
				for (int i = 0; i < s_loadBalancersNumber; i++)
					s_connectRetryTimeout.add(i, retryTimeout);
			} catch (NumberFormatException e) {
				throw new InvalidConfigValueException("Invalid Unreachable_Server_Retry_Period property"
						+ " in CADP_for_JAVA.properties");
			}
		}
		if (!useOldVersion) {
			for (int i = 0; i < s_loadBalancersNumber; i++) {
				value = getProperty(props, "Unreachable_Server_Retry_Period." + String.valueOf(i + 1), false);
				if (value != null) {
					try {
						Integer retryTimeout = new Integer(String.valueOf(parseDuration(value, "ms")));
						s_connectRetryTimeout.set(i, retryTimeout);
					} catch (NumberFormatException e) {
						throw new InvalidConfigValueException("Invalid "
								+ "Unreachable_Server_Retry_Period." + String.valueOf(i + 1)
								+ " property in CADP_for_JAVA.properties");
					}
				}
			}
		}
		if (s_connectRetryTimeout.isEmpty()) {
			throw new InvalidConfigValueException("Missing Unreachable_Server_Retry_Period property"
					+ " in CADP_for_JAVA.properties");
		}
		if (!useOldVersion) {
			// Parsed with Integer.parseInt directly, so a suffix such as 30s throws
			// NumberFormatException rather than InvalidConfigValueException.
			s_maxServerRetryPeriod = Integer.parseInt(getPropertyOrDefault(props, "Maximum_Server_Retry_Period", "0"));
		}

		s_clientCertAlias = new Vector(s_loadBalancersNumber);
		// Optional: when neither a common nor a numbered alias is given, the vector stays empty.
		String clientCertAlias = getProperty(props, "Client_Cert_Alias", false); // can be null

         if (clientCertAlias != null) {
        	 for (int i = 0; i < s_loadBalancersNumber; i++) {
        		 s_clientCertAlias.add(i, clientCertAlias);
        	 }
         }
         
         if (!useOldVersion) {
         	for (int i = 0; i < s_loadBalancersNumber; i++) {
         		clientCertAlias = getProperty(props, "Client_Cert_Alias." + String.valueOf(i + 1), false);
         		if (clientCertAlias != null) {
         			// setSize(i) pads with nulls before inserting at i. Example: with three tiers,
         			// no common alias and only Client_Cert_Alias.3=x, size 0 becomes [null, null]
         			// and add gives [null, null, x]; with only .2 set, the vector ends as [null,
         			// x], shorter than the tier count.
         			if (s_clientCertAlias.size() <= i) {
         				s_clientCertAlias.setSize(i);
         				s_clientCertAlias.add(i, clientCertAlias);
         			}
         			else
         				s_clientCertAlias.set(i, clientCertAlias);
         		}
        	}
        }


		s_clientCertPass = new Vector(s_loadBalancersNumber);
		String clientCertPass = getProperty(props, "Client_Cert_Passphrase", false); // can
																		// be
																		// null
         if (clientCertPass != null) {
        	 for (int i = 0; i < s_loadBalancersNumber; i++) {
        		 s_clientCertPass.add(i, clientCertPass);
        	 }
         }
         
         if (!useOldVersion) {
         	for (int i = 0; i < s_loadBalancersNumber; i++) {
         		clientCertPass = getProperty(props, "Client_Cert_Passphrase." + String.valueOf(i + 1), false);
         		if (clientCertPass != null) {
         			// Padded the same way as the aliases, so index i lines up with tier i+1 even
         			// when earlier tiers have no passphrase.
         			if (s_clientCertPass.size() <= i) {
         				s_clientCertPass.setSize(i);
         				s_clientCertPass.add(i, clientCertPass);
         			}
         			else
         				s_clientCertPass.set(i, clientCertPass);
         		}
        	}
        }
         
        s_keyStoreLocation = new Vector(s_loadBalancersNumber);
        // Key store settings are read only for Version 2.2 and 2.4; for 2.1 both vectors stay
        // empty.
        if (!useOldVersion) {
         	String keyStoreLocation = getProperty(props, "Key_Store_Location", false); // can be null
            if (keyStoreLocation != null) {
           	 for (int i = 0; i < s_loadBalancersNumber; i++)
           		 s_keyStoreLocation.add(i, keyStoreLocation);
            }
 
           	for (int i = 0; i < s_loadBalancersNumber; i++) {
         		keyStoreLocation = getProperty(props, "Key_Store_Location." + String.valueOf(i + 1), false);
         		if (keyStoreLocation != null) {
         			if (s_keyStoreLocation.size() <= i) {
         				s_keyStoreLocation.setSize(i);
         				s_keyStoreLocation.add(i, keyStoreLocation);
         			}
         			else
         				s_keyStoreLocation.set(i, keyStoreLocation);
         		}
        	}
        }
        
        s_keyStorePass = new Vector(s_loadBalancersNumber);
        if (!useOldVersion) {
        	String keyStorePass = getProperty(props, "Key_Store_Password", false); // can be null
            if (keyStorePass != null) {
              	 // adding property at consecutive position
              	 for (int i = 0; i < s_loadBalancersNumber; i++)
              		s_keyStorePass.add(i, keyStorePass);
            }
             
    		for (int i = 0; i < s_loadBalancersNumber; i++) {
    		    keyStorePass = getProperty(props, "Key_Store_Password." + String.valueOf(i + 1), false);
         		if (keyStorePass != null) {
         			// add the similar way so that get/set of index can work correctly
         			if (s_keyStorePass.size() <= i) {
         				 s_keyStorePass.setSize(i);
         				 s_keyStorePass.add(i, keyStorePass);
         			}
         			else
         				s_keyStorePass.set(i, keyStorePass);
         		}
         		
        	}
        
        	
        }
        boolean EDGE_SECURED_DISABLED = true;
        if(!useOldVersion){
        	s_edgeSecureName = new Vector(s_loadBalancersNumber);
        }
        if(!useOldVersion) {
			// parseDuration returns milliseconds and the division gives seconds: the default 170s
			// gives 170000 and then 170, and a bare number is taken as seconds.
			s_clusterSynchronizationDelay = (parseDuration(getPropertyOrDefault(props, "Cluster_Synchronization_Delay", "170s"),"s")/1000);
        }
        
		if (!useOldVersion) {
			// no and tcp_ok set the mode directly, while yes is accepted only when every tier's
			// protocol is non-zero. Any other text leaves s_keyCacheEnabled unchanged.
			String keyCacheEnabled = getPropertyOrDefault(props, "Symmetric_Key_Cache_Enabled", "no");
			if (keyCacheEnabled.compareToIgnoreCase("no") == 0) {
				s_keyCacheEnabled = KEY_CACHE_DISABLED;
			} else if (keyCacheEnabled.compareToIgnoreCase("tcp_ok") == 0) {
				s_keyCacheEnabled = KEY_CACHE_ENABLED_TCP_OK;
			} else if (keyCacheEnabled.compareToIgnoreCase("yes") == 0) {
				// make sure protocol is ssl when key caching is enabled
				for (int i = 0; i < s_protocol.size(); i++) {
					// Only 0 is refused here, so a tier stored as 666 also passes.
					if (((Integer) s_protocol.elementAt(i)).intValue() == 0) { // 0 represents unsecure protocol
						// not secure - bail
						logger.error("parseConfig", "Cannot enable key caching over unsecured connection. Please set your protocol to ssl to use key caching. If you wish to override this restriction, set the Key_Cache_Enabled to tcp_ok.");
						throw new InvalidConfigValueException("Cannot enable key caching over unsecured connection.");
					}
				}
				s_keyCacheEnabled = KEY_CACHE_ENABLED;
			}
		}

		if (!useOldVersion) {
			// Follows the same rules as the symmetric setting, storing the result in
			// a_keyCacheEnabled.
			String atemp_keyCacheEnabled = getPropertyOrDefault(props, "Asymmetric_Key_Cache_Enabled", "no");
			if (atemp_keyCacheEnabled.compareToIgnoreCase("no") == 0) {
				a_keyCacheEnabled = KEY_CACHE_DISABLED;
			} else if (atemp_keyCacheEnabled.compareToIgnoreCase("tcp_ok") == 0) {
				a_keyCacheEnabled = KEY_CACHE_ENABLED_TCP_OK;
			} else if (atemp_keyCacheEnabled.compareToIgnoreCase("yes") == 0) {
				// make sure protocol is ssl when key caching is enabled
				for (int i = 0; i < s_protocol.size(); i++) {
					if (((Integer) s_protocol.elementAt(i)).intValue() == 0) { // 0 represents unsecure protocol
						// not secure - bail
						logger.error("parseConfig", "Cannot enable key caching over unsecured connection. Please set your protocol to ssl to use key caching. If you wish to override this restriction, set the Key_Cache_Enabled to tcp_ok.");
						throw new InvalidConfigValueException("Cannot enable key caching over unsecured connection.");
					}
				}
				a_keyCacheEnabled = KEY_CACHE_ENABLED;
			}
		}

		if (!useOldVersion) {
			// Stored in seconds: the default 43200s gives 43200.
			s_keyCacheExpiry = (parseDuration(getPropertyOrDefault(props,"Symmetric_Key_Cache_Expiry","43200s"),"s")/1000);
		}
		
		if(!useOldVersion) {
			try {
	        // Kept in milliseconds; the default -1 has no suffix and parses as -1.
	        s_local_cipher_expiry_timeout = parseDuration(getPropertyOrDefault(props, "Local_Cipher_Cache_Expiry", "-1"),"ms");
			} catch (NumberFormatException e) {
					throw new InvalidConfigValueException("Invalid Local_Cipher_Cache_Expiry property "
							+ "in CADP_for_JAVA.properties");
			}
			}
		
		// Persistent cache settings are read only for Version 2.4 with symmetric caching on; a
		// value other than yes or no leaves the flag unchanged.
		if (naeVersion.equals("2.4") && (s_keyCacheEnabled != KEY_CACHE_DISABLED)) {
			String persistCacheEnabled = getPropertyOrDefault(props, "Persistent_Cache_Enabled", "no");
			if (persistCacheEnabled.compareToIgnoreCase("no") == 0) {
				s_persistCacheEnabled = false;
			} else if (persistCacheEnabled.compareToIgnoreCase("yes") == 0) {
				s_persistCacheEnabled = true;
			}
		}
		
		if(naeVersion.equals("2.4") && s_persistCacheEnabled) {
			// A result of 0, for example from 500ms, which divides down to 0 seconds, is replaced
			// by 43200.
			s_persistCacheExpiryKeys = (parseDuration(getPropertyOrDefault(props,"Persistent_Cache_Expiry_Keys","43200s"),"s")/1000);
			if(s_persistCacheExpiryKeys == 0) {
				s_persistCacheExpiryKeys = 43200;
			}
		}
		
		if(naeVersion.equals("2.4") && s_persistCacheEnabled) {
			// Mandatory once the persistent cache is on; a trailing file separator is appended
			// when missing, so /var/cache becomes /var/cache/ on Unix.
			s_persistCacheDirectory = getProperty(props, "Persistent_Cache_Directory", true);
			String separator = System.getProperty("file.separator");
			if(!s_persistCacheDirectory.endsWith(separator)) {
				s_persistCacheDirectory = s_persistCacheDirectory.concat(separator);
			}
		}
		
		
		if(naeVersion.equals("2.4") && s_persistCacheEnabled) {
			// -1 is the lowest value allowed, and anything below it throws NAEException;
			// non-numeric text throws NumberFormatException.
			s_persistCacheMaxSize = Integer.parseInt(getPropertyOrDefault(props, "Persistent_Cache_Max_Size", "100"));
			if(s_persistCacheMaxSize < -1) {
				throw new NAEException ("Negative value less than -1 is not Allowed for Persistent_Cache_Max_Size" );
				}
		}
		
		
		
		//FIPS
		value = getPropertyOrDefault(props, "FIPS_Mode", "off");
		// Invalid text is logged and treated as off instead of failing the load.
		if ( value.compareToIgnoreCase("off") != 0 && value.compareToIgnoreCase("on") != 0){
			logger.warn("parseConfig", "FIPS_Mode property is set to invalid value: {}. The allowed values are 'on' or 'off'. "
					+ "Setting FIPS_Mode to 'off'.", value);
			value = "off";
		} 
		if (value.compareToIgnoreCase("off") == 0)
			s_fipsMode = false;
		else if (value.compareToIgnoreCase("on") == 0) {
			// on takes effect only with Version 2.4, symmetric key caching enabled and os.name
			// equal to linux ignoring case; every other case logs a warning and leaves FIPS off.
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

		// Read only when DalberexUtils.isCachingEnabled() reports true. The value is stored in
		// seconds.
		if(DalberexUtils.isCachingEnabled()) {
			// Defaults to 0; for example, 10m gives 600000 ms and then 600 seconds.
			refreshCache_interval =(parseDuration(getPropertyOrDefault(props,"Symmetric_Key_Cache_AutoRefresh_Interval","0"),"s")/1000);
		}
		
		if (!useOldVersion) {
			// Local_Crypto_Provider is read only for Version 2.2 and 2.4.
			s_JCEProvider = getProperty(props, "Local_Crypto_Provider", false);

			// A provider named DalberexProvider is refused before any default is picked.
			if(s_JCEProvider != null && s_JCEProvider.equals("DalberexProvider")) {
				throw new InvalidConfigValueException(
						"DalberexProvider does not support local crypto.");
			}
			
			// When no provider is named but either key cache is on, an IBM JVM, detected through
			// java.vm.info or java.vm.vendor, gets IBMJCE, and any other JVM gets SunJCE.
			if((s_JCEProvider == null || s_JCEProvider.equals("")) && ((s_keyCacheEnabled != KEY_CACHE_DISABLED)
																	|| (a_keyCacheEnabled != KEY_CACHE_DISABLED))) {
				if ((System.getProperty("java.vm.info") != null && System.getProperty("java.vm.info").indexOf("IBM")>=0)
					|| (System.getProperty("java.vm.vendor") != null && System.getProperty("java.vm.vendor").indexOf("IBM")>=0)) {
					// IBM JVM detected
					s_JCEProvider = "IBMJCE";
				} else {
					// Sun JVM default
					s_JCEProvider = "SunJCE";
				}
			}

			// The chosen provider must already be registered with java.security.Security; it is
			// not loaded here.
			if ((s_JCEProvider != null) && !s_JCEProvider.equals("") && (Security.getProvider(s_JCEProvider) == null)) {
					throw new InvalidConfigValueException(
							"JCE provider " + s_JCEProvider + " for local crypto is not loaded.");
			}
		}

        // only property names are logged, values may hold passwords
        logger.debug("parseConfig", "param props = "+(props == null ? null : props.stringPropertyNames()));
        // The suffixes default to Private and Public when absent or empty.
        s_privateKeyGenSuffix = getPropertyOrDefault(props, "KMIP_Private_Suffix", "Private");
        s_publicKeyGenSuffix = getPropertyOrDefault(props, "KMIP_Public_Suffix", "Public");
        
        // Null when absent or empty.
        sniHostUsed = getPropertyOrDefault(props, "SNI_HostUsed", null);
        
        // Kept as text, "64" by default, with no number check here.
        receiveBufferSize = getPropertyOrDefault(props,"ReceiveBufferSize","64"); 
        
		logger.exit("parseConfig");
	}
	
	/**
	 * Opens a plain TCP connection with a 2000 ms connect timeout and closes it at once. Any
	 * failure returns false, including a null host, which InetSocketAddress rejects.
	 */
	private static boolean isSyslogReachable(String syslogIp,Integer sysport ){
		
		try{
			int timeout = 2000;
			SocketAddress socketAddress = new InetSocketAddress(syslogIp, sysport.intValue());
		    Socket socket = new Socket();
		    try{
		    socket.setSoTimeout(timeout);
		    socket.connect(socketAddress, timeout);
		    return true;

		    }catch(IOException ex){
		    	System.err.println("Could not configure SYSLog, Invalid Data "+ syslogIp +":"+ sysport );
		    	return false;

		    }finally{
		    	if(socket !=null){
		    		try {
		    		socket.close();
		    		}catch(IOException e){
		    			
		    		}
		    	}
		    }
		}catch (Exception ex){
			return false;
		}
	}
	
	/**
	 * Performs a full TLS handshake through the default SSLSocketFactory with a 2000 ms read
	 * timeout, while the connect itself has no explicit timeout. Only a SocketTimeoutException
	 * makes it return false; other I/O errors return true.
	 */
	private static boolean isSyslogSslReachable(String syslogIp,Integer sysport ,String sys_protocol){
		boolean result = true;
		SSLSocket socket = null;
		try{
			int timeout = 2000;
			SocketFactory factory = SSLSocketFactory.getDefault();
		    socket = (SSLSocket)factory.createSocket(syslogIp,sysport.intValue());
		    socket.setSoTimeout(timeout);
			socket.setUseClientMode(true);
		    socket.startHandshake();
		 
		    return result;
		}catch(IOException e){
			if(e instanceof SocketTimeoutException){
				System.err.println("Could not configure SYSLog, Invalid Configuration- "+ syslogIp +":"+ sysport + " with "+ sys_protocol );
				result = false;
			}
		    return result;
		}
		finally{
			if(socket !=null){
				try {
				socket.close();
				}catch(IOException e){
					
				}
			}
		}
	}
	
	
	/**
	 * Fills the s_sysLog* fields from SysLog_IP, SysLog_Port, SysLog_Protocol and the SSL keystore
	 * keys, printing problems to System.err instead of throwing. An absent SysLog_IP passes
	 * validateIPaddress as loopback; the reachability check then fails on the null host, and the
	 * fields are reset to empty and 0.
	 */
	private static void configureSyslog(Properties props) {
		String syslogIp = null;
		String sys_port_str =null;
		String sys_protocol =null;
		String sys_keyStore =null;
		String sys_keyStorePass = null;
		
		try{
		syslogIp = getProperty(props, "SysLog_IP", false);
		if (validateIPaddress(syslogIp)) {
			s_sysLogIp = syslogIp;
		} else {
			
			// An empty SysLog_IP means syslog is not configured and returns silently, while other
			// unresolvable values print an error first.
			if(syslogIp.isEmpty()){
				//simply return as syslog is not configured
				return;
			}
			System.err.println("Invalid SysLog IP");
			return;
		}
		
		sys_port_str = getProperty(props, "SysLog_Port",false);
		sys_protocol = getProperty(props, "SysLog_Protocol",false);
		
		
		} catch (Exception e){
			System.err.println("Could not configure SYSLog, Invalid data "+ e.getMessage());
			return;
		}
		
		// Stays 0 when SysLog_Port is absent, so the reachability check below targets port 0.
		Integer sysport = 0;
		if(sys_port_str != null){
			
			if(sys_port_str.isEmpty()){
				return;
			}
			try{
				sysport = new Integer(sys_port_str);
				
			}catch (Exception e) {
				System.err.println("Invalid value in SysLog Port "+ e.getMessage());
				return;
			}
			
			if (sysport.intValue() < 0 || sysport.intValue() > 65535) {
				System.err.println("Invalid value in SysLog Port ");
				return;
			}
			
			// Stored before the reachability check, and reset to 0 if that check fails.
			s_syslLogPort = sysport;
			
			try{
				if(sys_protocol !=null && sys_protocol.equalsIgnoreCase("SSL")){
					sys_keyStore = getProperty(props, "SysLog_SSLKeystore", false);
					if ( sys_keyStore !=null && !sys_keyStore.isEmpty()) {
						
						// When an SSL keystore is given, its password is mandatory; if it is
						// missing, the error is printed and the location is stored with a null
						// password.
						sys_keyStorePass = getProperty(props, "SysLog_SSLKeystorePassword",true);
						
					} 
				}
			}catch(InvalidConfigValueException e){
				System.err.println("Invalid value for SYSLog keystore lcoation, Invalid data "+ e.getMessage());
			}
			
			// Assigned only when SysLog_Port is present; otherwise the keystore fields keep
			// earlier values.
			s_sysLogSSLTLSKeyStoreLocation	= sys_keyStore;
			s_sysLogSSLTLSKeyStorePassword = sys_keyStorePass;
		
			}
		
		// The TCP check always runs, and the TLS handshake is added only for protocol SSL. Either
		// failing clears the IP, port and protocol, so the fallback in loadPropertiesFile sees
		// syslog as unset.
		if( !isSyslogReachable(syslogIp,sysport) || (sys_protocol != null && sys_protocol.equalsIgnoreCase("SSL") 
				&& !isSyslogSslReachable(syslogIp,sysport , sys_protocol)) ){
			s_sysLogIp = "";
			s_syslLogPort = 0;
			s_sysLopProtocol = "";
			
		}else{
			
			if(sys_protocol !=null){
				// An empty protocol returns without being stored, leaving s_sysLopProtocol as it
				// was.
				if(sys_protocol.isEmpty()){
					return;
				}
				s_sysLopProtocol = sys_protocol;
			}
			}
	}
	private  static void initBufferSize(){
	// Read from a system property only. Unparseable text prints a message, and any value other
	// than 4096 or 8192 becomes 8192; for example, 16384 gives 8192.
	String output = System.getProperty("com.dalberex.security.nae.BUFFER_SIZE", "8192");
	try{
	s_buffer_size = Integer.parseInt(output);
	} catch(Exception ex){
		System.err.println("Invalid value for bufferSize");
		s_buffer_size = 8192;
	}
	if(s_buffer_size != 8192 && s_buffer_size != 4096 ){
		s_buffer_size = 8192;
	}
	}
	/**
	 * A system property named "com.dalberex.security.nae." + key always overrides the file. For
	 * example, NAE_Port is read from "com.dalberex.security.nae.NAE_Port" first. Values are
	 * trimmed. Only null counts as missing here, so an empty string passes a mandatory check.
	 */
	private static String getProperty(Properties prop, String key,
			boolean mandatory) throws InvalidConfigValueException {
		String output = null;
		
		// When prop is null, only system properties are consulted, and a missing mandatory key
		// then produces the message about the missing file.
		output = System.getProperty("com.dalberex.security.nae." + key);
		
		if (output == null && prop != null) {
			output = prop.getProperty(key);
		}
	
		if (output == null && mandatory) {
			if (prop == null) {
				throw new InvalidConfigValueException("System property com.dalberex.security.nae."
						+ key + " is not set and CADP_for_JAVA.properties file is not found. "
						+ "Please install CADP_for_JAVA.properties file in the same directory "
						+ "where you installed CADP_for_JAVA.jar or set all of the NAE properties "
						+ "using System.setProperty().");
			} else {
				throw new InvalidConfigValueException("Invalid or missing " + key
						+ " property in CADP_for_JAVA.properties.");
			}
		}
		if (output != null) {
			output = output.trim();
		}
		return output;
	}

	private static String getMandatoryProperty(Properties prop, String key)
			throws InvalidConfigValueException {
		return getProperty(prop, key, true);
	}

	private static String getPropertyOrDefault(Properties prop, String key,
			String defaultValue) throws InvalidConfigValueException {
		// Unlike getProperty, an empty value, including one that is blank before trimming, falls
		// back to the default.
		String toReturn = getProperty(prop, key, false);
		if (toReturn != null && !toReturn.equals("")) {
			return toReturn;
		} else {
			return defaultValue;
		}
	}
	
	/**
	 * Used to parse a list of IP addresses. Returns a Vector of IP strings.
	 * @param value Contains a string of IPs separated by ":". The IPs can be inside braces
	 *                  in order to explicitly separate an IP from the domain part of the
	 *                  related url  
	 */
	private static Vector parseIpList(String value) throws IOException {
		
		// Braced entries are extracted first and overwritten with '0' characters, so the ":" split
		// cannot cut them; their leftover tokens still contain "{" and are skipped. Example:
		// "{fe80::1}:host2" gives [fe80::1, host2]. Braced entries always come before unbraced
		// ones in the result, whatever their position.
		Vector ips = new Vector();
		// Null gives an empty vector, which areIpAddressesValid accepts and callers treat as an
		// absent tier.
		if (value != null) {
			
			char[] iplist = value.trim().toCharArray();
			
			int j = 0;
			for (int i = 0; i < iplist.length; i++) {
				if (iplist[i] == '{') {
					j = i + 1;
				} else if (iplist[i] == '}') {
					char[] ip = new char[i - j];
					int k = 0;
					for (; j < i; j++) {
						ip[k] = iplist[j];
						iplist[j] = '0';
						k++;
					}
					ips.addElement(String.valueOf(ip));
				}
			}
			if (String.valueOf(iplist) != null) {
				StringTokenizer st = new StringTokenizer(String
						.valueOf(iplist), ":");
				while (st.hasMoreElements()) {
					Object next = st.nextElement();
					if (!next.toString().contains("{")) {
						ips.addElement(next);
					}
				}
			}
		}
		return ips;
	}

	/*
	 * returns duration in ms
	 */
	private static long parseDuration(String time, String unit) {
		// A trailing suffix sets the unit; otherwise the number is scaled by the unit argument.
		// Example: "2m" gives 120000 and ("3", "s") gives 3000. An unknown unit returns 0, and
		// non-numeric text throws NumberFormatException.
		long returnValue = 0;
		// Tested before "s", because "5ms" also ends with "s".
		if (time.endsWith("ms")) {
			returnValue = Long.valueOf(time.substring(0, time.indexOf("ms")))
					.longValue();
		} else if (time.endsWith("s")) {
			returnValue = Long.valueOf(time.substring(0, time.indexOf("s")))
					.longValue() * 1000;
		} else if (time.endsWith("m")) {
			returnValue = Long.valueOf(time.substring(0, time.indexOf("m")))
					.longValue() * 1000 * 60;
		} else if (time.endsWith("h")) {
			returnValue = Long.valueOf(time.substring(0, time.indexOf("h")))
					.longValue() * 1000 * 60 * 60;
		} else if (time.endsWith("d")) {
			returnValue = Long.valueOf(time.substring(0, time.indexOf("d")))
					.longValue() * 1000 * 60 * 60 * 24;
		} else if (unit.equals("ms")) {
			returnValue = Long.valueOf(time).longValue();
		} else if (unit.equals("s")) {
			returnValue = Long.valueOf(time).longValue() * 1000;
		} else if (unit.equals("m")) {
			returnValue = Long.valueOf(time).longValue() * 1000 * 60;
		} else if (unit.equals("h")) {
			returnValue = Long.valueOf(time).longValue() * 1000 * 60 * 60;
		} else if (unit.equals("d")) {
			returnValue = Long.valueOf(time).longValue() * 1000 * 60 * 60 * 24;
		}
		return returnValue;
	}
	
	// Turns off the status logger of the logging library
	public static void disableStatusLogger() throws ClassNotFoundException{
			//fetch all the class to be used 
			Class statusLoggerClass = DalberexUtils.getClass(LogParams.StatusLogger);
			//Fetch the StatusLogger Object
			Method getLogger =  DalberexUtils.getMethod(statusLoggerClass, LogParams.GetLogger);
			// Invoked with a null target, so the looked-up method is static, and the object it
			// returns then gets its level set to the OFF field. loadPropertiesFile calls this just
			// before DalberexLogger.initLogging.
			Object oStatusLogger = DalberexUtils.invoke(getLogger, null, null) ;
			
			//Get setLevel method from StatusLogger
			Method setLevel = DalberexUtils.getMethod(statusLoggerClass, 
					LogParams.SetLevel,
					DalberexUtils.getClass(LogParams.Level));
			
			//Call the method on the object with object instance,method and arguments
			DalberexUtils.invoke(setLevel, oStatusLogger, 
					DalberexUtils.getField(LogParams.Level, LogParams.OFF,null));
			
			
		
		
		
	}
	/**
	 * Only stores the reference.
	 */
	public static void initKeyStore(KeyStore ks) {
		keystore = ks;
		
	}
	
	 /**
	  * Must be called before loadProperties to take effect; the stream is closed after one load,
	  * and once propertiesLoaded is set, later loads return before reading it.
	  */
	 public static void initPropertiesFileInputStream(InputStream in){
		  propFileInputStream = in;
		  
	  }
	 /**
	  * Holds SNI_HostUsed from the last load, null when absent or empty.
	  */
	 public static String sniHostUsed;
	 /**
	  * Holds the ReceiveBufferSize text, "64" by default, without any validation.
	  */
	 public static String receiveBufferSize;

}
