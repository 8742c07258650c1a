/*
 * Supplies one process-wide color palette for the UI, picked from the "keyTheme" string preference
 * when getInstance first builds the singleton. Each theme loader assigns every public field:
 * single ints are plain colors, and each two-element array holds a top and a bottom stop that the
 * genGradient helpers turn into vertical GradientDrawables. Calling loadTheme later rewrites all
 * fields on the same instance, so code that reads the fields afterwards gets the new palette.
 */
package com.fentalix.mg.common;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;

import com.norravia.app.mg.MyApplication;

public class MyTheme {
	/**
	 * Public and mutable, so any caller can replace the shared instance; getInstance only builds a
	 * new one when this is null.
	 */
	public static MyTheme instance;
	
	/**
	 * Each array field below holds two colors, top then bottom, in the form genGradient expects.
	 */
	public  int [] arrColorTitle;
	public  int [] arrColorPaging;
	public  int [] arrColorBmSort;
	public  int [] arrColorChapBm;
	public  int [] arrColorSearch;
	public  int [] arrColorTip;
	public  int [] arrColorDivider;
	public  int [] arrColorDlgTitle;
	public  int [] arrColorItemSepr;
	public  int [] arrColorBtnBgr;
	public  int [] arrColorItemSelection;
	public  int [] arrColorDownloaderTitle;
	public  int [] arrColorDownloaderDestination;
	
	public  int colorTextTitle;
	public  int colorTextSub;
	public  int colorTextMain;
	public  int colorTitleLine;
	public  int colorItemEven;
	public  int colorItemOdd;
	public  int colorTextChapBookmarked;
	public  int colorTextSort;
	public  int colorTextPaging;
	public  int colorTextTip;
	public  int colorTextDlgTitle;
	public  int colorBackground;
	public  int colorDlgBgr;
	public  int colorTextItemSepr;
	public  int colorTextInfoHilight;
	public  int colorTextInfoContent;
	
	public static MyTheme getInstance() {
		if(instance == null){
			instance = new MyTheme();
		}
		return instance;
	}
	
	/**
	 * Falls back to theme "1" (blue) when reading preferences throws, so a palette is loaded
	 * either way.
	 */
	private MyTheme(){
		String theme = "1";
		try {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext());
			theme = pref.getString("keyTheme", "1");
		} catch (Exception e) {
			e.printStackTrace();
		}
		loadTheme(theme);
	}
	
	/**
	 * Only "1" selects the blue palette; "2" and every other value, including a value no branch
	 * names, load the black one. theme must be non-null, since equals is called on it.
	 */
	public void loadTheme(String theme){
		if(theme.equals("1")){
			loadBlueTheme();
			
		}else if(theme.equals("2")){		
			loadBlackTheme();
			
		}else{
			loadBlackTheme();			
		}
	}
	
	/**
	 *  Init theme items
	 */
	private void loadBlueTheme(){		
		arrColorTitle = new int[]{ Color.rgb(3,65,107), Color.rgb(3,65,107)};		
		colorTextTitle = Color.rgb(247, 247, 247);
		colorTitleLine = Color.rgb(2,45,74);
		arrColorBmSort = new int[]{ Color.rgb(126,190,222), Color.rgb(46,137,182)};
		colorTextSort = Color.rgb(247, 247, 247);
		// Assigns the same array object, not a copy, so arrColorPaging and arrColorBmSort stay
		// identical and changing an element of one changes the other; arrColorDownloaderTitle and
		// arrColorDownloaderDestination alias other fields the same way below.
		arrColorPaging = arrColorBmSort;
		colorTextPaging = colorTextSort;
		arrColorDivider = new int[]{ Color.rgb(159,159,159), Color.rgb(159,159,159) };
		colorItemEven = Color.rgb(245, 245, 245);
		colorItemOdd = Color.rgb(205, 205, 205);
		colorBackground = Color.rgb(245, 245, 245);
		colorTextMain = Color.rgb(0, 0, 0);
		colorTextSub = Color.rgb(77, 77, 77);
		arrColorItemSelection = new int[]{ Color.rgb(133,173,201),Color.rgb(168,196,216) };
		arrColorChapBm = new int[]{ Color.rgb(88,111,158), Color.rgb(130,149,186)};
		colorTextChapBookmarked = Color.rgb(247, 247, 247);
		colorTextInfoHilight = Color.rgb(29,70,121);
		// Copies the value already set above, so colorTextMain must be assigned before this line;
		// reordering would copy the previous theme's color.
		colorTextInfoContent = colorTextMain;
		arrColorSearch = new int[]{ Color.rgb(245, 245, 245), Color.rgb(200, 200, 200) };
		arrColorTip = new int[]{ Color.rgb(245, 245, 245), Color.rgb(200, 200, 200) };
		colorTextTip = colorTextMain;
		colorDlgBgr = colorBackground;
		arrColorBtnBgr = new int[]{ Color.rgb(126,190,222), Color.rgb(46,137,182)};
		arrColorDlgTitle = new int[]{ Color.rgb(3,65,107), Color.rgb(3,65,107)};
		colorTextDlgTitle = colorTextTitle;
		arrColorItemSepr = new int[]{ Color.rgb(126,190,222), Color.rgb(46,137,182) };
		colorTextItemSepr = Color.rgb(255,255,255);
		arrColorDownloaderTitle = arrColorBmSort;
		arrColorDownloaderDestination = arrColorTip;
	}	
	
	/**
	 * Init theme items
	 */
	private void loadBlackTheme(){		
		arrColorTitle = new int[]{ Color.rgb(156,150,156), Color.rgb(123,125,123)};		
		colorTextTitle = Color.rgb(247, 247, 247);
		colorTitleLine = Color.rgb(89,90,89);
		arrColorBmSort = new int[]{Color.rgb(90, 90, 90), Color.rgb(120, 120, 120)};
		colorTextSort = Color.rgb(247, 247, 247);
		arrColorPaging = arrColorBmSort;
		colorTextPaging = colorTextSort;
		arrColorDivider = new int[]{ Color.rgb(70,70,70), Color.rgb(70,70,70) };
		colorItemEven = Color.rgb(60, 60, 60);
		colorItemOdd = Color.rgb(28, 30, 28);		
		colorBackground = Color.rgb(28, 30, 28);
		colorTextMain = Color.rgb(220, 220, 220);
		colorTextSub = Color.rgb(243, 243, 243);
		arrColorItemSelection = new int[]{  Color.rgb(247,91,13),Color.rgb(249,122,67) };
		arrColorChapBm = new int[]{ Color.rgb(88,111,158), Color.rgb(130,149,186)};
		colorTextChapBookmarked = Color.rgb(247, 247, 247);
		colorTextInfoHilight = Color.rgb(36,122,214);
		colorTextInfoContent = colorTextMain;
		arrColorSearch = new int[]{ Color.rgb(245, 245, 245), Color.rgb(200, 200, 200) };
		arrColorTip = new int[]{ Color.rgb(245, 245, 245), Color.rgb(200, 200, 200) };
		// Set on its own rather than from colorTextMain, which is light in this palette, while
		// arrColorTip keeps the same light stops as the blue theme.
		colorTextTip = Color.rgb(0, 0, 0);
		colorDlgBgr = colorBackground;
		arrColorBtnBgr = new int[]{ Color.rgb(225,225,225), Color.rgb(130,130,130)};
		arrColorDlgTitle = new int[]{ Color.rgb(225,225,225), Color.rgb(225,225,225)};
		colorTextDlgTitle = Color.rgb(15,15,15);
		arrColorItemSepr = new int[]{ Color.rgb(55,55,55), Color.rgb(65,65,65) };
		colorTextItemSepr = Color.rgb(210,210,210);
		arrColorDownloaderTitle = arrColorBmSort;
		arrColorDownloaderDestination = arrColorTip;
	}	
	
	/**
	 * Builds a fresh two-element array from the given colors, so the result never shares a theme
	 * field's array.
	 */
	public static GradientDrawable genGradient(int colorTop, int colorBottom){
		return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{ colorTop, colorBottom});
	}
	
	/**
	 * Passes the given array straight to GradientDrawable; passing a theme field such as
	 * arrColorPaging passes that shared array itself.
	 */
	public static GradientDrawable genGradient(int [] arrColor){
		return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, arrColor);
	}
}
