/*
 * Shows and edits one diary day: a date header with previous and next controls, a strip of photo
 * and video thumbnails, and a read-only lined memo that opens a separate input screen. A day is
 * resolved to a record id through the application object (bringId, then open), and
 * application.noteId holds that id for every later save, add and remove; -1 means no record exists
 * yet, and the first write that has input creates one. Photos from the camera, the gallery or the
 * fetal album are written as JPEG files. Videos are copied by BigDataCopyer behind a progress
 * dialog. Each addition appends paths to two '|'-separated token columns and relists the strip.
 */
package com.solrevio.sonic;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.solrevio.data.DayInfo;
import com.solrevio.data.DiaryData;
import com.solrevio.util.BigDataCopyer;
import com.solrevio.util.ImageManager;
import com.solrevio.util.Utils;
import com.solrevio.widget.CustomDialog;
import com.solrevio.widget.HorizontialListView;
import com.solrevio.widget.LinedEditText;
import com.solrevio.widget.MenuButtonGroup;
import com.solrevio.widget.OnMenuButtonGroupListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Most state sits in fields shared across callbacks and threads. mDate is the shown day,
 * mTypedDate is the yyyyMMdd key of the last looked-up day, mPicturetokens is the thumbnail token
 * string that counts as picture input, and mPicturesList is what the strip's adapter reads.
 * Dialogs are built by id in onCreateDialog and refreshed in onPrepareDialog.
 */
public class NoteActivity extends Activity {

	/**
	 * Base font size in pixels from the application; title, date, guide and count sizes are
	 * multiples of it, for example 1.3 times for the date and 1.1 times for the guide.
	 */
	float mFont = 0f;

	TextView tvTitle = null;
	MenuButtonGroup menu = null;
	CustomDialog dialog = null;

	TextView tvDate = null;
	ImageButton btnPrevDate = null;
	ImageButton btnNextDate = null;

	HorizontialListView horizontalView = null;

	TextView tvAddPhotoGuide = null;
	TextView tvPhotoCount = null;

	LinedEditText textMemo = null;

	Button btnAddPicture = null;
	Button btnAddMenu = null;
	int selectPos = -1;

	/**
	 * Content path of the last tapped strip item, read by the picture and video dialogs;
	 * pinImageIdx is that item's position, which the dialogs' delete buttons pass to remove.
	 */
	String pinImageFile = null;
	int pinImageIdx = -1;

	TextView pp = null;
	/**
	 * The screen_mode_id extra from the starting intent, passed back to DiaryActivity by
	 * onBackPressed; -1 when the extra is absent.
	 */
	int inputScr = -1;

	// MAIN
	Applications application;

	/**
	 * The shown day. It stays null until a dayinfo date is parsed or a record is opened; in that
	 * case nextDay and prevDay step from the current time instead.
	 */
	Date mDate = null;

	/**
	 * Scratch calendar reused by the day stepping. clean() sets it to null, so stepping after
	 * clean() would fail.
	 */
	Calendar tempCalendar = Calendar.getInstance();
	SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Request code for the memo input screen; moveToInputActivity always starts it with this code,
	 * whatever rq it is given.
	 */
	private static final int RQ_MEMO = 0;

	String mMemo = "";
	/**
	 * A non-null value counts as picture input. Together with getMemoLength it decides in close,
	 * save, addExternalMovieToDB and saveChanges whether a record must be created.
	 */
	String mPicturetokens = null;
	String mStrErrCheckTime = "";
	String mStrErrCheckTimeBuffer = "";
	boolean mDirty = false;

	/**
	 * The yyyyMMdd key stored by bringId; any record created later for the day is created with
	 * this date.
	 */
	String mTypedDate = "";

	int mDateIdx;

	int mHour = 0;
	int mMinute = 0;

	/**
	 * True only between onResume and onPause. A tab click clears it before navigating, so a second
	 * click made before the activity leaves starts no second move.
	 */
	boolean isReady = false;

	public static final int MENU_ALBUM = 2;
	public static final int MENU_GROWTH = 3;
	public static final int MENU_DIARY = 4;

	/**
	 * Set when the memo screen returns with no extras. The next onResume then cleans up and
	 * finishes. This field is separate from Activity.isFinishing(), which the progress dialog's
	 * cancel listener calls.
	 */
	boolean isFinishing = false;

	ImageManager imageMgr = new ImageManager();

	/**
	 * Ids passed to showDialog, requestShowDialog and requestRemoveDialog, and dispatched in
	 * onCreateDialog and onPrepareDialog.
	 */
	static final int DLG_QUIT = 0;
	static final int DLG_PICTURE_VIEW = 1;
	static final int DLG_ADD_FAILED = 4;
	static final int DLG_VIDEO_VIEW = 5;
	static final int DLG_COPY_PROGRESS = 6;
	static final int DLG_NO_SRC_FILE = 10;
	static final int DLG_NO_DEVICE_SPACE = 11;
	static final int DLG_FILE_COPY_ERROR = 12;
	static final int DLG_COPY_CANCELED = 13;

	VideoView videoView = null;
	BigDataCopyer bigDataCopyer = null;
	/**
	 * Built in onCreateDialog for DLG_COPY_PROGRESS; copyProgressHandler pushes the copy
	 * percentage into it when it exists.
	 */
	ProgressDialog copyProgressDialog = null;
	Handler copyProgressHandler = null;
	/**
	 * Destination chosen by copyVideoFileToInternalStorage. onSuccess captures it before posting
	 * the database update, so a later copy that reassigns the field does not change the path
	 * recorded for this one.
	 */
	String dstFilePath = null;
	String thumbnailFilePath = null;
	Bitmap externalBitmap = null;
	/**
	 * Because this is false, the horizontal 0 to 100 bar setup and its cancel handling in
	 * onCreateDialog always run.
	 */
	private static final boolean COPY_PROGRESS_SPINNER = false;
	/**
	 * Written by the copier callbacks and returned by copyVideoFileToInternalStorage. Only the
	 * waiting path reads it after the copier has stopped running.
	 */
	Boolean copyVideoFileToInternalStorageReturn = false;

	/**
	 * Both handlers are created with the activity on its main thread, so the Runnables posted to
	 * them run there, even when posted from the copier or the album worker.
	 */
	Handler handlerShowDialog = new Handler();
	Handler handlerRemoveDialog = new Handler();

	int mDialogId = -1;

	/**
	 * Static, so it outlives the activity instance within the process. Set before the camera is
	 * launched and also reused for the video capture result.
	 */
	static Uri mImageCaptureUri = null;
	/** The file behind mImageCaptureUri, where the camera's photo is read back from. */
	static File mImageCaptureFile = null;

	// INTENT MODEL
	private static final int GET_TEXTINPUT = 0;

	/**
	 * These request codes double as the context menu item ids, so one constant goes from the menu
	 * choice to startActivityForResult and back into onActivityResult.
	 */
	private static final int FETAL_ALBUM = 100;
	private static final int SELECT_PICTURE = 200;
	private static final int TAKE_CAMERA = 300;
	private static final int TAKE_VIDEO = 400;

	/**
	 * Ids from the fetal album picker's selectedFetalPhotos extra. The worker thread started in
	 * onReceiveFetalAlbumIntent walks this list.
	 */
	ArrayList<Integer> photoIdList = null;

	/**
	 * Wires the menu, views and listeners, sizes views against a 480-pixel-wide reference, and
	 * then opens the day named by the dayinfo extra if one was passed.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.note);
		// The keyboard stays hidden because the memo is never typed here; tapping it opens
		// NoteInputActivity instead.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		application = (Applications) getApplication();
		mFont = application.getFontPx();
		menu = (MenuButtonGroup) findViewById(R.id.menugroup_mn);
		menu.setActionListenable(true);
		menu.changeLayout(R.layout.menu_mn_norm, (int) (mFont * 0.95));
		// Marks the diary tab as the focused one; menuIndex is shared through the application, so
		// other screens see the change.
		application.menuIndex = MENU_DIARY;
		menu.setUniqueFocus(application.menuIndex);
		menu.setOnMenuButtonGroupListener(new OnMenuButtonGroupListener() {
			public void onMenuClicked(View sender, int id, boolean changed) {
				Log.d("note", "changed:" + changed + " isReady:" + isReady);
				if (id == Applications.TAB_QUIT)
					showDialog(NoteActivity.DLG_QUIT);
				else {
					application.menuIndex = id;
					// This first listener checks only isReady. onResume replaces it with one that
					// also needs changed to be true.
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
						}
					}
				}
			}
		});
		this.tvTitle = ((TextView) findViewById(R.id.title_nt));
		this.tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont * Applications.FONT_WEIGHT_TITLE);

		this.tvDate = ((TextView) findViewById(R.id.tv_datetitle_nt));
		this.tvDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont * 1.3f);
		this.btnPrevDate = ((ImageButton) findViewById(R.id.btn_prev_month_nt));
		this.btnNextDate = ((ImageButton) findViewById(R.id.btn_next_month_nt));

		this.btnPrevDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				prevDay();
			}
		});
		this.btnNextDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				nextDay();
			}
		});
		polishUi();

		this.horizontalView = ((HorizontialListView) findViewById(R.id.hlistview));
		this.textMemo = ((LinedEditText) findViewById(R.id.textfield));

		this.btnAddPicture = ((Button) findViewById(R.id.add_picture_nt));
		this.btnAddMenu = ((Button) findViewById(R.id.add_memo_nt));

		this.tvAddPhotoGuide = ((TextView) findViewById(R.id.tv_add_photo_guide));
		this.tvAddPhotoGuide.setText(getResources().getString(
				R.string.nt_emptypicture));
		this.tvAddPhotoGuide.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont * 1.1f);
		// Releasing a finger on the empty-picture guide or on its row clicks the add-picture
		// button. Returning true consumes every touch, so these views take no other touch
		// handling.
		this.tvAddPhotoGuide.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					btnAddPicture.performClick();
				}
				return true;
			}
		});
		LinearLayout llAddPhoto = (LinearLayout) findViewById(R.id.ll_add_photo_nt);
		llAddPhoto.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					btnAddPicture.performClick();
				}
				return true;
			}
		});
		this.tvPhotoCount = ((TextView) findViewById(R.id.tv_photo_count));
		// The list behind mAdapter is still empty here, so this sets an empty count; open and the
		// strip updates fill it in later.
		if (this.mAdapter.getCount() > 0)
			this.tvPhotoCount.setText("(" + this.mAdapter.getCount() + ")");
		else
			this.tvPhotoCount.setText("");
		this.tvPhotoCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont);
		// Padding scales with screen width: at a width of 720, 720 * 15 / 480 = 22.5, truncated to
		// 22 pixels.
		int pad = (int) (application.scrWidth * 15 / 480f);

		LinearLayout ll = (LinearLayout) findViewById(R.id.ll_group);
		ll.setPadding((int) (pad * 0.5), pad, 0, pad);

		// The add-picture button is 40 by 32 reference units; on a 720-wide screen that is 60 by
		// 48 pixels.
		LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams((int) (application.scrWidth * 40 / 480f),
				(int) (application.scrWidth * 32 / 480f));
		param2.setMargins(0, 0, 0, 0);
		this.btnAddPicture.setLayoutParams(param2);
		this.btnAddPicture.setGravity(Gravity.RIGHT);

		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams((int) (application.scrWidth * 40 / 480f),
				(int) (application.scrWidth * 32 / 480f));
		pad = (int) (application.scrWidth * 15 / 480f);
		param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		param.setMargins(0, pad, pad, 0);
		this.btnAddMenu.setLayoutParams(param);
		this.btnAddMenu.setGravity(Gravity.LEFT);

		pad = (int) (application.scrWidth * 13 / 480f);
		textMemo.setFontPx(mFont, 0.5f);
		textMemo.setPadding(pad, pad, pad, pad);
		// With no key listener the memo can't be edited in place, yet it stays clickable and
		// long-clickable so taps can open the input screen.
		this.textMemo.setKeyListener(null);
		this.textMemo.setLongClickable(true);
		this.textMemo.setDefaultContextMenu(false);

		this.textMemo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				NoteActivity.this.moveToInputActivity(0, "long", "Memo",
						NoteActivity.this.mMemo);
			}
		});
		// Only ACTION_MOVE is consumed, so dragging does not scroll or select the text, while down
		// and up pass through and the click listener still fires.
		this.textMemo.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				return (event != null)
						&& (event.getAction() == MotionEvent.ACTION_MOVE);
			}
		});
		this.horizontalView.setAdapter(this.mAdapter);
		this.horizontalView
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View view, boolean hasFocus) {
						Log.d("note", "position:,id:" + hasFocus);
					}
				});
		this.horizontalView.setLongClickable(false);
		// getItem returns the content path. A path ending in .mp4 opens the video dialog; any
		// other path opens the picture dialog.
		this.horizontalView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						pinImageFile = (String) NoteActivity.this.mAdapter
								.getItem(position);
						Log.d("note", "onItemLongClick:" + position + ":"
								+ pinImageFile);
						pinImageIdx = position;
						if (pinImageFile != null) {
							if (pinImageFile.endsWith(".mp4"))
								showDialog(DLG_VIDEO_VIEW);
							else
								showDialog(DLG_PICTURE_VIEW);
						}
					}
				});

		// onCopy calls handleMessage directly rather than sending a message, so this code runs on
		// whichever thread the copier reports from, not through the main queue.
		copyProgressHandler = new Handler() {

			String sMessage = null;

			@Override
			public void handleMessage(Message msg) {

				int current = msg.getData().getInt("current");

				if (copyProgressDialog != null) {
					copyProgressDialog.setProgress(current);
				}
				Log.d("note", "copyVideoFileToInternalStorage : onCopy : "
						+ current + "%");
			}
		};

		this.mStrErrCheckTime = getResources().getString(R.string.al_setalarm);

		// The factor is 22 / 480: on a 480-wide screen, 480 * 0.04583 = 21.998, truncated to 21
		// pixels.
		pad = (int) (Applications.getInstance().scrWidth * 0.04583f);
		((LinearLayout) findViewById(R.id.ll_dm_1)).setPadding(pad, 0, pad, 0);
		((LinearLayout) findViewById(R.id.ll_dm_2)).setPadding(pad, 0, pad, 0);
		// Registration lets openContextMenu on the add-picture button (from mOnClick) show the
		// four media sources built in onCreateContextMenu.
		registerForContextMenu(this.btnAddPicture);

		Intent intent = getIntent();
		this.inputScr = intent.getIntExtra("screen_mode_id", -1);
		Bundle b = getIntent().getExtras();

		// A data source id of -1 means the caller has no record id: the yyyyMMdd date is parsed
		// and shown, and bringId looks the id up. Any other id is opened directly, and open then
		// takes the date from the record itself.
		if (b != null) {
			DayInfo dayInfo = b.getParcelable("dayinfo");
			if (dayInfo != null) {
				Log.d("note", dayInfo.toString());
				int id = dayInfo.getDataSourceId();
				if (id == -1) {
					String typedDate = dayInfo.getDate();
					Date date = Utils.string2Date(typedDate, "yyyyMMdd");
					this.mDate = date;
					setDateUi(this.mDate);
					id = bringId(typedDate);
				}
				Log.d("note", "[]datasource id : " + id);
				this.application.noteId = id;
				open(id);
			}
		}
	}

	/**
	 * Installs the listener used while resumed. It needs both changed and isReady, and it has no
	 * diary case, so selecting the diary tab only updates menuIndex.
	 */
	protected void onResume() {
		Log.d("note", "Note : onResume");
		if (getIntent().getExtras() != null) {
			Log.d("note", "Note : onResume" + getIntent().getExtras().toString());
		}
		super.onResume();
		this.isReady = true;
		this.menu
				.setOnMenuButtonGroupListener(new OnMenuButtonGroupListener() {
					public void onMenuClicked(View sender, int id,
							boolean changed) {
						Log.d("note", "changed:" + changed + " isReady:"
								+ NoteActivity.this.isReady);
						if (id == Applications.TAB_QUIT)
							showDialog(NoteActivity.DLG_QUIT);
						else {
							NoteActivity.this.application.menuIndex = id;
							if ((changed) && (NoteActivity.this.isReady)) {
								NoteActivity.this.isReady = false;
								switch (id) {
								case Applications.TAB_MAIN:
									NoteActivity.this.move(SonicActivity.class);
									break;
								case Applications.TAB_ALBUM:
									NoteActivity.this
											.move(HistoryActivity.class);
									break;
								case Applications.TAB_GROWTH:
									NoteActivity.this
											.move(GrowthActivity.class);
									break;
								case Applications.TAB_SETTING:
									NoteActivity.this
											.move(SettingActivity.class);
								}
							}
						}
					}
				});

		// Finishing is deferred to here when the memo screen returned without extras (see
		// onActivityResult).
		if (this.isFinishing) {
			clean();
			finish();
			System.gc();
		}
	}

	/**
	 * Clearing isReady before pausing stops menu clicks that arrive during the transition from
	 * navigating.
	 */
	protected void onPause() {
		Log.d("note", "Note : onPause");
		isReady = false;
		super.onPause();
	}

	/**
	 * Moves one day forward; the next-date button and the right_ ids call it. The
	 * current note is closed before the date changes, so it is handled under the old date. The
	 * picture tokens are cleared so they do not count as input for the new day.
	 */
	protected void nextDay() {
		close(this.application.noteId);
		this.mPicturetokens = null;
		if (this.mDate != null)
			this.tempCalendar.setTime(this.mDate);
		else {
			this.tempCalendar = Calendar.getInstance();
		}
		// Adding 1 rolls over month and year ends.
		this.tempCalendar.add(Calendar.DATE, 1);
		setDateUi(this.tempCalendar.getTime());
		this.mDate = this.tempCalendar.getTime();

		String stringdate = this.application.systemDataFormat
				.format(this.mDate);
		setTitleDate(stringdate);

		String typedDate = Utils.date2String(this.mDate, "yyyyMMdd");
		int id = bringId(typedDate);
		Log.d("note", "[]typedDate:" + typedDate + "id:" + id);
		this.application.noteId = id;
		open(id);
		stringdate = this.application.systemDataFormat.format(this.mDate);
		setTitleDate(stringdate);
	}

	/**
	 * Moves one day back; the previous-date button and the left_ ids call it. Otherwise it mirrors
	 * nextDay.
	 */
	protected void prevDay() {
		close(this.application.noteId);
		this.mPicturetokens = null;
		if (this.mDate != null)
			this.tempCalendar.setTime(this.mDate);
		else {
			this.tempCalendar = Calendar.getInstance();
		}
		this.tempCalendar.add(Calendar.DATE, -1);
		setDateUi(this.tempCalendar.getTime());
		this.mDate = this.tempCalendar.getTime();

		String stringdate = this.application.systemDataFormat
				.format(this.mDate);
		setTitleDate(stringdate);
		String typedDate = Utils.date2String(this.mDate, "yyyyMMdd");
		int id = bringId(typedDate);
		Log.d("note", "[]typedDate:" + typedDate + "id:" + id);
		this.application.noteId = id;
		open(id);
	}

	/**
	 * Storing mTypedDate is a needed side effect: the record-creating paths use it as the new
	 * record's date. Returns -1 when the application has no record for the key.
	 */
	private int bringId(String typedDate) {
		this.mTypedDate = typedDate;
		return this.application.searchDiaryDataId(typedDate);
	}

	/**
	 * Resets the screen to the record with this id. A -1 id and a missing record both show an
	 * empty memo, an empty strip and the add-photo guide.
	 */
	private void open(int id) {
		if (id == -1) {
			setMemo("");
			clearPictures();
			this.mPicturetokens = null;
			this.tvAddPhotoGuide.setVisibility(View.VISIBLE);
		} else {
			DiaryData data = this.application.getDiaryData(id);
			if (data == null) {
				setMemo("");
				clearPictures();
				this.mPicturetokens = null;
				this.tvAddPhotoGuide.setVisibility(View.VISIBLE);
			} else {
				this.tvAddPhotoGuide.setVisibility(View.INVISIBLE);
				// The record's own sdate replaces mDate, so a day opened by id shows the record's
				// date, not the caller's.
				this.mDate = Utils.string2Date(data.sdate, "yyyyMMdd");
				setDateUi(this.mDate);
				setMemo(data.memo == null ? "" : data.memo);
				clearPictures();
				// The thumbnail column becomes the picture-input marker; a record with no pictures
				// leaves it null.
				this.mPicturetokens = data.pic0;
				listUpPictures(data.pic0, data.pic1);

				// The count is read after listUpPictures because that call can drop entries whose
				// files are missing.
				if (this.mPicturesList.size() == 0) {
					this.tvAddPhotoGuide.setVisibility(View.VISIBLE);
					this.tvPhotoCount.setText("");
				} else {
					this.tvAddPhotoGuide.setVisibility(View.INVISIBLE);
					this.tvPhotoCount.setText("(" + this.mAdapter.getCount()
							+ ")");
				}
			}
		}
	}

	/**
	 * The argument is not used; the title shows mDate. nextDay and prevDay set the title again
	 * after updating mDate.
	 */
	private void setDateUi(Date date) {
		if (this.mDate != null) {
			String stringdate = this.application.systemDataFormat
					.format(this.mDate);

			setTitleDate(stringdate);
		}
	}

	/**
	 * Builds the media-source menu only for the add-picture button. Item ids match the request
	 * codes, and the orders 0 to 3 fix the listing order.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (v == this.btnAddPicture) {
			menu.setHeaderTitle(R.string.nt_add_picture);
			menu.setHeaderIcon(getResources().getDrawable(
					R.drawable.ic_menu_camera_holo_dark));
			menu.add(0, FETAL_ALBUM, 0, R.string.hs_menu_fetal_album);
			menu.add(0, SELECT_PICTURE, 1, R.string.hs_menu_picture);
			menu.add(0, TAKE_CAMERA, 2, R.string.hs_menu_capture);
			menu.add(0, TAKE_VIDEO, 3, R.string.hs_menu_video);
		}
	}

	public boolean onContextItemSelected(MenuItem item) {
		boolean processed = false;
		Log.d("note", "menu item id:" + item.getItemId());
		if (item.getItemId() == TAKE_CAMERA) {
			Intent intent = new Intent();
			intent.setAction("android.media.action.IMAGE_CAPTURE");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				// detect write authority
				if (isStorage(true)) {
					// isStorage(true) is true only for writable mounted external storage; then the
					// photo goes under PATH_TEMP, otherwise into the app's data directory. The
					// name tmp_contact_ plus the current milliseconds makes each capture a new
					// file.
					mImageCaptureUri = FileProvider.getUriForFile(getApplicationContext(), "com.solrevio.sonic.fileprovider", mImageCaptureFile = new File(Applications.PATH_TEMP + "tmp_contact_"
							+ String.valueOf(System.currentTimeMillis())+ ".jpg"));
				} else {
					// save to inner storage
					mImageCaptureUri = FileProvider.getUriForFile(getApplicationContext(), "com.solrevio.sonic.fileprovider", mImageCaptureFile = new File("/data/data/com.solrevio.sonic/"+ "tmp_contact_"
							+ String.valueOf(System.currentTimeMillis())+ ".jpg"));
				}
			}else{
				// Before N a plain file uri on external storage is passed. In every branch
				// mImageCaptureFile is assigned as well, because the result is read from that
				// file.
				mImageCaptureUri = Uri.fromFile(mImageCaptureFile = new File(Environment
						.getExternalStorageDirectory(), "tmp_contact_"
						+ String.valueOf(System.currentTimeMillis()) + ".jpg"));
			}
			// "output" is the key of MediaStore.EXTRA_OUTPUT, so the camera writes the full-size
			// photo into that uri; onReceiveCameraIntent then reads the file and ignores the
			// returned data.
			intent.putExtra("output", mImageCaptureUri);
			startActivityForResult(intent, TAKE_CAMERA);

		} else if (item.getItemId() == TAKE_VIDEO) {
			Intent intent = new Intent();
			intent.setAction("android.media.action.VIDEO_CAPTURE");
			startActivityForResult(intent, TAKE_VIDEO);

		} else if (item.getItemId() == SELECT_PICTURE) {
			Intent intent = new Intent();
			intent.setAction("android.intent.action.GET_CONTENT");
			// Both MIME patterns are passed as one type string. onReceivePictureIntent branches on
			// the actual type of the returned item.
			intent.setType("image/* video/*");
			startActivityForResult(intent, SELECT_PICTURE);

		} else if (item.getItemId() == FETAL_ALBUM) {
			// Opens the album picker in select mode; its result carries the chosen ids in
			// selectedFetalPhotos.
			Intent intent = new Intent(this, SelectFetalPhotoActivity.class);
			intent.putExtra("operation", SelectFetalPhotoActivity.OPERATION_SELECT);
			startActivityForResult(intent, FETAL_ALBUM);
		} else {
			processed = super.onContextItemSelected(item);
		}
		return processed;
	}

	/**
	 * Closes the current note, returns to DiaryActivity with the same screen mode and no
	 * animation, then drops view references and finishes. The copy error and cancel paths also
	 * call this to leave the screen.
	 */
	public void onBackPressed() {
		close(this.application.noteId);
		Intent intent = new Intent(this, DiaryActivity.class);
		intent.putExtra("screen_mode_id", this.inputScr);
		startActivity(intent);
		overridePendingTransition(0, 0);
		clean();
		finish();
		System.gc();
	}

	/**
	 * Only RESULT_OK results are handled; cancelled or failed results of every request code are
	 * ignored here.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			Log.d("note", "Note : onActivityResult~~~");
			switch (requestCode) {
			case SELECT_PICTURE:
				if (!onReceivePictureIntent(data)) {
					showDialog(DLG_ADD_FAILED);
					return;
				}
				break;
			case TAKE_CAMERA:
				if (!onReceiveCameraIntent(data)) {
					showDialog(DLG_ADD_FAILED);
					return;
				}
				break;
			// The video app returns a content uri, which HistoryActivity resolves to a file path.
			// The copy is started without waiting and with source deletion requested, and its
			// outcome arrives through the copier callbacks.
			case TAKE_VIDEO:
				// Get real path from URI
				mImageCaptureUri = data.getData();
				File file = new File(HistoryActivity
						.getRealPathFromURI(mImageCaptureUri));
				Log.d("note", "mImageCaptureUri.getPath() exists : :"
						+ file.exists());
				System.gc();
				if (file.exists()) {
					addExternalMovieToDiary(HistoryActivity
							.getRealPathFromURI(mImageCaptureUri), false,
							true);
				} else {
					showDialog(DLG_ADD_FAILED);
				}
				break;
			case FETAL_ALBUM:
				if (!onReceiveFetalAlbumIntent(data)) {
					showDialog(DLG_ADD_FAILED);
					return;
				}
				break;
			// No extras makes the next onResume finish the activity, an rq of -1 exits the app,
			// and otherwise the returned text becomes the memo and is saved.
			case RQ_MEMO:
				if (data.getExtras() == null) {
					this.isFinishing = true;
					return;
				}
				int rq = data.getExtras().getInt("rq");
				if (rq == -1) {
					exit();
					return;
				}
				String text = data.getExtras().getString("text");
				setMemo(text);
				saveChanges();
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Scales the image at path through ImageManager and stores it through save. Returns false for
	 * a null path, an exception while scaling, or a null bitmap; the caller then shows
	 * DLG_ADD_FAILED.
	 */
	private boolean addExternalImageToDiary(String path) {
		boolean processed = false;
		if (path == null)
			Log.d("note", "uri path -> null");
		else {
			Log.d("note", "addExternalImageToDiary -> " + path);
			Bitmap bitmap;
			try {
				bitmap = this.imageMgr.getScaleBitmap(path);
			} catch (Exception e) {
				Log.d("note", "onReceivePictureIntent exception:"
						+ e.toString());
				return processed;
			}

			if (bitmap == null)
				Log.d("note", "bitmap is null");
			else {
				save(bitmap);
				processed = true;
			}
		}
		return processed;
	}

	/**
	 * The post moves showDialog onto the main thread, where this handler was made. The copy
	 * callbacks and the album worker call this from other threads. mDialogId keeps only the last
	 * requested id.
	 */
	private void requestShowDialog(final int dialogId) {
		mDialogId = dialogId;
		handlerShowDialog.post(new Runnable() {
			public void run() {
				showDialog(dialogId);
			}
		});
	}

	/**
	 * removeDialog drops the cached dialog, so the next showDialog for the id builds it again in
	 * onCreateDialog. As with requestShowDialog, the post keeps the call on the main thread.
	 */
	private void requestRemoveDialog(final int dialogId) {
		mDialogId = dialogId;
		handlerRemoveDialog.post(new Runnable() {
			public void run() {
				removeDialog(dialogId);
			}
		});
	}

	/**
	 * Starts a BigDataCopyer from srcFilePath to a new raw-data path and reports through dialogs.
	 * With waiting true it blocks the calling thread, polling every 500 ms until the copier stops,
	 * so only a worker thread should pass true. thumbnailFilePath is kept in a field for
	 * onSuccess, where null means a thumbnail is generated from the movie.
	 */
	private boolean copyVideoFileToInternalStorage(String srcFilePath,
			String existThumbnailFilePath, boolean waiting,
			boolean isDeleteSourceFile) {

		bigDataCopyer = new BigDataCopyer();
		thumbnailFilePath = existThumbnailFilePath;

		// Calendar.MONTH counts from zero, hence the +1. The name uses today's date, not the shown
		// day's.
		String date = String
				.format("%04d%02d%02d", Calendar.getInstance().get(
						Calendar.YEAR), Calendar.getInstance().get(
						Calendar.MONTH) + 1, Calendar.getInstance().get(
						Calendar.DAY_OF_MONTH));
		// Draws names such as <date>_417.mp4, with a suffix from 0 to 999, until one does not
		// already exist.
		do {
			dstFilePath = Applications.PATH_RAW_DATA + date + "_"
					+ new Random().nextInt(1000) + ".mp4";
			Log.d("note",
					"copyVideoFileToInternalStorage : dstFilePath :"
							+ dstFilePath);
		} while (Utils.isFileExist(dstFilePath));

		// Posted rather than shown directly because the album worker thread can call this method.
		requestShowDialog(DLG_COPY_PROGRESS);
		Log.d("note",
				"copyVideoFileToInternalStorage : showDialog(DLG_COPY_PROGRESS);");

		BigDataCopyer.BigDataCopyerFeedback bigDataCopyerFeedback = new BigDataCopyer.BigDataCopyerFeedback() {
			@Override
			public void onSrcNotFound() {
				requestRemoveDialog(DLG_COPY_PROGRESS);
				requestShowDialog(DLG_NO_SRC_FILE);
				copyVideoFileToInternalStorageReturn = false;
				Log.d("note",
						"copyVideoFileToInternalStorage : onSrcNotFound;");
			}

			@Override
			public boolean onDstAlreadyExist() {
				Log.d("note",
						"copyVideoFileToInternalStorage : onDstAlreadyExist;");
				return true;
			}

			@Override
			public void onLackOfStorage() {
				requestRemoveDialog(DLG_COPY_PROGRESS);
				requestShowDialog(DLG_NO_DEVICE_SPACE);
				copyVideoFileToInternalStorageReturn = false;
				Log.d("note",
						"copyVideoFileToInternalStorage : onLackOfStorage;");
			}

			@Override
			public void onCopy(long current, long total) {
				Message m = Message.obtain();
				Bundle bundle = new Bundle();
				// The product is taken in long arithmetic before dividing, so small fractions do
				// not truncate early: 30 MB of 120 MB gives 100 * 30 / 120 = 25.
				bundle.putInt("current", (int) (100 * current / total));
				m.setData(bundle);
				copyProgressHandler.handleMessage(m);
			}

			@Override
			public void onSuccess() {
				requestRemoveDialog(DLG_COPY_PROGRESS);
				// The copier's thread hands the record and the strip's list to the main thread.
				final String moviePath = dstFilePath;
				final String existThumbnailPath = thumbnailFilePath;
				runOnUiThread(new Runnable() {
					public void run() {
						addExternalMovieToDB(moviePath, existThumbnailPath);
					}
				});
				copyVideoFileToInternalStorageReturn = true;
				Log.d("note", "copyVideoFileToInternalStorage : onSuccess;");
			}

			@Override
			public void onFail() {
				requestRemoveDialog(DLG_COPY_PROGRESS);
				requestShowDialog(DLG_FILE_COPY_ERROR);
				copyVideoFileToInternalStorageReturn = false;
				Log.d("note", "copyVideoFileToInternalStorage : onFail;");
			}

			@Override
			public void onCancel() {
				requestRemoveDialog(DLG_COPY_PROGRESS);
				requestShowDialog(DLG_COPY_CANCELED);
				copyVideoFileToInternalStorageReturn = false;
				Log.d("note", "copyVideoFileToInternalStorage : onCancel;");
			}
		};

		// The listener, files and delete flag are set before start() so that the copy sees all
		// three.
		bigDataCopyer.setEventListner(bigDataCopyerFeedback);
		bigDataCopyer.setFiles(srcFilePath, dstFilePath);
		bigDataCopyer.setDeleteSourceFile(isDeleteSourceFile);
		bigDataCopyer.start();

		if (waiting == true) {
			do {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} while (bigDataCopyer.isRunning() == true);
		}

		return copyVideoFileToInternalStorageReturn;
	}

	/**
	 * Copies a movie with no thumbnail, so one is generated after the copy. Returns true whatever
	 * the copy's outcome; failures surface only through the copier's dialogs.
	 */
	private boolean addExternalMovieToDiary(String path, boolean waiting,
			boolean isDeleteSourceFile) {
		boolean processed = false;
		System.gc();

		copyVideoFileToInternalStorage(path, null, waiting, isDeleteSourceFile);

		processed = true;
		return processed;
	}

	/**
	 * The album thumbnail is re-saved as a new note JPEG, and the movie is copied without deleting
	 * its source. remove then deletes only these copies, never the album's files. If the thumbnail
	 * can't be read, it falls back to generating one from the movie.
	 */
	private boolean addExternalMovieToDiary(String srcURIPath,
			String existThumbnailFilePath, boolean waiting,
			boolean isDeleteSourceFile) {
		boolean processed = false;
		System.gc();
		Bitmap bitmap = null;
		try {
			bitmap = this.imageMgr
					.getScaleBitmap(existThumbnailFilePath);
		} catch (Exception e) {
			Log.d("note", "addExternalMovieToDiary exception:" + e.toString());
		}

		if (bitmap == null) {
			Log.d("note", "bitmap is null");
			copyVideoFileToInternalStorage(srcURIPath, null, waiting,
					isDeleteSourceFile);
		} else {
			// savePicture writes a new file from the bitmap, so the bitmap can be recycled once it
			// returns.
			String noteThumbnailPath = savePicture(bitmap);
			bitmap.recycle();
			copyVideoFileToInternalStorage(srcURIPath, noteThumbnailPath,
					waiting, isDeleteSourceFile);
		}

		processed = true;
		return processed;
	}

	/**
	 * Chooses image or video handling from the returned item's MIME type. A null or any other type
	 * leaves processed false, and onActivityResult shows DLG_ADD_FAILED.
	 */
	private boolean onReceivePictureIntent(final Intent data) {
		boolean processed = false;

		System.gc();

		String mediaType = HistoryActivity.getMimeType(data.getData());

		if (mediaType != null) {
			if (mediaType.toLowerCase().startsWith("image")) {
				processed = addExternalImageToDiary(HistoryActivity
						.getRealPathFromURI(data.getData()));
			} else if (mediaType.toLowerCase().startsWith("video")) {
				processed = addExternalMovieToDiary(
						HistoryActivity.getRealPathFromURI(data.getData()),
						false, false);
			}
		}
		return processed;
	}

	/**
	 * Reads the photo from mImageCaptureFile, where the camera wrote it through the output extra,
	 * not from the result intent. The temporary file is deleted after the JPEG copy is stored, and
	 * the uri is cleared.
	 */
	private boolean onReceiveCameraIntent(final Intent data) {
		boolean processed = false;
		System.gc();
		if (mImageCaptureUri == null) {
			Log.d("note", "mImageCaptureUri null");
		} else {
			Bitmap bitmap = imageMgr.getScaleBitmap(mImageCaptureFile.getPath());

			if (bitmap != null) {
				save(bitmap);

				if (bitmap != null)
					bitmap.recycle();

				File f = mImageCaptureFile;

				if (f.exists()) {
					f.delete();
				}

				mImageCaptureUri = null;
				processed = true;
			}
		}
		return processed;
	}

	/**
	 * Returns true at once. A worker thread adds the selected items in order, stopping at the
	 * first one that fails. The selectedFetalPhotos extra must be present.
	 */
	private boolean onReceiveFetalAlbumIntent(final Intent data) {
		boolean processed = true;

		System.gc();
		// Taken before the thread starts; the worker iterates this field.
		this.photoIdList = data.getIntegerArrayListExtra("selectedFetalPhotos");

		Thread t = new Thread(new Runnable() {

			public void run() {

				for (Integer photoId : photoIdList) {
					String btmPath = application.getDataManager()
							.queryPhotoFilePath(photoId);

					Log.d("note", "Photo ID :" + photoId);
					Log.d("note", "Photo Path :" + btmPath);

					boolean status = false;

					// The album stores a video as "thumbnail|movie" ending in .mp4; splitting
					// "t.jpg|m.mp4" gives tPath t.jpg and mPath m.mp4.
					if (btmPath.endsWith(".mp4")) {

						String[] paths = btmPath.split("\\|");
						String tPath = paths[0];
						String mPath = paths[1];

						Log.d("note", "ThumbNail Path :" + tPath);
						Log.d("note", "Movie Path :" + mPath);

						File thumbnailFile = new File(tPath);
						Log.d("note", "Original ThumbNail size :" + thumbnailFile.length());
						File movieFile = new File(mPath);
						Log.d("note", "Original Movie Path size :" + movieFile.length());

						// waiting is true, so this worker blocks until the copy ends and status
						// reflects whether it succeeded, which keeps the additions in selection
						// order.
						status = addExternalMovieToDiary(mPath, tPath, true, false);
					} else {
						// The picture is added on the main thread, which owns the strip's list
						// and rewrites the record for every other addition; this worker waits.
						FutureTask<Boolean> add = new FutureTask<Boolean>(new Callable<Boolean>() {
							public Boolean call() {
								return addExternalImageToDiary(btmPath);
							}
						});
						runOnUiThread(add);
						try {
							status = add.get();
						} catch (Exception e) {
							status = false;
						}
					}

					// The first failed item stops the loop, and later selections are not added.
					if (!status) {
						break;
					}
				}
			}
		});
		t.start();

		return processed;
	}

	/**
	 * Called only the first time an id is shown after creation or after removeDialog; the Activity
	 * caches the dialog after that. The CustomDialog branches all store into the shared field
	 * dialog, which the dismiss listeners check for null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d = null;
		if (id == DLG_QUIT) {
			dialog = new CustomDialog(this, R.style.MyDialogTheme);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							// OK on the quit dialog focuses the quit tab and exits the app; any
							// other button restores focus to the current tab.
							if (NoteActivity.this.dialog != null)
								if (((CustomDialog) dialog).buttonState == CustomDialog.BUTTON_OK) {
									if (NoteActivity.this.menu != null)
										NoteActivity.this.menu.setUniqueFocus(Applications.TAB_QUIT);
									NoteActivity.this.exit();
								} else if (NoteActivity.this.menu != null)
									NoteActivity.this.menu
											.setUniqueFocus(NoteActivity.this.application.menuIndex);
						}
					});
			d = dialog;
		} else if (id == DLG_PICTURE_VIEW) {
			AlertDialog.Builder alert_confirm = new AlertDialog.Builder(this);
			alert_confirm.setTitle("");
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.dialog_image_preview,
					(ViewGroup) findViewById(R.id.layout_root));
			VideoView videoView = (VideoView) layout
					.findViewById(R.id.preview_dlg_video);
			videoView.setVisibility(View.GONE);
			ImageView iv = (ImageView) layout
					.findViewById(R.id.preview_dlg_image);
			iv.setVisibility(View.VISIBLE);

			// The preview is a square 75% of the screen width, for example 360 pixels on a
			// 480-wide screen.
			iv.setLayoutParams(new RelativeLayout.LayoutParams(
					(int) (this.application.scrWidth * 0.75),
					(int) (this.application.scrWidth * 0.75)));
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A sample size of 2 halves each side: a 2000x1500 photo decodes at 1000x750, a
			// quarter of the pixels.
			options.inSampleSize = 2;
			Bitmap bitmap = BitmapFactory.decodeFile(this.pinImageFile, options);
			iv.setImageBitmap(bitmap);

			alert_confirm.setView(layout);
			alert_confirm.setPositiveButton(
					getResources().getText(R.string.cm_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
					});
			alert_confirm.setNeutralButton(
					getResources().getText(R.string.cm_delete),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							// AlertDialog buttons dismiss the dialog on their own; this only
							// deletes the pinned item from the record, the strip and the disk.
							if (NoteActivity.this.pinImageIdx != -1)
								NoteActivity.this
										.remove(NoteActivity.this.pinImageIdx);
						}
					});
			d = alert_confirm.create();
		} else if (id == DLG_VIDEO_VIEW) {
			if (this.pinImageFile == null)
				d = null;
			else {
				AlertDialog.Builder alert_confirm = new AlertDialog.Builder(
						this);
				alert_confirm.setTitle("");
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.dialog_image_preview,
						(ViewGroup) findViewById(R.id.layout_root));
				ImageView iv = (ImageView) layout
						.findViewById(R.id.preview_dlg_image);
				iv.setVisibility(View.GONE);
				// Kept in a field so the OK button can stop playback before dismissing.
				this.videoView = ((VideoView) layout
						.findViewById(R.id.preview_dlg_video));
				this.videoView.setVisibility(View.VISIBLE);

				this.videoView.setLayoutParams(new RelativeLayout.LayoutParams(
						(int) (this.application.scrWidth * 0.75),
						(int) (this.application.scrWidth * 0.75)));

				MediaController mediaController = new MediaController(this);
				mediaController.setAnchorView(this.videoView);

				// Every touch is consumed and the MediaController is hidden, so the video plays
				// with no user controls.
				this.videoView
						.setOnTouchListener(new View.OnTouchListener() {
							public boolean onTouch(View v, MotionEvent event) {
								return true;
							}
						});
				this.videoView.setBackgroundColor(Color.TRANSPARENT);
				this.videoView.setZOrderOnTop(false);
				this.videoView.setZOrderMediaOverlay(false);

				mediaController.setVisibility(View.GONE);

				Log.d("note", "videoView file : " + this.pinImageFile);
				this.videoView.setVideoPath(this.pinImageFile);
				this.videoView.requestFocus();
				this.videoView.start();
				this.videoView.invalidate();

				alert_confirm.setView(layout);
				alert_confirm.setPositiveButton(
						getResources().getText(R.string.cm_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								NoteActivity.this.videoView.stopPlayback();
								dialog.dismiss();
							}
						});
				alert_confirm.setNeutralButton(
						getResources().getText(R.string.cm_delete),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								if (NoteActivity.this.pinImageIdx != -1)
									NoteActivity.this
											.remove(NoteActivity.this.pinImageIdx);
							}
						});
				d = alert_confirm.create();
			}
		} else if (id == DLG_ADD_FAILED) {
			dialog = new CustomDialog(this, R.style.MyDialogTheme);
			dialog.setMode(CustomDialog.MODE_ONLY_OK);
			dialog.setText(getResources()
					.getString(R.string.dlg_err_add_picture));
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							if ((NoteActivity.this.dialog != null)
									&& (((CustomDialog) dialog).buttonState == CustomDialog.BUTTON_OK)) {
							}
						}
					});
			d = dialog;
		} else if (id == DLG_COPY_PROGRESS) {

			// The cancel listener cancels the running copier and leaves the screen through
			// onBackPressed, unless the activity is already finishing.
			this.copyProgressDialog = new ProgressDialog(this);

			if (!COPY_PROGRESS_SPINNER) {
				this.copyProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				this.copyProgressDialog.setMax(100);
				this.copyProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				this.copyProgressDialog.setCancelable(true);
				// FLAG_NOT_TOUCH_MODAL lets touches outside the progress window reach the windows
				// behind it.
				this.copyProgressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
				this.copyProgressDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								if (!isFinishing()) {
									if (bigDataCopyer != null) {
										bigDataCopyer.cancel();
									}
									onBackPressed();
								}
							}
						});
			}

			this.copyProgressDialog.show();
			Log.d("note", "show DLG_COPY_PROGRESS dialog : "
					+ this.copyProgressDialog.isShowing());
			d = this.copyProgressDialog;
		} else if (id == DLG_NO_SRC_FILE) {
			dialog = new CustomDialog(this, R.style.MyDialogTheme);
			dialog.setMode(CustomDialog.MODE_ONLY_OK);
			dialog.setText("대상 파일이 존재하지 않습니다.");
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							if ((NoteActivity.this.dialog != null)
									&& (((CustomDialog) dialog).buttonState == CustomDialog.BUTTON_OK))
								NoteActivity.this.onBackPressed();
						}
					});
			d = dialog;
		} else if (id == DLG_NO_DEVICE_SPACE) {
			dialog = new CustomDialog(this, R.style.MyDialogTheme);
			dialog.setMode(CustomDialog.MODE_ONLY_OK);
			dialog.setText(getResources().getString(R.string.mn_nodisk));
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							if ((NoteActivity.this.dialog != null)
									&& (((CustomDialog) dialog).buttonState == CustomDialog.BUTTON_OK))
								NoteActivity.this.onBackPressed();
						}
					});
			d = dialog;
		} else if (id == DLG_FILE_COPY_ERROR) {
			dialog = new CustomDialog(this, R.style.MyDialogTheme);
			dialog.setMode(CustomDialog.MODE_ONLY_OK);
			dialog.setText("파일 복사 오류");
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							if ((NoteActivity.this.dialog != null)
									&& (((CustomDialog) dialog).buttonState == CustomDialog.BUTTON_OK))
								NoteActivity.this.onBackPressed();
						}
					});
			d = dialog;
		} else if (id == DLG_COPY_CANCELED) {
			dialog = new CustomDialog(this, R.style.MyDialogTheme);
			dialog.setMode(CustomDialog.MODE_ONLY_OK);
			dialog.setText("파일 복사가 취소되었습니다.");
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							if ((NoteActivity.this.dialog != null)
									&& (((CustomDialog) dialog).buttonState == CustomDialog.BUTTON_OK))
								NoteActivity.this.onBackPressed();
						}
					});
			d = dialog;
		} else {
			d = super.onCreateDialog(id);
		}
		return d;
	}

	/**
	 * Runs on every showDialog, including reuse of a cached dialog, so the image or video is
	 * reloaded for the currently pinned file; onCreateDialog loaded only the first one.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (id == DLG_PICTURE_VIEW) {
			VideoView videoView = (VideoView) dialog
					.findViewById(R.id.preview_dlg_video);
			videoView.setVisibility(View.GONE);
			ImageView iv = (ImageView) dialog
					.findViewById(R.id.preview_dlg_image);
			iv.setVisibility(View.VISIBLE);

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 2;
			Bitmap bitmap = BitmapFactory.decodeFile(this.pinImageFile, options);
			iv.setImageBitmap(bitmap);
		} else if (id == DLG_VIDEO_VIEW) {
			ImageView iv = (ImageView) dialog
					.findViewById(R.id.preview_dlg_image);
			iv.setVisibility(View.GONE);
			VideoView videoView = (VideoView) dialog
					.findViewById(R.id.preview_dlg_video);
			videoView.setVisibility(View.VISIBLE);

			MediaController mediaController = new MediaController(this);
			mediaController.setAnchorView(videoView);
			videoView.setBackgroundColor(Color.TRANSPARENT);
			videoView.setZOrderOnTop(false);
			videoView.setZOrderMediaOverlay(false);

			Log.d("note", "videoView file : " + this.pinImageFile);
			videoView.setVideoPath(this.pinImageFile);
			videoView.requestFocus();
			videoView.start();
			videoView.invalidate();
		}
		super.onPrepareDialog(id, dialog);
	}

	private Handler requestUpdateHorizontalViewHandler = new Handler();

	/**
	 * This is posted to the handler made with the activity, so the adapter and views change on the
	 * main thread.
	 */
	private void requestUpdateHorizontalView() {
		requestUpdateHorizontalViewHandler.post(new Runnable() {
			public void run() {
				if (NoteActivity.this.mAdapter.getCount() == 0) {
					NoteActivity.this.tvAddPhotoGuide.setVisibility(View.VISIBLE);
					NoteActivity.this.tvPhotoCount.setText("");
				} else {
					NoteActivity.this.tvAddPhotoGuide.setVisibility(View.INVISIBLE);
					NoteActivity.this.tvPhotoCount.setText("("
							+ NoteActivity.this.mAdapter.getCount() + ")");
				}
				NoteActivity.this.mAdapter.notifyDataSetChanged();
				NoteActivity.this.horizontalView.scrollTo(0);
				NoteActivity.this.horizontalView.requestLayout();
				NoteActivity.this.horizontalView.invalidate();
			}
		});
	}

	/**
	 * Rebuilds mPicturesList by pairing thumbnail and content tokens index by index, stopping at
	 * the shorter list. A null or blank column clears the strip. The view refresh is always
	 * posted.
	 */
	private void listUpPictures(String thumbTokText, String contentTokText) {
		this.mPicturesList.clear();
		if ((thumbTokText == null) || (thumbTokText.trim().length() == 0)
				|| (contentTokText == null)
				|| (contentTokText.trim().length() == 0)) {
			requestUpdateHorizontalView();
			return;
		}
		// String.split drops trailing empty strings, so "t1|t2|" yields two tokens, not three.
		String[] thumbToks = thumbTokText.split("\\|");
		String[] contentToks = contentTokText.split("\\|");
		int i = 0;
		while (((i < thumbToks.length) && (i < contentToks.length))
				&& ((thumbToks[i] != null) && (contentToks[i] != null))) {
			File file = new File(contentToks[i]);
			// A content file that is gone from disk is dropped from the stored record instead of
			// being shown. remove() lists the shortened record up again, so this walk ends here.
			if (!file.exists()) {
				remove(i);
				return;
			} else {
				Picture temp = new Picture();
				temp.mThumbnailPath = thumbToks[i];
				temp.mContentPath = contentToks[i];
				this.mPicturesList.add(temp);
				Log.d("note", "temp.mThumbnailPath :" + thumbToks[i]
						+ ", temp.mContentPath :" + contentToks[i]);
			}
			i++;
		}

		Log.d("note", "data objects:" + this.mPicturesList.toString()
				+ " length:" + this.mPicturesList.size());

		requestUpdateHorizontalView();
	}

	/**
	 * Unlike requestUpdateHorizontalView this updates the views on the calling thread; after the
	 * clear the count is 0, so the label is emptied.
	 */
	private void clearPictures() {
		this.mPicturesList.clear();

		if (this.mAdapter.getCount() == 0)
			this.tvPhotoCount.setText("");
		else
			this.tvPhotoCount.setText("(" + this.mAdapter.getCount() + ")");
		this.mAdapter.notifyDataSetChanged();
		this.horizontalView.scrollTo(0);
		this.horizontalView.requestLayout();
		this.horizontalView.invalidate();
	}

	/**
	 * Writes the bitmap as a JPEG at quality 100 under PATH_NOTE and returns its path, or null for
	 * a null bitmap, a failed compress or an exception.
	 */
	private String savePicture(Bitmap bitmap) {

		String createdFilePath = null;
		if (bitmap == null)
			return createdFilePath;

		SimpleDateFormat systemDataFormat = new SimpleDateFormat(
				"yyMMddHHmmssSSS");
		Random rnd = new Random();

		String stringdate = "";
		Calendar now = Calendar.getInstance();
		stringdate = systemDataFormat.format(now.getTime());
		StringBuffer buf = new StringBuffer();
		// Three random characters, each a lowercase letter or a digit, for example "k7q", keep two
		// saves in the same millisecond apart.
		for (int i = 0; i < 3; i++) {
			if (rnd.nextBoolean()) {
				buf.append((char) ('a' + rnd.nextInt(26)));
			} else {
				buf.append(rnd.nextInt(10));
			}
		}

		// The name is "N", then yyMMddHHmmssSSS, then the random suffix.
		String createdUniqueId = "N" + stringdate + buf;
		createdFilePath = Applications.PATH_NOTE
				+ createdUniqueId + ".jpg";

		try {
			OutputStream outstream = new FileOutputStream(createdFilePath);
			boolean success = bitmap.compress(Bitmap.CompressFormat.JPEG, 100,
					outstream);
			outstream.close();

			if (!success) {
				createdFilePath = null;
			}
		} catch (Exception e) {
			Log.d("note", e.toString());
			e.printStackTrace();

			createdFilePath = null;
		}

		return createdFilePath;
	}

	/**
	 * Stores a photo: writes the JPEG, recycles the bitmap (the caller must not use it
	 * afterwards), appends the path to both token columns of the current record, creates the
	 * record if none exists, saves, and relists the strip.
	 */
	private boolean save(Bitmap bitmap) {

		boolean processed = false;
		if (bitmap == null)
			return processed;

		String path = savePicture(bitmap);

		bitmap.recycle();

		String tokenstring0 = null;
		String tokenstring1 = null;
		// Existing tokens are read back from the database, not from memory, so the append keeps
		// whatever the record already holds.
		if (this.application.noteId != -1) {
			Cursor c = this.application.dataManager
					.queryDiary(this.application.noteId);
			c.moveToFirst();
			tokenstring0 = c.getString(c
					.getColumnIndex("dry_pic0"));
			tokenstring1 = c.getString(c
					.getColumnIndex("dry_pic1"));
			c.close();
		}

		if (tokenstring0 == null)
			tokenstring0 = "";
		if (tokenstring1 == null)
			tokenstring1 = "";

		// A photo is its own thumbnail, so the same path goes into both columns: "a.jpg|" becomes
		// "a.jpg|b.jpg|" in each. remove relies on this when it deletes the file only once.
		tokenstring0 = tokenstring0 + path + "|";
		tokenstring1 = tokenstring1 + path + "|";

		DiaryData data = new DiaryData();

		// A blank memo is not copied into the update; only a memo with text is.
		if ((this.mMemo != null) && (this.mMemo.trim().length() > 0)) {
			data.memo = this.mMemo;
		}

		this.mPicturetokens = tokenstring0;
		data.pic0 = tokenstring0;
		data.pic1 = tokenstring1;

		boolean hasInput = false;
		if ((getMemoLength() > 0) || (this.mPicturetokens != null)) {
			hasInput = true;
		}
		// Creation happens only when no record exists and there is memo or picture input. The new
		// id is stored in application.noteId before the update writes to it.
		if ((this.application.noteId == -1) && (hasInput)
				&& (this.application.noteId == -1)) {
			DiaryData diary = new DiaryData(this.mTypedDate, -1, -1, "", "");

			int id = (int) this.application.dataManager.create(diary);
			this.application.noteId = id;
		}
		boolean saved = this.application.dataManager.updateDiaryData(
				this.application.noteId, data);
		Log.d("note", "save result: " + saved + " " + tokenstring0 + " "
				+ tokenstring1 + "noteId:" + this.application.noteId);

		listUpPictures(tokenstring0, tokenstring1);
		processed = true;
		return processed;
	}

	/**
	 * Runs on the main thread, posted from the copier's onSuccess. The thumbnail path goes into
	 * pic0 and the movie path into pic1, so the strip shows the thumbnail while a tap plays the
	 * movie.
	 */
	private boolean addExternalMovieToDB(String moviePath,
			String existThumbnailPath) {
		boolean processed = false;

		if (moviePath == null)
			return processed;

		System.gc();

		String tokenstring0 = null;
		String tokenstring1 = null;
		if (this.application.noteId != -1) {
			Cursor c = this.application.dataManager
					.queryDiary(this.application.noteId);
			c.moveToFirst();
			tokenstring0 = c.getString(c
					.getColumnIndex("dry_pic0"));
			tokenstring1 = c.getString(c
					.getColumnIndex("dry_pic1"));
			c.close();
		}

		if (tokenstring0 == null)
			tokenstring0 = "";
		if (tokenstring1 == null)
			tokenstring1 = "";

		// With no thumbnail given, a MINI_KIND frame from the movie is marked as video by the data
		// manager and saved as a note JPEG.
		if (existThumbnailPath == null || existThumbnailPath.length() == 0) {
			Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(moviePath, MediaStore.Video.Thumbnails.MINI_KIND);
			bitmap = this.application.dataManager.addVideoMark(bitmap);

			existThumbnailPath = savePicture(bitmap);
			bitmap.recycle();
		}

		Log.d("note", "New ThumbNail path :" + existThumbnailPath);
		Log.d("note", "New Movie path :" + moviePath);

		File thumbnailFile = new File(existThumbnailPath);
		Log.d("note", "New ThumbNail size :" + thumbnailFile.length());
		File movieFile = new File(moviePath);
		Log.d("note", "New Movie size :" + movieFile.length());

		tokenstring0 = tokenstring0 + existThumbnailPath + "|";
		tokenstring1 = tokenstring1 + moviePath + "|";

		DiaryData data = new DiaryData();

		if ((this.mMemo != null) && (this.mMemo.trim().length() > 0)) {
			data.memo = this.mMemo;
		}

		this.mPicturetokens = tokenstring0;
		data.pic0 = tokenstring0;
		data.pic1 = tokenstring1;

		boolean hasInput = false;
		if ((getMemoLength() > 0) || (this.mPicturetokens != null)) {
			hasInput = true;
		}
		if ((this.application.noteId == -1) && (hasInput)
				&& (this.application.noteId == -1)) {
			DiaryData diary = new DiaryData(this.mTypedDate, -1, -1, "", "");

			int id = (int) this.application.dataManager.create(diary);
			this.application.noteId = id;
		}
		boolean saved = this.application.dataManager.updateDiaryData(
				this.application.noteId, data);
		Log.d("note", "save result: " + saved + " " + tokenstring0 + " "
				+ tokenstring1 + "noteId:" + this.application.noteId);

		listUpPictures(tokenstring0, tokenstring1);

		processed = true;
		return processed;
	}

	/**
	 * Removes the item at position: takes the paths at that index in both columns, cuts each
	 * "path|" out of its column, saves, relists the strip, and deletes the files. It reads
	 * noteId's record, so a record must exist.
	 */
	private boolean remove(int position) {

		Cursor c = this.application.dataManager
				.queryDiary(this.application.noteId);
		c.moveToFirst();
		String tokenstring0 = c.getString(c.getColumnIndex("dry_pic0"));
		String tokenstring1 = c.getString(c.getColumnIndex("dry_pic1"));
		c.close();

		if (tokenstring0 == null) {
			return false;
		}

		if (tokenstring1 == null) {
			return false;
		}

		boolean processed = false;

		String[] tok = Utils.splitString(tokenstring0);

		String thumbnailFilePath = tok[position];

		// The pattern is the path followed by an escaped bar. With entry v.jpg, "a.jpg|v.jpg|"
		// becomes "a.jpg|".
		String target = thumbnailFilePath + "\\|";

		String newValue0 = tokenstring0.replaceAll(target, "");
		Log.d("note", "target:" + target + ":::" + newValue0);

		// When the column held a single entry it is stored as null rather than an empty string,
		// matching a record with no pictures.
		if (tok.length == 1) {
			newValue0 = null;
		}

		tok = Utils.splitString(tokenstring1);

		String contentFilePath = tok[position];

		target = contentFilePath + "\\|";

		String newValue1 = tokenstring1.replaceAll(target, "");
		Log.d("note", "target:" + target + ":::" + newValue1);

		if (tok.length == 1) {
			newValue1 = null;
		}

		DiaryData data = new DiaryData();
		data.memo = this.mMemo;
		data.pic0 = newValue0;
		data.pic1 = newValue1;

		Log.d("note", "[]remove:replaced:" + tokenstring0 + ":" + newValue0);
		Log.d("note", "[]remove:replaced:" + tokenstring1 + ":" + newValue1);

		boolean saved = this.application.dataManager.updateDiaryData(
				this.application.noteId, data);
		Log.d("note", "save result: " + saved + " " + newValue0 + " "
				+ newValue1 + "noteId:" + this.application.noteId);
		listUpPictures(newValue0, newValue1);

		boolean rslt = Utils.deleteFile(thumbnailFilePath);
		Log.d("note", "delete thumbnailFilePath(" + thumbnailFilePath
				+ ") result : " + rslt);

		// Photos use one path for both columns, so the file is deleted only once; a video's movie
		// file is deleted as well.
		if (!thumbnailFilePath.equals(contentFilePath)) {
			rslt = Utils.deleteFile(contentFilePath);
			Log.d("note", "delete contentFilePath(" + contentFilePath
					+ ") result : " + rslt);
		}

		processed = true;
		return processed;
	}

	private void setTitleDate(String value) {
		if ((this.tvDate != null) && (value != null))
			this.tvDate.setText(value);
	}

	/**
	 * Opens NoteInputActivity with title, type, rq and the current text as extras; the result
	 * comes back under RQ_MEMO.
	 */
	protected void moveToInputActivity(int rq, String type, String title,
			String value) {
		Log.d("note", "moveToInputActivity");
		Intent intent = new Intent(this, NoteInputActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("type", type);
		intent.putExtra("rq", rq);
		intent.putExtra("content", value);
		startActivityForResult(intent, RQ_MEMO);
		overridePendingTransition(0, 0);
		Log.d("note", "moveToInputActivity~");
	}

	/**
	 * The five right_ ids step forward and the five left_ ids step back.
	 */
	public void mOnClick(View v) {
		switch (v.getId()) {
		case R.id.right_4:
		case R.id.right_1:
		case R.id.right_2:
		case R.id.right_3:
		case R.id.right_5:
			nextDay();
			break;
		case R.id.left_4:
		case R.id.left_1:
		case R.id.left_2:
		case R.id.left_3:
		case R.id.left_5:
			prevDay();
			break;

		case R.id.menu_nt_cancel:
			onBackPressed();
			break;

		case R.id.add_picture_nt:
			Log.d("note", "mOnClick:add_picture_nt");
			openContextMenu(this.btnAddPicture);
			break;

		case R.id.add_memo_nt:
			Log.d("note", "mOnClick:add_memo_nt");
			moveToInputActivity(0, "long", "Memo", this.mMemo);
		}
	}

	/**
	 * Returns the trimmed length, so the newline padding that setMemo adds is not counted:
	 * "hi\n\n\n" gives 2. Returns 0 when the view or its text is missing.
	 */
	private int getMemoLength() {
		if ((this.textMemo != null)
				&& (this.textMemo.getEditableText() != null)) {
			String str = this.textMemo.getEditableText().toString();
			if ((str != null) && (str != "") && (str.trim().length() != 0)) {
				return str.trim().length();
			}
		}

		return 0;
	}

	/**
	 * Creates an empty record for mTypedDate when the day has input but no id. It leaves
	 * application.noteId as it was, and the caller sets a new one right after.
	 */
	private void close(int id) {
		boolean saved = false;

		boolean hasInput = false;
		if ((getMemoLength() > 0) || (this.mPicturetokens != null)) {
			hasInput = true;
		}
		if ((id == -1) && (hasInput == true) && (id == -1)) {
			DiaryData diary = new DiaryData(this.mTypedDate, -1, -1, "", "");
			saved = (int) this.application.dataManager.create(diary) == -1;
			if (saved)
				;
		}
	}

	/**
	 * mMemo keeps the given text. The view gets the text padded with newlines so the lined field
	 * shows at least 15 lines: text counted as 3 lines gets 12 newlines added. A null value
	 * changes nothing.
	 */
	private void setMemo(String value) {
		if (value != null) {
			this.mMemo = value;
			setDirty(true);

			int lineCount = Utils.countLines(value);
			if (lineCount < 15) {
				StringBuilder sb = new StringBuilder(value);
				for (int i = 0; i < 15 - lineCount; i++) {
					sb.append("\n");
				}
				value = sb.toString();
			}
			this.textMemo.setText(value);
			saveChanges();
		}
	}

	/**
	 * Writes the memo from the view together with the token columns read back from the database,
	 * so saving the memo does not drop the pictures. The stored memo is the view's text, padding
	 * included.
	 */
	private boolean saveChanges() {
		boolean processed = false;

		String tokenstring0 = null;
		String tokenstring1 = null;
		if (this.application.noteId != -1) {
			Cursor c = this.application.dataManager
					.queryDiary(this.application.noteId);
			c.moveToFirst();
			tokenstring0 = c.getString(c
					.getColumnIndex("dry_pic0"));
			tokenstring1 = c.getString(c
					.getColumnIndex("dry_pic1"));
			c.close();
		}

		DiaryData data = new DiaryData();
		if ((this.textMemo != null)
				&& (this.textMemo.getEditableText() != null)) {
			data.memo = this.textMemo.getEditableText().toString();
			data.pic0 = tokenstring0;
			data.pic1 = tokenstring1;

			boolean hasInput = false;
			if ((getMemoLength() > 0) || (this.mPicturetokens != null)) {
				hasInput = true;
			}
			if ((this.application.noteId == -1) && (hasInput)
					&& (this.application.noteId == -1)) {
				DiaryData diary = new DiaryData(this.mTypedDate, -1, -1, "", "");
				int id = (int) this.application.dataManager.create(diary);
				this.application.noteId = id;
			}

			boolean saved = this.application.dataManager.updateDiaryData(
					this.application.noteId, data);
			Log.d("note", "save result: " + saved + " " + tokenstring0 + " "
					+ tokenstring1 + "noteId:" + this.application.noteId);
			processed = true;
		}
		return processed;
	}

	public void setDirty(boolean value) {
		this.mDirty = value;
	}

	public boolean isDirty() {
		return this.mDirty;
	}

	/**
	 * Read by mAdapter and written by listUpPictures and clearPictures; the additions run on the
	 * main thread so the list and the strip change together.
	 */
	private ArrayList<Picture> mPicturesList = new ArrayList<Picture>();
	/**
	 * Items are indexed by position. getItem gives the content path used by the preview dialogs,
	 * while getView draws the thumbnail.
	 */
	private BaseAdapter mAdapter = new BaseAdapter() {
		public long getItemId(int position) {
			return position;
		}

		public String getItem(int position) {
			return NoteActivity.this.mPicturesList
					.get(position).mContentPath;
		}

		public int getCount() {
			return NoteActivity.this.mPicturesList.size();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(parent
						.getContext());
				convertView = inflater.inflate(R.layout.viewitem, null);
			}

			// Thumbnail width in pixels: 480 * 384 / 3 / 480 = 128 on a 480-wide screen and 192 on
			// a 720-wide one; the height is three quarters of the width.
			int size = Applications.getInstance().scrWidth * 384 / 3 / 480;

			int pad = (int) (size * 0.05);

			ImageView iv = (ImageView) convertView
					.findViewById(R.id.nt_ivViewItem);
			iv.setFocusable(true);
			iv.setFocusableInTouchMode(true);
			Log.d("note", position + ":" + NoteActivity.this.selectPos);
			if (NoteActivity.this.selectPos == position) {
				iv.setBackgroundResource(R.drawable.custom_image_boarder_on);
			} else {
				iv.setBackgroundResource(R.drawable.custom_image_boarder);
			}

			iv.setLayoutParams(new RelativeLayout.LayoutParams(size, size * 3
					/ 4));
			iv.setPadding(pad, pad, pad, pad);

			Log.d("note",
					"**String "
							+ NoteActivity.this.mPicturesList
									.get(position).mThumbnailPath);

			BitmapFactory.Options options = new BitmapFactory.Options();
			// A sample size of 4 quarters each side, which keeps strip bitmaps small.
			options.inSampleSize = 4;
			Bitmap bmp = BitmapFactory
					.decodeFile(
							NoteActivity.this.mPicturesList
									.get(position).mThumbnailPath, options);

			iv.setImageBitmap(bmp);

			return convertView;
		}
	};

	private void polishUi() {
	}

	/**
	 * Starts klass without animation when it is given. Every call cleans up and finishes, so a
	 * null class only closes the screen, which exit uses.
	 */
	private void move(Class<?> klass) {
		if (klass != null) {
			Intent intent = new Intent(this, klass);
			startActivity(intent);
			overridePendingTransition(0, 0);
		}
		clean();
		finish();
		System.gc();
	}

	protected void onDestroy() {
		this.dialog = null;
		super.onDestroy();
	}

	/**
	 * Drops view and date references. Any later callback that touches these fields finds null.
	 */
	protected void clean() {
		this.tvTitle = null;
		this.menu = null;
		this.tvDate = null;
		this.btnPrevDate = null;
		this.btnNextDate = null;
		this.horizontalView = null;
		this.textMemo = null;
		this.btnAddPicture = null;
		this.btnAddMenu = null;
		this.tvAddPhotoGuide = null;
		this.tvPhotoCount = null;
		this.mDate = null;
		this.tempCalendar = null;
		System.gc();
	}

	/**
	 * Finishes the screen, releases the application's data, schedules SplashActivity with
	 * request-background through an RTC alarm INTERVAL_RESTART milliseconds ahead, and then kills
	 * the process. The alarm is set before the kill so the restart still fires once the process is
	 * gone.
	 */
	private void exit() {
		move(null);
		this.application.release();

		Log.d("1111", "Note");
		Intent intent = new Intent(this, SplashActivity.class);
		intent.putExtra("request-background", true);
		PendingIntent pendingIntent = PendingIntent.getActivity(
				getApplicationContext(), 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + Applications.INTERVAL_RESTART, pendingIntent);

		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * One strip entry. Both paths are the same file for a photo; for a video they are the
	 * thumbnail and the movie.
	 */
	private class Picture {
		public String mThumbnailPath;
		public String mContentPath;

		private Picture() {
		}
	}

	/**
	 * A writable mount always qualifies. A read-only mount qualifies only when requireWriteAccess
	 * is false, since && binds tighter than ||.
	 */
	private boolean isStorage(boolean requireWriteAccess) {
	    String state = Environment.getExternalStorageState();
	    return Environment.MEDIA_MOUNTED.equals(state) || !requireWriteAccess && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}
}
