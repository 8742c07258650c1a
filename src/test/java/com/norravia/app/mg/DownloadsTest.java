/*
 * Runs the manga download flow under Robolectric with native graphics. It covers choosing chapters
 * on ListChapterCheckActivity, starting, pausing, deleting and clearing jobs on
 * DownloaderActivity, recovering from a failed page, and reading back and deleting what was saved
 * on the emulated card. Pages and images come from a WebServer started over
 * src/test/resources/sites or over files written into a TemporaryFolder, and saved images are
 * compared byte for byte with the served files. DownloadMng's job list is shared through its
 * singleton, so stopWeb empties it after each test; mountCard marks storage as mounted before each
 * test. Jobs run on their own threads, so the local waitFor idles the main looper between checks.
 */
package com.norravia.app.mg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.fentalix.manga.reader.R;
import com.fentalix.mg.common.DownloadMng;
import com.fentalix.mg.common.MangaDownloader;
import com.fentalix.mg.common.SysConfig;
import com.fentalix.mg.control.MangaDownloadView;
import com.fentalix.mg.scrawler.SiteManager;
import com.fentalix.mg.scrawler.entities.Chapter;
import com.fentalix.mg.scrawler.entities.ListChapter;
import com.fentalix.mg.scrawler.entities.Manga;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.WebServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadsTest {
	private static final String SITE = "http://www.mangareader.net";
	/**
	 * served() reads the expected image bytes from this same tree.
	 */
	private static final File SITES = new File("src/test/resources/sites");
	/**
	 * Holds the site trees that single tests build for themselves; it is deleted after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private WebServer web;

	@Before
	public void mountCard() {
		// Jobs save under the external storage directory, so its state is set to mounted before
		// each test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void stopWeb() {
		// The list belongs to the DownloadMng singleton; without this, a job queued here would
		// still be there in the next test, and its size check of 1 would see more.
		DownloadMng.getInstance().getListDownloader().clear();
		// web is null when a test fails before it starts the server.
		if (web != null) {
			web.stop();
		}
	}

	/** Polls for up to 30 s: a failing page is retried three times, 3 s apart, before it errs. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The condition is checked once before any sleep, so one that already holds costs no wait.
		boolean met = condition.getAsBoolean();
		// 1200 rounds of 25 ms make the 30 s, and the looper is idled in each round so posted UI
		// updates land before the next check.
		for (int i = 0; i < 1200 && !met; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
			met = condition.getAsBoolean();
		}
		assertTrue("condition not met in time", met);
	}

	/**
	 * Waits for the next Intent the Activity starts and returns it; the array carries it out of
	 * the lambda.
	 */
	private static Intent nextStarted(Activity from) throws InterruptedException {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return next[0];
	}

	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Clicks every button in the toolbar whose text equals title; each child must be a Button or
	 * the cast fails.
	 */
	private static void tap(Activity activity, int toolbar, String title) {
		ViewGroup buttons = activity.findViewById(toolbar);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			if (((Button) buttons.getChildAt(i)).getText().toString().equals(title)) {
				buttons.getChildAt(i).performClick();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Confirms the latest AlertDialog with its positive button and runs the work that the click
	 * posted.
	 */
	private static void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static File card(String path) {
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	/**
	 * Each URL path is kept as a folder with an index file, so the image at /i/x.jpg is stored at
	 * i/x.jpg/index under the host folder.
	 */
	private static byte[] served(String image) throws Exception {
		return Files.readAllBytes(new File(SITES, "www.mangareader.net/i/" + image + "/index").toPath());
	}

	/**
	 * The downloader's notification is read by id 2 from the shadow NotificationManager.
	 */
	private static Notification notification() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(2);
	}

	private static void assertOpensDownloader(Notification n, String ticker) {
		assertEquals(ticker, n.tickerText.toString());
		// FLAG_AUTO_CANCEL means a tap on the notification also removes it.
		assertTrue(n.tickerText + " cancels on tap", (n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals(DownloaderActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	/**
	 * Builds a job over the given chapters and adds it to DownloadMng without starting it; tests
	 * start it with toggleState or the view's button.
	 */
	private static MangaDownloader queue(String title, int siteId, Chapter... chapters) throws Exception {
		ListChapter list = new ListChapter();
		for (Chapter chapter : chapters) {
			list.add(chapter);
		}
		MangaDownloader job = new MangaDownloader(title, siteId, list);
		DownloadMng.getInstance().addDownloader(job);
		// getPathStore stays an empty string for a while after addDownloader, so this waits until
		// it is set.
		waitFor(() -> !job.getPathStore().equals(""));
		return job;
	}

	@Test
	public void chaptersChosenByRangeDownloadToTheCard() throws Exception {
		web = WebServer.start(SITES);
		// The crawler parses the served Alpha page into a Manga with its chapter list, which is
		// passed to the check screen as key_manga.
		Manga alpha = SiteManager.getCrawler(SiteManager.SITE_MANGA_READER).getMangaDetail(SITE + "/alpha", "Alpha");
		Intent choose = new Intent(RuntimeEnvironment.getApplication(), ListChapterCheckActivity.class)
				.putExtra("key_manga", alpha);
		ListChapterCheckActivity check = Robolectric.buildActivity(ListChapterCheckActivity.class, choose).setup().get();

		// Select Range offers 1 to 3; one step down on "to" checks chapters 1 and 2 (rows 2 and 1),
		// also when a parent cancels the press instead of its lift
		tap(check, R.id.toolbarMain, "Select Range");
		assertEquals("Select Range", text(ShadowDialog.getLatestDialog().findViewById(R.id.layoutTitle), R.id.txtTitle));
		View to = ShadowDialog.getLatestDialog().findViewById(R.id.spinnerTo);
		View minus = to.findViewById(R.id.btnMinus);
		minus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		minus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
		// One second of looper time passes after the CANCEL, so any stepping still scheduled from
		// the press would show in the result.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
		ListView list = check.findViewById(R.id.lsvContent);
		for (int i = 0; i < 3; i++) {
			// i > 0 holds for rows 1 and 2 only, so row 0, the newest chapter, stays unchecked.
			assertEquals(i > 0, ((CheckBox) row(list, i).findViewById(R.id.chkChapter)).isChecked());
		}

		tap(check, R.id.toolbarMain, "Download");
		// Download queues one job for the checked chapters and raises the downloader notification.
		assertEquals(1, DownloadMng.getInstance().getListDownloader().size());
		assertOpensDownloader(notification(), "Mobi Manga downloader");
		MangaDownloader job = DownloadMng.getInstance().getListDownloader().get(0);
		waitFor(() -> !job.getPathStore().equals(""));
		// The DownloaderActivity is built from the Intent that the check screen started, not from
		// the notification.
		DownloaderActivity downloader = Robolectric.buildActivity(DownloaderActivity.class, nextStarted(check)).setup().get();
		ViewGroup jobs = downloader.findViewById(R.id.layoutScroll);
		assertEquals(1, jobs.getChildCount());
		View view = jobs.getChildAt(0);
		assertEquals("Alpha (2 chapters)", text(view, R.id.txtTitle));
		// The destination is shown relative to the card: the app folder, then the manga title.
		assertEquals("To: QuickManga/Alpha", text(view, R.id.txtDestination));
		Button button = view.findViewById(R.id.btnProgress);
		// The job waits for Start, and nothing downloads until the button is pressed.
		assertEquals(MangaDownloadView.TEXT_START, button.getText().toString());

		// Start, Pause and Resume drive the job; it then runs to its end
		button.performClick();
		assertEquals(MangaDownloader.STATE_DOWNLOAD, job.getDownloadStatus());
		button.performClick();
		assertEquals(MangaDownloader.STATE_PAUSE, job.getDownloadStatus());
		// The third press resumes the job; after idling, the button offers TEXT_PAUSE while the
		// job runs.
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MangaDownloadView.TEXT_PAUSE, button.getText().toString());
		waitFor(() -> job.getDownloadStatus() == MangaDownloader.STATE_FINISH);
		// The button may be disabled a little after the status turns to finish, so this is waited
		// for separately.
		waitFor(() -> !button.isEnabled());
		assertEquals("Finish", text(view, R.id.txtProgress));

		// Chapter folders and page files take three-digit numbers; c and p stay single digits
		// here, so "00" + n gives that width, for example chapter 2 page 3 is Chapter_002/003.jpg.
		for (int c = 1; c <= 2; c++) {
			for (int p = 1; p <= 3; p++) {
				assertArrayEquals(served("alpha-" + c + "-" + p + ".jpg"),
						Files.readAllBytes(card("QuickManga/Alpha/Chapter_00" + c + "/00" + p + ".jpg").toPath()));
			}
		}
		// Chapter 3 was not checked, so no folder was made for it.
		assertFalse(card("QuickManga/Alpha/Chapter_003").exists());
		assertOpensDownloader(notification(), "Download finished");
	}

	@Test
	public void longPressDeletesAJobAndClearStopsAll() throws Exception {
		web = WebServer.start(SITES);
		ListChapter chapters = SiteManager.getCrawler(SiteManager.SITE_MANGA_READER)
				.getMangaDetail(SITE + "/alpha", "Alpha").getListChapter();
		MangaDownloader first = queue("First", SiteManager.SITE_MANGA_READER, chapters.get(2));
		MangaDownloader second = queue("Second", SiteManager.SITE_MANGA_READER, chapters.get(1));
		DownloaderActivity downloader = Robolectric.buildActivity(DownloaderActivity.class).setup().get();
		ViewGroup jobs = downloader.findViewById(R.id.layoutScroll);
		// Both queued jobs show as views in layoutScroll, in queue order.
		assertEquals(2, jobs.getChildCount());

		jobs.getChildAt(0).performLongClick();
		assertEquals("Do you really want to delete download process \"First\"?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		yes();
		assertEquals(1, jobs.getChildCount());
		assertEquals("Second (1 chapters)", text(jobs.getChildAt(0), R.id.txtTitle));

		// Clear download, once confirmed, removes every job from the screen and from DownloadMng
		// and shows the tip layout.
		tap(downloader, R.id.toolbarDownloader, "Clear download");
		yes();
		assertEquals(0, jobs.getChildCount());
		assertEquals(0, DownloadMng.getInstance().getListDownloader().size());
		assertEquals(View.VISIBLE, downloader.findViewById(R.id.layoutTip).getVisibility());
		// jobs stopped before they started end there: no chapter on the card, nothing finished
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Download threads are found by their class name and joined for up to 5 s each, so the
			// card and status checks run after they end.
			if (thread.getClass().getName().endsWith("MangaDownloader$DownloadThread")) {
				thread.join(5000);
			}
		}
		// list() gives an empty array rather than null, so each job folder exists but holds
		// nothing.
		assertArrayEquals(new String[0], card("QuickManga/First").list());
		assertArrayEquals(new String[0], card("QuickManga/Second").list());
		// A job stopped this way is left in STATE_PAUSE, not STATE_FINISH.
		assertEquals(MangaDownloader.STATE_PAUSE, first.getDownloadStatus());
		assertEquals(MangaDownloader.STATE_PAUSE, second.getDownloadStatus());
	}

	@Test
	public void failedPageShowsItsErrorAndRetryResumes() throws Exception {
		// Only the chapter page is copied into a fresh tree, so its image gets no answer and the
		// job errs after its retries.
		File site = new File(tmp.getRoot(), "www.mangareader.net");
		File page = new File(site, "dl10-omega/1/index");
		page.getParentFile().mkdirs();
		Files.copy(new File(SITES, "www.mangareader.net/dl10-omega/1/index").toPath(), page.toPath());
		web = WebServer.start(tmp.getRoot());
		Chapter omega1 = new Chapter();
		omega1.setLink(SITE + "/dl10-omega/1");
		MangaDownloader job = queue("Omega", SiteManager.SITE_MANGA_READER, omega1);
		DownloaderActivity downloader = Robolectric.buildActivity(DownloaderActivity.class).setup().get();
		View view = ((ViewGroup) downloader.findViewById(R.id.layoutScroll)).getChildAt(0);
		Button button = view.findViewById(R.id.btnProgress);
		button.performClick();

		// The button turns to TEXT_RETRY once the page has failed.
		waitFor(() -> MangaDownloadView.TEXT_RETRY.equals(button.getText().toString()));
		assertEquals(MangaDownloader.STATE_ERROR, job.getDownloadStatus());
		assertEquals("Error download chapter", text(view, R.id.txtProgress));

		// The missing image is written under its URL with Alpha's first page as content before
		// Retry is pressed.
		write(site, "i/dl10-omega-1-1.jpg/index", served("alpha-1-1.jpg"));
		button.performClick();
		waitFor(() -> job.getDownloadStatus() == MangaDownloader.STATE_FINISH);
		// The job's single chapter is saved as Chapter_001, whatever its link.
		assertArrayEquals(served("alpha-1-1.jpg"), Files.readAllBytes(card("QuickManga/Omega/Chapter_001/001.jpg").toPath()));
	}

	@Test
	public void pageImagesWithASpaceOrAnUndecodableHalfDoNotStopTheJob() throws Exception {
		File root = tmp.getRoot();
		// The page's image URL holds a raw space while the file is stored under %20, so the image
		// is only found when the space is sent encoded.
		write(root, "www.mangareader.net/dl10-space/1/index", ("<select id=\"pageMenu\"><option value=\"/dl10-space/1\">1</option></select>"
				+ "<img id=\"img\" src=\"http://www.mangareader.net/i/dl10 space.jpg\">").getBytes());
		write(root, "www.mangareader.net/i/dl10%20space.jpg/index", served("alpha-1-1.jpg"));
		// a page drawn in two halves, the second of which is not an image
		write(root, "www.meinmanga.com/manga/two/1/index", "<div id=content><table class=pagebar><tr><td><select></select><select><option>1</select></table></div>".getBytes());
		// The page lists two images, 1a and 1b, which are the two halves.
		write(root, "www.meinmanga.com/manga/two/1/1.html/index", "<table align=center onclick=next()><tr><td><img src=\"/two/1/1a.jpg\"><img src=\"/two/1/1b.jpg\"></table>".getBytes());
		write(root, "www.meinmanga.com/two/1/1a.jpg/index", served("alpha-1-1.jpg"));
		// The second half is plain text and cannot be decoded as an image.
		write(root, "www.meinmanga.com/two/1/1b.jpg/index", "not an image".getBytes());
		web = WebServer.start(root);
		Chapter spaced = new Chapter();
		spaced.setLink(SITE + "/dl10-space/1");
		MangaDownloader space = queue("Space", SiteManager.SITE_MANGA_READER, spaced);
		Chapter halves = new Chapter();
		halves.setLink("http://www.meinmanga.com/manga/two/1/");
		MangaDownloader split = queue("Split", SiteManager.SITE_MEIN_MANGA, halves);
		// Both jobs are started directly with toggleState instead of through a view.
		space.toggleState();
		split.toggleState();

		waitFor(() -> space.getDownloadStatus() == MangaDownloader.STATE_FINISH);
		assertArrayEquals(served("alpha-1-1.jpg"), Files.readAllBytes(card("QuickManga/Space/Chapter_001/001.jpg").toPath()));
		// the page that can't be merged has no data and is skipped, as any empty page is
		waitFor(() -> split.getDownloadStatus() == MangaDownloader.STATE_FINISH);
	}

	/**
	 * Writes data to root/path, making the parent folders first.
	 */
	private static void write(File root, String path, byte[] data) throws Exception {
		File file = new File(root, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
	}

	@Test
	public void lastChapterWithoutPagesStillFinishes() throws Exception {
		web = WebServer.start(SITES);
		Chapter empty = new Chapter();
		// This chapter's page gives no pages to save, yet the job must still reach STATE_FINISH.
		empty.setLink("http://www.mangahere.com/dl10-empty");
		MangaDownloader job = queue("Empty", SiteManager.SITE_MANGA_HERE, empty);
		job.toggleState();
		waitFor(() -> job.getDownloadStatus() == MangaDownloader.STATE_FINISH);
	}

	@Test
	public void myDownloadsListsReadsAndDeletesTheSavedManga() throws Exception {
		// Two saved chapters with one page each are written to the card before the app starts.
		for (int c = 1; c <= 2; c++) {
			File saved = card("QuickManga/Alpha/Chapter_00" + c + "/001.jpg");
			saved.getParentFile().mkdirs();
			Files.write(saved.toPath(), served("alpha-" + c + "-1.jpg"));
		}
		web = WebServer.start(SITES);
		// The check flag is off for this test; BrowseSiteTest turns it on before each of its own
		// tests.
		SysConfig.getInstance().setCheckServerAction(false);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView homeList = home.findViewById(R.id.lsvContent);
		// Row 2 of the home list opens the saved manga in ListSeriesActivity.
		homeList.performItemClick(row(homeList, 2), 2, 2);
		ListSeriesActivity series = Robolectric.buildActivity(ListSeriesActivity.class, nextStarted(home)).setup().get();
		ListView seriesList = series.findViewById(R.id.lsvContent);
		assertEquals(1, seriesList.getAdapter().getCount());
		assertEquals("Alpha", text(row(seriesList, 0), R.id.txtMgTitle));
		// The row counts the chapter folders: two folders give "Chapters 2".
		assertEquals("Chapters 2", text(row(seriesList, 0), R.id.txtChapInfo));

		// its chapters, newest first, and the viewer drawing the saved page of chapter 1
		seriesList.performItemClick(row(seriesList, 0), 0, 0);
		ListChapterActivity chapters = Robolectric.buildActivity(ListChapterActivity.class, nextStarted(series)).setup().get();
		ListView chapterList = chapters.findViewById(R.id.lsvContent);
		// Folder names serve as chapter names, numbered and listed newest first.
		assertEquals("02. Chapter_002", text(row(chapterList, 0), R.id.txtChapName));
		// Row 1 is Chapter_001, the older chapter.
		chapterList.performItemClick(row(chapterList, 1), 1, 1);
		ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class, nextStarted(chapters)).setup().get();
		// the viewer centres the page, so the middle of the view has the saved page's colour
		View page = viewer.findViewById(R.id.imageViewer);
		Bitmap shown = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
		byte[] saved = Files.readAllBytes(card("QuickManga/Alpha/Chapter_001/001.jpg").toPath());
		// Pixel (4, 4) of the saved JPEG gives the reference colour; the poll redraws the view
		// until its centre pixel matches it.
		int colour = BitmapFactory.decodeByteArray(saved, 0, saved.length).getPixel(4, 4);
		waitFor(() -> {
			page.draw(new Canvas(shown));
			return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2) == colour;
		});

		// Delete chapters... opens the chapter list in delete mode
		seriesList.getOnItemLongClickListener().onItemLongClick(seriesList, row(seriesList, 0), 0, 0);
		ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.lsvContent);
		// Entry 2 of the long-press menu deletes single chapters; entry 1, used below, deletes the
		// whole manga.
		assertEquals("Delete chapters...", text(row(menu, 2), R.id.txtSite));
		menu.performItemClick(row(menu, 2), 2, 2);
		ListChapterCheckActivity delete = Robolectric.buildActivity(ListChapterCheckActivity.class, nextStarted(series)).setup().get();
		ListView deleteList = delete.findViewById(R.id.lsvContent);
		// Row 0, Chapter_002, is checked for deletion.
		row(deleteList, 0).findViewById(R.id.chkChapter).performClick();
		tap(delete, R.id.toolbarMain, "Delete");
		yes();
		// The list reloads after the delete and keeps only Chapter_001.
		waitFor(() -> deleteList.getAdapter().getCount() == 1);
		assertEquals("01. Chapter_001", text(row(deleteList, 0), R.id.txtChapName));
		assertFalse(card("QuickManga/Alpha/Chapter_002").exists());

		// Delete removes the folder; the row stays gone when the list is filtered again
		seriesList.getOnItemLongClickListener().onItemLongClick(seriesList, row(seriesList, 0), 0, 0);
		menu = ShadowDialog.getLatestDialog().findViewById(R.id.lsvContent);
		// Entry 1, once confirmed, removes the manga's folder from the card.
		menu.performItemClick(row(menu, 1), 1, 1);
		yes();
		waitFor(() -> seriesList.getAdapter().getCount() == 0);
		assertFalse(card("QuickManga/Alpha").exists());
		// doFilter with an empty text rebuilds the rows from the screen's data, and a count of 0
		// shows the manga is gone from that data too.
		series.doFilter("");
		assertEquals(0, seriesList.getAdapter().getCount());
	}
}
