/*
 * Picks a connection from one of several server connection pools, stepping through them in turn.
 * getConnection() advances poolIndex by one, modulo the pool count, before each attempt. It first
 * asks the pools with getConnection2(false) for one round, then loops with getConnection2(true)
 * until a pool answers. A pool that throws is removed, and when none remain the call spins on
 * checkForReenable() until the unreachable-retry timeout passes. The key and cipher overloads look
 * for the pool matching the key's mapped IP, or one with a batched connection for the cipher, then
 * fall back to the key or plain lookup; all entry points are synchronized and share poolIndex.
 */
package com.dalberex.internal.session;

import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.security.nae.SessionLevelConfig;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

public class RoundRobinBalancer extends AbstractLoadBalancer {
	/**
	 * Last pool index handed out; getConnection() advances it before use, so the first call starts
	 * one past the constructor's random value.
	 */
	private int poolIndex;
	private static final DalberexLogger  logger = new DalberexLogger("dalberex.internal.session.RoundRobinBalancer");
	
	public RoundRobinBalancer(boolean usePersistentConn, Vector IP, int port,
			int protocol, int maxConnections, int connectTimeout,
			int readTimeout, int idleTimeout, int retryInterval, int unreachRetryTimeout, 
			String certAlias, String password, String keyStore, String keyStorePass, boolean verifySSLCert, long	handshakeTimeout,
			SessionLevelConfig config) throws IOException {
		
		super(usePersistentConn, IP, port, protocol, maxConnections,
				connectTimeout, readTimeout, idleTimeout, retryInterval, unreachRetryTimeout, certAlias,
				password, keyStore, keyStorePass, verifySSLCert, handshakeTimeout, config);
		poolIndex = 0;
		// The local seeded generator is used once to spread start positions across instances; the
		// rotation after that is deterministic.
		Random random = new Random(hashCode() + System.currentTimeMillis());
		// nextDouble() lies in [0,1), so for example 0.62 times 3 pools is 1.86, which truncates
		// to 1; zero pools gives 0 rather than an exception.
		poolIndex = (int)(random.nextDouble() * connectionPoolsCount());
	}


	@Override
	synchronized Connection getConnection(String keyName) throws IOException {
        logger.entry("getConnection", keyName);		
        checkForReenable();
		if(connectionPoolsCount() == 0)
			throw new IOException("Pool Disabled");
		
		// With no key-to-address mappings the key cannot pin a pool, so the rotation is used.
		if (keyToIPAddressMap.size() == 0)
			return getConnection();
		
		Connection result = null;
		// Only the pool whose server IP equals the key's mapped address is asked, first with the
		// false flag, then with true if that returned null.
		for (int i = 0; i < connectionPoolsCount() && result == null; i++) {
			if ((connectionPools()[i].getServerIp())
					.equals(getIPAddressForKey(keyName))) {
				try {
					result = connectionPools()[i].getConnection2(false);
				} catch (IOException e) {
					// Unlike the random balancer, this version rethrows the exception after
					// removing the pool and key mapping instead of falling back to another pool.
					removeConnectionPool(i); 
					removeMapKeyToAddressItem(keyName);
					throw e;
				}
				if (result == null) {
					try {
						result = connectionPools()[i].getConnection2(true);
					} catch (IOException e) {
						removeConnectionPool(i); 
						removeMapKeyToAddressItem(keyName);
						throw e;
					}
					// Null from both calls does fall back: the pool and mapping are removed and
					// the rotation serves the request.
					if (result == null) {
						removeConnectionPool(i); 
						removeMapKeyToAddressItem(keyName);
						return getConnection();
					}
				}
			}
		}
		// No pool matched the mapped address, so the mapping is dropped and the rotation picks a
		// pool.
		if (result == null) {
			removeMapKeyToAddressItem(keyName);
			return getConnection();
		}
		logger.exit("RoundRobinBalancer", result);
		return result;
	}
	
    @Override
    synchronized Connection getConnection() throws IOException
{
 
	boolean loggedErrorAlready = false;
    logger.entry("getConnection");
	checkForReenable();
    if(connectionPoolsCount() == 0)
	    throw new IOException("Pool Disabled");

Connection result = null;
// Set once, so both phases below wait against the same deadline.
long startTime = System.currentTimeMillis();
// One round is at most count attempts, each advancing poolIndex: with poolIndex 1 and 3 pools the
// order is 2, 0, 1. Count is re-read each pass because a removal shrinks it.
for (int i = 0; i < connectionPoolsCount() && result == null; i++)
{
        poolIndex = (poolIndex + 1) % connectionPoolsCount();
    try {
    	logConnectionPool("RoundRobinBalancer : Trying on ConnectionPool,( preferably don't make new connection use existing ones) : " ,connectionPools()[poolIndex]);
        result = connectionPools()[poolIndex].getConnection2(false);
    }
    catch (IOException e)
    {
            // After removal, the modulo in the next step keeps poolIndex inside the smaller array
            // as long as any pool remains.
            removeConnectionPool(poolIndex);
            
            // wait for a disabled pool to be re-enabled until the unreachable retry timeout runs out
            while (connectionPoolsCount() == 0 && (getUnreachableRetryTimeout()==-1 || startTime + getUnreachableRetryTimeout() > System.currentTimeMillis()))
        	{
            	// The flag keeps the spin loop from logging the same error on every pass.
            	if (! loggedErrorAlready) {
            		logger.error("RoundRobinBalancer", "Unable to get existing connection to any NAE server, retrying....");
            		loggedErrorAlready = true;
            	}
        		checkForReenable();
        	}
            // With a timeout of 5000 and no pool re-enabled within 5000 ms of startTime, the
            // caught exception is rethrown; -1 waits until a pool returns.
            if (connectionPoolsCount() == 0) {
        		logger.error("RoundRobinBalancer", "Out of connection pools, cannot get connextion, throwing IOExcpetion to caller");
            	throw e;
            }
    }
}
// The second phase has no attempt limit: it keeps rotating with the true flag until a pool returns
// a connection or all pools are gone past the deadline.
while (result == null)
{
        poolIndex = (poolIndex + 1) % connectionPoolsCount();
    try {
    	logConnectionPool("RoundRobinBalancer : Could not get existing connection on this pool,Make a new connection preferably on this connection pool :" ,connectionPools()[poolIndex]);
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
            		logger.error("RoundRobinBalancer", "Unable to get a new connection to any NAE server, retrying for {} milliseconds (-1 = forever)", getUnreachableRetryTimeout(), null);
            		loggedErrorAlready = true;
            	}
        		checkForReenable();
        	}
            if (connectionPoolsCount() == 0) {
        		logger.error("RoundRobinBalancer", "Out of connection pools, cannot create connection, throwing IOException to caller");
            	throw e;
            }          
    }
}
logger.exit("RoundRobinBalancer", result);
return result;
}
    
    private void logBalancerStatus(String msg) {
		
    	if(!logger.isDebugEnabled()) return;
    	StringBuffer buff = new StringBuffer();
    	String liner = "##############################################";
    	buff.append("\n");
    	buff.append("\n");
    	buff.append(liner);
    	buff.append("\n");
    	buff.append(msg);
    	buff.append("\n");
    	// The hash identifies which balancer instance produced a given log block.
    	buff.append("IP count on this load balancer: "+getIPCount()+ " hashid: "+ hashCode());
    	buff.append("\n");
    	buff.append("Unique IP connections");
    	buff.append("\n");
    	for(int i = 0; i <connectionPoolsCount() ; i++) {
    	// Listing starts at pool 1 and wraps: with 3 pools the lines read IP 0 for pool 1, IP 1
    	// for pool 2 and IP 2 for pool 0.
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
    	if(connectionPool == null)return;
    	StringBuffer buff = new StringBuffer();
    	String liner = "##############################################";
    	buff.append("\n");
    	buff.append("\n");
    	buff.append(liner);
    	buff.append("\n");
    	buff.append(msg+connectionPool.getServerIp() + " Pool hashid: "+connectionPool.hashCode());
    	buff.append("\n");    	
    	buff.append(liner);
    	buff.append("\n");
    	logger.debug("logConnectionPool", new String(buff));
    }

	@Override
	synchronized Connection getConnection(Object cipher) throws IOException {
		logger.entry("getConnection", cipher);
        checkForReenable();
		
		Connection result = null;	
		// Initialised here so the catch block can read it even if the loop body never ran.
		int pool = poolIndex;
		
		try{
			
			// Scans from poolIndex without moving it: with poolIndex 2 and 3 pools the order is 2,
			// 0, 1; only the fallback getConnection() advances the rotation.
			for (int i = 0; i < connectionPoolsCount(); i++) {
				pool = ((i + poolIndex) % connectionPoolsCount());
				logConnectionPool("RoundRobinBalancer (Find By Cipher for Batch Mode) : Trying on ConnectionPool,( preferably don't make new connection use existing ones) : ",connectionPools()[pool]);
				result = connectionPools()[pool].getBatchedConnection(
						cipher, false);
				if (result != null)
					break;
			}			
			if (result == null) {
				result=getConnection();
			}			
		}catch(IOException e){			
			// On failure with pools remaining, the pool last scanned is dropped and a plain
			// getConnection() result is returned; with none left the exception propagates.
			if(connectionPoolsCount() > 0){
				removeConnectionPool(pool);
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
       logger.entry("getConnection", cipher, keyName);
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
					logConnectionPool("RoundRobinBalancer (By cipher, For batch mode): Trying on ConnectionPool,( preferably don't make new connection use existing ones) : ",connectionPools()[i]);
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

}
