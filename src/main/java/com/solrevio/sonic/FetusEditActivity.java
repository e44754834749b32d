/*
 * Lets the user create a new fetus entry or edit an existing one by name and estimated date, then
 * returns to the screen that opened it. onCreate reads the requested list index and caller id from
 * the intent, sizes the widgets from the application's font size, and fills the form from the
 * application's fetus list. Both save buttons run checkName, then checkDate, then update, and only
 * navigate away when all three succeed; each failure opens its own error dialog. The isReady flag,
 * set in onResume and cleared in onPause or on first use, lets the bottom menu navigate only once
 * per resume.
 */
package com.solrevio.sonic;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrevio.data.FetusData;
import com.solrevio.widget.CustomDialog;
import com.solrevio.widget.FlatButton;
import com.solrevio.widget.MenuButtonGroup;
import com.solrevio.widget.OnMenuButtonGroupListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class FetusEditActivity extends Activity implements TextView.OnEditorActionListener {
	static final int DLG_QUIT = 0;
	static final int DLG_ERR_NAME = 1;
	static final int DLG_ERR_DATE = 2;
	static final int DLG_ERR_DB = 3;
	static final int DLG_DELETE = 4;

	
	private Applications application;
	float mFont = 0.0f;
	
		
	TextView tvTitle = null;
	MenuButtonGroup menu = null;
	CustomDialog dialog = null;
	
    LinearLayout group01 = null;
    TextView tvNameLabel = null, tvEddLabel = null;
    FlatButton btnOk = null, btnCancel = null, btnTopOk = null;
    EditText etName = null;
    DatePicker dpDate = null;;
      
    String mStrName = "";
    Date mDate = null;
    String curFetusUid = "";
    
	/**
	 * Index into fetusDataList of the entry being edited; -1 (the intent default) makes update
	 * create a new entry instead.
	 */
	int mReqFetusIdx = -1;
	/**
	 * Compared against ID_SCR_FETUS by every exit path: that value returns to FetusActivity, any
	 * other value returns to SonicActivity.
	 */
	int mCallerActivity = Applications.ID_SCR_FETUS;
	
	/**
	 * Guards menu navigation so a second tap before the activity pauses cannot start another
	 * screen.
	 */
	boolean isReady = false;
	
	private ArrayList<FetusData> fetusDataList = new ArrayList<FetusData>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.fetusedit);
		application = (Applications) getApplication();
		mFont = application.getFontPx();
		
		Intent intent = getIntent();
		mReqFetusIdx = intent.getIntExtra("fetus-index", -1);
		mCallerActivity = intent.getIntExtra("screen_id", Applications.ID_SCR_FETUS);
		
		isReady = false;
		
		menu = (MenuButtonGroup) findViewById(R.id.menugroup_fe);
        menu.setActionListenable(true);
        menu.changeLayout(R.layout.menu_mn_norm, (int) (mFont * 0.95));
        application.menuIndex = Applications.TAB_SETTING;
        menu.setUniqueFocus(application.menuIndex);
        menu.setOnMenuButtonGroupListener(new OnMenuButtonGroupListener() {
            @Override
            public void onMenuClicked(View sender, int id, boolean changed) {            	
                // Quit is handled by the dialog, so menuIndex is left unchanged here; the quit
                // dialog's cancel path restores focus to it.
                if (id == Applications.TAB_QUIT) showDialog(DLG_QUIT);
                else {
                	application.menuIndex = id;	
                	if (isReady) {
                		// Cleared before move so that repeated callbacks in the same resume are
                		// ignored.
                		isReady = false;
                		switch (id) {
	                	case Applications.TAB_MAIN : move(SonicActivity.class); break;
	                	case Applications.TAB_ALBUM : move(HistoryActivity.class); break;
	                	case Applications.TAB_GROWTH : move(GrowthActivity.class); break;
	                	case Applications.TAB_DIARY : move(DiaryActivity.class); break;
	                	case Applications.TAB_SETTING : move(SettingActivity.class); break;
	                	}
                	}
                }
            }
        });
        
		// Horizontal margin as a fraction of screen width; for scrWidth 1200 this gives (int)
		// 54.996 = 54, and the labels get half of it, 27, on each side.
		int sideMargin = (int)(Applications.getInstance().scrWidth * 0.04583f); // 55/1200
		tvTitle = (TextView) findViewById(R.id.title_ff);
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont * Applications.FONT_WEIGHT_TITLE); 
		
		tvNameLabel = (TextView)findViewById(R.id.tv_namelabel_ff);
		tvNameLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(1.25f * mFont)); 
		tvNameLabel.setPadding(sideMargin / 2, 0, sideMargin / 2, 0);
		
		tvEddLabel = (TextView)findViewById(R.id.tv_datelabel_ff);
		tvEddLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(1.25f * mFont)); 
		tvEddLabel.setPadding(sideMargin / 2, 0, sideMargin / 2, 0);
				
		etName = (EditText)findViewById(R.id.et_name_ff);
		etName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 1.15f * mFont);
		etName.setPadding(sideMargin / 2, 0, sideMargin / 2, 0);
		etName.requestFocus();
		
		dpDate = (DatePicker) findViewById(R.id.dp_date_ff);
		
		btnOk = (FlatButton) findViewById(R.id.btn_ok_ff);
		btnCancel = (FlatButton) findViewById(R.id.btn_cancel_ff);
		btnTopOk = (FlatButton) findViewById(R.id.btn_ok_ff2);
		btnOk.setValue(getResources().getString(R.string.ed_save));	
		btnCancel.setValue(getResources().getString(R.string.cm_cancel));
		btnTopOk.setValue(getResources().getString(R.string.ed_save));
		btnOk.setFontPx((int)(mFont * 1.25f));
		btnCancel.setFontPx((int)(mFont * 1.25f));
		btnTopOk.setFontPx((int)(mFont * 0.9));
		btnTopOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Order matters: update reads mStrName and mDate, which only checkName and
				// checkDate assign.
				if (!checkName()) showDialog(DLG_ERR_NAME);
				else if (!checkDate()) showDialog(DLG_ERR_DATE);
				else if (!update()) showDialog(DLG_ERR_DB);
				else {					
					if(mCallerActivity == Applications.ID_SCR_FETUS){
						move(FetusActivity.class);
					}else{
						move(SonicActivity.class);
					}					
					
				}				
			}        	
        });
		
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!checkName()) showDialog(DLG_ERR_NAME);
				else if (!checkDate()) showDialog(DLG_ERR_DATE);
				else if (!update()) showDialog(DLG_ERR_DB);
				else {					
					if(mCallerActivity == Applications.ID_SCR_FETUS){
						move(FetusActivity.class);
					}else{
						move(SonicActivity.class);
					}					
					
				}				
			}        	
        });
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mCallerActivity == Applications.ID_SCR_FETUS){
					move(FetusActivity.class);
				}else{
					move(SonicActivity.class);
				}				
			}
        });
		
		polishUi();
		group01 = (LinearLayout) findViewById(R.id.ll_dm_0);
		group01.setPadding(sideMargin, 0, sideMargin, 0);

		// Must run before getInfoFromDb, which indexes into this list with mReqFetusIdx.
		fetusDataList = application.getFetusDataList();
		getInfoFromDb();
 		showVirtualKeyboard();

	}
	
	private void showVirtualKeyboard(){
		// Toggles the soft keyboard 100 ms later on the Timer's own thread, not the UI thread.
		Timer timer = new Timer();		
		timer.schedule (new TimerTask() {
			@Override
			public void run() {				
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm!= null)
					imm.toggleSoftInput(0,InputMethodManager.SHOW_IMPLICIT);
			
			}
		},100);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Menu taps are honoured only between onResume and onPause.
		isReady = true;		
	}
	
	@Override
	protected void onPause() {
		isReady = false;
		super.onPause();
	}
	
	@Override
	public void onBackPressed() {	
		if(mCallerActivity == Applications.ID_SCR_FETUS){
			move(FetusActivity.class);
		}else{
			move(SonicActivity.class);
		}		
	}

	private void polishUi() {	
	}

	private boolean checkName() { 
		boolean isValid = false;
		// Trims the text, stores it in mStrName for update, and accepts 1 to 20 characters; "  Ann
		// " becomes "Ann" and passes, while all spaces becomes empty and fails.
		if (etName != null && etName.getText() != null) {
			mStrName = etName.getText().toString().trim();
			if (mStrName != null && mStrName.length() > 0 && mStrName.length() <= 20) isValid = true;
		}
		return isValid;
	}
	
	private boolean checkDate() {
		// java.util.Date's year-based constructor counts years from 1900 and months from zero, so
		// picker values 2024, 0, 15 become Date(124, 0, 15), which is 15 January 2024.
		mDate = new Date(dpDate.getYear()-1900,dpDate.getMonth(), dpDate.getDayOfMonth());
        boolean isValid = mDate != null;
		if (isValid == false) Log.d("1111", "checkDate 1");
		return isValid;
	}
	
	private boolean getInfoFromDb() {
		boolean loaded = false;
		// Out-of-range indexes, including -1 for a new entry, leave the form at its layout
		// defaults and return false.
		if (mReqFetusIdx >= 0 && mReqFetusIdx < fetusDataList.size()) {
			FetusData fi = fetusDataList.get(mReqFetusIdx);
			etName.setText(fi.name == null ? "" : fi.name);
			// Puts the cursor after the loaded name rather than at the start.
			etName.setSelection(etName.length());
			
			curFetusUid = fi.uid;
			
			Date d = fi.estimateDate;
			// The year clamp is attached only when a stored date exists, so a new entry's picker
			// has no listener.
			if (d != null) {
				// keep the selectable year within 2010..2030
				dpDate.init(d.getYear() + 1900, d.getMonth(), d.getDate(),new DatePicker.OnDateChangedListener() {
					@Override
					public void onDateChanged(DatePicker view, int year,	int monthOfYear, int dayOfMonth) {						
						if(year > 2030){	
							view.updateDate(2030, monthOfYear, dayOfMonth);
						}else if(year < 2010){							
							view.updateDate(2010, monthOfYear, dayOfMonth);
						}						
					}				
				});
			}
			loaded = true;
		}
		return loaded;
	}
	
	/**
	 * Reads mStrName and mDate, so it must run after checkName and checkDate have succeeded.
	 */
	private boolean update() {
		boolean success = false;

		if (mReqFetusIdx == -1) {	

			// NEW fetus			
			Random rnd = new Random();
			StringBuffer sb = new StringBuffer();
			// Builds a five-character key where each character is, by coin flip, a lowercase
			// letter (97 is 'a', so nextInt 2 gives 'c') or a single digit, e.g. "c7q40".
			for (int i = 0; i < 5; ++i) {
				if (rnd.nextBoolean()) sb.append((char)(rnd.nextInt(26)+97));
				else sb.append(rnd.nextInt(10));
			}
			String key = sb.toString();
			FetusData fd = new FetusData(key, mStrName, mDate);
			long result = application.dataManager.create(fd);
			
			// A positive result from create counts as success; the property index is then set to
			// the last position of the application's list.
			if(result > 0){
				ArrayList<FetusData> list = application.getFetusDataList(); 
				application.setFetusPropIndex(list.size() - 1);	
				success = true;
			}


		} else {
			// EXISTING fetus
			if (mReqFetusIdx >= fetusDataList.size()) return success;
			FetusData fi = fetusDataList.get(mReqFetusIdx);
			// Edits the entry taken from the list fetched in onCreate before passing it to the
			// data manager.
			if (mStrName != null) fi.name = mStrName;
			if (mDate != null) fi.estimateDate = mDate;
			application.setFetusPropIndex(mReqFetusIdx);	
			success = application.dataManager.update(fi);
		}

		return success;
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId != EditorInfo.IME_ACTION_DONE && event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
		}
		return true;
	}

    /**
     * A null class only finishes the activity; in every case the view references are cleared
     * before finish.
     */
    private void move(Class<?> activity) {
		if (activity != null) {
			Intent intent = new Intent(this, activity);
			startActivity(intent);
			overridePendingTransition(0 ,0);
		}
		clean();
		finish();
		System.gc();
	}

	/**
	 * Drops references to views, the dialog and the list; after this the dismiss listeners see a
	 * null dialog field and do nothing.
	 */
	protected void clean() {
		tvTitle = null;
		menu = null;
		dialog = null;
		group01 = null;
		tvNameLabel = null;
		tvEddLabel = null;
		btnOk = null;
		btnCancel = null;
		etName = null;
		dpDate = null;
		fetusDataList = null;
		System.gc();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		// Each branch replaces the shared dialog field with the dialog it builds, and the Activity
		// keeps the returned dialog for later showDialog calls with the same id.
		if (id == DLG_QUIT) {
			dialog = new CustomDialog(this, R.style.MyDialogTheme);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (FetusEditActivity.this.dialog != null) {
						// Only the OK button exits the app; any other dismissal puts menu focus
						// back on the tab stored in application.menuIndex.
						if (((CustomDialog) dialog).buttonState == CustomDialog.BUTTON_OK) {
							if (menu != null) menu.setUniqueFocus(Applications.TAB_QUIT);
							exit();
						} else if (menu != null) menu.setUniqueFocus(application.menuIndex);
					}
				}
			});
			result = dialog;
		} else if (id == DLG_ERR_NAME) {
			dialog = new CustomDialog(this, R.style.MyDialogTheme);
			dialog.setText(getResources().getString(R.string.dlg_err_name));
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (FetusEditActivity.this.dialog != null) {
						if (((CustomDialog) dialog).buttonState == CustomDialog.BUTTON_OK) {
							
						} else {
							
						}
					}
				}
			});
			result = dialog;
		} else if (id == DLG_ERR_DATE) {
			dialog = new CustomDialog(this, R.style.MyDialogTheme);
			dialog.setText(getResources().getString(R.string.dlg_err_date));
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface d) {
					if (dialog != null) {
						if (((CustomDialog) d).buttonState == CustomDialog.BUTTON_OK) {
							
						} else {
							
						}
					}
				}
			});
			result = dialog;
		} else if (id == DLG_ERR_DB) {
			dialog = new CustomDialog(this, R.style.MyDialogTheme);
			dialog.setText(getResources().getString(R.string.dlg_err_db));
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface d) {
					if (dialog != null) {
						if (((CustomDialog) d).buttonState == CustomDialog.BUTTON_OK) {
							
						} else {
							
						}
					}
				}
			});
			result = dialog;
		} else if (id == DLG_DELETE) {
			dialog = new CustomDialog(this, R.style.MyDialogTheme);
			dialog.setText(getResources().getString(R.string.fe_warn_delete));
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface d) {
					if (dialog != null) {
						// On OK, removes photos for curFetusUid, then the fetus record, then the
						// raw data folder, in that order; curFetusUid is set only when
						// getInfoFromDb loaded an existing entry.
						if (((CustomDialog) d).buttonState == CustomDialog.BUTTON_OK) {
							application.dataManager.removePhotosByFetusId(curFetusUid);
							application.dataManager.deleteFetusInfo(curFetusUid);
							application.dataManager.deleteRawDataFolder();
							
							
						} else {
							
						}
					}
				}
			});
			result = dialog;
		} else result = super.onCreateDialog(id);
		return result;
	}

	private void exit() {
		// Finishes this screen and clears its references first, then releases application state
		// before scheduling the restart.
		move(null);
		application.release();			
		Log.d("1111","DiaryActivity");
		Intent startMain = new Intent(this, com.solrevio.sonic.SplashActivity.class);
		startMain.putExtra("request-background", true);
		// FLAG_UPDATE_CURRENT makes an existing pending intent with the same request code take
		// these extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, startMain, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		// The alarm is set before the process is killed so the system, not this process, starts
		// SplashActivity with request-background true.
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + Applications.INTERVAL_RESTART, pendingIntent); // 50 msec delay
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
