/*
 * Gives static access to seven AdminParams constants, and each getter returns the same constant on
 * every call.
 */
package com.dalberex.internal.ilc;

import com.dalberex.internal.enums.AdminParams;

/**
 * The parameter keys that the admin requests put into their parameter maps.
 */
public final class DalberexConstants {

	/**
	 * The constructor is private and empty, so the class is used only through its static getters.
	 */
	private DalberexConstants() {
	}

	public static AdminParams getUsername() {
		return AdminParams.UserName;
	}

	public static AdminParams getPassword() {
		return AdminParams.Password;
	}

	public static AdminParams getModifyuserinfo() {
		return AdminParams.ModifyUserInfo;
	}

	public static AdminParams getGroup() {
		return AdminParams.Group;
	}

	public static AdminParams getUserlist() {
		return AdminParams.UserList;
	}

	public static AdminParams getKeyname() {
		return AdminParams.KeyName;
	}

	public static AdminParams getOwner() {
		return AdminParams.Owner;
	}
}
