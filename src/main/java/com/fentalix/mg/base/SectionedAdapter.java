/*
 * Flattens a set of captioned sections into one list for a ListView: each section takes one
 * caption row followed by every row of its own adapter. Each per-position call first turns the
 * flat position into a section index and a position inside that section through findSection. It
 * then either answers for the caption itself or hands the call to that section's adapter. View
 * types are renumbered so that all captions share type 0 and each section's types follow those of
 * the sections before it. Counts are recomputed from the current adapters on every call.
 */
package com.fentalix.mg.base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.fentalix.mg.common.MyTheme;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter made of sections: a caption row for each section, then the rows of its adapter.
 */
public class SectionedAdapter extends BaseAdapter {
	/**
	 * Captions use type 0, so section view types are shifted to start at 1.
	 */
	private static final int TYPE_SECTION_HEADER = 0;

	private Context context;
	private List<String> lstCaption = new ArrayList<String>();
	private List<ListAdapter> lstAdapter = new ArrayList<ListAdapter>();

	public SectionedAdapter(Context context) {
		this.context = context;
	}

	public void addSection(String caption, ListAdapter adapter) {
		lstCaption.add(caption);
		lstAdapter.add(adapter);
	}

	/**
	 * Index of the section holding the row; position is then made relative to that section, -1
	 * standing for its caption.
	 */
	private int findSection(int[] position) {
		// Example with sections of 2 and 3 rows and position 4: the first size is 3, and 4 is not
		// below it, so position becomes 1. The second size is 4, so position drops to 0, giving
		// section 1, row 0. Position 3 would end as -1, the caption of section 1.
		for (int i = 0; i < lstAdapter.size(); i++) {
			int size = lstAdapter.get(i).getCount() + 1;
			if (position[0] < size) {
				position[0]--;
				return i;
			}
			position[0] -= size;
		}
		// A position past the last row gives -1, with position left holding the remainder.
		return -1;
	}

	@Override
	public int getCount() {
		int total = 0;
		for (ListAdapter adapter : lstAdapter) {
			total += adapter.getCount() + 1;
		}
		return total;
	}

	@Override
	public Object getItem(int position) {
		int[] pos = { position };
		int section = findSection(pos);
		if (section < 0) {
			return null;
		}
		return pos[0] < 0 ? lstCaption.get(section) : lstAdapter.get(section).getItem(pos[0]);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Starts at 1 for the caption type shared by every section.
		int total = 1;
		for (ListAdapter adapter : lstAdapter) {
			total += adapter.getViewTypeCount();
		}
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		int[] pos = { position };
		int section = findSection(pos);
		if (pos[0] < 0) {
			return TYPE_SECTION_HEADER;
		}
		int type = lstAdapter.get(section).getItemViewType(pos[0]);
		if (type < 0) {
			// a row that is never recycled keeps its own type
			return type;
		}
		// Example with sections of 2 and 1 view types: type 0 of section 1 becomes 1 + 2 + 0 = 3,
		// which keeps it apart from the captions' 0 and from section 0's 1 and 2.
		int offset = 1;
		for (int i = 0; i < section; i++) {
			offset += lstAdapter.get(i).getViewTypeCount();
		}
		return offset + type;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Caption rows are disabled, as isEnabled shows.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		int[] pos = { position };
		int section = findSection(pos);
		if (pos[0] < 0) {
			return false;
		}
		return lstAdapter.get(section).isEnabled(pos[0]);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int[] pos = { position };
		int section = findSection(pos);
		if (pos[0] >= 0) {
			return lstAdapter.get(section).getView(pos[0], convertView, parent);
		}

		// A recycled view reaching here has type 0, so it is a caption TextView built below.
		TextView txtCaption = (TextView) convertView;
		if (txtCaption == null) {
			MyTheme theme = MyTheme.getInstance();
			txtCaption = new TextView(context);
			// Padding is in pixels.
			txtCaption.setPadding(6, 3, 6, 3);
			txtCaption.setTextColor(theme.colorTextItemSepr);
			txtCaption.setBackgroundDrawable(MyTheme.genGradient(theme.arrColorItemSepr));
		}
		txtCaption.setText(lstCaption.get(section));
		return txtCaption;
	}
}
