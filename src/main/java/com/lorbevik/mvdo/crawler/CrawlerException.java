package com.lorbevik.mvdo.crawler;

/**
 * Thrown by a crawler when a site's page cannot be read or parsed; its message is for the user.
 */
public class CrawlerException extends Exception {
	/**
	 * The fixed id keeps a serialized exception readable after the class changes.
	 */
	private static final long serialVersionUID = -4338271569102749360L;

	public CrawlerException(String message) {
		super(message);
	}
}
