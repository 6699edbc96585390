/*
 * Maps a UserInfoResponse XML document to one user's name, group names, custom attributes and
 * ModifyUserInfo flag through JAXB field access. Unmarshalling fills the fields, and the getters
 * return them unchanged. Custom attribute entries reuse the nested attribute type of
 * UserQueryResponse.
 */
package com.dalberex.internal.jaxb;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "UserInfoResponse")
@XmlAccessorType(XmlAccessType.FIELD)
public class UserInfoResponse extends AbstratResponseInfo {

	@XmlElement(name = "User")
	private String userName;

	/**
	 * Groups are read from Group elements inside GroupList; if GroupList is absent the field stays
	 * null, so callers must check for null.
	 */
	@XmlElementWrapper(name = "GroupList")
	@XmlElement(name = "Group")
	private List<String> groupList;

	/**
	 * Attribute values have already been Base64-decoded by CustomAttributeValueAdapter.
	 */
	@XmlElementWrapper(name = "CustomAttributeList")
	@XmlElement(name = "CustomAttribute")
	private List<UserQueryResponse.UserCustomAttributes> customAttributes;

	/**
	 * Primitive boolean, so it stays false when no ModifyUserInfo element is present.
	 */
	@XmlElement(name = "ModifyUserInfo")
	private boolean changePasswdPermission;

	/**
	 * Returns the field itself, so a caller's changes to the list alter this response.
	 */
	public List<UserQueryResponse.UserCustomAttributes> getCustomAttribute() {
		return customAttributes;
	}

	public String getUserName() {
		return userName;
	}

	public List<String> getGroupList() {
		return groupList;
	}

	public boolean isChangePasswdPermission() {
		return changePasswdPermission;
	}

	@Override
	public String toString() {
		// Null lists print as "[ ]", with a space.
		return "{" + "userName=" + userName + ", groupList=" + (groupList != null ? groupList : "[ ]")
				+  ", changePasswdPermission=" + changePasswdPermission
				+ ", CustomAttribute=" + (customAttributes != null ? customAttributes : "[ ]")+"}";
	}

}
