/*
 * Shows the reading history as a filterable list. Tapping an entry asks MangaService for the
 * manga's details and then opens the chapter list at the saved chapter and page. The popup menu's
 * Detail item loads the same details but shows them in an info dialog, posted through a Handler.
 * The adapter holds a clone of the history manager's list, while doFilter rebuilds the rows from
 * that shared list each time. A placeholder History with a null link stands in for an empty list,
 * renders as "No histories" and is ignored by taps.
 */
package com.norravia.app.mg;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentalix.manga.reader.R;
import com.fentalix.mg.base.ActionEvent;
import com.fentalix.mg.base.BaseListItemFilterActivity;
import com.fentalix.mg.bean.History;
import com.fentalix.mg.bean.PagePosition;
import com.fentalix.mg.common.MyTheme;
import com.fentalix.mg.control.PopMenuItem;
import com.fentalix.mg.dialog.MangaInfoDialog;
import com.fentalix.mg.dialog.MenuPopupDialog;
import com.fentalix.mg.scrawler.SiteManager;
import com.fentalix.mg.scrawler.entities.Manga;
import com.fentalix.mg.service.MangaService;
import com.fentalix.mg.sql.HistoryMng;

import java.util.ArrayList;
import java.util.List;

public class ListHistoryActivity extends BaseListItemFilterActivity {
	// Placeholder row (null manga link) shown when the list is empty
	private History historyNull = new History();

	/**
	 * Request ids passed to loadMangaDetail and handed back to serviceLoadCompleted: 1 opens the
	 * chapter list and 2 shows the info dialog.
	 */
	private final int SERVICE_GET_MG_DETAIL = 1;
	private final int SERVICE_GET_MG_INFO = 2;

	/**
	 * Built in onCreate with the no-argument constructor, so it runs on that thread's looper;
	 * serviceLoadCompleted posts the info dialog through it.
	 */
	private Handler mHandler;

	/**
	 * Shared list owned by HistoryMng, read directly by doFilter; the adapter works on its own
	 * copy.
	 */
	private List<History> mListHistory;

	private HistoryItemAdapter adapter;

	private final int MENU_SHOW_HIDE_FILTER = 0;
	private final int MENU_CLEAR_HISTORY = 1;

	private MenuItem mnuShowHideFilter;

	private MenuPopupDialog dlgMenu;
	private final int POP_MENU_SHOW_DETAIL = 0;

	private final int MSG_SHOW_MG_INFO = 1;

	/**
	 * Set only by a tap (event 1) and read when the detail load completes, to add the saved
	 * reading position; popup detail requests leave it unchanged.
	 */
	private History mSelectedHistory = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Enables the selected and alternating row backgrounds in getView.
		enableHighlightSelected = true;
		initPopupMenu();

		// A null link marks the placeholder: getView, doFilter and both tap handlers test for it.
		historyNull.setMangaLink(null);
		setTitle("History");

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_SHOW_MG_INFO:
					Manga mg = (Manga) msg.obj;
					MangaInfoDialog dlg = new MangaInfoDialog(
							ListHistoryActivity.this, mg.getSiteId());
					dlg.setManga(mg);
					dlg.show();
					break;
				default:
					break;
				}
			}
		};

		try {
			// Retrieve data
			mListHistory = HistoryMng.getInstance().listHistory;
			// ArrayList.clone is shallow, so adapter add and clear leave the manager's list intact
			// while the History objects stay shared; a list that is not an ArrayList fails the
			// cast and lands in the catch below.
			@SuppressWarnings("unchecked")
			ArrayList<History> lstClone = (ArrayList<History>) ((ArrayList<History>) mListHistory)
					.clone();
			adapter = new HistoryItemAdapter(this,
					R.layout.li_history, lstClone);

			// Adding items
			if (mListHistory.size() == 0) {
				adapter.add(historyNull);
			}

			this.setListAdapter(adapter);

		} catch (Exception e) {
			e.printStackTrace();
			showAlert("Error create list history");
		}
	}

	private void initPopupMenu() {
		String title = "Menu";
		List<PopMenuItem> lstMenuItem = new ArrayList<PopMenuItem>();
		lstMenuItem.add(new PopMenuItem(POP_MENU_SHOW_DETAIL, "Detail",
				R.drawable.pop_manga_detail));
		// The activity is passed as listener; case 4 of onActionPerform reads the chosen
		// PopMenuItem from args[0] and the History from args[1].
		dlgMenu = new MenuPopupDialog(this, title, lstMenuItem, this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		mnuShowHideFilter = addMenu(menu, MENU_SHOW_HIDE_FILTER,
				"Show Filter", R.drawable.menu_filter);
		addMenu(menu, MENU_CLEAR_HISTORY, "Clear history", R.drawable.menu_clear);

		return true;
	}

	@Override
	public void onActionPerform(ActionEvent event) {
		int eventType = event.getEventType();

		switch (eventType) {
		// Options menu events carry the menu id in args[0].
		case 0:
			// Handling options menu
			int menuId = (Integer) event.getArgs()[0];
			if (menuId == MENU_SHOW_HIDE_FILTER) {
				toggleShowHideFilter();
				// Runs after the toggle, so the title offers the opposite action: once the filter
				// is shown it reads "Hide Filter".
				mnuShowHideFilter.setTitle(showFilter ? "Hide Filter"
						: "Show Filter");
			} else if (menuId == MENU_CLEAR_HISTORY) {
				HistoryMng.getInstance().clearHistory(this);
				// Empties the displayed copy without adding the placeholder, so the list stays
				// blank until the next filter.
				adapter.clear();
				showToast("History cleared");
			}
			break;

		case 4:
			PopMenuItem popMenu = (PopMenuItem) event.getArgs()[0];
			History history = (History) event.getArgs()[1];
			switch (popMenu.id) {
			case POP_MENU_SHOW_DETAIL:
				try {
					MangaService mangaService = new MangaService(this, this,
							history.getSiteId());
					mangaService.loadMangaDetail(SERVICE_GET_MG_INFO,
							history.getMangaLink(), history.getMangaTitle());
				} catch (Exception ex) {
					showAlert(ex.getMessage());
				}
				break;
			}
			break;

		// Opens the popup only for real entries whose site is not SITE_MANGA_OFFLINE.
		case 3:
			history = (History) event.getArgs()[0];
			String mgLink = history.getMangaLink();
			if (mgLink != null && history.getSiteId() != SiteManager.SITE_MANGA_OFFLINE) {
				dlgMenu.setTag(history);
				dlgMenu.show();
			}
			break;

		// Loads details under SERVICE_GET_MG_DETAIL; navigation continues in serviceLoadCompleted.
		case 1:
			history = (History) event.getArgs()[0];
			mgLink = history.getMangaLink();
			if (mgLink != null) {
				try {
					// Stored before the request so the completion can rebuild the chapter and page
					// position.
					mSelectedHistory = history;
					MangaService mangaService = new MangaService(this, this,
							history.getSiteId());
					mangaService.loadMangaDetail(SERVICE_GET_MG_DETAIL,
							history.getMangaLink(), history.getMangaTitle());
				} catch (Exception ex) {
					showAlert(ex.getMessage());
				}
			}
			break;
		}
	}

	// Adapter to customize list view
	class HistoryItemAdapter extends ArrayAdapter<History> {
		private LayoutInflater vi;

		public HistoryItemAdapter(Context context, int viewResId,
				List<History> items) {
			super(context, viewResId, items);
			vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		class ViewHolder {
			public TextView txtTitle;
			public TextView txtDetail;
			public TextView txtDate;
			public ImageView imgSite;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder vh = null;

			// Inflates only when no recycled view is given; the holder is cached in the view's
			// tag, and theme text colors are set once per inflate.
			if (v == null) {
				v = vi.inflate(R.layout.li_history, null);

				vh = new ViewHolder();
				vh.txtTitle = (TextView) v
						.findViewById(R.id.txtHistoryMangaTitle);
				vh.txtDetail = (TextView) v.findViewById(R.id.txtHistoryDetail);
				vh.txtDate = (TextView) v.findViewById(R.id.txtHistoryDate);
				vh.imgSite = (ImageView) v.findViewById(R.id.imgSite);

				vh.txtTitle.setTextColor(MyTheme.getInstance().colorTextMain);
				vh.txtDetail.setTextColor(MyTheme.getInstance().colorTextSub);
				vh.txtDate.setTextColor(MyTheme.getInstance().colorTextSub);

				v.setTag(vh);
			} else
				vh = (ViewHolder) v.getTag();

			// The selected row gets a gradient, and the others alternate by parity: position 2
			// uses colorItemEven and position 3 uses colorItemOdd.
			if (enableHighlightSelected) {
				if (position == selectedPosition) {
					v.setBackgroundDrawable(MyTheme
							.genGradient(MyTheme.getInstance().arrColorItemSelection));
				} else {
					v.setBackgroundColor(position % 2 == 0 ? MyTheme
							.getInstance().colorItemEven
							: MyTheme.getInstance().colorItemOdd);
				}
			}

			History history = getItem(position);
			if (history.getMangaLink() != null) {
				String mangaTitle = history.getMangaTitle();
				int chapIdx = history.getChapterIdx();
				int pageIdx = history.getPageIdx();

				vh.txtTitle.setText(mangaTitle);
				// Indices are stored zero-based and shown one-based: chapterIdx 0 and pageIdx 4
				// give "Chapter 1 - Page 5".
				String detail = String.format("Chapter %d - Page %d",
						chapIdx + 1, pageIdx + 1);
				vh.txtDetail.setText(detail);
				vh.txtDate.setText(history.getHistoryDate());
				vh.imgSite.setImageResource(SiteManager.getSiteIcon(history
						.getSiteId()));
			} else {
				// Placeholder row: clears the texts and the site icon left over from a recycled
				// view.
				vh.txtTitle.setText("No histories");
				vh.txtDetail.setText("");
				vh.txtDate.setText("");
				vh.imgSite.setImageBitmap(null);
			}
			return v;
		}

	}

	@Override
	public synchronized void doFilter(String filter) {
		adapter.clear();

		for (int i = 0; i < mListHistory.size(); i++) {
			History history = mListHistory.get(i);
			if (history.getMangaLink() != null) {
				String mgName = history.getMangaTitle().toLowerCase();
				if (mgName.indexOf(filter.toLowerCase()) >= 0) {
					adapter.add(history);
				}
			}
		}

		if (adapter.getCount() == 0) {
			adapter.add(historyNull);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void serviceLoadCompleted(int serviceId, Object[] data) {
		try {
			switch (serviceId) {

			case SERVICE_GET_MG_DETAIL:
				Manga manga = (Manga) data[0];
				// A licensed manga only shows a toast, through the handler, and does not navigate.
				if (manga.isLicensed()) {
					String msg = String
							.format("%s has been licensed. You may try search this manga on other sites",
									manga.getTitle());
					showToastByHandler(msg);
				} else {
					Intent intent = new Intent(this, ListChapterActivity.class);
					intent.putExtra("key_manga", manga);
					// Present only after a tap; PagePosition lets the chapter list resume at the
					// stored chapter, link and page.
					if (mSelectedHistory != null) {
						PagePosition pos = new PagePosition(
								mSelectedHistory.getChapterIdx(),
								mSelectedHistory.getChapterLink(),
								mSelectedHistory.getPageIdx());
						intent.putExtra("key_page_pos", pos);
					}
					startActivity(intent);
				}
				break;

			// The info result is sent to mHandler, and the dialog is built in its handleMessage.
			case SERVICE_GET_MG_INFO:
				manga = (Manga) data[0];
				Message msg = new Message();
				msg.what = MSG_SHOW_MG_INFO;
				msg.obj = manga;
				mHandler.sendMessage(msg);
				break;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}
}
