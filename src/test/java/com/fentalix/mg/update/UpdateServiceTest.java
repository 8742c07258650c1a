/*
 * Drives the chapter-update check under Robolectric: bookmarks are stored, MyReceiver is fired,
 * the service it starts is run, and the test waits for the single notification that run posts. The
 * stored bookmarks are then read back to see which totals were raised and marked as updated. Each
 * test starts its own server for the site pages and clears the bookmark cache, both before running
 * and before each read.
 */
package com.fentalix.mg.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.fentalix.mg.bean.Bookmark;
import com.fentalix.mg.sql.BookmarkMng;
import com.norravia.app.mg.ListFavoriteActivity;
import com.norravia.app.mg.SettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.util.List;

import standin.WebServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {
	private static final String SITE = "http://www.mangareader.net";
	private Application app;
	private WebServer web;
	private UpdateService service;

	@Before
	public void serve() throws Exception {
		app = RuntimeEnvironment.getApplication();
		BookmarkMng._instance = null; // the database is fresh for each test, the cache is not
		web = WebServer.start(new File("src/test/resources/sites"));
	}

	@After
	public void stop() {
		web.stop();
	}

	/**
	 * Stores a bookmark whose link is SITE plus path; total is the known chapter count, which a
	 * successful check raises to the page's count, 3 for /alpha.
	 */
	private void bookmark(String title, String path, int siteId, int total) {
		Bookmark bm = new Bookmark();
		bm.setMangaTitle(title);
		bm.setMangaLink(SITE + path);
		bm.setChapterLink("");
		bm.setSiteId(siteId);
		bm.setTotalChapter(total);
		BookmarkMng.getInstance().insertBookmark(app, bm);
	}

	/** Broadcasts as Home's alarm does and runs the service that starts, if any. */
	private Notification broadcast() throws Exception {
		new MyReceiver().onReceive(app, new Intent());
		// Null means the receiver started no service, as when notifying is switched off; then no
		// notification is awaited.
		Intent started = shadowOf(app).getNextStartedService();
		if (started == null) {
			return null;
		}
		// startCommand(0, 1) hands the service start id 1, which the first test later expects
		// stopSelf to have been given.
		service = Robolectric.buildService(UpdateService.class, started).create().startCommand(0, 1).get();
		ShadowNotificationManager notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// Waits at most 600 rounds of 50 ms, 30 seconds in all, idling the main looper each round
		// so that work posted to it runs, and stops as soon as a notification exists.
		for (int i = 0; i < 600 && notes.size() == 0; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, notes.size());
		return notes.getAllNotifications().get(0);
	}

	private List<Bookmark> stored() {
		// Dropping the instance makes the list be read through a new BookmarkMng.
		BookmarkMng._instance = null;
		return BookmarkMng.getInstance().getListBookmark(app);
	}

	@Test
	public void newChapterIsNotifiedOnlyWhenTheSettingIsOn() throws Exception {
		bookmark("Alpha", "/alpha", 3, 2);
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(SettingActivity.KEY_NOTIFY_NEW_CHAPTERS, false).commit();
		// With the setting off no service starts, and the total stays at 2.
		assertNull(broadcast());
		assertEquals(2, stored().get(0).getTotalChapter());

		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(SettingActivity.KEY_NOTIFY_NEW_CHAPTERS, true).commit();
		Notification note = broadcast();
		assertEquals("Alpha has released new chapters", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(ListFavoriteActivity.class.getName(),
				shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());
		Bookmark bm = stored().get(0);
		assertEquals(3, bm.getTotalChapter());
		assertEquals("1", bm.getUpdated());
		assertEquals(1, shadowOf(service).getStopSelfId()); // done, the service stops
	}

	@Test
	public void offlineBrokenAndUnknownTotalsAreSkippedAndTwoTitlesAreNamed() throws Exception {
		bookmark("C", "/alpha", 3, 2);
		bookmark("B", "/alpha", 3, 2);
		bookmark("A", "/alpha", 3, 2);
		bookmark("Zero", "/alpha", 3, 0);
		bookmark("Broken", "/broken", 3, 1);
		bookmark("Offline", "/alpha", 1, 1);
		Notification note = broadcast();
		assertEquals("A, B ... has released new chapters", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		String totals = "";
		for (Bookmark bm : stored()) {
			totals += bm.getMangaTitle() + bm.getTotalChapter() + bm.getUpdated() + " ";
		}
		// Stored bookmarks come back in reverse order of insertion, Offline first. Only A, B and C
		// were raised from 2 to 3 and marked "1"; Zero, Broken and Offline keep their totals and
		// "0".
		assertEquals("Offline10 Broken10 Zero00 A31 B31 C31 ", totals);
	}
}
