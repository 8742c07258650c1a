/*
 * Public-field record of one server-supplied ad: title, description, icon URL and target URL, in
 * constructor order.
 */
package com.lorbevik.mvdo.bean;

public class ServerAd {

	public String title;
	public String desc;
	public String iconUrl;
	public String url;

	public ServerAd(String t, String d, String icon, String u) {
		title = t;
		desc = d;
		iconUrl = icon;
		url = u;
	}
}
