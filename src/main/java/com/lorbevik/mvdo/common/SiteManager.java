/*
 * Lists the video sources offered to the user and turns a site id into a crawler. The singleton
 * holds no state.
 */
package com.lorbevik.mvdo.common;

import com.lorbevik.mvdo.bean.Site;
import com.lorbevik.mvdo.crawler.BaseCrawler;
import com.lorbevik.mvdo.crawler.TestAbcCrawler;
import com.lorbevik.mvdo.crawler.WatchCartoonCrawler;

import java.util.ArrayList;
import java.util.List;

public class SiteManager {
	public static final int SITE_WATCHCARTOON = 1;
	public static final int SITE_TEST = 2;	
	private static SiteManager instance;
	public static SiteManager getInstance(){
		if (instance == null){
			instance = new SiteManager();
		}
		return instance;
	}	
	/**
	 * Builds a new list on each call with one entry. SITE_TEST is not listed, though getCrawler
	 * accepts it.
	 */
	public List<Site> getListSite(){
		List<Site> lstSite = new ArrayList<Site>();
		Site s1 = new Site("Source 1", SITE_WATCHCARTOON);
		lstSite.add(s1);
		return lstSite;
	}
	/**
	 * Returns a new crawler on each call, or null for any id without a case.
	 */
	public BaseCrawler getCrawler(int siteId){
		BaseCrawler crawler = null;
		switch (siteId){
		case SITE_WATCHCARTOON:
			crawler = new WatchCartoonCrawler();
			break;
		case SITE_TEST:
			crawler = new TestAbcCrawler();			
			break;
		}
		return crawler;
	}
}
