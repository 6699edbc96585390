/*
 * Checks DalberexUtils version header writing and reading, and that the name, key, password and
 * attribute validators throw NAEException on null, empty or over-long input while accepting values
 * at their limits.
 */
package com.dalberex.internal.ilc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dalberex.security.nae.NAEException;

import java.util.Arrays;

import org.junit.Test;

public class DalberexUtilsTest {

	@Test
	public void versionHeaderIsWrittenAndReadBack() {
		// version 3 -> 3 << 4 = 0x0030; version 2000 -> 0x7d00, whose high byte is used
		assertArrayEquals(new byte[] { 0x10, 0x00, 0x30, 0, 0 },
				DalberexUtils.writeVersionHeader(3, 2));
		// The header is 3 bytes: 0x10, then the version shifted left by 4 in two bytes. A second
		// argument of n appends n zero bytes, so (3, 2) gives 5 bytes. readVersionHeader takes
		// only the two bytes after the marker. For example, 16 becomes 0x0100, and 4095 becomes
		// 0xFFF0, which still fits in 16 bits.
		for (int version : new int[] { 1, 3, 15, 16, 2000, 4095 }) {
			byte[] header = DalberexUtils.writeVersionHeader(version, 0);
			assertEquals(3, header.length);
			assertEquals(0x10, header[0]);
			assertEquals(version, DalberexUtils.readVersionHeader(Arrays.copyOfRange(header, 1, 3)));
		}
		// two bytes that are not a version shifted left by 4, or too few bytes: no header
		assertEquals(-1, DalberexUtils.readVersionHeader(new byte[] { 0x00, 0x31 }));
		assertEquals(-1, DalberexUtils.readVersionHeader(new byte[] { 0x10 }));
	}

	@Test
	public void badNamesAndPasswordsAreRefused() {
		StringBuilder longName = new StringBuilder();
		// 129 characters is one past the accepted length. The 128-character substring passes
		// below.
		for (int i = 0; i < 129; i++) {
			longName.append('k');
		}
		Runnable[] bad = {
				() -> DalberexUtils.validateKeyName(null),
				() -> DalberexUtils.validateKeyName(""),
				() -> DalberexUtils.validateKeyName(longName.toString()),
				() -> DalberexUtils.validateKey(""),
				() -> DalberexUtils.validatePassword(""),
				() -> DalberexUtils.validatePassword(null),
				() -> DalberexUtils.validate("group", "user1", ""),
				() -> DalberexUtils.validateAttrName("   ".trim()),
		};
		// The index in the failure message shows which case was accepted. fail throws an
		// AssertionError, which the NAEException catch does not take.
		for (int i = 0; i < bad.length; i++) {
			try {
				bad[i].run();
				fail("case " + i + " was accepted");
			} catch (NAEException expected) {
			}
		}
		// the limits themselves pass
		DalberexUtils.validateKeyName(longName.substring(1));
		// The two-argument form passes, while the three-argument form with an empty third value is
		// refused above.
		DalberexUtils.validate("group", "user1");
		DalberexUtils.validatePassword("p");
		DalberexUtils.validateAttrName("dept");
	}
}
