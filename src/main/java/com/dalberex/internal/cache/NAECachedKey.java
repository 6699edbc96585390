/*
 * Holds one cache entry, made of a key, its attribute snapshot and a timestamp, with entries
 * ordered only by that timestamp.
 */
package com.dalberex.internal.cache;

import com.dalberex.security.nae.NAEKey;

import java.io.Serializable;

/**
 * Ordered by timeStamp ascending, so sorting puts the oldest entry first.
 */
public class NAECachedKey implements Serializable, Comparable<NAECachedKey> {

	/**
	 * Stays 0 until setTimeStamp runs, so an unstamped entry sorts before any positively stamped
	 * one.
	 */
	long timeStamp;

	ImmutableNAEKey immutableKey = null;

	NAEKey key = null;

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long time) {
		this.timeStamp = time;
	}

	public ImmutableNAEKey getImmutableKey() {
		return immutableKey;
	}

	public void setImmutableKey(ImmutableNAEKey immutableKey) {
		this.immutableKey = immutableKey;
	}

	public NAEKey getKey() {
		return this.key;
	}

	public void setKey(NAEKey key) {
		this.key = key;
	}

	@Override
	public int compareTo(NAECachedKey o) {
		// Compares the values instead of subtracting them, since a long difference cast to int
		// could overflow.
		if (this.timeStamp == o.timeStamp)
			return 0;
		else if (this.timeStamp > o.timeStamp)
			return 1;
		else
			return -1;
	}
}
