/*
 * Reports a menu click: the view, its index, and whether the selection changed.
 */
package com.solrevio.widget;

import android.view.View;

public interface OnMenuButtonGroupListener {
	public void onMenuClicked(View view, int idx,boolean on);
}
