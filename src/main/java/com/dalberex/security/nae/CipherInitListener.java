/*
 * Runs the initialization step for a cipher whose whole state lives in a shared CipherContext, and
 * chooses between remote and local work. process() applies a cache test to the context key
 * (symmetric or asymmetric caching, as DalberexUtils reports). If the key is not cached, it
 * prepares the SPI and makes sure a session hangs off the chained operations or the key. Otherwise
 * initializeCipher() binds a session and loads key info and policy data through
 * initPolicyEnforcer. It then restores the key version and fetches the local key to set up the
 * local cipher, or hands off to initRemoteCipher when that key is unavailable and not exportable.
 * Key info is tried first from the session's local key cache, then through getKeyInfoData, then
 * from the persistent cache.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.cache.ConcurrentEncryptingHashMap;
import com.dalberex.internal.cache.NAECachedKey;
import com.dalberex.internal.config.Config;
import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.ilc.DalberexUtils;
import com.dalberex.internal.xml.XMLException;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

public class CipherInitListener implements CipherEventListener {

        protected static final String AES_CBC_NO_PADDING = "AES/CBC/NoPadding";
        /**
         * Prefix tested against the algorithm name: names starting with it skip key-info loading
         * in initPolicyEnforcer.
         */
        protected static final String FPE_ALGORITHM = "FPE";
        protected static final String AES_GCM_NO_PADDING = "AES/GCM/NoPadding";
        private static final DalberexLogger log = new DalberexLogger("dalberex.security.nae.CipherInitListenter");
        /**
         * The only state of the listener; every method reads and writes through it, and the
         * no-argument constructor leaves it unset.
         */
        private  CipherContext cipherContext;

        public CipherInitListener(CipherContext cipherContext){
        	this.cipherContext=cipherContext;
        }
        
        public CipherInitListener(){
        	
        }


        /**
         * Uses the same cache test as initializeCipher, minus the encryptAll check. For example, a
         * symmetric key with symmetric caching enabled takes the local branch, while a null key or
         * a key whose caching is off takes the session branch.
         */
        public void process() throws NAEException {

            if (!(cipherContext.get_key() != null && (cipherContext.get_key().isSymmetric() && DalberexUtils.isSymmetricCacheEnabled() || !cipherContext.get_key().isSymmetric() && DalberexUtils.isAssymmetricCacheEnabled()))) {
    			try{
    			cipherContext.get_spi().setSpecForlocal();	
                cipherContext.get_spi().resetConnectionState();
    			NAESessionInterface session = null;
                // The session comes from the chained operations when present, otherwise from the
                // key. A found session has its timed-out connections closed. With no session, a
                // global one from DalberexProvider is attached to the key, or to the chained
                // operations when there is no key.
                if (cipherContext.get_chainedOperations() != null) {
                    session = cipherContext.get_chainedOperations().getSession();
                } else {
                    session = cipherContext.get_key().getSession();
                }
                if (session != null) {
                    session.closeTimedoutConnections();
                } else if(cipherContext.get_key() != null) {
                    session = DalberexProvider.getSession();
                    cipherContext.get_key().setSession(session);
                }else{
                	 if (cipherContext.get_chainedOperations() != null) {
                		 session=DalberexProvider.getSession();
                		 cipherContext.get_chainedOperations().session=session;
                	 }
                }
    		} catch (IOException e) {
    			// An IOException or an XMLException aborts init.
    			log.error("engineInit", "Cannot get global session {}", e);
    			// Both checked failures of the session lookup are wrapped in NAEException, so
    			// callers see one exception type.
    			throw new NAEException(e);
    		} catch (XMLException e) {
    			log.error("engineInit", "Cannot get global session {}", e);
    			throw new NAEException(e);
    		}
    		if (log.isDebugEnabled()) {
    			log.exit("engineInit");
    		}
            }else {
    			if (log.isDebugEnabled()) {
    				log.debug("engineInit", "Symmetric key caching is enabled: doing local encryption."
    						+"Actual Init operation is in doFinal: " + cipherContext.get_key() + " encryptAll: "
    						+ cipherContext.is_encryptAll() + " key: " + cipherContext.get_key());
    			}
    			try {
    				// For GCM names the local-spec setup also runs on the local path; other
    				// algorithms go straight to initializeCipher.
    				if(cipherContext.get_algName().getAlgorithmName().contains("GCM")){
    					cipherContext.get_spi().setSpecForlocal();
    				}
                    // initializeCipher repeats the cache test and also requires the key not to be
                    // in encryptAll mode; for an encryptAll key it does nothing here.
                    initializeCipher();
    			} catch (NoSuchPaddingException e) {
    				throw new NAEException(e);
    			}
    		}
        }
        
        /**
         * The session must be an NAESession, since the cast that fetches its policy enforcer would
         * otherwise throw ClassCastException.
         */
        private void bindSession(NAESessionInterface s) throws IOException, XMLException {
    		cipherContext.get_key().setSession(s);
    		cipherContext.setPolicyEnforcer((((NAESession)cipherContext.get_key().getSession()).getPolicyEnforcer()));
    	}
        
        void initializeCipher() throws NoSuchPaddingException {
    		if (log.isInfoEnabled()) {
    			log.entry("initilizeCipher");
    		}
    		Key encKey = null;
    		// Local work happens only for a present, non-encryptAll key whose kind has caching
    		// enabled; every other case falls through to the exit log.
    		if ((cipherContext.get_key() != null) && !cipherContext.get_key()._encryptAll
    				&& (cipherContext.get_key().isSymmetric() && DalberexUtils.isSymmetricCacheEnabled() ||
    				!cipherContext.get_key().isSymmetric() && DalberexUtils.isAssymmetricCacheEnabled())) {
    			try {
    				NAESessionInterface s = cipherContext.get_key().getSession();
    				if (s == null) {
    					s = DalberexProvider.getSession();
    				}
    				// Binding comes before initPolicyEnforcer because that method reads the key's
    				// session and casts it to NAESession.
    				bindSession(s);

    				initPolicyEnforcer(cipherContext.get_key());

    				if (log.isDebugEnabled()) 
    					log.info("initilizeCipher", "Algo:" + cipherContext.get_algName().getAlgorithmName());

    				// Decrypt mode leaves the key version as it stands; other modes take the
    				// version from the session's recorded MAK through restoreKeyVersion.
    				if (cipherContext.get_opmode() != Cipher.DECRYPT_MODE){
    					restoreKeyVersion(s); 
    				}

    				cipherContext.get_spi().intializeLocalCipher();
    				cipherContext.setVersionedKey(false);
    				encKey = s.getLocalKey(cipherContext.get_key());

    				// A second lookup runs when the context reports a different key or the first
    				// lookup gave nothing; encKey can still be null afterwards.
    				if (!cipherContext.isSameKey() || encKey == null) {
    					if (log.isDebugEnabled()) {
    						log.debug("initilizeCipher", "All version: " + cipherContext.get_key().allVersions);
    					}
    					encKey = s.getLocalKey(cipherContext.get_key());
    				}

    				if (encKey == null) {
    					// isKeyInfoError is false only when key info loaded and the non-exportable
    					// policy is "yes". Only then does a non-exportable key go remote; every
    					// other null-key case throws InvalidKeyException, which the catch below
    					// wraps in NAEException.
    					if (!isKeyInfoError() && !cipherContext.get_key().isExportable()) {
    						if (log.isWarnEnabled()) {
    							log.warn("initilizeCipher", "initilizeCipher() Key is not Exportable doing operation remotely: " + cipherContext.is_remoteCipherInit()); 
    						}

    						// The remote init runs at most once per context. Clearing the local
    						// cipher (for GCM, the Bouncy Castle one) marks the context as remote.
    						if (!cipherContext.is_remoteCipherInit()) {
    							initRemoteCipher();
    							cipherContext.set_remoteCipherInit(true);
    						}
    						// Both local ciphers are cleared on every pass through this branch,
    						// even when the remote init already ran, and the early return skips
    						// the local initializeCipher call.
    						cipherContext.setLocalCipher(null);
    						cipherContext.setBouncyCastleCipher(null);
    						return;
    					} else {
    						log.error("initilizeCipher", "Cannot get key for local encryption.");
    						throw new InvalidKeyException("Cannot get key for local encryption.");
    					}
    				}

    				// In a bulk operation a spec supplied by the user wins and is flagged as
    				// user-supplied IV; without one the bulk default spec is used and the flag is
    				// cleared.
    				if (cipherContext.getBulkOperation() != null && cipherContext.isBulkOperation()) {
    					AlgorithmParameterSpec spec = cipherContext.getBulkOperation().getUserProvidedSpec();
    					if (spec != null) {
    						cipherContext.set_paramSpec(spec);
    						cipherContext.setUserSuppiedIv(true);
    					} else {
    						cipherContext.set_paramSpec(cipherContext.getBulkOperation().getDefaultSpec());
    						cipherContext.setUserSuppiedIv(false);
    					}
    				}

    				// Runs only once a local key was found and the parameter spec is settled.
    				cipherContext.get_spi().initializeCipher();
    			} catch (NoSuchAlgorithmException e) {
    				log.error("initilizeCipher", "Local encryption failed with {} provider. {}",
    						Config.s_JCEProvider, e);
    				// Algorithm and provider failures carry the configured JCE provider name in
    				// the message, for example "<provider>: <cause message>".
    				throw new NAEException((Config.s_JCEProvider + ": " + e.getMessage()));
    			} catch (NoSuchProviderException e) {
    				log.error("initilizeCipher", "Local encryption failed with {} provider. {}",
    						Config.s_JCEProvider, e);
    				throw new NAEException((Config.s_JCEProvider + ": " + e.getMessage()));
    			} catch (IOException e) {
    				log.error("initilizeCipher", "Local encryption failed with {} provider. {}",
    						Config.s_JCEProvider, e);
    				throw new NAEException(e);
    			} catch (XMLException e) {
    				log.error("initilizeCipher", "Local encryption failed with {} provider. {}",
    						Config.s_JCEProvider, e);
    				throw new NAEException(e);
    			} catch (InvalidKeyException e) {
    				log.error("initilizeCipher", "Invalid key. {}", e);
    				throw new NAEException(e);
    			} finally {
    				// Runs on every exit, including the early remote return and all exceptions, so
    				// the fetched key's spec data is cleared; encKey may be null here.
    				DalberexUtils.clearSpecKeyData(encKey);
    			}
    		}
    		if (log.isInfoEnabled()) {
    			log.exit("initilizeCipher");
    		}
    	}
        
        /**
         * A key-info error already flagged on the context wins. Otherwise the result follows the
         * non-exportable policy, so a configured "YES" (case ignored) gives false and any other or
         * missing value gives true.
         */
        public boolean isKeyInfoError() {
    		if (cipherContext.isKeyInfoError()) {
    			return cipherContext.isKeyInfoError();
    		}
    		return checkNonExportablePolicy();
    	}
        
        private boolean checkNonExportablePolicy() {
    		log.entry("checkNonExportablePolicy");

    		String policy =  Config.Key_non_exportable_policy;
    		log.debug("checkNonExportablePolicy", "policy::::: " + policy);
    		if ((policy != null) && policy.equalsIgnoreCase("yes")) {
    			// allowed
    			return false;
    		} else {
    			// not allowed
    			log.exit("checkNonExportablePolicy");
    			return true;
    		}
    	}
        
        /**
         * Acts only for generic requests and always ends by setting the key version to lastMak.
         * For example, maKey 3 records 3 for the key name in the session map and sets version 3.
         * maKey -1 with a recorded 2 sets version 2, and with nothing recorded sets -1.
         */
        void restoreKeyVersion(NAESessionInterface s) {
    		int lastMak = -1;
    		
    		if (cipherContext.get_key().isGenericRequest()) {
    			if ((cipherContext.get_key().maKey >= 0) && (s != null) && (s instanceof NAESession)) {

    				NAESession ns = (NAESession) s;
    				Map<String, Integer> maks = ns.getMaks();
    				String keyName = cipherContext.get_key().getName();

    				// The put comes before the read, so when this branch runs lastMak always
    				// equals the key's maKey.
    				maks.put(keyName, cipherContext.get_key().maKey);

    				if (maks.get(keyName) != null) {
    					lastMak = maks.get(keyName);
    				} 

    				if (log.isInfoEnabled()) {
    					log.debug("initilizeCipher", "initilizeCipher() MAK =" + 
    							cipherContext.get_key().maKey + " session >lastMAK = " + lastMak + " map updated against key: " + keyName);
    				}
    			}  else {
    				// Fall back to the last MAK recorded for the key in the session
    				if ((s != null) && (s instanceof NAESession)) {
    					String keyName = cipherContext.get_key().getName();
    					NAESession ns = (NAESession) s;
    					if (log.isInfoEnabled()) {
    						log.debug("initilizeCipher", "KeyName: " + keyName + " Maks: " + ns.getMaks());			
    					}
    					// Reads the recorded MAK only when the map is non-empty and has an entry
    					// for this name; otherwise lastMak stays -1.
    					if (ns.getMaks() != null && ns.getMaks().size() > 0 && ns.getMaks().get(keyName) != null) {
    						lastMak = ns.getMaks().get(keyName);
    					}
    				}

    				if (log.isInfoEnabled()) {
    					log.debug("initilizeCipher", "initilizeCipher() DS DOWN set key version MAK =" + 
    							cipherContext.get_key().maKey + " lastMAK = " + lastMak + " defaultIv: ");
    				}
    			}   

    			// Set version in any case
    			cipherContext.get_key().setKeyVersion(lastMak);

    			if (log.isInfoEnabled()) {
    				log.debug("initilizeCipher", "State Version Restored to  " + cipherContext.get_key().getKeyVersion());
    			}
    		}
    	}
    	
    	/**
    	 * The SPI is initialized first, and the column id is extracted before the HashKey is
    	 * built, because the HashKey takes the column id, opmode, key, chained operations,
    	 * algorithm and IV from the context at construction time.
    	 */
    	void initRemoteCipher() {
    		if (log.isDebugEnabled()) {
    			log.debug("remoteCipherInit", "remoteCipherInit");
    		}

    		// Key is not exportable so do the operation remote
    		// Create a hashkey and hook with session

    		try {
    			// Failures here are logged and abort the remote init.
    			cipherContext.get_spi().initCipher(cipherContext.get_opmode(), cipherContext.get_key(), cipherContext.get_paramSpec());
    		} catch (InvalidKeyException e2) {
    			log.error("remoteCipherInit", "Cannot get global session {}" + e2);
    			throw new NAEException(e2);
    		} catch (InvalidAlgorithmParameterException e2) {
    			log.error("remoteCipherInit", "Cannot get global session {}" + e2);
    			throw new NAEException(e2);
    		}

    		// Only this spec type carries a column id; with any other spec the context column id
    		// is left untouched.
    		if (cipherContext.get_paramSpec() instanceof NAEIvAndDbColumnIdParameterSpec) {
    			cipherContext.set_dbColumnId(((NAEIvAndDbColumnIdParameterSpec) cipherContext.get_paramSpec()).getDbColumnId());
    			if (cipherContext.get_dbColumnId() != null) {
    				log.debug("remoteCipherInit", "dbColumnId = {}", cipherContext.get_dbColumnId());
    				cipherContext.set_dbColumnIdBytes(DalberexProvider.toByteArray(cipherContext.get_dbColumnId()));
    			}
    		}

    		cipherContext.set_hashKey(new HashKey(cipherContext.get_opmode(),
    				cipherContext.get_key(), 
    				cipherContext.get_chainedOperations(),
    				cipherContext.get_dbColumnId(), 
    				cipherContext.get_algName(), 
    				cipherContext.get_iv(),
    				false));

    		// Same session selection as in process(): chained operations first, then the key, then
    		// a new global session attached to whichever exists.
    		cipherContext.get_spi().resetConnectionState();
    		NAESessionInterface s = null;
    		if (cipherContext.get_chainedOperations() != null) {
    			s = cipherContext.get_chainedOperations().getSession();
    		} else {
    			s = cipherContext.get_key().getSession();
    		}
    		
    		try {
    			if (s != null) {
    				s.closeTimedoutConnections();
    			} else if (cipherContext.get_key() != null) {
    				s = DalberexProvider.getSession();
    				cipherContext.get_key().setSession(s);
    			}else{
                	 if (cipherContext.get_chainedOperations() != null) {
                		 s=DalberexProvider.getSession();
                		 cipherContext.get_chainedOperations().session=s;
                	 }
                 }
    		} catch (IOException e) {
    			log.error("remoteCipherInit", "Cannot get global session {}", e);
    			throw new NAEException(e);
    		} catch (XMLException e) {
    			log.error("remoteCipherInit", "Cannot get global session {}", e);
    			throw new NAEException(e);
    		}
    	}
    	
    	/**
    	 * Does nothing for keys that are not NAEKey or whose caching is disabled. Beyond that
    	 * point the key's session must be an NAESession, because its policy enforcer is copied
    	 * into the context.
    	 */
    	void initPolicyEnforcer(Key key) {
    		
    		log.entry("policyEnforcerInit");
    		if (!(key instanceof NAEKey)) {
    			log.debug("policyEnforcerInit", "Some other type of key - skipping policy");
    			return;
    		}
    		if (!((NAEKey)key).isCachingEnabled()) {
    			log.debug("policyEnforcerInit", "CACHING ........... disabled");
    			return;
    		}
    		cipherContext.setPolicyEnforcer(((NAESession) ((NAEKey)key).getSession()).getPolicyEnforcer());
    		// Key info for non-FPE algorithms (or an unknown algorithm) is loaded under a lock on
    		// the key's session, so concurrent inits on that session do not fill the same key info
    		// at once.
    		if (((NAEKey)key).isCachingEnabled() && ( cipherContext.get_algName() == null || !cipherContext.get_algName().getAlgorithmName().startsWith(FPE_ALGORITHM))) {
    			NAEKey nk = (NAEKey)key;
    			KeyInfoData[] keyUsageInfo = null;
    			try {
    				if (cipherContext.get_key() != null)
    					log.debug("policyEnforcerInit", "policyEnforcerInit: key info call" + cipherContext.get_key().infoLoaded + " allversion" + cipherContext.get_key().allVersions);
    				
    				synchronized (nk.getSession()) {
    					// A hit in the local cache avoids the getKeyInfoData call. If keyInfos is
    					// still null or empty afterwards, the persistent cache is tried when it is
    					// enabled.
    					if (!fillKeyInfoLocally((NAEKey)key)) {
    						keyUsageInfo = ((NAEKey)key).getKeyInfoData(true);
    					}else {
    						log.debug("policyEnforcerInit", "policyEnforcerInit:key info is not required as key is filled");
    					}
    					if ((nk.keyInfos == null) || (nk.keyInfos != null && nk.keyInfos.length < 1)) {
    						log.debug("policyEnforcerInit", "Failed Keyinfo ");
    						if (Config.s_persistCacheEnabled) {
    							fillKeyInfoPCache((NAEKey)key);
    						}
    					}
    				}
    			} catch (NAEException ex) {
    				// We continue and execute the operation at DS
    				log.error("policyEnforcerInit", "policyEnforcerInit: Can not get KeyInfo" + ex.getMessage());
    				// Error code 1401 is rethrown wrapped and aborts init; other NAEException
    				// codes fall back to the persistent cache and init continues.
    				if (ex.getErrorCode() == 1401) {
    					throw new NAEException(ex);
    				}
    				if (Config.s_persistCacheEnabled) {
    					fillKeyInfoPCache((NAEKey)key);
    				}
    			} catch (InvalidParameterException ex) {
    				log.error("policyEnforcerInit", "policyEnforcerInit: Can not get KeyInfo" + ex.getMessage());
    				if (Config.s_persistCacheEnabled) {
    					fillKeyInfoPCache((NAEKey)key);
    				}
    			} 
    			// In effect the error flag is cleared only when keyInfos holds at least one entry;
    			// null or empty keyInfos sets it, which later makes isKeyInfoError true.
    			if ((nk.keyInfos != null) && (nk.keyInfos == null || nk.keyInfos.length >= 1)) {
    				cipherContext.setKeyInfoError(false);
    			} else {
    				log.debug("policyEnforcerInit", "Failed Keyinfo set variable to notify");	
    				cipherContext.setKeyInfoError(true);
    			}

    			log.debug("policyEnforcerInit", "policyEnforcerInit: key info call end, calling enforcePolicy");
    			doEnforcePolicy((NAEKey)key);
    			log.exit("policyEnforcerInit");
    			return;
    		}
    		// Reached only for algorithm names starting with FPE. Policy enforcement then runs
    		// only when no database column id is set.
    		if (cipherContext.get_dbColumnId() == null) {
    			log.debug(" policyEnforcerInit", "CACHING ........... disabled");
    			if (cipherContext.get_algName() == null && !cipherContext.get_algName().getAlgorithmName().startsWith(FPE_ALGORITHM))
    				((NAEKey)key).getKeyInfoData(true);
    			doEnforcePolicy((NAEKey)key);
    		}
    	}
    	
    	/**
    	 * Acts only when caching is enabled, the enforcer has a policy for the key and the key is
    	 * not the policy owner. When the enforcer holds neither encrypt nor decrypt policy info
    	 * for the name, usage info is refreshed and loaded into the enforcer.
    	 */
    	protected void doEnforcePolicy(NAEKey key) {
    		log.entry("doEnforcePolicy", key);
    		
    		if (!key.isCachingEnabled()) {
    			log.debug("doEnforcePolicy", "CACHING ........... disabled");
    			return;
    		}
    		if (cipherContext.getPolicyEnforcer().isPolicyExist(key)) {
    			if (key.isPolicyOwner()) {
    				return;
    			}
    			String name = key.getName();
    			if (!cipherContext.getPolicyEnforcer().hasInfo(name, "PolicyEncrypt") && 
    					!cipherContext.getPolicyEnforcer().hasInfo(name, "PolicyDecrypt")) {
    				try {
    					// A refresh failure is tolerated only with the persistent cache enabled;
    					// the enforcer is then filled from whatever policies the key already
    					// holds.
    					key.refreshKeyUsageInfo();
    				} catch(NAEException e) {
    					if (!Config.s_persistCacheEnabled)
    						throw e;
    				}
    				log.debug("doEnforcePolicy", "No policy data exists so far setting it");
    				cipherContext.getPolicyEnforcer().setData(name, key.getPolicies());
    				cipherContext.getPolicyEnforcer().initDataFromServer(key);
    			} else if (!cipherContext.getPolicyEnforcer().hasInfo(name, "PolicyDecrypt") &&
    					!cipherContext.getPolicyEnforcer().hasInfo(name, "PolicyEncrypt")) {
    				try {
    					key.refreshKeyUsageInfo();
    				} catch(NAEException e) {
    					if (!Config.s_persistCacheEnabled)
    						throw e;
    				}
    				log.debug("doEnforcePolicy", "No decrypt policy data exists so far setting it");
    				cipherContext.getPolicyEnforcer().setData(name, key.getPolicies());
    				cipherContext.getPolicyEnforcer().initDataFromServer(key);
    			}
    		}

    		log.exit("doEnforcePolicy");
    	}
    	
    	/**
    	 * Skips encryptAll keys. A failed global-session lookup is only logged, so the key may end
    	 * up with a null session and nothing is copied. Only an NAESession is searched.
    	 */
    	protected void fillKeyInfoPCache(NAEKey key) {
    		log.debug("fillKeyInfoPCache", "fillKeyInfoPCache()" + key.isSymmetric());
    		if (key._encryptAll) {
    			// No support for encryptAll operations
    			log.debug("fillKeyInfoPCache", "fillKeyInfoPCache() No Support for encryptAll Operations");
    			return;
    		}
    		log.debug("fillKeyInfoPCache", "fillKeyInfoPCache this key: " + key);
    		NAESessionInterface session = key.getSession();
    		if (session == null) {
    			try {
    				session = DalberexProvider.getSession();
    			} catch (IOException e) {
    				log.debug("fillKeyInfoPCache", "fillKeyInfoLocally", e);
    			} catch (XMLException e) {
    				log.debug("fillKeyInfoPCache", "fillKeyInfoLocally", e);
    			}
    		}
    		key.setSession(session);
    		log.debug("fillKeyInfoPCache", "fillKeyInfoPCache() session: " + session);			
    		if (session != null && session instanceof NAESession) {
    			NAESession ns = (NAESession) session;
    			NAEKey cachedKey = null;
    			cachedKey = ns.getKeyInfoFromPCache(key);
    			log.debug("fillKeyInfoPCache", "fillKeyInfoPCache cachedKey: " + cachedKey);
    			try {
    				// The persistent cache is force-cleaned after the copy, and the cached key's
    				// data is cleared in the finally block even if copying throws.
    				copyKeyInfo(key, cachedKey);
    				ns.forceCleanUpPCache();
    			} finally {
    				if (cachedKey != null)
    					cachedKey.clearKeyData();
    			}			
    		}

    		log.exit("fillKeyInfoPCache");
    	}
    	
    	/**
    	 * A null cached key is ignored. After copying, flags are set only when at least one key
    	 * info arrived. Version and MAK are taken from the cache only if the key's version is
    	 * unset (-1); for example, version -1 and cached version 4 give 4, while an explicit
    	 * version 2 stays 2.
    	 */
    	private void copyKeyInfo(NAEKey key, NAEKey cachedKey) {
    		if (cachedKey == null)
    			return;
    		cachedKey.copyKeyInfoTo(key);
    		log.debug("copyKeyInfoData", "copyKeyInfoData Copied the key: Original : " + cachedKey);
    		log.debug("copyKeyInfoData", "copyKeyInfoData Copied Key: " + key);	
    		if (key.keyInfos != null && key.keyInfos.length > 0) {
    			key.allVersions = true;
    			key.infoLoaded = true;

    			if (key.keyVersion == -1) {
    				key.keyVersion = cachedKey.keyVersion;
    				key.maKey = cachedKey.maKey;
    			}
    		}
    	}
    	/**
    	 * Returns true only when a matching cache entry supplies at least one key info. The
    	 * version is chosen first. A generic decrypt with a known version keeps it, other generic
    	 * requests use restoreLastMak, and specific keys use their own version.
    	 */
    	protected boolean fillKeyInfoLocally(NAEKey key) {
    		log.debug("fillKeyInfoLocally", "fillKeyInfoLocally this key: " + cipherContext.get_key());
    		if (key == null)
    			return false;
    		NAESessionInterface session = key.getSession();
    		if (session == null) {
    			try {
    				session = DalberexProvider.getSession();
    			} catch (IOException e) {
    				log.debug("fillKeyInfoLocally", "fillKeyInfoLocally", e);
    			} catch (XMLException e) {
    				log.debug("fillKeyInfoLocally", "fillKeyInfoLocally", e);
    			}
    		}
    		key.setSession(session);
    		int lastMak = -1;
    		boolean skip = false;
    		if (key.isGenericRequest()) {
    			if (cipherContext.get_opmode() == Cipher.DECRYPT_MODE && key.keyVersion >= 0) {
    				lastMak = key.keyVersion;
    				skip = true;
    			}

    			if (!skip)
    				lastMak = restoreLastMak(session, key);
    		} else {
    			lastMak = key.keyVersion;
    		}

    		NAEKey cKey = null;
    		LocalKey localKey = null;

    		if (session instanceof NAESession) {
    			NAESession ns = (NAESession) session;	
    			localKey = ns.getLocalKey();
    		}

    		// The cache is searched only for an NAESession with a local key and a version of 0 or
    		// more, under a lock on that local key; expired entries are cleaned with the
    		// configured expiry first.
    		if (localKey != null) {
    			synchronized (localKey) {
    				log.debug("fillKeyInfoLocally", "fillKeyInfoLocally() for Policy Enforcement lastMak: " + lastMak + " session: " + session);
    				try {

    					if (localKey != null && lastMak >= 0) {
    						localKey.cleanupKeyStore2(Config.s_keyCacheExpiry);
    						ConcurrentEncryptingHashMap<String, NAECachedKey> cache = localKey.getCache();
    						String temp = null;
    						// Entries are keyed as name#version plus a suffix for public or
    						// private keys. For example, a generic public key "k" with lastMak 2
    						// looks up "k#2_public".
    						if (key.isGenericRequest()) {
    							temp = key.getName() + "#" + lastMak; 
    						} else {
    							temp = key.getName() + "#" + key.keyVersion;
    						}
    						if (key instanceof NAEPublicKey)
    							temp += "_public";
    						if (key instanceof NAEPrivateKey)
    							temp += "_private";

    						NAECachedKey cachedKey = cache.get(temp, NAECachedKey.class);

    						// For a specific version with no entry, the first cache key that
    						// splits on '#' into exactly two parts, the first equal to the key's
    						// unversioned name, is used instead.
    						if (cachedKey == null && !key.isGenericRequest()) {
    							// The key was requested in a specific version; copy the keyinfo
    							// cached for another version of the same key
    							log.debug("fillKeyInfoLocally", "Copy the keyinfo from other version in specific key");
    							String keyinfo = null; 
    							Set<String> keySet = cache.keySet();

    							log.debug("fillKeyInfoLocally", "fillKeyInfoLocally keySet: " + keySet);
    							for (String tk : keySet) {
    								String[] tp = tk.split("#");
    								if (tp.length == 2) {
    									if (tp[0].equals(stripKeyVersion(key.getOrgName()))) {
    										keyinfo = tk;
    										break;
    									}
    								}
    							}

    							if (keyinfo != null)
    								cachedKey = cache.get(keyinfo, NAECachedKey.class);
    						}

    						if (cachedKey != null) {
    							// Ok; we have cached data
    							cKey = cachedKey.getKey();
    							// If this is different key for same Mak, don't use it
    							String genericName = stripKeyVersion(key.getOrgName());
    							// The entry is used only if its unversioned name matches this
    							// key's, ignoring case. A mismatch or an empty copy ends in false.
    							if (genericName != null && genericName.equalsIgnoreCase(stripKeyVersion(cKey.getOrgName()))) {
    								copyKeyInfo(key, cKey);
    								if (key.keyInfos != null && key.keyInfos.length > 0) {
    									return true;
    								}
    							}

    						} else {
    							// On a cache miss allVersions is cleared, so the flag does not
    							// claim versions that were not loaded.
    							if (key.allVersions) {
    								key.allVersions = false;
    							}
    							return false;
    						}
    					}
    				} finally {
    					// Runs even after the return true above; the cached key's data is cleared
    					// only after copyKeyInfo has copied from it.
    					if (cKey != null) {
    						cKey.clearKeyData();
    					}
    				}

    				log.debug("fillKeyInfoLocally", "fillKeyInfoLocally: Original : " + cKey);
    				log.debug("fillKeyInfoLocally", "fillKeyInfoLocally Key: " + key);	
    			}
    		}

    		return false;
    	}
    	
    	/**
    	 * Returns the part before the first '#': "k#3" gives "k", "k" stays "k", and null stays
    	 * null.
    	 */
    	private String stripKeyVersion(String keyName) {
    		if (keyName == null) 
    			return null;
    		if (!keyName.contains("#"))
    			return keyName;

    		String[] tmp = keyName.split("#");
    		if (tmp != null && tmp.length > 0)
    			return tmp[0];
    		return keyName;
    	}
    	/**
    	 * For a generic request the version is set to maKey first. With maKey 0 or more and an
    	 * NAESession, maKey is recorded for the key name and returned. Otherwise the recorded
    	 * value or -1 is returned and, for generic requests, becomes the version. For example,
    	 * maKey -1 with a recorded 5 returns 5 and sets version 5.
    	 */
    	int restoreLastMak(NAESessionInterface s, NAEKey key) {
    		log.entry("createAndRestoreLastMak");
    		if (key == null)
    			return -1;
    		if (key.isGenericRequest())
    			key.setKeyVersion(key.maKey);
    		
    		int lastMak = -1;

    		log.debug("createAndRestoreLastMak", "restoreKeyToLastMak Session: " + s);
    		if ((key.maKey >= 0) && (s != null) && (s instanceof NAESession)) {

    			NAESession ns = (NAESession) s;
    			Map<String, Integer> maks = ns.getMaks();
    			String keyName = key.getName();
    			maks.put(keyName, key.maKey);
    			if (maks.get(keyName) != null) {
    				lastMak = maks.get(keyName).intValue();
    			}

    			log.debug("createAndRestoreLastMak", "restoreKeyToLastMak() MAK =" + 
    					key.maKey + " session >lastMAK = " + lastMak + " map updated against key: " + keyName);
    		}  else {
    			// Fall back to the last MAK recorded for the key in the session
    			if ((s != null) && (s instanceof NAESession)) {
    				String keyName = key.getName();
    				NAESession ns = (NAESession) s;
    				Map<String, Integer> maks = ns.getMaks();
    				log.debug("createAndRestoreLastMak", "KeyName: " + keyName + " Maks: " + maks);			
    				if (maks != null && maks.size() > 0 && maks.get(keyName) != null) {
    					lastMak = maks.get(keyName).intValue();
    				}
    			}
    			if (key.isGenericRequest())
    				key.setKeyVersion(lastMak);
    		}   

    		log.exit("createAndRestoreLastMak", Integer.valueOf(lastMak));

    		return lastMak;
    	}
}
