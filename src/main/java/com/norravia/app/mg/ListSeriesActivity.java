/*
 * Shows one page at a time of a paged list of manga series for one site and category, taken from a
 * MangaPaging passed in the launching intent. List taps, long presses and popup-menu picks become
 * MangaService requests or bookmark changes. Pages the paging object already holds are shown at
 * once; a missing page is fetched, stored back into the paging object, and goToPage runs again.
 * Service results arrive in serviceLoadCompleted and either go through a Handler, which rebuilds
 * the adapter or shows dialogs, or start chapter screens. mLstManga holds the full current page,
 * while the adapter holds its own list that filtering clears and refills.
 */
package com.norravia.app.mg;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentalix.manga.reader.R;
import com.fentalix.mg.base.ActionEvent;
import com.fentalix.mg.base.BaseListItemPagingActivity;
import com.fentalix.mg.common.MyTheme;
import com.fentalix.mg.common.SysGlobal;
import com.fentalix.mg.control.PopMenuItem;
import com.fentalix.mg.dialog.MangaInfoDialog;
import com.fentalix.mg.dialog.MenuPopupDialog;
import com.fentalix.mg.scrawler.SiteManager;
import com.fentalix.mg.scrawler.entities.ListManga;
import com.fentalix.mg.scrawler.entities.Manga;
import com.fentalix.mg.scrawler.entities.MangaPaging;
import com.fentalix.mg.service.MangaService;
import com.fentalix.mg.sql.BookmarkMng;

import java.util.ArrayList;
import java.util.List;

/**
 * Events reach onActionPerform by type: 0 carries a menu id, 1 carries a Manga, 3 carries a Manga
 * and its row View at index 2, and 4 carries a PopMenuItem, a Manga and a View.
 */
public class ListSeriesActivity extends BaseListItemPagingActivity {
	private Handler mHandler;
	private MangaPaging mMgPaging;
	private String catTitle;
	private MangaItemAdapter adapter;
	private ListManga mLstManga = new ListManga();
	private AlertDialog.Builder dlgBuilder;
	private MenuItem mnuShowHideFilter;
	
	/**
	 * Taken from the paging object; it decides between offline and online tips and between online
	 * and offline service requests.
	 */
	private int mSiteId;
	
	/**
	 * ShowMangaMenuOption picks one of these four menus by whether the manga is offline and
	 * whether it is already bookmarked.
	 */
	private MenuPopupDialog dlgMenuBm;
	private MenuPopupDialog dlgMenuOfflineBm;
	private MenuPopupDialog dlgMenuUnBm;
	private MenuPopupDialog dlgMenuOfflineUnBm;
	
	/**
	 * Request ids handed to MangaService and returned as serviceId to serviceLoadCompleted, which
	 * switches on them.
	 */
	private final int SERVICE_GET_MG_CHAPTER = 1;
	private final int SERVICE_GET_PAGE = 2;
	private final int SERVICE_GET_MG_INFO = 3;
	private final int SERVICE_GET_MG_OFFLINE = 4;
	private final int SERVICE_DELETE_OFFLINE = 5;
	private final int SERVICE_DELETE_CHAPTER_OFFLINE = 6;
	
	/**
	 * Option menu ids, compared against the menu id in event type 0.
	 */
	private final int MENU_SHOW_HIDE_FILTER = 0;
	private final int MENU_GO_HOME = 1;
	private final int MENU_SETTING = 2;
	
	/**
	 * Popup item ids, compared against PopMenuItem.id in event type 4.
	 */
	private final int POP_MENU_SHOW_DETAIL = 0;
	private final int POP_MENU_BOOK_MARK = 1;
	private final int POP_MENU_UN_BOOK_MARK = 2;
	private final int POP_MENU_DOWNLOAD = 3;
	private final int POP_MENU_DEL_OFFLINE = 4;
	private final int POP_MENU_DEL_CHAPTER_OFFLINE = 5;
	
	/**
	 * Message codes for mHandler, used so list and dialog updates run on the thread that created
	 * the Handler.
	 */
	private final int MSG_SHOW_MG_PAGE = 1;
	private final int MSG_SHOW_MG_INFO = 2;
	private final int MSG_DEL_OFFLINE = 3;
	
	/**
	 * A manga with an empty link is the "No items" placeholder row; every tap, long press and
	 * popup handler skips a manga whose link is empty.
	 */
	private Manga mgNull = new Manga();
	private int mOpenFrom = SysGlobal.ACTIVITY_NULL;
	
	private final String MSG_TIP = "Long press on manga to open action menu";
	private final String MSG_GUIDE_OFFLINE = "Long press on manga. Select \"Download\""+
											"  to download to sd card";
	
	/** Called when the activity is first created. */
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        // The empty link is what marks mgNull as the placeholder, so it must be set before
        // doFilter can add it.
        mgNull.setLink("");
        initPopupMenu();
        dlgBuilder = new AlertDialog.Builder(this)
         .setIcon(android.R.drawable.ic_dialog_alert)
         .setTitle("Confirm");
        
        // The Handler must exist before goToPage(1) below, because a page already held by the
        // paging object is shown by sending MSG_SHOW_MG_PAGE to it.
        mHandler = new Handler() {
        	@Override
            public void handleMessage(Message msg) {
        		switch(msg.what) {
        		case MSG_SHOW_MG_PAGE:
        			// The adapter is built on mLstManga.clone() rather than mLstManga itself,
        			// because ArrayAdapter edits the list it is given, and doFilter clears the
        			// adapter and then refills it from mLstManga.
        			adapter = new MangaItemAdapter(ListSeriesActivity.this, R.layout.li_series, (ListManga)mLstManga.clone());
            		showTips();
            		setListAdapter(adapter);
            		reloadPagingLabel();
        			break;
        		case MSG_SHOW_MG_INFO:
        			Manga mg = (Manga) msg.obj;
        			MangaInfoDialog dlg = new MangaInfoDialog(ListSeriesActivity.this, mg.getSiteId());
        			dlg.setManga(mg);
        			dlg.show();
        			break;
        		case MSG_DEL_OFFLINE:
        			Manga mgDel = (Manga) msg.obj;
        			// The deleted manga is removed from the page's list and from the list shown on
        			// screen, and its bookmark is dropped, so a deleted offline manga does not stay
        			// in favorites.
        			mLstManga.remove(mgDel);
        			adapter.remove(mgDel);
        			BookmarkMng.getInstance().removeBookmark(ListSeriesActivity.this,mgDel.getLink());
        		}
        	}
        };
        
        // Any failure while reading the extras or starting the first page is caught and only
        // printed, leaving the screen without a list.
        try {
        	mMgPaging = (MangaPaging)bundle.getSerializable("mg_paging");
        	catTitle = bundle.getString("cat_title");
        	mSiteId = mMgPaging.getSiteId();
        	if(bundle.containsKey("prev_activity")){
        		mOpenFrom = bundle.getInt("prev_activity");
        	}
        	// An empty category title shows only the site title; otherwise both are joined, for
        	// example "SiteTitle - Action".
        	if("".equals(catTitle)){
        		setTitle(SiteManager.getSiteTitle(mMgPaging.getSiteId()));
        	} else {
        		setTitle(SiteManager.getSiteTitle(mMgPaging.getSiteId()) +" - "+ catTitle);
        	}
            // The list always starts at page 1, whatever page the passed paging object was on.
            currentPage = 1;
        	totalPage = mMgPaging.getTotalPage();
        	mMgPaging.setCurrentPage(1);
        	goToPage(1);
        	reloadPagingLabel();
        	// With zero or one page there is nothing to page through, so the paging bar is hidden.
        	if(totalPage<=1){
        		layoutPaging.setVisibility(View.GONE);
        	}
        	if(totalPage==1 && mSiteId==SiteManager.SITE_MANGA_OFFLINE){
        		ListManga lstMg = mMgPaging.getListMangaOfPage(1);
        		if(lstMg==null || lstMg.size()==0){
        			setTip(MSG_TIP);
        		}
        	}
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
    }
    
    /**
     * On the offline site, a single empty page means nothing has been downloaded yet, so the
     * download guide is shown; every other case shows the long-press tip.
     */
    private void showTips(){
    	if(mSiteId != SiteManager.SITE_MANGA_OFFLINE){
			setTip(MSG_TIP);
		} else {
    		ListManga lstMg = mMgPaging.getListMangaOfPage(1);
    		
    		if(totalPage==1 && (lstMg==null || lstMg.size()==0)){
				setTip(MSG_GUIDE_OFFLINE);
			} else {
				setTip(MSG_TIP);
			}
    	}
    }
    
    /**
     * Each of the four menus gets a new item list, so no two dialogs share one list; offline menus
     * offer delete actions where online menus offer detail and download.
     */
    private void initPopupMenu(){
    	List<PopMenuItem> lstMenuItem;
    	String title = "Menu";
    	lstMenuItem = new ArrayList<PopMenuItem>();
    	lstMenuItem.add(new PopMenuItem(POP_MENU_BOOK_MARK,"Add to favorite", R.drawable.pop_favorite));
    	lstMenuItem.add(new PopMenuItem(POP_MENU_SHOW_DETAIL,"Detail", R.drawable.pop_manga_detail));
    	lstMenuItem.add(new PopMenuItem(POP_MENU_DOWNLOAD,"Download",R.drawable.pop_download));
		dlgMenuBm = new MenuPopupDialog(this,
    					title,
    					lstMenuItem,
    					this);
		
		lstMenuItem = new ArrayList<PopMenuItem>();
		lstMenuItem.add(new PopMenuItem(POP_MENU_UN_BOOK_MARK,"Remove from favorite", R.drawable.pop_un_favorite));
		lstMenuItem.add(new PopMenuItem(POP_MENU_SHOW_DETAIL,"Detail", R.drawable.pop_manga_detail));
		lstMenuItem.add(new PopMenuItem(POP_MENU_DOWNLOAD,
	    				"Download",
	    				R.drawable.pop_download));
		dlgMenuUnBm = new MenuPopupDialog(this,
    					title,
    					lstMenuItem,
    					this);
		
		lstMenuItem = new ArrayList<PopMenuItem>();
    	lstMenuItem.add(new PopMenuItem(POP_MENU_BOOK_MARK,"Add to favorite", R.drawable.pop_favorite));
    	lstMenuItem.add(new PopMenuItem(POP_MENU_DEL_OFFLINE,"Delete", R.drawable.pop_del_folder));
    	lstMenuItem.add(new PopMenuItem(POP_MENU_DEL_CHAPTER_OFFLINE,"Delete chapters...", R.drawable.pop_del_folder));
		dlgMenuOfflineBm = new MenuPopupDialog(this,
    					title,
    					lstMenuItem,
    					this);
		
		lstMenuItem = new ArrayList<PopMenuItem>();
		lstMenuItem.add(new PopMenuItem(POP_MENU_UN_BOOK_MARK,"Remove from favorite", R.drawable.pop_un_favorite));
		lstMenuItem.add(new PopMenuItem(POP_MENU_DEL_OFFLINE,"Delete", R.drawable.pop_del_folder));
		lstMenuItem.add(new PopMenuItem(POP_MENU_DEL_CHAPTER_OFFLINE,"Delete chapters...", R.drawable.pop_del_folder));
		dlgMenuOfflineUnBm = new MenuPopupDialog(this,
							title,
							lstMenuItem,
							this);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The filter item is kept in a field so onActionPerform can switch its title between "Show
		// Filter" and "Hide Filter".
		super.onCreateOptionsMenu(menu);
		addMenu(menu, MENU_GO_HOME, "Home", R.drawable.menu_home);
		mnuShowHideFilter = addMenu(menu, MENU_SHOW_HIDE_FILTER, "Show Filter", R.drawable.menu_filter);		
		addMenu(menu, MENU_SETTING, "Settings", R.drawable.menu_settings);
		return true;
	}
	
	@Override
	public void onActionPerform(ActionEvent event) {
		int eventType = event.getEventType();
		switch (eventType) {
		case 0:
			int menuId = ((Integer) event.getArgs()[0]).intValue();
    		if(menuId == MENU_SHOW_HIDE_FILTER){
				toggleShowHideFilter();
				// After toggling, the title names the action the next tap will perform.
				mnuShowHideFilter.setTitle(showFilter?"Hide Filter":"Show Filter");
			} else if(menuId == MENU_GO_HOME) {
				Intent intent = new Intent(this, HomeActivity.class);
				// CLEAR_TOP together with finish() returns to the existing home screen instead of
				// stacking a new one on this list.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("key_prev_atv", "abc");
				startActivity(intent);
				finish();
			} else if(menuId == MENU_SETTING){
				startActivity(new Intent(this, SettingActivity.class));
			}
			break;
    	// A row tap loads the manga detail; serviceLoadCompleted then opens the chapter list, or
    	// shows a toast if the manga is licensed.
    	case 1:
    		Manga manga = (Manga)event.getArgs()[0];
    		
    		if(!manga.getLink().equals("")){
    			new MangaService(this,this,mSiteId).loadMangaDetail(SERVICE_GET_MG_CHAPTER, manga.getLink(), manga.getTitle());
    		}
    		break;
    	case 3:
    		Manga mg = (Manga)event.getArgs()[0];
    		View v = (View)event.getArgs()[2];
    		if(!mg.getLink().equals("")){
    			ShowMangaMenuOption(mg,v);
    		}
    		break;
    	// The Manga and View here are the tag and tag2 set on the dialog by ShowMangaMenuOption
    	// before it was shown.
    	case 4:
    		PopMenuItem popMenu = (PopMenuItem)event.getArgs()[0];
    		final Manga mgPopMenu = (Manga)event.getArgs()[1];
    		final View view = (View)event.getArgs()[2];
    		if(!mgPopMenu.getLink().equals("")){
    			switch(popMenu.id){
    			case POP_MENU_SHOW_DETAIL:
            		new MangaService(this,this,mSiteId).loadMangaDetail(SERVICE_GET_MG_INFO, mgPopMenu.getLink(), mgPopMenu.getTitle());
            		break;
    			case POP_MENU_BOOK_MARK:
            		BookmarkMng.getInstance().addBookmark(this,mgPopMenu);
            		// Only the tapped row's icon is updated, through its ViewHolder, instead of
            		// redrawing the whole list; a view without a ViewHolder tag is left unchanged.
            		Object tag = view.getTag();
					if(tag instanceof MangaItemAdapter.ViewHolder){
						MangaItemAdapter.ViewHolder holder = (MangaItemAdapter.ViewHolder)tag;
						holder.imgBookmarkStatus.setImageResource(R.drawable.book_bm);
					}
            		break;
    			case POP_MENU_UN_BOOK_MARK:
            		BookmarkMng.getInstance().removeBookmark(this,mgPopMenu.getLink());
            		tag = view.getTag();
					if(tag instanceof MangaItemAdapter.ViewHolder){
    					MangaItemAdapter.ViewHolder holder = (MangaItemAdapter.ViewHolder)tag;
						holder.imgBookmarkStatus.setImageBitmap(null);
    				}
            		break;
    			case POP_MENU_DOWNLOAD:
    				new MangaService(this,this,mSiteId).loadMangaDetail(SERVICE_GET_MG_OFFLINE, mgPopMenu.getLink(), mgPopMenu.getTitle());
    				break;
    			case POP_MENU_DEL_OFFLINE:
    				final Manga mgDel = (Manga)event.getArgs()[1];
            		dlgBuilder.setMessage(String.format("Do you really want to delete folder \"%s\"?",mgPopMenu.getTitle()));
                	// dlgBuilder is shared, so each delete request replaces its message and Yes
                	// listener; the service uses the manga's own site id, and its result comes
                	// back as SERVICE_DELETE_OFFLINE.
                	dlgBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        	try{
                        		MangaService mgService = new MangaService(ListSeriesActivity.this,ListSeriesActivity.this,mgDel.getSiteId());
                        		mgService.deleteOfflineManga(SERVICE_DELETE_OFFLINE, mgDel);
                        	} catch(Exception ex){
                        		showAlert("Error deleting folder");
                        	}
                        }
                    });
                	dlgBuilder.setNegativeButton("No", null);
                	dlgBuilder.show();
                	
                	break;
    			case POP_MENU_DEL_CHAPTER_OFFLINE:
    				final Manga delManga = (Manga)event.getArgs()[1];
    				if(!delManga.getLink().equals("")){
    					// Details are loaded first so that the chapter check screen can open in
    					// delete mode with the full chapter list.
    					new MangaService(this,this,mSiteId).loadMangaDetail(SERVICE_DELETE_CHAPTER_OFFLINE, delManga.getLink(), delManga.getTitle());
    				}
    				break;
    			}
    		}
    		break;
		}
	}
	
	/**
	 * A null manga or the placeholder opens no menu; otherwise the menu matches the manga's site
	 * and its current bookmark state.
	 */
	private void ShowMangaMenuOption(Manga manga, View viewListItem){
		if(manga!=null && !manga.getLink().equals("")){
			if(manga.getSiteId() == SiteManager.SITE_MANGA_OFFLINE){
				if(BookmarkMng.getInstance().isBookmark(this,manga.getLink())){
					dlgMenuOfflineUnBm.setTag(manga);
					dlgMenuOfflineUnBm.setTag2(viewListItem);
					dlgMenuOfflineUnBm.show();
				} else {
					dlgMenuOfflineBm.setTag(manga);
					dlgMenuOfflineBm.setTag2(viewListItem);
					dlgMenuOfflineBm.show();
				}
			} else {
				if(BookmarkMng.getInstance().isBookmark(this,manga.getLink())){
					dlgMenuUnBm.setTag(manga);
					dlgMenuUnBm.setTag2(viewListItem);
					dlgMenuUnBm.show();
				} else {
					dlgMenuBm.setTag(manga);
					dlgMenuBm.setTag2(viewListItem);
					dlgMenuBm.show();
				}
			}
		}
	}

	@Override
	public void doFilter(String filter) {
		// The shown rows are rebuilt from the full page with a case-insensitive substring match;
		// for example, filter "MOON" keeps "Blue Moon". An empty filter keeps every title, because
		// indexOf("") returns 0.
		adapter.clear();
		for(int i=0;i<mLstManga.size();i++){
			Manga manga = mLstManga.get(i);
			String title = manga.getTitle().toLowerCase();
			if(title.indexOf(filter.toLowerCase())>=0){
				adapter.add(manga);
			}
		}
		// When nothing matches, the placeholder row is added, except that an empty filter on a
		// single-page offline list shows the tip and leaves the list empty.
		if(adapter.getCount()==0){
			if(filter.equals("") && totalPage==1 && mSiteId == SiteManager.SITE_MANGA_OFFLINE){
				setTip(MSG_TIP);
			} else {
				adapter.add(mgNull);
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void goToPage(int page) {
		super.goToPage(page);
		// A page the paging object holds is shown at once: currentPage and mLstManga are set
		// before the message is sent so the Handler builds the adapter from this page. Otherwise
		// the page is requested using the paging tag and category title, and serviceLoadCompleted
		// stores it and calls goToPage again.
		ListManga lstMg = mMgPaging.getListMangaOfPage(page);
		if(lstMg != null){
			currentPage = page;
			Message msg = new Message();
			msg.what = MSG_SHOW_MG_PAGE;
			mLstManga = lstMg;
			mHandler.sendMessage(msg);
		} else {
			new MangaService(this,this,mSiteId).loadMangaCatalogPage(SERVICE_GET_PAGE, (String)mMgPaging.getTag(), catTitle, page);
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		// When opened from the bookmark screen, Back goes to the favorites list with CLEAR_TOP and
		// returns true without calling super, so the default Back handling does not run.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if(mOpenFrom == SysGlobal.ACTIVITY_BOOKMARK){
				Intent intent = new Intent(this, ListFavoriteActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} else {
				handled = super.onKeyDown(keyCode, event);
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public void serviceLoadCompleted(int serviceId, Object[] args) {
		try{
			// Results that change the list or show a dialog are passed to mHandler, while results
			// that only start another activity do so here.
			switch(serviceId) {
			case SERVICE_GET_MG_CHAPTER:
				Manga manga = (Manga)args[0];
				// A licensed manga does not open its chapter list; the user is told to look for it
				// on another site.
				if(manga.isLicensed()){
					String msg = String.format("%s has been licensed. "+
								"You may try search this manga on other sites",manga.getTitle());
					showToastByHandler(msg);
				} else {
					Intent intent = new Intent(this, ListChapterActivity.class);
					intent.putExtra("key_manga", manga);
					startActivity(intent);
				}
				break;
			case SERVICE_GET_PAGE:
				// The fetched page is stored before goToPage is called again, so that this time it
				// finds the page and shows it.
				int page = (Integer)args[0];
				ListManga lstMg = (ListManga)args[1];
				mMgPaging.putListManga(page, lstMg);
				goToPage(page);
				break;
			case SERVICE_GET_MG_INFO:
				Manga mg = (Manga)args[0];
				Message msg = new Message();
				msg.what = MSG_SHOW_MG_INFO;
				msg.obj = mg;
				mHandler.sendMessage(msg);
				break;
			case SERVICE_GET_MG_OFFLINE:
				Manga mgOffline = (Manga)args[0];
				if(mgOffline.isLicensed()){
					String strMsg = String.format("%s has been licensed. "+
							"You may try search this manga on other sites",mgOffline.getTitle());
					showToastByHandler(strMsg);
				} else {
					Intent intent = new Intent(this, ListChapterCheckActivity.class);
					intent.putExtra("key_manga", mgOffline);
					startActivity(intent);
				}
				break;
			case SERVICE_DELETE_OFFLINE:
				Manga mgDel = (Manga)args[0];
				msg = new Message();
				msg.what = MSG_DEL_OFFLINE;
				msg.obj = mgDel;
				mHandler.sendMessage(msg);
				break;
			case SERVICE_DELETE_CHAPTER_OFFLINE:
				Manga mgDelChapters = (Manga)args[0];
				// Unlike SERVICE_GET_MG_OFFLINE, this opens the chapter check screen with key_mode
				// set to delete mode.
				Intent intent = new Intent(this, ListChapterCheckActivity.class);
				intent.putExtra("key_manga", mgDelChapters);
				intent.putExtra("key_mode", ListChapterCheckActivity.OFF_MODE_DELETE);
				startActivity(intent);
			}
		} catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Builds list rows, reusing recycled views through a ViewHolder stored as the view tag.
	 */
	class MangaItemAdapter extends ArrayAdapter<Manga> {
		 private LayoutInflater vi;
		 
		 public MangaItemAdapter(Context context, int viewResId, ListManga list) {
	    	super(context,viewResId,list);
	  		vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	     }
		 
		 @Override
		 public View getView(final int position, View convertView, ViewGroup parent) {
			final Manga manga;
	  		ViewHolder holder;
	  		View v;
	  		if(convertView == null){
	  			v = vi.inflate(R.layout.li_series, null);
	  			holder = new ViewHolder();
	    		holder.txtTitle = (TextView)v.findViewById(R.id.txtMgTitle);
	    		holder.txtChapInfo = (TextView)v.findViewById(R.id.txtChapInfo);
	    		holder.imgCompleteStatus = (ImageView)v.findViewById(R.id.imgCompleteStatus);
	    		holder.imgBookmarkStatus = (ImageView)v.findViewById(R.id.imgBookmarkStatus);
				holder.imgDetail = (ImageView)v.findViewById(R.id.imgDetail);
				holder.txtTitle.setTextColor(MyTheme.getInstance().colorTextMain);
				holder.txtChapInfo.setTextColor(MyTheme.getInstance().colorTextSub);
	    		v.setTag(holder);
	  		} else {
	  			v = convertView;
	  			holder = (ViewHolder)v.getTag();
	  		}
	  		// The selected row gets a gradient, and other rows alternate colors: position 0 uses
	  		// the even color and position 1 the odd one.
	  		if(position == selectedPosition){
	  			v.setBackgroundDrawable(MyTheme.genGradient(MyTheme.getInstance().arrColorItemSelection));
	  		} else {
	  			v.setBackgroundColor(position%2 == 0?
	  					MyTheme.getInstance().colorItemEven:MyTheme.getInstance().colorItemOdd);
	  		}
	  		manga = getItem(position);
	  		if(!manga.getLink().equals("")){
	  			holder.txtTitle.setText(manga.getTitle());
	  			holder.txtChapInfo.setText(manga.getChapterInfo());
	  			// Any status other than completed or ongoing clears the icon, since a recycled
	  			// view may still show an earlier row's icon.
	  			switch(manga.getCompletedStatus()){
		  			case Manga.STATUS_COMPLETED:
		  				holder.imgCompleteStatus.setImageResource(R.drawable.icon_completed);
		  				break;
		  			case Manga.STATUS_INCOMPLETED:
		  				holder.imgCompleteStatus.setImageResource(R.drawable.icon_going);
		  				break;
		  			default:
		  				holder.imgCompleteStatus.setImageBitmap(null);
	  			}
	  			
	  			boolean bBookmarked = BookmarkMng.getInstance().isBookmark(ListSeriesActivity.this,manga.getLink());
	  			if(bBookmarked){
					holder.imgBookmarkStatus.setImageResource(R.drawable.book_bm);
				} else {
					holder.imgBookmarkStatus.setImageBitmap(null);
				}
	  			holder.imgDetail.setImageResource(R.drawable.pop_manga_detail);
	  			// A final copy of the row view lets the detail icon open the same popup menu as a
	  			// long press, which updates this row's bookmark icon.
	  			final View tmpView = v;
	  			holder.imgDetail.setOnClickListener(new View.OnClickListener() {
	    				public void onClick(View view) {
	    					ShowMangaMenuOption(manga, tmpView);
	    				}
	    		});
	  		} else {
	  			// The placeholder row clears every field, including the detail icon and its
	  			// listener, because the view may be recycled from a real row.
	  			holder.txtTitle.setText("No items");
	  			holder.txtChapInfo.setText("");
	  			holder.imgCompleteStatus.setImageBitmap(null);
	  			holder.imgBookmarkStatus.setImageBitmap(null);
	  			holder.imgDetail.setImageBitmap(null);
	  			holder.imgDetail.setOnClickListener(null);
	  		}
	  		return v;
	  	}//getView
		 
	  	/**
	  	 * Caches the row's child views; onActionPerform also reads it from the view tag to change
	  	 * the bookmark icon in place.
	  	 */
	  	class ViewHolder {
	  		public TextView txtTitle;
	  		public TextView txtChapInfo;
	  		public ImageView imgCompleteStatus;
	  		public ImageView imgBookmarkStatus;
	  		public ImageView imgDetail;
	  	}
	}
}
