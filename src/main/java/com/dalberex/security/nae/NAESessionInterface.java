/*
 * Declares what NAESessionBase and NAESignature need from a session: connections, load balancers,
 * key lookup and local key caching, and a FIPS flag.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.cache.ImmutableNAEKey;
import com.dalberex.internal.session.AbstractLoadBalancer;
import com.dalberex.internal.session.Connection;
import com.dalberex.internal.xml.ServerVersion;
import com.dalberex.internal.xml.XMLException;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;

/**
 * Common contract of the NAE and KMIP sessions. NAESessionBase treats any implementation that is
 * not an NAESession as a KMIPSession.
 */
public interface NAESessionInterface {

  public void closeSession();

  public boolean isClosed();

  public void closeTimedoutConnections();

  /**
   * NAESessionBase removes a failed server's pools from each balancer returned here, skipping a
   * null array or null entries.
   */
  public AbstractLoadBalancer[] getLoadBalancers();

  public ServerVersion getServerVersion();

  public String getUser();

  public void recordKeytoDeviceIPMapping(String keyId, String ip);

  public void removeKeyToDeviceIPMapping(String keyId);

  public void validate();

  /**
   * NAESignature writes any non-null message returned here into each final sign or verify request.
   */
  @Deprecated
  public String getCryptoMessage();

  public char[] getPassphrase();

  public Connection[] getConnections() throws IOException;

  /**
   * NAESessionBase calls this while holding the session's lock, and registers the result with
   * KMIPBatch when the session is a KMIPSession.
   */
  public Connection getFirstConnectionImpl() throws IOException, XMLException;

  public boolean isFipsInit();

  public void fipsInit();

  public void logEvent(String action);
  
  public ImmutableNAEKey getKeyUnchecked(String keyName);

  public ImmutableNAEKey getKey(String keyName) throws InvalidKeyException;

  public Key getLocalKey(NAEKey key);

  public byte[] getLocalDefaultIV(String keyName);

  public void cacheLocalKey(NAEKey key, KeyExportData[] keyData, boolean allVersion);
}
