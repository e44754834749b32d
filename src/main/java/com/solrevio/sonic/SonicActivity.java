/*
 * Runs the app's main screen, but on API 23 and later it first walks a chain of runtime permission
 * checks (location, storage, phone, calendar), and only when that chain completes, or straight
 * away on older APIs, does init() find the views and wire them. init() sets up a menu group, touch
 * zones that open other screens, a photo gallery filled from a cursor loaded on a background task,
 * and a pregnancy progress bar driven by the fetus's estimated date. Every navigation goes through
 * move(), which starts the target activity, calls clean() to null the views and close the cursor,
 * and finishes this one; the isFinishing flag that clean() sets makes the touch and gallery
 * handlers ignore later input. A battery receiver registered from onResume to onPause tracks USB
 * charging, and that decides where the import button leads.
 */
package com.solrevio.sonic;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.SimpleCursorAdapter;
import android.widget.SimpleCursorAdapter.ViewBinder;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher.ViewFactory;

import com.solrevio.data.FetusData;
import com.solrevio.util.Utils;
import com.solrevio.widget.CustomDialog;
import com.solrevio.widget.FlingGallery;
import com.solrevio.widget.MenuButtonGroup;
import com.solrevio.widget.OnMenuButtonGroupListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SonicActivity extends Activity {

	/**
	 * Dialog ids passed to showDialog() and matched in onCreateDialog(); an id with no branch
	 * there falls through to the superclass.
	 */
	static final int DLG_QUIT = 0;
	static final int DLG_HOSPITAL = 1;
	static final int DLG_ADD_FETUS = 10;
	static final int DLG_LOW_DISK_SPACE = 11;
	/**
	 * Base text size in pixels from application.getFontPx(); text sizes below are set as multiples
	 * of it, e.g. 0.95 times for the menu and 1.4 times for the baby name.
	 */
	float mFont = 0;
	/**
	 * Locale flags set in init() by a case-insensitive compare of application.locale's string with
	 * both the language-only and the language_country locale strings, so either form matches.
	 */
	boolean isKor = false;
	boolean isFrans = false;
	boolean isJap = false;
	/**
	 * Set only by clean(); once true, the touch, click, selection and gesture handlers return
	 * without acting.
	 */
	boolean isFinishing = false;
	/**
	 * True only between onResume and onPause; a menu click navigates only while it is true and
	 * clears it before moving, so a second click cannot start a second move.
	 */
	boolean isReady = false;
	/**
	 * Set in onStart and cleared in onStop; init() reads it when the activity is launched with the
	 * alarm extra.
	 */
	boolean isActive = false;

	/**
	 * Updated by the battery receiver; true only when the plug source is USB, and mOnClick uses it
	 * to choose the import screen.
	 */
	boolean isPlugged = false;

	boolean isPermissionChk = false;
	ConnectivityManager conn = null;

	Applications application;

	MenuButtonGroup menu = null;

	TextView tvAppointmentLabel = null;
	TextView tvAppointmentFirst = null;

	TextView tvWeekDays = null;
	TextView tvDays = null;
	TextView tvDaysLabel = null;
	TextView tvHospitalName = null;
	TextView tvBabyName = null;
	TextView tvImportName = null;

	LinearLayout lLayoutAppointmentMargin;
	LinearLayout lLayoutAppointment;
	/**
	 * Each touch zone pairs a gesture listener, which holds the destination screen, with a
	 * detector that feeds it the zone's touch events.
	 */
	MySimpleOnGestureListener lLayoutAppointmentListener;
	GestureDetector lLayoutAppointmentDetector;

	LinearLayout lLayoutDays;
	MySimpleOnGestureListener lLayoutDaysListener;
	GestureDetector lLayoutDaysDetector;

	LinearLayout lLayoutBabyName;
	MySimpleOnGestureListener lLayoutBabyNameListener;
	GestureDetector lLayoutBabyNameDetector;

	TextSwitcher tsAnimator = null;

	CustomDialog dialog = null;

	FlingGallery gallery = null;
	SimpleCursorAdapter adapter = null;
	Cursor cursor = null;

	LinearLayout layoutSeekbar = null;
	LinearLayout layoutDateMark = null;
	LinearLayout layoutDateMarkLeft = null;
	LinearLayout layoutDateMarkRight = null;

	SeekBar sbRemainDate = null;
	RelativeLayout.LayoutParams layoutPlay = null;

	private Date mEstimateDate = null;
	/**
	 * Holds only the most recently decoded thumbnail; earlier ones are not kept here, and clean()
	 * recycles this one.
	 */
	Bitmap mLastBitmap = null;
	/**
	 * init() sets inSampleSize to 2, so thumbnails decode at half width and half height, a quarter
	 * of the pixels.
	 */
	BitmapFactory.Options mBmOption = new BitmapFactory.Options();



	/**
	 * Row count from the background photo query; it sets the gallery's visibility and the total in
	 * the "(n/m)" caption.
	 */
	int mPictureCount = 0;
	/**
	 * True when no valid fetus is selected; move() then passes fetus-index -1 instead of the
	 * stored index.
	 */
	boolean noFetusData = false;

	/**
	 * Row to select in the gallery after loading: the row holding the main photo, or 0 when none
	 * does.
	 */
	private int mMainPhotoIndex = 0;

	/* 운영체제에서 발생하는 이벤트(충전연결 분리 등)를 수신하기 위한 리시버. */
	private BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
		// The filter registered in onResume names only the battery-changed action, so this
		// receives battery state updates including the plug source.
		public void onReceive(Context context, Intent intent) {
			// To check whether the battery is charging or not
			if (intent.getAction() == Intent.ACTION_BATTERY_CHANGED) {
				handleBatteryChanged(intent);
			}
		}
	};





	/**
	 * init() is not called here; permissionChk1() either calls it or starts a permission request
	 * whose result continues the chain, so view fields stay null until the chain ends.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);



		application = (Applications) getApplication();
		permissionChk1();

	}



	/**
	 * Builds the whole screen: directories, locale flags, menu, touch zones, gallery, progress
	 * bar, then the fetus, hospital and alarm text, and finally starts the photo query.
	 */
	private void init() {

		// Called first, before application.locale and application.scrWidth are read below.
		application.getEnvInfo();

		// Setup needed directories in program-owned storage
		Utils.makeDir(Applications.PATH_IMAGE);
		Utils.makeDir(Applications.PATH_DICOM);
		Utils.makeDir(Applications.PATH_TEMP);
		Utils.makeDir(Applications.PATH_USB_IMPORT);
		Utils.makeDir(Applications.PATH_NOTE);
		Utils.makeDir(Applications.PATH_DEMO_TEMP);
		Utils.makeDir(Applications.PATH_RAW_DATA);
		Utils.makeDir(Applications.PATH_BACKUP);
		Utils.makeDir(Applications.PATH_RESTORE);



		Intent intent = getIntent();
		Log.d("qa", "in");

		// Matches either form, e.g. a locale string "ko" or "ko_KR" both set isKor.
		isKor = application.locale.toString().equalsIgnoreCase(Locale.KOREAN.toString())
				|| application.locale.toString().equalsIgnoreCase(Locale.KOREA.toString());
		isFrans = application.locale.toString().equalsIgnoreCase(Locale.FRENCH.toString())
				|| application.locale.toString().equalsIgnoreCase(Locale.FRANCE.toString());
		isJap = application.locale.toString().equalsIgnoreCase(Locale.JAPANESE.toString())
				|| application.locale.toString().equalsIgnoreCase(Locale.JAPAN.toString());

		if (intent != null) {
			Log.d("qa", "intent : nnull");
			Bundle bundle = intent.getExtras();

			if (bundle != null) {
				// A launch carrying alarm=true may close this screen at once; the running task
				// list is only logged.
				boolean isAlarm = intent.getExtras().getBoolean("alarm");

				Log.d("qa", "isAlarm: " + isAlarm);

				if (isAlarm) {
					ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

					List<ActivityManager.RunningTaskInfo> info = am.getRunningTasks(2);

					Log.d("qa", "size: " + info.size());


					// isActive is set in onStart, so when init() runs straight from onCreate it is
					// still false; it can be true only when init() runs later from
					// onRequestPermissionsResult.
					if (isActive) {
						finish();
					}


				}

			}

		}


		mFont = application.getFontPx();

		menu = (MenuButtonGroup) findViewById(R.id.menugroup_mn);
		menu.setActionListenable(true);
		menu.changeLayout(R.layout.menu_mn_norm, (int) (mFont * 0.95));
		// Marks the main tab as current so the menu highlights it and the quit dialog can restore
		// it.
		application.menuIndex = Applications.TAB_MAIN;
		menu.setUniqueFocus(application.menuIndex);
		menu.setOnMenuButtonGroupListener(new OnMenuButtonGroupListener() {

			@Override
			public void onMenuClicked(final View sender, final int id, final boolean changed) {
				// 0: quit, 1: main, 2: history, 3: growth chart, 4: diary, 5: setting
				if (id == Applications.TAB_QUIT) {
					showDialog(DLG_QUIT);
				} else {
					application.menuIndex = id;
					if (changed && isReady) {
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
						}
					}
				}
			}

		});

		mBmOption.inSampleSize = 2;

		// Settings sub-layout: appointment button
		tvAppointmentLabel = (TextView) findViewById(R.id.tv_appointment_label);
		tvAppointmentFirst = (TextView) findViewById(R.id.tv_appointment_first);

		tvAppointmentLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (mFont * 0.8));


		lLayoutAppointmentMargin = (LinearLayout) findViewById(R.id.llayout_appointment_vertical_margin);
		// The top margin above the appointment text gets weight 10 for the three listed languages
		// and 0 otherwise.
		if (isKor) {// 언어에 따라 상단 여백 weight값 조절 0~10

			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lLayoutAppointmentMargin.getLayoutParams();
			params.weight = 10;
			lLayoutAppointmentMargin.setLayoutParams(params);

		} else if (isFrans) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lLayoutAppointmentMargin.getLayoutParams();
			params.weight = 10;
			lLayoutAppointmentMargin.setLayoutParams(params);
		} else if (isJap) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lLayoutAppointmentMargin.getLayoutParams();
			params.weight = 10;
			lLayoutAppointmentMargin.setLayoutParams(params);
		} else {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lLayoutAppointmentMargin.getLayoutParams();
			params.weight = 0;
			lLayoutAppointmentMargin.setLayoutParams(params);
		}

		tvAppointmentFirst.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (mFont * 0.95));

		lLayoutAppointment = (LinearLayout) findViewById(R.id.llayout_appointment);
		lLayoutAppointmentListener = new MySimpleOnGestureListener();
		lLayoutAppointmentDetector = new GestureDetector(lLayoutAppointmentListener);
		// The destination is chosen again on each event: if an upcoming appointment is shown, the
		// manage screen, otherwise the alarm setup screen. It returns true whenever the detector
		// does not report the event handled, which keeps the following events of the gesture
		// coming to this listener; the move itself happens in onSingleTapConfirmed.
		lLayoutAppointment.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!isFinishing) {
					if (tvAppointmentFirst.getText().length() > 0) {
						lLayoutAppointmentListener.setDestination(AlarmManageActivity.class);
					} else {
						lLayoutAppointmentListener.setDestination(AlarmActivity.class);
					}

					if (lLayoutAppointmentDetector.onTouchEvent(event)) {
						return false;
					}
				}
				return true;
			}
		});


		// Settings sub-layout: days remaining button
		tvWeekDays = (TextView) findViewById(R.id.tv_weekdays);
		tvDays = (TextView) findViewById(R.id.tv_days);
		tvDaysLabel = (TextView) findViewById(R.id.tv_days_label);




		if (isKor) {
			tvWeekDays.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (mFont * 1.0));
			tvDays.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (mFont * 0.9));
			tvDaysLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (mFont * 0.9));
		} else {
			tvWeekDays.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (mFont * 1.0));
			tvDays.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (mFont));
			tvDaysLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (mFont * 0.9));
		}



		lLayoutDays = (LinearLayout) findViewById(R.id.llayout_days);
		lLayoutDaysListener = new MySimpleOnGestureListener();
		lLayoutDaysListener.setDestination(FetusEditActivity.class);
		lLayoutDaysDetector = new GestureDetector(lLayoutDaysListener);
		lLayoutDays.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Same pattern as the appointment zone: events are consumed unless the detector
				// reports them handled, and a confirmed tap opens the fetus edit screen.
				if (isFinishing || !lLayoutDaysDetector.onTouchEvent(event)) {
					return true;
				}
				return false;
			}
		});

		// health care story sub-layout: hospital name button
		tvHospitalName = (TextView) findViewById(R.id.tv_hospital_name);
		tvHospitalName.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (mFont * 0.95));

		// health care story sub-layout: baby name button
		tvBabyName = (TextView) findViewById(R.id.tv_baby_name);
		tvBabyName.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (mFont * 1.4));
		// Left empty until setFetusInfo() supplies the name later in init().
		tvBabyName.setText("");

		// main sub-layout: import button
		tvImportName = (TextView) findViewById(R.id.tv_import_name);
		tvImportName.setText(getResources().getString(R.string.mn_btn_import));
		// The import label is full size for Korean and 0.7 times with 1.2 line spacing for other
		// languages.
		if (isKor) {
			tvImportName.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (mFont));
		} else {
			tvImportName.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (mFont*0.7));
			tvImportName.setLineSpacing(0, (float) (1.2));
		}


		lLayoutBabyName = (LinearLayout) findViewById(R.id.ll_baby_name);
		lLayoutBabyNameListener = new MySimpleOnGestureListener();
		lLayoutBabyNameListener.setDestination(FetusEditActivity.class);
		lLayoutBabyNameDetector = new GestureDetector(lLayoutBabyNameListener);
		lLayoutBabyName.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (isFinishing || !lLayoutDaysDetector.onTouchEvent(event)) {
					return true;
				}
				return false;
			}
		});


		tsAnimator = (TextSwitcher) findViewById(R.id.switcher_mn);
		tsAnimator.setFactory(mFactory);




		gallery = (FlingGallery) findViewById(R.id.gallery_mn);
		// Opens the photo viewer at the tapped position, then cleans up and finishes like move(),
		// but without the fetus-index extra.
		gallery.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (!isFinishing)
				{
					Intent intent = new Intent(SonicActivity.this, ViewActivity.class);
					intent.putExtra("photo_position", position);
					intent.putExtra("screen_id", Applications.ID_SCR_MAIN);
					startActivity(intent);
					overridePendingTransition(0, 0);
					clean();
					finish();
					System.gc();
				}
			}
		});

		gallery.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
				if(!isFinishing)
				{
					if(cursor != null && !cursor.isClosed())
					{
						String stringdate = cursor.getString(cursor.getColumnIndex("pht_capturedate"));
						if(stringdate != null)
						{
							Date date = Utils.string2Date(stringdate);
							String dateText = "";
							if (isKor) {
								// Korean uses a month-day pattern with an AM/PM marker; other
								// locales use an English month name, day, year and 12-hour time.
								dateText = Utils.date2String(date, "M월 d일 ah시m분", Locale.KOREAN);

							} else {
								dateText = Utils.date2String(date, "MMM dd yyyy h:mm", Locale.ENGLISH);
							}
							if(tsAnimator != null)
							{
								tsAnimator.setText(dateText + " (" + (cursor.getPosition() + 1) + "/" + mPictureCount + ")");
							}
						}
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});


		sbRemainDate = (SeekBar) findViewById(R.id.seekbar);

		// Consumes every touch, so the user cannot drag the bar; its progress changes only through
		// setUiEstimateDay().
		sbRemainDate.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
					return true;
			}
		});


		sbRemainDate.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					seekBar.setProgress(progress);
				}
			}
		});

		layoutSeekbar = (LinearLayout) findViewById(R.id.ll_seekbar);
		layoutDateMark = (LinearLayout) findViewById(R.id.seekbar_arrow);
		layoutDateMarkLeft = (LinearLayout) findViewById(R.id.ll_main_ramained_date_indicator_left);
		layoutDateMarkRight = (LinearLayout) findViewById(R.id.ll_main_ramained_date_indicator_right);

		LinearLayout.LayoutParams seekbarParams = (LinearLayout.LayoutParams) layoutSeekbar.getLayoutParams();
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutDateMark.getLayoutParams();
		LinearLayout.LayoutParams leftParams = (LinearLayout.LayoutParams) layoutDateMarkLeft.getLayoutParams();
		LinearLayout.LayoutParams rightParams = (LinearLayout.LayoutParams) layoutDateMarkRight.getLayoutParams();

		// Start state: the marker takes weight 10, the left spacer the rest of the seek bar row's
		// weight and the right spacer 0, placing the marker at the far right until
		// setUiEstimateDay() recomputes the split.
		params.weight = 10f;
		leftParams.weight = seekbarParams.weight - params.weight;
		rightParams.weight = 0f;

		layoutDateMark.setLayoutParams(params);
		layoutDateMarkLeft.setLayoutParams(leftParams);
		layoutDateMarkRight.setLayoutParams(rightParams);

		// The play icon is a square of scrWidth / 3 / 2.5 pixels, e.g. a width of 1080 gives 144.
		layoutPlay = new RelativeLayout.LayoutParams((int) ((application.scrWidth / 3.0) / 2.5), (int) ((application.scrWidth / 3.0) / 2.5));
		layoutPlay.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

		polishUi();

		// Hospital details come from the private "setting" preferences with "" for any missing
		// key; only the name is displayed.
		String hospitalName=getSharedPreferences("setting", SonicActivity.MODE_PRIVATE).getString("hospital_name", "");
		Log.d("restore","SonicActivity hospitalName:"+hospitalName +" len:" +hospitalName.length());
		setHospitalInfo(getSharedPreferences("setting", SonicActivity.MODE_PRIVATE).getString("hospital_name", ""),
				getSharedPreferences("setting", SonicActivity.MODE_PRIVATE).getString("hospital_addr", ""),
				getSharedPreferences("setting", SonicActivity.MODE_PRIVATE).getString("hospital_phone", ""));
		setFetusInfo();

		setUiAlarm();

		// With no fetus registered, the add-fetus dialog opens, and dismissing it moves to the
		// fetus edit screen.
		ArrayList<FetusData> fetuses = application.getFetusDataList();

		if(fetuses == null || fetuses.size() <= 0)
		{
			showDialog(DLG_ADD_FETUS);
		}

		// Skips the photo query when the add-fetus dialog or anything else has already started
		// leaving the screen.
		if (!isFinishing) {
			new QueryPhotoList().execute();
		}

		Log.d("1111", "TIME : " + Calendar.getInstance().getTime().toString());
		Log.d("Sonic", "----------1.[fetus status]----------");
		Log.d("Sonic", "(1) fetus idx : " + application.getFetusPropIndex());
		Log.d("Sonic", "(2) fetus uid : " + application.getCurFetusUid());
		Log.d("Sonic", "(3) alarm---1 : " + tvAppointmentFirst.getText().toString());
		Log.d("Sonic", "(5) picture count : " + mPictureCount);
		Log.d("Sonic", "(+) today date : " + Calendar.getInstance().getTime().toString());


	}

	@Override
	protected void onStart() {
		super.onStart();
		isActive = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		isActive = false;
	}

	/**
	 * Import button: with USB plugged in it opens the USB storage import screen; otherwise on API
	 * 23 and later the GPS provider must be enabled before the DICOM screen opens, and if it is
	 * off, gpsCheck() shows a settings prompt instead.
	 */
	public void mOnClick(View v) {
		switch (v.getId()) {
			case R.id.tb_import://DICOM
				if (isPlugged) {
					move(UmsStorageImportActivity.class);
				}
				else {
					if(Build.VERSION.SDK_INT >= 23) {
						if (gpsCheck() == true) {
							move(DicomActivity.class);
						}
					}
					else{
						move(DicomActivity.class);
					}
				}
				break;
		}
	}




	// 충전중인지 아닌지를 체크
	private void handleBatteryChanged(Intent intent) {
		// Only a USB plug source counts; AC or no charging both leave isPlugged false.
		if (intent.getIntExtra("plugged", 0) == BatteryManager.BATTERY_PLUGGED_USB) {// 0:not charging, 2: usb charging
			isPlugged = true;
		} else {
			isPlugged = false;
		}
	}

	// usb 연결상태 체크
	private void handleUsbStatusChanged(Intent intent) {
		// Same test as handleBatteryChanged(): true only for a USB plug source in the "plugged"
		// extra.
		if (intent.getIntExtra("plugged", 0) == BatteryManager.BATTERY_PLUGGED_USB) {
			isPlugged = true;
		} else {
			isPlugged = false;
		}
	}

	// 현재 시각 이후로 설정된 첫 번째 알람을 표시한다.
	private void setUiAlarm() {

		// Rows are visited in the order queryAlarm() returns them; rows whose date fails to parse
		// or is not later than now are skipped, and the first later one is shown. If none is
		// later, the text is left as it was, not cleared.
		Cursor cursor = application.dataManager.queryAlarm();


		cursor.moveToFirst();
		int alarmCount = 0;
		while (!cursor.isAfterLast()) {

			String setDate = cursor.getString(cursor.getColumnIndex("alarm_set_date"));
			Date date = Utils.string2Date(setDate);

			if (date != null) {
				Log.d("1111", Calendar.getInstance().getTime().toString());
				Log.d("1111", "L" + date.getTime());

				// Compares milliseconds, so an alarm set for this exact moment counts as past.
				if (Calendar.getInstance().getTime().getTime() < date.getTime()) {

					String textTime = Utils.date2String(date, "yyyy-MM-dd ahh:mm");

					if (textTime == null) {
						textTime = "";
					}

					if (alarmCount == 0) {
						if (tvAppointmentFirst != null) {
							tvAppointmentFirst.setText(textTime);
						}
						alarmCount++;
					} else if (alarmCount == 1) {
						// The second future alarm ends the loop, since only the first is shown.
						break;
					}
				}
			}
			cursor.moveToNext();
		}
		cursor.close();
	}


	/**
	 * Detaches the selection listener first so no caption update reaches the cursor that clean()
	 * closes below. A null class skips starting anything and only cleans and finishes, which is
	 * how exit() leaves.
	 */
	private void move(Class<?> cls) {
		if (gallery != null) {
			gallery.setOnItemSelectedListener(null);
		}
		if (cls != null) {
			Intent intent = new Intent(this, cls);
			intent.putExtra("screen_id", Applications.ID_SCR_MAIN);
			// The fetus-index extra lets the next screen know which fetus is selected, or -1 when
			// none is valid.
			if (noFetusData) {
				intent.putExtra("fetus-index", -1);
			} else {
				intent.putExtra("fetus-index", application.getFetusPropIndex());
			}
			startActivity(intent);
			overridePendingTransition(0, 0);
		}


		clean();
		finish();
		System.gc();

	}



	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DLG_QUIT) {
			dialog = new CustomDialog(this, R.style.MyDialogTheme);
			dialog.setCustomText(getResources().getString(R.string.dialog_quit_ok), getResources().getString(R.string.dialog_quit_cancel));


			dialog.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(final DialogInterface dialog) {
					if (SonicActivity.this.dialog != null) {
						// buttonState 0 exits the app, and any other value puts the menu focus
						// back on the current screen. clean() sets the dialog field to null, so a
						// dismissal after leaving does nothing.
						if (((CustomDialog) dialog).buttonState == CustomDialog.BUTTON_OK) {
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
			return dialog;
		} else if (id == DLG_ADD_FETUS) {
			dialog = new CustomDialog(this, R.style.MyDialogTheme);
			dialog.setMode(CustomDialog.MODE_ONLY_OK);
			dialog.setText(getResources().getString(R.string.dlg_registerfetus));
			dialog.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss(final DialogInterface dialog) {
					if (SonicActivity.this.dialog != null) {
						move(FetusEditActivity.class);
					}
				}
			});
			return dialog;
		} else if (id == DLG_LOW_DISK_SPACE) {
			dialog = new CustomDialog(this, R.style.MyDialogTheme);
			dialog.setMode(CustomDialog.MODE_ONLY_OK);
			dialog.setText(getResources().getString(R.string.mn_nodisk));
			dialog.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(final DialogInterface dialog) {
					if (SonicActivity.this.dialog != null) {
						if (((CustomDialog) dialog).buttonState == CustomDialog.BUTTON_OK) {
							exit();
						}
					}
				}
			});
			return dialog;
		}
		return super.onCreateDialog(id);
	}


	// 설정된 태아 정보를 셋팅한다. ( 이름, 예상출산일)
	private void setFetusInfo() {

		ArrayList<FetusData> fetuses = application.getFetusDataList();

		if (fetuses != null && fetuses.size() > 0) {
			int index = application.getFetusPropIndex();

			if (index >= 0 && index < fetuses.size()) {
				noFetusData = false;
				String name = fetuses.get(index).name;

				if (name != null) {
					setUiName(name);
				}
				else {
					setUiName("");
				}

				Date date = fetuses.get(index).estimateDate;
				if (date != null) {
					setUiEstimateDay(date);
				} else {
					setUiEstimateDay(null);
				}
			}
			else {
				setUiName("");
				setUiEstimateDay(Calendar.getInstance().getTime());
				noFetusData = true;
			}
		}
		else {
			setUiName("");
			setUiEstimateDay(Calendar.getInstance().getTime());
			noFetusData = true;
		}
	}

	private void polishUi() {

	}


	// 병원이름을 셋팅한다.
	private void setHospitalInfo(String hospitalName, final String hospitalAddr, final String hospitalPhone) {
		tvHospitalName.setText(hospitalName);

		Log.d("restore","SonicActivity setHospitalInfo hospitalName:"+hospitalName);
	}



	// 첫구동이나 사용자가 추가한 태아이름의 정보를 셋팅한다.
	private void setUiName(final String name) {
		if (tvBabyName != null) {
			tvBabyName.setText(name);
		}
	}





	// 사용자가 입력한 출산 예정 날짜와 현재 날짜를 계산해서 임신이 어느 정도 진행되었는지 보여준다.
	private void setUiEstimateDay(Date date) {
		mEstimateDate = date;
		long day = 0;
		float ratio = 0;
		int mod = 0;
		int quot = 0;

		if (mEstimateDate == null) {
			ratio = 0;
		} else {
			day = Utils.diffDate2(System.currentTimeMillis(), mEstimateDate.getTime());
			long daypass = 280 - day;
			mod = (int) Math.abs(daypass) % 7;
			quot = ((int) Math.abs(daypass) - mod) / 7;
			ratio = (280 - day) / (float) 280;
		}

		if (ratio < 0) {
			ratio = 0;
		}
		if (ratio > 1) {
			ratio = 1;
		}

		// The null check lets this run before init() has found the views, as onResume can do while
		// the permission chain is pending.
		if (layoutDateMark != null) {


			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutDateMark.getLayoutParams();
			LinearLayout.LayoutParams leftParams = (LinearLayout.LayoutParams) layoutDateMarkLeft.getLayoutParams();
			LinearLayout.LayoutParams rightParams = (LinearLayout.LayoutParams) layoutDateMarkRight.getLayoutParams();
			LinearLayout.LayoutParams seekbarParams = (LinearLayout.LayoutParams) layoutSeekbar.getLayoutParams();


			params.weight =  10;
			// The spacers split what remains after the marker's weight of 10 in the ratio: with a
			// seek bar row weight of 100 and ratio 0.643, left gets about 57.9 and right about
			// 32.1.
			leftParams.weight = (seekbarParams.weight - params.weight) * ratio;
			rightParams.weight = (1 - ratio) * (seekbarParams.weight - params.weight);

			layoutDateMark.setLayoutParams(params);
			layoutDateMarkLeft.setLayoutParams(leftParams);
			layoutDateMarkRight.setLayoutParams(rightParams);

			if (sbRemainDate != null) {
				sbRemainDate.setProgress((int) (ratio * 100));
			}

			String sWeekDays = String.format("%d %s %d %s",
					quot, getResources().getString(R.string.mn_week),
					mod, getResources().getString(R.string.mn_days));

			tvWeekDays.setText(sWeekDays);

			// The count is shown unsigned; the label says days left when day is 0 or more and
			// overdue when it is negative.
			tvDays.setText(String.format("%d", Math.abs(day)));

			tvDaysLabel.setText(day >= 0 ? getResources().getString(R.string.mn_left) : getResources().getString(R.string.mn_overdue));
		}
	}

	@Override
	protected void onResume() {
		// Refreshes the fetus and alarm text each time the screen returns, e.g. after editing
		// elsewhere; the null checks in setUiName, setUiEstimateDay and setUiAlarm matter because
		// the views may not exist yet. The battery-changed broadcast is sticky, so the receiver
		// gets the current plug state as soon as it is registered.
		setFetusInfo();
		setUiAlarm();
		registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		super.onResume();
		isReady = true;

	}

	@Override
	protected void onPause() {
		// Cleared before pausing so menu clicks stop navigating; the receiver registered in
		// onResume is removed here.
		isReady = false;
		super.onPause();
		unregisterReceiver(mBatteryReceiver);
	}

	@Override
	public void onBackPressed() {
		// Back opens the quit dialog instead of closing the screen directly.
		showDialog(DLG_QUIT);
	}

	/**
	 * move(null) only cleans and finishes; application.release() then runs on the application
	 * object.
	 */
	private void exit() {
		move(null);
		application.release();

		Log.d("1111", "SonicActivity");
		System.gc();
	}



	/**
	 * Sets isFinishing first so handlers that fire during teardown return early, then drops the
	 * view, listener and adapter references, recycles the last thumbnail and closes the cursor.
	 * Nulling dialog makes any later dismiss callback a no-op.
	 */
	private void clean() {
		isFinishing = true;

		tvAppointmentLabel = null;
		tvAppointmentFirst = null;

		tvWeekDays = null;
		tvDays = null;
		tvDaysLabel = null;
		tvHospitalName = null;
		tvBabyName = null;
		tvImportName = null;


		lLayoutAppointment = null;
		lLayoutAppointmentListener = null;
		lLayoutAppointmentDetector = null;

		lLayoutDays = null;
		lLayoutDaysListener = null;
		lLayoutDaysDetector = null;

		lLayoutBabyName = null;
		lLayoutBabyNameListener = null;
		lLayoutBabyNameDetector = null;

		tsAnimator = null;
		VIEW_BINDER = null;
		mFactory = null;
		menu = null;
		gallery = null;
		adapter = null;
		sbRemainDate = null;
		layoutDateMark = null;
		layoutPlay = null;

		if (mLastBitmap != null) {
			mLastBitmap.recycle();
			mLastBitmap = null;
		}
		if (cursor != null) {
			if (!cursor.isClosed()) {
				cursor.close();
			}
			cursor = null;
		}

		dialog = null;

		System.gc();
	}



	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	// GPS 설정 정보를 확인한다.
	private boolean gpsCheck() {
		final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			createGpsDisabledAlert();
			return false;
		}
		return true;
	}

	// GPS 설정에 대한 팝업창을 생성한다.
	private void createGpsDisabledAlert() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(getResources().getText(R.string.gps_connection_alert)).setCancelable(false).setPositiveButton(getResources().getText(R.string.cm_ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				showGpsOption();
			}
		}).setNegativeButton(getResources().getText(R.string.cm_cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	// GPS Option 화면이동
	private void showGpsOption() {
		Intent gpsOptionIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivity(gpsOptionIntent);
	}

	// Mobile data Option 화면이동
	private void showMobileDataOption() {
		Intent mobileDataIntent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
		startActivity(mobileDataIntent);
	}

	/**
	 * First of four steps: each step moves to the next when both permissions in its pair are
	 * granted, otherwise it requests the pair with a request code; the rationale and plain
	 * branches request the same way. onRequestPermissionsResult continues the chain on a grant,
	 * and below API 23 each step calls init() directly.
	 */
	private void permissionChk1(){
		if(Build.VERSION.SDK_INT >= 23) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			{
				permissionChk2();
			}
			else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
				requestPermissions(new String[]{
								Manifest.permission.ACCESS_FINE_LOCATION,
								Manifest.permission.ACCESS_COARSE_LOCATION},
						1);
			}
			else {
				requestPermissions(new String[]{
								Manifest.permission.ACCESS_FINE_LOCATION,
								Manifest.permission.ACCESS_COARSE_LOCATION},
						1);
			}
		}
		else
		{
			init();
		}
	}

	private void permissionChk2(){
		if(Build.VERSION.SDK_INT >= 23) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
			{
				permissionChk3();

			}
			else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
				requestPermissions(new String[]{
								Manifest.permission.READ_EXTERNAL_STORAGE,
								Manifest.permission.WRITE_EXTERNAL_STORAGE},
						2);
			}
			else {
				requestPermissions(new String[]{
								Manifest.permission.READ_EXTERNAL_STORAGE,
								Manifest.permission.WRITE_EXTERNAL_STORAGE},
						2);
			}
		}
		else
		{
			init();
		}
	}

	private void permissionChk3(){
		if(Build.VERSION.SDK_INT >= 23) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
			{
				permissionChk4();

			}
			else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)) {
				requestPermissions(new String[]{
								Manifest.permission.CALL_PHONE,
								Manifest.permission.READ_PHONE_STATE},
						3);
			}
			else {
				requestPermissions(new String[]{
								Manifest.permission.CALL_PHONE,
								Manifest.permission.READ_PHONE_STATE},
						3);
			}
		}
		else
		{
			init();
		}
	}

	private void permissionChk4(){
		if(Build.VERSION.SDK_INT >= 23) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED)
			{
				init();

			}
			else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CALENDAR)) {
				requestPermissions(new String[]{
								Manifest.permission.READ_CALENDAR,
								Manifest.permission.WRITE_CALENDAR},
						3);
			}
			else {
				requestPermissions(new String[]{
								Manifest.permission.READ_CALENDAR,
								Manifest.permission.WRITE_CALENDAR},
						3);
			}
		}
		else
		{
			init();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					permissionChk2();

				} else {
					Toast.makeText(SonicActivity.this, getResources().getText(R.string.permission_deny), Toast.LENGTH_LONG).show();
					finish();
				}

				return;
			}

			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					permissionChk3();

				} else {
					Toast.makeText(SonicActivity.this, getResources().getText(R.string.permission_deny), Toast.LENGTH_LONG).show();
					finish();
				}

				return;
			}

			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					permissionChk4();

				} else {
					Toast.makeText(SonicActivity.this, getResources().getText(R.string.permission_deny), Toast.LENGTH_LONG).show();
					finish();
				}

				return;
			}

			case 4: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					init();

				} else {
					Toast.makeText(SonicActivity.this, getResources().getText(R.string.permission_deny), Toast.LENGTH_LONG).show();
					finish();
				}

				return;
			}
		}
	}

	// 모바일 네트워크 연결 여부를 확인한다.
	private boolean setNetworkState() {
		conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		if (conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected() == true)
			return true;
		else
			return false;
	}

	/**
	 * doInBackground runs off the UI thread and writes the shared cursor, mPictureCount and
	 * mMainPhotoIndex; onPostExecute then runs on the UI thread and reads them to build the
	 * gallery adapter.
	 */
	private class QueryPhotoList extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			// A null cursor or a failing count ends the task early, leaving mPictureCount and
			// mMainPhotoIndex as they were.
			cursor = application.updateSafeAlbumPhoto();
			if (cursor != null) {
				try {
					mPictureCount = cursor.getCount();
				} catch (IllegalStateException e) {
					return null;
				}
			} else {
				return null;
			}

			int firstPhotoId = 0;
			mMainPhotoIndex = -1;

			cursor.moveToFirst();

			// Finds the row whose _ID equals the main photo id, e.g. ids 7, 4, 9 with main id 9
			// give index 2; an empty cursor skips the loop.
			for (int i = 0; i < cursor.getCount(); i++) {
				if (i == 0) {
					firstPhotoId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
				}
				if (cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID)) == application.getMainPhotoId()) {
					mMainPhotoIndex = i;
					break;
				}
				cursor.moveToNext();

			}

			// Without the main photo among the rows, the first row (firstPhotoId) is selected.
			if (mMainPhotoIndex == -1) {
				mMainPhotoIndex = 0;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			// The gallery is null once clean() has run, so a result arriving after leaving is
			// dropped.
			if (gallery != null) {
				if (mPictureCount <= 0) {
					gallery.setVisibility(View.INVISIBLE);
				}
				else {
					gallery.setVisibility(View.VISIBLE);
				}

				String projection[] =
						{"pht_path", "pht_etc"};

				// Binds the pht_path column to the thumbnail view and pht_etc to the play icon
				// view, with VIEW_BINDER deciding how each is shown.
				adapter = new SimpleCursorAdapter(SonicActivity.this, R.layout.gallery_item_mn, cursor, projection, new int[] {R.id.imagePath, R.id.play_mn});
				adapter.setViewBinder(VIEW_BINDER);

				if (gallery != null) {
					gallery.setAdapter(adapter);
				}

				gallery.setSelection(mMainPhotoIndex);
			}
		}
	}

	// 갤러리 항목에 사진 썸네일을 바인딩한다.
	public SimpleCursorAdapter.ViewBinder VIEW_BINDER = new ViewBinder() {
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			boolean result = true;
			if (cursor.getColumnIndex("pht_etc") == columnIndex) {
				Log.d("binder","cursor.getColumnIndex(DataManager.C_PH_ETC) == columnIndex");
			}
			else if (cursor.getColumnIndex("pht_path") == columnIndex) {
				String path = cursor.getString(columnIndex);
				if (path != null) {
					ImageView imageview = (ImageView) view;
					imageview.setImageResource(0);
					view.setPadding(5, 5, 5, 5);
					// A video entry stores more than one path joined by "|"; only the first part
					// is decoded, e.g. "a.jpg|b.mp4" decodes a.jpg.
					if (path.endsWith(".mp4")) {
						String[] img = path.split("\\|");
						mLastBitmap = BitmapFactory.decodeFile(img[0], mBmOption);
					} else {
						mLastBitmap = BitmapFactory.decodeFile(path, mBmOption);
					}

					// A failed decode clears the image and returns false, handing the column to
					// the default binding.
					if (mLastBitmap == null) {
						imageview.setImageResource(0);
						result = false;
					} else {
						imageview.setImageBitmap(mLastBitmap);
						Log.d("binder","cursor.getColumnIndex(DataManager.C_PH_PATH) == columnIndex");
						result = true;
					}
				}
			}
			else {
				result = false;
			}
			return result;
		}
	};

	/**
	 * Supplies the TextSwitcher's views: transparent background, white text at mFont pixels,
	 * vertically centered.
	 */
	ViewFactory mFactory = new ViewFactory() {
		@Override
		public View makeView() {

			TextView mytextview = new TextView(SonicActivity.this);
			mytextview.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) mFont);
			mytextview.setBackgroundColor(Color.TRANSPARENT);
			mytextview.setTextColor(Color.rgb(255, 255, 255));
			mytextview.setGravity(Gravity.CENTER_VERTICAL);

			return mytextview;
		}
	};

	/**
	 * Gesture listener for a touch zone: a confirmed single tap opens the destination through
	 * move(), and flings and scrolls are reported consumed so they do nothing.
	 */
	public class MySimpleOnGestureListener extends SimpleOnGestureListener {

		private Class<?> destination = null;

		public void setDestination(final Class<?> cls) {
			destination = cls;
		}

		@Override
		public boolean onSingleTapConfirmed(final MotionEvent e) {
			// Ignores taps that arrive after clean() has started leaving the screen.
			if (isFinishing)
				return true;

			if (destination != null) {
				move(destination);
			}
			return super.onSingleTapConfirmed(e);
		}

		@Override
		public boolean onFling(final MotionEvent e1, final MotionEvent e2, float velocityX, float velocityY) {
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			Log.d("1111", "onScroll" + distanceX);
			return true;
		}
	}

}
