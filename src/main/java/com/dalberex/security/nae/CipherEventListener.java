package com.dalberex.security.nae;

/**
 * One step of the cipher state machine. CipherState creates a listener for init, update, final
 * or the version check and runs it; the state changes only after process returns normally.
 */
public interface CipherEventListener {

	/**
	 * Runs the step against the cipher context the listener was built with.
	 */
	void process() throws NAEException;
}
