/*
 * Builds the home screen: a menu list, a hidden server-message strip and an optional random tip
 * row, all set up in onCreate. Two background threads fetch JSON from configured URLs. checkUpdate
 * may ask for a rating and passes a ServerAction to the main-thread Handler for a dialog;
 * checkInfo saves ad settings and updates the strip. The active flag, set in onStart and cleared
 * in onStop, decides whether those threads post results. Taps come in through onActionPerform,
 * which starts activities or MangaService loads whose results return in serviceLoadCompleted,
 * keyed by service id.
 */
package com.norravia.app.mg;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appbrain.AppBrain;
import com.fentalix.manga.reader.R;
import com.fentalix.mg.base.ActionEvent;
import com.fentalix.mg.base.BaseListItemFilterActivity;
import com.fentalix.mg.bean.DataWrapper;
import com.fentalix.mg.bean.ServerAction;
import com.fentalix.mg.common.AdMediator;
import com.fentalix.mg.common.MyTheme;
import com.fentalix.mg.common.ParsingMsgManager;
import com.fentalix.mg.common.RateMng;
import com.fentalix.mg.common.SysConfig;
import com.fentalix.mg.common.SysGlobal;
import com.fentalix.mg.common.SysUtil;
import com.fentalix.mg.control.HomeItem;
import com.fentalix.mg.control.PopMenuItem;
import com.fentalix.mg.dialog.AdsPopupDialog;
import com.fentalix.mg.scrawler.SiteManager;
import com.fentalix.mg.scrawler.entities.CatalogSite;
import com.fentalix.mg.scrawler.entities.ListCatalog;
import com.fentalix.mg.scrawler.entities.ListManga;
import com.fentalix.mg.scrawler.entities.MangaPaging;
import com.fentalix.mg.service.MangaService;
import com.fentalix.mg.sql.HistoryMng;
import com.fentalix.mg.sql.SettingMng;
import com.fentalix.mg.update.MyReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class HomeActivity extends BaseListItemFilterActivity{

	public static final String KEY_PRE_ACTIVITY = "key_prev_atv";
	public static final String KEY_HOME_CALLER = "key_home_caller";

	// service
	private final int SERVICE_GET_POPULAR = 1;
	/**
	 * Service ids are passed to MangaService loads and come back as serviceId in
	 * serviceLoadCompleted, where each id decides how the data array is read.
	 */
	private final int SERVICE_GET_TODAY = 2;
	private final int SERVICE_GET_CATALOG = 3;
	private final int SERVICE_GET_CATALOG_DETAIL = 4;

	// home menu
	private final int ITEM_BROWSE = 1;
	/**
	 * Home item ids are matched against HomeItem.id for event type 1 in onActionPerform, so the
	 * order of the list built in onCreate does not matter.
	 */
	private final int ITEM_FAVORITE = 2;
	private final int ITEM_MY_DOWNLOAD = 3;
	private final int ITEM_HISTORY = 4;
	private final int ITEM_SETTINGS = 5;
	private final int ITEM_MORE = 6;
	private final int ITEM_SHARE = 7;

	// pop menu
	private final int POPUP_GET_CATALOG = 1;
	private final int POPUP_GET_POPULAR = 2;
	private final int POPUP_GET_TODAY = 3;

	// options menu
	private final int MENU_SETTING = 1;
	/**
	 * Options-menu ids are given to addMenu and read back as the first argument of event type 0 in
	 * onActionPerform.
	 */
	private final int MENU_ABOUT = 2;
	private final int MENU_SHOW_DOWNLOAD = 5;

	// handler msg
	private final int MSG_REQUIRE_RATE = 1;
	/**
	 * Handler message codes share numeric values with other constant groups, but they are only
	 * ever compared with msg.what.
	 */
	private final int MSG_SERVER_ACTION = 2;
	private final int MSG_UPDATE_INFO = 3;

	/**
	 * Site id used for all three popup loads in onActionPerform.
	 */
	private final int SITE_ID_DIRECT = 8;
	/**
	 * Server-message strip; AddTipsView builds a separate tip row in a local variable of the same
	 * name.
	 */
	private LinearLayout layoutTip;
	private TextView txtInfo;
	private ImageView imgInfo;
	private Handler mHandler;
	private PendingIntent pendingIntent;
	/**
	 * Set only by the checkInfo thread, and only after a fetch that throws nothing. Starting at 0
	 * makes the first onResume always check.
	 */
	private long lastTimeCheckInfo = 0;
	/**
	 * Written by the checkUpdate thread and read by showAdIfPossible; stays null until a parse
	 * returns a value.
	 */
	private ServerAction action;
	/**
	 * 1000 * 60 * 10 = 600,000 ms, which is ten minutes between info checks.
	 */
	private final long INTERVAL_CHECK = 1000 * 60 * 10;
	/**
	 * Filled by checkInfo; when null or empty, the More Apps item falls back to its default URI.
	 */
	private String moreUri = null;
	private boolean active = false;
	/**
	 * Static, so it survives when the activity is recreated and stops the alarm from being
	 * scheduled twice; the exit dialog's Yes clears it.
	 */
	public static boolean startBookmarkAlarm = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		SysUtil.log("---- On Create home");
		super.onCreate(savedInstanceState);
		
		setTitle("Mobi Manga");
		// Sets a JVM-wide property, so keep-alive is turned off for every HTTP connection in the
		// process, not just this screen's.
		System.setProperty("http.keepAlive", "false");
		AppBrain.init(this);
		
		Bundle extras = getIntent().getExtras();
		// Only a launch whose intent carries no extras decides an entry ad.
		if (extras == null) {
			new AdMediator(this).decideEntryAd();
		}

		// Every setup step shares one try, so an exception skips all later steps, including
		// creating mHandler and the alarm, and is only printed.
		try {
			// Load DB
			HistoryMng.getInstance().queryAllHistory(this);
			SysConfig.getInstance().readPreferences(this);

			List<HomeItem> lstItem = new ArrayList<HomeItem>();
			lstItem.add(new HomeItem(ITEM_BROWSE, "Browse", R.drawable.icon_browse));
			lstItem.add(new HomeItem(ITEM_FAVORITE, "Favorites", R.drawable.icon_bookmark));
			lstItem.add(new HomeItem(ITEM_MY_DOWNLOAD, "My Downloads", R.drawable.icon_download));
			lstItem.add(new HomeItem(ITEM_MORE, "More Apps", R.drawable.icon_more));
			lstItem.add(new HomeItem(ITEM_SHARE, "Share This App", R.drawable.icon_share));
			lstItem.add(new HomeItem(ITEM_HISTORY, "History", R.drawable.icon_history));
			lstItem.add(new HomeItem(ITEM_SETTINGS, "Settings", R.drawable.icon_settings));
							

			HomeItemAdapter adapter = new HomeItemAdapter(this,
					R.layout.li_home, lstItem);
			setListAdapter(adapter);

			List<PopMenuItem> lstMenuItem = new ArrayList<PopMenuItem>();
			lstMenuItem.add(new PopMenuItem(POPUP_GET_CATALOG, "Browse", R.drawable.pop_browse));
			lstMenuItem.add(new PopMenuItem(POPUP_GET_POPULAR, "Most popular", R.drawable.pop_popular));
			lstMenuItem.add(new PopMenuItem(POPUP_GET_TODAY, "Last updates", R.drawable.pop_today));

			

			
			// If the layout has no layoutMain, both the strip and the tip row are skipped.
			LinearLayout layoutMain = (LinearLayout) findViewById(R.id.layoutMain);
			if (layoutMain != null) {
				layoutTip = new LinearLayout(this);
				layoutTip.setLayoutParams(new ViewGroup.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				layoutTip.setOrientation(LinearLayout.HORIZONTAL);
				layoutTip.setGravity(Gravity.CENTER_VERTICAL);
				layoutTip.setBackgroundColor(Color.LTGRAY);
				layoutTip.setPadding(1, 4, 1, 4);

				txtInfo = new TextView(this);
				txtInfo.setLayoutParams(new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,
						1));
				txtInfo.setText("Test");
				txtInfo.setTextColor(Color.BLACK);
				// Tapping the strip text re-sends its tagged ServerAction as MSG_SERVER_ACTION,
				// which reopens the matching dialog. The tag is only set by MSG_UPDATE_INFO for
				// types 1 to 4. mHandler is assigned later in onCreate, but a tap can only arrive
				// after onCreate returns.
				txtInfo.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Object tag = txtInfo.getTag();
						if (tag != null && tag instanceof ServerAction) {
							Message msg = new Message();
							msg.what = MSG_SERVER_ACTION;
							msg.obj = tag;
							mHandler.sendMessage(msg);
						}
					}
				});

				imgInfo = new ImageView(this);
				imgInfo.setImageResource(R.drawable.icon_warning);
				imgInfo.setPadding(1, 4, 5, 0);

				layoutTip.addView(imgInfo);
				layoutTip.addView(txtInfo);
				// Inserted at child index 3; addView throws if layoutMain has fewer than three
				// children, and the outer catch takes it.
				layoutMain.addView(layoutTip, 3);

				// Stays hidden until a MSG_UPDATE_INFO with a non-zero type shows it.
				layoutTip.setVisibility(View.GONE);
			}

			if (layoutMain != null) {
				// Runs after the strip is inserted, so the strip counts toward the index-6
				// position the tip row uses.
				AddTipsView(layoutMain);
			}

			// Created on the main thread, so messages posted from the background threads are
			// handled there. That lets them build dialogs and change views safely.
			mHandler = new Handler() {
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case MSG_REQUIRE_RATE:
						AlertDialog.Builder dlgBuild = new AlertDialog.Builder(
								HomeActivity.this)
								.setIcon(android.R.drawable.ic_dialog_info)
								.setTitle("Mobi Manga");

						dlgBuild.setMessage("Do you enjoy Mobi Manga? Please rate Mobi Manga on Market to support developer. Many thanks!");

						dlgBuild.setPositiveButton("Yes",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										try {
											RateMng rateMng = RateMng
													.getInstance();
											// Yes and No both store rateAction = 1, so
											// checkUpdate's rateAction == 0 test never passes
											// again. Later stores nothing, so the prompt can come
											// back.
											rateMng.rateAction = 1;
											rateMng.writeConfig();
											startActivity(new Intent(
													Intent.ACTION_VIEW, Uri
															.parse("market://details?id=com.fentalix.manga.reader")));
										} catch (Exception ex) {
										}
									}
								});

						dlgBuild.setNegativeButton("No",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										try {
											RateMng rateMng = RateMng
													.getInstance();
											rateMng.rateAction = 1;
											rateMng.writeConfig();
										} catch (Exception ex) {
										}
									}
								});

						dlgBuild.setNeutralButton("Later", null);
						dlgBuild.show();
						break;
					// The braces scope this local action, which hides the field of the same name.
					case MSG_SERVER_ACTION: {
						final ServerAction action = (ServerAction) msg.obj;
						// Type 1 shows an info dialog, types 2 and 4 ask before opening
						// action.tag, and type 3 forces an update prompt. Any other type shows
						// nothing.
						switch (action.actionType) {
						case 1:
							AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(
									HomeActivity.this)
									.setIcon(android.R.drawable.ic_dialog_info)
									.setTitle("Message")
									.setMessage(action.message)
									.setPositiveButton("OK", null);
							dlgBuilder.show();
							break;
						case 2:
						case 4:
							dlgBuilder = new AlertDialog.Builder(
									HomeActivity.this).setIcon(
									android.R.drawable.ic_dialog_info);

							dlgBuilder.setTitle(action.actionType == 2 ? "Update"
									: "Goto");
							dlgBuilder.setMessage(action.message);
							dlgBuilder.setPositiveButton("Yes",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											try {
												// action.tag is cast to a String URI. A failed cast
												// or a missing handler activity is caught and
												// ignored.
												startActivity(new Intent(Intent.ACTION_VIEW,
														Uri.parse((String) action.tag)));
											} catch (Exception ex) {
											}
										}
									});
							dlgBuilder.setNegativeButton("No", null);
							dlgBuilder.show();
							break;
						case 3:
							dlgBuilder = new AlertDialog.Builder(
									HomeActivity.this)
									.setIcon(
											android.R.drawable.ic_dialog_alert)
									.setTitle("Update")
									.setMessage(action.message)
									.setPositiveButton("Update",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													try {
														startActivity(new Intent(
																Intent.ACTION_VIEW,
																Uri.parse((String) action.tag)));
													} catch (Exception ex) {
													}
												}
											});
							// Not cancelable and with only an Update button, so Back cannot
							// dismiss this dialog.
							dlgBuilder.setCancelable(false);
							dlgBuilder.show();
							break;
						}
						break;
					}
					// Posted by checkInfo. Type 0 or a null payload hides the strip, types 1 and 4
					// show the info icon, and types 2 and 3 show the warning icon. Other types
					// leave the strip as it is.
					case MSG_UPDATE_INFO:
						if (msg.obj != null) {
							ServerAction action = (ServerAction) msg.obj;
							switch (action.actionType) {
							case 0:
								// normal
								hideView(layoutTip, false);
								break;
							case 1:
							case 4:
								// info
								imgInfo.setImageResource(R.drawable.icon_info);
								txtInfo.setText(action.message);
								txtInfo.setTag(action);
								showView(layoutTip, false);
								break;
							case 2:
							case 3:
								// alert
								imgInfo.setImageResource(R.drawable.icon_warning);
								txtInfo.setText(action.message);
								txtInfo.setTag(action);
								showView(layoutTip, false);
								break;
							}
						} else {
							hideView(layoutTip, false);
						}
						break;
					}
				}
			};

			// checkUpdate sets this flag after posting a server action, and finishMe clears it.
			// The update check therefore runs again only after finishMe or a new process.
			if (!SysConfig.getInstance().isCheckServerAction()) {
				checkUpdate();
			}

			StartUpdateBookmarkAlarm();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Guarded by the static flag. Request code 0 with FLAG_UPDATE_CURRENT means a repeat
	 * scheduling reuses the same PendingIntent and replaces the earlier alarm.
	 */
	private void StartUpdateBookmarkAlarm() {
		if (startBookmarkAlarm == true) {
			return;
		}
		else
		{
			startBookmarkAlarm = true;
		}
		
	    Intent myIntent = new Intent(HomeActivity.this , MyReceiver.class);
		pendingIntent = PendingIntent.getBroadcast(HomeActivity.this, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
		int durationMin = 120; // 120 stands minute
		long frequency= durationMin * 60 * 1000; // in ms
		// RTC does not wake the device. Starting at the current time makes the first broadcast
		// fire right away, then every 7,200,000 ms.
		alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), frequency, pendingIntent);
	}
	
	private void AddTipsView(LinearLayout layoutParent) {
		// The tip row is only added when the config allows tips.
		boolean isShowTips = SysConfig.getInstance().isShowTips();
		if (!isShowTips) {
			return;
		}

		String[] arrTips = new String[] {
				"Add manga to \"Favorite\" to keep track of reading progress(manga is auto bookmarked at last reading page)",
				"Add manga to \"Favorite\" to receive notification of new chapter released",
				"You can download manga to SD Card to read without internet connection",
				"You can double tap on screen to move to next page" };

		if (layoutParent != null) {
			Random rand = new Random();
			// nextInt(n) returns 0..n-1, so with four tips tipIdx is 0..3; the clamp below never
			// changes it.
			int tipIdx = rand.nextInt(arrTips.length);
			if (tipIdx > arrTips.length - 1) {
				tipIdx = arrTips.length - 1;
			}

			String randTip = arrTips[tipIdx];
			LinearLayout layoutTip = new LinearLayout(this);
			layoutTip.setLayoutParams(new ViewGroup.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			layoutTip.setOrientation(LinearLayout.HORIZONTAL);
			layoutTip.setGravity(Gravity.CENTER_VERTICAL);
			layoutTip.setBackgroundColor(Color.LTGRAY);
			layoutTip.setPadding(1, 4, 1, 4);

			TextView txtTip = new TextView(this);
			txtTip.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
			txtTip.setText("Tips: " + randTip);
			txtTip.setGravity(Gravity.CENTER_VERTICAL);
			txtTip.setTextSize(12);
			txtTip.setTextColor(Color.BLACK);

			ImageView imgBub = new ImageView(this);
			imgBub.setLayoutParams(new LinearLayout.LayoutParams(24, 24));
			imgBub.setImageResource(R.drawable.icon_bub);
			imgBub.setPadding(1, 4, 5, 0);

			layoutTip.addView(imgBub);
			layoutTip.addView(txtTip);
			// Inserted at child index 6, which needs at least six children in the parent, the
			// strip included.
			layoutParent.addView(layoutTip, 6);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Example: with the last successful check at time t, a resume at t+9 min skips and one at
		// t+11 min checks. A failed fetch leaves the time unchanged, so every resume retries.
		if (System.currentTimeMillis() - lastTimeCheckInfo > INTERVAL_CHECK) {
			checkInfo();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		addMenu(menu, MENU_SHOW_DOWNLOAD, "Downloader", R.drawable.menu_downloader);
		addMenu(menu, MENU_SETTING, "Settings", R.drawable.menu_settings);
		addMenu(menu, MENU_ABOUT, "About", R.drawable.menu_about);

		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		SysUtil.log(String.format("---- Configuration change (Kb:%d/Or:%d):",
				newConfig.keyboardHidden, newConfig.orientation));
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Shows ads from the last parsed update action when it has any; otherwise it shuts the app
	 * down at once through finishMe.
	 */
	public void showAdIfPossible() {
		if (action != null && action.lstAds.size() > 0) {
			AdsPopupDialog dlg = new AdsPopupDialog(this, "Ads", action.lstAds);
			dlg.show();
		} else {
			finishMe();
		}
	}

	/**
	 * Clears shared singletons and resets both check flags, so the next launch runs checkUpdate
	 * and the rate logic again.
	 */
	public void finishMe() {
		SysUtil.log("------------ Finish MobiManga");
		SysGlobal.getInstance().stopThread();
		SysGlobal.getInstance().clearAllCache();
		ParsingMsgManager.getInstance().clear();
		SysConfig.getInstance().setCheckServerAction(false);
		SysConfig.getInstance().setCheckRate(false);
		RateMng.clear();
		finish();
	}

	public void checkInfo() {
		new Thread() {
			@Override
			public void run() {
				SysUtil.log("----------- Start check info");
				String json = "";
				try {
					json = SysUtil.getHtmlContent(SysConfig.getInstance()
							.getInfoUrl());
					// The timestamp is only set once the fetch returns; after an exception, json
					// stays empty and nothing below runs.
					lastTimeCheckInfo = System.currentTimeMillis();
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				// Checked after the network call, which can outlast the activity; a stopped screen
				// gets no settings saved and no strip update.
				if (!active) {
					SysUtil.log("----------- Return in check info since closed activity");
					return;
				}

				if (!json.equals("")) {
					ServerAction actionInfo = ServerAction
							.parseInfoAction(json);
					if (actionInfo != null) {
						
						moreUri = actionInfo.moreUri;
						
						SettingMng setting = SettingMng.getInstance();
						boolean adEnableDb = setting.isAdEnable();		
						String adIdDb = setting.getAdId().trim();
						
						SysUtil.log("---------- Get ad config:" + actionInfo.adEnable + " :" + actionInfo.adId);
						// Each ad setting is written only when the server value differs from the
						// stored one, which avoids needless writes.
						if (actionInfo.adEnable!=adEnableDb)
						{
							SysUtil.log("---------- Update ad enable:" + actionInfo.adEnable);
							setting.saveAdEnable(actionInfo.adEnable);
						}
						
						if (!adIdDb.equals(actionInfo.adId))
						{
							SysUtil.log("---------- Update ad id:" + actionInfo.adId);
							setting.saveAdId(actionInfo.adId);
						}
						
						
						boolean forceBigAd = setting.isForceBigAd();		
						if (actionInfo.forceBigAd != forceBigAd)
							setting.saveForceBigAd(actionInfo.forceBigAd);
						
						String adEntryDb = setting.getAdEntry().trim();
						if (!actionInfo.adEntry.equals(adEntryDb))
							setting.saveAdEntry(actionInfo.adEntry);
						
						String adExitDb = setting.getAdExit().trim();
						if (!actionInfo.adExit.equals(adExitDb))
							setting.saveAdExit(actionInfo.adExit);
						
						String adBannerDb = setting.getAdBanner().trim();
						if (!actionInfo.adBanner.equals(adBannerDb))
							setting.saveAdBanner(actionInfo.adBanner);
						
						// View changes must run on the main thread, so the result is handed to
						// mHandler.
						Message msg = new Message();
						msg.what = MSG_UPDATE_INFO;
						msg.obj = actionInfo;
						mHandler.sendMessage(msg);
						
						SysUtil.log(actionInfo.message);
					}
				}
			}
		}.start();
	}

	private void checkUpdate() {
		new Thread() {
			@Override
			public void run() {
				String json = "";
				try {
					json = SysUtil.getHtmlContent(SysConfig.getInstance()
							.getUpdateUrl());
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				if (!json.equals("")) {
					// Assigned to the field so that showAdIfPossible can use its ad list later.
					action = ServerAction.parseAction(json);
					// A rating prompt needs voting enabled, type 0, no rate check yet this
					// session, rateAction still 0 and allowRating true.
					if (action != null && action.voteEnable) {
						if (action.actionType == 0
								&& !SysConfig.getInstance().isCheckRate()) {
							SysUtil.log("--------------- Run check rate");
							RateMng rateMng = RateMng.getInstance();
							if (rateMng.rateAction == 0) {
								if (SysConfig.getInstance().allowRating()) {
									// countAccess is saved on every qualifying run that does not
									// prompt. Starting from 0, nine runs raise it to 9 and the
									// tenth posts the prompt.
									if (rateMng.countAccess > 8) {
										if (active) {
											SysUtil.log("------------ Lets rate");
											Message msg = new Message();
											msg.what = MSG_REQUIRE_RATE;
											mHandler.sendMessage(msg);
										} else {
											SysUtil.log("------------ Internet not avail");
										}
									} else {
										rateMng.countAccess++;
										rateMng.writeConfig();
									}

									// Marks the rate check done for the session only while the
									// screen is active, so a stopped screen retries on its next
									// creation.
									if (active) {
										SysConfig.getInstance().setCheckRate(true);
									}
								}
							}
						}
					}

					// When inactive, nothing is posted and the check flag stays false, so the next
					// onCreate fetches again.
					if (action != null && active) {
						Message msg = new Message();
						msg.what = MSG_SERVER_ACTION;
						msg.obj = action;
						mHandler.sendMessage(msg);

						SysConfig.getInstance().setCheckServerAction(true);
					}
				}
			}
		}.start();
	}

	@Override
	public void onStart() {
		super.onStart();
		active = true;
	}

	@Override
	public void onStop() {
		super.onStop();
		active = false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back is always consumed. With the inherited flag hasShowLeadBoltWallOnExit set it
		// finishes directly; otherwise it asks first. Yes clears startBookmarkAlarm before
		// deciding the exit ad, so a later onCreate schedules the alarm again.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (hasShowLeadBoltWallOnExit) {
				finish();
			} else {
				new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle("Exit")
						.setMessage("Do you really want to quit?")
						.setPositiveButton("Yes",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										startBookmarkAlarm = false;
										new AdMediator(HomeActivity.this)
												.decideExitAd();
									}
								}).setNegativeButton("No", null).show();
			}

			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	@Override
	public void serviceLoadCompleted(int serviceId, Object[] data) {
		switch (serviceId) {
		// For popular and today, data[0] is a ListManga; a null list opens nothing.
		case SERVICE_GET_POPULAR:
			try {
				ListManga lstMg = (ListManga) data[0];
				if (lstMg != null) {
					Intent intent = new Intent(this, ListPopularActivity.class);
					intent.putExtra("key_list_manga",
							new DataWrapper(lstMg));
					intent.putExtra("key_mode", ListPopularActivity.MODE_POPULAR);
					startActivity(intent);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			break;
		case SERVICE_GET_TODAY:
			try {
				ListManga lstMg = (ListManga) data[0];
				if (lstMg != null) {
					Intent intent = new Intent(this, ListPopularActivity.class);
					intent.putExtra("key_list_manga",
							new DataWrapper(lstMg));
					intent.putExtra("key_mode", ListPopularActivity.MODE_TODAY);
					startActivity(intent);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			break;
		// For catalog, data[0] is the site id as an Integer and data[1] is the ListCatalog. Bad
		// casts are caught and printed.
		case SERVICE_GET_CATALOG:
			try {
				Intent intent = new Intent(this, ListCatalogActivity.class);
				ListCatalog lstCat = (ListCatalog) data[1];
				int siteId = (Integer) data[0];

				CatalogSite catSite = new CatalogSite(lstCat);
				catSite.setSiteId(siteId);

				intent.putExtra("lst_catalog", catSite);
				
				startActivity(intent);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			break;
		case SERVICE_GET_CATALOG_DETAIL:
			try {
				// For catalog detail, data[0] is a MangaPaging and data[1] is the title String; a
				// null paging opens nothing.
				MangaPaging mgPaging = (MangaPaging) data[0];
				String catTitle = (String) data[1];
				if (mgPaging != null) {
					Intent intent = new Intent(this, ListSeriesActivity.class);
					intent.putExtra("mg_paging", mgPaging);
					intent.putExtra("cat_title",
							catTitle);
					intent.putExtra(
							"prev_activity",
							SysGlobal.ACTIVITY_HOME);
					startActivity(intent);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			break;
		}
	}

	@Override
	public void onActionPerform(ActionEvent event) {
		int eventType = event.getEventType();
		switch (eventType) {
		case 0:
			int menuId = (Integer) event.getArgs()[0];
			if (menuId == MENU_SETTING) {
				startActivity(new Intent(this, SettingActivity.class));
			} else if (menuId == MENU_ABOUT) {
				startActivity(new Intent(this, AboutActivity.class));
			} else if (menuId == MENU_SHOW_DOWNLOAD) {
				startActivity(new Intent(this, DownloaderActivity.class));
			}

			break;
		case 1:
			HomeItem item = (HomeItem) event.getArgs()[0];
			int itemId = item.id;
			switch (itemId) {
			case ITEM_BROWSE:
				startActivity(new Intent(this, ListSiteActivity.class));
				break;
			case ITEM_FAVORITE:
				Intent fvrIntent = new Intent(this, ListFavoriteActivity.class);
				fvrIntent.putExtra(KEY_HOME_CALLER, "HomeActivity");
				startActivity(fvrIntent);
				break;
			case ITEM_SHARE:
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent
						.putExtra(
								Intent.EXTRA_TEXT,
								"https://play.google.com/store/apps/details?id=com.fentalix.manga.reader");
				sendIntent.setType("text/plain");
				startActivity(Intent.createChooser(sendIntent, "Share app"));
				break;
			case ITEM_MORE:
				String uri = "http://more-apps.example/amores.php";
				// moreUri, sent by the info server, replaces the default only when it is
				// non-empty.
				if (moreUri != null && !moreUri.equals("")) {
					uri = moreUri;
				}
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse(uri)));
				break;
			case ITEM_MY_DOWNLOAD:
				try {
					// Loads from the offline site; the result returns as
					// SERVICE_GET_CATALOG_DETAIL and opens ListSeriesActivity. Exceptions thrown
					// while starting the load are shown with showAlert.
					new MangaService(this, this, SiteManager.SITE_MANGA_OFFLINE)
							.loadMangaCatalogPaging(SERVICE_GET_CATALOG_DETAIL,
									"http://forcache.com", "");
				} catch (Exception ex) {
					showAlert(ex.getMessage());
				}
				break;
			case ITEM_HISTORY:
				startActivity(new Intent(this, ListHistoryActivity.class));
				break;
			case ITEM_SETTINGS:
				startActivity(new Intent(this, SettingActivity.class));
				break;
			}

			break;
		case 4:
			PopMenuItem popMenu = (PopMenuItem) event.getArgs()[0];
			switch (popMenu.id) {
			case POPUP_GET_CATALOG:
				try {
					// The three popup loads all use SITE_ID_DIRECT and report back under their own
					// service ids.
					new MangaService(this, this, SITE_ID_DIRECT)
							.loadCatalog(SERVICE_GET_CATALOG);
				} catch (Exception ex) {
					showAlert(ex.getMessage());
				}
				break;
			case POPUP_GET_POPULAR:
				try {
					new MangaService(this, this, SITE_ID_DIRECT)
							.loadPopular(SERVICE_GET_POPULAR);
				} catch (Exception ex) {
					showAlert(ex.getMessage());
				}
				break;
			case POPUP_GET_TODAY:
				try {
					new MangaService(this, this, SITE_ID_DIRECT)
							.loadTodayManga(SERVICE_GET_TODAY);
				} catch (Exception ex) {
					showAlert(ex.getMessage());
				}
				break;
			}
			break;
		}
	}

	/**
	 * Recycles row views through a ViewHolder stored in the view tag, so findViewById runs once
	 * per inflated row.
	 */
	class HomeItemAdapter extends ArrayAdapter<HomeItem> {

		private LayoutInflater vi;

		public HomeItemAdapter(Context context, int viewResId,
				List<HomeItem> listItem) {
			super(context, viewResId, listItem);
			vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView,
				android.view.ViewGroup parent) {
			View view = convertView;
			ViewHolder holder = null;
			if (view == null) {
				view = vi.inflate(R.layout.li_home, null);
				holder = new ViewHolder();
				holder.txtTitle = (TextView) view.findViewById(R.id.txtTitle);
				holder.imgItem = (ImageView) view.findViewById(R.id.imgItem);
				// The text color is set only when the row is inflated, because recycled rows keep
				// it.
				holder.txtTitle.setTextColor(MyTheme.getInstance().colorTextMain);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			// When highlighting is off, backgrounds are left untouched, so a recycled row keeps
			// its old one. When on, the selected position gets a gradient and the others
			// alternate, for example position 0 even and 1 odd.
			if (enableHighlightSelected) {
				if (position == selectedPosition) {
					view.setBackgroundDrawable(MyTheme
							.genGradient(MyTheme.getInstance().arrColorItemSelection));
				} else {
					view.setBackgroundColor(position % 2 == 0 ? MyTheme
							.getInstance().colorItemEven : MyTheme
							.getInstance().colorItemOdd);
				}
			}

			// Title and icon are always rebound, because a recycled view may hold another
			// position's item.
			HomeItem item = getItem(position);
			holder.txtTitle.setText(item.title);
			holder.imgItem.setImageResource(item.idResImg);

			return view;
		}

		class ViewHolder {
			public TextView txtTitle;
			public ImageView imgItem;
		}
	}
}
