/*
 * Shows a manga's chapters as a checkbox list so the user can pick chapters to download or delete,
 * depending on the mode passed in the starting intent. onCreate reads the manga and mode, builds
 * the toolbar and fills the list through loadMangaChapter. The adapter keeps the set of checked
 * chapter indexes, which the toolbar actions and the range selection read and change. A delete
 * calls MangaService; its completion goes through mHandler, which asks the service to reload the
 * manga and then rebuilds the list from the reloaded data.
 */
package com.norravia.app.mg;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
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
import android.widget.CheckBox;
import android.widget.TextView;

import com.fentalix.manga.reader.R;
import com.fentalix.mg.base.ActionEvent;
import com.fentalix.mg.base.BaseListItemFilterActivity;
import com.fentalix.mg.common.DownloadMng;
import com.fentalix.mg.common.MangaDownloader;
import com.fentalix.mg.common.MyTheme;
import com.fentalix.mg.common.SysUtil;
import com.fentalix.mg.control.Toolbar;
import com.fentalix.mg.control.ToolbarButton;
import com.fentalix.mg.dialog.ChapterSelectDialog;
import com.fentalix.mg.scrawler.entities.Chapter;
import com.fentalix.mg.scrawler.entities.ListChapter;
import com.fentalix.mg.scrawler.entities.Manga;
import com.fentalix.mg.service.MangaService;

import java.util.ArrayList;
import java.util.List;

public class ListChapterCheckActivity extends BaseListItemFilterActivity
{
	/**
	 * Values for the KEY_MODE extra: OFF_MODE_DELETE shows a Delete button, and any other value
	 * shows a Download button.
	 */
	public static final int OFF_MODE_DOWNLOAD=1,OFF_MODE_DELETE=2;
	public static final String KEY_MANGA="key_manga";
	public static final String KEY_MODE="key_mode";
	private ChapterOfflineItemAdapter adapter;
	private Manga mManga;
	private int mMode;
	/**
	 * Full chapter list of the current manga. The adapter holds a clone of it, so filtering can
	 * clear the adapter and rebuild it from this list.
	 */
	private ListChapter mListChapter=new ListChapter();
	
	private Handler mHandler;
	/**
	 * Message codes for mHandler. MSG_RELOAD_CHAPTER carries the reloaded Manga in obj, while
	 * MSG_CALL_SERVICE_RELOAD carries nothing.
	 */
	public static final int MSG_RELOAD_CHAPTER=1;
	public static final int MSG_CALL_SERVICE_RELOAD=2;
	
	private AlertDialog.Builder dlgBuilder;
	private MenuItem mnuShowHideFilter;
	private final int MENU_SHOW_HIDE_FILTER=0,MENU_GO_HOME=1;
	/**
	 * Request ids passed to MangaService, which hands them back to serviceLoadCompleted to tell
	 * the results apart.
	 */
	private final int SERVICE_DELETE_CHAPTERS=1,SERVICE_GET_MG_CHAPTER=3;
	// Placeholder row shown when the list has no chapters
	private Chapter chapNull=new Chapter();
	/**
	 * Chapter count at load time, used as the upper bound of the range dialog.
	 */
	private int mTotalChap=0;
	
	private final int TOOLBAR_BTN_DOWNLOAD=1,TOOLBAR_BTN_RANGE=2,TOOLBAR_BTN_DELETE=3;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
        // An empty link is what getView uses to draw this placeholder as "No items" with no
        // checkbox.
        chapNull.setLink("");
		dlgBuilder=new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle("Confirm");
		
		// The Handler is created in onCreate, so it is bound to the UI thread, and the list is
		// rebuilt there whatever thread reports a service result.
		mHandler = new Handler()
		{	
			public void handleMessage(Message msg) 
			{
				switch(msg.what)
				{
					case MSG_CALL_SERVICE_RELOAD:
						// After a delete, the manga detail is fetched again so that the list
						// reflects what is still on disk.
						MangaService mgService=new MangaService(ListChapterCheckActivity.this,ListChapterCheckActivity.this,mManga.getSiteId());
						mgService.loadMangaDetail(SERVICE_GET_MG_CHAPTER,mManga.getLink(),mManga.getTitle());
					break;
					
					case MSG_RELOAD_CHAPTER:
						Manga mg=(Manga)msg.obj;
						loadMangaChapter(mg);
					break;
				}
			}
		};
		
    	// If there are no extras, bundle is null and the call below throws, which ends in the
    	// alert instead of a crash.
    	Bundle bundle = this.getIntent().getExtras();
    	try
    	{
	    	Manga mg=(Manga)bundle.getSerializable(KEY_MANGA);
            mMode=bundle.getInt(KEY_MODE);
            // The toolbar is built only after mMode is read, because the mode decides which action
            // button is added.
            myInitToolbar();
	    	enableHighlightSelected=false;
	    	loadMangaChapter(mg);
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    		showAlert("Error create list chapter");
    	}
    }
    
    /**
     * A new adapter is created on each load, so any checked indexes from an earlier load are
     * dropped.
     */
    private void loadMangaChapter(Manga mg)
    {
		mManga=mg;
		setTitle(mManga.getTitle());
		mListChapter=mManga.getListChapter();
        mTotalChap=mListChapter.size();
		adapter=new ChapterOfflineItemAdapter(ListChapterCheckActivity.this, R.layout.li_chapter_check,(ListChapter)mListChapter.clone());
		// An empty manga still shows one placeholder row, which is added to the adapter's copy,
		// not to mListChapter.
		if(mListChapter.size()==0)adapter.add(chapNull);
		setListAdapter(adapter);
    }
    
	/**
	 * Left empty because the toolbar depends on mMode, which is only known inside onCreate, where
	 * myInitToolbar builds it.
	 */
	@Override
	protected void initToolbar()
	{}

    protected void myInitToolbar()
    {
        addToolbarButton(new ToolbarButton(TOOLBAR_BTN_RANGE, "Select Range"));
        if(mMode==OFF_MODE_DELETE)
            addToolbarButton(new ToolbarButton(TOOLBAR_BTN_DELETE, "Delete"));
        else
            addToolbarButton(new ToolbarButton(TOOLBAR_BTN_DOWNLOAD, "Download"));

        Toolbar toolbar=(Toolbar)findViewById(R.id.toolbarMain);
        // The toolbar is hidden when it has no buttons, and laid out only when it has some.
        if(toolbar.getNumberButton()<=0)
        {
            toolbar.setVisibility(View.GONE);
        }
        else
        {
            toolbar.setVisibility(View.VISIBLE);
            toolbar.doLayout();
        }
        findViewById(R.id.layoutToolbar).setVisibility(View.VISIBLE);
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);
		addMenu(menu,MENU_GO_HOME,"Home",R.drawable.menu_home);
		mnuShowHideFilter=addMenu(menu,MENU_SHOW_HIDE_FILTER,"Show Filter",R.drawable.menu_filter);
		return true;
	}

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return super.onKeyDown(keyCode, event);
    }
	
	@Override
	public void onActionPerform(ActionEvent event)
	{
		switch(event.getEventType())
		{
			// menu click
			case 0:
				int menuId=(Integer)event.getArgs()[0];
				if(menuId==MENU_GO_HOME)
				{
					Intent intent = new Intent(this,HomeActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("key_prev_atv", "abc");
					startActivity(intent);
				}
				else if(menuId==MENU_SHOW_HIDE_FILTER)
				{
					toggleShowHideFilter();
					// The menu title follows the new filter state, which toggleShowHideFilter has
					// just flipped.
					mnuShowHideFilter.setTitle(showFilter?"Hide Filter":"Show Filter");
				}
			break;
			
			// toolbar click
			case 2:
				int id=(Integer)event.getArgs()[0];
				if(id==TOOLBAR_BTN_DOWNLOAD)
				{
					// Selected chapters are matched by chapter index, not by list position, so the
					// selection still holds while the list is filtered.
					List<Integer> lstChapterIdx=adapter.getListCheckChapterIdx();
					if(lstChapterIdx.size()==0){showToast("Check chapter to download");return;}
					ListChapter lstChap=new ListChapter();
					int loop=mListChapter.size();
					// The walk runs from the end of mListChapter to the start, so the download
					// list is in reverse order. For example, with chapters 0,1,2 and 0 and 2
					// checked, lstChap is [2,0].
					for(int i=loop-1;i>=0;i--)
					{
						Chapter chap=mListChapter.get(i);
						if(lstChapterIdx.contains(chap.getChapterIndex()))lstChap.add(chap);
					}
					DownloadMng.getInstance().addDownloader(new MangaDownloader(mManga.getTitle(), mManga.getSiteId(), lstChap));
                    // Posts the notification first and then opens DownloaderActivity, where the
                    // queued download can be watched.
                    showDownloadNotification("Mobi Manga downloader");
					startActivity(new Intent(ListChapterCheckActivity.this, DownloaderActivity.class));
				}
				else if(id==TOOLBAR_BTN_RANGE)
				{
					ChapterSelectDialog dlg=new ChapterSelectDialog(this);
					dlg.setMaxChapter(mTotalChap);
					dlg.setMinChapter(1);
					dlg.show();
				}
                else if(id==TOOLBAR_BTN_DELETE)
                {
                    List<Integer> lstChapterIdx=adapter.getListCheckChapterIdx();
                    if(lstChapterIdx.size()==0){showToast("Check chapter to delete");return;}
                    // Declared final so the confirmation button's click listener can use it after
                    // this method has returned.
                    final ListChapter lstChap=new ListChapter();
                    int loop=mListChapter.size();
                    for(int i=loop-1;i>=0;i--)
                    {
                        Chapter chap=mListChapter.get(i);
                        if(lstChapterIdx.contains(chap.getChapterIndex()))lstChap.add(chap);
                    }
                    // The count in the message is how many chapters matched the checked indexes.
                    dlgBuilder.setMessage(String.format("Do you really want to delete %d selected chapters?", lstChap.size()));
                    dlgBuilder.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            try
                            {
                                MangaService mgService=new MangaService(ListChapterCheckActivity.this,ListChapterCheckActivity.this,mManga.getSiteId());
                                mgService.deleteOfflineChapters(SERVICE_DELETE_CHAPTERS, lstChap);
                            }
                            catch(Exception e)
                            {
                                showAlert("Error deleting folder");
                            }
                        }
                    });
                    dlgBuilder.setNegativeButton("No",null);
                    dlgBuilder.show();
                }
			break;
		}
	}

    private void showDownloadNotification(String tickerText )
    {
        NotificationManager notificationManager = (NotificationManager) getSystemService( NOTIFICATION_SERVICE );

        int icon = R.drawable.notification;
        long when = System.currentTimeMillis();

        Notification notification = new Notification(icon, tickerText, when);

        // Tapping the notification opens DownloaderActivity. FLAG_AUTO_CANCEL removes the
        // notification on that tap.
        Intent notifyIntent= new Intent(this,DownloaderActivity.class);

        PendingIntent intent = PendingIntent.getActivity( this, 0,
                notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT );
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.setLatestEventInfo( this, "Mobi Manga" ,
                "Downloading...", intent );

        // A fixed id is used, so a later download replaces this notification instead of adding a
        // second one.
        notificationManager.notify( DOWNLOADER_NOTIFICATION_ID, notification );
    }

	@Override
	public void doFilter(String filter) 
	{
		// Matching is a case-insensitive substring test on the chapter name. An empty filter
		// matches every chapter, because indexOf("") is 0.
		adapter.clear();
		for(int i=0;i<mListChapter.size();i++)
		{
			Chapter chapter=mListChapter.get(i);
			String chapName=chapter.getChapterName().toLowerCase();
			if(chapName.indexOf(filter.toLowerCase())>=0)adapter.add(chapter);
		}
		// If nothing matches, the placeholder row is shown instead of an empty list.
		if(adapter.getCount()==0)adapter.add(chapNull);
	}

    public void onDestroy()
    {
        super.onDestroy();
    }

	/**
	 * List adapter that draws each chapter with a checkbox and keeps the checked chapter indexes
	 * in mListCheckChapterIdx.
	 */
	class ChapterOfflineItemAdapter extends ArrayAdapter<Chapter>
	{
        /**
         * Item count captured at construction, before any placeholder is added. It bounds the
         * indexes that addCheckIdx accepts.
         */
        private int mTotalItem;
		private LayoutInflater vi;
        private List<Integer> mListCheckChapterIdx;

        public ChapterOfflineItemAdapter(Context context, int viewResId,ListChapter list)
        {
            super(context, viewResId,list);
            mTotalItem=list.size();
            vi = (LayoutInflater)ListChapterCheckActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mListCheckChapterIdx=new ArrayList<Integer>();
        }

        public List<Integer> getListCheckChapterIdx()
        {
            return mListCheckChapterIdx;
        }

        /**
         * Accepts only indexes in [0, mTotalItem) and skips ones already present. For example,
         * with 10 items, adding 3 through 12 marks only 3 through 9.
         */
        public void addCheckIdx(int idx)
        {
            if(idx>=0 && idx<mTotalItem)
            {
                if(!mListCheckChapterIdx.contains(idx))
                mListCheckChapterIdx.add(new Integer(idx));
            }
        }

		/**
		 * Returns the row position whose chapter index equals chapterIdx. When no row matches, the
		 * loop runs to the end and getCount() is returned.
		 */
		public int getPosition(int chapterIdx)
		{
			int i=0;
			for(i=0;i<getCount();i++)
			{
				Chapter chap=getItem(i);
				if(chap.getChapterIndex()==chapterIdx)break;
			}
			return i;
		}

        @Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
            ViewHolder holder;
			Chapter chapter=getItem(position);
			if (convertView == null)
			{
				convertView = vi.inflate(R.layout.li_chapter_check, null);
                holder=new ViewHolder();
		    	holder.txtChaptername=(TextView)convertView.findViewById(R.id.txtChapName);
                holder.chkChapter=(CheckBox)convertView.findViewById(R.id.chkChapter);
		    	holder.txtChaptername.setTextColor(MyTheme.getInstance().colorTextMain);
                convertView.setTag(holder);
			}
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

			// Rows alternate between the theme's even and odd colours by position.
			convertView.setBackgroundColor(position%2==0?MyTheme.getInstance().colorItemEven:MyTheme.getInstance().colorItemOdd);
            // The chapter is stored on the checkbox so the shared click listener can read which
            // row was clicked.
            holder.chkChapter.setTag(chapter);
            // A recycled view has its check state reset from the index list on every bind, so a
            // stale tick is not carried over.
            holder.chkChapter.setChecked(mListCheckChapterIdx.contains(chapter.getChapterIndex()));
            holder.chkChapter.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    CheckBox cBox=(CheckBox)view;
                    Chapter chap=(Chapter)view.getTag();
                    if(cBox.isChecked())mListCheckChapterIdx.add(new Integer(chap.getChapterIndex()));
                    else
                    {
                        mListCheckChapterIdx.remove(new Integer(chap.getChapterIndex()));
                        SysUtil.log(chap.getChapterIndex()+"  is unchecked. Size"+mListCheckChapterIdx.size());
                    }
                }
            });
			int chapIdx=chapter.getChapterIndex();
			String chapterName=chapter.getChapterName();
			// A row with an empty link is the placeholder. Other rows are shown with a one-based
			// number before the name.
			if(!chapter.getLink().equals(""))
			{
				holder.txtChaptername.setText(SysUtil.formatNumber(chapIdx+1,2)+". "+chapterName);
                holder.chkChapter.setVisibility(View.VISIBLE);
			}
			else
            {
                holder.txtChaptername.setText("No items");
                holder.chkChapter.setVisibility(View.INVISIBLE);
            }
			return convertView;
		}
		
		class ViewHolder
		{
			private TextView txtChaptername;
            private CheckBox chkChapter;
		}
	}

    /**
     * Checks every index from iIdxFrom to iIdxTo, keeping only those addCheckIdx accepts, then
     * redraws the list and moves the selection to the row of iIdxTo.
     */
    public void setChapterCheck(int iIdxFrom,int iIdxTo)
    {
        for(int i=iIdxFrom;i<=iIdxTo;i++)adapter.addCheckIdx(i);
        adapter.notifyDataSetChanged();
        int pos=adapter.getPosition(iIdxTo);
        if(pos>=0)setListSelectionIndex(pos);
    }

	/**
	 * Turns service results into handler messages. A loaded manga triggers a list rebuild, and a
	 * finished delete triggers a new detail load, which comes back here as SERVICE_GET_MG_CHAPTER.
	 */
	public void serviceLoadCompleted(int serviceId, Object[] data) 
	{try
	{
		switch(serviceId)
		{
			case SERVICE_GET_MG_CHAPTER:
				Manga manga=(Manga)data[0];
				Message msg=new Message();
				msg.what=MSG_RELOAD_CHAPTER;
				msg.obj=manga;
				mHandler.sendMessage(msg);
			break;

			case SERVICE_DELETE_CHAPTERS:
                Message reloadMsg=new Message();
                reloadMsg.what=MSG_CALL_SERVICE_RELOAD;
                mHandler.sendMessage(reloadMsg);
			break;
		}
	}
	catch(Exception e){e.printStackTrace();}
	}
}
