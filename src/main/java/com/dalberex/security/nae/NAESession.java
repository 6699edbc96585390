package com.dalberex.security.nae;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.Striped;
import com.dalberex.internal.cache.ImmutableNAEKey;
import com.dalberex.internal.cache.KeyEncryptor;
import com.dalberex.internal.cache.NAECachedKey;
import com.dalberex.internal.config.Config;
import com.dalberex.internal.config.InvalidConfigValueException;
import com.dalberex.internal.enums.SessionLevelParams;
import com.dalberex.internal.fips.FipsException;
import com.dalberex.internal.fips.FipsUtility;
import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.ilc.DalberexUtils;
import com.dalberex.internal.session.AbstractLoadBalancer;
import com.dalberex.internal.session.Connection;
import com.dalberex.internal.session.LoadBalancerFactory;
import com.dalberex.internal.session.Session;
import com.dalberex.internal.xml.XMLException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.apache.commons.lang3.StringEscapeUtils;

/**
 * This is the main class to use as the API for Dalberex Network Appliance.
 * Gets a session that can be used to perform encryption, decryption and message digest
 * operations using a key created and stored on the appliance.
 * 
 */

public class NAESession extends Session implements NAESessionInterface {
	private static final DalberexLogger log2;
	private transient String effectiveUser = null;
	private transient PassphraseHolder passphraseHolder = null;
	private transient NAEKeyCachePassphrase passphraseCallback = null;
	private static transient boolean fipsInitialized;
	private transient String cryptoMessage = null;
	private transient Map<String, Integer> maxVersions = new ConcurrentHashMap<String, Integer>();
	private transient NAEPolicyEnforcer policyEnforcer = new NAEPolicyEnforcer();
	private transient HashMap<String, KeyInfoDataAdapter> keyVersionInfo = new HashMap<String, KeyInfoDataAdapter>(); 
	private BidiMap<Character, Integer> supportedCharacters = new DualHashBidiMap<Character, Integer>();
	private LoadingCache<String, ImmutableNAEKey> keyCache = null;
	private LocalKeyCacheManager localKeyCacheManager;
	/**
	 * Used only by refreshCache to serialize work per key name.
	 */
	private Striped<Lock> keyLocks = Striped.lock(20);
	/**
	 * Key info and exported key data this session keeps for local use, held encrypted.
	 */
	private transient LocalKey localKey = new LocalKey(false);

	public void printCachingDetails() {
		if (null == keyCache || keyCache.size() == 0) {
			System.out.println("Cache is empty");
		} else {
			System.out.println("printCachingDetails: size of caching = " + keyCache.size());
			for (String s : keyCache.asMap().keySet()) {
				System.out.println("Key name cache = " + s);
			}
		}

	}
	
	static {
		// The provider is registered once per JVM, when this class loads, unless one with this
		// name is already present.
		if (null == Security.getProvider("DalberexProvider")) {
			Security.addProvider(new DalberexProvider());
		}
		log2 = new DalberexLogger("dalberex.security.nae.NAESession");
		fipsInitialized = false;
	}

	public static NAESession getSession(NAEClientCertificate certificate) throws NAEException {
		NAESession session = null;
		try {
			session = new NAESession(null, null, certificate);
		} catch (Exception e) {
			log2.error("getSession", "Cannot get NAE session. {}", e);
			throw new NAEException(e);
		}
		return session;
	}

	public static NAESession getSession(String userName, String password) throws NAEException {
		NAESession session = null;
		try {
			// If either credential is null, the session is opened without a user name or password.
			if (userName != null && password != null) {
				session = new NAESession(StringEscapeUtils.escapeXml(userName), StringEscapeUtils.escapeXml(password).toCharArray());
			} else {
				session = new NAESession();
			}
		} catch (Exception e) {
			log2.error("getSession", "Cannot get NAE session. {}", e);
			throw new NAEException(e);
		}
		return session;
	}

	public static NAESession getSession(String userName, char[] password) throws NAEException {
		NAESession session = null;
		try {
			session = new NAESession(StringEscapeUtils.escapeXml(userName), password);
		} catch (Exception e) {
			log2.error("getSession", "Cannot get NAE session. {}", e);
			throw new NAEException(e);
		}
		return session;
	}

	public static NAESession getSession(String userName, char[] password, SessionLevelConfig slc) throws NAEException {
		NAESession session = null;
		try {
			session = new NAESession(StringEscapeUtils.escapeXml(userName), password, slc);
		} catch (Exception e) {
			log2.error("getSession", "Cannot get NAE session. {}", e);
			throw new NAEException(e);
		}
		return session;
	}
	
/**
 * This method logs into Dalberex Network Appliance with the specified userName and password. If the userName or
 * password is null, the session is created with the client certificate only.
 * Any communication with the appliance 
 * that is performed with this object will use this users permissions 
 * during that connection.
 * 
 * @param userName
 *            Name of user to use to access the appliance.
 * @param password
 *            Password of user to access the appliance.
 * @param certificate
 *            NAEClientCertificate object.
 * @return NAESession object that can be used to perform cryptographic operations.
 * @exception NAEException
 *                Thrown if there is a problem authenticating the user against
 *                the Dalberex Network Appliance.
 */	
	
	public static NAESession getSession(String userName, String password,NAEClientCertificate certificate) throws NAEException {
		NAESession session = null;
		try {
			// If either credential is null, the session authenticates with the client certificate
			// only.
			if (userName != null && password != null) {
				session = new NAESession(StringEscapeUtils.escapeXml(userName), password.toCharArray(),certificate);
			} else {
				session = new NAESession(null,null,certificate);
			}
		} catch (Exception e) {
			log2.error("getSession", "Cannot get NAE session. {}", e);
			throw new NAEException(e);
		}
		return session;
	}
	
	/**
	 * This method logs into Dalberex Network Appliance with the specified userName and password. 
	 * Any communication with the appliance 
	 * that is performed with this object will use this users permissions 
	 * during that connection.
	 * 
	 * @param userName
	 *            Name of user to use to access the appliance.
	 * @param password
	 *            Password of user to access the appliance.
	 * @param certificate 
	 *            NAEClientCertificate object.
	 * @return NAESession object that can be used to perform cryptographic operations.
	 * @exception NAEException
	 *                Thrown if there is a problem authenticating the user against
	 *                the Dalberex Network Appliance.
	 */	
	
	public static NAESession getSession(String userName, char[] password,NAEClientCertificate certificate) throws NAEException {
		NAESession session = null;
		try {
			session = new NAESession(StringEscapeUtils.escapeXml(userName), password,certificate);
		} catch (Exception e) {
			log2.error("getSession", "Cannot get NAE session. {}", e);
			throw new NAEException(e);
		}
		return session;
		}
	
	
	/**
	 * This method logs into Dalberex Network Appliance with the specified userName.
	 * Any communication with the appliance 
	 * that is performed with this object will use this users permissions 
	 * during that connection.
	 * 
	 * @param userName
	 *            Name of user to use to access the appliance.
	 * @param password
	 *            Password of user to access the appliance.
	 * @param passphrase 
	 *            the key encoding passphrase.
	 *            
	 * @return NAESession object that can be used to perform cryptographic operations.
	 * @exception NAEException
	 *                Thrown if there is a problem authenticating the user against
	 *                the Dalberex Network Appliance.
	 */	
	public static NAESession getSession(String userName, char[] password, char[] passphrase)
			throws NAEException {
		NAESession session = null;
		try {
			session = new NAESession(StringEscapeUtils.escapeXml(userName), password, passphrase);
		} catch (Exception e) {
			log2.error("getSession", "Cannot get NAE session. {}", e);
			throw new NAEException(e);
		}
		return session;
	}
	
	/**
	 * This method logs into Dalberex Network Appliance with the specified userName.
	 * Any communication with the appliance 
	 * that is performed with this object will use this users permissions 
	 * during that connection.
	 * 
	 * @param userName
	 *            Name of user to use to access the appliance.
	 * @param password
	 *            Password of user to access the appliance.
	 * @param clientCertificate 
	 *             NAEClientCertificate object.
	 * @param passphrase 
	 *         the key encoding passphrase.
	 *         
	 * @return NAESession object that can be used to perform cryptographic operations.
	 * @exception NAEException
	 *                Thrown if there is a problem authenticating the user against
	 *                the Dalberex Network Appliance.
	 */	
	public static NAESession getSession(String userName, char[] password, NAEClientCertificate clientCertificate, char[] passphrase)
			throws NAEException {
		NAESession session = null;
		try {
			session = new NAESession(StringEscapeUtils.escapeXml(userName), password, clientCertificate,passphrase);
		} catch (Exception e) {
			log2.error("getSession", "Cannot get NAE session. {}", e);
			throw new NAEException(e);
		}
		return session;
	}

	
	/**
	 * This method logs into Dalberex Network Appliance with the specified userName.
	 * Any communication with the appliance 
	 * that is performed with this object will use this users permissions 
	 * during that connection.
	 * 
	 * @param userName
	 *            Name of user to use to access the appliance.
	 * @param password
	 *            Password of user to access the appliance.
	 * @param naeKeyCachePassphrase 
	 *            the key encoding passphrase call backhandler interface implementation.
	 *            
	 * @return NAESession object that can be used to perform cryptographic operations.
	 * @exception NAEException
	 *                Thrown if there is a problem authenticating the user against
	 *                the Dalberex Network Appliance.
	 */	
	public static NAESession getSession(String userName, char[] password, NAEKeyCachePassphrase naeKeyCachePassphrase)
			throws NAEException {
		NAESession session = null;
		try {
			session = new NAESession(StringEscapeUtils.escapeXml(userName), password, naeKeyCachePassphrase);
		} catch (Exception e) {
			log2.error("getSession", "Cannot get NAE session. {}", e);
			throw new NAEException(e);
		}
		return session;
	}
	
	/**
	 * This method logs into Dalberex Network Appliance with the specified userName and password. 
	 * Any communication with the appliance 
	 * that is performed with this object will use this users permissions 
	 * during that connection.
	 * 
	 * @param userName
	 *            Name of user to use to access the appliance.
	 * @param password
	 *            Password of user to access the appliance.
	 * @param clientCertificate
	 *            NAEClientCertificate object.
	 * @param naeKeyCachePassphrase 
	 *            the key encoding passphrase call backhandler interface implementation.
	 *            
	 * @return NAESession object that can be used to perform cryptographic operations.
	 * @exception NAEException
	 *                Thrown if there is a problem authenticating the user against
	 *                the Dalberex Network Appliance.
	 */	
	public static NAESession getSession(String userName, char[] password, NAEClientCertificate clientCertificate,
			NAEKeyCachePassphrase naeKeyCachePassphrase) throws NAEException {
		NAESession session = null;
		try {
			session = new NAESession(StringEscapeUtils.escapeXml(userName), password, clientCertificate, naeKeyCachePassphrase);
		} catch (Exception e) {
			log2.error("getSession", "Cannot get NAE session. {}", e);
			throw new NAEException(e);
		}
		return session;
	}
	
	NAESession(String userName, char[] password, NAEKeyCachePassphrase naeKeyCachePassphrase) throws IOException, XMLException {
		super(LoadBalancerFactory.createLoadBalancer(), userName, password);
		// The cache and its manager are built only when caching is enabled. Otherwise both stay
		// null, which refreshCache checks before using them.
		if (keyCache == null && DalberexUtils.isCachingEnabled()) {
			synchronized (NAESession.class) {
				if (keyCache == null) {
					localKeyCacheManager = new LocalKeyCacheManager(this);
					// An expiry of 0 means entries never expire. A refresh interval of 0 or less
					// means no refresh after write. Example: expiry 600 and interval 300 drop an
					// entry 600 s after it is loaded and reload it on the first access after 300
					// s.
					keyCache = CacheBuilder.newBuilder()
							.expireAfterWrite(Config.s_keyCacheExpiry != 0 ? Config.s_keyCacheExpiry : Long.MAX_VALUE, TimeUnit.SECONDS)
							.refreshAfterWrite(Config.refreshCache_interval > 0 ? Config.refreshCache_interval : Long.MAX_VALUE, TimeUnit.SECONDS)
							.build(new DalberexCacheLoader(localKeyCacheManager));
				}
			}
		}
		passphraseCallback = naeKeyCachePassphrase;
		if(userName == null){
			Vector<String> certAlias = (Vector<String>)SessionLevelParams.getConfigValue(null, 
					SessionLevelParams.s_clientCertAlias);
			// Without a user name, the effective user is the subject name of the certificate under
			// the first configured client alias.
			effectiveUser = readSubjectName(certAlias.get(0));
		}
		else 
			effectiveUser = userName;
		logSessionStart();
	}
	
	NAESession(String userName, char[] password, NAEClientCertificate clientCertificate,
			NAEKeyCachePassphrase naeKeyCachePassphrase) throws IOException, XMLException {
		super(LoadBalancerFactory.createLoadBalancer(LoadBalancerFactory.BalancerType.XML, 
				clientCertificate.getAlias(), 
				clientCertificate.getPassword(), null), userName, password);
		if (keyCache == null && DalberexUtils.isCachingEnabled()) {
			synchronized (NAESession.class) {
				if (keyCache == null) {
					localKeyCacheManager = new LocalKeyCacheManager(this);
					keyCache = CacheBuilder.newBuilder()
							.expireAfterWrite(Config.s_keyCacheExpiry != 0 ? Config.s_keyCacheExpiry : Long.MAX_VALUE, TimeUnit.SECONDS)
							.refreshAfterWrite(Config.refreshCache_interval > 0 ? Config.refreshCache_interval : Long.MAX_VALUE, TimeUnit.SECONDS)
							.build(new DalberexCacheLoader(localKeyCacheManager));
				}
			}
		}
		passphraseCallback = naeKeyCachePassphrase;
		if(userName == null)
			effectiveUser = readSubjectName(clientCertificate.getAlias());
		else 
			effectiveUser = userName;
		logSessionStart();
		}
	
	NAESession(String userName, char[] password, char[] passphrase) throws IOException, XMLException {
		super(LoadBalancerFactory.createLoadBalancer(), userName, password);
		if (keyCache == null && DalberexUtils.isCachingEnabled()) {
			synchronized (NAESession.class) {
				if (keyCache == null) {
					localKeyCacheManager = new LocalKeyCacheManager(this);
					keyCache = CacheBuilder.newBuilder()
							.expireAfterWrite(Config.s_keyCacheExpiry != 0 ? Config.s_keyCacheExpiry : Long.MAX_VALUE, TimeUnit.SECONDS)
							.refreshAfterWrite(Config.refreshCache_interval > 0 ? Config.refreshCache_interval : Long.MAX_VALUE, TimeUnit.SECONDS)
							.build(new DalberexCacheLoader(localKeyCacheManager));
				}
			}
		}
		// An empty passphrase is treated the same as none. This constructor sets no callback, so
		// getPassphrase then returns null.
		if (passphrase != null && passphrase.length != 0) {
			passphraseHolder = new PassphraseHolder(passphrase);
		} else {
			passphraseHolder = null;
		}
		if(userName == null){
			Vector<String> certAlias = (Vector<String>)SessionLevelParams.getConfigValue(null, 
					SessionLevelParams.s_clientCertAlias);
			effectiveUser = readSubjectName(certAlias.get(0));
		}
		else
			effectiveUser = userName;
		logSessionStart();
	}
	

	
	NAESession(String userName, char[] password,NAEClientCertificate clientCertificate, char[] passphrase) throws IOException, XMLException {
		super(LoadBalancerFactory.createLoadBalancer(LoadBalancerFactory.BalancerType.XML, 
				clientCertificate.getAlias(), 
				clientCertificate.getPassword(), null), userName, password);
		if (keyCache == null && DalberexUtils.isCachingEnabled()) {
			synchronized (NAESession.class) {
				if (keyCache == null) {
					localKeyCacheManager = new LocalKeyCacheManager(this);
					keyCache = CacheBuilder.newBuilder()
							.expireAfterWrite(Config.s_keyCacheExpiry != 0 ? Config.s_keyCacheExpiry : Long.MAX_VALUE, TimeUnit.SECONDS)
							.refreshAfterWrite(Config.refreshCache_interval > 0 ? Config.refreshCache_interval : Long.MAX_VALUE, TimeUnit.SECONDS)
							.build(new DalberexCacheLoader(localKeyCacheManager));
				}
			}
		}
		if (passphrase != null && passphrase.length != 0) {
			passphraseHolder = new PassphraseHolder(passphrase);
		} else {
			passphraseHolder = null;
		}
		if(userName == null)
			effectiveUser = readSubjectName(clientCertificate.getAlias());
		else 
			effectiveUser = userName;
	}

	private String readSubjectName(String alias) throws IOException {
		// Returns null when the token setting is on or the first configured protocol is not 1.
		// getUser then falls back to the base session's user.
		if(Config.s_iseTokenEnabled || ((Integer) Config.s_protocol.elementAt(0)).intValue() != 1) return null;
		else{
			Vector<String> ksVec = (Vector<String>)SessionLevelParams.getConfigValue(null, SessionLevelParams.s_keyStoreLocation);
			if(ksVec == null || ksVec.size() == 0)
				throw new NAEException("Keystore location not provided");
			String keyStoreLocation = ksVec.get(0);
			Vector<String> ksPassVec = (Vector<String>)SessionLevelParams.getConfigValue(null, SessionLevelParams.s_keyStorePass);
			if(ksPassVec == null || ksPassVec.size() == 0)
				throw new NAEException("Keystore password not provided");
			String keyStorePass = ksPassVec.get(0);
			if(Config.s_isPassphraseObsfuscationEnabled)
				keyStorePass = unObfuscate(keyStorePass);
			FileInputStream is = null;
			try { 
				is = new FileInputStream(keyStoreLocation);
				KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
				keystore.load(is, keyStorePass.toCharArray());
				Certificate cert = keystore.getCertificate(alias);
				// A missing alias gives a null certificate, which fails this test, so the method
				// returns null rather than throwing.
				if (!(cert instanceof X509Certificate)) {
			        return null;
			    }
			    X509Certificate x509cert = (X509Certificate) cert;
			    // Takes the value of the first RDN in the subject DN. Example: "CN=client1, O=Org"
			    // gives "client1", which is then XML-escaped.
			    String dn = x509cert.getSubjectDN().getName().split(",")[0].split("=")[1];
			    return StringEscapeUtils.escapeXml(dn.trim());
			} catch (Exception e) {
				throw new NAEException(e.getMessage());
			}		
			finally{
				// The stream is closed on every path; a failure to close propagates as
				// IOException.
				if(is != null)
					is.close();
			}
		}
		
	}

	NAESession(String userName, char[] password) throws IOException, XMLException {
		super(LoadBalancerFactory.createLoadBalancer(), userName, password);
		if (keyCache == null && DalberexUtils.isCachingEnabled()) {
			synchronized (NAESession.class) {
				if (keyCache == null) {
					localKeyCacheManager = new LocalKeyCacheManager(this);
					keyCache = CacheBuilder.newBuilder()
							.expireAfterWrite(Config.s_keyCacheExpiry != 0 ? Config.s_keyCacheExpiry : Long.MAX_VALUE, TimeUnit.SECONDS)
							.refreshAfterWrite(Config.refreshCache_interval > 0 ? Config.refreshCache_interval : Long.MAX_VALUE, TimeUnit.SECONDS)
							.build(new DalberexCacheLoader(localKeyCacheManager));
				}
			}
		}
		effectiveUser = userName;
		log2.debug("init", "call session logs");
		logSessionStart();
	}	

	NAESession(String userName, char[] password,SessionLevelConfig slc) throws IOException, XMLException, InvalidConfigValueException {
		super(LoadBalancerFactory.createLoadBalancer(LoadBalancerFactory.BalancerType.XML, 
				slc.getClientCertVo() !=null ? slc.getClientCertVo().getAlias() : null, 
				slc.getClientCertVo() !=null ? slc.getClientCertVo().getPassword() : null,
				slc,NAESession.class), userName, password,slc);
		if (keyCache == null && DalberexUtils.isCachingEnabled()) {
			synchronized (NAESession.class) {
				if (keyCache == null) {
					localKeyCacheManager = new LocalKeyCacheManager(this);
					keyCache = CacheBuilder.newBuilder()
							.expireAfterWrite(Config.s_keyCacheExpiry != 0 ? Config.s_keyCacheExpiry : Long.MAX_VALUE, TimeUnit.SECONDS)
							.refreshAfterWrite(Config.refreshCache_interval > 0 ? Config.refreshCache_interval : Long.MAX_VALUE, TimeUnit.SECONDS)
							.build(new DalberexCacheLoader(localKeyCacheManager));
				}
			}
		}
		effectiveUser = userName;
		// The session passphrase comes from the session-level config. Unlike the char[]
		// constructors, an empty string is still held.
		if (slc.getPasspharse() == null) {
			passphraseHolder = null;
		} else {
			passphraseHolder = new PassphraseHolder(slc.getPasspharse().toCharArray());
		}
		logSessionStart();
	}

	NAESession(String userName, char[] password, NAEClientCertificate clientCertificate) throws IOException, XMLException {
		super(LoadBalancerFactory.createLoadBalancer(LoadBalancerFactory.BalancerType.XML,
				clientCertificate.getAlias(), 
				clientCertificate.getPassword(), null), userName, password);
		if(keyCache == null && DalberexUtils.isCachingEnabled()) {
			synchronized (NAESession.class) {
				if (keyCache == null) {
					localKeyCacheManager = new LocalKeyCacheManager(this);
					keyCache = CacheBuilder.newBuilder()
							.expireAfterWrite(Config.s_keyCacheExpiry != 0 ? Config.s_keyCacheExpiry : Long.MAX_VALUE, TimeUnit.SECONDS)
							.refreshAfterWrite(Config.refreshCache_interval > 0 ? Config.refreshCache_interval : Long.MAX_VALUE, TimeUnit.SECONDS)
							.build(new DalberexCacheLoader(localKeyCacheManager));
				}
			}
		}
		effectiveUser = userName;
		logSessionStart();
	}
	
	NAESession() throws IOException, XMLException {
		super(LoadBalancerFactory.createLoadBalancer());
		if (keyCache == null && DalberexUtils.isCachingEnabled()) {
			synchronized (NAESession.class) {
				if (keyCache == null) {
					localKeyCacheManager = new LocalKeyCacheManager(this);
					keyCache = CacheBuilder.newBuilder()
							.expireAfterWrite(Config.s_keyCacheExpiry != 0 ? Config.s_keyCacheExpiry : Long.MAX_VALUE, TimeUnit.SECONDS)
							.refreshAfterWrite(Config.refreshCache_interval > 0 ? Config.refreshCache_interval : Long.MAX_VALUE, TimeUnit.SECONDS)
							.build(new DalberexCacheLoader(localKeyCacheManager));
				}
			}
		}
		logSessionStart();
	}
	
	private void logSessionStart() {
		log2.entry("init", "session logs");

		if (!log2.isDebugEnabled()) {
			return;
		}
		StringBuffer buff = new StringBuffer();
		String liner = "##############################################";

		buff.append("\n");
		buff.append("\n");
		buff.append(liner);
		buff.append("\n");
		buff.append("Session init finished with session id " + this.hashCode() + "\n \t "
				+ " Load Balancers on this session :");
		buff.append("\n");
		buff.append(liner);
		buff.append("\n");
		int i = 0;
		for (AbstractLoadBalancer lba : this.getLoadBalancers()) {
			buff.append("Load Balancer: " + i + " ConnectionPool Count: " + lba.connectionPoolsCount() + " hashid: "
					+ lba.hashCode());
			i++;
			buff.append("\n");
		}
		buff.append(liner);
		log2.debug("logSessionInfo", new String(buff));
	}

	public void printPersistentCache() {
	}

	@Override
	public char[] getPassphrase() {
		// A passphrase held by the session takes precedence, then the callback, which is asked on
		// every call. With neither, the result is null and isPersistentEnabled reports false.
		if(passphraseHolder == null){
			if(passphraseCallback == null){
				return null;
			}
			else
				return passphraseCallback.getPassphrase(this);
		}
		else
			return passphraseHolder.decode();
	}

	@Override
	public void logEvent(String logMessage) throws NAEException {
		// Null and empty messages are both rejected before a connection is taken.
		if (logMessage == null || logMessage.length() == 0) {
			throw new NAEException("Log message is empty.");
		}
		Connection conn = null;
		long requestID = 0;
		try {
			conn = getConnection3(this);
			requestID = conn.nextRequestID();
			// The log text is sent as Base64 of its provider byte encoding.
			String msg = Base64.encodeBytes(DalberexProvider.toByteArray(logMessage));
			XMLRequest.writeRecordEventRequest(conn,
					requestID,
					msg,
					conn.getVersionString(), 
					conn.getVersionPerRequest());
		} catch (Exception e) {
			log2.error("logEvent", "Could not write record event request. {}", e);
			// On a write failure the connection is closed and returned as bad. Errors from freeing
			// it are ignored so the original cause is what gets thrown.
			if (conn != null) {
				conn.close();
				try {
					NAESessionBase.freeConnectionImpl(this, conn, true);
				} catch (IOException e1) {}
			}
			NAEException.throwChainedException("Could not write record event request", e);
		}
		try {
			RecordEventResponseProcessor processor = new RecordEventResponseProcessor();
			processor.processResponse(conn, Long.toString(requestID));
			log2.info("logEvent", "[" + conn.getLogString() + "] [-] [" + new Long(requestID) + "] [op=RecordEvent] ["
					+ logMessage + "] Success");
		} catch (Exception e) {
			log2.error("logEvent", "Read error. {}", e);
			conn.close();
			try {
				NAESessionBase.freeConnectionImpl(this, conn, true);
			} catch (IOException e1) {
			}
			NAEException.throwChainedException(e);
		}
		try {
			// Only a fully successful exchange returns the connection to the pool as good.
			NAESessionBase.freeConnectionImpl(this, conn, false);
		} catch (IOException e) {
			throw new NAEException(e);
		}
	}

	/**
	 * Gets whether or not the FIPS library has been initialized.
	 * 
	 * @return true if FIPS has been initialized.
	 */
	@Override
	public synchronized boolean isFipsInit() {
		return fipsInitialized;
	}

	/**
	 * Marks the FIPS library as initialized.
	 */
	@Override
	public synchronized void fipsInit() {
		fipsInitialized = true;
	}

	/**
	 * Sets the crypto message associated with the session. The message can be up to 1024
	 * characters in length.
	 * 
	 * @param message
	 *            The crypto message for this session.
	 * @exception NAEException
	 *                Thrown if there is a problem setting the crypto message. This
	 *                will occur if the message contains no characters or is longer
	 *                than 1024 characters.
	 * @deprecated
	 */
	@Deprecated
	public void setCryptoMessage(String message) throws NAEException {
		if (message == null || message.length() == 0) {
			throw new NAEException("Crypto message is empty.");
		}

		// Messages longer than 1024 chars are rejected; exactly 1024 is accepted.
		if (message.length() > 1024) {
			throw new NAEException("Crypto message is too long.");
		}

		cryptoMessage = message;
	}

	/**
	 * Gets the crypto message associated with the session.
	 * 
	 * @return The crypto message associated with the session.
	 * @deprecated
	 */
	@Override
	@Deprecated
	public String getCryptoMessage() {
		return cryptoMessage;
	}

	/**
	 * Closes the current session so it cannot be used again.
	 */
	@Override
	public synchronized void closeSession() {
		// The FIPS flag is static, so closing any session finalizes the library for every session
		// and resets the flag. The flag stays set if finalization fails.
		if (NAESession.fipsInitialized == true) {
			try {
				FipsUtility.nativeFinalize();
				NAESession.fipsInitialized = false;
			} catch (FipsException e) {
				log2.error("closeSession", "Cannot finalize the FIPS library. {}", e);
				throw new NAEException(e);
			}
		}	
			if (null != localKeyCacheManager) {
				// The cache manager's executor is stopped before the base session is closed.
				localKeyCacheManager.performExecutorShutDown();
			}
			super.closeSession();
		
		
	}

	/**
	 * Has this session been closed for further queries?
	 * 
	 * @return True if this session has been closed.
	 */
	@Override
	public boolean isClosed() {
		return super.isClosed();
	}

	/**
	 * Asserts that this session is still valid.
	 */
	@Override
	public void validate() {
		super.validate();
	}

	/**
	 * Helper method to get a connection from the given session object or, if it
	 * is null, from the default session of DalberexProvider.
	 * 
	 * @param nae
	 *            Session to get the connection from, or null for the default session.
	 * @return Connection to an appliance.
	 */
	final static Connection getConnection3(NAESession nae) throws IOException, XMLException {
		
		if (nae != null) {
			return nae.getConnectionImpl();
		} else {
			return getConnection3((NAESession) DalberexProvider.getSession());
		}
	}

	/**
	 * Frees the connection of the given session, or of the default session if it is null.
	 * 
	 * @param naeSession the session owning the connection
	 * 
	 * @param c The connection to free.
	 * 
	 * @param isBad A boolean flag indicating whether or not the connection is bad.
	 */
	protected void freeSessionConnectionImpl(NAESessionInterface naeSession, Connection c, boolean isBad) throws IOException {
		if (naeSession != null) {
			freeConnectionImpl(c, isBad);
		} else {
			
			try {
				NAESessionBase.freeConnectionImpl(DalberexProvider.getSession(), c, isBad);
			} catch (XMLException e) {
				log2.error("freeSessionConnectionImpl", "Connection error. {}", e);
				throw new IOException();
			}	
		}
	}

	public static boolean isLocalCrypto() {
		// Local crypto is reported when either cache setting is enabled, with or without the TCP
		// variant.
		if ((Config.a_keyCacheEnabled == Config.KEY_CACHE_ENABLED) ||
				(Config.a_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK) ||
				(Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED) ||
				(Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK)) {
			return true;
		}
		return false;
	}

	/**
	 * 
	 * @return time for key cache expiry in seconds.
	 */
	public static long getKeyCacheExpiry() {
		return Config.s_keyCacheExpiry;
	}
	
	protected Map<String, Integer> getMaks() {
		return maxVersions;
	}
	
	protected void setMaks(Map<String, Integer> maxVersions) {
		this.maxVersions = maxVersions;
	}
	
	private final class PassphraseHolder{

		private int [] encoded;
		// XOR mask for the held passphrase; values are placeholders
		private byte [] xorKey = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
		
		PassphraseHolder(char [] passphrase) {
			int len = passphrase.length;
			encoded = new int[len];
			for(int i = 0; i < len; i++){
				// Each char is XORed with the mask byte at i mod the mask length, so a 20-char
				// passphrase reuses mask bytes 0 to 3 for chars 16 to 19. Ints keep the full char
				// range.
				encoded[i] = passphrase[i] ^ xorKey[i % xorKey.length];
			}
		}
		
		private char[] decode(){
			int len = encoded.length;
			char [] phrase = new char[len];
			for(int i = 0; i < len; i++){
				// This applies the same XOR as the constructor and keeps the low 16 bits, so
				// decode returns the original chars for any mask byte. Each call returns a new
				// array owned by the caller.
				phrase[i] = (char) (encoded[i]^xorKey[i % xorKey.length]);
			}
			return phrase;
		}
	}

	protected NAEPolicyEnforcer getPolicyEnforcer() {
		return policyEnforcer;
	}

	protected HashMap<String, KeyInfoDataAdapter> getKeyVersionInfoMap() {
		return keyVersionInfo;
	}
	
	/**
	 * The map is not cleared, so reading a second file starts again at index 0. A reused index
	 * replaces the earlier char mapped to it.
	 */
	public void readSupportedCharacters(String filepath) {
		int r=0;
		int index=0;
		try (BufferedReader br = new BufferedReader(new FileReader(filepath))) {
			while((r = br.read()) != -1){
				// CR (13), space (32) and LF (10) are skipped, and every other char gets the next
				// index from 0 in file order. Example: "ab\nc" gives a=0, b=1, c=2. A repeated
				// char takes its later index and leaves a gap.
				if(r!= 13 && r!= 32 && r!= 10){
					supportedCharacters.put((char)r, index++);
				}
			}
		}catch (IOException e) {
			throw new NAEException(e.getMessage());
		}
		
	}
	
	public BidiMap<Character, Integer> getSupportedCharacters(){
		return this.supportedCharacters;
	}
	/**
	 * 
	 * @return true if persistent cache is enabled and a passphrase is available.
	 */
	public boolean isPersistentEnabled(){
		return Config.s_persistCacheEnabled && getPassphrase() != null ;
	}
	
	@Override
	public ImmutableNAEKey getKeyUnchecked(String keyName) {
		
		ImmutableNAEKey ret = null;
		try {
			ret = keyCache.getUnchecked(keyName);
		} catch (RuntimeException e) {
			new InvalidKeyException(e.getMessage());
		}
		
		return ret;
	};

	@Override
	public ImmutableNAEKey getKey(String keyName) throws InvalidKeyException {
		
		try {
			// A loader failure surfaces as InvalidKeyException carrying the cause's message.
			return keyCache.get(keyName);
		} catch (ExecutionException e) {
			throw new InvalidKeyException(e.getMessage());
		}
	}
	
	@Override
	public final String getUser() {
		// effectiveUser is null when no user name was given and no subject name was read.
		return effectiveUser == null ? super.getUser() : effectiveUser;
	}
	
	
	/**
	 * This method refreshes the cache value associated with key. It holds a
	 * per-key lock while refreshing.
	 * @param keyName name of the key
	 * 
	 */
	public void refreshCache(String keyName) {
		DalberexUtils.validateKey(keyName);
		if (keyCache != null && DalberexUtils.isCachingEnabled()) {
			ImmutableNAEKey key = null;
			// Names that hash to the same one of the 20 stripes share a lock, so their refreshes
			// run one at a time. A given name always maps to the same lock, so two refreshes of
			// one key never overlap.
			Lock lock = keyLocks.get(keyName);
			try {
				lock.lock();
				key = keyCache.getIfPresent(keyName);
				if (key != null) {
					try {
						// Guava's refresh logs and swallows a loader failure and keeps the old
						// value. This state object, registered with the cache manager before the
						// refresh, lets a failure recorded there reach checkRefreshResult.
						RefreshState asynchState = new RefreshState();
						asynchState.setRefreshRequested(true);
						localKeyCacheManager
								.putAsynchState(asynchState, keyName);
						keyCache.refresh(keyName);
					} finally {
						// This runs in finally, so an exception recorded in the state becomes an
						// NAEException even when refresh returned normally.
						checkRefreshResult(keyName);
					}

				} else {
					try {
						// If the key is not cached yet: with a persistent cache it must come from
						// the local store or the refresh fails; otherwise get loads it through the
						// cache loader.
						if (isPersistentEnabled()) {
								ImmutableNAEKey immutableKey = null;
								immutableKey = localKeyCacheManager
										.getImmutableKey(keyName);

								if (null == immutableKey) {
										throw new NAEException(
												"unable to refresh key");
								}
								keyCache.put(keyName, immutableKey);
							}else
								keyCache.get(keyName);
					} catch (Exception e) {
						log2.error("refreshCache",
								"unable to refresh non existing key cache");
						throw new NAEException("refresh failed for key  "
								+ keyName + "  cause :", e);
					}

				}
			} finally {
				lock.unlock();
			}
		}
	}

	private void checkRefreshResult(String keyName) {
		if (localKeyCacheManager.getAsynchStateInstance(keyName) != null) {
			RefreshState asyncState = (RefreshState) localKeyCacheManager
					.getAsynchStateInstance(keyName);
			if (asyncState.isRefreshRequested()) {
				Exception exception = asyncState.getAsynchException();
				if (exception != null) {
					throw new NAEException("refresh cache ", exception);
				} else {
					// The flag is cleared only on success. A failed state keeps its exception
					// until the next refresh registers a new RefreshState.
					asyncState.setRefreshRequested(false);
				}
			}
		}
	}
	protected void invalidateKey(String keyname) {
		DalberexUtils.validateKey(keyname);
		// A name that is not cached is neither invalidated nor logged.
		if (keyCache.getIfPresent(keyname)!= null) {
			log2.info("invalidateKey", "invalidate key" + new Date());
			keyCache.invalidate(keyname);
		}
	}
	

	public LocalKey getLocalKey() {
		return localKey;
	}

	/**
	 * The cached material of the key, as a key for local crypto; null when key caching is off or
	 * no material is cached (a key that may not be exported).
	 */
	@Override
	public Key getLocalKey(NAEKey key) {
		if (keyCache == null) {
			return null;
		}
		ImmutableNAEKey cached = getKeyUnchecked(key.getCachedKeyName());
		return cached == null || cached.getKeyData() == null ? null
				: DalberexUtils.getCacheKey(cached, KeyEncryptor.getInstance());
	}

	/**
	 * The default IV of a cached key ("name#version"); null when key caching is off.
	 */
	@Override
	public byte[] getLocalDefaultIV(String keyName) {
		if (keyCache == null) {
			return null;
		}
		ImmutableNAEKey cached = getKeyUnchecked(keyName);
		return cached == null ? null : cached.getDefaultIv();
	}

	/**
	 * Keeps the info of the key and the data just exported for it, so that a later export within
	 * the key cache expiry is served locally.
	 */
	@Override
	public void cacheLocalKey(NAEKey key, KeyExportData[] keyData, boolean allVersion) {
		if (keyData == null || !DalberexUtils.isCachingEnabled()) {
			return;
		}
		String name = key.getCachedKeyName() + (allVersion ? "#all" : "");
		NAECachedKey cachedKey = new NAECachedKey();
		cachedKey.setKey(key.newInstance());
		cachedKey.setImmutableKey(new ImmutableNAEKey.Builder(name, key.keySize, null)
				.setKeyExportDataList(Arrays.asList(keyData)).build());
		cachedKey.setTimeStamp(System.currentTimeMillis());
		localKey.getCache().put(name, cachedKey);
	}

	/**
	 * The data cacheLocalKey kept for the key, or null if there is none or it has expired.
	 */
	KeyExportData[] getKeyFromCache(NAEKey key, boolean allVersion) {
		if (!DalberexUtils.isCachingEnabled()) {
			return null;
		}
		NAECachedKey cachedKey = localKey.getCache().get(key.getCachedKeyName() + (allVersion ? "#all" : ""),
				NAECachedKey.class);
		if (cachedKey == null || (Config.s_keyCacheExpiry != 0
				&& System.currentTimeMillis() - cachedKey.getTimeStamp() > Config.s_keyCacheExpiry * 1000L)) {
			return null;
		}
		return cachedKey.getImmutableKey().getKeyDataList().toArray(new KeyExportData[0]);
	}

	/**
	 * The key's data from the persistent cache file, or null without a persistent cache.
	 */
	KeyExportData[] getKeyFromDisk(NAEKey key, boolean allVersion) {
		if (!isPersistentEnabled() || localKeyCacheManager == null) {
			return null;
		}
		ImmutableNAEKey cached = localKeyCacheManager.getImmutableKey(key.getCachedKeyName());
		return cached == null ? null : cached.getKeyDataList().toArray(new KeyExportData[0]);
	}

	/**
	 * The key info cacheLocalKey kept for the key; else, with a persistent cache, a copy of the key
	 * holding the info kept in the cache file (so a new session works while the server is down);
	 * or null.
	 */
	NAEKey getKeyInfoFromPCache(NAEKey key) {
		if (!DalberexUtils.isCachingEnabled()) {
			return null;
		}
		NAECachedKey cachedKey = localKey.getCache().get(key.getCachedKeyName(), NAECachedKey.class);
		if (cachedKey != null || !isPersistentEnabled() || localKeyCacheManager == null) {
			return cachedKey == null ? null : cachedKey.getKey();
		}
		ImmutableNAEKey cached = localKeyCacheManager.getImmutableKey(key.getCachedKeyName());
		if (cached == null || cached.getKeyInfoDataList() == null) {
			return null;
		}
		NAEKey info = key.newInstance();
		info.versioned = cached.isVersioned();
		info.exportable = cached.isExportable();
		info.algorithms = new String[] { cached.getAlgorithm() };
		info.keyInfos = cached.getKeyInfoDataList().toArray(new KeyInfoData[0]);
		info.keyVersion = cached.getCurrentVersion();
		info.maKey = cached.getMostActiveVersion();
		return info;
	}

	/**
	 * Drops the locally kept entries older than the key cache expiry.
	 */
	void forceCleanUpPCache() {
		if (DalberexUtils.isCachingEnabled()) {
			localKey.cleanupKeyStore2(Config.s_keyCacheExpiry);
		}
	}
}
