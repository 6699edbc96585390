/*
 * Maps a response that lists the users of one group, with the users nested under a UserList
 * wrapper; the status fields come from the shared base class.
 */
package com.dalberex.internal.jaxb;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "UserGroupInfoResponse")
public class UserGroupInfoResponse extends AbstratResponseInfo {

	
	@XmlElement(name="Group", required = true)
	protected String group;
	
	@XmlElementWrapper(name = "UserList")
    @XmlElement(name = "User")
    protected List<String> userList;

	public String getGroup() {
		return group;
	}

	public List<String> getUserList() {
		return userList;
	}

	@Override
	public String toString() {
		// A group "ops" with users a and b prints as {ops,[a, b]}; a null list prints [].
		return "{"+group +","+(userList != null ? userList :"[]")+"}";
	}
	
	
	
	
	
	
}
