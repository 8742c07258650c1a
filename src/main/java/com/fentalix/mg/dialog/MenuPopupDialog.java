/*
 * Lists PopMenuItem entries (title plus optional icon) in a themed dialog and reports the user's
 * pick to an IActionListener. The constructor wires the list to an inner ArrayAdapter that reuses
 * row views through a ViewHolder. A tap closes the dialog and sends action 4 carrying the chosen
 * item and two caller-supplied tags, which setTag and setTag2 must set before the tap to be
 * non-null.
 */
package com.fentalix.mg.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fentalix.manga.reader.R;
import com.fentalix.mg.base.ActionEvent;
import com.fentalix.mg.base.IActionListener;
import com.fentalix.mg.common.MyTheme;
import com.fentalix.mg.control.PopMenuItem;

import java.util.List;

public class MenuPopupDialog extends Dialog implements View.OnClickListener {
	private TextView txtTitle;
	private LinearLayout layoutTitle;
	private LinearLayout layoutButton;
	private LinearLayout layoutContent;
	private Button btnBack;
	private ListView listView;
	private IActionListener listener;
	/**
	 * Opaque caller values returned with the selection as the second and third array elements.
	 * They stay null unless set before the user picks.
	 */
	private Object tag;
	private Object tag2;
	
	public MenuPopupDialog(Context context, String title, List<PopMenuItem> lstMenuItem, IActionListener aListener) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_list_select);
		
		listener = aListener;
		
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		layoutTitle = (LinearLayout) findViewById(R.id.layoutTitle);
		layoutButton = (LinearLayout) findViewById(R.id.layoutButton);
		layoutContent = (LinearLayout) findViewById(R.id.layoutContent);
		
		txtTitle.setText(title);
		
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		
		listView = (ListView) findViewById(R.id.lsvContent);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ListView lv = (ListView) parent;
                Object item = lv.getItemAtPosition(position);
				// The dialog is dismissed before the listener runs, so the callback always sees it
				// closed.
				dismiss();
				// action 4: item selected in popup dialog
				listener.onActionPerform(new ActionEvent(4, new Object[]{item, tag, tag2}));
			}
		});
		
		// The adapter's getItem returns PopMenuItem objects, so the item sent to the listener is
		// the PopMenuItem that was tapped.
		ListAdapter adapter = new SiteItemAdapter(getContext(), R.layout.li_item_popup, lstMenuItem);
		listView.setAdapter(adapter);
		
		MyTheme theme = MyTheme.getInstance();
		layoutTitle.setBackgroundDrawable(MyTheme.genGradient(theme.arrColorDlgTitle));
		layoutButton.setBackgroundDrawable(MyTheme.genGradient(theme.arrColorBtnBgr));
		layoutContent.setBackgroundColor(theme.colorBackground);
		txtTitle.setTextColor(theme.colorTextDlgTitle);
		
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
		}
	}
	
	/**
	 * Row adapter that builds a layout for each row only when no recycled view is available, and
	 * reuses the holder stored in the view's tag otherwise.
	 */
	class SiteItemAdapter extends ArrayAdapter<PopMenuItem> {
		private LayoutInflater vi;

		public SiteItemAdapter(Context context, int viewResId, List<PopMenuItem> listSite) {
			super(context, viewResId, listSite);
			vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				// Always inflates li_item_popup, whatever resource id was passed to the
				// constructor.
				convertView = vi.inflate(R.layout.li_item_popup, null);

				holder = new ViewHolder();
				holder.txtTitle = (TextView) convertView.findViewById(R.id.txtSite);
				holder.imgIcon = (ImageView) convertView.findViewById(R.id.imgSite);
				holder.txtTitle.setTextColor(MyTheme.getInstance().colorTextMain);
				convertView.setBackgroundColor(MyTheme.getInstance().colorBackground);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			PopMenuItem menuItem = getItem(position);
			holder.txtTitle.setText(menuItem.title);
			int resId = menuItem.idResImg;
			// A negative idResImg clears the icon, so a recycled row never shows the previous
			// item's image.
			if (resId >= 0)
				holder.imgIcon.setImageResource(resId);
			else
				holder.imgIcon.setImageBitmap(null);
			
			return convertView;
		}

		class ViewHolder {
			public TextView txtTitle;
			public ImageView imgIcon;
		}
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public void setTag2(Object tag2) {
		this.tag2 = tag2;
	}
}
