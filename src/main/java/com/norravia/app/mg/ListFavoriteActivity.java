/*
 * Shows the saved manga bookmarks as a filterable, sortable list and turns taps and popup-menu
 * picks into loading manga detail, downloading, deleting, importing, exporting or scanning for new
 * chapters. The full list from BookmarkMng is kept in lstAllBookmark, while the adapter holds a
 * copy that doFilter rebuilds from it, adding the placeholder bmNull when nothing matches. User
 * actions arrive in onActionPerform as numbered event types, and MangaService results come back in
 * serviceLoadCompleted under the SERVICE_ id that was sent. MyBookmarkUpdater walks bookmarks
 * through each site's crawler, raises stored chapter counts, then refilters the list.
 */
package com.norravia.app.mg;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.fentalix.manga.reader.R;
import com.fentalix.mg.base.ActionEvent;
import com.fentalix.mg.base.BaseListItemFilterActivity;
import com.fentalix.mg.bean.Bookmark;
import com.fentalix.mg.bean.PagePosition;
import com.fentalix.mg.common.MyTheme;
import com.fentalix.mg.common.SysGlobal;
import com.fentalix.mg.common.SysUtil;
import com.fentalix.mg.control.PopMenuItem;
import com.fentalix.mg.dialog.BookmarkCheckDialog;
import com.fentalix.mg.dialog.FileBrowserDialog;
import com.fentalix.mg.dialog.IProgressWorker;
import com.fentalix.mg.dialog.MangaInfoDialog;
import com.fentalix.mg.dialog.MenuPopupDialog;
import com.fentalix.mg.scrawler.BaseCrawler;
import com.fentalix.mg.scrawler.SiteManager;
import com.fentalix.mg.scrawler.entities.Manga;
import com.fentalix.mg.scrawler.entities.MangaPaging;
import com.fentalix.mg.service.MangaService;
import com.fentalix.mg.sql.BookmarkMng;

import java.util.ArrayList;
import java.util.List;

public class ListFavoriteActivity extends BaseListItemFilterActivity {
	public static final String KEY_BOOKMARK = "bookmark";

	/**
	 * Each SERVICE_ id is passed to MangaService.loadMangaDetail and comes back as serviceId in
	 * serviceLoadCompleted, where it picks what to do with the loaded Manga.
	 */
	private final int SERVICE_GET_MG_DETAIL = 1;
	private final int SERVICE_GET_MG_INFO = 2;
	private final int SERVICE_DOWNLOAD_2_SD = 3; 
	private final int SERVICE_GET_CATALOG_DETAIL = 4;
	/**
	 * MENU_ ids are given to addMenu and compared against args[0] of event type 0 in
	 * onActionPerform.
	 */
	private final int MENU_SHOW_HIDE_FILTER = 0;
	private final int MENU_SETTING = 2;
	private final int MENU_CHECK_NEW_CHAPTER = 3;
	private final int MENU_EXPORT = 4;
	private final int MENU_IMPORT = 5;
	
	/**
	 * POP_MENU_ ids are stored in each PopMenuItem and matched on popMenu.id in event type 4;
	 * MSG_SHOW_MG_INFO is a separate Handler message code, so its value may repeat these.
	 */
	private final int POP_MENU_SHOW_DETAIL = 0;
	private final int POP_MENU_DELETE_FVR = 1;
	private final int POP_MENU_DOWNLOAD = 2;
	private final int MSG_SHOW_MG_INFO = 1;
	private static final String MSG_TIP = "To add manga to favorites, long press on manga, select \"Add to favorite\"";
	
	private BookmarkItemAdapter adapter;
	private MenuItem mnuShowHideFilter;
	private MenuPopupDialog dlgMenuNormal;
	private MenuPopupDialog dlgMenuOffline;
	private Handler mHandler;
	
	/**
	 * Unfiltered source list for doFilter; the adapter holds a clone, so adapter.clear leaves this
	 * list intact.
	 */
	private List<Bookmark> lstAllBookmark;
	/**
	 * Placeholder row with a null link; every null-link check treats it as the "No bookmarks"
	 * entry and gives it no menu or detail load.
	 */
	private Bookmark bmNull = new Bookmark(); 
	private boolean isCallFromHome = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		Bookmark lastBm = null;
		// Lets getView paint the row at selectedPosition with the selection gradient.
		enableHighlightSelected = true;
		if (bundle != null) {
			// Bookmark passed in by the caller; after loading, the row with the same id is
			// selected.
			lastBm = (Bookmark) bundle.getSerializable(KEY_BOOKMARK);
			isCallFromHome = bundle.getString("key_home_caller") != null;
		}
		setTitle("Favorites");
		initPopupMenu();
		bmNull.setMangaLink(null);
		// The Handler is bound to the thread running onCreate, so the info dialog built in
		// handleMessage is created there even when serviceLoadCompleted is reached from elsewhere.
		mHandler = new Handler() {
			
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_SHOW_MG_INFO:
					Manga mg = (Manga) msg.obj;
					MangaInfoDialog dlg = new MangaInfoDialog(ListFavoriteActivity.this, mg.getSiteId());
					dlg.setManga(mg);
					dlg.show();
					break;
				}
			}
		};
		// load bookmark
		try {
			// Must run before getPosition, since loadBookmark creates the adapter it searches.
			loadBookmark();
			if (lastBm != null) {
				int pos = adapter.getPosition(lastBm.getId());
				if (pos >= 0) {
					SysUtil.log("---- Last position bookmark:" + pos);
					selectedItem(pos);
					// Scrolls so one row sits above the selected one: pos 5 puts row 4 at the top,
					// while pos 0 or 1 leaves the scroll as is.
					if (pos > 1) setListSelectionIndex(pos - 1);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A failure here only shows an alert; the sort bar below is still built.
			showAlert("Error create list bookmark");
		}
		
		// Add Sort control here
		LinearLayout layoutMain = (LinearLayout) this.findViewById(R.id.layoutMain);
		if (layoutMain != null) {
			LinearLayout layoutSearch = new LinearLayout(this);
			layoutSearch.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			layoutSearch.setOrientation(LinearLayout.HORIZONTAL);
			layoutSearch.setGravity(Gravity.CENTER_VERTICAL);
			layoutSearch.setBackgroundDrawable(MyTheme.genGradient(MyTheme.getInstance().arrColorBmSort));
			layoutSearch.setPadding(1, 4, 1, 0);
			
			TextView lblFilter = new TextView(this);
			lblFilter.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
			lblFilter.setText(" Sort by ");
			lblFilter.setTextColor(MyTheme.getInstance().colorTextSort);
			lblFilter.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			
			// The index of each entry is what gets saved and passed to sortBookmark: 0 date, 1
			// alphabetical, 2 site.
			String[] items = {"Date Bookmarked", "Alphabetical", "Site"};
			// This local adapter shadows the field and only feeds the spinner.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			Spinner spinSort = new Spinner(this);
			spinSort.setPrompt("Sort bookmarks");
			spinSort.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,1));
			spinSort.setAdapter(adapter);
			spinSort.setSelection(loadPrefSortBookmark());
			spinSort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
					// Saves the choice, has BookmarkMng reorder, then doFilter("") rebuilds the
					// rows from lstAllBookmark; an empty filter matches every title because
					// indexOf("") is 0.
					savePrefSortBookmark(position);
					BookmarkMng.getInstance().sortBookmark(ListFavoriteActivity.this, position);
					doFilter("");
				}

				@Override
				public void onNothingSelected(AdapterView<?> parentView) {
				}

			});
		
			layoutSearch.addView(lblFilter);
			layoutSearch.addView(spinSort);
			// Inserting at child index 3 needs layoutMain to hold at least three children already.
			layoutMain.addView(layoutSearch, 3);
		}
		
		
	}

	/**
	 * Replaces lstAllBookmark and the adapter together; the adapter gets a shallow clone, so both
	 * lists share the same Bookmark objects. The cast requires getListBookmark to return an
	 * ArrayList. An empty list shows the tip and leaves the adapter empty until doFilter adds the
	 * placeholder.
	 */
	public void loadBookmark() {
		lstAllBookmark = BookmarkMng.getInstance().getListBookmark(this);
		ArrayList<Bookmark> lstClone = (ArrayList<Bookmark>) ((ArrayList<Bookmark>)lstAllBookmark).clone();
		adapter = new BookmarkItemAdapter(this, R.layout.li_bookmark, lstClone);
		if (lstAllBookmark.size() == 0) {
			setTip(MSG_TIP);
		}
		setListAdapter(adapter);
	}

	/**
	 * Stores the sort index under "keySortBookmark" with a synchronous commit; any exception is
	 * only printed.
	 */
	private void savePrefSortBookmark(int optionIdx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor mEdit = null;
		try {
			mEdit = prefs.edit();
			mEdit.putInt("keySortBookmark", optionIdx).commit();
		} catch (Exception ex) {
			ex.printStackTrace();	
		}
	}
	
	/**
	 * Returns 0, the "Date Bookmarked" entry, when nothing was saved or reading fails.
	 */
	private int loadPrefSortBookmark(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int optionIdx = 0;
		try {
			optionIdx =  prefs.getInt("keySortBookmark", 0);
		} catch (Exception ex) {
			ex.printStackTrace();	
		}
		return optionIdx;
	}

	/**
	 * Both dialogs are built once and reused, with this activity as listener, so a pick comes back
	 * as event type 4 carrying the item and the bookmark.
	 */
	private void initPopupMenu() {
		String title = "Menu";
		List<PopMenuItem> lstMenuItem = new ArrayList<PopMenuItem>();
		lstMenuItem.add(new PopMenuItem(POP_MENU_DELETE_FVR, "Delete Favorite", R.drawable.pop_del_favorite));
		lstMenuItem.add(new PopMenuItem(POP_MENU_SHOW_DETAIL, "Detail", R.drawable.pop_manga_detail));
		lstMenuItem.add(new PopMenuItem(POP_MENU_DOWNLOAD, "Download", R.drawable.pop_download));
		dlgMenuNormal = new MenuPopupDialog(this, title, lstMenuItem, this);
		
		List<PopMenuItem> lstMenuItem2 = new ArrayList<PopMenuItem>();
		lstMenuItem2.add(new PopMenuItem(POP_MENU_DELETE_FVR, "Delete Favorite", R.drawable.pop_del_favorite));
		dlgMenuOffline = new MenuPopupDialog(this, title, lstMenuItem2, this);
  
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		mnuShowHideFilter = addMenu(menu, MENU_SHOW_HIDE_FILTER, "Show Filter", R.drawable.menu_filter);
		addMenu(menu, MENU_CHECK_NEW_CHAPTER, "Update bookmarks", R.drawable.menu_reload);
		addMenu(menu, MENU_SETTING, "Settings", R.drawable.menu_settings);
		addMenu(menu, MENU_EXPORT, "Export Favorite", R.drawable.menu_export);
		addMenu(menu, MENU_IMPORT, "Import Favorite", R.drawable.menu_import);
		return true;
	}
	
	/**
	 * Picks the delete-only dialog for SITE_MANGA_OFFLINE bookmarks and the full dialog for other
	 * sites; the placeholder gets no menu.
	 */
	private void showItemMenuAction(Bookmark bm){
		if (bm.getMangaLink() != null) {
			// bookmarks of site 1 only offer deletion
			if (bm.getSiteId() == SiteManager.SITE_MANGA_OFFLINE) {
				dlgMenuOffline.setTag(bm);
				dlgMenuOffline.show();
			} else {
				dlgMenuNormal.setTag(bm);
				dlgMenuNormal.show();
			}
		}
	}
	
	/**
	 * Event types handled: 0 options-menu choice, 1 opening a bookmark, 3 showing the item menu, 4
	 * a popup-menu pick.
	 */
	@Override
	public void onActionPerform(ActionEvent event) {
		switch (event.getEventType()) {
		case 0:
			int menuId = (Integer)event.getArgs()[0];
			if (menuId == MENU_SHOW_HIDE_FILTER) {
				toggleShowHideFilter();
				mnuShowHideFilter.setTitle(showFilter ? "Hide Filter" : "Show Filter");
			} else if (menuId == MENU_SETTING) {
				startActivity(new Intent(this, SettingActivity.class));
			} 
			else if (menuId == MENU_CHECK_NEW_CHAPTER) {
				// Checking and exporting read a fresh list from BookmarkMng rather than
				// lstAllBookmark, and give a toast when it is empty.
				List<Bookmark> lstBm =  BookmarkMng.getInstance().getListBookmark(this);
				if (lstBm.size() > 0) {
					BookmarkCheckDialog checkDlg = new BookmarkCheckDialog(this, "Update bookmarks...", lstBm);
					checkDlg.show();
				} else {
					showToast("No bookmarks to update");
				}
			} 
			else if (menuId == MENU_EXPORT) {
				List<Bookmark> lstBm =  BookmarkMng.getInstance().getListBookmark(this);
				if (lstBm.size() > 0) {
					FileBrowserDialog fileBrowDlg = new FileBrowserDialog(this, "Files", FileBrowserDialog.MODE_EXPORT);
					fileBrowDlg.show();
				} else {
					showToast("No bookmarks to export");
				}
			}
			else if (menuId == MENU_IMPORT) {
				FileBrowserDialog fileBrowDlg = new FileBrowserDialog(this, "Files", FileBrowserDialog.MODE_IMPORT);
				fileBrowDlg.show();
			}
			break;
		case 1:
			Bookmark tmpBm = (Bookmark)event.getArgs()[0];
			
			// Opening a bookmark clears its "1" flag. updateBookmark takes every field, so the
			// unchanged values are written back with it. getUpdated must not be null here.
			if (tmpBm.getUpdated().equals("1")) {
				tmpBm.setUpdated("0");
				BookmarkMng.getInstance().updateBookmark(this, tmpBm.getId(), tmpBm.getPageIdx(), tmpBm.getChapterIdx(), 
						tmpBm.getChapterLink(), tmpBm.getTotalChapter(), tmpBm.getCompletedStatus(), tmpBm.getUpdated());
			}
			
			if (tmpBm.getMangaLink() != null) {
				try {
					MangaService mangaService = new MangaService(this, this, tmpBm.getSiteId());
					// The loaded Manga returns through serviceLoadCompleted as
					// SERVICE_GET_MG_DETAIL and opens the chapter list.
					mangaService.loadMangaDetail(SERVICE_GET_MG_DETAIL, tmpBm.getMangaLink(), tmpBm.getMangaTitle());
				} catch (Exception e) {
					showAlert(e.getMessage());
				}
			}
			break;
		case 3:
			Bookmark bm = (Bookmark)event.getArgs()[0];
			if (bm.getMangaLink() != null) {
				showItemMenuAction(bm);
			}
			break;
		case 4:
			PopMenuItem popMenu = (PopMenuItem) event.getArgs()[0];
			// Declared final so the delete confirmation listener below can use it.
			final Bookmark selBm = (Bookmark) event.getArgs()[1];
			MangaService mangaService;
			switch(popMenu.id){
			case POP_MENU_SHOW_DETAIL:
				try {
					mangaService = new MangaService(this, this, selBm.getSiteId());
					mangaService.loadMangaDetail(SERVICE_GET_MG_INFO, selBm.getMangaLink(), selBm.getMangaTitle());
				} catch (Exception e) {
					showAlert(e.getMessage());
				}
				break;
			case POP_MENU_DELETE_FVR:
				AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle("Delete")
				.setMessage(String.format("Do you really want to delete bookmark \"%s\"?", selBm.getMangaTitle()));
				dlgBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// Deletes from storage first, then from the adapter's rows; if that
							// leaves no rows, the placeholder appears only on the next doFilter.
							BookmarkMng.getInstance().removeBookmark(ListFavoriteActivity.this, selBm.getId());
							// lstAllBookmark is BookmarkMng's own list, which removeBookmark
							// has already left without it, so only the adapter is updated here.
							adapter.remove(selBm);
						} catch (Exception e) {
							showAlert("Error deleting bookmark");
						}
					}
				});
				dlgBuilder.setNegativeButton("No", null);
				dlgBuilder.show();
				break;
			case POP_MENU_DOWNLOAD:
				try {
					mangaService = new MangaService(this, this, selBm.getSiteId());
					mangaService.loadMangaDetail(SERVICE_DOWNLOAD_2_SD, selBm.getMangaLink(), selBm.getMangaTitle());
				} catch (Exception e) {
					showAlert(e.getMessage());
				}
				break;
			}
			break;
		}
	}
	
	/**
	 * Runs MyBookmarkUpdater as a progress worker over the given list.
	 */
	public void startUpdateBookmarks(List<Bookmark> lstBm) {
		SysUtil.log("---------- Start update bm");
		MyBookmarkUpdater bmUpdater = new MyBookmarkUpdater(this, lstBm);
		bmUpdater.startProgress();
	}
	
	@Override
	public synchronized void doFilter(String filter) {
		adapter.clear();
		for (int i = 0; i < lstAllBookmark.size(); i++) {
			Bookmark bm = lstAllBookmark.get(i);
			if (bm != null) {
				String mgName = bm.getMangaTitle().toLowerCase();
				if (mgName.indexOf(filter.toLowerCase()) >= 0) {
					adapter.add(bm);
				}
			}
		}
		if (adapter.getCount() == 0) {
			adapter.add(bmNull);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void serviceLoadCompleted(int serviceId, Object[] data) {
		try {
			switch (serviceId) {
			case SERVICE_GET_MG_DETAIL:
				Manga manga = (Manga) data[0];
				
				if (manga.isLicensed()) {
					String msg = String.format("%s has been licensed. You may try search this manga on other sites", manga.getTitle());
					showToastByHandler(msg);
				} else {
					Intent intent = new Intent(this, ListChapterActivity.class);
					intent.putExtra("key_manga", manga);
					intent.putExtra("prev_activity", SysGlobal.ACTIVITY_BOOKMARK);
					
					// The chapter list opens only when a bookmark exists for the manga's link, and
					// it resumes at the saved chapter index, chapter link and page.
					Bookmark bm = BookmarkMng.getInstance().getBookmark(this, manga.getLink());
					if (bm != null) {
						intent.putExtra("key_page_pos", new PagePosition(bm.getChapterIdx(), bm.getChapterLink(), bm.getPageIdx()));
						startActivity(intent);
					}
				}
				break;
			case SERVICE_GET_MG_INFO:
				Manga mg = (Manga) data[0];
				// The info dialog is raised through mHandler rather than shown directly.
				Message msg = new Message();
				msg.what = MSG_SHOW_MG_INFO;
				msg.obj = mg;
				mHandler.sendMessage(msg);
				break;
			case SERVICE_DOWNLOAD_2_SD:
				Manga mg4Download2SD = (Manga) data[0];
				if (mg4Download2SD.isLicensed()) {
					String strMsg = String.format("%s has been licensed. You may try search this manga on other sites", mg4Download2SD.getTitle());
					showToastByHandler(strMsg);
				} else {
					// Download opens the chapter-check screen without any saved page position.
					Intent intent = new Intent(this, ListChapterCheckActivity.class);
					intent.putExtra("key_manga", mg4Download2SD);
					startActivity(intent);
				}
				break;
			case SERVICE_GET_CATALOG_DETAIL:
				// Opens the series list only when the paging result is not null; data[1] carries
				// the category title for that screen.
				MangaPaging mgPaging = (MangaPaging) data[0];
				String catTitle = (String)data[1];
				if (mgPaging != null) {
					Intent intent = new Intent(this, ListSeriesActivity.class);
					intent.putExtra("mg_paging", mgPaging);
					intent.putExtra("cat_title", catTitle);
					startActivity(intent);
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Progress worker that re-fetches each bookmark's manga, counts those whose chapter total
	 * grew, and reports the count when done.
	 */
	class MyBookmarkUpdater extends IProgressWorker {
		private final String title = "Scan for new chapters";
		private List<Bookmark> lstBm;
		
		
		public MyBookmarkUpdater(Context ctx, List<Bookmark> aLstBm) {
			super(ctx);
			this.setTitle(title);
			lstBm = aLstBm;
		}
				
	    @Override
	    public void onFinishUpdate() {
	    	SysUtil.log("--- Finish updated");
	    	// Clears the selection so no stale row stays highlighted after the rebuild.
	    	ListFavoriteActivity.this.selectedPosition = -1;
	    	ListFavoriteActivity.this.doFilter("");
	    }
		
	    @Override
	    public void doWork() {
	    	int countUpdate = 0;
	    	int loop = lstBm.size();
	    	// mFinished stays false for the whole loop and is set true only after it ends.
	    	mFinished = false;
	    	for (int i = 0; i < loop; i++) {
	    		try {
	    			Bookmark bm = lstBm.get(i);
	    		
	    		
	    			// Float division keeps fractions: item i=4 of 10 gives 5/10*100 = 50. The last
	    			// item would give 100, but it is held at 90 until the loop ends.
	    			int percent = (int) ((float)(i+1)/loop * 100);
	    			if (percent > 90) percent = 90;
	    			setTitle(title + String.format(" (%d/%d)", i+1, loop));
	    			setPercent(percent);
	    			setTextProgress(bm.getMangaTitle());
	    		
	    			// Checked after the progress text is updated but before the network fetch, so
	    			// the shown item is not fetched once interrupted.
	    			if (this.mInterupted) {
	    				break;
	    			}
	    	
	    			BaseCrawler crawler = SiteManager.getCrawler(bm.getSiteId());
	    			// Each bookmark uses the crawler for its own site.
	    			Manga mgUpdate = crawler.getMangaDetail(bm.getMangaLink(), bm.getMangaTitle());
	    		
	    			
	    		
	    			if (mgUpdate != null && !mgUpdate.isLicensed()) {
	    				// cache Manga for later usage
	    				SysGlobal.getInstance().getCacheManga().put(bm.getMangaLink(), mgUpdate, true);
	    				boolean changed = false;
	    				// totalChapter
	    				int totalChap = mgUpdate.getTotalChapter();
	    				// Flags only growth from a known total: 12 to 15 sets "1" and counts one
	    				// update, while a stored 0 stays 0 and is never flagged.
	    				if (totalChap > bm.getTotalChapter()) {
	    					if (bm.getTotalChapter() > 0) {
		    					bm.setTotalChapter(totalChap);
		    					bm.setUpdated("1");
		    					changed = true;
		    					countUpdate++;
	    					}
	    				}
	    			
	    				if (changed) {
	    					BookmarkMng.getInstance().updateBookmark(ListFavoriteActivity.this, bm.getId(), bm.getPageIdx(), bm.getChapterIdx(), 
	    							bm.getChapterLink(), bm.getTotalChapter(), bm.getCompletedStatus(), bm.getUpdated());
	    				}
	    			
	    				// The one-second pause follows only a successful, unlicensed fetch; null
	    				// or licensed results move straight to the next item.
	    				Thread.sleep(1000);
	    			}
	    		} catch (Exception ex) {
	    			ex.printStackTrace();
	    		}
	    	}
	    	
	    	mFinished = true;
	    	setPercent(100);
	    	setTextProgress(String.format("%d updates found", countUpdate));
	    	setTextButton("OK");
	    }
	};
	
	class BookmarkItemAdapter extends ArrayAdapter<Bookmark>{
		private MyTheme theme;
		private LayoutInflater vi;
		
		public BookmarkItemAdapter(Context context, int textViewResourceId, List<Bookmark> objects) {
			super(context, textViewResourceId, objects);
			vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			theme = MyTheme.getInstance();
		}
		
		/**
		 * Linear search by bookmark id over the current rows; returns -1 when no row has that id.
		 */
		public int getPosition(long bmId) {
			for (int i = 0; i < this.getCount(); i++) {
				Bookmark bm = getItem(i);
				if (bm.getId() == bmId) {
					return i;
				}
			}
			return -1;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			if (convertView == null) {
				convertView = vi.inflate(R.layout.li_bookmark, null);
				holder = new ViewHolder();
				holder.txtTitle = (TextView) convertView.findViewById(R.id.txtBmMangaTitle);
				holder.txtTitle.setTextColor(this.theme.colorTextMain);
				holder.txtDetail = (TextView) convertView.findViewById(R.id.txtBmDetail);
				holder.txtDetail.setTextColor(this.theme.colorTextSub);
				
				holder.imgSite = (ImageView)convertView.findViewById(R.id.imgSite);
				holder.imgCompleteStatus = (ImageView)convertView.findViewById(R.id.imgCompleteStatus);
				holder.imgUpdateStatus = (ImageView)convertView.findViewById(R.id.imgUpdateStatus);
				holder.imgDetail = (ImageView)convertView.findViewById(R.id.imgDetail);
				// Stripe color is set on inflation, but the highlight block below repaints it on
				// each bind.
				convertView.setBackgroundColor(position % 2 == 0? MyTheme.getInstance().colorItemEven : MyTheme.getInstance().colorItemOdd);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Recycled views keep the last row's background, so with highlighting on it is
			// recomputed for every position.
			if (enableHighlightSelected) {
				if (position == selectedPosition) {
					convertView.setBackgroundDrawable(MyTheme.genGradient(theme.arrColorItemSelection));
				} else {
					convertView.setBackgroundColor(position % 2 == 0? theme.colorItemEven : theme.colorItemOdd);
				}
			}
			final Bookmark bm = getItem(position);
			// Only the placeholder has a null link. Its branch clears the images and the detail
			// listener that a recycled view may still have.
			if (bm.getMangaLink() != null) {
				int pageIdx = bm.getPageIdx();
				String mangaTitle = bm.getMangaTitle();
				int chapIdx = bm.getChapterIdx();
				int totalChap = bm.getTotalChapter();
				
				holder.txtTitle.setText(mangaTitle);
				String detail;
				if (totalChap > 0) {
					// Shows 1-based numbers: chapIdx 0, pageIdx 4 and total 20 give "Chapter 1/20
					// - Page:5".
					detail = String.format("Chapter %d/%d - Page:%d", (chapIdx + 1), totalChap, pageIdx+1);
				} else {
					detail = String.format("Chapter %d - Page:%d", (chapIdx + 1), pageIdx+1);
				}
				holder.txtDetail.setText(detail);
				holder.imgSite.setImageResource(SiteManager.getSiteIcon(bm.getSiteId()));
				switch (bm.getCompletedStatus()) {
				case Manga.STATUS_COMPLETED:
					holder.imgCompleteStatus.setImageResource(R.drawable.icon_completed);
					break;
				case Manga.STATUS_INCOMPLETED:
					holder.imgCompleteStatus.setImageResource(R.drawable.icon_going);
					break;
				// Unknown status clears the icon so a recycled view does not keep another row's
				// image.
				default:
					holder.imgCompleteStatus.setImageBitmap(null);
					break;
				}
				// check update 
				if (bm.getUpdated().equals("1")) {
					holder.imgUpdateStatus.setImageResource(R.drawable.manga_updated);
				} else {
					holder.imgUpdateStatus.setImageBitmap(null);
				}
				holder.imgDetail.setImageResource(R.drawable.pop_manga_detail);
				// A new listener per bind captures this row's bookmark, so a recycled view never
				// opens the previous row's menu.
				holder.imgDetail.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						showItemMenuAction(bm);						
					}
				});
			} else {
				holder.txtTitle.setText("No bookmarks");
				holder.txtDetail.setText("");
				holder.imgSite.setImageBitmap(null);
				holder.imgCompleteStatus.setImageBitmap(null);
				holder.imgUpdateStatus.setImageBitmap(null);
				holder.imgDetail.setImageBitmap(null);
				holder.imgDetail.setOnClickListener(null);
			}
			
			return convertView;
		}
		
		class ViewHolder {
			public TextView txtTitle;
			public TextView txtDetail;
			
			public ImageView imgSite;
			public ImageView imgCompleteStatus; // complete or not
			public ImageView imgUpdateStatus; //updated new chapter
			public ImageView imgDetail;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
