package com.dalberex.internal.kmip.api;

/**
 * Thrown when a value does not fit the KMIP item it is given to.
 */
public class KMIPValueException extends Exception {

	private static final long serialVersionUID = 1L;

	public KMIPValueException(String message) {
		super(message);
	}
}
