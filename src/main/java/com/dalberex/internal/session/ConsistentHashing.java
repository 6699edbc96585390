/*
 * Keeps server addresses on a sorted ring, keyed by the first eight bytes of each address's
 * SHA-256 digest read as a big-endian long. getIP draws a random long and returns the first server
 * at or after it, wrapping around to the lowest key, so the choice is random rather than tied to a
 * request key.
 */
package com.dalberex.internal.session;

import com.dalberex.security.nae.NAEException;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;
import java.util.SortedMap;
import java.util.TreeMap;

public final class ConsistentHashing {
	private final SortedMap<Long, String> ring = new TreeMap<Long, String>();
	/**
	 * Shared by every instance; hash locks on it because MessageDigest is not thread-safe.
	 */
	private static final MessageDigest digest;
	private static final Random random;

	static {
		try {
			digest = MessageDigest.getInstance("SHA-256");
			random = new Random();
		} catch (NoSuchAlgorithmException e) {
			throw new NAEException(e.getMessage());
		}

	}

	public void addServer(String ip) {
		if (ip == null || ip.trim().length() == 0) {
			throw new NAEException("Server details not found");
		}
		final byte[] hash = hash(ip);
		// Adding the same address again yields the same key and only overwrites its entry.
		final long key = (ByteBuffer.wrap(hash)).getLong();
		ring.put(key, ip);
	}

	private byte[] hash(String ip) {
		try {
			synchronized (digest) {
				return digest.digest(ip.getBytes("UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new NAEException(e.getMessage());
		}
	}
	
	public boolean removeServer(String ip) {
		if (ip != null && !(ring.isEmpty())) {
			final byte[] hash = hash(ip);
			final long key = (ByteBuffer.wrap(hash)).getLong();
			return ring.remove(key) != null;
		}
		return false;
	}
	
	public String getIP() {
		long value = random.nextLong();
		return lookupServer(value);
	}
	
	private String lookupServer(long value) {
		if(ring.isEmpty()) {
			return null;
		}
		if(ring.containsKey(value)){
			return ring.get(value);
		}else {
			SortedMap<Long, String> tailMap = ring.tailMap(value);
			// Example: with keys 10 and 50, the value 60 has an empty tail and wraps to 10, while
			// the value 20 goes to 50.
			long key =tailMap.isEmpty() ? ring.firstKey():tailMap.firstKey();
			return ring.get(key);
		}
	}

	public int size() {
		return ring.size();
	}

	/**
	 * Scans the ring's values, so the cost grows with the number of servers.
	 */
	public boolean contains(String key) {
		return ring.containsValue(key);
	}

	public void removeAll() {
		ring.clear();
	}
	@Override
	public String toString() {
		return "map: " + ring;
	}
}
