/*
 * Stand-in for the key manager server (test and demo use only; not the real server).
 */
package com.dalberex.standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import com.dalberex.standin.ClientSession.Reply;
import com.dalberex.standin.WireReader.Element;

/**
 * User and group administration, random numbers and audit events of the stand-in. Only an authenticated
 * user may administer; users and groups live in the {@link StandInServer}.
 */
final class AdminRequests {

	private final ClientSession s;
	private final StandInServer server;

	private AdminRequests(ClientSession s, StandInServer server) {
		this.s = s;
		this.server = server;
	}

	static void register(ClientSession s, StandInServer server, Map<String, ClientSession.Handler> h) {
		AdminRequests a = new AdminRequests(s, server);
		h.put("UserCreateRequest", a::createUser);
		h.put("UserDeleteRequest", a::deleteUser);
		h.put("UserModifyRequest", a::modifyUser);
		h.put("UserInfoRequest", a::userInfo);
		h.put("UserQueryRequest", a::users);
		h.put("UserGroupCreateRequest", a::createGroup);
		h.put("UserGroupDeleteRequest", a::deleteGroup);
		h.put("UserGroupAddUsersRequest", (q, r) -> a.members(q, r, true));
		h.put("UserGroupRemoveUsersRequest", (q, r) -> a.members(q, r, false));
		h.put("UserGroupInfoRequest", a::groupInfo);
		h.put("UserGroupQueryRequest", a::groups);
		h.put("RandGenRequest", a::random);
		h.put("RecordEventRequest", a::recordEvent);
	}

	private void admin() throws Fault {
		if (s.user == null)
			throw new Fault(Fault.NOT_PERMITTED, "Administration needs an authenticated user");
	}

	private StandInServer.User user(Element req) throws Fault {
		admin();
		StandInServer.User u = server.users.get(String.valueOf(req.get("User")));
		if (u == null)
			throw new Fault(Fault.BAD_REQUEST, "No such user: " + req.get("User"));
		return u;
	}

	private static String password(Element req) {
		return new String(Base64.getMimeDecoder().decode(req.get("Base64Passwd")), StandardCharsets.UTF_8);
	}

	private void createUser(Element req, Reply r) throws Fault {
		admin();
		String name = req.get("User");
		StandInServer.User u = new StandInServer.User(name, password(req));
		u.modifyUserInfo = Boolean.parseBoolean(req.get("ModifyUserInfo"));
		Element attrs = req.find("CustomAttributeList");
		for (Element a : attrs == null ? List.<Element>of() : attrs.kids)
			u.attributes.put(a.get("Name"), a.get("Value"));
		if (name == null || name.isEmpty() || server.users.putIfAbsent(name, u) != null)
			throw new Fault(Fault.KEY_EXISTS, "User " + name + " already exists");
		r.ok();
	}

	private void deleteUser(Element req, Reply r) throws Fault {
		server.users.remove(user(req).name);
		r.ok();
	}

	private void modifyUser(Element req, Reply r) throws Fault {
		StandInServer.User u = user(req);
		u.password = password(req);
		if (req.has("ModifyUserInfo"))
			u.modifyUserInfo = Boolean.parseBoolean(req.get("ModifyUserInfo"));
		r.ok();
	}

	private void userInfo(Element req, Reply r) throws Fault {
		StandInServer.User u = user(req);
		r.ok().el("User", u.name);
		attributeList(groupList(r, u).el("ModifyUserInfo", String.valueOf(u.modifyUserInfo)), u);
	}

	private static Reply attributeList(Reply r, StandInServer.User u) {
		r.open("CustomAttributeList");
		for (Map.Entry<String, String> a : u.attributes.entrySet())
			r.open("CustomAttribute").el("Name", a.getKey()).el("Value", a.getValue()).close("CustomAttribute");
		return r.close("CustomAttributeList");
	}

	private static Reply groupList(Reply r, StandInServer.User u) {
		r.open("GroupList");
		for (String g : new TreeSet<>(u.groups))
			r.el("Group", g);
		return r.close("GroupList");
	}

	private void users(Element req, Reply r) throws Fault {
		admin();
		r.ok().open("UserDataList");
		for (String name : new TreeSet<>(server.users.keySet())) {
			StandInServer.User u = server.users.get(name);
			r.open("UserData").el("User", u.name).el("ModifyUserInfo", String.valueOf(u.modifyUserInfo));
			attributeList(groupList(r, u), u).close("UserData");
		}
		r.close("UserDataList");
	}

	private String group(Element req, boolean mustExist) throws Fault {
		admin();
		String g = req.get("Group");
		if (g == null || g.isEmpty() || (mustExist && !server.groups.contains(g)))
			throw new Fault(Fault.BAD_REQUEST, "No such group: " + g);
		return g;
	}

	private void createGroup(Element req, Reply r) throws Fault {
		if (!server.groups.add(group(req, false)))
			throw new Fault(Fault.KEY_EXISTS, "Group " + req.get("Group") + " already exists");
		r.ok();
	}

	private void deleteGroup(Element req, Reply r) throws Fault {
		String g = group(req, true);
		server.groups.remove(g);
		for (StandInServer.User u : server.users.values())
			u.groups.remove(g);
		r.ok();
	}

	private void members(Element req, Reply r, boolean add) throws Fault {
		String g = group(req, true);
		Element list = req.find("UserList");
		for (Element e : list == null ? List.<Element>of() : list.kids) {
			StandInServer.User u = server.users.get(e.text);
			if (u == null)
				throw new Fault(Fault.BAD_REQUEST, "No such user: " + e.text);
			if (add)
				u.groups.add(g);
			else
				u.groups.remove(g);
		}
		r.ok();
	}

	private Reply userList(Reply r, String group) {
		r.el("Group", group).open("UserList");
		for (String name : new TreeSet<>(server.users.keySet()))
			if (server.users.get(name).groups.contains(group))
				r.el("User", name);
		return r.close("UserList");
	}

	private void groupInfo(Element req, Reply r) throws Fault {
		userList(r.ok(), group(req, true));
	}

	private void groups(Element req, Reply r) throws Fault {
		admin();
		r.ok().open("GroupDataList");
		for (String g : new TreeSet<>(server.groups))
			userList(r.open("GroupData"), g).close("GroupData");
		r.close("GroupDataList");
	}

	/** RandGenRequest: the response, then a data section of exactly Size random bytes in 4096-byte pieces. */
	private void random(Element req, Reply r) throws Fault {
		int size = req.getInt("Size", 0);
		if (size <= 0)
			throw new Fault(Fault.BAD_REQUEST, "Bad random size " + size);
		byte[] bytes = new byte[size];
		KeyVault.RANDOM.nextBytes(bytes);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.writeBytes(ClientSession.ascii("<Data>"));
		for (int off = 0; off < size; off += 4096) {
			int n = Math.min(4096, size - off);
			data.writeBytes(ClientSession.ascii("<Size>" + n + "</Size>"));
			data.write(bytes, off, n);
		}
		data.writeBytes(ClientSession.ascii("</Data>"));
		r.ok().suffix = new String(data.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	/** RecordEventRequest: the Base64 message goes to the stand-in's event log. */
	private void recordEvent(Element req, Reply r) throws Fault {
		Element m = req.find("Message");
		if (m == null || m.text.isEmpty())
			throw new Fault(Fault.BAD_REQUEST, "Empty event message");
		server.event("record event: " + new String(Base64.getMimeDecoder().decode(m.text), StandardCharsets.ISO_8859_1));
		r.ok();
	}
}
