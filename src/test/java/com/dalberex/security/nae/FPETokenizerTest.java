package com.dalberex.security.nae;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class FPETokenizerTest {

	/** Special characters leave the data to encrypt and come back at their own places. */
	@Test
	public void specialCharactersKeepTheirPlaces() {
		List<FormatToken> tokens = new ArrayList<>();
		assertEquals("12345", FPETokenizer.removeTokens("12-34 5.", tokens));
		assertEquals("98-76 5.", FPETokenizer.restoreTokens("98765", tokens));

		// The list FormatPreservingEncryption reuses holds only the tokens of the latest input.
		assertEquals("abc", FPETokenizer.mapChars("a/bc", tokens));
		assertEquals("x/yz", FPETokenizer.unmapChars("xyz", tokens));
	}
}
