package com.dalberex.security.nae;

import com.dalberex.internal.config.Config;

import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 
 * This class holds meta data related to the asynchronous refresh of a key from 
 * the key server
 * 
 * @see AsyncronousExceptionState
 */
final class RefreshState implements AsyncronousExceptionState {
	
	/** This is the exception object that will be populated when an exception occurs in the refresh thread. */
	private Exception asyncException;

	/** Time of the last refresh of the key, or null if it was never refreshed. */
	private Long lastRefreshTime;
	
	/** This variable says whether any refresh is requested for the particular key.*/
	private AtomicBoolean refreshRequested;
	
	/** This is the refresh future object for the refresh action of this key.*/
	private Future<?> refreshFuture;
	
	/**
	 * Initializes variables of this object
	 */
	RefreshState(){
		this.lastRefreshTime = null;
		// The request flag is atomic so other threads can set it. The other fields are plain.
		this.refreshRequested = new AtomicBoolean(false);
	}
	
	/**
	 * Setter of Asynchronous exception
	 * @param exception is a exception instance
	 */
	public void setAsynchException(Exception exception) {
		this.asyncException = exception;
	}

	/**
	 * Getter of Asynchronous exception
	 * @return exception is a NAEException instance of Asynchronous exception instance
	 */
	@Override
	public Exception getAsynchException() {
		if(asyncException != null){
			// Each call wraps the stored exception in a new NAEException; returns null if none was
			// stored.
			return new NAEException(asyncException);
		}
		return null;
	}

	/**
	 * Returns the current refresh request flag
	 * @return boolean value refreshRequested
	 */
	public boolean isRefreshRequested(){
		return refreshRequested.get();
	}
	
	/**
	 * This method is used to set the refreshRequested status.
	 * @param flag
	 */
	public void setRefreshRequested(boolean flag){
		refreshRequested.set(flag);
	}
	
	/**
	 * Method implements whether a key has to be refreshed or not.
	 * @param currentTime The time at which it is currently checked
	 * @return the flag to say whether key needs refresh 
	 */
	protected boolean needsRefresh(long currentTime) {
		boolean allowRefresh = false;
		// The interval is in seconds. Example: an interval of 60 and a last refresh at 1,000,000
		// ms allow a refresh only when currentTime exceeds 1,060,000.
		long autoRefreshInterval = Config.refreshCache_interval;
		// If autoRefreshInterval set to 0, no refresh will be carried out unless specifically requested
		if (autoRefreshInterval > 0 || isRefreshRequested()){
			// A key never refreshed always qualifies once the interval is positive or a refresh
			// was requested. With an interval of 0 and a request, any time after the last refresh
			// qualifies.
			if (lastRefreshTime != null &&
					(currentTime > lastRefreshTime + (autoRefreshInterval * 1000L))){
				allowRefresh = true;
			} else if (lastRefreshTime == null){
				allowRefresh = true;
			}
		}
		return allowRefresh;
	}

	/**
	 * invoked after a key has been successfully refreshed
	 */
	public void markRefreshed() {
		long currentTime = System.currentTimeMillis();
		// Epoch milliseconds, so callers of needsRefresh must pass a time on the same clock.
		this.lastRefreshTime = currentTime;
	}

	/**
	 * Returns the refresh future object of the corresponding refresh action of the key 
	 * @return Future object
	 */
	public Future<?> getRefreshFuture() {
		return (refreshFuture != null) ? refreshFuture : null;
	}
	
	/**
	 * Sets the refresh future object for the corresponding refresh action of the key.
	 * @param futureObj is the future object
	 */
	public void setRefreshFuture(Future<?> futureObj) {
		this.refreshFuture = futureObj;		
	}
	
}
