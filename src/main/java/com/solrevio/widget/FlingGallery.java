/*
 * Overrides two Gallery behaviours. A fling becomes one directional key press instead of a free
 * scroll, and setSelection clamps its position to the adapter's range.
 */
package com.solrevio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * The main screen's album strip: a Gallery that shows one photo at a time and moves
 * one photo per fling. Selection and clicks are AdapterView's own notices.
 */
@SuppressWarnings("deprecation")
public class FlingGallery extends Gallery {

	public FlingGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A fling to the left shows the next photo, to the right the previous one.
		int key = velocityX < 0 ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
		// Gallery's own arrow-key handling moves the selection by one item, so even a fast fling
		// moves a single photo.
		onKeyDown(key, null);
		return true;
	}

	@Override
	public void setSelection(int position) {
		// Callers may hand in a photo id when the main photo is gone: keep it within the album.
		// An empty album has nothing to select.
		int count = getAdapter() == null ? 0 : getAdapter().getCount();
		if (count > 0) {
			// For example, with 5 items a position of 9 selects 4 and a position of -3 selects 0.
			super.setSelection(Math.max(0, Math.min(position, count - 1)));
		}
	}
}
