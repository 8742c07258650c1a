/*
 * Lazily created shared cache mapping links to HTML strings, backed by a CacheBase of at most 10
 * entries.
 */
package com.lorbevik.mvdo.cache;

public class HtmlCache {
	public static HtmlCache instance = null;

	private CacheBase cacheBase = new CacheBase(10);

	public static HtmlCache getInstance() {
		if (instance == null)
			instance = new HtmlCache();
		return instance;
	}

	public void put(String link, String html) {
		// Uses the non-forcing put, so a link already cached keeps its first HTML until it is
		// evicted or read out.
		cacheBase.put(link, html);
	}

	public String get(String link) {
		return (String) cacheBase.get(link);
	}
}
