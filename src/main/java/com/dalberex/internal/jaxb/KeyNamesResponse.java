/*
 * Binds a KeyNamesResponse element: a list of key names plus two counts. Unlike the user and group
 * responses, it extends no base class, so it declares its own ID, Success, ErrorString,
 * NonFatalError and FatalError fields. Every value, counts and flags included, is kept as the
 * element's raw text.
 */
package com.dalberex.internal.jaxb;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "KeyNamesResponse")
@XmlAccessorType(XmlAccessType.FIELD)
public class KeyNamesResponse {
	
	/**
	 * Both counts are strings. Callers must parse them, and a missing element leaves the field
	 * null.
	 */
	@XmlElement(name = "KeysCount")
	private String keysCount;
	
	@XmlElement(name = "TotalKeysCount")
	private String totalKeysCount;
	
	/**
	 * There is no wrapper element here: each repeated KeyName element directly under the root adds
	 * one entry, in document order.
	 */
	@XmlElement(name = "KeyName")
	private List<String> keyName;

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

	/**
	 * These accessors are named getID and setID while the field is id. Under field access JAXB
	 * ignores them, so renaming them does not change the XML.
	 */
	public String getID() {
		return id;
	}

	public void setID(String iD) {
		this.id = iD;
	}

	public String getKeysCount() {
		return keysCount;
	}

	public void setKeysCount(String keysCount) {
		this.keysCount = keysCount;
	}

	public String getTotalKeysCount() {
		return totalKeysCount;
	}

	public void setTotalKeysCount(String totalKeysCount) {
		this.totalKeysCount = totalKeysCount;
	}

	public List<String> getKeyName() {
		return keyName;
	}

	public void setKeyName(List<String> keyName) {
		this.keyName = keyName;
	}

}
