/*
 * Shows the growth screen: a plot of stored measurements (FL, HC or EFW) against weeks, with one
 * series per twin, toggle buttons that choose the measurement, and a menu bar that switches to
 * other screens. onCreate picks the current fetus from the application. With no fetus, or no
 * estimated date, it shows a dialog that leads to FetusEditActivity instead of drawing. update and
 * setStructureReport share mSelectedItem, mStrFetusId and mDateRatio, and mDateRatio places each
 * record on the week axis relative to today. The options menu opens a log dialog that lists the
 * records of the selected item and lets the user delete rows; dismissing it redraws the plot.
 * Every screen change goes through move, which clears the view fields and finishes this activity.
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
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.solrevio.data.FetusData;
import com.solrevio.data.SrData;
import com.solrevio.plot.Data;
import com.solrevio.plot.PlotView;
import com.solrevio.util.Utils;
import com.solrevio.widget.CustomDialog;
import com.solrevio.widget.ExtViewBinder;
import com.solrevio.widget.FlatButton;
import com.solrevio.widget.MenuButton;
import com.solrevio.widget.MenuButtonGroup;
import com.solrevio.widget.OnMenuButtonGroupListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class GrowthActivity extends Activity{

	public static final int STATE_PLOT_HEIGHT = 0;
	public static final int STATE_PLOT_WEIGTH = 1;
	public static final int STATE_PLOT_HEADGRID = 2;

	/**
	 * Dialog ids for showDialog. The activity creates each dialog once in onCreateDialog, and
	 * onPrepareDialog rebuilds the log dialog's list on every show.
	 */
	static final int	DLG_QUIT = 0;
	static final int	DLG_LOG = 1;
	static final int	DLG_DELETE_LOG = 2;

	static final int	DLG_ADD_FETUS = 10;
	static final int	DLG_CHECK_ESTIMATE_DATE = 20;

	static final int MENU_LOG = 1;
	
	Applications application;
	float mFont = 0;

	MenuButtonGroup menu = null;

	/**
	 * Number of twins for the current fetus, read from the data manager. It picks the remark rows
	 * in onCreate and the number of plotted series in setStructureReport.
	 */
	private int 	mNumOfTwins	= 0;

	PlotView 		plotView = null;
	TextView 		tvTitle = null;

	MenuButton 		btnTwin = null;
	FlatButton 		btnFL = null;
	FlatButton 		btnHC = null;
	FlatButton 		btnEFW = null;

	boolean			isFinishing = false;
	/**
	 * True only between onResume and onPause. Menu clicks start another screen only while it is
	 * set, and they clear it first, so a second click before the switch is ignored.
	 */
	boolean			isReady = false;

	/**
	 * Holds the most recently created quit, add-fetus or estimate-date dialog. Their dismiss
	 * listeners act only while it is non-null, and clean sets it to null.
	 */
	CustomDialog 	dialog = null;
	ListView 		listview = null;
	SimpleCursorAdapter adapter = null;

	private String	mStrFetusId 	= null;
	private String[] mFetusStrList  = new String[4];
	/**
	 * Twin number used by the log dialog's query; it stays 1 in this class.
	 */
	private int		mFetusIdx 		= 1;
	/**
	 * Row id chosen for deletion by a row's X button; -1 means none has been chosen.
	 */
	private int		mDeleteId		= -1;
	/**
	 * Position of today on the plot's x axis, from getDateProgressRatio; setStructureReport shifts
	 * every record by it.
	 */
	private float	mDateRatio 		= 0;
	/**
	 * Current item: FL, HC or EFW. It is empty until onCreate draws HC or a button is pressed, and
	 * the log dialog uses it both to filter rows and to redraw on dismiss.
	 */
	private String	mSelectedItem 	= "";
	private int		mListElementHeight = 0;
	boolean			noFetusData = false;

	/**
	 * Turns a date into a fraction: the day count from Utils.diffDate2 plus 280, divided by 308. A
	 * count of 0 gives 280/308 ≈ 0.909, and a count of -28 gives 252/308 ≈ 0.818; a null date
	 * gives 0.
	 */
	public static float getDateProgressRatio(Date date){
		float ratio = 0;
		if(date != null){
			long day = Utils.diffDate2(date.getTime(),System.currentTimeMillis() );
			Log.d("1111","day :"+day);
			ratio = (280+day)/308f;
		}
		return ratio;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);


		application = (Applications)getApplication();
		mFont = application.getFontPx();

		setContentView(R.layout.growth);

		// The log row height is 0.1438 of the screen height. On a 1000 px screen that is 143 px,
		// and the binder's 0.075 padding then gives 10 px above and below each cell.
		mListElementHeight = (int)(application.scrHeight * 0.1438f);

		tvTitle = (TextView) findViewById(R.id.title_gr);
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont * Applications.FONT_WEIGHT_TITLE);
		tvTitle.setText(getResources().getText(R.string.gr_title));

		menu = (MenuButtonGroup)findViewById(R.id.menugroup_mn);
		menu.setActionListenable(true);

		menu.changeLayout(R.layout.menu_mn_norm,(int)(mFont * 0.95));

		// Marks this screen's tab as current so the menu highlights it.
		application.menuIndex = Applications.TAB_GROWTH;
		menu.setUniqueFocus(application.menuIndex);
		menu.setOnMenuButtonGroupListener(new OnMenuButtonGroupListener() {
			public void onMenuClicked(View sender, int id, boolean changed) {
				// Quit only opens the confirm dialog and leaves menuIndex unchanged, so cancelling
				// can restore focus to the old tab.
				if(id == Applications.TAB_QUIT){
					showDialog(DLG_QUIT);
				}else{
					application.menuIndex = id;
					if (changed && isReady) {
						isReady = false;
						switch (id) {
						case Applications.TAB_MAIN: move(SonicActivity.class);	break;
						case Applications.TAB_ALBUM: move(HistoryActivity.class);			break;
						// Starts this same screen again as a new activity.
						case Applications.TAB_GROWTH: move(GrowthActivity.class);			break;						
						case Applications.TAB_DIARY: move(DiaryActivity.class);			break;
						case Applications.TAB_SETTING: move(SettingActivity.class);		break;
						}
					}
				}
			}
		});

		plotView = (PlotView) findViewById(R.id.graph_hs);
		plotView.setTextSize(mFont * 0.65f);
		plotView.setFixer(false);
		plotView.setXUnit(getResources().getString(R.string.cm_week));
		plotView.setToday(getResources().getString(R.string.gr_today));

		btnFL = (FlatButton)findViewById(R.id.menu_gr_fl);
		btnHC = (FlatButton)findViewById(R.id.menu_gr_hc);
		btnEFW = (FlatButton)findViewById(R.id.menu_gr_efw);

		btnFL.setToggleEnable(true);
		btnHC.setToggleEnable(true);
		btnEFW.setToggleEnable(true);

		btnFL.setText(getString(R.string.hs_menu_height));
		btnHC.setText(getString(R.string.hs_menu_head));
		btnEFW.setText(getString(R.string.hs_menu_weight));
		btnFL.setTextSize(9);
		btnHC.setTextSize(9);
		btnEFW.setTextSize(9);

		// Each button redraws the plot for its item through update, which also sets the three
		// buttons so only one shows pressed.
		btnFL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				update("FL");										
			}
		});

		btnHC.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				update("HC");										
			}
		});

		btnEFW.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				update("EFW");										
			}
		});

		mFetusStrList[0]	= getResources().getString(R.string.cm_fetus) + " A";
		mFetusStrList[1]	= getResources().getString(R.string.cm_fetus) + " B";
		mFetusStrList[2]	= getResources().getString(R.string.cm_fetus) + " C";
		mFetusStrList[3]	= getResources().getString(R.string.cm_fetus) + " D";

		// The fetus whose records the plot and the log show; every later query uses this id.
		mStrFetusId 	= application.getCurFetusUid();

		
		ArrayList <FetusData> fetuses = application.getFetusDataList();		
		
		// With no fetus, or a stored index out of range, nothing is drawn and the add-fetus dialog
		// sends the user to FetusEditActivity. noFetusData then makes move pass fetus-index -1.
		if(fetuses.size() <= 0){
			noFetusData = true;
			showDialog(DLG_ADD_FETUS);
		}else{
			int index = application.getFetusPropIndex();
			if(index >= 0 && index < fetuses.size()){
				noFetusData = false;
				Date date = fetuses.get(index).estimateDate;

				// Without an estimated date the records cannot be placed on the week axis, so the
				// screen asks for a date instead of drawing.
				if (date != null) {
					mDateRatio = getDateProgressRatio(date);
					Log.d("1111","mDateRatio:"+mDateRatio);
					plotView.setToday(mDateRatio);

					polishUi();

					// HC is the first item shown; these calls set the same button states that
					// update("HC") would set.
					btnHC.performPressed(true);
					btnFL.performPressed(false);
					btnEFW.performPressed(false);

					// A first axis maximum; setStructureReport below replaces it with
					// SrData.hcMax.
					plotView.setYMaximun(15.0);

					LinearLayout 	llTwinsRemarks_A	= (LinearLayout) findViewById(R.id.ll_twins_remarks_A);
					LinearLayout 	llTwinsRemarks_B	= (LinearLayout) findViewById(R.id.ll_twins_remarks_B);
					LinearLayout 	llTwinsRemarks_C	= (LinearLayout) findViewById(R.id.ll_twins_remarks_C);
					LinearLayout 	llTwinsRemarks_D	= (LinearLayout) findViewById(R.id.ll_twins_remarks_D);
					LinearLayout 	llTwinsRemarks		= (LinearLayout) findViewById(R.id.ll_twins_remarks);
					LinearLayout 	llPlot				= (LinearLayout) findViewById(R.id.ll_plot);

					TextView 		tvTwinsName_A 		= (TextView) findViewById(R.id.gr_twins_name_A);
					TextView 		tvTwinsName_B 		= (TextView) findViewById(R.id.gr_twins_name_B);
					TextView 		tvTwinsName_C 		= (TextView) findViewById(R.id.gr_twins_name_C);
					TextView 		tvTwinsName_D 		= (TextView) findViewById(R.id.gr_twins_name_D);

					tvTwinsName_A.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont);
					tvTwinsName_B.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont);
					tvTwinsName_C.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont);
					tvTwinsName_D.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont);

					mNumOfTwins	= application.getDataManager().getTwins(mStrFetusId);
					// A single fetus hides the remark rows and gives their layout weight to the
					// plot, so weights 1 and 4 become 0 and 5. Counts of 2 to 4 show rows A
					// through that letter, and any other count leaves the layout as inflated.
					switch (mNumOfTwins) {

					case 1:
							{
							llTwinsRemarks.setVisibility(View.GONE);

							LinearLayout.LayoutParams llTwinsRemarksParam = (LinearLayout.LayoutParams)llTwinsRemarks.getLayoutParams();
							LinearLayout.LayoutParams llPlotParam = (LinearLayout.LayoutParams)llPlot.getLayoutParams();

							llPlotParam.weight += llTwinsRemarksParam.weight;
							llTwinsRemarksParam.weight = 0f;

							llTwinsRemarks.setLayoutParams(llTwinsRemarksParam);
							llPlot.setLayoutParams(llPlotParam);
							}
						break;

					case 2:
						llTwinsRemarks_B.setVisibility(View.VISIBLE);
						llTwinsRemarks_A.setVisibility(View.VISIBLE);
						break;

					case 3:
						llTwinsRemarks_B.setVisibility(View.VISIBLE);
						llTwinsRemarks_A.setVisibility(View.VISIBLE);
						llTwinsRemarks_C.setVisibility(View.VISIBLE);
						break;

					case 4:
						llTwinsRemarks_B.setVisibility(View.VISIBLE);
						llTwinsRemarks_A.setVisibility(View.VISIBLE);
						llTwinsRemarks_C.setVisibility(View.VISIBLE);
						llTwinsRemarks_D.setVisibility(View.VISIBLE);
						break;

					}
					setStructureReport(mStrFetusId, "HC");
					mSelectedItem = "HC";

				}else{
					showDialog(DLG_CHECK_ESTIMATE_DATE);
				}
			}
			else{
				noFetusData = true;
				showDialog(DLG_ADD_FETUS);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		isReady = true;
	}

	@Override
	protected void onPause(){
		isReady = false;
		super.onPause();
	}

	/**
	 * Records the item before the null check, so after clean the item is still kept for the log
	 * dialog even though nothing is redrawn. Case is ignored, and an item other than FL, HC or EFW
	 * changes neither the buttons nor the plot.
	 */
	public void update(String item){

		mSelectedItem = item;

		if(btnFL == null || btnHC == null || btnEFW == null)
		return;
				
		if("FL".equalsIgnoreCase(item)){
			btnFL.performPressed(true);
			btnHC.performPressed(false);
			btnEFW.performPressed(false);

			plotView.setYMaximun(SrData.flMax);
			setStructureReport(mStrFetusId, "FL");
		}else if("HC".equalsIgnoreCase(item)){
			btnHC.performPressed(true);
			btnFL.performPressed(false);
			btnEFW.performPressed(false);			
			plotView.setYMaximun(SrData.hcMax);
			setStructureReport(mStrFetusId, "HC");
		}else if("EFW".equalsIgnoreCase(item)){
			btnEFW.performPressed(true);
			btnFL.performPressed(false);
			btnHC.performPressed(false);
			plotView.setYMaximun(SrData.efwMax);
			setStructureReport(mStrFetusId, "EFW");
		}
	}

	protected void onDestroy(){
		super.onDestroy();
	}

	/**
	 * Adds one options entry, which opens the log dialog.
	 */
	public boolean onCreateOptionsMenu(android.view.Menu m){
		m.add(0, MENU_LOG, 0, R.string.gr_log);
		return true;
	}

	public boolean onOptionsItemSelected(android.view.MenuItem item){
		if(item.getItemId() == MENU_LOG) showDialog(DLG_LOG);
		return true;
	}

	protected Dialog onCreateDialog(int id){
		Dialog 	result = null;

		// On OK the quit tab takes focus and exit ends the app; any other button gives focus back
		// to the tab in application.menuIndex.
		if(id == DLG_QUIT){
			dialog = new CustomDialog(this, R.style.MyDialogTheme);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					// A null field means clean has already run, so the listener does nothing.
					if(GrowthActivity.this.dialog != null){
						if(((CustomDialog) dialog).buttonState == CustomDialog.BUTTON_OK){
							if(menu != null){
								menu.setUniqueFocus(Applications.TAB_QUIT);
							}
							exit();
						}
						else{
							if(menu != null){
								menu.setUniqueFocus(application.menuIndex);
							}
						}
					}
				}

			});
			result = dialog;
		}
		else  if(id == DLG_ADD_FETUS){
			dialog = new CustomDialog(this, R.style.MyDialogTheme);
			dialog.setMode(CustomDialog.MODE_ONLY_OK);
			dialog.setText(getResources().getString(R.string.dlg_registerfetus));
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if(GrowthActivity.this.dialog != null){
						// Any dismissal leads to FetusEditActivity, because this dialog has only
						// an OK button.
						move(FetusEditActivity.class);
					}
				}
			});
			result = dialog;
		}else if(id == DLG_CHECK_ESTIMATE_DATE){
			dialog = new CustomDialog(this,R.style.MyDialogTheme);
			dialog.setMode(CustomDialog.MODE_ONLY_OK);
			dialog.setText(getResources().getString(R.string.gr_error_date));

			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					if(GrowthActivity.this.dialog != null){
						// Only OK leads to FetusEditActivity; otherwise the screen stays without a
						// plot.
						if(((CustomDialog) dialog).buttonState == CustomDialog.BUTTON_OK){
							move(FetusEditActivity.class);
						}
					}
				}
			});

			result = dialog;
		}else if(id == DLG_DELETE_LOG){
			// A local dialog rather than the shared field, so the listener reads this dialog's own
			// button state.
			final CustomDialog dialog = new CustomDialog(this,R.style.MyDialogTheme);
			dialog.setText(getResources().getString(R.string.gr_delete_confirm));



			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					if((dialog.buttonState == CustomDialog.BUTTON_OK ) && (mDeleteId != -1)){
						application.dataManager.deleteSr(mDeleteId);						
						Log.d("1111", "GrowthActivity LogDialog - Delete Log - ? id:" + mDeleteId);
						// Showing the log again runs onPrepareDialog, which queries afresh, so the
						// deleted row no longer appears in the list.
						showDialog(DLG_LOG);
					}
				}
			});

			result = dialog;
		}
		else if (id == DLG_LOG){
			
			// An empty dialog; onPrepareDialog sets its title and list on every show.
			result = new Dialog(this);

		}else{
			result = super.onCreateDialog(id);
		}


		return result;
	}




	/**
	 * Runs before each show of a dialog. Only the log dialog is rebuilt here, with a fresh
	 * ListView and a cursor for mStrFetusId, twin mFetusIdx and mSelectedItem.
	 */
	protected void onPrepareDialog(int id,final Dialog dialog){

		if(id == DLG_LOG ) {
			dialog.setTitle(getResources().getString(R.string.gr_log));
			listview = new ListView(this);
			String[] from = { "sr_create_date", "sr_item", "sr_value", "sr_unit" };
			// Shows only the first twin and the currently selected item. The previous show's
			// cursor is closed, as its list is replaced here.
			if (adapter != null && adapter.getCursor() != null) adapter.getCursor().close();
			Cursor cursor = application.getDataManager().querySr(mStrFetusId, Integer.toString(mFetusIdx), mSelectedItem);

			// The four columns bind to the four row views in order. SimpleCursorAdapter also needs
			// an _id column in the cursor, and the binder reads that column for deletion.
			adapter=new SimpleCursorAdapter(this,R.layout.listview_gr_item , cursor, from , new int[] {R.id.item_date, R.id.item_type, R.id.item_value, R.id.item_unit});

			adapter.setViewBinder(VIEW_BINDER);

			LinearLayout.LayoutParams  params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);

			listview.setLayoutParams(params);

			listview.setAdapter(adapter);

			dialog.setContentView(listview);
			
			// Dismissing the log redraws the plot for the current item, so deletions made from the
			// log show on the graph.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (!mSelectedItem.equals("")) {
						update(mSelectedItem);
					}
					
				}
			});
		}

		super.onPrepareDialog(id,dialog);
	}


	

	/**
	 * Formats each cell of a log row. Returning true tells the adapter the view is already set,
	 * and returning false lets the adapter bind the raw column text itself. Every cell handled
	 * here gets height mListElementHeight and top and bottom padding of 0.075 of it.
	 */
	public ExtViewBinder VIEW_BINDER = new ExtViewBinder() {
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyy. MM. dd");
		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			
			boolean result = false;

			
			if(cursor.getColumnIndex("sr_create_date") == columnIndex)
			{
				LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, mListElementHeight);     
				view.setLayoutParams(par);
				view.setPadding(0, (int)(mListElementHeight * 0.075), 0, (int)(mListElementHeight * 0.075));

				String sdate = cursor.getString(cursor.getColumnIndex("sr_create_date"));
				Date date = Utils.string2Date(sdate);
				// A stored date that does not parse is shown as it is stored.
				String stringdate = (date != null) ? dateformat.format(date) : sdate;
				
				TextView textview = (TextView)view;
				textview.setText(stringdate);
				return true;
			}

			if(cursor.getColumnIndex("sr_item") == columnIndex)
			{
				LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, mListElementHeight);     
				view.setLayoutParams(par);
				view.setPadding(0, (int)(mListElementHeight * 0.075), 0, (int)(mListElementHeight * 0.075));

				String item = cursor.getString(cursor.getColumnIndex("sr_item"));
	
				
				TextView textview = (TextView)view;
				textview.setText(item);
			}

			if(cursor.getColumnIndex("sr_value") == columnIndex)
			{
				LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, mListElementHeight);     
				view.setLayoutParams(par);
				view.setPadding(0, (int)(mListElementHeight * 0.075), 0, (int)(mListElementHeight * 0.075));

				String value = cursor.getString(cursor.getColumnIndex("sr_value"));
				
				// The stored text is parsed and passed to Utils.round with 2 places; text that is
				// null or not a number throws from parseDouble.
				double dValue = Double.parseDouble(value);
				double dRoundValue = Utils.round(dValue, 2);
				
				TextView textview = (TextView)view;
				textview.setText(dRoundValue+"");
				result = true;
			}

			if(cursor.getColumnIndex("sr_unit") == columnIndex)
			{
				LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, mListElementHeight);     
				view.setLayoutParams(par);
				view.setPadding(0, (int)(mListElementHeight * 0.075), 0, (int)(mListElementHeight * 0.075));

				String unit = cursor.getString(cursor.getColumnIndex("sr_unit"));
			
				TextView textview = (TextView)view;
				textview.setText(unit);
				
				// Assumes the unit view sits two levels below the row layout that also holds
				// item_btn.
				LinearLayout rowLayout = (LinearLayout)view.getParent().getParent();
				// When no row layout is found, result stays false and the adapter binds the unit
				// text itself.
				if(rowLayout != null){
					View v = rowLayout.findViewById(R.id.item_btn);
					if(v == null)
						return true;
					
					// the row id is kept on the delete button
					v.setTag(Integer.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
					FlatButton item_btn = (FlatButton)v;
					item_btn.setValue("X");
					// The listener reads the id from the tag at click time, so a recycled row
					// deletes the record it currently shows.
					item_btn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Object tag = v.getTag();
							
							if(tag != null){
								Integer rowId = (Integer)tag;
								mDeleteId = rowId.intValue();
								showDialog(DLG_DELETE_LOG);	
							}
						}
					});
					
					

					result = true;
				}

			}

						

			return result;
		}
	};


	/**
	 * Redraws the plot for one item of one fetus: it sets the y maximum, adds one series per twin
	 * with each series starting at a point at (0, 0), then sets the y unit. A blank type returns
	 * before any change. A twin count of zero returns after only the y maximum is set, which
	 * leaves the old series on the plot.
	 */
	private void setStructureReport(String fetusId,String srType){

		Log.d("1111","setStructureReport");

		if (srType.trim().length() == 0) {
			return;
		}

		String dataUnit = null;

		double yMax = 0;

		if(srType.equalsIgnoreCase("FL")){
			yMax = SrData.flMax;
		}else if(srType.equalsIgnoreCase("HC")){
			yMax = SrData.hcMax;
		}

		if(srType.equalsIgnoreCase("EFW")){
			yMax = SrData.efwMax;
		}

		plotView.setYMaximun(yMax);

		//Twins

		mNumOfTwins = application.getDataManager().getTwins(fetusId);

		if ( mNumOfTwins == 0) {

			return;
		}

		plotView.clearData();

		// Twins are numbered from 1 in the query, so loop index 0 reads twin 1.
		for(int twins = 0; twins < mNumOfTwins; twins++){
			ArrayList <Data> points = new ArrayList <Data> ();
			points.add(new Data(0, 0));

			Cursor cursor = application.getDataManager().querySr(fetusId, Integer.toString(twins+1), srType);

			// A null cursor ends the method here; series already added stay in the pool, but
			// applyDataPool and invalidate are not called.
			if(cursor == null)
				return;

			Log.d("1111","cursor count"+cursor.getCount());

			cursor.moveToFirst();

			Data plotdata;

			while(!cursor.isAfterLast()){
				int  	id		= cursor.getInt(cursor.getColumnIndex("_id"));
				String  sUnit   = cursor.getString(cursor.getColumnIndex("sr_unit"));
				String  sValue  = cursor.getString(cursor.getColumnIndex("sr_value"));
				String  sDate   = cursor.getString(cursor.getColumnIndex("sr_create_date"));
				String  item    = cursor.getString(cursor.getColumnIndex("sr_item"));
				SrData  data 	= new SrData(null, null, null, item, sValue, sUnit);

				double value = data.getValue();

				Log.d("1111","value:::"+value+"|||| date:::"+sDate);


				// Rows with an invalid value, a missing date, or a date that Utils.string2Date
				// cannot read are skipped and not plotted.
				if(value != SrData.INVALID_VALUE && sDate != null){
					// The unit of the last plotted row becomes the axis unit.
					dataUnit = sUnit;

					Date lDate = Utils.string2Date(sDate);

					if(lDate != null){
						long day =Utils.diffDate(lDate.getTime(),System.currentTimeMillis());
						double weeks = day/7d;
						// Simplifies to 44 * mDateRatio - weeks. With mDateRatio 0.909 the record
						// lands at x 40.0, and one 2 weeks older lands at 38.0.
						plotdata = new Data((float) (44 - (1-mDateRatio) * 44 -weeks), (float)value, id);
						points.add(plotdata);
					}
				}
				cursor.moveToNext();
			}

			cursor.close();
			plotView.addData(points);
		}


		// Applies all series added since clearData; it runs once, after the loop.
		plotView.applyDataPool();

		// With no plotted row, FL and HC use their default units. EFW always uses its default
		// unit, even when its rows carry their own.
		if(dataUnit == null){
			if(srType.equalsIgnoreCase("FL")){
				dataUnit = SrData.flDefaultUnit;
			}

			if(srType.equalsIgnoreCase("HC")){
				dataUnit = SrData.hcDefaultUnit;
			}

		}								
		if(srType.equalsIgnoreCase("EFW")){
			dataUnit = SrData.efwDefaultUnit;
		}								

		plotView.setYUnit(dataUnit);

		plotView.invalidate();

		Log.d("1111","setStructureReport~~~");
	}



	private void polishUi(){
	}

	/**
	 * Back goes to the main screen through move, with the quit tab recorded as the menu index.
	 */
	public void onBackPressed(){
		if(menu != null){
			menu.setUniqueFocus(Applications.TAB_QUIT);
		}

		application.menuIndex = Applications.TAB_QUIT;
		move(SonicActivity.class);
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
         
        // The home key is consumed here and sends the whole task to the background; other keys
        // take the default path.
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            this.moveTaskToBack(true);
        }
        else
            result = super.onKeyDown(keyCode, event);
         
        return result;
    }

	/**
	 * Starts activityClass with no transition animation, carrying fetus-index: the stored index,
	 * or -1 when no fetus data was found. A null class starts nothing, so the call only cleans up
	 * and finishes this activity.
	 */
	private void move(Class activityClass){
		
		if (activityClass != null) {
			Intent intent = new Intent(this , activityClass);
			
			if(noFetusData){
				intent.putExtra("fetus-index", -1);
			}else{
				intent.putExtra("fetus-index", application.getFetusPropIndex());
			}
			
			
			startActivity(intent);
			overridePendingTransition(0,0);
		}
		
		// clean sets dialog to null, so any dismiss listener that runs after this point starts
		// nothing.
		clean();
		finish();

		System.gc();

	}

	/**
	 * Marks the activity as finishing and drops its references to the views and the shared dialog;
	 * update and the dialog listeners check these for null.
	 */
	protected void clean(){
		isFinishing = true;
		menu = null;
		plotView = null;
		tvTitle = null;
		btnFL = null;
		btnHC = null;
		btnEFW = null;

		dialog = null;

		System.gc();
	}

	/**
	 * Order matters here. The activity is finished and the application released, then an alarm is
	 * set to open SplashActivity after INTERVAL_RESTART milliseconds, and only then is the process
	 * killed, because the alarm outlives the process.
	 */
	private void exit(){
		move(null);
		application.release();

		Log.d("1111","fetusedit");

		int exitTime = Applications.INTERVAL_RESTART;

		// schedules the splash screen to restart in the background, then kills the process
		Intent prepareIntent = new Intent(this,SplashActivity.class);
		prepareIntent.putExtra("request-background", true);
		// FLAG_UPDATE_CURRENT keeps an existing matching PendingIntent but replaces its extras
		// with these.
		PendingIntent pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, prepareIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
	    // RTC counts from wall-clock time and does not wake a sleeping device, so the splash
	    // screen starts once the device is awake.
	    mgr.set(AlarmManager.RTC, System.currentTimeMillis()+exitTime, pendingIntent);
	    
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
