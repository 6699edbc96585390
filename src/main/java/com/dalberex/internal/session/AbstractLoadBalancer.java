/*
 * Keeps one ConnectionPool per server address of a balancer and hands out connections from the
 * pools still in service, leaving the choice of pool to subclasses through the four abstract
 * getters. A failing server's pools are dropped from the active pools array and stamped with a
 * disable time. checkForReenable, which getConnectionWithFailover calls first, appends a pool
 * again once retryInterval milliseconds have passed. The active array and its count are read under
 * a read lock and replaced whole under the write lock, never edited in place. A static table
 * shared by every balancer remembers the address a key name was bound to, and its entries expire
 * after the cluster synchronization delay.
 */
package com.dalberex.internal.session;

import com.dalberex.internal.config.Config;
import com.dalberex.security.nae.NAEException;
import com.dalberex.security.nae.SessionLevelConfig;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class AbstractLoadBalancer implements Serializable {

	private boolean usePersistent = false;
	/**
	 * Every pool built by the constructor, kept even while disabled so checkForReenable can find
	 * it again; pools holds only the active ones, and poolCount tracks their number.
	 */
	private ConnectionPool[] allPools = null;
	private ConnectionPool[] pools = null;
	private int poolCount = 0;
	private Long lastTimestamp = 0L;
	private int retryInterval = 0;
	private int idleTimeout = 0;
	private int readTimeout = 0;
	private int connectTimeout = 0;
	private int unreachableRetryTimeout = -1;
	private int maxServerRetryPeriod = 0;
	/**
	 * Static, so one key-to-address table is shared across every balancer instance; its values are
	 * AddressEntry objects stamped with the time they were added.
	 */
	protected static Hashtable keyToIPAddressMap = new Hashtable();

	private SessionLevelConfig config;
	private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	protected AbstractLoadBalancer(boolean usePersistentConn, Vector IP, int port, int protocol,
			int maxConnections, int connectTimeout, int readTimeout, int idleTimeout, int retryInterval,
			int unreachRetryTimeout, String certAlias, String password, String keyStore, String keyStorePass,
			boolean verifySSLCert, long handshakeTimeout, SessionLevelConfig config) throws IOException {

		this.usePersistent = usePersistentConn;
		this.poolCount = IP.size();
		this.pools = new ConnectionPool[poolCount];
		this.retryInterval = retryInterval;
		this.idleTimeout = idleTimeout;
		this.readTimeout = readTimeout;
		this.connectTimeout = connectTimeout;
		this.unreachableRetryTimeout = unreachRetryTimeout;
		this.maxServerRetryPeriod = Config.s_maxServerRetryPeriod;
		this.config = config;

		for (int i = 0; i < poolCount; i++) {
			pools[i] = new ConnectionPool(usePersistentConn, (String) IP.elementAt(i), port, protocol, maxConnections,
					connectTimeout, readTimeout, idleTimeout, retryInterval, unreachRetryTimeout, certAlias, password,
					keyStore, keyStorePass, verifySSLCert, handshakeTimeout, this.config);
		}
		// A separate array, so later replacements of pools leave the full list intact.
		this.allPools = pools.clone();
	}

	public void checkForReenable() {
		// A retry interval of zero turns re-enabling off, so removed pools stay out for good.
		if (this.retryInterval == 0) {
			return;
		}

		lock.writeLock().lock();
		try {
			ConnectionPool[] cpTemp = allPools;

			for (ConnectionPool cp : cpTemp) {
				// Example: with retryInterval 5000, a pool disabled at time 10000 is retried from
				// time 15000 on; a disable time of 0 is skipped, and re-enabling resets it to 0.
				if (cp.getConnectionDisableTime() != 0 && System.currentTimeMillis() - cp.getConnectionDisableTime() >= retryInterval) {
					try {
						cp.setConnectionDisableTime(0);
						// The pool is placed at the end of a new array one slot longer, and that
						// array replaces pools only after reenable succeeds.
						poolCount++;
						ConnectionPool[] tmp = new ConnectionPool[poolCount];

						for (int i = 0; i < pools.length; i++) {
							tmp[i] = pools[i];
						}
						tmp[pools.length] = cp;

						tmp[pools.length].reenable();
						pools = tmp;
					} catch (NAEException e) {
						// On failure the count is rolled back, pools keeps its old array and the
						// disable time is stamped again, so the next attempt waits another full
						// interval.
						poolCount--;
						cp.setConnectionDisableTime(System.currentTimeMillis());
					}
				}
			}
		} finally {
			lock.writeLock().unlock();
		}
	}

	abstract Connection getConnection2() throws IOException;

	abstract Connection getConnectionToIp(String ip) throws IOException;

	abstract Connection getConnectionForKey(Object key) throws IOException;

	abstract Connection getConnectionForKeyAndIp(Object key, String ip) throws IOException;

	/**
	 * Drops the active pool at index i and stamps its disable time. Within this class it is called
	 * only from removeConnectionPool(String), under the write lock. Example: with four pools and i
	 * = 1, entry 0 is copied, entries 2 and 3 move to slots 1 and 2, and poolCount becomes 3.
	 */
	protected void removeConnectionPool(int i) {
		if (poolCount > 0) {
			connectionPools()[i].setConnectionDisableTime(System.currentTimeMillis());

			poolCount--;
			ConnectionPool[] tmp = new ConnectionPool[poolCount];

				if (i > 0) {
					System.arraycopy(pools, 0, tmp, 0, i);
				}
				if (i < poolCount) {
					System.arraycopy(pools, i + 1, tmp, i, poolCount - i);
				}

				pools = tmp;
		}
	}

	
	public void removeConnectionPool(String ip) {
		lock.writeLock().lock();
		try {
			// The loop walks this snapshot while each removal replaces pools, so the index is
			// looked up again in the current array each time; all pools with the host are removed.
			List<ConnectionPool> asList = Arrays.asList(connectionPools());

			// remove all pools with the given ip
			for (ConnectionPool cp : asList) {
				if (ip.equals(cp.getHost())) {
					removeConnectionPool(Arrays.asList(connectionPools()).indexOf(cp));
				}
			}
		} finally {
			lock.writeLock().unlock();
		}
	}


	


	
	/**
	 * On an IOException, every pool on the host of the first active pool is removed and the call
	 * repeats. Once no pools remain, the next call ends with the Pool Disabled exception.
	 */
	Connection getConnectionWithFailover() throws IOException {
		checkForReenable();

		Connection result = null;

		if (connectionPoolsCount() > 0) {
			try {
				result = getConnection2();
			} catch (IOException e) {
				if (connectionPoolsCount() > 0) {
					removeConnectionPool(connectionPools()[0].getHost());
					return getConnectionWithFailover();
				}
				throw e;
			}
		} else {
			throw new IOException("Pool Disabled");
		}

		return result;
	}

	/**
	 * Takes one connection from each active pool and tracks the host being tried. If one fails,
	 * the connections already taken are released as not bad, that host's pools are removed, and
	 * the whole set is requested again from the remaining pools; the error is rethrown when none
	 * are left.
	 */
	Connection[] getConnections() throws IOException {
		ConnectionPool[] cps = connectionPools();
		Connection c[] = new Connection[cps.length];
		int i = 0;
		String ip = null;
		try {
			for (; i < cps.length; i++) {
				ip = cps[i].getHost();
				c[i] = cps[i].getOrCreateConnection(true);
			}
		} catch (IOException e) {
			if (connectionPoolsCount() > 0) {
				for (int j = 0; j < i; j++) {
					free(c[j], false);
				}
				removeConnectionPool(ip);
				if (connectionPoolsCount() > 0) {
					return getConnections();
				}
			}
			throw e;
		}
		return c;
	}

	/**
	 * A null connection is ignored; otherwise it goes back to its factory cache with the given bad
	 * flag.
	 */
	public static void free(Connection connection, boolean badConnection) throws IOException {
		if (connection != null) {
			connection.getFactoryCache().releaseConnection(connection, badConnection);
		}
	}

	synchronized void cleanupPools() {
		for (ConnectionPool cp : connectionPools()) {
			cp.closeAllConnections();
		}
	}

	public void closeTimedoutConnections() {
		for (ConnectionPool cp : connectionPools()) {
			cp.closeTimedoutConnections();
		}
	}

	public final int getRetryInterval() {
		return retryInterval;
	}

	public final int getIdleTimeout() {
		return idleTimeout;
	}

	public final int getReadTimeout() {
		return readTimeout;
	}

	/**
	 * Returns the current array itself. Because pools is replaced rather than changed, the array a
	 * caller holds stays a consistent snapshot even if pools are removed later.
	 */
	public final ConnectionPool[] connectionPools() {
		lock.readLock().lock();
		try {
			return this.pools;
		} finally {
			lock.readLock().unlock();
		}
	}

	public final int connectionPoolsCount() {
		lock.readLock().lock();
		try {
			return this.poolCount;
		} finally {
			lock.readLock().unlock();
		}
	}

	public final int getUnreachableRetryTimeout() {
		return unreachableRetryTimeout;
	}

	public final int getConnectTimeout() {
		return connectTimeout;
	}

	public final int getMaxServerRetryPeriod() {
		return maxServerRetryPeriod;
	}

	
	/**
	 * With a non-empty table, expired entries are purged before the lookup, so a stale binding is
	 * not returned; null means no live entry for the key.
	 */
	protected synchronized String getIPAddressForKey(String keyName) {
		if (keyToIPAddressMap.size() == 0) {
			return null;
		}

		// If there is at least one object in the map, lets go out
		// and do some house keeping.
		removeExpiredEntries();

		AddressEntry info = (AddressEntry) keyToIPAddressMap.get(keyName);
		if (info == null)
			return null;
		return info.getIp();
		}

	protected synchronized void addMapKeyToAddressItem(String keyName, String IP) {

		if (keyToIPAddressMap.size() > 0) {
			removeExpiredEntries();
		}
		AddressEntry info = new AddressEntry(IP);
		keyToIPAddressMap.put(keyName, info);
		}

	// ** REMOVE METHODS ***
	
	protected synchronized void removeMapKeyToAddressItem(String keyName) {
		if (keyToIPAddressMap.size() > 0) {
			removeExpiredEntries();
		}
		keyToIPAddressMap.remove(keyName);
		}

	// ************HOUSE KEEPING METHODS BEGINS*************************
	private void removeExpiredEntries() {
		Enumeration keys = keyToIPAddressMap.keys();
		while (keys.hasMoreElements()) {

			// while there are still objects in the Map
			Object key = keys.nextElement();
			AddressEntry entry = (AddressEntry) keyToIPAddressMap.get(key);
			if (entry == null) {
				continue;
			}
			Date time = entry.getTime();

			// See if this object has been in there longer than the
			// cluster synchronization delay...
			if ((System.currentTimeMillis() - time.getTime()) > ((Config.s_clusterSynchronizationDelay) * 1000L)) {
				keyToIPAddressMap.remove(key);
			}
		}
	}

	/**
	 * Pairs an address with the time it was recorded, which removeExpiredEntries compares against
	 * the delay.
	 */
	private final class AddressEntry {
		private Date time = null;
		private String ip = null;

		AddressEntry(String IP) {
			ip = IP;
			time = new Date(System.currentTimeMillis());
		}

		protected String getIp() {
			return ip;
		}

		protected Date getTime() {
			return time;
		}
}
}
