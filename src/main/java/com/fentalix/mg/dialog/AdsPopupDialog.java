/*
 * Shows a dialog listing server-supplied ads, each row with a title, a description and an icon
 * fetched through ImageManager. Tapping a row dismisses the dialog, opens the ad's URL with an
 * ACTION_VIEW intent and finishes the host activity. The quit button also dismisses the dialog and
 * closes that activity. The context passed in must be an Activity, because the constructor casts
 * it and both ways out close it.
 */
package com.fentalix.mg.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norravia.app.mg.HomeActivity;
import com.fentalix.manga.reader.R;
import com.fentalix.mg.bean.ServerAd;
import com.fentalix.mg.common.ImageManager;

import java.util.List;

public class AdsPopupDialog extends Dialog implements View.OnClickListener{
	private TextView txtTitle;	
	private Button btnQuit;
	private final Activity activity;	
	private ListView listView;
	private ImageManager imageManager;
	
	public AdsPopupDialog(Context context, String title, List<ServerAd> lstAds) {
		super(context);
		// The cast throws ClassCastException for any context that is not an Activity.
		activity = (Activity) context;
			
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_ads);
		
		imageManager = new ImageManager(context);
		
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtTitle.setText(title);
		
		btnQuit = (Button) findViewById(R.id.btnQuit);
		btnQuit.setOnClickListener(this);
		
		listView = (ListView) findViewById(R.id.lsvContent);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		        ListView lv = (ListView) parent;
		        Object item = lv.getItemAtPosition(position);
		        // Dismiss runs before the launch, so the dialog closes even when the cast or the
		        // launch throws. Such exceptions are swallowed, finish() is then skipped, and the
		        // activity stays open.
		        dismiss();		        
		        try{
		        	ServerAd ad = (ServerAd) item;
		        	activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ad.url)));
		        	activity.finish();
		        }catch(Exception ex){}
			}				
		});
		
		ListAdapter adapter = new AdsAdapter(getContext(), R.layout.li_ad, lstAds);
        listView.setAdapter(adapter);
        listView.setDividerHeight(1);
	}
	
	public void setTextTitle(String title){
		txtTitle.setText(title);
	}
	
	@Override
	public void onClick(View v) {
		if (v == btnQuit){
			this.dismiss();
			// HomeActivity is closed through its own finishMe(); any other activity is finished
			// directly.
			if (activity instanceof HomeActivity){
				((HomeActivity) activity).finishMe();
			}else{
				activity.finish();
			}
		}
	}
	
	class AdsAdapter extends ArrayAdapter<ServerAd>
	{
		private LayoutInflater vi;					
		
		public AdsAdapter(Context context, int viewResId, List<ServerAd> listSite) {
			super(context, viewResId, listSite);
			vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
		}

		/**
		 * Rows are recycled through a ViewHolder kept in the view's tag, so findViewById runs only
		 * when a new row is inflated.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			ServerAd ad = getItem(position);
						
			if (convertView == null) {
				convertView = vi.inflate(R.layout.li_ad, null);
				
				holder = new ViewHolder();
				holder.txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
				holder.txtDesc = (TextView) convertView.findViewById(R.id.txtDesc);
				holder.imgIcon = (ImageView)convertView.findViewById(R.id.imgIcon);				
				
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			if (ad != null){
				holder.txtTitle.setText(ad.title);
				holder.txtDesc.setText(ad.desc);
				// The icon view is tagged with the URL it should show and reset to the placeholder
				// first. This stops a recycled row from keeping the previous ad's icon while
				// displayImage loads the new one.
				holder.imgIcon.setTag(ad.iconUrl);
				holder.imgIcon.setImageResource(R.drawable.icon_ph);				
				
				imageManager.displayImage(ad.iconUrl, holder.imgIcon);				
			}
			return convertView;
		}

		class ViewHolder {
			public TextView txtTitle;
			public TextView txtDesc;			
			public ImageView imgIcon;
		}
	}
}
