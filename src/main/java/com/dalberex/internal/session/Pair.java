package com.dalberex.internal.session;

/** A key and one of its values, as MultiMap's iterator hands them out. */
public final class Pair {
	public final Object first;
	public final Object second;

	public Pair(Object first, Object second) {
		this.first = first;
		this.second = second;
	}
}
