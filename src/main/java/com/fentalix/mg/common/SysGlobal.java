/*
 * Process-wide singleton holding shared constants, the screen size and the app's in-memory caches.
 * Creating it starts a background thread that runs the chapter cache, and stopThread hands a stop
 * request to that cache. clearAllCache empties four of the six caches, leaving the image and
 * site-catalog caches. The screen size reads 0 by 0 until setScreenSize is called.
 */
package com.fentalix.mg.common;

import com.fentalix.mg.cache.CacheBase;
import com.fentalix.mg.cache.ChapterCache;
import com.fentalix.mg.cache.PageCache;

public class SysGlobal {
	public static final String NULL_STRING = "";
	
	public static final float FIT_WIDTH_ZOOM = -1f;
	public static final int NUM_PAGE_PRE_LOAD = 2;
	public static final String AD_LOG = "AdMobSDK";
	public static final String MY_LOG = "my_log";
	public static final String DOWNLOADER_LOG = "downloader_log";
	public static final String SD_FOLDER_NAME = "QuickManga";
	public static final String MARKET_URL = "market://details?id=com.fentalix.manga.reader";
	public static final String SHARE_URL = "https://play.google.com/store/apps/details?id=com.fentalix.manga.reader";
	
	/**
	 * Key used to pass which screen came before, with one of the ACTIVITY_ codes below as its
	 * value.
	 */
	public static final String KEY_PREV_ACTIVITY = "prev_activity";
	
	public static final String EMPTY_BOOKMARK = "No bookmarks";
	public static final String EMPTY_HISTORY = "No histories";
	public static final String EMPTY_LIST = "No items";
	public static final String APP_NAME = "Mobi Manga";
	
	public static final int ACTIVITY_BOOKMARK = 1;
	public static final int ACTIVITY_HOME = 2;
	public static final int ACTIVITY_CATALOG = 3;
	public static final int ACTIVITY_NULL = 4;
	public static final int ACTIVITY_SITES = 5;
	
	private static SysGlobal instance = null;
	
	private int screenWidth = 0;
	private int screenHeight = 0;
	
	private Thread t;
	
	private CacheBase cacheCatalog = new CacheBase(5);
	private CacheBase cacheManga = new CacheBase(5);
	private ChapterCache cacheChapter = new ChapterCache(10);
	private PageCache cacheImage = new PageCache(4);
	private CacheBase cacheCatalogPage = new CacheBase(10);
	private CacheBase cacheSiteCatalog = new CacheBase(5);

	/**
	 * Leaves cacheImage and cacheSiteCatalog untouched, so their contents survive this call.
	 */
	public void clearAllCache(){
		cacheCatalog.clearCache();
		cacheManga.clearCache();
		cacheChapter.clearCache();		
		cacheCatalogPage.clearCache();
	}
	
	/**
	 * Only forwards the stop to the chapter cache; the thread field t is neither joined nor
	 * cleared here.
	 */
	public void stopThread(){
		cacheChapter.stopThread();
	
	}
	
	/**
	 * The chapter cache is itself a Runnable, so the first getInstance call starts its work on a
	 * new thread; later calls reuse the instance and start no more threads.
	 */
	private SysGlobal(){ 
		t = new Thread(cacheChapter);		
		t.start();
	}

	public ChapterCache getCacheChapter() {
		return cacheChapter;
	}

	public CacheBase getCacheCatalog() {
		return cacheCatalog;
	}
	
	public CacheBase getCacheCatalogPage() {
		return cacheCatalogPage;
	}

	public CacheBase getCacheManga() {
		return cacheManga;
	}

	public PageCache getCacheImage(){
		return cacheImage;
	}

	public CacheBase getCacheSiteCatalog() {
		return cacheSiteCatalog;
	}

	/**
	 * Both values are stored as given with no range check, and the getters return 0 until this
	 * runs.
	 */
	public void setScreenSize(int width, int height){
		SysUtil.log("---- Screen width,height:" +width + "," + height);
		screenWidth = width;
		screenHeight = height;
	}
	
	public int getScreenWidth() {
		return screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public static SysGlobal getInstance() {
		if(instance == null){
			instance = new SysGlobal();
		}
		return instance;
	}
		
	
}
