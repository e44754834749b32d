/*
 * Draws the bitmap through two matrices: a base matrix that rotates and fits it to the view,
 * rebuilt whenever the bitmap, the rotation or the layout changes, and a supplementary matrix that
 * holds the user's zoom and pan. Every change multiplies the two into the display matrix and then
 * calls center(), which adds translation to the supplementary matrix so the image stays placed on
 * the view. Animated zooms share a set of fields with one runnable that reposts itself each frame.
 * Each entry point cancels that runnable first.
 */
package com.solrevio.imagezoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view that fits its bitmap to the view and keeps a zoom and pan on top of the fit. The
 * bitmap belongs to the caller (RenderObject): this view never recycles it, and clear() or
 * dispose() only drop the reference.
 */
public class ImageViewTouchBase extends ImageView {

	/** 0: fling to the next image, 1: to the previous one, 10: a touch (stops a slideshow). */
	public interface OnFlingActionListener {
		public void onUpdated(int eventNum);
	}

	public interface SingleTapAction {
		public void run();
	}

	static final float MAX_ZOOM = 4f;
	static final float ZOOM_DURATION = 250f;

	protected Bitmap mBitmap = null;
	protected int mRotation = 0;

	/** fits the bitmap to the view */
	protected Matrix mBaseMatrix = new Matrix();
	/** zoom and pan on top of the fit */
	protected Matrix mSuppMatrix = new Matrix();
	private final Matrix mDisplayMatrix = new Matrix();
	/**
	 * Scratch array for reading the supplementary matrix in getScale.
	 */
	private final float[] mValues = new float[9];

	protected OnFlingActionListener mFlingListener = null;
	protected SingleTapAction mSingleTapAction = null;

	public ImageViewTouchBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	public void setOnFlingActionListener(OnFlingActionListener l) {
		mFlingListener = l;
	}

	public void setSingleTapAction(SingleTapAction a) {
		mSingleTapAction = a;
	}

	/**
	 * Shows the bitmap (null shows nothing) turned by rotation degrees; reset drops zoom and pan.
	 * Before layout the fit waits for onLayout.
	 */
	public void setImageBitmapReset(Bitmap bitmap, int rotation, boolean reset) {
		// Stops a running zoom animation so it cannot go on changing the matrix of the new bitmap.
		removeCallbacks(mZoomRunnable);
		mBitmap = bitmap;
		mRotation = rotation;
		super.setImageBitmap(bitmap);
		if(reset) {
			mSuppMatrix.reset();
		}
		getProperBaseMatrix();
		setImageMatrix(getImageViewMatrix());
	}

	/** Back to the fit of the current size. */
	public void releaseZoom() {
		removeCallbacks(mZoomRunnable);
		mSuppMatrix.reset();
		getProperBaseMatrix();
		setImageMatrix(getImageViewMatrix());
	}

	/** Drops the bitmap without recycling it; the view draws nothing until the next bitmap. */
	public void clear() {
		removeCallbacks(mZoomRunnable);
		mBitmap = null;
		super.setImageBitmap(null);
		mSuppMatrix.reset();
		// With no bitmap there is nothing to fit, so the base matrix goes back to identity too.
		mBaseMatrix.reset();
		setImageMatrix(getImageViewMatrix());
	}

	public void dispose() {
		clear();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The fit only depends on the view size, so it is rebuilt only when the bounds change.
		if(changed) {
			getProperBaseMatrix();
			setImageMatrix(getImageViewMatrix());
			center();
		}
	}

	private void getProperBaseMatrix() {
		mBaseMatrix.reset();
		float w = getWidth();
		float h = getHeight();
		if(mBitmap == null || w <= 0 || h <= 0) return;

		// 90 and 270 are odd multiples of 90, so width and height swap. For example, 90 / 90 = 1.
		boolean turned = (mRotation / 90) % 2 != 0;
		float bw = turned ? mBitmap.getHeight() : mBitmap.getWidth();
		float bh = turned ? mBitmap.getWidth() : mBitmap.getHeight();
		if(bw <= 0 || bh <= 0) return;

		// Worked case: a 400×300 bitmap at 90 degrees gives bw 300, bh 400. Rotating about the
		// bitmap centre and moving by (-50, 50) puts the turned box at the origin. In a 600×600
		// view the scale is min(2, 1.5) = 1.5, which gives 450×600, moved right by 75.
		mBaseMatrix.postRotate(mRotation, mBitmap.getWidth() / 2f, mBitmap.getHeight() / 2f);
		mBaseMatrix.postTranslate((bw - mBitmap.getWidth()) / 2f, (bh - mBitmap.getHeight()) / 2f);
		float scale = Math.min(w / bw, h / bh);
		mBaseMatrix.postScale(scale, scale);
		mBaseMatrix.postTranslate((w - bw * scale) / 2f, (h - bh * scale) / 2f);
	}

	protected Matrix getImageViewMatrix() {
		mDisplayMatrix.set(mBaseMatrix);
		// The base matrix goes first, so zoom and pan act in view pixels on the already fitted
		// image.
		mDisplayMatrix.postConcat(mSuppMatrix);
		return mDisplayMatrix;
	}

	/** The zoom over the fit: 1 is fitted. */
	protected float getScale() {
		mSuppMatrix.getValues(mValues);
		// The supplementary matrix only ever gets uniform scales and translations, so its x scale
		// is the zoom.
		return mValues[Matrix.MSCALE_X];
	}

	protected void zoomTo(float scale, float centerX, float centerY) {
		// Only the upper bound is clamped. Zooming below the fit stays possible, and
		// ImageViewTouch eases back to 1 at the end of a pinch.
		if(scale > MAX_ZOOM) scale = MAX_ZOOM;
		// The matrix takes the ratio of the new zoom to the current one. From 2 to 3, it posts 1.5
		// around the focus point.
		float delta = scale / getScale();
		mSuppMatrix.postScale(delta, delta, centerX, centerY);
		setImageMatrix(getImageViewMatrix());
		center();
	}

	/** Zooms to scale over durationMs, eased by Cubic. */
	protected void zoomTo(final float scale, final float centerX, final float centerY, final float durationMs) {
		removeCallbacks(mZoomRunnable);
		// These fields are read by mZoomRunnable. Setting them again after removeCallbacks starts
		// a new animation from the current zoom.
		mZoomStart = SystemClock.uptimeMillis();
		mZoomFrom = getScale();
		mZoomTarget = scale;
		mZoomX = centerX;
		mZoomY = centerY;
		mZoomDuration = durationMs;
		post(mZoomRunnable);
	}

	private long mZoomStart;
	private float mZoomFrom, mZoomTarget, mZoomX, mZoomY, mZoomDuration;

	private final Runnable mZoomRunnable = new Runnable() {
		public void run() {
			// Elapsed time stops at the duration. The frame that reaches it is the last, because
			// the runnable only reposts while t is below it.
			float t = Math.min(mZoomDuration, SystemClock.uptimeMillis() - mZoomStart);
			zoomTo(Cubic.easeOut(t, mZoomFrom, mZoomTarget - mZoomFrom, mZoomDuration), mZoomX, mZoomY);
			if(t < mZoomDuration) post(this);
		}
	};

	/** Pans by dx, dy; center() keeps the image on the view. */
	protected void panBy(float dx, float dy) {
		mSuppMatrix.postTranslate(dx, dy);
		setImageMatrix(getImageViewMatrix());
		center();
	}

	/** A side smaller than the view is centred; a larger one may not leave a gap at its edges. */
	protected void center() {
		if(mBitmap == null) return;
		RectF rect = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		getImageViewMatrix().mapRect(rect);
		float w = getWidth();
		float h = getHeight();
		float dx = 0, dy = 0;

		// A narrower image is centred. For example, at width 450 and left 0 in a 600 view, dx =
		// 75. A wider image with left at 20 moves by -20 to close the gap.
		if(rect.width() < w) dx = (w - rect.width()) / 2 - rect.left;
		else if(rect.left > 0) dx = -rect.left;
		else if(rect.right < w) dx = w - rect.right;

		if(rect.height() < h) dy = (h - rect.height()) / 2 - rect.top;
		else if(rect.top > 0) dy = -rect.top;
		else if(rect.bottom < h) dy = h - rect.bottom;

		// Only a real shift touches the matrix, so most calls leave it as it is.
		if(dx != 0 || dy != 0) {
			mSuppMatrix.postTranslate(dx, dy);
			setImageMatrix(getImageViewMatrix());
		}
	}
}
