/*
 * Builds user-group admin requests as XML and writes them to a connection's output stream. write
 * chooses the request kind from the AdminRequest ordinal. It then emits the request's open tag,
 * the request ID, and any group or user elements taken from params, using the shared static tag
 * arrays and passing every caller-supplied name through escapeXml. The whole request is flushed
 * once at the end. Only the group-name and user-list entries of params are read, so callers must
 * fill whichever of these the chosen kind uses.
 */
package com.dalberex.internal.xml;

import com.dalberex.internal.enums.AdminParams;
import com.dalberex.internal.enums.AdminRequest;
import com.dalberex.internal.ilc.DalberexConstants;
import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.session.Connection;
import com.dalberex.security.nae.DalberexProvider;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * Writes user-group admin requests as XML built by hand, one element per line.
 */
public class XMLForGroupRequest {

	private static final DalberexLogger logger = new DalberexLogger("com.dalberex.internal.xml.XMLForGroupRequest");
	
	static final byte[] idOpenTag = DalberexProvider.toByteArray("<ID>");
	/**
	 * Close tags end with "\n", so each element sits on its own line.
	 */
	static final byte[] idCloseTag = DalberexProvider.toByteArray("</ID>\n");
	/**
	 * Each open and close pair wraps one element. The arrays are converted once at class load and
	 * shared by every write call, so changing the contents of one changes every later request.
	 */
	static final byte[] userOpenTag = DalberexProvider.toByteArray("<User>");
	static final byte[] userCloseTag = DalberexProvider.toByteArray("</User>\n");
	static final byte[] base64PasswdOpenTag = DalberexProvider.toByteArray("<Base64Passwd>");
	static final byte[] base64PasswdCloseTag = DalberexProvider.toByteArray("</Base64Passwd>\n");
	static final byte[] modifyUserInfoOpenTag = DalberexProvider.toByteArray("<ModifyUserInfo>");
	static final byte[] modifyUserInfoCloseTag = DalberexProvider.toByteArray("</ModifyUserInfo>\n");
	static final byte[] keyModifyRequestOpenTag = DalberexProvider.toByteArray("<KeyModifyRequest>");
	static final byte[] keyModifyRequestCloseTag = DalberexProvider.toByteArray("</KeyModifyRequest>\n");
	static final byte[] keyNameOpenTag = DalberexProvider.toByteArray("<KeyName>");
	static final byte[] keyNameCloseTag = DalberexProvider.toByteArray("</KeyName>\n");
	static final byte[] ownerOpenTag = DalberexProvider.toByteArray("<Owner>");
	static final byte[] ownerCloseTag = DalberexProvider.toByteArray("</Owner>\n");
	static final byte[] groupCreateRequestOpenTag = DalberexProvider.toByteArray("<UserGroupCreateRequest>");
	static final byte[] groupCreateRequestCloseTag = DalberexProvider.toByteArray("</UserGroupCreateRequest>\n");
	static final byte[] groupDeleteRequestOpenTag = DalberexProvider.toByteArray("<UserGroupDeleteRequest>");
	static final byte[] groupDeleteRequestCloseTag = DalberexProvider.toByteArray("</UserGroupDeleteRequest>\n");
	static final byte[] groupAddUsersRequestOpenTag = DalberexProvider.toByteArray("<UserGroupAddUsersRequest>");
	static final byte[] groupAddUsersRequestCloseTag = DalberexProvider.toByteArray("</UserGroupAddUsersRequest>\n");
	static final byte[] groupRemoveUsersRequestOpenTag = DalberexProvider.toByteArray("<UserGroupRemoveUsersRequest>");
	static final byte[] groupRemoveUsersRequestCloseTag = DalberexProvider.toByteArray("</UserGroupRemoveUsersRequest>\n");
	static final byte[] groupInfoRequestOpenTag = DalberexProvider.toByteArray("<UserGroupInfoRequest>");
	static final byte[] groupInfoRequestCloseTag = DalberexProvider.toByteArray("</UserGroupInfoRequest>\n");
	static final byte[] groupQueryRequestOpenTag = DalberexProvider.toByteArray("<UserGroupQueryRequest>");
	static final byte[] groupQueryRequestCloseTag = DalberexProvider.toByteArray("</UserGroupQueryRequest>\n");
	static final byte[] groupListOpenTag = DalberexProvider.toByteArray("<GroupList>");
	static final byte[] groupListCloseTag = DalberexProvider.toByteArray("</GroupList>\n");
	static final byte[] groupOpenTag = DalberexProvider.toByteArray("<Group>");
	static final byte[] groupCloseTag = DalberexProvider.toByteArray("</Group>\n");
	static final byte[] userListOpenTag = DalberexProvider.toByteArray("<UserList>");
	static final byte[] userListCloseTag = DalberexProvider.toByteArray("</UserList>\n");
	
	/**
	 * Ordinals map to kinds as follows: 5 create, 6 delete, 7 add users, 8 remove users, 9 info
	 * and 10 query. Any IOException from the stream propagates directly and skips the exit log.
	 */
	public static void write(AdminRequest type, Connection con, long requestId, Map<AdminParams, Object> params)
			throws IOException {
		
		logger.entry("write");
		logger.info("write", "writing GroupRequest");
		
		// The stream is fetched once, and every element of the request is written to it before the
		// single flush below.
		OutputStream os = con.getOutputStream();
		con.closeBatch();
		
		// request kinds are selected by their position in AdminRequest
		switch (type.ordinal()) {
		// These numbers are AdminRequest ordinals. Adding or reordering constants in that enum
		// silently changes which request is written.
		case 5:
			os.write(groupCreateRequestOpenTag);
			os.write(idOpenTag);
			os.write(longToBytes(requestId));
			os.write(idCloseTag);
			os.write(groupOpenTag);
			// The group name must be present in params as a String under
			// DalberexConstants.getGroup().
			os.write(DalberexProvider.toByteArray(escapeXml((String) params.get(DalberexConstants.getGroup()))));
			os.write(groupCloseTag);
			os.write(groupCreateRequestCloseTag);
			break;
		case 6:
			os.write(groupDeleteRequestOpenTag);
			os.write(idOpenTag);
			os.write(longToBytes(requestId));
			os.write(idCloseTag);
			os.write(groupOpenTag);
			os.write(DalberexProvider.toByteArray(escapeXml((String) params.get(DalberexConstants.getGroup()))));
			os.write(groupCloseTag);
			os.write(groupDeleteRequestCloseTag);
			break;
		case 7:
			os.write(groupAddUsersRequestOpenTag);
			os.write(idOpenTag);
			os.write(longToBytes(requestId));
			os.write(idCloseTag);
			os.write(groupOpenTag);
			os.write(DalberexProvider.toByteArray(escapeXml((String) params.get(DalberexConstants.getGroup()))));
			os.write(groupCloseTag);
			os.write(userListOpenTag);
			@SuppressWarnings("unchecked")
			List<String> userList = (List<String>) params.get(DalberexConstants.getUserlist());
			// The user list must be present under DalberexConstants.getUserlist(). A null list
			// makes this loop throw a NullPointerException, while null entries are skipped. For
			// example, ["ann", null, "bo"] writes two User elements, and an empty list yields an
			// empty UserList element.
			for (String user : userList) {
				if (user != null) {
					os.write(userOpenTag);
					os.write(DalberexProvider.toByteArray(escapeXml(user)));
					os.write(userCloseTag);
				}
			}
			os.write(userListCloseTag);
			os.write(groupAddUsersRequestCloseTag);
			break;
		case 8:
			os.write(groupRemoveUsersRequestOpenTag);
			os.write(idOpenTag);
			os.write(longToBytes(requestId));
			os.write(idCloseTag);
			os.write(groupOpenTag);
			os.write(DalberexProvider.toByteArray(escapeXml((String) params.get(DalberexConstants.getGroup()))));
			os.write(groupCloseTag);
			os.write(userListOpenTag);
			@SuppressWarnings("unchecked")
			List<String> removeUserList = (List<String>) params.get(DalberexConstants.getUserlist());
			// Removal follows the same list rules as the add-users case: the list must not be
			// null, and null entries are skipped.
			for (String user : removeUserList) {
				if (user != null) {
					os.write(userOpenTag);
					os.write(DalberexProvider.toByteArray(escapeXml(user)));
					os.write(userCloseTag);
				}
			}
			os.write(userListCloseTag);
			os.write(groupRemoveUsersRequestCloseTag);
			break;
		case 9:
			os.write(groupInfoRequestOpenTag);
			os.write(idOpenTag);
			os.write(longToBytes(requestId));
			os.write(idCloseTag);
			os.write(groupOpenTag);
			os.write(DalberexProvider.toByteArray(escapeXml((String) params.get(DalberexConstants.getGroup()))));
			os.write(groupCloseTag);
			os.write(groupInfoRequestCloseTag);
			break;
		case 10:
			os.write(groupQueryRequestOpenTag);
			os.write(idOpenTag);
			os.write(longToBytes(requestId));
			os.write(idCloseTag);
			// A group query carries only the request ID.
			os.write(groupQueryRequestCloseTag);
			break;
		// An unmatched ordinal writes nothing, but the stream is still flushed.
		default:
			break;
		}
	
		
		// The request is flushed as a whole after all of its elements are written.
		os.flush();
		logger.exit("writing end");
	}
	
	/**
	 * Uses the same string-to-bytes conversion that write applies to element text.
	 */
	public static byte[] convertToByte(String value) {
		return DalberexProvider.toByteArray(value);
	}

	private static byte[] longToBytes(long value) {
		// The ID is sent as decimal text; for example, 42 becomes "42".
		return DalberexProvider.toByteArray(Long.toString(value));
	}

	/**
	 * Returns null for null input, leaving the caller to handle it. Only ampersand and the two
	 * angle brackets are replaced, and quotes pass through unchanged.
	 */
	static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		// The ampersand is replaced first so the ampersands of the entities added afterwards are
		// not escaped again. For example, "a<b&c" becomes "a&lt;b&amp;c", whereas replacing it
		// last would turn "&lt;" into "&amp;lt;".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
