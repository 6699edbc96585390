/*
 * Declares the administration operations: user and group create, delete, membership, queries and
 * key-owner change.
 */
package com.dalberex.internal.enums;

public enum AdminRequest {
    CreateUser,
    DeleteUser,
    ModifyUser,
    UserInfoRequest,
    AllUserInfo,
    CreateGroup,
    DeleteGroup,
    AddUserToGroup,
    RemoveUserFromGroup,
    UserGroupInfo,
    AllGroupInfo,
    ChangeKeyOwner
}
