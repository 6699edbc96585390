/*
 * Maps a response that lists users. Each UserData holds a user name, a ModifyUserInfo value, the
 * user's groups and custom name-value attributes; the status fields come from the shared base
 * class. Attribute values arrive Base64-encoded and are decoded during unmarshalling.
 */
package com.dalberex.internal.jaxb;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "UserQueryResponse")
@XmlAccessorType(XmlAccessType.FIELD)
public class UserQueryResponse extends AbstratResponseInfo {

	@XmlElementWrapper(name = "UserDataList")
	@XmlElement(name = "UserData")
	protected List<UserData> userList;

	public List<UserData> getUserList() {
		return userList;
	}

	@Override
	public String toString() {
		// A null user list prints { } rather than [].
		return userList != null ? userList.toString() : "{ }";
	}

	@XmlRootElement(name = "UserData")
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class UserData {

		@XmlElement(name = "User", required = true)
		protected String user;

		@XmlElement(name = "ModifyUserInfo", required = true)
		protected String modifyUserInfo;

		/**
		 * GroupList and CustomAttributeList are wrappers; each list stays null when its wrapper is
		 * absent.
		 */
		@XmlElementWrapper(name = "GroupList")
		@XmlElement(name = "Group")
		protected List<String> groupList;
		@XmlElementWrapper(name = "CustomAttributeList")
		@XmlElement(name = "CustomAttribute")
		protected List<UserCustomAttributes> customAttrList;

		public String getUser() {
			return user;
		}

		public List<UserCustomAttributes> getCustomAttribute() {
			return customAttrList;
		}

		public String getModifyUserInfo() {
			return modifyUserInfo;
		}

		public List<String> getGroupList() {
			return groupList;
		}

		@Override
		public String toString() {
			// User alice with ModifyUserInfo yes, group ops and no attributes prints
			// {alice,yes,[ops],[]}.
			return "{" + user + "," + modifyUserInfo + "," + (groupList != null ? groupList : "[]")+","+(customAttrList != null ? customAttrList:"[]")+"}";
		}
	}

	@XmlRootElement(name = "CustomAttribute")
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class UserCustomAttributes {

		@XmlElement(name = "Name", required = true)
		protected String name;
		
		/**
		 * The adapter decodes the Base64 element text on read and writes the stored string back as
		 * it is on output.
		 */
		@XmlElement(name = "Value", required = true)
		@XmlJavaTypeAdapter(value = CustomAttributeValueAdapter.class)
		protected String value;

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}

		public UserCustomAttributes(String name, String value) {
			this.name = name;
			this.value = value;
		}

		/**
		 * JAXB needs this no-argument constructor, because declaring the two-argument one removes
		 * the default constructor.
		 */
		public UserCustomAttributes() {
		}

		@Override
		public String toString() {
			return "{" + name + "," + value + "}";
		}

	}
}
