/*
 * Shows a title and a block of text in a themed dialog that has no window title and is closed with
 * a back button. The constructor inflates dlg_manga_info, adds an image view and a text view to
 * the content area, and takes all colours from the shared MyTheme instance. setInfo then fills in
 * the title and the text; the text reads "Nothing" until setInfo is called.
 */
package com.fentalix.mg.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fentalix.manga.reader.R;
import com.fentalix.mg.common.MyTheme;

public class SiteInfoDialog extends Dialog implements android.view.View.OnClickListener {

	private LinearLayout layoutTitle;
	private LinearLayout layoutContent;
	private TextView txtTitle;
	private LinearLayout layoutButton;
	
	private Button btnBack;
	
	private ImageView imgView;
	
	private TextView txtInfo;
	
	public SiteInfoDialog(final Context context) {
		super(context);
		
		// Window features must be requested before setContentView, because Android rejects feature
		// requests once content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dlg_manga_info);
		
		txtTitle = (TextView)findViewById(R.id.txtTitle);
		layoutTitle = (LinearLayout)findViewById(R.id.layoutTitle);
		layoutButton = (LinearLayout)findViewById(R.id.layoutButton);
		layoutContent = (LinearLayout)findViewById(R.id.layoutContent);
		
		
		// The image view is built in code rather than in the layout. With MATRIX scaling, a
		// drawable is drawn at its own size from the top-left corner instead of being fitted to
		// the view.
		imgView = new ImageView(context);
		
		LinearLayout.LayoutParams paramImg = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
		);
		
		paramImg.gravity = Gravity.CENTER_HORIZONTAL;
		paramImg.topMargin = 3;
		
		imgView.setLayoutParams(paramImg);
		imgView.setScaleType(ImageView.ScaleType.MATRIX);
		
		
		
		MyTheme theme = MyTheme.getInstance();
		
		txtInfo = new TextView(context);
		
		txtInfo.setText("Nothing");
		txtInfo.setTextColor(theme.colorTextInfoContent);
		
		LinearLayout.LayoutParams paramTxtHead = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT
		);
		
		paramTxtHead.setMargins(10, 5, 5, 0);
		
		LinearLayout.LayoutParams paramTxtNormal = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT
		);
		
		paramTxtNormal.setMargins(15, 15, 15, 15);
		
		
		// The order of these two addView calls puts the image above the text in the vertical
		// content layout.
		layoutContent.addView(imgView);
		layoutContent.addView(txtInfo, paramTxtNormal);
		
		
		btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		layoutTitle.setBackgroundDrawable(MyTheme.genGradient(theme.arrColorDlgTitle));
		layoutButton.setBackgroundDrawable(MyTheme.genGradient(theme.arrColorBtnBgr));
		layoutContent.setBackgroundColor(theme.colorBackground);
		
		
		txtTitle.setTextColor(theme.colorTextDlgTitle);
	}

	@Override
	public void onClick(View view) {
		// The back button is the only view this listener is registered on, so other views never
		// reach this branch.
		if(view == btnBack) {
			dismiss();
		}
	}

	/**
	 * Loads slide-in when show is true and slide-out-to-top otherwise, then starts that animation
	 * on the given view.
	 */
	protected void showView(Context ctx, View view, boolean show) {
		view.startAnimation(AnimationUtils.loadAnimation(ctx, 
				(show) ? R.anim.anim_slide_in : R.anim.anim_slide_out_top
		));
		view.setVisibility(View.VISIBLE);
	}
	
	public void setInfo(final String title, final String msg) {
		txtTitle.setText(title);
		txtInfo.setText(msg);
	}
}
