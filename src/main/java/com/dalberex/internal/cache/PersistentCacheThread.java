/*
 * Holds a cache map, user name and passphrase; constructing it at once starts a new thread that
 * runs this object.
 */
package com.dalberex.internal.cache;

public class PersistentCacheThread implements Runnable {
	private ConcurrentPersistantEncryptingHashMap<String,NAECachedKey> cache;
	private char[] passPhrase;
	private String userName;

	public PersistentCacheThread(ConcurrentPersistantEncryptingHashMap cache,
			String userName, char[] passPhrase) {
		this.cache = cache;
		this.userName = userName;
		this.passPhrase = passPhrase;

		// start a thread running this task

		Thread t = new Thread(this);

		// The thread starts inside the constructor, before the caller receives the object.
		t.start();
	}

	@Override
	public void run() {

	}

}
