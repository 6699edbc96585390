/*
 * Holds five status elements of a server reply (ID, Success, ErrorString, NonFatalError and
 * FatalError), which JAXB binds straight to the private fields, with plain getters and setters for
 * code that reads or fills them.
 */
package com.dalberex.internal.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * Status fields shared by the user and group responses below. Each one keeps the text of its XML
 * element as a string, unparsed.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class AbstratResponseInfo {

	/**
	 * Its accessors are getID and setID, with a capital D, unlike getId in KeyNamesRequest.
	 */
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

	/**
	 * Returns the Success text as received; nothing here turns it into a boolean, and it stays
	 * null when the element was absent.
	 */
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
		this.id = iD;
	}

}
