package com.dalberex.security.nae;

import com.dalberex.internal.session.AbstractLoadBalancer;

import java.util.HashMap;
import java.util.Map;

/**
 * Abstract class used in Unwrap/Wrap and Export. 
 * 
 */
abstract class KeyExportBase {

    /**
     * Fixed at construction; subclasses read these options but cannot replace them.
     */
    protected final NAESession session;
    protected final boolean exportAllVersions;
    protected final int version;
    
    /**
     * Creates the base with the session and the version options.
     * 
     * @param session
     * @param exportAllVersions
     * @param version
     */
    public KeyExportBase(NAESession session, boolean exportAllVersions,
            int version) {
        super();
        this.session = session;
        this.exportAllVersions = exportAllVersions;
        this.version = version;
    }
    
    /**
     * Returns the exported keys mapped by fingerprint.
     * 
     * @return Map<String, KeyExportData>
     */
    abstract Map<String, KeyExportData> getExportedKeys();
    
    /**
     * Get number of IP addresses configured on session
     */
    protected int getIPCountInAvailableLoadBalancers() {
		// A null session raises NAEException rather than a NullPointerException.
		if (session == null) {
			throw new NAEException("Session is null");
		}
		AbstractLoadBalancer[] loadBalancer = session.getLoadBalancers();
		int ipCount = 0;
		//get  IP address from the latest active NAE address when more than 1 NAE addresses configured 
		if (loadBalancer.length > 1) {
			ipCount = loadBalancer[session.get_lastSuccessFulBalancer()].connectionPoolsCount();
		} else {
			ipCount = loadBalancer[0].connectionPoolsCount();
		}
		return ipCount;
	}
    
    /**
     * Maps each KeyExportData by its fingerprint.
     * @param keyData exported key data, may be null
     * @return Map<String, KeyExportData>, or null if keyData is null
     */
	protected Map<String, KeyExportData> encoededKeyExportDataMap(KeyExportData[] keyData) {
		// Null input yields null, not an empty map. For duplicate fingerprints the later entry
		// replaces the earlier one.
		Map<String, KeyExportData> keyExportDataMap = null;
		if (keyData != null) {
			keyExportDataMap = new HashMap<String, KeyExportData>();
			for (KeyExportData keyExportData : keyData) {
				keyExportDataMap.put(keyExportData.getFingerprint(), keyExportData);
			}
		}
		return keyExportDataMap;
	}
}
