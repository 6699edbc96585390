/*
 * Stand-in for the key manager server (test and demo use only; not the real server).
 */
package com.dalberex.standin;

/** A refused request: the error code and text the stand-in sends back as NonFatalError/FatalError. */
final class Fault extends Exception {
	private static final long serialVersionUID = 1L;

	static final int AUTH_FAILED = 201;
	static final int BLOCK_SIZE = 301;
	static final int BAD_PADDING = 302;
	static final int NO_SUCH_PADDING = 303;
	static final int UNSUPPORTED = 1001;
	static final int ALGORITHM = 1320;
	static final int BAD_IV = 1340;
	static final int INVALID_KEY = 1400;
	static final int KEY_NOT_FOUND = 1401;
	static final int NOT_PERMITTED = 1403;
	static final int BAD_VERSION = 1404;
	static final int KEY_EXISTS = 1421;
	static final int BAD_REQUEST = 1100;

	final int code;

	Fault(int code, String message) {
		super(message);
		this.code = code;
	}
}
