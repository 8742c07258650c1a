package com.fentalix.mg.cache;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Bounded key/value cache that evicts the oldest inserted key first; the queue holds keys in
 * insertion order, so a plain put never refreshes a key's position.
 */
public class CacheBase {
	protected int cacheSize = 0;
    protected Hashtable<Object, Object> htbCache = new Hashtable<Object, Object>();
    protected Queue<Object> queueKey = new LinkedList<Object>();
 
    public CacheBase(int size){
    	this.cacheSize = size;
    }
     
	/**
	 * With forced set, an existing entry is dropped from both map and queue so the key is re-added
	 * as the newest; a null value then just removes it.
	 */
	public synchronized void put(Object key, Object value, boolean forced) {
		if(forced){
			// neu la forced put thi xem nhu gio tro thanh moi nhat
			// can remove trong ca queue key
			if(htbCache.containsKey(key)){
				queueKey.remove(key);
			}
			htbCache.remove(key);
		}
		
		if(!htbCache.containsKey(key) && value != null && key != null){
			// Only one key is evicted per insert, so the map stays at most cacheSize entries.
			if(htbCache.size() >= cacheSize){	
				// remove những item ít sử dụng
				Object keyRmv = queueKey.poll();
				htbCache.remove(keyRmv);
			}
			
			if(queueKey.offer(key)){
				htbCache.put(key, value);
			}
		}
		
		notifyAll(); // alert all threads waiting for our object
	}
	
	public synchronized void put(Object key, Object value){
		put(key, value, false);
	}
	
	/**
	 * Reads are not synchronized, so they can run while a put is changing the map.
	 */
	public boolean containsKey(Object key){
		return htbCache.containsKey(key);
	}

	public Object get(Object key) {
		return htbCache.get(key);
	}
	
	public void clearCache(){
		htbCache.clear();
		queueKey.clear();
	}
}
