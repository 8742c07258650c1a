/*
 * Runs a subclass's doWork on its own thread while a ProgressDialog is shown, and routes title
 * changes to the UI thread through a Handler. Call startProgress only once per instance, because a
 * Thread can be started only once. stopProgress sets mInterupted for doWork to poll and then
 * closes the dialog.
 */
package com.fentalix.mg.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

// Subclasses implement doWork, which runs on this thread while a progress dialog is shown - This class will update UI
public abstract class IProgressWorker extends Thread {
	protected volatile boolean mInterupted = false;
	protected boolean mFinished = false;
	
	private ProgressDialog mDialog;
	
	private Handler mHandler;
	
	public IProgressWorker(Context ctx) {
		mDialog = new ProgressDialog(ctx, this);
		
		// A Handler built with no arguments binds to the Looper of the constructing thread. The
		// worker must therefore be created on the UI thread for setTitle to reach the dialog
		// there.
		mHandler = new Handler() {
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
				case MSG_SET_TITLE:
					mDialog.setTitle((String) msg.obj);
					break;
				default:
					break;
				}
			};
		};
	}
	
	// Message Handler
	private final int MSG_SET_TITLE = 1;
	
	// Update UI
	protected void setTitle(String title)
	{
		Message msg = new Message();
		msg.what = MSG_SET_TITLE;
		msg.obj = title;
		mHandler.sendMessage(msg);
	}
	
	protected void setPercent(int percent)
	{
		mDialog.setPercent(percent);
	}
	
	protected void setTextProgress(String text)
	{
		mDialog.setTextProgress(text);
	}
	
	protected void setTextButton(String text)
	{
		mDialog.setTextButton(text);
	}
	
	@Override
	public void run() {
		this.doWork();
	}
	
	public void startProgress()
	{
		mDialog.show();
		this.start();
	}
	
	public void stopProgress()
	{
		this.mInterupted = true;
		this.closeDialog();
	}
	
	public void closeDialog()
	{
		mDialog.dismiss();
		// onFinishUpdate runs only when mFinished is true, and setting it is left to subclasses
		// before the dialog closes.
		if (this.mFinished)
			onFinishUpdate();
	}
	
	public void onFinishUpdate(){};
		
	public abstract void doWork();
}
