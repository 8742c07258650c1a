/*
 * Lists the manga downloads held by the shared DownloadMng, lets the user stop one or all of them,
 * and cancels the download notification once no downloader is left. onCreate binds the views,
 * fills the scroll area through loadDownloaders with one MangaDownloadView per downloader, then
 * applies theme colors and builds the toolbar. Menu and toolbar clicks arrive in onActionPerform.
 * The clear button and deleteDownloader both confirm through a dialog, change the shared list and
 * call loadDownloaders again to rebuild the views. onDestroy drops finished downloaders so the
 * shared list keeps only unfinished ones.
 */
package com.norravia.app.mg;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fentalix.manga.reader.R;
import com.fentalix.mg.base.ActionEvent;
import com.fentalix.mg.base.BaseActivity;
import com.fentalix.mg.common.AdMediator;
import com.fentalix.mg.common.DownloadMng;
import com.fentalix.mg.common.MangaDownloader;
import com.fentalix.mg.common.MyTheme;
import com.fentalix.mg.common.SysConfig;
import com.fentalix.mg.control.MangaDownloadView;
import com.fentalix.mg.control.Toolbar;
import com.fentalix.mg.control.ToolbarButton;

import java.util.List;

public class DownloaderActivity extends BaseActivity {
	private LinearLayout layoutTitle;
	private LinearLayout layoutTip;
	private LinearLayout layoutScroll;
	private LinearLayout layoutMain;
	private View lineTitle;
	private TextView txtTip;
	private TextView txtTitle;
	
	private final int MENU_GO_HOME = 1;
	private final int MENU_SETTING = 2;
	
	private final int TOOLBAR_BTN_CLEAR = 1;
	private final String MSG_INFORM = "Long press on manga, select \"Download\" to download to memory card";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The title bar is turned off before setContentView, as Android requires; the screen draws
        // its own title row instead.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.avt_download);
        
        layoutScroll = (LinearLayout) findViewById(R.id.layoutScroll);
        layoutTip = (LinearLayout) findViewById(R.id.layoutTip);
        // The tip row starts hidden; loadDownloaders shows it with a hint when there is nothing to
        // list.
        layoutTip.setVisibility(View.GONE);
        txtTip = (TextView) findViewById(R.id.txtTip);
        
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtTitle.setText("About");
        
        layoutMain = (LinearLayout) findViewById(R.id.layoutMain);
        layoutTitle = (LinearLayout) findViewById(R.id.layoutTitle);
        lineTitle = findViewById(R.id.lineTitle);
        
        layoutTip = (LinearLayout) findViewById(R.id.layoutTip);
        txtTip = (TextView) findViewById(R.id.txtTip);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtTitle.setText("Downloader");
        
        // Runs after the scroll and tip views are found, since it fills layoutScroll and may write
        // to txtTip and layoutTip.
        loadDownloaders();
        if (DownloadMng.getInstance().getListDownloader().size() == 0) {
			cancelDownloadNotification();
		}
        
        // Init banner
        mLayoutAd = (LinearLayout) findViewById(R.id.layoutAd);
        
        new AdMediator(this).decideBottomBannerAd();

        // Set theme
        MyTheme theme = MyTheme.getInstance();
        layoutMain.setBackgroundColor(theme.colorBackground);

        layoutTitle.setBackgroundDrawable(MyTheme.genGradient(theme.arrColorTitle));
        txtTitle.setTextColor(theme.colorTextTitle);
        
        lineTitle.setBackgroundColor(theme.colorTitleLine);
        
        layoutTip.setBackgroundDrawable(MyTheme.genGradient(theme.arrColorTip));
        txtTip.setTextColor(theme.colorTextTip);
        
        initToolbar();
    }
	/**
	 * Adds the single clear button with id TOOLBAR_BTN_CLEAR and registers this activity as
	 * listener, so its press comes back to onActionPerform as event type 2.
	 */
	protected void initToolbar() {
		LinearLayout layoutToolbar = (LinearLayout) findViewById(R.id.layoutToolbar);
		layoutToolbar.setBackgroundDrawable(MyTheme.genGradient(MyTheme.getInstance().arrColorBtnBgr));
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarDownloader);
		
		toolbar.addButton(new ToolbarButton(TOOLBAR_BTN_CLEAR, "Clear download"));
		
		toolbar.setListener(this);
		toolbar.doLayout();
		
		findViewById(R.id.layoutToolbar).setVisibility(View.VISIBLE);
	}
	
	protected void setTip(String strTip) {
		// Shows the tip only for a non-empty text and only when tips are enabled in SysConfig;
		// otherwise the tip row keeps its current visibility.
		if (strTip != null && !strTip.equals("")) {
			if (SysConfig.getInstance().isShowTips()) {
				txtTip.setText(strTip);
				
				layoutTip.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		List<MangaDownloader> lstDownloader = DownloadMng.getInstance().getListDownloader();
		if (lstDownloader == null || lstDownloader.size() == 0) {
			cancelDownloadNotification();
		} else {
			// Drop finished downloaders (status 3)
			for (int i = lstDownloader.size() - 1; i >= 0; i--) {
				MangaDownloader downloader = lstDownloader.get(i);
				if (downloader.getDownloadStatus() == MangaDownloader.STATE_FINISH) {
					lstDownloader.remove(i);
				}
			}
			
			// The list is read again after the removals, so the notification is cancelled only if
			// every downloader had finished.
			if (DownloadMng.getInstance().getListDownloader().size() == 0) {
				cancelDownloadNotification();
			}
		}
	}
	
	private void cancelDownloadNotification() {
		NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nManager.cancel(DOWNLOADER_NOTIFICATION_ID);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		addMenu(menu, MENU_GO_HOME, "Home", R.drawable.menu_home);
		addMenu(menu, MENU_SETTING, "Settings", R.drawable.menu_settings);		
		return true;
	}
	
	private void loadDownloaders() {
		// Old views are cleared first so that calling this again after a stop or delete does not
		// add duplicate rows.
		layoutScroll.removeAllViews();
		
		if (DownloadMng.getInstance().getListDownloader().size() > 0) {
			for (MangaDownloader downloader : DownloadMng.getInstance().getListDownloader()) {
				MangaDownloadView dlView = new MangaDownloadView(this);
				dlView.setDownloader(downloader);
				// Each downloader and its view are linked both ways, so the downloader can update
				// the row it owns.
				downloader.setView(dlView);
				
				layoutScroll.addView(dlView);
			}
		} else {
			txtTip.setText(MSG_INFORM);
			layoutTip.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onActionPerform(ActionEvent actionEvent) {
		switch (actionEvent.getEventType()) {
		case 0:
			int menuIndex = (Integer) actionEvent.getArgs()[0];
			if (menuIndex == MENU_GO_HOME) {
				Intent intent = new Intent(this, HomeActivity.class);
				// FLAG_ACTIVITY_CLEAR_TOP returns to an existing HomeActivity in the task and
				// closes the activities above it instead of stacking a new copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("key_prev_atv", "abc");
				startActivity(intent);
			} else if (menuIndex == MENU_SETTING) {
				Intent intent = new Intent(this, SettingActivity.class);
				startActivity(intent);
			}
			break;
		case 2:
			int btnIndex = (Integer) actionEvent.getArgs()[0];
			if (btnIndex == TOOLBAR_BTN_CLEAR) {
				// Confirm "REMOVE DOWNLOAD"
				new AlertDialog.Builder(this)
			    .setIcon(android.R.drawable.ic_dialog_alert)
			    .setTitle("Confirm")
			    .setMessage("Do you really want to clear all download process?")
			    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

			        @Override
			        public void onClick(DialogInterface dialog, int which) {
			    		// Stops every downloader through the manager, then cancels the
			    		// notification if the list is empty and rebuilds the views, which shows
			    		// the hint when nothing is left.
			    		DownloadMng.getInstance().stopAll();
			    		if (DownloadMng.getInstance().getListDownloader().size() == 0) {
			    			cancelDownloadNotification();
			    		}
			    		loadDownloaders();
			        }

			    })
			    .setNegativeButton("No", null)
			    .show();
			}
			break;
		}
	}
	
	public void deleteDownloader(final String downloadId, String mgTitle) {
		new AlertDialog.Builder(this)
	    .setIcon(android.R.drawable.ic_dialog_alert)
	    .setTitle("Confirm")
	    .setMessage(String.format("Do you really want to delete download process \"%s\"?", mgTitle))
	    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	boolean removed = false;
	        	List<MangaDownloader> lstDownloader = DownloadMng.getInstance().getListDownloader();
	        	for (MangaDownloader downloader : lstDownloader) {
	        		// The break right after remove ends the loop before the iterator steps again
	        		// over the changed list.
	        		if (downloader.getDownloadId().equals(downloadId)) {
	        			removed = true;
	        			downloader.stopDownload();
	        			lstDownloader.remove(downloader);
	        			break;
	        		}
	        	}

	    		// Checked even when no id matched, so the notification also goes away if the list
	    		// was already empty.
	    		if (DownloadMng.getInstance().getListDownloader().size() == 0) {
	    			cancelDownloadNotification();
	    		}
	        	// Views are rebuilt only when a downloader was actually removed.
	        	if (removed) {
	        		loadDownloaders();
	        	}
	        }

	    })
	    .setNegativeButton("No", null)
	    .show();
	}
}
