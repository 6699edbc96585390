package com.dalberex.security.nae;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.dalberex.internal.enums.NAEXmlFeaturesCollection;

/**
 * Bulk encryption is sent to the server only when the negotiated XML version reaches the
 * feature's minimum (3.1), compared as numbers.
 */
public class NAEXmlFeatureUtilityTest {

	@Test
	public void bulkEncryptionNeedsVersionThreePointOneComparedNumerically() {
		NAEXmlFeaturesCollection bulk = NAEXmlFeaturesCollection.BULKENCRYPTION;
		assertTrue(NAEXmlFeatureUtility.isFeatureSupported(bulk, "3.1"));
		assertTrue(NAEXmlFeatureUtility.isFeatureSupported(bulk, "3.10"));
		assertTrue(NAEXmlFeatureUtility.isFeatureSupported(bulk, "4.0"));
		assertFalse(NAEXmlFeatureUtility.isFeatureSupported(bulk, "3.0.9"));
		assertFalse(NAEXmlFeatureUtility.isFeatureSupported(bulk, "2.12"));
		assertFalse(NAEXmlFeatureUtility.isFeatureSupported(bulk, null));
	}
}
