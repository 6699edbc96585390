package com.dalberex.security.nae;

import com.dalberex.internal.enums.NAEXmlFeaturesCollection;

/**
 * Tells whether the XML protocol version negotiated on a connection supports a feature.
 */
final class NAEXmlFeatureUtility {

	private NAEXmlFeatureUtility() {
	}

	/**
	 * Compares the negotiated version with the feature's minimum part by part as numbers, so "3.10"
	 * is above "3.9". A missing part counts as 0. A null version (not negotiated yet) supports
	 * nothing.
	 */
	static boolean isFeatureSupported(NAEXmlFeaturesCollection feature, String versionString) {
		if (versionString == null) {
			return false;
		}
		String[] have = versionString.trim().split("\\.");
		String[] need = feature.getMinXMLVersion().split("\\.");
		for (int i = 0; i < Math.max(have.length, need.length); i++) {
			int h = i < have.length ? Integer.parseInt(have[i]) : 0;
			int n = i < need.length ? Integer.parseInt(need[i]) : 0;
			if (h != n) {
				return h > n;
			}
		}
		return true;
	}
}
