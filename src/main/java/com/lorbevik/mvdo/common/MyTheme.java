/*
 * Holds one shared set of UI colors. One of two palette loaders fills the set, and the private
 * constructor picks the blue one. getInstance creates the singleton on its first call. loadTheme
 * can later overwrite every field in place on that same object. Callers read the public fields
 * directly, so they only see a new palette when they read the fields again after loadTheme.
 * Gradient fields hold top and bottom colors that the genGradient helpers turn into vertical
 * GradientDrawables.
 */
package com.lorbevik.mvdo.common;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

/**
 * Each arr* field holds two colors, top then bottom, meant for genGradient(int[]). The color*
 * fields are single ints from Color.rgb, so each one has full alpha.
 */
public class MyTheme {
	/**
	 * This name and THEME_BLACK are the names loadTheme tests for. Any other string also ends up
	 * with the black palette.
	 */
	public static final String THEME_BLUE = "THEME_BLUE";
	public static final String THEME_BLACK = "THEME_BLACK";
	
	//--- Color gradient
	public int[] arrColorTitle;
	public int[] arrColorBmSort;
	public int[] arrColorPaging;
	public int[] arrColorDivider;
	public int[] arrColorChapBm;
	public int[] arrColorItemSelection;
	public int[] arrColorSearch;
	public int[] arrColorTip;
	public int[] arrColorBtnBgr;
	public int[] arrColorDlgTitle;
	public int[] arrColorItemSepr;
	//for download screens
	public int[] arrColorDownloaderTitle;
	public int[] arrColorDownloaderDestination;
	//--- Color Text
	public int colorTextTitle;
	public int colorTitleLine;
	public int colorTextSort;	
	public int colorTextMain;
	public int colorTextSub;
	public int colorTextPaging;
	public int colorTextChapBookmarked;
	public int colorTextInfoHilight;
	public int colorTextInfoContent;
	public int colorTextTip;
	public int colorItemOdd;
	public int colorItemEven;
	public int colorBackground;
	public int colorDlgBgr;
	public int colorTextDlgTitle;	
	public int colorTextItemSepr;
	public static MyTheme instance;	
	
	/**
	 * Creates the instance on the first call only. That first call runs the constructor, so the
	 * blue palette is loaded before any field can be read.
	 */
	public static MyTheme getInstance(){
		if (instance == null){
			instance = new MyTheme();
		}		
		return instance;
	}	
	/**
	 * Some arrays are shared by reference. arrColorPaging and arrColorDownloaderTitle become the
	 * same array as arrColorBmSort, and arrColorDownloaderDestination becomes the same array as
	 * arrColorTip, so writing an element through one field changes the others.
	 */
	private void loadBlackTheme() {
		arrColorTitle = new int[] {Color.rgb(156, 150, 156), Color.rgb(123, 125, 123)};
		colorTextTitle = Color.rgb(247, 247, 247);
		colorTitleLine = Color.rgb(89, 90, 89);
		arrColorBmSort = new int[] {Color.rgb(90, 90, 90), Color.rgb(120, 120, 120)};
		colorTextSort = Color.rgb(247, 247, 247);
		arrColorPaging = arrColorBmSort; 
		colorTextPaging = colorTextSort;
		arrColorDivider = new int[] {Color.rgb(70, 70, 70), Color.rgb(70, 70, 70)};
		colorItemEven = Color.rgb(60, 60, 60);
		colorItemOdd = Color.rgb(28, 30, 28);
		colorBackground = Color.rgb(28, 30, 28);
		colorTextMain = Color.rgb(220, 220, 220);		
		colorTextSub = Color.rgb(243, 243, 243);
		arrColorItemSelection = new int[] {Color.rgb(247, 91, 13), Color.rgb(249, 122, 67)};
		arrColorChapBm = new int[] {Color.rgb(88, 111, 158), Color.rgb(130, 149, 186)};
		colorTextChapBookmarked = Color.rgb(247, 247, 247);
		colorTextInfoHilight = Color.rgb(36, 122, 214);
		// This copies the int value assigned a few lines above, so the line must stay after
		// colorTextMain is set. A later change to colorTextMain does not carry over.
		colorTextInfoContent = colorTextMain;
		arrColorSearch = new int[] {Color.rgb(245, 245, 245), Color.rgb(200, 200, 200)};
		arrColorTip = new int[] {Color.rgb(245, 245, 245), Color.rgb(200, 200, 200)};
		colorTextTip = Color.rgb(0, 0, 0);
		// colorBackground must already be assigned in this method, or the dialog background would
		// keep the previous palette's value.
		colorDlgBgr = colorBackground;
		arrColorBtnBgr = new int[] {Color.rgb(225, 225, 225), Color.rgb(130, 130, 130)};
		arrColorDlgTitle = new int[] {Color.rgb(225, 225, 225), Color.rgb(225, 225, 225)};
		colorTextDlgTitle = Color.rgb(15, 15, 15);		
		arrColorItemSepr = new int[] {Color.rgb(55, 55, 55), Color.rgb(65, 65, 65)};
		colorTextItemSepr = Color.rgb(210, 210, 210);
		arrColorDownloaderTitle = arrColorBmSort;
		arrColorDownloaderDestination = arrColorTip;
	}
	/**
	 * Sets the same fields as loadBlackTheme, with the same aliasing of the paging and downloader
	 * arrays. Button, dialog-title and separator colors are fresh arrays that repeat the sort-bar
	 * and title colors.
	 */
	private void loadBlueTheme() {
		arrColorTitle = new int[] {Color.rgb(3, 65, 107), Color.rgb(3, 65, 107)};
		colorTextTitle = Color.rgb(247, 247, 247);
		colorTitleLine = Color.rgb(2, 45, 74);
		arrColorBmSort = new int[] {Color.rgb(126, 190, 222), Color.rgb(46, 137, 182)};
		colorTextSort = Color.rgb(247, 247, 247);
		arrColorPaging = arrColorBmSort; 
		colorTextPaging = colorTextSort;		
		
		arrColorDivider = new int[] {Color.rgb(159, 159, 159), Color.rgb(159, 159, 159)};
		colorItemEven = Color.rgb(245, 245, 245);
		colorItemOdd = Color.rgb(205, 205, 205);
		colorBackground = Color.rgb(245, 245, 245);
		colorTextMain = Color.rgb(0, 0, 0);
		colorTextSub = Color.rgb(77, 77, 77);
		arrColorItemSelection = new int[] {Color.rgb(133, 173, 201), Color.rgb(168, 196, 216)};
		
		arrColorChapBm = new int[] {Color.rgb(88, 111, 158), Color.rgb(130, 149, 186)};
		colorTextChapBookmarked = Color.rgb(247, 247, 247);
		
		colorTextInfoHilight = Color.rgb(29, 70, 121);
		colorTextInfoContent = Color.rgb(0, 0, 0);
		
		arrColorSearch = new int[] {Color.rgb(245, 245, 245), Color.rgb(200, 200, 200)};
		arrColorTip = new int[] {Color.rgb(245, 245, 245), Color.rgb(200, 200, 200)};
		// This reads colorTextMain, which is set earlier in this method, so tips here get black
		// text.
		colorTextTip = colorTextMain;
		
		colorDlgBgr = colorBackground;
		
		//button bgr + title + item separator
		arrColorBtnBgr = new int[] {Color.rgb(126, 190, 222), Color.rgb(46, 137, 182)};
		arrColorDlgTitle = new int[] {Color.rgb(3, 65, 107), Color.rgb(3, 65, 107)};
		// colorTextTitle is assigned at the top of this method, so dialog title text matches the
		// main title text.
		colorTextDlgTitle = colorTextTitle;		
		arrColorItemSepr = new int[] {Color.rgb(126, 190, 222), Color.rgb(46, 137, 182)};
		colorTextItemSepr = Color.rgb(255, 255, 255);
		arrColorDownloaderTitle = arrColorBmSort;
		arrColorDownloaderDestination = arrColorTip;
	}
	/**
	 * Always starts on the blue palette. Another palette applies only after loadTheme is called.
	 */
	private MyTheme(){		
		String theme = THEME_BLUE;
		loadTheme(theme);
	}
	/**
	 * Calls equals on the argument, so a null theme throws NullPointerException. Fields are
	 * overwritten on the shared instance, and views already drawn keep their old colors.
	 */
	public void loadTheme(String theme) {
		if (theme.equals(THEME_BLUE)){
			loadBlueTheme();
		}else if (theme.equals(THEME_BLACK)){
			loadBlackTheme();
		}else {
			loadBlackTheme();
		}
	}
	/**
	 * Each call builds a separate drawable with colorTop at the top edge and colorBottom at the
	 * bottom.
	 */
	public static GradientDrawable genGradient(int colorTop, int colorBottom){
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {colorTop, colorBottom});
		return gd;
	}
	/**
	 * Hands the array to GradientDrawable as it is, so colors run top to bottom in array order, as
	 * in the two-entry arr* fields.
	 */
	public static GradientDrawable genGradient(int[] arrColor){
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, arrColor);
		return gd;
	}
}
