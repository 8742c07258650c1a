/*
 * Serializable carrier of only the episode page, link and index that Bookmark also holds, set by
 * the constructor but left in public mutable fields.
 */
package com.lorbevik.mvdo.bean;

import java.io.Serializable;

public class BookmarkPoint implements Serializable {

	private static final long serialVersionUID = 1L;
	public int episodePage;
	public String episodeLink;
	public int episodeIdx;

	public BookmarkPoint(int episodePage, String episodeLink, int episodeIdx) {
		this.episodePage = episodePage;
		this.episodeLink = episodeLink;
		this.episodeIdx = episodeIdx;
	}
}
