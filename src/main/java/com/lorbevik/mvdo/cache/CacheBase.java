/*
 * Bounded key-value cache with first-in, first-out eviction. A Hashtable holds the entries and a
 * queue records insertion order, so once the table holds cacheSize entries the oldest key is
 * dropped before a new one goes in. An entry is also removed after it has been read more than
 * USE_MAX_TIME times.
 */
package com.lorbevik.mvdo.cache;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Queue;

public class CacheBase {

	protected int cacheSize = 0;
	/**
	 * With 15, the sixteenth get of an entry still returns its data but removes it, so the next
	 * get returns null.
	 */
	protected int USE_MAX_TIME = 15;

	protected Hashtable<Object, CacheItem> htbCache = new Hashtable<Object, CacheItem>();
	protected Queue<Object> queueKey = new LinkedList<Object>();

	public CacheBase(int cacheSize) {
		this.cacheSize = cacheSize;
	}

	/**
	 * Without force, an existing key keeps its old data and the new data is ignored. With force,
	 * the old entry is removed first, so the new data is stored and the key moves to the back of
	 * the queue. A null key or null data stores nothing.
	 */
	public synchronized void put(Object key, Object data, boolean force) {
		if (force) {
			if (htbCache.containsKey(key)) {
				// remove old key
				queueKey.remove(key);
			}
			htbCache.remove(key);
		}
		if (!htbCache.containsKey(key)) {
			if (data != null && key != null) {
				if (htbCache.size() >= cacheSize) {
					// queue full
					Object keyRmv = queueKey.poll();
					htbCache.remove(keyRmv);
				}

				if (queueKey.offer(key)) {
					htbCache.put(key, new CacheItem(data));
				}
			}
		}
		notifyAll();
	}

	public synchronized void put(Object key, Object data) {
		put(key, data, false);
	}

	public boolean containsKey(Object key) {
		return htbCache.containsKey(key);
	}

	public Object get(Object key) {
		CacheItem ci = htbCache.get(key);
		if (ci == null)
			return null;
		ci.used += 1;
		if (ci.used > USE_MAX_TIME) {
			queueKey.remove(key);
			htbCache.remove(key);
		}

		return ci.data;
	}

	public void clearCache() {
		htbCache.clear();
		queueKey.clear();
	}
}
