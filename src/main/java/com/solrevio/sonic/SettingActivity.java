/*
 * Shows the settings screen, made of a tab menu group and a fixed list of six categories that each
 * open another screen. Every screen change goes through move, which starts the target without
 * animation, drops view references and finishes this activity. isReady allows menu navigation only
 * between onResume and onPause, and isFinishing blocks list clicks once a move has begun. Choosing
 * the quit tab opens a dialog whose OK path ends in exit, which schedules SplashActivity through
 * AlarmManager and then kills the process.
 */
package com.solrevio.sonic;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.solrevio.widget.CustomDialog;
import com.solrevio.widget.MenuAdapter;
import com.solrevio.widget.MenuButtonGroup;
import com.solrevio.widget.MenuItem;
import com.solrevio.widget.OnMenuButtonGroupListener;

import java.util.ArrayList;

/*
 * This class represents the Setting Class
 *
 */
public class SettingActivity extends Activity{
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog.
	 */
	final static int DLG_QUIT = 0;
	final static int DLG_MOVETO_SETTING = 1;
	/**
	 * Base font size in pixels from the application; the title, menu and list sizes are all scaled
	 * from it.
	 */
	float mFont = 0;
	Applications application;
	TextView tvTitle = null;
	MenuButtonGroup menu = null;
	CustomDialog dialog = null;
	ListView listview = null;
	MenuAdapter adapter = null;
	/**
	 * Rows of the category list; createCategories fills it, and its order fixes the positions that
	 * onItemClick switches on.
	 */
	ArrayList<MenuItem> arItem = new ArrayList<MenuItem>();
	/**
	 * True only between onResume and onPause; menu clicks outside that window change menuIndex but
	 * do not navigate.
	 */
	boolean isReady = false;
	/**
	 * Set by move so list clicks that arrive before finish takes effect are ignored.
	 */
	boolean isFinishing = false;

	/**
	 * This method is called when the Setting screen is opened.
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		isFinishing = false;
		setContentView(R.layout.setting);

		application = (Applications)getApplication();
		mFont = application.getFontPx();

		menu = (MenuButtonGroup)findViewById(R.id.menugroup_mn);
        menu.setActionListenable(true);
        // The menu text is 95% of the base font, truncated, e.g. 20 px gives (int)19.0 = 19 px.
        menu.changeLayout(R.layout.menu_mn_norm, (int)(0.95*mFont));
        application.menuIndex = Applications.TAB_SETTING;
        menu.setUniqueFocus(application.menuIndex);

		//menu button click event handler
        menu.setOnMenuButtonGroupListener(new OnMenuButtonGroupListener(){
        	@Override
        	public void onMenuClicked(View sender, int indexSelected,boolean actionListenerResponse) {
        		// The quit tab does not navigate here; the dismiss listener of the quit dialog
        		// decides what happens.
        		if(indexSelected==Applications.TAB_QUIT){
        			showDialog(DLG_QUIT);
        		}else{
        			// menuIndex is stored even when navigation is skipped, and the quit dialog
        			// restores focus from it on cancel.
        			application.menuIndex = indexSelected;
        			if(actionListenerResponse&&isReady){
        				// Clearing isReady before the switch makes each resume allow at most one
        				// tab navigation.
        				isReady = false;
	        			switch(indexSelected){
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
	        			// Picking the settings tab restarts this same activity.
	        			case Applications.TAB_SETTING:
	        				move(SettingActivity.class);
	        				break;
	        			}
        			}
        		}
        	}
        });

        //set screen title size
        tvTitle = (TextView)findViewById(R.id.title_st);
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont*Applications.FONT_WEIGHT_TITLE);
        Log.d("Size", "tvTitle" +mFont*Applications.FONT_WEIGHT_TITLE);

        polishUi();

        //When you change the font size, the interval of the list and the height should be readjusted.
        //<Load List>
        createCategories();
        adapter = new MenuAdapter(this, R.layout.category_hl_arrow2_item, arItem);
        adapter.setFont(mFont*Applications.FONT_WEIGHT_LIST);
        Log.d("Size", "adapter.setFont" +mFont*Applications.FONT_WEIGHT_LIST);
        // Row height is the screen height times a fraction, truncated, e.g. 1280 * 0.1 gives 128
        // px.
        adapter.setRowSize((int)(application.scrHeight * application.listElementHeightPercent));
        Log.d("Size", "adapter.setRowSize" +(int)(application.scrHeight * application.listElementHeightPercent));
        listview = (ListView)findViewById(R.id.listview_st);
		listview.setAdapter(adapter);
		// A transparent divider and selector leave only the divider height as spacing between
		// rows.
		listview.setDivider(getResources().getDrawable(android.R.color.transparent));
		listview.setSelector(android.R.color.transparent);
		listview.setDividerHeight((int)(application.scrHeight * application.listDividerHeightPercent));
		Log.d("Size", "listview.setDividerHeight" +(int)(application.scrHeight * application.listDividerHeightPercent));
		//Consumes move events so the list does not scroll.
		listview.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Down and up events still reach the list, so taps keep producing item clicks.
				return ((event != null) && (event.getAction() == MotionEvent.ACTION_MOVE));
			}
		});

		listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (isFinishing) return;
				// Positions follow the insertion order in createCategories: 0 info, 1 alarm, 2
				// data, 3 receive, 4 backup, 5 help.
				switch (position) {
				case 0:
					move(FetusActivity.class);
					break;
				case 1:
					move(AlarmManageActivity.class);
					break;
				case 2:
					move(DataManageActivity.class);
					break;
				case 3:
					if(!isFinishing){
						// From API 23 on, DicomActivity opens only when the GPS provider is
						// enabled; otherwise gpsCheck shows an alert, the screen stays, and the
						// row must be tapped again.
						if(Build.VERSION.SDK_INT >= 23){
							if(gpsCheck()){
								move(DicomActivity.class);
							}
						}else{
							move(DicomActivity.class);
						}
					}
					break;
				case 4:
					move(DataBackupActivity.class);
					break;
				case 5:
					move(ConfigActivity.class);
					break;
				}
			}
		});
	}

	/**
	 * Enables menu navigation when the screen becomes active.
	 */
	protected void onResume(){
		super.onResume();
		isReady = true;
	}

	/**
	 * Disables menu navigation while the screen is paused.
	 */
	protected void onPause(){
		isReady = false;
		super.onPause();
	}

	/**
	 * This method is called to show the list of setting.
	 */
	private void createCategories() {
		// Changing this order changes which screen each row opens in onItemClick.
		arItem.add(new MenuItem(R.drawable.cf_ic_info2, getResources().getString(R.string.cf_category_info)));
		arItem.add(new MenuItem(R.drawable.cf_ic_alarm2, getResources().getString(R.string.cf_category_alarm)));
		arItem.add(new MenuItem(R.drawable.cf_ic_manage2, getResources().getString(R.string.cf_category_data)));
		arItem.add(new MenuItem(R.drawable.cf_ic_sono_photo, getResources().getString(R.string.cf_category_receive)));
		arItem.add(new MenuItem(R.drawable.cf_ic_databackup, getResources().getString(R.string.cf_category_databackup)));
		arItem.add(new MenuItem(R.drawable.cf_ic_help_sm2, getResources().getString(R.string.cf_category_help)));
	}

	@Override
	public void onBackPressed() {
		// Back behaves like leaving for the main screen: focus moves to the quit tab, menuIndex
		// records TAB_QUIT, then SonicActivity opens.
		if(menu!=null) menu.setUniqueFocus(Applications.TAB_QUIT);
		application.menuIndex = Applications.TAB_QUIT;
		move(SonicActivity.class);
	}

	/**
	 * Moves the task to the back when the home key is pressed.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent msg){
    	boolean bRet = false;
    	// Returning true for the home key keeps it from reaching the superclass.
    	if(keyCode == KeyEvent.KEYCODE_HOME){
    		this.moveTaskToBack(false);
    		bRet = true;
    	}
    	return (bRet == true) ? true : super.onKeyDown(keyCode, msg);
    }

	/**
	 * Polish the UI of the Setting Screen.
	 */
	private void polishUi(){
	}

    /**
	 * This method is called to move to another screen.
	 * @param cls Class
	 */
	private void move(Class<?> cls){
		isFinishing = true;
		// A null class only cleans and finishes, which is how exit uses it.
		if(cls != null){
			Intent i = new Intent(this, cls);
			startActivity(i);
			// Zero resource ids turn off the transition animation.
			this.overridePendingTransition(0, 0);
		}
		// clean nulls the view fields, so later code touching menu or dialog must null-check them,
		// as onBackPressed and the dismiss listeners do.
		clean();
		finish();
		System.gc();
	}

	/**
	 * This method is called when the activity is killed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * It is called to free the memory
	 */
	protected void clean(){
		tvTitle = null;
		menu = null;
		listview = null;
		adapter = null;
		arItem = null;
		dialog = null;
		System.gc();
	}

	/**
	 * Creates the dialogs shown by this screen.
	 * @param nPopIndex number
	 */
	@Override
	protected Dialog onCreateDialog(int nPopIndex){
		if (nPopIndex==DLG_QUIT){
        	// The dialog field holds the latest created dialog; both listeners act only while it
        	// is non-null, so after clean they do nothing.
        	dialog = new CustomDialog(this, R.style.MyDialogTheme); 
			dialog.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Both listeners read buttonState from the dialog being dismissed.
					if(SettingActivity.this.dialog!=null){
						// OK leads to exit; any other button returns focus to menuIndex, which
						// still holds the tab that was active before quit was pressed.
						if(((CustomDialog) dialog).buttonState==CustomDialog.BUTTON_OK){
							if(SettingActivity.this.menu != null){
								SettingActivity.this.menu.setUniqueFocus(Applications.TAB_QUIT);
							}
							exit();
						}else{
							if(SettingActivity.this.menu != null){
					    		SettingActivity.this.menu.setUniqueFocus(application.menuIndex);
							}
						}
					}
				}
			});
			return dialog;
        }
		else if (nPopIndex==DLG_MOVETO_SETTING){
			dialog = new CustomDialog(this, R.style.MyDialogTheme);
			dialog.setText(getResources().getString(R.string.di_movewifi));
			dialog.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if(SettingActivity.this.dialog!=null){
						if(((CustomDialog) dialog).buttonState==CustomDialog.BUTTON_OK){
							// On OK the system Wi-Fi settings open with request code 0.
							startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS),0);
						}
					}
				}
			});
			return dialog;
        }
		// Unknown ids fall through to the default handling.
		return super.onCreateDialog(nPopIndex);
	}
	
	/**
	 * This method is called to check the GPS setting.
	 */
	private boolean gpsCheck(){
		boolean chkGpsService = true;
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		boolean isEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (!isEnabled) {
			// Shows the alert and reports false so the caller does not open DicomActivity.
			createGpsDisabledAlert();//when the gps service is not set
			chkGpsService = false;
		}
		return chkGpsService;
	}
	
	/**
	 * This method is called to pop up GPS configuration popup.
	 */
	private void createGpsDisabledAlert() {
		AlertDialog.Builder builder =new AlertDialog.Builder(this);
		builder
		.setMessage(getResources().getText(R.string.gps_connection_alert))
		.setCancelable(false)
		.setPositiveButton(getResources().getText(R.string.cm_ok),
			new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				showGpsOption();
			}
		});
		builder.setNegativeButton(getResources().getText(R.string.cm_cancel),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * This method is called to show the GPS configuration popup.
	 */
	private void showGpsOption() {
		// Opens the system location settings on top of this screen without finishing it.
		Intent gpsOptionIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivity(gpsOptionIntent);
	}

	private void exit(){ 
		// Finishes this screen first, then releases the application's resources.
		move(null);
		application.release();
		Log.d("1111", "Setting");
		//Schedules the splash screen in background mode, then kills the process.
		Intent intent = new Intent(this, SplashActivity.class);
		intent.putExtra("request-background", true);
		// FLAG_UPDATE_CURRENT reuses a matching pending intent with request code 0 and replaces
		// its extras.
		PendingIntent content = PendingIntent.getActivity(getApplicationContext(), 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager mgr = (AlarmManager)getSystemService(ALARM_SERVICE);
		// The RTC alarm fires INTERVAL_RESTART ms from now without waking the device; killing the
		// process next means the splash screen starts in a new process with request-background set
		// to true.
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + Applications.INTERVAL_RESTART, content);
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
