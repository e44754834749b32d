/*
 * Watches the USB import folder and, when a file finishes being written or is moved there, reads
 * content.dat through a GatewayProtocol receive thread, storing the images, videos, fetal
 * measurements and hospital details it reports. The protocol's feedback callbacks never set views
 * themselves for text and progress; they post to dialogTextHandler, mDicomReceiveHandler (through
 * setRvcText) and dialogHandler (through showDialogFromThread), which update the title, subtitle,
 * status text and a sliding thumbnail. The fields current and mProgressCount carry the receive
 * count between callbacks and the title, and isActivityAlive tells every handler whether views may
 * still be touched. onCreate starts the folder watcher only when a fetus record is selected;
 * otherwise it asks the user to register one. Leaving through the menu, a dialog or a thumbnail
 * tap goes through move, which calls clean and finishes the activity.
 */
package com.solrevio.sonic;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrevio.data.FetusData;
import com.solrevio.dicom.service.Measure;
import com.solrevio.dicom.service.Measure.MeasureFetus;
import com.solrevio.dicomservice.GatewayProtocol;
import com.solrevio.util.ImageManager;
import com.solrevio.util.ImageUtilities;
import com.solrevio.widget.CustomDialog;
import com.solrevio.widget.MenuButtonGroup;
import com.solrevio.widget.OnMenuButtonGroupListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

/**
 * The activity is both the screen and the owner of the protocol object, the folder watcher and the
 * three handlers; lifecycle callbacks stop the protocol so no receive keeps running after the
 * screen stops.
 */
public class UmsStorageImportActivity extends Activity {

	public static final int ACTION_CANCEL = 1;
	public static final int ACTION_OK = 0;

	/**
	 * Scale factors applied to each raw unsigned short in parseFile2MeasureFetus: a raw EFW of
	 * 2500 becomes "2500.0" g and a raw FL of 1234 becomes "12.34" cm.
	 */
	public static final float EFW_WEIGTH = 1.0f;
	public static final float FL_WEIGTH = 0.01f;
	public static final float HC_WEIGTH = 0.01f;

	private Applications application;

	float mFont = 0;
	static final boolean DEBUG = true;
	static final boolean DEBUG2 = false;
	       
	static final boolean doDeleteAfterProcessing=true;

	ImageManager im = new ImageManager();

	//// Time formatter
	SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMddHHmmss");

	TextView tvTitle = null; 
	TextView tvSubTitle = null;
	TextView tvDicomStatus = null;

	MenuButtonGroup menu = null;
	CustomDialog dialog = null;

	LinearLayout connStatus = null;
	ImageView mImageView = null;

    ////// Dialog ID
	final static int DLG_QUIT = 0;
	/**
	 * Each ID is matched in onCreateDialog; showDialog caches one dialog per ID until
	 * removeDialog, so the values must stay distinct.
	 */
	final static int DLG_NO_DEVICE_SPACE = 12;
	final static int DLG_ADD_FETUS = 10;
	final static int DLG_DATA_SIZE_ZERO = 17;
	final static int DLG_AUTO_CONNECTION = 20;
	final static int DLG_NO_DATA_FILE = 21;
	

	/**
	 * Created and started only when valid fetus info exists; stopped in onDestroy.
	 */
	FileObserver fileObserver = null;

	LastImageListener mLastImageListener;
	GestureDetector mLastImageGestureDetector;
	
	////// Network protocol
	GatewayProtocol dataTransferProtocol = null;
	GatewayProtocol.GatewayProtocolFeedBack dataTransferFeedback = null;

	/**
	 * inSampleSize is set to 4 in onCreate, so thumbnails decode at a quarter of the width and
	 * height; clean sets this to null.
	 */
	BitmapFactory.Options opt = new BitmapFactory.Options();

	/**
	 * True only when the fetus list is non-empty and the selected index lies inside it.
	 */
	boolean hasValidInfo = false;
	String mProgressTitle = "";
	boolean isReadyForNetworkConn = true;
	/**
	 * Set in onResume and cleared in onPause and on the first menu click, so only one tab change
	 * is acted on per resume.
	 */
	boolean isReady = false;
	/**
	 * Checked first by every handler; cleared by onBackPressed, onDestroy and clean so queued
	 * messages are dropped instead of touching released views.
	 */
	boolean isActivityAlive = true;	

    /**
     * Count of stored images, videos and measurement files, starting at 1 and reset to 1 in
     * onStop; it is sent as arg1 to the receive handler and shown in the title.
     */
    int current=1;
    int total=0;
    int mProgressCount=0;
    
    boolean isPlugged = false;
	
    /**
     * Decodes messages from setRvcText: arg1 is a count or a signal, arg2 a total or a signal, and
     * the "msg" string an image path for the thumbnail.
     */
    Handler mDicomReceiveHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages still queued after teardown are ignored.
            if(isActivityAlive == false) return ;
           
            String sPath=null;
            Bundle bundle=msg.getData();
            if(bundle!=null) {
                sPath=bundle.getString("msg");
            }
            
            int aCurrent = msg.arg1;
            int aMax = msg.arg2;
    
          	// The measurement branch sends (null, -1, -1), which only switches the subtitle to the
          	// received-measurement text.
          	if(sPath==null&&aCurrent==-1&&aMax==-1) {
        		tvSubTitle.setText(getResources().getString(R.string.dc_sr_rcv));
        		return ;
        	}
        	else if(aCurrent == -100) {
        		Log.d("UMS", "data transfer complete");
        		setTitle(getResources().getString(R.string.dc_title));
        	}
        	
            if(aCurrent==-2) {
                showDialog(DLG_NO_DEVICE_SPACE);
            }
            else {
                // For example arg1 = 3 stores 3 as the progress count and redraws the title as the
                // receive text followed by "(3)".
                if(aCurrent>=0) {
                    setProgressCount(aCurrent); 
                }
                
            	Log.d("UMS", "progress complete : " + current + " " + total);
            	
	          	if(sPath==null) return;
	          	
            	// Keeps only the text before the first '|'; "a.jpg|b" gives "a.jpg", while
            	// "a.jpg|" splits into one element and stays unchanged.
            	if(sPath.contains("|")){
            		String[] paths = sPath.split("\\|");
            		if(paths.length >= 2) {
            			sPath = paths[0];
            		}
            	}
            	
	          	File file=new File(sPath);
	          	// A missing file ends handling quietly, so no thumbnail change and no animation.
	          	if(file==null||file.exists()==false) return;
	
	            // Decoded at quarter size with opt, fitted into a 128 by 96 frame and rotated; the
	            // intermediate bitmaps are recycled once the next step has produced its copy.
	            Bitmap bitmap = BitmapFactory.decodeFile(sPath, opt);
	            if(bitmap!=null) {
	                Bitmap scaledFrame = ImageUtilities.scaleAndFrame(bitmap, 128, 96);
	                if (scaledFrame != null) {
	                	bitmap.recycle();
	                	Bitmap rotateFrame = ImageUtilities.rotateAndFrame (scaledFrame);
	                	if (rotateFrame != null) mImageView.setImageBitmap(rotateFrame);
	                	scaledFrame.recycle();
	                } // End if (scaledFrame != null)
	            } // End  if(bitmap!=null)
	          	Random r = new Random();
	    		// nextInt(100) gives 0 to 99; subtracting 25 gives a landing offset from -25 to 74
	    		// pixels.
	    		int randomFactor = r.nextInt(100);
	            
		        randomFactor = randomFactor - 20 - 5;
		            
		        // The thumbnail slides in from 400 pixels left to that offset over 300 ms, slowing
		        // down, and stays there because fill-after is set.
		        TranslateAnimation anim = new TranslateAnimation(-400.0f, randomFactor, 0.0f, 0.0f);
		        anim.setInterpolator(new DecelerateInterpolator());
		        anim.setDuration(400 - 100);
		        anim.setFillAfter(true);
		          	    
		        mImageView.startAnimation(anim);
	
	            super.handleMessage(msg);
            }

        }

    };

    /**
     * Stores the count and redraws the title through setTitle(null), which pairs it with the
     * receive text.
     */
    private void setProgressCount(int aCurrent) {
    	mProgressCount=aCurrent;
		setTitle(null);
    }

    /**
     * A null argument shows the receive string with the count; any other string is kept in
     * mProgressTitle and gets the count appended only when it is positive, so with count 0 the
     * string alone is shown.
     */
    private void setTitle(String str) {
    	String rcv=getResources().getString(R.string.dc_rcv);
    	
    	if(str==null) {
            tvTitle.setText(rcv+"("+mProgressCount+")");
    	}
    	else {
    		mProgressTitle=str;
    		if(mProgressCount>0) {
    		    tvTitle.setText(str+"("+mProgressCount+") ");
    		}
    		else {
    		    tvTitle.setText(str);
    		}
    	}
    }
    
    /**
     * Built in onCreate; writes the bundle's "title" into tvTitle and "text" into tvDicomStatus.
     */
    Handler dialogTextHandler = null;
	/**
	 * Packs the dialog ID with show=true and type "popup" and posts it to dialogHandler, so
	 * showDialog runs on that handler's thread instead of the caller's.
	 */
	public void showDialogFromThread(int dialogID) {
		Message m = Message.obtain();
		Bundle b = new Bundle();
		b.putBoolean("show", true);
		b.putInt("dlg_id", dialogID);
		b.putString("type", "popup");
		m.setData(b);
		
		dialogHandler.sendMessage(m);
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("UMS", "onCreate");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dicom);
        Log.d("1111", "1");
       	isActivityAlive = true;
        
        application = (Applications)getApplication();
		mFont = application.getFontPx();
		
		menu = (MenuButtonGroup)findViewById(R.id.menugroup_di);
		menu.setActionListenable(true);
		// The menu layout is sized from the application's font size in pixels.
		menu.changeLayout(R.layout.menu_mn_norm,(int)(mFont * 0.95));
		
	    // Marks the settings tab as the current tab, which is also the focus restored when the
	    // quit dialog is cancelled.
	    application.menuIndex = Applications.TAB_SETTING;
		menu.setUniqueFocus(application.menuIndex);
		
		menu.setOnMenuButtonGroupListener(new OnMenuButtonGroupListener(){
			@Override
			public void onMenuClicked(View sender, int id, boolean changed){
				 
				if(id == Applications.TAB_QUIT) {
					UmsStorageImportActivity.this.showDialog(DLG_QUIT);
				}  
				else {
					// The clicked tab is recorded even when isReady is false and no navigation
					// happens.
					application.menuIndex = id;
					
					if(isReady) {
						isReady = false;
	
			            switch(id){
			            case Applications.TAB_MAIN:
			                UmsStorageImportActivity.this.move(SonicActivity.class);
			                break;
			            case Applications.TAB_ALBUM:
			            	 UmsStorageImportActivity.this.move(HistoryActivity.class);
			                break;
			            case Applications.TAB_GROWTH:
			            	UmsStorageImportActivity.this.move(GrowthActivity.class);
			            	break;
			            case Applications.TAB_DIARY:
			            	UmsStorageImportActivity.this.move(DiaryActivity.class);
			                break;
			            case Applications.TAB_SETTING:
			                UmsStorageImportActivity.this.move(SettingActivity.class);
			                break;
			            }
					}
				}				
			}
		});
		
		tvTitle = (TextView)findViewById(R.id.title_di);
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, Applications.FONT_WEIGHT_TITLE * mFont);
		tvTitle.setText(R.string.cf_category_receive);	
		
		polishUi();
		
		// Sets quarter-size sampling for the thumbnail decodes in the receive handler.
		opt.inSampleSize = 4;
		
		// tvTitle is reassigned here, so every later title update, including setTitle and
		// dialogTextHandler, writes to dialog_title rather than title_di.
		tvTitle = (TextView)findViewById(R.id.dialog_title);
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 1.25f * mFont);
		tvTitle.setText(getResources().getString(R.string.dc_title_wait));
		
		tvSubTitle = (TextView)findViewById(R.id.dialog_subtitle);
		tvSubTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 1.00f * mFont);
		LinearLayout.LayoutParams tvParam;
		tvParam = (LinearLayout.LayoutParams) tvSubTitle.getLayoutParams();  
		tvParam.setMargins((int)(0.056 * application.scrHeight * 0.2), 0, (int)(0.056 * application.scrHeight * 0.2 * 2), 0);
		tvSubTitle.setLayoutParams(tvParam);
		tvSubTitle.setText(R.string.di_click_send_at_server);
		
		tvDicomStatus = (TextView)findViewById(R.id.dialog_dicom_status);

		LinearLayout titleWrapper = (LinearLayout)findViewById(R.id.dialog_title_wrapper);
		titleWrapper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(application.scrHeight * 0.076)));
		
		connStatus = (LinearLayout)findViewById(R.id.wifi_dicom);
		RelativeLayout.LayoutParams statusParams = new RelativeLayout.LayoutParams((int)(0.056 * application.scrHeight), (int)(0.056 * application.scrHeight));
        statusParams.setMargins((int)(0.056 * application.scrHeight * 0.2), 0, 0, 0);
        connStatus.setLayoutParams(statusParams);
		
		mImageView = (ImageView)findViewById(R.id.imageview_dicom);//Last Image
		
		mLastImageListener = new LastImageListener();							
		mLastImageGestureDetector = new GestureDetector(mLastImageListener);
		// Taps on the thumbnail reach the gesture detector only while the title shows the
		// completion text; otherwise the touch is consumed and nothing happens. When the detector
		// handles an event, false is returned.
		mImageView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(tvTitle.getText().toString().equals(getResources().getString(R.string.dc_title_complete))){
					if(mLastImageGestureDetector.onTouchEvent(event))
						return false;
					else
						return true;
				} else
					return true;
			}
		});
        
		dialogTextHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if(isActivityAlive == false) return ;
				
				tvTitle.setText(msg.getData().getString("title"));
				tvDicomStatus.setText(msg.getData().getString("text"));
			}
			
		};
        
		// Example: a list of two fetuses with selected index 2 fails the range check, so
		// hasValidInfo stays false.
		ArrayList<FetusData> fetuses = application.getFetusDataList();
		if(fetuses == null) {
			hasValidInfo = false;
		}
		else if(fetuses.size() <= 0) {
			hasValidInfo = false;
		}
		else {
			int index = application.getFetusPropIndex();
			if(index >= 0 && index < fetuses.size())
				hasValidInfo = true;
			else 
				hasValidInfo = false;
		}
		
		// Without valid info, the register-fetus dialog opens, the status icon shows the off
		// state, and no folder watcher is created, so no import can start.
		if(hasValidInfo == false) {
			showDialog(DLG_ADD_FETUS);
			isReadyForNetworkConn = false;
			connStatus.setBackgroundResource(R.drawable.stat_sys_tether_wifi_off);
		}
		else {
			Log.d("UMS ", "FileObserver 1::::::::onCreate");
			fileObserver = new FileObserver(application.PATH_USB_IMPORT){
				@Override
		        public void onEvent(int event, String path) {
					Log.d("UMS", "FileObserver:::2::::::::onEvent:::::::" + event);
					// CLOSE_WRITE or MOVED_TO: start importing the dropped file
					if(event == FileObserver.CLOSE_WRITE || event == FileObserver.MOVED_TO) {
						// Each matching event schedules another import 100 ms later on the receive
						// handler's thread; runImport stops any protocol already running before it
						// starts a new one.
						mDicomReceiveHandler.postDelayed(mActivateImport, 100);
		            }
		        }
		    };
		    Log.d("UMS", "FileObserver:::3::::::startWatching");
		    fileObserver.startWatching();
		}
    }

    @Override
    public void onBackPressed() {
    	// Does not call super, so back alone does not finish the activity; it stops the transfer
    	// and marks the activity dead so the handlers ignore later messages.
    	if(dataTransferProtocol != null)
    		dataTransferProtocol.stop();    	
    	
    	isActivityAlive = false;
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    }
    
    @Override
    protected void onStop() {
    	
    	// Stops any transfer and resets current so the next import counts from 1 again.
    	if(dataTransferProtocol != null)
    	dataTransferProtocol.stop();
    	current = 1;
    	super.onStop();
    }
    
    @Override
    protected void onResume() {
        Intent intent = getIntent();
        Log.d("UMS", "resume, intent tostring : " + intent.toString());
    	Log.d("UMS", "::::onResume::::");
    	super.onResume();
    	// Re-enables menu navigation after onPause or a previous menu click cleared it.
    	isReady = true;
    }
    
    @Override
    protected void onPause() {
    	Log.d("UMS", "::::onPause::::");
    	isReady = false;
    	super.onPause();
    }

    @Override
    protected void onDestroy() {
    	// Stops the transfer and folder watcher; nulling dialog makes the dismiss listeners skip
    	// their actions during teardown.
    	if(dataTransferProtocol != null)
    	dataTransferProtocol.stop();
    	Log.d("UMS", "::::onDestroy::::");
    	if(fileObserver != null)
    		fileObserver.stopWatching();
    	dialog = null;
    	isActivityAlive = false;
    	super.onDestroy();
    }
    
    private Runnable mActivateImport = new Runnable() {
		@Override
		public void run() {
			runImport();
		}
    };
    
    /**
     * Returns false, after queueing the no-data dialog, when content.dat is missing; otherwise it
     * wires the feedback callbacks, starts the receive thread and returns true without waiting for
     * any data.
     */
    private boolean runImport() {
    	Log.d("UMS", "runImport");
    	
    	// Each run creates a new protocol object. The one held before is stopped first.
    	if(dataTransferProtocol != null)
    		dataTransferProtocol.stop();
    	dataTransferProtocol = new GatewayProtocol();
    	
    	try {
			// The protocol reads from the imported file only; with out null, nothing is written
			// back.
			dataTransferProtocol.is = new FileInputStream(application.PATH_USB_IMPORT+"content.dat");
			dataTransferProtocol.out = null;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			showDialogFromThread(DLG_NO_DATA_FILE);
			return false;
		}
    	
    	// This int argument resolves to Activity.setTitle(int), not the private String overload,
    	// so tvTitle is unchanged here.
    	setTitle(R.string.cf_category_receive);

    	dataTransferProtocol.setContext(getApplicationContext());
    	

    	dataTransferFeedback = new GatewayProtocol.GatewayProtocolFeedBack(){
			@Override
			public void receive(String message) {
				Message m = Message.obtain();
				Bundle b = new Bundle();
				// The title repeats the current progress count, and the protocol's message goes
				// into the status line.
				b.putString("title", getResources().getString(R.string.dc_rcv)+"("+mProgressCount+") ");
				b.putString("text", message);
				m.setData(b);
				
				dialogTextHandler.sendMessage(m);
			}

			@Override
			public void finished(int receivedCount) {
				Log.d("UMS", "finished.");

				Message m = Message.obtain();
				Bundle b = new Bundle();
				b.putString("title", getResources().getString(R.string.dc_title_complete));
				b.putString("text", "");
				m.setData(b);
				dialogTextHandler.sendMessage(m);
				
				try {
					dataTransferProtocol.is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				File file=new File(application.PATH_USB_IMPORT+"content.dat");
				
				if(file!=null&&file.exists()) {
					if(file.delete()==false) {
						Log.d("UMS", "Fail to delete content file.");
					}
				}
				
				
			}

			@Override
			public void progress(int current, int total) {
				Log.d("UMS", "data receive progress : " + current + "/" + total);
				
				if(current ==  -1) {
					removeDialog(DLG_DATA_SIZE_ZERO);
				}
				
				if(total == 0){
					Log.d("UMS", "no data");
					showDialogFromThread(DLG_DATA_SIZE_ZERO);
				} else if(total > 1 && current == total - 1) {	
					Log.d("UMS", "total : " + total + " current : " + current);
					Log.d("UMS", "handlePostEvent progress");
					setRvcText(null, -100, 0);
				}
			}

			@Override
			public void connectionDropped() {}

			@Override
			public void onLackOfStorage() {
				showDialogFromThread(DLG_NO_DEVICE_SPACE);
			}
        	

			@Override
			public void handlePostEvent(int type, String path, String mpegContentsDate, String mpegSendingDate) {
				
				Log.d("UMS", "==== type ==== " + type + "==== file path ====" + path +" "+mpegContentsDate.toString());
				
				if(path!=null){
					
					Date contentDate = null; 
					try{
						// The last three characters are dropped and the rest must match the
						// 14-digit year-to-second pattern of dateformat, so a 17-character value
						// leaves 14 digits to parse.
						String contentDateText = mpegContentsDate.substring(0, mpegContentsDate.length()-3);
						contentDate = dateformat.parse(contentDateText);
					}catch(ParseException e){
						Log.d("UMS","mpeg info content data parse exception:"+e.toString());
						return ;
					}
					Bitmap bmp = null;
					
					long newImageId;
					// The full-size decode is stored as a single-frame album image with the
					// receive time and the content date; the stored copy's path, not the received
					// file, is sent for the thumbnail. current only advances when decoding
					// succeeds.
					if(type==GatewayProtocol.GATEWAY_DATA_TYPE_JPEG){ // Image
						bmp = BitmapFactory.decodeFile(path);
						if(bmp != null) {
							newImageId =  application.getDataManager().addSingleFrameImage(bmp, DataManager.SOURCE_TYPE_GATEWAY, DataManager.STORE_TYPE_ALBUM, Calendar.getInstance().getTime(), 
									contentDate);
							String btmPath = application.getDataManager().queryPhotoFilePath((int)newImageId);
							
							Log.d("UMS", "handlePostEvent GATEWAY_DATA_TYPE_JPEG");
							setRvcText(btmPath, current, total);					
							
							if(bmp != null)
								bmp.recycle();
							bmp = null;
							current++;
						}
					} else if(type==GatewayProtocol.GATEWAY_DATA_TYPE_H264) { // Video
						// A mini thumbnail is taken from the video, marked as video, and stored
						// together with the video path; its stored image path feeds the thumbnail.
						System.gc();
						bmp = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
						
						bmp = application.getDataManager().addVideoMark(bmp);
						newImageId = application.getDataManager().addMultiFrameImage(bmp, path, DataManager.SOURCE_TYPE_GATEWAY_CINE, DataManager.STORE_TYPE_ALBUM, Calendar.getInstance().getTime(), contentDate);
						String btmPath = application.getDataManager().queryPhotoFilePath((int)newImageId);
						
						Log.d("UMS", "handlePostEvent GATEWAY_DATA_TYPE_H264");
						setRvcText(btmPath, current, total);
						
						bmp.recycle();
						bmp = null;
						current++;
					} else if(type==GatewayProtocol.GATEWAY_DATA_TYPE_MEASURE) {
						// Measurement data
						if(contentDate!=null) {
							Log.d("UMS", ">>>>> GATEWAY_DATA_TYPE_MEASURE");
							ArrayList<MeasureFetus> mfs = null;
							try { 
								mfs = parseFile2MeasureFetus(path);
							} catch (IOException e) { 
								Log.d("UMS", "parseFile2MeasureFetus : IOException exception"+e.toString()); 
								mfs = null;
							}
		
							if(mfs != null){						
								Log.d("UMS", "handlePostEvent GATEWAY_DATA_TYPE_MEASURE");
								setRvcText(null, -1, -1);
								application.storeMeasureFetus(mfs, contentDate);
							} 
	
							current++;
						}
					
					} else if(type==GatewayProtocol.GATEWAY_DATA_TYPE_HOSPITAL) {
						// Hospital information
						String[] hInfo = null;
						try { 
							hInfo = parseFile2HospitalInfo(path); 
						} catch (IOException e) { 
							Log.d("UMS", "::::parseFile2HospitalInfo exception :"+e.toString()); 
							return ;
						}
	
						Log.d("UMS", ">>>>> GATEWAY_DATA_TYPE_HOSPITAL");
						Log.d("UMS", "Hospital info inserted:"+hInfo[0]+":"+hInfo[1]+":"+hInfo[2]);
						application.setHospitalInfo(hInfo[0], hInfo[1], hInfo[2]);
					}
				}				
			}
        };
        
        // The listener is attached before the receive thread is activated.
        dataTransferProtocol.setEventListner(dataTransferFeedback);
        
        dataTransferProtocol.activateReceiveThread();
        
        // Dismisses an auto-connection dialog if one is showing; it is never created by
        // onCreateDialog here.
        removeDialog(DLG_AUTO_CONNECTION);
        
    	return true;
    }
    
    // Reads three NUL-terminated UTF-8 strings from the file
    public static String[] parseFile2HospitalInfo(String path) throws IOException{
        String[] ret = new String[3];
        
        File file = new File(path);
        if(file.exists() == false){
        	throw new FileNotFoundException();
        }
        
        // The whole file is read in one call; a shorter read returns the array with all three
        // entries still null.
        int length = (int) file.length();
        FileInputStream is = null;
        try {
			is = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
        byte[] buffer = new byte[length];
        
        try {
			int read = is.read(buffer, 0, length);
			if(read != length){
				return ret;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			is.close();
		}
        
        int offset = 0; 
        int strLen = 1;
        int idx = 0;
        // strLen counts bytes since offset, including the current one. For "AB\0C\0": at the first
        // NUL strLen is 3, giving "AB", and at the second it is 2, giving "C". Bytes after the
        // last NUL are ignored, and reading stops after three strings.
        for(int i=0 ; i<length && idx<ret.length ; i++){
        	if(buffer[i]==0) {
        		String str = new String(buffer, offset, strLen-1, "UTF-8");
        		offset = i+1;
        		ret[idx] = str;
        		
        		
        		strLen = 0;
        		++idx;
        	} 
        	++strLen;
        }
        
        return ret;
    }
    
    // Reads 4 fetuses x (EFW, FL, HC) as unsigned shorts
    public static ArrayList<MeasureFetus> parseFile2MeasureFetus(String path) throws IOException{
    	// Four entries named "1" to "4" are created first, so a file shorter than 24 bytes still
    	// returns four entries with no values set here.
    	ArrayList<MeasureFetus> ret = new ArrayList<Measure.MeasureFetus>();
    	
    	ret.add(new MeasureFetus("1"));
    	ret.add(new MeasureFetus("2"));
    	ret.add(new MeasureFetus("3"));
    	ret.add(new MeasureFetus("4"));
    	
        File file = new File(path);
        if(file.exists() == false){
        	throw new FileNotFoundException();
        }
        
        // 24 bytes hold 4 fetuses times 3 values times 2 bytes.
        int length = 24;
        FileInputStream is = new FileInputStream(file);
        byte[] buffer = new byte[length];
        
        try {
        	int read = is.read(buffer, 0, length);
			if(read != length){
	        	return ret;
	        }
		} catch (IOException e) {
			throw e;
		} finally {
			is.close();
		}
        
        int parseNum = 0;
        for(int i=0 ; i<4 ; i++){
        	for(int j=0 ; j<3 ; j++){
        		// Value j of fetus i starts at byte (i*3+j)*2; for example the HC of fetus index 1
        		// starts at byte 10.
        		parseNum = GatewayProtocol.parseUnsignedShort(buffer, (i*3+j)*2);
        		
        		if(j == 0) {	
        			Log.d("UMS", "parseNum efw : " + parseNum);
        			// A raw zero means the value is absent and leaves the field null.
        			if(parseNum == 0){
        				ret.get(i).weight = null;
        			} else {
	        			MeasureFetus.Value value = new MeasureFetus.Value();
	        			value.value = Float.toString(parseNum * EFW_WEIGTH);
	        			value.unit = "g";
	        			ret.get(i).weight = value;
        			}
        		} else if (j == 1) {
        			Log.d("UMS", "parseNum fl : " + parseNum);
        			if(parseNum == 0){
        				ret.get(i).femurLength = null;
        			} else {
	        			MeasureFetus.Value value = new MeasureFetus.Value();
	        			value.value = Float.toString(parseNum * FL_WEIGTH);
	        			value.unit = "cm";
	        			ret.get(i).femurLength = value;
        			}
        		} else if (j == 2) {
        			Log.d("UMS", "parseNum hc : " + parseNum);
        			if(parseNum == 0){
        				ret.get(i).headCircumference = null;
        			} else {
	        			MeasureFetus.Value value = new MeasureFetus.Value();
	        			value.value = Float.toString(parseNum * HC_WEIGTH);
	        			value.unit = "cm";
	        			ret.get(i).headCircumference = value;
        			}
        		}
        	}
        }
        
        return ret;
    }
    
    /**
     * Packs the arguments the receive handler expects; after clean has nulled the handler this
     * does nothing.
     */
    public void setRvcText(String path, int current, int total) {
        if (mDicomReceiveHandler != null) {
            Message msg = mDicomReceiveHandler.obtainMessage(0);
            msg.arg1 = current;
            msg.arg2 = total;
            Bundle b=new Bundle();
            b.putString("msg",path);
            msg.setData(b);
            mDicomReceiveHandler.sendMessage(msg);
        }
    }

	/**
	 * Shows or removes the dialog whose ID is in the bundle; only messages of type "popup" are
	 * acted on.
	 */
	private Handler dialogHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	    	if(isActivityAlive == false) return ;
			final Bundle bundle = msg.getData();
			final boolean bShow = bundle.getBoolean("show");
			final int dlg_id = bundle.getInt("dlg_id");
			String type = bundle.getString("type");
			if(type.equalsIgnoreCase("popup")) {					
	    		if(bShow) {
	    			showDialog(dlg_id);
	    		}
	    		else {
	    			removeDialog(dlg_id);
	    		}
			}
	    }
	};

	private void polishUi() {
	}
	
	/**
	 * Opens the target without a transition animation, then releases views and finishes; a null
	 * target only cleans up and finishes, which exit relies on.
	 */
	private void move(Class<?> to) {
		if(to!=null) {
			Intent intent=new Intent(this,to);
			startActivity(intent);
			overridePendingTransition(0,0);
		}
		
		clean();
		finish();
		System.gc();
	}  
	
	/**
	 * This recycles the bitmap shown in the image view and clears the receive handler and views.
	 * Any later setRvcText or handler call finds nothing to update, and the handlers drop
	 * messages still queued.
	 */
	protected void clean() {
		isActivityAlive = false;
		mDicomReceiveHandler = null;
		tvTitle = null;
		menu = null;
		connStatus = null;
		opt = null;
		
		if(mImageView != null) {
			if(mImageView.getDrawable() != null)
			{
				if(((BitmapDrawable)mImageView.getDrawable()).getBitmap() != null)
					((BitmapDrawable)mImageView.getDrawable()).getBitmap().recycle();
			}
			mImageView.setImageBitmap(null);
			mImageView = null;
		}
		
		mLastImageListener = null;
		mLastImageGestureDetector = null;
		
		dialog = null;

		System.gc();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;

		if (id == DLG_QUIT) {
			dialog = new CustomDialog(this, R.style.MyDialogTheme);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if(UmsStorageImportActivity.this.dialog != null) {
						// OK on the quit dialog exits the app; any other button restores focus to
						// the last recorded tab.
						if(((CustomDialog) dialog).buttonState == CustomDialog.BUTTON_OK) {
							if(menu != null) menu.setUniqueFocus(Applications.TAB_QUIT);
							UmsStorageImportActivity.this.exit();
						} else {
							if(menu != null) menu.setUniqueFocus(application.menuIndex);
						}
					}
				}
			});
			result = dialog;
		} else if (id == DLG_ADD_FETUS) {    				
			dialog = new CustomDialog(this, R.style.MyDialogTheme);
			dialog.setMode(CustomDialog.MODE_ONLY_OK);
			dialog.setText(getResources().getString(R.string.dlg_registerfetus));
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if(UmsStorageImportActivity.this.dialog != null) {
						// Any dismissal of the register-fetus dialog moves to the fetus editor.
						move(FetusEditActivity.class);
					}
				}
			});
			result = dialog;
		}  else if(id == DLG_NO_DEVICE_SPACE){
    		dialog = new CustomDialog(this, R.style.MyDialogTheme);
    		dialog.setMode(CustomDialog.MODE_ONLY_OK);
    		dialog.setText(getResources().getString(R.string.mn_nodisk));
    		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
    			@Override
    			public void onDismiss(DialogInterface dialog) {
    				if(UmsStorageImportActivity.this.dialog != null) {
    					if(((CustomDialog) dialog).buttonState == CustomDialog.BUTTON_OK) {
    						// Only OK triggers onBackPressed, which stops the transfer and
    						// silences the handlers.
    						onBackPressed();
    					}
    				}
    			}
    		});
    		result = dialog;
        }	 else if(id == DLG_DATA_SIZE_ZERO){
    		dialog = new CustomDialog(this, R.style.MyDialogTheme);
    		dialog.setMode(CustomDialog.MODE_ONLY_OK);
    		dialog.setText(getResources().getString(R.string.dc_err_tcp_zero_data));
    		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
    			@Override
    			public void onDismiss(DialogInterface dialog) {
    				if(UmsStorageImportActivity.this.dialog != null) {
    					if(((CustomDialog) dialog).buttonState == CustomDialog.BUTTON_OK) {
    						onBackPressed();
    					}
    				}
    			}
    		});
    		result = dialog;
        } else if (id == DLG_NO_DATA_FILE) {
			dialog = new CustomDialog(this, R.style.MyDialogTheme);
			dialog.setMode(CustomDialog.MODE_ONLY_OK);
			dialog.setText(getResources().getString(R.string.dc_err_tcp_zero_data));
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if(UmsStorageImportActivity.this.dialog != null) {
						if(((CustomDialog) dialog).buttonState == CustomDialog.BUTTON_OK){
							// Both buttons lead to onBackPressed for the no-data dialog.
							onBackPressed();
						} else {
							onBackPressed();
						}
					}
				}
			});	
			result = dialog;
		} else {
			result = super.onCreateDialog(id);
		}
		
		return result;
    }
	
	/**
	 * Finishes the activity, releases the application, schedules SplashActivity with the
	 * "request-background" extra at INTERVAL_RESTART after now, and then kills the process;
	 * FLAG_CANCEL_CURRENT replaces any pending intent with the same request.
	 */
	private void exit() {
		move(null);
		application.release();
		Log.d("1111", "UmsStorage");
		Intent intent = new Intent(UmsStorageImportActivity.this, SplashActivity.class);
		intent.putExtra("request-background", true);
		
		PendingIntent pendingIntent = PendingIntent.getActivity(UmsStorageImportActivity.this.getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarmManager;
		alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Relaunch the splash screen shortly after the process is killed
		alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + Applications.INTERVAL_RESTART, pendingIntent);
		android.os.Process.killProcess(android.os.Process.myPid());
	}
    
    /**
     * Reached only through the thumbnail touch listener, and so only after the title shows the
     * completion text; a confirmed single tap opens the history screen.
     */
    public class LastImageListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			UmsStorageImportActivity.this.move(HistoryActivity.class);
			return super.onSingleTapConfirmed(e);
		}
	}
}
