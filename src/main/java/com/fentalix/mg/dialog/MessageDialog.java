/*
 * Shows a title and a block of message text with one button that closes the dialog. It reuses the
 * manga-info layout and adds a single 18dip text view to that layout's scroll container. Unlike
 * the other dialogs here, it applies no theme colours.
 */
package com.fentalix.mg.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.fentalix.manga.reader.R;

public class MessageDialog extends Dialog implements View.OnClickListener {
	
	private TextView txtTitle;
	private LinearLayout layoutScroll;
	private Button btnBack;
	private TextView txtMessage;
	
	public MessageDialog(Context context, String title, String message) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Of this layout, only txtTitle, layoutScroll and btnBack are used here.
		setContentView(R.layout.dialog_manga_info);
		
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		layoutScroll = (LinearLayout) findViewById(R.id.layoutScroll);
		txtMessage = new TextView(context);
		txtMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		LayoutParams paramTxtNormal = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		paramTxtNormal.setMargins(6, 10, 6, 10);
		layoutScroll.addView(txtMessage, paramTxtNormal);
		
		txtTitle.setText(title);
		txtMessage.setText(message);
		
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		if (v == btnBack) {
			dismiss();
			return;
		}
	}
}
