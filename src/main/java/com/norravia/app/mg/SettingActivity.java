/*
 * Shows the app's settings screen from the setting_pref XML and pushes every change into the
 * running app. onCreate looks up the checkbox preferences. onResume sets their checked state from
 * the default SharedPreferences and then registers this activity as change listener, and onPause
 * unregisters it, so changes are forwarded only while the screen is in front. Each recognised key
 * is copied into the SysConfig singleton, except the theme, which goes to MyTheme.
 */
package com.norravia.app.mg;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.fentalix.manga.reader.R;
import com.fentalix.mg.common.MyTheme;
import com.fentalix.mg.common.SysConfig;

public class SettingActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	public static final String KEY_FULL_SCREEN = "keyFullScreen";
	public static final String KEY_NOTIFY_NEW_CHAPTERS = "keyNotifyChapters";
	public static final String KEY_SORT_BOOKMARK = "keySortBookmark";
	public static final String KEY_ORIENTATION = "keyOrientation";
	public static final String KEY_ZOOM = "keyZoom";
	public static final String KEY_THEME = "keyTheme";
	public static final String KEY_QUICK_NAVIGATION = "keyQuickNavigation";
	public static final String KEY_SHOW_TIPS = "keyTips";
	public static final String KEY_SHOW_PAGE_NUMBER = "keyPageNumber";
	public static final String KEY_ANIMATION_ON = "keyAnimationOn";
	public static final String KEY_SLIDE_ON = "keySlideReader";


	/**
	 * Theme, zoom and orientation choices are string values, read with getString in
	 * onSharedPreferenceChanged.
	 */
	public static final String THEME_BLUE = "1";
	public static final String THEME_BLACK = "2";

	public static final String ZOOM_NORMAL = "1";
	public static final String ZOOM_FIT_WIDTH = "2";
	public static final String ZOOM_FIT_HEIGHT = "3";

	public static final String ORIENTATION_SENSOR = "1";
	public static final String ORIENTATION_PORTRAIT = "2";
	public static final String ORIENTATION_LANDSCAPE = "3";
	
	public static final String KEY_RIGHT_TO_LEFT_DEPRECATED = "keyReadDirection";

	private SharedPreferences sharedPref;
	private CheckBoxPreference checkPrefFullScreen;
	private CheckBoxPreference checkPrefQuickNav;
	private CheckBoxPreference checkPrefShowTips;
	private CheckBoxPreference checkPrefShowPage;
	private CheckBoxPreference checkPrefAniOn;
	private CheckBoxPreference checkPrefSlideOn;
	private CheckBoxPreference checkNotifyChapters;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.setting_pref);

		try {
			// The default SharedPreferences are the same store the preference screen writes to, so
			// values read here match what the checkboxes persist.
			sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
			checkPrefFullScreen = (CheckBoxPreference) findPreference(KEY_FULL_SCREEN);
			checkPrefQuickNav = (CheckBoxPreference) findPreference(KEY_QUICK_NAVIGATION);
			checkPrefShowTips = (CheckBoxPreference) findPreference(KEY_SHOW_TIPS);
			checkPrefShowPage = (CheckBoxPreference) findPreference(KEY_SHOW_PAGE_NUMBER);
			checkPrefAniOn = (CheckBoxPreference) findPreference(KEY_ANIMATION_ON);
			checkPrefSlideOn = (CheckBoxPreference) findPreference(KEY_SLIDE_ON);
			checkNotifyChapters= (CheckBoxPreference) findPreference(KEY_NOTIFY_NEW_CHAPTERS);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Full screen defaults to off and every other checkbox to on when nothing is stored
			// yet.
			boolean checkFull = sharedPref.getBoolean(KEY_FULL_SCREEN, false);
			checkPrefFullScreen.setChecked(checkFull);

			boolean checkQuickNav = sharedPref.getBoolean(
					KEY_QUICK_NAVIGATION, true);
			checkPrefQuickNav.setChecked(checkQuickNav);

			boolean checkShowTips = sharedPref.getBoolean(KEY_SHOW_TIPS, true);
			checkPrefShowTips.setChecked(checkShowTips);

			boolean checkShowPage = sharedPref.getBoolean(KEY_SHOW_PAGE_NUMBER,
					true);
			checkPrefShowPage.setChecked(checkShowPage);

			boolean checkAniOn = sharedPref.getBoolean(KEY_ANIMATION_ON, true);
			checkPrefAniOn.setChecked(checkAniOn);

			boolean checkSlideOn = sharedPref.getBoolean(KEY_SLIDE_ON, true);
			checkPrefSlideOn.setChecked(checkSlideOn);
			
			boolean checkNotifyNew = sharedPref.getBoolean(KEY_NOTIFY_NEW_CHAPTERS, true);
			checkNotifyChapters.setChecked(checkNotifyNew);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Registering after the setChecked calls means the writes they make do not fire
		// onSharedPreferenceChanged.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the registration in onResume, so the listener never stays attached while the
		// screen is paused.
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Compares against each known key in turn; keys not listed here are ignored.
		if (key.equals(KEY_FULL_SCREEN)) {
			// The fallback differs by path: if reading throws, false is applied, while if the key
			// is absent, getBoolean returns its default true.
			boolean fullscreen = false;
			try {
				fullscreen = sharedPreferences.getBoolean(KEY_FULL_SCREEN, true);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			SysConfig.getInstance().setFullscreen(fullscreen);
		} else if (key.equals(KEY_QUICK_NAVIGATION)) {
			boolean quickNav = true;
			try {
				quickNav = sharedPreferences.getBoolean(KEY_QUICK_NAVIGATION, true);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			SysConfig.getInstance().setQuickNav(quickNav);
		} else if (key.equals(KEY_ORIENTATION)) {
			// Orientation and zoom are read as strings with ORIENTATION_SENSOR and ZOOM_NORMAL as
			// defaults; if the read or setter throws, SysConfig is left unchanged.
			try {
				String orientation = sharedPreferences.getString(
						KEY_ORIENTATION, ORIENTATION_SENSOR);
				SysConfig.getInstance().setOrientation(orientation);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (key.equals(KEY_ZOOM)) {
			try {
				String zoomMode = sharedPreferences.getString(KEY_ZOOM,ZOOM_NORMAL);
				SysConfig.getInstance().setZoomMode(zoomMode);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (key.equals(KEY_THEME)) {
			try {
				// MyTheme loads the new theme at once, yet the dialog asks for a restart, since
				// screens already built keep their old colours; THEME_BLACK is the fallback.
				String theme = sharedPreferences.getString(KEY_THEME,THEME_BLACK);
				MyTheme.getInstance().loadTheme(theme);
				new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle("Mobi Manga")
						.setMessage(
								"You need restart application for new theme to take effect")
						.setPositiveButton("OK", null).show();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (key.equals(KEY_SHOW_TIPS)) {
			// For tips, page number, animation and slide, a failed read keeps the initial true,
			// which is also getBoolean's default, so on error the feature stays on.
			boolean showTips = true;
			try {
				showTips = sharedPreferences.getBoolean(KEY_SHOW_TIPS, true);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			SysConfig.getInstance().setShowTips(showTips);
		} else if (key.equals(KEY_SHOW_PAGE_NUMBER)) {
			boolean showPageNumber = true;
			try {
				showPageNumber = sharedPreferences.getBoolean(
						KEY_SHOW_PAGE_NUMBER, true);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			SysConfig.getInstance().setShowPageNumber(showPageNumber);
		} else if (key.equals(KEY_ANIMATION_ON)) {
			boolean aniOn=true;
			try {
				aniOn = sharedPreferences.getBoolean(KEY_ANIMATION_ON, true);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			SysConfig.getInstance().setAnimationOn(aniOn);
		} else if (key.equals(KEY_SLIDE_ON)) {
			boolean slideOn=true;
			try {
				slideOn = sharedPreferences.getBoolean(KEY_SLIDE_ON, true);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			SysConfig.getInstance().setSlideOn(slideOn);
		}
	}
}
