/*
 * Routes every touch to a ScaleGestureDetector first, and to a GestureDetector only while no pinch
 * is running. Both listeners work through the base class: they read the zoom with getScale, where
 * 1 is the fit, and change it with zoomTo or panBy, which keep the image on the view. The fit is
 * the dividing line between panning and flinging.
 */
package com.solrevio.imagezoom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Touch on top of ImageViewTouchBase: a pinch zooms, a drag pans while zoomed, a fling at the fit
 * reports next (0) or previous (1), any touch reports 10, and a single tap runs the tap action.
 */
public class ImageViewTouch extends ImageViewTouchBase {

	// the same thresholds as the viewer's video swipe
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	private final GestureDetector mGestureDetector;
	private final ScaleGestureDetector mScaleDetector;

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestureDetector = new GestureDetector(context, new GestureListener());
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Sent on every first finger down, before any gesture is recognised, so the listener hears
		// of a touch that later turns into a fling too.
		if(event.getActionMasked() == MotionEvent.ACTION_DOWN && mFlingListener != null) {
			mFlingListener.onUpdated(10);
		}
		mScaleDetector.onTouchEvent(event);
		// Skipping the gesture detector during a pinch keeps the two-finger movement from also
		// panning or flinging.
		if(!mScaleDetector.isInProgress()) {
			mGestureDetector.onTouchEvent(event);
		}
		return true;
	}

	class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if(mSingleTapAction != null) mSingleTapAction.run();
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// At or below the fit there is nothing to pan. A multi-finger move is left to the
			// scale detector.
			if(e2.getPointerCount() > 1 || getScale() <= 1f) return false;
			// GestureDetector gives the distance as the previous position minus the current one,
			// so it is negated to move the image with the finger.
			panBy(-distanceX, -distanceY);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// While zoomed a fling belongs to the pan, not to the next or previous image.
			if(e1 == null || e1.getPointerCount() > 1 || e2.getPointerCount() > 1 || getScale() > 1f) return false;
			if(Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) return false;
			// The speed must exceed 200 px/s, so exactly 200 is refused.
			if(mFlingListener == null || Math.abs(velocityX) <= SWIPE_THRESHOLD_VELOCITY) return false;

			// A finger moving left, for example from x 400 to 250, covers 150 px, which is over
			// 120, so it reports 0.
			if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE) {
				mFlingListener.onUpdated(0);
				return true;
			} else if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE) {
				mFlingListener.onUpdated(1);
				return true;
			}
			return false;
		}
	}

	class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// The pinch factor multiplies into the current zoom, for example 2 × 1.1 gives 2.2.
			// zoomTo caps the result at MAX_ZOOM but lets it go below 1.
			zoomTo(getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			// Zoomed out below the fit: ease back to it.
			if(getScale() < 1f) {
				// Animated over ZOOM_DURATION ms around the view centre.
				zoomTo(1f, getWidth() / 2f, getHeight() / 2f, ZOOM_DURATION);
			}
		}
	}
}
