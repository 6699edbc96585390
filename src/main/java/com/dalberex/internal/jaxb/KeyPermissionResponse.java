/*
 * Maps a key-permission response whose root element is KeyInfoResponse. It has the same status
 * fields as the shared base class, declared here again with setters, plus a Permissions wrapper of
 * Group entries. Each entry names a group and holds one boolean per key operation. Field access
 * binds the fields directly, so the public methods do not affect the XML shape.
 */
package com.dalberex.internal.jaxb;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "KeyInfoResponse")
@XmlAccessorType ( XmlAccessType.FIELD )
public class KeyPermissionResponse {

	// Each Group child under the Permissions wrapper becomes one GroupPermission; with no wrapper
	// the list stays null.
	@XmlElementWrapper(name = "Permissions")
	@XmlElement(name = "Group")
	private List<GroupPermission> groupPermissions;

	@XmlElement(name = "ID")
	private String id;

	@XmlElement(name = "Success")
	private String success;

	@XmlElement(name = "ErrorString")
	private String errorString;

	@XmlElement(name = "NonFatalError")
	private String nonFatalError;

	@XmlElement(name = "FatalError")
	private String fatalError;

	// Success is kept as the raw element text and is not parsed into a boolean.
	public String getSuccess() {
		return success;
	}

	public void setSuccess(String success) {
		this.success = success;
	}

	public String getErrorString() {
		return errorString;
	}

	public void setErrorString(String errorString) {
		this.errorString = errorString;
	}

	public String getNonFatalError() {
		return nonFatalError;
	}

	public void setNonFatalError(String nonFatalError) {
		this.nonFatalError = nonFatalError;
	}

	public String getFatalError() {
		return fatalError;
	}

	public void setFatalError(String fatalError) {
		this.fatalError = fatalError;
	}

	public String getID() {
		return id;
	}

	public void setID(String iD) {
		id = iD;
	}

	public List<GroupPermission> getGroupPermissions() {
		return groupPermissions;
	}

	public void setGroupPermissions(List<GroupPermission> groupPermissions) {
		this.groupPermissions = groupPermissions;
	}

	
	
	// Holds one group's rights on a key; the group name is read from the Name element and exposed
	// through getGroup and setGroup.
	@XmlRootElement(name = "Group")
	@XmlAccessorType ( XmlAccessType.FIELD )
	public static final class GroupPermission {

		
		@XmlElement(name="Name")
		private String name;
		
		
		// Every flag starts as true, so an operation element that is absent from the XML leaves
		// its flag true.
		@XmlElement(name = "Encrypt")
		protected boolean encryptSupport = true;

		@XmlElement(name = "Decrypt")
		protected boolean decryptSupport = true;

		@XmlElement(name = "MAC")
		protected boolean macSupport = true;
		
		@XmlElement(name = "MACV")
		protected boolean macVsupport = true;
		
		@XmlElement(name = "Sign")
		protected boolean signSupport = true;
		
		@XmlElement(name = "SignV")
		protected boolean signVsupport = true;
		
		@XmlElement(name = "UsePublic")
		protected boolean usePublicSupport = true;
		
		@XmlElement(name = "UsePrivate")
		protected boolean usePrivateSupport = true;
		
		@XmlElement(name = "Export")
		protected boolean exportSupport = true;

		public String getGroup() {
			return name;
		}

		public void setGroup(String group) {
			this.name = group;
		}

		// Returns the inverse of the stored flag: <Encrypt>false</Encrypt> yields true, and a
		// missing Encrypt element yields false. The other support methods below follow the same
		// pattern.
		public boolean encryptSupport() {
			return !encryptSupport;
		}

		// Stores the value as given, so setEncryptSupport(true) makes encryptSupport() return
		// false.
		public void setEncryptSupport(boolean encryptSupport) {
			this.encryptSupport = encryptSupport;
		}

		public boolean decryptSupport() {
			return !decryptSupport;
		}

		public void setDecryptSupport(boolean decryptSupport) {
			this.decryptSupport = decryptSupport;
		}

		public boolean macSupport() {
			return !macSupport;
		}

		public void setMacSupport(boolean macSupport) {
			this.macSupport = macSupport;
		}

		public boolean macVsupport() {
			return !macVsupport;
		}

		public void setMacVsupport(boolean macVsupport) {
			this.macVsupport = macVsupport;
		}

		public boolean signSupport() {
			return !signSupport;
		}

		public void setSignSupport(boolean signSupport) {
			this.signSupport = signSupport;
		}

		public boolean signVsupport() {
			return !signVsupport;
		}

		public void setSignVsupport(boolean signVsupport) {
			this.signVsupport = signVsupport;
		}

		public boolean usePublicSupport() {
			return !usePublicSupport;
		}

		public void setUsePublicSupport(boolean usePublicSupport) {
			this.usePublicSupport = usePublicSupport;
		}

		public boolean usePrivateSupport() {
			return ! usePrivateSupport;
		}

		public void setUsePrivateSupport(boolean usePrivateSupport) {
			this.usePrivateSupport = usePrivateSupport;
		}

		// Export follows the same rule: this returns true only when the Export element held false.
		public boolean exportSupport() {
			return !exportSupport;
		}

		public void setExportSupport(boolean exportSupport) {
			this.exportSupport = exportSupport;
		}
		
		

		
		}

	

	

}
