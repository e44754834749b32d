package com.solrevio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

// INTERIM shell: issue 5 writes it.
public class HorizontialListView extends AdapterView<ListAdapter> {
	ListAdapter adapter;
	public HorizontialListView(Context context, AttributeSet attrs) { super(context, attrs); }
	public ListAdapter getAdapter() { return adapter; }
	public void setAdapter(ListAdapter a) { adapter = a; }
	public View getSelectedView() { return null; }
	public void setSelection(int position) { }
	public void scrollTo(int x) { }
}
