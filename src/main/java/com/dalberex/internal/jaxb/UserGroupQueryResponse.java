/*
 * Binds a UserGroupQueryResponse element that lists groups. Each GroupData element under a
 * GroupDataList wrapper becomes a nested GroupData holding the group name and its member user
 * names, in the same shape as UserGroupInfoResponse but repeated for each group.
 */
package com.dalberex.internal.jaxb;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "groupList" })
@XmlRootElement(name = "UserGroupQueryResponse")
public class UserGroupQueryResponse extends AbstratResponseInfo {

	@XmlElementWrapper(name = "GroupDataList")
	@XmlElement(name = "GroupData")
	protected List<GroupData> groupList;

	public List<GroupData> getGroupList() {
		return groupList;
	}

	public void setGroupList(List<GroupData> value) {
		this.groupList = value;
	}

	@Override
	public String toString() {
		// With no group list, the response prints as "{}". Otherwise each entry prints as
		// {group,[users]}.
		return (this.groupList != null) ? this.groupList.toString() : "{}";
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlRootElement(name = "GroupData")
	public static class GroupData {

		@XmlElement(name = "Group", required = true)
		protected String group;
		@XmlElementWrapper(name = "UserList")
		@XmlElement(name = "User")
		protected List<String> userList;

		public String getGroup() {
			return group;
		}

		public void setGroup(String value) {
			this.group = value;
		}

		public List<String> getUserList() {
			return userList;
		}

		public void setUserList(List<String> value) {
			this.userList = value;
		}

		@Override
		public String toString() {
			return "{" + this.group + ","
					+ ((this.userList != null) ? this.userList : "[]") + "}";
		}
	}
}
