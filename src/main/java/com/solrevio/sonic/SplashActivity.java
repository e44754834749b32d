package com.solrevio.sonic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solrevio.data.FetusData;
import com.solrevio.util.ImageManager;

import java.io.File;
import java.util.ArrayList;

/*
 * This class represents the Splash Class
 *
 */
public class SplashActivity extends Activity {
	//Declaration of Constants
	final static int MSG_DATA     =  1;
	/**
	 * Values carried under the "type" key. When progress completes, every type except MSG_PRE
	 * moves on to SonicActivity.
	 */
	final static int MSG_PICTURE  =  0;
    final static int MSG_NULL     = 2;
    final static int MSG_PRE = 3;
    final static int MSG_ERR      = -1;
    Applications app;
	//Declaration for Drawing
	float mFont;

	//Declare of Object
    boolean doDeleteAfterProcessing = true;
	/**
	 * Static, so it can outlive this instance; clean() and move() drop it and its pending ticks.
	 */
	static Handler mProgressHandler = null;
	/**
	 * The tick spacing is LOADING_TIME / LOADING_CHUNK = 1000 / 100 = 10 ms, so 100 ticks are
	 * spread over about 990 ms.
	 */
	private int LOADING_TIME = 1000;
	private int LOADING_CHUNK = 100;
	ImageManager imageManager = new ImageManager();
	SeekBar sbProgress = null;
	TextView tvText = null;
	FrameLayout background = null;
	
	//Declare of Variables
	boolean needLoading = false;
	boolean hide = false;
	
	//Declare of handler
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			//Divide the message into three category.
			int total = msg.getData().getInt("total");
			int cursor = msg.getData().getInt("now");
			int type = msg.getData().getInt("type");
			
			sbProgress.setMax(total);
			sbProgress.setProgress(cursor);
			setText(type, cursor, total);
			
			if(cursor>=total&&type!=MSG_PRE){
				move(SonicActivity.class);
			}
		}
	};
	
	/**
	 * This method is called when the Splash Screen is opened.
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("1111", "6");
		app = Applications.getInstance();
		mFont = app.getFontPx();
		setContentView(R.layout.splash);
		
		sbProgress = (SeekBar)findViewById(R.id.seekbar_sp);
		sbProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if(fromUser) {
					seekBar.setProgress(progress);
				}
			}
		});
		tvText = (TextView)findViewById(R.id.text_sp);
		tvText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont*0.6f);
    	tvText.setText("");
		
    	//Check whether the screen was started in background mode.
    	Intent i = getIntent();
    	if(i != null){
    		Log.d("1111", "intent is nul null");
    		Bundle data = i.getExtras();
    		if(data != null){
    			Log.d("1111", "bundle is not null");
        		// getBoolean returns false when the key is absent, so only the relaunch scheduled
        		// by exit() skips the gc call.
        		Boolean isBackground = i.getExtras().getBoolean("request-background");
        		if(!isBackground){
        			Log.d("1111", "isBackground is false");
    				System.gc();
        		}
        	}
    	}
		
		background = (FrameLayout)findViewById(R.id.bg_sp);
	}
	
	/**
	 * This method is called to load files imported from USB or update.
	 */
	@Override
	protected void onStart(){
		Log.d("1111", "onStart");
		if(!hide){
			init();
			Log.d("1111", "hide == false");
		}
		super.onStart();
	}
	
	/**
	 * Resets the hide flag and drops the pending ticks when the screen is stopped; onStart queues
	 * them again.
	 */
	@Override
	protected void onStop(){
		if(hide){
			hide = false;
		}
		if(mProgressHandler != null){
			mProgressHandler.removeMessages(1);
		}
		super.onStop();
	}
	
	/**
	 * This method is called when the activity is killed
	 */
	@Override
	protected void onDestroy(){
		super.onDestroy();
	}
	
	/**
	 * This makes back button does not work.
	 */
	@Override
	public void onBackPressed(){
	}
	
	/**
	 * This method is for displaying the string message on the screen
	 * @param type message type
	 * @param cursor current count
	 * @param total total count
	 */
	private void setText(int type, int cursor, int total) {
		String sText = "";

			switch (type) {
			case MSG_ERR:
				String sPicture = getResources()
						.getString(R.string.sp_loadpicture);
				// Errors show the same picture-loading text as MSG_PICTURE.
				sText = sPicture + "(" + cursor + "/" + total + ")";
				break;
			case MSG_PICTURE:
				sPicture = getResources().getString(R.string.sp_loadpicture);
				sText = sPicture + "(" + cursor + "/" + total + ")";
				break;
			case MSG_DATA:
				String sData = getResources().getString(R.string.sp_loaddata);
				sText = sData + "(" + cursor + "/" + total + ")";
				break;
			case MSG_NULL:
				sText = "";
				break;
			case MSG_PRE:
				sData = getResources().getString(R.string.sp_loading);
				sText = sData + "(" + cursor + "/" + total + ")";
				break;
			}
		Log.d("1111", "sp : " + sText);
			tvText.setText(sText);
	}
	
	/**
	 * This method is called to Free Memory.
	 */
	protected void clean(){
		mProgressHandler = null;
		imageManager = null;
		mHandler = null;
		background = null;
		System.gc();
	}
	
	//Counter for the loading progress bar
	int count = 0;
	private void init() {
		// When this returns true, it has already moved to UsbImportActivity and finished, and no
		// ticks are queued.
		needLoading = importStoredFile();
        System.gc();
        count = 0;
        
        mProgressHandler = new Handler(){
        	@Override
        	public void handleMessage(Message msg){
        		// count is not reset here; the 100th tick ends the splash.
        		count++;
        		sbProgress.setProgress(count);
        		if(count >=LOADING_CHUNK){
        			move(SonicActivity.class);
        		}        		
           		super.handleMessage(msg);
        	}
        };

    	Log.d("1111", "3");
		//If a new dicom file does not exist, create a progress bar and finish the loading.
		if(!needLoading){
			Log.d("1111", "113");
			for(int i=0; i<LOADING_CHUNK;i++)
			{
				Message msg = Message.obtain();
				// what = 1 must match removeMessages(1) in move().
				msg.what = 1;
				mProgressHandler.sendMessageDelayed(msg, (LOADING_TIME/LOADING_CHUNK)*i);
			}
		}
	
	}
	
	/**
	 * This method is called to move to another screen.
	 * @param cls Class
	 */
	private void move(Class<?> cls){
    	if(mProgressHandler != null){
    		// Removes the remaining ticks so that a touch-skip is not followed by a second move()
    		// once count reaches 100.
    		mProgressHandler.removeMessages(1); 
		}
    	
		if(cls != null){
			Intent i = new Intent(this, cls);
			startActivity(i);
			this.overridePendingTransition(0, 0);
		}
		
		clean();
    	finish();
    	System.gc();
	}
	
	/**
	 * This method is called when any starting point on screen is touched.
	 * @param event MotionEvent
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch skips the wait only when no import is pending; the event is always consumed.
		if(!needLoading){
			if(event.getAction()==MotionEvent.ACTION_DOWN)
				move(SonicActivity.class);
		}
		return true;
	}

	/**
	 * This method is called to check the USB import.
	 */
	private boolean importStoredFile() {
			// True only when at least one fetus exists and content.dat is in the USB import
			// folder; in that case it navigates itself.
			boolean bStoredData = false;
			Log.d("1111", "5");
			ArrayList<FetusData> fetuses = Applications.getInstance().getFetusDataList();
			if (fetuses != null && fetuses.size() > 0) {
				File file = new File(Applications.PATH_USB_IMPORT + "content.dat");
				if (file.exists()) {
					move(UsbImportActivity.class);
					bStoredData = true;
				}
			}
			return bStoredData;
	}
}
