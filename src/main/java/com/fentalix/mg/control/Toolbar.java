/*
 * Horizontal bar that turns a list of ToolbarButton descriptions into equal-width Buttons. Callers
 * add descriptions with addButton and then call doLayout to build the views. Each click sends an
 * ActionEvent carrying the button's id to the listener set by setListener.
 */
package com.fentalix.mg.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.fentalix.mg.base.ActionEvent;
import com.fentalix.mg.base.IActionListener;

import java.util.ArrayList;
import java.util.List;

public class Toolbar extends LinearLayout {
	private List<ToolbarButton> lstButton;
	private IActionListener listener;
	private Context context;

	public Toolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.lstButton = new ArrayList<ToolbarButton>();
		this.context = context;
	}
	
	public Toolbar(Context context) {
		super(context);
		this.lstButton = new ArrayList<ToolbarButton>();
		this.context = context;
	}
	
	public void addButton(ToolbarButton btn) {
		lstButton.add(btn);
	}
	
	public int getNumberButton() {
		return lstButton.size();
	}
	
	public void setListener(IActionListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Each call appends one Button for every stored entry, so entries added after a call show up
	 * only on a later call.
	 */
	public void doLayout() {
		for (ToolbarButton btn : lstButton) {
			Button button = new Button(context);
			button.setText(btn.getTitle());
			button.setTag(btn.getId());
			button.setFocusable(false);
			button.setFocusableInTouchMode(false);
			LinearLayout.LayoutParams lo = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// Equal weights split the bar's width evenly among the buttons.
			lo.weight = 1.0f;
			button.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					Object btnId = v.getTag();
					// Event type 2 carries the clicked toolbar button id
					ActionEvent event = new ActionEvent(2, new Object[]{btnId});
					// The listener is read at click time, so it may be set before or after
					// doLayout.
					if (listener != null)
						listener.onActionPerform(event);
				}
			});
			addView(button, lo);
		}
	}
}
