/*
 * Resolves keys for a session, either from the persistent cache or from the key server. fetchKey
 * sends a KeyInfo request through requestKeyInfo, exports the material of each active version and
 * builds an ImmutableNAEKey for each one with buildKey; the versions can also be written back to
 * the persistent cache. getKey tries the cache first, while refreshKey always asks the server
 * first. After a failure whose message matches checkConnectionException, a persistent session
 * falls back to cached copies, including expired ones; other failures evict the key. A per-key map
 * of refresh states and a fixed pool of ten threads support asynchronous refreshes, and reading a
 * state blocks until that state's previous task is done.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.cache.ImmutableNAEKey;
import com.dalberex.internal.cache.KeyEncryptor;
import com.dalberex.internal.cache.NAECachedKey;
import com.dalberex.internal.cache.PersistentCacheManager;
import com.dalberex.internal.config.Config;
import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.session.AbstractLoadBalancer;
import com.dalberex.internal.session.Connection;
import com.dalberex.internal.xml.FatalErrorFromServerException;
import com.dalberex.internal.xml.NonFatalErrorFromServerException;
import com.dalberex.internal.xml.XMLException;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
* local key cache manager fetches key from key manager save in local cache or
* persistence cache according to NAESession settings.
*/
public class LocalKeyCacheManager {

	/**
	 * Supplies connections, load balancers, the persistence flag and the session-level cache that
	 * invalidateKey clears.
	 */
	private final NAESession session;
	/**
	 * Built from the same session in the constructor, so both share one persistence configuration.
	 */
	private final PersistentCacheManager persistentCacheManager;
	private static final DalberexLogger logger = new DalberexLogger(
			"dalberex.security.nae.LocalKeyCacheManager");
	/**
	 * Every exported key's bytes pass through this with the mode argument 1 before they are placed
	 * in a built key.
	 */
	private final KeyEncryptor keyEncryptor = KeyEncryptor.getInstance();

	/**
	 * Holds at most one refresh state per key string; putAsynchState replaces an entry only after
	 * its previous future has finished.
	 */
	private ConcurrentHashMap<String, RefreshState> asynchStates = new ConcurrentHashMap<String, RefreshState>();

	public LocalKeyCacheManager(NAESession session) {
		this.session = session;
		persistentCacheManager = new PersistentCacheManager(session);
	}

	/**
	 * Instance initializers run before the constructor body no matter where they appear, so the
	 * pool exists once construction ends; getExecutorInstance may later replace it.
	 */
	private ExecutorService executor = Executors
			.newFixedThreadPool(10);

	/**
	 * get key from local cache
	 * 
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public ImmutableNAEKey getKey(KeyRequest key) throws Exception {

		// Cache-first lookup: a miss fetches from the server and lets any error propagate, while
		// an expired hit attempts a refresh with the fallback described below.
		try {
			// Asymmetric halves are cached under the key name plus the public or private suffix,
			// matching the names fetchKey writes before appending "#version".
			String keyName = key.getKeyName();
			ImmutableNAEKey immutableKey = null;
			if (key.isPublicKey()) {
				keyName = keyName + Config.asymm_public_suffix;
			} else if (key.isPrivateKey()) {
				keyName = keyName + Config.asymm_private_suffix;
			}
			// The lookup passes false on this normal path; the true variant is used only after a
			// failed refresh, which the refreshKey comment describes as returning a stale value.
			immutableKey = key.isAllVersionRequest() ? persistentCacheManager
					.getAllKeyVersions(keyName, key.getVersion(), false)
					: persistentCacheManager.getKey(keyName, key.getVersion(),
							false);

			if (immutableKey == null) {
				immutableKey = fetchKey(key);

			} else if (immutableKey.isExpired()) {
				try {
					immutableKey = fetchKey(key);
				} catch (Exception e) {
					logger.error("getKey", "error while fetching key from KS",
							e);

					if (!session.isPersistentEnabled()) {
						throw e;
					} else if (e.getMessage() != null
							&& checkConnectionException(e.getMessage())) {
						immutableKey = key.isAllVersionRequest() ? persistentCacheManager
								.getAllKeyVersions(keyName, key.getVersion(),
										true) : persistentCacheManager.getKey(
								keyName, key.getVersion(), true);
					} else {
						// The removal uses the base key name without any asymmetric suffix.
						persistentCacheManager.removePersistantKey(key
								.getKeyName());
						throw e;
					}
				}
			}
			return immutableKey;

		} catch (Exception e) {
			// Every failure is rethrown unchanged; a failed refresh of an expired key is therefore
			// logged twice.
			logger.error("loadKey", "cacheLoader", e);
			throw e;
		}
	}

	/**
	 * Retrieve key from NAE Manager
	 * 
	 * @throws Exception
	 */
	public ImmutableNAEKey fetchKey(KeyRequest key) throws Exception {

		// Persistence forces all versions to be exported, so that each active version can be
		// written to the persistent cache.
		boolean exportAll = key.isAllVersionRequest()
				|| session.isPersistentEnabled();
		KeyInfoResponseProcessor processor = requestKeyInfo(exportAll,
				new KeyName(key.getKeyName()), key.getVersion());
		int version = -1;
		// Example: with no version requested and no export of all versions, KeyInfo entries for
		// versions 0, 1 and 2 select version 2. Otherwise the requested value is kept, which can
		// be -1.
		if (!exportAll && key.getVersion() == -1) {
			// no version requested: use the last version returned by the
			// server
			version = processor.keyInfoData[processor.keyInfoData.length - 1].getKeyVersion();
		} else {
			version = key.getVersion();
		}

		ImmutableNAEKey immutableKey = null;
		// Only the first supported algorithm decides whether an unqualified request is treated as
		// asymmetric.
		String algorithm = processor.supportedAlgorithms[0];
		KeyExportBase keyService = null;
		boolean isPublic = key.isPublicKey();
		boolean isPrivate = key.isPrivateKey();
		if (processor.exportable) {
			// Key is exportable
			if ((algorithm.equalsIgnoreCase("RSA") || algorithm
					.equalsIgnoreCase("EC"))
					&& !key.isPublicKey() && !key.isPrivateKey()) {
				// An RSA or EC key requested by its bare name resolves to its public half.
				isPublic = true;
			}
			if (isPublic) {
				keyService = new PublicKeyExportServiceImpl(
						session, exportAll, new KeyName(
								key.getKeyName()), version, "PEM-PKCS#6");

			} else if (isPrivate) {
				keyService = new PrivateKeyExportServiceImpl(
						session, exportAll, new KeyName(
								key.getKeyName()), version, "PEM-PKCS#8");
			} else {

				keyService = new SecretKeyExportOperation(session, exportAll,
						new KeyName(key.getKeyName()), version);

			}
			byte[] keyData = null;
			// This stays null, so buildKey records zero export, encrypt and decrypt counts.
			int[] numberOfOperation = null;
			String name = null;
			// Keyed by fingerprint. Only versions whose fingerprint appears here get a key built.
			Map<String, KeyExportData> encodedKeysMap = keyService
					.getExportedKeys();
			List<String> retiredKnameList = new ArrayList<String>();
			// Each version gets its own cache name, e.g. "orders#3", or "orders" plus the public
			// suffix plus "#3" for a public key.
			for (KeyInfoData keyInfoData : processor.keyInfoData) {
				name = key.getKeyName();
				if (isPublic) {
					name = name + Config.asymm_public_suffix;
				} else if (isPrivate) {
					name = name + Config.asymm_private_suffix;
				}
				name = name + "#" + keyInfoData.getKeyVersion();
				// Retired or Wiped versions (case-insensitive) are collected for the final
				// persistence write and are never built.
				if (keyInfoData.getKeyVersionState() != null
						&& (keyInfoData.getKeyVersionState().equalsIgnoreCase(
								"Retired") || keyInfoData.getKeyVersionState()
								.equalsIgnoreCase("Wiped"))) {
					retiredKnameList.add(name);
					continue;
				}
				if (encodedKeysMap.containsKey(keyInfoData.getFingerprint())) {
					// Secret-key export data is hex and is decoded to raw bytes; public and
					// private data is text taken as UTF-8 bytes.
					if (!isPublic && !isPrivate) {

						keyData = keyEncryptor
								.process(
										1,
										DalberexProvider
												.hex2ByteArray(encodedKeysMap
														.get(keyInfoData
																.getFingerprint())
														.getKeyData()));
					} else {

						keyData = keyEncryptor.process(1, encodedKeysMap.get(
								keyInfoData.getFingerprint()).getKeyData()
								.getBytes("UTF-8"));
					}

					ImmutableNAEKey naeKey = buildKey(processor, name, keyData,
							isPublic, isPrivate, keyInfoData, numberOfOperation,
							key, encodedKeysMap);
					// Each version is saved under its versioned name with the current time as its
					// stamp.
					if (session.isPersistentEnabled()) {
						// Adding keys to persistent cache
						NAECachedKey cacheKey = new NAECachedKey();
						cacheKey.setImmutableKey(naeKey);
						cacheKey.setTimeStamp(System.currentTimeMillis());
						persistentCacheManager.savePersistantKey(name, cacheKey);

					}

					// A non-negative version picks the matching entry. With a negative version,
					// buildKey sets each key's current version to its own, so every built key
					// matches and the last exported one wins. The result stays null if the
					// requested version is retired or absent from the export.
					if (version >= 0 && version == keyInfoData.getKeyVersion()) {
						immutableKey = naeKey;
					} else if (version < 0
							&& naeKey.getCurrentVersion() == keyInfoData
									.getKeyVersion()) {
						immutableKey = naeKey;
					}

				}

			}
			// Written once more after all versions are processed, removing the retired names.
			if (session.isPersistentEnabled()) {
				// if retired version keys are found
				if (retiredKnameList.size() > 0) {
					persistentCacheManager.persistPcacheFile(retiredKnameList);
				} else {
					persistentCacheManager.persistPcacheFile();
				}

			}

		} else {
			// if key is not exportable then build Immutable key with out key
			// material
			String name = key.getKeyName()
					+ (version != -1 ? ("#" + String.valueOf(version)) : "");
			// A key that cannot be exported carries no material and no asymmetric suffix. Its name
			// gets "#version" only when a version was resolved, and nothing is persisted for it.
			immutableKey = new ImmutableNAEKey.Builder(name, processor.algorithm, null)
					.isVersion(processor.versioned).isDeletable(processor.deletable)
					.isExportable(processor.exportable).canEncrypt(processor.canEncrypt)
					.canDecrypt(processor.canDecrypt).canSign(processor.canSign)
					.canSignV(processor.canSignV).canMAC(processor.canMAC)
					.canMACV(processor.canMACV).policyOwner(processor.policyOwner)
					.canUsePrivate(processor.canUsePrivate).canUsePublic(processor.canUsePublic)
					.supportedAlgorithm(new ArrayList<String>(Arrays.asList(processor.supportedAlgorithms)))
					.keyInfoData(new ArrayList<KeyInfoData>(Arrays.asList(processor.keyInfoData)))
					.numOfKeyVersions(processor.numOfKeyVersions)
					.numOfActiveKeyVersions(processor.numOfActiveKeyVersions)
					.numOfRestrictedKeyVersions(processor.numOfRestrictedKeyVersions)
					.numOfRetiredKeyVersions(processor.numOfRetiredKeyVersions).policies(processor.getPolicies())
					.curveId(processor.curveId)
					.customAttributes(processor.customAttributeNames != null ? new CustomAttributes(processor.customAttributeNames, processor.customAttributeValues) : null)
					.setKeyType((isPublic ? "NAEPublicKey" : isPrivate ? "NAEPrivateKey"
							: "NAESecretKey")).setCurrentVersion(version)
					.build();
		}
		// May be null when no exported version matched.
		return immutableKey;
	}

	/**
	 * Copies key-level attributes from the KeyInfo processor and version-level ones from the
	 * entry. The default IV is decoded from hex. Usage counts come from indices 0, 1 and 2
	 * (export, encrypt, decrypt), or are 0 if the array is null. The export data list is attached
	 * only to all-version requests.
	 */
	private ImmutableNAEKey buildKey(KeyInfoResponseProcessor processor,
			String name, byte[] keyData, boolean isPublic, boolean isPrivate,
			KeyInfoData keyInfoData, int[] numberOfOperation, KeyRequest key,
			Map<String, KeyExportData> encodedKeysMap) {

		ImmutableNAEKey immutableNAEkey = new ImmutableNAEKey.Builder(name,
				processor.algorithm, keyData)
				.isVersion(processor.versioned)
				.isDeletable(processor.deletable)
				.isExportable(processor.exportable)
				.canEncrypt(processor.canEncrypt)
				.canDecrypt(processor.canDecrypt)
				.canSign(processor.canSign)
				.canSignV(processor.canSignV)
				.canMAC(processor.canMAC)
				.canMACV(processor.canMACV)
				.canUsePrivate(processor.canUsePrivate)
				.canUsePublic(processor.canUsePublic)
				.policyOwner(processor.policyOwner)
				.supportedAlgorithm(new ArrayList<String>(Arrays.asList(processor.supportedAlgorithms)))
				.keyInfoData(new ArrayList<KeyInfoData>(Arrays.asList(processor.keyInfoData)))
				.numOfKeyVersions(processor.numOfKeyVersions)
				.numOfActiveKeyVersions(processor.numOfActiveKeyVersions)
				.numOfRestrictedKeyVersions(processor.numOfRestrictedKeyVersions)
				.numOfRetiredKeyVersions(processor.numOfRetiredKeyVersions).policies(processor.getPolicies())
				.curveId(processor.curveId)
				.customAttributes(processor.customAttributeNames != null ? new CustomAttributes(processor.customAttributeNames, processor.customAttributeValues) : null)
				.setKeyType((isPublic ? "NAEPublicKey" : isPrivate ? "NAEPrivateKey"
						: "NAESecretKey"))
				.setCurrentVersion(keyInfoData.getKeyVersion())
				.setKeyState(keyInfoData.getKeyVersionState())
				.setDefaultIv(keyInfoData.getDefaultIV() != null ? DalberexProvider
						.hex2ByteArray(keyInfoData.getDefaultIV()) : null)
				.numOfExport(numberOfOperation != null ? numberOfOperation[0]
						: 0)
				.numOfEncrypt(numberOfOperation != null ? numberOfOperation[1]
						: 0)
				.numOfDecrypt(numberOfOperation != null ? numberOfOperation[2]
						: 0)
				.setKeyExportDataList(
						key.isAllVersionRequest() ? new ArrayList<KeyExportData>(
								encodedKeysMap.values()) : null).build();
		if (immutableNAEkey != null) {
			return immutableNAEkey;
		} else {
			return null;
		}

	}

	/**
	 * Returns a processed KeyInfo response. Socket timeouts on write or read are retried, and so
	 * is an "Unknown server error" fatal reply, which is retried only while retries remain. A
	 * write IOException is rethrown raw, and every other failure is wrapped in NAEException.
	 */
	private KeyInfoResponseProcessor requestKeyInfo(boolean allVersions,
			KeyName keyName, int version) throws IOException {

		Connection conn = null;
		KeyInfoResponseProcessor processor = null;
		long requestID = 0;
		boolean isSuccessful = false;
		boolean all = false;
		String message = null;
		// The loop test is post-decrement with >=, so a count of n gives n+1 attempts. Example:
		// n=2 gives 3 attempts, logged with retry values 1, 0 and -1.
		int numberOfRetry = getRetryCount();
		while (numberOfRetry-- >= 0) {
			if (logger.isInfoEnabled()) {
				logger.info("refreshInfo", "refreshInfo: number of retry: "
						+ numberOfRetry);
			}
			try {
				// When a cluster synchronization delay is configured, the key name is passed into
				// the connection lookup.
				if (Config.s_clusterSynchronizationDelay != 0) {
					conn = NAESessionBase.getConnection(session,
							keyName.toString());
				} else {
					conn = NAESessionBase.getConnection(session);
				}
			} catch (Exception e) {
				throw new NAEException(e);
			}
			// The message is left over from the previous attempt's failure, and is null on the
			// first attempt.
			if (conn == null) {
				throw new NAEException("Couldn't get connection due to: "
						+ message);
			}
			logger.debug(
					"refreshInfo",
					"Send request to NAE Server " + conn.getIPAddress());
			// Get our request ID and send the request to the server
			requestID = conn.nextRequestID();
			if (allVersions) {
				all = true;
			}
			try {
				logger.debug("refreshInfo", "keyinfo request: Allversion: "
						+ allVersions + " version= " + version + " all flag: "
						+ all);
				// The all flag mirrors allVersions; the version and per-request version string
				// travel with the request.
				XMLRequest.writeKeyInfoRequest(conn, requestID, keyName,
						version, all, conn.getVersionString(),
						conn.getVersionPerRequest());

			} catch (SocketTimeoutException e) {
				// save last exception message.Used to add error message to
				// exception
				message = e.getMessage();
				logger.error("refreshInfo", "exception in refresh info", e);
				try {
					// Failure paths free the connection with the true flag, and the success path
					// uses false.
					NAESessionBase.freeConnectionImpl(session, conn, true);
				} catch (IOException e1) {
					logger.error("refreshInfo", e1.getMessage());
				}
				continue;
			} catch (IOException e) {
				// save last exception message.Used to add error message to
				// exception
				logger.error("refreshInfo", "exception in refresh info", e);
				message = e.getMessage();
				try {
					NAESessionBase.freeConnectionImpl(session, conn, true);
				} catch (IOException e1) {
					logger.error("refreshInfo", e1.getMessage());
				}
				throw e;
			}
			try {
				processor = new KeyInfoResponseProcessor();
				processor.processResponse(conn, Long.toString(requestID));
				isSuccessful = true;
				break;
			} catch (SocketTimeoutException e) {
				logger.error("refreshInfo", "exception in refresh info", e);
				// save last exception message.Used to add error message to
				// exception
				message = e.getMessage();
				try {
					NAESessionBase.freeConnectionImpl(session, conn, true);
				} catch (IOException e2) {
					logger.error("refreshInfo", "failed while free connection");
				}

				continue;
			} catch (XMLException e) {
				logger.error("refreshInfo", "exception in refresh info", e);
				// save last exception message.Used to add error message to
				// exception
				message = e.getMessage();
				// Example: with n=2 this holds only on the first attempt, where the retry value is
				// 1. The connection is closed and removed from its pool instead of being freed,
				// and the next attempt gets a new one.
				if (numberOfRetry > 0 && e.getMessage() != null
						&& (e instanceof FatalErrorFromServerException
								&& e.getMessage().contains(
										"Unknown server error"))) {
					try {
						NAESessionBase.closeConnAndRemoveConnPool(session,
								conn, false, true);
					} catch (IOException e1) {
						logger.error("refreshInfo",
								"failed while free connection");
					}
					continue;
				}
				try {
					NAESessionBase.freeConnectionImpl(session, conn, true);
				} catch (IOException ioe) {
				}
				if (e instanceof NonFatalErrorFromServerException) {
					if (((NonFatalErrorFromServerException) e).getError() == 1401) {
						throw new NAEException(e);
					}
				}
				// Every other XML error, including error code 1401, ends the call wrapped in
				// NAEException.
				throw new NAEException(e);
			} catch (IOException e) {
				logger.error("refreshInfo", "exception in refresh info", e);
				// save last exception message.Used to add error message to
				// exception
				message = e.getMessage();
				try {
					NAESessionBase.freeConnectionImpl(session, conn, true);
				} catch (IOException e1) {
					logger.error("refreshInfo", e1.getMessage());
				}
				throw new NAEException(e);
			}
		}
		// Reached only when every attempt timed out; the last timeout message becomes the error.
		if (!isSuccessful) {
			throw new NAEException(message);
		}
		logger.info("refreshInfo", //$NON-NLS-1$
				"[" //$NON-NLS-1$
						+ ((conn != null) ? conn.getLogString() : "null")
						+ "] [" //$NON-NLS-1$
						+ new Long(requestID)
						+ "] [op=KeyInfo][" //$NON-NLS-1$
						+ keyName + "#" + version + "] Success"); //$NON-NLS-1$

		try {
			// The success path frees the connection with false, and a failure to free it is
			// ignored.
			NAESessionBase.freeConnectionImpl(session, conn, false);

		} catch (IOException e) {

		}

		return processor;
	}

	/**
	 * Retries scale with connection pools. With several load balancers, the pool count of the last
	 * successful one is used; otherwise the only one's count is used.
	 */
	private int getRetryCount() {
		if (session == null) {
			throw new NAEException("Session is null");
		}
		AbstractLoadBalancer[] loadBalancer = session.getLoadBalancers();

		if (loadBalancer.length > 1) {
			return loadBalancer[session.get_lastSuccessFulBalancer()]
					.connectionPoolsCount();
		} else {
			return loadBalancer[0].connectionPoolsCount();
		}
	}

	/**
	 * @param keyName
	 * @return export, encrypt and decrypt usage counts of the key
	 * @throws Exception
	 */
	public int[] updateKeyUsagePolicy(KeyName keyName) throws Exception {
		// Filled as [export, encrypt, decrypt] usage counts from the usage response.
		int[] numberOfOperations = new int[3];
		String message = null;
		int count = 0;
		int numberOfRetry = getRetryCount();
		Connection conn = null;
		// Unlike requestKeyInfo, this loop uses > 0, so a count of n gives exactly n attempts. A
		// count of 0 runs nothing and fails with a null message.
		while (numberOfRetry-- > 0) {

			try {
				if (Config.s_clusterSynchronizationDelay != 0) {
					conn = NAESessionBase.getConnection(session,
							keyName.toString());
				} else {
					conn = NAESessionBase.getConnection(session);
				}
			} catch (Exception e) {
				message = e.getMessage();
				logger.error("refreshKeyUsageInfo",
						"Cannot get connection for key usage refresh {}", e);
				// Connection failures are rethrown at once rather than retried.
				throw e;

			}
			logger.debug("refreshKeyUsageInfo",
					"Send request to NAE Server " + conn.getIPAddress());

			long requestID = conn.nextRequestID();
			try {
				XMLRequest.writeKeyUsageRequest(conn, requestID, keyName);
			} catch (IOException e) {
				message = e.getMessage();
				logger.error("refreshKeyUsageInfo",
						"Cannot write key usage request {}", e);
				// The connection is closed before being handed back to the session.
				conn.close();
				try {
					NAESessionBase.freeConnectionImpl(session, conn, true);

				} catch (IOException e1) {
					logger.error("refreshKeyUsageInfo",
							"Error in key usage ", e);
				}
				throw e;
			}
			KeyUsageResponseProcessor processor;
			try {
				processor = new KeyUsageResponseProcessor();
				processor.processResponse(conn, Long.toString(requestID));
				numberOfOperations[0] = processor.exportUsage;
				numberOfOperations[1] = processor.encryptUsage;
				numberOfOperations[2] = processor.decryptUsage;
				// count marks success. It is checked after the loop, because a failed attempt
				// leaves it at 0.
				count++;
				break;

			} catch (SocketTimeoutException e) {
				message = e.getMessage();
				conn.close();
				try {

					NAESessionBase.freeConnectionImpl(session, conn, true);

				} catch (IOException e1) {
					logger.error("refreshKeyUsageInfo",
							"got io exception while freeing the connection", e1);
				}
				logger.error("refreshKeyUsageInfo",
						"read time out in refreshing key usage info: ", e);
				continue;
			} catch (IOException e) {
				// Has no break, continue or throw, so an IOException while reading falls through
				// to the next attempt, just as a timeout does.
				message = e.getMessage();
				logger.error("refreshKeyUsageInfo",
						"Cannot write key usage request {}", e);
				conn.close();
				try {

					NAESessionBase.freeConnectionImpl(session, conn, true);

				} catch (IOException e1) {
					logger.error("refreshKeyUsageInfo",
							"Error in key usage ", e);
				}

			} catch (Exception e) {
				// Any other error stops the loop with count 0, so the call ends in NAEException
				// with this message.
				message = e.getMessage();
				logger.error("refreshKeyUsageInfo", message, e);
				conn.close();
				try {
					NAESessionBase.freeConnectionImpl(session, conn, true);

				} catch (IOException e1) {
					logger.error("refreshKeyUsageInfo",
							"Error in key usage ", e);
				}
				break;
			}

		}
		if (count == 0) {
			throw new NAEException(message);
		}
		// Only a successful attempt reaches here; its connection is freed with false.
		if (conn != null) {
			try {
				NAESessionBase.freeConnectionImpl(session, conn, false);
			} catch (IOException e) {
				throw e;
			}

		}

		return numberOfOperations;

	}

	/**
	 * Refresh local cache
	 * 
	 * @param key
	 * @return ImmutableKey
	 * @throws Exception
	 */
	public ImmutableNAEKey refreshKey(KeyRequest key) throws Exception {
		// Server-first counterpart of getKey: the cache is consulted only after a fetch fails with
		// a connection-like message in a persistent session.
		ImmutableNAEKey immutableKey = null;
		try {
			String keyName = key.getKeyName();

			if (key.isPublicKey()) {
				keyName = keyName + Config.asymm_public_suffix;
			} else if (key.isPrivateKey()) {
				keyName = keyName + Config.asymm_private_suffix;
			}
			try {
				// get key information from NAE server
				immutableKey = fetchKey(key);
			} catch (Exception e) {
				logger.debug("refreshkey",
						"error while fetching key from Key Manager", e);
				// Classifies the failure by message text only; an exception with a null message
				// never counts as a connection failure.
				boolean isConnectionFails = (e.getMessage() != null)
						&& checkConnectionException(e.getMessage());

				// Non-persistent session: a non-connection error clears the session cache entry,
				// and every error is rethrown.
				if (!session.isPersistentEnabled()) {
					if (!isConnectionFails) {
						// if not connection exception, invalidate key from
						// cache
						this.invalidateKey(keyName, key);
					}
					throw e;
				}
				// Persistent session: a non-connection error clears both the session entry and the
				// persisted key before it is rethrown.
				if (!isConnectionFails) {
					// delete from Persistent cache
					invalidateKey(keyName, key);
					persistentCacheManager.removePersistantKey(key.getKeyName());
					throw e;
				}

				// Connection failure: the persisted copy is tried with the false flag first, and
				// is retried with true only if it is expired.
				immutableKey = key.isAllVersionRequest() ? persistentCacheManager
						.getAllKeyVersions(keyName, key.getVersion(), false)
						: persistentCacheManager.getKey(keyName,
								key.getVersion(), false);
				if (immutableKey != null) {
					if (immutableKey.isExpired()) {
						// stale value will be returned
						immutableKey = key.isAllVersionRequest() ? persistentCacheManager
								.getAllKeyVersions(keyName, key.getVersion(),
										true) : persistentCacheManager.getKey(
								keyName, key.getVersion(), true);
					}
				}
			}
			// May be null when the persistent cache has no entry.
			return immutableKey;

		} catch (Exception e) {
			logger.error("refreshkey",
					"error while fetching key from Key Manager", e);
			throw e;
		}
	}

	/**
	 * Invalidate key from the session cache
	 * 
	 */
	private void invalidateKey(String keyName, KeyRequest key) {
		// A version of 0 or less, or an all-versions request, clears the unversioned name.
		// Otherwise the name gets the version appended, e.g. key "orders" version 3 clears
		// "orders#3".
		int keyVersion = key.getVersion();
		if (key.isAllVersionRequest() || keyVersion <= 0) {
			session.invalidateKey(keyName);
		} else {
			StringBuilder finalKeyName = new StringBuilder();
			finalKeyName.append(keyName).append("#").append(keyVersion);
			session.invalidateKey(finalKeyName.toString());
		}

	}

	/**
	 * Parses "name[suffix][#version|#all]" into a KeyRequest and forces a server refresh. Example:
	 * "orders#all" requests all versions, "orders#5" requests version 5, and "orders#x" throws
	 * IllegalArgumentException before the try, so it is not wrapped.
	 */
	protected ImmutableNAEKey getImmutableKey(String keyName) {
		String kName = keyName;
		int version = -1;
		boolean isPublic = false;
		boolean isPrivate = false;
		boolean allVersionRequest = false;

		// replace removes every occurrence of the suffix, not only a trailing one.
		if (kName.contains(Config.asymm_public_suffix)) {
			isPublic = true;
			kName = kName.replace(Config.asymm_public_suffix, "");
		} else if (kName.contains(Config.asymm_private_suffix)) {
			isPrivate = true;
			kName = kName.replace(Config.asymm_private_suffix, "");
		}
		// Only the first two "#" parts are used: "a#1#2" gives name "a" and version 1.
		if (kName.split("#").length > 1) {
			String keyVersion = kName.split("#")[1].trim();
			kName = kName.split("#")[0].trim();
			if (keyVersion.equals("all")) {
				allVersionRequest = true;
			} else {
				try {
					version = Integer.parseInt(keyVersion);
				} catch (NumberFormatException nfe) {

					throw new IllegalArgumentException(
							"Key Name is invalid: unparseable version: '"
									+ keyVersion + "'");
				}
			}

		}

		KeyRequest key = new KeyRequest(kName, isPublic, isPrivate, version,
				allVersionRequest);

		try {
			ImmutableNAEKey immutableNAEKey = refreshKey(key);
			// This NAEException is caught by the handler below and wrapped again by its message.
			if (immutableNAEKey == null) {
				throw new NAEException("cache refresh operation failed ");
			}
			return immutableNAEKey;
		} catch (Exception e) {
			logger.error("getImmutableKey", e.getMessage());
			// An exception with no message is wrapped whole instead of by its message.
			if (e.getMessage() != null) {
				throw new NAEException(e.getMessage());
			} else {
				throw new NAEException(e);
			}
		}

	}

	/**
	 * This Inner class will hold the information pertaining to key and version
	 * intended to be requested from NAE
	 * 
	 */
	class KeyRequest {
		private String keyName;
		private boolean publicKey;
		private boolean privateKey;
		/**
		 * -1 means no version was given. invalidateKey treats any value of 0 or less as
		 * unversioned.
		 */
		private int version;
		private boolean allVersionRequest;

		public KeyRequest(String keyName, boolean publicKey,
				boolean privateKey, int version, boolean allVersionRequest) {
			this.keyName = keyName;
			this.privateKey = privateKey;
			this.publicKey = publicKey;
			this.version = version;
			this.allVersionRequest = allVersionRequest;
		}

		public String getKeyName() {
			return keyName;
		}

		public boolean isPublicKey() {
			return publicKey;
		}

		public boolean isPrivateKey() {
			return privateKey;
		}

		public int getVersion() {
			return version;
		}

		public boolean isAllVersionRequest() {
			return allVersionRequest;
		}

	}

	/**
	 * Blocks until any existing state's future for the key is done, then stores the new state. A
	 * null argument only waits.
	 */
	protected void putAsynchState(RefreshState asynchNaestate, String key) {
		AsyncronousExceptionState asynchState = asynchStates.get(key);

		if (asynchState != null) {
			waitForCompletion((RefreshState) asynchState);
		}
		if (asynchNaestate != null) {
			asynchStates.put(key, asynchNaestate);
		}
	}

	/**
	 * Polls isDone in an empty busy loop until the task finishes, and returns at once when no
	 * future was set.
	 */
	private void waitForCompletion(RefreshState asynchNaestate) {
		logger.debug("waitForCompletion",
				"checking previous refresh task status");
		if (asynchNaestate.getRefreshFuture() != null) {
			while (!asynchNaestate.getRefreshFuture().isDone()) {

			}
		}
	}

	/**
	 * 
	 * @return state object if exist for key or null
	 */
	protected AsyncronousExceptionState getAsynchStateInstance(String key) {

		// Returns null when no state exists for the key; otherwise waits for its task first, so
		// the returned state is settled.
		AsyncronousExceptionState asynchState = asynchStates.get(key);
		if (asynchState != null) {
			waitForCompletion((RefreshState) asynchState);
		}
		return asynchState;
	}

	/**
	 * After performExecutorShutDown, the next call creates and stores a new pool of ten threads.
	 */
	protected ExecutorService getExecutorInstance() {
		if (executor != null && !executor.isShutdown()) {
			return executor;
		}
		// After shutdown a new pool is created and stored in executor.
		executor = Executors.newFixedThreadPool(10);
		return executor;

	}

	protected void performExecutorShutDown() {
		logger.debug("performExecutorShutDown", "shutdown the executor");
		// shutdown rejects new tasks while letting queued and running ones finish.
		if (executor != null && !executor.isShutdown()) {
			executor.shutdown();
			// Waits in five-second slices and ignores interrupts, so it returns only when every
			// task has ended.
			while (true) {
				try {
					if (executor.awaitTermination(5, TimeUnit.SECONDS)) {
						break;
					}
				} catch (InterruptedException e) {
				}
			}
		}

	}

	/**
	 * Case-sensitive substring match against fixed phrases, e.g. "java.net.SocketException:
	 * Connection reset" matches. Callers pass only non-null messages.
	 */
	protected boolean checkConnectionException(String exceptionMessage) {
		String[] connectionExceptionMessages = {
				"Could not get connection",
				"Connection reset", "Couldn't get connection",
				"Server closed connection", "Closed Connection",
				"connection abort", "Cannot get IP address", "Socket Closed",
				"Windows Sockets error", "export is failed due to time out",
				"An established connection was aborted by the software in your host machine" };

		for (String connectionExceptionMessage : connectionExceptionMessages) {
			if (exceptionMessage.contains(connectionExceptionMessage)) {
				return true;
			}
		}
		return false;
	}
}
