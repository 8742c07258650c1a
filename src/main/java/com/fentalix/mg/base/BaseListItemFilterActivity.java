/*
 * Builds a themed list screen with a title bar, a tip bar, an optional filter box, a toolbar and
 * an ad area, and turns list taps into ActionEvents for onActionPerform. Each change in the filter
 * box starts a thread that sleeps TIME_WAIT_FILTER ms and then posts the text to handlerFilter. On
 * the UI thread, doFilter runs only if the box still holds that text, so a quick burst of typing
 * filters once. Subclasses override initToolbar to add buttons, doFilter to filter and
 * onActionPerform to react. selectedPosition marks the row painted with the selection gradient.
 */
package com.fentalix.mg.base;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fentalix.manga.reader.R;
import com.fentalix.mg.common.AdMediator;
import com.fentalix.mg.common.MyTheme;
import com.fentalix.mg.common.SysConfig;
import com.fentalix.mg.control.Toolbar;
import com.fentalix.mg.control.ToolbarButton;

public abstract class BaseListItemFilterActivity extends BaseActivity {

	protected ListView listView;
	private LinearLayout layoutTip, layoutTitle, layoutFilter;
	private LinearLayout layoutMain;
	private EditText txtFilter;
	/**
	 * Read once in onCreate to set the filter bar's first visibility; later changes go through
	 * setFilterVisible or toggleShowHideFilter.
	 */
	protected boolean showFilter = false;
	private TextView txtTip, txtTitle;
	private Handler handlerFilter;
	/**
	 * -1 means no row is highlighted. setListAdapter resets it to -1, because positions from an
	 * old adapter no longer apply.
	 */
	protected int selectedPosition = -1;
	/**
	 * When false, taps are still dispatched but no row is repainted.
	 */
	protected boolean enableHighlightSelected = true;
	private View lineTitle;

	// --------------------------------------------------------------------------------------
	// Override methods

	/** On create */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Android requires window features to be requested before setContentView, so this order
		// must stay.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.avt_base_list_filter);

		handlerFilter = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_DO_FILTER:
					String strKey = (String) msg.obj;
					// The text box is read here, on the UI thread; a text changed since then
					// is filtered by its own later message.
					if (strKey.equals(txtFilter.getText().toString())) {
						doFilter(strKey);
					}
					break;
				}
			};
		};

		layoutFilter = (LinearLayout) findViewById(R.id.layoutFilter);
		layoutFilter.setVisibility(showFilter ? View.VISIBLE : View.GONE);
		layoutMain = (LinearLayout) findViewById(R.id.layoutMain);
		layoutTitle = (LinearLayout) findViewById(R.id.layoutTitle);
		lineTitle = findViewById(R.id.lineTitle);

		layoutTip = (LinearLayout) findViewById(R.id.layoutTip);
		// The tip bar starts hidden and is shown only by setTip.
		layoutTip.setVisibility(View.GONE);
		txtTip = (TextView) findViewById(R.id.txtTip);
		txtTitle = (TextView) findViewById(R.id.txtTitle);

		txtFilter = (EditText) findViewById(R.id.txtFilter);
		txtFilter.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			// Example: typing "a" then "b" quickly starts two threads. The first posts "a" after
			// 400 ms while the box holds "ab", so it is skipped; the second posts "ab" and
			// filters.
			public void afterTextChanged(Editable s) {
				final String strFilter = s.toString();

				new Thread() {
					public void run() {
						try {
							sleep(TIME_WAIT_FILTER);
							// The text box is compared, and the filter run, on the UI thread
							// through postFilter.
							postFilter(strFilter);
						} catch (Exception ex) {
						}
					};
				}.start();
			}
		});

		listView = (ListView) findViewById(R.id.lsvContent);
		listView.setFastScrollEnabled(true);

		// A long press sends code 3 with the item, its position and its row view; returning true
		// marks the long press as consumed.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				ListView lv = (ListView) parent;
				Object item = lv.getItemAtPosition(position);

				ActionEvent event = new ActionEvent(
						3, new Object[] { item,
								position, view });

				BaseListItemFilterActivity.this.onActionPerform(event);
				return true;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ListView lv = (ListView) parent;
				Object item = lv.getItemAtPosition(position);

				// The event is dispatched before the highlight moves, so onActionPerform still
				// sees the previous selectedPosition.
				ActionEvent event = new ActionEvent(1,
						new Object[] { item, position });

				BaseListItemFilterActivity.this.onActionPerform(event);
				if (enableHighlightSelected) {
					int wantedPosition = BaseListItemFilterActivity.this.selectedPosition;
					int firstPosition = listView.getFirstVisiblePosition();
					int wantedChild = wantedPosition - firstPosition;
					// Say, first visible position is 8, you want position 10,
					// wantedChild will now be 2
					// So that means your view is child #2 in the ViewGroup:
					if (wantedChild < 0 || wantedChild >= listView.getChildCount()) {
					} else {
						// Restores the zebra colour of the previously selected row: even positions
						// get colorItemEven, so position 10 becomes even-coloured and 11
						// odd-coloured.
						View wantedView = listView.getChildAt(wantedChild);
						if (wantedView != null)
							wantedView.setBackgroundColor(wantedPosition % 2 == 0 ?
								MyTheme.getInstance().colorItemEven
								: MyTheme.getInstance().colorItemOdd);
					}
					// Records the tapped position and paints its row with the selection gradient.
					BaseListItemFilterActivity.this.selectedPosition = position;
					view.setBackgroundDrawable(MyTheme.genGradient(MyTheme.getInstance().arrColorItemSelection));
				}
			}
		});

		// toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarMain);
		toolbar.setListener(this);
		initToolbar();

		// initToolbar has just run, so a subclass that added no buttons gets its toolbar area
		// hidden instead of laid out.
		if (toolbar.getNumberButton() <= 0) {
			LinearLayout layoutToolbar = (LinearLayout) findViewById(R.id.layoutToolbar);
			layoutToolbar.setVisibility(View.GONE);
			layoutToolbar
					.setBackgroundDrawable(MyTheme.genGradient(MyTheme.getInstance().arrColorBtnBgr));
		} else {
			toolbar.doLayout();
		}

		// The ad container is stored in the inherited field before the AdMediator call.
		mLayoutAd = (LinearLayout) findViewById(R.id.layoutAd);
		new AdMediator(this).decideBottomBannerAd();

		MyTheme theme = MyTheme.getInstance();
		// apply theme
		layoutMain.setBackgroundColor(theme.colorBackground);
		layoutTitle.setBackgroundDrawable(MyTheme.genGradient(theme.arrColorTitle));
		txtTitle.setTextColor(theme.colorTextTitle);
		lineTitle.setBackgroundColor(theme.colorTitleLine);

		layoutTip.setBackgroundDrawable(MyTheme.genGradient(theme.arrColorTip));
		txtTip.setTextColor(theme.colorTextTip);
		// The theme colours are applied after all views are looked up; dividers are a 1-pixel
		// gradient.
		listView.setDivider(MyTheme.genGradient(theme.arrColorDivider));
		listView.setDividerHeight(1);

		layoutFilter.setBackgroundDrawable(MyTheme.genGradient(theme.arrColorSearch));
	}

	/**
	 * Shows the tip only for a non-empty message when tips are enabled in SysConfig; nothing here
	 * hides it again.
	 */
	protected void setTip(String msg) {
		if (msg != null && !msg.equals("")
				&& SysConfig.getInstance().isShowTips()) {
			txtTip.setText(msg);
			layoutTip.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The window title feature is removed in onCreate, so the title is also written into the
	 * custom title text view.
	 */
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		txtTitle.setText(title);
	}

	/**
	 * Sets the tracked position without repainting any row.
	 */
	protected void selectedItem(int position) {
		selectedPosition = position;
	}

	protected void setFastScrollEnabled(boolean enable) {
		listView.setFastScrollEnabled(enable);
	}

	// --------------------------------------------------------------------------------------
	// Other methods
	
	protected void initToolbar() {
	}

	/**
	 * Meant to be called from initToolbar, which runs in onCreate before the button count is
	 * checked and doLayout is called.
	 */
	protected void addToolbarButton(ToolbarButton button) {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarMain);
		toolbar.addButton(button);
	}

	/** Set filterable */
	protected void setFilterVisible(boolean visible) {
		// Hiding a non-empty filter clears it and refilters with "" at once. setText also fires
		// the text watcher, so another doFilter("") follows 400 ms later while the box stays
		// empty.
		this.showFilter = visible;

		if (!showFilter) {
			if (!txtFilter.getText().toString().equals("")) {
				txtFilter.setText("");
				doFilter("");
			}
		}

		if (showFilter) {
			showView(layoutFilter, false);
		} else {
			hideView(layoutFilter, false);
		}
	}

	/**
	 * Same clearing and animation as setFilterVisible, driven by flipping the current flag.
	 */
	protected void toggleShowHideFilter() {
		showFilter = !showFilter;
		if (!showFilter) {
			if (!txtFilter.getText().toString().equals("")) {
				txtFilter.setText("");
				doFilter("");
			}
		}
		if (showFilter) {
			showView(layoutFilter, false);
		} else {
			hideView(layoutFilter, false);
		}
	}

	/** Set list adapter */
	public void setListAdapter(ListAdapter adapter) {
		selectedPosition = -1;
		listView.setAdapter(adapter);
	}

	/** Set selected row */
	public void setListSelectionIndex(int position) {
		listView.setSelection(position);
	}

	/** Get selected row index */
	public int getSelectionIndex() {
		// Reads the ListView's own selection, not the tap-highlighted selectedPosition.
		return listView.getSelectedItemPosition();
	}

	/** Post filter request (to handle filter after a short time) */
	private void postFilter(String key) {
		Message msg = new Message();
		msg.what = MSG_DO_FILTER;
		msg.obj = key;

		handlerFilter.sendMessage(msg);
	}

	/** Filter */
	public synchronized void doFilter(String filter) {
	}
}
