package com.solrevio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

// INTERIM shell: issue 4 writes it.
public class TitleBar extends LinearLayout {
	public TitleBar(Context context, AttributeSet attrs) { super(context, attrs); }
	public void changeLayout(int layout, float font) { }
	public void setTitle(String title) { }
}
