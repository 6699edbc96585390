package com.dalberex.security.nae;

/**
 * State of work that runs in another thread and may fail there. The failure is kept, so the thread
 * that later asks for the result can report it.
 * 
 * @see RefreshState
 */
public interface AsyncronousExceptionState {

	/**
	 * @return the exception raised by the asynchronous work, or null if it raised none
	 */
	Exception getAsynchException();
}
