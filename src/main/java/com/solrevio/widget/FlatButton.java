/*
 * Draws a button whose background drawable, scaled icon bitmap, left-aligned title and
 * right-aligned value string are all painted by this class. initView reads styled attributes into
 * the drawables, icon, icon ratio, font size, gravity, title and text color. onLayout rescales the
 * icon to a fraction of the laid-out height, and onDraw paints the icon and text from those
 * fields. The pressed flag is shared by onTouchEvent, onClick and performPressed. In toggle mode a
 * click sets it, and only performPressed(false) clears it.
 */
package com.solrevio.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solrevio.sonic.R;

public class FlatButton extends Button implements View.OnClickListener {
	/**
	 * Default fraction of the view height used for the icon in onLayout: a 100 px tall button gets
	 * a 65 px tall icon.
	 */
	public static final float ICON_RATIO = 0.65f;


	protected Context   mContext;
	protected Resources mResource;
	/**
	 * Drawn left after the icon; the special title "*" makes onDraw center mValue alone instead.
	 */
	protected String  mTitle = "";
	protected String  mValue = "";
	protected int     mTextColor = Color.WHITE;
	/**
	 * Text color used by onDraw while the pressed flag is set.
	 */
	protected int   mTextColorS = Color.WHITE;
	protected int   mMainTextColor= Color.WHITE;
	/**
	 * dbg0 is the idle background and dbg1 the pressed or toggled-on one; either may be null.
	 */
	protected Drawable	dbg0   = null;
	protected Drawable	dbg1   = null;
	protected Drawable	dicon = null;
	/**
	 * Scaled copy of dicon that onDraw paints; setIcon and onLayout recycle the previous copy
	 * before replacing it.
	 */
	protected Bitmap    mBmIcon= null;

	/* labelPx */
	protected int mFontSize = -1;

	/**
	 * Static, so one TextView is shared by every instance; it is created by the first initView and
	 * used only by setFontPx to measure font metrics.
	 */
	static TextView mock;
	/**
	 * 0 draws the icon 10 px from the left, 1 centers it horizontally; any other value draws no
	 * icon but still shifts the title past the icon width.
	 */
	protected int   mGravity= 0;

	/* icon size relative to the button height */
	protected float mIconRatio = ICON_RATIO;

    protected boolean toggleEnable= false;
    private boolean pressed = false;

	public FlatButton(Context context) {
		super(context);
		initView(context, null);
	}

	public FlatButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs);
	}

	public FlatButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context, attrs);
	}
	
	/**
	 * Attribute indexes are read positionally from R.styleable.FlatButton, so they must match the
	 * order declared there.
	 */
	protected void initView(Context context, AttributeSet attrs) {
		mContext = context;
		// Registers itself so toggle mode works; a caller's own setOnClickListener replaces this
		// and onClick no longer runs.
		setOnClickListener(this);
		if(mock == null)
			mock = new TextView(mContext);
		mResource = this.getResources();
		
		if(attrs != null) {
			TypedArray ar = context.obtainStyledAttributes(attrs, R.styleable.FlatButton);
			dbg0	  = ar.getDrawable(0);
			dbg1	  = ar.getDrawable(1);
			dicon	  = ar.getDrawable(2);
			// Builds a half-size bitmap so onDraw has an icon before the first layout rescales it.
			setIcon(dicon);
			mIconRatio= ar.getFloat(4,ICON_RATIO);
			mFontSize = ar.getInteger(5, -1);
			mGravity= ar.getInteger(8, 0);
			mTitle	= ar.getString(3);
			mTextColor= ar.getColor(6, Color.WHITE);
			mTextColorS= ar.getColor(6, Color.WHITE);
			// Routed through setTitle so a missing attribute becomes "" and onDraw's
			// equalsIgnoreCase never sees null.
			setTitle(mTitle);
			setBackgroundDrawable(dbg0);

			ar.recycle();
		}
	}
	
	/**
	 * A null icon is ignored and the current one kept; the drawable must be a BitmapDrawable or
	 * the cast throws. A 200x100 bitmap becomes 100x50.
	 */
	public void setIcon(Drawable icon) {
		if(icon != null) {
			/* bitmap size resize */
			if(mBmIcon != null && !mBmIcon.isRecycled()) {
				mBmIcon.recycle();
			}
			dicon = icon;
			Bitmap bm = ((BitmapDrawable)icon).getBitmap();
			mBmIcon = Bitmap.createScaledBitmap(bm, (int)(bm.getWidth()*0.5) ,(int)(bm.getHeight()*0.5), true);
		}
	}

	public void setBackground(Drawable dbg0, Drawable dbg1) {
		this.dbg0 = dbg0;
		this.dbg1 = dbg1;
		setBackgroundDrawable(dbg0);
	}

	/**
	 * Example: height 80, ratio 0.65, bitmap 200x100 (aspect 2) gives an icon of 104x52 px.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int h = bottom - top;
		if(h == 0) h = 1;
		if(dicon != null) {
			Bitmap bm = ((BitmapDrawable)dicon).getBitmap();
			float ratio = (float)bm.getWidth() / (float)bm.getHeight();
			if((int)(h * mIconRatio * ratio) > 0 && (int)(h * mIconRatio) <= 0)
				;
			int w = (int)(h * mIconRatio * ratio);
			h = (int)(h * mIconRatio);
			// If either side would be 5 px or less, the previous scaled bitmap is kept.
			if((w > 5) && (h > 5)) {
				/* bitmap size resize */
				mBmIcon.recycle();
				mBmIcon = Bitmap.createScaledBitmap(bm, w , h, true);
			}
		}
		super.onLayout(changed, left, top, right, bottom);
	}
	public void setBackgound(int bg0, int bg1) {
		setBackground(mResource.getDrawable(bg0), mResource.getDrawable(bg1));
	}
	
	public void setTitle(String text) { 
		mTitle = (text == null) ? "" : text;
	}

	public void setValue(String text) { 
		mValue = (text == null) ? "" : text; 
	}

	public String getValue() { 
		return (mValue == null) ? "" : mValue; 
	}
	/**
	 * The result reduces to (bottom - top) * 0.75 of the paint at px: if px is 40 and the line
	 * height is 48, mFontSize becomes 36.
	 */
	public void setFontPx(float px) {
		mock.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
		mock.setText("Text");
		Paint paint = mock.getPaint();
		FontMetrics fm = paint.getFontMetrics();
		float ratio = (fm.bottom - fm.top) / px * 0.75f;
		mFontSize = (int) (px * ratio);
	}

	public void setIconRatio(float ratio) {
		mIconRatio = ratio;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Runs the inherited background and text drawing first, then paints this class's icon and
		// strings over it.
		super.onDraw(canvas);
		/* draw icon, title and value string */
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTypeface(Typeface.SANS_SERIF);
        if(!pressed)
            paint.setColor(mTextColor);
        else
            paint.setColor(mTextColorS);
		paint.setTextAlign(Align.LEFT);
		paint.setDither(true);
		
		if(mFontSize < 0)
			paint.setTextSize(mFontSize);
		else
			paint.setTextSize(mFontSize);
		
		FontMetrics fm= paint.getFontMetrics();

		int x = 0;
		if(mBmIcon != null) {
			if(mGravity == 0) {
				x = 0;
				Bitmap bm = mBmIcon;
				canvas.drawBitmap(bm, 10, (int)((getHeight()-bm.getHeight())*0.5), null);
			} else if(mGravity == 1) {
				x = (int)((getWidth()-mBmIcon.getWidth())*0.5);
				Bitmap bm = mBmIcon;
				canvas.drawBitmap(bm, x, (int)((getHeight()-bm.getHeight())*0.5), null);
			}
			// The title starts after the icon width plus a 10 px margin and an 8 px gap, whichever
			// gravity placed the icon.
			x = mBmIcon.getWidth()+10+8;
		}

		if(mTitle.equalsIgnoreCase("*")) {
			int w = getWidth();
			int valueWidth = (int) paint.measureText(mValue);
			x = (int)((w-valueWidth)*0.5);
			// The baseline sits fm.bottom + 1 below the vertical middle, the same for title and
			// value.
			canvas.drawText(mValue, x, (int)(getHeight()*0.5+fm.bottom+1), paint);
		} else {
			canvas.drawText(mTitle, x, (int)(getHeight()*0.5+fm.bottom+1), paint);
			int w = getWidth();
			// Right-aligns the value 10 px from the edge: width 300 and text width 60 give x =
			// 230.
			int valueX = w - 10 - (int) paint.measureText(mValue);
			canvas.drawText(mValue, valueX, (int)(getHeight()*0.5+fm.bottom+1), paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
        // Momentary mode shows dbg1 while the finger is down, and restores dbg0 when it leaves the
        // view or lifts.
        if(!toggleEnable) {
            if (action == MotionEvent.ACTION_DOWN) {
                setBackgroundDrawable(dbg1);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                setBackgroundDrawable(dbg0);
            }

            if (action == MotionEvent.ACTION_MOVE && !isPressed()) {
                pressed = false;
                setBackgroundDrawable(dbg0);
            }
        } else {
            // Toggle mode only redraws the background from the pressed flag; the flag changes in
            // onClick and performPressed.
            if(pressed)
                setBackgroundDrawable(dbg1);
            else
                setBackgroundDrawable(dbg0);
        }
		return super.onTouchEvent(event);
	}

	@Override
	public void onClick(View v) {
		// A click can only turn toggle mode on; turning it off needs performPressed(false).
		if(toggleEnable) {
            pressed = true;
			performPressed(true);
		}
	}

	public void setToggleEnable(boolean toggleEnable) {
		this.toggleEnable = toggleEnable;
	}
    /**
     * A null drawable leaves the background unchanged, but the flag is still updated.
     */
    public void performPressed(boolean pressed) {
        this.pressed = pressed;
        Drawable d = (pressed) ? dbg1 : dbg0;
        if(d != null) {
            setBackgroundDrawable(d);
        }
    }
}
