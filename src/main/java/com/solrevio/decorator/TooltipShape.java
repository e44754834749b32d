/*
 * Tooltip element; `Shape.create` always builds it with mode -1.
 */
package com.solrevio.decorator;

import android.graphics.drawable.Drawable;

public class TooltipShape extends EmbeddedShape {

	public TooltipShape(Drawable d, int mode) {
		super(d, mode);
	}
}
