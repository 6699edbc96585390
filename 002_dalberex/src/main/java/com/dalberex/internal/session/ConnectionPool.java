package com.dalberex.internal.session;

import com.dalberex.internal.enums.SessionLevelParams;
import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.security.nae.AbstractNAECipher;
import com.dalberex.security.nae.NAEHMac;
import com.dalberex.security.nae.SessionLevelConfig;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import javax.net.SocketFactory;

/**
* Pool of connections to an NAE server, kept as available, busy and
* batched connections.
*/
final class ConnectionPool implements Serializable {
	// ----------------------------------------------------------- Constructors

	/** 
	* Fully-parameterized constructor.
	* 
	* @param usePers  A boolean indicating whether or not persistent conns
	* should be used. 
	* @param IP The IP address of the NAE server. 
	* @param port The port on which the NAE server is listening. 
	* @param maxConnections The maximum allowed connections

	* @param connectTimeout The connect timeout in ms.

	* @param readTimeout Default read timeout in ms.

	* @param idleTimeout Inactive timeout in ms.

	* @param retryInterval Interval between retry attempts in ms.

	* @param unreachRetryTimeout number of seconds after server
	* unreachable, until operations will throw an exception.
	*/
    ConnectionPool (boolean usePers, String IP, int port, int protocol, int maxConnections,
		    int connectTimeout, int readTimeout, int idleTimeout,
		    int retryInterval, int unreachRetryTimeout,
		    String certAlias, String password,
		    String keyStore,
		    String keyStorePass,
		    boolean verifySSLCert, long handshakeTimeout,
		    SessionLevelConfig config)
	throws IOException
    {
			
	usePersistent = usePers;
	serverIp = IP;
	this.port = port;
	this.protocol = protocol;
    	this.maxConnections = maxConnections;
	this.connectTimeout = connectTimeout;
	this.readTimeout = readTimeout;
	this.idleTimeout = idleTimeout;
	this.retryInterval = retryInterval;
	this.unreachRetryTimeout = unreachRetryTimeout;
    this.certAlias = certAlias;
    this.password = password;
    this.keyStore = keyStore;
    this.keyStorePass = keyStorePass;
    this.verifySSLCert = verifySSLCert;
    this.handshakeTimeout = handshakeTimeout;
	
	availableConnections = new Vector();
	busyConnections = new Vector();
	batchedConnections = new MultiMap();
	initialized = true;

	this.config = config;
    }

	/**
	* Whether or not we are to use persistent connections.
	*/
	private boolean usePersistent = false;
	private String certAlias = null;
	private String password = null;
	private String keyStore = null;
	private String keyStorePass = null;
    private transient SocketFactory socketFactory = null;
    private boolean verifySSLCert = false;
    
	/**
	* Get the IP address or name of the DalberexNAE server to connect to.
	*
	* @return The IP address or name.
	*/
    String getServerIp() 
    {
	return serverIp;
    }
    SocketFactory getSocketFactory()
    {
    	return socketFactory;
    }
    void setSocketFactory(SocketFactory factory)
    {
    	socketFactory = factory;
    }
    /**
     * This method ensures we do not have too many connections in use with
     * cached cipher objects. Batched connections unused for longer than the
     * batch timeout are un-batched and moved to the available connections.
     */
    void closeExpiredBatches() throws IOException {
    	Date now = new Date();
        // Batched connections get at least 30000 ms (defaultBatchTimeout) or half the idle
        // timeout, whichever is longer. With idleTimeout 120000 the limit is 60000 ms; with 20000
        // it stays 30000.
        long batchTimeout = Math.max(this.idleTimeout/2, defaultBatchTimeout);
        // Not synchronized itself, so callers must hold the pool lock, as closeTimedoutConnections
        // does. Moving a connection from batched to available keeps getTotalConnections unchanged.
        for (Iterator it = batchedConnections.iterator(); it.hasNext(); ) {
        	Pair p = (Pair)it.next();
            Connection tmp = (Connection)p.second;
            if (now.getTime() - tmp.lastUsedTime() > batchTimeout) {
                // Removal goes through the iterator before the connection is appended elsewhere,
                // so it is never in two collections at once.
                it.remove();
                tmp.closeBatch();
                availableConnections.addElement(tmp);
            }
        }
	}
    static long defaultBatchTimeout = 30000;

    /**
     * Go through all the available connections and close those that are timed
     * out even if they haven't been used.
     */
    synchronized void closeTimedoutConnections() {
    	try {
            long now = System.currentTimeMillis();
            for (Iterator it = availableConnections.iterator(); it.hasNext(); ) {
            	Connection c = (Connection)it.next();
                // An idleTimeout of zero or less turns idle expiry off. A connection expires once
                // lastUsedTime + idleTimeout is earlier than now.
                if (idleTimeout > 0 && c.lastUsedTime() + idleTimeout < now) {
                	try {
                		c.close();
                	} catch (Exception e) {
                		logger.error("decrypt", "exception closing timed out connection: " + e);
                	}
                    // The connection is dropped from the Vector after closing, so it no longer
                    // counts towards maxConnections.
                    it.remove();
                }
            }
            // This runs after the available sweep, so connections un-batched here are checked for
            // idle expiry on the next pass, not this one.
            closeExpiredBatches();
    	} catch (Exception e) {
            logger.error("decrypt", "exception in closeTimedoutConnections: " + e);
    	}

    }
       
      /**
       * Get a batched connection from pool 
	   * Get a connection matching the cipher, otherwise create
	   * a new one if requested and all batched connections fail.
       * 
       * @param cipher the cipher or HMAC the batched connection is keyed by
       * @param createNewConnection whether to obtain a new connection if no batched one is usable
       * @return a connection, or null if none is usable and none is to be created
       * @throws IOException
       */
      synchronized Connection getBatchedConnection(Object cipher, boolean createNewConnection)
              throws IOException {
          logger.debug("decrypt", "getConnection() two param request: " + createNewConnection);
          if (batchedConnections != null) {
              logger.debug("decrypt",
                  "getConnection() Key batchedConnections size: " + batchedConnections.size()
                          + " another size: " + batchedConnections.getSize());
          }
          if (cipher != null) {
              logger.debug("decrypt",
                  "getConnection(): Incoming object : " + cipher + " Class : " + cipher.getClass());
          }
          Connection conn = null;
          batchedConnections.entrySet().iterator();

          // Anything that is not an NAEHMac takes the AbstractNAECipher branch, so cipher must be
          // one of these two types. HMACs are keyed by hashCode() and ciphers by hashKey();
          // freeConnection must put them under the same keys.
          if (cipher != null && cipher instanceof NAEHMac) {
              // Each loop pass removes one entry for this key. Invalid connections are dropped
              // from the map rather than put back, so they stop counting towards the total.
              while ((conn = (Connection) batchedConnections.removeOne(((NAEHMac) cipher).hashCode())) != null) {
                  logger.debug("getConnection", "Found Batched Connection, now check its integrity");
                  if (isConnectionValid(conn)) {
                      logConnectionStat(conn, false,
                          "Batched Connection: Obtaining a valid batched connection from pool", false);
                      return conn;
                  }
              }
          }
          else {
              while ((conn = (Connection) batchedConnections.removeOne(((AbstractNAECipher) cipher).hashKey())) != null) {

                  logger.debug("getConnection", "Found Batched Connection, now check its integrity");
                  if (isConnectionValid(conn)) {
                      logConnectionStat(conn, false,
                          "Batched Connection: Obtaining a valid batched connection from pool", false);
                      return conn;
                  }
              }
          }
          
          // This fallback can still throw "NAE connection pool is full" from getConnection2.
          if (createNewConnection)
          {
	          logger.debug("getConnection",
	              "Batched Connection: Could not get any connection from batched Connections or CryptoHeader changed, initiate request for new connection");
			  // Get a connection as a plain (non-batched) request, allowing creation
	          return this.getConnection2(true);
          }else{
	          logger.debug("getConnection",
	                  "Batched Connection: Could not get any connection from batched Connections or CryptoHeader changed.");
			  return null;
          }
      }

      /**
       * This has side effects. A timed-out connection is closed, and a valid one is marked
       * assigned and added to busyConnections. The caller must already have removed c from its
       * previous collection, or it would be counted twice.
       */
      private boolean isConnectionValid(Connection c) throws IOException {
          logger.entry("isConnectionStillValid");
          // based on timeout
          if (idleTimeout > 0 && c.lastUsedTime() + idleTimeout < System.currentTimeMillis()) {
              logger.debug("isConnectionStillValid", "Connection Validation : Connection Timed out");
              c.close();
              return false;
          }

          // if close
          if (c.isClosed()) {
              logger.debug("isConnectionStillValid", "Connection Validation : Already Closed Connection");
              return false;
          }

          // add to busy collection
          logger.debug("isConnectionStillValid", "Connection Validation : Connection is valid");
          c.setIsAssigned(true);
          this.busyConnections.addElement(c);
          return true;
      }
   /**
     * Get an open connection. If one exists in the list of connections that
     * are not currently in use (i.e. are open, but idle), then we return that.
     * If one doesn't exist, then, if possible, fire up a new one.
     *
     * @param create
     *
     * @return A Connection object, or null if none is available and create is false.
     *
     * @exception IOException if an I/O error occurs creating or using the
     * connection.
     */
    synchronized Connection getConnection2(boolean create)
	throws IOException
    {

        logger.debug("getConnection", "getConnection() create NEW");
	// First see if we have an available connection. If not, fire up a
	// new connection and return it.
	while (!availableConnections.isEmpty())  {
		Connection existingConnection =
		    (Connection)availableConnections.lastElement();
		    
		int lastIndex = availableConnections.size() - 1;
		availableConnections.removeElementAt(lastIndex);
		 
          if (isConnectionValid(existingConnection)) {
              logConnectionStat(existingConnection, false,
                  "Obtaining a valid connection from availableConnections", false);
              return existingConnection;
          }
	}

	// No pre-existing available connections -- fire up a new one if we
	// are allowed, otherwise null.
	if (!create) {
		// No need to match, we aren't going to create a connection
	    return null;	    
    }
    
    // The limit counts available, busy and batched connections together. At the limit, a batched
    // connection is un-batched and reused instead of opening a new one.
    if (getTotalConnections() >= maxConnections) {
    	// Since we have enough connections, check if we have batched conns.
    	// If we do, use one of them, since having too many of these will
		// block other threads from getting a connection. If it is invalid
		// (as in, it expired), we throw it away and try the next.
		while (batchedConnections.getSize() > 0)  {
			Iterator it = batchedConnections.iterator();
			Pair p =(Pair)it.next();
			Connection tmp = (Connection)p.second; 
	    	// closeBatch runs before validation, so a returned connection is no longer batched. An
	    	// invalid one is dropped and not counted again.
	    	it.remove();
	        tmp.closeBatch();
	        if (isConnectionValid(tmp)) {
	        	return tmp;
	        }
		}
	    // All else fails, give up.
    	throw new IOException ("NAE connection pool is full");
    }

    // So far:
    //   (1) No free connection
    //   (2) Not too many connections
    // So, let's make a new one!
	Connection connection = createConnection();
	connection.setIsAssigned(true);
	busyConnections.addElement(connection);
	logConnectionStat(connection, false, "Obtained a new connection altogether ", false);
	logConnectionsPoolsInfo ("Obtained a new connection altogether ", connection );
	return connection;
    }

	private Connection createConnection() throws IOException 
	{
		Connection myconn=null;

		myconn = Connection.openConnection(serverIp, port, protocol,
		    connectTimeout, readTimeout,
		    certAlias, password, keyStore, keyStorePass,
		    true, verifySSLCert, handshakeTimeout ,
		    this /* connectionPool*/, isKmipPort());
		
		
		return myconn;
	}
	
	/**
	 * The port counts as a KMIP port only if it equals the first configured KMIP value. With
	 * [9000, 9001], port 9000 gives true and port 9001 gives false.
	 */
	private boolean isKmipPort()
	{
		// The configured value must be a Vector of Integer; a missing or empty value means not
		// KMIP.
		Vector kmipPort = (Vector)SessionLevelParams.getConfigValue(config, SessionLevelParams.s_kmip_port);

		if (kmipPort == null || kmipPort.size() <= 0)
		{
			return false;
		}
		else
		{
			return (this.port==((Integer)kmipPort.get(0)).intValue());
		}
	}
	
	/**
	* Release the Usable connection
	*
	* @param connection The connection to be freed.
	* @param badConnection is true if we want to close this connection
	*/
	private Date lastCheck = new Date();
    /**
     * The connection is removed from busyConnections first, so the total at the maxConnections
     * check excludes the connection being freed. With max 10 and 9 others, it is kept.
     */
    synchronized void freeConnection(Connection connection, boolean badConnection)
        throws IOException {
        	// Move it from 'in use' to 'available'.

        	busyConnections.removeElement(connection);
        	connection.setIsAssigned(false);
        	Date now = new Date();
        	
        	// Timed-out connections are swept at most once per quarter of the idle timeout. For
        	// example, an idleTimeout of 60000 sweeps at most every 15000 ms, and lastCheck moves
        	// only when a sweep runs.
        	long checkInterval = idleTimeout/4;
        	
        	if (idleTimeout > 0
        			&& now.getTime() - lastCheck.getTime() > checkInterval) 
        	{
        		// This is already synchronized on the same pool, so the nested synchronized call
        		// re-enters the lock.
        		closeTimedoutConnections();
        		lastCheck = now;
        	}
        	if (usePersistent && !badConnection
        			&& getTotalConnections() < maxConnections)
        	{
        		// The idle clock restarts at release, which both timeout checks measure from.
        		connection.setLastUsed(now);
        		if(connection.getBatch()){
        			Object cipher = connection.getCipher();
	                if (cipher != null) {
	                    if (logger.isDebugEnabled()) {
	                        logger.debug("free", "free() Cipher : " + cipher + " Class: " + cipher.getClass());
	                        logger.debug("free", "free() Before Batched Connection : " + batchedConnections.size() +
	                        		" another size: " + batchedConnections.getSize());
	                    }
	                    if (cipher instanceof NAEHMac) {
	                    	// The hash is only used for the debug line; the int hashCode is
	                    	// widened to long.
	                    	long macHash = ((NAEHMac) connection.getCipher()).hashCode();
	                        if (logger.isDebugEnabled()) {
	                            logger.debug("free", "free() NAEHMAC instance put : " + macHash);
	                        }
	                        batchedConnections.put(((NAEHMac) connection.getCipher()).hashCode(), connection);
	                    } else {
	                        if (logger.isDebugEnabled()) {
	                            logger.debug("free", "free() AbstractNAECipher instance");
	                        }
	                        batchedConnections.put(((AbstractNAECipher) connection.getCipher()).hashKey(), connection);
	                    }
	                    logConnectionStat(connection, badConnection,
	                        "Operation is finished so return Connection to free pool", false);
	                }
        		}            		
        		else {
        			// Add this connection back to the collection of available connections
        			// so that, if/when another thread requires a connection, it can reuse 
        			// this one (if it is in a usable state) rather than spend a lot of 
        			// time and CPU cycles creating a new one.
        			availableConnections.addElement(connection);
		            logConnectionStat(connection, badConnection,
		                "Idle Connection: Operation is finished so return Connection to free pool", false);
        		}
        	}
        	else {
        		// Persistence is off, this connection is marked as "bad",
        		// or there are already enough connections in the pool, so close it and
        		// its underlying socket.
        		connection.close();
            logConnectionStat(connection, badConnection,
                "MAX SIZE or BAD connection closing it", true);
            logConnectionsPoolsInfo("After Closing Connection, pool stats ", connection);
        	}

        }

    // Debugging tools
    private void logConnectionStat(Connection connection, boolean badConnection, String msg,
        boolean isClosed) {
        // All output is built only when debug logging is on.
        if (logger.isDebugEnabled() && connection != null) {
            StringBuffer buff  = new StringBuffer();
            String liner = "##############################################";
            buff.append("\n");
            buff.append("\n");
            buff.append(liner);
            buff.append("\n");
            buff.append(msg + " Connection stats with "
                + getServerIp() + " for  connection id  : "
                + Integer.toHexString(connection.hashCode())
                + " version: " + connection.getVersionString());
            buff.append("\n");
            buff.append("Cipher on this connection " + connection.getCipher());
            buff.append("\n");
            if (isClosed) {
                buff.append("Closing this connection");
                buff.append("\n");
                if (badConnection) {
                    buff.append("Closing Reason : Bad Connection so closing it");
                    buff.append("\n");
                } else if (getTotalConnections() >= maxConnections) {
                    buff.append("Closing Reason : totalConnections() >= maxConnections");
                    buff.append("\n");
                }
            }
            buff.append(liner);
            buff.append("\n");
            logger.debug("logConnectionStat", new String(buff));

        }
    }

    private void logConnectionsPoolsInfo(String message, Connection connection) {
        if (!logger.isDebugEnabled()) {
            return;
        }
        StringBuffer buff  = new StringBuffer();
        String liner = "##############################################";
        buff.append("\n");
        buff.append("\n");
        buff.append(liner);
        buff.append("\n");
        buff.append(message + " on NAE Server " + getServerIp()
            + "\n \t  Connection pool Information (hashid:" + this.hashCode() + "):");
        buff.append("\n");
        buff.append(liner);
        buff.append("\n");
        buff.append("Total Available Connection : " + availableConnections.size());
        buff.append("\n");
        buff.append("Total Busy Connection : " + busyConnections.size());
        buff.append("\n");
        buff.append("Total Batched Connection :" + batchedConnections.getSize());
        buff.append("\n");
        buff.append("Total Connections :" + getTotalConnections());
        buff.append("\n");
        buff.append("Maximum Number of Connection allowed :" + maxConnections);
        buff.append("\n");
        buff.append(liner);
        logger.debug("logConnectionsPoolsInfo", new String(buff));

    }

    /**
     * Each pooled connection should sit in exactly one of the three collections, or it is counted
     * twice.
     */
    synchronized int getTotalConnections() {
        return availableConnections.size() + busyConnections.size() + batchedConnections.getSize();
    }

    /**
     * Close all connections in the pool and empty it.
     */
    synchronized void closeAllConnections() {
        // Each collection is closed before it is cleared, so no open connection is lost from view
        // while still open.
        closeConnections(availableConnections);
        availableConnections.clear();
        closeConnections(busyConnections);
        busyConnections.clear();
        closeBatchedConnections();
        batchedConnections.clear();
    }

    private void closeConnections(Vector connections) {
        for (int i = 0; i < connections.size(); i++) {
            Connection connection = (Connection) connections.elementAt(i);
            try {
                if (!connection.isClosed()) {
                    connection.close();
                }
            } catch (Exception e) {
                logger.error("closeConnections", "exception closing connection: " + e);
            }
        }
    }

    private void closeBatchedConnections() {
        try {
            Iterator it = batchedConnections.iterator();
            while (it.hasNext()) {
                Pair p = (Pair) it.next();
                Connection tmp = (Connection) p.second;
                // The entry is removed before closing, so it leaves the map even if close throws.
                it.remove();
                try {
                    if (!tmp.isClosed()) {
                        tmp.close();
                    }
                } catch (Exception e) {
                    logger.error("closeBatchedConnections", "exception closing batched connection: " + e);
                }
            }
        } catch (Exception e) {
            logger.error("closeBatchedConnections", "exception in closeBatchedConnections: " + e);
        }
    }


	// ------------------------------------------ Instance variable declarations

	// Connection pool for non-busy connections.
	private Vector availableConnections;
	// Connection pool for busy connections.
	private Vector busyConnections;
	// Connection pool for cached connections
	private MultiMap batchedConnections;
	
	
	/**
	* This attribute is the max # of connections we're allowed to have
	* open totally, both active and those in the pool.
	*/
	private int maxConnections;
	
	/**
	* The serverIp attribute is the IP address or name of the server
	* to forward the operation to.
	*/
	
	private String serverIp;
	
	
	/**
	* The port attribute is the port on the server to connect to.
	*/
	
	private int port;

	/**
	* The protocol attribute selects the connection protocol.
	*/
	
	private int protocol;

	
	/**
	* The connectTimeout attribute is the TCP connect timeout, in ms.
	*/
	
	private int connectTimeout;
	
	
	/**
    * The read timeout attribute is the default TCP read timeout in ms.
    */
	
    private int readTimeout;
	
	/**
	* The inactiveTimeout attributes specifies the number of ms to 
	* leave an inactive connection before closing it
	*/
	
	private int idleTimeout;
	
	/**
	* The retryInterval attribute is the time in milliseconds to 
	* wait between connection attempts after a server unreachable.
	*/
	
	private int retryInterval;
	
	
	/**
	* The unreachRetryTimeout attribute specifies the number of 
	* seconds after server
	* unreachable, until operations will throw an exception.
	*/
	
	private int unreachRetryTimeout;
	
	/*
	* The timeout allowed for SSL handshake.
	*/
	private long handshakeTimeout = 0L;

	
	/**
	* The initialized attribute indicates whether or not this pool
	* is initialized.
	*/
	
	private boolean initialized = false;
	
	
	
	/**
	* The shutdown attribute indicates whether or not this connection is
	* shutting down.
	*/
	
	private boolean shutdown = false;
    private SessionLevelConfig config;
    
	/**
	* The logger used to write debug and error messages.
	*/
	
	private final static DalberexLogger logger = new DalberexLogger("dalberex.internal.session.ConnectionPool");
}
