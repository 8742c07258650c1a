/*
 * Checks the reading-history screen against rows written the way the viewer writes them. An empty
 * history still shows one placeholder row. Written rows are listed newest first, and tapping one
 * starts the chapter list at the saved chapter and page. A long press leads to the manga info
 * dialog, and the options menu clears the list and the stored rows. Every read and write goes
 * through the HistoryMng singleton, which is reset before each test so that no list loaded earlier
 * is reused. A second test writes 51 rows and checks that a query returns only the newest 50.
 */
package com.norravia.app.mg;

import static com.norravia.app.mg.HomeActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fentalix.manga.reader.R;
import com.fentalix.mg.bean.History;
import com.fentalix.mg.bean.PagePosition;
import com.fentalix.mg.common.SysUtil;
import com.fentalix.mg.dialog.MangaInfoDialog;
import com.fentalix.mg.scrawler.BaseCrawler;
import com.fentalix.mg.scrawler.SiteManager;
import com.fentalix.mg.scrawler.entities.Chapter;
import com.fentalix.mg.scrawler.entities.Manga;
import com.fentalix.mg.sql.HistoryMng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import standin.WebServer;

@RunWith(RobolectricTestRunner.class)
public class ListHistoryActivityTest {
	/**
	 * Base of the manga links the crawler fetches; the WebServer started on the sites folder
	 * answers these requests.
	 */
	private static final String SITE = "http://www.mangareader.net";

	/**
	 * Only the test that fetches manga details starts it, so it can stay null, which stopWeb
	 * allows for.
	 */
	private WebServer web;

	@Before
	public void forget() {
		// Dropping the cached singleton makes the next getInstance build a new one, so history
		// loaded by an earlier test is not carried over.
		HistoryMng._instance = null;
	}

	@After
	public void stopWeb() {
		if (web != null) {
			web.stop();
		}
	}

	/**
	 * Builds a new history activity through its whole setup lifecycle and returns its list; the
	 * test opens a new one after writing rows so that the list shows them.
	 */
	private static ListView open() {
		return Robolectric.buildActivity(ListHistoryActivity.class).setup().get().findViewById(R.id.lsvContent);
	}

	/**
	 * Inflates the row through the adapter with no recycled view and reads the text of one child
	 * TextView; this also works on the placeholder row of an empty history.
	 */
	private static String text(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	/** Writes a row as the viewer does when it is left at the page. */
	private static void read(Activity viewer, Manga manga, Chapter chapter, int page, String date) {
		History his = new History();
		his.setMangaLink(manga.getLink());
		his.setMangaTitle(manga.getTitle());
		his.setChapterIdx(chapter.getChapterIndex());
		his.setChapterLink(chapter.getLink());
		// Zero-based: page 2 written below is shown as Page 3.
		his.setPageIdx(page);
		his.setSiteId(manga.getSiteId());
		his.setHistoryDate(date);
		HistoryMng.getInstance().insertHistory(viewer, his);
	}

	@Test
	public void listsWhatTheViewerWroteOpensItAndClears() throws Exception {
		web = WebServer.start(new File("src/test/resources/sites"));
		ListView list = open();
		// With no rows the adapter still has one row, and its title holds the placeholder text.
		assertEquals("No histories", text(list, 0, R.id.txtHistoryMangaTitle));
		// The history activity is only the Context handed to insertHistory, as the viewer would
		// pass itself.
		Activity viewer = (Activity) list.getContext();
		BaseCrawler crawler = SiteManager.getCrawler(SiteManager.SITE_MANGA_READER);
		Manga zeta = crawler.getMangaDetail(SITE + "/fav9-zeta", "");
		Manga alpha = crawler.getMangaDetail(SITE + "/alpha", "");
		String today = SysUtil.getCurrentDate();
		// Both rows carry today's date, and Alpha is written last.
		read(viewer, zeta, zeta.getChapter(0), 0, today);
		read(viewer, alpha, alpha.getChapter(1), 2, today);

		// Reopened so that the list reflects the two new rows.
		list = open();
		assertEquals(2, list.getAdapter().getCount());
		// Alpha, written last, is at position 0; its chapter index 1 and page index 2 read as
		// Chapter 2 - Page 3.
		assertEquals("Alpha", text(list, 0, R.id.txtHistoryMangaTitle));
		assertEquals("Chapter 2 - Page 3", text(list, 0, R.id.txtHistoryDetail));
		assertEquals(today, text(list, 0, R.id.txtHistoryDate));
		assertEquals("Zeta", text(list, 1, R.id.txtHistoryMangaTitle));

		ListHistoryActivity history = (ListHistoryActivity) list.getContext();
		// The next started Intent may not be recorded at once, so the test waits for it before
		// taking it.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		waitFor(() -> shadowOf(history).peekNextStartedActivity() != null);
		Intent chapters = shadowOf(history).getNextStartedActivity();
		assertEquals(ListChapterActivity.class.getName(), chapters.getComponent().getClassName());
		assertEquals("Alpha", ((Manga) chapters.getSerializableExtra(ListChapterActivity.KEY_MANGA)).getTitle());
		// The saved position travels in the Intent: chapter index 1, its link and page index 2, so
		// the chapter list can reopen the exact page.
		PagePosition pos = (PagePosition) chapters.getSerializableExtra(ListChapterActivity.KEY_PAGE_POSITION);
		assertEquals(1, pos.chapterIdx);
		assertEquals(SITE + "/alpha/2", pos.chapterLink);
		assertEquals(2, pos.pageIdx);

		View zetaRow = list.getAdapter().getView(1, null, list);
		// The listener is called directly with position 1, the Zeta row; the first entry of the
		// popup that opens leads to the manga info dialog.
		list.getOnItemLongClickListener().onItemLongClick(list, zetaRow, 1, 1);
		ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.lsvContent);
		menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof MangaInfoDialog);
		assertEquals("Zeta", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtTitle)).getText().toString());

		// The options menu is built into a RoboMenu, and selecting its item with id 1 empties the
		// list.
		RoboMenu options = new RoboMenu(history);
		history.onCreateOptionsMenu(options);
		history.onOptionsItemSelected(options.findItem(1));
		assertEquals(0, list.getAdapter().getCount());
		// The rows are queried again, not read from the adapter, to show that they are gone from
		// storage as well as from the screen.
		HistoryMng.getInstance().queryAllHistory(history);
		assertEquals(0, HistoryMng.getInstance().listHistory.size());
	}

	@Test
	public void homeStartKeepsTheNewestFifty() throws Exception {
		// The activity is needed only as a Context for insertHistory.
		Activity viewer = (Activity) open().getContext();
		Manga manga = new Manga();
		manga.setLink(SITE + "/alpha");
		// 51 rows share one manga link and are titled M1 to M51, one more than the fifty returned.
		for (int i = 1; i <= 51; i++) {
			manga.setTitle("M" + i);
			read(viewer, manga, new Chapter(), 0, "Mon, Jan-01");
		}
		HistoryMng.getInstance().queryAllHistory(viewer);
		// M51, the newest, comes first; M1, the oldest, is dropped, so M2 is the fiftieth.
		assertEquals(50, HistoryMng.getInstance().listHistory.size());
		assertEquals("M51", HistoryMng.getInstance().listHistory.get(0).getMangaTitle());
		assertEquals("M2", HistoryMng.getInstance().listHistory.get(49).getMangaTitle());
	}
}
