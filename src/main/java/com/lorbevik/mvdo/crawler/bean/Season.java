/*
 * One cartoon entry with its page link; getListSeason creates it with idx -1 and then sets idx to
 * its sorted position.
 */
package com.lorbevik.mvdo.crawler.bean;

import java.io.Serializable;

public class Season implements Serializable{
	private static final long serialVersionUID = 1L;
	public int idx;
	public String title;
	public String link;
	public int siteId;
	public Season(int idx,String title,String link,int siteId)
	{
		this.idx = idx;
		this.title = title;
		this.link = link;
		this.siteId = siteId;
	}
}
