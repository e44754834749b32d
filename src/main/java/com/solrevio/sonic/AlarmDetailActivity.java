/*
 * Lets the user create or edit one alarm for the day passed in as "date" (yyyyMMdd), choosing a
 * time and one or more advance-notice options. onCreate builds the screen and, when an "alarmId"
 * extra is present, loads the saved time and checked options from the data manager. Saving goes
 * through trySetAlarm, which computes one notification time per checked option, writes the alarm
 * with its notifications, and registers each stored notification row with the system under its row
 * id. Every exit goes through move, which forwards "screen_id" and finishes this activity.
 */
package com.solrevio.sonic;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.solrevio.data.AlarmData;
import com.solrevio.data.NotiData;
import com.solrevio.util.Utils;
import com.solrevio.widget.CustomDialog;
import com.solrevio.widget.FlatButton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

public class AlarmDetailActivity extends Activity {

	/**
	 * Base font size in pixels from the application; every text size here is this value times a
	 * fixed factor.
	 */
	float mFont = 0;
	private Applications application;

	// 선택된 날짜의 알람 세팅
	TimePicker tpTime = null;
	ArrayList<NotiOption> notiOptions = null;

	// 알람으로 부터 얼마전에 울릴지 설정
	private int[] option2Minute = { 60, 120, 180, 360, 60 * 24, 60 * 24 * 3 };

	FlatButton btnSave = null;
	FlatButton btnCancel = null;
	/**
	 * Target day as yyyyMMdd; trySetAlarm appends HHmmss to it, so it must keep exactly that
	 * shape.
	 */
	String mDate = null;
	/**
	 * -1 means a new alarm; after a successful insert it holds the new row id, which later
	 * notification queries use.
	 */
	int mAlarmId = -1;
	boolean mIsNewInsert = true;
	boolean isKor = false;

	/**
	 * Forwarded by move as "screen_id" and used by save to pick the screen to return to.
	 */
	int mCallerActivity = Applications.ID_SCR_SETTING;

	CustomDialog dialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_detail);

		application = (Applications) getApplication();

		Intent intent = getIntent();
		mDate = intent.getStringExtra("date");

		mAlarmId = intent.getIntExtra("alarmId", -1);
		// Edit mode is decided only by whether an alarm id was passed.
		mIsNewInsert = (mAlarmId == -1) ? true : false;
		mCallerActivity = intent.getIntExtra("screen_id", Applications.ID_SCR_SETTING);

		Log.d("padosori", "mDate : " + mDate);
		Log.d("padosori", "mAlarmId : " + mAlarmId);
		Log.d("padosori", "mIsNewInsert : " + mIsNewInsert);

		mFont = application.getFontPx();

		TextView tvTitle = (TextView) findViewById(R.id.title_alarm_detail);
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont * Applications.FONT_WEIGHT_TITLE);

		TextView tvDate = (TextView) findViewById(R.id.tv_alarm_detail_date);
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		String sDate = "";
		try {
			Date date = df.parse(mDate);
			// True for the plain Korean language locale and for Korean as used in Korea, compared
			// ignoring case.
			isKor = application.locale.toString().equalsIgnoreCase(
					Locale.KOREAN.toString())
					|| application.locale.toString().equalsIgnoreCase(
							Locale.KOREA.toString());

			if (isKor)
				sDate = Utils.date2String(date, "yyyy년 M월 d일 EEE요일",
						Locale.KOREAN);
			else
				sDate = Utils.date2String(date, "EEE, MMM d, yyyy",
						Locale.ENGLISH);
		} catch (ParseException e) {
			e.printStackTrace();
			// Fallback shows the raw digits as yyyy-MM-dd and needs at least eight characters.
			sDate = mDate.substring(0, 4) + "-" + mDate.substring(4, 6) + "-"
					+ mDate.substring(6, 8);
		}
		tvDate.setText(sDate);
		tvDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont * 1.15f);

		TextView tvNotiTimeLabel = (TextView) findViewById(R.id.tv_alarm_detail_noti_time_label);
		tvNotiTimeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				mFont * 1.15f * 1.2f);

		// List order is significant: position i pairs with option2Minute[i] and is the value
		// stored and read back as noti_option, so it must stay 0 to 5.
		notiOptions = new ArrayList<NotiOption>();
		notiOptions.add(new NotiOption(
				(ImageView) findViewById(R.id.iv_alarm_detail_noti_time_0),
				(TextView) findViewById(R.id.tv_alarm_detail_noti_time_0),
				R.id.ll_alarm_detail_noti_time_0, false));
		notiOptions.add(new NotiOption(
				(ImageView) findViewById(R.id.iv_alarm_detail_noti_time_1),
				(TextView) findViewById(R.id.tv_alarm_detail_noti_time_1),
				R.id.ll_alarm_detail_noti_time_1, false));
		notiOptions.add(new NotiOption(
				(ImageView) findViewById(R.id.iv_alarm_detail_noti_time_2),
				(TextView) findViewById(R.id.tv_alarm_detail_noti_time_2),
				R.id.ll_alarm_detail_noti_time_2, false));
		notiOptions.add(new NotiOption(
				(ImageView) findViewById(R.id.iv_alarm_detail_noti_time_3),
				(TextView) findViewById(R.id.tv_alarm_detail_noti_time_3),
				R.id.ll_alarm_detail_noti_time_3, false));
		notiOptions.add(new NotiOption(
				(ImageView) findViewById(R.id.iv_alarm_detail_noti_time_4),
				(TextView) findViewById(R.id.tv_alarm_detail_noti_time_4),
				R.id.ll_alarm_detail_noti_time_4, false));
		notiOptions.add(new NotiOption(
				(ImageView) findViewById(R.id.iv_alarm_detail_noti_time_5),
				(TextView) findViewById(R.id.tv_alarm_detail_noti_time_5),
				R.id.ll_alarm_detail_noti_time_5, false));
		for (NotiOption option : notiOptions) {
			option.tvTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont * 1.3f);
			option.ivCheckbox.setImageResource(R.drawable.cb_alarm_detail_uncheck);

			LinearLayout llTouchArea = (LinearLayout) findViewById(option.llTouchAreaId);
			llTouchArea.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// The listener consumes every event but toggles only on release; v is the
					// touched layout, so its id matches llTouchAreaId.
					if (event.getAction() == MotionEvent.ACTION_UP) {
						toggleNotiOptionState(v.getId());
					}
					return true;
				}
			});
		}

		tpTime = (TimePicker) findViewById(R.id.tp_alarm_detail);

		FlatButton btnSave = (FlatButton) findViewById(R.id.btn_save_alarm_detail);
		btnSave.setFontPx(mFont * 1.15f);
		btnSave.setValue(getResources().getString(R.string.ed_save));
		btnSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no option checked, pressing save does nothing and stays on the screen.
				boolean isNotiSet = isNotiOptionChecked();
				if (isNotiSet) {
					if (!trySetAlarm()) {
						showDialog(1);
					} else {
						if (mCallerActivity == Applications.ID_SCR_MAIN)
							move(SonicActivity.class);
						else
							move(AlarmManageActivity.class);
					}
				}
			}
		});

		FlatButton btnCancel = (FlatButton) findViewById(R.id.btn_cancel_alarm_detail);
		btnCancel.setFontPx(mFont * 1.15f);
		btnCancel.setValue(getResources().getString(R.string.cm_cancel));
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel goes back to the new-alarm screen for inserts and to the management
				// screen for edits.
				if (mIsNewInsert)
					move(AlarmActivity.class);
				else
					move(AlarmManageActivity.class);
			}
		});

		// Edit mode restores the checked options first, then the saved hour and minute from
		// alarm_set_date; only the cursor's first row is read.
		if (!mIsNewInsert) {
			setAlarmNotiFromDb();

			Log.d("padosori", "1");
			Cursor c = application.dataManager.queryAlarm(mAlarmId);
			Log.d("padosori", "2");
			if (c != null) {
				Log.d("padosori", "3");
				c.moveToFirst();
				Log.d("padosori", "4");
				{
					String sSetDate = c.getString(c
							.getColumnIndex("alarm_set_date"));
					Date date = Utils.timestampToDate(sSetDate);
					Log.d("padosori", "5");
					c.close();
					Log.d("padosori", "DB C_AL_SETDATE  : " + date.toString());
					tpTime.setCurrentHour(date.getHours());
					tpTime.setCurrentMinute(date.getMinutes());
				}
			}
		}
	}

	/**
	 * True as soon as one option is checked; with none checked it returns false.
	 */
	private boolean isNotiOptionChecked() {
		boolean result = false;
		for (int i = 0; i < notiOptions.size(); i++) {
			if (notiOptions.get(i).isChecked) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Returns false when nothing is checked, when a notification time has already passed, or when
	 * the database write fails. On success the alarm's notification rows are registered with the
	 * system.
	 */
	public boolean trySetAlarm() {
		boolean result = false;
		boolean isOptionChecked = isNotiOptionChecked();

		if (isOptionChecked) {
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");

			Calendar now = Calendar.getInstance();
			Log.d("padosori", "trySetAlarm : now : " + now.getTime().toString());
			HashSet<NotiData> notiData = new HashSet<NotiData>();
			notiData.clear();

			// Clearing focus is meant to commit a value still being edited in the picker before it
			// is read.
			tpTime.clearFocus();
			Calendar setDate = Calendar.getInstance();
			try {
				// For example, 9:30 in the picker appends "093000" to the date, giving nine-thirty
				// on that day.
				String sSetDate = mDate
						+ String.format("%02d%02d00",
								tpTime.getCurrentHour(),
								tpTime.getCurrentMinute());
				Log.d("padosori", "trySetAlarm : now : "
						+ now.getTime().toString());
				// If parsing fails, setDate keeps the current time, so every checked option falls
				// in the past and the method returns false.
				setDate.setTime(format.parse(sSetDate));
			} catch (ParseException e) {
				e.printStackTrace();
			}

			Log.d("padosori",
					"trySetAlarm : setDate : " + setDate.getTime().toString());

			for (int i = 0; i < notiOptions.size(); i++) {
				Log.d("padosori", "notiOptions.get(" + i + ").isChecked : "
						+ notiOptions.get(i).isChecked);

				if (notiOptions.get(i).isChecked) {
					Calendar c = (Calendar) setDate.clone();
					// Offsets are 1, 2, 3 and 6 hours, 1 day and 3 days; with a 9:30 alarm, option
					// 1 (120 minutes) notifies at 7:30 the same day and option 4 (1440 minutes) at
					// 9:30 the day before.
					c.add(Calendar.MINUTE, -option2Minute[i]);
					Log.d("padosori",
							"trySetAlarm : c : " + c.getTime().toString());
					// A single notification time already passed rejects the whole save, before
					// anything is written.
					if (now.after(c)) {
						showDialog(1);
						return false;
					} else {
						NotiData noti = new NotiData();
						noti.notiOption = i;
						noti.notiDate = c.getTime();
						noti.notiVibrate = 0;
						noti.notiSound = "";
						Log.d("padosori", "trySetAlarm : noti.notiOption : "
								+ noti.notiOption);
						Log.d("padosori", "trySetAlarm : noti.notiDate : "
								+ noti.notiDate);
						notiData.add(noti);
					}
				}
			}

			AlarmData alarmData = new AlarmData(setDate.getTime(), notiData);
			if (mIsNewInsert) {
				// The new row id replaces -1; -1 back from create means the insert failed.
				mAlarmId = (int) application.dataManager.create(alarmData);
				Log.d("padosori", "trySetAlarm : mIsNewInsert, mAlarmId : "
						+ mIsNewInsert + ", " + mAlarmId);
				if (mAlarmId == -1)
					return false;
			} else {
				Log.d("padosori", "trySetAlarm : mIsNewInsert : " + mIsNewInsert);

				// The old system registrations are dropped before the update, because the stored
				// notification rows may change.
				removeDbNotiFromSystem();
				alarmData.alarmId = mAlarmId;
				if (!application.dataManager.update(alarmData)) {
					// The stored rows get their system alarms back.
					addDbNoti2System();
					return false;
				}
			}

			// Registration reads the notification rows back from the database, so it uses their
			// stored ids rather than the in-memory set.
			addDbNoti2System();

			result = true;
		}
		return result;
	}

	private void addDbNoti2System() {
		applyDbNoti2System(true);
	}

	private void removeDbNotiFromSystem() {
		applyDbNoti2System(false);
	}

	/**
	 * Walks every notification row of mAlarmId and either registers a system alarm at its
	 * noti_date or unregisters it, using the row's _id as the key, so adding and removing always
	 * match by id. Rows with a negative id are skipped.
	 */
	private void applyDbNoti2System(boolean isAdd) {
		Cursor cursor = application.dataManager.queryAlarmNoti(mAlarmId);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			int no = cursor.getInt(cursor.getColumnIndex("_id"));
			String sNotiDate = cursor.getString(cursor
					.getColumnIndex("noti_date"));
			Date date = Utils.timestampToDate(sNotiDate);

			Log.d("padosori", "applyDbNoti2System : DataManager.C_NOTI_ID : "
					+ no);
			Log.d("padosori",
					"applyDbNoti2System : DataManager.C_NOTI_DATE : "
							+ date.toString());

			if (no >= 0) {
				if (isAdd) {
					Calendar cal = Calendar.getInstance();
					cal.setTime(date);
					Log.d("padosori", "applyDbNoti2System : isAdd : " + isAdd);
					Log.d("padosori",
							"applyDbNoti2System : cal : "
									+ cal.getTime().toString());
					Log.d("padosori", "applyDbNoti2System : registerAlarm : "
							+ no);
					AlarmActivity.registerAlarm(this, cal.getTimeInMillis(), no);
				} else {
					Log.d("padosori",
							"applyDbNoti2System : unregisterNoti : " + no);
					AlarmActivity.unregisterNoti(this, no);
				}
			}

			cursor.moveToNext();
		}
		cursor.close();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Marks each option listed in the stored noti_option values as checked; a value outside 0 to 5
	 * would fail on the list lookup.
	 */
	private void setAlarmNotiFromDb() {
		if (!mIsNewInsert) {
			Cursor c = application.getDataManager().queryAlarmNoti(mAlarmId);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				int no = c.getInt(c
						.getColumnIndex("noti_option"));
				Log.d("padosori", "setAlarmNotiFromDb  : C_NOTI_OPTION " + no);
				notiOptions.get(no).isChecked = true;
				notiOptions.get(no).ivCheckbox
						.setImageResource(R.drawable.cb_alarm_detail_check);

				c.moveToNext();
			}
			c.close();
		}
	}

	/**
	 * Flips the option whose touch-area id matches and updates its image; an unknown id changes
	 * nothing.
	 */
	private void toggleNotiOptionState(int id) {
		for (NotiOption option : notiOptions) {
			if (option.llTouchAreaId == id) {
				if (option.isChecked) {
					option.isChecked = false;
					option.ivCheckbox
							.setImageResource(R.drawable.cb_alarm_detail_uncheck);
				} else {
					option.isChecked = true;
					option.ivCheckbox
							.setImageResource(R.drawable.cb_alarm_detail_check);
				}
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		if (mIsNewInsert)
			move(AlarmActivity.class);
		else
			move(AlarmManageActivity.class);
	}

	/**
	 * Opens the given screen without a transition animation, passing the caller id along; this
	 * activity finishes even when klass is null.
	 */
	private void move(Class<?> klass) {
		if (klass != null) {
			Intent intent = new Intent(this, klass);
			intent.putExtra("screen_id", mCallerActivity);
			startActivity(intent);
			overridePendingTransition(0, 0);
		}
		finish();
		System.gc();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	protected void clean() {
		System.gc();
	}

	/**
	 * Holds the views of one notice option and its checked state; the touch-area id is what links
	 * a touch back to the option.
	 */
	private class NotiOption {
		ImageView ivCheckbox;
		TextView tvTime;
		int llTouchAreaId;
		Boolean isChecked;

		public NotiOption(ImageView iv, TextView tv, int llId, Boolean checked) {
			this.ivCheckbox = iv;
			this.tvTime = tv;
			this.llTouchAreaId = llId;
			this.isChecked = checked;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		// Dialog 1 is an OK-only message built from R.string.al_laterdate, shown when a
		// notification time is already past or the save fails.
		if (id == 1) {
			dialog = new CustomDialog(this, R.style.MyDialogTheme);
			dialog.setMode(CustomDialog.MODE_ONLY_OK);
			dialog.setText(this.getResources().getString(R.string.al_laterdate));
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					if (AlarmDetailActivity.this.dialog == null
							|| AlarmDetailActivity.this.dialog.buttonState != CustomDialog.BUTTON_OK) {
					}
				}

			});

			result = dialog;
		} else {
			result = super.onCreateDialog(id);
		}
		return result;
	}
}
