package com.dalberex.internal.session;

import com.dalberex.security.nae.HashKey;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/** Works like java.util.HashMap, but allows multiple values for a single key */
public final class MultiMap extends HashMap {
	/**
	 * Total values across all keys. Only put, removeOne, clear and PairIterator.remove update it.
	 */
	private int totalSize = 0;

	public MultiMap() {
		super();
	}

	public MultiMap(int initialCapacity) {
		super(initialCapacity);
	}

	public MultiMap(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	public void clear() {
		Set entries = entrySet();
		for (Iterator it = entries.iterator(); it.hasNext();) {
			Map.Entry pair = (Map.Entry) it.next();
			Collection c = (Collection) pair.getValue();
			c.clear();
		}
		totalSize = 0;
		super.clear();
	}

	public int getSize() {
		return totalSize;
	}

	/**
	 * Attempts to compute the size of the list by traversing it and counting all
	 * elements. Could be called for a quick sanity-check on getSize.
	 */
	public int slowSize() {
		int size = 0;
		for (Iterator it = entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			Collection coll = (Collection) entry.getValue();
			size += coll.size();
		}
		return size;
	}

	/**
	 * Inefficient way to ask if this MultiMap containsValue(value), but okay since
	 * it probably won't be used
	 * 
	 * */
	@SuppressWarnings("rawtypes")
	public boolean containsValue(Object value) {
		Set entries = entrySet();

		if (entries == null) {
			return false;
		}

		for (Iterator it = entries.iterator(); it.hasNext();) {
			Map.Entry keyValuePair = (Map.Entry) it.next();
			Collection c = (Collection) keyValuePair.getValue();
			if (c.contains(value)) {
				return true;
			}
		}
		return false;
	}

	/** Add an element with given key. Returns null. */
	public Object put(Object key, Object value) {
		// Each key's values live in a LinkedList in insertion order.
		LinkedList c = (LinkedList) get(key);
		if (c == null) {
			c = new LinkedList();
			// A HashKey is stored through copy() rather than as the caller's object.
			if (key instanceof HashKey) {
				super.put(((HashKey) key).copy(), c);
			} else {
				super.put(key, c);
			}
		}
		c.addLast(value);
		totalSize++;
		return null;
	}

	/** Remove one element with the given key. Returns null if there is none. */
	public Object removeOne(Object key) {
		// Values come out first-in first-out. A key whose list empties stays in the map.
		LinkedList c = (LinkedList) get(key);
		if (c == null) {
			return null;
		}

		try {
			Object ret = c.removeFirst();
			totalSize--;
			return ret;
		} catch (NoSuchElementException e) {
			return null;
		}
	}

	/**
	 * Iterates through this hash map like a normal iterator, but returns values as
	 * key-value pairs instead of set collections K1 : S1 (k1,v1) --> (k1,v2) -->
	 * (k1,v3) , etc.
	 */
	public Iterator iterator() {
		return new PairIterator(this);
	}

	/**
	 * An iterator over a MultiMap which iterates over Pair(key, value). Will skip
	 * over keys whose sets are empty.
	 */
	private class PairIterator implements Iterator {
		private MultiMap map;
		private Set entries;
		private Iterator entryIterator;
		private Object currentKey;
		private Collection currentValues;
		private Iterator valueIterator;

		PairIterator(MultiMap m) {
			map = m;
			entries = m.entrySet();
			entryIterator = entries.iterator();
		}

		/**
		 * Keys with empty lists are skipped. NoSuchElementException from advance marks the end.
		 */
		public boolean hasNext() {
			try {
				if (valueIterator == null) { // so next works immediately
					advance();
				}

				while (!valueIterator.hasNext()) {
					advance(); // to next key-list
				}
				return true;
			} catch (NoSuchElementException e) {
				return false;
			}
		}

		/**
		 * Advance to the next key of the map. Throws NoSuchElementException if
		 * reach end of the map
		 */
		private void advance() {
			if (!entryIterator.hasNext()) {
				throw new NoSuchElementException("No more elements");
			}
			Map.Entry pair = (Map.Entry) entryIterator.next();
			currentKey = pair.getKey();
			currentValues = (Collection) pair.getValue();
			valueIterator = currentValues.iterator();
		}

		/**
		 * Throws NoSuchElementException when exhausted.
		 */
		public Object next() {
			if (valueIterator == null) {
				advance();
			}

			while (!valueIterator.hasNext()) {
				advance();
			}
			return new Pair(currentKey, valueIterator.next());
		}

		/**
		 * Once a key's list empties, the key is dropped and the iterator moves to the next key, so
		 * iteration continues from there.
		 */
		public void remove() {
			if (valueIterator == null) {
				return; // fail silently
			}

			valueIterator.remove();
			map.totalSize--;
			if (currentValues.size() == 0) {
				entryIterator.remove();

				if (entryIterator.hasNext()) {
					Map.Entry pair = (Map.Entry) entryIterator.next();
					currentKey = pair.getKey();
					currentValues = (Collection) pair.getValue();
					valueIterator = currentValues.iterator();
				} else {
					currentKey = null;
				}
			}
		}
	}

}
