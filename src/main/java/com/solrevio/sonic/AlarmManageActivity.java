/*
 * Shows the saved alarms as a list and lets the user delete one, open its detail screen, add a new
 * one or switch to another tab. onCreate reads the alarm rows into mDataList, and the inner
 * AlarmAdapter holds that same list, so the row buttons change the data the activity sees. The
 * isReady flag is true only between onResume and onPause, and it gates tab switches and row
 * actions so that one tap cannot start two of them. Leaving the screen starts the target activity,
 * clears view references with clean() and finishes this one. Confirming the quit dialog leads to
 * exit(), which schedules a splash restart and kills the process.
 */
package com.solrevio.sonic;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solrevio.data.AlarmData;
import com.solrevio.util.Utils;
import com.solrevio.widget.CustomDialog;
import com.solrevio.widget.FlatButton;
import com.solrevio.widget.MenuButton;
import com.solrevio.widget.MenuButtonGroup;
import com.solrevio.widget.OnMenuButtonGroupListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * class method
 * - use MenuButtonGroup class
 * - use CustomDialog class
 * - use FlatButton class
 *
 * @see MenuButtonGroup
 * @see CustomDialog
 * @see FlatButton
 */
public class AlarmManageActivity extends Activity {

	/**
	 * Supplies the base font size, screen height and list percentages, the shared menuIndex and
	 * the data manager used throughout.
	 */
	private Applications application;

	// constant
	final static int DLG_QUIT = 0;

	// size variable
	float mFont = 0;

	// flag variable
	boolean isReady = false;

	// view variable
	TextView tvTitle = null;
	MenuButtonGroup menu = null;
	CustomDialog dialog = null;
	MenuButton btnNew = null;

	// listview
	ListView mListView = null;
	/**
	 * Built over mDataList itself, so removing an entry from mDataList and calling
	 * notifyDataSetChanged is enough to update the rows.
	 */
	AlarmAdapter adapter;
	private ArrayList<AlarmData> mDataList = new ArrayList<AlarmData>();


	// string variables
	String msgDelete = "";

	//access point
	int mCallerActivity = Applications.ID_SCR_SETTING;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarmmanage);

		application = (Applications) getApplication();

		Intent it = getIntent();
		// The caller id defaults to the settings screen. It is forwarded to AlarmActivity and
		// AlarmDetailActivity and decides where the back key goes.
		mCallerActivity = it.getIntExtra("screen_id", Applications.ID_SCR_SETTING);

		// get size information
		mFont = application.getFontPx();

		menu = (MenuButtonGroup) findViewById(R.id.menugroup_al);
		menu.setActionListenable(true);
		// Menu text is 95% of the base font size.
		menu.changeLayout(R.layout.menu_mn_norm, (int) (mFont * 0.95));

		// Alarm management sits under the settings tab, so that tab is forced into focus whatever
		// menuIndex held before.
		application.menuIndex = Applications.TAB_SETTING;
		menu.setUniqueFocus(application.menuIndex);
		menu.setOnMenuButtonGroupListener(new OnMenuButtonGroupListener() {
			@Override
			public void onMenuClicked(View sender, int id, boolean changed) {
				// Quit opens the dialog even when isReady is false. Other tabs record the new
				// index at once but only navigate while ready, and clearing the flag first makes a
				// second tap before finish() do nothing.
				if (id == Applications.TAB_QUIT) {
					showDialog(DLG_QUIT);
				} else {
					application.menuIndex = id;
					if (isReady) {
						isReady = false;
						switch (id) {
							case Applications.TAB_MAIN:
								move(SonicActivity.class);
								break;
							case Applications.TAB_ALBUM:
								move(HistoryActivity.class);
								break;
							case Applications.TAB_GROWTH:
								move(GrowthActivity.class);
								break;
							case Applications.TAB_DIARY:
								move(DiaryActivity.class);
								break;
							case Applications.TAB_SETTING:
								move(SettingActivity.class);
								break;
							default:
								break;
						}
					}
				}
			}
		});

		tvTitle = (TextView) findViewById(R.id.title_al);
		// Title size is the base font times the title weight times 0.9, given in pixels.
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (mFont * Applications.FONT_WEIGHT_TITLE * 0.9));

		btnNew = (MenuButton)findViewById(R.id.btn_addalarm_am);
		btnNew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The caller id is passed on so the new-alarm flow can return to the same origin,
				// and this screen finishes instead of staying underneath.
				Intent intent = new Intent(AlarmManageActivity.this, AlarmActivity.class);
				intent.putExtra("screen_id",mCallerActivity);
				startActivity(intent);
				overridePendingTransition(0, 0);
				clean();
				finish();
				System.gc();

			}
		});
		polishUi();

		msgDelete = getResources().getString(R.string.cf_btn_delete);

		// Filled before the adapter is built, so the first layout pass already has rows.
		readAlarmFromDb();

		adapter = new AlarmAdapter(this, R.layout.alarmmanage_item, mDataList);
		adapter.setFont(mFont * Applications.FONT_WEIGHT_LIST);
		// Row height is screen height times a percentage; for example, a 1920 px screen at 0.1
		// gives 192 px rows.
		adapter.setRowSize((int) (application.scrHeight * application.listElementHeightPercent));

		mListView = (ListView) findViewById(R.id.listview_ft);
		mListView.setAdapter(adapter);
		mListView.setDivider(getResources().getDrawable(android.R.color.transparent));
		mListView.setSelector(android.R.color.transparent);
		mListView.setDividerHeight((int) (application.scrHeight * application.listDividerHeightPercent));
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		// block scrolling while the list has fewer than 8 alarms
		mListView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Only ACTION_MOVE is consumed, so taps still reach the rows. With fewer than 8
				// alarms, returning true swallows the drag and the list does not scroll. With 8 or
				// more, or once clean() has nulled the list, it returns false and scrolling works
				// normally.
				if (event != null && event.getAction() == MotionEvent.ACTION_MOVE) {

					if (mDataList != null && (mDataList.size() < 8)) {

						return true;

					} else {

						return false;

					}

				} else {
					return false;
				}
			}

		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		isReady = true;
	}

	@Override
	protected void onPause() {
		isReady = false;
		super.onPause();
	}
	
	/**
	 * Rows whose timestamp Utils.timestampToDate cannot turn into a Date are skipped. An alarm
	 * counts as valid only if its time is strictly after now, so an alarm set for exactly now is
	 * shown as expired.
	 */
	private void readAlarmFromDb() {
		mDataList.clear();
		
		Cursor c = application.getDataManager().queryAlarmActiveFirst();
		long now = System.currentTimeMillis();

		for (c.moveToFirst(); c.isAfterLast() == false; c.moveToNext()) {
			String stringdate = c.getString(c.getColumnIndex("alarm_set_date"));
			int state = c.getInt(c.getColumnIndex("alarm_state"));
			int alarmId = c.getInt(c.getColumnIndex("_id"));
			Date dDate = Utils.timestampToDate(stringdate);
			if (dDate != null) {
				AlarmData data = new AlarmData(dDate,alarmId,state);
				data.setValid(!(now>= dDate.getTime()));
				mDataList.add(data);	
			}

		}
		c.close();
	}
	
	private void polishUi() {

	}

	@Override
	public void onBackPressed() {
		// Only ID_SCR_MAIN sends the user back to the main screen; every other caller id goes to
		// settings.
		if (mCallerActivity==Applications.ID_SCR_MAIN) {
			move(SonicActivity.class);
		} else {
			move(SettingActivity.class);
		}
	}

	public void mOnClick(View v) {
		v.getId();
	}

	/**
	 * control flow when activity is changed
	 *  : go to another activity with this java class and xml layout
	 *  : finish this class
	 *  : clear class variable for memory
	 * @param 	{ Class<?>}
	 *            : class type for activity
	 */
	private void move(Class<?> klass) {
		// A null class means finish without starting anything; exit() relies on this.
		if (klass != null) {
			Intent intent = new Intent(this, klass);
			startActivity(intent);
			overridePendingTransition(0, 0);
		}

		// clean() runs before finish() so the view and list references are dropped as the activity
		// leaves.
		clean();
		finish();
		System.gc();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * clear class variable for memory
	 */
	protected void clean() {
		// After this call mDataList and the views are null, so it may only run when the activity
		// is leaving. Dismiss handlers check menu for null for this reason.
		tvTitle = null;
		menu = null;

		btnNew = null;

		mListView = null;
		adapter = null;
		this.mDataList = null;

		System.gc();
	}

	/* begin for dialog ***************************************************************************************************/

	/**
	 * create  CustomDialog
	 * IF "DLG_QUIT" : dialog for exiting the application
	 *
	 * @see CustomDialog
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog creates this dialog once per id and reuses it, so the dismiss listener is
		// attached only once.
		final Dialog dlg;

		switch (id) {
			case DLG_QUIT:
				dialog = new CustomDialog(AlarmManageActivity.this, R.style.MyDialogTheme);
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialogInterface) {

						// Only the OK button leads to exit(). Any other dismissal moves focus back
						// to the tab stored in menuIndex so the quit tab does not stay
						// highlighted.
						if (dialog != null) {
							if (dialog.buttonState == CustomDialog.BUTTON_OK) {
								if (menu != null) {
									menu.setUniqueFocus(Applications.TAB_QUIT);
								}
								exit();
							} else {
								if (menu != null) {
									menu.setUniqueFocus(application.menuIndex);
								}
							}
						}
					}
				});
				dlg = dialog;
				break;
			default:
				// Ids other than DLG_QUIT fall back to the default handling.
				dlg = super.onCreateDialog(id);
		}
		return dlg;
	}

	/**
	 * exit application and schedule a restart of the splash activity
	 */
	private void exit() {
		// Finishes the activity and releases application resources before the restart is
		// scheduled.
		move(null);
		application.release();
		Log.d("1111", "AlarmManagerActivity");
		// restart init activity for splash
		Intent intent = new Intent(AlarmManageActivity.this, SplashActivity.class);
		intent.putExtra("request-background", true);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent and replaces
		// its extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(
				getApplicationContext(), 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// RTC fires on wall-clock time INTERVAL_RESTART milliseconds from now and does not wake a
		// sleeping device. It must be registered before the process is killed below.
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + Applications.INTERVAL_RESTART, pendingIntent);

		// exit
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/* end for dialog ***************************************************************************************************/

	/**
	 * adapter class for alarm ListView
	 */
	public class AlarmAdapter extends BaseAdapter {

		LayoutInflater inflater;
		ArrayList<AlarmData> arSrc;
		int layout;
		/**
		 * Holds whichever row holder getView handled last; it is reassigned on every call.
		 */
		ViewHolder wrapper = null;
		/**
		 * Formats the date, then three spaces, an AM/PM marker and a 12-hour time.
		 */
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd   a hh:mm");
		/**
		 * These defaults apply only until onCreate calls setFont and setRowSize.
		 */
		public float mFont = 24.0F;
		public int mRowSize = 24;

		/**
		 * constructor
		 *
		 * @param context
		 * @param resource
		 * @param objects
		 */
		public AlarmAdapter(Context context, int resource, ArrayList<AlarmData> objects) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			arSrc = objects;
			layout = resource;
		}

		/**
		 * @return array size
		 */
		@Override
		public int getCount() {
			return arSrc.size();
		}

		/**
		 * @param position
		 *            : index of array
		 * @return data
		 */
		@Override
		public AlarmData getItem(int position) {
			return arSrc.get(position);
		}

		/**
		 * @param position
		 *            : index of array
		 * @return position
		 */
		@Override
		public long getItemId(int position) {
			// The id is simply the position, so it changes when an earlier row is deleted.
			return position;
		}

		/**
		 * get view
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// New rows are inflated, sized to mRowSize and tagged with a holder; recycled rows
			// reuse the holder from their tag. Listeners and position tags are reset on every call
			// because a recycled view may now show another position.
			View row = convertView;

			if (row == null) {
				row = inflater.inflate(layout, parent, false);
				wrapper = new ViewHolder(row);
				row.setTag(wrapper);

				AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mRowSize);
				row.setLayoutParams(lp);
				wrapper.getDateTime().setTextColor(Color.rgb(33, 40, 54));
				wrapper.getDateTime().setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (mFont * 0.9));
			} else {
				wrapper = (ViewHolder) row.getTag();
			}

			// The position is stored on the button and read back when it is clicked, rather than
			// captured, so the value reflects the last binding.
			wrapper.getErase().setTag(position);
			wrapper.getErase().setValue(msgDelete);
			wrapper.getErase().setFontPx(mFont * 0.9f);
			wrapper.getErase().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Deletion runs in this order: cancel the scheduled alarm, delete the alarm
					// record, delete the diary entry keyed by the alarm's yyyyMMdd date, then
					// remove the list entry. The bounds check drops clicks whose stored position
					// no longer exists.
					if (isReady) {
						isReady = false;
						final int pos = (int)v.getTag();
						Log.d("1111","pos :" + pos+" :"+mDataList.size());
						if (pos>=0 && pos < mDataList.size()) {
							SimpleDateFormat diaryDateFormat = new SimpleDateFormat("yyyyMMdd");
							int alarmId= mDataList.get(pos).alarmId;
							AlarmActivity.unregisterAlarm(getApplicationContext(), alarmId);
							application.getDataManager().deleteAlarm(alarmId);
							// This must run before remove(pos), because afterwards pos points at
							// the next alarm.
							application.getDataManager().deleteAlarmFromDiary(diaryDateFormat.format(mDataList.get(pos).alarmDate));
							mDataList.remove(pos);
							
							adapter.notifyDataSetChanged();
							mListView.invalidate();
						}

						isReady = true;
					}
				}
			});

			wrapper.getDateTime().setTag(position);
			wrapper.getDateTime().setText(dateFormat.format(getItem(position).alarmDate));
			wrapper.getDateTime().setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Opens the detail screen on finger-up only. The listener returns true for
					// every event, so the text view consumes the whole gesture.
					if (isReady && event.getAction() == MotionEvent.ACTION_UP) {
						isReady = false;
						int pos = (int)v.getTag();

						Log.d("alarmlog","pos :" + pos +" :"+mDataList.size());
						if (pos>=0 && pos < mDataList.size()) {
							SimpleDateFormat diaryDateFormat = new SimpleDateFormat("yyyyMMdd");
							int alarmId= mDataList.get(pos).alarmId;
							Intent intent = new Intent(AlarmManageActivity.this, AlarmDetailActivity.class);
							// The detail screen gets the alarm date as yyyyMMdd, the alarm id and
							// the original caller id.
							intent.putExtra("date",diaryDateFormat.format(getItem(pos).alarmDate));
							intent.putExtra("alarmId",alarmId);
							intent.putExtra("screen_id",mCallerActivity);
							startActivity(intent);
							overridePendingTransition(0, 0);
							clean();
							finish();
							System.gc();

						}

						isReady = true;
					}
					return true;
				}
			});

			// The colour is set on every bind because a recycled row may still carry the grey of
			// an expired alarm.
			if (getItem(position).isValid()) {
				wrapper.getDateTime().setTextColor(Color.rgb(33, 40, 54));
			} else {
				wrapper.getDateTime().setTextColor(Color.rgb(150, 150, 150));
			}


			return row;
		}

		/**
		 * set Font Size
		 *
		 * @param font
		 */
		public void setFont(float font) {
			this.mFont = font;
		}

		/**
		 * set Row Size of setting list
		 *
		 * @param size
		 */
		public void setRowSize(int size) {
			this.mRowSize = size;
		}


		/**
		 * holder for the views of an alarm row
		 */
		public class ViewHolder {
			View baseView;
			TextView tvDateTime = null;
			FlatButton btnErase = null;

			ViewHolder(View base) {
				this.baseView = base;
			}

			/**
			 * Both lookups are lazy and cached, so findViewById runs at most once per row view.
			 */
			TextView getDateTime() {
				if (tvDateTime == null) {
					tvDateTime = (TextView) baseView.findViewById(R.id.tv_am_datetime);
				}
				return tvDateTime;
			}

			FlatButton getErase() {
				if (btnErase == null) {
					btnErase = (FlatButton) baseView.findViewById(R.id.btn_fe_delete);
				}
				return btnErase;
			}
		}
	}
}
