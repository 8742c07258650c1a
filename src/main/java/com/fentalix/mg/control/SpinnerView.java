/*
 * Number picker made of an EditText between plus and minus buttons that keeps its value within an
 * inclusive range, [0, 1] by default. A TextWatcher rejects any edit that lands outside the range
 * by restoring the previous text. The buttons step the value by one and keep stepping while held,
 * through Runnables that repost themselves on mHandler. getValue reads the text back as an int.
 */
package com.fentalix.mg.control;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.fentalix.manga.reader.R;

public class SpinnerView extends LinearLayout {

	private Button btnAdd;
	private Button btnMinus;
	private EditText txtValue;
	/**
	 * The setters change these bounds without rechecking the text already shown.
	 */
	private int mMaxValue = 1;
	private int mMinValue = 0;
	
	public SpinnerView(Context context) {
		super(context);
		initView(context);
	}

	public SpinnerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.ctrl_spinner, this);
		txtValue = (EditText)findViewById(R.id.txtValue);
		txtValue.setInputType(InputType.TYPE_CLASS_NUMBER);
		btnAdd = (Button)findViewById(R.id.btnAdd);
		btnMinus = (Button)findViewById(R.id.btnMinus);
		
		// Reverts any edit that leaves the text outside [mMinValue, mMaxValue]
		txtValue.addTextChangedListener(new TextWatcher() {
			// Text as it was before the current edit, captured in beforeTextChanged.
			private String oldValue;
			private boolean cancelChange = false;
			private boolean restoring = false;
			@Override
			public void afterTextChanged(Editable s) {
				if (cancelChange && !restoring) {
					// This setText re-enters the watcher; restoring keeps it from rejecting the
					// restored text too, which is out of range when the bounds moved past it.
					restoring = true;
					txtValue.setText(oldValue);
					restoring = false;
					Editable eText = txtValue.getText();
					int position = eText.length();
					// Puts the cursor after the restored text.
					Selection.setSelection(eText, position);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Runs before every edit, so each change starts out uncancelled and knows what to
				// go back to.
				oldValue = s.toString();
				cancelChange = false;
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String newString = s.toString();
				// Empty text is let through so the field can be cleared while typing.
				if (!newString.equals("")) {
					// Text that fails to parse keeps Integer.MAX_VALUE, which is above any smaller
					// max and so is rejected; e.g. with range [0, 10], typing "2" after "1" gives
					// "12", which reverts to "1".
					int value = Integer.MAX_VALUE;
					try {
						value = Integer.parseInt(newString);
					}catch (Exception e) {}
					if (value < mMinValue || value > mMaxValue) 
						cancelChange = true;
				}
			}			
		});
		
		btnAdd.setOnTouchListener(new OnTouchListener() {			
			public boolean onTouch(View view, MotionEvent motionevent) {									
				int action = motionevent.getAction();
				if(action == MotionEvent.ACTION_DOWN)
				{
					// Removing first keeps a repeated ACTION_DOWN from leaving two repeating tasks
					// queued.
					mHandler.removeCallbacks(mAddTask);
					performAdd();
					// Holding the button repeats every TASK_INTERVAL (150 ms) until ACTION_UP or ACTION_CANCEL.
					mHandler.postAtTime(mAddTask, SystemClock.uptimeMillis() + TASK_INTERVAL);
				} else if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					mHandler.removeCallbacks(mAddTask);
				}
				// Returning false lets the button go on handling the event itself.
				return false;
			}			
		});
		
		btnMinus.setOnTouchListener(new OnTouchListener() {			
			public boolean onTouch(View view, MotionEvent motionevent) {									
				int action = motionevent.getAction();
				if(action == MotionEvent.ACTION_DOWN)
				{
					mHandler.removeCallbacks(mMinusTask);
					performMinus();
					mHandler.postAtTime(mMinusTask, SystemClock.uptimeMillis() + TASK_INTERVAL);
				} else if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					mHandler.removeCallbacks(mMinusTask);
				}
				return false;
			}			
		});
	}
	
	private void performAdd() {
		String s = txtValue.getText().toString();
		try {
			int value = Integer.parseInt(s);
			// At the max this is a no-op, and empty or non-numeric text is skipped by the catch.
			if (value < mMaxValue)
				setCurrentValue(value + 1);
		}catch (Exception e) {}		
	}
	
	private void performMinus() {
		String s = txtValue.getText().toString();
		try {
			int value = Integer.parseInt(s);
			if (value > mMinValue)
				setCurrentValue(value - 1);
		}catch (Exception e) {}
	}
	
	public int getValue() {
		String strValue = txtValue.getText().toString();
		// -1 is returned when the field is empty or not a number.
		int value = -1;
		try {
			value = Integer.parseInt(strValue);
		}catch (Exception e) {}
		return value;
	}
	
	/**
	 * Field initializers run before the constructor body, so this Handler already exists when
	 * initView installs the listeners.
	 */
	private Handler mHandler = new Handler();
	private final int TASK_INTERVAL = 150;	//milisecond

	private Runnable mAddTask = new Runnable() {
		@Override
		public void run() {
			// Reposts itself after each step, so it keeps running until a touch listener removes
			// it.
			performAdd();

			// Adding task again after TASK_INTERVAL ms (150)
			mHandler.postAtTime(this, SystemClock.uptimeMillis()
					+ TASK_INTERVAL);
		}
	};

	private Runnable mMinusTask = new Runnable() {
		@Override
		public void run() {
			performMinus();

			// Adding task again after TASK_INTERVAL ms (150)
			mHandler.postAtTime(this, SystemClock.uptimeMillis()
					+ TASK_INTERVAL);
		}
	};

	public void setMaxValue(int maxValue) {
		mMaxValue = maxValue;
	}
	
	public void setMinValue(int minValue) {
		mMinValue = minValue;
	}
	
	/**
	 * Goes through the TextWatcher, so a value outside the range is reverted to the previous text.
	 */
	public void setCurrentValue(int value) {
		txtValue.setText(String.valueOf(value));
	}
}
