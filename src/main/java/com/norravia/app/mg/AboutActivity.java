/*
 * Shows a sectioned About list with a version row and a contact row, and opens an email composer
 * when the contact row is picked. onCreate builds one AboutItemAdapter per section and hands both
 * to a SectionedAdapter. The base class reports a picked row through onActionPerform, which
 * matches the row's id against ABOUT_EMAIL_ME to call sendMail, while isEnabled uses the same id
 * to decide whether a row can be picked at all.
 */
package com.norravia.app.mg;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fentalix.manga.reader.R;
import com.fentalix.mg.base.ActionEvent;
import com.fentalix.mg.base.BaseListItemSeperateActivity;
import com.fentalix.mg.base.SectionedAdapter;
import com.fentalix.mg.common.MyTheme;

public class AboutActivity extends BaseListItemSeperateActivity {
	/**
	 * Id of the contact row; it must be zero or more so that isEnabled lets the row be picked.
	 */
	private final int ABOUT_EMAIL_ME = 1;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle("About");

		SectionedAdapter adapter = new SectionedAdapter(this);

		adapter.addSection("Version",
				new AboutItemAdapter(this, R.layout.li_about,
						new AboutItem[] { new AboutItem(-1,
								"Version 1.0.4",
								"") }));
		adapter.addSection("Contact",
				new AboutItemAdapter(this, R.layout.li_about,
						new AboutItem[] { 
						new AboutItem(ABOUT_EMAIL_ME,
								"feedback@mangareader.example",
								"Send feedback") }));
		
		setListSectionAdapter(adapter);
	}
	
	private void sendMail() {
		Intent emailIntent = new Intent(
				android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { "feedback@mangareader.example" });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
				"[Version 1.0.4] Mobi Manga Feedback");
		// The body holds the device maker, model and OS release joined by dashes, e.g.
		// "maker-model-release" plus a newline.
		String extra = String.format("%s-%s-%s\n",
				Build.MANUFACTURER,
				Build.MODEL,
				Build.VERSION.RELEASE);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, extra);

		// If no app can handle the send intent, startActivity throws; the exception is only
		// printed and the screen stays open.
		try {
			startActivity(emailIntent);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onActionPerform(ActionEvent actionEvent) {
		switch(actionEvent.getEventType()) {
		case 1:
			// Event type 1 carries the picked AboutItem as its first argument; ids without a case,
			// such as -1, do nothing.
			AboutItem abtItem = (AboutItem) actionEvent.getArgs()[0];
			switch (abtItem.id) {
			case ABOUT_EMAIL_ME:
				sendMail();
				break;
			}
		}
		
	}

	class AboutItemAdapter extends ArrayAdapter<AboutItem> {
		private MyTheme theme = MyTheme.getInstance();
		private LayoutInflater vi;

		public AboutItemAdapter(Context context, int textViewResourceId,
				AboutItem arrAboutItem[]) {
			super(context, textViewResourceId, arrAboutItem);
			vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public boolean isEnabled(int position) {
			AboutItem about = getItem(position);
			// Rows with id 0 or more are enabled; a null item or the version row's -1 is disabled.
			if (about != null && about.id >= 0) {
	            return true;
	        }
	        else {
	            return false;
	        }
		}

		@Override
		public int getItemViewType(int position) {
			return -1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;

			// A new row is inflated, its two TextViews looked up and colored once, then kept in a
			// ViewHolder tag so a reused convertView skips the lookups.
			if (v == null) {
				v = vi.inflate(R.layout.li_about, null);
				holder = new ViewHolder();
				holder.txtTitle = (TextView) v.findViewById(R.id.txtAbtTitle);
				holder.txtDescription = (TextView) v.findViewById(R.id.txtAbtDescription);
				holder.txtTitle.setTextColor(theme.colorTextMain);
				holder.txtDescription.setTextColor(theme.colorTextSub);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}
			
			AboutItem about = getItem(position);
			if (about != null) {
				holder.txtTitle.setText(about.title);
				// An empty description hides its TextView, so the version row shows only its
				// title.
				if (!about.description.equals("")) {
					holder.txtDescription.setText(about.description);
				} else {
					holder.txtDescription.setVisibility(View.GONE);
				}
			}
			return v;
		}

		class ViewHolder {
			public TextView txtTitle;
			public TextView txtDescription;
		}
	}

	class AboutItem {
		public int id;
		public String title;
		public String description;

		public AboutItem(int id, String title, String description) {
			this.id = id;
			this.title = title;
			this.description = description;
		}
	}
}
