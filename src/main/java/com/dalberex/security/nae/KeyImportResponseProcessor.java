package com.dalberex.security.nae;

import com.dalberex.internal.xml.AbstractResponseProcessor;
import com.dalberex.internal.xml.InvalidServerResponseException;
import com.dalberex.internal.xml.XMLException;

/**
 * Parses a KeyImportResponse. Only the KeyName value is extracted, and a response without one is
 * rejected.
 */
class KeyImportResponseProcessor extends AbstractResponseProcessor {
	String keyName;
	private static final byte startTag[] = DalberexProvider
			.toByteArray("<KeyImportResponse>");
	private static final byte endTag[] = DalberexProvider
			.toByteArray("</KeyImportResponse>");

	KeyImportResponseProcessor() throws XMLException {
		responseStart = startTag;
		responseEnd = endTag;
	}

	/**
	 * KeyName must be present and have a value. The stored name has surrounding whitespace
	 * trimmed.
	 */
	protected void processHeader() throws XMLException {
		if (doesElementExist("KeyName")) {
			keyName = getValue("KeyName");
			if (keyName == null) {
				throw new InvalidServerResponseException("Invalid key name");
			}
			keyName = keyName.trim();
		} else {
			throw new InvalidServerResponseException("No key name in response");
		}
	}

	/**
	 * checks if an element exists in the tree
	 * 
	 * @param elementName
	 *            the element name
	 * @return true if the element exists, false otherwise
	 */
	public boolean doesElementExist(String elementName) {
		// Presence is looked up in a separate table from the value, so callers still check
		// getValue for null.
		return super.doesElementExist(elementName);
	}

	/**
	 * gets the value of an element as a String
	 * 
	 * @param elementName
	 *            the name of the element
	 * @return the element value or null if this element does not exist
	 */
	public String getValue(String elementName) {
		return super.getValue(elementName);
	}

}
