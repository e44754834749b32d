/*
 * Shows the data backup menu under the shared tab bar: a fixed list of two entries, export and
 * import, each opening its own activity. Menu and list clicks go through move(), which starts the
 * target without animation, nulls the view fields in clean() and finishes this activity. isReady
 * limits menu navigation to one per resume. Quit opens a managed dialog whose OK button runs
 * exit(): it finishes, releases the application, schedules SplashActivity in the background
 * through AlarmManager, then kills the process.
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
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.solrevio.widget.CustomDialog;
import com.solrevio.widget.MenuAdapter;
import com.solrevio.widget.MenuButtonGroup;
import com.solrevio.widget.MenuItem;
import com.solrevio.widget.OnMenuButtonGroupListener;

import java.util.ArrayList;

public class DataBackupActivity extends Activity {

	final static int DLG_QUIT = 0;

	Applications application;
	float mFont = 0;
	TextView tvTitle = null;		// Title
	MenuButtonGroup menu = null;	// Menu
	CustomDialog dialog = null;
	ListView listview = null;		// ListView
	MenuAdapter adapter = null;
	/**
	 * Backing list for the adapter, filled once by createCategories; its order fixes the click
	 * positions handled below.
	 */
	ArrayList<MenuItem> arItem = new ArrayList<MenuItem>();
	/**
	 * Set in onResume and cleared in onPause or on the first accepted menu click.
	 */
	boolean isReady = false;
	/**
	 * Set when move() starts leaving the screen.
	 */
	boolean isFinishing = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		isFinishing = false;
		
		setContentView(R.layout.databackup);

		application = (Applications)getApplication();
		mFont = application.getFontPx();

		// Menu
		menu = (MenuButtonGroup) findViewById(R.id.menugroup_mn);
		menu.setActionListenable(true);
		menu.changeLayout(R.layout.menu_mn_norm, (int)(mFont * 0.95));
		// Marks the settings tab as current so the dismiss listener can restore focus to it.
		application.menuIndex = Applications.TAB_SETTING; // menu index
		menu.setUniqueFocus(application.menuIndex);
		menu.setOnMenuButtonGroupListener(new OnMenuButtonGroupListener() {
			public void onMenuClicked(View sender, int id, boolean changed) {
				if (id == Applications.TAB_QUIT) {
					showDialog(DLG_QUIT);
				} else {
					application.menuIndex = id;
					// Navigates only when the click changed the selected tab and the screen is
					// resumed; clearing isReady blocks repeated clicks.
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
							// Choosing the settings tab starts a new instance of this screen and
							// finishes the current one.
							move(DataBackupActivity.class);
							break;
						}
					}
				}
			}
		});

		// title
		tvTitle = (TextView) findViewById(R.id.title_st);
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont * Applications.FONT_WEIGHT_TITLE);
		
		polishUi();

		// List View
		createCategories();

		adapter = new MenuAdapter(this, R.layout.category_hl_arrow2_item, arItem);
		adapter.setFont(mFont * Applications.FONT_WEIGHT_LIST);
		// Row height as a share of screen height, truncated to pixels.
		adapter.setRowSize((int)(application.scrHeight * application.listElementHeightPercent));

		listview = (ListView) findViewById(R.id.listview_st);
		listview.setAdapter(adapter);
		listview.setDivider(getResources().getDrawable(android.R.color.transparent));
		listview.setSelector(android.R.color.transparent);
		listview.setDividerHeight((int)(application.scrHeight * application.listDividerHeightPercent));
		// Swallow move events so the list does not scroll
		listview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event != null) {
					if (event.getAction() == MotionEvent.ACTION_MOVE) {
						return true;
					}
				}
				return false;
			}
		});

		listview.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, final int position, long id) {
				// Positions match the order in which createCategories adds items: 0 is export, 1
				// is import.
				switch (position) {
				case 0:
					move(BackupExportActivity.class);
					break;
				case 1:
					move(BackupImportActivity.class);
					break;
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
	
	private void createCategories() {
		
		MenuItem item = null;
		
		item = new MenuItem(R.drawable.databackup_ic_export,
							getResources().getString(R.string.exportactivity_export));
		arItem.add(item);
		
		item = new MenuItem(R.drawable.databackup_ic_import,
							getResources().getString(R.string.importactivity_import));
		arItem.add(item);
	}
	
	@Override
	public void onBackPressed() {
		// Back goes to the settings screen and finishes this one.
		move(SettingActivity.class);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			// Sends the whole task to the background without finishing this activity; returning
			// true consumes the key.
			moveTaskToBack(false);
			return true;
		}else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	private void polishUi() {
		
	}
	
	/**
	 * A null class only cleans up and finishes, as exit() uses it.
	 */
	private void move(Class<?> klass) {
		
		isFinishing = true;
		
		if (klass != null) {
			Intent intent = new Intent(this, klass);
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
	
	protected void clean() {
		tvTitle = null;
		menu = null;
		listview = null;
		adapter = null;
		// After this the list, adapter and dialog are gone; the dismiss listener checks dialog for
		// null, so a later dismiss does nothing.
		arItem = null;
		dialog = null;
		System.gc();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if (id == DLG_QUIT) {
			this.dialog = new CustomDialog(this, R.style.MyDialogTheme);
			this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(android.content.DialogInterface dialogInterface) {
					if (DataBackupActivity.this.dialog != null) {
						// OK focuses the quit tab and shuts down; otherwise focus returns to the
						// saved tab.
						if (DataBackupActivity.this.dialog.buttonState == CustomDialog.BUTTON_OK) {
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
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	/**
	 * The alarm is set before killProcess so the restart outlives the process; FLAG_UPDATE_CURRENT
	 * refreshes the extras of any existing matching PendingIntent, and RTC does not wake the
	 * device.
	 */
	private void exit() {
		move(null);
		application.release();
		
		Log.d("1111", "DataBackupActivity");
		
		// Schedule the splash screen to start in the background, then kill the process
		Intent intent = new Intent(this, SplashActivity.class);		
		intent.putExtra("request-background", true);
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + Applications.INTERVAL_RESTART, pendingIntent);
		
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
