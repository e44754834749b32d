/*
 * Switches a button between two backgrounds and two fixed text colors. In toggle mode (the
 * default, attribute index 2), touches only drive the view's pressed state, and the selected look
 * changes only when an owner calls performPressed. MenuButtonGroup does this from setUniqueFocus.
 * In momentary mode, every touch event calls performPressed, so the selected look lasts only while
 * the finger is down.
 */
package com.solrevio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import com.solrevio.sonic.R;

public class ToggleButton extends Button {
	protected Drawable	dbg0   = null;
	protected Drawable	dbg1   = null;
	protected int mFontSize = -1;

	/**
	 * Local pressed flag that onTouchEvent updates before passing it to performPressed or
	 * setPressed.
	 */
	protected boolean mPressed = false;
	protected boolean toggle = true;
	
	public ToggleButton(Context context) {
		super(context);
		initView(context, null);
	}

	public ToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs);
	}

	public ToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context, attrs);
	}
	
	protected void initView(Context context, AttributeSet attrs) {
		if(attrs != null) {
			TypedArray ar = context.obtainStyledAttributes(attrs, R.styleable.ToggleButton);
			dbg0	  = ar.getDrawable(0);
			dbg1	  = ar.getDrawable(1);
			toggle	  = ar.getBoolean(2, true);
			setBackgroundDrawable(dbg0);
			ar.recycle();
		}
	}

	public void setBackground(Drawable dbg0, Drawable dbg1) {
		this.dbg0 = dbg0;
		this.dbg1 = dbg1;
		setBackgroundDrawable(dbg0);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}
	public void setBackgound(int bg0, int bg1) {
		setBackground(getResources().getDrawable(bg0), getResources().getDrawable(bg1));
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	/**
	 * A null drawable leaves the background unchanged, but the text color still switches.
	 */
	public void performPressed(boolean pressed) {
		Drawable d = (pressed) ? dbg1 : dbg0;
		if(d != null) {
			setBackgroundDrawable(d);
		}
		if(pressed){

			setTextColor(Color.parseColor("#f26d7d"));
			}
		else
			setTextColor(Color.parseColor("#8f8f8f"));
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		boolean returnVal = false;

		// Momentary mode: the selected look lasts from ACTION_DOWN until ACTION_UP or ACTION_CANCEL.
		if(!toggle) {
			if (action == MotionEvent.ACTION_DOWN) {
				mPressed = true;
			}

			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				mPressed = false;
			}

			performPressed(mPressed);
			returnVal = super.onTouchEvent(event);
		} else {
			// In toggle mode mPressed stays true after ACTION_UP. It is cleared only by a move
			// outside the view, and super.onTouchEvent still handles the release and the click.
			if (action == MotionEvent.ACTION_DOWN) {
				mPressed = true;
			}

			if (action == MotionEvent.ACTION_MOVE && !isPressed()) {
				mPressed = false;
			}

			setPressed(mPressed);
			returnVal = super.onTouchEvent(event);
		}
		
		return(returnVal);
	}
}
