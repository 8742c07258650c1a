/*
 * Shows the supported manga sources, minus any the user has filtered out, and lets the user open a
 * site's catalog, popular list or latest updates. Base-class events reach onActionPerform: type 0
 * carries a menu id, type 1 a tapped Site, and type 4 the PopMenuItem chosen from the site's
 * action popup. A chosen action starts a MangaService request tagged with a SERVICE_ id.
 * serviceLoadCompleted receives the result under that same id and opens the matching list
 * activity. siteIdSelected carries the tapped site from the row tap to the later popup choice, and
 * the nested adapter draws each row with icon, language suffix and optional info button.
 */
package com.norravia.app.mg;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fentalix.manga.reader.R;
import com.fentalix.mg.base.ActionEvent;
import com.fentalix.mg.base.BaseListItemFilterActivity;
import com.fentalix.mg.bean.DataWrapper;
import com.fentalix.mg.bean.ParsingMsg;
import com.fentalix.mg.common.MyTheme;
import com.fentalix.mg.common.ParsingMsgManager;
import com.fentalix.mg.common.SysGlobal;
import com.fentalix.mg.common.SysUtil;
import com.fentalix.mg.control.PopMenuItem;
import com.fentalix.mg.dialog.MenuPopupDialog;
import com.fentalix.mg.dialog.SiteFilterDialog;
import com.fentalix.mg.dialog.SiteInfoDialog;
import com.fentalix.mg.scrawler.SiteManager;
import com.fentalix.mg.scrawler.entities.CatalogSite;
import com.fentalix.mg.scrawler.entities.ListCatalog;
import com.fentalix.mg.scrawler.entities.ListManga;
import com.fentalix.mg.scrawler.entities.MangaPaging;
import com.fentalix.mg.scrawler.entities.Site;
import com.fentalix.mg.service.MangaService;
import com.fentalix.mg.sql.SettingMng;

import java.util.ArrayList;
import java.util.List;

public class ListSiteActivity extends BaseListItemFilterActivity {
	public static final String KEY_SITE_ID = "site_id";
	private final int MENU_GO_HOME = 1;
	private final int MENU_SETTING = 2;
	private final int MENU_FILTER = 3;

	private final int POPUP_GET_POPULAR = 1;
	private final int POPUP_GET_TODAY = 2;
	private final int POPUP_GET_CATALOG = 3;

	private final int SERVICE_GET_POPULAR = 1;
	private final int SERVICE_GET_TODAY = 2;
	private final int SERVICE_GET_CATALOG = 3;
	private final int SERVICE_GET_CATALOG_DETAIL = 4;

	/**
	 * Set in the type-1 branch of onActionPerform; the popup handlers and the single-action path
	 * of showSitePopAction read it, so a site must be tapped before any MangaService request is
	 * built.
	 */
	private int siteIdSelected;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		SysUtil.log("---- On Create list site");
		super.onCreate(savedInstanceState);
		setTitle("Mobi Manga - Sites");
		// The list adapter is installed before the filter bar is inserted into layoutMain.
		reloadListSite();
		LinearLayout layoutMain = (LinearLayout) findViewById(R.id.layoutMain);
		this.AddFilterView(layoutMain);
	}

	/**
	 * Builds a grey bar with a 32px filter icon followed by a tappable label, and inserts it into
	 * the given layout. Only the label has a click listener, so tapping the icon does nothing.
	 * When layoutMain is not found, the null check skips the whole bar.
	 */
	private void AddFilterView(LinearLayout layoutParent) {
		if (layoutParent != null) {
			String strTip = "Tap here to filter manga source";
			LinearLayout layoutTip = new LinearLayout(this);
			LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT);
			layoutTip.setLayoutParams(lp);
			layoutTip.setOrientation(LinearLayout.HORIZONTAL);
			layoutTip.setGravity(Gravity.CENTER_VERTICAL);
			layoutTip.setBackgroundColor(0xFFCCCCCC);
			layoutTip.setPadding(1, 4, 1, 4);

			TextView txtTip = new TextView(this);
			LinearLayout.LayoutParams lpTip = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
			txtTip.setLayoutParams(lpTip);
			txtTip.setText(strTip);
			txtTip.setGravity(Gravity.CENTER_VERTICAL);
			txtTip.setTextSize(16);
			txtTip.setTextColor(0xFF000000);
			txtTip.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					new SiteFilterDialog(ListSiteActivity.this,
							"Filter sources").show();
				}
			});

			ImageView imgBub = new ImageView(this);
			imgBub.setLayoutParams(new LinearLayout.LayoutParams(32, 32));
			imgBub.setImageResource(R.drawable.icon_filter);
			imgBub.setPadding(1, 4, 5, 0);

			layoutTip.addView(imgBub);
			layoutTip.addView(txtTip);
			// Inserted at child index 3, so the parent must already hold at least three children
			// for this index to be valid.
			layoutParent.addView(layoutTip, 3);
		}
	}

	/**
	 * Rebuilds the list from scratch on every call: it fetches the supported sites, drops those
	 * whose ids appear in the filter setting and installs a new adapter.
	 */
	public void reloadListSite() {
		try {
			List<Site> lstSite = SiteManager.getListSupportedSite();
			List<Integer> lstFilter = new ArrayList<Integer>();
			// The filter is stored as ids joined by '|', e.g. "3|7|12" becomes [3, 7, 12]; entries
			// that fail to parse are logged and skipped without aborting the loop.
			String[] arrSiteId = SettingMng.getInstance().getSiteIdFilter()
					.split("\\|");
			for (String strSiteId : arrSiteId) {
				try {
					int siteId = Integer.parseInt(strSiteId);
					lstFilter.add(siteId);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			// Walks backwards so that removing index i does not shift the elements still to be
			// visited.
			for (int i = lstSite.size() - 1; i >= 0; i--) {
				Site site = lstSite.get(i);
				// getSiteId() is autoboxed, and contains compares Integer values by equals, so id
				// 7 matches a parsed 7.
				if (lstFilter.contains(site.getSiteId())) {
					lstSite.remove(i);
				}
			}
			// fall back to every site when all of them are filtered out
			if (lstSite.size() == 0) {
				lstSite = SiteManager.getListSupportedSite();
			}
			SiteItemAdapter adapter = new SiteItemAdapter(this,
					R.layout.li_bookmark, lstSite);
			this.setListAdapter(adapter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// These ids come back as event type 0 in onActionPerform and are matched there.
		addMenu(menu, MENU_GO_HOME, "Home", R.drawable.menu_home);
		addMenu(menu, MENU_FILTER, "Filter Manga Source", R.drawable.menu_filter);
		addMenu(menu, MENU_SETTING, "Settings", R.drawable.menu_settings);
		return true;
	}

	/**
	 * Only logs the keyboard and orientation values before deferring to the base class; the list
	 * is not rebuilt here.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		SysUtil.log(String.format("---- Configuration change (Kb:%d/Or:%d):",
				newConfig.keyboardHidden, newConfig.orientation));
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onActionPerform(ActionEvent event) {
		// Event types other than 0, 1 and 4 fall through without any action.
		switch (event.getEventType()) {
		case 0:
			int menuId = (Integer) event.getArgs()[0];
			if (menuId == MENU_GO_HOME) {
				Intent intent = new Intent(ListSiteActivity.this,
						HomeActivity.class);
				// CLEAR_TOP brings an existing HomeActivity in this task to the front and finishes
				// the activities above it, instead of stacking another home screen.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("key_prev_atv", "abc");
				startActivity(intent);
			} else if (menuId == MENU_SETTING)
				startActivity(new Intent(this, SettingActivity.class));
			else if (menuId == MENU_FILTER)
				new SiteFilterDialog(this, "Filter sources").show();
			break;
		case 1:
			final Site site = (Site) event.getArgs()[0];
			siteIdSelected = site.getSiteId();
			// A parsing message for the site is shown first. After OK, the actions popup appears
			// only when issueType is 1; for any other type the user stays on the list.
			ParsingMsg pm = ParsingMsgManager.getInstance().getParsingMsg(
					siteIdSelected);
			if (pm != null) {
				// Copied to a final local so the anonymous listener can read it.
				final ParsingMsg pmm = pm;
				new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle("Info")
						.setMessage(pm.msg)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										if (pmm.issueType == 1)
											showSitePopAction(
													site.getSiteTitle(),
													site.getSiteId());
									}
								}).show();
			} else
				showSitePopAction(site.getSiteTitle(), site.getSiteId());
			break;
		case 4:
			PopMenuItem popMenu = (PopMenuItem) event.getArgs()[0];
			// Each choice builds a fresh MangaService bound to siteIdSelected and passes a
			// SERVICE_ id that returns in serviceLoadCompleted; constructor or load exceptions are
			// shown as an alert. POPUP_ and SERVICE_ ids share numbers but belong to separate
			// switches.
			switch (popMenu.id) {
			case POPUP_GET_POPULAR:
				try {
					MangaService mangaService = new MangaService(this, this,
							siteIdSelected);
					mangaService.loadPopular(SERVICE_GET_POPULAR);
				} catch (Exception ex) {
					showAlert(ex.getMessage());
				}
				break;
			case POPUP_GET_TODAY:
				try {
					MangaService mangaService = new MangaService(this, this,
							siteIdSelected);
					mangaService.loadTodayManga(SERVICE_GET_TODAY);
				} catch (Exception ex) {
					showAlert(ex.getMessage());
				}
				break;
			case POPUP_GET_CATALOG:
				try {
					MangaService mangaService = new MangaService(this, this,
							siteIdSelected);
					mangaService.loadCatalog(SERVICE_GET_CATALOG);
				} catch (Exception ex) {
					showAlert(ex.getMessage());
				}
				break;
			}
			break;
		}
	}

	/**
	 * Browse is always offered, while popular and last updates are added per site. Example: a site
	 * with neither has a one-item list, so its catalog loads at once with no popup. The direct
	 * path reads siteIdSelected, which equals siteId because both callers set it from the same
	 * Site first.
	 */
	private void showSitePopAction(String siteTitle, int siteId) {
		List<PopMenuItem> lstMenuItem = new ArrayList<PopMenuItem>();
		lstMenuItem.add(new PopMenuItem(POPUP_GET_CATALOG, "Browse",
				R.drawable.pop_browse));
		if (SiteManager.isSiteHasPopular(siteId))
			lstMenuItem.add(new PopMenuItem(POPUP_GET_POPULAR, "Most popular",
					R.drawable.pop_popular));
		if (SiteManager.isSiteHasLastUpdate(siteId))
			lstMenuItem.add(new PopMenuItem(POPUP_GET_TODAY, "Last updates",
					R.drawable.pop_today));
		// only "Browse" is available: open the catalog directly
		if(lstMenuItem.size() == 1){
			try {
				MangaService mangaService = new MangaService(this, this,
						siteIdSelected);
				mangaService.loadCatalog(SERVICE_GET_CATALOG);
			} catch (Exception ex) {
				showAlert(ex.getMessage());
			}
		}
		else{
			// This activity is passed in, and onActionPerform's type-4 branch handles the
			// PopMenuItem that is picked.
			MenuPopupDialog dlgMenuAction = new MenuPopupDialog(this, siteTitle,
					lstMenuItem, this);
			dlgMenuAction.setTextTitle(siteTitle);
			dlgMenuAction.show();
		}
	}

	@Override
	public void serviceLoadCompleted(int serviceId, Object[] data) {
		switch (serviceId) {
		case SERVICE_GET_POPULAR:
			try {
				ListManga lstMg = (ListManga) data[0];
				if (lstMg != null) {
					Intent intent = new Intent(this, ListPopularActivity.class);
					intent.putExtra("key_list_manga",
							new DataWrapper(lstMg));
					// Both popular and today open ListPopularActivity; only key_mode tells the two
					// apart.
					intent.putExtra("key_mode", ListPopularActivity.MODE_POPULAR);
					startActivity(intent);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			break;

		case SERVICE_GET_TODAY:
			try {
				ListManga lstMg = (ListManga) data[0];
				if (lstMg != null) {
					Intent intent = new Intent(this, ListPopularActivity.class);
					intent.putExtra("key_list_manga",
							new DataWrapper(lstMg));
					intent.putExtra("key_mode", ListPopularActivity.MODE_TODAY);
					startActivity(intent);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			break;

		case SERVICE_GET_CATALOG:
			{
				Intent intent = new Intent(this, ListCatalogActivity.class);
				ListCatalog lstCat = (ListCatalog) data[1];
				int siteId = (Integer)data[0];
				// The ListCatalog is wrapped in a CatalogSite carrying the site id from data[0],
				// and the whole object is sent as one extra.
				CatalogSite catSite = new CatalogSite(lstCat);
				catSite.setSiteId(siteId);
				intent.putExtra("lst_catalog", catSite);
				startActivity(intent);
			}
			break;

		case SERVICE_GET_CATALOG_DETAIL:
			try {
				MangaPaging mgPaging = (MangaPaging) data[0];
				String catTitle = (String) data[1];
				if (mgPaging != null) {
					Intent intent = new Intent(this, ListSeriesActivity.class);
					intent.putExtra("mg_paging",
							mgPaging);
					intent.putExtra("cat_title", catTitle);
					// Tags the launch with SysGlobal.ACTIVITY_SITES under prev_activity alongside
					// the paging data and category title.
					intent.putExtra("prev_activity", SysGlobal.ACTIVITY_SITES);
					startActivity(intent);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			break;
		}
	}

	/**
	 * Renders Site rows, reusing recycled row views through a ViewHolder stored in each view's
	 * tag.
	 */
	class SiteItemAdapter extends ArrayAdapter<Site> {
		private LayoutInflater vi;

		public SiteItemAdapter(Context context, int viewResId,
				List<Site> listSite) {
			super(context, viewResId, listSite);
			vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated once, its child views are looked up and cached in the tag, and
			// the title colour is set only here because it is the same for every row.
			if (convertView == null) {
				convertView = vi.inflate(R.layout.li_site, null);
				holder = new ViewHolder();
				holder.txtSite = (TextView) convertView
						.findViewById(R.id.txtSite);
				holder.imgSite = (ImageView) convertView
						.findViewById(R.id.imgSite);
				holder.txtSite.setTextColor(MyTheme.getInstance().colorTextMain);
				holder.imgSiteInfo = (ImageView) convertView
						.findViewById(R.id.imgSiteInfo);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// With highlighting enabled, the selected row gets the selection gradient and the
			// others alternate colours, e.g. position 4 takes colorItemEven and position 5
			// colorItemOdd.
			if (enableHighlightSelected) {
				if (position == selectedPosition) {
					convertView.setBackgroundDrawable(MyTheme.genGradient(MyTheme
							.getInstance().arrColorItemSelection));
				} else {
					convertView
							.setBackgroundColor(position % 2 == 0 ? MyTheme
									.getInstance().colorItemEven : MyTheme
									.getInstance().colorItemOdd);
				}
			}

			final Site site = getItem(position);
			String siteTitle = site.getSiteTitle();
			// The language code picks the title suffix, e.g. code 2 gives "Title (French)"; codes
			// outside 1 to 8 get no suffix.
			if (site.getLanguage() == 2)
				siteTitle += " (French)";
			else if (site.getLanguage() == 3)
				siteTitle += " (Spanish)";
			else if (site.getLanguage() == 4)
				siteTitle += " (German)";
			else if (site.getLanguage() == 5)
				siteTitle += " (Italiano)";
			else if (site.getLanguage() == 6)
				siteTitle += " (Russian)";
			else if (site.getLanguage() == 7)
				siteTitle += " (Arabic)";
			else if (site.getLanguage() == 8)
				siteTitle += " (Portuguese)";
			else if (site.getLanguage() == 1)
				siteTitle += " (English)";
			holder.txtSite.setText(siteTitle);
			holder.imgSite.setImageResource(SiteManager.getSiteIcon(site
					.getSiteId()));
			if (SiteManager.getSiteLegend(site.getSiteId()) != "") {
				// The listener captures this row's final site, so the dialog shows the title and
				// legend of the site in this position.
				holder.imgSiteInfo.setVisibility(View.VISIBLE);
				holder.imgSiteInfo.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						SiteInfoDialog dlg = new SiteInfoDialog(
								ListSiteActivity.this);
						dlg.setInfo(
								SiteManager.getSiteTitle(site.getSiteId()),
								SiteManager.getSiteLegend(site.getSiteId()));
						dlg.show();
					}
				});
			} else {
				// Clearing the listener keeps a recycled row from opening the info of the site it
				// showed before.
				holder.imgSiteInfo.setOnClickListener(null);
				// INVISIBLE keeps the icon's space, so titles stay aligned whether or not a row
				// has an info button.
				holder.imgSiteInfo.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}

		/**
		 * Caches the row's title, icon and info views so getView does no findViewById on recycled
		 * rows.
		 */
		class ViewHolder {
			public TextView txtSite;
			public ImageView imgSite;
			public ImageView imgSiteInfo;
		}
	}
}
