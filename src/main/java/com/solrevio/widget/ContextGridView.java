/*
 * A GridView that logs its context-menu and long-click callbacks without acting on them.
 */
package com.solrevio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.widget.GridView;

public class ContextGridView extends GridView implements View.OnLongClickListener, View.OnCreateContextMenuListener
{
	public ContextGridView(Context context, AttributeSet set)
	{
		super(context, set);
	}
	
	@Override
	protected void onCreateContextMenu(ContextMenu menu)
	{
		Log.d("1111", "onCreateContextMenu");
		super.onCreateContextMenu(menu);
	}

	@Override
	public boolean onLongClick(View v)
	{
		Log.d("1111", "onLongClick");
		// Returning false leaves the long click unconsumed, so other handling still runs.
		return false;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu,
			View v,
			ContextMenu.ContextMenuInfo menuInfo)
	{
		// Only logs; no menu items are added here.
		Log.d("1111", "onCreateContextMenu2");	

	}
}
