/*
 * Sends user, group and key-ownership administration requests to the server over connections drawn
 * from one NAESession, and returns either success or the parsed reply. Each public method follows
 * the same sequence: check arguments, obtain a connection, take a fresh request id from it, write
 * the request as XML tagged with that id, then let a response processor read the reply for that
 * id. Query methods hand the processor an empty map and read the parsed object back out of it by
 * an AdminParams key. Failures are logged and rethrown as NAEException, and any connection
 * obtained is freed in a finally block.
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

	private static final DalberexLogger logger =
	        new DalberexLogger("com.dalberex.security.admin.mgmt.NAEAdminRequestProcessor");
	
	/**
	 * Session that every request draws its connection from; it is fixed at construction and shared
	 * by all calls on this instance.
	 */
	private NAESession session = null;

    /**
     * A non-null session is validated here, so a bad session fails at construction; a null session
     * is stored without a check and first reaches NAESessionBase.getConnection on the first
     * request.
     */
    public NAEAdminRequestProcessor(final NAESession session) {
        if(session !=null){
            session.validate();
                   
        }
        this.session = session;
    }

	/**
	 * Delegates with no custom attributes, so the request carries only the name, the password and
	 * the modify flag.
	 */
	public boolean createUser(String userName,String password,boolean modifyUserInfo){
	    return this.createUser(userName, password, modifyUserInfo, null);
	    
	}

	
	/**
	 * Returns true only after the reply for this request id has been processed; every failure path
	 * throws, so false is never returned. Input checks run before any connection is taken, so a
	 * rejected name or password never opens one.
	 */
	public boolean createUser(String userName,String password,boolean modifyUserInfo,CustomAttributes custattrs){
		
		logger.info("createUser", "create creation request. session: " + session);
		Connection con=null;
		boolean _flag = false;
		try{
		    // StringUtils.isEmpty covers both null and "", so either is rejected with this message
		    // before the general name check runs.
		    if (StringUtils.isEmpty(userName)) {
                throw new NAEException("User Name can't be null or empty");
            }
		    // A validation failure here is caught below and rethrown with the same message, still
		    // before the server is contacted.
		    DalberexUtils.validate(userName);
		    DalberexUtils.validatePassword(password);
		    
			con = getConnection(session);
	        validateConnection(con);
	        // The id comes from the same connection that carries the request, and its decimal
	        // string is what processResponse is given to match the reply.
	        long requestId = nextRequestId(con);
            validateRequestId(requestId);
	        
	        Map<String, String> params = new HashMap<>();
            params.put(DalberexConstants.getUsername(),userName);
            params.put(DalberexConstants.getPassword(),password);
            // The flag is sent as the literal text true or false.
            params.put(DalberexConstants.getModifyuserinfo(),(modifyUserInfo ? "true" : "false"));
           // Custom attributes are checked after the map is built but before anything is written
           // to the connection; null is what the three-argument overload passes.
           DalberexUtils.validateUserCustomAttribute(custattrs);
	        XMLForUserRequest.write(AdminRequest.CreateUser,con,requestId,
	                                                params,custattrs,null,false);
	        UserResponseProcessor response = new UserResponseProcessor(AdminRequestTags.UserCreateResponse);
            response.processResponse(con, Long.toString(requestId));
            _flag = true;
		}catch(NAEException e) {
			logger.error("createUser", "got exception", e);
			throw new NAEException(e.getMessage());		  
		} catch (Exception e) {
		    logger.error("createUser", "got exception", e);
		    throw new NAEException(e.getMessage());
        } finally {
			// Runs on success and failure alike; con is still null if the failure came before
			// getConnection, and closeConnection ignores null.
			closeConnection(con);
		}
		return _flag;
	}
	
	/**
	 * The owner is checked for emptiness and then general validity, and the key name by its own
	 * validator, all before a connection is taken; the reply is read with the key-modify tag.
	 */
	public boolean changeKeyOwner(String keyName,String owner){
		
		logger.info("changeKeyOwner", "changeKeyOwner request. session: " + session);
		
		Connection con = null;
		boolean _flag = false;
		try{
		    if(StringUtils.isEmpty(owner)) {
                    throw new NAEException("Owner can't be null or empty");
            }
		     DalberexUtils.validate(owner);
			DalberexUtils.validateKeyName(keyName);

			con = getConnection(session);
			validateConnection(con);
			long requestId = nextRequestId(con);
			validateRequestId(requestId);
			
			Map<String, String> params = new HashMap<>();
			params.put(DalberexConstants.getKeyname(),keyName);
			params.put(DalberexConstants.getOwner(),owner);
			
			XMLForUserRequest.write(AdminRequest.ChangeKeyOwner, con, requestId, params);
			UserResponseProcessor response = new UserResponseProcessor(AdminRequestTags.KeyModifyResponse);
			response.processResponse(con, Long.toString(requestId));
			_flag = true;
			
		}catch(Exception e){
			logger.error("changeKeyOwner", "got exception", e);
		    throw new NAEException(e.getMessage());
		}finally{
			closeConnection(con);
		}
		return _flag;
	}
	
	/**
	 * Same sequence as createUser with only the user name as parameter; the reply is read with the
	 * user-delete tag.
	 */
	public boolean deleteUser(String userName){
		logger.info("deleteUser", "create creation request. session: " + session);
		Connection con=null;
		boolean _flag = false;
        try{
            if (StringUtils.isEmpty(userName)) {
                throw new NAEException("User Name can't be null or empty");
            }
            DalberexUtils.validate(userName);
            con = getConnection(session);
	        validateConnection(con);
	        long requestId = nextRequestId(con);
	        validateRequestId(requestId);
	        
	        Map<String, String> params = new HashMap<>();
            params.put(DalberexConstants.getUsername(),userName);
	        
	        XMLForUserRequest.write(AdminRequest.DeleteUser,con,requestId,params);
	        UserResponseProcessor response = new UserResponseProcessor(AdminRequestTags.UserDeleteResponse);
            response.processResponse(con, Long.toString(requestId));
            _flag = true;
        }catch(NAEException e) {
            logger.error("deleteUser", "got exception", e);
            throw new NAEException(e.getMessage());          
        } catch (Exception e) {
            logger.error("deleteUser", "got exception", e);
            throw new NAEException(e.getMessage());
        } finally {
            closeConnection(con);
        }
        return _flag;
	}
	
   /**
    * Sends a ModifyUser request holding only name and password; unlike the three-argument
    * overload, no modify-user-info entry is put in the map.
    */
   public boolean changePassword(final String userName,final String password) {
        
        logger.info("changePassword", "create creation request. session: " + session);
        Connection con=null;
        boolean _flag = false;
        try{
            if (StringUtils.isEmpty(userName)) {
                throw new NAEException("User Name can't be null or empty");
            }
            DalberexUtils.validate(userName);
            DalberexUtils.validatePassword(password);
            con = getConnection(session);
            validateConnection(con);
            long requestId = nextRequestId(con);
            validateRequestId(requestId);
            
            Map<String, String> params = new HashMap<>();
            params.put(DalberexConstants.getUsername(),userName);
            params.put(DalberexConstants.getPassword(),password);
            
            // ModifyUser is the request type used for a password change, and its reply is read
            // with the user-modify tag.
            XMLForUserRequest.write(AdminRequest.ModifyUser,con,requestId,params);
            UserResponseProcessor response = new UserResponseProcessor(AdminRequestTags.UserModifyResponse);
            response.processResponse(con, Long.toString(requestId));
            _flag = true;
        }catch(NAEException e) {
            logger.error("changePassword", "got exception", e);
            throw new NAEException(e.getMessage());        
        } catch (Exception e) {
            logger.error("changePassword", "got exception", e);
            throw new NAEException(e.getMessage());
        } finally {
            closeConnection(con);
        }
        return _flag;
        
    }
   
   /**
    * Same as the two-argument form plus the modify-user-info flag, sent as the text true or false;
    * both forms use the ModifyUser request and the user-modify reply tag.
    */
   public boolean changePassword(final String userName,final String password,boolean modifyUserInfo) {
       
       logger.info("changePassword", "create creation request. session: " + session);
       Connection con=null;
       boolean _flag = false;
       try{
           if (StringUtils.isEmpty(userName)) {
               throw new NAEException("User Name can't be null or empty");
           }
           DalberexUtils.validate(userName);
           DalberexUtils.validatePassword(password);
           con = getConnection(session);
           validateConnection(con);
           long requestId = nextRequestId(con);
           validateRequestId(requestId);
           
           Map<String, String> params = new HashMap<>();
           params.put(DalberexConstants.getUsername(),userName);
           params.put(DalberexConstants.getPassword(),password);
           params.put(DalberexConstants.getModifyuserinfo(),(modifyUserInfo ? "true" : "false"));
           
           XMLForUserRequest.write(AdminRequest.ModifyUser,con,requestId,params);
           UserResponseProcessor response = new UserResponseProcessor(AdminRequestTags.UserModifyResponse);
           response.processResponse(con, Long.toString(requestId));
           _flag = true;
       }catch(NAEException e) {
           logger.error("changePassword", "got exception", e);
           throw new NAEException(e.getMessage());        
       } catch (Exception e) {
           logger.error("changePassword", "got exception", e);
           throw new NAEException(e.getMessage());
       } finally {
           closeConnection(con);
       }
       return _flag;
       
   }
	
  /**
   * Returns the UserInfoResponse parsed from the reply; the cast yields null if the processor put
   * nothing under AdminParams.UserInfo.
   */
  public UserInfoResponse getUserInfo(String userName){
      UserInfoResponse userInfo = null;
      logger.info("getUserInfo", "create creation request. session: " + session);
      
      Connection con = null;
      try{
          if (StringUtils.isEmpty(userName)) {
              throw new NAEException("User Name can't be null or empty");
          }
          DalberexUtils.validate(userName);
          con = getConnection(session);
          validateConnection(con);
          long requestId = nextRequestId(con);
          validateRequestId(requestId);
          
          Map<String, String> params = new HashMap<>();
          params.put(DalberexConstants.getUsername(),userName);
          
          XMLForUserRequest.write(AdminRequest.UserInfoRequest,con,requestId,params);
          // Starts empty and goes to the processor; it is read only after processResponse returns,
          // which is where the parsed reply object is looked up.
          Map<AdminParams,Object> responseparams = new HashMap<>();
          UserResponseProcessor response = new UserResponseProcessor(AdminRequestTags.UserInfoResponse,responseparams);
          response.processResponse(con, Long.toString(requestId));
          userInfo = (UserInfoResponse)responseparams.get(AdminParams.UserInfo);
      }catch(NAEException e) {
          logger.error("getUserInfo", "got exception", e);
          throw new NAEException(e.getMessage());
      } catch (Exception e) {
          logger.error("getUserInfo", "got exception", e);
          throw new NAEException(e.getMessage());
      } finally {
          closeConnection(con);
      }
      return userInfo;
  }
	
	
	/**
	 * Takes no arguments, so no input checks precede the connection; null is written as the
	 * parameter map, and the result is read under AdminParams.AllUser, or null if absent.
	 */
	public UserQueryResponse getAllUsers(){
		logger.info("getAllUsers", "create creation request. session: " + session);
		Connection con=null;
		UserQueryResponse queryInfo = null;
		try{
		    con = getConnection(session);
    	    validateConnection(con);
    	    long requestId = nextRequestId(con);
    	    validateRequestId(requestId);
    	    
    	    XMLForUserRequest.write(AdminRequest.AllUserInfo,con,requestId,null);
    	    Map<AdminParams,Object> responseparams = new HashMap<>();
    	    UserResponseProcessor response = new UserResponseProcessor(AdminRequestTags.UserQueryResponse,responseparams);
    	    response.processResponse(con, Long.toString(requestId));
    	  queryInfo = (UserQueryResponse)responseparams.get(AdminParams.AllUser);
    	  
		}catch(NAEException e) {
		    logger.error("getAllUsers", "got exception", e);
			throw new NAEException(e.getMessage());		
		} catch (Exception e) {
		    logger.error("getAllUsers", "got exception", e);
		    throw new NAEException(e.getMessage());
        } finally {
			closeConnection(con);
		}
		return queryInfo;
	}
	
	
	/**
	 * Creates a group by name through XMLForGroupRequest and GroupRequestProcessor instead of the
	 * user-request classes; returns true or throws NAEException.
	 */
	public boolean createGroup(final String groupName) {
        
        logger.info("createGroup", "create creation request. session: " + session);
        Connection con=null;
        boolean _flag = false;
        try{
            if (StringUtils.isEmpty(groupName)) {
                throw new NAEException("Group Name can't be null or empty");
            }
            
            DalberexUtils.validate(groupName);
            
            con = getConnection(session);
            validateConnection(con);
            long requestId = nextRequestId(con);
            validateRequestId(requestId);
            
            // Group requests use a map of String to Object so that the membership methods can
            // store a List in the same map type; this one puts only the group name.
            Map<String, Object> params = new HashMap<>();
            params.put(DalberexConstants.getGroup(),groupName);
            
            XMLForGroupRequest.write(AdminRequest.CreateGroup,con,requestId,params);
            GroupRequestProcessor response = new GroupRequestProcessor(AdminRequestTags.UserGroupCreateResponse);
            response.processResponse(con, Long.toString(requestId));
            _flag = true;
        }catch(NAEException e) {
            logger.error("createGroup", "got exception", e);
            throw new NAEException(e.getMessage());
        } catch (Exception e) {
            logger.error("createGroup", "got exception", e);
            throw new NAEException(e.getMessage());
        } finally {
            closeConnection(con);
        }
        return _flag;
        
    }

    /**
     * Mirrors createGroup with the DeleteGroup request and the group-delete reply tag.
     */
    public boolean deleteGroup(final String groupName) {
        
        logger.info("deleteGroup", "create creation request. session: " + session);
        Connection con=null;
        boolean _flag = false;
        try{
            if (StringUtils.isEmpty(groupName)) {
                throw new NAEException("Group Name can't be null or empty");
            }
            
            DalberexUtils.validate(groupName);
            con = getConnection(session);
            validateConnection(con);
            long requestId = nextRequestId(con);
            validateRequestId(requestId);
            
            Map<String, Object> params = new HashMap<>();
            params.put(DalberexConstants.getGroup(),groupName);
            
            XMLForGroupRequest.write(AdminRequest.DeleteGroup,con,requestId,params);
            GroupRequestProcessor response = new 
                                            GroupRequestProcessor(AdminRequestTags.UserGroupDeleteResponse);
            response.processResponse(con, Long.toString(requestId));
            _flag = true;
        }catch(NAEException e) {
            logger.error("deleteGroup", "got exception", e);
            throw new NAEException(e.getMessage());        
        } catch (Exception e) {
            logger.error("deleteGroup", "got exception", e);
            throw new NAEException(e.getMessage());
        } finally {
            closeConnection(con);
        }
        return _flag;
        
    }
    
    /**
     * The group name and the user list must both be present, and every name in the list passes
     * DalberexUtils.validate before a connection is opened.
     */
    public boolean addUserToGroup(final String groupName, final List<String> userList) {
        
        logger.info("addUserToGroup", "create creation request. session: " + session);
        Connection con=null;
        boolean _flag = false;
        try{
            if (StringUtils.isEmpty(groupName)) {
                throw new NAEException("Group Name can't be null or empty");
            }
            // userList must not be null: isEmpty is called on it directly, and the resulting
            // exception leaves as NAEException through the generic handler; an empty list gets its
            // own message.
            if (userList.isEmpty()) {
                throw new NAEException("User List can't be empty");
            }
            
            DalberexUtils.validate(groupName);
            // The list is copied into an array of its own size so the validator sees every name in
            // one call; the list itself, not the array, goes into the request map.
            DalberexUtils.validate(userList.toArray(new String[userList.size()]));
            
            con = getConnection(session);
            validateConnection(con);
            long requestId = nextRequestId(con);
            validateRequestId(requestId);
            
            Map<String, Object> params = new HashMap<>();
            params.put(DalberexConstants.getGroup(),groupName);
            params.put(DalberexConstants.getUserlist(),userList);
            
            XMLForGroupRequest.write(AdminRequest.AddUserToGroup,con,requestId,params);
            GroupRequestProcessor response = new 
                                        GroupRequestProcessor(AdminRequestTags.UserGroupAddUsersResponse);
            response.processResponse(con, Long.toString(requestId));
            _flag = true;
        }catch(NAEException e) {
            logger.error("addUserToGroup", "got exception", e);
            throw new NAEException(e.getMessage());        
        } catch (Exception e) {
            logger.error("addUserToGroup", "got exception", e);
            throw new NAEException(e.getMessage());
        } finally {
            closeConnection(con);
        }
        return _flag;
        
    }
    
    /**
     * Same checks and parameters as addUserToGroup, sent as RemoveUserFromGroup and read with the
     * remove-users reply tag.
     */
    public boolean removeUserFromGroup(final String groupName, final List<String> userList) {
        
        logger.info("createUserRequest", "create creation request. session: " + session);
        Connection con=null;
        boolean _flag = false;
        try{
            if (StringUtils.isEmpty(groupName)) {
                throw new NAEException("Group Name can't be null or empty");
            }
            if (userList.isEmpty()) {
                throw new NAEException("User List can't be empty");
            }
            
            DalberexUtils.validate(groupName);
            DalberexUtils.validate(userList.toArray(new String[userList.size()]));
            
            con = getConnection(session);
            validateConnection(con);
            long requestId = nextRequestId(con);
            validateRequestId(requestId);
            
            Map<String, Object> params = new HashMap<>();
            params.put(DalberexConstants.getGroup(),groupName);
            params.put(DalberexConstants.getUserlist(),userList);
            
            XMLForGroupRequest.write(AdminRequest.RemoveUserFromGroup,con,requestId,params);
            GroupRequestProcessor response = new 
                                      GroupRequestProcessor(AdminRequestTags.UserGroupRemoveUsersResponse);
            response.processResponse(con, Long.toString(requestId));
            _flag = true;
        }catch(NAEException e) {
            logger.error("removeUserFromGroup", "got exception", e);
            throw new NAEException(e.getMessage());        
        } catch (Exception e) {
            logger.error("removeUserFromGroup", "got exception", e);
            throw new NAEException(e.getMessage());
        } finally {
            closeConnection(con);
        }
        return _flag;
        
    }
    
    /**
     * Returns membership details for one group, read from the result map under
     * AdminParams.GroupUserInfo; null if the processor stored nothing there.
     */
    public UserGroupInfoResponse groupUserInfo(String groupName) {
        
        logger.info("createUserRequest", "create creation request. session: " + session);
        Connection con=null;
        UserGroupInfoResponse userGroupInfoResponse = null;
        try{
            if (StringUtils.isEmpty(groupName)) {
                throw new NAEException("Group Name can't be null or empty");
            }
            DalberexUtils.validate(groupName);
            
            con = getConnection(session);
            validateConnection(con);
            long requestId = nextRequestId(con);
            validateRequestId(requestId);
            
            Map<String, Object> params = new HashMap<>();
            params.put(DalberexConstants.getGroup(),groupName);
            
            XMLForGroupRequest.write(AdminRequest.UserGroupInfo,con,requestId,params);
            
            Map<AdminParams,Object> resparams = new HashMap<>();
            
            GroupRequestProcessor response = new
                                            GroupRequestProcessor(AdminRequestTags.UserGroupInfoResponse,resparams);
            
            response.processResponse(con, Long.toString(requestId));
            
            userGroupInfoResponse = (UserGroupInfoResponse)resparams.get(AdminParams.GroupUserInfo);
            
        }catch(NAEException e) {
            logger.error("groupUserInfo", "got exception", e);
            throw new NAEException(e.getMessage());        
        } catch (Exception e) {
            logger.error("groupUserInfo", "got exception", e);
            throw new NAEException(e.getMessage());
        } finally {
            closeConnection(con);
        }
        return userGroupInfoResponse;
        
    }
    
    /**
     * Lists all groups with no input to check; null is written as the parameter map, and the
     * result is read under AdminParams.AllGroupUserInfo, or null if absent.
     */
    public UserGroupQueryResponse getAllGroupInfo() {
        
        logger.info("createUserRequest", "create creation request. session: " + session);
        Connection con=null;
        UserGroupQueryResponse queryResponse = null;
        try{
            
            con = getConnection(session);
            validateConnection(con);
            long requestId = nextRequestId(con);
            validateRequestId(requestId);
            
            XMLForGroupRequest.write(AdminRequest.AllGroupInfo,con,requestId,null);
            
            Map<AdminParams,Object> resparams = new HashMap<>();
            
            GroupRequestProcessor response = new GroupRequestProcessor(AdminRequestTags.UserGroupQueryResponse,
                                                                          resparams);
            
            response.processResponse(con, Long.toString(requestId));
            
             queryResponse = (UserGroupQueryResponse) resparams.get(AdminParams.AllGroupUserInfo);
            
            
        }catch(NAEException e) {
            logger.error("getAllGroupInfo", "got exception", e);
            throw new NAEException(e.getMessage());        
        } catch (Exception e) {
            logger.error("getAllGroupInfo", "got exception", e);
            throw new NAEException(e.getMessage());
        } finally {
            closeConnection(con);
        }
        return queryResponse;
        
    }
    
    /**
     * The request object writes its own XML, so no argument checks happen here; a null
     * userModifyRequest fails only after a connection is obtained, and the finally block still
     * frees that connection.
     */
    public boolean modifyUser(NAEUserModifyRequest userModifyRequest){
    
        logger.info("modifyUser", "User Modify request. session: " + session);
        Connection con=null;
        boolean _flag = false;
       try{
           
           con = getConnection(session);
           
           validateConnection(con);
           long requestId = nextRequestId(con);
           validateRequestId(requestId);
           
           // Must follow nextRequestId so that the written request carries the id processResponse
           // will match.
           userModifyRequest.write(con,requestId);
        
           UserResponseProcessor response = new UserResponseProcessor(AdminRequestTags.UserModifyResponse);
            response.processResponse(con, Long.toString(requestId));
            _flag = true;
           
       }catch(NAEException e) {
           logger.error("modifyUser", "got exception", e);
           throw new NAEException(e.getMessage());        
       } catch (Exception e) {
           logger.error("modifyUser", "got exception", e);
           throw new NAEException(e.getMessage());
       } finally {
           closeConnection(con);
       }
       return _flag;
    }
	
	
	/**
	 * Free the connection.
	 *
	 * @param con Connection to be freed; ignored if null.
	 */
	private static void closeConnection(final Connection con) {
	    // Errors while freeing are logged and swallowed so that, when called from a finally block,
	    // they cannot replace the exception already propagating from the request.
	    if(con !=null) {
	        
	        try {
                Session.freeConnectionImpl(con,true);
            } catch (IOException e1) {
                logger.error("freeConnection", "got exception while cleaning resources");
            }
            
        }
	}
	
	/**
	 * Validate the specified request id.
	 *
	 * @param requestId generated with respect to connection object.
	 * @throws IllegalArgumentException if requestId is negative
	 */
	private static void validateRequestId(final long requestId) throws IllegalArgumentException {
	    // Zero and positive ids pass; a negative id throws IllegalArgumentException, which the
	    // callers' generic handler rewraps as NAEException.
	    if (requestId < 0) {
	    logger.info("validateRequestId", "request id is : " + requestId);
	        throw new IllegalArgumentException(requestId + " is not valid");
	    }
	}
	
	
	private static void validateConnection(final Connection con) throws IllegalArgumentException {
	    // Rejects a null result from getConnection before nextRequestId would dereference it.
	    if (isNull(con)) {
	        logger.error("validateConnection", "connection is null " + con);
	        throw new IllegalArgumentException("Connection can not be null");
	    }
	}
	
	/**
     * Get the request id from connection.
     *
     * @param con update request id with respect to this connection.
     * @return new request id.
     */
    private static long nextRequestId(Connection con) {
        // Callers reach this only after validateConnection, so con is non-null here.
        return con.nextRequestID();
    }
    
    /**
     * Get the connection object from session.
     *
     * @param session get connection with respect to this session.
     * @return Connection object obtained from session.
     */
    private static Connection getConnection(NAESession session) throws IOException, XMLException {
        // All connections come from NAESessionBase; its IOException and XMLException propagate to
        // the callers' generic handler.
        return NAESessionBase.getConnection(session);
    }
    
    private static boolean isNull(final Object item) {
        return item == null;
    }
}
