/*
 * Shows the app's stored fetus records in a list, lets the user pick one as active, open a record
 * for editing, or delete it, and links to the other main screens through a bottom menu. The
 * adapter reads the list returned by application.getFetusDataList() and colours each row by
 * comparing its position with the static selectedFetus. Picks are written back through
 * application.setFetusPropIndex. Every screen change goes through move or moveWithIndex: each
 * starts the target activity, then clears this screen's references and finishes it. isReady is
 * true only between onResume and onPause, and text taps and menu navigation are ignored while it
 * is false.
 */
package com.solrevio.sonic;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solrevio.data.FetusData;
import com.solrevio.widget.CustomDialog;
import com.solrevio.widget.FlatButton;
import com.solrevio.widget.MenuButton;
import com.solrevio.widget.MenuButtonGroup;
import com.solrevio.widget.OnMenuButtonGroupListener;

import java.util.ArrayList;
import java.util.Date;

public class FetusActivity extends Activity {
    private Applications application;
    
    /**
     * Base font size in pixels, read from the application in onCreate; list, title and menu sizes
     * are scaled from it.
     */
    float mFont = 0.0f;
    
	TextView 				tvTitle   			= null;
	MenuButton 				btnNew    			= null;
	MenuButtonGroup			menu 				= null;
	CustomDialog			dialog 				= null;
	/**
	 * Ids passed to showDialog; onCreateDialog builds a CustomDialog for each of them.
	 */
	static final int 		DLG_QUIT  			= 0;
	static final int        DLG_ERASE         		= 1;
	
	
	ListView mListView 		= null;
	FetusAdapter adapter 	= null;
	int mRowHeight		= 0;
	ArrayList<FetusListItem> arItem = new ArrayList<FetusListItem>();
	private ArrayList<FetusData> 	fetusDataList 	= new ArrayList<FetusData>();
	/**
	 * Row whose erase button was pressed last; the erase dialog reads it when it is dismissed, not
	 * when it is shown.
	 */
	private int 					mSelectedFetusPosition 	= -1;
	
	public class FetusListItem {
		public Date createDate;   
		public Date birthDate;    
		public String name;
		public int icon;
		public FetusListItem(int icon,String name) {
			this.icon = icon;
			this.name = name;
		}
	}
	
	int mCheckedIdx = -1;
	boolean initialize = false;
	/**
	 * Set in onResume and cleared in onPause; the text touch handler and the menu also clear it
	 * while they navigate, so a second tap cannot start another screen.
	 */
	boolean isReady    = false;
	
	/**
	 * Binds FetusData rows to the list; it keeps the list reference it was given, so a changed
	 * list needs a new adapter.
	 */
	public class FetusAdapter extends BaseAdapter {
		Context mContext;
		LayoutInflater inflater;
		ArrayList<FetusData> arSrc;
		int layout;
		/**
		 * Shadows the activity's mFont; code inside the adapter and ViewHolder uses this value,
		 * which is 24 until setFont is called.
		 */
		public float mFont  = 24.0f;
		public int mRowSize = 24;
		
		/**
		 * Holder of the row bound most recently by getView; makeActiveFetusView and
		 * makeInactiveFetusView restyle whichever row this points to.
		 */
		ViewHolder wrapper = null;
		
		/**
		 * Caches each child view on its first lookup, so a recycled row does not search its view
		 * tree again.
		 */
		public class ViewHolder {
			View baseView = null;
			TextView label = null;
			TextView edate = null;
			ImageView icon = null;
			ImageButton deletebtn = null;
			FlatButton btnErase = null;
			LinearLayout checkArea = null;
			
			ViewHolder(View base) {
				this.baseView = base;
			}
			
			TextView getLabel() {
				if (label == null) {
					label = (TextView)this.baseView.findViewById(R.id.fetus_name_item);
				}
				return label;
			}
			TextView getEstimateDate() {
				if (edate == null) {
					edate = (TextView)this.baseView.findViewById(R.id.fetus_estimatedate_item);
				}
				return edate;				
			}
			ImageView getIcon() {
				if (icon == null) {
					icon = (ImageView)this.baseView.findViewById(R.id.btn_fetus_radio);
				}
				return icon;
			}
			LinearLayout getCheckArea() {
				if (checkArea == null) {
					checkArea = (LinearLayout)baseView.findViewById(R.id.ll_fetus_check_area);
					checkArea.setFocusable(false);
				}
				return checkArea;							
			}
			
			/**
			 * The label text and font are set only on the first lookup; getView still sets the
			 * font again on every bind.
			 */
			FlatButton getErase() {
				if ( btnErase == null) {
					this.btnErase = (FlatButton)baseView.findViewById(R.id.date_dr_item);
					this.btnErase.setValue(getResources().getString(R.string.cf_btn_delete));
					this.btnErase.setFontPx(mFont * 0.9f);
				}
				return this.btnErase;
			}
		}
		
		public FetusAdapter(Context context,int resource,ArrayList<FetusData> objects) {
			this.mContext = context;
			this.inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.arSrc = objects;
			this.layout = resource;
		}
		
		@Override
		public int getCount() {
			return this.arSrc.size();
		}

		@Override
		public Object getItem(int position) {
			return arSrc.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Shared by the name and date views of every row; it consumes all touches and acts only on
		 * ACTION_UP, using the row position stored in the view's tag.
		 */
		View.OnTouchListener textTouchListener = new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.d("fetus","textTouchListener");
				if (isReady == false) {
					return true;
				}
				if (event.getAction() == MotionEvent.ACTION_UP)	{
					Log.d("fetus","1");
					// Cleared around the call so repeated touch events cannot start a second edit
					// screen.
					isReady = false;
					Object tag = v.getTag();
					if (tag != null) {
						Log.d("fetus","tag : " + tag.toString());
						int position = ((Integer)tag).intValue();
						Log.d("fetus","position : " + position);
						if (position > -1) {
							moveWithIndex(FetusEditActivity.class, position);
						}
					}				
					else {
						Log.d("fetus","tag is null");
					}
					isReady = true;
				}
				return true;
			}
		};
		
		
		private void makeActiveFetusView() {
	        wrapper.getIcon().setImageResource(R.drawable.cf_radio_s);
	        wrapper.getLabel().setTextColor(Color.BLACK);
	        wrapper.getEstimateDate().setTextColor(Color.BLACK);
		}
		
		private void makeInactiveFetusView() {
			wrapper.getIcon().setImageResource(R.drawable.cf_radio);
			wrapper.getLabel().setTextColor(Color.DKGRAY);
			wrapper.getEstimateDate().setTextColor(Color.DKGRAY);
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			
			// A new row is inflated only when the list has no recycled view; its holder is stored
			// as the tag so later binds find it again.
			if (row == null) {
				row = inflater.inflate(layout, parent, false);
				wrapper = new ViewHolder(row);
				row.setTag(wrapper);
				
				// Row height comes from setRowSize, e.g. a 1280 px screen at a 0.08 fraction gives
				// int(102.4) = 102 px.
				AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mRowSize);
				row.setLayoutParams(lp);
				
				wrapper.getLabel().setTextColor(Color.rgb(0x21, 0x28, 0x36));
				wrapper.getEstimateDate().setTextColor(Color.rgb(0x21, 0x28, 0x36));
				
				wrapper.getLabel().setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont);
				// The date is drawn at 0.9 of the label size, e.g. 24 px becomes 21.6 px.
				wrapper.getEstimateDate().setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(mFont * 0.9));
				wrapper.getErase().setFontPx(mFont * 0.9f);
			}
			else {
				wrapper = (ViewHolder)row.getTag();
			}
						
			wrapper.getLabel().setText(arSrc.get(position).name);
			wrapper.getEstimateDate().setText(arSrc.get(position).getFormatDate());
			// Positions go in the tags on every bind, because a recycled row may now show a
			// different record.
			wrapper.getLabel().setTag(position);
			wrapper.getEstimateDate().setTag(position);
			wrapper.getErase().setTag(position);
			wrapper.getErase().setFontPx(mFont * 0.9f);
			
			
			// The active record is drawn black with the selected radio image, and the other rows
			// dark grey.
			if (selectedFetus == position) {
				makeActiveFetusView();
			}
			else {
				makeInactiveFetusView();
			}
				
			wrapper.getCheckArea().setTag(position);
			// A new listener is attached on each bind; it reads the position from the tag at touch
			// time, not from the getView argument.
			wrapper.getCheckArea().setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					Log.d("fetus","getCheckArea.setOnTouchListener");
					if (event.getAction() == MotionEvent.ACTION_UP)	{
						Log.d("fetus","1");
						Object tag = v.getTag();
						if (tag != null) {
							int position = ((Integer)tag).intValue();
							// Tapping the row that is already active does nothing; otherwise the
							// new index is saved to the application.
							if (selectedFetus != position) {
								makeActiveFetusView();
								selectedFetus = position;
								application.setFetusPropIndex(selectedFetus);
								
								// An index outside the list is ignored here, so only the saved
								// index changes.
								try {
									FetusData fd = fetusDataList.get(selectedFetus);
									fd.etc = "1";
								}
								catch (IndexOutOfBoundsException e) {
									
								}
								// Rebinding every visible row lets the colours follow the new
								// selectedFetus.
								notifyDataSetChanged();
							}
						}	
						else {
							Log.d("fetus","tag is null");	
						}
					}
					return true;
				}	
			});			
			
			wrapper.getLabel().setOnTouchListener(textTouchListener);
			wrapper.getEstimateDate().setOnTouchListener(textTouchListener);
			// The row position is kept so the erase dialog, which may be reused from a previous
			// showDialog call, deletes the row tapped last.
			wrapper.getErase().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Object tag = v.getTag();
					int position = ((Integer)tag).intValue();
					if (position > -1) {
						mSelectedFetusPosition = position;
						showDialog(DLG_ERASE);
					}
				}
			});
			
			return row;
		}
		
		public void setFont(float font) {
			mFont = font;
		}
		
		public void setRowSize(int size) {
			mRowSize = size;
		}
	}
        
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fetus);
        
        application = (Applications)getApplication();
        
        // Read once per creation; later changes to the application font do not reach this screen
        // until it is recreated.
        mFont = application.getFontPx();
         
        menu     = (MenuButtonGroup)findViewById(R.id.menugroup_fe);
        menu.setActionListenable(true);
        menu.changeLayout(R.layout.menu_mn_norm, (int)(mFont * 0.95));
        // Marks the settings tab as the current one, since this screen is reached from settings.
        application.menuIndex = Applications.TAB_SETTING;
        menu.setUniqueFocus(application.menuIndex);
        menu.setOnMenuButtonGroupListener(new OnMenuButtonGroupListener(){
     	   @Override
            public void onMenuClicked(View sender, int id, boolean changed){
               // Quit opens its dialog even when isReady is false; other tabs navigate only while
               // the screen is ready.
               if(id == Applications.TAB_QUIT){
                   FetusActivity.this.showDialog(DLG_QUIT);
               } else{
            	   application.menuIndex = id;

            	   if (isReady) {
	            	   isReady = false;
	                   switch(id){
	                       case Applications.TAB_MAIN : FetusActivity.this.move(SonicActivity.class); break;
	                       case Applications.TAB_ALBUM : FetusActivity.this.move(HistoryActivity.class); break;
	                       case Applications.TAB_GROWTH : FetusActivity.this.move(GrowthActivity.class); break;
	                       case Applications.TAB_DIARY : FetusActivity.this.move(DiaryActivity.class); break;
	                       case Applications.TAB_SETTING : FetusActivity.this.move(SettingActivity.class); break;
	                   }
            	   }
               }
           }
        });

        tvTitle      = (TextView)findViewById(R.id.title_fe);
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont * Applications.FONT_WEIGHT_TITLE);
        
        btnNew       = (MenuButton)findViewById(R.id.btn_new_fe);        
        btnNew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FetusActivity.this.move(FetusEditActivity.class);			
			}
		});        
  
        polishUi();
        fetusDataList = application.getFetusDataList();
        // Row height is a fraction of the screen height, truncated to whole pixels.
        mRowHeight = (int)(application.scrHeight * application.listElementHeightPercent);
        adapter = new FetusAdapter(this, R.layout.fetus_cf2,fetusDataList);
        adapter.setFont(mFont * Applications.FONT_WEIGHT_LIST);
        adapter.setRowSize(mRowHeight);
        
        mListView = (ListView)findViewById(R.id.listview_ft);
        mListView.setAdapter(adapter);
        mListView.setDivider(getResources().getDrawable(android.R.color.transparent));
        mListView.setSelector(android.R.color.transparent);
        mListView.setDividerHeight((int)(application.scrHeight * application.listDividerHeightPercent));
        mListView.setOnTouchListener(new ListView.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				// Swallow scroll gestures while the list holds fewer than 8 entries
				if (ev != null && ev.getAction() == MotionEvent.ACTION_MOVE) {
					// Returning true consumes the move event so the ListView does not scroll; any
					// other event goes on to the ListView.
					if (fetusDataList != null && fetusDataList.size() < 8) {
						return true;
					}
				}
				return false;
			}
        });
        //load state for the selected index
        
        selectedFetus = application.getFetusPropIndex();
        initialize = true;
        mListView.setSelection(selectedFetus);
        mListView.invalidate();
    }
    
    /**
     * Static, so it outlives this instance, but onCreate always reloads it from the application.
     */
    static int selectedFetus = 0;	

	private void polishUi() {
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
     * Back always leads to the settings screen, and this screen is finished.
     */
    @Override
    public void onBackPressed() {
        move(SettingActivity.class);    	
    }
    
    /**
     * A null class skips starting an activity but still clears references and finishes, which exit
     * relies on.
     */
    private void move(Class<?> klass){
        if(klass != null){
            Intent i = new Intent(this, klass);
            i.putExtra("screen_id", Applications.ID_SCR_FETUS);
            startActivity(i);
            // Passing 0, 0 turns off the transition animation.
            overridePendingTransition(0, 0);
        }    
        clean();
        finish();
        System.gc();
    } 
    
    /**
     * Sends the row index under "fetus-index" so the edit screen opens that record.
     */
    private void moveWithIndex(Class<?> klass, int fetusIndex) {
        Intent i = new Intent(this, FetusEditActivity.class);
        i.putExtra("fetus-index", fetusIndex);
        i.putExtra("screen_id", Applications.ID_SCR_FETUS);                                    
        
        startActivity(i);
        overridePendingTransition(0, 0);    
        
        clean();
        finish();
        System.gc();        
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * Once the dialog reference is null, the dismiss listeners skip their work.
     */
    protected void clean() {
    	if (tvTitle != null) {
    		tvTitle = null;
    	}
    	
    	if (btnNew != null) {
    		btnNew = null;
    	}
    	
    	if (menu != null) {
    		menu = null;
    	}

    	if (mListView != null) {
    		mListView = null;
    	}
    	
    	if (adapter != null) {
    		adapter = null;
    	}
    	
    	if (arItem != null) {
    		arItem = null;
    	}
    	
    	if (fetusDataList != null) {
    		fetusDataList = null;
    	}
    	
    	if (dialog != null) {
    		dialog = null;
    	}
    	System.gc();
    }
    
    @Override
    protected Dialog onCreateDialog(int dialogType){ 
    	if (dialogType == DLG_QUIT) { 
	        dialog = new CustomDialog(this, R.style.MyDialogTheme);
	        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
	           @Override
	           public void onDismiss(DialogInterface dialog){
	               // OK exits the app; any other button puts the menu focus back on the current
	               // tab.
	               if(FetusActivity.this.dialog != null){
	            	   if(((CustomDialog) dialog).buttonState == CustomDialog.BUTTON_OK) {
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
    	} else if (dialogType == DLG_ERASE) {
    		dialog = new CustomDialog(this, R.style.MyDialogTheme);
            dialog.setText(getResources().getString(R.string.fe_warn_delete));
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {	
				@Override
				public void onDismiss(DialogInterface dialog) {
					if(FetusActivity.this.dialog != null){
						if(((CustomDialog) dialog).buttonState == CustomDialog.BUTTON_OK) {
							// The uid is looked up by list position; when no uid is found, nothing
							// is deleted and the list is not refreshed.
							String uid = application.dataManager.getFetusUidByIdx(mSelectedFetusPosition);							
							if (uid != null) {
								application.dataManager.removePhotosByFetusId(uid);
								application.dataManager.deleteFetusInfo(uid);
								fetusDataList = application.getFetusDataList();
								// The active baby stays active: it moves up one row when a row at or
								// above it goes; deleting an active row 0 makes the next baby active.
								if (mSelectedFetusPosition <= selectedFetus && selectedFetus > 0) selectedFetus--;
								// Example: selected 2, delete row 1 gives 1; selected 2, delete
								// row 3 keeps 2.
								application.setFetusPropIndex(selectedFetus);
								// The list is scrolled to the active row only when the deleted row
								// was not the first one.
								if (mSelectedFetusPosition - 1 > -1) {
									mListView.setSelection(selectedFetus);
								}
								
								// A new adapter is built over the list just fetched, and the list
								// view gets the same divider and selector set in onCreate.
								adapter = new FetusAdapter(FetusActivity.this, R.layout.fetus_cf2, fetusDataList);
						        adapter.setFont(mFont * Applications.FONT_WEIGHT_LIST);
						        adapter.setRowSize(mRowHeight);
						        
						        mListView = (ListView)findViewById(R.id.listview_ft);
						        mListView.setAdapter(adapter);
						        mListView.setDivider(getResources().getDrawable(android.R.color.transparent));
						        mListView.setSelector(android.R.color.transparent);
						        mListView.setDividerHeight((int)(application.scrHeight * application.listDividerHeightPercent));
							}
						}
					}
				}
			});
            return dialog;
    	}
    	
        return super.onCreateDialog(dialogType);  
    }
    
    //To exit from Activity
    private void exit(){
        // Clears references and finishes this screen without opening another before the process is
        // ended.
        move(null);
        application.release();
        
        Log.d("1111", "fetus");
        
        // Schedule the splash screen to start in the background, then kill the process
        Intent i = new Intent(this, SplashActivity.class);
        i.putExtra("request-background", true);
        // FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent that already
        // exists.
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager mgr = (AlarmManager)getSystemService(ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis()+Applications.INTERVAL_RESTART, pi);
        // The alarm is set first, so SplashActivity is started with the background flag after
        // INTERVAL_RESTART milliseconds, even though the process has been killed.
        android.os.Process.killProcess(android.os.Process.myPid());
        
    }
}
