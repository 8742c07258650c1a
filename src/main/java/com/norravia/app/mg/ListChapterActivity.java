/*
 * Shows a manga's chapters as a filterable list, marks the bookmarked chapter, and opens the
 * reader once a chosen chapter's pages have loaded. The Manga and an optional PagePosition come
 * from the launch extras. When launched from favorites (ACTIVITY_BOOKMARK), the list and bookmark
 * are built in onResume from the stored bookmark; otherwise they are built once in onCreate.
 * Tapping a row asks MangaService for the pages, and serviceLoadCompleted starts ViewerActivity
 * with them. The adapter works on a clone of mListChapter so that doFilter can clear and refill
 * it. iBmChapterIdx is shared between the lifecycle code and row rendering.
 */
package com.norravia.app.mg;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fentalix.manga.reader.R;
import com.fentalix.mg.base.ActionEvent;
import com.fentalix.mg.base.BaseListItemFilterActivity;
import com.fentalix.mg.bean.Bookmark;
import com.fentalix.mg.bean.PagePosition;
import com.fentalix.mg.common.MyTheme;
import com.fentalix.mg.common.SysGlobal;
import com.fentalix.mg.common.SysUtil;
import com.fentalix.mg.scrawler.entities.Chapter;
import com.fentalix.mg.scrawler.entities.ListChapter;
import com.fentalix.mg.scrawler.entities.Manga;
import com.fentalix.mg.service.MangaService;
import com.fentalix.mg.sql.BookmarkMng;

public class ListChapterActivity extends BaseListItemFilterActivity {
    public static final String KEY_MANGA = "key_manga";
    public static final String KEY_PAGE_POSITION = "key_page_pos";

    /**
     * The full, unfiltered chapter list. The adapter only ever holds a clone of it, so filtering
     * never removes chapters from here.
     */
    private ListChapter mListChapter = new ListChapter();

    private ChapterItemAdapter adapter;
    private Manga mManga;
    private PagePosition mPagePos;
    private int mSiteId;

    /**
     * Request id handed to MangaService and matched in serviceLoadCompleted. It shares the value 0
     * with MENU_SHOW_HIDE_FILTER without conflict, because the two ids are dispatched by different
     * methods.
     */
    private final int SERVICE_GET_PAGES = 0;
    private final int MENU_SHOW_HIDE_FILTER = 0;
    private final int MENU_GO_HOME = 1;
    private final int MENU_SETTING = 2;
    private MenuItem  mnuShowHideFilter;

    /**
     * Placeholder row used when there is nothing to show. Its empty link is how getView shows "No
     * items" and how onActionPerform skips loading pages.
     */
    private Chapter chapNull = new Chapter();
    private int mOpenFrom = SysGlobal.ACTIVITY_NULL;
    /**
     * A value of -1 means no bookmarked chapter. getView applies the bookmark colours only when
     * this is zero or more.
     */
    private int iBmChapterIdx = -1;
    //---------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedState){
        SysUtil.log("----------- Create list chapter");
        super.onCreate(savedState);

        // This must be set before chapNull can be added to the adapter, because getView and
        // onActionPerform call equals on its link.
        chapNull.setLink("");

        Bundle extras = getIntent().getExtras();

        try{
            // If extras or the manga is missing, the resulting exception is caught below and only
            // an alert is shown, leaving the list without an adapter.
            mManga = (Manga) extras.getSerializable(KEY_MANGA);
            mPagePos = (PagePosition) extras.getSerializable(KEY_PAGE_POSITION);

            if(extras.containsKey("prev_activity")) {
                mOpenFrom = extras.getInt("prev_activity");
            }

            this.setTitle(mManga.getTitle());
            mSiteId = mManga.getSiteId();

            // when opened from the favorites list the chapters are loaded in onResume
            if(mOpenFrom != SysGlobal.ACTIVITY_BOOKMARK) {
                mListChapter = mManga.getListChapter();
                // ArrayAdapter works directly on the list it is given, so passing a clone keeps
                // adapter.clear in doFilter from emptying mListChapter.
                adapter = new ChapterItemAdapter(this, R.layout.li_chapter, (ListChapter)mListChapter.clone());

                if(mListChapter.size() == 0){
                    adapter.add(chapNull); // placeholder row shown as "No items"
                }

                this.setListAdapter(adapter);

                if(mPagePos != null){
                    if(mPagePos.chapterLink != null && !mPagePos.chapterLink.equals("")){
                        // A non-empty bookmarked link is resolved to a chapter index through the
                        // manga; otherwise the stored index is used. A negative result is clamped
                        // to 0, so the first chapter is treated as bookmarked.
                        iBmChapterIdx = mManga.getChapterIdx(mPagePos.chapterLink);
                    }else{
                        iBmChapterIdx = mPagePos.chapterIdx;
                    }

                    if(iBmChapterIdx < 0) iBmChapterIdx = 0;

                    // getPosition returns getCount() when no row has that index. Selection is
                    // placed one row above the bookmarked row: a bookmark on row 5 selects index
                    // 4, while row 0 leaves the selection alone.
                    int pos = adapter.getPosition(iBmChapterIdx);

                    if(pos >= 1){
                        this.setListSelectionIndex(pos - 1);
                    }
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
            this.showAlert("Error create list chapters");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        super.onCreateOptionsMenu(menu);

        this.addMenu(menu, MENU_GO_HOME, "Home", R.drawable.menu_home);
        mnuShowHideFilter = this.addMenu(menu, MENU_SHOW_HIDE_FILTER, "Show Filter", R.drawable.menu_filter);
        this.addMenu(menu, MENU_SETTING, "Settings", R.drawable.menu_settings);

        return true;
    }

    @Override
    public void onResume(){
        super.onResume();

        SysUtil.log("----------------- Resume list chapter");
        // only if open from favorite
        if(mOpenFrom == SysGlobal.ACTIVITY_BOOKMARK){
            // For favorites this runs on every resume, so the adapter is rebuilt and the stored
            // bookmark re-read each time the activity comes back to the front.
            mListChapter = mManga.getListChapter();
            
            adapter = new ChapterItemAdapter(this, R.layout.li_chapter, (ListChapter)mListChapter.clone());

            if(mListChapter.size() == 0){
                adapter.add(chapNull); // placeholder row shown as "No items"
            }

            this.setListAdapter(adapter);

            Bookmark bm = BookmarkMng.getInstance().getBookmark(this, mManga.getLink());
            if(bm != null){
                // A stored bookmark replaces the position passed in the extras. If none is stored,
                // the earlier mPagePos is kept.
                mPagePos = new PagePosition(bm.getChapterIdx(), bm.getChapterLink(), bm.getPageIdx());
            }

            if(mPagePos != null){
                if(mPagePos.chapterLink != null && !mPagePos.chapterLink.equals("")){
                    iBmChapterIdx = mManga.getChapterIdx(mPagePos.chapterLink);
                }else{
                    iBmChapterIdx = mPagePos.chapterIdx;
                }

                if(iBmChapterIdx < 0) iBmChapterIdx = 0;

                int pos = adapter.getPosition(iBmChapterIdx);

                if(pos >= 1){
                    this.setListSelectionIndex(pos - 1);
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bConsume = false;

        // This applies only to the first Back press (repeat count 0) and only when opened from
        // favorites. It returns to ListFavoriteActivity with CLEAR_TOP, passing the bookmark,
        // which may be null. All other keys go to the base class.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
            && (event.getRepeatCount() == 0)
            && (mOpenFrom == SysGlobal.ACTIVITY_BOOKMARK))
        {
            Bookmark bm = BookmarkMng.getInstance().getBookmark(this, mManga.getLink());
            Intent i = new Intent(this, ListFavoriteActivity.class);
            i.putExtra("bookmark", bm);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivity(i);
            bConsume = true;
        }else {
            return super.onKeyDown(keyCode, event);
        }

        return bConsume;

    }
    //---------------------------------------------------------------------------------------------

    @Override
    public void onActionPerform(ActionEvent ev) {
        Chapter chap;

        switch(ev.getEventType()){
        case 0: // menu item
            // For menu events, the first argument is the menu id as an Integer.
            int menuId = (Integer)ev.getArgs()[0];
            if(menuId == MENU_SHOW_HIDE_FILTER){
                toggleShowHideFilter();
                // toggleShowHideFilter flips showFilter, so it is read afterwards to give the
                // label the action the next tap will perform.
                mnuShowHideFilter.setTitle(showFilter ? "Hide Filter" : "Show Filter");
            }else if(menuId == MENU_GO_HOME){
                Intent it = new Intent(this, HomeActivity.class);
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                it.putExtra("key_prev_atv", "abc");
                this.startActivity(it);
            }else if(menuId == MENU_SETTING){
                this.startActivity(new Intent(this, SettingActivity.class));
            }
            break;
        case 1: // list item selected
            chap = (Chapter)ev.getArgs()[0];
            // The placeholder row's link is empty, so tapping "No items" loads nothing.
            if(!chap.getLink().equals("")){
                new MangaService(this,this, mSiteId).loadPagesOfChapter(SERVICE_GET_PAGES, chap);
            }
            break;
        }
    }

    @Override
    public void serviceLoadCompleted(int serviceId, Object[] data) {
        Intent i;
        Chapter chap;
        int iBmPageIdx = 0;

        switch(serviceId){
        case SERVICE_GET_PAGES:

            chap = (Chapter)data[0];

            i = new Intent(this, ViewerActivity.class);
            i.putExtra("key_chapter", chap);
            i.putExtra("key_manga", mManga);

            // The saved page is reused only when the loaded chapter's link equals the bookmarked
            // link; any other chapter opens at page 0. A bookmark with a null link never matches.
            if(mPagePos != null && chap.getLink().equals(mPagePos.chapterLink)){
                iBmPageIdx = mPagePos.pageIdx;
            } 

            i.putExtra("key_page_idx", iBmPageIdx);
            this.startActivity(i);
            break;
        }
    }
    //---------------------------------------------------------------------------------------------

    @Override
    public void doFilter(String strFilter){
        // Only the adapter's clone is cleared; rows are re-added from mListChapter. Matching is a
        // case-insensitive substring test, so an empty filter keeps every chapter, and "ch"
        // matches "Chapter 3". No match leaves the single placeholder row.
        adapter.clear();

        for(int i = 0; i < mListChapter.size(); i++){
            Chapter chap = mListChapter.get(i);
            String chapName = chap.getChapterName().toLowerCase();

            if(chapName.indexOf(strFilter.toLowerCase()) >= 0){
                adapter.add(chap);
            }
        }

        if(adapter.getCount() == 0){
            adapter.add(chapNull);
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }
    //---------------------------------------------------------------------------------------------

    class ChapterItemAdapter extends ArrayAdapter<Chapter>{
        private LayoutInflater vi;
        
        public ChapterItemAdapter(Context context, int textViewResourceId, ListChapter objects){
            super(context, textViewResourceId, objects);
            vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        /**
         * Overload that looks a row up by chapter index rather than by object. It returns the
         * index of the first match, or getCount() when none matches.
         */
        public int getPosition(int idx){
            int i;

            for(i = 0; i < this.getCount(); i++){
                Chapter item = this.getItem(i);
                if(item.getChapterIndex() == idx) break;
            }

            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            View v = convertView;
            ViewHolder holder;

            // Rows are reused through a ViewHolder stored as the view tag, so findViewById and the
            // sub-text colour run only when a row is first inflated.
            if (convertView == null) {
                v = vi.inflate(R.layout.li_chapter, null);
                holder = new ViewHolder();

                holder.txtChaptername = (TextView) v.findViewById(R.id.txtChapName);
                holder.txtChaptername.setTextColor(MyTheme.getInstance().colorTextSub);

                v.setTag(holder);
            } else{
                holder = (ViewHolder)convertView.getTag();
            }

            // Background is chosen in layers: the selected row gets the selection gradient, other
            // rows alternate even and odd colours, and the bookmark check below can then override
            // non-selected rows.
            if(enableHighlightSelected){
                if(position == selectedPosition){
                    v.setBackgroundDrawable(MyTheme.genGradient(MyTheme.getInstance().arrColorItemSelection));
                } else {
                    v.setBackgroundColor((position % 2 == 0) ? MyTheme.getInstance().colorItemEven : MyTheme.getInstance().colorItemOdd);
                }
            }

            Chapter chap = this.getItem(position);
            int idx = chap.getChapterIndex();
            String chapName = chap.getChapterName();
            String link = chap.getLink();

            // Text colour is reset here only when a bookmark exists. With no bookmark, a recycled
            // row keeps the sub-text colour set when it was inflated.
            if((!enableHighlightSelected || (position != selectedPosition)) && iBmChapterIdx >= 0){
                TextView txtChap = holder.txtChaptername;

                if(idx == iBmChapterIdx){
                    v.setBackgroundDrawable(MyTheme.genGradient(MyTheme.getInstance().arrColorChapBm));
                    txtChap.setTextColor(MyTheme.getInstance().colorTextChapBookmarked);
                }else{
                    v.setBackgroundColor((position % 2 == 0) ? MyTheme.getInstance().colorItemEven : MyTheme.getInstance().colorItemOdd);
                    txtChap.setTextColor(MyTheme.getInstance().colorTextMain);
                }
            }

            if(!link.equals("")){
                // The shown number is the chapter index plus one, so index 0 is displayed as
                // chapter 1.
                holder.txtChaptername.setText(SysUtil.formatNumber(idx+1, 2) + ". " + chapName);
            }else{
                holder.txtChaptername.setText("No items");
            }

            return v;
        }

        class ViewHolder {
            private TextView txtChaptername;
        }
    }
}
