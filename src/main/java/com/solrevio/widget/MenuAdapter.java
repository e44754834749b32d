/*
 * Adapts a list of MenuItem objects to list rows inflated from a given layout, each showing the
 * item's icon resource and title. Rows are reused through a ViewHolder stored as the row tag. The
 * row height and label pixel size are applied only when a row is first inflated, so setFont and
 * setRowSize affect only rows created afterwards.
 */
package com.solrevio.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrevio.sonic.R;

import java.util.ArrayList;

public class MenuAdapter extends BaseAdapter{
	public Context mContext;
	LayoutInflater inflater;
	/**
	 * Held by reference; getCount and getView read it on each call.
	 */
	ArrayList<MenuItem> arSrc;
	int layout;
	ViewHolder wrapper = null;
	public float mFont = 24.0f;
	public int mRowSize = 24;
	
	public MenuAdapter(Context context, int alayout, ArrayList<MenuItem> aarSrc) {
		mContext = context;
		inflater = (LayoutInflater) context.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		arSrc = aarSrc;
		layout = alayout;
	}

	public int getCount() { 
			return arSrc.size(); 	
	}


	/**
	 * Returns the item's title string rather than the MenuItem.
	 */
	public Object getItem(int position) {
		return arSrc.get(position).title;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;

		if (row == null) {
			row = inflater.inflate(layout, parent, false);
			wrapper = new ViewHolder(row);
			row.setTag(wrapper);
			// AbsListView.LayoutParams is used because the parent is a list view.
			AbsListView.LayoutParams p = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mRowSize);
			row.setLayoutParams(p);
			wrapper.getLabel().setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont);
		} else {
			wrapper = (ViewHolder) row.getTag();
		}
		
		wrapper.getIcon().setImageResource(arSrc.get(position).icon);
		wrapper.getLabel().setText(arSrc.get(position).title);
		
		return row;
	}

	public void setFont(float font) {
		mFont = font;
	}
	public void setRowSize(int size) {
		mRowSize = size;
	}

	
/*******************
 *  Caches the icon and label views of a row
*******************/
	public class ViewHolder {
		/**
		 * Both views are looked up by id on first access and cached for later rebinding.
		 */
		ImageView icon = null;
		TextView label = null;
		View baseView;
		
		ViewHolder(View base) { this.baseView = base; }
		
		TextView getLabel() {
			if(label == null) {
				label = (TextView) baseView.findViewById(R.id.category_hl_item_text);
			}
			return(label);
		}
		ImageView getIcon() {
			if(icon == null) {
				icon = (ImageView) baseView.findViewById(R.id.category_hl_item_img);
			}
			return(icon);
		}
	}
}
