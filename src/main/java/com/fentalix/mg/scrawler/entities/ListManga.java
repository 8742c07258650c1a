package com.fentalix.mg.scrawler.entities;

import java.util.ArrayList;

/**
 * Named list type for manga, carrying the id of the site they come from.
 */
public class ListManga extends ArrayList<Manga> {

	private static final long serialVersionUID = 8715863350139332584L;
	/**
	 * ArrayList's equals and hashCode ignore this field, so lists from different sites holding the
	 * same manga compare equal.
	 */
	private int siteId;

	public int getSiteId() {
		return siteId;
	}

	public void setSiteId(int siteId) {
		this.siteId = siteId;
	}

}
