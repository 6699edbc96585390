/*
 * Runs the init step of a cipher against a shared CipherContext. process takes a remote path when
 * there is no key or key caching is off for the key's type: it resets the SPI's spec and
 * connection state and makes sure a session is attached. Otherwise it takes a local path through
 * initLocalCipher, which refreshes the policy enforcer, enforces the cached key's policies through
 * initPolicyEnforcer and doEnforcePolicy, builds the SPI's local cipher, picks the bulk parameter
 * spec and reapplies the cached key. All state lives in the context, which the no-argument
 * constructor leaves null, so process needs the other constructor.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.cache.ImmutableNAEKey;
import com.dalberex.internal.config.Config;
import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.ilc.DalberexUtils;
import com.dalberex.internal.xml.XMLException;

import java.io.IOException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.NoSuchPaddingException;

public class CipherInitListener implements CipherEventListener {

	protected static final String AES_CBC_NO_PADDING = "AES/CBC/NoPadding";
	/**
	 * Matched as a name prefix in initPolicyEnforcer, so any algorithm name starting with FPE
	 * counts.
	 */
	protected static final String FPE_ALGORITHM = "FPE";
	protected static final String AES_GCM_NO_PADDING = "AES/GCM/NoPadding";
	private static final DalberexLogger logger = new DalberexLogger("dalberex.security.nae.CipherInitListenter");

	private CipherContext context;

	public CipherInitListener(CipherContext context) {
		this.context = context;
	}

	public CipherInitListener() {
	}

	@Override
	public void process() throws NAEException {

		// Since && binds tighter than ||, this reads: no key, or not (symmetric with symmetric
		// caching) and not (asymmetric with asymmetric caching); a null key short-circuits before
		// isSymmetric is called.
		if (context.get_key() == null
				|| !(context.get_key().isSymmetric() && DalberexUtils.isSymmetricCacheEnabled())
						&& !(!(context.get_key().isSymmetric()) && DalberexUtils.isAssymmetricCacheEnabled())) {
			try {
				context.get_spi().setSpecForlocal();
				context.get_spi().resetConnectionState();
				NAESessionInterface session = null;
				// Chained operations take priority over the key when choosing whose session to
				// use.
				if (context.get_chainedOperations() != null) {
					session = context.get_chainedOperations().getSession();
				} else {
					session = context.get_key().getSession();
				}
				// An existing session only has its timed-out connections closed; a missing one is
				// replaced by the provider's global session and stored back on the key, or on the
				// chained operations when there is no key, so later steps find it.
				if (session != null) {
					session.closeTimedoutConnections();
				} else if (context.get_key() != null) {
					session = DalberexProvider.getGlobalSession();
					context.get_key().setSession(session);
				} else if (context.get_chainedOperations() != null) {
					session = DalberexProvider.getGlobalSession();
					context.get_chainedOperations().session = session;
				}
			} catch (IOException e) {
				logger.error("engineInit", "Cannot get global session {}", e);
				throw new NAEException(e);
			} catch (XMLException e) {
				logger.error("engineInit", "Cannot get global session {}", e);
				throw new NAEException(e);
			}
			if (logger.isDebugEnabled()) {
				logger.exit("engineInit");
			}
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("engineInit",
						"Symmetric key caching is enabled: doing local encryption."
								+ "Actual Init operation is in doFinal: " + context.get_key() + " encryptAll: "
								+ context.is_encryptAll() + " key: " + context.get_key());
			}
			try {
				// GCM gets the local spec set before the local cipher is built; other algorithms
				// keep the spec as it stands.
				if(context.get_algName().getName().contains("GCM")) {
					context.get_spi().setSpecForlocal();
				}
				initLocalCipher();
			} catch (NoSuchPaddingException e) {
				throw new NAEException(e);
			}
		}

	}

	/**
	 * The session must be an NAESession or the cast fails.
	 */
	private void refreshPolicyEnforcer(NAESessionInterface session) throws IOException, XMLException {
		context.setPolicyEnforcer(((NAESession) session).getPolicyEnforcer());

	}

	/*
	 * initialize local cipher attribute if key caching is enabled for the
	 * key type
	 */
	void initLocalCipher() throws NoSuchPaddingException {
		if (logger.isInfoEnabled()) {
			logger.entry("initilizeCipher");
		}
		Key _encKey = null;
		// Same caching test as process, so from process it holds; a null key skips straight to the
		// exit log.
		if (context.get_key() != null && ((context.get_key().isSymmetric() && DalberexUtils.isSymmetricCacheEnabled())
				|| (!(context.get_key().isSymmetric()) && DalberexUtils.isAssymmetricCacheEnabled()))) {
			try {
				// Falls back to the global session without storing it on the key, unlike the
				// remote path in process.
				NAESessionInterface session = context.get_key().getSession();
				if (session == null) {
					session = DalberexProvider.getGlobalSession();
				}
				refreshPolicyEnforcer(session);
				initPolicyEnforcer(context.get_key());
				if (logger.isDebugEnabled()) {
					logger.info("initilizeCipher", "Algo:" + context.get_algName().getName());
				}
				// The cached key is read before intializeLocalCipher runs and applied to the SPI
				// only afterwards, once the bulk spec is chosen.
				ImmutableNAEKey cachedKey = context.get_spi().getCachedKey();
				context.get_spi().intializeLocalCipher();
				context.setVersionedKey(false);

				// For bulk operations a user spec wins and marks the IV as user supplied;
				// otherwise the bulk default spec is used with the flag cleared. Non-bulk calls
				// keep the existing spec.
				if (context.getBulkOperation() != null && context.isBulkOperation()) {
					AlgorithmParameterSpec spec = context.getBulkOperation().getUserProvidedSpec();

					if (spec != null) {
						context.set_paramSpec(spec);
						context.setUserSuppiedIv(true);
					} else {
						context.set_paramSpec(context.getBulkOperation().getDefaultSpec());
						context.setUserSuppiedIv(false);
					}
				}

				context.get_spi().applyCachedKey(cachedKey);
			} catch (NoSuchAlgorithmException e) {
				// Algorithm and provider errors carry the configured JCE provider name in the
				// message; IO and XML errors wrap the cause.
				logger.error("initilizeCipher", "Local encryption failed with " + Config.s_JCEProvider + " provider. {}",
						e);
				throw new NAEException(Config.s_JCEProvider + ": " + e.getMessage());
			} catch (NoSuchProviderException e) {
				logger.error("initilizeCipher", "Local encryption failed with " + Config.s_JCEProvider + " provider. {}",
						e);
				throw new NAEException(Config.s_JCEProvider + ": " + e.getMessage());
			} catch (IOException e) {
				logger.error("initilizeCipher", "Local encryption failed with " + Config.s_JCEProvider + " provider. {}",
						e);
				throw new NAEException(e);
			} catch (XMLException e) {
				logger.error("initilizeCipher", "Local encryption failed with " + Config.s_JCEProvider + " provider. {}",
						e);
				throw new NAEException(e);
			} finally {
				DalberexUtils.clearSpecKeyData(_encKey);
			}
		}
		if (logger.isInfoEnabled()) {
			logger.exit("initilizeCipher");
		}
	}

	/**
	 * True when the context already flags a key info error; otherwise true unless the
	 * non-exportable policy is "yes".
	 */
	public boolean isKeyInfoError() {
		if (context.isKeyInfoError())
			return context.isKeyInfoError();
		else {
			return checkNonExportablePolicy();

		}
	}

	/**
	 * Returns false only for a policy of "yes" in any letter case; null or any other value gives
	 * true.
	 */
	private boolean checkNonExportablePolicy() {
		logger.entry("checkNonExportablePolicy");
		String policy = Config.Key_non_exportable_policy;
		logger.debug("checkNonExportablePolicy", "policy::::: " + policy);
		if (policy != null && policy.equalsIgnoreCase("yes")) {
			return false;
		}

		logger.exit("checkNonExportablePolicy");
		return true;
	}

	/**
	 * Initializes the policy enforcer from the key's session and enforces the
	 * policies of the cached key.
	 */
	void initPolicyEnforcer(final Key key) {
		logger.entry("policyEnforcerInit");

		// Only NAEKey instances whose own caching is enabled get policy enforcement; other keys
		// return at once.
		if (key instanceof NAEKey) {

			if (!((NAEKey) key).isCachingEnabled()) {
				logger.debug("policyEnforcerInit", "CACHING ........... disabled");
				return;
			}
			// With global caching off or an FPE algorithm, a set db column id ends the method;
			// otherwise non-FPE keys refetch key info and policy is enforced before falling
			// through. doEnforcePolicy returns at once when global caching is off, so then only
			// the key info fetch has an effect.
			if (!DalberexUtils.isCachingEnabled() || (context.get_algName() != null
					&& context.get_algName().getName().startsWith(CipherInitListener.FPE_ALGORITHM))) {
				if (context.get_dbColumnId() != null) {
					return;
				}
				logger.debug(" policyEnforcerInit", "CACHING ........... disabled");
				if ((context.get_algName() == null) || !context.get_algName().getName().startsWith("FPE")) {
					((NAEKey) key).getKeyInfoData(true);
				}
				doEnforcePolicy(context.getImmutableNaeKey());

			}
			// The enforcer is replaced by the one from the key's session, so that session must be
			// an NAESession, and policy is enforced again against it.
			context.setPolicyEnforcer(((NAESession) ((NAEKey) key).getSession()).getPolicyEnforcer());
			logger.debug("policyEnforcerInit", "policyEnforcerInit: key info call end, calling enforcePolicy");

			doEnforcePolicy(context.getImmutableNaeKey());

		} else {

			logger.debug("policyEnforcerInit", "Some other type of key - skipping policy");
			return;
		}
		logger.exit("policyEnforcerInit");
	}

	/**
	 * Acts only with global caching on and when the enforcer knows one of the key's policies;
	 * policy owners are left alone, and for other keys the policies are stored under the context
	 * key's original name when the enforcer holds neither encrypt nor decrypt info for the key
	 * name.
	 */
	protected void doEnforcePolicy(ImmutableNAEKey key) {
		logger.entry("doEnforcePolicy :: " + key);
		if (!DalberexUtils.isCachingEnabled()) {
			logger.debug("doEnforcePolicy", "CACHING ........... disabled");
			return;
		}
		if (context.getPolicyEnforcer().isPolicyExist(key.getPolicies())) {
			if (key.isPolicyOwner()) {
				return;
			}

			String name = key.getKeyName();

			if (!context.getPolicyEnforcer().hasInfo(name, "PolicyEncrypt")
					&& !context.getPolicyEnforcer().hasInfo(name, "PolicyDecrypt")) {
				logger.debug("doEnforcePolicy", "No policy data exists so far setting it");
				context.getPolicyEnforcer().setData(context.get_key().getOrgName(), key.getPolicies());
			} else {
				if (!context.getPolicyEnforcer().hasInfo(name, "PolicyDecrypt")
						&& !context.getPolicyEnforcer().hasInfo(name, "PolicyEncrypt")) {
					logger.debug("doEnforcePolicy", "No decrypt policy data exists so far setting it");
					context.getPolicyEnforcer().setData(context.get_key().getOrgName(), key.getPolicies());
				}
			}

		}
		logger.exit("doEnforcePolicy");
	}

}
