/*
 * Turns cache key strings into key lookups for a Guava cache. A string may carry an asymmetric
 * public or private suffix and a "#version" or "#all" part, which are parsed into a KeyRequest and
 * handed to the shared LocalKeyCacheManager. Initial loads run synchronously through getKey.
 * Reloads build the same request, find or create the per-key RefreshState held by the manager, and
 * run refreshKey on the manager's executor. Failures inside the refresh task are recorded on that
 * RefreshState before being rethrown.
 */
package com.dalberex.security.nae;

import com.google.common.cache.CacheLoader;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.dalberex.internal.cache.ImmutableNAEKey;
import com.dalberex.internal.config.Config;
import com.dalberex.internal.ilc.DalberexLogger;

import java.security.InvalidKeyException;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class DalberexCacheLoader extends CacheLoader<String, ImmutableNAEKey> {

	private static final DalberexLogger logger = new DalberexLogger(
			"dalberex.security.nae.DalberexCacheLoader");

	/**
	 * Supplies request construction, key fetch and refresh, the async state and the executor; set
	 * once by the constructor.
	 */
	private LocalKeyCacheManager keyCacheManager = null;

	protected DalberexCacheLoader(LocalKeyCacheManager keyCache) {
		keyCacheManager = keyCache;
	}

	@Override
	public ImmutableNAEKey load(String key) throws InvalidKeyException {

		try {
			String kName = key;
			int version = -1;
			boolean isPublic = false;
			boolean isPrivate = false;
			boolean allVersionRequest = false;

			// Only one suffix is honored: the public check is tried first, and replace strips
			// every occurrence of the matched suffix.
			if (kName.contains(Config.asymm_public_suffix)) {
				isPublic = true;
				kName = kName.replace(Config.asymm_public_suffix, "");
			} else if (kName.contains(Config.asymm_private_suffix)) {
				isPrivate = true;
				kName = kName.replace(Config.asymm_private_suffix, "");
			}

			// Example: "acct#3" gives name "acct" and version 3; "acct#all" asks for all versions;
			// "acct#" splits into one part, so version stays -1. Text after a second '#' is
			// ignored.
			if (kName.split("#").length > 1) {
				String keyVersion = kName.split("#")[1].trim();
				kName = kName.split("#")[0].trim();

				if (keyVersion.equals("all"))
					allVersionRequest = true;
				else {
					try {
						version = Integer.parseInt(keyVersion);
					} catch (NumberFormatException nfe) {
						throw new IllegalArgumentException(
								"Key Name is invalid: unparseable version: '" + keyVersion + "'");
					}
				}

			}

			LocalKeyCacheManager.KeyRequest keyRequest = keyCacheManager.new KeyRequest(kName, isPublic, isPrivate,
					version, allVersionRequest);
			return keyCacheManager.getKey(keyRequest);
		} catch (Exception e) {
			logger.error("loadKey", "error found symmetric cache loader", e);
			throw new InvalidKeyException(e.getMessage());
		}
	}

	@Override
	public ListenableFuture<ImmutableNAEKey> reload(String keyname, ImmutableNAEKey immutableKey)
			throws NAEException {

		logger.debug("reloadKey", "refresh cache at " + new Date());

		String kName = keyname;
		int version = -1;
		boolean isPublic = false;
		boolean isPrivate = false;
		boolean allVersionRequest = false;

		if (kName.contains(Config.asymm_public_suffix)) {
			isPublic = true;
			kName = kName.replace(Config.asymm_public_suffix, "");
		} else if (kName.contains(Config.asymm_private_suffix)) {
			isPrivate = true;
			kName = kName.replace(Config.asymm_private_suffix, "");
		}

		// Same parsing as load, but an unparseable version escapes here as
		// IllegalArgumentException, before any task is created.
		if (kName.split("#").length > 1) {
			String keyVersion = kName.split("#")[1].trim();
			kName = kName.split("#")[0].trim();

			if (keyVersion.equals("all"))
				allVersionRequest = true;
			else {
				try {
					version = Integer.parseInt(keyVersion);
				} catch (NumberFormatException nfe) {
					throw new IllegalArgumentException(
							"Key Name is invalid: unparseable version: '" + keyVersion + "'");
				}
			}

		}
		final LocalKeyCacheManager.KeyRequest key = keyCacheManager.new KeyRequest(kName, isPublic, isPrivate, version,
				allVersionRequest);

		// The state object is reused across reloads of the same key, so an exception recorded by
		// one refresh stays visible to later ones.
		AsyncronousExceptionState exceptionState = keyCacheManager.getAsynchStateInstance(keyname);
		Future<?> future = null;
		final RefreshState refreshState;
		if (exceptionState != null)
			refreshState = (RefreshState) exceptionState;
		else {
			refreshState = new RefreshState();
			keyCacheManager.putAsynchState(refreshState, key.getKeyName());
		}

		try {
			// The task itself is returned as the reload future; it completes only when the
			// executor runs it.
			ListenableFutureTask<ImmutableNAEKey> task = ListenableFutureTask.create(new Callable() {
				@Override
				public Object call() throws Exception {
					return refreshLoader();
				}

				public ImmutableNAEKey refreshLoader() throws InvalidKeyException {
					ImmutableNAEKey reloadedkey = null;
					try {
						// When needsRefresh says no, reloadedkey stays null and the task fails
						// with an NAEException instead of returning the old key.
						if (refreshState.needsRefresh(System.currentTimeMillis())) {
							reloadedkey = keyCacheManager.refreshKey(key);
						}

						if (reloadedkey != null)
							return reloadedkey;
						else
							throw new NAEException("refresh cache operation failed ", "");

					} catch (Exception e) {
						String msg = e.getMessage();
						refreshState.setAsynchException(e);
						// A failure whose message the manager classes as a connection error still
						// marks the state refreshed; other failures leave that mark unchanged.
						if (msg != null && keyCacheManager.checkConnectionException(msg))
							refreshState.markRefreshed();
						throw new NAEException(e.getMessage(), "");
					}
				}
			});
			future = keyCacheManager.getExecutorInstance().submit(task);
			return task;

		} catch (Exception e) {
			throw new NAEException(e.getMessage(), "");
		} finally {
			// Only a submission still running is stored on the state; a finished or unsubmitted
			// one is not kept.
			if (future != null && !future.isDone()) {
				refreshState.setRefreshFuture(future);
			}
		}

	}
}
