/*
 * Shows a six-week month grid for choosing an alarm date and marks the days that have stored
 * alarms or calendar records with an appointment. Tapping a day that is not in the past opens
 * AlarmDetailActivity with that day, then finishes this screen. The previous and next month
 * controls shift mCurCalendar, which is kept on day 1, and call getCalendar, which rebuilds
 * mDayList, reads the data manager and installs a new CalendarAdapter. Static helpers set and
 * cancel RTC_WAKEUP broadcasts to AlarmReceiver, keyed by request code, and check whether a given
 * time has already passed. All navigation goes through move, which clears fields and finishes the
 * activity.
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
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrevio.data.DayInfo;
import com.solrevio.util.Utils;
import com.solrevio.widget.CalendarAdapter;
import com.solrevio.widget.CustomDialog;
import com.solrevio.widget.MenuButtonGroup;
import com.solrevio.widget.OnMenuButtonGroupListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class AlarmActivity extends Activity {
	/**
	 * Matches the value Calendar.DAY_OF_WEEK reports for Sunday; getCalendar compares against it
	 * to lay out the first row.
	 */
	public static final int SUNDAY = 1;

	private Applications application;
	float mFont = 0f;
	/**
	 * True only between onResume and onPause, and cleared by the first accepted menu tap, so at
	 * most one tab navigation starts per resume.
	 */
	boolean isReady = false;

	final static int DLG_QUIT = 0;
	final static int DLG_ERR_INVALID_DATE = 1;
	final static int DLG_ERR_NO_SELECTION = 2;
	final static int DLG_CHECK_TIME = 3;
	final static int DLG_DATEPICKER = 4;

	final boolean enableRegisterToSystemCalendar = false;

	/** 제목 */
	TextView tvTitle = null;
	/** 메뉴버튼 */
	MenuButtonGroup menu = null;
	/** 다이얼로그 */
	CustomDialog dialog = null;
	/** 달력 제목 */
	TextView tvDateTitle = null;
	/** 전달달력 */
	ImageButton btnPrevMonth = null;
	/** 다음달력 */
	ImageButton btnNextMonth = null;
	/** 달력 */
	GridView gridview = null;
	/** 어댑터 */
	CalendarAdapter adapter = null;
	/** 현재월력 */
	Calendar mCurCalendar = null;

	/** 현재달력의 첫날 * */
	String mStartDate = null;
	/** 현재달력의 마지막 날 * */
	String mEndDate = null;

	/** Day정보 * */
	DayInfo mDayinfo = null;

	/** DateFormat * */
	SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
	/** 지정된 월의 모든일의 리스트 * */
	private ArrayList<DayInfo> mDayList = new ArrayList<DayInfo>();

	/** 오류 메시지 * */
	String mStrNoSelection = "";
	/**
	 * Filled from string resources in onCreate; mStrErrLaterDate is the text of the past-date
	 * dialog.
	 */
	String mStrErrLaterDate = "";
	String mStrErrCheckTime = "";
	String mStrErrCheckTimeBuffer = "";

	int mHour = 0;
	int mMinute = 0;

	/**
	 * Grid position of the last tapped cell, 0 to 41.
	 */
	int mSelectedPos = 0;

	/**
	 * Taken from the "screen_id" extra; it picks the back-button target and is forwarded unchanged
	 * to the detail screen.
	 */
	int mCallerActivity = Applications.ID_SCR_ALMG;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.alarm);

		application = (Applications) getApplication();
		mFont = application.getFontPx();

		Intent intent = getIntent();
		// Without the extra the screen behaves as if opened from the alarm management screen.
		mCallerActivity = intent.getIntExtra("screen_id", Applications.ID_SCR_ALMG);

		menu = (MenuButtonGroup) findViewById(R.id.menugroup_al);
		menu.setActionListenable(true);
		menu.changeLayout(R.layout.menu_mn_norm, (int) (mFont * 0.95));
		// Marks the setting tab as the focused one, since this screen belongs under it.
		application.menuIndex = Applications.TAB_SETTING;
		menu.setUniqueFocus(application.menuIndex);
		menu.setOnMenuButtonGroupListener(new OnMenuButtonGroupListener() {
			public void onMenuClicked(View v, int id, boolean isActive) {
				// id 순서
				// 0. EXIT
				// 1. SONIC
				// 2. HISTORY
				// 3. GROWTH
				// 4. DIARY
				// 5. SETTING
				if (id == Applications.TAB_QUIT) {
					showDialog(AlarmActivity.DLG_QUIT);
				} else {
					// The index is stored even when the tap is ignored; isReady is cleared before
					// move so a second quick tap cannot start a second activity.
					application.menuIndex = id;
					if (!isReady)
						return;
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
		});

		tvTitle = (TextView) findViewById(R.id.title_al);
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) ((mFont * Applications.FONT_WEIGHT_TITLE) * 0.9));

		polishUi();

		gridview = (GridView) findViewById(R.id.grid_calendar_al);
		gridview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Consuming ACTION_MOVE keeps the fixed 42-cell grid from scrolling, while down
				// and up events still reach the default handling, so item clicks keep working.
				if ((event != null) && (event.getAction() == MotionEvent.ACTION_MOVE)
						)
					return true;
				else
					return false;
			}
		});

		tvDateTitle = (TextView) findViewById(R.id.tv_datetitle_al);
		tvDateTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (mFont * 1.3));
		btnPrevMonth = (ImageButton) findViewById(R.id.btn_prev_month_al);
		btnNextMonth = (ImageButton) findViewById(R.id.btn_next_month_al);
		btnPrevMonth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// preCalendar changes the same Calendar object in place and returns it, so the
				// field keeps pointing at one instance.
				mCurCalendar = preCalendar(mCurCalendar);
				getCalendar(mCurCalendar);
			}
		});

		btnNextMonth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCurCalendar = nextCalendar(mCurCalendar);
				getCalendar(mCurCalendar);
			}
		});
		// 오류 메시지
		mStrNoSelection = getResources().getString(R.string.al_noselection);
		mStrErrCheckTime = getResources().getString(R.string.al_setalarm);
		mStrErrLaterDate = getResources().getString(R.string.al_laterdate);

		// The weekday header labels share the base font size.
		LinearLayout llDays = (LinearLayout) findViewById(R.id.ll_daylist_dr);
		int childCount = llDays.getChildCount();

		for (int i = 0; i < childCount; i++) {
			View ch = llDays.getChildAt(i);
			if (ch instanceof TextView) {
				TextView tv = (TextView) ch;
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont);
			}
		}

		// This is the same view as tvDateTitle, so this size replaces the 1.3 factor set earlier.
		TextView tvMonthTitle = (TextView) findViewById(R.id.tv_datetitle_al);
		tvMonthTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont * 1.15f);

		// Day 1 is required: getCalendar reads DAY_OF_WEEK as the weekday the month starts on, and
		// month shifts never clamp the day.
		mCurCalendar = Calendar.getInstance();
		mCurCalendar.set(Calendar.DATE, 1); // 1일로 바꿈
		getCalendar(mCurCalendar);

		// getCalendar above already built an adapter and set it on the grid; this builds another
		// one over the same mDayList and replaces it.
		adapter = new CalendarAdapter(AlarmActivity.this,
				R.layout.calendar_item_al, mDayList, mFont);

		// Cells are one eighth of the screen width; a 1232-pixel-high screen gets a slightly
		// taller ratio, about 114 px (1232 × 0.0926017 = 114.08), while for example 1280 ×
		// 0.0892017 gives 114.18, truncated to 114.
		adapter.setCellWidth((int) (application.scrWidth * 0.125f));
		if (application.scrHeight == 1232) {
			adapter.setCellHeight((int) (application.scrHeight * 0.0926017f));
		} else {
			adapter.setCellHeight((int) (application.scrHeight * 0.0892017f));
		}
		gridview.setAdapter(adapter);
		gridview.setOnItemClickListener(mItemClickListener);

		initUi();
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
	 * 초기 화면시 달력에서 오늘의 포지션 구함
	 * */
	@SuppressWarnings("deprecation")
	private int findPositionOfToday() {
		// Scans all 42 cells and parses each yyyyMMdd date; getYear is years since 1900 and
		// getMonth is 0-based like Calendar.MONTH, so the fields compare directly. Returns the
		// first cell holding today, or 0 if today is not in the grid. It overwrites the mDayinfo
		// field as it goes.
		Calendar today = Calendar.getInstance();

		for (int i = 0; i < 42; i++) {
			mDayinfo = adapter.getItem(i);

			if (mDayinfo != null) {
				Date d = Utils.string2Date(mDayinfo.getDate(), "yyyyMMdd");

				if (d != null) {
					int year = d.getYear() + 1900;
					int month = d.getMonth();
					int date = d.getDate();

					if ((today.get(Calendar.YEAR) == year)
							&& (today.get(Calendar.MONTH) == month)
							&& (today.get(Calendar.DATE) == date)) {
						return i;
					}
				}
			}
		}
		return 0;
	}

	/**
	 * 알람을 등록한다.
	 * */
	public static void registerAlarm(Context context, long time, int alarmId) {
		// The request code alarmId is what tells alarms apart; extras play no part in
		// PendingIntent matching, so calling again with the same id replaces the earlier alarm.
		// time is wall-clock milliseconds.
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.putExtra("alarm_code", 10);
		PendingIntent sender = PendingIntent.getBroadcast(context, alarmId,
				intent, 0);
		AlarmManager am = (AlarmManager) context
				.getSystemService(ALARM_SERVICE);

		am.set(AlarmManager.RTC_WAKEUP, time, sender);

	}

	/**
	 * 알람을 해지한다.
	 */
	public static void unregisterAlarm(Context context, int alarmId) {
		Applications app = Applications.getInstance();

		// Each notification row's _id is the request code that unregisterNoti cancels; with an
		// empty cursor moveToFirst leaves it after the last row and the loop does nothing.
		Cursor c = app.dataManager.queryAlarmNoti(alarmId);
		c.moveToFirst();

		while (!c.isAfterLast()) {
			int id = c.getInt(c.getColumnIndex("_id"));

			if (id >= 0) {
				Log.d("padosori", "unregisterAlarm : NotiID : " + id);
				unregisterNoti(context, id);
			}

			c.moveToNext();
		}
		c.close();
	}

	public static void unregisterNoti(Context context, int notiId) {
		// The intent must target the same receiver as in registerAlarm, and notiId must equal the
		// request code used there, or cancel matches nothing.
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.putExtra("alarm_code", 10);
		PendingIntent sender = PendingIntent.getBroadcast(context, notiId,
				intent, 0);
		AlarmManager am = (AlarmManager) context
				.getSystemService(ALARM_SERVICE);
		am.cancel(sender);
	}

	/**
	 * 알람을 셋팅할수 있는지 여부판단
	 */
	public static boolean canSetAlarm(int year, int month, int date, int hour,
			int minute) {
		Calendar now = null;
		Calendar alarm = null;

		now = Calendar.getInstance();
		alarm = Calendar.getInstance();
		// month is 1-based here, hence the minus one; seconds are zeroed but milliseconds keep the
		// current value. Called at 10:30:20 for 10:30 the same day, it gives false; for 10:31 it
		// gives true.
		alarm.set(year, month - 1, date, hour, minute, 0);

		long nowMillis = now.getTimeInMillis();

		long alarmMillis = alarm.getTimeInMillis();

		return nowMillis <= alarmMillis;
	}

	@Override
	public void onBackPressed() {
		// 이전 화면에서 어떤 화면에서 왔느냐에 따라 이어지는 화면 다름
		if (mCallerActivity == Applications.ID_SCR_MAIN) {
			// Returns to the main screen when opened from there, otherwise to alarm management.
			move(SonicActivity.class);
		} else {
			move(AlarmManageActivity.class);
		}
	}

	/**
	 * The five left ids go back one month and the five right ids go forward, the same as the arrow
	 * buttons.
	 */
	public void mOnClick(View v) {
		switch (v.getId()) {
		case R.id.left_4:
		case R.id.left_1:
		case R.id.left_2:
		case R.id.left_3:
		case R.id.left_5:
			mCurCalendar = preCalendar(mCurCalendar);
			getCalendar(mCurCalendar);
			break;

		case R.id.right_4:
		case R.id.right_1:
		case R.id.right_2:
		case R.id.right_3:
		case R.id.right_5:

			mCurCalendar = nextCalendar(mCurCalendar);
			getCalendar(mCurCalendar);
			break;
		}
	}

	private void initUi() {

	}

	/** 입력된 달의 달력 * */
	private void getCalendar(Calendar calendar) {

		// The list is rebuilt on every call; calendar must be on day 1 so that DAY_OF_WEEK gives
		// the month's starting weekday (1 for Sunday to 7 for Saturday).
		mDayList.clear();
		// 해당 월의 시작 요일
		int startDay = calendar.get(Calendar.DAY_OF_WEEK);
		// 해당 월의 마지막 날짜
		int lastDay = calendar.getActualMaximum(Calendar.DATE);
		// 해당 월의 저번달 마지막 날짜
		calendar.add(Calendar.MONTH, -1);
		// Stepping back a month and forward again from day 1 never clamps, so calendar ends where
		// it started.
		int preLastDay = calendar.getActualMaximum(Calendar.DATE);
		// 해당 월의 저번달 시작 날짜
		calendar.add(Calendar.MONTH, +1);
		int preStartDay = 1;

		// Treating Sunday as 8 gives a month that starts on Sunday a full leading week of seven
		// previous-month days, so the first row is never empty.
		if (startDay == SUNDAY)
			startDay = 8;
		// First leading day shown. For a Wednesday start (4) after a 30-day month: 30 − 2 = 28,
		// giving cells 28, 29 and 30, that is startDay − 1 of them.
		preStartDay = (preLastDay - (startDay - 2));

		setDateTitle(mCurCalendar.get(Calendar.YEAR),
				mCurCalendar.get(Calendar.MONTH) + 1);

		int prevMonthDay = 0;

		// 전달의 날짜 셋팅
		for (int i = 0; i < (startDay - 1); i++) {
			prevMonthDay = preStartDay + i;
			DayInfo day = new DayInfo();
			day.setTextDay(Integer.toString(prevMonthDay));
			day.setInMonth(false);
			// Calendar.MONTH is 0-based, so passing it unchanged gives the previous month in the
			// 1-based numbering used below (January's is December of the year before), and
			// (MONTH + 1) % 12 + 1 gives the next month (December's is January of the next year).
			day.setDate(mCurCalendar.get(Calendar.YEAR) - (mCurCalendar.get(Calendar.MONTH) == 0 ? 1 : 0),
					(mCurCalendar.get(Calendar.MONTH) == 0 ? 12 : mCurCalendar.get(Calendar.MONTH)), prevMonthDay);
			// At least one leading cell always exists (Monday gives 1), so mStartDate is always
			// set.
			if (i == 0) {
				mStartDate = day.getDate();
			}
			mDayList.add(day);
		}

		// 현재달의 날짜 셋팅
		for (int i = 1; i <= lastDay; i++) {
			DayInfo day = new DayInfo();
			day.setTextDay(Integer.toString(i));
			day.setInMonth(true);
			day.setDate(mCurCalendar.get(Calendar.YEAR),
					mCurCalendar.get(Calendar.MONTH) + 1, i);
			mDayList.add(day);
		}

		// 다음달의 날짜 셋팅
		for (int i = 1; i < ((42 - (lastDay + startDay - 1)) + 1); i++) {
			DayInfo day = new DayInfo();
			day.setTextDay(Integer.toString(i));
			day.setInMonth(false);
			day.setDate(mCurCalendar.get(Calendar.YEAR) + (mCurCalendar.get(Calendar.MONTH) == 11 ? 1 : 0),
					(mCurCalendar.get(Calendar.MONTH) + 1) % 12 + 1, i);
			if (i == ((42 - (lastDay + startDay - 1)))) {
				mEndDate = day.getDate();
			}
			mDayList.add(day);
		}

		// Must run after both loops, since it queries by mStartDate and mEndDate; the adapter is
		// built before the alarm pass because that pass reads cells through it.
		maskCalendarInfo();
		initCalendarAdapter();
		Cursor c = application.getDataManager().queryAlarm();
		c.moveToFirst();

		while (!c.isAfterLast()) {
			String stringdate = c.getString(c
					.getColumnIndex("alarm_set_date"));

			// Each alarm's timestamp is reduced to yyyyMMdd and compared with every cell, so days
			// in the leading and trailing months can be marked too.
			Date date = Utils.timestampToDate(stringdate);
			String alStr = Utils.date2String(date, "yyyyMMdd");

			// 알람이 있는 날짜 표시
			for (int i = 0; i < 42; i++) {
				DayInfo dayinfo = adapter.getItem(i);
				if (alStr.equalsIgnoreCase(dayinfo.getDate())) {
					adapter.getItem(i).setAlarm(true);
				}
			}
			c.moveToNext();
		}

		c.close();
	}

	@SuppressWarnings("deprecation")
	private void maskCalendarInfo() {
		// Rows are matched against mDayList starting after the previous match, so this relies on
		// rows arriving in ascending date order; a row dated before an earlier match is not found.
		// A nonzero dry_appoint also sets the alarm mark.
		Cursor cursor = application.dataManager.queryCalendar(mStartDate, mEndDate);
		if (cursor != null) {
			cursor.moveToFirst();
			int startIndex = 0;
			while (!cursor.isAfterLast()) {
				String sDate = cursor.getString(cursor
						.getColumnIndex("dry_date"));

				int count = mDayList.size();
				for (int i = startIndex; i < count; i++) {
					DayInfo info = null;
					if (sDate.equalsIgnoreCase(mDayList.get(i).getDate())) {
						info = mDayList.get(i);
						int id = cursor.getInt(cursor
								.getColumnIndex("_id"));

						long appoint = cursor.getLong(cursor
								.getColumnIndex("dry_appoint"));

						if (appoint != 0) {
							mDayList.get(i).setAlarm(true);
						}

						info.setDataSourceId(id);
						startIndex = i + 1;
						break;
					}
				}
				cursor.moveToNext();
			}
			cursor.close();
		}
	}

	/**
	 * 전달의 달력 화면 만큼 - 해줌 * (예 : 7월 -> 6월)
	 * */
	private Calendar preCalendar(Calendar calendar) {
		// Moving to day 1 first keeps month arithmetic from clamping, for example the 31st plus
		// one month would otherwise land on a shorter month's last day.
		calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				1); // 1일로 바꿈
		calendar.add(Calendar.MONTH, -1);
		// This reads mCurCalendar, which is the same object as calendar for every caller here;
		// getCalendar sets the title again afterwards.
		setDateTitle(mCurCalendar.get(Calendar.YEAR),
				mCurCalendar.get(Calendar.MONTH) + 1);
		return calendar;
	}

	/**
	 * 다음달의 달력 화면 만큼 + 해줌 * (예 : 7월 -> 8월)
	 */
	private Calendar nextCalendar(Calendar calendar) {
		calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				1); // 1일로 바꿈
		calendar.add(Calendar.MONTH, +1);
		setDateTitle(mCurCalendar.get(Calendar.YEAR),
				mCurCalendar.get(Calendar.MONTH) + 1);
		return calendar;
	}

	/** 달력 어댑터 생성 * */
	private void initCalendarAdapter() {
		// A new adapter is made for every month shown, so the selected position from the previous
		// month is not carried over.
		adapter = new CalendarAdapter(AlarmActivity.this,
				R.layout.calendar_item_al, mDayList, mFont);
		adapter.setCellWidth((int) (application.scrWidth * 0.125f));
		if (application.scrHeight == 1232) {
			adapter.setCellHeight((int) (application.scrHeight * 0.0926017f));
		} else {
			adapter.setCellHeight((int) (application.scrHeight * 0.0892017f));
		}
		gridview.setAdapter(adapter);
	}

	/** 달력 제목 셋팅 * */
	private void setDateTitle(int year, int month) {
		// Month is not zero-padded, so month 7 shows as "-7".
		tvDateTitle.setText(String.format("%s-%s", year, month));
	}

	/** 일자 정렬 * */
	private void polishUi() {
		((TextView) findViewById(R.id.tvDaysun_dr)).setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont);
		((TextView) findViewById(R.id.tvDaymon_dr)).setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont);
		((TextView) findViewById(R.id.tvDaytue_dr)).setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont);
		((TextView) findViewById(R.id.tvDaywed_dr)).setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont);
		((TextView) findViewById(R.id.tvDaythu_dr)).setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont);
		((TextView) findViewById(R.id.tvDayfri_dr)).setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont);
		((TextView) findViewById(R.id.tvDaysat_dr)).setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont);

	}

	/**
	 * A null class only closes this screen, as exit does; every other call starts the target with
	 * no transition animation.
	 */
	private void move(Class<?> klass) {
		if (klass != null) {
			Intent intent = new Intent(AlarmActivity.this, klass);
			startActivity(intent);
			overridePendingTransition(0, 0);
		}
		clean();
		finish();
		System.gc();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Runs just before finish; the views, list and adapter it clears cannot be used afterwards.
	 */
	protected void clean() {
		tvTitle = null;
		menu = null;
		dateformat = null;
		mDayList = null;
		gridview = null;
		adapter = null;
		mDayinfo = null;
		mCurCalendar = null;
		tvDateTitle = null;
		dialog = null;
		System.gc();
	}

	/**
	 * calendar grid
	 */
	AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			/** 이전 달력의 position 안나오도록 adapter setPosition *** */
			mSelectedPos = position;
			// The tapped position is stored in the adapter and the grid redrawn so the highlight
			// follows the new cell.
			adapter.notifyDataSetChanged();
			adapter.setPosition(position);
			gridview.invalidate();
			DayInfo dayinfo = null;
			try {
				dayinfo = adapter.getItem(position);
			} catch (ArrayIndexOutOfBoundsException ae) {
				// A position the adapter cannot return is ignored.
				return;
			}

			// Both strings are fixed-width yyyyMMdd, so string order equals date order; today
			// itself compares equal and is allowed.
			SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
			String currentDate = fmt.format(Calendar.getInstance().getTime());
			String day = String.format("%04d", dayinfo.year)
					+ String.format("%02d", dayinfo.month)
					+ String.format("%02d", dayinfo.day);

			// 이미 지나간 날짜 클릭시 에러창
			if (currentDate.compareTo(day) > 0) {
				showDialog(DLG_ERR_INVALID_DATE);
			} else {
				// 알람 등록 없데이트화면 이동
				Intent intent = new Intent(AlarmActivity.this,
						AlarmDetailActivity.class);
				// The detail screen gets the chosen day, alarmId -1 and the same screen_id this
				// screen received.
				intent.putExtra("date", day);
				intent.putExtra("alarmId", -1);
				intent.putExtra("screen_id", mCallerActivity);
				overridePendingTransition(0, 0);
				startActivity(intent);
				clean();
				finish();
				System.gc();
			}
		}
	};

	/**
	 * 에러 처리관련
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only the quit, past-date and no-selection ids build a dialog; any other id goes to the
		// base Activity, which returns null.
		Dialog result;

		if (id == DLG_QUIT) {
			dialog = new CustomDialog(this, R.style.MyDialogTheme);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// OK ends the app; any other button puts focus back on the current tab. menu
					// is checked because clean may already have cleared it.
					if (((CustomDialog) dialog).buttonState == CustomDialog.BUTTON_OK) {
						// 프로세스 종료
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
			});

			result = dialog;
		} else if (id == DLG_ERR_INVALID_DATE) {
			dialog = new CustomDialog(this, R.style.MyDialogTheme);
			dialog.setMode(CustomDialog.MODE_ONLY_OK);
			dialog.setText(mStrErrLaterDate);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (AlarmActivity.this.dialog == null)
						return;

					if (((CustomDialog) dialog).buttonState == CustomDialog.BUTTON_OK) {

					} else {

					}
				}
			});

			result = dialog;
		} else if (id == DLG_ERR_NO_SELECTION) {
			dialog = new CustomDialog(this, R.style.MyDialogTheme);
			dialog.setMode(CustomDialog.MODE_ONLY_OK);
			dialog.setText(mStrNoSelection);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (AlarmActivity.this.dialog == null)
						return;

					if (((CustomDialog) dialog).buttonState == CustomDialog.BUTTON_OK) {

					} else {

					}
				}
			});

			result = dialog;
		} else {
			result = super.onCreateDialog(id);
		}

		return result;
	}

	/** 시스템 달력 일정 등록 (사용하지 않음) */
	private void registerToSystemCalendar() {
	}

	/**
	 * move(null) finishes the screen first; the restart alarm must be set before killProcess,
	 * since nothing after that call runs. RTC, unlike RTC_WAKEUP, does not wake a sleeping device;
	 * the SplashActivity launch waits until it wakes.
	 */
	private void exit() {
		move(null);
		Log.d("1111", "AlarmActivity");
		Intent i = new Intent(this, SplashActivity.class);
		i.putExtra("request-background", true);
		PendingIntent pIntent = PendingIntent.getActivity(
				getApplicationContext(), 0, i, 0);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC, System.currentTimeMillis() + Applications.INTERVAL_RESTART, pIntent);
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
