/*
 * Draws the icon centered horizontally, with the title centered below it, and centers the pair
 * vertically. onDraw replaces FlatButton's drawing entirely, so only mTextColor is used and the
 * value string is never drawn.
 */
package com.solrevio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Typeface;
import android.util.AttributeSet;

public class MenuButton extends FlatButton {
	
	public MenuButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context, attrs);
	}

	public MenuButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs);
	}

	public MenuButton(Context context) {
		super(context);
		initView(context, null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTypeface(Typeface.SANS_SERIF);
		paint.setColor(mTextColor);
		
		// A size set through setFontPx is scaled by 0.75 here: 36 becomes 27.
		if(mFontSize < 0)
			paint.setTextSize(mFontSize);
		else
			paint.setTextSize((int)(mFontSize*0.75));
		
		FontMetrics fm= paint.getFontMetrics();

		int iconTop = 0;
		int textHeight = (int)(fm.bottom - fm.top);
		int iconHeight = 0;

		if(mBmIcon != null) {
			/* icon - only */
			if("".equals(mTitle))
				textHeight = 0;
			// With height 100, a 40 px icon and 20 px text height, iconTop is 20 and the title
			// baseline falls at 80; an empty title centers the icon alone.
			iconTop = (int)((getHeight()-mBmIcon.getHeight()-textHeight)*0.5);
			iconHeight = mBmIcon.getHeight();
			
			int x = (int)((getWidth()-mBmIcon.getWidth())*0.5);
			canvas.drawBitmap(mBmIcon, x, iconTop, null);
		}

		if(mTitle != null) {
			/* title below the icon */
			int w = getWidth();
			int x = (int)((w-paint.measureText(mTitle))*0.5);
			canvas.drawText(mTitle, x, iconTop+iconHeight+textHeight, paint);
		}
	}

}
