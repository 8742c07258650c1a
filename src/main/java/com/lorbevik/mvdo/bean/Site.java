/*
 * Pairs a site name with its integer id in public fields.
 */
package com.lorbevik.mvdo.bean;

public class Site {
	public String siteName;
	public int siteId;

	public Site(String name, int id) {
		this.siteName = name;
		this.siteId = id;
	}
}
