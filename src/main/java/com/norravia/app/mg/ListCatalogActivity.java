/*
 * Shows the catalogs of one manga site, received as a CatalogSite extra, and leads to a manga list
 * either from a picked catalog or from a search. onCreate reads the extra, sets the site title and
 * list adapter, and for searchable sites inserts a search bar into the layout. A picked catalog or
 * a search starts a MangaService request tagged with a service id, and serviceLoadCompleted
 * receives the result under that id and opens ListSeriesActivity or ListSearchActivity with the
 * MangaPaging. Menu clicks in onActionPerform open the home, settings or downloader screen.
 */
package com.norravia.app.mg;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.fentalix.manga.reader.R;
import com.fentalix.mg.base.ActionEvent;
import com.fentalix.mg.base.BaseListItemFilterActivity;
import com.fentalix.mg.common.MyTheme;
import com.fentalix.mg.common.SysUtil;
import com.fentalix.mg.scrawler.SiteManager;
import com.fentalix.mg.scrawler.entities.Catalog;
import com.fentalix.mg.scrawler.entities.CatalogSite;
import com.fentalix.mg.scrawler.entities.ListCatalog;
import com.fentalix.mg.scrawler.entities.MangaPaging;
import com.fentalix.mg.service.MangaService;

import java.io.Serializable;

public class ListCatalogActivity extends BaseListItemFilterActivity {
	/**
	 * KEY_LIST_CATALOG names the incoming extra; the other two keys name extras this screen passes
	 * to the screen it opens next.
	 */
	public static final String KEY_LIST_CATALOG = "lst_catalog";
	public static final String KEY_MG_PAGING = "mg_paging";
	public static final String KEY_CAT_TITLE = "cat_title";
	
	/**
	 * Stays 0 when the extra is missing or not a CatalogSite; it is passed to every MangaService
	 * this screen creates.
	 */
	private int mSiteId;
	private ListCatalog mLstCat;
	private EditText txtSearch;
	
	private final int MENU_SETTING = 0;
	private final int MENU_GO_HOME = 1;
	private final int MENU_SHOW_DOWNLOAD = 5;
	
	private final int SERVICE_GET_CATALOG_DETAIL = 1;
	private final int SERVICE_SEARCH = 2;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		SysUtil.log("---- On Create list catalog");
		super.onCreate(savedInstanceState);

		setTitle("Catalog");
		setFilterVisible(false);
		
		Bundle bundle = getIntent().getExtras();

		// A missing extras bundle makes getSerializable throw NullPointerException; it is caught
		// and printed, leaving no adapter set and mSiteId at 0.
		try {
			Serializable extra = bundle.getSerializable(KEY_LIST_CATALOG);
			if (extra instanceof CatalogSite) {
				CatalogSite catSite = (CatalogSite) extra;
				mLstCat = catSite.getLstCatalog();
				mSiteId = catSite.getSiteId();
				
				setTitle(SiteManager.getSiteTitle(catSite.getSiteId()));
				
				ListAdapter adapter = new CatalogItemAdapter(this,
						R.layout.li_catalog, mLstCat);
				setListAdapter(adapter);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// Whether the search bar is built depends on the site id, so this must run after the extra
		// has been read.
		if (SiteManager.isSiteSearchable(mSiteId)) {
			LinearLayout layoutMain = (LinearLayout) findViewById(R.id.layoutMain);
			if (layoutMain != null) {
				LinearLayout layoutSearch = new LinearLayout(this);
				LayoutParams layoutParam = new LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				layoutSearch.setLayoutParams(layoutParam);
				layoutSearch.setOrientation(LinearLayout.HORIZONTAL);
				layoutSearch.setGravity(Gravity.CENTER_VERTICAL);
				layoutSearch.setBackgroundDrawable(MyTheme.genGradient(MyTheme.getInstance().arrColorSearch));
				layoutSearch.setPadding(1, 4, 1, 0);
				txtSearch = new EditText(this);
				// Weight 1.0 lets the text field take the width left over after the button.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,  
						LayoutParams.WRAP_CONTENT, 1.0f);
				txtSearch.setLayoutParams(params);
				txtSearch.setSingleLine(true);
				txtSearch.setHint("Search");
				
				Button btnSearch = new Button(this);
				btnSearch.setText("Search");
				
				btnSearch.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String input = txtSearch.getText().toString();
						// An empty query is ignored and no request is sent.
						if (!input.equals("")) {
							doSearchManga(input);
						}
					}
				});
				
				layoutSearch.addView(txtSearch);
				layoutSearch.addView(btnSearch);
				
				// Index 3 places the bar after the first three children of layoutMain, which must
				// already exist for the insert to succeed.
				layoutMain.addView(layoutSearch, 3);
			}
		}

		if (listView != null) {
			listView.requestFocus();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		addMenu(menu, MENU_GO_HOME, "Home", R.drawable.menu_home);
		addMenu(menu, MENU_SHOW_DOWNLOAD, "Downloader", R.drawable.menu_downloader);
		addMenu(menu, MENU_SETTING, "Settings", R.drawable.menu_settings);		
		return true;
	}
	
	@Override
	public void onConfigurationChanged(Configuration config) {
		SysUtil.log(String.format("---- Configuration change (Kb:%d/Or:%d):",
				config.keyboardHidden, config.orientation));
		super.onConfigurationChanged(config);
	}
	
	@Override
	public void onActionPerform(ActionEvent actionEvent) {
		switch (actionEvent.getEventType()) {
		case 1:
			// Catalog item clicked: load its manga list
			Catalog cat = (Catalog) actionEvent.getArgs()[0];
			// SERVICE_GET_CATALOG_DETAIL tags the request so serviceLoadCompleted can tell it from
			// a search; the catalog title travels with it to title the next screen.
			MangaService mangaService = new MangaService(this, this, mSiteId);
			mangaService.loadMangaCatalogPaging(SERVICE_GET_CATALOG_DETAIL, cat.getLink(),
					cat.getTitle());
			break;
		case 0:
			int menuIndex = (Integer) actionEvent.getArgs()[0];
			if (menuIndex == MENU_SETTING) {
				Intent intent = new Intent(this, SettingActivity.class);
				startActivity(intent);
			} else if (menuIndex == MENU_GO_HOME) {
				Intent intent = new Intent(this, HomeActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("key_prev_atv", "abc");
				startActivity(intent);
			} else if (menuIndex == MENU_SHOW_DOWNLOAD) {
				Intent intent = new Intent(this, DownloaderActivity.class);
				startActivity(intent);
			}
			break;
		}
	}
	
	private void doSearchManga(String txt) {
		MangaService mangaService = new MangaService(this, this, mSiteId);
		mangaService.loadSearchPaging(SERVICE_SEARCH, txt);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		SysUtil.log("--- On destroy list catalog");
	}
	
	@Override
    public void serviceLoadCompleted(int serviceId, Object[] result) {
		switch (serviceId) {
		case SERVICE_GET_CATALOG_DETAIL:
			try {
				MangaPaging mgPaging = (MangaPaging) result[0];
				String catTitle = (String) result[1];
				if (mgPaging != null) {
					Intent intent = new Intent(ListCatalogActivity.this, ListSeriesActivity.class);
					intent.putExtra(KEY_MG_PAGING, mgPaging);
					intent.putExtra(KEY_CAT_TITLE, catTitle);
					startActivity(intent);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			break;
			
		case SERVICE_SEARCH:
			try {
				MangaPaging mgPaging = (MangaPaging) result[0];
				if (mgPaging != null) {
					Intent intent = new Intent(ListCatalogActivity.this, ListSearchActivity.class);
					intent.putExtra(KEY_MG_PAGING, mgPaging);
					startActivity(intent);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			break;
		}
    }
	
	class CatalogItemAdapter extends ArrayAdapter<Catalog> {
		private LayoutInflater vi;

		public CatalogItemAdapter(Context context, int textViewResourceId, ListCatalog listCat) {
			super(context, textViewResourceId, listCat);
			vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;

			if (v == null) {
				v = vi.inflate(R.layout.li_catalog, null);
				holder = new ViewHolder();
				// Looked up and colored once per new row; reused rows take the holder from the
				// view's tag.
				holder.txtCatalog = (TextView) v.findViewById(R.id.txtCatalog);
				holder.txtCatalog.setTextColor(MyTheme.getInstance().colorTextMain);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}
			// Check highlight selected or not
			if (enableHighlightSelected) {
				if (position == selectedPosition) {
					Drawable draw = MyTheme.genGradient(MyTheme.getInstance().arrColorItemSelection);
					v.setBackgroundDrawable(draw);
				} else {
					v.setBackgroundColor((position % 2 == 0) ? MyTheme.getInstance().colorItemEven
							: MyTheme.getInstance().colorItemOdd);
				}
			}

			Catalog cat = getItem(position);
			
			holder.txtCatalog.setText(cat.getTitle());
			
			return v;
		}

		class ViewHolder {
			public TextView txtCatalog;
		}

	}
}
