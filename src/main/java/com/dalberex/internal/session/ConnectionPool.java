/*
 * Keeps a bounded pool of connections to one configured host name, spread over the addresses that
 * name resolves to. A connection is held in busyConnections while assigned, in
 * availableConnections when idle, or in batchedConnections under its cipher's hashKey when it was
 * returned in batch mode. getTotalConnections sums the three, and that sum is checked against
 * maxConnections before a new connection is opened. New connections take an address from
 * consistentHashRing. An address whose open fails is dropped from the ring and stamped in
 * disabledServers, and fetchResolvedIP puts it back once serverTimeout has passed.
 * releaseConnection hands connections back and also runs the periodic idle sweep.
 */
package com.dalberex.internal.session;

import com.dalberex.internal.config.Config;
import com.dalberex.internal.enums.SessionLevelParams;
import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.security.nae.AbstractNAECipher;
import com.dalberex.security.nae.NAEException;
import com.dalberex.security.nae.NAEHMac;
import com.dalberex.security.nae.SessionLevelConfig;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.SocketFactory;

final class ConnectionPool implements Serializable {
    /**
     * Caps the sum from getTotalConnections; at or above it no new connection is opened, and
     * batched connections are taken over instead.
     */
    private int maxConnections;
    private Vector busyConnections; // list of connections in use
    /**
     * Idle connections used as a stack: getAvailableConnection takes the last element and
     * releaseConnection appends. Its monitor also guards the idle sweep and the per-address
     * search.
     */
    private Vector availableConnections;
    private boolean closing = false;
    private boolean initialized = false;
    /**
     * Pairs keyed by cipher hashKey whose second element is the Connection; its own monitor guards
     * every walk over it.
     */
    private MultiMap batchedConnections;
    private String host;
    private int port;
    private int protocol;
    private int connectTimeout;
    private int readTimeout;
    /**
     * In milliseconds; zero or less turns off idle closing and the periodic sweep in
     * releaseConnection.
     */
    private int idleTimeout;
    private int retryInterval;
    private int unreachRetryTimeout;
    /**
     * When false, every released connection is closed instead of being kept.
     */
    private boolean persistent = false;
    private String certAlias = null;
    private String password = null;
    private String keyStore = null;
    private String keyStorePass = null;
    /**
     * Transient, so it is not serialized and reads back as null until setSocketFactory is called
     * again.
     */
    private transient SocketFactory socketFactory = null;
    private boolean verifySSLCert = false;
    private long handshakeTimeout = 0;
    private SessionLevelConfig config;
    private long connDisableTime;
    /**
     * Holds every resolved address, enabled or not, so its size is the server count;
     * consistentHashRing holds only the enabled ones.
     */
    private Map<String, Long> disabledServers;
    /**
     * Addresses currently eligible for new connections; makeNewConnection and fetchResolvedIP draw
     * from it through getIP.
     */
    private final ConsistentHashing consistentHashRing;


    /**
     * Only stores settings and creates empty collections; no address is resolved and no connection
     * is opened until the first connection is created.
     */
    ConnectionPool(boolean usePers, String IP, int port, int protocol,
            int maxConnections, int connectTimeout, int readTimeout,
            int idleTimeout, int retryInterval, int unreachRetryTimeout,
            String certAlias, String password, String keyStore,
            String keyStorePass, boolean verifySSLCert,
            long handshakeTimeout, SessionLevelConfig config)
            throws IOException {
        super();
        this.persistent = usePers;

        this.host = IP;
        this.port = port;
        this.protocol = protocol;
        this.maxConnections = maxConnections;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.idleTimeout = idleTimeout;
        this.retryInterval = retryInterval;
        this.unreachRetryTimeout = unreachRetryTimeout;
        this.disabledServers = new HashMap<String, Long>();
        this.certAlias = certAlias;
        this.password = password;
        this.keyStore = keyStore;
        this.keyStorePass = keyStorePass;
        this.verifySSLCert = verifySSLCert;
        this.handshakeTimeout = handshakeTimeout;
        this.availableConnections = new Vector();
        this.busyConnections = new Vector();
        this.batchedConnections = new MultiMap();
        this.initialized = true;
        this.config = config;
        this.consistentHashRing = new ConsistentHashing();
        Connection.setKeyStore(Config.keystore);
    }

    String getHost() {
        return host;
    }

    SocketFactory getSocketFactory() {
        return socketFactory;
    }

    void setSocketFactory(SocketFactory f) {
        socketFactory = f;
    }

    /**
     * Lower bound for the batch timeout: idleTimeout 40000 gives max(20000, 30000) = 30000, while
     * idleTimeout 100000 gives 50000.
     */
    static long minBatchTimeout = 30000;

    /**
     * Moves batched connections that have not been used within the batch timeout back to the available
     * connections.
     */
    void recycleBatchedConnections() throws IOException {
        Date now = new Date();
        // idleTimeout is an int, so the halving is integer division before it is widened to long.
        long batchTimeout = Math.max(idleTimeout / 2, minBatchTimeout);
        synchronized (batchedConnections) {
            for (Iterator it = batchedConnections.iterator(); it.hasNext();) {
                Pair p = (Pair) it.next();
                Connection c = (Connection) p.second;
                if (now.getTime() - c.lastUsedTime() > batchTimeout) {
                    it.remove();
                    // The batch is closed and the auth tag reset so the connection goes back to
                    // availableConnections without its batch state; Vector.addElement is itself
                    // synchronized.
                    c.closeBatch();
                    c.resetAuthTag();
                    availableConnections.addElement(c);
                }
            }
        }
    }

    /**
     * Closes available connections idle longer than idleTimeout, then moves stale batched
     * connections into availableConnections. Recycled ones are appended after the sweep, so they
     * survive until the next one. An exception ends the sweep where it is and is only logged.
     */
    synchronized void closeTimedoutConnections() {
        synchronized (availableConnections) {
            try {
                Iterator it = availableConnections.iterator();
                long now = System.currentTimeMillis();
                while (it.hasNext()) {
                    Connection conn = (Connection) it.next();
                    // check if this connection has timed out
                    if ((idleTimeout > 0)
                            && ((conn.lastUsedTime() + idleTimeout) < now)) {
                        conn.close();
                        it.remove();
                    }
                }

                // now let the same freshness rule apply to the batched connections.
                recycleBatchedConnections();
            } catch (SocketException e) {
                logger.warn("closeTimedoutConnections",
                        "socket exception found while closing idle connection");
            } catch (Exception e) {
                logger.error("closeTimedoutConnections",
                        "exception found while closing idle connection", e);
            }
        }
    }

    /**
     * Both cipher types supply hashKey, so both branches run the same lookup. removeOne has
     * already taken each candidate out of the map, so an invalid one is simply dropped and the
     * loop tries the next under the same key. A valid one comes back already marked assigned and
     * in busyConnections.
     */
    synchronized Connection getBatchedConnection(Object cipher,
            boolean createNewConnection) throws IOException {
        Connection conn = null;

        if (cipher != null && cipher instanceof NAEHMac) {
            synchronized (batchedConnections) {
                while ((conn = (Connection) batchedConnections
                        .removeOne(((NAEHMac) cipher).hashKey())) != null) {
                    if (logger.isDebugEnabled())
                        logger.debug("getConnection",
                                "Found Batched Connection, now check its integrity");

                    if (isConnectionStillValid(conn)) {
                        logConnectionStat(conn, false,"Batched Connection: Obtaining a valid batched connection from pool", false);
                        break;
                    }
                }
            }

        } else {
            synchronized (batchedConnections) {
                while ((conn = (Connection) batchedConnections
                        .removeOne(((AbstractNAECipher) cipher).hashKey())) != null) {
                    if (logger.isDebugEnabled())
                        logger.debug("getConnection",
                                "Found Batched Connection, now check its integrity");

                    if (isConnectionStillValid(conn)) {
                        logConnectionStat(conn, false,"Batched Connection: Obtaining a valid batched connection from pool", false);
                        break;
                    }
                }
            }
        }
        // The fallback ignores the cipher: getOrCreateConnection tries idle, then batched at the
        // limit, then a new connection.
        if (conn == null) {
            // No connection available
            if (createNewConnection) {
                logger.debug("getConnection",
                        "Batched Connection: Could not get any connection from batched Connections "
                        + "or CryptoHeader changed, initiate request for new connection");
                conn = getOrCreateConnection(true);
            } else {
                logger.debug("getConnection",
                        "Batched Connection: Could not get any connection from batched Connections "
                                + "or CryptoHeader changed.");
                conn = null;
            }
        }
        return conn;
    }

    /**
     * Has side effects. On success it marks the connection assigned and adds it to
     * busyConnections, so callers must already have removed it from where it was. On idle timeout
     * it closes it. Example: idleTimeout 60000, last used at 1000, now 62000 gives 61000 < 62000,
     * so it is closed and false is returned.
     */
    private boolean isConnectionStillValid(Connection conn)
            throws IOException {
        logger.entry("isConnectionStillValid");

        if ((idleTimeout > 0) && ((conn.lastUsedTime() + idleTimeout) < (System.currentTimeMillis()))) {
                logger.debug("isConnectionStillValid",
                        "Connection Validation : Connection Timed out");
                conn.close();
                return false;
        }

        // Check if connection is closed
        if (conn.isClosed()) {
            if (logger.isDebugEnabled())
                logger.debug("isConnectionStillValid",
                        "Connection Validation : Already Closed Connection");
            return false;
        }

        if (logger.isDebugEnabled())
            logger.debug("isConnectionStillValid", "Connection Validation : Connection is valid");

        conn.setIsAssigned(true);
        busyConnections.addElement(conn);

        return true;
    }

    /**
     * With createNewConn false only an idle connection or null comes back. createNewConnection can
     * still return null when the limit is reached between the checks.
     */
    Connection getOrCreateConnection(boolean createNewConn) throws IOException {
        if (logger.isDebugEnabled())
            logger.debug("getConnection", "getConnection() create NEW");

        Connection conn = getAvailableConnection();
        if ((conn == null) && (createNewConn)) {
            // Check if connection batched connection can be preferred
            conn = getConnectionIfThresholdReached();
            if (conn == null) {
                // create a new connection
                conn = createNewConnection();
            }
            
        }
        return conn;
    }

    /**
     * Returns null if threshold is not reached
     */
    synchronized Connection getConnectionIfThresholdReached()
            throws IOException {
        // Below the limit nothing is touched and null is returned. At the limit, batched
        // connections are removed one at a time with their batch closed. Invalid ones are dropped,
        // which lowers the total, and the first valid one is returned with its auth tag reset.
        if (getTotalConnections() >= maxConnections) {
            synchronized (batchedConnections) {
                while (batchedConnections.getSize() > 0) {
                    for (Iterator it = batchedConnections.iterator(); it.hasNext();) {
                        Pair p = (Pair) it.next();
                        Connection tmp = (Connection) p.second;
                        it.remove();
                        tmp.closeBatch();
                        if (logger.isDebugEnabled())
                            logger.debug("getConnectionIfThresholdReached",
                                    Thread.currentThread().getName() + " batch connection removed");
                        if (this.isConnectionStillValid(tmp)) {
                            tmp.resetAuthTag();
                            return tmp;
                        }
                    }
                }

                // Throws only when the pool is still full after every batched connection is gone.
                // Example: limit 4, three busy and one timed-out batched connection: it is
                // dropped, the total falls to 3, and null lets the caller open a new one.
                if (getTotalConnections() >= maxConnections) {
                    throw new IllegalStateException(
                            "no batch connection available");
                }
            }
        }
        return null;
    }

    /**
     * Invalid connections taken from the stack are discarded, so one call may empty the stack and
     * still return null.
     */
    private Connection getAvailableConnection() throws IOException {
        synchronized (availableConnections) {
            Connection conn = null;
            while (!availableConnections.isEmpty()) {
                // take the most recently returned connection
                conn = (Connection) availableConnections.lastElement();
                int lastIndex = availableConnections.size() - 1;
                availableConnections.removeElementAt(lastIndex);

                if (this.isConnectionStillValid(conn)) {
                    logConnectionStat(conn, false,
                            "Obtaining a valid connection from availableConnections for thread " + Thread.currentThread().getName(), false);
                    return conn;
                }
            }// while
        }
        return null;
    }

    private Connection makeNewConnection() throws IOException {
        Connection myconn = null;
        // Resolves the host again and re-enables expired addresses before the first pick.
        String server = fetchResolvedIP();
        do {
            // pair the resolved ip with the configured host name
            HostIPMapper hostIPMapper = new HostIPMapper(server,host);                
            if (logger.isDebugEnabled()) {
                logger.debug("makeNewConnection", "sending request on server " + server);
            }
            try {
                myconn = Connection.open(hostIPMapper, port, protocol,
                        connectTimeout, readTimeout, certAlias, password,
                        keyStore, keyStorePass, true, verifySSLCert,
                        handshakeTimeout, this, usesKmipPort());
                // Records the address and host name on the connection; getAvailableConnectionForIp
                // and getBatchedConnectionForIp match on that address.
                myconn.setRemoteAddress(server, host);
            } catch (IOException e) {   
                // The failure time is recorded only when the server was still in the ring, so a
                // repeated failure does not restart its disable period. The lock is held for the
                // put, as resolveIP and fetchResolvedIP hold it while they walk the map.
                serverLock.lock();
                try {
                    if (consistentHashRing.removeServer(server)) {
                        disabledServers.put(server, System.currentTimeMillis());
                    }
                } finally {
                    serverLock.unlock();
                }
                // try the next server left in the hash ring
                server = consistentHashRing.getIP();
                if (server == null) {
                    throw e;
                }
            }                
        } while (myconn == null);
        return myconn;
    }

    /**
     * Re-resolves the host, then returns to the ring any address disabled for longer than
     * serverTimeout, and finally picks the next address from the ring outside the lock.
     */
    private String fetchResolvedIP() throws IOException {
        resolveIP();
        //while adding and removing the server need to be sync.            
        serverLock.lock();
        try {
            //this will execute at time of a first session creation.
            if (serverTimeout == -1) {
                // the server timeout is the connect timeout multiplied by the number of servers
                serverTimeout = connectTimeout * disabledServers.size();
            }
            //if some servers are missing from the hash ring.
            if (consistentHashRing.size() != disabledServers.size()) {
                long currentTime = System.currentTimeMillis();
                // A server that has been disabled for longer than serverTimeout is added back to the hash ring.
                for (Map.Entry<String, Long> entry: disabledServers.entrySet()) {                        
                    if (currentTime - entry.getValue() > serverTimeout) {
                        // Enabled entries hold 0 and so always pass the age test; the contains
                        // check keeps them from being added twice.
                        if (!consistentHashRing.contains(entry.getKey())) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("fetchResolvedIP",
                                        "adding server again after reenable ip timeout: "+ entry.getKey());
                            }                                
                            consistentHashRing.addServer(entry.getKey());
                        }
                    } 
                }
            }
        } finally {
            serverLock.unlock();
        }
        //return next IP from consistentHashRing
        return consistentHashRing.getIP();
    }

    /**
     * Every call does a DNS lookup. Newly seen addresses enter both the ring and the map with 0.
     * An address that is disabled but still resolves stays out of the ring, because it is already
     * in the map. Failed lookups become an IOException that carries only the message.
     */
    private void resolveIP() throws IOException {
        InetAddress[] allIPs = null;

        try {
            //get all ips corresponding to the hostname. 
            allIPs = InetAddress.getAllByName(host);               
            Set<String> resolvedIPs = new HashSet<String>();
            serverLock.lock();
            try {
                for (InetAddress addr : allIPs) {
                    String hostAddress = addr.getHostAddress();
                    resolvedIPs.add(hostAddress);
                    //if server is not there in disabled servers then add server in
                    // consistentHashRing and disabledServers.
                    if (!disabledServers().containsKey(hostAddress)) {
                        consistentHashRing.addServer(hostAddress);
                        //adding in disabledServers
                        disabledServers().put(hostAddress, 0L);
                    }
                }
                //Here we need to remove the old ips from consistentHashRing which are not 
                //there in resolvedIPs. This could be happen if a server went down permanently.
                Set<String> keySet = disabledServers().keySet();
                // Removal waits for a second loop because removing from the map while iterating
                // its key set would throw ConcurrentModificationException.
                List<String> removedIp = new ArrayList<String>();
                for (String ip : keySet) {
                    //if ip is not there in resolved Ips then remove from consistentHashRing and 
                    //add it to removedIP.
                    if (!resolvedIPs.contains(ip)) {
                        consistentHashRing.removeServer(ip);
                        removedIp.add(ip);
                    }
                }
                //here removing ips from disabledServers..
                for (String ip : removedIp) {
                    disabledServers().remove(ip);
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("resolveIP", "ips resolved: " + disabledServers());
                    logger.debug("resolveIP", "ips in consistent map: "+ consistentHashRing);
                }
            } finally {
                serverLock.unlock(); 
            }                
        } catch (UnknownHostException e) {
            throw new IOException(e.getMessage());
        }
    }
    
    /**
     * True only when the session config has a non-empty kmip port list whose first value equals
     * this pool's port; the result is passed to Connection.open.
     */
    private boolean usesKmipPort() {
        Vector kmip_port_v = (Vector)SessionLevelParams.getConfigValue(config,
                SessionLevelParams.s_kmip_port);
        if (kmip_port_v != null && kmip_port_v.size() > 0) {
            int kmip_port = ((Integer)kmip_port_v.get(0)).intValue();
            return port == kmip_port;
        }
        return false;
    }

    /**
     * Time of the last sweep started from releaseConnection; it starts at construction.
     */
    private Date lastIdleCheck = new Date();

    /**
     * The connection leaves busyConnections first, so the limit test below sees the pool without
     * it. It is then kept in batchedConnections or availableConnections, or closed and dropped
     * from the count.
     */
    synchronized void releaseConnection(Connection conn, boolean badConnection)
            throws IOException {
        busyConnections.removeElement(conn); // don't use it anymore
        conn.setIsAssigned(false);

        // check for idle connections
        Date now = new Date();
        // Example: idleTimeout 60000 lets a release sweep at most once every 15000 ms.
        long checkInterval = idleTimeout / 4;
        if (idleTimeout > 0
                && now.getTime() - lastIdleCheck.getTime() > checkInterval) {
            closeTimedoutConnections();
            lastIdleCheck = now;
        }

        // Example: limit 4 with four busy: after the removal the total is 3, so the connection is
        // kept.
        if (this.persistent && !badConnection
                && (getTotalConnections() < maxConnections)) { // pull it into
                                                               // available
                                                               // connections
            conn.setLastUsed(now);

            // Batched connections are stored under their cipher's hashKey so a later
            // getBatchedConnection with the same key gets them back. A batch connection without a
            // cipher is closed.
            if (conn.getBatch()) {
                Object cipher = conn.getCipher();
                if (cipher != null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("free", "free() Cipher : " + cipher
                                + " Class: " + cipher.getClass());
                        logger.debug("free", "free() Before Batched Connection : "
                                + batchedConnections.size() + " another size: " + batchedConnections.getSize());
                    }
                    if (cipher instanceof NAEHMac) {
                        if(logger.isDebugEnabled()) logger.debug("free","free() NAEHMAC instance");
                        batchedConnections
                                .put(((NAEHMac) conn.getCipher()).hashKey(),
                                        conn);
                        
                    } else {
                        if(logger.isDebugEnabled()) logger.debug("free","free() AbstractNAECipher instance");
                        batchedConnections
                                .put(((AbstractNAECipher) conn.getCipher()).hashKey(),
                                        conn);
                    }
                    logConnectionStat(conn, badConnection, "Operation is finished so return Connection to free pool", false);
                } else {
                    conn.close();
                }
            } else{
                availableConnections.addElement(conn);
                logConnectionStat(conn, badConnection, "Idle Connection: Operation is finished so return Connection to free pool", false);
            }
            
        } else {
            conn.close();
            logConnectionStat(conn, badConnection, "MAX SIZE or BAD connection closing it", true);
            logConnectionsPoolInfo("After Closing Connection, pool stats ", conn);
        }

    }

    /**
     * Builds the block only when debug logging is on. The closing reason is bad connection first,
     * otherwise the pool limit.
     */
    private void logConnectionStat(Connection conn, boolean badConnection, String msg, boolean isClosed) {

        if (conn != null && logger.isDebugEnabled()) {

            StringBuffer buff = new StringBuffer();
            String liner = "##############################################";
            buff.append("\n");
            buff.append("\n");
            buff.append(liner);
            buff.append("\n");
            buff.append(msg + " Connection stats with " + this.getHost()
                    + " for  connection id  : " + Integer.toHexString(conn.hashCode()) + " version: "
                    + conn.getVersionString());
            buff.append("\n");
            buff.append("Cipher on this connection " + conn.getCipher());
            buff.append("\n");
            if(isClosed) {
                buff.append("Closing this connection");
                buff.append("\n");
                if (badConnection) {
                    buff.append("Closing Reason : Bad Connection so closing it");
                    buff.append("\n");
                } else if (this.getTotalConnections() >= maxConnections) {
                    buff.append("Closing Reason : totalConnections() >= maxConnections");
                    buff.append("\n");
                }
            }
            buff.append(liner);
            buff.append("\n");
            logger.debug("logConnectionStat", new String(buff));

        }
    }

    /**
     * Debug only; reports the size of each collection and the limit.
     */
    private void logConnectionsPoolInfo(String message, Connection conn) {
        if(!(logger.isDebugEnabled())) {
            return;
        }
        StringBuffer buff = new StringBuffer();
        String liner = "##############################################";
        buff.append("\n");
        buff.append("\n");
        buff.append(liner);
        buff.append("\n");
        buff.append(message + " on NAE Server " + this.getHost()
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
        buff.append("Total Connections :" + this.getTotalConnections());
        buff.append("\n");
        buff.append("Maximum Number of Connection allowed :" + this.maxConnections);
        buff.append("\n");
        buff.append(liner);
        logger.debug("logConnectionsPoolsInfo", new String(buff));

    }

    /**
     * Each collection is also changed under its own monitor, so the sum is a snapshot.
     */
    synchronized int getTotalConnections() {
        return availableConnections.size() + busyConnections.size() + batchedConnections.getSize();
    }

    /**
     * Closes busy connections as well as idle and batched ones, then empties all three
     * collections. The address ring and disabledServers are left unchanged.
     */
    synchronized void closeAllConnections() {
        closeConnections(availableConnections);
        availableConnections.clear();
        closeConnections(busyConnections);
        busyConnections.clear();
        closeBatchedConnections();
        batchedConnections.clear();
    }

    /**
     * An exception from any close ends the loop and is ignored; the caller clears the vector
     * either way.
     */
    private void closeConnections(Vector connections) {
        try {
            for (int i = 0; i < connections.size(); i++) {
                Connection conn = (Connection) connections.elementAt(i);
                if (!conn.isClosed()) {
                    conn.close();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Each pair is removed before its connection is closed.
     */
    private void closeBatchedConnections() {
        try {
            Iterator it = batchedConnections.iterator();
            while (it.hasNext()) {
                Pair p = (Pair) it.next();
                Connection conn = (Connection) p.second;
                it.remove();
                if (!conn.isClosed()) {
                    conn.close();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Never opens a connection: returns an idle one, else a batched one at the limit, else null.
     * It may also throw IllegalStateException from getConnectionIfThresholdReached.
     */
    Connection getConnectionPreferAvailable() throws IOException {
        if (logger.isDebugEnabled())
            logger.debug("getConnection", "getConnection() create NEW");
        Connection conn = getAvailableConnection();
        if(conn != null) {
            return conn;
        }
        // Check if connection batched connection can be preferred
        conn = getConnectionIfThresholdReached();
        return conn;
    }
    
    /**
     * Fair lock that makes the limit check and the open one step for both creation paths, so two
     * creating threads cannot both take the last slot. Where both locks are held, it is taken
     * before serverLock.
     */
    private final ReentrantLock connectionLock = new ReentrantLock(true);

    Connection createNewConnection() throws IOException {

        connectionLock.lock();
        try {
            // Returns null rather than failing at the limit. If makeNewConnection throws, nothing
            // has been added to the pool.
            if (getTotalConnections() >= maxConnections) {
                return null;
            }

            Connection conn = makeNewConnection();
            conn.setIsAssigned(true);
            busyConnections.addElement(conn);
            logConnectionStat(conn, false, "Obtained a new connection altogether ", false);
            logConnectionsPoolInfo("Obtained a new connection altogether ", conn);
            return conn;

        } finally {
            connectionLock.unlock();
        }
    }

    /**
     * Set the connection disable time, in milliseconds.
     *
     * @param connDisableTime:
     *            time in milliseconds
     */
    void setConnectionDisableTime(long connDisableTime) {
        // Only stored and returned here.
        this.connDisableTime = connDisableTime;
    }

    long getConnectionDisableTime() {
        return this.connDisableTime;
    }

    public boolean isServerDisabled(String ipAddressForKey) {      
        return disabledServers().containsKey(ipAddressForKey);
    }

    /**
     * IP must be non-null. Each outer pass stops at the first connection either to IP or already
     * closed. A closed one is removed and the scan starts again. A match that fails validation is
     * dropped and the search goes on. Example: [closed A, open B for IP] removes A on the first
     * pass and returns B on the second.
     */
    public Connection getAvailableConnectionForIp(String IP)
    throws IOException {
        synchronized (availableConnections) {
            while(!availableConnections.isEmpty() ) {
                Connection conn = null;
                boolean removedClosed = false;
                
                //try picking a conn for IP
                for(int i=0;i<availableConnections.size();i++) {
                    if(IP.equals(((Connection)availableConnections.get(i)).getIPAddress())) {
                        conn = (Connection)availableConnections.get(i);
                        availableConnections.removeElementAt(i);
                        break;
                    }
                    else if(((Connection)availableConnections.get(i)).isClosed()) {
                        //removing closed connection
                        availableConnections.removeElementAt(i);
                        removedClosed = true;
                        break;
                    }
                }

                if (conn == null && !removedClosed) {
                    // no connection left for this IP
                    break;
                }
                
                if(conn!=null && this.isConnectionStillValid(conn)) {            
                    logConnectionStat(conn, false,
                    "Obtaining a valid connection from availableConnections for thread "            + Thread.currentThread().getName(),false);
                    return conn;
                }
            }
        }
        return null;
    }
    
    /* key = server ip
     * value = 0 while the server is enabled,
     * value = System.currentTimeMillis() at the time the server was disabled after a failed connection
    */
    private Map<String, Long> disabledServers() {
        // The lock covers only the return; resolveIP holds serverLock itself while it uses the
        // returned map.
        serverLock.lock();        
        try {
            return disabledServers;
        } finally {        
            serverLock.unlock();
        }        
    }
    
    /**
     * Fair lock guarding disabledServers and consistentHashRing updates; it is always taken after
     * connectionLock when both are held.
     */
    private final ReentrantLock serverLock = new ReentrantLock(true); 

    /**
     * Same order as getOrCreateConnection, limited to one address. A failed open is not retried on
     * another address and does not disable this one.
     */
    public Connection getStickyConnection(String IP) throws IOException {
        if (logger.isDebugEnabled())
            logger.debug("getConnection", "getConnection() create NEW");

        Connection conn = getAvailableConnectionForIp(IP);
        if(conn != null) {
            return conn;
        }
       
        conn = getBatchedConnectionForIp(IP);
        if (conn == null) {
            // create a new connection
            conn = createStickyConnection(IP);
        }
        return conn;
    }

    /**
     * A single pass: batched connections for other addresses are skipped and stay batched.
     * Matching ones are removed with their batch closed. If the pool is still full after the pass,
     * IllegalStateException is thrown even though other addresses' batched connections remain.
     */
    private synchronized Connection getBatchedConnectionForIp(String IP)
            throws IOException {
        if (getTotalConnections() >= maxConnections) {
            synchronized (batchedConnections) {
                // one pass over the batched connections; those of other servers are skipped
                for (Iterator it = batchedConnections.iterator(); it.hasNext();) {
                    Pair p = (Pair) it.next();
                    Connection tmp = (Connection) p.second;
                    if(tmp.getIPAddress().equals(IP)) {
                        it.remove();
                        tmp.closeBatch();
                        if (logger.isDebugEnabled())
                            logger.debug("getConnectionIfThresholdReached",
                                    Thread.currentThread().getName() + " batch connection removed");
                        if (this.isConnectionStillValid(tmp)) {
                            tmp.resetAuthTag();
                            return tmp;
                        }
                    }
                }

                if (getTotalConnections() >= maxConnections) {
                    throw new IllegalStateException("no batch connection available");
                }
            }
        }
        return null;
    }

    /**
     * Like createNewConnection but bound to one address; null at the limit.
     */
    Connection createStickyConnection(String ip) throws IOException {
        connectionLock.lock();
        try {
            
            if (getTotalConnections() >= maxConnections) {
                return null;
            }

            Connection conn = makeNewStickyConnection(ip);
            conn.setIsAssigned(true);
            busyConnections.addElement(conn);
            logConnectionStat(conn, false, "Obtained a new connection altogether ", false);
            logConnectionsPoolInfo("Obtained a new connection altogether ", conn);
            return conn;

        } finally {
            connectionLock.unlock();
        }
    }
    
    /**
     * Opens one connection to ip and rethrows any IOException unchanged.
     */
    private Connection makeNewStickyConnection(String ip) throws IOException {
        Connection myconn = null;
        if (logger.isDebugEnabled()) {
            logger.debug("makeNewConnection", "sending request on sticky server " + ip);
        }

        HostIPMapper hostIPMapper = new HostIPMapper(ip,host);                
        try {
            myconn =
                Connection.open(hostIPMapper, port, protocol, connectTimeout,
                        readTimeout, certAlias, password, keyStore,
                        keyStorePass, true, verifySSLCert, handshakeTimeout, this, usesKmipPort());
            myconn.setRemoteAddress(ip, host);
            return myconn;
        } catch (IOException e) {
            throw e;
        }       
    }
    
      /**
       * Empties the ring and disabledServers, then resolves again so every current address starts
       * enabled. serverTimeout keeps its value. A resolve failure is raised as NAEException.
       */
      void reenable() {
          try {
              clearDisabledServers();
              resolveIP();
          } catch (IOException e) {
              if (logger.isDebugEnabled()) {
                  logger.debug("reenable", e.getMessage());
              }
              throw new NAEException(e.getMessage());
          }
      }
    
      /**
       * Holding connectionLock as well means the ring is not emptied while a connection is being
       * opened.
       */
      private void clearDisabledServers() {  
            try {
                connectionLock.lock();
                serverLock.lock();
                disabledServers.clear();
                consistentHashRing.removeAll();
            } finally {
                serverLock.unlock();
                connectionLock.unlock();
            }                  
    }
      
    /**
     * -1 until the first fetchResolvedIP computes it.
     */
    private long serverTimeout = -1;  
    private static final DalberexLogger logger =
            new DalberexLogger(
                    "dalberex.internal.session.ConnectionPool");
}
