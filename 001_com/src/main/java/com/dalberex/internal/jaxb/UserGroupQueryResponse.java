/*
 * Maps a response holding several groups, each a GroupData entry under a GroupDataList wrapper
 * with its own user list; the status fields come from the shared base class.
 */
package com.dalberex.internal.jaxb;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "", propOrder = {
        "groupList"
    })
@XmlRootElement(name = "UserGroupQueryResponse")
public class UserGroupQueryResponse extends AbstratResponseInfo {

	@XmlElementWrapper(name = "GroupDataList")
    @XmlElement(name = "GroupData")
    protected List<GroupData> groupList;

	public List<GroupData> getGroupList() {
		return groupList;
	}

	@Override
	public String toString() {
		// Prints each entry through GroupData.toString, for example [{ops,[a, b]}, {dev,[]}]; a
		// null list prints {}.
		return groupList != null ? groupList.toString():"{}" ;
		
	}
	
	@XmlRootElement(name="GroupData")
	public static class GroupData {
		 @XmlElement(name = "Group", required = true)
		 protected String group;
		
		 /**
		  * Users sit inside a UserList wrapper; when the wrapper is missing the list stays null
		  * and toString shows [].
		  */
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
			return "{"+group +"," + (userList != null ? userList :"[]")+"}";
		}
		 
		
	}
}
