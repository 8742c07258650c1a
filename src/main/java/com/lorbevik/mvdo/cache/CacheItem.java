/*
 * Wraps one cached value with a read counter that starts at zero and is incremented by
 * CacheBase.get.
 */
package com.lorbevik.mvdo.cache;

public class CacheItem {
	public Object data;
	public int used;

	public CacheItem(Object data) {
		this.data = data;
		used = 0;
	}
}
