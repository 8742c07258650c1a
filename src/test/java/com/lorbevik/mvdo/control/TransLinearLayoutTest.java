/*
 * Checks under Robolectric that setAlpha on TransLinearLayout changes only the alpha of the grey
 * rectangle that dispatchDraw paints, by catching the paint colour on a recording Canvas.
 */
package com.lorbevik.mvdo.control;

import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TransLinearLayoutTest {

	@Test
	public void setAlphaChangesOnlyTheAlphaOfTheGreyBehind() {
		TransLinearLayout layout = new TransLinearLayout(RuntimeEnvironment.getApplication());
		layout.setAlpha(100);
		int[] color = new int[1];
		// The anonymous Canvas draws nothing and stores the colour of each drawRect(RectF, Paint)
		// call, so the assertion sees the paint that the layout used.
		layout.dispatchDraw(new Canvas() {
			@Override
			public void drawRect(RectF rect, Paint paint) {
				color[0] = paint.getColor();
			}
		});
		assertEquals(Color.argb(100, 57, 57, 57), color[0]);
	}
}
