/*
 * MenuButtonGroup under another type name, adding no behavior of its own.
 */
package com.solrevio.widget;

import android.content.Context;
import android.util.AttributeSet;

public class SeekControl extends MenuButtonGroup {

	public SeekControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
