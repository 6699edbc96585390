/*
 * Exercises NAEAdminRequestProcessor for user and group administration against the server started
 * by StandIn. Results are read back through its query methods, or by logging in with NAESession
 * and listing keys. The provider and the admin processor are static fields set up once for all
 * tests. One user exists from the start, which is why full user listings include it beside any
 * created user.
 */
package com.dalberex.security.nae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.KeyGenerator;

import com.dalberex.internal.jaxb.UserGroupQueryResponse;
import com.dalberex.internal.jaxb.UserQueryResponse;

import org.junit.BeforeClass;
import org.junit.Test;

/** User and group administration through NAEAdminRequestProcessor against the stand-in. */
public class AdminRequestTest {
	/**
	 * Returned by StandIn.start and needed for the JCE KeyGenerator lookup in the key owner test.
	 */
	private static DalberexProvider provider;
	private static NAEAdminRequestProcessor admin;

	@BeforeClass
	public static void start() throws Exception {
		provider = StandIn.start();
		admin = new NAEAdminRequestProcessor(StandIn.session());
	}

	/**
	 * Logging in and listing keys also checks the password: a wrong one throws NAEException, which
	 * wrongPasswordAndDuplicateUserFail relies on.
	 */
	private static List<String> keyNames(String user, String password) {
		List<String> names = new ArrayList<>();
		for (NAEKey k : NAEKey.getKeys(NAESession.getSession(user, password.toCharArray())))
			names.add(k.getName());
		return names;
	}

	/**
	 * Names in the order the server lists them. The assertions compare whole lists, so they depend
	 * on that order.
	 */
	private static List<String> users() {
		List<String> names = new ArrayList<>();
		for (UserQueryResponse.UserData u : admin.getAllUsers().getUserList())
			names.add(u.getUser());
		return names;
	}

	@Test
	public void usersAndGroupsAreCreatedChangedListedAndDeleted() {
		assertTrue(admin.createUser("carol", "pw1", true));
		assertTrue(keyNames("carol", "pw1").isEmpty());
		assertTrue(admin.changePassword("carol", "pw2"));
		assertTrue(admin.createGroup("ops"));
		// Two users are added at once. groupUserInfo returns them in sorted order, not in the
		// order given.
		assertTrue(admin.addUserToGroup("ops", Arrays.asList("carol", "alice")));
		assertEquals(Arrays.asList("alice", "carol"), admin.groupUserInfo("ops").getUserList());
		assertEquals(Arrays.asList("ops"), admin.getUserInfo("carol").getGroupList());
		// Removing one member leaves the other. getAllGroupInfo is read at index 0, so "ops" must
		// be the only group listed at this point.
		assertTrue(admin.removeUserFromGroup("ops", Arrays.asList("alice")));
		UserGroupQueryResponse.GroupData ops = admin.getAllGroupInfo().getGroupList().get(0);
		assertEquals("ops", ops.getGroup());
		assertEquals(Arrays.asList("carol"), ops.getUserList());
		// modifyUser sets a new password, and logging in with it proves the change took effect.
		assertTrue(admin.modifyUser(new NAEUserModifyRequest("carol", "pw3", false)));
		assertTrue(keyNames("carol", "pw3").isEmpty());
		assertEquals(Arrays.asList("alice", "carol"), users());
		// The group is deleted before the user. Afterwards the user list is back to the single
		// starting user.
		assertTrue(admin.deleteGroup("ops"));
		assertTrue(admin.deleteUser("carol"));
		assertEquals(Arrays.asList("alice"), users());
	}

	/** Names with XML markup characters go through create, group membership and login unchanged. */
	@Test
	public void namesWithAmpersandAndAngleBracketsWork() {
		String user = "x&y<z>", group = "R&D <ops>";
		assertTrue(admin.createUser(user, "pw", false));
		assertTrue(admin.createGroup(group));
		assertTrue(admin.addUserToGroup(group, Arrays.asList(user)));
		// Equality with the raw names shows the markup characters came back exactly as sent.
		assertEquals(Arrays.asList(user), admin.groupUserInfo(group).getUserList());
		assertEquals(Arrays.asList(group), admin.getUserInfo(user).getGroupList());
		assertTrue(users().contains(user));
		assertTrue(keyNames(user, "pw").isEmpty());
	}

	@Test
	public void wrongPasswordAndDuplicateUserFail() {
		assertTrue(admin.createUser("erin", "right", false));
		// Both jobs must throw NAEException: a login with the wrong password and a second
		// createUser with a name already taken. The AssertionError from fail is not caught, so a
		// job that succeeds fails the test.
		for (Runnable job : new Runnable[] { () -> keyNames("erin", "wrong"), () -> admin.createUser("erin", "x", false) })
			try {
				job.run();
				fail();
			} catch (NAEException expected) {
			}
	}

	@Test
	public void usersCreatedWithCustomAttributesShowThem() {
		// The value holds XML markup characters and must come back exactly in the toString form
		// "[{name,value}]".
		assertTrue(admin.createUser("frank", "pw", false, new CustomAttributes("team", "blue <&>", CustomAttributes.AttributeType.String)));
		assertTrue(admin.createUser("grace", "pw", false, new CustomAttributes("team", "red", CustomAttributes.AttributeType.String)));
		assertEquals("[{team,blue <&>}]", admin.getUserInfo("frank").getCustomAttribute().toString());
		java.util.Map<String, String> listed = new java.util.HashMap<>();
		for (UserQueryResponse.UserData u : admin.getAllUsers().getUserList())
			listed.put(u.getUser(), String.valueOf(u.getCustomAttribute()));
		assertEquals("[{team,blue <&>}]", listed.get("frank"));
		assertEquals("[{team,red}]", listed.get("grace"));
	}

	@Test
	public void changeKeyOwnerHandsTheKeyOver() throws Exception {
		KeyGenerator generator = KeyGenerator.getInstance("AES", provider);
		generator.init(new NAEParameterSpec("handed", true, true, 128, StandIn.session()));
		generator.generateKey();
		// This user is added on the server directly, not through the admin processor.
		StandIn.server.addUser("dave", "pw");
		assertFalse(keyNames("dave", "pw").contains("handed"));
		// After the change the key appears only for its new owner and is gone from the session
		// user's list.
		assertTrue(admin.changeKeyOwner("handed", "dave"));
		assertTrue(keyNames("dave", "pw").contains("handed"));
		assertFalse(keyNames(StandIn.USER, StandIn.PASSWORD).contains("handed"));
	}
}
