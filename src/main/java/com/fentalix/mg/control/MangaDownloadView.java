/*
 * Shows one manga download as a row with a title, destination, progress text, progress bar and a
 * start/pause button, bound to a MangaDownloader through setDownloader. Most setters wrap their
 * value in a Message and hand it to a Handler, whose handleMessage applies it to the widgets on
 * the thread that owns the Handler's looper. The button toggles the downloader's state and rebinds
 * its label. A long press asks a hosting DownloaderActivity to delete the download.
 */
package com.fentalix.mg.control;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norravia.app.mg.DownloaderActivity;
import com.fentalix.manga.reader.R;
import com.fentalix.mg.common.MangaDownloader;
import com.fentalix.mg.common.MyTheme;

public class MangaDownloadView extends LinearLayout implements View.OnClickListener {
	public static final String TEXT_PAUSE = "Pause";
	public static final String TEXT_RESUME = "Resume";
	public static final String TEXT_START = "Start";
	public static final String TEXT_RETRY = "Retry";
	
	/**
	 * Null until setDownloader runs; the click and long-click handlers check it, so they do
	 * nothing before a downloader is bound.
	 */
	private MangaDownloader mDownloader;
	/**
	 * Message codes that pick the case in handleMessage; each setter sends one of them with its
	 * value in msg.obj.
	 */
	private final int MSG_SET_TEXT_PROGRESS = 1;
	private final int MSG_SET_PROGRESS = 2;
	private final int MSG_SET_TEXT_BUTTON = 3;
	private final int MSG_SET_TEXT_DESTINATION = 4;
	private TextView txtTitle;
	private TextView txtDestination;
	private ProgressBar progressBar;
	private Button btnProgress;
	private TextView txtProgress;
	private Handler mHandler;

	public MangaDownloadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	public MangaDownloadView(Context context) {
		super(context);
		initView(context);
	}
		
	private void initView(Context context) {
		final Context cx = context;
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.ctrl_manga_download, this);		
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtDestination = (TextView) findViewById(R.id.txtDestination);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		txtProgress = (TextView) findViewById(R.id.txtProgress);
		btnProgress = (Button) findViewById(R.id.btnProgress);
		btnProgress.setOnClickListener(this);
		// Created with no looper argument, so it delivers to the looper of the thread that builds
		// the view, which lets download code call the setters from other threads.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_SET_TEXT_BUTTON:
					// bindButtonText packs the two values into an array: index 0 is the state,
					// index 1 the percent.
					int[] arrInt = (int[])msg.obj;
					int state = arrInt[0];
					int percent = arrInt[1];
					// Pause and download toggle between start/resume and pause, finish
					// disables the button, error offers a retry
					if (state == MangaDownloader.STATE_DOWNLOAD)
						btnProgress.setText(TEXT_PAUSE);
					else if (state == MangaDownloader.STATE_PAUSE)
						btnProgress.setText(percent == 0? TEXT_START: TEXT_RESUME);
					else if (state == MangaDownloader.STATE_ERROR)
						btnProgress.setText(TEXT_RETRY);
					else if (state == MangaDownloader.STATE_FINISH) {
						// Finish keeps the Pause label but disables the button, so the user can
						// no longer toggle it.
						btnProgress.setText(TEXT_PAUSE);
						btnProgress.setEnabled(false);
					}				
					break;
				case MSG_SET_TEXT_PROGRESS:
					String text = (String)msg.obj;
					txtProgress.setText(text);
					break;
				case MSG_SET_PROGRESS:
					// setPercent autoboxes its int into msg.obj, so this cast and unboxing match
					// what it sends.
					int percentComplete = (Integer)msg.obj;
					progressBar.setProgress(percentComplete);
					break;
				case MSG_SET_TEXT_DESTINATION:
					String destination = (String)msg.obj;
					txtDestination.setText(destination);
					break;
				}
			}
		};
		// Initial label shown before any downloader is bound.
		btnProgress.setText(TEXT_START);
		
		setOnLongClickListener(new OnLongClickListener() {			
			@Override
			public boolean onLongClick(View v) {
				if (mDownloader != null) {
					if (cx instanceof DownloaderActivity) {
						DownloaderActivity downloader = (DownloaderActivity)cx;
						// Only deletes when the view was inflated with a DownloaderActivity as its
						// context; under any other host the long press does nothing.
						downloader.deleteDownloader(mDownloader.getDownloadId(), mDownloader.getMangaTitle());
					}				
				}
				// Returning false leaves the long press unconsumed.
				return false;
			}
		});
		
		LinearLayout layoutTitle = (LinearLayout) findViewById(R.id.layoutTitle);		
		LinearLayout layoutDestination = (LinearLayout) findViewById(R.id.layoutDestination);
		MyTheme theme = MyTheme.getInstance();
		// The title and destination bars get gradient backgrounds built from the shared theme's
		// colour arrays.
		layoutTitle.setBackgroundDrawable(MyTheme.genGradient(theme.arrColorDownloaderTitle));
		layoutDestination.setBackgroundDrawable(MyTheme.genGradient(theme.arrColorDownloaderDestination));
		txtProgress.setTextColor(theme.colorTextMain);
		txtDestination.setTextColor(theme.colorTextTip);
		txtTitle.setTextColor(theme.colorTextSort);
	}
	
	public void setTextProgress(String text) {
		Message msg = new Message();
		msg.what = MSG_SET_TEXT_PROGRESS;
		msg.obj = text;
		mHandler.sendMessage(msg);	
	}
	
	public void setPercent(int percentComplete) {
		Message msg = new Message();
		msg.what = MSG_SET_PROGRESS;
		msg.obj = percentComplete;
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Unlike the other setters, this writes to the TextView directly instead of going through
	 * mHandler.
	 */
	public void setTextTitle(String title) {
		txtTitle.setText(title);
	}
	
	public void setTextDestination(String text) {
		Message msg = new Message();
		msg.what = MSG_SET_TEXT_DESTINATION;
		msg.obj = text;
		mHandler.sendMessage(msg);
	}

	@Override
	public void onClick(View v) {
		if (v == btnProgress) {
			if (mDownloader !=null) {
				// The label is rebuilt from the status read after toggling, so it reflects the new
				// state rather than the one that was clicked.
				mDownloader.toggleState();
				bindButtonText(mDownloader.getDownloadStatus(), mDownloader.getPercentComplete());
			}
		}		
	}

	public void setDownloader(MangaDownloader downloader) {
		// Stored first because every following call reads it.
		mDownloader = downloader;
		// For example, a title "One" with 12 chapters shows "One (12 chapters)".
		setTextTitle(String.format("%s (%d chapters)", mDownloader.getMangaTitle(), mDownloader.getNumChapterDownload()));
		setTextDestination("To: " + mDownloader.getPathStore());
		setTextProgress(mDownloader.getTextProgress());
		// Queued messages run in send order, so the destination, progress text, button label and
		// bar percent are applied in that order, after the title, which is set at once.
		bindButtonText(mDownloader.getDownloadStatus(), mDownloader.getPercentComplete());
		setPercent(mDownloader.getPercentComplete());
	}
	
	public void bindButtonText(int state, int percent) {
		Message msg = new Message();
		msg.what = MSG_SET_TEXT_BUTTON;
		// Example: STATE_PAUSE with percent 0 shows Start, while STATE_PAUSE with percent 40 shows
		// Resume.
		msg.obj = new int[]{state, percent};
		mHandler.sendMessage(msg);
	}
}
