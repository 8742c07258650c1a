/*
 * Holds app-wide constants and a lazily created singleton that carries the show-tips flag and
 * returns the configuration URL. The flag starts true, and setShowTips can change it until
 * readPreferences runs again.
 */
package com.lorbevik.mvdo.common;

import android.content.Context;
import android.preference.PreferenceManager;

public class SysConfig {
	/**
	 * Compile-time switch checked by SysUtil.log and SysUtil.logAd. SysUtil.logDownloader logs
	 * whatever this is set to.
	 */
	public static final boolean LOG_ON = true;
	public static final String APP_NAME = "American Dad";
	public static final String CHAR_NAME = "American Dad";
	public static final String VERSION = "1.0.1"; 
	public static final String ABOUT_CHARACTER = "American Dad! is an American animated sitcom created by "
			+ "Seth MacFarlane, Mike Barker and Matt Weitzman for the Fox Broadcasting Company. The series "
			+ "centers on the Smiths, a dysfunctional family consisting of parents Stan and Francine and "
			+ "their children, budding adolescent Steve and new-age hippie Hayley. Other main characters "
			+ "include Hayley's stoner husband Jeff Fischer; the family's pet, Klaus, a man in a fish's body; "
			+ "and Roger, an alien who Stan has rescued from government capture and harbors in the family's attic."; 
	public static final String MARKET_URL = "market://details?id=com.lorbevik.vdo.adad"; 
							
	public static final String DEFAULT_MORE_URL = "market://search?q=pub:Sample%20Studio";
	private boolean showTips = true;
	private static SysConfig instance;
	
	public static SysConfig getInstance(){
		if (instance == null){
			instance = new SysConfig();
		}		
		return instance;
	}
	private SysConfig(){
		
	}
	/**
	 * Fetches the default shared preferences but reads no value from them. It then sets showTips
	 * back to true, so a false set earlier through setShowTips is replaced whenever this runs.
	 */
	public void readPreferences(Context ctx){
		PreferenceManager.getDefaultSharedPreferences(ctx);
		showTips = true;
	}
	public boolean isShowTips() {
		return showTips;
	}
	public void setShowTips(boolean showTips) {
		this.showTips = showTips;
	}
	/**
	 * The version in this query string is written out literally, not built from VERSION.
	 */
	private static final String URL_INFO = "http://config.example/cartoon/americandad.php?version=1.0.1";	
	public String getConfigUrl(){
		return URL_INFO;
	}
}
