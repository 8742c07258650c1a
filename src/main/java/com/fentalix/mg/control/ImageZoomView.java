package com.fentalix.mg.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.norravia.app.mg.ViewerActivity;
import com.fentalix.mg.common.SysConfig;
import com.fentalix.mg.common.SysUtil;

import java.util.Observable;
import java.util.Observer;

/**
 * Draws one page bitmap scaled into mRectDst and, during a page slide, a second bitmap into
 * mRectDstAni. Panning, pinch zoom, long-press zoom and fling all share mScale and mRectDst.
 */
public class ImageZoomView extends View implements Observer, View.OnTouchListener {
	/**
	 * Buffers larger than this many bytes (170 KB) trigger a garbage collection before decoding.
	 */
	private static final int MAX_IMG_SIZE = 170 * 1024;
	public static final int SLIDE_LEFT_2_RIGHT = 1;
	public static final int SLIDE_RIGHT_2_LEFT = 2;

	final private float ANI_TIME = 250.0f;
	private Bitmap mBitmap; // Image draw on screen
	private Bitmap mBitmapAni; // Image draw on sliding animation
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Rect mRectSrc = new Rect(), mRectDst = new Rect(),
			mRectSrcAni = new Rect(), mRectDstAni = new Rect();
	private int mBmpWidth, mBmpHeight;
	private int mBmpAniWidth, mBmpAniHeight;

	// Animation field
	private float vAni;
	private int xAniDest;
	private int yAniDest;
	private boolean onAnimation = false;
	private long mLastAniTime;

	// Zoom field
	private float mScale = 1f;
	private float mAniScale = 1f;// Zoom param of the sliding image
	final private float MAX_SCALE = 3.8f;// Maximum Zoom param
	final private float MIN_SCALE = 0.3f;// Min Zoom param

	// Touch field
	private final Handler mHandler = new Handler();
	// Current mode
	private final int MODE_PAN = 1, MODE_ZOOM_MULTI_TOUCH = 2,
			MODE_ZOOM_ONE_FINGER = 3, MODE_NONE = 4;
	private int mTouchMode = MODE_NONE;
	private GestureDetector gestureDetector;
	private PointF mPointMid = new PointF(); // Mid point when zooming
	private float mLastTouchX, mLastTouchY;// Touch coordinate
	private float mOldDist;// Distance when touch
	private float mLastScale;// Scale before zoom
	private int mLastLeft, mLastTop;// Left and top before zoom
	private ViewerActivity viewerActivity;

	final private int FPS = 50;
	// Maximum time step
	final private int MAX_TIMESTEP = 50;
	// Decrease scale of speed
	final private float VELOCITY_DECREASE = 0.0011f;
	// Minimum limit of fling velocity
	final private int MIN_FLING_VELOCITY = 200;
	// Speed of fling in milis
	private float vXInMilis;
	private float vYInMilis;

	/**
	 * ImageZoomView shows manga image on screen, zooms image, navigates
	 * pages with gestures on screen and animates page sliding.
	 * 
	 * @param context
	 * @param attrs
	 */
	public ImageZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The view handles its own touches; the gesture detector is fed from onTouch after the
		// manual pan and zoom handling.
		setOnTouchListener(this);
		SimpleGestureListener gestureListener = new SimpleGestureListener();
		gestureDetector = new GestureDetector(gestureListener);
		// The view must be hosted by a ViewerActivity, otherwise this cast throws.
		viewerActivity = (ViewerActivity) getContext();
		// The last saved zoom is restored here; setScale writes every clamped zoom back to the
		// config.
		mScale = SysConfig.getInstance().getZoomScale();
	}

	public void setBlack() {
		if (mBitmap != null) {
			mBitmap.recycle();
		}
		mBitmap = null;
		invalidate();
	}

	/**
	 * Set bitmap to show on screen
	 * 
	 * @param imgBuffer
	 *            Data of bitmap
	 */
	public void setImage(byte[] imgBuffer) {
		if (imgBuffer == null)
			return;
		// If showing bitmap exist, clear it
		if (mBitmap != null) {
			// The old bitmap is recycled before decoding. If decoding throws, mBitmap still points
			// at the recycled bitmap, and the isRecycled check below skips layout.
			mBitmap.recycle();
		}
		// Run GC for larger bitmap
		if (imgBuffer.length > MAX_IMG_SIZE) {
			System.gc();
		}
		// Decode to a new bitmap
		try {
			mBitmap = BitmapFactory
					.decodeByteArray(imgBuffer, 0, imgBuffer.length);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (mBitmap != null && !mBitmap.isRecycled()) {
			mRectSrc.left = 0;
			mRectSrc.top = 0;
			mRectSrc.right = mBitmap.getWidth();
			mRectSrc.bottom = mBitmap.getHeight();
			mBmpWidth = mBitmap.getWidth();
			mBmpHeight = mBitmap.getHeight();
			SysUtil.log("---------- Zoom mode:"
					+ SysConfig.getInstance().getZoomMode());
			// Auto fit width
			if (SysConfig.getInstance().getZoomMode().equals("2"))
				mScale = 1f * getWidth() / mBmpWidth - 0.02f;
			// Auto fit height
			else if (SysConfig.getInstance().getZoomMode().equals("3"))
				mScale = 1f * getHeight() / mBmpHeight - 0.02f;
			// Set image at the top corner matching the reading direction
			if (SysConfig.getInstance().isReadRightToLeft())
				setImagePosition(
						getWidth() - (int) (mBmpWidth * mScale),
						0);
			else
				setImagePosition(0, 0);
		}
		invalidate();
	}

	/**
	 * Set a bitmap and move to show. This process create 'sliding page'
	 * animation.
	 * 
	 * @param imgBuffer
	 * @param slideType
	 *            : Type of animation
	 */
	public void setImage(byte[] imgBuffer, int slideType) {
		if (imgBuffer == null)
			return;
		// Run GC for larger bitmap
		if (imgBuffer.length > MAX_IMG_SIZE) {
			System.gc();
		}
		// Decode to a new bitmap
		try {
			mBitmapAni = BitmapFactory.decodeByteArray(imgBuffer, 0,
					imgBuffer.length);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// With no page currently shown there is nothing to slide from, so the buffer is decoded
		// again without animation.
		if (mBitmap == null) {
			setImage(imgBuffer);
		} else {

			// A failed decode clears the current page instead of animating.
			if (mBitmapAni == null) {
				if (mBitmap != null) {
					mBitmap.recycle();
					mBitmap = null;
				}
				invalidate();
			} else {
				mRectSrcAni.left = 0;
				mRectSrcAni.top = 0;
				mRectSrcAni.right = mBitmapAni.getWidth();
				mRectSrcAni.bottom = mBitmapAni.getHeight();
				mBmpAniWidth = mBitmapAni.getWidth();
				mBmpAniHeight = mBitmapAni.getHeight();
				mAniScale = mScale;
				SysUtil.log("---------- Zoom mode:"
						+ SysConfig.getInstance().getZoomMode());
				// Auto fit width
				if (SysConfig.getInstance().getZoomMode().equals("2"))
					mAniScale = 1f * getWidth() / mBmpAniWidth - 0.02f;
				// Auto fit height
				else if (SysConfig.getInstance().getZoomMode().equals("3"))
					mAniScale = 1f * getHeight() / mBmpAniHeight - 0.02f;

				// Set image at start position of animation
				int xStart;
				if (slideType == SLIDE_LEFT_2_RIGHT)
					xStart = -(int) (mBmpAniWidth * mAniScale) + 30;
				else
					xStart = getWidth() - 30;
				int yStart = (getHeight() - (int) (mBmpAniHeight * mAniScale)) / 2;
				if (yStart < 0)
					yStart = 0;
				setAniImagePosition(xStart, yStart);
				yAniDest = yStart;
				// Set position animation destination
				int tmpWidth = (int) (mBmpAniWidth * mAniScale);
				if (tmpWidth < getWidth())
					xAniDest = (getWidth() - (int) (mBmpAniWidth * mAniScale)) / 2;
				else {
					if (SysConfig.getInstance().isReadRightToLeft())
						xAniDest = getWidth() - (int) (mBmpAniWidth * mAniScale);
					else
						xAniDest = 0;
				}
				// Run animation
				vAni = (xAniDest - xStart) / ANI_TIME;
				onAnimation = true;
				// mLastAniTime is not reset here, so the first step's time delta is capped by
				// MAX_TIMESTEP.
				mHandler.post(mAniRunnable);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		try {
			if (!onAnimation) {
				if (mBitmap != null && !mBitmap.isRecycled())
					canvas.drawBitmap(mBitmap, mRectSrc, mRectDst, mPaint);
			} else {
				// During a slide, the old page stays drawn underneath while the new one moves over
				// it.
				if (mBitmap != null && !mBitmap.isRecycled())
					canvas.drawBitmap(mBitmap, mRectSrc, mRectDst, mPaint);
				if (mBitmapAni != null && !mBitmapAni.isRecycled())
					canvas.drawBitmap(mBitmapAni, mRectSrcAni, mRectDstAni,
							mPaint);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// This re-clamps the current position against the new view size.
		setImagePosition(mRectDst.left, mRectDst.top);
	}

	@Override
	public void update(Observable observable, Object data) {
		invalidate();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		processTouch(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}

	// change position of the picture.
	private void setImagePosition(int left, int top) {
		// This clamps the requested position. An image smaller than the view on an axis is
		// centered on that axis; a larger one may not leave a gap at either edge.
		int realW = (int) (mBmpWidth * mScale);
		int realH = (int) (mBmpHeight * mScale);
		if (realW < getWidth())
			left = (getWidth() - realW) / 2;
		else if (left > 0)
			left = 0;
		else if (left + realW < getWidth())
			left = getWidth() - realW;

		if (realH < getHeight())
			top = (getHeight() - realH) / 2;
		else if (top > 0)
			top = 0;
		else if (top + realH < getHeight())
			top = getHeight() - realH;

		mRectDst.left = left;
		mRectDst.top = top;
		mRectDst.bottom = mRectDst.top + realH;
		mRectDst.right = mRectDst.left + realW;
	}

	private void setAniImagePosition(int left, int top) {
		int realW = (int) (mBmpAniWidth * mAniScale);
		int realH = (int) (mBmpAniHeight * mAniScale);
		mRectDstAni.left = left;
		mRectDstAni.top = top;
		mRectDstAni.bottom = mRectDstAni.top + realH;
		mRectDstAni.right = mRectDstAni.left + realW;
	}

	// When user touch to screen.
	private void processTouch(MotionEvent event) {
		// Touches are ignored for the whole slide animation.
		if (!onAnimation) {
			int action = event.getAction();
			float x = event.getX(), y = event.getY();
			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN: // When there is just one finger.
				mLastTouchX = x;
				mLastTouchY = y;
				stopFling();
				mTouchMode = MODE_PAN;
				break;

			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
				mTouchMode = MODE_NONE;
				break;

			case MotionEvent.ACTION_POINTER_DOWN: // When there are 2 fingers
													// on the screen.
				mOldDist = spacing(event);
				// A finger spacing of 10 px or less is ignored, since dividing by a tiny start
				// distance would make the zoom jump.
				if (mOldDist > 10f) {
					midPoint(mPointMid, event);
					mTouchMode = MODE_ZOOM_MULTI_TOUCH;
					mLastScale = mScale;
					mLastLeft = mRectDst.left;
					mLastTop = mRectDst.top;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mTouchMode == MODE_PAN) {
					int dX = (int) (x - mLastTouchX);
					int dY = (int) (y - mLastTouchY);
					// Moves of 3 px or less per axis are dropped as jitter, but the last touch
					// point is still updated.
					int newX = mRectDst.left + (Math.abs(dX) <= 3 ? 0 : dX);
					int newY = mRectDst.top + (Math.abs(dY) <= 3 ? 0 : dY);
					mLastTouchX = x;
					mLastTouchY = y;
					setImagePosition(newX, newY);
				} else if (mTouchMode == MODE_ZOOM_MULTI_TOUCH) { // If the
																	// mode is
																	// zoom.
					float newDist = spacing(event);
					if (newDist > 10f) {
						float scale = newDist / mOldDist;
						float tmpScale = mLastScale * scale;
						setScale(tmpScale, mPointMid);
					} else
						break;
				} else if (mTouchMode == MODE_ZOOM_ONE_FINGER) {
					float pY = (y - mLastTouchY) / getHeight();
					// Dragging down the full view height shrinks the image by a factor of 20, and
					// dragging up the full height grows it by 20. The result is then clamped.
					float tmpScale = mScale * (float) Math.pow(20, -pY);
					setScale(tmpScale, mPointMid);
					mLastTouchX = x;
					mLastTouchY = y;
				} else
					break;
				invalidate();
				break;
			}
		}
	}

	public boolean isOnAnimation() {
		return onAnimation;
	}

	/**
	 * Adjust image to fit screen width.
	 */
	public void setFitWidth() {
		mScale = 1f * getWidth() / mBmpWidth - 0.02f;
		setImagePosition(getWidth() - (int) (mBmpWidth * mScale), 0);
		invalidate();
	}

	public void setFitHeight() {
		mScale = 1f * getHeight() / mBmpHeight - 0.02f;
		// The horizontal position passed here is then centered or clamped by setImagePosition.
		setImagePosition(getWidth() - (int) (mBmpWidth * mScale), 0);
		invalidate();
	}

	private void setScale(float scale, PointF midPoint) {
		// Processing zoom param.
		if (scale > MAX_SCALE)
			scale = MAX_SCALE;
		else if (scale < MIN_SCALE)
			scale = MIN_SCALE;
		SysConfig.getInstance().setZoomScale(scale);
		mScale = scale;

		// Center point of image in sceen.
		float difScale = (scale - mLastScale) / mLastScale;
		float dx = midPoint.x - mLastLeft;
		float dy = midPoint.y - mLastTop;
		setImagePosition((int) (mLastLeft - dx * difScale),
				(int) (mLastTop - dy * difScale));
	}

	// When there are two fingers on the screen, it returns the distance
	// between them.
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	// Calculates the position of the midpoint between 2 fingers on the screen.
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * Run little animation starting at velocity velX (along horizontal axis)
	 * and velY (along vertical axis) and decelerating to zero.
	 * 
	 * @param velX
	 *            : Velocity along horizontal axis in pixel unit
	 * @param velY
	 *            : Velocity along vertical axis in pixel unit
	 */
	private void startFling(float velX, float velY) {
		// If the velocity is fast enough, Move to other page.
		if (SysConfig.getInstance().isSlideOn()) {
			// A fast enough swipe left turns to the previous page, but only once the image's right
			// edge is within 10 px of the view edge; otherwise it just scrolls.
			if (velX < -FLING_ANIMATION_X) {
				int widthImg = (int) (mBmpWidth * mScale);
				if (mRectDst.left + widthImg < getWidth() + 10) // Only when the
																// image is at its
																// right edge.
				{
					viewerActivity.moveToPrevPage();
					return;
				}

			}
			if (velX > FLING_ANIMATION_X) {
				if (mRectDst.left > -10) {
					viewerActivity.moveToNextPage();
					return;
				}
			}
		}
		// The fling speed is damped to 35% and converted from px/s to px/ms.
		velX *= 0.35f;
		velY *= 0.35f;
		vXInMilis = velX / 1000f;
		vYInMilis = velY / 1000f;
		mHandler.post(mFlingRunnable);
	}

	// Task run little animation starting at velocity (vx, vy)
	// along both axis and decelerating.
	final private Runnable mFlingRunnable = new Runnable() {
		@Override
		public void run() {
			long now = SystemClock.uptimeMillis();
			// mLastTime is only set inside this runnable, so the first step after a pause uses a
			// large delta, which is capped at 50 ms.
			int timeStep = (int) (now - mLastTime);
			// Takes time between the invocations of this function
			mLastTime = now;
			if (timeStep > MAX_TIMESTEP)
				timeStep = MAX_TIMESTEP;

			// Decelerate
			vXInMilis -= vXInMilis * VELOCITY_DECREASE * timeStep;
			vYInMilis -= vYInMilis * VELOCITY_DECREASE * timeStep;

			// Calculates the position of the image.
			int left = (int) (mRectDst.left + vXInMilis * timeStep);
			int top = (int) (mRectDst.top + vYInMilis * timeStep);

			// If the image scrolled to screen border, stop.
			if (left > 0)
				vXInMilis = 0;
			if (left + mBmpWidth * mScale < getWidth())
				vXInMilis = 0;
			if (top > 0)
				vYInMilis = 0;
			if (top + mBmpHeight * mScale < getHeight())
				vYInMilis = 0;

			// Change image position
			setImagePosition(left, top);

			// Check the limits of speed.
			if (Math.abs(vXInMilis * 1000) < MIN_FLING_VELOCITY)
				vXInMilis = 0;
			if (Math.abs(vYInMilis * 1000) < MIN_FLING_VELOCITY)
				vYInMilis = 0;

			// Check speed along both axis equal zero, stop animation.
			boolean isStop = vXInMilis == 0 && vYInMilis == 0;
			if (!isStop) {
				// Renew this task with delay match with FPS.
				mHandler.postDelayed(this, (1000 / FPS)
						- (SystemClock.uptimeMillis() - now));
			}
			postInvalidate();
		}
	};
	private long mLastTime; // system-clock time of the last fling step

	/**
	 * This method stop fling animation but can't stop sliding animation.
	 */
	public void stopFling() {
		mHandler.removeCallbacks(mFlingRunnable);
	}

	/**
	 * Moves image to upper left corner
	 */
	public void reset() {
		setImagePosition(0, 0);
		invalidate();
	}

	// Fling velocity needed to change page
	final private int FLING_ANIMATION_X = 1700;

	/*
	 * Class handle gesture events. Handling long press that switch to zoom
	 * mode,examine on fling to change page,handling double tap to change to
	 * next page.
	 */
	class SimpleGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public void onLongPress(MotionEvent e) {
			if (!onAnimation) {
				mTouchMode = MODE_ZOOM_ONE_FINGER;
				mPointMid.set(e.getX(), e.getY());
				mLastTouchX = e.getX();
				mLastTouchY = e.getY();
				mLastScale = mScale;
				mLastLeft = mRectDst.left;
				mLastTop = mRectDst.top;
				viewerActivity.showToast("Zoom mode");
			}
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			if (!onAnimation) {
				startFling(velocityX, velocityY);
			}
			return true;
		}

		/**
		 * This must return true, or GestureDetector will not deliver the later fling and
		 * long-press events.
		 */
		public boolean onDown(MotionEvent e) {
			if (!onAnimation)
				viewerActivity.onDownImageView();
			return true;
		};

		public boolean onDoubleTap(MotionEvent e) {
			if (onAnimation)
				return true;
			if (SysConfig.getInstance().isQuickNav())
				viewerActivity.moveToNextPage();
			return false;
		};

		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		};

	}

	final private Runnable mAniRunnable = new Runnable() {
		@Override
		public void run() {
			// Set new position of Ani picture base on time and velocity.
			long now = SystemClock.uptimeMillis();
			int timeStep = (int) (now - mLastAniTime);
			mLastAniTime = now;
			if (timeStep > MAX_TIMESTEP)
				timeStep = MAX_TIMESTEP;
			float dx = vAni * timeStep;
			int newX = (int) (mRectDstAni.left + dx);
			boolean isStop = false;
			// The slide stops on the step that reaches or passes the destination, in either
			// direction, and snaps exactly onto it.
			if ((xAniDest >= mRectDstAni.left && xAniDest <= newX)
					|| (xAniDest >= newX && xAniDest <= mRectDstAni.left)) {
				isStop = true;
				newX = xAniDest;
			}
			setAniImagePosition(newX, yAniDest);
			if (!isStop) {
				mHandler.postDelayed(this, (1000 / FPS)
						- (SystemClock.uptimeMillis() - now));
			} else // If animation is stopped, change value of bitmap,width and
					// height to Animap value.
			{
				onAnimation = false;
				// Change bitmap to new one
				if (mBitmap != null) {
					mBitmap.recycle();
				}
				// Ownership of the animation bitmap passes to mBitmap. mBitmapAni keeps the same
				// reference, so clean() can recycle it twice.
				mBitmap = mBitmapAni;
				mRectDst.set(mRectDstAni);
				mRectSrc.set(mRectSrcAni);
				mBmpWidth = mBmpAniWidth;
				mBmpHeight = mBmpAniHeight;
				mScale = mAniScale;
			}
			postInvalidate();
		}
	};

	/**
	 * Recycle the shown bitmap and the sliding animation bitmap.
	 */
	public void clean() {
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}

		if (mBitmapAni != null) {
			mBitmapAni.recycle();
			mBitmapAni = null;
		}
	}
}
