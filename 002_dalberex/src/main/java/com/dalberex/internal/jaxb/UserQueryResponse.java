/*
 * Binds a UserQueryResponse element that lists users. Each UserData element under the UserDataList
 * wrapper becomes a nested UserData holding the user name, the ModifyUserInfo text and that user's
 * group names. Both classes declare field access, so JAXB reads and writes the annotated fields
 * directly rather than the getters and setters.
 */
package com.dalberex.internal.jaxb;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "UserQueryResponse")
public class UserQueryResponse extends AbstratResponseInfo {

	@XmlElementWrapper(name = "UserDataList")
	@XmlElement(name = "UserData")
	protected List<UserData> userList;

	public List<UserData> getUserList() {
		return userList;
	}

	public void setUserList(List<UserData> value) {
		this.userList = value;
	}

	@Override
	public String toString() {
		// With no user list, the whole response prints as "{ }". Otherwise each entry prints
		// through UserData.toString as {user,modifyUserInfo,[groups]}.
		return (this.userList != null) ? this.userList.toString() : "{ }";
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlRootElement(name = "UserData")
	public static class UserData {

		@XmlElement(name = "User", required = true)
		protected String user;
		/**
		 * ModifyUserInfo is kept as raw text here, unlike the boolean in UserInfoResponse, so
		 * callers must interpret it themselves.
		 */
		@XmlElement(name = "ModifyUserInfo", required = true)
		protected String modifyUserInfo;
		@XmlElementWrapper(name = "GroupList")
		@XmlElement(name = "Group")
		protected List<String> groupList;

		public String getUser() {
			return user;
		}

		public void setUser(String value) {
			this.user = value;
		}

		public String getModifyUserInfo() {
			return modifyUserInfo;
		}

		public void setModifyUserInfo(String value) {
			this.modifyUserInfo = value;
		}

		public List<String> getGroupList() {
			return groupList;
		}

		public void setGroupList(List<String> value) {
			this.groupList = value;
		}

		@Override
		public String toString() {
			return "{" + this.user + "," + this.modifyUserInfo + ","
					+ ((this.groupList != null) ? this.groupList : "[]") + "}";
		}
	}
}
