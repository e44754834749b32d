/*
 * Feeds a calendar grid with one cell per DayInfo in the supplied list, building each cell from a
 * holder that caches its views so recycled cells skip the lookups. A cell shows the day number
 * plus memo, picture and appointment icons, and its colours depend on whether the day is in the
 * shown month, is the selected position, or is today. Cell size and font are applied only when a
 * cell is first inflated, so setCellWidth and setCellHeight must be called before the grid builds
 * its views. setPosition marks the selected cell; -2 matches no position, so nothing starts
 * selected.
 */
package com.solrevio.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrevio.data.DayInfo;
import com.solrevio.sonic.R;

import java.util.ArrayList;
import java.util.Calendar;

public class CalendarAdapter extends BaseAdapter {

	/** Entire day data */
	private ArrayList<DayInfo> mDayInfoList = null;
	private LayoutInflater mInflater;
	private Context mContext;
	/** Text size */
	private float mFont = 0f;
	/** Listview layout info */
	private int mLayout;
	/** Select number */
	private int selectedElement = -2;
	/** Day width */
	private int mCellWidth = 10;
	/** Day height */
	private int mCellHeight = 10;
	/** Calendar data */
	private Calendar mToday = null;

	/**
	 * The inflater comes from the given context, so that context must stay valid for the adapter's
	 * lifetime.
	 */
	public CalendarAdapter(Context context, int layout, ArrayList<DayInfo> dayInfoList, float font) {

		mContext = context;
		mDayInfoList = dayInfoList;
		mLayout = layout;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mFont = font;
		// Today is captured once here; an adapter kept past midnight still highlights the previous
		// day.
		mToday = Calendar.getInstance();
	}

	public void setCellWidth(int width) {
		mCellWidth = width;
	}

	public void setCellHeight(int height) {
		mCellHeight = height;
	}

	@Override
	public int getCount() {
		return mDayInfoList.size();
	}

	@Override
	public DayInfo getItem(int position) {
		return mDayInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every position reports id 0, so item ids cannot tell cells apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		DayViewHolder dayViewHolder;
		// The entry may be null, and the cell is then returned without being updated.
		DayInfo day = mDayInfoList.get(position);

		if (convertView == null) {
			// Inflated without a parent, so the layout params are set explicitly below.
			convertView = mInflater.inflate(mLayout, null);
			int cellWidth = mCellWidth;
			int cellHeight = mCellHeight;

			// Padding scales with cell height, e.g. a 140 px cell gives 10 px on each side.
			int textPadding = (int) (cellHeight / 14.f);

			convertView.setLayoutParams(new AbsListView.LayoutParams(cellWidth, cellHeight));

			dayViewHolder = new DayViewHolder();
			dayViewHolder.llBackground = (LinearLayout) convertView.findViewById(R.id.day_cell_ll_background);
			dayViewHolder.tvDay = (TextView) convertView.findViewById(R.id.day_cell_tv_day);
			dayViewHolder.tvDay.setPadding(textPadding, textPadding, textPadding, textPadding);
			dayViewHolder.tvDay.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont);

			dayViewHolder.llAppoint = (LinearLayout) convertView.findViewById(R.id.calendar_item_appoint);
			dayViewHolder.llPicture = (LinearLayout) convertView.findViewById(R.id.calendar_item_picture);
			dayViewHolder.llMemo = (LinearLayout) convertView.findViewById(R.id.calendar_item_memo);

			convertView.setTag(dayViewHolder);
		} else {
			// A recycled cell keeps its original size and padding even if setCellWidth or
			// setCellHeight changed since.
			dayViewHolder = (DayViewHolder) convertView.getTag();
		}

		// If there is no available date at the position, return a void view
		if (day != null) {

			// Display date, background, font color per date.
			dayViewHolder.tvDay.setText(day.getTextDay());

			// Each icon is reset to no background when absent, because a recycled cell would
			// otherwise keep the previous day's icons.
			if (day.isWritten()) {
				dayViewHolder.llMemo.setBackgroundResource(R.drawable.dr_ic_memo);
			} else {
				dayViewHolder.llMemo.setBackgroundResource(0);
			}

			if (day.hasPicture()) {
				dayViewHolder.llPicture.setBackgroundResource(R.drawable.dr_ic_picture_on);
			} else {
				dayViewHolder.llPicture.setBackgroundResource(0);
			}

			if (day.hasAlarm()) {
				dayViewHolder.llAppoint.setBackgroundResource(R.drawable.dr_ic_appoint_on);
			} else {
				dayViewHolder.llAppoint.setBackgroundResource(0);
			}

			// Selection overrides today's colouring; a selected cell also swaps any visible icon
			// for its variant with the _s suffix.
			if (day.isInMonth()) {
				if (selectedElement == position) {

					dayViewHolder.llBackground.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.dr_grid_selector));
					dayViewHolder.tvDay.setTextColor(Color.WHITE);
					if (day.isWritten()) {
						dayViewHolder.llMemo.setBackgroundResource(R.drawable.dr_ic_memo_on_s);
					}

					if (day.hasPicture()) {
						dayViewHolder.llPicture.setBackgroundResource(R.drawable.dr_ic_picture_on_s);
					}

					if (day.hasAlarm()) {
						dayViewHolder.llAppoint.setBackgroundResource(R.drawable.dr_ic_appoint_on_s);
					}

				} else {
					// Calendar.MONTH is zero-based, so 1 is added; a match therefore requires
					// day.month to count from 1.
					if (mToday.get(Calendar.YEAR) == day.year && mToday.get(Calendar.MONTH) + 1 == day.month && mToday.get(Calendar.DAY_OF_MONTH) == day.day) {

						dayViewHolder.tvDay.setTextColor(Color.rgb(242, 109, 125));

						// The underline wraps the text just set, covering the whole day number.
						SpannableString spanString = new SpannableString(dayViewHolder.tvDay.getText());
						UnderlineSpan underLine = new UnderlineSpan();

						spanString.setSpan(underLine, 0, spanString.length(), 0);
						dayViewHolder.tvDay.setText(spanString);

					} else {
						dayViewHolder.tvDay.setTextColor(Color.rgb(58, 58, 58));
					}
					dayViewHolder.llBackground.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.outline));
				}

			} else {
				// View non-monthly date

				if (selectedElement == position) {
					dayViewHolder.llBackground.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.dr_grid_selector));
					dayViewHolder.tvDay.setTextColor(Color.WHITE);
					if (day.isWritten()) {
						dayViewHolder.llMemo.setBackgroundResource(R.drawable.dr_ic_memo_on_s);
					}

					if (day.hasPicture()) {
						dayViewHolder.llPicture.setBackgroundResource(R.drawable.dr_ic_picture_on_s);
					}

					if (day.hasAlarm()) {
						dayViewHolder.llAppoint.setBackgroundResource(R.drawable.dr_ic_appoint_on_s);
					}
				} else {

					// Days outside the shown month get light grey text unless selected.
					dayViewHolder.llBackground.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.outline));
					dayViewHolder.tvDay.setTextColor(Color.rgb(196, 196, 196));
				}

			}

		}

		return convertView;
	}

	/**
	 * Only stores the index; cells already on screen change once the grid redraws them, for
	 * example after notifyDataSetChanged.
	 */
	public void setPosition(int position) {
		selectedElement = position;
	}

	/**
	 * Caches a cell's child views; it is stored as the cell's tag and read back when the cell is
	 * recycled.
	 */
	public class DayViewHolder {

		public LinearLayout llBackground;
		public TextView tvDay;
		public LinearLayout llAppoint;
		public LinearLayout llPicture;
		public LinearLayout llMemo;
	}
}
