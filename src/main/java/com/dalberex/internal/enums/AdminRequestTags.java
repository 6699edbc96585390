/*
 * Lists XML element names for administration requests and responses. Each constant builds its own
 * opening and closing tag from its enum name.
 */
package com.dalberex.internal.enums;

public enum AdminRequestTags {
    UserCreateRequest,
    ID,
    User,
    Base64Passwd,
    ModifyUserInfo,
    UserCreateResponse,
    UserDeleteRequest,
    UserDeleteResponse,
    UserModifyRequest,
    UserModifyResponse,
    UserInfoRequest,
    UserInfoResponse,
    UserQueryRequest,
    UserQueryResponse,
    KeyModifyRequest,
    KeyName,
    Owner,
    KeyModifyResponse,
    UserGroupCreateRequest,
    UserGroupCreateResponse,
    UserGroupDeleteRequest,
    UserGroupDeleteResponse,
    UserGroupAddUsersRequest,
    UserGroupAddUsersResponse,
    UserGroupRemoveUsersRequest,
    UserGroupRemoveUsersResponse,
    UserGroupInfoRequest,
    UserGroupInfoResponse,
    UserGroupQueryRequest,
    UserGroupQueryResponse,
    Success,
    GroupList,
    Group,
    UserList;

    /**
     * Uses toString, which is not overridden here and so gives the constant's name: UserList
     * yields <UserList>. The name is inserted without any escaping.
     */
    public String getStartTag(){
        return "<"+this.toString() +">";
    }
    public String getEndTag(){
        return "</"+this.toString() +">";
    }
}
