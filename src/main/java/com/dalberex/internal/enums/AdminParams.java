/*
 * Declares fixed constants naming the parameters used in user, group, password and key-owner
 * administration.
 */
package com.dalberex.internal.enums;

public enum AdminParams {
    UserName,
    Password,
    ModifyUserInfo,
    User,
    Group,
    UserInfo,
    AllUser,
    UserList,
    GroupUserInfo,
    AllGroupUserInfo,
    KeyName,
    Owner
}
