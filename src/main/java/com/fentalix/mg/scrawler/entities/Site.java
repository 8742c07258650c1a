/*
 * Describes one manga site by id, title, language code and whether it can be searched.
 */
package com.fentalix.mg.scrawler.entities;

public class Site {
	/**
	 * Language codes stored in the language field; nothing here checks that a given value is one
	 * of them.
	 */
	public static final int LANG_ENG = 1;
	public static final int LANG_FRAN = 2;
	public static final int LANG_SPAIN = 3;
	public static final int LANG_GERM = 4;
	public static final int LANG_ITA = 5;
	public static final int LANG_RUS = 6;
	public static final int LANG_AR = 7;
	public static final int LANG_POR = 8;

	private String siteTitle;
	private int siteId;
	private int language;
	private boolean searchable = true;

	/**
	 * Defaults the language to LANG_ENG; searchable stays true from its initializer.
	 */
	public Site(int siteId, String siteName) {
		this.siteId = siteId;
		this.siteTitle = siteName;
		this.language = LANG_ENG;
	}

	/**
	 * Searchable stays true; only the four-argument constructor or setSearchable changes it.
	 */
	public Site(int siteId, String siteName, int language) {
		this.siteId = siteId;
		this.siteTitle = siteName;
		this.language = language;
	}

	public Site(int siteId, String siteName, int language, boolean searchable) {
		this.siteId = siteId;
		this.siteTitle = siteName;
		this.language = language;
		this.searchable = searchable;
	}

	public String getSiteTitle() {
		return siteTitle;
	}

	public void setSiteTitle(String siteTitle) {
		this.siteTitle = siteTitle;
	}

	public int getSiteId() {
		return siteId;
	}

	public void setSiteId(int siteId) {
		this.siteId = siteId;
	}

	public int getLanguage() {
		return language;
	}

	public void setLanguage(int language) {
		this.language = language;
	}

	public boolean isSearchable() {
		return searchable;
	}

	public void setSearchable(boolean searchable) {
		this.searchable = searchable;
	}

}
