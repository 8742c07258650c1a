/*
 * Robolectric tests of ListFavoriteActivity against a WebServer serving src/test/resources/sites.
 * Before each test, two mangas found through the site crawler are bookmarked and one gets stored
 * reading progress; tests then open the activity and check the rows, sorting and filtering, the
 * update check, tapping a row, the row popup, and export and import of a backup file.
 * BookmarkMng._instance is set to null whenever the next getInstance should build a new manager
 * instead of reusing the one already loaded. Asynchronous work is awaited with
 * HomeActivityTest.waitFor.
 */
package com.norravia.app.mg;

import static com.norravia.app.mg.HomeActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fentalix.manga.reader.R;
import com.fentalix.mg.bean.Bookmark;
import com.fentalix.mg.bean.PagePosition;
import com.fentalix.mg.dialog.MangaInfoDialog;
import com.fentalix.mg.scrawler.BaseCrawler;
import com.fentalix.mg.scrawler.SiteManager;
import com.fentalix.mg.scrawler.entities.Manga;
import com.fentalix.mg.sql.BookmarkMng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import standin.WebServer;

@RunWith(RobolectricTestRunner.class)
public class ListFavoriteActivityTest {
	/**
	 * Prefix of the chapter links the tests store and expect back.
	 */
	private static final String SITE = "http://www.mangareader.net";
	private WebServer web;

	/**
	 * Alpha (Ongoing, no chapter count in its row) and then Zeta (Completed) bookmarked as the
	 * browse screens do; the viewer then stored Zeta read at page 3 of its chapter 1, when the
	 * site had one chapter.
	 */
	@Before
	public void bookmarkTwo() throws Exception {
		web = WebServer.start(new File("src/test/resources/sites"));
		Context app = RuntimeEnvironment.getApplication();
		// Reset first so no manager left by an earlier test carries over.
		BookmarkMng._instance = null;
		BaseCrawler crawler = SiteManager.getCrawler(SiteManager.SITE_MANGA_READER);
		// Alpha is added before Zeta, so Zeta is the newest and index 0 of getListBookmark, as the
		// next line relies on.
		BookmarkMng.getInstance().addBookmark(app, crawler.getListMangaBySearch("a", 1).get(0));
		BookmarkMng.getInstance().addBookmark(app, crawler.getListMangaBySearch("fav9", 1).get(0));
		int zeta = BookmarkMng.getInstance().getListBookmark(app).get(0).getId();
		// Page index 2 and chapter index 0 are zero-based: rows show them as Page:3 and Chapter 1,
		// and the chapter intent passes page index 2 on.
		BookmarkMng.getInstance().updateBookmark(app, zeta, 2, 0, SITE + "/fav9-zeta/1", 1, 1, "0");
		// Dropped again so each test starts with a manager that has not seen these calls.
		BookmarkMng._instance = null;
	}

	@After
	public void stopWeb() {
		web.stop();
	}

	private static ListFavoriteActivity open(Intent intent) {
		return Robolectric.buildActivity(ListFavoriteActivity.class, intent).setup().get();
	}

	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Returns 0 for a BitmapDrawable that holds no bitmap, so assertions can use 0 for no icon;
	 * otherwise the resource id the drawable was made from.
	 */
	private static int icon(View row, int id) {
		Drawable img = ((ImageView) row.findViewById(id)).getDrawable();
		return img instanceof BitmapDrawable && ((BitmapDrawable) img).getBitmap() == null ? 0 : shadowOf(img).getCreatedFromResId();
	}

	/** The "Sort by" bar onCreate puts above the list. */
	private static Spinner sortBar(ListFavoriteActivity fav) {
		// Child 3 of layoutMain is the sort bar, and its child 1 is the Spinner.
		return (Spinner) ((LinearLayout) ((LinearLayout) fav.findViewById(R.id.layoutMain)).getChildAt(3)).getChildAt(1);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listsNewestFirstSortsAndFilters() throws Exception {
		// The first open carries the home-caller extra and the reopen below does not; the sort
		// choice must survive either way.
		ListFavoriteActivity fav = open(new Intent().putExtra(HomeActivity.KEY_HOME_CALLER, "HomeActivity"));
		ListView list = fav.findViewById(R.id.lsvContent);
		assertEquals(2, list.getAdapter().getCount());
		View zeta = row(list, 0);
		assertEquals("Zeta", text(zeta, R.id.txtBmMangaTitle));
		// 1/1 is chapter index 0 shown as 1 over a stored total of 1; Alpha's row below shows no
		// total.
		assertEquals("Chapter 1/1 - Page:3", text(zeta, R.id.txtBmDetail));
		assertEquals(R.drawable.icon_completed, icon(zeta, R.id.imgCompleteStatus));
		// Expected icon for site id 3.
		assertEquals(SiteManager.getSiteIcon(3), icon(zeta, R.id.imgSite));
		View alpha = row(list, 1);
		assertEquals("Chapter 1 - Page:1", text(alpha, R.id.txtBmDetail));
		assertEquals(R.drawable.icon_going, icon(alpha, R.id.imgCompleteStatus));
		// No update mark before any update check has run.
		assertEquals(0, icon(alpha, R.id.imgUpdateStatus));

		Spinner sort = sortBar(fav);
		// Position 1 puts Alpha ahead of Zeta; idling lets the Spinner's selection listener run.
		sort.setSelection(1);
		idle();
		assertEquals("Alpha", text(row(list, 0), R.id.txtBmMangaTitle));
		// the choice is kept for the next visit
		fav = open(new Intent());
		list = fav.findViewById(R.id.lsvContent);
		sort = sortBar(fav);
		assertEquals(1, sort.getSelectedItemPosition());
		assertEquals("Alpha", text(row(list, 0), R.id.txtBmMangaTitle));

		// The filter field appears through option item 0, so the menu must be created first for
		// findItem(0) to find it.
		RoboMenu menu = new RoboMenu(fav);
		fav.onCreateOptionsMenu(menu);
		fav.onOptionsItemSelected(menu.findItem(0));
		EditText filter = fav.findViewById(R.id.txtFilter);
		// The upper-case ZET still matches Zeta, so the filter ignores case.
		filter.setText("ZET");
		// Effectively final copy of list, since the lambdas cannot capture list, which is
		// reassigned above.
		ListView shown = list;
		// Filtering finishes asynchronously, hence the wait.
		waitFor(() -> shown.getAdapter().getCount() == 1);
		assertEquals("Zeta", text(row(list, 0), R.id.txtBmMangaTitle));
		// Kept to be handed back as convertView once nothing matches.
		View zetaRow = row(list, 0);
		filter.setText("omega");
		// With no match the adapter shows a single placeholder row titled No bookmarks.
		waitFor(() -> "No bookmarks".equals(text(row(shown, 0), R.id.txtBmMangaTitle)));
		// a reused row keeps no popup of the manga it showed
		assertFalse(list.getAdapter().getView(0, zetaRow, list).findViewById(R.id.imgDetail).hasOnClickListeners());
	}

	@Test
	public void progressSavedByIdIsWhatTheCacheGivesBack() {
		Context app = RuntimeEnvironment.getApplication();
		// Reads through the manager setUp left, then updates by id and reads by manga link;
		// chapter link, chapter index 1 and page index 1 must come back as saved.
		Bookmark zeta = BookmarkMng.getInstance().getListBookmark(app).get(0);
		BookmarkMng.getInstance().updateBookmark(app, zeta.getId(), 1, 1, SITE + "/fav9-zeta/2", 2, 1, "0");
		zeta = BookmarkMng.getInstance().getBookmark(app, zeta.getMangaLink());
		assertEquals(SITE + "/fav9-zeta/2 1 1", zeta.getChapterLink() + " " + zeta.getChapterIdx() + " " + zeta.getPageIdx());
	}

	@Test
	public void updateMarksTheMangaWithANewChapter() throws Exception {
		ListFavoriteActivity fav = open(new Intent());
		// Option 3 opens the update-check dialog, which lists Zeta first.
		fav.onOptionsItemSelected(new RoboMenuItem(3));
		Dialog check = ShadowDialog.getLatestDialog();
		ListView rows = check.findViewById(R.id.lsvContent);
		CheckBox zetaBox = row(rows, 0).findViewById(R.id.chkBm);
		// Zeta starts unchecked and Alpha checked; the click checks Zeta before starting.
		assertFalse(zetaBox.isChecked());
		assertTrue(((CheckBox) row(rows, 1).findViewById(R.id.chkBm)).isChecked());
		zetaBox.performClick();
		check.findViewById(R.id.btnStart).performClick();

		Dialog progress = ShadowDialog.getLatestDialog();
		Button ok = progress.findViewById(R.id.btnStopProgress);
		// The stop button reads OK once the check ends; the site now serves two chapters for Zeta,
		// one more than its stored total.
		waitFor(() -> "OK".equals(ok.getText().toString()));
		assertEquals("1 updates found", text(progress.findViewById(R.id.layoutContent), R.id.txtProgress));
		ok.performClick();
		ListView list = fav.findViewById(R.id.lsvContent);
		View zeta = row(list, 0);
		assertEquals("Chapter 1/2 - Page:3", text(zeta, R.id.txtBmDetail));
		assertEquals(R.drawable.manga_updated, icon(zeta, R.id.imgUpdateStatus));
		// Alpha has no stored total to compare with
		assertEquals(0, icon(row(list, 1), R.id.imgUpdateStatus));
		// A new manager must read the stored total of 2 and the updated flag "1".
		BookmarkMng._instance = null;
		Bookmark stored = BookmarkMng.getInstance().getListBookmark(fav).get(0);
		assertEquals(2, stored.getTotalChapter());
		assertEquals("1", stored.getUpdated());
	}

	@Test
	public void tapClearsTheMarkOpensTheChapterListAndBackSelectsTheRow() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Bookmark zeta = BookmarkMng.getInstance().getListBookmark(app).get(0);
		// Stores Zeta with the updated flag "1" and its progress unchanged, so its row opens
		// marked.
		zeta.setUpdated("1");
		BookmarkMng.getInstance().updateBookmark(app, zeta.getId(), 2, 0, SITE + "/fav9-zeta/1", 1, 1, "1");
		ListFavoriteActivity fav = open(new Intent());
		ListView list = fav.findViewById(R.id.lsvContent);
		// The tap clears the mark both on screen and in storage, as the reload two lines down
		// shows.
		list.performItemClick(row(list, 0), 0, 0);
		assertEquals(0, icon(row(list, 0), R.id.imgUpdateStatus));
		BookmarkMng._instance = null;
		assertEquals("0", BookmarkMng.getInstance().getListBookmark(app).get(0).getUpdated());

		// The chapter list is started asynchronously.
		waitFor(() -> shadowOf(fav).peekNextStartedActivity() != null);
		Intent started = shadowOf(fav).getNextStartedActivity();
		assertEquals(ListChapterActivity.class.getName(), started.getComponent().getClassName());
		// The position handed on is Zeta's stored chapter link and page index 2.
		PagePosition pos = (PagePosition) started.getSerializableExtra(ListChapterActivity.KEY_PAGE_POSITION);
		assertEquals(SITE + "/fav9-zeta/1", pos.chapterLink);
		assertEquals(2, pos.pageIdx);

		ListChapterActivity chapters = Robolectric.buildActivity(ListChapterActivity.class, started).setup().get();
		assertEquals(2, ((ListView) chapters.findViewById(R.id.lsvContent)).getAdapter().getCount());
		chapters.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back from the chapter list starts the favorites screen again, and that intent is used to
		// open it.
		ListView back = open(shadowOf(chapters).getNextStartedActivity()).findViewById(R.id.lsvContent);
		// The reopened list highlights only Zeta's row, with a GradientDrawable background.
		assertTrue(row(back, 0).getBackground() instanceof GradientDrawable);
		assertFalse(row(back, 1).getBackground() instanceof GradientDrawable);
	}

	@Test
	public void rowPopupShowsDetailDownloadsAndDeletes() throws Exception {
		Bookmark offline = new Bookmark();
		offline.setMangaTitle("Local");
		offline.setMangaLink("Local");
		offline.setSiteId(SiteManager.SITE_MANGA_OFFLINE);
		BookmarkMng.getInstance().getListBookmark(RuntimeEnvironment.getApplication());
		// Local is added last, so it is the newest bookmark and becomes row 0, with Zeta at 1 and
		// Alpha at 2.
		BookmarkMng.getInstance().insertBookmark(RuntimeEnvironment.getApplication(), offline);
		ListFavoriteActivity fav = open(new Intent());
		ListView list = fav.findViewById(R.id.lsvContent);
		row(list, 0).findViewById(R.id.imgDetail).performClick();
		// The popup of the offline row has a single item.
		assertEquals(1, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lsvContent)).getCount());

		// Row 2 is Alpha; item 1 shows its detail in a MangaInfoDialog once the data arrives.
		popup(list, 2, 1);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof MangaInfoDialog);
		assertEquals("Alpha", text(ShadowDialog.getLatestDialog().findViewById(R.id.layoutTitle), R.id.txtTitle));

		popup(list, 2, 2);
		waitFor(() -> shadowOf(fav).peekNextStartedActivity() != null);
		Intent download = shadowOf(fav).getNextStartedActivity();
		assertEquals(ListChapterCheckActivity.class.getName(), download.getComponent().getClassName());
		// The download screen gets the Manga loaded from the site, with 3 chapters.
		assertEquals(3, ((Manga) download.getSerializableExtra(ListChapterCheckActivity.KEY_MANGA)).getTotalChapter());

		popup(list, 2, 0);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you really want to delete bookmark \"Alpha\"?", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// After Alpha is deleted, Local and Zeta remain, on screen and in a fresh manager.
		assertEquals(2, list.getAdapter().getCount());
		BookmarkMng._instance = null;
		assertEquals(2, BookmarkMng.getInstance().getListBookmark(fav).size());
	}

	/** Opens the popup of the row and picks an item: 0 Delete, 1 Detail, 2 Download. */
	private static void popup(ListView list, int position, int item) {
		row(list, position).findViewById(R.id.imgDetail).performClick();
		ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.lsvContent);
		items.performItemClick(row(items, item), item, item);
	}

	@Test
	public void exportThenImportIntoAnEmptiedListBringsBothBack() throws Exception {
		// fresh storage: no QuickManga folder yet, export makes it
		ListFavoriteActivity fav = open(new Intent());
		// Option 4 opens the backup dialog with its export button.
		fav.onOptionsItemSelected(new RoboMenuItem(4));
		ShadowDialog.getLatestDialog().findViewById(R.id.btnExport).performClick();
		assertEquals("Export favorites successfully (2 mangas)", message());
		// a second export asks before overwriting
		fav.onOptionsItemSelected(new RoboMenuItem(4));
		ShadowDialog.getLatestDialog().findViewById(R.id.btnExport).performClick();
		assertEquals("File QuickManga/favorite.bak existed. Overwrite?", message());
		// Yes on the overwrite question runs the export again.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Export favorites successfully (2 mangas)", message());

		List<Bookmark> all = BookmarkMng.getInstance().getListBookmark(fav);
		// The loop relies on removeBookmark shrinking the list getListBookmark returned, so it
		// ends once all are gone.
		while (!all.isEmpty()) {
			BookmarkMng.getInstance().removeBookmark(fav, all.get(0).getId());
		}
		// Reopened so the screen starts from the emptied list.
		fav = open(new Intent());
		ListView list = fav.findViewById(R.id.lsvContent);
		importFile(fav, "favorite.bak");
		assertEquals("Import bookmarks successfully (2 mangas)", message());
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Alpha", text(row(list, 0), R.id.txtBmMangaTitle));
		// Zeta's progress survives the round trip, still shown as Chapter 1/1 - Page:3.
		assertEquals("Chapter 1/1 - Page:3", text(row(list, 1), R.id.txtBmDetail));
	}

	@Test
	public void importOfAFileThatDoesNotParseAddsNothing() throws Exception {
		// A file in the backup folder whose content the import cannot parse.
		File bak = new File(Environment.getExternalStorageDirectory(), "QuickManga/old.bak");
		bak.getParentFile().mkdirs();
		try (FileWriter out = new FileWriter(bak)) {
			out.write("<favorites/>");
		}
		ListFavoriteActivity fav = open(new Intent());
		importFile(fav, "old.bak");
		// The error is shown and both bookmarks stay, on screen and in storage.
		assertTrue(message().startsWith("Error importing favorites:"));
		assertEquals(2, ((ListView) fav.findViewById(R.id.lsvContent)).getAdapter().getCount());
		BookmarkMng._instance = null;
		assertEquals(2, BookmarkMng.getInstance().getListBookmark(fav).size());
	}

	/**
	 * Opens the import list with option 5 and picks row 1 after checking that it shows the named
	 * file.
	 */
	private static void importFile(ListFavoriteActivity fav, String name) {
		fav.onOptionsItemSelected(new RoboMenuItem(5));
		ListView files = ShadowDialog.getLatestDialog().findViewById(R.id.lsvContent);
		assertEquals(name, text(row(files, 1), R.id.txtTitle));
		files.performItemClick(row(files, 1), 1, 1);
	}

	private static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
}
