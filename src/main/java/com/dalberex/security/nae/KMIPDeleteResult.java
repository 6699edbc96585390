package com.dalberex.security.nae;

/**
 * The outcome of deleting one attribute: the attribute's name and the result status the server
 * gave for it.
 */
public class KMIPDeleteResult {

	private String attributeName;
	private KMIPResultStatuses.Statuses resultStatus;

	public KMIPDeleteResult(String attributeName, KMIPResultStatuses.Statuses resultStatus) {
		this.attributeName = attributeName;
		this.resultStatus = resultStatus;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public KMIPResultStatuses.Statuses getResultStatus() {
		return resultStatus;
	}
}
