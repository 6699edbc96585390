package com.dalberex.internal.enums;

/**
 * This enum represents types of admin request parameters.
 */
public enum AdminParams
{
UserName, Password,ModifyUserInfo, User, Group, UserInfo,AllUser, UserList, GroupUserInfo, AllGroupUserInfo;
}
