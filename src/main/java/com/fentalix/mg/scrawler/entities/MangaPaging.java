/*
 * Caches manga lists per result page for one site, keyed by page number, alongside the total page
 * count, the current page and an arbitrary tag object.
 */
package com.fentalix.mg.scrawler.entities;

import java.io.Serializable;
import java.util.HashMap;

public class MangaPaging implements Serializable {
	private static final long serialVersionUID = 2348508192314793787L;
	
	private HashMap<Integer, ListManga> hmPaging = new HashMap<Integer, ListManga>();
	private int totalPage;
	private int currentPage;
	private Object tag;
	private int siteId;

	/**
	 * Pages are numbered from 1; a number below 1, or a page not yet stored, gives null.
	 */
	public ListManga getListMangaOfPage(int page) {
		if (page < 1) {
			return null;
		}
		return hmPaging.get(new Integer(page));
	}

	/**
	 * currentPage starts at 0, so this returns null until setCurrentPage names a stored page.
	 */
	public ListManga getListMangaOfCurrentPage() {
		return hmPaging.get(new Integer(currentPage));
	}

	/**
	 * Replaces any list already stored for that page; the page is not checked against totalPage.
	 */
	public void putListManga(int page, ListManga lstManga) {
		hmPaging.put(new Integer(page), lstManga);
	}

	public int getTotalPage() {
		return totalPage;
	}

	public void setTotalPage(int totalPage) {
		this.totalPage = totalPage;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public int getSiteId() {
		return siteId;
	}

	public void setSiteId(int siteId) {
		this.siteId = siteId;
	}

}
