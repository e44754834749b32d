/*
 * Shows the diary either as a list of entries or as a six-week month calendar, and lets the user
 * delete entries or open NoteActivity to write or view one. setMode switches between the two
 * views. The calendar path runs getCalendar to build 42 DayInfo cells into mDayInfoList, then
 * maskCalendarInfo to flag cells that have stored entries, then initCalendarAdapter to give the
 * list to the GridView. The list path runs QueryDiaryList: its background step fills mCursor, and
 * its UI-thread step binds that cursor through VIEW_BINDER, which reads mMode and mTagList. Each
 * path that leaves this screen calls clean and finish, which null the view fields and set
 * isFinishing so no further list query starts.
 */
package com.solrevio.sonic;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.solrevio.data.DayInfo;
import com.solrevio.util.Utils;
import com.solrevio.widget.CalendarAdapter;
import com.solrevio.widget.CustomDialog;
import com.solrevio.widget.ExtViewBinder;
import com.solrevio.widget.FlatButton;
import com.solrevio.widget.MenuButton;
import com.solrevio.widget.MenuButtonGroup;
import com.solrevio.widget.OnMenuButtonGroupListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DiaryActivity extends Activity {
	static final int DLG_QUIT = 0;
	static final int DLG_DELETE = 1;

	/**
	 * Weekday numbers equal java.util.Calendar's DAY_OF_WEEK values, which run from SUNDAY as 1 to
	 * SATURDAY as 7.
	 */
	public static final int SUN = 1;
	public static final int MON = 2;
	public static final int TUE = 3;
	public static final int WED = 4;
	public static final int THU = 5;
	public static final int FRI = 6;
	public static final int SAT = 7;

	/**
	 * Screen modes, also passed to NoteActivity as the "screen_mode_id" extra and read back in
	 * onCreate when this screen is entered again.
	 */
	public static final int MODE_LIST = 1;
	public static final int MODE_GRID = 2;
	public static final int MODE_LIST_DEL = 3;

	/**
	 * First and last dates of the 42 visible calendar cells, set by getCalendar and used by
	 * maskCalendarInfo as the range of its query.
	 */
	private String mStartDate;
	private String mEndDate;
	private int mMode = MODE_LIST;
	Applications application;
	// 다른 액티비티와 달리 2가지 레이아웃을 가진다.
	// 1 : 일지 리스트
	// 2 : 달력
	float mFont = 0;
	TextView tvTitle = null;
	MenuButton btnToListMode = null;
	MenuButton btnToCalendarMode = null;
	MenuButtonGroup menu = null;

	FrameLayout layoutTopBg = null;

	// 에디트 리스트
	LinearLayout layoutListView = null;
	ListView listView = null;
	SimpleCursorAdapter adapter = null;
	CustomDialog dialog = null;

	// 2. 달력 LAYOUT
	LinearLayout layoutCalendar = null;
	GridView gridview = null;

	// bottom menu
	FlatButton btnDelete = null;
	FlatButton btnWrite = null;

	// tmp
	TextView tvDateTitle = null;
	TextView tvMemo = null;
	TextView tvPicture = null;
	Calendar mCalendar = null;
    CalendarAdapter mDateAdapter = null;
    Cursor mCursor = null;
    /**
     * The 42 calendar cells in grid order, shared with the CalendarAdapter, which is built on this
     * same list.
     */
    ArrayList<DayInfo> mDayInfoList = new ArrayList<DayInfo>();
	/**
	 * Cursor _id values of the rows checked in delete mode; VIEW_BINDER adds and removes them and
	 * the delete dialog deletes each one.
	 */
	ArrayList<Integer> mTagList = new ArrayList<Integer>();

	/**
	 * Grid position of the last tapped calendar cell; initCalendarAdapter resets it to -1 when the
	 * grid is rebuilt.
	 */
	int mSelectedPos = -1;		// 선택되어진 셀 위치 GET

	/**
	 * Pixel height of one list row, derived from screen height in onCreate and applied by
	 * VIEW_BINDER.
	 */
	int mListElementHeight = 0;
	/**
	 * Set by clean; once set, setMode and the cancel button start no new QueryDiaryList.
	 */
	boolean isFinishing = false;
	/**
	 * True only between onResume and onPause, so a menu tap starts a screen change only while this
	 * activity is in front.
	 */
	boolean isReady = false;

	Drawable drwListBg = null;
	Drawable drwGridBg = null;
	Drawable drwList = null;
	Drawable drwGrid = null;

	String mStrReqSelect = "";
	String mStrHasNoMemo = "";
	String mStrDelMode = "";
	String mStrDelOk = "";

	/**
	 * Calendar cell tap: highlights the cell, and for a day with no stored entry opens
	 * NoteActivity to write a new one.
	 */
	AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			mSelectedPos = position;
			if (mDateAdapter != null) {
				
				// The adapter is notified and the grid invalidated so the new highlight position
				// is drawn.
				mDateAdapter.notifyDataSetChanged();
				mDateAdapter.setPosition(position);
				if (gridview != null) {
					gridview.invalidate();
				}

				// 일기가 없는 날짜 클릭 시 NOTE 화면으로 이동한다.
				DayInfo dayinfo = (DayInfo) mDateAdapter.getItem(mSelectedPos);
				if (dayinfo != null) {
					// 데이터 소스가 없으면 new 모드로 진입(NOTE 액티비티)
					if (!dayinfo.hasSource()) {
						// -1 as the data source id marks the DayInfo as a new entry for
						// NoteActivity.
						dayinfo.setDataSourceId(-1);

						Intent intent = new Intent(DiaryActivity.this, NoteActivity.class);
						intent.putExtra("screen_mode_id", mMode);
						intent.putExtra("dayinfo", dayinfo);
						startActivity(intent);
						overridePendingTransition(0, 0);

						// This screen is cleaned up and finished after the note screen starts;
						// days that already have an entry only get highlighted.
						clean();
						finish();
						System.gc();
					}
				}
			}
		}
	};

	/**
	 * 일지 Value set
	 */
	public ExtViewBinder VIEW_BINDER = new ExtViewBinder() {
    	// Binds each list row by column; returning true means the view was filled here, and false
    	// lets SimpleCursorAdapter apply its default binding.
    	SimpleDateFormat dateformat = new SimpleDateFormat("yyyy. MM. dd");
    	protected int mMode = 0;
    	
    	@Override
    	public void setSelectionMode(int mode) {
    		// SELECTION_MODE_SINGLE shows the row arrow and SELECTION_MODE_MULTIPLE shows a
    		// checkbox; setMode and the dialogs switch it.
    		mMode = mode;
    	}
    	
    	@Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            final String DEL = "dry_etc";
            final String PIC = "dry_pic0";
            final String MEMO = "dry_memo";
            final String DATE = "dry_date";

            // The "dry_etc" column is mapped to the row container, so this branch sizes the whole
            // row and sets up its checkbox. With a row height of 200 px, the top and bottom
            // padding are 15 px each.
            if (cursor.getColumnIndex(DEL) == columnIndex) {

    			view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mListElementHeight));
    			view.setPadding(0, (int) (mListElementHeight * 0.075), 0, (int) (mListElementHeight * 0.075));

                final int id = cursor.getInt(cursor.getColumnIndex("_id"));
                final CheckBox checkbox = (CheckBox)view.findViewById(R.id.check_dr_item);
                ImageView dirView = (ImageView)view.findViewById(R.id.category_hl_item_action);
                if (mMode == SELECTION_MODE_SINGLE/*none delete */) {
                	dirView.setVisibility(View.VISIBLE);
                	checkbox.setVisibility(View.GONE);
                } else if((mMode == SELECTION_MODE_MULTIPLE)/*delete mode*/) {
                	dirView.setVisibility(View.INVISIBLE);
                	checkbox.setVisibility(View.VISIBLE);
	                checkbox.setTag(id);
	                checkbox.setFocusable(false);
					// Rows are recycled, so the checked state is restored from mTagList rather
					// than kept on the view.
					checkbox.setChecked(mTagList.contains(id));
	                checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		                    // The id comes from the tag, not the captured variable, so the
		                    // listener acts on whichever row the view currently shows.
		                    Integer id = (Integer)buttonView.getTag();
		                    if (isChecked) {
		                        if (!mTagList.contains(id)) {
		                        	mTagList.add(id);
		                        }
		                    } else {
		                        if (mTagList.contains(id)) {
		                        	// id is an Integer, so remove(Object) drops that value rather
		                        	// than the element at that index.
		                        	mTagList.remove(id);
		                        }
		                    }
						}
	                });
                }
                
                return true;
            } else if (cursor.getColumnIndex(PIC) == columnIndex) {
                ImageView imageView = (ImageView) view;
                // The picture column may hold several tokens; only the last one split by
                // Utils.splitString is used as the image file path.
                String pictureTokens = cursor.getString(columnIndex);

                // 이미지토큰이 없는 경우 - Default Image
                if (pictureTokens == null) {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.dr_ic_no_image));
                } else {
                	String[] toks = Utils.splitString(pictureTokens);
                	String target = toks[toks.length - 1];
	                if (target != null) {
	
	                	// I. Image Resizing
	                	BitmapFactory.Options options = new BitmapFactory.Options();
	                	// inSampleSize 2 decodes the image at half its width and height, a quarter
	                	// of the pixels, for the small preview.
	                	options.inSampleSize = 2;
	                	Bitmap bitmap = BitmapFactory.decodeFile(target, options);
	
	                	if (bitmap == null) {
	                		imageView.setImageDrawable(getResources().getDrawable(R.drawable.dr_ic_no_image));
	                	} else {
	                		imageView.setImageBitmap(bitmap);
	                		imageView.setBackgroundResource(R.drawable.custom_image_boarder);
	                	}
	
	                } else {
	                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.dr_ic_no_image));
	                }
                }

                
                return true;
            } else if (cursor.getColumnIndex(MEMO) == columnIndex) {
            	// A null memo shows empty text, while a memo that is only whitespace shows the "no
            	// data" string, at 0.9 times the base font size.
            	String memo = cursor.getString(cursor.getColumnIndex(MEMO));
                TextView textView = (TextView) view;

                if (memo == null) {
                    textView.setText("");
                } else {
                	memo = memo.trim();
                	if(memo.length() == 0) {
                		memo = mStrHasNoMemo;
                	}
        			
                    textView.setText(memo);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(mFont * 0.9));
                }
                
                return true;
            } else if (cursor.getColumnIndex(DATE) == columnIndex) {
                String sdate = cursor.getString(cursor.getColumnIndex(DATE));
                // Stored dates are parsed as yyyyMMdd and shown as "yyyy. MM. dd"; if parsing
                // fails, false hands the column back to the adapter's default text binding.
                Date date = Utils.string2Date(sdate, "yyyyMMdd");

                if (date == null) {
                	return false;
                } else {
               		String stringdate = dateformat.format(date);
                    TextView textView = (TextView)view;
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(mFont * 1.25));
                    textView.setText(stringdate);
                	return true;
                }
            } else {
                return false;
            }
        }
    };
    
    /**
     * 전달데이터 처리를 위한 오버라이딩
     * 
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     * param id = 하단 표시된 cursor의 id값
     */
    AdapterView.OnItemClickListener mListItemClickListener = new AdapterView.OnItemClickListener() {
        @SuppressWarnings({ "deprecation", "unused" })
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	Log.d("qa", "diary item click!");
        	// Row taps are ignored in delete mode. Otherwise the row's cursor _id becomes the data
        	// source id that NoteActivity opens.
        	if (mMode != MODE_LIST_DEL){
            	Log.d("qa", "diary item click -> in");
                clean();
                finish();
                System.gc();
                final Intent intent = new Intent(DiaryActivity.this, NoteActivity.class);
                intent.putExtra("screen_mode_id", mMode);
                
                DayInfo dayinfo = new DayInfo();
                dayinfo.setDataSourceId((int) id);
                intent.putExtra("dayinfo", dayinfo);

                startActivity(intent);
                overridePendingTransition(0, 0);
        	}
        }
    };    
	//////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////Event-Interface///////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////
    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diary);
        application = (Applications)getApplication();
    	mFont = application.getFontPx();

    	// 타이틀
		layoutTopBg = (FrameLayout) findViewById(R.id.fl_top);
		tvTitle = (TextView) findViewById(R.id.title_dr);
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont * Applications.FONT_WEIGHT_TITLE);

		// 좌측의 '전환' 버튼 (각 MODE로 진입)
		btnToListMode = (MenuButton) findViewById(R.id.btn_listmode_dr);
		btnToListMode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setMode(MODE_LIST);
			}
		});
		btnToListMode.setVisibility(View.VISIBLE);
		
		btnToCalendarMode = (MenuButton) findViewById(R.id.btn_calendarmode_dr);
		btnToCalendarMode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setMode(MODE_GRID);
			}
		});
		btnToCalendarMode.setVisibility(View.GONE);

		// 메뉴 표시
		menu = (MenuButtonGroup) findViewById(R.id.menugroup_dr);
		menu.setActionListenable(true);
		menu.changeLayout(R.layout.menu_mn_norm, (int) (mFont * 0.95));
		// Marking this tab as current keeps the menu focus on the diary when the screen opens.
		application.menuIndex = Applications.TAB_DIARY;
		menu.setUniqueFocus(application.menuIndex);
		menu.setOnMenuButtonGroupListener(new OnMenuButtonGroupListener() {
			@Override
			public void onMenuClicked(View sender, int id, boolean changed) {
				// diary는 종료이외는 모두 모드전환이다.
				if (id == Applications.TAB_QUIT) {
					showDialog(DLG_QUIT);
				} else {
					application.menuIndex = id;
					// isReady is cleared before moving so a second tap during the transition
					// cannot start another activity.
					if (changed && isReady) {
						isReady = false;

						switch (id) {
							case Applications.TAB_MAIN: move(SonicActivity.class); break;
							case Applications.TAB_ALBUM: move(HistoryActivity.class); break;
							case Applications.TAB_GROWTH: move(GrowthActivity.class); break;
							case Applications.TAB_DIARY: move(DiaryActivity.class); break;
							case Applications.TAB_SETTING: move(SettingActivity.class); break;
							default: break;
						}
					}
				}
			}
		});

		// LAYOUT
		layoutCalendar = (LinearLayout) findViewById(R.id.ll_calendar);
		layoutListView = (LinearLayout) findViewById(R.id.ll_diarylist);

		// 달력 형식의 그리드뷰
		gridview = (GridView) findViewById(R.id.grid_calendar_dr);

		// 드래그(ACTION_MOVE) 이벤트는 그리드에서 소비한다
		gridview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_MOVE is consumed, which stops the grid from scrolling while taps
				// still reach the item click listener.
				return ((event != null) && (event.getAction() == MotionEvent.ACTION_MOVE)) ? true : false;
			}
		});

		tvDateTitle = (TextView) findViewById(R.id.tv_datetitle_dr);
		tvDateTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (mFont * 1.3));

		tvMemo = (TextView) findViewById(R.id.tv_memo_label);
		tvPicture = (TextView) findViewById(R.id.tv_picture_label);
		tvMemo.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont * 0.65f);
		tvPicture.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont * 0.65f);

		// 달력에 표시될 날짜 요일 글씨
		LinearLayout llDaysLabel = (LinearLayout) findViewById(R.id.ll_daylist_dr);
		int count = llDaysLabel.getChildCount();
		for (int i = 0; i < count; i++) {
		  View v = llDaysLabel.getChildAt(i);
		  if(v instanceof TextView) {
			  TextView tv = (TextView)v;
			  tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont);
		  }
		}
		
		// 달력 시작!
		mCalendar = Calendar.getInstance();
		// The calendar is pinned to day 1, so DAY_OF_WEEK in getCalendar gives the weekday of the
		// month's first day.
		mCalendar.set(Calendar.DATE, 1);
		getCalendar(mCalendar);
		mDateAdapter = new CalendarAdapter(this, R.layout.calendar_item_dr, mDayInfoList, mFont);
		// Each cell is one eighth of the screen width, e.g. 90 px on a 720 px wide screen.
		mDateAdapter.setCellWidth((int) (application.scrWidth * 0.125f));
		// A 1232 px screen gets its own factor, 1232 × 0.0926017 ≈ 114 px; for example 1280 ×
		// 0.0892017 ≈ 114 px as well.
		if (application.scrHeight == 1232) {
			mDateAdapter.setCellHeight((int)(application.scrHeight * 0.0926017f));
		} else {
			mDateAdapter.setCellHeight((int) (application.scrHeight * 0.0892017f));
		}
		gridview.setOnItemClickListener(mItemClickListener);

		// 일지 리스트모드 설정
		mListElementHeight = (int) (application.scrHeight * 0.1438f);
		listView = (ListView) findViewById(R.id.listview_dr);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mStrHasNoMemo = getResources().getString(R.string.dr_nodata);
		mStrReqSelect = getResources().getString(R.string.cm_duplicate_msg);
		mStrDelMode = getResources().getString(R.string.dr_deletemode);
		mStrDelOk = getResources().getString(R.string.dr_delete);

		// 하단 버튼
		btnDelete = (FlatButton) findViewById(R.id.menu_dr_delete);
		btnWrite = (FlatButton) findViewById(R.id.menu_dr_write);
		btnDelete.setFontPx(mFont);
		btnWrite.setFontPx(mFont);

		btnDelete.setValue(getResources().getString(R.string.dr_menu_delete));
		btnWrite.setValue(getResources().getString(R.string.dr_menu_today));

		// 일지 삭제 버튼 클릭 시
		btnDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mMode == MODE_LIST) {
					btnDelete.setValue(mStrDelOk);
					btnDelete.invalidate();
					setMode(MODE_LIST_DEL);
				} else {
					// The first tap enters delete mode. A later tap with nothing checked returns
					// to list mode, and with rows checked it asks for confirmation.
					int listSize = listView.getChildCount();
					Log.d("1111", "listSize" + listSize);

					// 선택된 항목이 없는경우, 하단표시버튼 및 MODE 변경 - NONE DELETE
					if (mTagList.size() <= 0) {
						setMode(MODE_LIST);
					} else {
						showDialog(DLG_DELETE);					
					}
				}
			}
		});

		// 쓰기
		btnWrite.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Date date = Calendar.getInstance().getTime();
				// The deprecated Date getters return the year minus 1900 and a 0-based month,
				// hence the +1900 and +1.
				DayInfo dayinfo = new DayInfo(date.getYear() + 1900, date.getMonth() + 1, date.getDate());

				Intent intent = new Intent(DiaryActivity.this, NoteActivity.class);
				intent.putExtra("dayinfo", dayinfo);
				intent.putExtra("screen_mode_id", mMode);

				startActivity(intent);
				overridePendingTransition(0, 0);

				clean();
				finish();
				System.gc();
			}
		});

		drwListBg = getResources().getDrawable(R.drawable.cm_bg);
		drwGridBg = getResources().getDrawable(R.drawable.dr_bg);
		drwList = getResources().getDrawable(R.drawable.dr_ic_list);
		drwGrid = getResources().getDrawable(R.drawable.dr_ic_calendar);

		polishUi();

		// 다른액티비티에서 진입시, 리스트 or 달력 전환 처리
		int screenMode = getIntent().getIntExtra("screen_mode_id", -1);
		// Delete mode is not restored on entry. A missing extra (-1) or any other value opens the
		// calendar.
		if (screenMode == MODE_LIST || screenMode == MODE_LIST_DEL) {
			setMode(MODE_LIST);
		} else {
			setMode(MODE_GRID);
		}
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		// The menu listener checks this flag before it starts another screen.
		isReady = true;
	}

	@Override
	protected void onPause() {
		isReady = false;
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Back first leaves delete mode; otherwise it marks the quit tab and goes to
		// SonicActivity.
		if (mMode == MODE_LIST_DEL) {
			setMode(MODE_LIST);
		} else {
			if (menu != null)
				menu.setUniqueFocus(Applications.TAB_QUIT);
			application.menuIndex = Applications.TAB_QUIT;
			move(SonicActivity.class);
		}
	}
	
    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
	//////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////Event-Interface///////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////

	///////////////////////////////////////////////////////////////////////////////
	// ONCLICK
	///////////////////////////////////////////////////////////////////////////////
    /**
     * onclick method
     * @param v
     */
    public void mOnClick(View v) {
    	switch (v.getId()) {
    		// 1. NAVIGATION
			case R.id.left_1: case R.id.left_2: case R.id.left_3: case R.id.left_4: case R.id.left_5:
			case R.id.btn_prev_month_dr:
				if(mCalendar != null){
					// preCalendar and nextCalendar change mCalendar in place; getCalendar then
					// rebuilds the cells, marks entries and attaches a new adapter.
					mCalendar = preCalendar(mCalendar);
					getCalendar(mCalendar);
				}
				break;
			case R.id.right_1: case R.id.right_2: case R.id.right_3: case R.id.right_4: case R.id.right_5:
			case R.id.btn_next_month_dr:
				if(mCalendar != null){
					mCalendar = nextCalendar(mCalendar);
					getCalendar(mCalendar);
				}
				break;
				
    		// 2. DELETE BTN
    		case R.id.menu_dr_norm_delete:
    			// Enters multi-select directly without resetting the delete button label or
    			// clearing mTagList, unlike setMode(MODE_LIST_DEL).
    			mMode = MODE_LIST_DEL;
    			VIEW_BINDER.setSelectionMode(ExtViewBinder.SELECTION_MODE_MULTIPLE);
    			adapter.notifyDataSetChanged();
    			listView.invalidate();
				break;
				
    		case R.id.menu_norm_delete_confirm:
    			if (mTagList.size() <= 0)
    				break;
    			break;
    		case R.id.menu_norm_delete_confirm_cancel:
    			// Cancel returns to single selection and queries the list again so the rows redraw
    			// without checkboxes.
    			VIEW_BINDER.setSelectionMode(ExtViewBinder.SELECTION_MODE_SINGLE);
    			if(!isFinishing)
    				new QueryDiaryList().execute();
				mMode = MODE_LIST;
    			break;
    	}
    }
    
	///////////////////////////////////////////////////////////////////////////////
	// UI PART
	///////////////////////////////////////////////////////////////////////////////
	/**
	 * UI Change like MODE : VIEW_VISIBILITY, BUTTON_NAME, BACKGROUND_IMAGE
	 * . list : 일반 모드, 삭제할 수 있는 모드
	 * @param mode
	 */
	private void setMode(int mode) {
		// Each branch adjusts visibility, header background, the switch buttons and the delete
		// label to fit the new mode.
		mMode = mode;
		// 1. 에디트 샘플 리스트
		if (mMode == MODE_LIST) {
			if (layoutListView != null)
				layoutListView.setVisibility(View.VISIBLE);

			if (layoutCalendar != null) {
				layoutCalendar.setVisibility(View.GONE);
				// The list part runs only while layoutCalendar is non-null, so after clean it does
				// nothing. The query runs asynchronously and its adapter picks up the single
				// selection mode set here.
				VIEW_BINDER.setSelectionMode(ExtViewBinder.SELECTION_MODE_SINGLE);
				
				if(!isFinishing)
					new QueryDiaryList().execute();
				
				mMode = MODE_LIST;
				
				layoutTopBg.setBackgroundDrawable(drwListBg);
				btnToListMode.setVisibility(View.GONE);
				btnToCalendarMode.setVisibility(View.VISIBLE);
				
				// In list mode the delete button shows the label for entering delete mode; delete
				// mode shows the confirm label.
				btnDelete.setValue(mStrDelMode);
			}

		}
		// 2. 달력
		else if (mMode == MODE_GRID) {
			// getCalendar already marks entries and attaches a new adapter; the marking is done
			// again and the adapter notified before the calendar becomes visible.
			getCalendar(mCalendar);		// 달력정보 새로얻고 (보이는 달에 한한다)
    		maskCalendarInfo();
    	    mDateAdapter.notifyDataSetChanged();
			if (gridview != null) {
				gridview.invalidate();

				if (layoutCalendar != null) {
					
					layoutCalendar.setVisibility(View.VISIBLE);
					layoutListView.setVisibility(View.GONE);
					
					layoutTopBg.setBackgroundDrawable(drwGridBg);
					btnToListMode.setVisibility(View.VISIBLE);
					btnToCalendarMode.setVisibility(View.GONE);
				}
			}
		}
		// 3. 리스트 삭제 모드
		else if(mMode == MODE_LIST_DEL) {
			VIEW_BINDER.setSelectionMode(ExtViewBinder.SELECTION_MODE_MULTIPLE);
			// Before the list query's first result there is no adapter yet; the one it builds
			// takes the selection mode set here.
			if (adapter != null)
				adapter.notifyDataSetChanged();

			btnDelete.setValue(mStrDelOk);
			// Each delete session starts with no rows checked.
			mTagList.clear();
			listView.invalidate();
		}
	}

	/**
	 * 달력의 YEAR-MONTH
	 * @param year
	 * @param month
	 */
	private void setDateTitle(int year, int month) {
		// The month is not zero-padded, so month 3 shows as "-3" after the year.
		tvDateTitle.setText(String.format("%s-%s", year, month));
	}

	/**
	 * 표준달력
	 * @param calendar
	 */
	private void getCalendar(Calendar calendar) {
		if (mDayInfoList != null) {
			mDayInfoList.clear();
			
    		// The calendar is on day 1 here, so this is the weekday of the first of the month, and
    		// the month shift below cannot clamp the day.
    		int firstDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);			// 이번달 1일의 요일
    		int thisMonthLastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);	// 이번달의 마지막 날

    		// 저번달 마지막날
    		calendar.add(Calendar.MONTH, -1);
    		// Moves back a month only to read the previous month's length, then forward again,
    		// leaving the calendar on the same month.
    		int lastMonthStartDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    		calendar.add(Calendar.MONTH, 1);

    		// 요일이 일요일이면 7을넣어줌!
    		if (firstDayOfWeek == 1)
    			firstDayOfWeek = firstDayOfWeek + 7;

    		// 저번달 시작일 입력
    		lastMonthStartDay -= ((firstDayOfWeek - 1) - 1);
    		
    		// The cells are always 42: leading days from the previous month, the whole current
    		// month, then trailing days. If the first falls on Wednesday (4), two is subtracted:
    		// 31 - 2 = 29 gives leading cells 29, 30 and 31. A 30-day month then takes 30 cells,
    		// and 42 - (30 + 3) = 9 trailing cells follow. A Sunday start counts as 8, so a full
    		// previous week is shown instead of none.
    		setDateTitle(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH) + 1);
    		
    		// 칸 수 채워주기 42개를 무조건 채워야한다!
    		for (int i = 0; i < (firstDayOfWeek - 1); i++) {
	   			// MONTH is 0-based, so (MONTH + 11) % 12 + 1 gives the 1-based previous month; for
	   			// January (0) that is 12, and the year drops by one.
	   			int date = lastMonthStartDay + (i);
	   			DayInfo day = new DayInfo();
	   			day.setTextDay(Integer.toString(date));

	   			// 지난달
	   			day.setInMonth(false);
	   			// setDate takes a 1-based month. The previous month of January is December of the
	   			// year before, and the next month of December is January of the year after.
	   			day.setDate(mCalendar.get(Calendar.YEAR) - (mCalendar.get(Calendar.MONTH) == 0 ? 1 : 0), (mCalendar.get(Calendar.MONTH) + 11) % 12 + 1, date);

	   			// There is always at least one leading cell, so mStartDate is always set.
	   			if (i == 0)
	   				mStartDate = day.getDate();

	   			mDayInfoList.add(day);
   			}

   			// 이번달 채우기
    		for (int i = 1; i <= thisMonthLastDay; i++) {
        		// Current-month cells carry the 1-based month and are the only ones flagged as in
        		// the month.
        		DayInfo day = new DayInfo();
        		day.setTextDay(Integer.toString(i));

        		// 이번달
        		day.setInMonth(true);
        		day.setDate(mCalendar.get(Calendar.YEAR), (mCalendar.get(Calendar.MONTH) + 1), i);

        		mDayInfoList.add(day);
    		}

    		// 다음달 표시해주기
    		for (int i = 1; i < (42 - (thisMonthLastDay + firstDayOfWeek - 1)) + 1; i++) {
        		// (MONTH + 1) % 12 + 1 gives the 1-based next month; for December (11) that is 1,
        		// and the year rises by one.
        		DayInfo day = new DayInfo();
        		day.setTextDay(Integer.toString(i));

        		// 다음달
        		day.setInMonth(false);
        		day.setDate(mCalendar.get(Calendar.YEAR) + (mCalendar.get(Calendar.MONTH) == 11 ? 1 : 0), (mCalendar.get(Calendar.MONTH) + 1) % 12 + 1, i);
        		
        		// Leading plus current cells are at most 7 + 31 = 38, so there are at least 4
        		// trailing cells and mEndDate is always set.
        		if(i == (42 - (thisMonthLastDay + firstDayOfWeek - 1)))
        			mEndDate = day.getDate();

        		mDayInfoList.add(day);
    		}

    		// Entries are marked before the adapter is built, so the first draw already shows
    		// them.
    		maskCalendarInfo();

			// UI UPDATE
			initCalendarAdapter();
    	}
	}

	/**
	 * 일기의 유무를 조회한다.
	 */
	private void maskCalendarInfo() {
		Log.d("1111", "mask calendar : " + mStartDate + " " + mEndDate);
		// 표시 기간 내의 일기 조회
		Cursor cursor = application.dataManager.queryCalendar(mStartDate, mEndDate);

		// The search index only moves forward, so it matches correctly only when rows arrive in
		// the grid's date order; a row whose date lies before searchFrom is skipped.
		if(cursor != null){
			Log.d("1111", "maskCalendarInfo count : " + cursor.getCount());
	        cursor.moveToFirst();
	        int searchFrom = 0;
	        while (!cursor.isAfterLast()) {
	        	String sDate = cursor.getString(cursor.getColumnIndex("dry_date"));
	        	int count = mDayInfoList.size();
	        	for(int i = searchFrom; i < count; i++){
	        		// Stored dates are compared to each cell's getDate string, ignoring case.
	        		if(sDate.equalsIgnoreCase(mDayInfoList.get(i).getDate())){
	        			DayInfo info = mDayInfoList.get(i);
	        			int id = cursor.getInt(cursor.getColumnIndex("_id"));
	        			String memo = cursor.getString(cursor.getColumnIndex("dry_memo"));
	        			String pic = cursor.getString(cursor.getColumnIndex("dry_pic0"));
	        			long appoint = cursor.getLong(cursor.getColumnIndex("dry_appoint"));

	        			Log.d("1111","sDate : " + sDate + ",appoint : " + id + " " + appoint + memo);

	        			
	        			// A cell counts as written only if its memo has non-whitespace text, and
	        			// as having a picture whenever the picture column is non-null.
	        			mDayInfoList.get(i).setWritten((memo==null ? false : memo.trim().length() > 0));
	        			mDayInfoList.get(i).setPicture((pic==null ? false : true));
	    				info.setDataSourceId(id);
	        			searchFrom = i + 1;
	        			break;
	        		}
	        	}

	            cursor.moveToNext();
	        }
	        
	        if(cursor != null)
	        	cursor.close();
		}
	}

	/**
	 * 이전달
	 * @param calendar
	 * @return
	 */
	private Calendar preCalendar(Calendar calendar) {
		if (mCalendar == null)
			return null;
		else {
			// The day is set to 1 before the month shift so the date is not clamped to a shorter
			// month. The title set here is written again by the getCalendar call that follows.
			calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1);
			calendar.add(Calendar.MONTH, -1);
			setDateTitle(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH) + 1);
			
			return calendar;
		}
	}

	/**
	 * 다음달
	 * @param calendar
	 * @return
	 */
	private Calendar nextCalendar(Calendar calendar) {
		if (mCalendar == null) {
			return null;
		} else {
			// The same as preCalendar but one month forward; the same Calendar object is changed
			// and returned.
			calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1);
			calendar.add(Calendar.MONTH, 1);
			setDateTitle(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH) + 1);
			
			return calendar;
		}
	}

	/**
	 * 그리드 어댑터 초기화
	 */
	private void initCalendarAdapter() {
		// Each rebuild creates a new adapter on the shared mDayInfoList and clears the tapped
		// cell, so no highlight carries into another month.
		mSelectedPos = -1;
		mDateAdapter = new CalendarAdapter(this, R.layout.calendar_item_dr, mDayInfoList, mFont);

		mDateAdapter.setCellWidth((int) (application.scrWidth * 0.125f));
		if (application.scrHeight == 1232) {
			mDateAdapter.setCellHeight((int) (application.scrHeight * 0.0926017f));
		} else {
			mDateAdapter.setCellHeight((int) (application.scrHeight * 0.0892017f));
		}
		
		if (gridview != null)
			gridview.setAdapter(mDateAdapter);
	}

	///////////////////////////////////////////////////////////////////////////////
	// DAILOG
	///////////////////////////////////////////////////////////////////////////////
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Activity keeps a dialog for each id after it is first created, so each listener is
		// attached once. The dialog field holds whichever dialog was built last.
		if (id == DLG_QUIT) {
			this.dialog = new CustomDialog(this, R.style.MyDialogTheme);
			this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface interf) {
					if (DiaryActivity.this.dialog != null) {
						// OK on the quit dialog ends the app through exit; any other button only
						// restores the menu focus to the current tab.
						if (((CustomDialog) interf).buttonState == CustomDialog.BUTTON_OK) {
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
			dialog = this.dialog;
		} else if (id == DLG_DELETE) {
			this.dialog = new CustomDialog(this, R.style.MyDialogTheme);
			this.dialog.setText(getResources().getString(R.string.cm_delete_msg));
			this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface interf) {
					if (DiaryActivity.this.dialog != null) {
						if (((CustomDialog) interf).buttonState == CustomDialog.BUTTON_OK) {
							// Each checked id is deleted through the data manager, then the list
							// is queried again and the screen returns to list mode.
							for (int id : mTagList) {
								Log.d("1111", "[]delete:" + mTagList);
								application.getDataManager().deleteDiary(id);
							}
							
							mTagList.clear();
					
							new QueryDiaryList().execute();
							VIEW_BINDER.setSelectionMode(ExtViewBinder.SELECTION_MODE_SINGLE);
							mMode = MODE_LIST;
							btnDelete.invalidate();
							setMode(MODE_LIST);
						}
					}
				}
			});
			dialog = this.dialog;
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
    }
	
	///////////////////////////////////////////////////////////////////////////////
	// OTHER UI SETUP PART
	///////////////////////////////////////////////////////////////////////////////
	/**
	 * 달력의 DAY에 대한 UI
	 */
	private void polishUi() {
		((TextView) findViewById(R.id.tvDaysun_dr)).setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont);
		((TextView) findViewById(R.id.tvDaymon_dr)).setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont);
		((TextView) findViewById(R.id.tvDaytue_dr)).setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont);
		((TextView) findViewById(R.id.tvDaywed_dr)).setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont);
		((TextView) findViewById(R.id.tvDaythu_dr)).setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont);
		((TextView) findViewById(R.id.tvDayfri_dr)).setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont);
		((TextView) findViewById(R.id.tvDaysat_dr)).setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont);
	}
	
	//////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////// BASIC //////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////
	/**
	 * ACTIVITY MOVE
	 */
	private void move(Class<?> klass) {
		// A null class starts nothing and only cleans up and finishes; exit uses this.
		if(klass != null)
      	{
      		Intent intent = new Intent(this, klass);
      		startActivity(intent);
      		overridePendingTransition(0, 0);
      	}

    	clean();
      	finish();
      	System.gc();
	}
    
    /**
     * CLEAN
     */
    private void clean() {
    	// Drops references to views, adapters, lists and drawables and closes the list cursor.
    	// Later code paths test isFinishing or null before using them.
    	isFinishing = true;
    	
    	tvTitle = null;
    	btnToListMode = null;
    	btnToCalendarMode = null;
    	mCalendar = null;
    	menu = null;
    	gridview = null;
        mDateAdapter = null;
        listView = null;
        adapter = null;
        layoutCalendar = null;
        layoutListView = null;
        tvDateTitle = null;
    	VIEW_BINDER = null;
    	mDayInfoList = null;
    	mTagList = null;
		drwList = null;
		drwGrid = null;
		drwListBg = null;
		drwGridBg = null;
		
    	// The cursor is closed only if still open, so calling clean more than once does not fail
    	// here.
    	if (mCursor != null) {
    		if (!mCursor.isClosed()) {
    			mCursor.close();
    		}
    		mCursor = null;
    	}
    	
    	dialog = null;
    	System.gc();
    }
    
    /**
     * EXIT
     */
    private void exit() {
    	// The activity is finished and the application released before SplashActivity with
    	// "request-background" is scheduled.
    	move(null);
    	application.release();
	    Log.d("1111", "DiaryActivity");
    	Intent prepareIntent = new Intent(DiaryActivity.this, SplashActivity.class);
	    prepareIntent.putExtra("request-background", true);
	    // FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent with these.
	    PendingIntent restartIntent = PendingIntent.getActivity(getApplicationContext(), 0, prepareIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
	    // The alarm is set before the process is killed, so the system starts SplashActivity after
	    // INTERVAL_RESTART milliseconds from the current time.
	    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + Applications.INTERVAL_RESTART, restartIntent);
	    android.os.Process.killProcess(android.os.Process.myPid());
    }
    
    /**
     * 일기 리스트를 가져온다..
     */
	private class QueryDiaryList extends AsyncTask<Void, Void, Void> {
    	@Override
    	protected Void doInBackground(Void... params){
        	// The query runs on a worker thread and stores its cursor in mCursor for
        	// onPostExecute, which runs on the UI thread.
        	mCursor = application.dataManager.queryDiary();
        	Log.d("1111", "QueryDiaryList:" + mCursor.getCount());

	    	return null;
    	}
    	
    	@Override
    	protected void onPostExecute(Void result){
    		super.onPostExecute(result);
	        // The four columns map by position to the four view ids below; VIEW_BINDER handles all
	        // four, and "dry_etc" stands for the row container.
	        String[] from = new String[] { 
	        		"dry_pic0", // pic
	        		"dry_memo", // text
	        		"dry_date", // date
	        		"dry_etc",  // delete check
	        		};
	        adapter = new SimpleCursorAdapter(DiaryActivity.this, R.layout.listview_dr_item, mCursor, from, new int[] { 
	        	R.id.preview_dr_item, 
	        	R.id.memo_dr_item, 
	        	R.id.date_dr_item, 
	        	R.id.ll_preview_dr_item });
	        // The binder is attached before the adapter is set on the list, so the first rows
	        // already use the current selection mode. The null check covers a list view already
	        // released by clean.
	        adapter.setViewBinder(VIEW_BINDER);
	        if(listView != null){
	            listView.setAdapter(adapter);
	            listView.setOnItemClickListener(mListItemClickListener);
	        }
    	}
    }
    
}
