package com.solrevio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

// INTERIM shell: issue 5 writes it.
public class LinedEditText extends EditText {
	public LinedEditText(Context context, AttributeSet attrs) { super(context, attrs); }
	public void setFontPx(float font, float stroke) { }
	public void setDefaultContextMenu(boolean on) { }
}
