/*
 * LinearLayout that fills its whole measured area with a translucent dark grey before drawing its
 * children.
 */
package com.fentalix.mg.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class TransLinearLayout extends LinearLayout {
	private Paint innerPaint;
	/**
	 * Alpha out of 255 for the grey (57, 57, 57) fill; 200 leaves the fill mostly opaque.
	 */
	private int alpha = 200;
	public TransLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public TransLinearLayout(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		innerPaint = new Paint();		
		innerPaint.setARGB(alpha, 57, 57, 57);		
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Paint the translucent background before drawing the children
		RectF drawRect = new RectF();
		drawRect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
		canvas.drawRect(drawRect, innerPaint);
		super.dispatchDraw(canvas);
	}
	
	public void setAlpha(int alpha) {
		this.alpha = alpha;
		// Only the paint changes here; the new alpha shows on the next draw.
		innerPaint.setARGB(alpha, 57, 57, 57);
	}
}
