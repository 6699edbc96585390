/*
 * Binds a UserGroupInfoResponse element for a single group. It holds the required Group name and
 * the member user names, each a User element inside a UserList wrapper.
 */
package com.dalberex.internal.jaxb;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "UserGroupInfoResponse")
@XmlAccessorType(XmlAccessType.FIELD)
public class UserGroupInfoResponse extends AbstratResponseInfo {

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
		// A null userList prints as "[]", the same text an empty list gives.
		return "{" + this.group + ","
				+ ((this.userList != null) ? this.userList : "[]") + "}";
	}
}
