/*
 * Gives the app's activities shared behaviour: a Handler made in onCreate, an active flag that is
 * true between onStart and onStop, slide animations, alert, toast and dialog helpers, and counters
 * that set menu orders and submenu ids. A menu selection is wrapped in an ActionEvent and passed
 * to onActionPerform, an empty hook that subclasses override. Service errors are posted through
 * the Handler so that showAlert runs on the UI thread. onCreate must run before showToastByHandler
 * or serviceLoadError, because both use the Handler it creates.
 */
package com.fentalix.mg.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.fentalix.manga.reader.R;
import com.fentalix.mg.bean.SubMenuData;
import com.fentalix.mg.service.IServiceListener;

public abstract class BaseActivity extends Activity implements IActionListener, IServiceListener {

	// --------------------------------------------------------------------------------------
	// Members

	protected static final long TIME_WAIT_FILTER = 400;

	/**
	 * Shared order counter for every item and submenu added here. Each add increments it first, so
	 * starting from Menu.FIRST (1) the first item gets order 2 and the next gets 3.
	 */
	private int iMenuBase = Menu.FIRST;
	/**
	 * Submenu id counter, incremented before use, so the first submenu gets id -99 and the next
	 * gets -98.
	 */
	private int iAutoIncrement = -100;
	public LinearLayout mLayoutAd;
	public boolean hasShowLeadBoltWallOnExit = false;
	public boolean active = false;
	/**
	 * Negative codes used as Message.what values by this class's Handler and by the subclasses'
	 * filter Handlers.
	 */
	protected static final int MSG_DO_FILTER = -1234;
	protected static final int MSG_SHOW_TOAST = -1233;
	private Handler handler;
	protected static final String RATE_MESSGAE = "Do you enjoy Mobi Manga? Please rate Mobi Manga on Market to support developer. Many thanks!";
	public static final int DOWNLOADER_NOTIFICATION_ID = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A Handler built with no Looper binds to the thread running onCreate, which is the UI
		// thread, so messages sent from worker threads are handled there.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_SHOW_TOAST:
					String strMsg = (String) msg.obj;
					showToast(strMsg);
					break;
				}
			}
		};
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

	// --------------------------------------------------------------------------------------
	// Override methods

	/** Handle resume activity */
	@Override
	protected void onResume() {
		super.onResume();
	}

	// --------------------------------------------------------------------------------------
	// Other methods

	@Override
	public void onActionPerform(ActionEvent event) {

	}

	// helper method to show a view with a slide animation
	protected void showView(View v, boolean fromUp) {
		// The animation starts only when visibility actually changes, so calling this on a view
		// that is already visible does nothing; hideView does the same in reverse.
		if (v.getVisibility() != View.VISIBLE) {
			v.startAnimation(AnimationUtils.loadAnimation(this, fromUp ? R.anim.anim_slide_in : R.anim.anim_slide_out_top));
			v.setVisibility(View.VISIBLE);
		}
	}

	protected void hideView(View v, boolean fromUp) {
		if (v.getVisibility() == View.VISIBLE) {
			v.startAnimation(AnimationUtils.loadAnimation(this, fromUp ? R.anim.anim_slide_out : R.anim.anim_slide_in_top));
			v.setVisibility(View.GONE);
		}
	}

	/** Show alert with single OK button */
	public void showAlert(String message) {
		// A null message, or one containing "null pointer", is replaced with a fixed error text
		// before it is shown.
		if (message == null || message.indexOf("null pointer") >= 0) {
			message = "Error 1203";
		}
		// Exceptions thrown while building or showing the dialog are printed and swallowed, so a
		// failed alert does not reach the caller.
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(message);
			builder.setPositiveButton("OK", null);

			AlertDialog ad = builder.create();
			ad.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/** Show toast */
	public void showToast(String message) {
		showToast(message, Toast.LENGTH_SHORT);
	}

	/** Show toast */
	public void showToast(String message, int duration) {
		try {
			Toast.makeText(this, message, duration).show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/** Show cancelable message dialog */
	public void showMessageDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// No buttons are added; setCancelable(true) lets the back key dismiss the dialog.
		builder.setMessage(message).setCancelable(true);
		AlertDialog alert = builder.create();
		alert.show();
	}

	/** Show toast through the UI handler */
	public void showToastByHandler(String message) {
		// Toasts are made on the UI thread, so this wraps the text in MSG_SHOW_TOAST for the
		// Handler from onCreate to show.
		Message msg = new Message();
		msg.what = MSG_SHOW_TOAST;
		msg.obj = message;

		handler.sendMessage(msg);
	}

	/** Add menu */
	public MenuItem addMenu(Menu menu, int menuId, String title) {
		return addMenu(menu, menuId, title, null);
	}

	/** Add menu */
	public MenuItem addMenu(Menu menu, int menuId, String title, Drawable icon) {
		iMenuBase++;
		MenuItem mnuItm = menu.add(1, menuId, iMenuBase, title);
		if (icon != null) {
			mnuItm.setIcon(icon);
		}
		return mnuItm;
	}

	/** Add menu */
	public MenuItem addMenu(Menu menu, int menuId, String title, int idRes) {
		iMenuBase++;
		MenuItem mnuItm = menu.add(1, menuId, iMenuBase, title);
		mnuItm.setIcon(idRes);
		return mnuItm;
	}

	/** Add sub menu */
	public void addSubMenu(Menu menu, String title, int idRes, SubMenuData[] arrMenuData) {
		iMenuBase++;
		iAutoIncrement++;
		SubMenu mnuSub = menu.addSubMenu(1, iAutoIncrement, iMenuBase, title);
		mnuSub.setIcon(idRes);
		// Children take their own orders 0, 1, 2 inside the submenu and their ids from each
		// SubMenuData. The submenu itself uses the shared counters.
		int count = 0;
		for (SubMenuData data : arrMenuData) {
			mnuSub.add(1, data.id, count++, data.title);
		}
	}

	protected int getNextMenuId() {
		// Post-increment returns the counter before bumping it. After one addMenu (order 2), this
		// returns 2 and leaves the counter at 3.
		return iMenuBase++;
	}

	/** add sub menu */
	public SubMenu addSubMenu(Menu menu, String title, int idRes) {
		iMenuBase++;
		iAutoIncrement++;
		SubMenu mnuSub = menu.addSubMenu(1, iAutoIncrement, iMenuBase, title);
		mnuSub.setIcon(idRes);
		return mnuSub;
	}

	/** Handle menu selection */
	public boolean onOptionsItemSelected(MenuItem item) {
		int menuId = item.getItemId();
		// The item id is the only argument of an event with code 0; returning true reports every
		// selection as handled.
		ActionEvent event = new ActionEvent(0, new Object[] { menuId });
		onActionPerform(event);
		return true;
	}

	// --------------------------------------------------------------------------------------
	// Override methods

	@Override
	public void serviceLoadCompleted(int serviceId, Object[] data) {

	}

	@Override
	public void serviceLoadError(int serviceId, final String errorMsg) {
		// Posting runs showAlert on the Handler's thread, so a service may report errors from any
		// thread.
		handler.post(new Runnable() {
			public void run() {
				showAlert(errorMsg);
			}
		});
	}
}
