/*
 * Stamp element that passes its drawable and mode straight to `EmbeddedShape`.
 */
package com.solrevio.decorator;

import android.graphics.drawable.Drawable;

public class StampShape extends EmbeddedShape{

    public StampShape(Drawable d, int mode) { 
        super(d, mode);
    }
}
