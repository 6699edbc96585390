/*
 * Exercises NAEKey's KMIP operations on one KMIPSession that start opens once for the class. One
 * test takes a registered key through Locate, export, adding, changing and removing an attribute,
 * Activate, Revoke and delete. The other wraps four KMIP jobs in
 * StandIn.assertJobReturnsItsConnection to check the session's connection pool. Each test uses its
 * own key names, so neither sees the other's keys.
 */
package com.dalberex.security.nae;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalberex.internal.kmip.api.AttributeNames.KMIPAttribute;
import com.dalberex.security.nae.KMIPKeyFormatTypes.KeyFormatType;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * NAEKey's KMIP jobs against the stand-in's KMIP port: Register, Locate, Get, the attribute
 * operations, Activate, Revoke and Destroy.
 */
public class KMIPKeyJobsTest {
	/**
	 * Shared by both tests; set once in start and never closed here.
	 */
	static KMIPSession session;

	@BeforeClass
	public static void start() throws Exception {
		StandIn.start("KMIP_Port=${kmipPort}");
		// The session is opened only after the server has been started with the KMIP_Port setting.
		session = KMIPSession.getSession(StandIn.USER, StandIn.PASSWORD);
	}

	@Test
	public void registeredKeyLivesThroughItsKmipLife() throws Exception {
		// Random material means the export check below can only pass if the server returns exactly
		// the bytes that were registered.
		byte[] raw = new byte[16];
		new java.security.SecureRandom().nextBytes(raw);
		NAEKey key = NAEKey.getSecretKey("reg1", session);
		// registerKey returns the server's uid. The permission names the group ops, which is read
		// back later as the key's Object Group.
		String uid = key.registerKey(raw, "AES", KeyFormatType.Raw,
				new NAEParameterSpec("reg1", true, true, 128, session, new NAEPermission[] { new NAEPermission("ops") }));
		assertEquals(uid, key.getUID());
		assertNull(key.getFingerprint());
		KMIPAttributes byName = new KMIPAttributes();
		byName.addName(KMIPAttribute.Name, "reg1");
		// Comparing against a singleton set also fails if a second object with the same name
		// exists.
		assertEquals(Collections.singleton(uid), key.locate(byName));
		assertArrayEquals(raw, key.export());

		KMIPAttributes contact = new KMIPAttributes();
		// A null index adds a new instance of the attribute; the modify below addresses instance 0
		// instead.
		contact.add(KMIPAttribute.ContactInformation, null, "alice@example");
		key.addKMIPAttributes(contact);
		assertTrue(key.listKMIPAttributes().contains("Contact Information"));
		// One request object asks for both attributes and is reused for every read below.
		KMIPAttributes ask = new KMIPAttributes();
		ask.add(KMIPAttribute.ContactInformation);
		ask.add(KMIPAttribute.ObjectGroup);
		assertEquals("alice@example", key.getKMIPAttributes(ask).getContactInformation());
		assertEquals("ops", key.getKMIPAttributes(ask).getObjectGroup().getObjectGroup());
		contact = new KMIPAttributes();
		contact.add(KMIPAttribute.ContactInformation, 0, "bob@example");
		key.modifyKMIPAttributes(contact);
		assertEquals("bob@example", key.getKMIPAttributes(ask).getContactInformation());
		// deleteKMIPAttributes returns one entry per removed instance, and afterwards the read
		// gives null.
		assertEquals(1, key.deleteKMIPAttributes(contact).size());
		assertNull(key.getKMIPAttributes(ask).getContactInformation());

		// activate and revoke each return the uid of the object they changed.
		assertEquals(uid, key.activate());
		assertEquals(uid, key.revoke(KMIPRevocationReasons.CessationOfOperation));
		key.delete();
		// A fresh lookup by name must throw NAEException once the key is deleted.
		try {
			NAEKey.getSecretKey("reg1", session).refreshKMIPInfo();
			fail("deleted key found");
		} catch (NAEException expected) {
		}
	}

	/** Register, Locate, a getUID that locates by name and a clone each give their connection back to the pool. */
	@Test
	public void kmipJobsGiveTheirConnectionBack() throws Exception {
		// early is created before the key exists, so its getUID has no stored uid and must locate
		// the key by name.
		NAEKey key = NAEKey.getSecretKey("reg2", session), early = NAEKey.getSecretKey("reg2", session);
		StandIn.assertJobReturnsItsConnection(session, () -> key.registerKey(new byte[16], "AES", KeyFormatType.Raw,
				new NAEParameterSpec("reg2", true, true, 128, session)));
		StandIn.assertJobReturnsItsConnection(session, () -> key.locate());
		StandIn.assertJobReturnsItsConnection(session, () -> early.getUID());
		// cloneKey returns nothing, so the lambda returns null to give the job a value.
		StandIn.assertJobReturnsItsConnection(session, () -> {
			key.cloneKey("reg2-clone");
			return null;
		});
		// The clone must export the same 16 bytes that were registered for reg2.
		assertArrayEquals(new byte[16], NAEKey.getSecretKey("reg2-clone", session).export());
	}
}
