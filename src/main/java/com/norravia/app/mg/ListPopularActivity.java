/*
 * Shows a filterable list of manga passed in through the intent, and lets the user open a manga's
 * chapters, view its details, add or remove a bookmark, or start a download. onCreate unpacks the
 * ListManga and the mode, builds the two popup dialogs and sets the adapter. onActionPerform
 * routes menu, row, detail-image and popup events by event type, and the manga actions start
 * MangaService loads tagged with a service id. serviceLoadCompleted matches that id to open a
 * screen or show the info dialog through mHandler. A placeholder manga with an empty link stands
 * for the "No items" row, and each manga action skips it.
 */
package com.norravia.app.mg;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.fentalix.mg.base.BaseListItemFilterActivity;
import com.fentalix.mg.bean.DataWrapper;
import com.fentalix.mg.common.MyTheme;
import com.fentalix.mg.common.SysUtil;
import com.fentalix.mg.control.PopMenuItem;
import com.fentalix.mg.dialog.MangaInfoDialog;
import com.fentalix.mg.dialog.MenuPopupDialog;
import com.fentalix.mg.scrawler.SiteManager;
import com.fentalix.mg.scrawler.entities.ListManga;
import com.fentalix.mg.scrawler.entities.Manga;
import com.fentalix.mg.service.MangaService;
import com.fentalix.mg.sql.BookmarkMng;

import java.util.ArrayList;
import java.util.List;

public class ListPopularActivity extends BaseListItemFilterActivity 
{	
	// Intent extras and modes
	public static final String KEY_LIST_MANGA = "key_list_manga";
	public static final String KEY_MODE = "key_mode";
	
	/**
	 * Mode values read from KEY_MODE; they only choose the title suffix in onCreate.
	 */
	public static final int MODE_POPULAR = 1;
	public static final int MODE_TODAY = 2;
	
	/**
	 * Service ids passed to loadMangaDetail and matched again in serviceLoadCompleted. They choose
	 * between opening the chapter list, showing the info dialog, and opening the chapter check
	 * screen.
	 */
	private final int SERVICE_GET_MG_CHAPTER = 1;
	private final int SERVICE_GET_MG_INFO = 2;
	private final int SERVICE_GET_MG_OFFLINE = 3;
	
	/**
	 * Options menu ids added in onCreateOptionsMenu and compared against args[0] of event type 0.
	 */
	private final int MENU_SHOW_HIDE_FILTER = 0;
	private final int MENU_GO_HOME = 1;
	
	private final int MENU_SHOW_DOWNLOAD = 5;
    private MenuItem mnuShowHideFilter;
    
    private final int MSG_SHOW_MG_INFO = 2;
    
    /**
     * Popup item ids. Both dialogs reuse the same detail and download ids, so one switch handles
     * whichever dialog was shown.
     */
    private final int POP_MENU_SHOW_DETAIL = 0;
	private final int POP_MENU_BOOK_MARK = 1;
	private final int POP_MENU_UN_BOOK_MARK = 2;
	private final int POP_MENU_DOWNLOAD = 3;
    
    private MenuPopupDialog dlgMenuBm;
    private MenuPopupDialog dlgMenuUnBm;
    
    /**
     * Created with no looper in onCreate, so it is bound to the thread running onCreate, and
     * messages sent from serviceLoadCompleted run there.
     */
    private Handler mHandler;
	
	/**
	 * Full unfiltered list. doFilter rebuilds the adapter's contents from it, so it must stay
	 * separate from the list the adapter edits.
	 */
	private ListManga mLstManga;
	private MangaItemAdapter adapter;
	/**
	 * Placeholder row. Its link is set to "" in onCreate, and every handler and getView treat an
	 * empty link as "not a real manga".
	 */
	private Manga mgNull  =  new  Manga();
	
	private int mSiteId;
	
	private final String MSG_TIP = "Long press on manga to open action menu";
	
	private int mMode;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		SysUtil.log("----------- Create list chapter");
		super.onCreate(savedInstanceState);		
		
		setTip(MSG_TIP);	
				
		// Set explicitly so the getLink().equals("") checks see an empty link for the placeholder.
		mgNull.setLink("");
		
		initPopupMenu();
		
		Bundle bundle = getIntent().getExtras();
		
		// Shows MangaInfoDialog for the manga carried in msg.obj; other message codes are ignored.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg){
				
				switch (msg.what){
				case MSG_SHOW_MG_INFO:
					
					Manga mg = (Manga)msg.obj;
					MangaInfoDialog dlg = new MangaInfoDialog(ListPopularActivity.this, mg.getSiteId());
					dlg.setManga(mg);
					dlg.show();
					
					break;
				}
				
				
			}
		};
		
		// A missing bundle or extra throws here and ends in the alert below, leaving no adapter
		// set.
		try {
			
			mLstManga = (ListManga)((DataWrapper)bundle.getSerializable(KEY_LIST_MANGA)).data;		
			mSiteId = mLstManga.getSiteId();
			
			mMode = bundle.getInt(KEY_MODE);					
			
			// For example mode 2 gives "<site title>-Updates". Any other value, including an
			// absent key (getInt returns 0), gives "-None".
			if (mMode == MODE_POPULAR){
				setTitle(SiteManager.getSiteTitle(mSiteId) +"-Popular");
			}else if (mMode == MODE_TODAY){
				setTitle(SiteManager.getSiteTitle(mSiteId) +"-Updates");
			}else{
				setTitle(SiteManager.getSiteTitle(mSiteId) +"-None");
			}
							
			// ArrayAdapter clears and adds on the list it is given, so it gets the clone rather
			// than mLstManga itself.
			adapter = new MangaItemAdapter(this, R.layout.li_series_update, (ListManga)mLstManga.clone());		
			// An empty source list gets the placeholder so the list shows a "No items" row.
			if (mLstManga.size() == 0){
				adapter.add(mgNull);	
			}
						
			setListAdapter(adapter);					
			
		} catch (Exception e) {
			
			e.printStackTrace();
			showAlert("Error create list chapter");
		}				
	}
	
	/**
	 * Builds two popup dialogs: one offering "Add to favorite" for manga not yet bookmarked, and
	 * one offering "Remove from favorite" for bookmarked ones. Both pass this as the listener; the
	 * popup handling is case 4 of onActionPerform.
	 */
	private void initPopupMenu(){
		
		String title = "Menu";
		
		// BM
		
		List<PopMenuItem> lstMenuItem = new ArrayList<PopMenuItem>();
						
		PopMenuItem menuBM = new PopMenuItem(POP_MENU_BOOK_MARK,"Add to favorite", R.drawable.pop_favorite);
										
		lstMenuItem.add(menuBM);
										
		PopMenuItem menuDetail = new PopMenuItem(POP_MENU_SHOW_DETAIL, "Detail", R.drawable.pop_manga_detail);
		lstMenuItem.add(menuDetail);
										
		PopMenuItem menuDownload = new PopMenuItem(POP_MENU_DOWNLOAD, "Download", R.drawable.pop_download);
		lstMenuItem.add(menuDownload);
		
		dlgMenuBm = new MenuPopupDialog(ListPopularActivity.this, title, lstMenuItem, this);
		
		// UN-BM
		
		List<PopMenuItem> lstMenuItem2 = new ArrayList<PopMenuItem>();
					
		PopMenuItem menuUnBM = new PopMenuItem(POP_MENU_UN_BOOK_MARK, "Remove from favorite", R.drawable.pop_un_favorite);
		
		lstMenuItem2.add(menuUnBM);
						
		PopMenuItem menuDetail2 = new PopMenuItem(POP_MENU_SHOW_DETAIL, "Detail", R.drawable.pop_manga_detail);
		lstMenuItem2.add(menuDetail2);
						
		PopMenuItem menuDownload2 = new PopMenuItem(POP_MENU_DOWNLOAD, "Download", R.drawable.pop_download);
		lstMenuItem2.add(menuDownload2);
		
		dlgMenuUnBm = new MenuPopupDialog(ListPopularActivity.this, title, lstMenuItem2, this);
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		super.onCreateOptionsMenu(menu);

		addMenu(menu,MENU_GO_HOME, "Home",R.drawable.menu_home);
		// Kept so the title can switch between "Show Filter" and "Hide Filter".
		mnuShowHideFilter = addMenu(menu,MENU_SHOW_HIDE_FILTER, "Show Filter",R.drawable.menu_filter);	
		
	
		addMenu(menu,MENU_SHOW_DOWNLOAD, "Downloader",R.drawable.menu_downloader);	
		
		return true;
	}
	
	/**
	 * Dispatches by event type: 0 is an options menu id in args[0]; 1 is a row's Manga in args[0];
	 * 3 gives the Manga in args[0] and the row View in args[2]; 4 gives the PopMenuItem, the Manga
	 * and the View in args[0..2].
	 */
	@Override
	/**
	 * args:
	 * 0 menu item id
	 */
	public void onActionPerform(ActionEvent event){
		
		Object [] args;
		
		switch (event.getEventType()){
		
		// Menu selected
		case 0:
			
			int menuItemId = (Integer)(event.getArgs()[0]);
					
			if (menuItemId == MENU_SHOW_HIDE_FILTER){
				
				toggleShowHideFilter();				
				// showFilter is read after the toggle, so the title names the next action.
				mnuShowHideFilter.setTitle(showFilter ? "Hide Filter" : "Show Filter"); 
								
			}else if (menuItemId == MENU_GO_HOME){
			
                Intent intent = new Intent(this, HomeActivity.class);
                // CLEAR_TOP reuses an existing HomeActivity in the task and finishes the
                // activities above it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("key_prev_atv", "abc");
                startActivity(intent);					
			}
			else if (menuItemId == MENU_SHOW_DOWNLOAD){
				
                Intent intent = new Intent(this, DownloaderActivity.class);                               
                startActivity(intent);	
			}
			
			break;
			
		// Item content click
		case 1:
			
			args = event.getArgs();
			
			Manga mg = (Manga)args[0];	
			
			// The placeholder row has an empty link, so tapping it does nothing.
			if (!mg.getLink().equals("")){			
				new MangaService(this,this, mSiteId).loadMangaDetail(SERVICE_GET_MG_CHAPTER, mg.getLink(), mg.getTitle());	
			}
			
			break;
			
		// Item right image click
		case 3:
			
			args = event.getArgs();
			
			Manga mgLongPress = (Manga)args[0];
			// The row view is handed to the popup so a bookmark change can update that row's icon.
			View v = (View)args[2];		

			if (!mgLongPress.getLink().equals("")){	
				
				ShowMangaMenuOption(mgLongPress, v);
			}
						
			break;
			
		// Popup menu click
		case 4:
			
			args = event.getArgs();
			
			PopMenuItem item = (PopMenuItem)args[0];
			
			// These come back from setTag and setTag2 on the dialog in ShowMangaMenuOption.
			Manga mgPopMenu = (Manga)args[1];
			
			View view = (View)args[2];
			
			// Is valid manga
			if (!mgPopMenu.getLink().equals("")){	
				
				switch (item.id){

				case POP_MENU_SHOW_DETAIL:	
					
					new MangaService(this,this, mSiteId).loadMangaDetail(SERVICE_GET_MG_INFO, mgPopMenu.getLink(), mgPopMenu.getTitle());	
					break;
					
				case POP_MENU_BOOK_MARK:
										
					SysUtil.log("------------ Bookmark manga site id:" + mgPopMenu.getSiteId());
					BookmarkMng.getInstance().addBookmark(this, mgPopMenu);
					// Only a row inflated by getView carries a ViewHolder tag. The check skips the
					// icon update for any other view, and the icon changes at once without
					// rebinding the list.
					Object tag = view.getTag();			
					if (tag instanceof MangaItemAdapter.ViewHolder){
						MangaItemAdapter.ViewHolder holder = (MangaItemAdapter.ViewHolder)tag;
						
						holder.imgBookmarkStatus.setImageResource(R.drawable.book_bm);
					}
					
					break;
					
				case POP_MENU_UN_BOOK_MARK:
					
					BookmarkMng.getInstance().removeBookmark(this, mgPopMenu.getLink());					
										
					tag = view.getTag();			
					if (tag instanceof MangaItemAdapter.ViewHolder){
						MangaItemAdapter.ViewHolder holder = (MangaItemAdapter.ViewHolder)tag;
						
						// Clearing the bitmap hides the bookmark mark, matching how getView draws
						// an unbookmarked row.
						holder.imgBookmarkStatus.setImageBitmap(null);
					}					
					
					break;
					
				case POP_MENU_DOWNLOAD:
					
					new MangaService(this,this, mSiteId).loadMangaDetail(SERVICE_GET_MG_OFFLINE, mgPopMenu.getLink(), mgPopMenu.getTitle());	
					break;
				}	
			}
			
			break;
			
		}
			
	}
	
	/**
	 * Picks the dialog by the current bookmark state, so the menu offers only the opposite action.
	 * It stores the manga and row view on the dialog so they return in the popup event.
	 */
	private void ShowMangaMenuOption(Manga mg, View v)
	{
		if (!mg.getLink().equals("")){			
			
			boolean bBookmarked = BookmarkMng.getInstance().isBookmark(this, mg.getLink());
		
			if (bBookmarked){
								
				dlgMenuUnBm.setTag(mg);
				dlgMenuUnBm.setTag2(v);
				dlgMenuUnBm.show();		
				
			}else{
							
				dlgMenuBm.setTag(mg);
				dlgMenuBm.setTag2(v);
				dlgMenuBm.show();	
				
			}
		}
	}
	
	@Override
	public void serviceLoadCompleted(int serviceId, Object[] data) {
		
		Intent intent;
		
		switch(serviceId){
		case SERVICE_GET_MG_CHAPTER:
			
			try{
				final Manga mg = (Manga)data[0];
				
				// A licensed manga only gets a toast; the chapter list is not opened.
				if (mg.isLicensed()){
					
					String msg = String.format("%s has been licensed. You may try search this manga on other sites",mg.getTitle());										
					showToastByHandler(msg);					
				}else{
										
	                intent = new Intent(this, ListChapterActivity.class);                
	                intent.putExtra("key_manga", mg);               
		            startActivity(intent);		            	            
				}	            
			            
			}catch (Exception ex){
				ex.printStackTrace();
			}
			
			
			break;
			
		case SERVICE_GET_MG_INFO:
			
			try{
				final Manga mg = (Manga)data[0];
				
				// The dialog is not built here but sent to mHandler, so it is created on the
				// thread that made the handler.
				Message msg = new Message();
				msg.what = MSG_SHOW_MG_INFO;
				msg.obj = mg;
				mHandler.sendMessage(msg);							
	                			          			            		            
			}catch (Exception ex){
				ex.printStackTrace();
			}
					
			
			break;
			
		// Same licensed check as the chapter case, but the target is the download check screen.
		case SERVICE_GET_MG_OFFLINE:
			
			try{
				final Manga mg = (Manga)data[0];
				
				if (mg.isLicensed()){
					
					String strMsg = String.format("%s has been licensed. You may try search this manga on other sites",mg.getTitle());										
					showToastByHandler(strMsg);					
				}else{				
					
	                intent = new Intent(this, ListChapterCheckActivity.class);                
	                intent.putExtra("key_manga", mg);         
		            startActivity(intent);	            
				}
	                						            			          			            		            
			}catch (Exception ex){
				ex.printStackTrace();
			}
			
			break;
		}
		
	}
	
	/**
	 * Case-insensitive substring match on titles. For example, filter "one" keeps "One Piece"
	 * because "one piece".indexOf("one") is 0. An empty filter keeps every item, since indexOf("")
	 * is 0.
	 */
	@Override
	public void doFilter(String filter){
		
		adapter.clear();
		
		for (int i = 0; i < mLstManga.size(); i++){
			
			Manga mg = mLstManga.get(i);
			String mgName = mg.getTitle().toLowerCase();
			
			if (mgName.indexOf(filter.toLowerCase()) >= 0){
				adapter.add(mg);
			}		
		}
		
		// When nothing matches, the placeholder is added so the list shows "No items" instead of
		// going blank.
		if (adapter.getCount() == 0){
			adapter.add(mgNull);
		}		
	}
	
	/**
	 * Binds Manga rows to li_series_update using the ViewHolder pattern. It reads selectedPosition
	 * and the theme colors when drawing each row.
	 */
	class MangaItemAdapter extends ArrayAdapter<Manga>{
		private LayoutInflater vi;
		
		public MangaItemAdapter(Context context, int viewResId, ListManga list) {
			super(context, viewResId, list);
			
			// Uses the enclosing activity's getSystemService, since the adapter is an inner class.
			vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		class ViewHolder{				
			public TextView txtTitle;
			public TextView txtChapInfo;
			public TextView txtUpdateTime;
			
			public ImageView imgCompleteStatus;
			public ImageView imgBookmarkStatus;
			
			public ImageView imgDetail;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent){
			
			ViewHolder holder;
			
			// New rows are inflated once and their child views are cached in the tag. Recycled
			// rows reuse that holder, so every field must be reset on each bind.
			if (convertView == null){
				
				convertView = vi.inflate(R.layout.li_series_update, null);	
				
				holder = new ViewHolder();		
				
				holder.txtTitle = (TextView)convertView.findViewById(R.id.txtMgTitle);
				
				holder.txtChapInfo = (TextView)convertView.findViewById(R.id.txtChapInfo);
				holder.imgCompleteStatus = (ImageView)convertView.findViewById(R.id.imgCompleteStatus);
				holder.imgBookmarkStatus = (ImageView)convertView.findViewById(R.id.imgBookmarkStatus);
				holder.txtUpdateTime = (TextView)convertView.findViewById(R.id.txtUpdateTime);
				holder.imgDetail = (ImageView)convertView.findViewById(R.id.imgDetail);				

				holder.txtTitle.setTextColor(MyTheme.getInstance().colorTextMain);
				holder.txtChapInfo.setTextColor(MyTheme.getInstance().colorTextSub);
				holder.txtUpdateTime.setTextColor(MyTheme.getInstance().colorTextSub);
				
				convertView.setTag(holder);				
			}else{				
				holder = (ViewHolder)convertView.getTag();				
			}	
			
			// Display background if selected			
			if (position == selectedPosition){
				convertView.setBackgroundDrawable(MyTheme.genGradient(MyTheme.getInstance().arrColorItemSelection));
			}else{				
				// Alternating stripes by index, for example position 3 gets colorItemOdd.
				convertView.setBackgroundColor((position % 2 == 0) ? MyTheme.getInstance().colorItemEven : MyTheme.getInstance().colorItemOdd);				
			}
						
			final Manga manga = getItem(position);
			
			if (!manga.getLink().equals("")){
				
				holder.txtTitle.setText(manga.getTitle());
				
				holder.txtChapInfo.setText(manga.getChapterInfo());
								
				// BookMark
				boolean bBookmarked = BookmarkMng.getInstance().isBookmark(ListPopularActivity.this, manga.getLink());
				
				if (bBookmarked){
					holder.imgBookmarkStatus.setImageResource(R.drawable.book_bm);
				}else{
					holder.imgBookmarkStatus.setImageBitmap(null);
				}
				
				holder.txtUpdateTime.setText("");
				holder.txtUpdateTime.setVisibility(View.GONE);
				
				holder.imgDetail.setImageResource(R.drawable.pop_manga_detail);
				// The row view is captured so the detail image opens the same popup as a long
				// press, with the row attached for icon updates.
				final View tmpView = convertView;								
				holder.imgDetail.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						
						ShowMangaMenuOption(manga, tmpView);
					}						
				});
				
			}else{
				holder.txtTitle.setText("No items");
				holder.txtChapInfo.setText("");
				holder.imgBookmarkStatus.setImageBitmap(null);
				holder.txtUpdateTime.setText("");
				// Clears the detail image and listener for the placeholder row; a real row sets
				// them again.
				holder.imgDetail.setImageBitmap(null);
				holder.imgDetail.setOnClickListener(null);
			}	
			
			return convertView;
		}		
	}
}
