/*
 * Exercises the viewer end to end under Robolectric's native graphics, so drawn pixels can be
 * compared with the colours of the served page images. Most tests open a chapter the way the
 * chapter list does: tapped builds a ListChapterActivity, taps a row and captures the Intent it
 * starts, and open builds the viewer from that Intent. Readiness is judged by polling: waitFor
 * alternates real sleeps, which give download threads time, with advancing the main looper's
 * clock, which lets slides and timers run. waitForPage also requires that no loader thread is
 * busy. Touches are built as MotionEvents with explicit times. Before each test the bookmark and
 * history singletons are reset and zoom is set back to 1.
 */
package com.norravia.app.mg;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.fentalix.manga.reader.R;
import com.fentalix.mg.bean.Bookmark;
import com.fentalix.mg.bean.History;
import com.fentalix.mg.cache.PageCache;
import com.fentalix.mg.common.SysConfig;
import com.fentalix.mg.common.SysGlobal;
import com.fentalix.mg.control.ImageZoomView;
import com.fentalix.mg.scrawler.SiteManager;
import com.fentalix.mg.scrawler.entities.Chapter;
import com.fentalix.mg.scrawler.entities.Manga;
import com.fentalix.mg.service.ImageBuffer;
import com.fentalix.mg.service.ImageLoadListener;
import com.fentalix.mg.service.ImageLoadThread;
import com.fentalix.mg.sql.BookmarkMng;
import com.fentalix.mg.sql.HistoryMng;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import standin.WebServer;

/**
 * The viewer as the chapter list opens it, reading Manga Reader's Alpha from the web stand-in:
 * its chapters hold three pages each, page images of one solid colour each.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerActivityTest {
	/**
	 * The folder the WebServer serves; served reads image files straight from it, so expected
	 * colours come from the same bytes the viewer downloads.
	 */
	private static final String SITES = "src/test/resources/sites";
	private static final String SITE = "http://www.mangareader.net";
	/**
	 * Holds copies of the site that a test changes; JUnit deletes it after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private WebServer web;
	/**
	 * Kept so that stop can take the viewer through pause, stop and destroy; set to null when a
	 * test has already done so.
	 */
	private ActivityController<ViewerActivity> controller;
	private ViewerActivity viewer;

	@Before
	public void freshSingletons() {
		// Singletons are reset so that bookmarks and history loaded in an earlier test are not
		// reused.
		BookmarkMng._instance = null;
		HistoryMng._instance = null;
		// Zoom is a global setting that pinch tests change, so every test starts at scale 1.
		SysConfig.getInstance().setZoomScale(1f);
	}

	@After
	public void stop() {
		if (controller != null) {
			// Ends the viewer's lifecycle before the server is stopped.
			controller.pause().stop().destroy();
		}
		if (web != null) {
			web.stop();
		}
	}

	private static void idle(long millis) {
		// Advances the main looper's clock by this much and runs the messages that fall due in
		// that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Polls, letting the main looper and its clock run, so that page slides end too. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 400 rounds, about 10 s of real time and 20 s of looper time; after that the
		// assertion reports the failure.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
			idle(50);
		}
		assertTrue("condition not met in time", condition.getAsBoolean());
	}

	/** True while a page download runs or is awaited. */
	private static boolean loading() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// && binds tighter than ||, so the instanceof ImageBuffer test guards the cast; any
			// ImageLoadThread counts, but an ImageBuffer counts only while it is loading the
			// wanted page.
			if (t instanceof ImageLoadThread || t instanceof ImageBuffer && ((ImageBuffer) t).isOnLoadingWantedPage()) {
				return true;
			}
		}
		return false;
	}

	/** Waits until the viewer rests on a page with this number, showing this colour. */
	private void waitForPage(String number, int colour) throws InterruptedException {
		ImageZoomView image = viewer.findViewById(R.id.imageViewer);
		// All four must hold at once; the centre pixel check catches a label that has changed
		// before the new image is drawn.
		waitFor(() -> !loading() && !image.isOnAnimation() && number.equals(pageNumber())
				&& shown(image.getWidth() / 2, image.getHeight() / 2) == colour);
	}

	private String pageNumber() {
		return ((TextView) viewer.findViewById(R.id.txtPageNumber)).getText().toString();
	}

	/** The colour the viewer draws at this point. */
	private int shown(int x, int y) {
		View image = viewer.findViewById(R.id.imageViewer);
		// Draws the view into an ARGB bitmap of its own size; the NATIVE graphics mode makes this
		// produce real pixels.
		Bitmap screen = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
		image.draw(new Canvas(screen));
		return screen.getPixel(x, y);
	}

	/** The colour of a served page image, e.g. "1-2" for Alpha's chapter 1, page 2. */
	private static int served(String page) throws Exception {
		byte[] bytes = Files.readAllBytes(new File(SITES + "/www.mangareader.net/i/alpha-" + page + ".jpg/index").toPath());
		// Decoded the same way the viewer decodes it, so any shift that compression causes in the
		// colour matches what is drawn.
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getPixel(24, 32);
	}

	/**
	 * Taps a row of the manga's chapter list, opened from this screen, and starts the viewer with
	 * the Intent the list sends.
	 */
	private void open(Manga manga, int row, int from) throws Exception {
		open(tapped(manga, row, from));
	}

	private void open(Intent intent) {
		// setup runs create, start, resume and the following steps, so the viewer begins loading
		// at once.
		controller = Robolectric.buildActivity(ViewerActivity.class, intent).setup();
		viewer = controller.get();
	}

	/** The Intent that the chapter list sends when the row is tapped. */
	private static Intent tapped(Manga manga, int row, int from) throws Exception {
		// The manga and the screen the list was opened from, one of the SysGlobal ACTIVITY_
		// values, go in as the chapter list expects them from its caller.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListChapterActivity.class)
				.putExtra(ListChapterActivity.KEY_MANGA, manga).putExtra(SysGlobal.KEY_PREV_ACTIVITY, from);
		ListChapterActivity chapters = Robolectric.buildActivity(ListChapterActivity.class, intent).setup().get();
		ListView list = chapters.findViewById(R.id.lsvContent);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		// The list may start the viewer after the click returns, so the Intent is waited for
		// before it is taken.
		waitFor(() -> shadowOf(chapters).peekNextStartedActivity() != null);
		return shadowOf(chapters).getNextStartedActivity();
	}

	/** Opens a chapter of Alpha (row 0 is chapter 3, row 2 chapter 1) served from this folder. */
	private void openAlpha(String folder, int row) throws Exception {
		// Started here and stopped in stop.
		web = WebServer.start(new File(folder));
		open(alpha(), row, SysGlobal.ACTIVITY_NULL);
	}

	private static Manga alpha() throws Exception {
		// Fetched through the Manga Reader crawler, so the WebServer must already be running.
		return SiteManager.getCrawler(SiteManager.SITE_MANGA_READER).getMangaDetail(SITE + "/alpha", "");
	}

	private View screen() {
		// The image's parent, which the tests send taps and swipes to.
		return (View) viewer.findViewById(R.id.imageViewer).getParent();
	}

	/** One finger: down at the first x, moves, up at the last x, 10 ms apart. */
	private static void swipe(View view, float... xs) {
		// A second of looper time passes first.
		idle(1000); // apart from the touches before, so that no two taps make a double tap
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < xs.length; i++) {
			// The first point is DOWN, the last is UP and any in between are MOVE; with two equal
			// x values the swipe is a plain tap.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i < xs.length - 1 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
			// Every point is at y 200, and each event time is 10 ms after the one before.
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, action, xs[i], 200, 0));
		}
	}

	/** Two taps 120 ms apart in the middle. */
	private static void doubleTap(View view) {
		idle(1000);
		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP };
		for (int i = 0; i < actions.length; i++) {
			// Each event comes 60 ms after the last, all at x 160: the second DOWN follows the
			// first by 120 ms, inside Android's default double-tap timeout of 300 ms.
			view.dispatchTouchEvent(MotionEvent.obtain(t + 60 * i, t + 60 * i, actions[i], 160, 200, 0));
		}
	}

	private void tap(float x) {
		// A tap is a two-point swipe that does not move.
		swipe(screen(), x, x);
	}

	private static void press(View button) {
		long t = SystemClock.uptimeMillis();
		// Down and up come at the same instant, so the button is pressed once with no time held.
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	private void menu(int id) {
		// Selects an item by id without building the menu; the id used at each call is commented
		// there.
		viewer.onOptionsItemSelected(new RoboMenuItem(id));
	}

	@Test
	public void readsAChapterIntoTheNextAndBackWritesHistory() throws Exception {
		openAlpha(SITES, 2);
		waitForPage("1/3", served("1-1"));
		// the next two pages are preloaded into the page cache
		PageCache cache = SysGlobal.getInstance().getCacheImage();
		// Cache keys are zero-based page indexes: 1 and 2 are pages 2 and 3.
		waitFor(() -> cache.containsKey(1) && cache.containsKey(2));

		// Five pixels in from the right edge.
		float right = screen().getWidth() - 5;
		tap(right);
		waitForPage("2/3", served("1-2"));
		tap(right);
		waitForPage("3/3", served("1-3"));
		// Past the last page, the viewer moves on to chapter 2's first page.
		tap(right);
		waitForPage("1/3", served("2-1"));
		tap(right);
		waitForPage("2/3", served("2-2"));

		// Back and then Home leave the history with two rows below, each for chapter 2 at page
		// index 1, the page shown at the time.
		viewer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		menu(5); // Home
		Intent home = shadowOf(viewer).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		// CLEAR_TOP makes Home drop any activities stacked above HomeActivity.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		HistoryMng.getInstance().queryAllHistory(viewer);
		List<History> rows = HistoryMng.getInstance().listHistory;
		assertEquals(2, rows.size());
		for (History row : rows) {
			assertEquals("Alpha", row.getMangaTitle());
			assertEquals(SITE + "/alpha/2", row.getChapterLink());
			assertEquals(1, row.getChapterIdx());
			assertEquals(1, row.getPageIdx());
		}
	}

	@Test
	public void edgeTapsFlingsAndDoubleTapsTurnPages() throws Exception {
		// Row 1 is chapter 2.
		openAlpha(SITES, 1);
		waitForPage("1/3", served("2-1"));
		// x 5 is the left edge.
		tap(5); // before the first page: the previous chapter
		waitForPage("1/3", served("1-1"));
		tap(5);
		// Chapter 1 has nothing before it, so the tap only shows a toast.
		assertEquals("First chapter already", ShadowToast.getTextOfLatestToast());
		tap(160); // the middle turns nothing
		View screen = screen();
		// 120 to 240 px in 30 ms is about 4000 px/s.
		swipe(screen, 120, 160, 200, 240); // a fast slide to the right goes on
		waitForPage("2/3", served("1-2"));
		// The same speed the other way goes back a page.
		swipe(screen, 210, 170, 140, 110);
		waitForPage("1/3", served("1-1"));

		// A double tap in the middle moves on a page.
		doubleTap(screen);
		waitForPage("2/3", served("1-2"));

		// with slide and quick navigation off, neither turns a page
		PreferenceManager.getDefaultSharedPreferences(viewer).edit().putBoolean("keySlideReader", false)
				.putBoolean("keyQuickNavigation", false).commit();
		// Pause and resume make the viewer read the changed preferences.
		controller.pause().resume();
		swipe(screen, 120, 160, 200, 240);
		doubleTap(screen);
		// Time for any slide to finish; the page must still be 2/3.
		idle(1000);
		waitForPage("2/3", served("1-2"));
	}

	@Test
	public void navigationBarsJumpToPagesAndChapters() throws Exception {
		openAlpha(SITES, 2);
		waitForPage("1/3", served("1-1"));
		View pageBar = viewer.findViewById(R.id.layoutPageNavBar);
		View chapBar = viewer.findViewById(R.id.layoutChapNavBar);
		TextView navPage = viewer.findViewById(R.id.txtNavPage);
		TextView navChap = viewer.findViewById(R.id.txtNavChap);

		// Tapping the page number opens the page bar.
		viewer.findViewById(R.id.txtPageNumber).performClick();
		assertEquals(View.VISIBLE, pageBar.getVisibility());
		assertEquals("Page 1/3", navPage.getText().toString());
		// Left from page 1 wraps round to page 3.
		press(viewer.findViewById(R.id.btnNavPageLeft));
		assertEquals("Page 3/3", navPage.getText().toString());
		// The bar changes only its label; the viewer moves when Go is pressed.
		viewer.findViewById(R.id.btnNavPageGo).performClick();
		waitForPage("3/3", served("1-3"));

		menu(4); // Chapter Navigation
		assertEquals(View.VISIBLE, chapBar.getVisibility());
		// Opening the chapter bar hides the page bar.
		assertEquals(View.GONE, pageBar.getVisibility());
		assertEquals("Chap 1/3", navChap.getText().toString());
		// held down, the button steps again every 200 ms until it is let go
		View right = viewer.findViewById(R.id.btnNavChapRight);
		long t = SystemClock.uptimeMillis();
		right.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// Held 250 ms: one step on press and one repeat at 200 ms, so chapter 1 becomes 3.
		idle(250);
		right.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, 1, 1, 0));
		// Long after release there are no further steps.
		idle(1000);
		assertEquals("Chap 3/3", navChap.getText().toString());
		viewer.findViewById(R.id.btnNavChapGo).performClick();
		waitForPage("1/3", served("3-1"));

		menu(3); // Page Navigation
		// Two steps right from page 1 give page 3.
		press(viewer.findViewById(R.id.btnNavPageRight));
		press(viewer.findViewById(R.id.btnNavPageRight));
		viewer.findViewById(R.id.btnNavPageGo).performClick();
		waitForPage("3/3", served("3-3"));
		tap(160); // touching the page hides the bar
		assertEquals(View.GONE, pageBar.getVisibility());
		// Page 3 of chapter 3 is the end of Alpha.
		tap(screen().getWidth() - 5);
		assertEquals("Last chapter already", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pageGoWhileThePageStillLoadsWaitsForIt() throws Exception {
		web = WebServer.start(new File(SITES));
		// The server's port, kept so it can be restored and so that pass can forward requests to
		// it.
		String standIn = System.getProperty("http.proxyPort");
		// The Intent is taken while requests still reach the server, so the chapter list loads
		// normally.
		Intent intent = tapped(alpha(), 2, SysGlobal.ACTIVITY_NULL);
		// A socket on a free local port that accepts connections and leaves them unanswered, with
		// a queue of 5.
		try (ServerSocket held = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			// Requests made from here on reach the held socket, so page 1 stays unanswered.
			System.setProperty("http.proxyPort", String.valueOf(held.getLocalPort()));
			open(intent);
			held.setSoTimeout(10000);
			// Blocks for up to 10 s until the viewer asks for page 1.
			Socket first = held.accept(); // page 1 is asked for, not yet answered
			// While page 1 is still pending, the page bar is set to page 3, since left wraps from
			// 1, and Go is pressed.
			viewer.findViewById(R.id.txtPageNumber).performClick();
			press(viewer.findViewById(R.id.btnNavPageLeft));
			viewer.findViewById(R.id.btnNavPageGo).performClick();
			// Later connections go straight to the server again.
			System.setProperty("http.proxyPort", standIn);
			pass(first, standIn);
			// Requests that reached the held socket in the meantime are passed on until none
			// arrives for 1 s; the timeout exception ends the loop.
			held.setSoTimeout(1000);
			while (true) {
				pass(held.accept(), standIn);
			}
		} catch (SocketTimeoutException e) {
			// no more requests held
		}
		// Once the held request is answered, the viewer rests on page 1; a second Go, with the bar
		// still on page 3, then jumps there.
		waitForPage("1/3", served("1-1"));
		viewer.findViewById(R.id.btnNavPageGo).performClick();
		waitForPage("3/3", served("1-3"));
	}

	/** Passes a request held at a socket on to the web stand-in, and its answer back. */
	private static void pass(Socket held, String standIn) throws Exception {
		// Both sockets close when the block ends.
		try (held; Socket web = new Socket("127.0.0.1", Integer.parseInt(standIn))) {
			// ISO-8859-1 maps each byte to one char, so the header bytes pass through unchanged.
			BufferedReader in = new BufferedReader(new InputStreamReader(held.getInputStream(), ISO_8859_1));
			StringBuilder head = new StringBuilder();
			// Reads header lines up to the blank line that ends them; readLine strips line
			// endings, so CRLF is added back.
			for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
				head.append(line).append("\r\n");
			}
			// The extra CRLF is the blank line that ends the forwarded head.
			web.getOutputStream().write((head + "\r\n").getBytes(ISO_8859_1));
			// Copies the whole answer back until the server closes its side.
			web.getInputStream().transferTo(held.getOutputStream());
		}
	}

	@Test
	public void withoutItsChapterTheViewerSaysSoAndCanBeLeft() throws Exception {
		// An Intent with no chapter and no manga.
		open(new Intent());
		assertEquals("Error loading chapter", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		viewer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Torn down here, and the field cleared, so that stop does not do it again.
		controller.pause().stop().destroy();
		controller = null;
	}

	@Test
	public void zoomsByMenuPinchAndLongPress() throws Exception {
		openAlpha(SITES, 2);
		// The colour of chapter 1's first page, compared with drawn pixels below.
		int red = served("1-1");
		waitForPage("1/3", red);
		ImageZoomView image = viewer.findViewById(R.id.imageViewer);
		int w = image.getWidth(), h = image.getHeight();

		// two fingers 40 px apart spread to 80 px: twice the size
		assertNotEquals(red, shown(w / 2 - 40, h / 2));
		// Fingers 20 px either side of centre spread to 40: their distance goes from 40 to 80, a
		// factor of 2.
		pinch(image, w / 2, h / 2, 20, 40);
		assertEquals(2f, SysConfig.getInstance().getZoomScale(), 0.001f);
		assertEquals(red, shown(w / 2 - 40, h / 2));

		// a long press, then dragging down a quarter of the height: 20^-0.25 of the size
		idle(1000);
		long t = SystemClock.uptimeMillis();
		image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w / 2, h / 2, 0));
		idle(1000);
		assertEquals("Zoom mode", ShadowToast.getTextOfLatestToast());
		image.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_MOVE, w / 2, h / 2 + h / 4f, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(t, t + 1110, MotionEvent.ACTION_UP, w / 2, h / 2 + h / 4f, 0));
		// From scale 2 this gives 2 × 20^-0.25, about 0.946.
		assertEquals(2 * Math.pow(20, -0.25), SysConfig.getInstance().getZoomScale(), 0.001);

		menu(8); // Fit Width
		// Fit Width saves zoom mode "2": the page reaches the left edge at mid-height but not the
		// top at mid-width.
		assertEquals("2", SysConfig.getInstance().getZoomMode());
		assertEquals(red, shown(3, h / 2));
		assertNotEquals(red, shown(w / 2, 3));
		menu(9); // Fit Height
		assertEquals("3", SysConfig.getInstance().getZoomMode());
		// Fit Height saves "3", and the page then reaches the top.
		assertEquals(red, shown(w / 2, 3));
		menu(7); // Normal
		assertEquals("1", SysConfig.getInstance().getZoomMode());
	}

	@Test
	public void aPinchFromAZoomedPageKeepsThePointBetweenTheFingers() throws Exception {
		// page 1 is 300 px wide, red on its left half and blue on its right
		Path site = copyOfAlpha();
		// Saved as PNG under the .jpg name; BitmapFactory decodes by content, so it still loads.
		Bitmap halves = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
		halves.eraseColor(Color.RED);
		Canvas right = new Canvas(halves);
		// The clip limits drawColor to the right half.
		right.clipRect(150, 0, 300, 400);
		right.drawColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(site.resolve("i/alpha-1-1.jpg/index").toFile())) {
			halves.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Served from the changed copy in the temporary folder.
		openAlpha(tmp.getRoot().getPath(), 2);
		ImageZoomView image = viewer.findViewById(R.id.imageViewer);
		int w = image.getWidth(), h = image.getHeight();
		// At scale 1 the seam lies at the centre: the centre pixel is blue and 3 px left of it is
		// red.
		waitForPage("1/3", Color.BLUE);
		assertEquals(Color.RED, shown(w / 2 - 3, h / 2));

		// twice the size, then 1.8 times that: the halves still meet between the fingers
		pinch(image, w / 2, h / 2, 20, 40);
		// Second pinch: 40 px apart to 72, a factor of 1.8, so 2 × 1.8 = 3.6.
		pinch(image, w / 2, h / 2, 20, 36);
		assertEquals(3.6f, SysConfig.getInstance().getZoomScale(), 0.001f);
		// The seam stays at the centre, so the pinch scales about the point between the fingers.
		assertEquals(Color.RED, shown(w / 2 - 3, h / 2));
		assertEquals(Color.BLUE, shown(w / 2 + 3, h / 2));
	}

	/** Two fingers down this far either side of the point, spread to that far, and lifted. */
	private static void pinch(View image, int x, int y, int from, int to) {
		long t = SystemClock.uptimeMillis();
		image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x - from, y, 0));
		// The second finger goes down as pointer index 1, which is carried in the index bits of
		// the action.
		image.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x - from, x + from, y));
		// One move spreads both fingers from 2·from to 2·to apart.
		image.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_MOVE, x - to, x + to, y));
		image.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x - to, x + to, y));
		// Pointer 0, the finger still down, lifts last.
		image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x - to, y, 0));
	}

	private static MotionEvent fingers(long t, int action, float x0, float x1, float y) {
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		for (int i = 0; i < 2; i++) {
			props[i].id = i;
			coords[i].x = i == 0 ? x0 : x1;
			coords[i].y = y;
		}
		// Two pointers, ids 0 and 1, on the same y; the trailing arguments are meta state, button
		// state, x and y precision of 1, device, edge flags, source and flags.
		return MotionEvent.obtain(t, t, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void favouriteFromTheMenuFollowsTheReading() throws Exception {
		openAlpha(SITES, 2);
		waitForPage("1/3", served("1-1"));
		// Moves on to page 2 before bookmarking.
		tap(screen().getWidth() - 5);
		waitForPage("2/3", served("1-2"));

		Menu options = new RoboMenu(viewer);
		viewer.onCreateOptionsMenu(options);
		// Item 0 toggles between adding and removing the bookmark, and its title changes with it.
		assertEquals("Add to favorite", options.findItem(0).getTitle().toString());
		viewer.onOptionsItemSelected(options.findItem(0));
		assertEquals("Remove from favorite", options.findItem(0).getTitle().toString());
		Bookmark bm = BookmarkMng.getInstance().getBookmark(viewer, SITE + "/alpha");
		// The bookmark holds chapter 1 and page index 1, the second page, which is showing.
		assertEquals(SITE + "/alpha/1", bm.getChapterLink());
		assertEquals(1, bm.getPageIdx());

		// pausing writes where the reader is; Favorites lists it
		tap(screen().getWidth() - 5);
		waitForPage("3/3", served("1-3"));
		// Pausing on page 3 updates the bookmark; the singleton is then reset so that Favorites
		// reads the saved row.
		controller.pause();
		BookmarkMng._instance = null;
		ListFavoriteActivity favorites = Robolectric.buildActivity(ListFavoriteActivity.class).setup().get();
		ListView list = favorites.findViewById(R.id.lsvContent);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Alpha", ((TextView) row.findViewById(R.id.txtBmMangaTitle)).getText().toString());
		// Page index 2 is listed as Page:3.
		assertEquals("Chapter 1/3 - Page:3", ((TextView) row.findViewById(R.id.txtBmDetail)).getText().toString());

		// from Favorites, the chapter list opens the bookmarked chapter on its page
		controller.stop().destroy();
		// Opened as from ACTIVITY_BOOKMARK, the viewer starts on page 3 rather than page 1.
		open(alpha(), 2, SysGlobal.ACTIVITY_BOOKMARK);
		waitForPage("3/3", served("1-3"));
		options = new RoboMenu(viewer);
		viewer.onCreateOptionsMenu(options);
		// Selecting item 0 again removes the bookmark.
		viewer.onOptionsItemSelected(options.findItem(0));
		assertEquals("Add to favorite", options.findItem(0).getTitle().toString());
		assertFalse(BookmarkMng.getInstance().isBookmark(viewer, SITE + "/alpha"));
	}

	@Test
	public void settingsTakeEffectOnResume() throws Exception {
		openAlpha(SITES, 2);
		waitForPage("1/3", served("1-1"));
		// Full screen on, page number off, orientation "3" (landscape, as checked below), zoom "2"
		// and slides off.
		PreferenceManager.getDefaultSharedPreferences(viewer).edit().putBoolean("keyFullScreen", true)
				.putBoolean("keyPageNumber", false).putString("keyOrientation", "3").putString("keyZoom", "2")
				.putBoolean("keyAnimationOn", false).commit();
		// Pause then resume applies them without restarting the activity.
		controller.pause().resume();
		assertTrue((viewer.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(View.GONE, viewer.findViewById(R.id.txtPageNumber).getVisibility());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, viewer.getRequestedOrientation());

		// the preloaded next page shows at once, with no slide, as wide as the screen
		PageCache cache = SysGlobal.getInstance().getCacheImage();
		waitFor(() -> cache.containsKey(1));
		tap(screen().getWidth() - 5);
		ImageZoomView image = viewer.findViewById(R.id.imageViewer);
		assertFalse(image.isOnAnimation());
		// x 3 is the left edge: at zoom "2" the page reaches it, and with no slide the new page is
		// drawn at once.
		assertEquals(served("1-2"), shown(3, image.getHeight() / 2));
	}

	/** A copy of the served Manga Reader site, in this test's folder, to change. */
	private Path copyOfAlpha() throws Exception {
		// The copy's top folder carries the host name, as the served folder does.
		Path site = tmp.getRoot().toPath().resolve("www.mangareader.net");
		Path source = new File(SITES, "www.mangareader.net").toPath();
		try (Stream<Path> files = Files.walk(source)) {
			// Files.walk lists each directory before its contents, so every directory is created,
			// empty, before files are copied into it.
			for (Path p : (Iterable<Path>) files::iterator) {
				Files.copy(p, site.resolve(source.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return site;
	}

	@Test
	public void aPageThatFailsShowsReloadWhichTriesAgain() throws Exception {
		Path site = copyOfAlpha();
		Path source = new File(SITES, "www.mangareader.net").toPath();
		Path missing = site.resolve("i/alpha-1-1.jpg/index");
		// Page 1's image is removed, so its download fails.
		Files.delete(missing);
		openAlpha(tmp.getRoot().getPath(), 2);
		View reload = viewer.findViewById(R.id.btnReload);
		// Reload becomes visible once loading stops.
		waitFor(() -> !loading() && reload.getVisibility() == View.VISIBLE);
		assertEquals("Error loading page 1", ShadowToast.getTextOfLatestToast());
		assertEquals("1/3", pageNumber());

		// Put back before Reload, so the retry succeeds.
		Files.copy(source.resolve("i/alpha-1-1.jpg/index"), missing);
		reload.performClick();
		waitForPage("1/3", served("1-1"));
		assertEquals(View.INVISIBLE, reload.getVisibility());
	}

	@Test
	public void aPageStillLoadingWhenTheChapterChangesIsNotCached() throws Exception {
		web = WebServer.start(new File(SITES));
		// started tells the test that loading has begun; cleaned holds the loader inside
		// startLoading until the buffer has been cleaned.
		CountDownLatch started = new CountDownLatch(1), cleaned = new CountDownLatch(1);
		AtomicReference<byte[]> got = new AtomicReference<>();
		ImageBuffer buffer = new ImageBuffer(new ImageLoadListener() {
			// Blocking here makes the clean happen in the middle of the load.
			public void startLoading() {
				started.countDown();
				try {
					cleaned.await();
				} catch (InterruptedException e) {
				}
			}
			public void loadImageFinish(byte[] imgData) {
				got.set(imgData);
			}
			public void setLoadingPercent(int percent) {
			}
		}, SiteManager.SITE_MANGA_READER);
		buffer.getPageImage(2, SITE + "/alpha/1/3"); // fetched by a sub thread
		started.await();
		buffer.cleanBuffer(); // as a move to another chapter does
		cleaned.countDown();
		// The load still finishes and hands its data to the listener, but nothing is cached under
		// page index 2.
		waitFor(() -> !buffer.isOnLoadingWantedPage());
		assertNotNull(got.get());
		assertFalse(SysGlobal.getInstance().getCacheImage().containsKey(2));
	}

	@Test
	public void offlineChapterReadsSavedFilesAndQueuesTheNext() throws Exception {
		// saved chapters 01 (four pages) and 02 (one page) of Delta
		File delta = new File(Environment.getExternalStorageDirectory(), "QuickManga/Delta");
		String[][] pages = { { "01", "a.png" }, { "01", "b.png" }, { "01", "c.png" }, { "01", "d.png" }, { "02", "a.png" } };
		for (String[] page : pages) {
			File file = new File(delta, page[0] + "/" + page[1]);
			file.getParentFile().mkdirs();
			Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(Color.BLUE);
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		// Row 1 opens chapter 01, the four-page chapter, as the 1/4 label shows.
		open(SiteManager.getCrawler(1).getMangaDetail("QuickManga/Delta", "Delta"), 1, SysGlobal.ACTIVITY_NULL);
		waitForPage("1/4", Color.BLUE);

		// four pages from the end, the next chapter is queued and its pages read
		waitFor(() -> SysGlobal.getInstance().getCacheChapter().get("QuickManga/Delta/02") != null);
		Chapter next = (Chapter) SysGlobal.getInstance().getCacheChapter().get("QuickManga/Delta/02");
		assertEquals(1, next.getListPageLink().size());
		// The queued chapter's page links point to the saved files.
		assertTrue(next.getListPageLink().get(0).startsWith("file://"));
	}
}
