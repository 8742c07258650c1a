/*
 * Builds a themed list screen like the filter base, and adds a paging bar with previous, next and
 * Go buttons and a "page/total" label. Previous and next change only currentDisplayPage and
 * refresh the label; Go calls goToPage when the shown page differs from the loaded currentPage.
 * Each change in the filter box starts a thread that sleeps TIME_WAIT_FILTER ms and posts the text
 * to handlerFilter, which clears the selection and calls doFilter only if the box still holds that
 * text. Subclasses override goToPage, doFilter and onActionPerform, and keep currentPage and
 * totalPage up to date.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fentalix.manga.reader.R;
import com.fentalix.mg.common.AdMediator;
import com.fentalix.mg.common.MyTheme;
import com.fentalix.mg.common.SysConfig;

public abstract class BaseListItemPagingActivity extends BaseActivity {

	protected ListView listView;
	private LinearLayout layoutTip, layoutTitle;
	private LinearLayout layoutMain;
	private EditText txtFilter;
	protected boolean showFilter = false;
	protected LinearLayout layoutFilter;
	protected LinearLayout layoutPaging;
	private TextView txtPaging;
	/**
	 * Number of pages; Next stops at this value.
	 */
	protected int totalPage = 1;
	/**
	 * Page whose data is loaded. Go is enabled only while currentDisplayPage differs from it.
	 */
	protected int currentPage = 1;
	/**
	 * Page shown in the label and chosen with previous and next before Go loads it. Example:
	 * loaded page 2, next pressed twice gives a label of 4/10 with Go enabled.
	 */
	protected int currentDisplayPage = 1;
	private TextView txtTip, txtTitle;
	private Handler handlerFilter;
	private View lineTitle;
	protected int selectedPosition = -1;
	private Button btnGo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.avt_base_list_paging);

		handlerFilter = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_DO_FILTER:
					// The selection is cleared for every filter message, including stale ones that
					// are skipped below.
					selectedPosition = -1;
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

		layoutTip = (LinearLayout) findViewById(R.id.layoutTip);
		layoutTip.setVisibility(View.GONE);
		txtTip = (TextView) findViewById(R.id.txtTip);
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		layoutMain = (LinearLayout) findViewById(R.id.layoutMain);
		layoutTitle = (LinearLayout) findViewById(R.id.layoutTitle);
		lineTitle = findViewById(R.id.lineTitle);

		// --------------------------------------------------------
		// paging toolbar

		layoutPaging = (LinearLayout) findViewById(R.id.layoutPaging);
		layoutPaging.setBackgroundDrawable(MyTheme.genGradient(MyTheme.getInstance().arrColorPaging));

		// --------------------------------------------------------
		layoutFilter = (LinearLayout) findViewById(R.id.layoutFilter);
		// showFilter is read once here for the first visibility; later changes go through
		// toggleShowHideFilter.
		layoutFilter.setVisibility(showFilter ? View.VISIBLE : View.GONE);

		txtPaging = (TextView) findViewById(R.id.lblPage);
		txtPaging.setTextColor(MyTheme.getInstance().colorTextPaging);

		txtFilter = (EditText) findViewById(R.id.txtFilter);
		txtFilter.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			// Each change starts its own thread. Only the message whose text still matches the box
			// filters, so rapid typing runs doFilter once, for the final text.
			public void afterTextChanged(Editable s) {
				final String strFilter = s.toString();

				new Thread() {
					public void run() {
						try {
							sleep(TIME_WAIT_FILTER);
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
		// consumes the long press.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				ListView lv = (ListView) parent;
				Object item = lv.getItemAtPosition(position);

				ActionEvent event = new ActionEvent(
						3, new Object[] { item,
								position, view });

				BaseListItemPagingActivity.this.onActionPerform(event);
				return true;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ListView lv = (ListView) parent;
				Object item = lv.getItemAtPosition(position);

				ActionEvent event = new ActionEvent(1,
						new Object[] { item, position });

				// Unlike the filter base, there is no flag here: every tap dispatches code 1 with
				// the item and position, then moves the highlight.
				BaseListItemPagingActivity.this.onActionPerform(event);
				int wantedPosition = BaseListItemPagingActivity.this.selectedPosition;
				int firstPosition = listView.getFirstVisiblePosition();
				int wantedChild = wantedPosition - firstPosition;
				// Say, first visible position is 8, you want position 10,
				// wantedChild will now be 2
				// So that means your view is child #2 in the ViewGroup:
				if (wantedChild < 0 || wantedChild >= listView.getChildCount()) {
				} else {
					// The old row gets its zebra colour back by parity, for example position 7
					// gets colorItemOdd, unless it has scrolled out of the visible children.
					View wantedView = listView.getChildAt(wantedChild);
					if (wantedView != null)
						wantedView.setBackgroundColor(wantedPosition % 2 == 0 ? 
							MyTheme.getInstance().colorItemEven
							: MyTheme.getInstance().colorItemOdd);
				}
				BaseListItemPagingActivity.this.selectedPosition = position;
				view.setBackgroundDrawable(MyTheme.genGradient(MyTheme.getInstance().arrColorItemSelection));
			}
		});

		Button btnPrevPage = (Button) findViewById(R.id.btnPrevPage);
		btnPrevPage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Lower bound: at page 1, Previous does nothing.
				if (currentDisplayPage > 1) {
					currentDisplayPage--;
					reloadPagingLabel();
				}
			}
		});

		Button btnNextPage = (Button) findViewById(R.id.btnNextPage);
		btnNextPage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Upper bound: at totalPage, Next does nothing, so with totalPage 1 neither button
				// changes the label.
				if (currentDisplayPage < totalPage) {
					currentDisplayPage++;
					reloadPagingLabel();
				}
			}
		});

		btnGo = (Button) findViewById(R.id.btnGo);
		btnGo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Go is a no-op when the shown page is already loaded.
				if (currentPage != currentDisplayPage) {
					goToPage(currentDisplayPage);
				}
			}
		});

		// --------------------------------------------------------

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
		listView.setDivider(MyTheme.genGradient(theme.arrColorDivider));
		listView.setDividerHeight(1);

		layoutFilter.setBackgroundDrawable(MyTheme.genGradient(theme.arrColorSearch));
	}

	/** Set title */
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		txtTitle.setText(title);
	}

	protected void setTip(String msg) {
		if (msg != null && !msg.equals("")
				&& SysConfig.getInstance().isShowTips()) {
			txtTip.setText(msg);
			layoutTip.setVisibility(View.VISIBLE);
		}
	}

	/** Reload paging information */
	protected void reloadPagingLabel() {
		// Example: display page 3 of 10 with page 2 loaded shows "3/10" and enables Go.
		this.txtPaging.setText(String.format("%d/%d", currentDisplayPage, totalPage));
		btnGo.setEnabled(currentDisplayPage != currentPage);
	}

	/**
	 * Empty hook. Nothing here updates currentPage, so an override must set it and call
	 * reloadPagingLabel for the label and Go button to show the loaded page.
	 */
	protected void goToPage(int page) {
	}

	// --------------------------------------------------------------------------------------
	// Other methods

	protected void toggleShowHideFilter() {
		// Hiding a non-empty filter clears the text and the selection and refilters with "";
		// setText also fires the watcher, so a delayed doFilter("") follows.
		showFilter = !showFilter;
		if (!showFilter) {
			if (!txtFilter.getText().toString().equals("")) {
				txtFilter.setText("");
				selectedPosition = -1;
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
		// Clears the highlight, because positions from the previous adapter no longer apply.
		selectedPosition = -1;
		ListView listView = (ListView) findViewById(R.id.lsvContent);
		listView.setAdapter(adapter);
	}

	/** Post filter request (to handle filter after a short time) */
	private void postFilter(String key) {
		Message msg = new Message();
		msg.what = MSG_DO_FILTER;
		msg.obj = key;

		handlerFilter.sendMessage(msg);
	}

	/** Filter */
	public void doFilter(String filter) {
	}
}
