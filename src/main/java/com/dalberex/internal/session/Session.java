/*
 * Builds a session over an array of load balancers, prepares login tokens for each server address,
 * and hands out connections with retry, failover and one-time authentication. The credential
 * constructors optionally decode the username and password first. They then create one
 * XMLAuthToken per configured balancer, index it under every address listed for that balancer, and
 * probe a first connection through checkPersistenceCache. Each getConnection* method picks a start
 * balancer under the session lock, loops over balancers until a connection appears or the retry
 * period ends, then authenticates it unless the session is a KMIPSession. The loops update
 * currentLoadBalancer and lastSuccessfulBalancer, and once closeSession runs, validate makes every
 * getConnection* call throw IllegalStateException.
 */
package com.dalberex.internal.session;

import com.dalberex.internal.config.Config;
import com.dalberex.internal.enums.SessionLevelParams;
import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.xml.AuthResponseProcessor;
import com.dalberex.internal.xml.FatalErrorFromServerException;
import com.dalberex.internal.xml.ProtocolVersion;
import com.dalberex.internal.xml.ServerVersion;
import com.dalberex.internal.xml.XMLAuthRequest;
import com.dalberex.internal.xml.XMLAuthToken;
import com.dalberex.internal.xml.XMLException;
import com.dalberex.security.nae.KMIPSession;
import com.dalberex.security.nae.NAEException;
import com.dalberex.security.nae.NAESessionBase;
import com.dalberex.security.nae.SessionLevelConfig;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.util.Hashtable;
import java.util.Vector;

public abstract class Session extends NAESessionBase implements Serializable {
	
	/**
	 * Log pattern with six placeholders; the fourth is prefixed with op= and each field is
	 * bracketed.
	 */
	public final static transient String LOG_FORMAT_MESSAGE="[{}] [-] [{}] [{}] [op={}] [{}] {}";

	/**
	 * One token per balancer, all built from the same credentials. It stays null when no
	 * credentials were given, so authenticateIfNeeded never authenticates and getUser returns its
	 * placeholder.
	 */
	private transient XMLAuthToken[] authTokens = null;
	
	/**
	 * Maps an IP or host name string to the token of the balancer that lists it; authenticate
	 * looks up the connection's IP first and its host name second.
	 */
	private final transient Hashtable tokensByAddress = new Hashtable();
	private transient AbstractLoadBalancer[] loadBalancers = null;
	/**
	 * Index where the next connection search starts; the getConnection* methods read and write it
	 * inside synchronized (this).
	 */
	private transient int currentLoadBalancer = 0;
	private transient boolean closed = false;
	private transient boolean enabledFlag = true;
	private transient ProtocolVersion protocolVersion = null;
	private transient boolean retryEnabled = true;
	private transient boolean authenticated = false;
	private transient long timeStamp = 0;
	private transient SessionLevelConfig sessionLevelConfig; 
	/**
	 * Not transient, unlike the other fields; it is set whenever a balancer returns a non-null
	 * connection.
	 */
	private int 				lastSuccessfulBalancer;
	
	/**
	 * Without credentials no tokens exist, so connections are handed out unauthenticated; the
	 * server is still probed.
	 */
	protected Session(AbstractLoadBalancer[] lbA) throws IOException, XMLException {
		this.loadBalancers = lbA;
		checkPersistenceCache();
	}

	protected Session(AbstractLoadBalancer[] lbA, String username, char[] password, SessionLevelConfig sessionLevelConfig)
			throws IOException, XMLException {
		this.sessionLevelConfig = sessionLevelConfig;

		logSessionStart();

		// closeSession subtracts this start time to log the session duration.
		setTimeStamp(System.currentTimeMillis());

		loadBalancers = lbA;
		if (username != null && password != null) {
			if(Config.s_isCredentialsObsfuscationEnabled){
				password = getPassword(password);
                username = getUser(username);
			}

			// Token count follows the configured balancer count, not lbA.length.
			authTokens = new XMLAuthToken[getLoadBalancerCount(sessionLevelConfig)];
			for (int i = 0; i < authTokens.length; i++) {
				authTokens[i] = new XMLAuthToken(username, password, null);
				// The S_IP config value is an array of Vectors in which element i lists the
				// addresses of balancer i.
				for(int j=0;j<((Vector[])SessionLevelParams.getConfigValue(sessionLevelConfig,SessionLevelParams.S_IP))[i].size();j++) {
					String IP=(String)((Vector[])SessionLevelParams.getConfigValue(sessionLevelConfig,SessionLevelParams.S_IP))[i].elementAt(j);
					// Literal IPs are stored as given. A name is stored as given when
					// ignore_DNS_Resolution_Failure is "true" (any case); otherwise it goes
					// through InetAddress.getByName, whose UnknownHostException (an IOException)
					// escapes the constructor.
					if(Config.validateIPaddress(IP))
					{
						tokensByAddress.put(IP, authTokens[i]);
					}
					else
					{	
						if(Config.ignore_DNS_Resolution_Failure.equalsIgnoreCase("true"))
						{
							tokensByAddress.put(IP, authTokens[i]);
						}
						else
						{
							String hostName = InetAddress.getByName((String)((Vector[])SessionLevelParams.getConfigValue(sessionLevelConfig,SessionLevelParams.S_IP))[i].elementAt(j)).getHostName();
							tokensByAddress.put(hostName, authTokens[i]);
						}
					}
				}
			}
		}
		// Runs after the tokens exist, so the probe connection can be authenticated.
		checkPersistenceCache();
	}
	
	/**
	 * Same flow as the constructor above, but without storing a SessionLevelConfig argument.
	 */
	protected Session(AbstractLoadBalancer[] lbA, String username, char[] password)
			throws IOException, XMLException {

		logSessionStart();

		setTimeStamp(System.currentTimeMillis());

		loadBalancers = lbA;
		if (username != null && password != null) {
			if(Config.s_isCredentialsObsfuscationEnabled){
				password = getPassword(password);
				username = getUser(username);
			}

			authTokens = new XMLAuthToken[getLoadBalancerCount(sessionLevelConfig)];
			for (int i = 0; i < authTokens.length; i++) {
				authTokens[i] = new XMLAuthToken(username, password, null);
				for(int j=0;j<((Vector[])SessionLevelParams.getConfigValue(sessionLevelConfig,SessionLevelParams.S_IP))[i].size();j++) {
					String IP=(String)((Vector[])SessionLevelParams.getConfigValue(sessionLevelConfig,SessionLevelParams.S_IP))[i].elementAt(j);
					if(Config.validateIPaddress(IP))
					{
						tokensByAddress.put(IP, authTokens[i]);
					}
					else
					{	
						if(Config.ignore_DNS_Resolution_Failure.equalsIgnoreCase("true"))
						{
							tokensByAddress.put(IP, authTokens[i]);
						}
						else
						{
							String hostName = InetAddress.getByName((String)((Vector[])SessionLevelParams.getConfigValue(sessionLevelConfig,SessionLevelParams.S_IP))[i].elementAt(j)).getHostName();
							tokensByAddress.put(hostName, authTokens[i]);
						}
					}
				}
			}
		}
		checkPersistenceCache();
	}

	private void logSessionStart()
	{
		
		// Returns early so the banner string is only built when debug logging is on.
		if (!log.isDebugEnabled()) {
			return;
		}

		log.debug("sessionStart", "\n" +
			"######################################\n" +
			"Session opened with session id "+this.hashCode() + " "+
			"creating loadbalancers now" + '\n' + 
			"######################################\n");
	}
	
	protected static char[] getPassword(char[] password) {
		if (password == null || (password != null && password.length == 0)) {
			return null;
		}
		String tmp = deObfuscatedPassWrd(new String(password));
		if(tmp != null){
			password = tmp.toCharArray();
		}else{
			password = null;
		}
		return password;
		
	}

	/**
	 * Only null is passed through; any other value, empty included, is decoded.
	 */
	protected static String getUser(String username) {
		if (username == null) {
			return null;
		}
		String tmp = deObfuscatedPassWrd(username);
		username=tmp;
		
		return username;
	}
	
	 protected  static String deObfuscatedPassWrd(String encryptedText) {
		 String decryptedText = "";
	     String deobfuscated_method ="II1l";
		 String method_type ="java.lang.String";
	     Class aClass = ObfuscationUtility.class;
	     Method[] methods = aClass.getDeclaredMethods();
	     for (Method method : methods) {
	         String name = method.getName();
	         if (name.equals(deobfuscated_method) && method.getReturnType().getName().equals(method_type)) {
	        	method.setAccessible(true); 
		         try {
		        	 decryptedText =  (String)method.invoke(aClass, encryptedText);
		         } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
		        	log.error("deObfuscatedPassWrd","could not deObfuscate",e);
		        	throw new NAEException("Bad HEX input given for Deobfuscation");
		         } catch(Exception e){
		        	 log.error("deObfuscatedPassWrd","could not deObfuscate",e);
		        	 throw new NAEException(e.getMessage());
		         }
	         }
	     }
	   return decryptedText;
	 }
	/**
	 * Closes the session when it is garbage collected; closeSession only releases resources on its
	 * first call.
	 */
	@Override
	protected void finalize() throws Throwable {
		closeSession();
	}

	private void checkPersistenceCache() throws IOException, XMLException {

		// When the persistence cache is checked first and enabled, no connection is probed; the
		// warning is logged only if key caching is not disabled.
		if (Config.s_checkPersistenceCacheFirst && Config.s_persistCacheEnabled) {
			if (Config.s_keyCacheEnabled != Config.KEY_CACHE_DISABLED) {
				log.warn("init", "Check Persistance cache.");
			}
		} else {
			try {
				// Borrowing a connection also authenticates it; it is then returned as good.
				Connection c = getConnectionImpl();
				freeConnectionImpl(c, false);
			} catch (IOException e) {
				// A failed probe is fatal only when no cache could serve requests (key cache
				// disabled or persistence off); otherwise it is retried on a later call.
				if (Config.s_keyCacheEnabled == Config.KEY_CACHE_DISABLED || !Config.s_persistCacheEnabled) {
					throw e;
				}
				log.warn("init", "Cannot get connection and authenticate to NAE server, "
						+ "will try next time.");
			}
		}
	}

	public void closeSession() {	
		// Only the first call clears the tokens and cleans the pools; later calls just log again.
		if (!closed) {
			closed = true;
			authTokens = null;
			tokensByAddress.clear();
			for (int i = 0; i < getLoadBalancerCount(sessionLevelConfig); i++) {
				loadBalancers[i].cleanupPools();
			}
		}
		
		// Integer division by 1000 truncates; a session opened 125,900 ms earlier logs 125
		// seconds.
		long duration = System.currentTimeMillis() - getTimeStamp();
		log.debug("closeSession",  "NAE Session duration : " +  (duration / 1000) + " seconds");
	}

	public void validate() {
		// Guard run at the start of the connection methods, so a closed session fails fast instead
		// of reaching cleaned-up pools.
		if (closed) {
			throw new IllegalStateException("Session closed");
		}
	}

	public boolean isClosed() {
		return closed;
	}

	// the actual implementation of the method in com.dalberex.security.nae.NAEConnection
	public Connection getConnectionImpl() throws IOException, XMLException {
		// A null keyName makes the worker use getConnection2 instead of an address-specific
		// lookup.
		return getConnectionImpl(null);
	}

	/**
	 * Picks a start balancer, retries balancers in an inner loop until one yields a connection,
	 * then authenticates it. The outer loop reruns only when authentication fails, and at most as
	 * many times as the start balancer has pools.
	 */
	public  Connection getConnectionImpl(String keyName) throws IOException, XMLException {
		validate();
		Connection c = null;
		int currLoadBalancer = 0;
		
		synchronized (this) {
			// Walks from the last index down, re-enabling balancers as it goes. Lower indexes
			// overwrite higher ones, so the result is the lowest index with pools. For pool counts
			// 0, 3, 2 the start is 1; if all counts are 0 the previous value stays.
			for (int i = getLoadBalancerCount(sessionLevelConfig)- 1; i >= 0; i--) {
				loadBalancers[i].checkForReenable();
				if (loadBalancers[i].connectionPoolsCount() > 0) {
					currentLoadBalancer = i;
				}
			}
			
			// Protects against a stored index outside the configured count.
			if (currentLoadBalancer >= getLoadBalancerCount(sessionLevelConfig)) {
				currentLoadBalancer = 0;
			}
			
			currLoadBalancer = currentLoadBalancer;
		}
		// Together with maxServerRetryPeriod this bounds the inner loop. A period of -1 or 0 puts
		// no time limit on it; any other value stops the loop once startTime plus the period has
		// passed.
		long startTime = System.currentTimeMillis();
		// calculate the time when we are supposed to stop trying
		int maxServerRetryPeriod = loadBalancers[currLoadBalancer].getMaxServerRetryPeriod();
		
		String message = "Couldn't get connection due to read time out";
		
		
		// With 3 pools on the start balancer, authentication is attempted at most 3 times before
		// NAEException is thrown.
		int numberOfRetry = getPoolCount(currLoadBalancer);
		
		int count = 0;
		while ( numberOfRetry-- > 0) {
			
			if (log.isInfoEnabled())
				log.info("getConnectionImpl","trying to get connection and authentication. Number of retry left if no authentication: "+ numberOfRetry 
						+ " MaxServerRetryPeriod: " + maxServerRetryPeriod + " clb "
						+ currLoadBalancer);
			
			boolean loggedError = false;
			
			do {
				try {
					if (keyName == null) {
						c = loadBalancers[currLoadBalancer].getConnection2();
					}else {
						c = loadBalancers[currLoadBalancer].getConnectionToIp(keyName);
					}
					
					if(c!=null) {
						 set_lastSuccessFulBalancer(currLoadBalancer);
					}
				} catch (Exception e) {
					message = e.getMessage();
					// Only the first failure of each inner loop is logged, to avoid one stack
					// trace per attempt.
					if(!loggedError && log.isDebugEnabled()) {
						log.debug("getConnectionImpl(keyName)",message+"__"+c,e);
						loggedError = true;
					}

					// with a configured maxServerRetryPeriod the balancers are cycled, otherwise the next one is tried
					if (maxServerRetryPeriod != 0) {
						// The modulo keeps the index inside the array, so this loop ends on
						// success or on elapsed time.
						currLoadBalancer = (currLoadBalancer + 1) % getLoadBalancerCount(sessionLevelConfig);
					}
					else {
						// Without wrapping, the loop ends when the index reaches the count. With 2
						// balancers both failing, the index goes 0, 1, 2 and the loop stops.
						currLoadBalancer++;
					}
					
					
					if (log.isDebugEnabled()) {
						log.debug("getConnectionImpl","clb : "+currLoadBalancer+" config: "+(Integer)SessionLevelParams.getConfigValue(sessionLevelConfig, SessionLevelParams.s_loadBalancersNumber) +" maxretry "+maxServerRetryPeriod);
					}
					
					try {
						// A 10 ms pause between attempts keeps a failing balancer from being hit
						// in a tight loop.
						Thread.sleep(10);
					} catch (InterruptedException ie) {
						log.error("getConnectionImpl",
								"Got exception while waiting for maxServerRetryPeriod");
					}
				}

			} while (
					(c == null) &&
					(currLoadBalancer < getLoadBalancerCount(sessionLevelConfig)) && (
							/* readtimeout not present */
							maxServerRetryPeriod == -1 || 
							/* read timeout is zero */
							maxServerRetryPeriod == 0 ||
							/* if we are still within the read timeout based on the current time */							
							(startTime+maxServerRetryPeriod>System.currentTimeMillis())
					)
					);
			loggedError = false;
			synchronized (this) {
				// Running past the last balancer resets both the shared and the local index to 0;
				// otherwise the next call starts where this one stopped.
				if (currLoadBalancer >= getLoadBalancerCount(sessionLevelConfig)) {
					currentLoadBalancer = 0;
					currLoadBalancer = 0;
				} else {
					currentLoadBalancer = currLoadBalancer;
				}
			}
			if (log.isDebugEnabled()) {
				log.debug("getConnectionImpl","connection: "+c);
			}
			if (c == null) {
				
				message = "Could not get connection because connection is null";
				
				if (log.isDebugEnabled()) {
					log.debug("getConnectionImpl","got null connnection");
				}
				
				// A missing connection aborts at once; only authentication failures lead to
				// another outer pass.
				throw new IOException("Could not get connection");
			}
			try {
				// KMIP sessions do not use the XML authentication exchange.
				if (!(this instanceof KMIPSession)){
					authenticateIfNeeded(c);
				}

			}catch (SocketTimeoutException e) {
				
				// A timeout leaves the connection unusable, so it is returned as bad before the
				// next pass.
				message = e.getMessage();
				log.debug("getConnectionImpl(keyName) - authenticateIfNeeded(c)-Socket",message+"__"+c,e);
				
				// connection is still bad
				freeConnectionImpl(c, true);
				if (log.isDebugEnabled()) {
					log.debug("getConnectionImpl","socket time out during authentication. requested to continue on next",e);
				}
				continue;
			} catch (FatalErrorFromServerException e) {
				// Server errors 200 to 299 end the search at once; other fatal codes lead to
				// another pass.
				if (e.getError() >= 200 && e.getError() < 300) {
					message = e.getMessage();
					log.debug("getConnectionImpl(keyName) - authenticateIfNeeded(c)-Fatal",message+"__"+c,e);
					throw e;
				}
				message = e.getMessage();
				continue;
			} catch (IOException e) {
				// authenticateIfNeeded has already returned this connection as bad, so the pass
				// just records the message.
				message = e.getMessage();
				log.debug("getConnectionImpl(keyName) - authenticateIfNeeded(c)-IO",message+"__"+c,e);
				continue;
			} catch (XMLException e) {
				message = e.getMessage();
				log.debug("getConnectionImpl(keyName) - authenticateIfNeeded(c)-XML",message+"__"+c,e);
				continue;
				
			}
			// count records a success; if every pass fails, the last stored message becomes the
			// NAEException text.
			count++;
			break;
		}// end while
		if (count == 0) {
			throw new NAEException(message);
		}
		return c;
	}

	
	
	private int getPoolCount(int currLoadBalancer) {
		// With several balancers the pool count comes from the start balancer; with one it comes
		// from index 0.
		if (loadBalancers.length > 1) {
			// every connection factory has its own pool count value
			// find the corresponding factory and consider its value.
			return loadBalancers[currLoadBalancer].connectionPoolsCount();
		} else {
			return loadBalancers[0].connectionPoolsCount();
		}
	}

	public  Connection getConnectionImpl(Object preferred) throws IOException,
			XMLException {
		// A null keyName makes the worker use getConnectionForKey.
		return getConnectionImpl(preferred, null);
	}

	/**
	 * Same structure as getConnectionImpl(String), except the balancer is asked for a connection
	 * matching preferred. Here the index moves only when no connection came back, a null
	 * connection throws IOException carrying the last error, and the start index is stored only
	 * after success.
	 */
	public  Connection getConnectionImpl(Object preferred, String keyName) throws IOException,
			XMLException {
		
		validate();
		Connection c = null;
		long startTime =0;
		int currLoadBalancer=0;
		

		synchronized (this) {
			for (int i =  getLoadBalancerCount(sessionLevelConfig)- 1; i >= 0; i--) {
				loadBalancers[i].checkForReenable();
				if (loadBalancers[i].connectionPoolsCount() > 0) {
					currentLoadBalancer = i;
				}
			}
			if (currentLoadBalancer >= getLoadBalancerCount(sessionLevelConfig)) {
				currentLoadBalancer = 0;
			}
			
			currLoadBalancer = currentLoadBalancer;
		}
		log.debug("getConnectionImpl", "param preferred: " + preferred +" keyName: "+keyName + " clb "+currLoadBalancer );
		// calculate the time when we are supposed to stop trying
		startTime = System.currentTimeMillis();
		int maxServerRetryPeriod = loadBalancers[currLoadBalancer].getMaxServerRetryPeriod();
		
		String message = "Couldn't get connection due to read time out";
		int count = 0;
		
		int numberOfRetry = getPoolCount(currLoadBalancer);
		while ( numberOfRetry-- > 0) {
			log.debug("getConnectionImpl",
					"trying to get connection and authentication. Number of retry left if no authentication: "
							+ numberOfRetry + " MaxServerRetryPeriod: " + maxServerRetryPeriod + " clb "+currLoadBalancer + " KeyName: "+keyName);
			boolean loggedError = false;
			
			do {
				try {
					if (keyName == null) {
						c = loadBalancers[currLoadBalancer].getConnectionForKey(preferred);
					} else {
						c = loadBalancers[currLoadBalancer].getConnectionForKeyAndIp(preferred, keyName);
					}
					if(c!=null) {
						 set_lastSuccessFulBalancer(currLoadBalancer);
					}
				} catch (Exception e) {
					message = e.getMessage();
					if(!loggedError && log.isDebugEnabled()) {
						log.debug("getConnectionImpl(preferred,keyName)",message+"__"+c,e);
						loggedError = true;
					}
				}
			
				// with a configured maxServerRetryPeriod the balancers are cycled, otherwise the next one is tried
				if (c == null && maxServerRetryPeriod != 0) {
					// Cycles through the balancers while a retry period is set; the loop is then
					// limited by time.
					currLoadBalancer = (currLoadBalancer + 1) % getLoadBalancerCount(sessionLevelConfig);
				}
				else if (c == null) {
					log.debug("getConnectionImpl", "++ loadbalancer");
					// With a zero period each balancer is tried once.
					currLoadBalancer++;
				}

				if (c == null) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException ie) {
						log.error("getConnectionImpl","Got exception while waiting for maxServerRetryPeriod");
					}
				}
				
			} while (
					(c == null) &&
					(currLoadBalancer < getLoadBalancerCount(sessionLevelConfig)) && (
							/* readtimeout not present */
							maxServerRetryPeriod == -1 || 
							/* read timeout is zero */
							maxServerRetryPeriod == 0 || 
							/* if we are still within the read timeout based on the current time */							
							(startTime+maxServerRetryPeriod>System.currentTimeMillis())
					)
					);
			loggedError = false;
			
			if (c == null) {
				throw new IOException(message);
			}

			try {
				if (!(this instanceof KMIPSession)){
					authenticateIfNeeded(c);
				}

			}catch (SocketTimeoutException e) {
				
				message = e.getMessage();
				log.debug("getConnectionImpl(preferred,keyName) - authenticateIfNeeded(c)-Socket",message+"__"+c,e);
				
				// connection is still bad
				freeConnectionImpl(c, true);
				log.debug("getConnectionImpl", "socket time out during authentication. requested to continue on next");
				continue;
			} catch (FatalErrorFromServerException e) {
				if (e.getError() >= 200 && e.getError() < 300) {
					message = e.getMessage();
					log.debug("getConnectionImpl(preferred,keyName) - authenticateIfNeeded(c)-Fatal",message+"__"+c,e);
					throw e;
				}
				message = e.getMessage();
				continue;
			} catch (IOException e) {
				
				message = e.getMessage();
				log.debug("getConnectionImpl(preferred,keyName) - authenticateIfNeeded(c)-IO",message+"__"+c,e);
				continue;
			} catch (XMLException e) {
				
				message = e.getMessage();
				log.debug("getConnectionImpl(preferred,keyName) - authenticateIfNeeded(c)-XML",message+"__"+c,e);
				continue;
			}
			count++;
			break; 
		}//end while
		if (count == 0) {
			throw new NAEException(message);
		}
		
		log.debug("getConnectionImpl", "Current LBA "+currLoadBalancer);
		// The next call starts from the balancer that served this one.
		synchronized (this) {
			currentLoadBalancer = currLoadBalancer;
		}
		
		return c;
	}

	/**
	 * Collects the connections of the first balancer that returns any and authenticates each of
	 * them. The search always starts at index 0; the stored start index only supplies the retry
	 * period and is written back unchanged.
	 */
	public Connection[] getConnections() throws IOException {
		// this is used to get the list of all connections for a given
		// profile
		log.entry("getConnections", "Blank Param");
		validate();
		Connection[] c = null;
		long startTime = System.currentTimeMillis();
		int currentLoadBalancer = 0;
		synchronized (this) {
			currentLoadBalancer = this.currentLoadBalancer;
		}
		// calculate the time when we are supposed to stop trying
		int maxServerRetryPeriod = loadBalancers[currentLoadBalancer].getMaxServerRetryPeriod();
		int i = 0;
		do {
			try {
				// Exceptions are dropped, so a failing balancer counts as one unsuccessful
				// attempt.
				c = loadBalancers[i].getConnections();
			} catch (Exception e) {
			}
			// with a configured maxServerRetryPeriod the balancers are cycled, otherwise the next one is tried
			if (maxServerRetryPeriod != 0) {
				i = (i + 1) % getLoadBalancerCount(sessionLevelConfig);
			}
			else {
				i++;
			}
			if (c == null) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException ie) {
					log.error("getConnections","Got exception while waiting for maxServerRetryPeriod");
				}
			}
		} while ((c == null) && (i < getLoadBalancerCount(sessionLevelConfig)) &&
				((maxServerRetryPeriod == -1) || (maxServerRetryPeriod == 0) ||
						(startTime + maxServerRetryPeriod > System.currentTimeMillis())));
		if (c == null) {
			throw new IOException("Could not get connection to NAE server");
		}
		for (int j = 0; j < c.length; j++) {
			try {
				if (!(this instanceof KMIPSession)) {
					authenticateIfNeeded(c[j]);
				}
			} catch (Exception e) {
				// A connection that fails authentication becomes a null entry, so callers must
				// skip nulls in the array.
				c[j] = null;
			}
		}
		synchronized (this) {
			this.currentLoadBalancer = currentLoadBalancer;
		}
		return c;
	}

	/**
	 * reserved marks a connection that has already logged in, so pooled connections authenticate
	 * only once. On failure the connection is returned as bad and the error is rethrown, with
	 * GeneralSecurityException converted to IOException.
	 */
	protected void authenticateIfNeeded(Connection c) throws IOException,
			XMLException {
		
		if ((!c.reserved) && (authTokens != null)) {
			try {
				authenticate(c);
				// marks the connection as already authenticated
				c.reserved = true;
				setAuthenticatedSession(true);
			} catch (IOException e) {
				log.debug("authenticateIfNeeded(c)-IOException",e.getMessage()+"__"+c,e);
				freeConnectionImpl(c, true);
				throw e;
			} catch (XMLException e) {
				log.debug("authenticateIfNeeded(c)-XMLException",e.getMessage()+"__"+c,e);
				freeConnectionImpl(c, true);
				throw e;
			} catch (GeneralSecurityException e) {
				log.debug("authenticateIfNeeded(c)-GeneralSecurityException",e.getMessage()+"__"+c,e);
				freeConnectionImpl(c, true);
				throw new IOException(e.getMessage());
			}
		}
	}
	
	/**
	 * Tries balancers round-robin without pausing and throws IOException after 51 attempts. The
	 * counter check runs before each attempt, and i values 0 through 50 pass it.
	 */
	public Connection getFirstConnectionImpl() throws IOException, XMLException {
		
		log.entry("getFirstConnectionImpl");
		validate();
		Connection c = null;
		int i = 0;
		int j = 0;
		while (c == null) {
			if (i++ > 50) {
				throw new IOException("Could not get connection");
			}
			try {
				// Exceptions are dropped and the next balancer is tried.
				c = loadBalancers[j].getConnectionWithFailover();
			} catch (Exception e) {
			}
			j = (j + 1) % getLoadBalancerCount(sessionLevelConfig);
		}
		if (c == null) {
			throw new IOException("Could not get connection");
		} else {

			if (!(this instanceof KMIPSession)) {
				authenticateIfNeeded(c);
			}
		}
		log.exit("getFirstConnectionImpl : " + c);
		return c;
	}
	
	public static void freeConnectionImpl(Connection c, boolean isBad) throws IOException {
		
		// isBad true tells RoundRobinBalancer the connection failed, which the callers above use
		// after timeouts and authentication errors.
		RoundRobinBalancer.free(c, isBad);
	}	

	// Closes the timed-out connections of every load balancer.
	public void closeTimedoutConnections() {
		
		// Skips null entries so it can run even on a partly built balancer array.
		if(loadBalancers!=null) {	
			for(int i=0;i<loadBalancers.length;i++) {
				if(loadBalancers[i] != null)
					loadBalancers[i].closeTimedoutConnections();
			}
		}
		
	}

	/**
	 * Sends one auth request using the connection's next request id, then reads the response
	 * matching that id. The token is looked up by the connection's IP, and if that misses, by its
	 * host name.
	 */
	void authenticate(Connection c) throws IOException, XMLException,
			GeneralSecurityException {
		
		long requestID = c.nextRequestID();
		String IP = c.getIPAddress();
		
		// Without an IP no token can be found, so this fails with NAEException.
		if(IP==null) {
			log.debug("authenticate(c)-IP",c.toString());
			throw new NAEException("Cannot get IP address.");
		}
		XMLAuthToken token = (XMLAuthToken)tokensByAddress.get(IP);
		
		
		if (null != token) {
			
			XMLAuthRequest.write(c, requestID, token);
			new AuthResponseProcessor().processResponse(c, Long.toString(requestID));
		} else {
			
			String hostName = c.getHostName();
			if(hostName==null) {
				log.debug("authenticate(c)-hostName",c.toString());
				throw new NAEException("Cannot get hostName.");
			}
			
			
			token = (XMLAuthToken) tokensByAddress.get(hostName);
			
			XMLAuthRequest.write(c, requestID, token);
			
			new AuthResponseProcessor().processResponse(c, Long.toString(requestID));
			log.info("authenticate","["+c.getLogString()+"] [-] "
					+"["+ new Long(requestID)+"] [op=Auth] [] " + "Success");
		}
	
	}

	protected ProtocolVersion getVersion() {
		return protocolVersion;
	}
	
	public final AbstractLoadBalancer[] getLoadBalancers() {
		return loadBalancers;
	}

	
	/**
	 * <p>A concrete method to obtain the server version.</p>
	 * 
	 * @return the server version in {@link ServerVersion} format.
	 */
	public final ServerVersion getServerVersion() {
		// Borrows a connection, reads the version and returns the connection as good. Any
		// exception, including IllegalStateException from a closed session, yields null.
		try {
			Connection c = getConnectionImpl();
			ServerVersion toReturn = c.getServerVersion();
			freeConnectionImpl(c, false);
			return toReturn;
		} catch(Exception e) { 
			return null;
		}
	}

	public String getUser() {
		// Every token holds the same user, so index 0 stands for all of them.
		return authTokens == null ? "NO_AUTHENTICATION_USER" : authTokens[0].getUser();
	}

	
	public void recordKeytoDeviceIPMapping(String keyName, String IP) {
		// The key-to-address map is kept only on the first balancer; both methods touch only index
		// 0.
		loadBalancers[0].addMapKeyToAddressItem(keyName, IP);
	}
	
	public void removeKeyToDeviceIPMapping(String keyName) {
		loadBalancers[0].removeMapKeyToAddressItem(keyName);
	}

	public boolean isAuthenticatedSession() {
		return authenticated;
	}

	public void setAuthenticatedSession(boolean isAuthenticatedSession) {
		// Set to true by authenticateIfNeeded after the first successful login.
		this.authenticated = isAuthenticatedSession;
	}

	public int getCurrentLoadBalancer() {
		return currentLoadBalancer;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}
	
	public int get_lastSuccessFulBalancer() {
		return lastSuccessfulBalancer;
	}

	public void set_lastSuccessFulBalancer(int _lastSuccessFulBalancer) {
		this.lastSuccessfulBalancer = _lastSuccessFulBalancer;
	}

	

	/**
	 * Static, so all sessions share one logger.
	 */
	private final static DalberexLogger log = new DalberexLogger(
			"dalberex.internal.session.Session");
	
	/**
	 * The count is read from the config on every call and unboxed in each loop condition; loops
	 * that use it index loadBalancers assuming the array is at least that long.
	 */
	private Integer getLoadBalancerCount(SessionLevelConfig sessionLevelConfig) { 
		return (Integer) SessionLevelParams.getConfigValue(sessionLevelConfig, SessionLevelParams.s_loadBalancersNumber);
	}
	
	/**
	 * Decodes through the same reflective routine used for the credentials.
	 */
	protected String unObfuscate(String input) { 
		return deObfuscatedPassWrd(input);
	}
	
}
