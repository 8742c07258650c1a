/*
 * Holds the reader's display and behavior settings in one process-wide instance. readPreferences
 * copies stored preferences into the fields, and the getters and setters read and change them only
 * in memory, so a setter change is not written back. Zoom scale, screen density and the two check
 * flags are never loaded from preferences and start at their defaults. isNotifyNewChapters reads
 * its preference directly on every call instead of using a field.
 */
package com.fentalix.mg.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SysConfig {
	public static final boolean LOG_ON = false;
	public static final String AD_INTERESTITIAL = "YOUR_INTERSTITIAL_AD_UNIT_ID";
	public static final String AD_BANNER = "YOUR_BANNER_AD_UNIT_ID";
	public static final String SUPPORT_EMAIL = "support@mail.example";
	public static final String VERSION = "1.0.4";
	/**
	 * Both URLs end with VERSION as a query parameter, so the server sees which build is asking.
	 */
	private static final String URL_VERSION = "http://updates.example/manga/mobimg_update.php?version=" + VERSION;
	private static final String URL_INFO = "http://updates.example/manga/mobimg_scheduleinfo.php?version=" + VERSION;
	
	public static final float DEFAULT_ZOOM = 1.0f;
	
	private boolean fullscreen = false;
	private boolean quickNav = true;
	private boolean showTips = true;
	private boolean showPageNumber = true;
	private boolean animationOn = true;
	private boolean slideOn = true;
	
	/**
	 * Zoom mode and orientation stay as the string codes stored in preferences and are not parsed
	 * here.
	 */
	private String zoomMode = "1"; 
	private String orientation = "1";
	private float scaleDensity = 1;
	private float zoomScale = DEFAULT_ZOOM;
			
	private static SysConfig instance;
	
	private boolean checkServerAction = false;
	private boolean checkRate = false;
	private boolean isForAmazon = false;
	
	public static SysConfig getInstance(){
		if(instance == null){
			instance = new SysConfig();
		}
		return instance;
	}
	
	private SysConfig(){}
	
	
	
	/**
	 * Starts from the same defaults as the fields; if a read throws, for example when a key holds
	 * a value of another type, the remaining settings keep their defaults while those read earlier
	 * keep their stored values. All eight setters then run, so every one of these fields is
	 * overwritten on each call. The local zoomMode hides the field of the same name, and the
	 * setter copies it across.
	 */
	public void readPreferences(Context ctx){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		boolean tmpFullscreen = false;
		boolean tmpQuickNav = true;
		String tmpOrientation = "1";
		String zoomMode = "1";
		boolean tmpShowTips = true;
		boolean tmpAniOn = true;
		boolean tmpSlideOn = true;
		boolean tmpShowPage = true;
		
		try{
			tmpFullscreen = pref.getBoolean("keyFullScreen", false);
			tmpQuickNav = pref.getBoolean("keyQuickNavigation", true);
			tmpOrientation = pref.getString("keyOrientation", "1");
			zoomMode = pref.getString("keyZoom", "1");
			tmpShowTips = pref.getBoolean("keyTips", true);
			tmpShowPage = pref.getBoolean("keyPageNumber", true);
			tmpAniOn = pref.getBoolean("keyAnimationOn", true);
			tmpSlideOn = pref.getBoolean("keySlideReader", true);
		}catch(Exception ex){	
			ex.printStackTrace();
		}
		
		setFullscreen(tmpFullscreen);
		setQuickNav(tmpQuickNav);
		setOrientation(tmpOrientation);
		setZoomMode(zoomMode);
		setShowTips(tmpShowTips);
		setAnimationOn(tmpAniOn);
		setSlideOn(tmpSlideOn);
		setShowPageNumber(tmpShowPage);		
	}
	
	public String getUpdateUrl()
	{
		return URL_VERSION;
	}
	
	public String getInfoUrl(){
		return URL_INFO;
	}

	/**
	 * Returns the inverse of a private flag that starts false and that no method here changes.
	 */
	public boolean allowRating(){
		return !isForAmazon;
	}

	/**
	 * true: right to left 
	 * false: left to right
	 */
	public boolean isReadRightToLeft(){
		return true;
	}
	
	/**
	 * Reads the preference on every call and answers true when the key is absent or the read
	 * throws.
	 */
	public boolean isNotifyNewChapters(Context ctx){
		boolean rtn = true;
		try {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
			rtn = pref.getBoolean("keyNotifyChapters", true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rtn;
	}

	
	
	public boolean isFullscreen() {
		return fullscreen;
	}

	public void setFullscreen(boolean fullscreen) {
		this.fullscreen = fullscreen;
	}

	public void setReadRightToLeft(boolean readRightToLeft) {
	}

	public String getZoomMode() {
		return zoomMode;
	}

	public void setZoomMode(String zoomMode) {
		this.zoomMode = zoomMode;
	}

	public String getOrientation() {
		return orientation;
	}

	public void setOrientation(String orientation) {
		this.orientation = orientation;
	}

	public boolean isShowTips() {
		return showTips;
	}

	public void setShowTips(boolean showTips) {
		this.showTips = showTips;
	}

	public boolean isQuickNav() {
		return quickNav;
	}

	public void setQuickNav(boolean quickNav) {
		this.quickNav = quickNav;
	}

	/**
	 * Zoom scale and scale density are set only through their setters; readPreferences does not
	 * touch them.
	 */
	public float getZoomScale() {
		return zoomScale;
	}

	public void setZoomScale(float zoomScale) {
		this.zoomScale = zoomScale;
	}

	public float getScaleDensity() {
		return scaleDensity;
	}

	public void setScaleDensity(float scaleDensity) {
		this.scaleDensity = scaleDensity;
	}

	public boolean isShowPageNumber() {
		return showPageNumber;
	}

	public void setShowPageNumber(boolean showPageNumber) {
		this.showPageNumber = showPageNumber;
	}

	public boolean isAnimationOn() {
		return animationOn;
	}

	public void setAnimationOn(boolean animationOn) {
		this.animationOn = animationOn;
	}

	public boolean isSlideOn() {
		return slideOn;
	}

	public void setSlideOn(boolean slideOn) {
		this.slideOn = slideOn;
	}

	/**
	 * The two check flags live only in memory and start false for each new instance.
	 */
	public boolean isCheckServerAction() {
		return checkServerAction;
	}

	public void setCheckServerAction(boolean checkServerAction) {
		this.checkServerAction = checkServerAction;
	}

	public boolean isCheckRate() {
		return checkRate;
	}

	public void setCheckRate(boolean checkRate) {
		this.checkRate = checkRate;
	}
	
	
	
	
}
