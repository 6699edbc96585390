package com.dalberex.internal.cache;

import java.io.Serializable;

/**
 * Ordered by timeStamp ascending, so sorting puts the oldest entry first.
 */
public class NAECachedKey implements Serializable, Comparable<NAECachedKey> {

	long timeStamp;

	ImmutableNAEKey immutableKey = null;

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

	@Override
	public int compareTo(NAECachedKey o) {
		if (this.timeStamp == o.timeStamp)
			return 0;
		else if (this.timeStamp > o.timeStamp)
			return 1;
		else
			return -1;
	}
}
