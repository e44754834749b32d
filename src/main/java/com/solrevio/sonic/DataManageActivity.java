/*
 * Lets the user erase stored data by category (photos, growth records, diary, stored phone number)
 * or all at once, with a confirmation dialog before each. Each button calls showDialog with an id.
 * onCreateDialog builds a CustomDialog whose dismiss listener, on the OK state, calls execute.
 * That starts an InitPhotoList task, which shows a progress dialog, runs performOperation on a
 * worker thread, then removes the dialog. Menu taps and the back key leave through move, which
 * starts the target activity, drops view references and finishes. A full reset ends in exit, which
 * schedules a relaunch of SplashActivity and kills the process.
 */
package com.solrevio.sonic;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrevio.util.ImageManager;
import com.solrevio.util.Utils;
import com.solrevio.widget.CustomDialog;
import com.solrevio.widget.FlatButton;
import com.solrevio.widget.MenuButtonGroup;
import com.solrevio.widget.OnMenuButtonGroupListener;

import java.util.Calendar;

public class DataManageActivity extends Activity {
	//dialog id
	static final int DLG_QUIT				= 0;
	/**
	 * Shown by InitPhotoList before the background work and removed after it; it is built as a
	 * ProgressDialog, unlike the other ids, which build a CustomDialog.
	 */
	static final int DLG_PROGRESS			= 1;  
	/**
	 * From here on the ids double as request indexes: each dismiss listener passes its own
	 * constant to execute, and performOperation switches on that same value.
	 */
	static final int DLG_IMPORT_DATA		= 2;
	static final int DLG_RESET_ALBUM		= 3;
	static final int DLG_RESET_GROWTH		= 4;
	static final int DLG_RESET_DIARY		= 5;
	static final int DLG_RESET_ALL			= 6;
	static final int DLG_IMPORT_INFO		= 7;
	static final int DLG_RESET_PHONENUMBER  = 8;
	
	/**
	 * Matched in onOptionsItemSelected to open the same confirmation as the demo button.
	 */
	static final int MENU_LOG		 		= 101;
	//member variable
	private Applications application;
	
	/**
	 * Base text size in pixels from the application; the title, description, menu and buttons are
	 * all sized as multiples of it.
	 */
	float 			mFont					= 0.0f;  
		
	//Component
	TextView 			tvTitle 			= null;
	MenuButtonGroup 	menu				= null;
	/**
	 * Holds the most recently created confirmation dialog; every dismiss listener checks it is
	 * non-null before acting, and onDestroy nulls it so a dismissal arriving after destruction
	 * does nothing.
	 */
	CustomDialog		dialog				= null;
	TextView 			tvDesc 				= null;
	
	FlatButton  		btnResetAlbum		= null;
	FlatButton  		btnResetGrowth		= null;
	FlatButton  		btnResetDiary		= null;
	FlatButton  		btnResetPhoneNumber	= null;
	FlatButton	 		btnResetAll			= null;
	FlatButton	 		btnDemo				= null;
	
	LinearLayout 		layout1				= null;
	LinearLayout 		layout2				= null;
	LinearLayout 		layout3				= null;
	
	String 				mStrAskProcess		= "";
	String 				mStrAskPhoneReset	= "";
	String 				mStrAskFixNumber	= "";	
	String              mStrLoading         = "";
	/**
	 * True only between onResume and onPause; the menu listener clears it before navigating, so a
	 * second tap before finish completes cannot start another activity.
	 */
	boolean 			isReady				= false;

	ImageManager 		imageManager 		= new ImageManager();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.datamanage);
		
		//init application context
		application     = (Applications) getApplication();
		mFont = application.getFontPx();
		
		//Init Component - MenuGroup
		menu = (MenuButtonGroup) findViewById(R.id.menugroup_dm);
		menu.setActionListenable(true);
		// Menu text is drawn at 95% of the base size; the cast truncates, e.g. 30 px gives 28.
		menu.changeLayout(R.layout.menu_mn_norm, (int) (mFont*0.95));
		application.menuIndex = Applications.TAB_SETTING;
		menu.setUniqueFocus(application.menuIndex);
		
		menu.setOnMenuButtonGroupListener(new OnMenuButtonGroupListener() {
			public void onMenuClicked(View sender, int id, boolean hide) {
				//connect menu link
			 
				if(id == Applications.TAB_QUIT) {
					showDialog(DLG_QUIT);
				}
				else {
					// The index is stored even when navigation is blocked by isReady, and the quit
					// dialog's cancel path later restores focus to this stored tab.
					application.menuIndex = id;
					if(isReady) {
						isReady = false;
						switch(id) {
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
			};
		});
			
		//Comp init
		tvTitle = (TextView) findViewById(R.id.title_dm);
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont*Applications.FONT_WEIGHT_TITLE);
		
	    mStrAskProcess = getResources().getString(R.string.ff_initproceed);
	    mStrAskPhoneReset = getResources().getString(R.string.ff_initphonenum);
	    mStrAskFixNumber  = getResources().getString(R.string.ff_fixphonenum);
	    mStrLoading = getResources().getString(R.string.cm_waitingdlg_msg);
		
		
		// Horizontal padding is 4.583% of the screen width, truncated: on a 720-pixel-wide screen
		// 720 × 0.04583 ≈ 32.99, so 32 px.
		int padding = (int)(Applications.getInstance().scrWidth * 0.04583f);
		layout1 = (LinearLayout) findViewById(R.id.ll_dm_0);
		layout2 = (LinearLayout) findViewById(R.id.ll_dm_1);
		layout3 = (LinearLayout) findViewById(R.id.ll_dm_2);
		layout1.setPadding(padding, 0, padding, 0);
		layout2.setPadding(padding, 0, padding, 0);
		layout3.setPadding(padding, 0, padding, 0);
		
		tvDesc = (TextView) findViewById(R.id.tv_init_cf);
		// The description is 90% of the base size truncated to whole pixels, e.g. 30 px gives 27.
		tvDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(mFont*0.9));
		tvDesc.setText(getResources().getString(R.string.cf_data_reset));
		tvDesc.setTextColor(Color.rgb(205, 117, 127));
		tvDesc.setPadding(padding, 0, padding, 0);
		
		btnResetAlbum 		= (FlatButton) findViewById(R.id.btn_init_album_cf);
		btnResetGrowth 		= (FlatButton) findViewById(R.id.btn_init_record_cf);
		btnResetDiary 		= (FlatButton) findViewById(R.id.btn_init_diary_cf);
		btnResetPhoneNumber	= (FlatButton) findViewById(R.id.btn_init_all_cf);
		btnResetAll	 		= (FlatButton) findViewById(R.id.btn_backup_cf);
		// btnDemo carries its label through setValue, not setText, in both places where it is
		// labelled.
		btnDemo				= (FlatButton) findViewById(R.id.btn_backup_email);
		
		btnResetAlbum.setText(getString(R.string.cf_init_album));
		btnResetAlbum.setFontPx(mFont);
		btnResetGrowth.setText(getString(R.string.cf_init_record));
		btnResetGrowth.setFontPx(mFont);
		btnResetDiary.setText(getString(R.string.cf_init_diary));
		btnResetDiary.setFontPx(mFont);
		btnResetPhoneNumber.setText(getString(R.string.cf_init_phone));
		btnResetPhoneNumber.setFontPx(mFont);
		btnResetAll.setText(getString(R.string.cf_backup_sdcard));
		btnResetAll.setFontPx(mFont);
		btnDemo.setValue(getResources().getString(R.string.cf_backup_email));
		btnDemo.setFontPx(mFont);
		
		// This text replaces the one set on the same button a few lines above; the same holds for
		// btnDemo's value.
		btnResetAll.setText(getString(R.string.cf_init_all));
		btnResetAll.setVisibility(View.VISIBLE);
		btnDemo.setValue(getResources().getString(R.string.cf_init_demo)); 
		// INVISIBLE keeps the button's layout space but it takes no taps, so the demo confirmation
		// is reached only through the MENU_LOG options item.
		btnDemo.setVisibility(View.INVISIBLE);
		
		btnResetAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DLG_RESET_ALL);
			}
		});
		btnDemo = (FlatButton) findViewById(R.id.btn_backup_email);
		btnDemo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DLG_IMPORT_DATA);
			} 
		});
		
		btnResetAlbum.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DLG_RESET_ALBUM);
			}
		});

		btnResetGrowth.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DLG_RESET_GROWTH);
			}
		});

		btnResetDiary.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DLG_RESET_DIARY);
			}
		});
		
		btnResetPhoneNumber.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DLG_RESET_PHONENUMBER);
			}
		});
		 
		// Runs last, after tvDesc has been found and styled, because it reads and extends tvDesc's
		// paint flags.
		polishUi();

	}
	@Override
	protected void onResume() {
		super.onResume();
		// Navigation from the menu is allowed again once the activity is back in front.
		isReady = true;
	}

	@Override
	protected void onPause() {
		isReady = false;
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Back always opens SettingActivity and finishes this screen rather than returning through
		// the task's back stack.
		move(SettingActivity.class);
	}
	
	private void polishUi() {
		// OR keeps every paint flag already set and only adds fake bold.
		tvDesc.setPaintFlags(tvDesc.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
	}
	
	private void execute(int requestIndex) {
		// A new task object is made per request because an AsyncTask instance can be executed only
		// once.
		new InitPhotoList().execute(requestIndex);
	}
	
	/**
	 * Called from InitPhotoList.doInBackground, so it runs off the UI thread; request indexes
	 * without a case here leave data untouched.
	 */
	public void performOperation(int requestIndex) {
		switch(requestIndex){
		case DLG_RESET_ALBUM:		//photo initialization
			application.dataManager.removePhotos();
			application.dataManager.deletePhotosDB();
			application.dataManager.deleteRawDataFolder();
			break;
		case DLG_RESET_GROWTH:		//sr initialization
			application.dataManager.deleteSr();
			break;
		case DLG_RESET_DIARY:		//diary initialization
			application.dataManager.deleteDiary();
			Utils.deleteFiles(Applications.PATH_NOTE);
			break;
		case DLG_RESET_PHONENUMBER: //Phone number reset
			Log.d("qa", "DLG_RESET_PHONENUMBER");
			// Clears the stored number by writing an empty string under "phone_number" in the
			// private "setting" preferences; commit writes synchronously, which blocks only the
			// worker thread.
			SharedPreferences pref = getSharedPreferences("setting", Activity.MODE_PRIVATE);
       		SharedPreferences.Editor edit = pref.edit();
       		edit.putString("phone_number", "");
       		edit.commit();
       		break;
		case DLG_RESET_ALL:
			//photo initialization
			application.dataManager.removePhotos();
			application.dataManager.deletePhotosDB(); 
			//sr initialization
			application.dataManager.deleteSr();
			//diary initialization   
			application.dataManager.deleteDiary(); 
			//alarm initiailization: the reminders set with the system are taken back first
			Cursor notiCursor = application.dataManager.queryActiveAlarmNoti();
			for (notiCursor.moveToFirst(); !notiCursor.isAfterLast(); notiCursor.moveToNext()) {
				AlarmActivity.unregisterNoti(getApplicationContext(), notiCursor.getInt(notiCursor.getColumnIndex("_id")));
			}
			notiCursor.close();
			application.dataManager.deleteAlarm();
			//profile initialization
			application.setHospitalInfo("", "", "");
			Utils.deleteFiles(Applications.PATH_NOTE);
			//initialize stored pictures 
			Utils.deleteFiles(Applications.PATH_IMAGE);
			
			application.dataManager.deleteFetusInfo();
			application.setFetusPropIndex(-1);
			
			application.dataManager.deleteRawDataFolder();
			//Must be exit the application after initializing all
			exit();
			break;
		case DLG_IMPORT_DATA:
			Log.d("1111","DLG_IMPORT_DATA");
			demo();
			Log.d("1111","DLG_IMPORT_DATA~");
			break;
		}
	}
	
	//create menu
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items.
		return true;
	}

	//select menu
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case MENU_LOG :
				showDialog(DLG_IMPORT_DATA);
				return true;
		}
		return false;
	}


	private void demo() {
	}

	/**
	 * A null class means finish without starting anything; exit uses this to close the screen
	 * before restarting.
	 */
	private void move(Class<?> classname) {
		if(classname != null) {
			Intent intent = new Intent(this, classname);
			startActivity(intent);
			
			// Zero enter and exit animations make the tab switch look immediate.
			overridePendingTransition(0, 0);
		}
		// References are dropped before finish, so listeners that fire afterwards find menu null
		// and skip their focus updates.
		clean();

		finish();
		 
		System.gc();
	}

	protected void onDestroy() {
		dialog = null; 
		super.onDestroy();
	}
	
	/**
	 * After this call the view fields are null, so code reached later must check them, as the quit
	 * dialog's listener does with menu.
	 */
	protected void clean() {
		tvTitle = null;
		menu = null;
		tvDesc = null;

		btnResetAlbum = null;
		btnResetGrowth = null;
		btnResetDiary = null;
		btnResetPhoneNumber = null;
		btnResetAll = null;
		btnDemo = null;
		
		layout1 = null;
		layout2 = null;
		layout3 = null;
		
		imageManager = null;
		
		System.gc(); 
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Android calls onCreateDialog only the first time an id is shown until removeDialog is
		// called for it, so this.dialog tracks whichever confirmation was built most recently.
		Dialog dialog = null;
		// OK on the quit dialog moves menu focus to the quit tab and exits; any other dismissal
		// puts focus back on the tab in application.menuIndex.
		if(id == DLG_QUIT) {
	    	this.dialog = new CustomDialog(this, R.style.MyDialogTheme);
	    	this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					if(DataManageActivity.this.dialog != null) {
						if(((CustomDialog) dialog).buttonState == CustomDialog.BUTTON_OK) {
							if(menu != null)
								menu.setUniqueFocus(Applications.TAB_QUIT); 
							
							exit();
						}
						else {
							if(menu != null)
								menu.setUniqueFocus(application.menuIndex);
						}
					}
				}
			});
	    	dialog = this.dialog;
		}
		else if(id == DLG_PROGRESS) {
			// Uses an empty title and the loading message read in onCreate.
			dialog = ProgressDialog.show(this, "", mStrLoading);
		} 
		else if(id == DLG_RESET_ALBUM) {
	    	this.dialog = new CustomDialog(this, R.style.MyDialogTheme);
	    	this.dialog.setText(mStrAskProcess);
	    	this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					if(DataManageActivity.this.dialog != null) {
						if(((CustomDialog) dialog).buttonState == CustomDialog.BUTTON_OK) {
							execute(DLG_RESET_ALBUM);
						}
					}
				}
			});
	    	dialog = this.dialog;
		}
		else if(id == DLG_RESET_GROWTH) {
	    	this.dialog = new CustomDialog(this, R.style.MyDialogTheme);
	    	this.dialog.setText(mStrAskProcess);
	    	this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					if(DataManageActivity.this.dialog != null) {
						if(((CustomDialog) dialog).buttonState == CustomDialog.BUTTON_OK) {
							execute(DLG_RESET_GROWTH);
						}
					}
				}
			});
	    	dialog = this.dialog;
		}
		else if(id == DLG_RESET_DIARY) {
	    	this.dialog = new CustomDialog(this, R.style.MyDialogTheme);
	    	this.dialog.setText(mStrAskProcess);
	    	this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					if(DataManageActivity.this.dialog != null) {
						if(((CustomDialog) dialog).buttonState == CustomDialog.BUTTON_OK) {
							execute(DLG_RESET_DIARY);
						}
					}
				}
			});
	    	dialog = this.dialog;
		}
		else if(id == DLG_RESET_ALL) {
	    	this.dialog = new CustomDialog(this, R.style.MyDialogTheme);
	    	this.dialog.setText(getResources().getString(R.string.ff_initproceed_all));
	    	this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					if(DataManageActivity.this.dialog != null) {
						if(((CustomDialog) dialog).buttonState == CustomDialog.BUTTON_OK) {
							execute(DLG_RESET_ALL);
						}
					}
				}
			});
	    	dialog = this.dialog;
		}
		else if(id == DLG_IMPORT_DATA){
			this.dialog = new CustomDialog(this, R.style.MyDialogTheme);
	    	this.dialog.setText(getResources().getText(R.string.ex_demo_warning).toString());
	    	this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					if(DataManageActivity.this.dialog != null) {
						if(((CustomDialog) dialog).buttonState == CustomDialog.BUTTON_OK) {
							execute(DLG_IMPORT_DATA);
						}
					}
				}
			});
	    	dialog = this.dialog;
		}
		else if(id == DLG_IMPORT_INFO){
			this.dialog = new CustomDialog(this, R.style.MyDialogTheme);
	    	this.dialog.setText("Do you want to import info ?");
	    	this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					if(DataManageActivity.this.dialog != null) {
						if(((CustomDialog) dialog).buttonState == CustomDialog.BUTTON_OK) {
							execute(DLG_IMPORT_INFO);
						}
					}
				}
			});
	    	dialog = this.dialog;
		}
		else if(id == DLG_RESET_PHONENUMBER) {
			// The branch depends on whether the device reports its own line number; because of
			// dialog caching, that check runs only when this dialog is first created.
			TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE); 
			String lineNumber = telephonyManager.getLine1Number();
	    	if (lineNumber != null && lineNumber.trim().length() != 0) {
	    		// the device provides its own number, so it cannot be reset
		    	this.dialog = new CustomDialog(this, R.style.MyDialogTheme);
		    	this.dialog.setMode(CustomDialog.MODE_ONLY_OK);
		    	// Shows a single OK button with the number currently stored by the application
		    	// appended to the message.
		    	this.dialog.setText(mStrAskFixNumber + application.getPhoneNumber());
		    	this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						if(DataManageActivity.this.dialog != null) {
							// Pressing OK here only closes the notice; no reset is run.
							if(((CustomDialog) dialog).buttonState == CustomDialog.BUTTON_OK) {
							}
						}
					}
				});
		    	dialog = this.dialog;
	    	}
	    	else {
		    	this.dialog = new CustomDialog(this, R.style.MyDialogTheme);
		    	this.dialog.setText(mStrAskPhoneReset);
		    	this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						if(DataManageActivity.this.dialog != null) {
							if(((CustomDialog) dialog).buttonState == CustomDialog.BUTTON_OK) {
								execute(DLG_RESET_PHONENUMBER);
							}
						}
					}
				});
		    	dialog = this.dialog;
	    	}
		}
		else {
			dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}
	 
	/**
	 * The month is 1-based and becomes Calendar's 0-based month; seconds are set to 0 but
	 * milliseconds keep the current value. Example: at 10:30:20 a request for 10:30 today yields
	 * an alarm time of 10:30:00, which is earlier, so false; 10:31 yields true.
	 */
	public static boolean canSetAlarm(int year, int month, int day, int hour, int minute) {
		//guide - can't set alarm before now.
		Calendar now = Calendar.getInstance();
		Calendar alarmTime = Calendar.getInstance();
		alarmTime.set(year, month - 1, day, hour, minute, 0);

		return now.getTimeInMillis() <= alarmTime.getTimeInMillis();
	}
	
	private void exit() {
		this.move(null);
		
		// Application-level resources are released after the screen is finished and before the
		// relaunch is scheduled.
		application.release();
		
		Log.d("1111", "DataManager");
		// schedule a restart through the splash screen, then kill this process
		Intent intent = new Intent(this, SplashActivity.class);
		// The splash activity is started with the "request-background" extra set to true.
		intent.putExtra("request-background", true);  
		// FLAG_UPDATE_CURRENT makes an existing matching PendingIntent with request code 0 take
		// this intent's extras instead of keeping old ones.
		PendingIntent restartIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		AlarmManager mgr = (AlarmManager)getSystemService(ALARM_SERVICE);
		// RTC counts wall-clock time and does not wake a sleeping device; the alarm fires
		// INTERVAL_RESTART milliseconds from now.
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + Applications.INTERVAL_RESTART, restartIntent);
		
		// Ends the process at once, so no lifecycle callbacks run afterwards; the alarm set above
		// is what brings the app back.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	private class InitPhotoList extends AsyncTask<Integer, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before doInBackground, so the progress dialog is visible while
			// data is deleted.
			showDialog(DLG_PROGRESS);
		}

		@Override
		protected Void doInBackground(Integer... params) {
			// The single parameter is the request index given to execute.
			performOperation(params[0]);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// removeDialog discards the managed progress dialog, so the next
			// showDialog(DLG_PROGRESS) creates a fresh one instead of reusing this one.
			removeDialog(DLG_PROGRESS);
		}
	}

}
