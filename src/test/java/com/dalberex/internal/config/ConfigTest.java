package com.dalberex.internal.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class ConfigTest {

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
			load("Log_Rotation=Daily\nVersion=2.4\nNAE_IP.1=127.0.0.1\nNAE_IP.3=127.0.0.1\n");
			fail("NAE_IP.3 without NAE_IP.2 was accepted");
		} catch (InvalidConfigValueException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("NAE_IP.3"));
		}

		load("Version=2.4\nNAE_IP.1=127.0.0.1:localhost\nNAE_Port=9443\nProtocol=ssl\nLog_Level=NONE\nLog_Rotation=Daily\n");
		assertEquals(Arrays.asList("127.0.0.1", "localhost"), Config.s_IP[0]);
		assertEquals(9443, Config.s_port.get(0));
		assertEquals(1, Config.s_protocol.get(0));
	}
}
