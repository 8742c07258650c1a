/*
 * A display title such as "Link 1" paired with a direct video URL, as getEpisodeLinks returns
 * them.
 */
package com.lorbevik.mvdo.crawler.bean;

import java.io.Serializable;

public class VideoLink implements Serializable {
	private static final long serialVersionUID = 1L;
	public String title;
	public String link;
	public VideoLink(String title,String link)
	{
		this.title = title;
		this.link = link;
	}
}
