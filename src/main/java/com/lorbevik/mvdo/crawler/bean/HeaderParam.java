/*
 * A name/value pair that getHtmlPostContent sets as an HTTP request header.
 */
package com.lorbevik.mvdo.crawler.bean;

public class HeaderParam {
	public String param;
	public String value;
	public HeaderParam(String param, String value) {
		super();
		this.param = param;
		this.value = value;
	}
}
