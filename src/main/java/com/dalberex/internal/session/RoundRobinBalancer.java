package com.dalberex.internal.session;

import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.security.nae.SessionLevelConfig;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

/**
 * Round robin load balancer used by session.getConnection(); when a connection
 * is requested, existing connections to the NAE are preferred over new ones.
 */
public class RoundRobinBalancer extends AbstractLoadBalancer {

	/**
	 * Index of the pool used last. After construction it is read and written only through the
	 * synchronized accessors.
	 */
	private int poolIndex = 0;
	private final static DalberexLogger logger = new DalberexLogger(
			"dalberex.internal.session.RoundRobinBalancer");

	public RoundRobinBalancer(boolean usePersistentConn, Vector IP, int port,
			int protocol, int maxConnections, int connectTimeout,
			int readTimeout, int idleTimeout, int retryInterval,
			int unreachRetryTimeout, String certAlias, String password,
			String keyStore, String keyStorePass, boolean verifySSLCert,
			long handshakeTimeout, SessionLevelConfig config)
			throws IOException {
		super(usePersistentConn, IP, port, protocol, maxConnections,
				connectTimeout, readTimeout, idleTimeout, retryInterval,
				unreachRetryTimeout, certAlias, password, keyStore,
				keyStorePass, verifySSLCert, handshakeTimeout, config);
		// we don't want each app server/jvm starting with the first pool
		Random r = new Random(hashCode() + System.currentTimeMillis());
		// Picks a start pool in 0..count-1. With 3 pools and nextDouble() 0.7, the index is 2.
		// With no pools it stays 0.
		poolIndex = (int) (r.nextDouble() * connectionPoolsCount());
	}

	/**
	 * returns a connection for the given key. if you have a key managed
	 * repository, this will return a connection to the load balancer for the key
	 * using the priority of existing over new
	 */
	@Override
	Connection getConnectionToIp(String keyName) throws IOException {

		logger.entry("getConnection", keyName);

		// Runs first so pools re-enabled since the last call are counted.
		checkForReenable();

		if (connectionPoolsCount() == 0)
			throw new IOException("Pool Disabled");

		// Start of the retry window shared by every retry loop in this call.
		long startTime = System.currentTimeMillis();

		/*
		 * no key to address mapping yet, so use plain round robin
		 */
		if (keyToIPAddressMap.size() == 0) {
			return getConnection2();
		}

		Connection result = null;

		for (int i = 0; connectionPoolsCount() != 0 && i < connectionPoolsCount()
				&& result == null; i++) {
			String ip = connectionPools()[i].getHost();
			if (connectionPools()[i].isServerDisabled(getIPAddressForKey(keyName))) {

				try {
					// get available connection to this IP first
					result = connectionPools()[i]
							.getAvailableConnectionForIp(getIPAddressForKey(keyName));

				} catch (IOException e) {
					// so may be its pool down too,
					// remove this pool
					removeConnectionPool(ip);

					// Unlike the sticky path below, a failure here drops the pool and the key
					// mapping and rethrows instead of falling back to plain round robin.
					removeMapKeyToAddressItem(keyName);
					throw e;

				}
				if (result == null) {
					try {
						// this can throw IllegalStateException if no new
						// connection can be made, and IOException if the Nae
						// Server is not reachable
						result = connectionPools()[i]
								.getStickyConnection(getIPAddressForKey(keyName));
					} catch (IllegalStateException e) {
						// Retries pool i only, every 10 ms, until a connection appears, the thread
						// is interrupted, or the unreachable retry timeout, measured from startTime,
						// runs out. -1 means no limit.
						while (result == null && !Thread.currentThread().isInterrupted()
								&& (getUnreachableRetryTimeout() == -1 || startTime
										+ getUnreachableRetryTimeout() > System
										.currentTimeMillis())) {
							try {
								checkForReenable();
								ip = connectionPools()[i].getHost();
								result = connectionPools()[i]
										.getConnectionPreferAvailable();
								if (result == null)
									result = connectionPools()[i]
											.createNewConnection();

							} catch (IllegalStateException | ArrayIndexOutOfBoundsException e1) {
								// if this pool is also Disabled
								continue;
							} catch (ArithmeticException ae) {
								continue;
							} catch (IOException e1) {
								// remove this pool so that
								// we will get new pool if available
								removeConnectionPool(ip);
								continue;
							} finally {
								try {
									// The sleep in finally paces every attempt at 10 ms, including
									// those ended by continue.
									Thread.sleep(10);
								} catch (InterruptedException ie) {
									// An interrupt is logged and the thread's interrupt flag is
									// restored, which ends the wait.
									logger.error("getConnection",
											"Got exception while waiting for checkForReenable()");
									Thread.currentThread().interrupt();
								}
							}
						}
						if (result == null) {
							throw e;
						}
					} catch (IOException e) {

						// Nae Server is not reachable,
						// so may be its pool down too,
						// remove this pool -- we will get new pool
						removeConnectionPool(ip);

						/*
						 * we removed this entry as there's no valid connection pool
						 * so we will forget that we created connection on this pool
						 * and we will return the new connection on other available
						 * pool
						 */

						removeMapKeyToAddressItem(keyName);
						// Falls back to plain round robin across the remaining pools.
						return getConnection2();

					}
					if (result == null) {
						removeConnectionPool(ip);

						/*
						 * we removed this entry as there's no valid connection pool
						 * so we will forget that we created connection on this pool
						 * and we will return the new connection on other available
						 * pool
						 */

						removeMapKeyToAddressItem(keyName);
						return getConnection2();
					}
				}

			}

		}

		// No pool matched the key's IP, or none gave a connection. Forgetting the mapping lets any
		// pool serve this key.
		if (result == null) {
			/**
			 * so none of the available one is found -- return the connection on
			 * other available pool
			 */
			removeMapKeyToAddressItem(keyName);
			return getConnection2();
		}

		logger.exit("RoundRobinBalancer : " + result);

		return result;

	}

	@Override
	Connection getConnection2() throws IOException {
		checkForReenable();

		logger.entry("getConnection");
		boolean loggedErrorAlready = false;
		int index = 0;
		long startTime = System.currentTimeMillis();

		// The first pass passes false and prefers existing connections. Only when it returns null
		// does the loop below call with true.
		Connection result = getExistingConnection(startTime);
		String ip = null;

		while (result == null) {
			try {
				if (connectionPoolsCount() == 0)
					throw new IllegalStateException(
							"no connection pool available");

				// The read, advance and store of poolIndex run under one lock, the same monitor as
				// the synchronized accessors, so two callers cannot both advance from the same
				// value.
				synchronized (this) {
					index = (getPoolIndex() + 1)
							% connectionPoolsCount();
					setPoolIndex(index);
					ip = connectionPools()[index].getHost();
				}

				logConnectionPool("RoundRobinBalancer : Could not get existing connection on this pool,Make a new connection preferably on this connection pool :",
						connectionPools()[index]);

				result = connectionPools()[index].getOrCreateConnection(true);

				logBalancerStatus("Round Robin Load Balancer Status: ");
			} catch (NullPointerException e) {
				/**
				 * no pool is available, wait until the retry timeout ends
				 */
				while (connectionPoolsCount() == 0
						&& (getUnreachableRetryTimeout() == -1
						|| startTime + getUnreachableRetryTimeout() > System
								.currentTimeMillis())) {
					if (!loggedErrorAlready) {
						logger.error(
								"RoundRobinBalancer",
								"no pool is available, retrying for {} milliseconds (-1 = forever)",
								getUnreachableRetryTimeout(), null);

						loggedErrorAlready = true;
					}
					checkForReenable();
					try {
						Thread.sleep(10);
					} catch (InterruptedException ie) {
						logger.error("getConnection",
								"Got exception while waiting for checkForReenable()");
					}
				}
			} catch (IllegalStateException e) {
				// retry on the next pools until the retry timeout ends
				while (result == null && !Thread.currentThread().isInterrupted()
						&& (getUnreachableRetryTimeout() == -1 || startTime
								+ getUnreachableRetryTimeout() > System
								.currentTimeMillis())) {
					try {
						checkForReenable();
						// The index is stored only after a connection is obtained, so a failed
						// attempt starts again from the same poolIndex on the next pass.
						index = (getPoolIndex() + 1)
								% connectionPoolsCount();
						ip = connectionPools()[index].getHost();
						result = connectionPools()[index]
								.getConnectionPreferAvailable();
						if (result == null)
							result = connectionPools()[index]
									.createNewConnection();
						setPoolIndex(index);

					} catch (IllegalStateException e1) {
						continue;
					} catch (ArithmeticException ae) {
						continue;
					} catch (IOException e1) {
						// remove this pool so that
						// we will get new pool if available
						removeConnectionPool(ip);
						continue;
					} finally {
						try {
							Thread.sleep(10);
						} catch (InterruptedException ie) {
							logger.error("getConnection",
									"Got exception while waiting for checkForReenable()");
							Thread.currentThread().interrupt();
						}
					}
				}
				if (result == null)
					throw e;
			} catch (IOException e) {
				// if socket is closed (e.g., restarted), or Nae
				// Server cannot be contacted, should be possible
				// to reconnect by trying next Nae Server (may
				// need to wait a while for it to come back up)

				removeConnectionPool(ip);

				// Waits only while no pool is left. If other pools remain, the outer loop moves
				// straight on to the next one.
				while (connectionPoolsCount() == 0
						&& (getUnreachableRetryTimeout() == -1 || startTime
								+ getUnreachableRetryTimeout() > System
								.currentTimeMillis())) {
					if (!loggedErrorAlready) {
						logger.error(
								"RoundRobinBalancer",
								"Unable to get a new connection to any NAE server, retrying for {} milliseconds (-1 = forever)",
								getUnreachableRetryTimeout(), null
						);

						loggedErrorAlready = true;
					}
					checkForReenable();
					try {
						Thread.sleep(10);
					} catch (InterruptedException ie) {
						logger.error("getConnection",
								"Got exception while waiting for checkForReenable()");
					}
				}
				// Still no pool after the window, so the IOException reaches the caller.
				if (connectionPoolsCount() == 0) {
					logger.error("RoundRobinBalancer",
							"Out of connection pools, cannot create connection, throwing IOException to caller");
					throw e;
				}
			}
		}
		return result;
	}

	private Connection getExistingConnection(long startTime) throws IOException {
		boolean loggedErrorAlready = false;
		int index = getPoolIndex();
		Connection result = null;
		String ip = null;
		// Visits each pool at most once. A pool removed on IOException shrinks the count, so the
		// loop can end before every pool is tried. Returns null when no pool gave a connection.
		for (int i = 0; connectionPoolsCount() != 0 && i < connectionPoolsCount()
				&& result == null; i++) {
			try {
				if (connectionPoolsCount() == 0)
					throw new IllegalStateException(
							"no connection pool available");

				synchronized (this) {
					// Advances before use, so the scan starts at the pool after the last one used,
					// and poolIndex ends on the last pool tried. With 3 pools and poolIndex 0 it
					// tries 1, 2, 0, and getConnection then starts at 1.
					index = (index + 1) % connectionPoolsCount();
					setPoolIndex(index);
					ip = connectionPools()[index].getHost();
				}

				logConnectionPool("RoundRobinBalancer : Trying on ConnectionPool,( preferably don't make new connection use existing ones) : ",
						connectionPools()[index]);

				result = connectionPools()[index].getOrCreateConnection(false);
			} catch (IOException e) {
				logger.debug("checkForExistingConnection",
						"removing connection from pool");
				removeConnectionPool(ip);
				while (connectionPoolsCount() == 0
						&& (getUnreachableRetryTimeout() == -1 || startTime
								+ getUnreachableRetryTimeout() > System
								.currentTimeMillis())) {
					if (!loggedErrorAlready) {
						logger.error("RoundRobinBalancer",
								"Unable to get existing connection to any NAE server, retrying....");
						loggedErrorAlready = true;
					}
					checkForReenable();
					try {
						Thread.sleep(10);
					} catch (InterruptedException ie) {
						logger.error("checkForExistingConnection",
								"Got exception while waiting for checkForReenable()");
					}

				}
				if (connectionPoolsCount() == 0) {
					logger.error("RoundRobinBalancer",
							"Out of connection pools, cannot get connextion, throwing IOExcpetion to caller");
					throw e;
				}

			}
		}
		return result;
	}


	private void logBalancerStatus(String msg) {
		// Returns before building the text when debug is off, since this runs on every new
		// connection.
		if (!logger.isDebugEnabled())
			return;
		StringBuffer buff = new StringBuffer();
		String liner = "##############################################";
        buff.append("\n");buff.append("\n");
        buff.append(liner);
        buff.append("\n");
		buff.append(msg);
		buff.append("\n");
		buff.append("IP count on this load balancer: "
				+ connectionPoolsCount() + " hashid: " + hashCode());
		buff.append("\n");
		buff.append("Unique IP connections");
		buff.append("\n");
		for (int i = 0; i < connectionPoolsCount(); i++) {
			int index = (i + 1) % connectionPoolsCount();
			ConnectionPool pool = connectionPools()[index];
			buff.append("IP " + i + " : " + pool.getHost());
			buff.append("\n");
		}
		buff.append("\n");
		buff.append(liner);
        buff.append("\n");
		logger.debug("logBalancerStatus", new String(buff));
	}

	private void logConnectionPool(String msg, ConnectionPool connectionPool) {
		if (!logger.isDebugEnabled() || connectionPool == null)
			return;
		StringBuffer buff = new StringBuffer();
		String liner = "##############################################";
        buff.append("\n");buff.append("\n");
        buff.append(liner);
        buff.append("\n");
		buff.append(msg + connectionPool.getHost() + " Pool hashid: "
				+ connectionPool.hashCode());
		buff.append("\n");
		buff.append(liner);
        buff.append("\n");
		logger.debug("logConnectionPool", new String(buff));
	}

	@Override
	Connection getConnectionForKey(Object cipher) throws java.io.IOException {

		logger.entry("getConnection :" + cipher);

		checkForReenable();

		Connection result = null;
		String ip = null;

		int pool = getPoolIndex();
		long startTime = System.currentTimeMillis();
		// Scans from the current pool itself, not the next one, and leaves poolIndex unchanged.
		// With poolIndex 1 and 3 pools the order is 1, 2, 0.
		for (int i = 0; connectionPoolsCount() != 0 && i < connectionPoolsCount(); i++) {

			pool = (getPoolIndex() + i) % connectionPoolsCount();
			logConnectionPool("RoundRobinBalancer (Find By Cipher for Batch Mode) : Trying on ConnectionPool,( preferably don't make new connection use existing ones) : ",
					connectionPools()[pool]);

			result = connectionPools()[pool].getBatchedConnection(cipher,
					false);

			if (result != null)
				break;
		}

		// No pool had a batched connection for this cipher. Try an existing connection first, then
		// new ones below.
		if (result == null)
			result = getExistingConnection(startTime);

		while (result == null) {
			checkForReenable();
			try {
				if (connectionPoolsCount() == 0)
					throw new IllegalStateException(
							"no connection pool available");

				synchronized (this) {
					pool = (getPoolIndex() + 1)
							% connectionPoolsCount();
					ip = connectionPools()[pool].getHost();
					setPoolIndex(pool);
				}

				result = connectionPools()[pool]
						.getConnectionPreferAvailable();
				if (result == null)
					result = connectionPools()[pool].createNewConnection();

			} catch (ArrayIndexOutOfBoundsException aioobe) {
				continue;
			} catch (ArithmeticException ae) {
				// this seems to happen when list is purged
				continue;
			} catch (IllegalStateException e) {
				// retry on the next pools until the retry timeout ends
				while (result == null && !Thread.currentThread().isInterrupted()
						&& (getUnreachableRetryTimeout() == -1 || startTime
								+ getUnreachableRetryTimeout() > System
								.currentTimeMillis())) {
					try {
						checkForReenable();
						pool = (getPoolIndex() + 1)
								% connectionPoolsCount();
						ip = connectionPools()[pool].getHost();
						result = connectionPools()[pool]
								.getConnectionPreferAvailable();
						if (result == null)
							result = connectionPools()[pool]
									.createNewConnection();
						setPoolIndex(pool);

					} catch (IllegalStateException e1) {
						continue;
					} catch (ArithmeticException ae) {
						continue;
					} catch (IOException e1) {
						// remove this pool so that
						// we will get new pool if available
						removeConnectionPool(ip);
						continue;
					} finally {
						try {
							Thread.sleep(10);
						} catch (InterruptedException ie) {
							logger.error("getConnection",
									"Got exception while waiting for checkForReenable()");
							Thread.currentThread().interrupt();
						}
					}
				}

				if (result == null) {
					throw e;
				}

			} catch (java.io.IOException e) {
				// if socket is closed (e.g., restarted), or Nae
				// Server cannot be contacted, should be possible
				// to reconnect by trying next Nae Server (may
				// need to wait a while for it to come back up)

				/*
				 * received an IOException, so drop this nae
				 */
				removeConnectionPool(ip);
				while (connectionPoolsCount() == 0
						&& (getUnreachableRetryTimeout() == -1 || startTime
								+ getUnreachableRetryTimeout() > System
								.currentTimeMillis())) {
					checkForReenable();
					try {
						Thread.sleep(10);
					} catch (InterruptedException ie) {
						logger.error("getConnection",
								"Got exception while waiting for checkForReenable()");
					}
				}
				if (connectionPoolsCount() == 0)
					throw e;

			} 
		}

		return result;
	}

	@Override
	Connection getConnectionForKeyAndIp(Object cipher, String keyName)
			throws IOException {

		Connection result = null;
		String ip = null;

		try {
			checkForReenable();

			/*
			 * no key to address mapping yet, so use plain round robin
			 */
			if (keyToIPAddressMap.size() == 0) {
				return getConnectionForKey(cipher);
			}
			// Only pools matching the key's mapped IP are asked for a batched connection for this
			// cipher.
			for (int i = 0; connectionPoolsCount() != 0 && i < connectionPoolsCount(); i++) {

				if (connectionPools()[i].isServerDisabled(getIPAddressForKey(keyName))) {

					logConnectionPool("RoundRobinBalancer (By cipher, For batch mode): Trying on ConnectionPool,( preferably don't make new connection use existing ones) : ", connectionPools()[i]);

					ip = connectionPools()[i].getHost();
					result = connectionPools()[i].getBatchedConnection(cipher, false);
					if (result != null)
						return result;
				}
			}

			// Reached only when no matching pool had a batched connection.
			if (result == null)
				result = getConnectionToIp(keyName);

		} catch (IOException e) {
			/*
			 * received an IOException so drop this nae
			 */

			if (connectionPoolsCount() > 0) {
				removeConnectionPool(ip);
				removeMapKeyToAddressItem(keyName);
				return getConnection2();
			} else {
				throw e;
			}
		}
		return result;
	}

	/**
	 * returns the index of the pool used last
	 */
	private synchronized int getPoolIndex() {
		return poolIndex;
	}

	private synchronized void setPoolIndex(int _index) {
		poolIndex = _index;
	}

}
