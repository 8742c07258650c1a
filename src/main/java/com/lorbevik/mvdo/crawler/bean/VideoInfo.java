/*
 * Video id, title and extra text; minDurationInMinute isn't set by the constructor and stays 0
 * until it is assigned.
 */
package com.lorbevik.mvdo.crawler.bean;

public class VideoInfo {
	public String videoId;
	public String title;
	public String extra;
	public int minDurationInMinute;
	
	public VideoInfo(String vid,String title, String extra)
	{
		this.videoId = vid;
		this.extra = extra;
		this.title = title;
	}
}
