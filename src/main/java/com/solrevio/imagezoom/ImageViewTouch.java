package com.solrevio.imagezoom;

import android.content.Context;
import android.util.AttributeSet;

// INTERIM shell: issue 4 writes it.
public class ImageViewTouch extends ImageViewTouchBase {
	public ImageViewTouch(Context context, AttributeSet attrs) { super(context, attrs); }
}
