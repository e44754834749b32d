/*
 * Rules a line just below each text line and then draws the text over those lines. setFontPx sets
 * the text size and the stroke of the lines together. setDefaultContextMenu swaps a callback that
 * refuses the selection and insertion action modes. setKeyListener ties focusability in touch mode
 * to whether a listener is set.
 */
package com.solrevio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.method.KeyListener;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

/**
 * An EditText that rules a line under each line of text. With a null key listener it is
 * read-only and does not take focus on a tap, so the first tap already reaches the click
 * listener.
 */
public class LinedEditText extends EditText {

	private Rect mRect = new Rect();
	private Paint mPaint = new Paint();

	/** Refuses the text selection and insertion menus while the default menu is off. */
	private ActionMode.Callback mNoMenu = new ActionMode.Callback() {
		// Returning false here stops the action mode from starting, so no menu appears.
		public boolean onCreateActionMode(ActionMode mode, Menu menu) { return false; }
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
		public void onDestroyActionMode(ActionMode mode) { }
	};

	public LinedEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(Color.rgb(196, 196, 196));
	}

	/**
	 * Sets the text size in pixels and the stroke width of the ruled lines.
	 */
	public void setFontPx(float font, float stroke) {
		setTextSize(TypedValue.COMPLEX_UNIT_PX, font);
		mPaint.setStrokeWidth(stroke);
		invalidate();
	}

	/**
	 * false turns the built-in text selection menu off; the view stays long-clickable.
	 */
	public void setDefaultContextMenu(boolean on) {
		// null brings back the platform's default menus.
		setCustomSelectionActionModeCallback(on ? null : mNoMenu);
		setCustomInsertionActionModeCallback(on ? null : mNoMenu);
	}

	@Override
	public void setKeyListener(KeyListener input) {
		super.setKeyListener(input);
		// Without a listener there is no editing, so a tap is not spent on taking focus.
		setFocusableInTouchMode(input != null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = getLineCount();
		for (int i = 0; i < count; i++) {
			// getLineBounds fills mRect with the line's box and returns its baseline. The rule
			// sits 2 px below the baseline.
			int baseline = getLineBounds(i, mRect);
			canvas.drawLine(mRect.left, baseline + 2, mRect.right, baseline + 2, mPaint);
		}
		// The lines are drawn first, so the text is painted over them.
		super.onDraw(canvas);
	}
}
