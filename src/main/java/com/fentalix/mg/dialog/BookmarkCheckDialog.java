/*
 * Lets the user pick which bookmarks to update by listing each one with a check box. Bookmarks
 * whose status isn't Manga.STATUS_COMPLETED start checked. The adapter keeps its own list of
 * checked bookmarks, and check-box clicks add to and remove from it. Start dismisses the dialog
 * and hands that list to ListFavoriteActivity.startUpdateBookmarks, while Back only dismisses.
 * Colors come from the MyTheme singleton, applied in the constructor and again to each newly
 * inflated row.
 */
package com.fentalix.mg.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norravia.app.mg.ListFavoriteActivity;
import com.fentalix.manga.reader.R;
import com.fentalix.mg.bean.Bookmark;
import com.fentalix.mg.common.MyTheme;
import com.fentalix.mg.common.SysUtil;
import com.fentalix.mg.scrawler.SiteManager;
import com.fentalix.mg.scrawler.entities.Manga;

import java.util.ArrayList;
import java.util.List;

public class BookmarkCheckDialog extends Dialog implements View.OnClickListener{
	private TextView txtTitle;
	private LinearLayout layoutTitle;
	private LinearLayout layoutButton; 
	private LinearLayout layoutContent;
	private Button btnStart;
	private Button btnBack;
	private ListView listView;
	private Context mContext;
	
	private BookmarkAdapter adapter;
	
	public BookmarkCheckDialog(Context context, String title, List<Bookmark> lstBookmark) {
		super(context);		
		mContext = context;		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_bookmark_check);
		
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		layoutTitle = (LinearLayout) findViewById(R.id.layoutTitle);
		layoutButton = (LinearLayout) findViewById(R.id.layoutButton);
		layoutContent = (LinearLayout) findViewById(R.id.layoutContent);
		txtTitle.setText(title);
		
		btnStart = (Button) findViewById(R.id.btnStart);
		btnStart.setOnClickListener(this);
		
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		
		listView = (ListView) findViewById(R.id.lsvContent);
		
		//Pre-check every bookmark whose status is not completed (1)
		List<Bookmark> lstPrevCheck = new ArrayList<Bookmark>();
		for (Bookmark bm : lstBookmark){
			if (bm.getCompletedStatus() != Manga.STATUS_COMPLETED){
				lstPrevCheck.add(bm);
			}
		}
		// lstPrevCheck only seeds the adapter, which copies it into its own list. For example,
		// three bookmarks with one completed give three rows with two checked.
		adapter = new BookmarkAdapter(getContext(), R.layout.li_bm_check, lstBookmark, lstPrevCheck);
        listView.setAdapter(adapter);
        
        //Apply Theme
        MyTheme theme = MyTheme.getInstance();
        
        layoutTitle.setBackgroundDrawable(MyTheme.genGradient(theme.arrColorDlgTitle));
        layoutButton.setBackgroundDrawable(MyTheme.genGradient(theme.arrColorBtnBgr));
        layoutContent.setBackgroundColor(theme.colorBackground);
        
        txtTitle.setTextColor(theme.colorTextDlgTitle);
        
        listView.setDivider(MyTheme.genGradient(theme.arrColorDivider));
        listView.setDividerHeight(1);
	}
	
	public void setTextTitle(String title){
		txtTitle.setText(title);
	}
	
	@Override
	public void onClick(View v) {
		if (v == btnBack){
			this.dismiss();
		}else if (v == btnStart){
			// Start acts only when the dialog was opened from ListFavoriteActivity; from any other
			// context the click does nothing and the dialog stays open. Dismiss comes first, so
			// the dialog is gone before the update begins.
			if (mContext instanceof ListFavoriteActivity){
				this.dismiss();
				((ListFavoriteActivity)mContext).startUpdateBookmarks(adapter.getListCheckBm());
			}
		}
	}
	
	class BookmarkAdapter extends ArrayAdapter<Bookmark>
	{
		private List<Bookmark> lstCheckBm;		
		private LayoutInflater vi;					
		
		public BookmarkAdapter(Context context, int viewResId, List<Bookmark> listBookmak, List<Bookmark> lstPrevChecked) {
			super(context, viewResId, listBookmak);
			lstCheckBm = new ArrayList<Bookmark>();
			lstCheckBm.addAll(lstPrevChecked);
			vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			SysUtil.log("------- Size bm vs pre check:" + listBookmak.size() + "," + lstPrevChecked.size());
		}
		
		/**
		 * Returns the adapter's live list rather than a copy, so later changes to it are seen by
		 * whoever received it.
		 */
		public List<Bookmark> getListCheckBm(){
			return lstCheckBm;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;						
			if (convertView == null) {
				convertView = vi.inflate(R.layout.li_bm_check, null);
				
				holder = new ViewHolder();
				holder.txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
				holder.imgSite = (ImageView) convertView.findViewById(R.id.imgSite);
				holder.chkBm = (CheckBox) convertView.findViewById(R.id.chkBm);
				
				holder.txtTitle.setTextColor(MyTheme.getInstance().colorTextMain);
				convertView.setBackgroundColor(MyTheme.getInstance().colorBackground);
				
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();				
			}
			
			// Each row's bookmark is read by position on every bind and stored on the check box's
			// tag. A recycled row's listener therefore acts on the bookmark the row currently
			// shows, not the one it was built for.
			final Bookmark bm = getItem(position);
			
			holder.chkBm.setTag(bm);				
			// The check state is rebuilt from lstCheckBm on every bind. contains, add and remove
			// match bookmarks through Bookmark's equals, which keeps the rows and the checked list
			// in step across recycling.
			holder.chkBm.setChecked(lstCheckBm.contains(bm));
				
			holder.chkBm.setOnClickListener(new View.OnClickListener() {						
					@Override
					public void onClick(View v) {
						CheckBox cBox = (CheckBox) v;
						Bookmark bm = (Bookmark) v.getTag();
						// By the time onClick runs the box has already toggled, so isChecked gives
						// the new state. Because the box showed contains(bm) when bound, a box
						// that turns checked was not in the list.
						if (cBox.isChecked()){
							lstCheckBm.add(bm);
							SysUtil.log(bm.getMangaTitle() + "  is checked");
						}else{
							lstCheckBm.remove(bm);
							SysUtil.log(bm.getMangaTitle() + "  is unchecked");
						}
					}					
			});						

			holder.txtTitle.setText(bm.getMangaTitle());
			int resId = SiteManager.getSiteIcon(bm.getSiteId());
			
			// A negative resource id is treated as having no icon. The image is then cleared so a
			// recycled row doesn't show another site's icon.
			if (resId >= 0){
				holder.imgSite.setImageResource(resId);
			}else{
				holder.imgSite.setImageBitmap(null);
			}				
			
			return convertView;
		}

		class ViewHolder {
			public CheckBox chkBm;
			public TextView txtTitle;			
			public ImageView imgSite;			
		}
	}
}
