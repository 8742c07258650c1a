/*
 * Shows a manga chapter one page at a time and moves through its pages and chapters. Page bytes
 * come from an ImageBuffer, either at once from getPageImage or later through the
 * ImageLoadListener callbacks, which post messages to mHandler so that progress, page number and
 * image updates run on the main thread. A chapter change asks MangaService for that chapter's page
 * links, and the answer returns through serviceLoadCompleted, which resets the page state and
 * shows the first page. iCurPageIdx is the shared page cursor: loadChapter, the move methods, the
 * navigation bars and the bookmark and history writers all read or change it. An ad banner is
 * shown around navigation and chapter changes, and a timed window can stop it from being hidden.
 */
package com.norravia.app.mg;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.fentalix.manga.reader.R;
import com.fentalix.mg.base.ActionEvent;
import com.fentalix.mg.base.BaseActivity;
import com.fentalix.mg.bean.Bookmark;
import com.fentalix.mg.bean.History;
import com.fentalix.mg.bean.PageImage;
import com.fentalix.mg.common.SysConfig;
import com.fentalix.mg.common.SysGlobal;
import com.fentalix.mg.common.SysUtil;
import com.fentalix.mg.control.ImageZoomView;
import com.fentalix.mg.scrawler.entities.Chapter;
import com.fentalix.mg.scrawler.entities.Manga;
import com.fentalix.mg.service.ImageBuffer;
import com.fentalix.mg.service.ImageLoadListener;
import com.fentalix.mg.service.MangaService;
import com.fentalix.mg.sql.BookmarkMng;
import com.fentalix.mg.sql.HistoryMng;

import java.util.List;

/**
 * The activity show images for user read.
 * 
 */
public class ViewerActivity extends BaseActivity implements OnClickListener, OnTouchListener, ImageLoadListener {
	// menu item id
	private final int MENU_PROCESS_BOOKMARK = 0;
	/**
	 * Menu ids. onCreateOptionsMenu registers them, and onActionPerform matches them when they
	 * come back as the first argument of an event of type 0.
	 */
	private final int MENU_SETTING = 1;
	private final int MENU_SHOW_NAVPAGE_BAR = 3;
	private final int MENU_SHOW_NAVCHAP_BAR = 4;
	private final int MENU_GO_HOME = 5;
	private final int MENU_ZOOM_NORMAL = 7;
	private final int MENU_ZOOM_FIT_WIDTH = 8;
	private final int MENU_ZOOM_FIT_HEIGHT = 9;

	// handler
	private final int MSG_HIDE_AD = 1;
	/**
	 * Message codes for mHandler. Background callbacks turn their work into one of these messages
	 * so that views are only touched from the thread that created the handler.
	 */
	private final int MSG_HIDE_ARROW = 2;
	private final int MSG_SHOW_PAGE_NUMBER = 3;
	private final int MSG_SHOW_TOAST = 4;
	private final int MSG_START_PROGRESS = 5;
	private final int MSG_SET_PROGRESS = 6;
	private final int MSG_LOAD_FINISH = 7;

	// task id
	private final int SERVICE_GET_PAGES_CHAPTER = 0;

	// data
	private Manga mManga = null;
	/**
	 * The chapter being read. It stays null when onCreate fails, and insertHistory and
	 * updateBookmark use that to skip their work.
	 */
	private Chapter mChapter = null;
	private int mSiteId = 0;
	/**
	 * Zero-based index of the page on screen. loadChapter sets it one below the wanted page, so
	 * the next moveToNextPage lands on that page.
	 */
	private int iCurTotalPage = 0;
	private int iCurPageIdx = 0;
	/**
	 * Page shown before the current one. displayPage compares it with the new index to choose the
	 * slide direction.
	 */
	private int iLastPageIdx = 0;
	private int iCurTotalChap = 0;
	private int iCurChapIdx = 0;
	/**
	 * Page and chapter positions picked in the navigation bars. They move apart from the real
	 * position until a Go button applies them.
	 */
	private int iCurNavPageIdx = 0;
	private int iCurNavChapIdx = 0;
	/**
	 * Page URLs of mChapter, indexed like iCurPageIdx. Its size sets iCurTotalPage.
	 */
	private List<String> lstPageLink;

	// ui
	private Handler mHandler;
	private MenuItem menuProcessBm;
	private ImageZoomView imgViewer;
	private RelativeLayout layoutArrowBar;
	private LinearLayout layoutNavPageBar;
	private LinearLayout layoutNavChapBar;
	private TextView txtPageNav;
	private TextView txtChapNav;
	private TextView txtPageNumber;
	private ProgressBar progressBar;
	private Button btnReload;

	// parameter to determine click-repeat button navigation state 
	private boolean repeatPageNavLeft = false;
	/**
	 * Which way the held page and chapter arrow buttons step. onTouch sets them and onPageNavigate
	 * and onChapNavigate read them.
	 */
	private boolean repeatChapNavLeft = false;
	private final int INTERVAL_REPEAT_CLICK = 200;
	
	// biz
	private ImageBuffer imgBuffer;
	/**
	 * Makes only the first onResume show the starting page. Later resumes, for example after
	 * returning from settings, keep the page already on screen.
	 */
	private boolean bFirstLoad = true;
	private final long TIME_SHOW_ARROW = 4 * 1000;
	private final long TIME_SHOW_READ_DIRECTION = 2 * 1000;
	private AdView adView;
	/**
	 * Set by the ad listener once a banner has loaded. showAd and hideAd do nothing before that.
	 */
	private boolean mAdReady = false;

	/**
	 * Reschedules itself each run, so it keeps stepping until removeCallbacks is called on touch
	 * release or cancel.
	 */
	private Runnable mRepeatPageClickTask = new Runnable() {
		// Runs on mHandler every 200 ms while a page arrow is held. Each run moves the page
		// selection one step and posts itself again.
		public void run() {
			onPageNavigate();
			ViewerActivity.this.mHandler.postAtTime(this, SystemClock.uptimeMillis()
					+ INTERVAL_REPEAT_CLICK);
		}
	};
	private Runnable mRepeatChapClickTask = new Runnable() {
		public void run() {
			onChapNavigate();
			ViewerActivity.this.mHandler.postAtTime(this, SystemClock.uptimeMillis()
					+ INTERVAL_REPEAT_CLICK);
		}
	};

	// constraint value
	private final int RANGE_NAVIGATION_ALLOW = 100;
	/**
	 * How long, in ms, hideAd refuses to hide a banner that was forced on screen. moveToNextPage
	 * switches to the longer chapter value when it crosses into the next chapter.
	 */
	private final int TIME_FORCE_SHOW_AD_INTERVAL = 3000;
	private final int TIME_FORCE_SHOW_AD_NEXT_CHAPTER = 5500;

	/**
	 * Forced-ad window. hideAd compares the current time with momentStartForceShowAd plus
	 * timeForceShowAd and clears the flag once the window has passed.
	 */
	boolean forceShowAd = false;
	long momentStartForceShowAd = 0;
	int adAtPageInterval = 24;
	int timeForceShowAd = TIME_FORCE_SHOW_AD_INTERVAL;

	// intent related
	public static final String KEY_MANGA = "key_manga";
	/**
	 * Intent extra keys. The manga and chapter are read as Serializable objects and the page as an
	 * int, which defaults to 0 when absent.
	 */
	public static final String KEY_CHAPTER = "key_chapter";
	public static final String KEY_PAGE_IDX = "key_page_idx";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The title bar must be removed before setContentView. Asking for a window feature after
		// the content is set throws.
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// load layout
		setContentView(R.layout.avt_viewer);

		// find view control
		layoutArrowBar = (RelativeLayout) findViewById(R.id.layoutArrowBar);
		layoutNavPageBar = (LinearLayout) findViewById(R.id.layoutPageNavBar);
		layoutNavChapBar = (LinearLayout) findViewById(R.id.layoutChapNavBar);
		// Both navigation bars start hidden. The menu, the page number label and onDownImageView
		// toggle them.
		layoutNavPageBar.setVisibility(View.GONE);
		layoutNavChapBar.setVisibility(View.GONE);

		txtPageNav = (TextView) findViewById(R.id.txtNavPage);
		txtChapNav = (TextView) findViewById(R.id.txtNavChap);
		txtPageNumber = (TextView) findViewById(R.id.txtPageNumber);

		imgViewer = (ImageZoomView) findViewById(R.id.imageViewer);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		// INVISIBLE keeps the bar's layout space, so showing it during loading does not shift the
		// other views.
		progressBar.setVisibility(View.INVISIBLE);

		/**
		 *  clean image cache
		 */
		SysGlobal.getInstance().getCacheImage().clearCache();

		// The arrow buttons are final because the handler and click code below capture them.
		final ImageButton btnArrowLeft = (ImageButton) findViewById(R.id.btnArrowLeft);
		final ImageButton btnArrowRight = (ImageButton) findViewById(R.id.btnArrowRight);

		layoutArrowBar.setOnTouchListener(this);
		btnArrowLeft.setOnClickListener(this);
		btnArrowRight.setOnClickListener(this);
		final ImageView imgReadingDirection = (ImageView) findViewById(R.id.imgReadingDirection);
		Handler handler = new Handler();
		// After two seconds the reading-direction hint fades from full to zero opacity over one
		// second. When the fade ends the hint is set to GONE, so it stays hidden instead of
		// returning at full opacity.
		handler.postDelayed(new Runnable() {
			public void run() {
				if (imgReadingDirection != null) {
					AlphaAnimation alphaAn = new AlphaAnimation(1.0f, 0.0f);
					alphaAn.setDuration(1000);
					alphaAn.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationEnd(Animation animation) {
							imgReadingDirection.setVisibility(View.GONE);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationStart(Animation animation) {
						}
					});
					imgReadingDirection.startAnimation(alphaAn);
				}
			}
		}, TIME_SHOW_READ_DIRECTION);

		// The arrow buttons start hidden. Page turns from taps go through the arrow bar's touch
		// zones in onTouch.
		btnArrowLeft.setVisibility(View.GONE);
		btnArrowRight.setVisibility(View.GONE);

		// init handler
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Every UI change requested by a background callback is done here on the handler's
				// thread. MSG_LOAD_FINISH shows the bytes as page iCurPageIdx, whatever page is
				// current when they arrive.
				super.handleMessage(msg);
				switch (msg.what) {
				case MSG_HIDE_AD:
					ViewerActivity.this.hideAd();
					break;
				case MSG_HIDE_ARROW:
					btnArrowLeft.setVisibility(View.GONE);
					btnArrowRight.setVisibility(View.GONE);
					break;
				case MSG_SHOW_PAGE_NUMBER:
					int pageIdx = (Integer) msg.obj;
					// Shows a one-based number, so index 0 of 12 pages reads "1/12".
					txtPageNumber.setText(String.format("%d/%d", pageIdx + 1, iCurTotalPage));
					break;
				case MSG_SHOW_TOAST:
					String strMsg = (String) msg.obj;
					showToast(strMsg);
					break;
				case MSG_START_PROGRESS:
					progressBar.setVisibility(View.VISIBLE);
					progressBar.setProgress(0);
					break;
				case MSG_SET_PROGRESS:
					int percent = (Integer) msg.obj;
					progressBar.setProgress(percent);
					break;
				case MSG_LOAD_FINISH:
					progressBar.setVisibility(View.INVISIBLE);
					byte[] bytes = (byte[]) msg.obj;
					displayPage(iCurPageIdx, bytes);
					break;
				}
			}
		};
		/**
		 * init navigate widget
		 */
		final ImageButton btnPageNavLeft = (ImageButton) findViewById(R.id.btnNavPageLeft);
		final ImageButton btnPageNavRight = (ImageButton) findViewById(R.id.btnNavPageRight);
		final Button btnNavPageGo = (Button) findViewById(R.id.btnNavPageGo);

		final ImageButton btnChapNavLeft = (ImageButton) findViewById(R.id.btnNavChapLeft);
		final ImageButton btnChapNavRight = (ImageButton) findViewById(R.id.btnNavChapRight);
		final Button btnNavChapGo = (Button) findViewById(R.id.btnNavChapGo);

		// The Go buttons take clicks, but the arrows take raw touches so that holding one can
		// repeat the step.
		btnNavChapGo.setOnClickListener(this);
		btnChapNavRight.setOnTouchListener(this);
		btnChapNavLeft.setOnTouchListener(this);

		btnNavPageGo.setOnClickListener(this);
		btnPageNavRight.setOnTouchListener(this);
		btnPageNavLeft.setOnTouchListener(this);

		/**
		 * init page number widget
		 */
		txtPageNumber.setOnClickListener(this);

		/**
		 * init reload widget
		 */
		btnReload = (Button) findViewById(R.id.btnReload);
		btnReload.setVisibility(View.INVISIBLE);
		// Retries the current page after a failed load. It asks the buffer again for the same
		// index and URL and shows the result only if the buffer returns one at once.
		btnReload.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				btnReload.setVisibility(View.INVISIBLE);
				String curPageLink = lstPageLink.get(iCurPageIdx);
				PageImage pageImage = imgBuffer.getPageImage(iCurPageIdx, curPageLink);
				if (pageImage != null) {
					displayPage(iCurPageIdx, pageImage.bytes);
				}
			}
		});

		Bundle bundle = getIntent().getExtras();
		// Any failure reading the extras or the manga, such as a missing bundle, ends in an alert.
		// In that case imgBuffer and mChapter may stay null.
		try {
			// The manga must be read first: its chapter count and site id feed the buffer and the
			// chapter navigation bar.
			mManga = (Manga) bundle.getSerializable(KEY_MANGA);
			iCurTotalChap = mManga.getListChapter().size();
			mSiteId = mManga.getSiteId();

			Chapter chap = (Chapter) bundle.getSerializable(KEY_CHAPTER);
			int pageIdx = bundle.getInt(KEY_PAGE_IDX);

			/*******************************************************************
			 * Init image buffer
			 * *****************************************************************
			 */
			imgBuffer = new ImageBuffer(this, mManga.getSiteId());
			// The buffer is started before loadChapter, so preload requests from the first page
			// have a running buffer to go to.
			imgBuffer.start();

			// Only prepares the state. The first page is shown when onResume calls moveToNextPage.
			loadChapter(chap, pageIdx);
		} catch (Exception e) {
			e.printStackTrace();
			showAlert("Error loading chapter");
		}

		/**
		 * google ad
		 */
		String adId = "YOUR_AD_UNIT_ID";
		
		// The banner is added to the layout whether or not a request is made, but showAd only
		// shows it once onAdLoaded has set mAdReady.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.layoutAd);
		adView = new AdView(this);
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId(adId);
		adView.setAdListener(new AdListener() {

			@Override
			public void onAdLoaded() {
				mAdReady = true;
			}

		});
		adLayout.addView(adView);

		// An ad is only requested when the unit id is not empty.
		if (adId != null && !adId.equals("")) {
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}

		/**
		 * show toast of multi-touch not supported
		 */
		PackageManager pm = getPackageManager();
		// Devices without multitouch cannot pinch, so they get the long-press-and-drag zoom hint
		// instead.
		if (!pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH)) {
			this.showToast("Long press on screen then drag to zoom-in, zoom-out,", Toast.LENGTH_LONG);
		}
	}

	/**
	 * Sets or clears only the FLAG_FULLSCREEN bit in the window attributes and leaves the other
	 * flags as they were.
	 */
	private void setFullScreen(boolean bFscreen) {
		if (bFscreen) {
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(attrs);
		} else {
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setAttributes(attrs);
		}
	}

	private void showAd() {
		if (mAdReady)
			this.showView(adView, false);
	}

	private void hideAd() {
		// While the forced window is open, hide requests are ignored. For example, a chapter
		// change at time T sets the window to 5500 ms: a hide at T+2000 is blocked, and a hide at
		// T+6000 clears the flag and hides the banner.
		if (forceShowAd) {
			long curTime = System.currentTimeMillis();
			if (curTime - momentStartForceShowAd < timeForceShowAd) {
				SysUtil.log("-------- Block hide ad");
				return;
			} else {
				forceShowAd = false;
			}
		}

		SysUtil.log("----- Hide ad");
		if (mAdReady)
			this.hideView(adView, false);
	}

	/**
	 * Sets up the page state for a chapter. An out-of-range pageIdx becomes 0, and the cursor is
	 * set to pageIdx minus one. For pageIdx 5 the cursor is 4, the label already reads page 6, and
	 * the next moveToNextPage shows index 5.
	 */
	private void loadChapter(Chapter chap, int pageIdx) {
		mChapter = chap;
		lstPageLink = mChapter.getListPageLink();
		iCurTotalPage = lstPageLink.size();
		if (pageIdx >= iCurTotalPage || pageIdx < 0) {
			pageIdx = 0;
		}
		iCurPageIdx = pageIdx - 1;
		showPageNumberByHandler(pageIdx);

		iCurChapIdx = mChapter.getChapterIndex();
		// Saves the new chapter into an existing bookmark right away, so switching chapters is
		// recorded even before the activity pauses.
		updateBookmark();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		SysUtil.log(String.format("---- Configuration change (Kb:%d/Or:%d):", newConfig.keyboardHidden,
				newConfig.orientation));
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		addMenu(menu, MENU_GO_HOME, "Home", R.drawable.menu_home);
		addMenu(menu, MENU_SHOW_NAVPAGE_BAR, "Page Navigation", R.drawable.menu_navigate);
		addMenu(menu, MENU_SHOW_NAVCHAP_BAR, "Chapter Navigation", R.drawable.menu_navigate);
		SubMenu subMenuZoom = addSubMenu(menu, "Zoom", R.drawable.menu_zoom);
		subMenuZoom.add(-1, MENU_ZOOM_NORMAL, 0, "Normal");
		subMenuZoom.add(-1, MENU_ZOOM_FIT_WIDTH, 1, "Fit Width");
		subMenuZoom.add(-1, MENU_ZOOM_FIT_HEIGHT, 2, "Fit Height");
		menuProcessBm = addMenu(menu, MENU_PROCESS_BOOKMARK, "Add to favorite",
				R.drawable.pop_favorite);
		checkMenuProcessBookmarkState();
		addMenu(menu, MENU_SETTING, "Settings", R.drawable.menu_settings);

		return true;
	}

	/**
	 * Makes the favorite item match the stored bookmark state. It is called after building the
	 * menu and after each toggle.
	 */
	private void checkMenuProcessBookmarkState() {
		if (mManga != null) {
			if (BookmarkMng.getInstance().isBookmark(this, mManga.getLink())) {
				menuProcessBm.setTitle("Remove from favorite");
				menuProcessBm.setIcon(R.drawable.pop_un_favorite);
			} else {
				menuProcessBm.setTitle("Add to favorite");
				menuProcessBm.setIcon(R.drawable.pop_favorite);
			}
		}
	}

	/**
	 * Called when the image is pressed. It closes any open navigation bar and asks to hide the ad,
	 * which the forced-ad window may block.
	 */
	public void onDownImageView() {
		// hide navigate bar
		if (layoutNavPageBar.getVisibility() == View.VISIBLE) {
			hideView(layoutNavPageBar, true);
		}
		if (layoutNavChapBar.getVisibility() == View.VISIBLE) {
			hideView(layoutNavChapBar, true);
		}
		SysUtil.log("------ hide ad when down image view");
		hideAd();
	}

	@Override
	public void onActionPerform(ActionEvent event) {
		// Only events of type 0 are handled. They carry a menu id as their first argument, and
		// other types are ignored.
		int eventType = event.getEventType();
		switch (eventType) {
		case 0:
			int menuId = (Integer) event.getArgs()[0];
			if (menuId == MENU_GO_HOME) {
				// Saves the bookmark and history before leaving. CLEAR_TOP brings back an existing
				// HomeActivity and removes the activities above it.
				updateBookmark();
				insertHistory();
				Intent intent = new Intent(this, HomeActivity.class);
				intent.putExtra("key_prev_atv", "abc");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} else if (menuId == MENU_PROCESS_BOOKMARK) {
				// Toggles the favorite: a missing bookmark is created at the current page with
				// chapter index -1, and an existing one is removed by id.
				Bookmark tmpBm = BookmarkMng.getInstance().getBookmark(this, mManga.getLink());
				if (tmpBm == null) {
					Bookmark bm = new Bookmark();
					bm.setMangaLink(mManga.getLink());
					bm.setMangaTitle(mManga.getTitle());
					bm.setChapterIdx(-1);
					bm.setChapterLink(mChapter.getLink());
					bm.setPageIdx(iCurPageIdx);
					bm.setSiteId(mManga.getSiteId());
					bm.setTotalChapter(mManga.getTotalChapter());
					bm.setCompletedStatus(mManga.getCompletedStatus());
					BookmarkMng.getInstance().insertBookmark(this, bm);
					showToast("Bookmarked " + mManga.getTitle());
				} else {
					BookmarkMng.getInstance().removeBookmark(this, tmpBm.getId());
					showToast("Unbookmarked " + mManga.getTitle());
				}
				checkMenuProcessBookmarkState();
			} else if (menuId == MENU_SETTING) {
				startActivity(new Intent(this, SettingActivity.class));
			} else if (menuId == MENU_SHOW_NAVPAGE_BAR) {
				// update current page
				iCurNavPageIdx = iCurPageIdx;
				txtPageNav.setText(String.format("Page %d/%d", iCurNavPageIdx + 1, iCurTotalPage));
				if (layoutNavPageBar.getVisibility() == View.GONE) {
					// hide navigation chapter layout
					hideView(layoutNavChapBar, true);
					showView(layoutNavPageBar, true);
					showAd();
				} else {
					hideView(layoutNavPageBar, true);
					hideAd();
				}
			} else if (menuId == MENU_SHOW_NAVCHAP_BAR) {
				// update current chapter
				iCurNavChapIdx = iCurChapIdx;
				txtChapNav.setText(String.format("Chap %d/%d", iCurNavChapIdx + 1, iCurTotalChap));
				if (layoutNavChapBar.getVisibility() == View.GONE) {
					// hide navigation page layout
					hideView(layoutNavPageBar, true);
					showView(layoutNavChapBar, true);
					showAd();
				} else {
					hideView(layoutNavChapBar, true);
					hideAd();
				}
			} else if (menuId == MENU_ZOOM_NORMAL) {
				// Normal mode only stores the setting. The two fit modes also resize the current
				// image at once.
				SysConfig.getInstance().setZoomMode(SettingActivity.ZOOM_NORMAL);
			} else if (menuId == MENU_ZOOM_FIT_WIDTH) {
				SysConfig.getInstance().setZoomMode(SettingActivity.ZOOM_FIT_WIDTH);
				imgViewer.setFitWidth();
			} else if (menuId == MENU_ZOOM_FIT_HEIGHT) {
				SysConfig.getInstance().setZoomMode(SettingActivity.ZOOM_FIT_HEIGHT);
				imgViewer.setFitHeight();
			}
			break;
		}
	}

	/**
	 * Writes a history entry for the current chapter and page with the current date. It is called
	 * on the first back press and on going home.
	 */
	private void insertHistory() {
		// Nothing was loaded when onCreate failed.
		if (mChapter == null)
			return;
		History his = new History();
		his.setMangaLink(mManga.getLink());
		his.setMangaTitle(mManga.getTitle());
		his.setChapterIdx(mChapter.getChapterIndex());
		his.setChapterLink(mChapter.getLink());
		his.setPageIdx(iCurPageIdx);
		his.setSiteId(mManga.getSiteId());
		his.setHistoryDate(SysUtil.getCurrentDate());
		HistoryMng.getInstance().insertHistory(this, his);
	}

	private void updateBookmark() {
		if (mChapter == null)
			return;
		Bookmark bm = BookmarkMng.getInstance().getBookmark(this, mManga.getLink());
		if (bm != null) {
			// Clamps -1 to 0. The cursor sits at -1 between loadChapter and the first page shown,
			// and that value is not stored.
			bm.setPageIdx(iCurPageIdx < 0 ? 0 : iCurPageIdx);
			bm.setChapterIdx(mChapter.getChapterIndex());
			bm.setChapterLink(mChapter.getLink());
			bm.setTotalChapter(iCurTotalChap);

			// Writes the merged bookmark back by id. The completed status and update fields are
			// passed through unchanged.
			BookmarkMng.getInstance().updateBookmark(this, bm.getId(), bm.getPageIdx(),
					bm.getChapterIdx(), bm.getChapterLink(), bm.getTotalChapter(),
					bm.getCompletedStatus(), bm.getUpdated());
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (bFirstLoad) {
			bFirstLoad = false;
			// Shows the starting page that loadChapter prepared, by stepping from its minus-one
			// cursor.
			moveToNextPage();
		}

		try {
			// Preferences are read again on each resume so changes made in SettingActivity apply
			// on return. A read failure keeps whatever SysConfig held before.
			SysConfig.getInstance().readPreferences(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		setFullScreen(SysConfig.getInstance().isFullscreen());
		txtPageNumber.setVisibility(SysConfig.getInstance().isShowPageNumber() ? View.VISIBLE
				: View.GONE);

		// update screen orientation
		if (SysConfig.getInstance().getOrientation().equals(SettingActivity.ORIENTATION_LANDSCAPE)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			SysUtil.log("----------------- screen landscape");
		} else if (SysConfig.getInstance().getOrientation().equals(SettingActivity.ORIENTATION_PORTRAIT)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			SysUtil.log("----------------- screen portrait");
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			SysUtil.log("----------------- screen sensor");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// back button pushed
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			insertHistory();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		updateBookmark();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int resId = v.getId();
		boolean touchPageNavBtn = false;
		boolean touchChapNavBtn = false;
		switch (resId) {
		case R.id.layoutArrowBar:
			float x = event.getX();
			int widthBar = layoutArrowBar.getWidth();
			// The outer 100 px on each side act as page-turn zones. With a 720 px bar, x below 100
			// goes back, x above 620 goes forward, and taps in between do nothing. Turns are
			// skipped while the viewer is still animating.
			if (x < RANGE_NAVIGATION_ALLOW) {
				// click left
				if (!imgViewer.isOnAnimation())
					moveToPrevPage();
			} else if (x > (widthBar - RANGE_NAVIGATION_ALLOW)) {
				// click right
				if (!imgViewer.isOnAnimation()) {
					moveToNextPage();
				}
			}
			break;
		case R.id.btnNavPageLeft:
			touchPageNavBtn = true;
			repeatPageNavLeft = true;
			break;
		case R.id.btnNavPageRight:
			touchPageNavBtn = true;
			repeatPageNavLeft = false;
			break;
		case R.id.btnNavChapLeft:
			touchChapNavBtn = true;
			repeatChapNavLeft = true;
			break;
		case R.id.btnNavChapRight:
			touchChapNavBtn = true;
			repeatChapNavLeft = false;
			break;
		default:
			break;
		}

		if (touchPageNavBtn) {
			int action = event.getAction();
			// Pressing steps once at once, then starts the repeat chain after 200 ms. Removing any
			// pending run first keeps only one chain going. Release or cancel stops it.
			if (action == MotionEvent.ACTION_DOWN) {
				onPageNavigate();
				mHandler.removeCallbacks(mRepeatPageClickTask);
				mHandler.postAtTime(mRepeatPageClickTask, SystemClock.uptimeMillis()
						+ INTERVAL_REPEAT_CLICK);
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				mHandler.removeCallbacks(mRepeatPageClickTask);
			}
		} else if (touchChapNavBtn) {
			int action = event.getAction();
			if (action == MotionEvent.ACTION_DOWN) {
				onChapNavigate();
				mHandler.removeCallbacks(mRepeatChapClickTask);
				mHandler.postAtTime(mRepeatChapClickTask, SystemClock.uptimeMillis()
						+ INTERVAL_REPEAT_CLICK);
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				mHandler.removeCallbacks(mRepeatChapClickTask);
			}
		}

		// Returning false leaves the event unconsumed, so the view's own touch handling still
		// runs.
		return false;
	}

	@Override
	public void onClick(View v) {
		int resId = v.getId();
		switch (resId) {
		case R.id.btnArrowLeft:
			onMoveLeftClick(v);
			break;
		case R.id.btnArrowRight:
			onMoveRightClick(v);
			break;
		case R.id.txtPageNumber:
			// update current page
			iCurNavPageIdx = iCurPageIdx;
			txtPageNav.setText(String.format("Page %d/%d", iCurNavPageIdx + 1, iCurTotalPage));
			if (layoutNavPageBar.getVisibility() == View.GONE) {
				// hide navigation chapter layout
				hideView(layoutNavChapBar, true);

				showView(layoutNavPageBar, true);
				showAd();
			} else {
				hideView(layoutNavPageBar, true);
				hideAd();
			}
			break;
		case R.id.btnNavPageGo:
			onNavPageGoClick(v);
			break;
		case R.id.btnNavChapGo:
			onNavChapGoClick(v);
			break;
		}
	}

	private void onMoveLeftClick(View v) {
		if (!imgViewer.isOnAnimation()) {
			moveToPrevPage();
		}
	}

	private void onMoveRightClick(View v) {
		if (!imgViewer.isOnAnimation()) {
			moveToNextPage();
		}
	}

	/**
	 * Moves the page selection by one and wraps at the ends. With 20 pages, left from index 0 goes
	 * to 19, and right from 19 goes to 0. Nothing loads until Go is pressed.
	 */
	private void onPageNavigate() {
		if (repeatPageNavLeft) {
			iCurNavPageIdx--;
			if (iCurNavPageIdx < 0) {
				iCurNavPageIdx = iCurTotalPage - 1;
			}
			txtPageNav.setText(String.format("Page %d/%d", iCurNavPageIdx + 1, iCurTotalPage));
		} else {
			iCurNavPageIdx++;
			if (iCurNavPageIdx > iCurTotalPage - 1) {
				iCurNavPageIdx = 0;
			}
			txtPageNav.setText(String.format("Page %d/%d", iCurNavPageIdx + 1, iCurTotalPage));
		}
	}

	/**
	 * Same wrapping as onPageNavigate, but over the manga's chapter count.
	 */
	private void onChapNavigate() {
		if (repeatChapNavLeft) {
			iCurNavChapIdx--;
			if (iCurNavChapIdx < 0) {
				iCurNavChapIdx = iCurTotalChap - 1;
			}
			txtChapNav.setText(String.format("Chap %d/%d", iCurNavChapIdx + 1, iCurTotalChap));
		} else {
			iCurNavChapIdx++;
			if (iCurNavChapIdx > iCurTotalChap - 1) {
				iCurNavChapIdx = 0;
			}
			txtChapNav.setText(String.format("Chap %d/%d", iCurNavChapIdx + 1, iCurTotalChap));
		}
	}

	private void onNavPageGoClick(View v) {
		// Nothing happens when the chosen page equals the current one, or while a wanted page is
		// still loading, since its bytes are shown as whichever page is current when they come.
		if (iCurNavPageIdx <= iCurTotalPage - 1 && iCurNavPageIdx != iCurPageIdx
				&& !imgBuffer.isOnLoadingWantedPage()) {
			// A jump of exactly one page keeps the buffer, because its preloads are likely still
			// useful. Going from 3 to 4 keeps it, while going from 3 to 10 cancels the pending
			// loads.
			if (Math.abs(iCurNavPageIdx - iCurPageIdx) != 1) {
				imgBuffer.cleanBuffer(); // cancel page loading
			}

			// The old index is kept for the slide direction, and preloading starts before the
			// wanted page is fetched.
			iLastPageIdx = iCurPageIdx;
			iCurPageIdx = iCurNavPageIdx;
			preloadPage(iCurPageIdx);
			String nextPageLink = lstPageLink.get(iCurPageIdx);

			/**
			 * check if on loading with higher priority
			 */
			if (imgBuffer.isOnLoadingWantedPage()) {
				SysUtil.log("-------- On process - wait ...");
			} else {
				PageImage pageImage = imgBuffer.getPageImage(iCurPageIdx, nextPageLink);
				if (pageImage != null) {
					displayPage(iCurPageIdx, pageImage.bytes);
				}
			}
		}
	}

	private void onNavChapGoClick(View v) {
		// As with pages, nothing happens while a wanted page is still loading.
		if (iCurNavChapIdx <= iCurTotalChap - 1 && iCurNavChapIdx != iCurChapIdx
				&& !imgBuffer.isOnLoadingWantedPage()) {

			// The chapter cursor moves before the load finishes, and loadChapter sets it again
			// from the loaded chapter.
			iCurChapIdx = iCurNavChapIdx;
			try {
				Chapter chapter = mManga.getListChapter().getChapterByIndex(iCurChapIdx);
				if (chapter != null) {
					// Pending page loads of the old chapter are cancelled before the new chapter's
					// page links are requested.
					imgBuffer.cleanBuffer(); // cancel page loading
					// load chapter images
					new MangaService(this, this, mSiteId).loadPagesOfChapter(
							SERVICE_GET_PAGES_CHAPTER, chapter);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Asks for the previous chapter's pages. The reply comes through serviceLoadCompleted, which
	 * opens that chapter at its first page and not its last.
	 */
	public void moveToPrevChapter() {
		Chapter prevChap = mManga.getPrevChapter(mChapter);
		if (prevChap != null) {
			imgBuffer.cleanBuffer(); // cancel page loading
			// load chapter images
			new MangaService(this, this, mSiteId).loadPagesOfChapter(SERVICE_GET_PAGES_CHAPTER,
					prevChap);
		} else {
			showToast("First chapter already");
		}
	}

	public void moveToNextChapter() {
		Chapter nextChap = mManga.getNextChapter(mChapter);
		if (nextChap != null) {
			imgBuffer.cleanBuffer(); // cancel page loading
			// load chapter images
			new MangaService(this, this, mSiteId).loadPagesOfChapter(SERVICE_GET_PAGES_CHAPTER,
					nextChap);
		} else {
			showToast("Last chapter already");
		}
	}

	@Override
	public void serviceLoadCompleted(int serviceId, Object[] data) {
		switch (serviceId) {
		case SERVICE_GET_PAGES_CHAPTER:
			Chapter chapter = (Chapter) data[0];
			loadChapter(chapter, 0);
			moveToNextPage();
			break;
		}
	}

	@Override
	public void onDestroy() {
		// The buffer is stopped before it is cleaned. It is skipped when onCreate failed before
		// creating it.
		super.onDestroy();

		// stop image buffer, which is null when onCreate failed
		if (imgBuffer != null) {
			imgBuffer.stopBuffer();

			// clean image buffer
			imgBuffer.cleanBuffer();
		}

		imgViewer.clean();
	}

	public void moveToNextPage() {
		// Nothing happens with no pages, or while the buffer is still fetching a wanted page. This
		// keeps a second request from racing the first.
		if (lstPageLink != null && lstPageLink.size() != 0) {
			/**
			 * check if on loading with higher priority
			 */
			if (imgBuffer.isOnLoadingWantedPage()) {
				SysUtil.log("-------- On process - wait ...");
			} else {
				// Stepping past the last page moves to the next chapter. The ad is forced on
				// screen for the longer chapter window at the same time.
				if (iCurPageIdx >= iCurTotalPage - 1) {
					// go to next chapter
					SysUtil.log("-------- Show ad when move next chapter");
					showAd();
					forceShowAd = true;
					momentStartForceShowAd = System.currentTimeMillis();
					timeForceShowAd = TIME_FORCE_SHOW_AD_NEXT_CHAPTER;
					moveToNextChapter();
				} else {
					iLastPageIdx = iCurPageIdx;
					iCurPageIdx++;

					// Queues the next chapter for preloading four pages before the end. With 30
					// pages this happens when index 26 is reached.
					if (iCurPageIdx == iCurTotalPage - 4) {
						// preload more chap
						Chapter nextChap = mManga.getNextChapter(mChapter);
						SysGlobal.getInstance().getCacheChapter().addPreloadChapter(nextChap);
					}

					preloadPage(iCurPageIdx);
					if (iCurPageIdx >= lstPageLink.size()) {
						iCurPageIdx = 0;
					}

					String nextPageLink = lstPageLink.get(iCurPageIdx);
					// A non-null result is shown at once. Otherwise the bytes are expected later
					// through loadImageFinish.
					PageImage pageImage = imgBuffer.getPageImage(iCurPageIdx, nextPageLink);
					if (pageImage != null) {
						displayPage(iCurPageIdx, pageImage.bytes);
					}
				}
			}

		}
	}

	public void moveToPrevPage() {
		if (lstPageLink != null) {
			/**
			 * check if on loading with higher priority
			 */
			if (imgBuffer.isOnLoadingWantedPage()) {
				SysUtil.log("-------- On process - wait ...");
			} else {
				// At page 0 or at the minus-one start cursor, going back moves to the previous
				// chapter. Backward steps do not preload.
				if (iCurPageIdx <= 0) {
					// move prev chapter
					moveToPrevChapter();
				} else {
					iLastPageIdx = iCurPageIdx;
					iCurPageIdx--;

					String prevPageLink = lstPageLink.get(iCurPageIdx);
					PageImage pageImage = imgBuffer.getPageImage(iCurPageIdx, prevPageLink);
					if (pageImage != null) {
						displayPage(iCurPageIdx, pageImage.bytes);
					}
				}
			}
		}
	}

	@Override
	public void showToastByHandler(String strMsg) {
		// A toast can be asked for from any thread. It is shown from handleMessage.
		Message msg = new Message();
		msg.what = MSG_SHOW_TOAST;
		msg.obj = strMsg;
		mHandler.sendMessage(msg);
	}

	/**
	 * Queues up to NUM_PAGE_PRE_LOAD pages after curPageIdx and skips indexes outside the list.
	 * For example, with current index 5, 7 pages and a count of 2, only index 6 is queued. Index 0
	 * is also skipped.
	 */
	private void preloadPage(int curPageIdx) {
		// preload 2 more next
		for (int i = 1; i <= SysGlobal.NUM_PAGE_PRE_LOAD; i++) {
			int tmpPageIdx = curPageIdx + i;
			if (tmpPageIdx == 0 || tmpPageIdx < 0 || tmpPageIdx >= lstPageLink.size())
				continue;
			/**
			 * preload next page
			 */
			String pageUrl = lstPageLink.get(tmpPageIdx);
			imgBuffer.addPreloadPage(iCurChapIdx, tmpPageIdx, pageUrl);
		}
	}

	private void displayPage(int pageIdx, byte[] bytes) {
		// Null bytes mean a failed load. The viewer is blacked out, the reload button appears, and
		// the page number still updates.
		if (bytes == null) {
			showToastByHandler("Error loading page " + (pageIdx + 1));
			imgViewer.setBlack();
			btnReload.setVisibility(View.VISIBLE);
			showPageNumberByHandler(pageIdx);
		} else {
			btnReload.setVisibility(View.INVISIBLE);
			if (!SysConfig.getInstance().isAnimationOn()) {
				imgViewer.setImage(bytes);
			} else {
				// The slide direction follows the move: going forward (last index below the new
				// one) slides left to right, and going back slides right to left.
				imgViewer.setImage(bytes, iLastPageIdx < pageIdx ? ImageZoomView.SLIDE_LEFT_2_RIGHT : ImageZoomView.SLIDE_RIGHT_2_LEFT);
			}
			showPageNumberByHandler(pageIdx);
		}
	}

	private void showPageNumberByHandler(int pageIdx) {
		Message msg = new Message();
		msg.what = MSG_SHOW_PAGE_NUMBER;
		msg.obj = pageIdx;
		mHandler.sendMessage(msg);
	}

	@Override
	public void loadImageFinish(byte[] bytes) {
		Message msg = new Message();
		msg.what = MSG_LOAD_FINISH;
		msg.obj = bytes;
		mHandler.sendMessage(msg);
	}

	@Override
	public void setLoadingPercent(int percent) {
		Message msg = new Message();
		msg.what = MSG_SET_PROGRESS;
		msg.obj = percent;
		mHandler.sendMessage(msg);
	}

	@Override
	public void startLoading() {
		// Shows the progress bar at 0 before a page download starts.
		Message msg = new Message();
		msg.what = MSG_START_PROGRESS;
		mHandler.sendMessage(msg);
	}

}
