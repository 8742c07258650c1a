/*
 * Collects button descriptions through addButton and turns them into real Buttons only when
 * doLayout runs. The list is kept after layout, so buttons added later appear only after another
 * doLayout call, and each call appends a fresh set of views for every entry.
 */
package com.lorbevik.mvdo.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class Toolbar extends LinearLayout {
	private List<ToolbarButton> lstButton = new ArrayList<ToolbarButton>();
	private Context context;
	
	public Toolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	public Toolbar(Context context) {
		super(context);
		this.context = context;
	}
	
	/**
	 * add to list as more button on toolbar.
	 * @param btn
	 */
	public void addButton(ToolbarButton btn) {
		lstButton.add(btn);
	}
	
	/**
	 * get number of holding button.
	 * @return integer
	 */
	public int getNumberButton() {
		return lstButton.size();
	}
	
	public void doLayout() {
		for (ToolbarButton btn : lstButton) {
			Button button = new Button(context);
			button.setText(btn.getTitle());
			button.setTag(btn.getId());
			button.setFocusable(false);
			button.setFocusableInTouchMode(false);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Each button gets weight 1, so all of them share the row width equally, and its tag
			// carries the descriptor id.
			params.weight = 1;
			button.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
				}
			});
			addView(button, params);
		}
	}
}
