/*
 * Sends user, group and key-owner administration requests over a connection obtained for the
 * stored NAESession, and turns each reply into a boolean or a parsed response object. Most public
 * methods follow one sequence: open a connection through NAESessionBase, reject a null one, draw a
 * request id from it and reject a negative one, check arguments, write the XML request, then give
 * the same id to a response processor so it can match the reply. Any exception is logged and
 * rethrown as a new NAEException built from its message. Each method's finally block frees the
 * connection, whether the call succeeded or failed.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.enums.AdminParams;
import com.dalberex.internal.enums.AdminRequest;
import com.dalberex.internal.enums.AdminRequestTags;
import com.dalberex.internal.ilc.DalberexConstants;
import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.ilc.DalberexUtils;
import com.dalberex.internal.jaxb.UserGroupInfoResponse;
import com.dalberex.internal.jaxb.UserGroupQueryResponse;
import com.dalberex.internal.jaxb.UserInfoResponse;
import com.dalberex.internal.jaxb.UserQueryResponse;
import com.dalberex.internal.session.Connection;
import com.dalberex.internal.session.Session;
import com.dalberex.internal.xml.GroupRequestProcessor;
import com.dalberex.internal.xml.UserResponseProcessor;
import com.dalberex.internal.xml.XMLException;
import com.dalberex.internal.xml.XMLForGroupRequest;
import com.dalberex.internal.xml.XMLForUserRequest;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class NAEAdminRequestProcessor {
	/**
	 * Shared by all instances; every call passes its method name as the first argument, so entries
	 * can be told apart under this fixed logger name.
	 */
	private static final DalberexLogger logger = new DalberexLogger(
			"com.dalberex.security.admin.mgmt.NAEAdminRequestProcessor");

	/**
	 * Handed to NAESessionBase.getConnection on every request; it may be null because the
	 * constructor skips validation for null.
	 */
	private NAESession session = null;

	/**
	 * A non-null session is validated once, here, not again on each request; a null session is
	 * stored as is.
	 */
	public NAEAdminRequestProcessor(NAESession session) {
		if (session != null) {
			session.validate();
		}
		this.session = session;

	}

	/* Create User Section Start */ 

	public boolean createUser(String userName, String password, boolean modifyUserInfo) {
		// Delegates with null custom attributes, so the request carries only name, password and
		// the modify flag.
		return this.createUser(userName, password, modifyUserInfo, null);
	}

	/**
	 * The connection is opened and a request id drawn before the name and password checks, so even
	 * an empty argument takes a connection, which finally then frees. The method returns true once
	 * processResponse returns normally; every failure surfaces as NAEException, so false is never
	 * returned.
	 */
	public boolean createUser(String userName, String password, boolean modifyUserInfo, CustomAttributes custattrs) {
		logger.info("createUser", "create creation request. session: " + session);

		Connection con = null;
		boolean _flag = false;
		try {
			con = openConnection(session);
			validateConnection(con);
			long requestId = nextRequestId(con);
			// A negative id raises IllegalArgumentException, which the generic catch below turns
			// into NAEException.
			validateRequestId(requestId);
		
			if (StringUtils.isEmpty(userName)) {
				throw new NAEException("User Name can't be null or empty"); 
			}
			if (StringUtils.isEmpty(password)) {
				throw new NAEException("Password can't be null or empty"); 
			}	
			
			Map<AdminParams, String> params = new HashMap<>();
			params.put(AdminParams.UserName, userName);
			params.put(AdminParams.Password, password);
			// The boolean is sent as the literal text "true" or "false".
			params.put(AdminParams.ModifyUserInfo, modifyUserInfo? "true":"false");
			
			XMLForUserRequest.write(AdminRequest.CreateUser, con, requestId, params, custattrs);

			/**
			 * Process response 
			 */

			UserResponseProcessor response = new UserResponseProcessor(AdminRequestTags.UserCreateResponse);
			// The id written with the request is passed again as a string so the processor can
			// pair the reply with this request.
			response.processResponse(con, Long.toString(requestId));
			_flag = true;
		} catch (NAEException e) {
			logger.error("createUser", "got exception", e);
			// The new exception is built from the message alone, so the caught exception and its
			// stack trace reach only the log, not the caller.
			throw new NAEException(e.getMessage());

		} catch (Exception e) {
			logger.error("createUser", "got exception", e);
			throw new NAEException(e.getMessage());
		} finally {
		
			// Runs on success and on failure; con is still null if openConnection threw, and
			// releaseConnection skips null.
			releaseConnection(con);
		}
		return _flag;
	}

	/* Create User section End */

	/* Change Key Owner section Start */

	/**
	 * owner gets an explicit empty check, while keyName is left to validateKeyName. Both are
	 * checked before a connection is taken. A single catch turns every exception, including
	 * validation failures, into NAEException. Returns true or throws.
	 */
	public boolean changeKeyOwner(String keyName, String owner) {
		logger.info("changeKeyOwner", "changeKeyOwner request. session: " + session);

		Connection con = null;
		boolean _flag = false;
		try {
			if (StringUtils.isEmpty(owner)) {
				throw new NAEException("Owner can't be null or empty");
			}
			DalberexUtils.validate(owner);
			DalberexUtils.validateKeyName(keyName);

			con = openConnection(session);
			validateConnection(con);
			long requestId = nextRequestId(con);
			validateRequestId(requestId);

			Map<AdminParams, String> params = new HashMap<>();
			// These map keys come from DalberexConstants, and this write call passes no
			// custom-attribute argument.
			params.put(DalberexConstants.getKeyname(), keyName);
			params.put(DalberexConstants.getOwner(), owner);

			XMLForUserRequest.write(AdminRequest.ChangeKeyOwner, con, requestId, params);
			// A key owner change is answered under KeyModifyResponse rather than a user tag, so
			// the processor is built with that tag.
			UserResponseProcessor response = new UserResponseProcessor(AdminRequestTags.KeyModifyResponse);
			response.processResponse(con, Long.toString(requestId));
			_flag = true;

		} catch (Exception e) {
			logger.error("changeKeyOwner", "got exception", e);
			throw new NAEException(e.getMessage());
		} finally {
			releaseConnection(con);
		}
		return _flag;
	}

	/* Change Key Owner section End */
	
	/* Delete User section Start */
	
	
	public boolean deleteUser(String userName) {
		// Same sequence as createUser, but only the user name is sent; returns true or throws
		// NAEException.
		logger.info("deleteUser", "create creation request. session: " + session);

		Connection con = null;
		boolean _flag = false;
		try {
			con = openConnection(session);
			validateConnection(con);
			long requestId = nextRequestId(con);
			validateRequestId(requestId);
		
			if (StringUtils.isEmpty(userName)) {
				throw new NAEException("User Name can't be null or empty"); 
			}
				
			Map<AdminParams, String> params = new HashMap<>();
			params.put(AdminParams.UserName, userName);
	
			XMLForUserRequest.write(AdminRequest.DeleteUser, con, requestId, params);

			/**
			 * Process response 
			 */

			UserResponseProcessor response = new UserResponseProcessor(AdminRequestTags.UserDeleteResponse);
			response.processResponse(con, Long.toString(requestId));
			_flag = true;
		} catch (NAEException e) {
			logger.error("deleteUser", "got exception", e);
			throw new NAEException(e.getMessage());

		} catch (Exception e) {
			logger.error("deleteUser", "got exception", e);
			throw new NAEException(e.getMessage());
		} finally {
			releaseConnection(con);
		}
		return _flag;

	}
	
	
	/* Delete User section End */
	
	/* change Password section Start */
	
	
	public boolean changePassword(String userName , String password) {
		// Sends a ModifyUser request with name and password only, with no ModifyUserInfo entry;
		// the reply is read under UserModifyResponse.
		logger.info("changePassword", "create creation request. session: " + session);

		Connection con = null;
		
		boolean _flag = false;
		try {
			con = openConnection(session);
			validateConnection(con);
			long requestId = nextRequestId(con);
			validateRequestId(requestId);
		
			if (StringUtils.isEmpty(userName)) {
				throw new NAEException("User Name can't be null or empty"); 
			}
			if (StringUtils.isEmpty(password)) {
				throw new NAEException("Password can't be null or empty"); 
			}	
			
			Map<AdminParams, String> params = new HashMap<>();
			params.put(AdminParams.UserName, userName);
			params.put(AdminParams.Password, password);
		
			XMLForUserRequest.write(AdminRequest.ModifyUser, con, requestId, params);

			/**
			 * Process response 
			 */

			UserResponseProcessor response = new UserResponseProcessor(AdminRequestTags.UserModifyResponse);
			response.processResponse(con, Long.toString(requestId));
			_flag = true;
		} catch (NAEException e) {
			logger.error("changePassword", "got exception", e);
			throw new NAEException(e.getMessage());

		} catch (Exception e) {
			logger.error("changePassword", "got exception", e);
			throw new NAEException(e.getMessage());
		} finally {
			
			releaseConnection(con);
		}
		return _flag;
	}
	public boolean changePassword(String userName , String password, boolean modifyUserInfo) {
		// Same as the two-argument form, but also sends ModifyUserInfo as the text "true" or
		// "false".
		logger.info("changePassword", "create creation request. session: " + session);

		Connection con = null;
		
		boolean _flag = false;
		try {
			con = openConnection(session);
			validateConnection(con);
			long requestId = nextRequestId(con);
			validateRequestId(requestId);
		
			if (StringUtils.isEmpty(userName)) {
				throw new NAEException("User Name can't be null or empty"); 
			}
			if (StringUtils.isEmpty(password)) {
				throw new NAEException("Password can't be null or empty"); 
			}	
			
			Map<AdminParams, String> params = new HashMap<>();
			params.put(AdminParams.UserName, userName);
			params.put(AdminParams.Password, password);
			params.put(AdminParams.ModifyUserInfo, modifyUserInfo? "true":"false");

			XMLForUserRequest.write(AdminRequest.ModifyUser, con, requestId, params);

			/**
			 * Process response 
			 */

			UserResponseProcessor response = new UserResponseProcessor(AdminRequestTags.UserModifyResponse);
			response.processResponse(con, Long.toString(requestId));
			_flag = true;
		} catch (NAEException e) {
			logger.error("changePassword", "got exception", e);
			throw new NAEException(e.getMessage());

		} catch (Exception e) {
			logger.error("changePassword", "got exception", e);
			throw new NAEException(e.getMessage());
		} finally {
		
			releaseConnection(con);
		}
		return _flag;
	}
	
	/* change Password section End */
	
	/* userInfo section Start */
	
	public UserInfoResponse getUserInfo(String userName ) {
		// Stays null if the processor finished without putting an entry under
		// AdminParams.UserInfo.
		UserInfoResponse userInfo = null;
		logger.info("getUserInfo", "create creation request. session: " + session);

		Connection con = null;
		
		
		try {
			con = openConnection(session);
			validateConnection(con);
			long requestId = nextRequestId(con);
			validateRequestId(requestId);
				
			if (StringUtils.isEmpty(userName)) {
				throw new NAEException("User Name can't be null or empty"); 
			}
						
			Map<AdminParams, String> params = new HashMap<>();
			params.put(AdminParams.UserName, userName);

			XMLForUserRequest.write(AdminRequest.UserInfoRequest, con, requestId, params);
			
			Map<AdminParams, Object> responseparams = new HashMap<>();
			// The processor receives this empty map, and the result is read back from it
			// afterwards by key; a missing entry gives null, not an error.
			UserResponseProcessor response = new UserResponseProcessor(AdminRequestTags.UserInfoResponse, responseparams);
			response.processResponse(con, Long.toString(requestId));
			// A value of another type under this key throws ClassCastException, which the generic
			// catch turns into NAEException.
			userInfo = (UserInfoResponse) responseparams.get(AdminParams.UserInfo);
		} catch (NAEException e) {
			logger.error("getUserInfo", "got exception", e);
			throw new NAEException(e.getMessage());

		} catch (Exception e) {
			logger.error("getUserInfo", "got exception", e);
			throw new NAEException(e.getMessage());
		} finally {
		
			releaseConnection(con);
		}
		return userInfo;
	}
	

	public UserQueryResponse getAllUsers( ) {
		logger.info("getAllUsers", "create creation request. session: " + session);

		Connection con = null;
		
		// Assigned only inside try; every other path throws, so the return is reached only after
		// assignment.
		UserQueryResponse queryInfo ;
		try {
			con = openConnection(session);
			validateConnection(con);
			long requestId = nextRequestId(con);
			validateRequestId(requestId);
			

			// The all-users query carries no parameters, so null is passed in place of the map.
			XMLForUserRequest.write(AdminRequest.AllUserInfo, con, requestId,null);
			
			
			Map<AdminParams, Object> responseparams = new HashMap<>();
			UserResponseProcessor response = new UserResponseProcessor(AdminRequestTags.UserQueryResponse, responseparams);
			response.processResponse(con, Long.toString(requestId));
			// Null if the processor stored nothing under AdminParams.AllUser.
			queryInfo = (UserQueryResponse) responseparams.get(AdminParams.AllUser);	
		} catch (NAEException e) {
			logger.error("getAllUsers", "got exception", e);
			throw new NAEException(e.getMessage());

		} catch (Exception e) {
			logger.error("getAllUsers", "got exception", e);
			throw new NAEException(e.getMessage());
		} finally {
		
			releaseConnection(con);
		}
		return queryInfo ;
	}
	
	/* userInfo section End */
		
	/* Group section Start */ 

	 public boolean createGroup(String groupName) {
		// Group operations use XMLForGroupRequest and GroupRequestProcessor instead of the user
		// classes, with the same open, id, write, process and release order.
		logger.info("createGroup", "create creation request. session: " + session);

		Connection con = null;
		boolean _flag = false;
		try {
			con = openConnection(session);
			validateConnection(con);
			long requestId = nextRequestId(con);
			validateRequestId(requestId);
		
			if (StringUtils.isEmpty(groupName)) {
				throw new NAEException("Group Name can't be null or empty"); 
			}
			
			// The map is Object-valued because group requests can also carry a list, as
			// addUserToGroup does.
			Map<AdminParams, Object> params = new HashMap<>();
			
			params.put(AdminParams.Group, groupName);
			
			
			XMLForGroupRequest.write(AdminRequest.CreateGroup, con, requestId, params);

			/**
			 * Process response 
			 */

			GroupRequestProcessor response = new GroupRequestProcessor(AdminRequestTags.UserGroupCreateResponse);
			response.processResponse(con, Long.toString(requestId));
			_flag = true;
		} catch (NAEException e) {
			logger.error("createGroup", "got exception", e);
			throw new NAEException(e.getMessage());

		} catch (Exception e) {
			logger.error("createGroup", "got exception", e);
			throw new NAEException(e.getMessage());
		} finally {
			
			releaseConnection(con);
		}
		return _flag;
	}

	
	 public boolean deleteGroup(String groupName) {
			// Mirrors createGroup with the DeleteGroup request and the UserGroupDeleteResponse
			// tag; returns true or throws.
			logger.info("deleteGroup", "create creation request. session: " + session);

			Connection con = null;
			boolean _flag = false;
			try {
				con = openConnection(session);
				validateConnection(con);
				long requestId = nextRequestId(con);
				validateRequestId(requestId);
			
				if (StringUtils.isEmpty(groupName)) {
					throw new NAEException("Group Name can't be null or empty"); 
				}
				
				Map<AdminParams, Object> params = new HashMap<>();
				
				params.put(AdminParams.Group, groupName);
				
				
				XMLForGroupRequest.write(AdminRequest.DeleteGroup, con, requestId, params);

				/**
				 * Process response 
				 */

				GroupRequestProcessor response = new GroupRequestProcessor(AdminRequestTags.UserGroupDeleteResponse);
				response.processResponse(con, Long.toString(requestId));
				_flag = true;
			} catch (NAEException e) {
				logger.error("deleteGroup", "got exception", e);
				throw new NAEException(e.getMessage());

			} catch (Exception e) {
				logger.error("deleteGroup", "got exception", e);
				throw new NAEException(e.getMessage());
			} finally {
				
				releaseConnection(con);
			}
			return _flag;
		}

	
	

	 /* AddUserToGroup */

	 public boolean addUserToGroup(String groupName, List<String> userList) {
		// Adds the listed users to the named group; both the name and the list must be non-empty.
		logger.info("addUserToGroup", "create creation request. session: " + session);

		Connection con = null;
		boolean _flag = false;
		try {
			con = openConnection(session);
			validateConnection(con);
			long requestId = nextRequestId(con);
			validateRequestId(requestId);
		
			if (StringUtils.isEmpty(groupName)) {
				throw new NAEException("Group Name can't be null or empty"); 
			}
			// Only a null or empty list is rejected; null, empty or duplicate names inside the
			// list are not checked here.
			if (userList == null || userList.isEmpty()) {
				throw new NAEException("User List can't be null or empty"); 
			}
							
			Map<AdminParams, Object> params = new HashMap<>();
			
			params.put(AdminParams.Group, groupName);
			params.put(AdminParams.UserList, userList);
			
			
			XMLForGroupRequest.write(AdminRequest.AddUserToGroup, con, requestId, params);

			/**
			 * Process response 
			 */

			GroupRequestProcessor response = new GroupRequestProcessor(AdminRequestTags.UserGroupAddUsersResponse);
			response.processResponse(con, Long.toString(requestId));
			_flag = true;
		} catch (NAEException e) {
			logger.error("addUserToGroup", "got exception", e);
			throw new NAEException(e.getMessage());

		} catch (Exception e) {
			logger.error("addUserToGroup", "got exception", e);
			throw new NAEException(e.getMessage());
		} finally {
			
			releaseConnection(con);
		}
		return _flag;
	}

	 /* #addUserToGroup */

	 /* RemoveUserFromGroup */
	 
	 public boolean removeUserFromGroup(String groupName, List<String> userList) {
			// Mirrors addUserToGroup with the RemoveUserFromGroup request and the
			// UserGroupRemoveUsersResponse tag.
			logger.info("createUserRequest", "create creation request. session: " + session);

			Connection con = null;
			boolean _flag = false;
			try {
				con = openConnection(session);
				validateConnection(con);
				long requestId = nextRequestId(con);
				validateRequestId(requestId);
			
				if (StringUtils.isEmpty(groupName)) {
					throw new NAEException("Group Name can't be null or empty"); 
				}
				if (userList == null || userList.isEmpty()) {
					throw new NAEException("User List can't be null or empty"); 
				}
							
				Map<AdminParams, Object> params = new HashMap<>();
					
				params.put(AdminParams.Group, groupName);
				params.put(AdminParams.UserList, userList);
					
					
				XMLForGroupRequest.write(AdminRequest.RemoveUserFromGroup, con, requestId, params);

				/**
				 * Process response 
				 */

				GroupRequestProcessor response = new GroupRequestProcessor(AdminRequestTags.UserGroupRemoveUsersResponse);
				response.processResponse(con, Long.toString(requestId));
				_flag = true;
			} catch (NAEException e) {
				logger.error("removeUserFromGroup", "got exception", e);
				throw new NAEException(e.getMessage());

			} catch (Exception e) {
				logger.error("removeUserFromGroup", "got exception", e);
				throw new NAEException(e.getMessage());
			} finally {
				
				releaseConnection(con);
			}
			return _flag;
	}
	 
	 /* #RemoveUserFromGroup */
	 
	 /* UserGroupInfo */
	 
	 public UserGroupInfoResponse groupUserInfo(String groupName) {
			// Returns the parsed membership details for one group, read from the map the processor
			// receives.
			logger.info("createUserRequest", "create creation request. session: " + session);

			Connection con = null;
			UserGroupInfoResponse userGroupInfoResponse ;
			try {
				con = openConnection(session);
				validateConnection(con);
				long requestId = nextRequestId(con);
				validateRequestId(requestId);
			
				if (StringUtils.isEmpty(groupName)) {
					throw new NAEException("Group Name can't be null or empty"); 
				}
				Map<AdminParams, Object> params = new HashMap<>();
				// Only the group name is sent; no user list goes with this query.
				params.put(AdminParams.Group, groupName);
				
				XMLForGroupRequest.write(AdminRequest.UserGroupInfo, con, requestId, params );

				Map<AdminParams, Object> resparams = new HashMap<>();
				GroupRequestProcessor response =  new GroupRequestProcessor(AdminRequestTags.UserGroupInfoResponse,resparams);
				response.processResponse(con, Long.toString(requestId));
				// Null if the processor stored nothing under AdminParams.GroupUserInfo; a value of
				// another type fails the cast and becomes NAEException.
				userGroupInfoResponse = (UserGroupInfoResponse) resparams.get(AdminParams.GroupUserInfo);
			} catch (NAEException e) {
				logger.error("groupUserInfo", "got exception", e);
				throw new NAEException(e.getMessage());

			} catch (Exception e) {
				logger.error("groupUserInfo", "got exception", e);
				throw new NAEException(e.getMessage());
			} finally {
				
				releaseConnection(con);
			}
			return userGroupInfoResponse;
	 }
	 /* #UserGroupInfo */
	 
	 /* AllGroupInfo */
	 public UserGroupQueryResponse getAllGroupInfo() {
			// Queries all groups; like getAllUsers, it takes no arguments and does no argument
			// checks.
			logger.info("createUserRequest", "create creation request. session: " + session);

			Connection con = null;
			UserGroupQueryResponse queryResponse ;
			
			try {
				con = openConnection(session);
				validateConnection(con);
				long requestId = nextRequestId(con);
				validateRequestId(requestId);
								
				// No request parameters, so null is passed in place of the map.
				XMLForGroupRequest.write(AdminRequest.AllGroupInfo, con, requestId, null );

				Map<AdminParams, Object> resparams = new HashMap<>();
				GroupRequestProcessor response =  new GroupRequestProcessor(AdminRequestTags.UserGroupQueryResponse,resparams);
				response.processResponse(con, Long.toString(requestId));
				// Read back under AdminParams.AllGroupUserInfo; null if the processor stored
				// nothing there.
				queryResponse = (UserGroupQueryResponse) resparams.get(AdminParams.AllGroupUserInfo);
				
			} catch (NAEException e) {
				logger.error("getAllGroupInfo", "got exception", e);
				throw new NAEException(e.getMessage());

			} catch (Exception e) {
				logger.error("getAllGroupInfo", "got exception", e);
				throw new NAEException(e.getMessage());
			} finally {
				
				releaseConnection(con);
			}
			return queryResponse;
	 }
	 /* #AllGroupInfo */

	/* Modify User section Start */

	public boolean modifyUser(NAEUserModifyRequest userModifyRequest) {
		// Unlike the other user methods, this one builds no parameter map; the request object is
		// written to the connection directly.
		logger.info("modifyUser", "User Modify request. session: " + session);

		Connection con = null;
		boolean _flag = false;
		try {
			con = openConnection(session);
			validateConnection(con);
			long requestId = nextRequestId(con);
			validateRequestId(requestId);

			// No argument checks happen before this call, so a null userModifyRequest raises
			// NullPointerException here, which the generic catch turns into NAEException after the
			// connection was opened.
			userModifyRequest.write(con, requestId);

			UserResponseProcessor response = new UserResponseProcessor(AdminRequestTags.UserModifyResponse);
			response.processResponse(con, Long.toString(requestId));
			_flag = true;

		} catch (NAEException e) {
			logger.error("modifyUser", "got exception", e);
			throw new NAEException(e.getMessage());
		} catch (Exception e) {
			logger.error("modifyUser", "got exception", e);
			throw new NAEException(e.getMessage());
		} finally {
			releaseConnection(con);
		}
		return _flag;
	}

	/* Modify User section End */

	/* #Group section end */

	private static void releaseConnection(Connection con) {

		// The null check lets finally blocks call this even when openConnection threw before con
		// was assigned.
		if (con != null) {
			try {

				Session.freeConnectionImpl(con, true);

			} catch (IOException e1) {
				// An IOException while freeing is logged and not rethrown, so it cannot replace
				// the result or exception already leaving the try block.
				logger.error("freeConnection", "got exception while cleaning resources");
			}
		}

	}

	private static void validateRequestId(long requestId) throws IllegalArgumentException {
		// Zero and positive ids pass; only negative ids are rejected.
		if (requestId < 0) {
			logger.info("validateRequestId", "request id is : " + requestId);
			throw new IllegalArgumentException(requestId + " is not valid");
		}
	}

	private static void validateConnection(Connection con) throws IllegalArgumentException {
		// Runs right after openConnection, so a null connection fails before nextRequestId could
		// dereference it.
		if (isNull(con)) {
			logger.error("validateConnection", "connection is null " + con);
			throw new IllegalArgumentException("Connection can not be null");
		}
	}

	private static boolean isNull(Object item) {
		return (item == null) ? true : false;
	}

	private static long nextRequestId(Connection con) {
		// Each call draws a new id from the connection; callers draw it once per request so the
		// write and the response check use the same value.
		return con.nextRequestID();
	}



	private static Connection openConnection(NAESession session) throws IOException,XMLException {
		// IOException or XMLException from here leaves the callers' try blocks and is turned into
		// NAEException by their generic catch.
		return  NAESessionBase.getConnection(session);
	}

}
