/*
 * Holds the status fields shared by several XML responses: the response ID, the Success flag as
 * raw text, and the error strings. There are no setters, so these values come only from JAXB
 * unmarshalling.
 */
package com.dalberex.internal.jaxb;

import javax.xml.bind.annotation.XmlElement;

public class AbstratResponseInfo {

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

	public String getErrorString() {
		return errorString;
	}

	public String getNonFatalError() {
		return nonFatalError;
	}

	public String getFatalError() {
		return fatalError;
	}


	public String getID() {
		return id;
	}

	
	
}
