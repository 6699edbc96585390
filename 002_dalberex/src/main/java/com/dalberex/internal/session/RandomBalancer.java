/*
 * Picks a connection from one of several server connection pools, choosing pools at random. The
 * plain getConnection() does the core work. It first asks randomly drawn pools with
 * getConnection2(false), then loops with getConnection2(true) until one returns a connection. It
 * removes any pool that throws, and once none remain it spins on checkForReenable() until the
 * unreachable-retry timeout expires. The key and cipher overloads first look for the pool whose
 * server IP matches the key's mapped address, or one that returns a batched connection, and fall
 * back to a plainer lookup on failure. Every entry point is synchronized on the balancer, so
 * nested fallback calls re-enter the same monitor and share poolIndex and random.
 */
package com.dalberex.internal.session;

import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.security.nae.SessionLevelConfig;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

public class RandomBalancer extends AbstractLoadBalancer {
    /**
     * Index of the pool most recently drawn; the cipher overload's catch block removes the pool at
     * this index.
     */
    private int poolIndex = 0;
    /**
     * Seeded from the instance hash plus the clock so balancers built at the same moment still
     * draw different sequences.
     */
    private Random random = new Random(hashCode() + System.currentTimeMillis());

	private static final DalberexLogger logger =
	        new DalberexLogger("dalberex.internal.session.RandomBalancer");

	public RandomBalancer(boolean usePersistentConn, Vector IP, int port, int protocol, int maxConnections,
 int connectTimeout, int readTimeout, int idleTimeout, int retryInterval, int unreachRetryTimeout, String certAlias, String password, String keyStore, String keyStorePass, boolean verifySSLCert, long	handshakeTimeout, SessionLevelConfig config) throws IOException {
		super(usePersistentConn, IP, port, protocol, maxConnections,
				connectTimeout, readTimeout, idleTimeout, retryInterval, unreachRetryTimeout, certAlias,
				password, keyStore, keyStorePass, verifySSLCert, handshakeTimeout, config);
		// Start index is drawn from 0 to count-1; nextInt throws IllegalArgumentException if the
		// superclass left zero pools.
		poolIndex=random.nextInt(connectionPoolsCount());
	}
	
	
    @Override
    synchronized Connection getConnection(String keyName) throws IOException {
        logger.entry("getConnection");      
    	// Pools may have been re-enabled since the last call, so the count is checked only after
    	// checkForReenable().
    	checkForReenable();
    	if (connectionPoolsCount() == 0)
			throw new IOException("Pool Disabled");
    	
		// With no key-to-address mappings there is nothing to pin the key to, so any pool will do.
		if (keyToIPAddressMap.size() == 0)
			return getConnection();
		
		Connection result = null;
		// Only a pool whose server IP equals the key's mapped address is asked; the loop stops as
		// soon as it yields a connection.
		for (int i = 0; i < connectionPoolsCount() && result == null; i++) {
			if ((connectionPools()[i].getServerIp())
					.equals(getIPAddressForKey(keyName))) {
				try {
					result = connectionPools()[i].getConnection2(false);
				} catch (IOException e) {
					// A failing pool is dropped together with the key's mapping, and the request
					// is then served by the random path instead.
					removeConnectionPool(i); 
					removeMapKeyToAddressItem(keyName);
					return getConnection();
				}
				// The true call is tried on the same pool only when the false call returned null;
				// null from both is treated like a failure.
				if (result == null) {
					try {
						result = connectionPools()[i].getConnection2(true);
					} catch (IOException e) {
						removeConnectionPool(i); 
						removeMapKeyToAddressItem(keyName);
						return getConnection();
					}
					if (result == null) {
						removeConnectionPool(i); 
						removeMapKeyToAddressItem(keyName);
						return getConnection();
					}
				}
			}
		}
		// No pool matched the mapped address, so the mapping is removed and a random pool serves
		// the request.
		if (result == null) {
			removeMapKeyToAddressItem(keyName);
			return getConnection();
		}
		logger.exit("getConnection", result);
		return result;
	}
	
    @Override
    synchronized Connection getConnection() throws IOException
	{
	 
		boolean loggedErrorAlready = false;
        logger.entry("getConnection");
		checkForReenable();
	    if (connectionPoolsCount() == 0)
		    throw new IOException("Pool Disabled");
	
	Connection result = null;
    // One start time covers both phases, so the unreachable-retry deadline is measured per call,
    // not per phase.
    long startTime = System.currentTimeMillis();
    // The first phase makes count attempts, but each draws an independent random index, so with 3
    // pools it may try pool 1 twice and never try pool 2; count is re-read each pass because
    // removals shrink it.
    for (int i = 0; i < connectionPoolsCount() && result == null; i++)
    {
            poolIndex=random.nextInt(connectionPoolsCount());
        try {
        	logConnectionPool("RandomBalancer : Trying on ConnectionPool,( preferably don't make new connection use existing ones) : " ,connectionPools()[poolIndex]);
            result = connectionPools()[poolIndex].getConnection2(false);
        }
        catch (IOException e)
        {
                // Removal shrinks the array, and the next draw is taken within the new count.
                removeConnectionPool(poolIndex);
                
                // wait for a disabled pool to be re-enabled until the unreachable retry timeout runs out
                while (connectionPoolsCount() == 0 && (getUnreachableRetryTimeout()==-1 || startTime + getUnreachableRetryTimeout() > System.currentTimeMillis()))
            	{
                	// The flag keeps the spin loop below from logging the same error on every
                	// pass.
                	if (! loggedErrorAlready) {
                		logger.error("getConnection", "Unable to get existing connection to any NAE server, retrying....");
                		loggedErrorAlready = true;
                	}
            		checkForReenable();
            	}
                // Reached after the wait: with a timeout of 5000 and no pool re-enabled within
                // 5000 ms of startTime, the caught exception is rethrown; a timeout of -1 stays in
                // the loop until a pool comes back.
                if (connectionPoolsCount() == 0) {
            		logger.error("getConnection", "Out of connection pools, cannot get connextion, throwing IOExcpetion to caller");
                	throw e;
                }
        }
    }
    // The second phase has no attempt limit: it keeps drawing random pools with the true flag
    // until one returns a connection or all pools are gone past the deadline.
    while (result == null)
    {
          poolIndex=random.nextInt(connectionPoolsCount());
        try {
        	logConnectionPool("RandomBalance : Could not get existing connection on this pool,Make a new connection preferably on this connection pool :" ,connectionPools()[poolIndex]);
            result = connectionPools()[poolIndex].getConnection2(true);
        	logBalancerStatus("Round Robin Load Balancer Status: "); 
        }
        catch (IOException e)
        {
                removeConnectionPool(poolIndex);
                
                // Same wait as in the first phase, against the same startTime.
                while (connectionPoolsCount() == 0 && (getUnreachableRetryTimeout()==-1 || startTime + getUnreachableRetryTimeout() > System.currentTimeMillis()))
            	{
                	if (! loggedErrorAlready) {
                		logger.error("getConnection", "Unable to get a new connection to any NAE server, retrying for {} milliseconds (-1 = forever)", getUnreachableRetryTimeout(), null);
                		loggedErrorAlready = true;
                	}
            		checkForReenable();
            	}
                if (connectionPoolsCount() == 0) {
            		logger.error("getConnection", "getConnection", "Out of connection pools, cannot create connection, throwing IOException to caller");
                	throw e;
                }          
        }
    }
    logger.exit("getConnection", result);
	return result;
}
    
	@Override
	synchronized Connection getConnection(Object cipher) throws IOException {
        checkForReenable();		
		Connection result = null;		
		try{
			
			// Tries count random draws for a batched connection matching the cipher, with the
			// false flag; if every draw returns null, the call falls through to getConnection().
			for (int i = 0; i < connectionPoolsCount(); i++) {
				// The chained assignment keeps poolIndex on the pool being asked, so the catch
				// block below knows which pool to drop.
				int pool = poolIndex = (random.nextInt(connectionPoolsCount()));
				logConnectionPool("RandomBalancer (Find By Cipher for Batch Mode) : Trying on ConnectionPool,( preferably don't make new connection use existing ones) : ",connectionPools()[pool]);
				result = connectionPools()[pool].getBatchedConnection(
						cipher, false);
				if (result != null)
					break;
			}			
			if (result == null) {
				result=getConnection();		
			}			
		}catch(IOException e){			
			// On failure with pools remaining, the pool at poolIndex is dropped and a plain
			// getConnection() result is returned; with none left the exception propagates.
			if(connectionPoolsCount() > 0){
				removeConnectionPool(poolIndex);
				return getConnection();
			}
			else{
				throw e;
			}
		}
		return result;
	}
	
	
	@Override
	synchronized Connection getConnection(Object cipher, String keyName)
			throws IOException {
		checkForReenable();		
		// Without key mappings this is the same as the cipher-only lookup.
		if (keyToIPAddressMap.size() == 0)
			return getConnection(cipher);

		Connection result = null;		
		// Declaring i outside the loop lets the catch block drop the pool that the scan had
		// reached.
		int i = 0;
		try{
			
			for (; i < connectionPoolsCount(); i++) {
				if ((connectionPools()[i].getServerIp())
						.equals(getIPAddressForKey(keyName))) {					
					logConnectionPool("RandomBalancer (By cipher, For batch mode): Trying on ConnectionPool,( preferably don't make new connection use existing ones) : ",connectionPools()[i]);
					result = connectionPools()[i]
							.getBatchedConnection(cipher, false);

					if (result != null)
						break;
				}
			}
			// No matching pool produced a batched connection, so the key-pinned non-batched lookup
			// runs next.
			if (result == null)
				result = getConnection(keyName);

		}catch(IOException e){			
			if(connectionPoolsCount() > 0){
				removeConnectionPool(i);
				removeMapKeyToAddressItem(keyName);
				return getConnection();
			}
			else{
				throw e;
			}
		}
		return result;
	}
    
    private void logBalancerStatus(String msg) {
		
    	// Returns before building anything when debug is off, so the pool walk costs nothing in
    	// normal runs.
    	if(!logger.isDebugEnabled()) return;
    	StringBuffer buff = new StringBuffer();
    	String liner = "##############################################";
    	buff.append("\n");
    	buff.append("\n");
    	buff.append(liner);
    	buff.append("\n");
    	buff.append(msg);
    	buff.append("\n");
    	buff.append("IP count on this load balancer: "+getIPCount());
    	buff.append("\n");
    	buff.append("Unique IP connections");
    	buff.append("\n");
    	for(int i = 0; i <connectionPoolsCount() ; i++) {
    	// The listing starts at pool 1 and wraps: with 3 pools the lines read IP 0 for pool 1, IP
    	// 1 for pool 2 and IP 2 for pool 0.
    	int index = (i + 1) % connectionPoolsCount();
    	ConnectionPool pool = connectionPools()[index];
    	buff.append("IP "+i+" : "+pool.getServerIp());
    	buff.append("\n");
    	}
    	buff.append("\n");
    	buff.append(liner);
    	buff.append("\n");
    	logger.debug("logBalancerStatus", new String(buff));     			
	}

    private void logConnectionPool(String msg,ConnectionPool connectionPool) {
    	if(!logger.isDebugEnabled()) return;
    	// A null pool is skipped rather than dereferenced for its server IP.
    	if(connectionPool == null)return;
    	StringBuffer buff = new StringBuffer();
    	String liner = "##############################################";
    	buff.append("\n");
    	buff.append("\n");
    	buff.append(liner);
    	buff.append("\n");
    	buff.append(msg+connectionPool.getServerIp());
    	buff.append("\n");    	
    	buff.append(liner);
    	buff.append("\n");
    	logger.debug("logConnectionPool", new String(buff));
    }
}
