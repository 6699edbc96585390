/*
 * Static helpers that obtain and release server connections for a session. Each lookup replaces a
 * null session with DalberexProvider.getSession() and retries, sends an NAESession to its own
 * getConnectionImpl overload, and casts any other session to KMIPSession. Connections come back
 * through RoundRobinBalancer.free with a bad flag, or, when the caller asks to mark the IP
 * invalid, through closeConnectionAndDisable, which drops the connection's pools from every load
 * balancer of the session and closes it. A static FIPS flag is read and set through two
 * synchronized instance methods.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.session.AbstractLoadBalancer;
import com.dalberex.internal.session.Connection;
import com.dalberex.internal.session.RoundRobinBalancer;
import com.dalberex.internal.xml.XMLException;

import java.io.IOException;

public class NAESessionBase {
  /**
   * Shared by every instance because it is static; it starts false, and the only assignment in
   * this class sets it to true.
   */
  private static boolean fipsInitialized = false;

  /**
   * Internal method used for retrieving a <code>Connection</code>.
   * 
   * @return a <code>Connection</code>
   */
  public static final Connection getConnection(NAESessionInterface session) throws IOException,
      XMLException {
    // A null session is swapped for the provider's default session and the call repeats; any
    // session that is not an NAESession must be a KMIPSession, or the cast throws
    // ClassCastException.
    if (session == null)
      return getConnection(DalberexProvider.getSession());
    else if (session instanceof NAESession)
      return ((NAESession) session).getConnectionImpl();
    else
      return ((KMIPSession) session).getConnectionImpl();
  }

  /**
   * Internal method used for retrieving a <code>Connection</code>.
   * 
   * @return a <code>Connection</code>
   */
  public static final Connection getConnection(NAESessionInterface session, String keyName)
      throws IOException, XMLException {
    // Same resolution as the one-argument overload; keyName is passed through unchanged so the
    // session implementation can pick a connection for that key.
    if (session == null)
      return getConnection(DalberexProvider.getSession(), keyName);
    else if (session instanceof NAESession)
      return ((NAESession) session).getConnectionImpl(keyName);
    else
      return ((KMIPSession) session).getConnectionImpl(keyName);
  }

  /**
   * Internal method used for retrieving a <code>Connection</code> for the supplied
   * <code>AbstractNAECipher</code>. A <code>Connection</code> belonging to the supplied
   * <code>NAESession</code> will be returned.
   */
  final static Connection getConnectionForCipher(NAESessionInterface session, AbstractNAECipher c)
      throws IOException, XMLException {
    // The cipher is handed to the session so its getConnectionImpl overload can choose the
    // connection; the null, NAESession and KMIPSession cases match getConnection.
    if (session == null)
      return getConnectionForCipher(DalberexProvider.getSession(), c);
    else if (session instanceof NAESession)
      return ((NAESession) session).getConnectionImpl(c);
    else
      return ((KMIPSession) session).getConnectionImpl(c);
  }

  /**
   * Internal method used for retrieving a <code>Connection</code> for the supplied
   * <code>AdvAbstractNAECipher</code>. A <code>Connection</code> belonging to the supplied
   * <code>NAESession</code> will be returned.
   */
  final static Connection getConnectionForCipher(NAESessionInterface session, AdvAbstractNAECipher c)
      throws IOException, XMLException {
    // Separate overload for AdvAbstractNAECipher, because the compile-time type of c selects the
    // matching getConnectionImpl overload on the session.
    if (session == null)
      return getConnectionForCipher(DalberexProvider.getSession(), c);
    else if (session instanceof NAESession)
      return ((NAESession) session).getConnectionImpl(c);
    else
      return ((KMIPSession) session).getConnectionImpl(c);
  }

  /**
   * Combines the cipher and key-name lookups; a null session resolves to the provider default
   * first.
   */
  final static Connection getConnectionForCipher(NAESessionInterface session, AbstractNAECipher c,
      String keyName) throws IOException, XMLException {
    if (session == null)
      return getConnectionForCipher(DalberexProvider.getSession(), c, keyName);
    else if (session instanceof NAESession)
      return ((NAESession) session).getConnectionImpl(c, keyName);
    else
      return ((KMIPSession) session).getConnectionImpl(c, keyName);
  }

  final static Connection getConnectionForCipher(NAESessionInterface session, AdvAbstractNAECipher c,
      String keyName) throws IOException, XMLException {
    if (session == null)
      return getConnectionForCipher(DalberexProvider.getSession(), c, keyName);
    else if (session instanceof NAESession)
      return ((NAESession) session).getConnectionImpl(c, keyName);
    else
      return ((KMIPSession) session).getConnectionImpl(c, keyName);
  }

  final static Connection getFirstConnection(NAESessionInterface session) throws IOException,
      XMLException {
    // The session's monitor is held so that fetching the first connection and, for KMIP sessions,
    // registering it with KMIPBatch.addToMap happen as one step; a null session resolves to the
    // default outside that lock.
    if (session != null) {
      synchronized (session) {
        Connection connection = session.getFirstConnectionImpl();
        if (session instanceof KMIPSession) {
          KMIPBatch.addToMap((KMIPSession) session, connection);
        }
        return connection;
      }
    } else
      return getFirstConnection(DalberexProvider.getSession());
  }

  public static void freeConnectionImpl(NAESessionInterface session, Connection c, boolean isBad)
      throws IOException {
    if (logger.isInfoEnabled()) {
      logger.entry("freeConnectionImpl", "freeConnectionImpl :: " + c + " : session : " + session
          + " : isBad : " + isBad);
    }
    // A non-null session is not used to release the connection; the connection goes back through
    // the two-argument overload to RoundRobinBalancer. A null session only triggers a lookup of
    // the default session and a retry.
    if (session != null)
      freeConnectionImpl(c, isBad);
    else {
      try {
        freeConnectionImpl(DalberexProvider.getSession(), c, isBad);
      } catch (XMLException e) {
        logger.error("freeConnectionImpl", "Connection error. {}", e);
        // The provider lookup can throw XMLException, and this method declares only IOException,
        // so the error is rethrown as IOException carrying just the message.
        throw new IOException(e.getMessage());
      }
    }

  }

  public static void freeConnectionImpl(Connection c, boolean isBad) throws IOException {
    if (logger.isInfoEnabled()) {
      logger.entry("freeConnectionImpl", "freeConnectionImpl two arg");
    }
    // isBad tells the balancer whether the connection failed, so it can decide whether to reuse
    // it.
    RoundRobinBalancer.free(c, isBad);
  }

  private static final DalberexLogger logger = new DalberexLogger(
      "dalberex.security.nae.NAESessionBase");

  // Create Function for FIPS flag for Session level------>>
  public synchronized boolean isFipsInit() {
    // Reads the static flag; the lock taken is this instance's monitor, not a class-wide one.
    return fipsInitialized;
  }

  public synchronized void fipsInit() {
    fipsInitialized = true;
  }

  /**
   * HMAC lookup with a key name, resolved exactly like the cipher overloads.
   */
  public static Connection getConnection(NAESessionInterface session, NAEHMac naehMac, String keyName)
      throws IOException, XMLException {
    if (session == null)
      return getConnection(DalberexProvider.getSession(), naehMac, keyName);
    else if (session instanceof NAESession)
      return ((NAESession) session).getConnectionImpl(naehMac, keyName);
    else
      return ((KMIPSession) session).getConnectionImpl(naehMac, keyName);
  }

  /**
   * HMAC lookup without a key name; a null session retries with the provider default.
   */
  public static Connection getConnection(NAESessionInterface session, NAEHMac naehMac)
      throws IOException, XMLException {
    if (session == null)
      return getConnection(DalberexProvider.getSession(), naehMac);
    else if (session instanceof NAESession)
      return ((NAESession) session).getConnectionImpl(naehMac);
    else
      return ((KMIPSession) session).getConnectionImpl(naehMac);
  }

  public static void closeConnAndRemoveConnPool(NAESessionInterface session, Connection conn,
      boolean isBad, boolean markInvalidIp) throws IOException {
    if (logger.isInfoEnabled()) {
      logger.entry("closeConnAndRemoveConnPool",
          "closeConnAndRemoveConnPool :: " + conn + " : session : " + session + " : isBad : "
              + isBad + " : markInvalidIp : " + markInvalidIp);
    }
    if (session != null) {
      // Without markInvalidIp the connection is only freed with isBad; with it, the connection's
      // pools are removed and the connection is closed, and it is not passed to
      // RoundRobinBalancer.free.
      if (!markInvalidIp) {
        freeConnectionImpl(conn, isBad);
      } else {
        closeConnectionAndDisable(conn, session, markInvalidIp);
      }
    } else {
      try {
        closeConnAndRemoveConnPool(DalberexProvider.getSession(), conn, isBad, markInvalidIp);
      } catch (XMLException e) {
        logger.error("closeConnAndRemoveConnPool", "Connection error. {}", e);
        throw new IOException(e.getMessage());
      }
    }
  }

  private static void closeConnectionAndDisable(Connection connection,
      NAESessionInterface session, boolean markInvalidIp) throws IOException {

    if (logger.isInfoEnabled()) {
      logger.entry("closeConnAndRemoveConnPoolImpl", "close connection & disable from pool");
    }

    // Both the IP address and the host name are tried as pool keys, each only when non-null, on
    // every non-null balancer of the session.
    if (session != null && markInvalidIp) {
      AbstractLoadBalancer[] lbs = session.getLoadBalancers();
      if (lbs != null && lbs.length > 0) {
        for (AbstractLoadBalancer lb : lbs) {
          if (lb != null && connection != null) {
            if (connection.getIPAddress() != null) {
              lb.removeConnectionPool(connection.getIPAddress());
            }
            if (connection.getHostName() != null) {
              lb.removeConnectionPool(connection.getHostName());
            }

          }
        }
      }
    }

    // Close failures are swallowed, so the pool removal above still takes effect and the caller
    // never sees an error from closing.
    if (connection != null && !connection.isClosed()) {
      try {
        connection.close();
      } catch (Exception ignored) {
      }
    }
  }

}
