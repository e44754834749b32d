/*
 * Builds one child for every adapter item and places them side by side, shifted left by a scroll
 * offset. Gestures only change the wanted offset, mNextX, or start the Scroller. Then onLayout
 * clamps that offset to the row, applies it to mCurrentX and lays the children out again. While a
 * fling runs, onLayout posts another layout request, so the row follows the Scroller frame by
 * frame.
 */
package com.solrevio.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * Lays its adapter's items out in one row that scrolls and flings sideways. A tap on an item goes
 * to the OnItemClickListener with that item's position. The row is rebuilt whenever the adapter
 * reports a change.
 */
public class HorizontialListView extends AdapterView<ListAdapter> {

	protected ListAdapter mAdapter = null;
	/** Scroll offset of the row: the row x shown at the left edge. */
	protected int mCurrentX = 0;
	/**
	 * Wanted offset, applied and clamped at the next layout.
	 */
	protected int mNextX = 0;
	/**
	 * Largest offset, the row width less the view width, recomputed in each layout and used as the
	 * fling bound.
	 */
	private int mMaxX = 0;
	private boolean mDataChanged = false;
	protected Scroller mScroller;
	private GestureDetector mGesture;

	private DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Makes the next layout throw away every child and build the row from the adapter
			// again.
			mDataChanged = true;
			invalidate();
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			mDataChanged = true;
			invalidate();
			requestLayout();
		}
	};

	private GestureDetector.SimpleOnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			// A new touch stops a running fling, so the row stays under the finger.
			mScroller.forceFinished(true);
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// The distance is positive when the finger moves left, which moves later items into
			// view.
			mNextX += (int) distanceX;
			requestLayout();
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// The velocity is negated because a leftward fling must raise the offset. The offset
			// is kept between 0 and mMaxX.
			mScroller.fling(mNextX, 0, (int) -velocityX, 0, 0, mMaxX, 0, 0);
			requestLayout();
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// Children are added in adapter order, one per item, so the child index is the adapter
			// position.
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (e.getX() >= child.getLeft() && e.getX() < child.getRight()
						&& e.getY() >= child.getTop() && e.getY() < child.getBottom()) {
					performItemClick(child, i, mAdapter.getItemId(i));
					break;
				}
			}
			return true;
		}
	};

	public HorizontialListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGesture = new GestureDetector(context, mOnGesture);
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null)
			mAdapter.unregisterDataSetObserver(mDataObserver);
		mAdapter = adapter;
		if (mAdapter != null)
			mAdapter.registerDataSetObserver(mDataObserver);
		mDataChanged = true;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	/** Moves the row so that its x is at the left edge; 0 is the start of the row. */
	public void scrollTo(int x) {
		mScroller.forceFinished(true);
		mNextX = x;
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mAdapter == null)
			return;

		if (mDataChanged) {
			// Every item is rebuilt with a null convertView, so no views are reused.
			removeAllViewsInLayout();
			for (int i = 0; i < mAdapter.getCount(); i++) {
				View child = mAdapter.getView(i, null, this);
				ViewGroup.LayoutParams params = child.getLayoutParams();
				if (params == null)
					params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
				addViewInLayout(child, -1, params, true);
			}
			mDataChanged = false;
		}
		for (int i = 0; i < getChildCount(); i++) {
			// Each child is measured no larger than the view itself.
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
		}

		// While a fling runs, the Scroller position overrides any drag offset.
		if (mScroller.computeScrollOffset())
			mNextX = mScroller.getCurrX();

		int rowWidth = 0;
		for (int i = 0; i < getChildCount(); i++)
			rowWidth += getChildAt(i).getMeasuredWidth();
		// For example, a 900 px row in a 600 px view gives 300. A 400 px row gives 0, so that row
		// cannot scroll.
		mMaxX = Math.max(0, rowWidth - getWidth());
		// Reaching either end also stops the fling.
		if (mNextX < 0) {
			mNextX = 0;
			mScroller.forceFinished(true);
		} else if (mNextX > mMaxX) {
			mNextX = mMaxX;
			mScroller.forceFinished(true);
		}
		mCurrentX = mNextX;

		// The first child starts at minus the offset. With an offset of 300 it sits at x -300.
		int x = -mCurrentX;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth();
			child.layout(x, 0, x + w, child.getMeasuredHeight());
			x += w;
		}

		// Asks for another layout on the next frame until the fling ends.
		if (!mScroller.isFinished()) {
			post(new Runnable() {
				public void run() {
					requestLayout();
				}
			});
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Every touch is taken from the children, so taps on items only arrive through
		// onSingleTapUp.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGesture.onTouchEvent(event);
	}
}
