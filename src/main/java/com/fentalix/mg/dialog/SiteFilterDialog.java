/*
 * Lets the user choose which supported sites to show. SettingMng keeps the choice as a
 * pipe-separated list of excluded site ids. The constructor parses that list and marks every
 * supported site not in it as checked. The inner adapter keeps the checked ids up to date as
 * checkboxes are clicked. OK turns the unchecked sites back into the stored string and, when the
 * dialog was opened from ListSiteActivity, reloads that activity's site list.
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

import com.norravia.app.mg.ListSiteActivity;
import com.fentalix.manga.reader.R;
import com.fentalix.mg.common.MyTheme;
import com.fentalix.mg.scrawler.SiteManager;
import com.fentalix.mg.scrawler.entities.Site;
import com.fentalix.mg.sql.SettingMng;

import java.util.ArrayList;
import java.util.List;

public class SiteFilterDialog extends Dialog implements View.OnClickListener {
	
	private TextView txtTitle;
	private LinearLayout layoutTitle;
	private LinearLayout layoutButton;
	private LinearLayout layoutContent;
	private Button btnBack;
	private ListView listView;
	private SiteAdapter adapter;
	/**
	 * Kept so onClick can check the opening context's type and call back into it.
	 */
	private Context mContext;
	private Button btnOk;
	
	public SiteFilterDialog(Context context, String title) {
		super(context);
		mContext = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_site_check);
		
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		layoutTitle = (LinearLayout) findViewById(R.id.layoutTitle);
		layoutButton = (LinearLayout) findViewById(R.id.layoutButton);
		layoutContent = (LinearLayout) findViewById(R.id.layoutContent);
		txtTitle.setText(title);
		
		btnOk = (Button) findViewById(R.id.btnOk);
		btnOk.setOnClickListener(this);
		
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		
		listView = (ListView) findViewById(R.id.lsvContent);
		
		List<Site> lstAllSite = SiteManager.getListSupportedSite();
		List<Integer> lstFilter = new ArrayList<Integer>();
		// The stored value is split on a literal pipe, because split takes a regex. Example:
		// "3|22|" gives ["3","22"], since trailing empty pieces are dropped. An empty setting
		// gives [""], whose parse fails, is printed and skipped.
		String[] arrSiteId = SettingMng.getInstance().getSiteIdFilter().split("\\|");
		for(String tmp : arrSiteId) {
			try {
				int siteId = Integer.parseInt(tmp);
				lstFilter.add(siteId);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		// sites not in the saved filter start out checked
		List<Integer> lstChecked = new ArrayList<Integer>();
		for(Site site : lstAllSite) {
			if(!lstFilter.contains(site.getSiteId())) {
				lstChecked.add(site.getSiteId());
			}
		}
		
		// The adapter starts from a copy of lstChecked, so later clicks do not change this list.
		adapter = new SiteAdapter(getContext(), R.layout.li_bm_check, lstAllSite, lstChecked);
		listView.setAdapter(adapter);
		
		MyTheme theme = MyTheme.getInstance();
		layoutTitle.setBackgroundDrawable(MyTheme.genGradient(theme.arrColorDlgTitle));
		layoutButton.setBackgroundDrawable(MyTheme.genGradient(theme.arrColorBtnBgr));
		layoutContent.setBackgroundColor(theme.colorBackground);
		txtTitle.setTextColor(theme.colorTextDlgTitle);
		
		TextView txtTip = (TextView)findViewById(R.id.txtTip);
		txtTip.setTextColor(theme.colorTextInfoContent);
		
		listView.setDivider(MyTheme.genGradient(theme.arrColorDivider));
		listView.setDividerHeight(1);
	}
	
	public void setTextTitle(String title) {
		txtTitle.setText(title);
	}
	
	@Override
	public void onClick(View v) {
		if (v == btnBack) {
			dismiss();
			return;
		} else if(v == btnOk) {
			// Both buttons close the dialog, but only OK saves, and it saves only when the context
			// is a ListSiteActivity.
			dismiss();
			if (mContext instanceof ListSiteActivity) {
				List<Integer> lstSiteId = adapter.getListCheckSiteId();
				
				List<Site> lstAllSite = SiteManager.getListSupportedSite();
				// Every supported site left unchecked is appended as "id|". For example,
				// unchecking sites 3 and 22 saves "3|22|", and checking all sites saves "".
				String strFilter = "";
				for(Site site : lstAllSite) {
					if(!lstSiteId.contains(site.getSiteId())) {
						strFilter = strFilter + site.getSiteId() + "|";
					}
				}

				SettingMng.getInstance().saveSiteIdFilter(strFilter);
				((ListSiteActivity)mContext).reloadListSite();
			}
			return;
		}
	}
	
	/**
	 * Adapter that owns the checked-id list read by onClick. Each row's checkbox adds or removes
	 * its site's id.
	 */
	class SiteAdapter extends ArrayAdapter<Site> {
		private LayoutInflater vi;
		private List<Integer> lstCheckSiteId = new ArrayList<Integer>();
		
		public SiteAdapter(Context context, int viewResId, List<Site> listSite, List<Integer> lstPrevChecked) {
			super(context, viewResId, listSite);
			vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			lstCheckSiteId.addAll(lstPrevChecked);
		}
		
		public List<Integer> getListCheckSiteId() {
			return lstCheckSiteId;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				// Inflates li_site_check even though the constructor passed li_bm_check to the
				// superclass.
				convertView = vi.inflate(R.layout.li_site_check, null);

				holder = new ViewHolder();
				holder.txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
				holder.imgSite = (ImageView) convertView.findViewById(R.id.imgSite);
				holder.chkSite = (CheckBox) convertView.findViewById(R.id.chkSite);
				holder.txtTitle.setTextColor(MyTheme.getInstance().colorTextMain);
				convertView.setBackgroundColor(MyTheme.getInstance().colorBackground);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			Site site = getItem(position);
			// The site is stored on the checkbox so the shared click handler can find it when the
			// row is recycled for a different position.
			holder.chkSite.setTag(site);
			holder.chkSite.setChecked(lstCheckSiteId.contains(site.getSiteId()));
			// A fresh listener is attached on every bind. It reads the site from the tag, so a
			// recycled checkbox always acts on its current site.
			holder.chkSite.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					CheckBox cBox = (CheckBox) v;
					Site clickedSite = (Site) v.getTag();
					if (cBox.isChecked()) {
						lstCheckSiteId.add(clickedSite.getSiteId());
					} else {
						// Wrapping the id in an Integer calls remove(Object) instead of remove(int
						// index), so the id itself is removed rather than the element at that
						// position.
						lstCheckSiteId.remove(new Integer(clickedSite.getSiteId()));
					}
				}
			});
			
			holder.txtTitle.setText(site.getSiteTitle());
			int resId = SiteManager.getSiteIcon(site.getSiteId());
			// A negative icon id from SiteManager clears the image, so a recycled row does not
			// keep the previous site's icon.
			if (resId >= 0)
				holder.imgSite.setImageResource(resId);
			else
				holder.imgSite.setImageBitmap(null);
			
			return convertView;
		}

		class ViewHolder {
			public TextView txtTitle;
			public ImageView imgSite;
			public CheckBox chkSite;
		}
	}
}
