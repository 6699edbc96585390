/*
 * Tests two KMIP object types other than keys on one shared KMIPSession. Secret data is
 * registered, exported, given an attribute, activated and deleted. A template is registered, read
 * back by name, and used when registering a key, which takes on its attributes. One test takes two
 * connections straight from NAESessionBase after a delete, to catch a connection being handed back
 * to the pool twice.
 */
package com.dalberex.security.nae;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.dalberex.internal.kmip.api.AttributeNames.KMIPAttribute;
import com.dalberex.internal.session.Connection;
import com.dalberex.security.nae.KMIPKeyFormatTypes.KeyFormatType;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * KMIPSecretData and KMIPTemplate jobs against the stand-in's KMIP port.
 */
public class KMIPObjectJobsTest {
	static KMIPSession session;

	@BeforeClass
	public static void start() throws Exception {
		StandIn.start("KMIP_Port=${kmipPort}");
		session = KMIPSession.getSession(StandIn.USER, StandIn.PASSWORD);
	}

	@Test
	public void secretDataIsKeptAndDestroyed() throws Exception {
		KMIPSecretData sd = new KMIPSecretData("pw1", KMIPSecretData.SecretDataType.Password, session);
		// register returns the uid that activate must echo later.
		String uid = sd.register("hunter2".getBytes(), new NAEParameterSpec("pw1", 0, null, session));
		assertArrayEquals("hunter2".getBytes(), sd.export());
		KMIPAttributes contact = new KMIPAttributes();
		contact.add(KMIPAttribute.ContactInformation, null, "ops");
		sd.addKMIPAttributes(contact);
		KMIPAttributes ask = new KMIPAttributes();
		ask.add(KMIPAttribute.ContactInformation);
		assertEquals("ops", sd.getKMIPAttributes(ask).getContactInformation());
		assertEquals(uid, sd.activate());
		sd.delete();
		// After delete, export gives null instead of throwing.
		assertNull(sd.export());
	}

	/** delete() hands its connection back to the pool once: two callers after it get two connections. */
	@Test
	public void deleteReturnsItsConnectionOnce() throws Exception {
		KMIPSecretData sd = new KMIPSecretData("pw2", KMIPSecretData.SecretDataType.Password, session);
		sd.register("hunter3".getBytes(), new NAEParameterSpec("pw2", 0, null, session));
		sd.delete();
		// If delete put its connection back twice, the pool could hand the same object to both
		// calls, and assertNotSame would catch it.
		Connection a = NAESessionBase.getConnection(session), b = NAESessionBase.getConnection(session);
		try {
			assertNotSame(a, b);
		} finally {
			NAESessionBase.freeConnectionImpl(session, a, false);
			if (b != a)
				NAESessionBase.freeConnectionImpl(session, b, false);
		}
	}

	@Test
	public void templateLendsItsAttributesToRegisteredKeys() throws Exception {
		KMIPAttributes attrs = new KMIPAttributes();
		attrs.add(KMIPAttribute.ContactInformation, null, "team");
		new KMIPTemplate(session, "t1", attrs).register();
		// A second object with the same name and no attributes reads the stored attributes back
		// through get.
		KMIPTemplate got = new KMIPTemplate(session, "t1");
		got.get();
		assertEquals("team", got.getAttributes().getContactInformation());

		NAEKey key = NAEKey.getSecretKey("tk1", session);
		// The template takes the place of a parameter spec, so the new key gets the template's
		// Contact Information, which is read back through a fresh lookup.
		key.registerKey(new byte[32], "tk1", KeyFormatType.Raw, got);
		KMIPAttributes ask = new KMIPAttributes();
		ask.add(KMIPAttribute.ContactInformation);
		assertEquals("team", NAEKey.getSecretKey("tk1", session).getKMIPAttributes(ask).getContactInformation());
		// Once destroyed, get on the same object must throw NAEException.
		got.destroy();
		try {
			got.get();
			fail("destroyed template found");
		} catch (NAEException expected) {
		}
	}
}
