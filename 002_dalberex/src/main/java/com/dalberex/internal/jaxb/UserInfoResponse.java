/*
 * Maps the UserInfoResponse XML element to Java through JAXB. It carries the user name, the user's
 * group names nested under a GroupList wrapper, and a ModifyUserInfo flag, added to whatever
 * AbstratResponseInfo binds.
 */
package com.dalberex.internal.jaxb;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "UserInfoResponse")
public class UserInfoResponse extends AbstratResponseInfo {

	@XmlElement(name = "User")
	private String userName;

	@XmlElementWrapper(name = "GroupList")
	@XmlElement(name = "Group")
	private List<String> groupList;

	/**
	 * ModifyUserInfo is read as an XML boolean, so "true" or "1" sets the flag. If the element is
	 * absent, the flag stays false.
	 */
	@XmlElement(name = "ModifyUserInfo")
	private boolean changePasswdPermission;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public List<String> getGroupList() {
		return groupList;
	}

	public void setGroupList(List<String> groupList) {
		this.groupList = groupList;
	}

	public boolean isChangePasswdPermission() {
		return changePasswdPermission;
	}

	public void setChangePasswdPermission(boolean changePasswdPermission) {
		this.changePasswdPermission = changePasswdPermission;
	}

	@Override
	public String toString() {
		// A null groupList prints as "[ ]" instead of "null".
		return "{" + "userName=" + userName + ", groupList="
				+ ((groupList != null) ? groupList : "[ ]")
				+ ", changePasswdPermission=" + changePasswdPermission + "}";
	}

}
