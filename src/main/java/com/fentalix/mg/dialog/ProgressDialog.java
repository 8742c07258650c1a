/*
 * Progress dialog driven by an IProgressWorker. Its setters for progress text, button text and
 * percentage do not touch views directly: each one posts a Message to a Handler, so worker threads
 * may call them. The Handler, bound to the thread that built the dialog, applies each change to
 * the views. The stop button only tells the worker to stop, and closing the dialog is left to the
 * caller.
 */
package com.fentalix.mg.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fentalix.manga.reader.R;
import com.fentalix.mg.common.MyTheme;

public class ProgressDialog extends Dialog implements View.OnClickListener {
	/**
	 * The `what` codes that the Handler switches on. A message with any other code is ignored.
	 */
	private final int MSG_SET_TEXT_PROGRESS = 1;
	private final int MSG_SET_PROGRESS = 2;
	private final int MSG_SET_TEXT_BUTTON = 3;
	
	private TextView txtTitle;
	private LinearLayout layoutTitle;
	private LinearLayout layoutButton;
	private LinearLayout layoutContent;
	private Button btnStop;
	private TextView txtProgress;
	private IProgressWorker mWorker;
	private ProgressBar progressBar;
	
	public ProgressDialog(Context context, IProgressWorker worker) {
		super(context);
		this.mWorker = worker;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_progress);
		
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		layoutTitle = (LinearLayout) findViewById(R.id.layoutTitle);
		layoutButton = (LinearLayout) findViewById(R.id.layoutButton);
		layoutContent = (LinearLayout) findViewById(R.id.layoutContent);
		txtProgress = (TextView) findViewById(R.id.txtProgress);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		
		btnStop = (Button) findViewById(R.id.btnStopProgress);
		btnStop.setOnClickListener(this);
		
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_SET_TEXT_PROGRESS:
					String text = (String) msg.obj;
					txtProgress.setText(text);
					break;
				case MSG_SET_TEXT_BUTTON:
					text = (String) msg.obj;
					btnStop.setText(text);
					break;
				case MSG_SET_PROGRESS:
					// The percentage arrives autoboxed as an Integer in setPercent and is unboxed
					// here. It goes to the ProgressBar unchanged, with no clamping.
					int progress = (Integer) msg.obj;
					progressBar.setProgress(progress);
					break;
				}
			}
		};
		
		MyTheme theme = MyTheme.getInstance();
		layoutTitle.setBackgroundDrawable(MyTheme.genGradient(theme.arrColorDlgTitle));
		layoutButton.setBackgroundDrawable(MyTheme.genGradient(theme.arrColorBtnBgr));
		txtTitle.setTextColor(theme.colorTextDlgTitle);
		layoutContent.setBackgroundColor(theme.colorBackground);
		txtProgress.setTextColor(theme.colorTextMain);
	}
	
	@Override
	public void onClick(View v) {
		if (v == btnStop) {
			// Stop does not dismiss the dialog. It only asks the worker to stop.
			mWorker.stopProgress();
		}
	}
	
	/**
	 * Takes a String, so it overloads rather than overrides Dialog.setTitle(CharSequence). It
	 * writes straight to the view, so unlike the setters below it must be called on the UI thread.
	 */
	public void setTitle(String title) {
		txtTitle.setText(title);
	}
	
	public void setTextProgress(String text) {
		Message msg = new Message();
		msg.what = MSG_SET_TEXT_PROGRESS;
		msg.obj = text;
		mHandler.sendMessage(msg);
	}
	
	public void setTextButton(String text) {
		Message msg = new Message();
		msg.what = MSG_SET_TEXT_BUTTON;
		msg.obj = text;
		mHandler.sendMessage(msg);
	}
	
	public void setPercent(int percent) {
		Message msg = new Message();
		msg.what = MSG_SET_PROGRESS;
		msg.obj = percent;
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Assigned in the constructor before any setter can run, so the setters can post to it without
	 * a null check.
	 */
	private Handler mHandler;
}
