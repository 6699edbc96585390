/*
 * Keeps a client session to a set of NAE servers reached through an array of load balancers, and
 * hands out connections that have been authenticated. With credentials, the constructors build one
 * XMLAuthToken per configured balancer and index it in tokenByAddress under each of that
 * balancer's server addresses or resolved host names. They then call initConnection to fetch one
 * connection and return it at once. The getConnectionImpl variants pick a starting balancer, walk
 * the balancers until one yields a connection, and pass it to authenticateIfNeeded, which finds
 * the token by the connection's IP or host name. After closeSession, validate makes each
 * getConnectionImpl variant, getConnections and getFirstConnectionImpl throw.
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
import com.dalberex.security.nae.NAEException;
import com.dalberex.security.nae.NAESessionBase;
import com.dalberex.security.nae.SessionLevelConfig;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.util.Hashtable;
import java.util.Vector;

public abstract class Session extends NAESessionBase implements Serializable {
	
	/**
	 * Six placeholders, filled by authenticate with the connection's log string, the user, the
	 * request ID, the operation name, an empty field and the outcome.
	 */
	public static final transient String LOG_FORMAT_MESSAGE = "[{}] [-] [{}] [{}] [op={}] [{}] {}";

	/**
	 * One token per configured balancer, in the same order as loadBalancers. It stays null without
	 * credentials and becomes null again in closeSession; while null, authenticateIfNeeded sends
	 * nothing and getUser returns its placeholder name.
	 */
	private transient XMLAuthToken[] authTokens = null;
	/**
	 * Keys are IP literals, unresolved names or resolved host names, each mapped to the token of
	 * the balancer whose address list held it; authenticate reads it.
	 */
	private final transient Hashtable tokenByAddress = new Hashtable();

	private transient AbstractLoadBalancer[] loadBalancers = null;
	/**
	 * Index of the balancer that the next connection attempt starts from; it is moved on after
	 * failures and reset to 0 once it reaches the configured count.
	 */
	private transient int currentLoadBalancer = 0;
	private transient boolean closed = false;
	private transient boolean autoEnable = true;
	private transient ProtocolVersion protocolVersion = null;
	private transient boolean balancerReady = true;
	private transient boolean authenticatedSession = false;
	private transient long timeStamp = 0;
	private transient SessionLevelConfig sessionLevelConfig;
	/**
	 * Index of the balancer that last returned a non-null connection. It is the only instance
	 * field not marked transient, so it alone is kept by Java serialization.
	 */
	private int lastSuccessfulBalancer;

	private static final DalberexLogger logger = new DalberexLogger("dalberex.internal.session.Session");
	
	/**
	 * No credentials are given, so authTokens stays null and every connection from this session is
	 * used without an auth request.
	 */
	protected Session(AbstractLoadBalancer[] lbA) throws IOException, XMLException {
		loadBalancers = lbA;
		initConnection();
	}

	protected Session(AbstractLoadBalancer[] lbA,
					  String username,
					  char[] password,
					  SessionLevelConfig sessionLevelConfig)
			throws IOException, XMLException {
		// Assigned first because getLoadBalancersNumber and the S_IP lookups below read this
		// field.
		this.sessionLevelConfig = sessionLevelConfig;
		logSessionStart();
		// Start time that closeSession uses to log how long the session lasted.
		this.setTimeStamp(System.currentTimeMillis());
		loadBalancers = lbA;

		// Tokens are built only when both credentials are present; otherwise the session runs
		// unauthenticated.
		if (username != null && password != null) {
			if (Config.s_isCredentialsObsfuscationEnabled) {
				password = getPassword(password);
				username = getUser(username);
			}
			// Sized from the configured balancer count rather than lbA.length.
			authTokens = new XMLAuthToken[getLoadBalancersNumber(sessionLevelConfig)];

			// helpers
			int i; // loadbalancers
			int j; // loadbalancers (ips)

			for (i = 0; i < authTokens.length; i++) {
				// Balancer i gets the i-th configured edge secure name when one exists; with three
				// balancers and one name, tokens 1 and 2 carry null.
				if (i < Config.s_edgeSecureName.size()) {
					authTokens[i] = new XMLAuthToken(username,
							password,
							(String) Config.s_edgeSecureName.elementAt(i));
				} else {
					authTokens[i] = new XMLAuthToken(username, password, null);
				}

				// The S_IP value is an array of Vectors, one per balancer, each listing that
				// balancer's server addresses.
				for (j = 0; j < ((Vector[]) SessionLevelParams.getConfigValue(sessionLevelConfig, SessionLevelParams.S_IP))[i].size(); j++) {
					String IP = (String) ((Vector[]) SessionLevelParams.getConfigValue(sessionLevelConfig, SessionLevelParams.S_IP))[i].elementAt(j);

					// IP literals are stored as given. A name is stored as typed when
					// ignore_DNS_Resolution_Failure is "true" in any case; otherwise it is
					// resolved, and an UnknownHostException from getByName ends the constructor.
					if (Config.validateIPaddress(IP)) {
						tokenByAddress.put(IP, authTokens[i]);
					} else {
						if (Config.ignore_DNS_Resolution_Failure.equalsIgnoreCase("true")) {
							tokenByAddress.put(IP, authTokens[i]);
						} else {

							InetAddress inet = InetAddress.getByName((String) ((Vector[]) SessionLevelParams.getConfigValue(sessionLevelConfig, SessionLevelParams.S_IP))[i].elementAt(j));
							String hostName = inet.getHostName();
							// Keyed by the host name the InetAddress reports, which authenticate
							// later matches against Connection.getHostName.
							tokenByAddress.put(hostName, authTokens[i]);
						}
					}
				}
			}
		}

		// Runs last so the tokens exist when the first connection is authenticated.
		initConnection();
	}

	/*
     * This implements a Constructor variant that does NOT mandate the passing of the sessionLevelConfig object.
    */
	protected Session(AbstractLoadBalancer[] lbA, String username, char[] password) throws IOException, XMLException {
		// Here sessionLevelConfig is never assigned, so each config lookup below passes the
		// field's default null to SessionLevelParams.getConfigValue.
		logSessionStart();

		this.setTimeStamp(System.currentTimeMillis());
		loadBalancers = lbA;

		if (username != null && password != null) {
			if (Config.s_isCredentialsObsfuscationEnabled) {
				password = getPassword(password);
				username = getUser(username);
			}
			authTokens = new XMLAuthToken[getLoadBalancersNumber(sessionLevelConfig)];

			// helpers
			int i; // loadbalancers
			int j; // loadbalancers (ips)

			for (i = 0; i < authTokens.length; i++) {
				if (i < Config.s_edgeSecureName.size()) {
					authTokens[i] = new XMLAuthToken(username, password, (String) Config.s_edgeSecureName.elementAt(i));
				} else {
					authTokens[i] = new XMLAuthToken(username, password, null);
				}

				for (j = 0; j < ((Vector[]) SessionLevelParams.getConfigValue(sessionLevelConfig, SessionLevelParams.S_IP))[i].size(); j++) {
					String IP = (String) ((Vector[]) SessionLevelParams.getConfigValue(sessionLevelConfig, SessionLevelParams.S_IP))[i].elementAt(j);

					if (Config.validateIPaddress(IP)) {
						tokenByAddress.put(IP, authTokens[i]);
					} else {
						if (Config.ignore_DNS_Resolution_Failure.equalsIgnoreCase("true")) {
							tokenByAddress.put(IP, authTokens[i]);
						} else {

							InetAddress inet = InetAddress.getByName((String) ((Vector[]) SessionLevelParams.getConfigValue(sessionLevelConfig, SessionLevelParams.S_IP))[i].elementAt(j));
							String hostName = inet.getHostName();
							tokenByAddress.put(hostName, authTokens[i]);
						}
					}
				}
			}
		}

		initConnection();
	}

	private void logSessionStart() {
		// Returns early so the banner string is not built when debug logging is off; the session
		// id it prints is hashCode.
		if (!logger.isDebugEnabled()) {
			return;
		}

		logger.debug("sessionStart", "\n######################################\nSession opened with session id " + this.hashCode() + " creating loadbalancers now\n######################################\n");
	}

	protected static char[] getPassword(char[] password) {
		// Null or empty input gives null; so does a null result from decrypt.
		if (password == null || (password != null && password.length == 0)) {
			return null;
		}
		String tmp = ObfuscationUtility.decrypt(new String(password));
		return tmp != null ? tmp.toCharArray() : null;
	}

	protected static String getUser(String username) {
		// Null passes through; any other value is replaced by its decrypted form.
		if (username == null) {
			return null;
		}
		String tmp = ObfuscationUtility.decrypt(username);
		return tmp;
	}

	@Override
	protected void finalize() throws Throwable {
		// Repeated calls to closeSession are harmless because the closed flag skips the teardown
		// after the first call.
		closeSession();
	}

	private void initConnection() throws IOException, XMLException {
		try {
			// Getting one connection also authenticates it when tokens exist; it goes straight
			// back to the pool as good.
			Connection c = getConnectionImpl();
			freeConnectionImpl(c, false);
		} catch (IOException e) {
			// with a persistent key cache the session may start without a server connection
			if (Config.s_keyCacheEnabled != Config.KEY_CACHE_DISABLED &&
					Config.s_persistCacheEnabled) {
				// With a key cache enabled and persisted, an IOException here is logged and
				// swallowed so the session can start offline; otherwise it reaches the caller.
				logger.warn("init", "Cannot get connection and authenticate to NAE server, will try next time.");
			} else {
				throw e;
			}
		}
	}

	public void closeSession() {
		// Teardown runs once; later calls only log the duration again.
		if (!closed) {
			closed = true;
			authTokens = null;
	        tokenByAddress.clear();
	        // Closes balancers 0 up to the configured count minus one.
	        for (int i = 0; i < getLoadBalancersNumber(sessionLevelConfig); i++) {
	        	loadBalancers[i].close();
	        }
		}
		// Whole seconds by integer division, for example 90500 ms logs 90.
		long duration = System.currentTimeMillis() - this.getTimeStamp();
		logger.debug("closeSession","NAE Session duration : " + duration/1000 + " seconds");
	}

	public void validate() {
		if (closed) {
			throw new IllegalStateException("Session closed");
		}
	}

	public boolean isClosed() {

		return closed;
	}

	public synchronized Connection getConnectionImpl() throws IOException, XMLException {
		// Passing null makes the overload use getConnection rather than getConnectionForKey.
		return getConnectionImpl(null);
	}

	public synchronized Connection getConnectionImpl(String keyName) throws IOException, XMLException {
		logger.entry("getConnectionImpl");
		logger.info("getConnectionImpl", "keyname: " + keyName);

		validate();

		Connection c = null;
		// The scan runs from the last balancer down to 0, so currentLoadBalancer ends at the
		// lowest index that has IPs. For example, IP counts {0,2,3} leave it at 1; if none has
		// IPs, it keeps its previous value.
		for (int i = getLoadBalancersNumber(sessionLevelConfig)-1; i >=0; i--) {
			loadBalancers[i].checkForReenable();
			if (loadBalancers[i].getIPCount() > 0) {
				currentLoadBalancer = i;
			}
		}

		long startTime = System.currentTimeMillis();

		if (currentLoadBalancer >= getLoadBalancersNumber(sessionLevelConfig)) {
			currentLoadBalancer = 0;
		}

		// The period comes from the starting balancer. With -1 or 0 the inner loop has no time
		// limit; 0 also makes failures step forward without wrapping, so it stops after the last
		// balancer. Any other value wraps round-robin until startTime plus the period has passed.
		int maxServerRetryPeriod = loadBalancers[currentLoadBalancer].getMaxServerRetryPeriod();
		String message = "Couldn't get connection due to read time out";
		// The outer loop gets one try per server IP of the current balancer, or of the only
		// balancer, so an auth timeout can move on to another server.
		int numberOfRetry = countServerIPs();
		// check that we can authenticate the current connection
		// the loop ends with a break as soon as a connection has been handled
		int goodAuthentication = 0;
		// With 3 IPs the body runs at most three times; with 0 it never runs, and NAEException is
		// thrown with the default message.
		while (numberOfRetry-- > 0) {
			logger.info("getConnectionImpl", "trying to get connection and authentication. Number of retry left if no authentication: " + numberOfRetry);
			do {
				try {
					if (keyName == null) {
						c = loadBalancers[currentLoadBalancer].getConnection();
					} else {
						c = loadBalancers[currentLoadBalancer].getConnectionForKey(keyName);
					}
					if (c != null) {
						set_lastSuccessFulBalancer(currentLoadBalancer);
					}

				} catch (Exception e) {
					// A failing balancer is skipped by advancing the index; success leaves
					// currentLoadBalancer on the balancer that served.
					message = e.getMessage();
					logger.warn("getConnectionImpl", "Pool {} not responding, trying next pool", new Integer(currentLoadBalancer));
					if (maxServerRetryPeriod != 0) {
						currentLoadBalancer = (currentLoadBalancer + 1) % getLoadBalancersNumber(sessionLevelConfig);
					} else {
						currentLoadBalancer = currentLoadBalancer + 1;
					}
					logger.debug("getConnectionImpl", "clb : " + currentLoadBalancer + " config: " + SessionLevelParams.getConfigValue(sessionLevelConfig, SessionLevelParams.s_loadBalancersNumber) + " maxretry " + maxServerRetryPeriod);
				}
			} while (c == null && currentLoadBalancer < getLoadBalancersNumber(sessionLevelConfig) && (maxServerRetryPeriod == -1 || maxServerRetryPeriod == 0 || startTime + maxServerRetryPeriod > System.currentTimeMillis()));

			// Reset the index of the LB if we went out of bounds
			if (currentLoadBalancer >= getLoadBalancersNumber(sessionLevelConfig)) {
				currentLoadBalancer = 0;
			}

			logger.debug("getConnectionImpl", "connection: " + c);
			// A null connection after the inner loop throws right away, without using the
			// remaining outer tries.
			if(c == null) {
				message = "Could not get connection because connection is null";
				logger.debug("getConnectionImpl", "got null connnection");
				throw new IOException("Could not get connection");
			}

			try {
				// Errors are split: server errors 200–299 propagate, and other failures record
				// their message and go to the next outer try.
				authenticateIfNeeded(c);
			} catch (SocketTimeoutException e) {
				message = e.getMessage();
				// Free the connection as BAD.
				freeConnectionImpl(c, true);
				logger.debug("getConnectionImpl", "socket time out during authentication. requested to continue on next", e);
				// we timedout on authenticating, lets try the next ip
				continue;
			} catch (FatalErrorFromServerException e) {
				// For example, error 201 aborts the whole call while error 500 moves on to the
				// next try.
				if (e.getError() >= 200 && e.getError() < 300) {
					// authentication error, throw the exception
					throw e;
				}
				message = e.getMessage();
				continue;
			} catch (IOException e) {
				message = e.getMessage();
				continue;
			} catch (XMLException e) {
				message = e.getMessage();
				continue;
			}

			// Counts the authenticated connection and leaves the loop with c still set.
			goodAuthentication++;
			break;
		}

		if (goodAuthentication == 0) {
			// we did not get any authenticated connection, so throw an exception
			// exception message should be the last message we got from the server or socket
			throw new NAEException(message);
		}

		logger.exit("getConnectionImpl", c);
		return c;
	}

	/**
	 * With several balancers this counts the current balancer's IPs; otherwise it counts those of
	 * balancer 0.
	 */
	private int countServerIPs() {
		int count = 0;
		if (loadBalancers.length > 1) {
			count = loadBalancers[currentLoadBalancer].getIPCount();
		} else {
			count = loadBalancers[0].getIPCount();
		}
		return count;
	}

	public synchronized Connection getConnectionImpl(Object preferred) throws IOException, XMLException {
		// Passes a null key, so the preferred lookup without a key is used.
		return getConnectionImpl(preferred, null);
	}

	public synchronized Connection getConnectionImpl(Object preferred, String keyName) throws IOException, XMLException {
		// Same flow as the key-name variant, except that the balancer index advances after every
		// attempt, even a successful one. On return currentLoadBalancer already points past the
		// balancer that served, while lastSuccessfulBalancer keeps that balancer's index.
		logger.entry("getConnectionImpl", "param preferred: " + preferred + " keyName: " + keyName + " clb " + currentLoadBalancer);

		validate();

		Connection c = null;
		
		for (int i = getLoadBalancersNumber(sessionLevelConfig)-1; i >=0; i--) {
			loadBalancers[i].checkForReenable();
			if (loadBalancers[i].getIPCount() > 0) {
				currentLoadBalancer = i;
			}
		}

		long startTime = System.currentTimeMillis();

		if (currentLoadBalancer >= getLoadBalancersNumber(sessionLevelConfig)) {
			currentLoadBalancer = 0;
		}

		int maxServerRetryPeriod = loadBalancers[currentLoadBalancer].getMaxServerRetryPeriod();
		String message = "Couldn't get connection due to read time out";
		// check that we can authenticate the current connection
		// the loop ends with a break as soon as a connection has been handled
		int goodAuthentication = 0;
		int numberOfRetry = countServerIPs();
		
		while (numberOfRetry-- > 0) {
			logger.debug("getConnectionImpl", "trying to get connection and authentication. Number of retry left if no authentication: " + numberOfRetry +  " MaxServerRetryPeriod: " + maxServerRetryPeriod  + " clb " + currentLoadBalancer);
			do {
				try {
					if (keyName == null) {
						c = loadBalancers[currentLoadBalancer].getPreferredConnection(preferred);
					} else {
						c = loadBalancers[currentLoadBalancer].getPreferredConnection(preferred, keyName);
					}

					if (c != null) {
						set_lastSuccessFulBalancer(currentLoadBalancer);
					}
				} catch (Exception e) {
					message = e.getMessage();
					logger.warn("getConnectionImpl", "Pool {} not responding, trying next pool", new Integer((currentLoadBalancer + 1)));
				}

				if (maxServerRetryPeriod != 0) {
					currentLoadBalancer = (currentLoadBalancer + 1) % getLoadBalancersNumber(sessionLevelConfig);
				}
				else {
					logger.debug("getConnectionImpl", "++ loadbalancer");
					currentLoadBalancer = currentLoadBalancer + 1;
				}

			} while (c == null && currentLoadBalancer < getLoadBalancersNumber(sessionLevelConfig) && (maxServerRetryPeriod == -1 || maxServerRetryPeriod == 0 || startTime + maxServerRetryPeriod > System.currentTimeMillis()));

			// Reset the index of the LB if we went out of bounds
			if (currentLoadBalancer >= getLoadBalancersNumber(sessionLevelConfig)) {
				currentLoadBalancer = 0;
			}

			if(c == null) {
				// The message is the one from the last balancer exception, or the default if none
				// was thrown.
				throw new IOException(message);
			}
			try {
				authenticateIfNeeded(c);
			} catch (SocketTimeoutException e) {
				message = e.getMessage();
				// Free the connection as BAD.
				freeConnectionImpl(c, true);
				logger.debug("getConnectionImpl", "socket time out during authentication. requested to continue on next");
				// we timedout on authenticating, lets try the next ip
				continue;
			} catch (FatalErrorFromServerException e) {
				if (e.getError() >= 200 && e.getError() < 300) {
					// authentication error, throw the exception
					message = e.getMessage();
					throw e;
				}
				message = e.getMessage();
				continue;
			} catch (IOException e) {
				message = e.getMessage();
				continue;
			} catch (XMLException e) {
				message = e.getMessage();
				continue;
			}

			goodAuthentication++;
			break;
		}

		if (goodAuthentication == 0) {
			// we did not get any authenticated connection, so throw an exception
			// exception message should be the last message we got from the server or socket
			throw new NAEException(message);
		}

		logger.debug("getConnectionImpl", "Current LBA " + currentLoadBalancer);

		logger.exit("getConnectionImpl", c);
		return c;
	}

	public synchronized Connection[] getConnections() throws IOException {
		// Starts at balancer 0 whatever currentLoadBalancer holds; only the retry period is read
		// from the current balancer.
		logger.entry("getConnections", "Blank Param");

		validate();

		Connection[] c = null;
		long startTime = System.currentTimeMillis();
		int maxServerRetryPeriod = loadBalancers[currentLoadBalancer].getMaxServerRetryPeriod();
		int i = 0;
		do {
			try {
				// Exceptions are discarded; the loop stops at the first non-null array, or when
				// the index or the time limit runs out.
				c = loadBalancers[i].getAllConnections();
			} catch (Exception e) {
			}
			if (maxServerRetryPeriod != 0) {
				i = (i + 1) % getLoadBalancersNumber(sessionLevelConfig);
			}
			else {
				i = i + 1;
			}
		} while (c == null && i < getLoadBalancersNumber(sessionLevelConfig) && (maxServerRetryPeriod == -1 || maxServerRetryPeriod == 0 || startTime + maxServerRetryPeriod > System.currentTimeMillis()));
		if(c == null) {
			throw new IOException("Could not get connection to NAE server");
		}
		// A connection that fails authentication is replaced by null in the returned array, so
		// callers must skip null entries.
		for (int j=0; j<c.length; j++) {
			try {
				authenticateIfNeeded(c[j]);
			} catch (Exception e) {
				c[j] = null;
			}
		}
		logger.exit("getConnections", c);
		return c;
	}

	protected void authenticateIfNeeded(Connection c) throws IOException, XMLException {
		// Runs only for a connection not yet marked and only when tokens exist. On success it
		// marks both the connection and the session as authenticated.
		if (!c.authenticated && null != authTokens) {
			try {
				authenticate(c);
				c.authenticated = true;
				setAuthenticatedSession(true);
			} catch (IOException e) {
				// Free the connection as BAD.
				freeConnectionImpl(c, true);
				throw e;
			} catch (XMLException e) {
				// Free the connection as BAD.
				freeConnectionImpl(c, true);
				throw e;
			} catch (GeneralSecurityException e) {
				// Free the connection as BAD.
				freeConnectionImpl(c, true);
				throw new IOException(e.getMessage());
			}
		}
	}

	/**
	 * Returns a connection from the first load balancer that yields one, trying each in turn.
	 * @return the connection
	 * @throws IOException
	 * @throws XMLException
	 */

	public Connection getFirstConnectionImpl() throws IOException, XMLException {
		// Each try takes the next balancer in round-robin order. The counter lets 51 tries run and
		// throws on the 52nd check.
		logger.entry("getFirstConnectionImpl");

		validate();

		Connection c = null;
		int i = 0;
		int j = 0;
		// try against all clusters until one succeeds
		while (c == null) {
			if( i++ > 50) {
				throw new IOException("Could not get connection");
			}
			try {
				c = loadBalancers[j].getFirstConnection();
			} catch (Exception e) {
			}
			j = (j + 1) % getLoadBalancersNumber(sessionLevelConfig);
		}
		if( c != null) {
			authenticateIfNeeded(c);

			logger.exit("getFirstConnectionImpl", c);
			return c;
		} else {
			throw new IOException("Could not get connection");
		}

	}

	public static void freeConnectionImpl(Connection c, boolean isBad) throws IOException {

		// Every connection, whichever balancer produced it, goes back through
		// RoundRobinBalancer.free; isBad marks it as unusable.
		RoundRobinBalancer.free(c, isBad);
	}

	public void closeTimedoutConnections() {
		// Tolerates a null array and null entries, and walks the full array length instead of the
		// configured count.
		if (loadBalancers != null) {
			for (int i=0; i<loadBalancers.length; i++) {
				if (loadBalancers[i] != null) {
					loadBalancers[i].closeTimedoutConnections();
				}
			}
		}
	}

	/**
	 * Sends the auth token registered for the connection's IP address, or else for its host name.
	 */
	void authenticate(Connection c) throws IOException, XMLException, GeneralSecurityException {
		// The connection supplies the request ID, which tags the auth request and is passed on to
		// AuthResponseProcessor with the response.
		long requestID = c.nextRequestID();
 		String IP = c.getIPAddress();
 		if (null != IP) {
			// The IP address is looked up first; the host name is tried only when no token is
			// keyed by the IP.
			XMLAuthToken token = (XMLAuthToken) tokenByAddress.get(IP);
			if (null != token) {
				XMLAuthRequest.write(c, requestID, token);
				AuthResponseProcessor responseProcessor = new AuthResponseProcessor();
				responseProcessor.processResponse(c, Long.toString(requestID));
			} else {
				String hostName = c.getHostName();
				if (null != hostName) {
					token = (XMLAuthToken) tokenByAddress.get(hostName);
					XMLAuthRequest.write(c, requestID, token);
					AuthResponseProcessor responseProcessor = new AuthResponseProcessor();
					responseProcessor.processResponse(c, Long.toString(requestID));
					// Only the host-name branch writes this info log entry.
					logger.info("authenticate", LOG_FORMAT_MESSAGE,
							c.getLogString(),
							this.getUser(),
							new Long(requestID),
							"Auth",
							"",
							"Success");
				} else {
					throw new NAEException("Cannot get IP address.");
				}
			}
 		} else {
 			throw new NAEException("Cannot get IP address.");
 		}

	}

	protected ProtocolVersion getVersion() {
		return protocolVersion;
	}

	public final AbstractLoadBalancer[] getLoadBalancers() {
		return loadBalancers;
	}

	public final ServerVersion getServerVersion() {
		try {
			// Any failure, including a closed session, returns null instead of throwing; a fetched
			// connection goes back as good.
			Connection c = getConnectionImpl();
			ServerVersion toReturn = c.getServerVersion();
			Session.freeConnectionImpl(c, false);

			return toReturn;
		} catch (Exception e) {
			return null;
		}

	}

	public final String getUser() {
		// Taken from the first token, because all tokens are built from the same username.
		return (authTokens == null) ? "NO_AUTHENTICATION_USER" : authTokens[0].getUser();
	}
	
	public void recordKeytoDeviceIPMapping(String keyName, String IP) {
		// Key-to-address mappings are recorded only on the first balancer, and
		// removeKeyToDeviceIPMapping removes them from that balancer too.
		loadBalancers[0].addMapKeyToAddressItem(keyName, IP);
	}
	
	public void removeKeyToDeviceIPMapping(String keyName) {
		loadBalancers[0].removeMapKeyToAddressItem(keyName);
	}

	/**
	 * @return Returns the isAuthenticatedSession.
	 */
	public boolean isAuthenticatedSession() {
		return authenticatedSession;
	}

	/**
	 * @param isAuthenticatedSession The isAuthenticatedSession to set.
	 */
	public void setAuthenticatedSession(boolean isAuthenticatedSession) {
		this.authenticatedSession = isAuthenticatedSession;
	}

	public int  getCurrentLoadBalancer() {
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
	
	private Integer getLoadBalancersNumber(SessionLevelConfig sessionLevelConfig) {
		// The configured balancer count is returned as Integer and is auto-unboxed wherever it is
		// compared or used as an array size.
		return (Integer) SessionLevelParams.getConfigValue(sessionLevelConfig, SessionLevelParams.s_loadBalancersNumber);
	}
}
