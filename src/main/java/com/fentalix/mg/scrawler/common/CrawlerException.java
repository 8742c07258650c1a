package com.fentalix.mg.scrawler.common;

/**
 * Thrown by a crawler when a site's page cannot be read or parsed.
 */
public class CrawlerException extends Exception {
	/**
	 * The fixed id keeps a serialized exception readable after the class changes.
	 */
	private static final long serialVersionUID = 2151624633914566981L;

	public CrawlerException(String message) {
		super(message);
	}

}
