/*
 * Walks the app's manga screens under Robolectric the way a user would. Site pages are answered by
 * a WebServer that is started over src/test/resources/sites before each test and stopped after it.
 * Static helpers read rows straight from a ListView's adapter, tap rows, pick entries in the
 * latest popup dialog, fire options-menu items and build the next Activity from the Intent that a
 * screen started, so each test chains one screen into the next. The tests cover catalogue paging,
 * the row popup, the popular and update lists, search paging and a page that fails to parse.
 * waitFor, taken from HomeActivityTest, is used wherever a result arrives after a background load.
 */
package com.norravia.app.mg;

import static com.norravia.app.mg.HomeActivityTest.waitFor;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fentalix.manga.reader.R;
import com.fentalix.mg.common.SysConfig;
import com.fentalix.mg.common.SysGlobal;
import com.fentalix.mg.control.PopMenuItem;
import com.fentalix.mg.dialog.MangaInfoDialog;
import com.fentalix.mg.scrawler.common.SysMessage;
import com.fentalix.mg.scrawler.entities.Chapter;
import com.fentalix.mg.scrawler.entities.Manga;
import com.fentalix.mg.sql.BookmarkMng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.WebServer;

/** Browses Manga Reader (site 3) through the screens, its pages served by the web stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BrowseSiteTest {
	private static final String SITE = "http://www.mangareader.net";
	/**
	 * answerWithCover reads the cover bytes from this same tree, so the stand-alone socket answers
	 * with the same image the WebServer holds.
	 */
	private static final File SITES = new File("src/test/resources/sites");
	private WebServer web;

	@Before
	public void serve() throws Exception {
		web = WebServer.start(SITES);
		// DownloadsTest sets the same SysConfig flag to false, so each test here sets it to true
		// first.
		SysConfig.getInstance().setCheckServerAction(true);
	}

	@After
	public void stopWeb() {
		web.stop();
	}

	/**
	 * Asks the adapter for the row at position with no view to reuse, so the adapter must build
	 * the row view itself.
	 */
	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	static ListView list(Activity screen) {
		return screen.findViewById(R.id.lsvContent);
	}

	/**
	 * Collects the text of view id in every row of the screen's list, in adapter order; an empty
	 * adapter gives an empty list.
	 */
	static List<String> texts(Activity screen, int id) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list(screen).getAdapter().getCount(); i++) {
			out.add(((TextView) row(list(screen), i).findViewById(id)).getText().toString());
		}
		return out;
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the resource id the image was made from, or 0 when the ImageView shows nothing:
	 * either no drawable, or a BitmapDrawable without a bitmap.
	 */
	static int icon(View row, int id) {
		Drawable drawable = ((ImageView) row.findViewById(id)).getDrawable();
		boolean none = drawable == null || drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() == null;
		return none ? 0 : shadowOf(drawable).getCreatedFromResId();
	}

	/**
	 * The id passed to performItemClick is the same number as the position.
	 */
	static void tap(Activity screen, int position) {
		list(screen).performItemClick(row(list(screen), position), position, position);
	}

	/**
	 * getNextStartedActivity hands out each started Intent once, so the array keeps the first one
	 * found and the short-circuit stops polling after that; the Intent's target class must be
	 * screen.
	 */
	static Intent started(Activity from, Class<?> screen) throws Exception {
		Intent[] started = new Intent[1];
		waitFor(() -> started[0] != null || (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(screen.getName(), started[0].getComponent().getClassName());
		return started[0];
	}

	/** The screen that the given one starts next, built from the Intent it started. */
	static <T extends Activity> T next(Activity from, Class<T> screen) throws Exception {
		return Robolectric.buildActivity(screen, started(from, screen)).setup().get();
	}

	/**
	 * Titles of the PopMenuItem entries in the latest dialog's list, in their order.
	 */
	static List<String> popupItems() {
		ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.lsvContent);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			out.add(((PopMenuItem) items.getAdapter().getItem(i)).title);
		}
		return out;
	}

	/**
	 * item must be one of popupItems(), since indexOf gives -1 for any other title.
	 */
	static void pick(String item) {
		ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.lsvContent);
		int i = popupItems().indexOf(item);
		items.performItemClick(row(items, i), i, i);
	}

	/** Opens the screen's options menu and picks the item. */
	static void menu(Activity screen, int id) {
		// The options menu is filled into a RoboMenu and the item is chosen by calling the
		// Activity's callbacks directly, with no menu view involved.
		RoboMenu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onOptionsItemSelected(menu.findItem(id));
	}

	static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		// Idling the main looper runs the work that the click posted before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types into the search bar that the screen adds as child 3 of its main layout. */
	static void search(Activity screen, String word) {
		// The bar is found by its position, so a new child placed before it in layoutMain would
		// break this helper.
		LinearLayout bar = (LinearLayout) ((LinearLayout) screen.findViewById(R.id.layoutMain)).getChildAt(3);
		((EditText) bar.getChildAt(0)).setText(word);
		// Child 1 of the bar is clicked to submit the word.
		bar.getChildAt(1).performClick();
	}

	/**
	 * Opens the popup of the first site on the site list, picks Browse and builds the catalogue
	 * screen that this starts.
	 */
	static ListCatalogActivity browse(Activity sites) throws Exception {
		tap(sites, 0);
		pick("Browse");
		return next(sites, ListCatalogActivity.class);
	}

	/**
	 * The filter (menu item 0) with a text that matches nothing leaves the "No items" row, whose
	 * detail icon opens nothing also in a reused manga row; cleared, the first row shows the manga
	 * again, with its detail icon also when the view is reused.
	 */
	static void filterToNothingAndBack(Activity screen, String first) throws Exception {
		// Item 0 of the options menu brings up the txtFilter box.
		menu(screen, 0);
		EditText filter = screen.findViewById(R.id.txtFilter);
		// A manga row view is kept so it can be handed to the adapter for reuse while the list
		// shows only the No items row.
		View manga = row(list(screen), 0);
		filter.setText("zz");
		waitFor(() -> texts(screen, R.id.txtMgTitle).equals(Arrays.asList("No items")));
		View noItems = list(screen).getAdapter().getView(0, manga, list(screen));
		assertFalse(noItems.findViewById(R.id.imgDetail).hasOnClickListeners());
		filter.setText("");
		waitFor(() -> texts(screen, R.id.txtMgTitle).get(0).equals(first));
		// The No items view is handed back for reuse, so the manga row built over it must restore
		// both the title and the detail icon.
		View reused = list(screen).getAdapter().getView(0, noItems, list(screen));
		assertEquals(first, ((TextView) reused.findViewById(R.id.txtMgTitle)).getText().toString());
		assertEquals(R.drawable.pop_manga_detail, icon(reused, R.id.imgDetail));
	}

	@Test
	public void fromHomeBrowseACatalogToPageTwoAMangaAndItsChapters() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Row 0 of the home list leads to the site list.
		tap(home, 0);
		ListSiteActivity sites = next(home, ListSiteActivity.class);
		ListCatalogActivity catalog = browse(sites);
		assertEquals("Manga Reader", text(catalog, R.id.txtTitle));
		assertEquals(Arrays.asList("Action", "Comedy"), texts(catalog, R.id.txtCatalog));
		tap(catalog, 0);

		// page 2 is loaded when Go asks for it; page 1, seen already, shows again at once
		ListSeriesActivity series = next(catalog, ListSeriesActivity.class);
		// The series rows arrive after a load, so the test waits for the adapter before it reads
		// any row.
		waitFor(() -> list(series).getAdapter() != null);
		assertEquals("Manga Reader - Action", text(series, R.id.txtTitle));
		assertEquals(Arrays.asList("Alpha", "Beta"), texts(series, R.id.txtMgTitle));
		assertEquals(Arrays.asList("3 chapters (Ongoing)", "1 chapter (Completed)"), texts(series, R.id.txtChapInfo));
		assertEquals("1/2", text(series, R.id.lblPage));
		// Go is disabled while the page in the label is the one on screen.
		assertFalse(series.findViewById(R.id.btnGo).isEnabled());
		// btnNextPage only moves the label to 2/2; the rows change after Go.
		click(series, R.id.btnNextPage);
		assertEquals("2/2", text(series, R.id.lblPage));
		assertTrue(series.findViewById(R.id.btnGo).isEnabled());
		click(series, R.id.btnGo);
		waitFor(() -> texts(series, R.id.txtMgTitle).equals(Arrays.asList("Gamma")));
		assertEquals("2/2", text(series, R.id.lblPage));
		click(series, R.id.btnPrevPage);
		click(series, R.id.btnGo);
		assertEquals(Arrays.asList("Alpha", "Beta"), texts(series, R.id.txtMgTitle));
		tap(series, 0);

		ListChapterActivity chapters = next(series, ListChapterActivity.class);
		assertEquals("Alpha", text(chapters, R.id.txtTitle));
		// Chapters are listed newest first, each with a two-digit number in front.
		assertEquals(Arrays.asList("03. Alpha 3", "02. Alpha 2", "01. Alpha 1"), texts(chapters, R.id.txtChapName));
		menu(chapters, 0);
		((EditText) chapters.findViewById(R.id.txtFilter)).setText("1");
		// The filter matches on the chapter name: "1" appears only in "01. Alpha 1" among the
		// three names.
		waitFor(() -> texts(chapters, R.id.txtChapName).equals(Arrays.asList("01. Alpha 1")));
		tap(chapters, 0);
		Intent viewer = started(chapters, ViewerActivity.class);
		// The viewer gets the chosen Chapter as the serializable extra key_chapter, with its three
		// page links already filled in.
		Chapter chapter = (Chapter) viewer.getSerializableExtra("key_chapter");
		assertEquals(Arrays.asList(SITE + "/alpha/1", SITE + "/alpha/1/2", SITE + "/alpha/1/3"), chapter.getListPageLink());
	}

	@Test
	public void seriesRowsFilterAndTheirPopup() throws Exception {
		// This test starts from the site list and skips home.
		ListSiteActivity sites = Robolectric.buildActivity(ListSiteActivity.class).setup().get();
		ListCatalogActivity catalog = browse(sites);
		tap(catalog, 0);
		ListSeriesActivity series = next(catalog, ListSeriesActivity.class);
		waitFor(() -> list(series).getAdapter() != null);
		filterToNothingAndBack(series, "Alpha");

		// a licensed manga (here one the app holds already) gives the toast and opens nothing
		Manga licensed = new Manga("Beta", SITE + "/beta", Manga.STATUS_COMPLETED);
		licensed.setLicensed(true);
		// The Manga is cached under the link that row 1 carries, with the licensed flag set.
		SysGlobal.getInstance().getCacheManga().put(SITE + "/beta", licensed);
		tap(series, 1);
		waitFor(() -> "Beta has been licensed. You may try search this manga on other sites"
				.equals(ShadowToast.getTextOfLatestToast()));
		// After the toast, no screen has been started.
		assertNull(shadowOf(series).getNextStartedActivity());
		// Alpha opens its chapters; its detail is held from then on, so the popup's Detail below
		// asks the network only for the cover
		tap(series, 0);
		started(series, ListChapterActivity.class);

		// the detail icon opens the popup; the favourite shows on the row it was opened from
		View alpha = row(list(series), 0);
		alpha.findViewById(R.id.imgDetail).performClick();
		assertEquals(Arrays.asList("Add to favorite", "Detail", "Download"), popupItems());
		pick("Add to favorite");
		assertTrue(BookmarkMng.getInstance().isBookmark(series, SITE + "/alpha"));
		assertEquals(R.drawable.book_bm, icon(alpha, R.id.imgBookmarkStatus));
		alpha.findViewById(R.id.imgDetail).performClick();
		assertEquals(Arrays.asList("Remove from favorite", "Detail", "Download"), popupItems());
		pick("Remove from favorite");
		assertFalse(BookmarkMng.getInstance().isBookmark(series, SITE + "/alpha"));
		assertNotEquals(R.drawable.book_bm, icon(alpha, R.id.imgBookmarkStatus));

		// Detail: the cover is asked for with Manga Reader's Referer, as every image of site 3
		alpha.findViewById(R.id.imgDetail).performClick();
		String head;
		// A ServerSocket on a free loopback port, with a backlog of 1, takes the one request that
		// the cover load sends.
		try (ServerSocket cover = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			String standIn = System.getProperty("http.proxyPort");
			// http.proxyPort points at this socket only for the Detail pick and gets its earlier
			// value back afterwards.
			System.setProperty("http.proxyPort", String.valueOf(cover.getLocalPort()));
			pick("Detail");
			// The dialog shows before the cover request is answered, so the socket is served only
			// after it appears.
			waitFor(() -> ShadowDialog.getLatestDialog() instanceof MangaInfoDialog);
			head = answerWithCover(cover);
			System.setProperty("http.proxyPort", standIn);
		}
		// Each header line ends in a single newline, so this matches the whole Referer line with
		// SITE and nothing after it.
		assertTrue(head, head.contains("\nReferer: " + SITE + "\n"));
		Dialog info = ShadowDialog.getLatestDialog();
		LinearLayout content = info.findViewById(R.id.layoutContent);
		assertEquals("Alpha", ((TextView) info.findViewById(R.id.txtTitle)).getText().toString());
		// Children 1 to 8 of layoutContent are these label and value texts in order; child 0 is
		// the cover image, checked below.
		String[] shown = { "Author:", "Ann Author", "Status:", "On going", "Genres:", " ", "Description:", "About Alpha." };
		for (int i = 0; i < shown.length; i++) {
			assertEquals(shown[i], ((TextView) content.getChildAt(i + 1)).getText().toString());
		}
		// The cover image is set after the texts, so its drawable is waited for.
		waitFor(() -> ((ImageView) content.getChildAt(0)).getDrawable() != null);
		info.dismiss();

		alpha.findViewById(R.id.imgDetail).performClick();
		pick("Download");
		Intent check = started(series, ListChapterCheckActivity.class);
		// The check screen gets the Manga as key_manga; its link shows which manga was chosen.
		assertEquals(SITE + "/alpha", ((Manga) check.getSerializableExtra("key_manga")).getLink());
	}

	/** Takes the one request sent to the socket in place of the stand-in, answers it with the cover and returns its head. */
	private static String answerWithCover(ServerSocket server) throws Exception {
		// accept waits at most 10 s, so a request that never comes fails the test with a timeout
		// instead of hanging it.
		server.setSoTimeout(10000);
		try (Socket socket = server.accept()) {
			// ISO-8859-1 maps each byte to one char, so the header bytes are read exactly as sent.
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), ISO_8859_1));
			StringBuilder head = new StringBuilder();
			// Lines are read up to the blank line that ends the request head; nothing after it is
			// read.
			for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
				head.append(line).append('\n');
			}
			byte[] cover = Files.readAllBytes(new File(SITES, "www.mangareader.net/cover/alpha.jpg/index").toPath());
			OutputStream out = socket.getOutputStream();
			// An exact Content-Length and Connection: close let the client read the whole image,
			// and the socket closes when the try ends.
			out.write(("HTTP/1.1 200 OK\r\nContent-Type: image/jpeg\r\nContent-Length: " + cover.length
					+ "\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
			out.write(cover);
			return head.toString();
		}
	}

	@Test
	public void popularAndLastUpdatesWithTheirRowActions() throws Exception {
		ListSiteActivity sites = Robolectric.buildActivity(ListSiteActivity.class).setup().get();
		tap(sites, 0);
		// Most popular and Last updates both open ListPopularActivity; the title suffix tells the
		// two apart.
		pick("Most popular");
		ListPopularActivity popular = next(sites, ListPopularActivity.class);
		assertEquals("Manga Reader-Popular", text(popular, R.id.txtTitle));
		assertEquals(Arrays.asList("Alpha", "Gamma"), texts(popular, R.id.txtMgTitle));
		// On this screen txtChapInfo holds the latest chapter's name rather than a chapter count.
		assertEquals(Arrays.asList("Alpha 3", "Gamma 2"), texts(popular, R.id.txtChapInfo));
		filterToNothingAndBack(popular, "Alpha");
		tap(popular, 0);
		started(popular, ListChapterActivity.class);
		row(list(popular), 0).findViewById(R.id.imgDetail).performClick();
		pick("Download");
		started(popular, ListChapterCheckActivity.class);

		// The site list is still alive, so its popup is used again to open the second list.
		tap(sites, 0);
		pick("Last updates");
		ListPopularActivity updates = next(sites, ListPopularActivity.class);
		assertEquals("Manga Reader-Updates", text(updates, R.id.txtTitle));
		assertEquals(Arrays.asList("Alpha", "Beta"), texts(updates, R.id.txtMgTitle));
	}

	@Test
	public void searchPagesOnAndANewSearchStartsAtPageOne() throws Exception {
		ListCatalogActivity catalog = browse(Robolectric.buildActivity(ListSiteActivity.class).setup().get());
		Dialog before = ShadowDialog.getLatestDialog();
		search(catalog, "");
		// An empty word starts no search: the latest dialog is still the one from before.
		assertSame(before, ShadowDialog.getLatestDialog());
		search(catalog, "a");

		ListSearchActivity found = next(catalog, ListSearchActivity.class);
		waitFor(() -> list(found).getAdapter() != null);
		assertEquals("Manga Reader - Search", text(found, R.id.txtTitle));
		assertEquals(Arrays.asList("Alpha", "Gamma"), texts(found, R.id.txtMgTitle));
		assertEquals("1/2", text(found, R.id.lblPage));
		click(found, R.id.btnNextPage);
		click(found, R.id.btnGo);
		waitFor(() -> texts(found, R.id.txtMgTitle).equals(Arrays.asList("Beta")));
		assertEquals("2/2", text(found, R.id.lblPage));

		// A new search on the results screen reloads in place and goes back to page 1, with Go
		// disabled.
		search(found, "a");
		waitFor(() -> texts(found, R.id.txtMgTitle).equals(Arrays.asList("Alpha", "Gamma")));
		assertEquals("1/2", text(found, R.id.lblPage));
		assertFalse(found.findViewById(R.id.btnGo).isEnabled());
		filterToNothingAndBack(found, "Alpha");
		tap(found, 0);
		started(found, ListChapterActivity.class);
	}

	@Test
	public void pageThatDoesNotParseShowsTheCrawlerMessageAndTheScreenStays() throws Exception {
		ListCatalogActivity catalog = browse(Robolectric.buildActivity(ListSiteActivity.class).setup().get());
		// This word leads to a search page that the crawler fails to parse, as the expected
		// message below shows.
		search(catalog, "browse-broken");
		// The expected text comes from SysMessage for site 3, so the test follows the app's own
		// wording.
		String message = SysMessage.getErrMsgParseMangaPaging(3);
		// The alert must be showing, not only created, and must carry exactly that message.
		waitFor(() -> {
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			return alert != null && alert.isShowing() && message.equals(shadowOf(alert).getMessage().toString());
		});
		assertNull(shadowOf(catalog).getNextStartedActivity());
		// The catalogue starts nothing and is not finishing, so the user stays on it after the
		// error.
		assertFalse(catalog.isFinishing());
	}
}
