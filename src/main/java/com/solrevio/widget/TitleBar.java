/*
 * Holds one inflated layout and a centred title TextView added after it. changeLayout rebuilds
 * both and carries over the old title text. setTitle only changes the text of the current title
 * view.
 */
package com.solrevio.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A screen's title strip: changeLayout fills it with a title layout (its buttons), and the title
 * text is drawn centred over that layout. Without a background from XML it gets a plain one, so
 * getBackground() is never null.
 */
public class TitleBar extends RelativeLayout {
	Context mContext = null;
	TextView mTitle = null;

	public TitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		// Only a missing XML background is replaced.
		if(getBackground() == null) {
			setBackgroundColor(Color.rgb(43, 43, 43));
		}
	}

	/**
	 * Replaces the content with the layout; the title keeps its text and gets the given size in px.
	 */
	public void changeLayout(int layout, float font) {
		removeAllViews();
		LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		// Not attached on inflate, so it can be added below with MATCH_PARENT in both directions.
		View view = layoutInflater.inflate(layout, this, false);
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// The text of the old title view is kept. On the first call there is none, so it starts
		// empty.
		CharSequence text = (mTitle == null) ? "" : mTitle.getText();
		mTitle = new TextView(mContext);
		mTitle.setTextColor(Color.WHITE);
		mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, font);
		mTitle.setGravity(Gravity.CENTER);
		mTitle.setText(text);
		LayoutParams p = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		p.addRule(CENTER_IN_PARENT);
		// Added last, so it is drawn above the inflated layout.
		addView(mTitle, p);
	}

	public void setTitle(String title) {
		// Before the first changeLayout there is no title view, and the text is dropped.
		if(mTitle != null) {
			mTitle.setText(title);
		}
	}
}
