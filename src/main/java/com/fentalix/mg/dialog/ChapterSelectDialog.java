/*
 * Asks for a chapter range with two number spinners, "from" and "to", which share the same minimum
 * and maximum. OK converts the 1-based spinner values to 0-based indexes, passes them to
 * ListChapterCheckActivity.setChapterCheck and dismisses the dialog. Close only dismisses.
 */
package com.fentalix.mg.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norravia.app.mg.ListChapterCheckActivity;
import com.fentalix.manga.reader.R;
import com.fentalix.mg.common.MyTheme;
import com.fentalix.mg.control.SpinnerView;

public class ChapterSelectDialog extends Dialog implements View.OnClickListener{
	private TextView txtTitle;
	private LinearLayout layoutTitle;
	private LinearLayout layoutButton;
	private LinearLayout layoutContent; 
	private SpinnerView spinnerFrom;
	private SpinnerView spinnerTo;
	private Button btnOk;
	private Button btnClose;
	private Context mCtx;
	
	public ChapterSelectDialog(Context ctx) {
		super(ctx);
		mCtx = ctx;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_chap_range);
		
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		layoutTitle  = (LinearLayout) findViewById(R.id.layoutTitle);
		layoutButton = (LinearLayout) findViewById(R.id.layoutButton);
		layoutContent = (LinearLayout) findViewById(R.id.layoutContent); 
		
		TextView txtFrom = (TextView) findViewById(R.id.txtFrom);
		TextView txtTo = (TextView) findViewById(R.id.txtTo);
		spinnerFrom = (SpinnerView) findViewById(R.id.spinnerFrom);
		spinnerTo = (SpinnerView) findViewById(R.id.spinnerTo);
		btnOk = (Button) findViewById(R.id.btnOk);
		btnClose = (Button) findViewById(R.id.btnClose);
		
		btnOk.setOnClickListener(this);
		btnClose.setOnClickListener(this);
		
		//Apply Theme
        MyTheme theme = MyTheme.getInstance();
        
        layoutTitle.setBackgroundDrawable(MyTheme.genGradient(theme.arrColorDlgTitle));
        layoutButton.setBackgroundDrawable(MyTheme.genGradient(theme.arrColorBtnBgr));
        layoutContent.setBackgroundColor(theme.colorBackground);
        
        txtTitle.setTextColor(theme.colorTextDlgTitle);
        txtFrom.setTextColor(theme.colorTextMain);
        txtTo.setTextColor(theme.colorTextMain);
	}
	
	/**
	 * Both spinners share the upper bound, and "to" starts at it, so by default the range runs to
	 * the last chapter.
	 */
	public void setMaxChapter(int maxChap){
		spinnerFrom.setMaxValue(maxChap);
		spinnerTo.setMaxValue(maxChap);
		spinnerTo.setCurrentValue(maxChap);
	}
	
	/**
	 * Mirrors setMaxChapter: both spinners get the lower bound and "from" starts at it, so after
	 * both calls the default range covers every chapter.
	 */
	public void setMinChapter(int minChap){
		spinnerFrom.setMinValue(minChap);
		spinnerTo.setMinValue(minChap);
		spinnerFrom.setCurrentValue(minChap);
	}
	
	@Override
	public void onClick(View v) {
		if (v == btnClose){
			this.dismiss();
		}else if (v == btnOk){
			if (mCtx instanceof ListChapterCheckActivity){				
				int iFrom = spinnerFrom.getValue();
				// Choosing 3 to 7 calls setChapterCheck(2, 6). The values are passed as chosen,
				// with no check here that "from" is not above "to".
				int iTo = spinnerTo.getValue();
				
				((ListChapterCheckActivity)mCtx).setChapterCheck((iFrom - 1), (iTo - 1));
			}
			// OK always closes the dialog, but the range is delivered only when the dialog was
			// opened from ListChapterCheckActivity.
			this.dismiss();
		}
	}
}
