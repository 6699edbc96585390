/*
 * Names the XML element tags used in admin user and group requests and responses; each constant
 * builds its own opening and closing tag from its name.
 */
package com.dalberex.internal.enums;

/**
 * This enum represents types of admin request tags.
 */
public enum AdminRequestTags {
	UserCreateRequest, ID, User, Base64Passwd, ModifyUserInfo, UserCreateResponse, UserDeleteRequest, 
	UserDeleteResponse, UserModifyRequest, UserModifyResponse, UserInfoRequest, UserInfoResponse, UserQueryRequest, 
	UserQueryResponse, UserGroupCreateRequest, UserGroupCreateResponse, UserGroupDeleteRequest, UserGroupDeleteResponse, 
	UserGroupAddUsersRequest, UserGroupAddUsersResponse, UserGroupRemoveUsersRequest, UserGroupRemoveUsersResponse, 
	UserGroupInfoRequest, UserGroupInfoResponse, UserGroupQueryRequest, UserGroupQueryResponse, Success, GroupList,  Group,
	UserList
	;
	/**
	 * For Success this returns "<Success>", and getEndTag returns "</Success>".
	 */
	public String getStartTag()
	{
		return "<"+ toString() + ">";
	}
	
	public String getEndTag()
	{
		return "</"+ toString() + ">";
	}

}
