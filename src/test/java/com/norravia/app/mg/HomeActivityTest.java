/*
 * Robolectric tests of HomeActivity. Each test serves a folder of canned answers from
 * src/test/resources/home with WebServer, switches off the server-action check, sets the entry ad
 * settings, then builds the activity and drives it through its list, option menu, dialogs and back
 * key. Server answers arrive off the main thread, so assertions on them go through waitFor, which
 * sleeps and drains the main looper until a condition holds. The web field holds the server of the
 * current test, and stopWeb stops it after each test.
 */
package com.norravia.app.mg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fentalix.manga.reader.R;
import com.fentalix.mg.common.ParsingMsgManager;
import com.fentalix.mg.common.RateMng;
import com.fentalix.mg.common.SysConfig;
import com.fentalix.mg.sql.SettingMng;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.function.BooleanSupplier;

import standin.WebServer;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
	/**
	 * Titles expected in the home list, in adapter order; tests click by position, so the order
	 * matters (3 is More Apps, 4 the share item).
	 */
	private static final String[] ITEMS = { "Browse", "Favorites", "My Downloads", "More Apps",
			"Share This App", "History", "Settings" };
	/**
	 * Null until startHome runs, which is why stopWeb checks it before stopping.
	 */
	private WebServer web;

	@After
	public void stopWeb() {
		if (web != null) {
			web.stop();
		}
	}

	/**
	 * Builds through setup(), so onCreate, onStart and onResume have run when this returns; the
	 * settings are written before the build so start-up sees them.
	 */
	private HomeActivity startHome(String answers) throws Exception {
		web = WebServer.start(new File("src/test/resources/home/" + answers));
		SysConfig.getInstance().setCheckServerAction(false);
		// no entry ad, whose "Please wait" dialog would come at random; a save only updates a
		// row that a read has made
		SettingMng.getInstance().getAdEntry();
		SettingMng.getInstance().saveAdEntry("100:0:0:0:0");
		return Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	/**
	 * Polls at most 200 times, 25 ms apart (about 5 s), idling the main looper after each sleep so
	 * results posted from background threads get delivered; the final assert checks once more.
	 * Package-visible so ListFavoriteActivityTest can import it.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("condition not met in time", condition.getAsBoolean());
	}

	/**
	 * Asks the adapter for a new row (no convertView), which needs no layout pass; tests pass this
	 * view to performItemClick.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void launcherStartsHomeWithTheSevenItems() throws Exception {
		// The manifest must map the launcher intent of this package to HomeActivity before the
		// screen itself is checked.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertEquals(HomeActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launch, 0).get(0).activityInfo.name);
		// The broken answers bring up no dialog, so only the list is under test here.
		HomeActivity home = startHome("broken");
		ListView list = home.findViewById(R.id.lsvContent);
		assertEquals(ITEMS.length, list.getAdapter().getCount());
		for (int i = 0; i < ITEMS.length; i++) {
			assertEquals(ITEMS[i], ((TextView) row(list, i).findViewById(R.id.txtTitle)).getText().toString());
		}
	}

	@Test
	public void updateAndInfoAnswersShowTheirMessages() throws Exception {
		HomeActivity home = startHome("message");
		// The update answer's dialog appears asynchronously, once the server has replied.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Version 1.0.5 is out", shadowOf(dialog).getMessage().toString());
		dialog.dismiss();

		// the info bar: a warning (action 2) with its message; the ad settings are kept
		LinearLayout main = home.findViewById(R.id.layoutMain);
		// Child 3 of layoutMain is the info bar: its child 0 is the icon, child 1 the text.
		TextView info = (TextView) ((LinearLayout) main.getChildAt(3)).getChildAt(1);
		waitFor(() -> "Manga Fox is slow today".equals(info.getText().toString()));
		assertEquals(View.VISIBLE, main.getChildAt(3).getVisibility());
		assertEquals(R.drawable.icon_warning, shadowOf(((ImageView) ((LinearLayout) main.getChildAt(3)).getChildAt(0)).getDrawable()).getCreatedFromResId());
		assertEquals("100:0:0:0", SettingMng.getInstance().getAdExit());
		assertEquals("unit-7", SettingMng.getInstance().getAdId());
		assertTrue(SettingMng.getInstance().isAdEnable());
		// The parsing message stored under id 3 comes from the same info answer.
		assertEquals("Manga Reader pages changed", ParsingMsgManager.getInstance().getParsingMsg(3).msg);

		// tapping the bar runs its action again: Yes opens the tag
		info.performClick();
		// Idling lets the dialog created by the click show up before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Manga Fox is slow today", shadowOf(again).getMessage().toString());
		again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedActivity pops the oldest queued start, so each check consumes one intent.
		assertEquals("http://news.example/", shadowOf(home).getNextStartedActivity().getDataString());

		// More Apps goes to the address the info answer gave
		ListView list = home.findViewById(R.id.lsvContent);
		// Position 3 is More Apps; the position is passed as the row id too.
		list.performItemClick(row(list, 3), 3, 3);
		assertEquals("http://more.example/apps", shadowOf(home).getNextStartedActivity().getDataString());
	}

	@Test
	public void answersThatDoNotParseShowNothing() throws Exception {
		HomeActivity home = startHome("broken");
		// An absence cannot be waited for, so a fixed 500 ms gives the failing answers time to
		// come back before checking.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		LinearLayout main = home.findViewById(R.id.layoutMain);
		// With no usable info answer the bar stays GONE.
		assertEquals(View.GONE, main.getChildAt(3).getVisibility());

		ListView list = home.findViewById(R.id.lsvContent);
		// Browse still works: position 0 opens ListSiteActivity.
		list.performItemClick(row(list, 0), 0, 0);
		assertEquals(ListSiteActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void ratePromptComesAfterNineChecks() throws Exception {
		// The stored count of 8 becomes 9 after the one access counted on start.
		File rate = new File(Environment.getExternalStorageDirectory(), "QuickManga/rate.dat");
		rate.getParentFile().mkdirs();
		try (FileWriter out = new FileWriter(rate)) {
			out.write("{\"count\":8,\"action\":0}");
		}
		startHome("rate");
		waitFor(() -> RateMng.getInstance().countAccess == 9);
		// The first start only raises the count and shows no prompt; the prompt is expected on the
		// second start, after setCheckRate(false).
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		SysConfig.getInstance().setCheckRate(false);
		startHome("rate");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(prompt).getMessage().toString().startsWith("Do you enjoy Mobi Manga?"));
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After clear(), getInstance must still report RATE_DONE for the Negative choice.
		RateMng.clear();
		assertEquals(RateMng.RATE_DONE, RateMng.getInstance().rateAction);
	}

	@Test
	public void itemsAndMenuOpenTheirScreens() throws Exception {
		HomeActivity home = startHome("broken");
		ListView list = home.findViewById(R.id.lsvContent);
		// Null marks items whose start is not checked inside the loop; the share chooser is looked
		// for after idling.
		Class<?>[] screens = { ListSiteActivity.class, ListFavoriteActivity.class, null, null, null,
				ListHistoryActivity.class, SettingActivity.class };
		for (int i = 0; i < ITEMS.length; i++) {
			list.performItemClick(row(list, i), i, i);
			if (screens[i] != null) {
				assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		Intent share = null;
		// Drains every queued start and keeps the intent wrapped by the chooser, since the share
		// start only shows up after the looper is idled.
		for (Intent started; (started = shadowOf(home).getNextStartedActivity()) != null;) {
			if (Intent.ACTION_CHOOSER.equals(started.getAction())) {
				share = started.getParcelableExtra(Intent.EXTRA_INTENT);
			}
		}
		assertNotNull(share);
		assertEquals(Intent.ACTION_SEND, share.getAction());

		// Option item ids 1, 2 and 5, paired by index with the screens they open.
		int[] menu = { 1, 2, 5 };
		Class<?>[] menuScreens = { SettingActivity.class, AboutActivity.class, DownloaderActivity.class };
		for (int i = 0; i < menu.length; i++) {
			home.onOptionsItemSelected(new RoboMenuItem(menu[i]));
			assertEquals(menuScreens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void exitShowsTheServerAdsAndQuitCloses() throws Exception {
		HomeActivity home = startHome("message");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// the info bar shows once the info answer's ad settings are saved
		TextView info = (TextView) ((LinearLayout) ((LinearLayout) home.findViewById(R.id.layoutMain)).getChildAt(3)).getChildAt(1);
		// Waiting for the bar text makes sure the exit ad settings are saved before they are
		// checked.
		waitFor(() -> "Manga Fox is slow today".equals(info.getText().toString()));
		assertEquals("100:0:0:0", SettingMng.getInstance().getAdExit());

		// The back key asks before quitting instead of finishing at once.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you really want to quit?", shadowOf(exit).getMessage().toString());
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Yes on the quit question opens the ads dialog instead of finishing, which the
		// isFinishing check below confirms.
		Dialog ads = ShadowDialog.getLatestDialog();
		ListView adList = ads.findViewById(R.id.lsvContent);
		assertEquals(2, adList.getAdapter().getCount());
		View first = row(adList, 0);
		assertEquals("Comic Pad", ((TextView) first.findViewById(R.id.txtTitle)).getText().toString());
		ImageView icon = first.findViewById(R.id.imgIcon);
		// The icon starts as the icon_ph placeholder; a change shows the image load has finished.
		waitFor(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() != R.drawable.icon_ph);
		assertFalse(home.isFinishing());

		// Only the Quit button of the ads dialog finishes the activity, and startBookmarkAlarm
		// must be false afterwards.
		ads.findViewById(R.id.btnQuit).performClick();
		assertTrue(home.isFinishing());
		assertFalse(HomeActivity.startBookmarkAlarm);
	}
}
