package com.dalberex.security.nae;

import com.dalberex.internal.enums.AdminParams;
import com.dalberex.internal.enums.AdminRequest;
import com.dalberex.internal.session.Connection;
import com.dalberex.internal.xml.XMLForUserRequest;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * A change to one user, sent by NAEAdminRequestProcessor.modifyUser as a UserModifyRequest. It
 * carries the user name, the new password and, when given, the modify-user-info flag.
 */
public class NAEUserModifyRequest {

	private final String userName;

	private final String password;

	/** Null leaves the ModifyUserInfo element out of the request. */
	private final Boolean modifyUserInfo;

	/**
	 * A request that sets the password only.
	 */
	public NAEUserModifyRequest(String userName, String password) {
		this.userName = userName;
		this.password = password;
		this.modifyUserInfo = null;
	}

	/**
	 * A request that sets the password and the modify-user-info flag.
	 */
	public NAEUserModifyRequest(String userName, String password, boolean modifyUserInfo) {
		this.userName = userName;
		this.password = password;
		this.modifyUserInfo = modifyUserInfo;
	}

	/**
	 * Writes the request to the connection under the given request id. The flag is sent as the
	 * literal text "true" or "false".
	 *
	 * @throws NAEException if the user name or the password is null or empty; nothing is written
	 *             then
	 * @throws IOException if writing to the connection fails
	 */
	void write(Connection con, long requestId) throws IOException {
		if (StringUtils.isEmpty(userName)) {
			throw new NAEException("User Name can't be null or empty");
		}
		if (StringUtils.isEmpty(password)) {
			throw new NAEException("Password can't be null or empty");
		}

		Map<AdminParams, String> params = new HashMap<>();
		params.put(AdminParams.UserName, userName);
		params.put(AdminParams.Password, password);
		if (modifyUserInfo != null) {
			params.put(AdminParams.ModifyUserInfo, modifyUserInfo ? "true" : "false");
		}

		XMLForUserRequest.write(AdminRequest.ModifyUser, con, requestId, params);
	}
}
