package com.dalberex.internal.enums;

/**
 * This enum represents types of admin requests.
 */
public enum AdminRequest
{
	CreateUser, DeleteUser, ModifyUser, UserInfoRequest, AllUserInfo, CreateGroup, DeleteGroup, AddUserToGroup,
	RemoveUserFromGroup, UserGroupInfo, AllGroupInfo
}
