package com.dalberex.internal.session;

import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.security.nae.SessionLevelConfig;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

/**
 * Balances connection pools by picking a pool at random for each request, so that load is spread across all of the
 * pools rather than going to the first available one.
 * 
 */
public class RandomBalancer extends AbstractLoadBalancer {

  private int currentPoolIndex = 0;
  /**
   * The seed mixes this instance's hash with the current time.
   */
  private Random random = new Random(hashCode() + System.currentTimeMillis());

	/**
	 * Creates a RandomBalancer object with the specified settings
	 * 
	 * @param usePersistentConn
	 *          Whether connections are kept open between requests
	 * @param IP
	 *          The NAE server addresses to connect to
	 * @param port
	 *          Port for connections to the NAE server
	 * @param protocol
	 *          The protocol for connecting to NAE server
	 * @param maxConnections
	 *          Max number of connections per connection pool
	 * @param connectTimeout
	 *          Max time to wait for initial connection to NAE server
	 * @param readTimeout
	 *          How much time to wait for a server response once connected to NAE
	 *          server
	 * @param idleTimeout
	 *          How much time to allow a connection to spend idle before closing it
	 * @param retryInterval
	 *          How long to wait between retrys while reconnectin
	 * @param unreachRetryTimeout
	 *          How long to continue retrying if we cannot reach a server
	 * @param certAlias
	 *          Alias of the client certificate
	 * @param password
	 *          Password for the client certificate
	 * @param keyStore
	 *          Keystore path
	 * @param keyStorePass
	 *          Keystore password
	 * @param verifySSLCert
	 *          True to check server cert, false to skip the cert check
	 * @param handshakeTimeout
	 *          How long to wait for a SSL handshake to complete
	 * @param config
	 *          Session level configuration
	 * @throws IOException
	 */
  
	public RandomBalancer(boolean usePersistentConn, Vector IP, int port, int protocol, int maxConnections, int connectTimeout,
	    int readTimeout, int idleTimeout, int retryInterval, int unreachRetryTimeout, String certAlias, String password,
	    String keyStore, String keyStorePass,	boolean verifySSLCert, long handshakeTimeout, SessionLevelConfig config) throws IOException {
    super(usePersistentConn,IP, port, protocol, maxConnections, connectTimeout, readTimeout, idleTimeout, retryInterval,
        unreachRetryTimeout, certAlias, password, keyStore, keyStorePass, verifySSLCert, handshakeTimeout, config);
    // Choose a random starting pool. nextInt needs a positive bound, so construction throws
    // IllegalArgumentException if the superclass created no pools.
    currentPoolIndex = random.nextInt(connectionPoolsCount());
  }

  private static final DalberexLogger logger = new DalberexLogger("dalberex.internal.session.RandomBalancer");



	/**
	 * Get a connection to the IP that is associated with the key.
	 */
	@Override
	Connection getConnectionToIp(String keyName) throws IOException {
	  logger.entry("getConnection");
	  // Runs before the pool count check so that pools which have been re-enabled are counted.
	  checkForReenable();

	  if(connectionPoolsCount() == 0) {
	    throw new IOException("Pool Disabled");
	  }

    long startTime = System.currentTimeMillis();
	  // With no key-to-IP entries there is no key affinity, so fall back to a random pool.
	  if(keyToIPAddressMap.size() == 0) {
	    return getConnection2();
	  }else {

      Connection result = null;
      // The pool count is re-read on every pass because removeConnectionPool can shrink the pool
      // array during the loop. The loop stops at the first non-null result.
      for(int i = 0; connectionPoolsCount() != 0 && i < connectionPoolsCount() && result == null; i++){
        String ip = connectionPools()[i].getHost();
        // Only pools for which isServerDisabled returns true for the key's IP are tried.
        if(connectionPools()[i].isServerDisabled(getIPAddressForKey(keyName))){
          try{
            // A failure here drops the pool and the key's mapping, then rethrows. A failure in the
            // sticky step below instead falls back to getConnection2.
            result = connectionPools()[i].getAvailableConnectionForIp(getIPAddressForKey(keyName));

          }catch(IOException e){
            // remove that pool from the list
            removeConnectionPool(ip);
            removeMapKeyToAddressItem(keyName);
            throw e;
          }
          if(result == null){
            try{
              result = connectionPools()[i].getStickyConnection(getIPAddressForKey(keyName));

            }catch(IOException e){
              // remove that pool from the list
              removeConnectionPool(ip);
              removeMapKeyToAddressItem(keyName);
              return getConnection2();
            }catch(IllegalStateException e){
              // get stuck in retry loop
              while (result == null && !Thread.currentThread().isInterrupted() && (getUnreachableRetryTimeout() == -1 || (startTime + getUnreachableRetryTimeout()) > System.currentTimeMillis()) ){
                // Retries until a connection is made or the unreachable timeout passes, where -1
                // means forever. IllegalStateException and ArithmeticException are ignored, and
                // IOException drops the pool.
                try {
                  checkForReenable();
                  // The host is read again each pass because checkForReenable can change the pool
                  // array.
                  ip = connectionPools()[i].getHost();
                  result = connectionPools()[i].getConnectionPreferAvailable();
                  if(result == null){
                    result = connectionPools()[i].createNewConnection();
                  }
                }
                catch (IllegalStateException | ArrayIndexOutOfBoundsException e2) {}
                catch (ArithmeticException e4){}
                catch (IOException e3){
                  removeConnectionPool(ip);
                }
                finally {
                  try {
                    // The sleep is in finally, so it also runs after a successful attempt and adds
                    // 10 ms to that call. An interrupt is logged and restored, which ends the loop.
                    Thread.sleep(10);
                  } catch (InterruptedException ie) {
                    // see if we're done
                    logger.error("getConnection", "Got exception while waiting for checkForReenable()");
                    Thread.currentThread().interrupt();
                  }
                }
              }
              // once we get out of the timed loop check if we have a valid connection, if not throw the original IllegalStateException,
              // if we do just set the result and break out of this loop.  Sanity check to ensure we have a valid connection.
              if(result == null){
                throw e;
              }
            }
            // No connection after the available and sticky attempts, so forget this pool and
            // mapping and use a random pool.
            if(result == null){
              // remove that pool from the list
              removeConnectionPool(ip);
              removeMapKeyToAddressItem(keyName);
              return getConnection2();
            }
          }
        }
      }
      // No matching pool gave a connection, so the mapping is dropped and later calls for this key
      // go straight to random balancing.
      if(result == null){
        removeMapKeyToAddressItem(keyName);
        return getConnection2();
      }else{
        logger.exit("getConnection : " + result);
        return result;
      }
	  }
	}


	@Override
	Connection getConnection2() throws IOException {
    // Ensures each retry message is logged at most once per call.
    boolean loggedErrorAlready = false;
    logger.entry("getConnection");
    checkForReenable();
    int index = 0;
    if(connectionPoolsCount() == 0) {
      throw new IOException("Pool Disabled");
    }

    // One start time covers the existing-connection search and every retry loop below, so the
    // unreachable timeout limits the whole call.
    long startTime = System.currentTimeMillis();
    // Prefer an existing connection on any pool before creating a new one
    Connection result = checkForExistingConnection(startTime);

    // Only need to look if we didn't find an existing connection
    String ip = null;
    while (result == null) {
      // Each pass draws a new random pool, so the same pool can be picked more than once in a row.
      index = random.nextInt(connectionPoolsCount());
      setCurrentPoolIndex(index);

      try {
        logConnectionPool("RandomBalancer : Could not get existing connection on this pool,Make a new connection preferably on this connection pool :", connectionPools()[index]);

        // The host is saved before the call so that the pool can be removed by host if the call
        // throws IOException.
        ip = connectionPools()[index].getHost();
        // This is where we create new connections
        result = connectionPools()[index].getOrCreateConnection(true);
        logBalancerStatus("RandomBalancer Status: ");

        // got a connection so we're done
      }
      catch (IllegalStateException e1) {
        // Retries on the same index. Pools removed in the meantime can leave the index out of
        // range, which is why ArrayIndexOutOfBoundsException is caught below.
        while (result == null && !Thread.currentThread().isInterrupted() && (getUnreachableRetryTimeout() == -1 || (startTime + getUnreachableRetryTimeout()) > System
            .currentTimeMillis())) {
          if (!loggedErrorAlready) {
            loggedErrorAlready = true;
            logger.debug("RandomBalancer: getConnection()", "Unable to get any free connection so running it");
          }
          try {
            result = connectionPools()[index].getConnectionPreferAvailable();
            if (result == null) {
              result = connectionPools()[index].createNewConnection();
            }
          }
          catch (IllegalStateException | ArrayIndexOutOfBoundsException  e2) {
            // Illegal State and ArrayIndexOOB are both thrown if pools are empty
          }
          catch (IOException e3) {
            // the server for this pool went down
            removeConnectionPool(ip);
            // After a pool is dropped, a re-enable is requested so the count can recover.
            checkForReenable();
          }
          finally {
            // sleep for 10 ms whether we're done or not
            try {
              Thread.sleep(10);
            } catch (InterruptedException ie) {
              // see if we're done
              logger.error("getConnection", "Got exception while waiting for checkForReenable()");
              Thread.currentThread().interrupt();
            }
          }
        }
        // once we get out of the timed loop check if we have a valid connection, if not throw the original IllegalStateEx,
        // if we do just set the result and break out of this loop
        if (result == null) {
          throw e1;
        }

      }
      catch (IOException i) {
        // remove that pool from the list
        removeConnectionPool(ip);
        // This waits only while no pools remain. If any are left, the outer loop draws another
        // random pool.
        while (connectionPoolsCount()  == 0 && (getUnreachableRetryTimeout() == -1 || (startTime + getUnreachableRetryTimeout()) > System.currentTimeMillis())) {
          if (!loggedErrorAlready) {
            logger.error("getConnection", "Unable to get a new connection to any NAE server, retrying for " + getUnreachableRetryTimeout()
                + " milliseconds (-1 = forever)");
            loggedErrorAlready = true;
          }
          checkForReenable();
          try {
            Thread.sleep(10);
          } catch (InterruptedException ie) {
            // see if we're done
            logger.error("getConnection", "Got exception while waiting for checkForReenable()");
          }
        }
        // If there are no pools left (all were removed above) then re-throw because we have exausted our options
        if(connectionPoolsCount() == 0){
          logger.error("getConnection","getConnection :: Out of connection pools, cannot create connection, throwing IOException to caller");
          // Rethrows the original IOException once the pools stay empty past the timeout.
          throw i;
        }
      }

    }

    logger.exit("getConnection : " + result);
	    return result;
	}

  /**
   * Makes up to one random pick per pool and calls getOrCreateConnection(false) on each pick.
   * Picks are independent, so one pool can be tried twice while another is never tried. Returns
   * null if no pick yields a connection. Throws only when the last pool is removed and the timeout
   * expires.
   */
  private Connection checkForExistingConnection(long startTime) throws IOException {
    boolean loggedErrorAlready = false;
    Connection result = null;

    int index = 0;
    String ip = null;
    // see if we happen to already have connections to the servers, we'll use those first
    for(int i = 0; connectionPoolsCount() != 0 && i < connectionPoolsCount() && result == null; i++){
      if (connectionPoolsCount() == 0){
        throw new IOException("no connection pool available");
      }
      
      index = random.nextInt(connectionPoolsCount());

      try {
        // We want to look for a connection that doesn't hog the pool for this case, so pass false into
        // getOrCreateConnection
        logConnectionPool("RandomBalancer : Trying on ConnectionPool,( preferably don't make new connection use existing ones) : ", connectionPools()[index] );
        ip = connectionPools()[index].getHost();
        result = connectionPools()[index].getOrCreateConnection(false);
      }
      catch (IOException e) {
        logger.debug("checkForExistingConnection", "removing connection from pool");
        // remove that pool from the list
        removeConnectionPool(ip);
        while (connectionPoolsCount()  == 0 && (getUnreachableRetryTimeout() == -1 || (startTime + getUnreachableRetryTimeout()) > System.currentTimeMillis())) {
          if (!loggedErrorAlready) {
            logger.error("RandomBalancer", "Unable to get existing connection to any NAE server, retrying....");
            loggedErrorAlready = true;
          }
          checkForReenable();
          try {
            Thread.sleep(10);
          } catch (InterruptedException ie) {
            // see if we're done
            logger.error("checkForExistingConnection", "Got exception while waiting for checkForReenable()");
          }
        }

        // If there are no pools left (all were removed above) then re-throw because we have exausted our options
        if(connectionPoolsCount() == 0){
          logger.error("RandomBalancer","Out of connection pools, cannot get connextion, throwing IOExcpetion to caller");
          throw e;
        }
      }
    }

    // store the last tried index
    setCurrentPoolIndex(index);
    // The stored index is the last pool tried, even when the result is null.
    return result;
  }

  /**
   * Looks for an existing batched connection for the cipher on randomly chosen pools. If none is
   * found, it uses the pool after the stored index.
   */
  @Override
  Connection getConnectionForKey(Object cipher) throws IOException {
    // Start by checking the reenable thread so we can request a reenable now if it's necessary
    checkForReenable();
    long startTime = System.currentTimeMillis();
    Connection result = null;


    int i = 0;
    String ip = null;
    int pool = 0;
    // Makes at most one random probe per pool and stops at the first batched connection found.
    for (; connectionPoolsCount() != 0 && i < connectionPoolsCount(); i++) {
      pool = random.nextInt(connectionPoolsCount());
      
      logConnectionPool("RandomBalancer (Find By Cipher for Batch Mode) : Trying on ConnectionPool,( preferably don't make new connection use existing ones) : ", connectionPools()[pool]);

      // look if there are any existing batch mode connections first
      ip = connectionPools()[pool].getHost();
      result = connectionPools()[pool].getBatchedConnection(cipher, false);
      if (result != null) {
        break;
      }
    }
    
    while (result == null) {
      try {
        // If there are no pools available (at init time or after all pools are removed) we want to throw an exception
        if (connectionPoolsCount() == 0){
          // This is thrown as IllegalStateException so the handler below waits out the timeout
          // instead of failing at once.
          throw new IllegalStateException("no connection pool available");
        }
        
        // Moves to the pool after the stored one and wraps around. For example, a stored index of
        // 2 with 3 pools gives 0. The modulo also keeps the index in range after pools are
        // removed.
        pool = (getCurrentPoolIndex() + 1) % connectionPoolsCount();
        
        // remember the ip so the pool can be removed if the server goes down
        ip = connectionPools()[pool].getHost();
        result = connectionPools()[pool].getConnectionPreferAvailable();
        if(result == null){
          result = connectionPools()[pool].createNewConnection();
        }
      }
      catch (IllegalStateException e1) {
        // Retries on the same pool until the timeout. If pools were removed, pool can be out of
        // range, and the resulting ArrayIndexOutOfBoundsException is caught.
        while (result == null && !Thread.currentThread().isInterrupted() && (getUnreachableRetryTimeout() == -1 || (startTime + getUnreachableRetryTimeout()) > System.currentTimeMillis()) ){
          try {
            result = connectionPools()[pool].getConnectionPreferAvailable();
            if(result == null){
              result = connectionPools()[pool].createNewConnection();
            }
          }
          catch (IllegalStateException e2) {
            // Illegal State and ArrayIndexOOB are both thrown if pools are empty
          }
          catch (ArrayIndexOutOfBoundsException e2) {
            // Illegal State and ArrayIndexOOB are both thrown if pools are empty
          }
          catch (IOException e3){
            removeConnectionPool(ip);
            checkForReenable();
          }
          finally {
            // sleep for 10 ms whether we're done or not
            try {
              Thread.sleep(10);
            } catch (InterruptedException ie) {
              // see if we're done
              logger.error("getConnection", "Got exception while waiting for checkForReenable()");
              Thread.currentThread().interrupt();
            }
          }
        }
        // once we get out of the timed loop check if we have a valid connection, if not throw the original IllegalStateException,
        // if we do just set the result and break out of this loop.  Sanity check to ensure we have a valid connection.
        if(result == null){
          throw e1;
        }

      }
      catch (IOException e) {
        // remove that pool from the list
        removeConnectionPool(ip);
        // This waits only while no pools remain. Otherwise the outer loop retries with the next
        // pool index.
        while (connectionPoolsCount()  == 0 && (getUnreachableRetryTimeout() == -1 || (startTime + getUnreachableRetryTimeout()) > System.currentTimeMillis())) {
          checkForReenable();
          try {
            Thread.sleep(10);
          } catch (InterruptedException ie) {
            // see if we're done
            logger.error("getConnection", "Got exception while waiting for checkForReenable()");
          }
        }
        // If there are no pools left (all were removed above) then re-throw because we have exausted our options
        if(connectionPoolsCount() == 0){
          throw e;
        }
      }
    }

    // The index is stored so the next fallback in this method moves on to the following pool.
    setCurrentPoolIndex(pool);
    return result;
  }

  /**
   * Returns a batched connection for the cipher, preferring pools tied to the key's IP. It falls
   * back to getConnectionToIp, and then to a random pool.
   */
  @Override
  Connection getConnectionForKeyAndIp(Object cipher, String keyName) throws IOException {
    // Start by checking the reenable thread so we can request a reenable now if it's necessary
    checkForReenable();

    // If the map doesn't have any keys just send him to get an existing connection
	  if(keyToIPAddressMap.size() == 0) {
      return getConnectionForKey(cipher);
    }else {
      // Get a connection to the currently active server first, find it by cipher
      Connection result = null;
      int i = 0;
      String ip = null;
      try {
        for (; connectionPoolsCount() != 0 && i < connectionPoolsCount(); i++) {
          // Only pools for which isServerDisabled returns true for the key's IP are searched.
          if (connectionPools()[i].isServerDisabled(getIPAddressForKey(keyName))){
            // look if there are any existing batch mode connections first
            logConnectionPool("RandomBalancer (By cipher, For batch mode): Trying on ConnectionPool,( preferably don't make new connection use existing ones) : ", connectionPools()[i]);

            ip = connectionPools()[i].getHost();
            result = connectionPools()[i].getBatchedConnection(cipher, false);
            if (result != null) {
              return result;
            }
          }
        }

        // If there are still no connections fall back to a connection to the key's IP
        if (result == null) {
          // Neither lookup found a batched connection, so get a regular connection tied to the
          // key's IP.
          result = getConnectionToIp(keyName);
        }
	      }
	      catch (IOException e) {
	        // Here ip is the last host matched in the loop, or null if no pool matched. Pools are
	        // dropped only while some remain. With none left, the IOException goes to the caller.
	        if (connectionPoolsCount() > 0) {
	          removeConnectionPool(ip);
	          removeMapKeyToAddressItem(keyName);
	          return getConnection2();
	        }
	        else {
	          throw e;
	        }
	      }

     return result;
	  }
  }

  /**
   * This runs only when debug logging is enabled. Hosts are listed starting from index 1 and
   * wrapping, so the labels do not match array positions. With 3 pools, labels 0, 1 and 2 show
   * pools 1, 2 and 0.
   */
  private void logBalancerStatus(String msg){
    if(logger.isDebugEnabled() == false){
      return;
    }
    StringBuffer buff = new StringBuffer();
    String liner = "##############################################";
    buff.append("\n");
    buff.append("\n");
    buff.append(liner);
    buff.append("\n");
    buff.append(msg);
    buff.append("\n");
    buff.append("IP count on this load balancer: " + connectionPoolsCount());
    buff.append("\n");
    buff.append("Unique IP connections");
    buff.append("\n");

    for(int i = 0; i < connectionPoolsCount(); i++){
      int index = (i + 1) % connectionPoolsCount();
      ConnectionPool pool = connectionPools()[index];

      buff.append("IP " + i   + " : " + pool.getHost());
      buff.append("\n");
    }
    buff.append("\n");
    buff.append(liner);
    buff.append("\n");

    logger.debug("logBalancerStatus", new String(buff));
  }

  private void logConnectionPool(String msg, ConnectionPool connectionPool){
    if(logger.isDebugEnabled() == false){
      return;
    }
    if(connectionPool != null){
    StringBuffer buff = new StringBuffer();
    String liner = "##############################################";
    buff.append("\n");
    buff.append("\n");
    buff.append(liner);
    buff.append("\n");
    buff.append(msg + connectionPool.getHost());
    buff.append("\n");
    buff.append(liner);
    buff.append("\n");

    logger.debug("logConnectionPool", new String(buff));
    }
  }

  /**
   * Synchronized so the index is visible across threads. A read here and a later
   * setCurrentPoolIndex are separate calls and do not form one atomic step.
   */
  private synchronized int getCurrentPoolIndex(){
    return this.currentPoolIndex;
  }

  private synchronized void setCurrentPoolIndex(int _index){
    this.currentPoolIndex = _index;
  }
}
