package com.dalberex.security.nae;

import static org.junit.Assert.assertEquals;

import com.dalberex.internal.config.Config;

import org.junit.Test;

public class NAEKeyCachedNameTest {

	/**
	 * The local key cache stores entries as the key name, the public or private suffix, then "#"
	 * and the version (LocalKeyCacheManager); a key must look itself up under that same name.
	 */
	@Test
	public void cachedNameIsBaseNameSuffixAndVersion() {
		assertEquals("k", new NAESecretKey("k", null).getCachedKeyName());
		assertEquals("k#3", new NAESecretKey("k#3", null).getCachedKeyName());
		assertEquals("k#all", new NAESecretKey("k#all", null).getCachedKeyName());
		assertEquals("k" + Config.asymm_public_suffix, new NAEPublicKey("k", null).getCachedKeyName());
		assertEquals("k" + Config.asymm_public_suffix + "#3", new NAEPublicKey("k#3", null).getCachedKeyName());
	}
}
