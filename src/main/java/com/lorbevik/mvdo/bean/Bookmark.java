/*
 * Mutable serializable record of one saved viewing position: a site id, the anime's title and
 * link, and an episode index, link, page, total and title. Each field is read and written through
 * a plain getter and setter pair with no checks or defaults beyond Java's zero and null.
 */
package com.lorbevik.mvdo.bean;

import java.io.Serializable;

public class Bookmark implements Serializable {

	/**
	 * Fixed so that instances serialized earlier still deserialize while the field set stays
	 * compatible; changing or removing fields can make those stored forms unreadable.
	 */
	private static final long serialVersionUID = 1776265604905492683L;

	private int id;

	private int siteId;

	private String animeTitle;

	private String animeLink;

	private int episodeIdx;

	private String episodeLink;

	private int episodePage;

	private int totalEpisode;

	private String episodeTitle;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getSiteId() {
		return siteId;
	}

	public void setSiteId(int siteId) {
		this.siteId = siteId;
	}

	public String getAnimeTitle() {
		return animeTitle;
	}

	public void setAnimeTitle(String animeTitle) {
		this.animeTitle = animeTitle;
	}

	public String getAnimeLink() {
		return animeLink;
	}

	public void setAnimeLink(String animelink) {
		this.animeLink = animelink;
	}

	public int getEpisodeIdx() {
		return episodeIdx;
	}

	public void setEpisodeIdx(int episodeIdx) {
		this.episodeIdx = episodeIdx;
	}

	public String getEpisodeLink() {
		return episodeLink;
	}

	public void setEpisodeLink(String episodeLink) {
		this.episodeLink = episodeLink;
	}

	public int getEpisodePage() {
		return episodePage;
	}

	public void setEpisodePage(int episodePage) {
		this.episodePage = episodePage;
	}

	public int getTotalEpisode() {
		return totalEpisode;
	}

	public void setTotalEpisode(int totalEpisode) {
		this.totalEpisode = totalEpisode;
	}

	public String getEpisodeTitle() {
		return episodeTitle;
	}

	public void setEpisodeTitle(String episodeTitle) {
		this.episodeTitle = episodeTitle;
	}

}
