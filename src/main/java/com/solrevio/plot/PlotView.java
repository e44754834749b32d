/*
 * Draws one or more datasets of Data points as connected lines inside a padded grid, with x scaled
 * against X_MAXIMUM and y against Y_MAXIMUM, plus axis labels and an optional dashed today line.
 * onLayout sets the sizes that drawing and setPosData rely on. setData, or addData followed by
 * applyDataPool, fills mPool, and setPosData stores each point's view position in Data.point. With
 * the fixer on, a touch-down picks a point by that stored position and dragging changes its y.
 * mData is reused as the loop cursor by drawing, touch handling, setPosData and clearData.
 */
package com.solrevio.plot;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class PlotView extends View {

	protected static int[] mPlotColor = { Color.rgb(242, 109, 125),
			Color.rgb(172, 211, 115), Color.rgb(109, 207, 246),
			Color.rgb(249, 173, 129) };
	static DashPathEffect sDashEffect = new DashPathEffect(
			new float[] { 2, 2 }, 0);
	/**
	 * Static, so every PlotView shares the last touch position; ACTION_MOVE measures its drag from
	 * lastY.
	 */
	static float lastX = 0f;
	static float lastY = 0f;
	public static final double VPADDING_RATIO = 0.055;
	public static final double HPADDING_RATIO = 0.055;
	public static final double X_MAXIMUM = 44; // 44 weeks
	/**
	 * With the defaults this gives 22 grid columns and 30 grid rows; Y_STRIDE is computed once and
	 * does not follow later changes to Y_MAXIMUM.
	 */
	public double X_STRIDE = X_MAXIMUM / 2;
	public String X_UNIT = "(w)";
	public double Y_MAXIMUM = 6;
	public double Y_STRIDE = Y_MAXIMUM * 5;
	public String Y_UNIT = "";
	public String TODAY = "TODAY";

	protected int mWidth = 0;
	protected int mHeight = 0;
	protected int mVPadding = 0;
	protected int mHPadding = 0;

	protected int mPlotWidth = 0;
	protected int mPlotHeight = 0;
	protected float mToday = 0;
	protected boolean mFixerVisible = false;

	protected int mBackgroudColor = 0x00000000;// transparent
	protected int mGridColor = 0xffffffff;
	protected int mGridLineColor = Color.rgb(193, 193, 193);
	protected int mGridBorderColor = Color.rgb(193, 193, 193);
	protected int mFixerColor = Color.rgb(107, 121, 148);

	protected int mLegendTextColor = Color.rgb(125, 125, 125);
	protected int mTodayLineColor = Color.rgb(235, 173, 181);

	protected float mTextSize = 10;

	ArrayList<Data> mData = new ArrayList<Data>();
	ArrayList<ArrayList<Data>> mPool = new ArrayList<ArrayList<Data>>();
	protected Matrix mMatrix = null;

	public PlotView(Context context) {
		super(context);
		init();
	}

	public PlotView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PlotView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public static int getPlotColor(int i) {
		return mPlotColor[i % 4];
	}

	protected void init() {

	}

	@Override
	protected void onDraw(Canvas canvas) {
		final Paint paint = new Paint();
		canvas.drawColor(mBackgroudColor);

		canvas.save();
		// Flipping y and then translating maps data (x, y) to view (x + mHPadding, mHeight -
		// mVPadding - y), putting the origin at the inner lower-left corner; setPosData builds the
		// same transform.
		canvas.scale(1, -1);
		canvas.translate(mHPadding, (-mHeight + mVPadding));
		mMatrix = canvas.getMatrix();
		paint.setColor(mGridColor);

		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setStyle(Paint.Style.FILL);

		canvas.drawRect(0, 0, mPlotWidth, mPlotHeight, paint);
		paint.setColor(mGridBorderColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		canvas.drawRect(0, 0, mPlotWidth, mPlotHeight, paint);

		paint.setStrokeWidth(1);
		paint.setTextSize(mTextSize);
		paint.setColor(mGridLineColor);

		// With X_STRIDE 22, lines fall every 2 weeks at i/22 of the width; i stops before
		// X_STRIDE, so the right edge is left to the border rectangle.
		for (int i = 0; i < X_STRIDE; i++) {
			float _x = (float) ((i / X_STRIDE) * mPlotWidth);
			canvas.drawLine(_x, 0, _x, mPlotHeight, paint);
		}
		for (int i = 0; i < Y_STRIDE; i++) {
			float _y = (float) ((i / Y_STRIDE) * mPlotHeight);
			canvas.drawLine(0, _y, mPlotWidth, _y, paint);
		}

		// This is 0.4 / X_MAXIMUM of the plot width; a 440-pixel plot gives a 4-pixel radius.
		final float pointRadius = (float) ((4.0 / X_MAXIMUM) * mPlotWidth * 0.1);

		int size;
		float _x; // canvas coords
		float _y;
		float prevX; // canvas coords
		float prevY;
		// The clip reaches one pixel plus a radius past the left and bottom edges so dots at x or
		// y of 0 stay whole, while the right and top are cut at the plot edge.
		canvas.clipRect(-(1f + pointRadius), -(1f + pointRadius), mPlotWidth,
				mPlotHeight);
		paint.setStyle(Paint.Style.FILL);
		// draw items
		Log.d("1111", "mPool.size() : " + mPool.size());

		for (int j = 0; j < mPool.size(); j++) {
			mData = mPool.get(j);
			size = mData.size();
			for (int i = 0; i < size; i++) { // point
				_x = (float) (mData.get(i).x / X_MAXIMUM * mPlotWidth);
				_y = (float) (mData.get(i).y / Y_MAXIMUM * mPlotHeight);

				// Each point gets a dot in the fixer color, then the segment back to the previous
				// point of the same dataset in that dataset's color.
				paint.setColor(mFixerColor);
				paint.setStrokeWidth(1);
				canvas.drawCircle(_x, _y, pointRadius, paint);

				paint.setColor(getPlotColor(j));
				paint.setStrokeWidth(2.5f);
				paint.setPathEffect(null);
				if (i > 0) { // line
					prevX = (float) (mData.get(i - 1).x / X_MAXIMUM * mPlotWidth);
					prevY = (float) (mData.get(i - 1).y / Y_MAXIMUM * mPlotHeight);
					canvas.drawLine(prevX, prevY, _x, _y, paint);
				}
			}
		}

		// mToday is a fraction of the plot width, and the line is drawn only for values in (0, 1].
		if (mToday > 0 && mToday <= 1) {
			final float todayPos = mToday * mPlotWidth;
			paint.setPathEffect(sDashEffect);
			paint.setColor(mTodayLineColor);
			canvas.drawLine(todayPos, 0, todayPos, mPlotHeight, paint);
			paint.setPathEffect(null);
		}

		// From here on, labels are drawn in plain view coordinates with y growing downward.
		canvas.restore();
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(1);

		String label;
		Rect r = new Rect();

		paint.setColor(mLegendTextColor);
		paint.setFakeBoldText(true);

		// With the defaults this gives 12 labels, 0, 4, ..., 44. Each is 4 weeks apart, at i * labelStepX.
		// The unit is drawn only when X_STRIDE / 2 is a whole number.
		for (int i = 0; i < (X_STRIDE / 2) + 1; i++) {
			label = Integer.toString((int) ((X_MAXIMUM * i)
					/ X_STRIDE * 2));
			r = new Rect();
			paint.getTextBounds(label, 0, label.length(), r);
			float labelStepX = (float) ((4.0 / X_MAXIMUM) * mPlotWidth);
			canvas.drawText(label, mHPadding + (i * labelStepX) - r.width() / 2
					, mVPadding + mPlotHeight + r.height() * 1.25f, paint);
			if (i == (X_STRIDE / 2)) {
				canvas.drawText(X_UNIT, mHPadding + (i * labelStepX) + r.width() / 2
						, mVPadding + mPlotHeight + r.height() * 1.25f, paint);
			}
		}

		// With defaults, i runs 0 to 15 and each label is 0.4 * i, so i = 15 gives "6.0", one
		// label on every second grid row; the label for 0 is skipped.
		for (int i = 0; i < (Y_STRIDE / 2) + 1; i++) {
			label = floorNumber((i * Y_MAXIMUM) / Y_STRIDE * 2, 3);
			if (label.length() > 4) {
				label = label.substring(0, 4);
			}
			r = new Rect();
			paint.getTextBounds(label, 0, label.length(), r);
			float labelStepY = (float) (mPlotHeight / Y_STRIDE * 2);
			if (i != 0) {
				canvas.drawText(label, mHPadding - r.width() * 1.1f, mVPadding
						+ mPlotHeight - (i * labelStepY) + r.height() / 2, paint);
			}
			if (i == (Y_STRIDE / 2)) {
				Rect rr = new Rect();
				label = Y_UNIT;
				paint.getTextBounds(label, 0, label.length(), rr);
				canvas.drawText(Y_UNIT, mHPadding - rr.width() * 1.1f,
						mVPadding + mPlotHeight - (i * labelStepY) - r.height() * 1.0f,
						paint);
			}
		}

		if (mToday > 0 && mToday <= 1) {
			// The TODAY text is centred on the today line at the height of the top y label.
			final int i = (int) (Y_STRIDE / 2);
			label = TODAY;
			r = new Rect();
			paint.getTextBounds(label, 0, label.length(), r);
			paint.setColor(mTodayLineColor);
			float labelStepY = (float) (mPlotHeight / Y_STRIDE * 2);
			canvas.drawText(label,
					mHPadding - (r.width() * 1.0f) * 0.5f + mToday * mPlotWidth,
					mVPadding + mPlotHeight - (i * labelStepY) - r.height() * 0.8f,
					paint);
		}

		super.onDraw(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		mWidth = right - left;
		mHeight = -(top - bottom);
		Log.d("1111", mWidth + " " + mHeight);

		// Vertical padding is 5.5% of the width and horizontal padding 5.5% of the height; a
		// 400x300 view gives mVPadding 22, mHPadding 16 and a 368x256 plot.
		mVPadding = (int) (mWidth * VPADDING_RATIO);
		mHPadding = (int) (mHeight * HPADDING_RATIO);

		mPlotWidth = mWidth - mHPadding * 2;
		mPlotHeight = mHeight - mVPadding * 2;
	}

	public ArrayList<Data> getData() {
		return mData;
	}

	/**
	 * Stored Data.point positions keep the old scale until setPosData runs again.
	 */
	public void setYMaximun(double value) {
		Y_MAXIMUM = value;
	}

	public void setYStride(double stride) {
		Y_STRIDE = stride;
	}

	public void setXUnit(String unit) {
		if (unit == null || unit == "") {
			X_UNIT = "";
		} else {
			X_UNIT = unit;
		}
	}

	public void setYUnit(String unit) {
		if (unit == null || unit == "") {
			Y_UNIT = "";
		} else {
			Y_UNIT = unit;
		}
	}

	public void setToday(String string) {
		TODAY = string;
	}

	/**
	 * The ratio is a fraction of the plot width, read on the next draw.
	 */
	public void setToday(float ratio) {
		mToday = ratio;
	}

	public void setData(ArrayList<Data> data) {
		// A copy of data becomes the only dataset; the lists pooled before are left as they are.
		this.mData = new ArrayList<Data>(data);
		mPool.clear();
		mPool.add(mData);
		setPosData();
		invalidate();
	}

	/**
	 * The list itself is pooled, so clearData later empties the caller's list; nothing is
	 * repositioned or redrawn until applyDataPool.
	 */
	public void addData(ArrayList<Data> dataset) {
		mPool.add(dataset);
	}

	public void applyDataPool() {
		setPosData();
		invalidate();
	}

	/**
	 * Uses the current layout, so before onLayout every size is 0; with the 400x300 example, a
	 * point (22, 3) on a 0 to 6 scale maps to view position (200, 150).
	 */
	public void setPosData() {
		Canvas canvas = new Canvas();

		canvas.save();
		canvas.scale(1, -1);
		canvas.translate(mHPadding, (-mHeight + mVPadding));
		mMatrix = canvas.getMatrix();

		for (ArrayList<Data> dataset : mPool) {
			mData = dataset;
			for (final Data d : mData) {
				float _x = (float) (d.x / X_MAXIMUM * mPlotWidth);
				float _y = (float) (d.y / Y_MAXIMUM * mPlotHeight);
				float[] pts = new float[] { _x, _y };
				Log.d("1111", "confirm:" + _x + " " + _y);
				mMatrix.mapPoints(pts);
				d.point.x = pts[0];
				d.point.y = pts[1];
			}
		}
	}

	/**
	 * Every pooled list is emptied in place, including lists handed to addData, before the pool is
	 * dropped.
	 */
	public void clearData() {
		for (ArrayList<Data> dataset : mPool) {
			mData = dataset;
			mData.clear();
		}
		mPool.clear();
	}

	/**
	 * A positive digit keeps digit - 1 decimals rounded down, so (1.2345, 3) gives "1.23"; a
	 * negative digit floors to a multiple of 10^-digit, so (1234, -2) gives "1200.0".
	 */
	public static String floorNumber(double number, int digit) {
		double tempDecimal = 0.0;
		if (digit != 0) {
			if (digit > 0) {
				tempDecimal = Math.pow(10.0, (digit - 1.0)) * number;
				tempDecimal = Math.floor(tempDecimal)
						/ Math.pow(10.0, (digit - 1.0));
			} else {
				tempDecimal = number / (Math.pow(10.0, -digit));
				tempDecimal = Math.floor(tempDecimal)
						* Math.pow(10.0, -digit);
			}
		} else {
			tempDecimal = number;
		}
		return String.valueOf(tempDecimal);
	}

	@Override
	public void setBackgroundColor(int color) {
		mBackgroudColor = color;
		invalidate();
	}

	public void setGridColor(int color) {
		mGridColor = color;
		invalidate();
	}

	public void setGridLineColor(int color) {
		mGridLineColor = color;
		invalidate();
	}

	public void setTextSize(float size) {
		mTextSize = size;
	}

	/**
	 * When true, onTouchEvent lets the user pick and drag points.
	 */
	public void setFixer(boolean v) {
		mFixerVisible = v;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Every event is consumed, whether or not the fixer is on.
		if (mFixerVisible) {
			if (event == null) {
				return true;
			}
			final float x = event.getX();
			final float y = event.getY();

			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				// Data.picked counts points across all pooled datasets in order, and base is the
				// number of points in earlier datasets; with datasets of 5 and 4 points, picked 6
				// is index 1 of the second.
				int base = 0;
				for (ArrayList<Data> dataset : mPool) {
					mData = dataset;
					if (Data.picked >= base && Data.picked < base + mData.size()) {
						final float moveY = y - lastY;
						// The index counts across the pool, as ACTION_DOWN picks it.
						Data d = mData.get(Data.picked - base);

						// Screen y grows downward, so the pixel delta is subtracted after scaling
						// to data units; a 32-pixel upward drag on a 256-pixel plot with Y_MAXIMUM
						// 6 raises y by 0.75, then y is kept within 0 to Y_MAXIMUM.
						d.y -= (moveY * Y_MAXIMUM / mPlotHeight);

						if (d.y > Y_MAXIMUM)
							d.y = (float) Y_MAXIMUM;
						if (d.y < 0)
							d.y = 0;

						mData.set(Data.picked - base, d);
						setPosData();
						invalidate();
					}
					base += dataset.size();
				}
			}
			// Any point within 75 pixels of the touch is picked, the last such point in pool order
			// wins, and with none in reach the previous pick stays.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				int idx = 0;
				for (ArrayList<Data> dataset : mPool) {
					mData = dataset;
					for (final Data d : mData) {
						double dist = distance(x, y, d.point.x, d.point.y);
						Log.d("1111", "onTouch:" + d.point.x + " " + d.point.y
								+ " " + dist);
						if ((dist) < 75) {
							Log.d("1111", "picked" + idx);
							Data.picked = idx;
						}
						idx++;
					}
				}
			}
			// Updating after the move step makes each drag delta relative to the previous event,
			// starting from the touch-down position.
			lastX = x;
			lastY = y;
		}
		return true;
	}

	/**
	 * Plain Euclidean distance between two points in view pixels.
	 */
	public static double distance(final float x0, final float y0, final float x1,
			final float y1) {
		return Math.sqrt((x0 - x1) * (x0 - x1) + (y0 - y1) * (y0 - y1));
	}

}
