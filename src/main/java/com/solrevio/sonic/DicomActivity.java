/*
 * Screen that receives images, video clips, fetal measurements and hospital details from a gateway
 * over Wi-Fi and a TCP socket, and stores each one through the application's data manager.
 * onCreate first checks that a fetus and a phone number are registered, then posts
 * mActivateServer, which shows the connection dialog and starts an AutoConnectionThread. On
 * success that thread's feedback opens TCP port 9104 and starts a GatewayProtocol receive thread,
 * whose feedback stores every file and reports progress. Callbacks reach views only through
 * Handlers, each of which drops messages once isActivityAlive is false. Every exit path leaves
 * through move(), which starts the next screen, clean() nulls the views and the activity finishes.
 */
package com.solrevio.sonic;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrevio.data.FetusData;
import com.solrevio.dicom.service.Measure.MeasureFetus;
import com.solrevio.dicom.service.Measure.MeasureFetus.Value;
import com.solrevio.dicomservice.AutoConnectionThread;
import com.solrevio.dicomservice.AutoConnectionThread.AutoConnectionFeedBack;
import com.solrevio.dicomservice.GatewayProtocol;
import com.solrevio.dicomservice.GatewayProtocol.GatewayProtocolFeedBack;
import com.solrevio.dicomservice.TCPConnectionManager;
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

public class DicomActivity extends Activity {

	
	/**
	 * Dialog ids for showDialog/onCreateDialog; they only need to be distinct, and all sixteen
	 * are, although the numbering has gaps.
	 */
	static final int DLG_QUIT							= 0;
	static final int DLG_MOVETO_SETTING			= 1;
	static final int DLG_NOT_QUALIFIED			= 2;
	static final int DLG_NO_SERVER_RESPONSE	= 13;
	static final int DLG_ADD_FETUS				= 10;
	static final int DLG_SET_TELEPHONENUM  = 11;
	static final int DLG_AUTO_CONNECTION   = 20;	
	static final int DLG_DATA_PROGRESS     = 21;
  static final int DLG_WIFI_SELECT       = 22;
	static final int DLG_TRY_AGAIN         = 23;
	static final int DLG_NO_DEVICE_SPACE     = 12;
	  static final int DLG_NO_RECEIVING_ERR    = 15;
	  static final int DLG_FAIL_CONNECT_TCP    = 16;
	  static final int DLG_NO_WIFI             = 18;
	  static final int DLG_DATA_SIZE_ZERO      = 17;
    static final int DLG_NO_MULTICAST_RESPONSE = 14;  
  
  /**
   * Results compared with what tcp.connect returns; EXCEPTION_CONNECT and
   * EXCEPTION_SOCKET_TIME_OUT are both 3, so the single retry in activateDataTransferThread runs
   * for either one.
   */
  static final int NORMAL                           = 0;
  static final int EXCEPTION_GENERAL                = 1;
  static final int EXCEPTION_UNKNOWN_HOST_EXCEPTION = 2;
  static final int EXCEPTION_CONNECT                = 3;
  static final int EXCEPTION_SOCKET_TIME_OUT        = 3;
  
  public static final int ACTION_OK     = 0;
  public static final int ACTION_CANCEL = 1;  
  
  /**
   * Scale factors applied to the raw unsigned shorts in parseFile2MeasureFetus: weight is taken
   * one to one in grams, while femur length and head circumference are hundredths of a centimetre,
   * so a raw 3250 becomes "32.5" cm.
   */
  public static final float EFW_WEIGTH = 1.f;
  public static final float HC_WEIGTH = 0.01f;
  public static final float FL_WEIGTH = 0.01f;
	
	private Applications application; 
	
	/**
	 * Base font size in pixels from the application; every text size on this screen is a multiple
	 * of it.
	 */
	float mFont = 0.f;

	ImageManager imageManager = new ImageManager();
	/**
	 * Parses the 14-digit content timestamp left after handlePostEvent drops the last three
	 * characters.
	 */
	SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMddHHmmss");
	
	/**
	 * Detector for taps on the last-received thumbnail; its single tap leaves for the album
	 * screen.
	 */
	LastImageListener mLastImageListener;
	GestureDetector mLastImageGestureDetector;
	
	TextView tvTitle    = null;
	TextView tvSubTitle = null;
	TextView tvDicomStatus = null;
	MenuButtonGroup menu = null;
	CustomDialog dialog = null;
	Dialog tempDialog   = null;
	
	LinearLayout connStatus = null;
	
	ImageView mImageView = null;
	
	/**
	 * Both progress dialogs are built in onCreateDialog, so they stay null until their ids are
	 * first shown.
	 */
	ProgressDialog autoConnectionDialog = null;
  ProgressDialog dataProgressDialog   = null;
  
	/**
	 * Chooses where onBackPressed goes: the main screen when it equals ID_SCR_MAIN, otherwise
	 * settings.
	 */
	int mCallerActivity = Applications.ID_SCR_SETTING;
	/**
	 * The Wi-Fi callback is registered in onlyWifi on API 21 and later and unregistered in
	 * onDestroy.
	 */
	ConnectivityManager conn=null;
	ConnectivityManager.NetworkCallback wifiCallback = null;
	/**
	 * Set by the finished() callback; until then the thumbnail swallows every touch.
	 */
	boolean receiveFinished = false;
	
	private AutoConnectionThread autoConnectionThread = null;
	/**
	 * Feedback from the Wi-Fi connection thread; each UI effect is posted through a Handler,
	 * except the dialog removal on success.
	 */
	private AutoConnectionFeedBack autoConnectionFeedback = new AutoConnectionFeedBack(){

		@Override
		public void onWifiEnableFailed() {
			
			// Going through dialogHandler lets this callback show a dialog without touching the UI
			// from the connection thread.
			showDialogFromThread(DLG_FAIL_CONNECT_TCP);
			

		}

		@Override
		public void onConnectionSucceeded() {
			
      // dialogTextHandler writes "title" into tvTitle and "text" into tvDicomStatus.
      Message m = Message.obtain();
      
      Bundle bundle = new Bundle();
      bundle.putString("title" , getResources().getString(R.string.di_connected));
      bundle.putString("text" , getResources().getString(R.string.di_click_send_at_server));
    
      m.setData(bundle);
      dialogTextHandler.sendMessage(m);
		  		  		  
		  Log.d("1111" , "ensureWifi() --> pass.");		
		  
			removeDialog(DLG_AUTO_CONNECTION);
			// The server address is whatever AutoConnectionThread found; the TCP connect and the
			// receive thread are started from inside this callback.
			activateDataTransferThread(AutoConnectionThread.getServerIp());
			
			
		}

		@Override
		public void onConnectionFailed() {			
			showDialogFromThread(DLG_FAIL_CONNECT_TCP);			
		}

		@Override
		public void onProgressChanged(int progress, String msg) {
		  
		    // A negative progress leaves the bar unchanged, and a null or empty msg leaves the
		    // dialog text unchanged (see autoConnectionProgressHandler).
		    Message m = Message.obtain();
	      
	      Bundle bundle = new Bundle();
	      bundle.putInt("total" , progress);
	      bundle.putString("msg" , msg);
	    
	      m.setData(bundle);
	      autoConnectionProgressHandler.sendMessage(m);						
			
		}
		
		
	};
	
	/**
	 * wifi 자동 연결 
	 * @return 
	 */
	private synchronized boolean connWifi(){	  	  
		// Each call builds and starts a new thread and overwrites the field, so finalizeConnection
		// stops only the latest one; the method always returns true.
		autoConnectionThread = new AutoConnectionThread(getApplicationContext());		
		autoConnectionThread.setAutoConnectionFeedBackListner(autoConnectionFeedback);		
		autoConnectionThread.start();
		
		return true; 
		
	}	
	
	/**
	 * Created in activateDataTransferThread and stopped in finalizeConnection; both stay null
	 * until a Wi-Fi connection succeeds.
	 */
	TCPConnectionManager tcp = null;
	GatewayProtocol 	 dataTransferProtocol = null;
	GatewayProtocolFeedBack dataTransferFeedback = null;
	
	/**
	 * Decoding options for the thumbnail; onCreate sets inSampleSize to 2 and clean() sets this
	 * field to null.
	 */
	BitmapFactory.Options opt = new BitmapFactory.Options();
	int mLastNetworkState = -1;
	boolean hasValidInfo  = false;
	
	String mProgressTitle = "";
	
	/**
	 * Cleared when the fetus or phone-number check fails, and set again when a phone number is
	 * accepted.
	 */
	boolean isReadyForNetworkConn = true;
	
	/**
	 * Maps a state code to a title and icon: 1 is connected and the only code with the lit Wi-Fi
	 * icon, 2 and 4 are connecting, 3 is disconnected, and any other code shows suspended.
	 */
	protected void setNetworkState(int networkState) {
	  mLastNetworkState = networkState;	  
	  switch(networkState)
	  {
	  case 2:
	    setTitle(getResources().getString(R.string.di_connecting));
	    connStatus.setBackgroundResource(R.drawable.stat_sys_tether_wifi_off);
	    break;
	  case 3:
	    setTitle(getResources().getString(R.string.di_disconnected));
	    connStatus.setBackgroundResource(R.drawable.stat_sys_tether_wifi_off);
      break;
	  case 1:
	    setTitle(getResources().getString(R.string.di_connected));
	    connStatus.setBackgroundResource(R.drawable.stat_sys_tether_wifi);
      break;
	  case 4:
	    setTitle(getResources().getString(R.string.di_connecting));
	    connStatus.setBackgroundResource(R.drawable.stat_sys_tether_wifi_off);
      break;
	  default:
	    setTitle(getResources().getString(R.string.di_suspend));
      connStatus.setBackgroundResource(R.drawable.stat_sys_tether_wifi_off);
      break;
	  }
	  		
	}
	
	/**
	 * True only between onResume and onPause; a menu click clears it before navigating, so a
	 * second click cannot finalize and move twice.
	 */
	boolean isReady = false; //Menu OK버튼 눌린후의 Thread 정리 후, 넘어가도록 하기 위한 mark
	/**
	 * finalizeConnection clears this, and every Handler then returns at once, so messages that
	 * arrive late never touch views that clean() has nulled.
	 */
	boolean isActivityAlive = true;
	
	/**
	 * Counts stored media and measurement items from 1; it is passed to setRvcText as the received
	 * count and reset to 1 in onStop.
	 */
	int current = 1;
	int total   = 0;
	
	int mProgressCount =0;
  /**
   * Stores the count, then redraws the title with the default receiving label through
   * setTitle(null).
   */
  private void setProgressCount(int count)
  {
    mProgressCount = count;
    
    setTitle(null);
  }
  
	/**
	 * With null it shows the receiving label plus "(n)"; with text it shows the text, adding "(n)
	 * " only when the count is above 0, so count 3 and "Connecting" give "Connecting(3) ". Because
	 * String is more specific than CharSequence, string and null calls bind here rather than to
	 * Activity.setTitle.
	 */
	private void setTitle(String text)
	{
	  String title = getResources().getString(R.string.dc_msg_tcp_receiving);
    if( text == null )
    {
      tvTitle.setText(title + "(" + mProgressCount + ")");
    }
    else
    {
      mProgressTitle = text;
      if( mProgressCount > 0 )
      {
        tvTitle.setText(text + "(" + mProgressCount + ")" + " ");
      }
      else
      {
        tvTitle.setText(text);
      }
    }
	}
	
	/**
	 * Decodes messages from setRvcText: arg1 is a count or a code, arg2 a total and "msg" a file
	 * path. Codes -2, -3 and -4 show error dialogs and stop, -6 asks for Wi-Fi selection, a count
	 * of zero or more updates the title, and -100 marks completion.
	 */
	Handler mDicomReceiveHandler = new Handler() {
		public void handleMessage(Message msg) {
		  if( !isActivityAlive )
        return;
		  
			String sPath 	= msg.getData().getString("msg"); 
			int received	    = msg.arg1;
			int totalCount	    = msg.arg2;

			// setRvcText(null, -1, -1), sent after measurements are stored, only changes the
			// subtitle.
			if( sPath == null && received == -1 && totalCount == -1 )
			{
			  tvSubTitle.setText(getResources().getString(R.string.dc_sr_rcv)); 
			  return;
			}
			else if( received == -2 )
			{
				showDialog(DLG_NO_DEVICE_SPACE);
				return;
			}
			else if( received == -3 )
			{
			  showDialog(DLG_NO_RECEIVING_ERR);
			  return;
			}
			else if( received == -4 )
			{
			  showDialog(DLG_NO_MULTICAST_RESPONSE);
			  return;
			}

			// Unlike the codes above, -6 does not return; with a null path nothing else then
			// happens.
			if( received == -6 )
			{
			  showDialog(DLG_WIFI_SELECT);
			}
			
			// Receives the caller's running count, so the first stored image shows "(1)", since
			// current starts at 1 and is raised after the call.
			if( received >= 0 )
			{
			  setProgressCount(received);			  			  			  
			}
			
			// Sent by progress() when the second-to-last item of a transfer with more than one
			// item arrives.
			if( received == -100 )
			{
			  Log.d("network", "data transfer complete");
			  setTitle(getResources().getString(R.string.dc_title));
			}
			
			Log.d( "network" , "progress complete : " + current + " " + total );
			
			if (sPath != null) {
				// Keeps only the text before the first "|", so "a.jpg|b.jpg" becomes "a.jpg"; a
				// path ending in a bare "|" splits into one piece and stays unchanged.
				if (sPath.contains("|")) {
					String[] paths = sPath.split("\\|");
					if (paths.length >= 2) {
						sPath = paths[0];
					}
				}

				File file = new File(sPath);
				// When the file is missing, handling ends here, with no thumbnail and no
				// animation.
				if (file == null || !file.exists())
					return;

				/**
				 * last image 
				 */
				Bitmap bitmap = BitmapFactory.decodeFile(sPath, opt);
				// The bitmap decoded at half size is fitted into a 128x96 frame and rotated; the
				// source is recycled only once the scaled copy exists, and the scaled copy after
				// the rotated one is made.
				if (bitmap != null) {
					Bitmap scaled = ImageUtilities.scaleAndFrame(bitmap, 128, 96);
				    if( scaled != null )
				    {
				      bitmap.recycle();
				      bitmap = ImageUtilities.rotateAndFrame(scaled);
				      if( bitmap != null)
				      {
				        mImageView.setImageBitmap(bitmap);
				      }
				      scaled.recycle();
				    }
				}
				
				/**
         * last image 
         */
				Random random = new Random();
		    int endX = random.nextInt(100);
		    
		    // endX ends in the range -25..74, so the thumbnail slides in from -400 px and stops at a
		    // slightly different x offset each time.
		    endX -= 20;
		    endX -= 5;
		    
		    // Slides the thumbnail in from 400 px to the left over 300 ms with deceleration;
		    // setFillAfter keeps it at the end position.
		    TranslateAnimation animation = new TranslateAnimation(-400.0f, endX , 0.0f, 0.0f);  
		    animation.setInterpolator(new DecelerateInterpolator());  
		    animation.setDuration(300);  
		    animation.setFillAfter(true);  
		    mImageView.startAnimation(animation); 
	    
				super.handleMessage(msg);

			}

		}
	};

	
	 /**
	  * Assigned in onCreate, so setAutoConnectionProgress must not run before then.
	  */
	 private Handler autoConnectionProgressHandler = null;
	
	Handler dialogTextHandler = null;
	
	
	/**
	 * Posted 100 ms later from onCreate and from the phone-number dialog rather than called
	 * directly, so activateServer runs after the current UI work returns.
	 */
	private Runnable mActivateServer = new Runnable()
	{
    @Override
    public void run()
    {
      activateServer(true);
    }	  
	};
	
	boolean mPingRslt = false;
	
	/**
	 * Packs show=true, the id and type "popup" into a message, so dialogHandler shows the dialog
	 * on its own looper whatever thread calls this.
	 */
	public void showDialogFromThread(int dialogID)
  {
   
      Message m = Message.obtain();
      
      Bundle bundle = new Bundle();
      bundle.putBoolean("show" , true);
      bundle.putInt("dlg_id" , dialogID);
      bundle.putString("type", "popup");
      m.setData(bundle);
      dialogHandler.sendMessage(m);
   
      
  }
  
  /**
   * Built during construction on the main thread. "popup" shows or removes a dialog by id;
   * "progress" and "connection" both set dataProgressDialog to arg1+1 of arg2 (arg1=4 and arg2=10
   * give 5/10), which needs DLG_DATA_PROGRESS to have been created.
   */
  private Handler dialogHandler = new Handler(){
    
    public void handleMessage (Message msg){
      
      if(!isActivityAlive)
        return;
      
      Bundle bundle = msg.getData();
      
      boolean show  = bundle.getBoolean("show");
      int dlg_id    = bundle.getInt("dlg_id");
      String type   = bundle.getString("type");
      
      if(type.equalsIgnoreCase("popup"))
      {
      if( show )
        showDialog( dlg_id );
      else
        removeDialog( dlg_id );
      }
      else if( type.equalsIgnoreCase("progress") )
      {
 
        dataProgressDialog.setProgress(msg.arg1 + 1);
        dataProgressDialog.setMax(msg.arg2);
      }
      else if( type.equalsIgnoreCase("connection") )
      {
        dataProgressDialog.setProgress(msg.arg1 + 1);
        dataProgressDialog.setMax(msg.arg2);
      }
      
      
    }
  };  
  
  /**
   * Every step is null-checked, so it can run before any connection exists and run again, for
   * example from onBackPressed and then from onDestroy.
   */
  private void finalizeConnection(){
    
    if(dataTransferProtocol!=null)
      dataTransferProtocol.stop();
    
    if(tcp!=null)
      tcp.disconnect();
    
    if(autoConnectionThread!=null)
      autoConnectionThread.stopExecution();
    
    if( autoConnectionDialog!=null && autoConnectionDialog.isShowing() )
      autoConnectionDialog.dismiss();
    
    // From here on every Handler ignores incoming messages.
    isActivityAlive = false;
  }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		Log.d("1111" ,  "onCreate");
		
		// On API 21 and later the process is bound to Wi-Fi networks as they appear;
		// setNetworkState(true) only logs whether mobile data is connected.
		conn = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
		
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
		  onlyWifi();
		setNetworkState(true);
		
		
		
		// A window feature must be requested before setContentView, or the framework throws.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		setContentView(R.layout.dicom);
		
		isActivityAlive = true;
		
		application = (Applications)getApplication();
		mFont = application.getFontPx();
		
		// "screen_id" from the launching intent; with no extra it defaults to the settings screen.
		mCallerActivity = getIntent().getIntExtra("screen_id", Applications.ID_SCR_SETTING);
		
		menu = (MenuButtonGroup)findViewById(R.id.menugroup_di);
		menu.setActionListenable(true);
		menu.changeLayout(R.layout.menu_mn_norm, (int)(mFont * 0.95) );		
		
		application.menuIndex = Applications.TAB_SETTING;
		menu.setUniqueFocus(application.menuIndex);
		// Quit opens the confirm dialog; any other tab is remembered and navigated to only while
		// isReady holds, after the connection is shut down.
		menu.setOnMenuButtonGroupListener(new OnMenuButtonGroupListener() {
			@Override
			public void onMenuClicked(View sender, int id, boolean changed) {
				if (id == Applications.TAB_QUIT) {
					showDialog(DLG_QUIT);
				} 
				else {
					application.menuIndex = id;
					if(isReady) //Menu OK버튼 눌린 후, Thread 정리 후 넘어가기...
					{
					  isReady = false;
					  finalizeConnection();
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

		// tvTitle is first bound to the menu-area title and then rebound below to dialog_title, so
		// every later setTitle writes into the dialog title.
		tvTitle = (TextView) findViewById(R.id.title_di);
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont * Applications.FONT_WEIGHT_TITLE);
		tvTitle.setText(R.string.cf_category_receive);
		polishUi();
		
		// The decoder returns half the width and half the height, so a 1024x768 image decodes to
		// 512x384.
		opt.inSampleSize = 2;
		
		tvTitle = (TextView) findViewById(R.id.dialog_title);
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont * 1.25f);
		tvTitle.setText(getResources().getString(R.string.dc_title_wait));
		
		tvSubTitle = (TextView) findViewById(R.id.dialog_subtitle);
		tvSubTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont * 1.0f);
		LayoutParams tvParam = (LayoutParams) tvSubTitle.getLayoutParams();
		// Sizes follow screen height: with scrHeight 1280 the status icon is 71 px square, its
		// left margin 14 px, and the subtitle margins 14 px and 28 px.
		tvParam.setMargins((int)(application.scrHeight * 0.056 * 0.2), 0, (int)(application.scrHeight * 0.056 * 0.2 * 2.0), 0);
		tvSubTitle.setLayoutParams(tvParam);
		
		
		tvDicomStatus = (TextView)findViewById(R.id.dialog_dicom_status);
		
		// The title band is 7.6% of screen height, 97 px when scrHeight is 1280.
		LinearLayout ll = (LinearLayout) findViewById(R.id.dialog_title_wrapper);
		ll.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				(int) (application.scrHeight * 0.076)));


		
		
		
		connStatus = (LinearLayout) findViewById(R.id.wifi_dicom);
		RelativeLayout.LayoutParams connStatusParams = new RelativeLayout.LayoutParams(
				(int) (application.scrHeight * 0.056),
				(int) (application.scrHeight * 0.056));
		connStatusParams.setMargins((int) (application.scrHeight * 0.056 * 0.2), 0, 0, 0);
		connStatus.setLayoutParams(connStatusParams);
		
		mImageView = (ImageView) findViewById(R.id.imageview_dicom);
		mLastImageListener = new LastImageListener();
		mLastImageGestureDetector = new GestureDetector(mLastImageListener);
		// Touches are consumed until receiveFinished; after that they go to the gesture detector,
		// whose confirmed single tap opens the album.
		mImageView.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (!receiveFinished || mLastImageGestureDetector == null
						|| !mLastImageGestureDetector.onTouchEvent(event)) {
					return true;
				}

				return false;
			}
		});
		
		IntentFilter intentFilter = new IntentFilter(
				Intent.ACTION_MEDIA_MOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		intentFilter.addDataScheme("file");
		
		    // Created here on the main thread, so progress messages posted from the connection
		    // thread update the dialog on the UI thread.
		    autoConnectionProgressHandler = new Handler() {
          String sMessage = null;
          public void handleMessage(Message msg) {
            
            if( !isActivityAlive )
              return;
            
      		int total = msg.getData().getInt("total");
      		sMessage  = msg.getData().getString("msg");
      
      		Log.d("network" , "message : " + sMessage + "total : " + total);
      		
      		if (total >= 0) {
      			autoConnectionDialog.setProgress(total);
      		}
      	
      		if(sMessage!=null&&sMessage.length()>0) {
      			autoConnectionDialog.setMessage(sMessage);
      		}
          }
        };
        
        // Shared by the connection and data callbacks to replace the title and status line
        // together.
        dialogTextHandler = new Handler(){
          public void handleMessage(Message msg) {
            if( !isActivityAlive )
              return;
            
            tvTitle.setText(msg.getData().getString("title"));
            tvDicomStatus.setText(msg.getData().getString("text"));
          }
        };

		// Info is valid only when the fetus list is non-null and non-empty and the selected index
		// is inside it; two fetuses with index 2 are invalid.
		ArrayList<FetusData> fetuses = application.getFetusDataList(); 
		if (fetuses == null){
			hasValidInfo = false;
		} else if(fetuses.size() <=0){
			hasValidInfo = false;
		} else {
			int index = application.getFetusPropIndex();
			if( index < 0 || index >= fetuses.size() )
			{
			  hasValidInfo = false;
			}
			else
			{
	      hasValidInfo = true;
			}
		}
		
    // Without a fetus the add-fetus dialog opens, and its dismissal moves to FetusEditActivity; no
    // connection starts.
    if( !hasValidInfo )
    {
      showDialog( DLG_ADD_FETUS );    
      isReadyForNetworkConn = false;
      connStatus.setBackgroundResource(R.drawable.stat_sys_tether_wifi_off);
      return;
    }
    
    Log.d( "1111" , "application.phoneNumber.trim().length():"+application.phoneNumber.trim() );
    
    // A phone number that is empty after trim opens the phone dialog, whose OK button starts the
    // connection itself.
    if(application.getPhoneNumber().trim().length() == 0)
    {
      showDialog( DLG_SET_TELEPHONENUM ); 
      isReadyForNetworkConn = false;
      connStatus.setBackgroundResource(R.drawable.stat_sys_tether_wifi_off);
      return;
    }
    else
    {
      Log.d( "1111" , "getPhoneNumber()"+application.getPhoneNumber() );
    }
    
    if( isReadyForNetworkConn )
    {
      new Handler().postDelayed(mActivateServer, 100);
    }
	}
	
	/**
	 * A confirmed single tap on the thumbnail shuts down the connection and opens the album.
	 */
	public class LastImageListener extends GestureDetector.SimpleOnGestureListener{
		public boolean onSingleTapConfirmed(MotionEvent e) {
		  finalizeConnection();
			move(HistoryActivity.class);
			return super.onSingleTapConfirmed(e);
		}
	}
	
	/**
	 * Also the shared exit path for the error dialogs: it always shuts the connection down before
	 * leaving.
	 */
	@Override
	public void onBackPressed(){
    finalizeConnection();
		if (mCallerActivity == Applications.ID_SCR_MAIN){
			move(SonicActivity.class);
		} 
		else {
			move(SettingActivity.class);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		
	  Log.d("network", "onstop::::");
		// Restarts item numbering, so a later receive begins counting at 1 again.
		current = 1;
		
		super.onStop();
	}

	@Override
	protected void onResume() {
		Intent intent = getIntent();
		Log.d("network" , "resume, intent tostring : "+intent.toString());
		super.onResume();
		isReady = true;
	}

	@Override
	protected void onPause() {
		isReady = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		
		// Runs finalizeConnection again even if navigation already did; the Wi-Fi callback is
		// unregistered only when onlyWifi created it.
		finalizeConnection();
		dialog = null;
		if(wifiCallback != null)
		  conn.unregisterNetworkCallback(wifiCallback);
		
		super.onDestroy();
	}	

    /**
     * Posts to autoConnectionProgressHandler, so it is usable from any thread once onCreate has
     * run.
     */
    private void setAutoConnectionProgress(int progress , String msg){
    
    Message m = Message.obtain();
    
    Bundle bundle = new Bundle();
    bundle.putInt("total" , progress);
    bundle.putString("msg" , msg);
  
    m.setData(bundle);
    autoConnectionProgressHandler.sendMessage(m);					
    
  }

	/**
	 * Shows the spinner, sets the title to connecting and progress to 10, then starts the Wi-Fi
	 * thread; the rest continues in autoConnectionFeedback, and the method always returns true.
	 */
	private boolean activateServer( boolean autoFlag ) {
	  showDialog(DLG_AUTO_CONNECTION);
	  Log.d("1111" ,  "activateServer");
	  setTitle(getResources().getString(R.string.di_connecting));
	  setAutoConnectionProgress(10 , getResources().getString(R.string.dc_msg_finding_wireless_service));
	  Log.d("1111" ,  "/////////////////////////////////////");
	  connWifi();
	  Log.d("1111" ,  "/////////////////////////////////////");
	  return true;
	}
	
	/**
	 * Connects to port 9104 and retries once when the result is 3; any result other than NORMAL
	 * shows the TCP failure dialog. On success the socket streams are handed to a GatewayProtocol,
	 * its feedback is attached, and the receive thread is started.
	 */
	private void activateDataTransferThread(String ip) {

	  tcp = new TCPConnectionManager();
	  int connectResult = tcp.connect(ip, 9104);
	  
	  if(connectResult==EXCEPTION_SOCKET_TIME_OUT)
	    connectResult = tcp.connect(ip, 9104);
	  
	  if(connectResult!=NORMAL){
      Log.d("qa" , "!tcp connection failed");
      
      showDialogFromThread(DLG_FAIL_CONNECT_TCP);
	  } 
	  else {
	    
	    setAutoConnectionProgress(100 , getResources().getString(R.string.dc_msg_connecting_to_eve));
	    
      dataTransferProtocol = new GatewayProtocol();
      try {
        // GatewayProtocol uses these public stream fields directly, so they must be set before
        // activateReceiveThread.
        dataTransferProtocol.is = tcp.getSocket().getInputStream();
        dataTransferProtocol.out = tcp.getSocket().getOutputStream();
      } catch (IOException e) {
        e.printStackTrace();
        if(tcp!=null)
        tcp.disconnect();
        removeDialog(DLG_AUTO_CONNECTION);
        return;
      }
      
      dataTransferProtocol.setContext(getApplicationContext());
      dataTransferFeedback = new GatewayProtocolFeedBack() {
        
        // Shows each protocol status text below a title carrying the current received count.
        public void receive(String msg) {
          /**
           * dialog text
           */
          Message m = Message.obtain();
          
          Bundle bundle = new Bundle();
          bundle.putString("title" , 
              getResources().getString(R.string.dc_msg_tcp_receiving)+"("+mProgressCount+")"+" ");
          bundle.putString("text" , msg);
          m.setData(bundle);
          dialogTextHandler.sendMessage(m);
        }
  
        @Override
        public void handlePostEvent(int type, String filePath, String sContentDate ,String sSendDate) {
          
          Log.d("network" , "==== type ==== " + type 
              + "==== file path ====" + filePath + " " + sContentDate.toString() );          
          
          // Events without a file path are ignored, and current is not raised.
          if (filePath == null)
            return;
  
          Date contentDate = null ;
          
          {
            try
            {
              // mili sec(ms) 제거
              String cutLastThree = sContentDate.substring(0, sContentDate.length() - 3);
              contentDate = dateformat.parse(cutLastThree);
              
            }
            catch (ParseException e)
            {
             Log.d("1111","mpeg info content data parse exception:" + e.toString());
              return;
            }
          }
          
          // Images are decoded at full size, stored as single-frame album entries stamped with the
          // receive time and content time, and the stored copy's path is sent for the thumbnail.
          if (type == GatewayProtocol.GATEWAY_DATA_TYPE_JPEG) {
  
            Bitmap bitmap = BitmapFactory.decodeFile(filePath);
            
            if(bitmap == null)
              return;
            
            long id =  application.getDataManager().addSingleFrameImage(bitmap, DataManager.SOURCE_TYPE_GATEWAY, DataManager.STORE_TYPE_ALBUM,Calendar.getInstance().getTime(), contentDate);
            String btmPath = application.getDataManager().queryPhotoFilePath((int)id);
            
            Log.d("1111", ">>>>> GATEWAY_DATA_TYPE_JPEG");
            
            setRvcText(btmPath, current, total);
  
            if(bitmap != null)
              bitmap.recycle();
            current++;
          } else if (type == GatewayProtocol.GATEWAY_DATA_TYPE_H264) {
  
            // Videos get a MINI_KIND frame thumbnail with the video mark and are stored as
            // multi-frame entries that keep the received file path.
            System.gc();
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(filePath,
                MediaStore.Video.Thumbnails.MINI_KIND);
  
            bitmap = application.getDataManager().addVideoMark(bitmap);
            long id = application.getDataManager().addMultiFrameImage(bitmap, filePath, DataManager.SOURCE_TYPE_GATEWAY_CINE, DataManager.STORE_TYPE_ALBUM, Calendar.getInstance().getTime(), contentDate);
            String btmPath = application.getDataManager().queryPhotoFilePath((int)id);
  
            Log.d("1111", ">>>>> GATEWAY_DATA_TYPE_H264");
            
            setRvcText(btmPath, current, total);
  
            bitmap.recycle();
            current++;
          } 
          else if (type == GatewayProtocol.GATEWAY_DATA_TYPE_MEASURE) 
          {          
            // Stored measurements only change the subtitle; current is raised even when parsing
            // failed.
            if( contentDate != null )
            {
              Log.d("1111", ">>>>> GATEWAY_DATA_TYPE_MEASURE");
              ArrayList<MeasureFetus> measures = null;
              try {
                measures = parseFile2MeasureFetus(filePath);
              } catch (IOException e) {
                Log.d( "1111" , "parseFile2MeasureFetus : IOException exception" + e.toString() ); 
              }
    
              if (measures != null) {
                setRvcText(null, -1, -1);
                application.storeMeasureFetus(measures, contentDate);
              }
    
              current++;              
            }
          } 
          else if (type == GatewayProtocol.GATEWAY_DATA_TYPE_HOSPITAL) 
          {
            // Hospital details are three zero-separated strings; any missing field arrives as
            // null.
            String[] infos = null;
            try {
              infos = parseFile2HospitalInfo(filePath);
            } catch (IOException e) {
              Log.d("1111" , "parseFile2HospitalInfo exception :" + e.toString());
              return;
            }
  
            Log.d("1111" , ">>>>> GATEWAY_DATA_TYPE_HOSPITAL");
            Log.d("1111" , "Hospital info inserted:" + infos[0] + ":" + infos[1] + ":" + infos[2]);
            application.setHospitalInfo(infos[0], infos[1], infos[2]);
          }
  
        }
  
        @Override
        public void finished( int count )
        {          
          
          // On completion the socket is closed, Wi-Fi is disconnected and disabled through the
          // connection thread, and the title changes to complete.
          Log.d( "1111" , "TCP finished : " + count);
          
          if( tcp != null)
            tcp.disconnect();
          autoConnectionThread.disconnectWifi();
          autoConnectionThread.makeWifiDisabled();
          
          Message m = Message.obtain();
          
          Bundle bundle = new Bundle();
          bundle.putString("title" , 
              getResources().getString(R.string.dc_title_complete));
          bundle.putString("text" , "");
        
          m.setData(bundle);
          dialogTextHandler.sendMessage(m);
          
          // From here on, taps on the thumbnail reach the gesture detector.
          receiveFinished = true;
        }
        
        /**
         * total이 0일때 응답이 없는 것으로 받아들인다.
         */
        @Override
        public void progress( int current , int total )
        {
          Log.d("network" , "data receive progress : "+ current + "/" + total);
          
          // A current of -1 removes any shown zero-data dialog.
          if( current == -1 )
          {
            removeDialog(DLG_DATA_SIZE_ZERO);
          }
          
          // A total of 0 shows the zero-data dialog. With total 5, completion is sent when current
          // reaches 4; a total of 1 never sends it.
          if( total == 0 )
          {
            Log.d( "network" , "no data");
            showDialogFromThread(DLG_DATA_SIZE_ZERO);
          }
          else if( total > 1 )
          {
            if( current == total - 1 )
            {
              Log.d("network" , "total : " +total + " current : "+current);
              setRvcText(null, -100 , 0);
            }
          }          
        }
        
        @Override
        public void connectionDropped()
        {
          // A dropped socket reuses the TCP failure dialog, which leads back out of the screen.
          showDialogFromThread(DLG_FAIL_CONNECT_TCP);
          
        }

        @Override
        public void onLackOfStorage() {
          showDialogFromThread(DLG_NO_DEVICE_SPACE);
        }
      };
      // The listener must be attached before the receive thread starts, or early events have no
      // one to receive them.
      dataTransferProtocol.setEventListner(dataTransferFeedback);
      dataTransferProtocol.activateReceiveThread();
      
      removeDialog(DLG_AUTO_CONNECTION);
	  }
 }
	
  /**
   * Reads the whole file with a single read and splits it at zero bytes into at most three UTF-8
   * strings. Text after the last zero is dropped, so "A\0B" gives A, null, null; a short read
   * returns the array with all three entries null, and a missing file throws
   * FileNotFoundException.
   */
  public static String[] parseFile2HospitalInfo(String filePath) throws IOException 
  {
    String[] hospitalInfos = new String[3];
    
    File file = new File(filePath);

    if (file.exists() == false) {
      throw new FileNotFoundException();
    }

    // The file length is cast to int and sizes the buffer.
    int fileLen = (int) file.length();
    FileInputStream is = null;
    try {
      is = new FileInputStream(file);
    } catch (FileNotFoundException e) {
        e.printStackTrace();
    }

    byte[] buf = new byte[fileLen];
    
    try {
      int read = is.read(buf, 0, fileLen);

      if (read != fileLen) {
        return hospitalInfos;
      }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
      is.close();
    }
    // fields are separated by zero bytes
    int pos = 0 ;
    int block = 0;
    // Stops after three fields, so bytes past the third separator are never read as text.
    for (int i=0; i<fileLen && block < hospitalInfos.length; ++i)
    {
      if (buf[i] == 0)
      {
        String str = new String(buf, pos, i - pos, "UTF-8");
        pos = i+1;
        hospitalInfos[block] = str;
        ++block;
      }
    }
    
    return hospitalInfos;
  }
	
  /**
   * Always returns four MeasureFetus named "1" to "4". The 24-byte block holds an unsigned short
   * for weight, femur length and head circumference per fetus, at offset (i*3+j)*2, so fetus 2's
   * femur length is at byte 8. A zero value sets that field to null; a read shorter than 24 bytes
   * leaves all four untouched.
   */
  public static ArrayList<MeasureFetus> parseFile2MeasureFetus(String filePath) throws IOException {

    ArrayList<MeasureFetus> measures = new ArrayList<MeasureFetus>();
    measures.add(new MeasureFetus("1"));
    measures.add(new MeasureFetus("2"));
    measures.add(new MeasureFetus("3"));
    measures.add(new MeasureFetus("4"));

    MeasureFetus.Value value;

    File file = new File(filePath);

    if (file.exists() == false) {
      throw new FileNotFoundException();
    }

    FileInputStream is = new FileInputStream(file);

    // 4 fetuses x (efw, fl, hc) as unsigned shorts
    byte[] buf = new byte[24];
    int confirmSize;

    try {
      confirmSize = is.read(buf, 0, 24);
    } catch (IOException e) {
      throw e;
    } finally {
      is.close();
    }

    int parseNum;

    if (confirmSize == 24) {
      for (int i = 0; i < 4; i++) {
        for (int j = 0; j < 3; j++) {
          parseNum = GatewayProtocol.parseUnsignedShort(buf, (i * 3 + j) * 2);
          
          if (j == 0) {
            Log.d( "1111" , "parseNum efw : "+parseNum );
            if (parseNum == 0) {
              measures.get(i).weight = null;
            } else {
              value = new Value();
              // Float.toString always adds a decimal, so a raw weight of 1500 is stored as
              // "1500.0" g.
              value.value = Float.toString(parseNum * EFW_WEIGTH);
              value.unit = "g";
              measures.get(i).weight = value;
            }
          } else if (j == 1) {
            Log.d( "1111" , "parseNum fl : "+parseNum );
            if (parseNum == 0) {
              measures.get(i).femurLength = null;
            } else {
              value = new Value();
              value.value = Float.toString(parseNum * FL_WEIGTH);
              value.unit = "cm";
              measures.get(i).femurLength = value;
            }
          } else if (j == 2) {
            Log.d( "1111" , "parseNum hc : "+parseNum );
            if (parseNum == 0) {
              measures.get(i).headCircumference = null;
            } else {
              value = new Value();
              value.value = Float.toString(parseNum * HC_WEIGTH);
              value.unit = "cm";
              measures.get(i).headCircumference = value;
            }
          }
        }
      }
    }

    return measures;
  }
  
  
  /**
   * Packs the path, count and total into a message for mDicomReceiveHandler; after clean() nulls
   * the handler, this does nothing.
   */
  public void setRvcText(String path, int current, int total) {
    if (mDicomReceiveHandler != null) {
      Message msg = mDicomReceiveHandler.obtainMessage(0);
      msg.arg1 = current;
      msg.arg2 = total;
      Bundle bundle = new Bundle();
      bundle.putString("msg", path);
      msg.setData(bundle);
      mDicomReceiveHandler.sendMessage(msg);
    }
  }
  
	private void polishUi() {
		
	}
	
	
	/**
	 * Starts the target with no transition animation before finishing; a null class only cleans up
	 * and finishes, which exit() relies on.
	 */
	private void move(Class<?> klass) {
		if (klass != null) {
			Intent intent = new Intent(DicomActivity.this, klass);
			startActivity(intent);
			overridePendingTransition(0, 0);
		}

		clean();
		finish();

		System.gc();
	}

	/**
	 * call when called in DicomActivity's move method. 
	 */
	protected void clean() {
		// Nulling these views and the handler lets the finished activity release them; the shown
		// thumbnail bitmap is recycled first.
		mDicomReceiveHandler = null;
		tvTitle = null;
		menu = null;
		connStatus = null;
		opt = null;
		if (mImageView != null) {
			// The cast assumes the drawable came from setImageBitmap, which is the only way this
			// code sets it.
			if (mImageView.getDrawable() != null
					&& ((BitmapDrawable) mImageView.getDrawable()).getBitmap() != null) {
				((BitmapDrawable) mImageView.getDrawable()).getBitmap()
						.recycle();
			}
			mImageView.setImageBitmap(null);
			mImageView = null;
		}
		mLastImageListener = null;
		mLastImageGestureDetector = null;
		dialog = null;
		System.gc();
	}

	/**
	 * dialog
	 */
	@Override
	protected Dialog  onCreateDialog(int id) {
		// showDialog builds each id once and reuses it until removeDialog. Each listener reads the
		// button state of the CustomDialog it dismisses.
		switch (id) {
		case DLG_QUIT:

			// The quit dialog has no text of its own; OK focuses the quit tab and exits, and any
			// other button restores the previous tab's focus.
			dialog = new CustomDialog(this, R.style.MyDialogTheme);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface interf) {
					// clean() nulls dialog, so a dismissal that fires after leaving the screen
					// does nothing.
					if (dialog != null) {
						if (((CustomDialog) interf).buttonState == CustomDialog.BUTTON_OK) {
							if( menu!=null)
							  menu.setUniqueFocus(Applications.TAB_QUIT);
							
							exit();
						} else {
							if( menu!=null)
							  menu.setUniqueFocus(application.menuIndex);
						}
					}
				}
			});
			return dialog;

		// OK opens the system Wi-Fi settings; any other button leaves the screen.
		case DLG_MOVETO_SETTING:

			dialog = new CustomDialog(this, R.style.MyDialogTheme);
			dialog.setText(getResources().getString(R.string.di_movewifi));
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface interf) {
					if (dialog != null) {
						if (((CustomDialog) interf).buttonState == CustomDialog.BUTTON_OK) {
							startActivityForResult(new Intent(
									Settings.ACTION_WIFI_SETTINGS), 0);						
						} else {
							onBackPressed();
						}
					}
				}
			});
			return dialog;

		// Any dismissal, whatever the button, moves to the fetus editor.
		case DLG_ADD_FETUS:
			dialog = new CustomDialog(this, R.style.MyDialogTheme);
			dialog.setMode(CustomDialog.MODE_ONLY_OK);
			dialog.setText(getResources().getString(R.string.dlg_registerfetus));
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface interf) {
					if (dialog != null) {
						move(FetusEditActivity.class);						
					}
				}
			});

			return dialog;
			
		// This and the error dialogs below share one shape: a single OK button whose press leaves
		// through onBackPressed.
		case DLG_NO_DEVICE_SPACE:
			dialog = new CustomDialog(this, R.style.MyDialogTheme);
			dialog.setMode(CustomDialog.MODE_ONLY_OK);
			dialog.setText(getResources().getString(R.string.mn_nodisk));
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface interf) {
					if (dialog != null) {
						
					  if( ((CustomDialog) interf).buttonState == CustomDialog.BUTTON_OK )
					  {
					    onBackPressed();
					  }
					}
				}
			});

			return dialog;
			
		case DLG_NO_SERVER_RESPONSE:
			dialog = new CustomDialog(this, R.style.MyDialogTheme);
			dialog.setMode(CustomDialog.MODE_ONLY_OK);
			dialog.setText(getResources().getString(R.string.dc_no_tcp_response));
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface interf) {
					if (dialog != null) {
						
						if( ((CustomDialog) interf).buttonState == CustomDialog.BUTTON_OK )
            {
              onBackPressed();
            }
					}
				}
			});

			return dialog;
			
		case DLG_NO_MULTICAST_RESPONSE:
      dialog = new CustomDialog(this, R.style.MyDialogTheme);
      dialog.setMode(CustomDialog.MODE_ONLY_OK);
      dialog.setText(getResources().getString(R.string.dc_no_multicast_response));
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        public void onDismiss(DialogInterface interf) {
          if (dialog != null) {
            
            if( ((CustomDialog) interf).buttonState == CustomDialog.BUTTON_OK )
            {
              onBackPressed();
            }
          }
        }
      });

      return dialog;
      
		case DLG_NO_RECEIVING_ERR:
      dialog = new CustomDialog(this, R.style.MyDialogTheme);
      dialog.setMode(CustomDialog.MODE_ONLY_OK);
      dialog.setText(getResources().getString(R.string.dc_err_receiving));
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        public void onDismiss(DialogInterface interf) {
          if (dialog != null) {
            
            if( ((CustomDialog) interf).buttonState == CustomDialog.BUTTON_OK )
            {
              onBackPressed();
            }
          }
        }
      });

      return dialog;
      
		case DLG_FAIL_CONNECT_TCP:
		  dialog = new CustomDialog(this, R.style.MyDialogTheme);
      dialog.setMode(CustomDialog.MODE_ONLY_OK);
      dialog.setText(getResources().getString(R.string.dc_err_tcp_connect));
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        public void onDismiss(DialogInterface interf) {
          if (dialog != null) {
            
            if( ((CustomDialog) interf).buttonState == CustomDialog.BUTTON_OK )
            {
              onBackPressed();
            }
          }
        }
      });

      return dialog;
      
		case DLG_DATA_SIZE_ZERO:
      dialog = new CustomDialog(this, R.style.MyDialogTheme);
      dialog.setMode(CustomDialog.MODE_ONLY_OK);
      dialog.setText(getResources().getString(R.string.dc_err_tcp_zero_data));
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        public void onDismiss(DialogInterface interf) {
          if (dialog != null) {
            
            if( ((CustomDialog) interf).buttonState == CustomDialog.BUTTON_OK )
            {
              onBackPressed();
            }
          }
        }
      });

      return dialog;
    
      
		case DLG_NO_WIFI:
      dialog = new CustomDialog(this, R.style.MyDialogTheme);
      dialog.setMode(CustomDialog.MODE_ONLY_OK);
      dialog.setText(getResources().getString(R.string.dc_err_no_wifi));
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        public void onDismiss(DialogInterface interf) {
          if (dialog != null) {
            
            if( ((CustomDialog) interf).buttonState == CustomDialog.BUTTON_OK )
            {
              Log.d( "network" , "back..." );
              onBackPressed();
            }
          }
        }
      });

      return dialog;
      
    // Uses the same text as the TCP failure dialog.
    case DLG_TRY_AGAIN:
      dialog = new CustomDialog(this, R.style.MyDialogTheme);
      dialog.setMode(CustomDialog.MODE_ONLY_OK);
      dialog.setText(getResources().getString(R.string.dc_err_tcp_connect));
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        public void onDismiss(DialogInterface interf) {
          if (dialog != null) {
            
            if( ((CustomDialog) interf).buttonState == CustomDialog.BUTTON_OK )
            {
              Log.d( "network" , "back..." );
              onBackPressed();
            }
          }
        }
      });

      return dialog;
      
		// The phone layout is inflated into an AlertDialog; tempDialog keeps a reference to it so
		// the OK button's click handler can dismiss it.
		case DLG_SET_TELEPHONENUM: 
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.telephone_dialog,
					(ViewGroup) findViewById(R.id.layout_root));
			final EditText number = (EditText) layout
					.findViewById(R.id.dlgPhoneNumber);
			final TextView tvMessage = (TextView) layout
					.findViewById(R.id.phone_num_err);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(layout);
			Button btn = (Button) layout.findViewById(R.id.tel_btn_ok);

			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (number != null) {
						String str = number.getText().toString();
						// Input of 7 characters or fewer is rejected with an error line and the
						// dialog stays open.
						if (TextUtils.isEmpty(str) || str.length() < 8) {
							tvMessage.setText(getResources().getString(R.string.phone_input_limit));
							tvMessage.setTextSize(10);
						} else {
							Editable editable = number.getText();
							if (editable != null && tempDialog != null) {
								tempDialog.dismiss();
									String inputString = getResources()
											.getString(
													R.string.dicom_added_to_phone_number)
											+ editable.toString();

									// Stores the number with a resource prefix under
									// "phone_number" in the private "setting" preferences, then
									// starts the connection 100 ms later.
									SharedPreferences pref = getSharedPreferences(
											"setting", MODE_PRIVATE);
									SharedPreferences.Editor edit = pref.edit();
									edit.putString("phone_number", inputString);
									edit.commit();
									Log.d("dicom", "phone_number : "
											+ inputString);
	                Log.d( "1111" , "input confirmed" );
	                Log.d( "1111" , "DLG_SET_TELEPHONENUM:activateServer()" );
	                isReadyForNetworkConn = true;
	                new Handler().postDelayed(mActivateServer, 100);
							}
						}

					}
				}
			});
			final AlertDialog phoneDialog = builder.create();
			tempDialog = phoneDialog;
			// Cancelling leaves the screen unless it is already finishing.
			phoneDialog.setOnCancelListener(new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialogInterface) {
				  if(!isFinishing())
				    onBackPressed();
				}
			});
			return phoneDialog;
			
		case DLG_AUTO_CONNECTION:
		  Log.d( "network" , "DLG_AUTO_CONNECTION");
			// A cancelable spinner, max 100. FLAG_NOT_TOUCH_MODAL lets touches outside the dialog
			// reach the window behind it.
			autoConnectionDialog = new ProgressDialog(this);
			autoConnectionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			autoConnectionDialog.setMessage("Prepairing to Connect...");
			autoConnectionDialog.setMax(100);
			autoConnectionDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			autoConnectionDialog.setCancelable(true);
			autoConnectionDialog.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
					WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

			// Cancelling stops the Wi-Fi thread and leaves, unless the activity is already
			// finishing.
			autoConnectionDialog.setOnCancelListener(new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialogInterface) {
          if(!isFinishing())
          {
            if(autoConnectionThread!=null)
              autoConnectionThread.stopExecution();
            
				    onBackPressed();
          }
				}
			});

			// Shown here as well as by showDialog, so it is already visible when returned.
			autoConnectionDialog.show();
			Log.d( "1111" ,"show DLG_AUTO_CONNECTION dialog : "+autoConnectionDialog.isShowing() );
			return autoConnectionDialog;
			
    case DLG_DATA_PROGRESS:
      Log.d( "network" , "DLG_DATA_PROGRESS");
      // A horizontal bar with max 100, moved only by dialogHandler's "progress" and "connection"
      // messages.
      dataProgressDialog = new ProgressDialog(this);
      dataProgressDialog.setMessage("");
      dataProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      dataProgressDialog.setMax(100);
      
      return dataProgressDialog;
      
    case DLG_WIFI_SELECT:
      // OK opens Wi-Fi settings, a buttonState of -1 leaves the screen, and any other button
      // retries the automatic connection from the start.
      dialog = new CustomDialog(this, R.style.MyDialogTheme);
      dialog.setCustomText(getResources()
          .getText(R.string.dc_err_select_wifi_manual)
          .toString(), getResources()
          .getText(R.string.dc_err_select_wifi_auto)
          .toString());
      dialog.setVoidCancelAction();
      dialog.setText(getResources().getString(R.string.dc_err_select_wifi));
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        public void onDismiss(DialogInterface interf) {
          if (dialog != null) {
            if (((CustomDialog) interf).buttonState == CustomDialog.BUTTON_OK) {
              openWifiSettings();
            }
            else 
            if (((CustomDialog) interf).buttonState == -1) {
              dialog.dismiss();
              onBackPressed();
            }
            else {
              dialog.dismiss();
              activateServer( true );
            }
          }
        }
      });
      return dialog;
		}
		return super.onCreateDialog(id);
		
	}
	
	public void openWifiSettings() {
		// Opens the system Wi-Fi settings with request code 0.
		startActivityForResult(new Intent(
				Settings.ACTION_WIFI_SETTINGS), 0);
	}
	/**
	 * Exit Dicom
	 */
	private void exit() {

		// Clear Application resources.
		move(null);
		// Resources are released after move(null) has cleaned up and finished this screen.
		application.release();

		Log.d("1111" , "Dicom");
		
		// after clear completing, restart Application.
		Intent prepareIntent = new Intent(this, SplashActivity.class);
		// The extra tells SplashActivity the launch is a background restart.
		prepareIntent.putExtra("request-background", true);

		// FLAG_UPDATE_CURRENT replaces the extras of any matching pending intent with these.
		PendingIntent restartIntent = PendingIntent.getActivity(
				getApplicationContext(), 0, prepareIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		// The restart alarm must be set before killProcess, since nothing after that call runs.
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + Applications.INTERVAL_RESTART, restartIntent);
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
  /**
   * Asks for Wi-Fi transport; whenever such a network becomes available, the process is bound to
   * it, so new sockets use Wi-Fi even while mobile data is up.
   */
  private void onlyWifi()
  {

      if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
          NetworkRequest.Builder builder = new NetworkRequest.Builder();
          builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

          wifiCallback = new ConnectivityManager.NetworkCallback(){
                      @Override
                      public void onAvailable(Network network)
                      {
                          if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                              ConnectivityManager.setProcessDefaultNetwork(network);
                          }
                      }
          };
          conn.registerNetworkCallback(builder.build(), wifiCallback);
      } 
      
  }
  
  /**
   * Fetches the connectivity service again and only logs whether mobile data is connected.
   */
  private void setNetworkState(boolean state){
    
    conn = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
    
    NetworkInfo mobileNetwork = conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    String isConnect=(mobileNetwork != null && mobileNetwork.isConnected())?"true":"false";
    Log.d("mobileNetwork : ", isConnect);
  }


}
