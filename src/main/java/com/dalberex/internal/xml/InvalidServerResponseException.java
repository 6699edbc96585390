package com.dalberex.internal.xml;

public class InvalidServerResponseException extends XMLException {

	int errorCode = -1;

	public InvalidServerResponseException(String arg0) {
		super(arg0);
		try {
			// Trying to extract the error code integer from the known format of the error string
			if (arg0 != null) {
				// The code is the integer before the first colon, e.g. "1234: msg" gives 1234. Any
				// other form leaves -1.
				int colonPos = arg0.indexOf(':');
				if (colonPos != -1 && colonPos != 0) {
					String codeString = arg0.substring(0, colonPos);
					errorCode = Integer.parseInt(codeString);
				}
			}
		} catch (Exception e) {
			errorCode = -1;
		}
	}

	/**
	 * Returns the error code associated with exception.
	 * 
	 * @return the error code
	 */
	public int getError() {
		return errorCode;
	}

}
