/*
 * Checks that choices made on the settings screen reach the rest of the app. Unticking the page
 * number preference clears SysConfig's flag, stays unticked on a newly built settings screen and
 * hides the page number in a viewer opened afterwards. Picking the black theme saves it to the
 * default shared preferences, loads its colours into MyTheme and shows a restart notice. Rows are
 * found by preference key in the screen's ListView and clicked there, with the main looper idled
 * before and after each tap.
 */
package com.norravia.app.mg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.fentalix.manga.reader.R;
import com.fentalix.mg.common.MyTheme;
import com.fentalix.mg.common.SysConfig;
import com.fentalix.mg.scrawler.BaseCrawler;
import com.fentalix.mg.scrawler.SiteManager;
import com.fentalix.mg.scrawler.entities.Chapter;
import com.fentalix.mg.scrawler.entities.Manga;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import standin.WebServer;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	/** Taps the screen's row of the preference with this key. */
	private static void tap(SettingActivity screen, String key) {
		// Pending main-thread work runs before the rows are read, and again after the click, so
		// any dialog or change the click posts is in place when the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = screen.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Items that are not Preference objects are skipped; every row whose key matches is
			// clicked.
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void untickingPageNumberHidesTheViewersPageNumber() throws Exception {
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		tap(settings, SettingActivity.KEY_SHOW_PAGE_NUMBER);
		// SysConfig is read right after the click, with no restart in between.
		assertFalse(SysConfig.getInstance().isShowPageNumber());
		// A newly built screen shows the box unchecked, so the choice was saved and not only held
		// by the first screen.
		assertFalse(((CheckBoxPreference) Robolectric.buildActivity(SettingActivity.class).setup().get()
				.findPreference(SettingActivity.KEY_SHOW_PAGE_NUMBER)).isChecked());

		// The viewer needs a real chapter, so Alpha is fetched from the sites folder; finally
		// stops the server even when an assertion fails.
		WebServer web = WebServer.start(new File("src/test/resources/sites"));
		try {
			BaseCrawler crawler = SiteManager.getCrawler(SiteManager.SITE_MANGA_READER);
			Manga manga = crawler.getMangaDetail("http://www.mangareader.net/alpha", "");
			// Third entry of the chapter list; its page links are fetched into the chapter before
			// the Intent carries it to the viewer.
			Chapter chap = manga.getListChapter().get(2);
			chap.setListPageLink(crawler.getListChapterPage(chap.getLink()));
			Intent read = new Intent(settings, ViewerActivity.class)
					.putExtra(ViewerActivity.KEY_CHAPTER, chap).putExtra(ViewerActivity.KEY_MANGA, manga);
			ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class, read).setup().get();
			// GONE, taking no space, because the setting was turned off above.
			assertEquals(View.GONE, viewer.findViewById(R.id.txtPageNumber).getVisibility());
		} finally {
			web.stop();
		}
	}

	@Test
	public void blackThemeIsLoadedWithTheRestartNotice() {
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		tap(settings, SettingActivity.KEY_THEME);
		AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
		// Row 1 of the choice list is the black theme, as the saved value checked below shows.
		pick.getListView().performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(SettingActivity.THEME_BLACK, PreferenceManager
				.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(SettingActivity.KEY_THEME, ""));
		assertEquals(Color.rgb(28, 30, 28), MyTheme.getInstance().colorBackground);
		// The latest dialog is now the restart notice, which opens after the pick.
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(notice.isShowing());
		assertEquals("You need restart application for new theme to take effect",
				shadowOf(notice).getMessage().toString());
	}
}
