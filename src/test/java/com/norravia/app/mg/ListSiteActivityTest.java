/*
 * Drives the site list screen: the rows with their names, icons and info buttons, the site filter
 * dialog reached from a tip or from the options menu, the parsing notices shown before a site's
 * menu, and a site whose catalog opens directly. Helpers from BrowseSiteTest find rows, tap them
 * and read their texts. Before each test the WebServer serves the browse folder and the
 * server-check flag is set before the activity is built. Notices are held in the ParsingMsgManager
 * singleton, so they are cleared after each test.
 */
package com.norravia.app.mg;

import static com.norravia.app.mg.BrowseSiteTest.list;
import static com.norravia.app.mg.BrowseSiteTest.menu;
import static com.norravia.app.mg.BrowseSiteTest.next;
import static com.norravia.app.mg.BrowseSiteTest.popupItems;
import static com.norravia.app.mg.BrowseSiteTest.row;
import static com.norravia.app.mg.BrowseSiteTest.tap;
import static com.norravia.app.mg.BrowseSiteTest.text;
import static com.norravia.app.mg.BrowseSiteTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fentalix.manga.reader.R;
import com.fentalix.mg.bean.ParsingMsg;
import com.fentalix.mg.common.ParsingMsgManager;
import com.fentalix.mg.common.SysConfig;
import com.fentalix.mg.dialog.MenuPopupDialog;
import com.fentalix.mg.dialog.SiteFilterDialog;
import com.fentalix.mg.dialog.SiteInfoDialog;
import com.fentalix.mg.sql.SettingMng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

import standin.WebServer;

/** The site list, its filter and notices; the stand-in serves the page a Browse-only site loads. */
@RunWith(RobolectricTestRunner.class)
public class ListSiteActivityTest {
	private WebServer web;
	/**
	 * Built fresh in start for every test, after the server-check flag is set.
	 */
	private ListSiteActivity sites;

	@Before
	public void start() throws Exception {
		web = WebServer.start(new File("src/test/resources/browse"));
		// Turned on before the activity is created, so the screen is built with it set.
		SysConfig.getInstance().setCheckServerAction(true);
		sites = Robolectric.buildActivity(ListSiteActivity.class).setup().get();
	}

	@After
	public void stop() {
		// Notices live in a singleton; clearing them keeps one test's notice from appearing on the
		// next test's first tap.
		ParsingMsgManager.getInstance().clear();
		web.stop();
	}

	/** Toggles the boxes of the given rows in the open filter dialog, then presses OK. */
	private static void filterOut(int... rows) {
		// Works on whichever dialog opened last, so it must follow the tap or menu call that opens
		// the filter.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof SiteFilterDialog);
		ListView list = dialog.findViewById(R.id.lsvContent);
		for (int i : rows) {
			// performClick toggles the box, so the same row index can take a site out or bring it
			// back; the caller passes the rows whose state should flip.
			row(list, i).findViewById(R.id.chkSite).performClick();
		}
		// OK saves the filter and reloads the list, which the caller's assertions then check.
		dialog.findViewById(R.id.btnOk).performClick();
	}

	@Test
	public void sitesShowWithIconsAndOnlyALegendHasItsInfo() {
		// With no filter saved, all fifteen sites are listed.
		assertEquals(15, list(sites).getAdapter().getCount());
		View reader = row(list(sites), 0);
		assertEquals("Manga Reader (English)", ((TextView) reader.findViewById(R.id.txtSite)).getText().toString());
		ImageView icon = reader.findViewById(R.id.imgSite);
		assertEquals(R.drawable.site_manga_reader, shadowOf(icon.getDrawable()).getCreatedFromResId());
		// INVISIBLE, not GONE, so the icon still takes its space and the row layout keeps its
		// shape even when there is nothing to show.
		assertEquals(View.INVISIBLE, reader.findViewById(R.id.imgSiteInfo).getVisibility());
		assertEquals("MangaAr (Arabic)", texts(sites, R.id.txtSite).get(7));

		View fox = row(list(sites), 4);
		assertEquals("Manga Fox (English)", ((TextView) fox.findViewById(R.id.txtSite)).getText().toString());
		// Manga Fox's info icon, unlike Manga Reader's, opens a SiteInfoDialog.
		fox.findViewById(R.id.imgSiteInfo).performClick();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info instanceof SiteInfoDialog);
		assertEquals("Manga Fox", ((TextView) info.findViewById(R.id.txtTitle)).getText().toString());
		LinearLayout content = info.findViewById(R.id.layoutContent);
		// The notice text is the content layout's second child.
		assertEquals("Some mangas was licensed in Manga Fox. You can accessed them in Manga Reader, Manga Wall or Manga Top",
				((TextView) content.getChildAt(1)).getText().toString());
	}

	@Test
	public void filterFromTheTipOrTheMenuIsSavedAndReloadsTheList() {
		// The tip is the fourth child of the main layout, and its text is the tip's second child.
		LinearLayout tip = (LinearLayout) ((LinearLayout) sites.findViewById(R.id.layoutMain)).getChildAt(3);
		TextView tipText = (TextView) tip.getChildAt(1);
		assertEquals("Tap here to filter manga source", tipText.getText().toString());
		tipText.performClick();
		// Rows 0 and 1 are unchecked: two of fifteen sites are out, thirteen remain, and Manga
		// Eden English moves to the top.
		filterOut(0, 1);
		// The saved string holds one '|'-ended entry for each site filtered out.
		assertEquals("3|18|", SettingMng.getInstance().getSiteIdFilter());
		assertEquals(13, list(sites).getAdapter().getCount());
		assertEquals("Manga Eden English (English)", texts(sites, R.id.txtSite).get(0));

		// the dialog starts from the saved filter
		menu(sites, 3);
		ListView boxes = ShadowDialog.getLatestDialog().findViewById(R.id.lsvContent);
		// Row 0 is still out from the last save, while row 2 is checked.
		assertFalse(((CheckBox) row(boxes, 0).findViewById(R.id.chkSite)).isChecked());
		assertTrue(((CheckBox) row(boxes, 2).findViewById(R.id.chkSite)).isChecked());
		// Clicking row 0 again checks it, so only row 1 stays out: fourteen sites listed and a
		// single entry saved.
		filterOut(0);
		assertEquals("18|", SettingMng.getInstance().getSiteIdFilter());
		assertEquals(14, list(sites).getAdapter().getCount());

		// with every site filtered out, all of them are listed
		menu(sites, 3);
		// Unchecks every row except row 1, which is already unchecked, so none is checked; the
		// list then shows all fifteen sites instead of none.
		filterOut(0, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14);
		assertEquals(15, list(sites).getAdapter().getCount());
	}

	@Test
	public void aParsingNoticeComesFirstAndOnlyAWarningLetsTheUserGoOn() {
		// The notice is queued before the tap; tapping Manga Reader's row shows it first.
		ParsingMsgManager.getInstance().addParsingMsg(new ParsingMsg(ParsingMsg.PARSING_ERROR, 3, "Manga Reader is down"));
		tap(sites, 0);
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Manga Reader is down", shadowOf(notice).getMessage().toString());
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main-thread work that the button posts, so any dialog it would open is already
		// showing.
		shadowOf(Looper.getMainLooper()).idle();
		// After an error, OK opens nothing further, so the notice is still the latest dialog.
		assertSame(notice, ShadowDialog.getLatestDialog());

		// Cleared so that the next tap shows only the warning.
		ParsingMsgManager.getInstance().clear();
		ParsingMsgManager.getInstance().addParsingMsg(new ParsingMsg(ParsingMsg.PARSING_WARNING, 3, "Manga Reader is slow"));
		tap(sites, 0);
		notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Manga Reader is slow", shadowOf(notice).getMessage().toString());
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After a warning, OK goes on to the site's popup with its three entries.
		assertTrue(ShadowDialog.getLatestDialog() instanceof MenuPopupDialog);
		assertEquals(Arrays.asList("Browse", "Most popular", "Last updates"), popupItems());
	}

	@Test
	public void aSiteWithBrowseOnlyLoadsItsCatalogAtOnce() throws Exception {
		// Row 2 is Manga Eden English, the row that moved to the top once rows 0 and 1 were
		// filtered out; it offers only Browse, so no popup appears and the catalog screen starts.
		tap(sites, 2);
		assertFalse(ShadowDialog.getLatestDialog() instanceof MenuPopupDialog);
		ListCatalogActivity catalog = next(sites, ListCatalogActivity.class);
		assertEquals("Manga Eden English", text(catalog, R.id.txtTitle));
		// Its catalog is the single All entry, loaded from the browse folder.
		assertEquals(Arrays.asList("All"), texts(catalog, R.id.txtCatalog));
	}
}
