/*
 * One episode entry with a link to its page; getListEpisode sets idx to its position in page
 * order, and info starts as an empty string.
 */
package com.lorbevik.mvdo.crawler.bean;

import java.io.Serializable;

public class Episode implements Serializable {
	private static final long serialVersionUID = 1L;
	public int idx;
	public String title;
	public String link;
	public String info;
	public int siteId;
	
	public Episode(int idx,String title,String link,int siteId)
	{
		this.idx = idx;
		this.title = title;
		this.link = link;
		this.info = "";
		this.siteId = siteId;
	}
}
