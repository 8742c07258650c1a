package com.lorbevik.mvdo.crawler;

/**
 * A failure whose message is meant for the user as it is.
 */
public class InfoMessageException extends Exception {
	private static final long serialVersionUID = 6127045311968431875L;

	/**
	 * The message is passed on unchanged, so it has to read well for the user already.
	 */
	public InfoMessageException(String message) {
		super(message);
	}
}
