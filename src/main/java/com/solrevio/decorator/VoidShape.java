/*
 * Placeholder that `picked()` and `getShape()` return instead of null; `isVoid` is true and its
 * two-argument `draw` does nothing.
 */
package com.solrevio.decorator;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

public class VoidShape extends Shape {
	public VoidShape(Drawable d) {
		super(d);
	}
	public void draw(Canvas c, Paint paint) {
	}
	@Override
	public boolean isVoid() {
		return true;
	}
}
