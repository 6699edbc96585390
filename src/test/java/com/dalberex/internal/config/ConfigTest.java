/*
 * Feeds property text to Config through initPropertiesFileInputStream and loadProperties. It
 * checks that bad values raise InvalidConfigValueException naming the offending value or property,
 * and that a good stream then fills the static per-tier settings. Config keeps its state in static
 * fields, so each load overwrites earlier values, and a load that fails part way leaves the fields
 * it already read.
 */
package com.dalberex.internal.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class ConfigTest {

	/**
	 * The stream must be set before loadProperties runs, since that call reads whatever stream was
	 * given last.
	 */
	private static void load(String properties) throws Exception {
		Config.initPropertiesFileInputStream(new ByteArrayInputStream(properties.getBytes(StandardCharsets.ISO_8859_1)));
		Config.loadProperties();
	}

	@Test
	public void rejectsBadValuesThenLoadsAGoodStream() throws Exception {
		System.setProperty("com.dalberex.security.nae.DalberexNAE_Properties_Conf_Filename", "unused.properties");
		try {
			load("Log_Rotation=Daily\nVersion=9.9\nNAE_IP.1=127.0.0.1\n");
			fail("an unsupported version was accepted");
		} catch (InvalidConfigValueException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("9.9"));
		}
		try {
			// NAE_IP tiers must be numbered without gaps: tier 3 without tier 2 fails, and the
			// message names the tier.
			load("Log_Rotation=Daily\nVersion=2.4\nNAE_IP.1=127.0.0.1\nNAE_IP.3=127.0.0.1\n");
			fail("NAE_IP.3 without NAE_IP.2 was accepted");
		} catch (InvalidConfigValueException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("NAE_IP.3"));
		}
		// certificate and key store settings given for tier 2 only are read into slot 1 before the later check fails
		try {
			load("Version=2.4\nNAE_IP.1=127.0.0.1\nNAE_IP.2=127.0.0.1\nNAE_Port=9000\nLog_Level=NONE\n"
					+ "Client_Cert_Alias.2=a2\nClient_Cert_Passphrase.2=p2\nKey_Store_Location.2=ks2\nKey_Store_Password.2=s2\n"
					+ "Symmetric_Key_Cache_Enabled=yes\n");
			fail("key caching over tcp was accepted");
		} catch (InvalidConfigValueException e) {
			assertEquals(Arrays.asList("a2", "p2", "ks2", "s2"), Arrays.asList(Config.s_clientCertAlias.get(1),
					Config.s_clientCertPass.get(1), Config.s_keyStoreLocation.get(1), Config.s_keyStorePass.get(1)));
		}

		load("Version=2.4\nNAE_IP.1=127.0.0.1:localhost\nNAE_Port=9443\nProtocol=ssl\nLog_Level=NONE\nLog_Rotation=Daily\n");
		assertEquals(Arrays.asList("127.0.0.1", "localhost"), Config.s_IP[0]);
		assertEquals(9443, Config.s_port.get(0));
		assertEquals(1, Config.s_protocol.get(0));
	}
}
