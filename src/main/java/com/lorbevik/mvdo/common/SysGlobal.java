/*
 * Gathers shared constants: log tags, the previous-activity key, activity ids and empty-list
 * messages. It also builds per-site preference keys for saved season and episode positions, and
 * keeps the screen size in a lazily created singleton.
 */
package com.lorbevik.mvdo.common;

public class SysGlobal {
	public static final String NULL_STRING = "";
	public static final String MY_LOG = "mickey";
	public static final String AD_LOG = "AdMobSDK";
	public static final String DOWNLOADER_LOG = "downloader_log";
	public static final String KEY_PREV_ACTIVITY = "prev_activity"; 
	
	public static final int ACTIVITY_BOOKMARK = 1;
	public static final int ACTIVITY_HOME = 2;
	public static final int ACTIVITY_CATALOG = 3;
	public static final int ACTIVITY_NULL = 4;
	public static final int ACTIVITY_SITES = 5;
	private static final String SAVED_SEASON_IDX = "saved_season_idx";
	private static final String SAVED_EPISODE_IDX = "saved_episode_idx";
	
	/**
	 * Prefixes the site id so each site gets its own key. For example, siteId 1 gives
	 * "1_saved_season_idx".
	 */
	public static String getKeyBookmarkSeason(int siteId){
		return new StringBuilder().append(siteId).append("_").append(SAVED_SEASON_IDX).toString();
	}
	/**
	 * Follows the same scheme as the season key. For example, siteId 2 gives
	 * "2_saved_episode_idx".
	 */
	public static String getKeyBookmarkEpisode(int siteId){
		return new StringBuilder().append(siteId).append("_").append(SAVED_EPISODE_IDX).toString();
	}
	public static final String EMPTY_LIST = "No items";
	public static final String EMPTY_BOOKMARK = "No bookmarks";
	public static final String EMPTY_HISTORY = "No histories";
	
	/**
	 * Stays 0 until setScreenSize runs, so both getters return 0 before then.
	 */
	private int screenWidth;
	private int screenHeight;
	private static SysGlobal instance;
	/**
	 * Logs the values through SysUtil.log and stores them with no range check.
	 */
	public void setScreenSize(int w, int h){
		SysUtil.log("---- Screen width,height:" + w + "," + h);
		this.screenWidth = w;
		this.screenHeight = h;		
	}
	public int getScreenWidth() {
		return screenWidth;
	}
	public int getScreenHeight() {
		return screenHeight;
	}
	public static SysGlobal getInstance(){
		if (instance == null){
			instance = new SysGlobal();
		}		
		return instance;
	}
	private SysGlobal(){
		
	}
}
