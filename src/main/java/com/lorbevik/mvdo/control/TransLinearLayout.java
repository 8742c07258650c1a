/*
 * Draws a translucent dark grey background behind its children, filling the measured bounds with a
 * paint whose alpha starts at 200 of 255 and can be changed through setAlpha.
 */
package com.lorbevik.mvdo.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class TransLinearLayout extends LinearLayout {
	
	// paint
	private Paint innerPaint;
	private int alpha = 200;
	
	public TransLinearLayout(Context context) {
		super(context);
		init();
	}
	public TransLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		innerPaint = new Paint();
		innerPaint.setARGB(alpha, 57, 57, 57);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		RectF drawRect = new RectF();
	    drawRect.set(0f, 0f, getMeasuredWidth(), getMeasuredHeight());
	    // Painted before super draws the children, so they sit on top of the tint.
	    canvas.drawRect(drawRect, innerPaint);

	    super.dispatchDraw(canvas);
	}

	public void setAlpha(int alpha) {
		this.alpha = alpha;
		// Only the paint changes here, and the new alpha shows the next time the view is drawn.
		innerPaint.setARGB(alpha, 57, 57, 57);
	}
	
	
}
