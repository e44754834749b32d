/*
 * Shows the help screen of the settings tab: a two-group expandable list under a shared tab menu,
 * where the first group holds the version and intro text and the second holds the guide. A menu
 * click other than quit records the tab in application.menuIndex and, once per resume as gated by
 * isReady, calls move(). move() starts the target activity without animation, nulls the view
 * fields in clean() and finishes. Quit opens a managed dialog; confirming it runs exit(), which
 * finishes, releases the application, schedules SplashActivity through AlarmManager and kills the
 * process. An intent extra can open one group on arrival.
 */
package com.solrevio.sonic;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrevio.widget.CustomDialog;
import com.solrevio.widget.MenuButtonGroup;
import com.solrevio.widget.OnMenuButtonGroupListener;

public class ConfigActivity extends Activity {

	/**
	 * Id passed to showDialog; onCreateDialog builds the quit dialog only for this id.
	 */
	final static int DLG_QUIT = 0;

	/**
	 * Base font size in pixels, read from the application in onCreate; every text size here is
	 * scaled from it.
	 */
	float mFont = 0;
	/**
	 * Set to the application context by the adapter constructor and used by getChildView to
	 * inflate and build child rows; clean() clears it.
	 */
	Context mContext;
	TextView tvTitle = null;		// Title
	MenuButtonGroup menu = null;	// Menu
	CustomDialog dialog = null;
	TextView tvUnit = null;			// Unit Title and value
	
	
	private Applications application;

	// Setting
	private ExpandableListAdapter mAdapter = null;
	private ExpandableListView expandView = null;

	// Group
	private String groups[];
	/**
	 * Indexed by group position, parallel to groups; getGroupIcon reads it for each group row.
	 */
	private int groupIcons[] = {
			R.drawable.cf_icon_help,
			R.drawable.cf_icon_guide,
	};

	/**
	 * getChildrenCount uses each row's length, so groups 0 and 1 each have one child; getChildView
	 * ignores these strings and builds its content from the group position.
	 */
	private String children[][] = {
			{ "A1" }, { "A2" }, { "A3" }, { "A4" }, { "Debug" }
	};
	/**
	 * Height in pixels of each group row, set in onCreate from the screen height.
	 */
	private int mGroupRowHeight = 0;
	private int mAppWidth = 0;
	/**
	 * True only between onResume and either onPause or the first accepted menu click, so at most
	 * one navigation starts per resume.
	 */
	boolean isReady = false;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config);

		application = (Applications)getApplication();
		mFont = application.getFontPx();

		// Menu
		menu = (MenuButtonGroup) findViewById(R.id.menugroup_cf);
		menu.setActionListenable(true);
		menu.changeLayout(R.layout.menu_mn_norm, (int)(mFont * 0.95));
		// Marks the settings tab as current so the menu highlights it and the dismiss listener can
		// restore focus to it.
		application.menuIndex = Applications.TAB_SETTING; // menu index
		menu.setUniqueFocus(application.menuIndex);
		menu.setOnMenuButtonGroupListener(new OnMenuButtonGroupListener() {
			public void onMenuClicked(View sender, int id, boolean changed) {
				if (id == Applications.TAB_QUIT) {
					showDialog(DLG_QUIT);
				} else {
					application.menuIndex = id;
					// Clearing the flag before move() stops a second click from launching another
					// activity while this one finishes; the changed argument is not checked here.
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
						}
					}
				}
			}
		});

		// configuration
		tvTitle = (TextView) findViewById(R.id.title_cf);
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont * Applications.FONT_WEIGHT_TITLE);
		
		// Horizontal padding as a fraction of screen width, truncated; a 720 px wide screen gives
		// 32 px.
		int margin = (int)(Applications.getInstance().scrWidth * 0.04583f);

		// Unit
		tvUnit = (TextView) findViewById(R.id.tv_unit_cf);
		tvUnit.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont * 0.9f);
		tvUnit.setTextColor(Color.rgb(205,117,127));
		tvUnit.setPadding(margin, 0, margin, 0);
		
		polishUi();

		groups = new String[] {
				getResources().getString(R.string.hl_menu_intro),
				getResources().getString(R.string.hl_menu_guide)
			};
		mAdapter = new MyExpandableListAdapter(this);

		expandView = (ExpandableListView) findViewById(R.id.expandview_config);
		expandView.setAdapter(mAdapter);
		expandView.setDivider(getResources().getDrawable(android.R.color.transparent));
		expandView.setSelector(android.R.color.transparent);
		// Gap between rows as a share of screen height, truncated to whole pixels.
		expandView.setDividerHeight((int)(application.scrHeight * application.listDividerHeightPercent));
		expandView.setIndicatorBounds(expandView.getWidth() - 40, expandView.getWidth());
		expandView.setClickable(true);
		// Swallow move events while no group is expanded
		expandView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event != null) {
					if (event.getAction() == MotionEvent.ACTION_MOVE) {
						if (expandView != null) {
							// Groups 0 and 1 are the only groups, so this test covers every group.
							if ((expandView.isGroupExpanded(0) == false) &&
								(expandView.isGroupExpanded(1) == false)){
								return true;
							}
						}
					}
				}
				return false;
			}
		});
		
		expandView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
			}
		});
		
		// Group rows are created when the list lays out after onCreate returns, so they pick up
		// this height even though it is set after setAdapter.
		mGroupRowHeight = (int)(application.scrHeight * application.listElementHeightPercent);

		// Intent
		int position = getIntent().getIntExtra("activate-group-position", -1);
		Log.d("1111", "intent-postion: "+position);
		if (position >= 0) {
			expandView.expandGroup(position);
			expandView.invalidate();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Menu navigation is accepted only once the screen is resumed.
		isReady = true;
	}
	
	@Override
	protected void onPause() {
		isReady = false;
		
		super.onPause();
	}

	private void polishUi() {
		tvUnit.setPaintFlags(tvUnit.getPaintFlags()| Paint.FAKE_BOLD_TEXT_FLAG);
	}
	
	@Override
	public void onBackPressed() {
		// Back goes to the settings screen rather than the previous activity, and finishes this
		// one through move().
		move(SettingActivity.class);
	}
	
	/**
	 * A null class only cleans up and finishes; exit() uses that form.
	 */
	private void move(Class<?> klass) {
		if (klass != null) {
			Intent intent = new Intent(this, klass);
			startActivity(intent);
			overridePendingTransition(0, 0); // Drops immediately
		}
		
		// Runs after startActivity, so the next screen is already requested before the fields are
		// nulled and this activity finishes.
		clean();
		
		finish();
		System.gc();
	}

	@Override
	protected void onDestroy() {
		dialog = null;
		super.onDestroy();
	}
	
	/**
	 * Drops view, adapter and context references; the dismiss listener checks menu for null
	 * because of this.
	 */
	protected void clean() {
		tvTitle = null;
		menu = null;
		tvUnit = null;
		mContext = null;
		
		expandView = null;
		mAdapter = null;
		
		System.gc();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if (id == DLG_QUIT) {
			this.dialog = new CustomDialog(this, R.style.MyDialogTheme);
			this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(android.content.DialogInterface dialogInterface) {
					if (ConfigActivity.this.dialog != null) {
						// OK confirms quitting: the quit tab gets focus and the app shuts down;
						// any other button puts focus back on the tab saved in menuIndex.
						if (ConfigActivity.this.dialog.buttonState == CustomDialog.BUTTON_OK) {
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
	 * Order matters: the alarm is set before killProcess so the scheduled restart outlives the
	 * process.
	 */
	private void exit() {
		move(null);
		application.release();
		
		Log.d("1111", "ConfigActivity");
		
		// Schedule the splash screen to start in the background, then kill the process
		Intent intent = new Intent(this, SplashActivity.class);		
		intent.putExtra("request-background", true);
		// FLAG_UPDATE_CURRENT replaces the extras of any existing matching PendingIntent, so the
		// background request flag is carried.
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);		
		AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		// RTC counts wall-clock time and does not wake the device; the splash starts
		// INTERVAL_RESTART ms from now.
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + Applications.INTERVAL_RESTART, pendingIntent);
		
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	
	// Group
	public class MyExpandableListAdapter extends BaseExpandableListAdapter {

		LayoutInflater inflater;

		public MyExpandableListAdapter(Context context) {
			// Stores the application context in the activity field read by getChildView, so child
			// rows are built with it rather than with the activity.
			mContext = application.getApplicationContext();
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public Object getChild(int groupPosition, int childPosition) {
			return children[groupPosition][childPosition];
		}

		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		public int getChildrenCount(int groupPosition) {
			// Returns 1 for both groups, since each of their rows has a single entry.
			return children[groupPosition].length;
		}

		/**
		 * A new row is inflated on every call because convertView is not reused. It is
		 * mGroupRowHeight tall, and the arrow shows the collapse icon while expanded.
		 */
		public LinearLayout getGenericView(String text, int iconResID, boolean expand) {
			LayoutInflater mInflater = (LayoutInflater) application.getApplicationContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);

			// Rows fill the list width and use the fixed group height.
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT, mGroupRowHeight);

			// menu
			LinearLayout layout = (LinearLayout) mInflater.inflate(R.layout.category_hl_arrow2_item, null);
			layout.setLayoutParams(params);

			// Image
			ImageView iv = (ImageView) layout.findViewById(R.id.category_hl_item_img);
			TextView tv = (TextView) layout.findViewById(R.id.category_hl_item_text);

			iv.setImageResource(iconResID);
			tv.setText(text);
			tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			tv.setTextColor(Color.rgb(33, 40, 54));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont * Applications.FONT_WEIGHT_LIST);

			// Arrow
			iv = (ImageView) layout.findViewById(R.id.category_hl_item_action);
			iv.setBackgroundResource(android.R.color.transparent);

			if (expand == true) {
				iv.setImageResource(R.drawable.cm_list_collapse2);
			} else {
				iv.setImageResource(R.drawable.cm_list_expand2);
			}

			return layout;
		}

		public void onGroupCollapsed(int groupPosition) {
			super.onGroupCollapsed(groupPosition);
		}

		public void onGroupExpanded(int groupPosition) {
			super.onGroupExpanded(groupPosition);
		}

		public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {

			// Each call builds fresh views; convertView is returned only for group positions other
			// than 0 and 1.
			LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			LinearLayout linear = null;

			if (groupPosition == 0) {

				AbsListView.LayoutParams params = new AbsListView.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT, // width
								ViewGroup.LayoutParams.WRAP_CONTENT); // height

				linear = new LinearLayout(mContext);
				linear.setBackgroundColor(0);
				linear.setOrientation(LinearLayout.VERTICAL);
				linear.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				linear.setPadding(0, 0, 0, 0); // set padding
				// The vertical padding is set to minus this margin, trimming that much space above
				// and below the help text; the previous setPadding call is overwritten.
				int margin = (int)(mAppWidth * 0.04583f);
				linear.setPadding(0, -margin, 0, -margin); // set padding
				linear.setLayoutParams(params);

				View itemview = mInflater.inflate(R.layout.help_item, null);

				// Selection help comment
				TextView tv = (TextView) itemview.findViewById(R.id.tv_help_cf);
				String comment = getResources().getText(R.string.hl_introtext).toString();
				if (comment != null) {
						// The help text starts with the version, then a blank line, then the intro
						// string.
						tv.setText("Version : " + Applications.PACKAGE_VERSION + "\n\n" + comment);
				}
				// Lines are 1.25 times normal height; text is 0.9 of the base font, so a 40 px
				// font gives 36 px.
				tv.setLineSpacing(0, 1.25f);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont * 0.9f);

				linear.addView(itemview);
				
			}else if(groupPosition == 1) {

				// Set layout
				linear = new LinearLayout(mContext);
				linear.setBackgroundColor(0);
				linear.setOrientation(LinearLayout.VERTICAL);
				linear.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

				View itemview = mInflater.inflate(R.layout.guide_item, null);

				// Selection help comment

				TextView tv = (TextView) itemview.findViewById(R.id.tv_guide_cf);
				tv.setLineSpacing(0, 1.25f);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont * 0.9f);

				linear.addView(itemview);
			} else {
				return convertView;
			}

			return linear;
		}

		public Object getGroup(int groupPosition) {
			return groups[groupPosition];
		}

		public int getGroupIcon(int groupPosition) {
			return groupIcons[groupPosition];
		}

		public int getGroupCount() {
			return groups.length;
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			// convertView is ignored; a new row is built each time, with the arrow icon chosen by
			// isExpanded.
			return getGenericView(getGroup(groupPosition).toString(), getGroupIcon(groupPosition), isExpanded);
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		public boolean hasStableIds() {
			// Ids equal positions, which stay fixed because the groups and children never change
			// after onCreate.
			return true;
		}

		public void registerDataSetObserver(DataSetObserver observer) {

		}
	}
}
