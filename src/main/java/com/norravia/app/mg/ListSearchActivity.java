/*
 * Shows one site's manga search results as a paged list with a search bar, a title filter and
 * popup menus for each item. onCreate reads a MangaPaging from the intent extras, adds the search
 * bar and loads page 1. goToPage shows a cached page through mHandler, or asks MangaService to
 * fetch it; serviceLoadCompleted stores the fetched page and calls goToPage again. mLstManga holds
 * the page on screen and is shared by the handler that builds the adapter and by doFilter. Clicks,
 * long presses and popup choices arrive through onActionPerform and start the detail, bookmark or
 * download flows.
 */
package com.norravia.app.mg;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fentalix.manga.reader.R;
import com.fentalix.mg.base.ActionEvent;
import com.fentalix.mg.base.BaseListItemPagingActivity;
import com.fentalix.mg.common.MyTheme;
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

public class ListSearchActivity extends BaseListItemPagingActivity{

	/**
	 * Passed to setTip once, during onCreate.
	 */
	private static final String MSG_TIP = "Long press on manga to open action menu";
	
	private EditText txtSearch;
	/**
	 * Taken from the paging object, so every MangaService created here, including one for a new
	 * search, targets the same site.
	 */
	private int mSiteId;
	private MangaItemAdapter adapter;
	/**
	 * Holds the search term in its tag and caches result pages by number; a finished new search
	 * replaces it entirely.
	 */
	private MangaPaging mMgPaging;
	private MenuItem mnuShowHideFilter;
	
	/**
	 * Unfiltered items of the page on screen; the adapter holds a clone, so doFilter can clear and
	 * refill the adapter from this list without losing entries.
	 */
	private ListManga mLstManga = new ListManga();
	/**
	 * dlgMenuBm offers "Add to favorite" and dlgMenuUnBm offers "Remove from favorite";
	 * ShowMangaMenuOption picks one by the manga's current bookmark state.
	 */
	private MenuPopupDialog dlgMenuBm;
	private MenuPopupDialog dlgMenuUnBm;
	private Handler mHandler;	
	
	/**
	 * Request ids handed to MangaService and returned to serviceLoadCompleted to tell results
	 * apart; GET_MG_DETAIL, GET_MG_INFO and GET_MG_OFFLINE all use loadMangaDetail but lead to
	 * different screens.
	 */
	private final int SERVICE_GET_MG_DETAIL = 1;
	private final int SERVICE_GET_SEARCH_PAGE = 2;
	private final int SERVICE_SEARCH = 3;
	private final int SERVICE_GET_MG_INFO= 4;
	private final int SERVICE_GET_MG_OFFLINE= 5;
	
	//Menu Id
	private final int MENU_SHOW_HIDE_FILTER = 0;
	private final int MENU_GO_HOME = 1;
	private final int MENU_SETTING = 2;
	private final int MENU_SHOW_DOWNLOAD = 5;
	
	//Message id
	private final int MSG_SHOW_SEARCH_PAGE = 1;
	private final int MSG_SHOW_MG_INFO= 2;
	
	//Menu popup id
	private final int POP_MENU_SHOW_DETAIL = 0;
	private final int POP_MENU_BOOK_MARK = 1;
	private final int POP_MENU_UN_BOOK_MARK = 2;
	private final int POP_MENU_DOWNLOAD = 3;	
	
	/**
	 * Placeholder row shown as "No items" when a list is empty; every click, long press and popup
	 * path skips items whose link is empty, so the placeholder never triggers an action.
	 */
	private Manga mgNull = new Manga();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    Bundle bundle = getIntent().getExtras();
	    
	    // Must be set before any list is shown, because getView and the event handlers call
	    // getLink().equals on every item, including this one.
	    mgNull.setLink("");
	    
	    initPopupMenu();
	    
	    setTip(MSG_TIP);
	    
		// A Handler built without a Looper binds to the thread running onCreate, so replacing the
		// adapter and showing the info dialog run on that thread.
		mHandler = new Handler() {
		    @Override
		    public void handleMessage(Message msg) {
		        switch (msg.what) {
		            case MSG_SHOW_SEARCH_PAGE:
		            	// The adapter gets a clone so that doFilter's clear and add calls change
		            	// only the adapter's copy, never mLstManga.
		            	adapter = new MangaItemAdapter(ListSearchActivity.this, R.layout.li_series, (ListManga)mLstManga.clone());
		            	// An empty page still shows one row: the placeholder.
		            	if(mLstManga.size() == 0)
		            		adapter.add(mgNull);
		            	setListAdapter(adapter);
		            	
		            	reloadPagingLabel();
		                break;
		            case MSG_SHOW_MG_INFO:
		            	Manga mg = (Manga)msg.obj;
		            	MangaInfoDialog dlg = new MangaInfoDialog(ListSearchActivity.this, mg.getSiteId());
		            	dlg.setManga(mg);
		            	dlg.show();
		            	break;
		        }
		    }
		};		
	    
		//Search bar
		LinearLayout layoutMain = (LinearLayout)findViewById(R.id.layoutMain);
		if(layoutMain != null){
			LinearLayout layoutSearch = new LinearLayout(this);
			layoutSearch.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			layoutSearch.setOrientation(LinearLayout.HORIZONTAL);
			layoutSearch.setGravity(Gravity.CENTER_VERTICAL);
			layoutSearch.setBackgroundDrawable(MyTheme.genGradient(MyTheme.getInstance().arrColorSearch));
			layoutSearch.setPadding(1, 4, 1, 0);						
			
			txtSearch = new EditText(this);			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1f);
			txtSearch.setLayoutParams(params);
			txtSearch.setSingleLine(true);
			txtSearch.setHint("Search");
			
			Button btnSearch= new Button(this);
			btnSearch.setText("Search");
			btnSearch.setOnClickListener(new OnClickListener()			
			{
				public void onClick(View v) {
					String input = txtSearch.getText().toString();
					// Empty input is ignored; input that is only whitespace still starts a search.
					if(!input.equals(""))
						doSearchManga(input);
				}
			});
			
			layoutSearch.addView(txtSearch);
			layoutSearch.addView(btnSearch);
			
			// Inserted as the fourth child of layoutMain; addView with an index larger than the
			// current child count throws, so the layout must already have at least three children.
			layoutMain.addView(layoutSearch, 3);
		}		
	    	    
	    // Any exception here, such as null extras, is only logged and leaves the list empty;
	    // txtSearch exists only when layoutMain was found.
	    try
	    {
	    	mMgPaging = (MangaPaging)bundle.getSerializable("mg_paging");
	    	mSiteId = mMgPaging.getSiteId();
	    	setTitle(SiteManager.getSiteTitle(mMgPaging.getSiteId()) + " - " + "Search");
	    	// The paging tag carries the search term, shown back in the search box.
	    	txtSearch.setText((String)mMgPaging.getTag());
	    	loadMangaPaging(mMgPaging);
	    }catch(Exception ex)
	    {
	    	ex.printStackTrace();
	    }
	    
	    
	    if(listView != null)
	    	listView.requestFocus();
	}
	
	/**
	 * Both menus use the same ids for Detail and Download, so onActionPerform handles those
	 * choices the same way whichever menu was shown.
	 */
	private void initPopupMenu(){
		String menuTitle = "Menu";
		List<PopMenuItem> lstMenuItem = new ArrayList<PopMenuItem>();
	    lstMenuItem.add(new PopMenuItem(POP_MENU_BOOK_MARK, "Add to favorite", R.drawable.pop_favorite));
	    lstMenuItem.add(new PopMenuItem(POP_MENU_SHOW_DETAIL, "Detail", R.drawable.pop_manga_detail));	    
	    lstMenuItem.add(new PopMenuItem(POP_MENU_DOWNLOAD, "Download", R.drawable.pop_download));
	    dlgMenuBm = new MenuPopupDialog(this, menuTitle, lstMenuItem, this);	    
	    
	    lstMenuItem = new ArrayList<PopMenuItem>();
	    lstMenuItem.add(new PopMenuItem(POP_MENU_UN_BOOK_MARK, "Remove from favorite", R.drawable.pop_un_favorite));
	    lstMenuItem.add(new PopMenuItem(POP_MENU_SHOW_DETAIL, "Detail", R.drawable.pop_manga_detail));	    
	    lstMenuItem.add(new PopMenuItem(POP_MENU_DOWNLOAD, "Download", R.drawable.pop_download));    
	    dlgMenuUnBm = new MenuPopupDialog(this, menuTitle, lstMenuItem, this);
	}
	
	/**
	 * Resets both page counters to 1 and takes totalPage from the paging object. goToPage(1)
	 * either shows the cached page through the handler or starts a fetch, so reloadPagingLabel
	 * runs here and again once the page is displayed.
	 */
	private void loadMangaPaging(MangaPaging mgPaging){
		this.currentPage = 1;
		this.currentDisplayPage = 1;
	    this.totalPage = mgPaging.getTotalPage();
	    
	    mgPaging.setCurrentPage(1);	 
	    goToPage(1);
	    
	    reloadPagingLabel();
	}
	
	/**
	 * The result comes back as SERVICE_SEARCH carrying a new MangaPaging, which replaces mMgPaging
	 * and restarts at page 1.
	 */
	private void doSearchManga(String input){
    	MangaService mangaService = new MangaService(this, this, mSiteId);    	
    	mangaService.loadSearchPaging(SERVICE_SEARCH, input);
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		addMenu(menu, MENU_GO_HOME, "Home", R.drawable.menu_home);
		// The reference is kept so the item's title can switch between "Show Filter" and "Hide
		// Filter" when the filter is toggled.
		mnuShowHideFilter = addMenu(menu, MENU_SHOW_HIDE_FILTER, "Show Filter", R.drawable.menu_filter);
		addMenu(menu, MENU_SHOW_DOWNLOAD, "Downloader", R.drawable.menu_downloader);
		addMenu(menu, MENU_SETTING, "Settings", R.drawable.menu_settings);
	 
		return true;
	}	
		
	@Override
	public void onActionPerform(ActionEvent event) {
		int eventType = event.getEventType();
		
		switch(eventType){
		case 0: //Option menu
			int menuId = (Integer)(event.getArgs()[0]);
			if(menuId == MENU_SHOW_HIDE_FILTER){
				toggleShowHideFilter();
				mnuShowHideFilter.setTitle(showFilter ? "Hide Filter" : "Show Filter");
			}else if(menuId == MENU_GO_HOME){
    			Intent intent = new Intent(this, HomeActivity.class); 
                // CLEAR_TOP removes the activities above an existing HomeActivity, and finish
                // closes this one as well.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    intent.putExtra("key_prev_atv", "abc");
                startActivity(intent);
                finish();
			}
			else if(menuId == MENU_SETTING){
				Intent intent = new Intent(this, SettingActivity.class); 
                startActivity(intent);
			}
			else if(menuId == MENU_SHOW_DOWNLOAD){
				Intent intent = new Intent(this, DownloaderActivity.class); 
                startActivity(intent);
			}				
			break;
		case 3: //Long click on item
			Manga mg = (Manga)(event.getArgs()[0]);
			// The row view is passed on so that a later popup choice can update that row's
			// bookmark icon directly.
			View viewLongPressClicked = (View)(event.getArgs()[2]);
			if(!mg.getLink().equals("")){				
				ShowMangaMenuOption(mg, viewLongPressClicked);				
			}
			break;
		case 1: //Click on item
			Manga mgSel= (Manga)(event.getArgs()[0]);
			if(!mgSel.getLink().equals("")){
				// A plain click loads the detail with SERVICE_GET_MG_DETAIL, whose result opens
				// the chapter list.
				new MangaService(this, this, mSiteId).loadMangaDetail(SERVICE_GET_MG_DETAIL, mgSel.getLink(), mgSel.getTitle());
			}
			break;
		case 4: //Popup menu item clicked
			PopMenuItem popMenu = (PopMenuItem)(event.getArgs()[0]);
			Manga mgPopMenu = (Manga)(event.getArgs()[1]);
			View v = (View)(event.getArgs()[2]);
			
			if(!mgPopMenu.getLink().equals("")){			
				switch(popMenu.id){
				case POP_MENU_SHOW_DETAIL:
					new MangaService(this, this, mSiteId).loadMangaDetail(SERVICE_GET_MG_INFO, mgPopMenu.getLink(), mgPopMenu.getTitle());
					break;
				case POP_MENU_BOOK_MARK:
					BookmarkMng.getInstance().addBookmark(this, mgPopMenu);
					// Only the icon on the long-pressed row is updated; getView rereads the state
					// from BookmarkMng whenever a row is bound again.
					Object tag = v.getTag();
					if(tag instanceof MangaItemAdapter.ViewHolder){
						MangaItemAdapter.ViewHolder holder = (MangaItemAdapter.ViewHolder)tag;						
						holder.imgBookmarkStatus.setImageResource(R.drawable.book_bm);
					}
					
					break;
				case POP_MENU_UN_BOOK_MARK:
					BookmarkMng.getInstance().removeBookmark(this, mgPopMenu.getLink());
					// Clears the bookmark icon on that row, using the same ViewHolder lookup as in
					// the bookmark case.
					tag = v.getTag();
					if(tag instanceof MangaItemAdapter.ViewHolder){
						MangaItemAdapter.ViewHolder holder = (MangaItemAdapter.ViewHolder)tag;						
						holder.imgBookmarkStatus.setImageBitmap(null);
					}
					
					break;
				case POP_MENU_DOWNLOAD:
					// The OFFLINE request id makes the result open ListChapterCheckActivity
					// instead of the chapter list.
					new MangaService(this, this, mSiteId).loadMangaDetail(SERVICE_GET_MG_OFFLINE, mgPopMenu.getLink(), mgPopMenu.getTitle());
					break;
				}
			}

			break;			
		}
	}
	
	

	/**
	 * Stores the manga and the row view on the chosen dialog as its two tags before showing it;
	 * null or placeholder items get no menu.
	 */
	private void ShowMangaMenuOption(Manga mgMenu, View viewListItem){
		if(mgMenu == null || mgMenu.getLink().equals(""))
			return;
		
		if(BookmarkMng.getInstance().isBookmark(this, mgMenu.getLink())){
			dlgMenuUnBm.setTag(mgMenu);
			dlgMenuUnBm.setTag2(viewListItem);
			dlgMenuUnBm.show();
		}else{
			dlgMenuBm.setTag(mgMenu);
			dlgMenuBm.setTag2(viewListItem);
			dlgMenuBm.show();
		}
	}
	
	@Override
	public void doFilter(String filter){
		adapter.clear();
		for(int i=0; i<mLstManga.size(); i++){
			Manga series = mLstManga.get(i);
			String seriesName = series.getTitle().toLowerCase();
			if(seriesName.indexOf(filter.toLowerCase()) >= 0){
				adapter.add(series);
			}
		}
		
		if(adapter.getCount() == 0)
			adapter.add(mgNull);
	}	
	
	@Override
    public void onDestroy() {
        super.onDestroy();   
    }	
	
	@Override
	public void goToPage(int pageNum){
		// A null result means the page is not cached yet. Example: page 3 is requested and
		// missing, so loadSearchPage(tag, 3) runs; its completion calls putListManga(3, list) and
		// then goToPage(3), which now finds the page and shows it.
		ListManga lstMg = mMgPaging.getListMangaOfPage(pageNum);
		if(lstMg != null){
			// currentPage changes only once the page is available, not while it is being fetched.
			currentPage = pageNum;
			
        	Message msg = new Message();
        	msg.what = MSG_SHOW_SEARCH_PAGE;    	
        	// Assigned before the message is sent, so the handler builds the adapter from the new
        	// page.
        	mLstManga = lstMg;
        	mHandler.sendMessage(msg);
		} 
		else{
			new MangaService(this, this, mSiteId).loadSearchPage(SERVICE_GET_SEARCH_PAGE, (String)mMgPaging.getTag(), pageNum);
		}
	}	
	
	@Override
	public void serviceLoadCompleted(int requestId, Object[] results){
		switch(requestId){
		case SERVICE_GET_MG_DETAIL:
			try	
	        {
				Manga mgDetail = (Manga)results[0];
				// Licensed manga only produce a toast; no screen is opened.
				if(mgDetail.isLicensed()){
					String strMsg = String.format("%s has been licensed. You may try search this manga on other sites", mgDetail.getTitle());
					showToastByHandler(strMsg);					
				}else{
	            	Intent intent = new Intent(this, ListChapterActivity.class); 
	            	intent.putExtra("key_manga", mgDetail);
	            	startActivity(intent);
				}
	        }catch(Exception ex)
	        {
	        	ex.printStackTrace();
	        }	        
			
			break;		
		case SERVICE_GET_SEARCH_PAGE:
			try{
				// results[0] is the page number and results[1] is that page's list; a cast failure
				// is logged and leaves the page unshown.
				int pageNum = (Integer)results[0];
				ListManga lstMg = (ListManga)results[1];
				
	        	mMgPaging.putListManga(pageNum, lstMg);
	        	goToPage(pageNum);	        	
			}catch(Exception ex){
				ex.printStackTrace();
			}
			break;
		case SERVICE_SEARCH:
			try
	        {	
				// Replaces the whole paging state, so pages cached for the previous search are no
				// longer reachable.
				mMgPaging = (MangaPaging)results[0];
				loadMangaPaging(mMgPaging);
							
	        }catch(Exception ex)
	        {
	        	ex.printStackTrace();
	        }
			break;
		case SERVICE_GET_MG_INFO:	        
			try	
	        {	        	
	        	// Posted to mHandler so that the info dialog is built on the handler's thread.
	        	Manga mgInfo = (Manga)results[0];
	        	Message msg = new Message();
	        	msg.what = MSG_SHOW_MG_INFO;
	        	msg.obj = mgInfo;
	        	mHandler.sendMessage(msg);      	       
	        }catch(Exception ex)
	        {
	        	ex.printStackTrace();
	        }	        
			
			break;	
		case SERVICE_GET_MG_OFFLINE:
			try	
	        {
				Manga mgOffline = (Manga)results[0];
				
				if(mgOffline.isLicensed()){
					String strMsg = String.format("%s has been licensed. You may try search this manga on other sites", mgOffline.getTitle());
					showToastByHandler(strMsg);					
				}else{
	            	// Same licensed check as the detail case, but this one opens the chapter-check
	            	// screen used for downloading.
	            	Intent intent = new Intent(this, ListChapterCheckActivity.class); 
	            	intent.putExtra("key_manga", mgOffline);
	            	startActivity(intent);
				}
	        }catch(Exception ex)
	        {
	        	ex.printStackTrace();
	        }	        
			
			break;					
		}		

	}	
	

	
    /**
     * Binds Manga items to rows; each row stores its ViewHolder as the view tag, which both
     * getView and onActionPerform's popup handling read.
     */
    class MangaItemAdapter extends ArrayAdapter<Manga>{        
        private LayoutInflater vi;
        
        /**
         * Caches the row's child views so that recycled rows skip findViewById.
         */
        class ViewHolder{
          public TextView txtTitle;
          public TextView txtChapInfo;
          public ImageView imgCompleteStatus;
          public ImageView imgBookmarkStatus;
          public ImageView imgDetail;
        } 
        

        public MangaItemAdapter(Context context, int textViewResourceId, ListManga list) {
                super(context, textViewResourceId, list);
                vi =(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                final View view;
                final ViewHolder holder;
                
                view = convertView;               
                // Only a row built for the first time is inflated and themed; a recycled row
                // reuses the holder in its tag.
                if (view==null){   
                	                	
                	convertView = vi.inflate(R.layout.li_series, null);
                	
                	holder = new ViewHolder();
                	holder.txtTitle = (TextView)convertView.findViewById(R.id.txtMgTitle);
                	holder.txtChapInfo = (TextView)convertView.findViewById(R.id.txtChapInfo);                	
                	holder.imgCompleteStatus = (ImageView)convertView.findViewById(R.id.imgCompleteStatus);
                	holder.imgBookmarkStatus = (ImageView)convertView.findViewById(R.id.imgBookmarkStatus);
                	holder.imgDetail = (ImageView)convertView.findViewById(R.id.imgDetail);
                	
                	holder.txtTitle.setTextColor(MyTheme.getInstance().colorTextMain);
                	holder.txtChapInfo.setTextColor(MyTheme.getInstance().colorTextSub);
                	
                	convertView.setTag(holder);
                } else {
                	holder = (ViewHolder) convertView.getTag();
                } 
                
                //Background color
                if(position == selectedPosition){
                	// The selected row gets a gradient; other rows alternate by position, e.g.
                	// position 0 takes colorItemEven and position 1 takes colorItemOdd.
                	convertView.setBackgroundDrawable(MyTheme.genGradient(MyTheme.getInstance().arrColorItemSelection));
                }else{
                	convertView.setBackgroundColor(position % 2 == 0 ? MyTheme.getInstance().colorItemEven : MyTheme.getInstance().colorItemOdd);
                }                               
                
                final Manga manga = getItem(position);                

                if (!manga.getLink().equals("")){
                	holder.txtTitle.setText(manga.getTitle());
                	holder.txtChapInfo.setText(manga.getChapterInfo());
                	
                	switch(manga.getCompletedStatus()){
                	case Manga.STATUS_COMPLETED:
                		holder.imgCompleteStatus.setImageResource(R.drawable.icon_completed);
                		break;
                	case Manga.STATUS_INCOMPLETED:
                		holder.imgCompleteStatus.setImageResource(R.drawable.icon_going);
                		break;
                	case Manga.STATUS_UNKNOWN:
                		holder.imgCompleteStatus.setImageBitmap(null);
                		break;
                	}
                	
                	// Bookmark state is read on every bind, so an icon changed from the popup
                	// stays correct after the row is recycled.
                	boolean bBookmarked = BookmarkMng.getInstance().isBookmark(ListSearchActivity.this, manga.getLink());
       		     	if(bBookmarked){
       		     		holder.imgBookmarkStatus.setImageResource(R.drawable.book_bm);
       		     	}else{
       		     		holder.imgBookmarkStatus.setImageBitmap(null);
       		     	}     
       		     	
       		     	holder.imgDetail.setImageResource(R.drawable.pop_manga_detail);
       		     	// A final copy lets the click listener reach the row view; the listener is
       		     	// reset on every bind, so it always refers to the row's current manga.
       		     	final View tmpView = convertView;
       		     	
       		     	holder.imgDetail.setOnClickListener(new OnClickListener(){
	               		 public void onClick(View v)
		               	 {
		               		 ShowMangaMenuOption(manga, tmpView);
		               	 }
   		     		});
       		     	
                }else{
                	// Placeholder row: all icons and the detail listener are cleared, because a
                	// recycled view may still carry a previous manga's images and popup.
                	holder.txtTitle.setText("No items");
                	holder.txtChapInfo.setText("");
                	holder.imgCompleteStatus.setImageBitmap(null);
                	holder.imgBookmarkStatus.setImageBitmap(null);
                	holder.imgDetail.setImageBitmap(null);
                	holder.imgDetail.setOnClickListener(null);
                }
                      
                return convertView;
        }
    }	
}
