package com.dalberex.internal.session;

import com.dalberex.internal.config.Config;
import com.dalberex.internal.enums.SessionLevelParams;
import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.security.nae.NAEException;
import com.dalberex.security.nae.SessionLevelConfig;

import java.io.IOException;
import java.util.Vector;

public class LoadBalancerFactory {
	
	public enum BalancerType {
		XML, KMIP
	}
	
	private static final DalberexLogger logger = new DalberexLogger("dalberex.internal.xml.LoadBalancerFactory");
	
	public LoadBalancerFactory() {
		
	}
	public static AbstractLoadBalancer[] createLoadBalancer() throws IOException {
		return createLoadBalancer(BalancerType.XML, null, null, null);
	}
	
	public static AbstractLoadBalancer[] createLoadBalancer(BalancerType type) throws IOException {
		return createLoadBalancer(type, null, null, null);
	}
	
	/**
	 * Stores the session type on config before delegating, so config must not be null here.
	 */
	public static AbstractLoadBalancer[] createLoadBalancer(BalancerType type, String certAlias, String certPass, SessionLevelConfig config,
			Class sessionType) throws IOException {
		config.setSessionType(sessionType);
		return createLoadBalancer(type, certAlias, certPass, config);
	}
	
	public static AbstractLoadBalancer[] createLoadBalancer(BalancerType type, String certAlias, String certPass, SessionLevelConfig config) throws IOException {
		// The array length and the loop bound both come from the same balancer-count setting.
		AbstractLoadBalancer[] toReturn = new AbstractLoadBalancer[(Integer) SessionLevelParams.getConfigValue(config, SessionLevelParams.s_loadBalancersNumber)];
		logger.entry("createLoadBalancer");
		String useCertAlias = null;
		String usePassword = null;
		String keyStoreLocation = null;
		String keyStorePass = null;

		Vector passphrase = null;
		// Passwords are decoded only for protocol 1, which isSslProtocol treats as SSL.
		boolean passPhraseEnabled = Config.s_isPassphraseObsfuscationEnabled && isSslProtocol(config);

		// An explicit certPass is decoded and then used for every balancer; without one, the
		// configured per-index passphrases are read and are decoded only when the flag holds.
		if (passPhraseEnabled) {
			if(certPass != null) {
				certPass = decryptPassword(certPass);
			} else {
				passphrase = decryptPassPhrases((Vector) SessionLevelParams.getConfigValue(config, SessionLevelParams.s_clientCertPass));
			}
		} else if(certPass == null) {
			passphrase = (Vector) SessionLevelParams.getConfigValue(config, SessionLevelParams.s_clientCertPass);
		}
		for (int i = 0; i < (Integer) SessionLevelParams.getConfigValue(config, SessionLevelParams.s_loadBalancersNumber); i++) {
			// The alias, key store location and key store password are declared outside the loop.
			// When a config vector is shorter than the index, the previous balancer's value
			// carries over; for example, with one alias and two balancers, both use the first
			// alias.
			if (certAlias != null) {
				useCertAlias = certAlias;
			} else if (((Vector) SessionLevelParams.getConfigValue(config, SessionLevelParams.s_clientCertAlias)).size() > i) {
				useCertAlias = (String) ((Vector) SessionLevelParams.getConfigValue(config, SessionLevelParams.s_clientCertAlias)).elementAt(i);
			}

			// A passphrase missing for this index falls back to certPass, which may be null.
			if (passphrase != null && passphrase.size() > i) {
				usePassword = (String) passphrase.elementAt(i);
			} else {
				usePassword = certPass;
			}

			if (((Vector) SessionLevelParams.getConfigValue(config, SessionLevelParams.s_keyStoreLocation)).size() > i) {
				keyStoreLocation = (String) ((Vector) SessionLevelParams.getConfigValue(config, SessionLevelParams.s_keyStoreLocation)).elementAt(i);
			}
			if (((Vector) SessionLevelParams.getConfigValue(config, SessionLevelParams.s_keyStorePass)).size() > i) {
				keyStorePass = (String) ((Vector) SessionLevelParams.getConfigValue(config, SessionLevelParams.s_keyStorePass)).elementAt(i);
				if (passPhraseEnabled) {
					keyStorePass = decryptPassword(keyStorePass);
				}
			}
			Vector<?>[] sIps = (Vector<?>[]) SessionLevelParams.getConfigValue(config, SessionLevelParams.S_IP);
			Vector<?> sNAEPort = (Vector<?>) SessionLevelParams.getConfigValue(config, SessionLevelParams.s_port);
			Vector<?> sKMIPPort = (Vector<?>) SessionLevelParams.getConfigValue(config, SessionLevelParams.s_kmip_port);

			if (Config.s_lbalg.equalsIgnoreCase("round-robin")) {
				// Protocol, pool size and the timeouts use entry 0 of their Config vectors, so
				// they are the same for every balancer. The port is the index's NAE port for XML
				// and its KMIP port otherwise. An algorithm name other than round-robin or random
				// leaves this slot null.
				toReturn[i] = new RoundRobinBalancer(Config.s_usePersistentConn, sIps[i],
						(type == BalancerType.XML ? (Integer) sNAEPort.elementAt(i) : ((Integer) sKMIPPort.elementAt(i)).intValue()), (Integer) Config.s_protocol.elementAt(0),
						(Integer) Config.s_sizeOfPool.elementAt(0), (Integer) Config.s_connectTimeout.elementAt(0),
						(Integer) Config.s_connectReadTimeout.elementAt(0), (Integer) Config.s_connectIdleTimeout.elementAt(0),
						(Integer) Config.s_connectRetryInterval.elementAt(0), (Integer) Config.s_connectRetryTimeout.elementAt(0),
						useCertAlias, usePassword, keyStoreLocation, keyStorePass, Config.s_verifySSLCert,
						Config.s_handshakeTimeout, config);
			} else if (Config.s_lbalg.equalsIgnoreCase("random")) {
				toReturn[i] = new RandomBalancer(Config.s_usePersistentConn, sIps[i],
						(type == BalancerType.XML ? (Integer) sNAEPort.elementAt(i) : ((Integer) sKMIPPort.elementAt(i)).intValue()), (Integer) Config.s_protocol.elementAt(0),
						(Integer) Config.s_sizeOfPool.elementAt(0), (Integer) Config.s_connectTimeout.elementAt(0),
						(Integer) Config.s_connectReadTimeout.elementAt(0), (Integer) Config.s_connectIdleTimeout.elementAt(0),
						(Integer) Config.s_connectRetryInterval.elementAt(0), (Integer) Config.s_connectRetryTimeout.elementAt(0),
						useCertAlias, usePassword, keyStoreLocation, keyStorePass, Config.s_verifySSLCert,
						Config.s_handshakeTimeout, config);
			}
		}
		logger.exit("createLoadBalancer : " + toReturn);
		return toReturn;
	}
	
	
	
	/**
	 * Protocol 1 counts as SSL; 0 and any other value do not.
	 */
	private static boolean isSslProtocol(SessionLevelConfig config) {
		int protocol = ((Integer) Config.s_protocol.elementAt(0)).intValue();
		if (protocol == 0) {
			return false;
		} else if (protocol == 1) {
			return true;
		}
		return false;
	}

	private static String decryptPassword(String certPass) {
		return Session.deObfuscatedPassWrd(certPass);
	}

	/**
	 * A null vector yields an empty one. Any failure decoding an entry is logged and rethrown as
	 * NAEException, so a partial list is never returned.
	 */
	private static Vector decryptPassPhrases(Vector s_clientCertPass) {
		logger.entry("decryptPassPhrase");
		Vector tmp = new Vector();
		if (s_clientCertPass == null) {
			return tmp;
		}
		if (s_clientCertPass == null || s_clientCertPass.size() > 0) {
			for (Object obj : s_clientCertPass) {
				try {
					String result = Session.deObfuscatedPassWrd((String) obj);
					tmp.add(result);
				} catch (Exception ex) {
					logger.warn("decryptPassPhrase", "Error while Decryption : " + ex.getMessage());
					throw new NAEException("Error while Decryption : " + ex.getMessage());
				}
			}
			logger.exit("decryptPassPhrase");
			return tmp;
		}
		return tmp;
	}

	
}
