/*
 * Adds no behaviour of its own and only passes its drawable to the Shape constructor.
 */
package com.solrevio.decorator;

import android.graphics.drawable.Drawable;

/**
 * Built by Shape.create for ID_SHAPE_CLIP: the clipping selection.
 */
public class ClipShape extends Shape {

    public ClipShape(Drawable d) {
        super(d);
    }
}
