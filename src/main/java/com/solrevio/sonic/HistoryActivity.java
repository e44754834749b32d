/*
 * Runs the album screen: a grid of stored photos and video thumbnails grouped by capture day, with
 * buttons that import from the gallery, the camera or the video recorder, or open a delete picker.
 * Each result comes back through onActivityResult. Images are scaled and stored through the
 * application's data manager. Videos are copied into PATH_RAW_DATA by a BigDataCopyer while a
 * progress dialog shows. A successful add posts updatePhotoList, which rebuilds the cursor
 * adapter, and VIEW_BINDER draws each cell using relativeIndex over application.mHisto to place
 * the day headers. Every navigation goes through move(), which calls clean() to set isFinishing
 * and drop views, bitmaps and the cursor before finish(), while isReady limits tab navigation to
 * the resumed state.
 */
package com.solrevio.sonic;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.solrevio.data.FetusData;
import com.solrevio.util.BigDataCopyer;
import com.solrevio.util.ImageManager;
import com.solrevio.util.Utils;
import com.solrevio.widget.ContextGridView;
import com.solrevio.widget.CustomDialog;
import com.solrevio.widget.ExtViewBinder;
import com.solrevio.widget.FlatButton;
import com.solrevio.widget.MenuButtonGroup;
import com.solrevio.widget.OnMenuButtonGroupListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

/**
 * Most fields hold views and resources that clean() sets to null, so any code that can run after a
 * navigation has to null-check them.
 */
public class HistoryActivity extends Activity {

	Applications			application;
	public HashMap<Integer, ImageView> views;
	
	TextView   					tvTitle                 = null;
	
	MenuButtonGroup             menu                  	= null;
	ContextGridView             gridview                = null;
	SimpleCursorAdapter         adapter                 = null;
	Context                     mContext				= null;
	/**
	 * Cursor behind the grid adapter; each updatePhotoList run replaces it, and clean() closes
	 * whichever one is current at that moment.
	 */
	Cursor                      mCursor                 = null;
	/**
	 * Holds only the most recently decoded grid thumbnail, because every bound cell overwrites it;
	 * clean() recycles that one bitmap.
	 */
	Bitmap                      mBitmap                 = null;
	
	ImageView					mImageView              = null;

	ArrayList<Integer>			listItem				= new ArrayList<Integer>();
	
	Drawable					playDw					= null;	
	public static final int   	MODE_VIEW               = 0;

	RelativeLayout.LayoutParams	layoutPlay				= null;
	/**
	 * Square size of a ninth of the screen width with integer division, e.g. scrWidth 480 gives
	 * 480/3 = 160, then 160/3 = 53 pixels.
	 */
	RelativeLayout.LayoutParams	rparam					= null;

	ProgressDialog              progressDialog       	= null;
	ProgressDialog              copyProgressDialog		= null;
	/**
	 * Receives copy progress percentages from the BigDataCopyer feedback's onCopy and moves
	 * copyProgressDialog's bar.
	 */
	Handler						copyProgressHandler		= null;

	private static final boolean		COPY_PROGRESS_SPINNER = false;
	
	FlatButton btnPic               = null;
	FlatButton btnCam               = null;
	FlatButton btnVideo             = null;
	FlatButton btnDel               = null;

	/**
	 * Shared by every CustomDialog id, so it always refers to the most recently created one; the
	 * dismiss listeners only act while it is non-null.
	 */
	CustomDialog dialog				= null;

	private static final int 		SELECT_PICTURE 	= 10;
	private static final int 		TAKE_CAMERA 	= 20;
	private static final int		DEL_FETAL_ALBUM = 30;
	private static final int		TAKE_VIDEO		= 40;
	/**
	 * Static, so the capture Uri and file outlive this activity instance within the process;
	 * onReceiveCameraIntent reads the file back after the camera returns.
	 */
	static Uri						mImageCaptureUri = null;
	static File						mImageCaptureFile = null;

	static final int DLG_PROGRESS = 1;
	static final int DLG_DELETE   = 2;
	static final int DLG_ADD_FETUS  = 3;
	static final int DLG_ADD_FAILED = 4;
	static final int DLG_COPY_PROGRESS = 5;
	static final int DLG_QUIT = 0;
	
	static final int DLG_NO_SRC_FILE = 10;
	static final int DLG_NO_DEVICE_SPACE = 11;
	static final int DLG_FILE_COPY_ERROR = 12;
	static final int DLG_COPY_CANCELED = 13;

	/**
	 * Set only by clean() and distinct from Activity.isFinishing(), which the copy dialog's cancel
	 * listener calls; once true, reload posts are skipped.
	 */
	boolean			isFinishing				= false;
    /**
     * True only between onResume and onPause, and cleared on the first tab navigation so that a
     * second click cannot start another move().
     */
    boolean			isReady					= false;
	
	String mStrDelMode = "";
	String mStrDelOk = "";

	ImageManager               imageMgr           = new ImageManager();
	BitmapFactory.Options      options            = new BitmapFactory.Options();

	int                        mCount             = 0;
	float                      mFont              = 0;

	int                        mPhotoCount        = 0;
	
	int						mFirstVisibleItem       = 0;                

	String msgLoading = "";
	String msgConfirm = "";
	String msgSelectImage = "";
	String msgDelete = "";
	
	/**
	 * Created anew for each video copy; the copy dialog's cancel listener calls cancel() on the
	 * current instance.
	 */
	BigDataCopyer bigDataCopyer = null;
	
	private static final int DATE_HEADER_RELATIVE = 43;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        mContext			= this;
		application         = (Applications)getApplication();
		
		// Base font size in pixels from the application; the title uses it times FONT_WEIGHT_TITLE
		// and the menu layout uses 95% of it.
		mFont				= application.getFontPx();

		setContentView(R.layout.history);
		
		tvTitle             = (TextView)findViewById(R.id.title_hs);
		
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont*Applications.FONT_WEIGHT_TITLE);
		
		// A sample size of 1 decodes grid thumbnails at full resolution, with no subsampling.
		options.inSampleSize = 1;

		menu                = (MenuButtonGroup)findViewById(R.id.menugroup_mn);		
		
		menu.setActionListenable(true);
		
		menu.changeLayout(R.layout.menu_mn_norm, (int)(mFont*0.95));
		// Marking the album tab in both menuIndex and the menu keeps the highlighted tab in step
		// with this screen.
		application.menuIndex=Applications.TAB_ALBUM;
		menu.setUniqueFocus(application.menuIndex);
		
		menu.setOnMenuButtonGroupListener(new OnMenuButtonGroupListener(){

			@Override
			public void onMenuClicked(View sender, int id, boolean changed) {
				// 버튼을 클릭하면 호출된다

				Log.d("1111","menu clicked:' "+id);
				
				// Quit is handled before the ready check, so it shows the confirmation dialog even
				// while the screen is not resumed.
				if(id==Applications.TAB_QUIT)showDialog(DLG_QUIT);
				else
				{
					application.menuIndex = id;
					// Navigation happens only when the selection changed and the activity is
					// resumed; menuIndex is still recorded in other cases.
					if(changed&&isReady){
						isReady=false;
						switch (id) {
							case Applications.TAB_MAIN:
								move(SonicActivity.class);
								break;
							case Applications.TAB_ALBUM:
								// Selecting the album tab starts a fresh HistoryActivity and
								// finishes this one through move().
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

        gridview            = (ContextGridView)findViewById(R.id.list_album);
        gridview.setClickable(true);
        gridview.setBackgroundColor(Color.TRANSPARENT);
        
        // With the scrolling cache off, the grid redraws its cells directly while it scrolls.
        gridview.setScrollingCacheEnabled(false);
        gridview.setScrollbarFadingEnabled(false);
        
        gridview.setLongClickable(true);
        
        btnPic				= (FlatButton)findViewById(R.id.menu_hs_pic);
        btnCam				= (FlatButton)findViewById(R.id.menu_hs_cam);
        btnVideo			= (FlatButton)findViewById(R.id.menu_hs_video);
        btnDel              = (FlatButton)findViewById(R.id.menu_hs_del);
        
        mStrDelMode=getResources().getString(R.string.dr_deletemode);
        mStrDelOk=getResources().getString(R.string.dr_delete);
        
        btnPic.setTextSize(10f);
        btnCam.setTextSize(10f);
        btnVideo.setTextSize(10f);
        btnDel.setTextSize(10f);

        btnPic.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a registered fetus with a non-blank current id, the user is sent to the
				// registration dialog instead of the gallery.
				if (!isThereFetus()) {
					showDialog(DLG_ADD_FETUS);
				} else {
					Intent intent = new Intent(); 
					intent.setAction(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					startActivityForResult(intent, SELECT_PICTURE);
				}
			}
        } );
        
        btnCam.setOnClickListener(new Button.OnClickListener()
        {
            public void onClick (View v)
            {
            	if (!isThereFetus()) {
					showDialog(DLG_ADD_FETUS);
				} else {
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						// Writable external storage keeps the temporary capture under PATH_TEMP;
						// otherwise it goes to the app's data directory.
						if (isStorage(true)) {
							mImageCaptureUri = FileProvider.getUriForFile(mContext,
									"com.solrevio.sonic.fileprovider", mImageCaptureFile = new File(Applications.PATH_TEMP
											+ "tmp_cam_"
											+ String.valueOf(System.currentTimeMillis())
											+ ".jpg"));
						} else {
							mImageCaptureUri = FileProvider.getUriForFile(mContext,
									"com.solrevio.sonic.fileprovider", mImageCaptureFile = new File("/data/data/com.solrevio.sonic/"
											+ "tmp_cam_"
											+ String.valueOf(System.currentTimeMillis())
											+ ".jpg"));
						}
					} else {
						// get Uri to access external media
						mImageCaptureUri = Uri.fromFile(mImageCaptureFile = new File(Applications.PATH_TEMP
								+ "tmp_cam_"
								+ String.valueOf(System.currentTimeMillis())
								+ ".jpg"));
					}
					
			        // The camera writes the full image to this URI. onReceiveCameraIntent reads the
			        // file back through the static mImageCaptureFile, because the returned Intent is
			        // not used for the path and a provider URI's path is no file path.
			        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
			        startActivityForResult(intent, TAKE_CAMERA);
				}
            }
        });

        btnVideo.setOnClickListener(new Button.OnClickListener()
        {
            public void onClick (View v)
            {
            	if (!isThereFetus()) {					
					showDialog(DLG_ADD_FETUS);
				} else {
					// The Uri built below is not put in the intent; on return, onActivityResult
					// replaces mImageCaptureUri with the Uri the recorder sends back.
					Intent intent = new Intent("android.media.action.VIDEO_CAPTURE");
					
					// get Uri to access external media
					mImageCaptureUri = Uri.fromFile(new File(Applications.PATH_TEMP
							+ "tmp_cam_"
							+ String.valueOf(System.currentTimeMillis())
							+ ".mp4"));
					
					startActivityForResult(intent, TAKE_VIDEO);
				}
            }
        });

        btnDel.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The delete picker opens only once a reload has counted at least one photo and
				// built an adapter.
				if (mCount != 0 && adapter != null) {
					Intent intent = new Intent(HistoryActivity.this,
							SelectFetalPhotoActivity.class);
					intent.putExtra("operation", SelectFetalPhotoActivity.OPERATION_DELETE); // 삭제용
					startActivityForResult(intent, DEL_FETAL_ALBUM);
					overridePendingTransition(0, 0);
				}
			}
		});
		
        msgLoading		= getResources().getString(R.string.cm_waitingdlg_msg);
        msgConfirm		= getResources().getString(R.string.al_confirm);
        msgSelectImage	= getResources().getString(R.string.cm_duplicate_msg);
        msgDelete		= getResources().getString(R.string.cm_delete_msg);

        // Centers the square in its RelativeLayout parent.
        rparam  = new RelativeLayout.LayoutParams((application.scrWidth/3)/3, (application.scrWidth/3)/3);
        rparam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        
        polishUi();
        
		// Shows a count of zero in the title until the first updatePhotoList run sets the real
		// one.
		setPhotoCount(0);
		
        copyProgressHandler = new Handler() { // 핸들러 객체를 만든다.
        	String sMessage = null;
    		public void handleMessage(Message msg) { // copyVideoFileToInternalStorage()에서 호출
    			// "current" is the percentage (0 to 100) that onCopy puts in the bundle, matching
    			// the dialog's maximum of 100.
    			int current = msg.getData().getInt("current");
    			
    			// 비디오 파일 복사 진행 상황 표시
    			copyProgressDialog.setProgress(current);
            	
            	Log.d("padosori", "copyVideoFileToInternalStorage : onCopy : " + current + "%");
    		}
        };
	}

	private boolean isThereFetus() { // 태아가 존재하는가?
		// Returns true only when the fetus list is non-null and non-empty and the current fetus
		// uid is non-null and not blank; for example, a uid of spaces gives false.
		boolean result = false;
		
		ArrayList<FetusData> fetuses = application.getFetusDataList();
		
		if (fetuses != null) {
			
			String fetusId = application.getCurFetusUid();
			
			if (fetusId != null && fetuses.size() > 0) {
				if (fetusId != null && fetusId.trim().length() != 0) {
					result = true;
				}
			} else {
				result = false;
			}
		}
		
		return result;
	}
	
	/**
	 * Created with the activity on the main thread, so messages sent from any thread, such as the
	 * copy's onSuccess, are handled there before the reload is posted.
	 */
	private Handler albumReloadHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (!isFinishing) new Handler().post(updatePhotoList); // 핸들러에서 스레드를 실행한다.
		}
	};

	/**
	 * Detaches the old adapter, queues a reload rather than running it inside onResume, resets the
	 * delete button and selection, then enables tab navigation.
	 */
	@Override
	protected void onResume() {   
		
		// 스레드 실행
		gridview.setAdapter(null);
		if (!isFinishing) new Handler().post(updatePhotoList);
		
		setMode(MODE_VIEW);
		
		super.onResume(); 
		
		isReady = true;
	}

	@Override
	protected void onPause() { 
		// Clearing isReady first means menu clicks arriving while paused cannot start a
		// navigation.
		isReady = false;
		super.onPause();
		
		System.gc();
	}

	@Override
	protected void onDestroy() { 
		super.onDestroy();   
	}

	private void polishUi() {

	}

	/**
	 * Keeps mCount, which gates the delete button, in step with the title text, e.g. a count of 12
	 * shows the album title followed by "(12)".
	 */
	private void setPhotoCount(int count) {
		mCount=count;
		tvTitle.setText(String.format("%s(%d)", getResources().getString(R.string.hs_title), count));
	}

	/**
	 * Activity.showDialog caches each dialog by id, so this runs only the first time an id is
	 * shown, or again after removeDialog for that id.
	 */
	@Override
	protected Dialog onCreateDialog(int id) { // 다이얼로그 생성

		if (id == DLG_QUIT) {
			dialog	= new CustomDialog(this, R.style.MyDialogTheme);
			
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (HistoryActivity.this.dialog != null) {
						// OK on the quit dialog marks the quit tab and ends the app through
						// exit(); any other button restores focus to the current tab.
						if (((CustomDialog) dialog).buttonState == CustomDialog.BUTTON_OK) {
							if (menu != null) menu.setUniqueFocus(Applications.TAB_QUIT);
							exit();
						} else {
							if (menu != null) menu.setUniqueFocus(application.menuIndex);
						}
					}
				}
			});
			
			return dialog;
		}
		else if (id == DLG_PROGRESS) {
			progressDialog	= new ProgressDialog(this);
			progressDialog.setTitle("");
			progressDialog.setMessage(msgLoading);
			return progressDialog;
		}
		else if (id == DLG_COPY_PROGRESS) {
			
			// Each copy's feedback callbacks call removeDialog on this id, so every copy gets a
			// freshly built dialog with its bar at zero.
			copyProgressDialog	= new ProgressDialog(this);
			copyProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
			
			copyProgressDialog.setMax(100); // 100 %로 가정
			copyProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);	
			
			copyProgressDialog.setCancelable(true);
			
			Window window = copyProgressDialog.getWindow();
			// FLAG_NOT_TOUCH_MODAL lets touches outside the dialog pass to the windows behind it.
			window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
			
			copyProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the dialog stops the running copy and leaves for the main screen,
					// unless the activity is already finishing.
					if (!isFinishing()) {
						if (bigDataCopyer != null) bigDataCopyer.cancel();
						onBackPressed();
					}
				}
			});
			
			copyProgressDialog.show();
			Log.d("1111","show DLG_COPY_PROGRESS dialog : " + copyProgressDialog.isShowing());
			
			return copyProgressDialog;
		}
		else if(id == DLG_NO_SRC_FILE) {
			
			// The four copy-error dialogs below share one pattern: a single OK button whose press
			// sends the user back to the main screen through onBackPressed.
			dialog	= new CustomDialog(this, R.style.MyDialogTheme);
			dialog.setMode(CustomDialog.MODE_ONLY_OK);
			dialog.setText("대상 파일이 존재하지 않습니다.");
			
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (HistoryActivity.this.dialog != null) {
						
						if (((CustomDialog) dialog).buttonState == CustomDialog.BUTTON_OK) {
							onBackPressed();
						}
					}
				}
			});
			
			return dialog;
			
		}
		else if(id == DLG_NO_DEVICE_SPACE) {
			
			dialog	= new CustomDialog(this, R.style.MyDialogTheme);
			dialog.setMode(CustomDialog.MODE_ONLY_OK);
			dialog.setText(getResources().getString(R.string.mn_nodisk));
			
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (HistoryActivity.this.dialog != null) {
						
						if (((CustomDialog) dialog).buttonState == CustomDialog.BUTTON_OK) {
							onBackPressed();
						}
					}
				}
			});
			
			return dialog;
			
		}
		else if(id == DLG_FILE_COPY_ERROR) {
			
			dialog	= new CustomDialog(this, R.style.MyDialogTheme);
			dialog.setMode(CustomDialog.MODE_ONLY_OK);
			dialog.setText("파일 복사 오류");
			
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (HistoryActivity.this.dialog != null) {
						
						if (((CustomDialog) dialog).buttonState == CustomDialog.BUTTON_OK) {
							onBackPressed();
						}
					}
				}
			});
			
			return dialog;
			
		}
		else if(id == DLG_COPY_CANCELED) {
			
			dialog	= new CustomDialog(this, R.style.MyDialogTheme);
			dialog.setMode(CustomDialog.MODE_ONLY_OK);
			
			dialog.setText("파일 복사가 취소되었습니다.");
						
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (HistoryActivity.this.dialog != null) {
						
						if (((CustomDialog) dialog).buttonState == CustomDialog.BUTTON_OK) {
							onBackPressed();
						}
					}
				}
			});
			
			return dialog;
			
		}
		else if(id == DLG_ADD_FETUS) {
			
			dialog	= new CustomDialog(this, R.style.MyDialogTheme);
			dialog.setMode(CustomDialog.MODE_ONLY_OK);
			
			dialog.setText(getResources().getString(R.string.dlg_registerfetus));
			
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (HistoryActivity.this.dialog != null) {
						// Any dismissal of this dialog opens fetus registration, whatever button
						// closed it.
						move(FetusEditActivity.class);
					}
				}
			});

			return dialog;
		}
		
		else if(id == DLG_ADD_FAILED) {
			
			dialog	= new CustomDialog(this, R.style.MyDialogTheme);
			dialog.setMode(CustomDialog.MODE_ONLY_OK);
			
			dialog.setText(getResources().getString(R.string.dlg_err_add_picture));
						
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (HistoryActivity.this.dialog != null) {
						
						if (((CustomDialog) dialog).buttonState == CustomDialog.BUTTON_OK) {
							
						}
						
						// Failure to add an item also takes down the loading dialog if it is still
						// showing.
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.hide();
						}
					}
				}
			});
			
			return dialog;
			
		}
		return super.onCreateDialog(id); // 상위 프로세서에게 기본 처리를 맡길 때(그 외의 경우)
	}

	/**
	 * Whatever mode is passed, this restores the delete button's label, empties the selection list
	 * and redraws the grid.
	 */
	private void setMode(int mode) {
		btnDel.setText(mStrDelOk);
		btnDel.invalidate();   
    	
    	listItem.clear();
    	
    	if (adapter != null) adapter.notifyDataSetChanged();
    	if (gridview != null) gridview.invalidate();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		
		// Only RESULT_OK results are handled; a cancelled picker, camera or recorder leaves the
		// album unchanged.
		switch(requestCode) {
		case SELECT_PICTURE:
			if (resultCode == Activity.RESULT_OK) {
				// No reload is posted here, because addExternalImageToAlbum posts updatePhotoList
				// itself after a successful insert.
				if (onReceivePictureIntent(data)) {
					System.gc();
				} else {
					showDialog(DLG_ADD_FAILED);
				}
			}
			break;
		case TAKE_CAMERA:
			if (resultCode == Activity.RESULT_OK) {
				Log.d("qa","History::before camera:"+Debug.getNativeHeapAllocatedSize()/1024);
				if (onReceiveCameraIntent(data)) {
					if (!isFinishing) new Handler().post(updatePhotoList);
				} else {
					showDialog(DLG_ADD_FAILED);
				}
			}
			break;
		case DEL_FETAL_ALBUM:
			if (resultCode == Activity.RESULT_OK) {
				// The delete picker changed the stored album, so the grid is rebuilt from a new
				// cursor.
				if (!isFinishing) new Handler().post(updatePhotoList);
			}
			break;
		case TAKE_VIDEO:       
			if (resultCode == Activity.RESULT_OK) {
				
				// The recorder's returned Uri is resolved to a file path; the video is copied only
				// when that file exists, and the source is deleted after copying.
				mImageCaptureUri = data.getData();
	            Log.d("1111","mImageCaptureUri:"+mImageCaptureUri);
	            Log.d("1111","mImageCaptureUri.getPath():"+getRealPathFromURI(mImageCaptureUri));
	          
	            File file = new File(getRealPathFromURI(mImageCaptureUri));
	            Log.d("1111",":::::mImageCaptureUri.getPath() exists : :" + file.exists());
	            
	            System.gc();
	            
	            if (file.exists()) {
					addExternalMovieToAlbum(getRealPathFromURI(mImageCaptureUri), true); // true : 원본 삭제
	            }
	            else {
	            	showDialog(DLG_ADD_FAILED);
	            }
	            
			}
			break;
		}
	}

	//**************************************
	// External Storage Handler
	//**************************************

	private static Uri getUri(String type) {
		// Uses the internal media store when external storage is not mounted, e.g. when it is
		// read-only or removed. A "video" type takes the video store, any other the images store.
		String state = Environment.getExternalStorageState();
		if (!state.equalsIgnoreCase(Environment.MEDIA_MOUNTED))
			return "video".equals(type) ? MediaStore.Video.Media.INTERNAL_CONTENT_URI : MediaStore.Images.Media.INTERNAL_CONTENT_URI;

		return "video".equals(type) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	}

	/**
	 * Resolves a Uri to a file system path. A content Uri is looked up through the resolver, a
	 * file Uri gives its own path, and any other scheme, or a content lookup that finds nothing,
	 * gives null.
	 */
	public static String getRealPathFromURI(Uri uri) {
		String fileName = null;
		Cursor cursor = null;
		Uri filePathUri = uri;
		if (uri.getScheme().compareTo("content") == 0) {
			cursor = Applications.getInstance().getContentResolver().query(uri, null, null, null,
					null);
			if (cursor != null && cursor.moveToFirst()) {
				int column_index = cursor
						.getColumnIndex(MediaStore.Images.Media.DATA);
				// A content provider that exposes the DATA column gives the path directly;
				// Uri.parse(...).getPath() on a plain path returns that path.
				if (column_index != -1) {
					filePathUri = Uri.parse(cursor
							.getString(column_index));
					fileName = filePathUri.getPath();
					cursor.close();
				} else {
					// no data column: look the id up in the media store
					cursor.close();
		    		// Ids of the form "type:number", e.g. "image:42", are split, and "42" is
		    		// looked up by _ID in the store of its type ("video:42" in the video store).
		    		String wholeID = uri.getLastPathSegment();
		    		String [] splits = wholeID.split(":");
		    		// A last segment with no colon produces a single split and skips the lookup,
		    		// so fileName stays null.
		    		if(splits.length>1)
		    		{
			    		String id = splits[1];

			    		String[] projection = { MediaStore.Images.Media.DATA };

			    		String sel = MediaStore.Images.Media._ID + "=?";
			    		Uri tempUri= getUri(splits[0]);
			    		String orderBy=null;
			    		cursor = Applications.getInstance().getContentResolver().query(tempUri, projection,
			    				sel, new String[] { id }, orderBy);
						if (cursor != null) {
							if (cursor.moveToFirst()) {
								fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
								cursor.close();
							} else {
								fileName = null;
								cursor.close();
							}
						}
		    		}
				}
			}
		} else if (uri.getScheme().compareTo("file") == 0) {
			// A file Uri already carries the path, so no query is needed.
			fileName = filePathUri.getPath();
		} else {
			fileName = null;
		}
		return fileName;
	}

	private boolean addExternalImageToAlbum(String path) {
		// Returns false for a null path, a scaling exception, a null bitmap or a negative id from
		// the data manager; on success the grid reload is posted.
		boolean boolPictureIntent = true;
	    if (path == null) {
	    	Log.d("qa", "uri path -> null");
	    	boolPictureIntent = false;
	    } else {
	    	Log.d("qa", "getRealPathFromURI -> " + path);
	    	Bitmap bitmap;
	        try {
				bitmap = imageMgr.getScaleBitmap(path);
			} catch (Exception err) {
				Log.d("qa", "onReceivePictureIntent exception:" + err.toString());
				return false;
			}
	        if (bitmap == null) {
	        	Log.d("qa", "bitmap is null");
	        	boolPictureIntent = false;
	        } else {
	        	// The bitmap is recycled right after the insert, so the data manager must not hold
	        	// on to it beyond this call.
	        	long id =application.dataManager.addSingleFrameImage(bitmap, DataManager.SOURCE_TYPE_STORAGE, DataManager.STORE_TYPE_ALBUM, Calendar.getInstance().getTime(), Calendar.getInstance().getTime());
				bitmap.recycle();
				if (id >= 0) {
					if (!isFinishing) new Handler().post(updatePhotoList);
				} else {
					boolPictureIntent = false;
				}
	        }
	    }
	    
	    return boolPictureIntent;
	}
	
	String dstFilePath = null;
	/**
	 * Set by the copy feedback callbacks: true in onSuccess, and false in the source-missing,
	 * no-space, failure and cancel paths.
	 */
	Boolean copyVideoFileToInternalStorageReturn = false;
	
	private boolean copyVideoFileToInternalStorage (String srcFilePath, boolean removeSrcFile) {
		
	    bigDataCopyer = new BigDataCopyer();
		
		// Builds a date stamp of year, month and day; Calendar months count from 0, so the +1
		// makes month index 2 print as "03".
		String fileNamePrefix = String.format("%04d%02d%02d", Calendar.getInstance().get(Calendar.YEAR),
					Calendar.getInstance().get(Calendar.MONTH) + 1, Calendar.getInstance().get(Calendar.DATE));
		
		// Adds a random suffix from 0 to 999 and draws again until no file with that name exists,
		// e.g. the stamp followed by "_417.mp4".
		do{
			dstFilePath = Applications.PATH_RAW_DATA + fileNamePrefix + "_" + new Random().nextInt(1000) + ".mp4";
			Log.d("padosori", "copyVideoFileToInternalStorage : dstFilePath :" + dstFilePath);
		}
	    while(Utils.isFileExist(dstFilePath));
		
		// Shown before the copier starts, so the progress callbacks always have copyProgressDialog
		// to update.
		showDialog(DLG_COPY_PROGRESS);	
		
		Log.d("padosori", "copyVideoFileToInternalStorage : showDialog(DLG_COPY_PROGRESS);");
		
		BigDataCopyer.BigDataCopyerFeedback bigDataCopyerFeedback = new BigDataCopyer.BigDataCopyerFeedback( ) {
	    	
	     	// Each terminal callback first removes the progress dialog, then shows its own result
	     	// dialog, whose OK returns to the main screen.
	     	public void onSrcNotFound(){
	     		
	     		removeDialog(DLG_COPY_PROGRESS);
	     		showDialog(DLG_NO_SRC_FILE);
	     		copyVideoFileToInternalStorageReturn = false;
	     		
	     		Log.d("padosori", "copyVideoFileToInternalStorage : onSrcNotFound;");
	     	}
	     
	     	// Returns true to the copier when the destination already exists.
	     	public boolean onDstAlreadyExist(){
	     		
	     		Log.d("padosori", "copyVideoFileToInternalStorage : onDstAlreadyExist;");
	     		
	     		return true;
	     	}
	     	
	     	public void onLackOfStorage(){
	     		removeDialog(DLG_COPY_PROGRESS);
	     		showDialog(DLG_NO_DEVICE_SPACE);
	     		copyVideoFileToInternalStorageReturn = false;
	     		
	     		Log.d("padosori", "copyVideoFileToInternalStorage : onLackOfStorage;");
	     	}
	     	
	     	// Converts bytes copied to a whole percentage, e.g. 30 of 120 units gives 100*30/120 =
	     	// 25; the multiply comes before the divide so small fractions are not lost to integer
	     	// truncation.
	     	public void onCopy(long currentSize, long totalSize){
	     		
				Message msg = Message.obtain( ) ;

				Bundle data = new Bundle( ) ;
				data.putInt("current", (int)(100*currentSize/totalSize)) ;
				msg.setData(data) ;
    			// handleMessage is called directly rather than through sendMessage, so the bar
    			// update runs on whichever thread reports progress.
    			copyProgressHandler.handleMessage(msg) ;
	     	}
	     	
	     	public void onSuccess(){
	     		removeDialog(DLG_COPY_PROGRESS);
	     		// The copied file, not the source, is registered, and the reload goes through
	     		// albumReloadHandler so that it runs on the main thread.
	     		addExternalMovieToDB(dstFilePath);
	     		albumReloadHandler.sendEmptyMessage(0);
	     		// 복사 성공
	     		copyVideoFileToInternalStorageReturn = true;
	     		
	     		Log.d("padosori", "copyVideoFileToInternalStorage : onSuccess;");
	     	}
	     	
	     	public void onFail(){
	     		removeDialog(DLG_COPY_PROGRESS);
	     		showDialog(DLG_FILE_COPY_ERROR);
	     		// 복사 실패
	     		copyVideoFileToInternalStorageReturn = false;
	     		
	     		Log.d("padosori", "copyVideoFileToInternalStorage : onFail;");
	     	}
	     	
	     	public void onCancel(){
	     		removeDialog(DLG_COPY_PROGRESS);
	     		showDialog(DLG_COPY_CANCELED);
	     		copyVideoFileToInternalStorageReturn = false;
	     		
	     		Log.d("padosori", "copyVideoFileToInternalStorage : onCancel;");
	     	}
	    };
	    
		// The listener, the source and destination paths and the delete flag are all set before
		// start(), which launches the copy.
		bigDataCopyer.setEventListner(bigDataCopyerFeedback) ;
		bigDataCopyer.setFiles(srcFilePath, dstFilePath);
		bigDataCopyer.setDeleteSourceFile(removeSrcFile);
		bigDataCopyer.start();

		// Returns the flag as the feedback callbacks have left it at this point.
		return copyVideoFileToInternalStorageReturn;
		
	}
	
	private boolean addExternalMovieToDB(String srcFilePath)
	{
		// Stores a video as a thumbnail with a play mark plus the file path; returns false when
		// the data manager gives a negative id.
		boolean result = true;
		
		System.gc();
		// MINI_KIND asks the platform for a small frame taken from the video file.
		Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(srcFilePath, MediaStore.Video.Thumbnails.MINI_KIND);
		
		// 비디오 플레이 이미지 추가
		thumbnail = application.getDataManager().addVideoMark(thumbnail);
		// Both date arguments are the current time, for the capture date and the stored date
		// alike.
		long id = application.getDataManager().addMultiFrameImage(thumbnail, srcFilePath, DataManager.SOURCE_TYPE_STORAGE, DataManager.STORE_TYPE_ALBUM, Calendar.getInstance( ).getTime( ), Calendar.getInstance( ).getTime( )) ;
		thumbnail.recycle();
		thumbnail = null;
		
		if (id < 0) {
			result = false; 
		}
		
		return result;
	}
	
	/**
	 * Returns the copy method's flag unchanged.
	 */
	private boolean addExternalMovieToAlbum(String srcFilePath, boolean removeSrcFile) {
		
		if (!copyVideoFileToInternalStorage(srcFilePath, removeSrcFile)) {
			return false;
		}
		
		return true;
	} 
	
	public static String getMimeType(Uri uri) {
	    // Asks the content resolver first; when it has no type, the type is guessed from the
	    // extension in the Uri string, e.g. a Uri ending in clip.mp4 gives "video/mp4".
	    String mimeType = Applications.getInstance().getContentResolver().getType(uri);
	    
	    if (mimeType == null) {
	        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri
	                .toString());
	        if (fileExtension != null) {
	            MimeTypeMap mime = MimeTypeMap.getSingleton();
	            mimeType = mime.getMimeTypeFromExtension(fileExtension);
	        }
	    }
	    return mimeType;
	}

	//**************************************
	// Data Handler
	//**************************************

	private boolean onReceivePictureIntent(Intent data) {
		
		// Routes a gallery pick by MIME type: images are stored directly, and videos are copied
		// while keeping the source. A missing or other type returns false, which shows
		// DLG_ADD_FAILED.
		boolean boolPictureIntent = false;
	    System.gc();
	    
		String mimeType = getMimeType(data.getData());
		
		if (mimeType != null) {
			if (mimeType.toLowerCase().startsWith("image")) {
				boolPictureIntent = addExternalImageToAlbum(getRealPathFromURI(data.getData()));
			} else if (mimeType.toLowerCase().startsWith("video")) {
				addExternalMovieToAlbum(getRealPathFromURI(data.getData()), false);
				// A picked video counts as added once its copy has been started; copy errors are
				// reported by the copier's own dialogs.
				boolPictureIntent = true;
			}
		}
	    
	    return boolPictureIntent;
	}
	
	private boolean onReceiveCameraIntent(Intent data) {
		
		// Reads the capture from mImageCaptureFile and returns true only when the data manager
		// gives a non-negative id.
		boolean boolCameraIntent = false;
		System.gc();
		
		if (mImageCaptureUri == null) {
			Log.d("qa","mImageCaptureUri null");
		} else {
			Bitmap bitmap = imageMgr.getScaleBitmap(mImageCaptureFile.getPath());
		
			if (bitmap == null) {
				Log.d("qa","bitmap null");
			} else {
				long id = application.dataManager.addSingleFrameImage(bitmap, DataManager.SOURCE_TYPE_CAMERA, DataManager.STORE_TYPE_ALBUM, Calendar.getInstance().getTime(), Calendar.getInstance().getTime());
				if (bitmap != null) {
	    			bitmap.recycle();
				}
				
				// The temporary capture is deleted only after a bitmap was decoded; when decoding
				// fails, the file is left in place.
				File file = mImageCaptureFile;
				if (file.exists()) file.delete();
				
				// Clearing the Uri means a later camera result without a new capture is treated as
				// missing.
				mImageCaptureUri = null;
				
				if (id < 0) {
					boolCameraIntent = false;
				} else {
					boolCameraIntent = true;
				}
			}
		}
		
	    return boolCameraIntent;
	}
	
	// position of the item within its day's group
	public int relativeIndex(int position){

		// Walks the per-day counts in application.mHisto, e.g. counts 4 and 5 with position 6 end
		// in the second group, which starts at 4, giving 2. An empty list or a position past the
		// total gives 0.
		int ret=0;
		int sum=0;
	
		int i=0;
		
		for (Integer groupCount : application.mHisto) {
			int groupStart=sum;
			sum+=groupCount;
			
			// For the first group the start sum groupStart is 0, so the offset is the position itself.
			if(i==0&&position<sum)
			{
				ret=position;
				break;
			}
			else if(position<sum){
				ret=position-groupStart;
				break;
			}	
			
			i++;
		}
		
		return ret;
	}
	
	//**************************************
	// Control
	//**************************************

	private void move(Class<?> classActivity) {

		if (classActivity != null) {
			Intent intent = new Intent(this, classActivity);
			startActivity(intent);
			// Passing 0 for both animations switches screens without a transition.
			this.overridePendingTransition(0, 0);
		}
	    
		// Runs for a null target too, which is how exit() finishes this screen without starting
		// another.
		clean();
		finish();
	    
		System.gc();
	}

	private void clean() { // 액티비티의 자원들을 정리한다.
		// Setting this first makes any reload already queued skip its run once this activity has
		// been cleaned.
		isFinishing     = true;
		
		menu            = null;
		
		if (gridview != null) {
			// Detaching the adapter first stops the grid from binding cells while the fields below
			// become null.
			gridview.setAdapter(null);
		}
		
		gridview        = null;
		
		adapter         = null;
		VIEW_BINDER     = null;
		
		listItem        = null;
		playDw          = null;
		layoutPlay      = null;
		rparam          = null;
		
		btnPic        	= null;
    	btnCam        	= null;
    	btnDel        	= null;
    	btnVideo      	= null;
		
		if (mCursor != null) {
			if (!mCursor.isClosed()) mCursor.close();
			mCursor     = null;
		}
		
		if (mImageView != null) {
			// The image view's drawable is cast to BitmapDrawable, and its bitmap is recycled
			// before the view is released.
			if (mImageView.getDrawable() != null && ((BitmapDrawable)mImageView.getDrawable()).getBitmap() != null)
				((BitmapDrawable)mImageView.getDrawable()).getBitmap().recycle();
			mImageView.setImageBitmap(null);
			mImageView =null;
		}

		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}

		// Clears the shared static capture Uri, so no later instance reuses a stale capture.
		mImageCaptureUri = null;
    	
		System.gc();
	}
	
	@Override
	public void onBackPressed( ) {
		// Back always leaves for the main screen and marks the quit tab in both the menu and the
		// application state.
		if (menu != null) menu.setUniqueFocus(Applications.TAB_QUIT);
		application.menuIndex = Applications.TAB_QUIT;
		move(SonicActivity.class);
	}

	private void exit() { // 프로그램 완전 종료. 종료 처리를 한다.

		// Finishes this screen and releases the application's resources before the restart is
		// scheduled.
		move(null);
		application.release();
		
		Log.d("1111","history");
		// Schedules SplashActivity, with "request-background" set, to launch INTERVAL_RESTART
		// milliseconds from now, then kills this process.
		Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
	    intent.putExtra("request-background", true);
	    PendingIntent pendingIntent = PendingIntent.getActivity( getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
	    alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + Applications.INTERVAL_RESTART, pendingIntent);
	    android.os.Process.killProcess(android.os.Process.myPid());
	}

	private boolean isStorage(boolean requireWriteAccess) {
		// A read-only mount counts as available only when write access is not required; the camera
		// button asks for write access.
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state)
				|| (!requireWriteAccess && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
	}

	//**************************************
	// View Handler (UI Routines)
	//**************************************

	/*
	* GridView Lister.
	*/

	private Runnable updatePhotoList = new Runnable() // 썸네일 리스트 갱신
	{
		// Rebuilds the grid on the main thread: show the loading dialog, fetch the album cursor
		// and count, bind a new adapter, then remove the dialog.
		@SuppressWarnings("deprecation")
		public void run()
		{
			// An old loading dialog is removed before showDialog, so a fresh one is built rather
			// than a cached instance shown again.
			if (progressDialog != null && progressDialog.isShowing()) removeDialog(DLG_PROGRESS);
			showDialog(DLG_PROGRESS);

			mCursor         = application.updateAlbumPhoto();
			// lastUpdateCount is read right after updateAlbumPhoto, so it belongs to the cursor
			// just returned.
			mPhotoCount     = application.lastUpdateCount;
			
			setPhotoCount(mPhotoCount);
			
			// The four columns map in order onto the image, date text, check view and daily count
			// views of album_item.
			String from[] = new String[] { 
					"pht_path", 
					"pht_date", 
					"pht_etc", 
					"daily_photo_count"
			};
			
			// The play mark is about a tenth of the screen width, e.g. 480 * 0.33 = 158.4, times
			// 0.3 gives 47 pixels.
			layoutPlay = new RelativeLayout.LayoutParams((int)((application.scrWidth*0.33)*0.3), (int)((application.scrWidth*0.33)*0.3));
			layoutPlay.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);

			adapter = new SimpleCursorAdapter(HistoryActivity.this, R.layout.album_item, mCursor, from, 
					new int[] { R.id.imagePath, R.id.textPath, R.id.checkPath, R.id.daily_photo_count });
			// Without the binder, every column would fall back to the adapter's default text and
			// image binding.
			adapter.setViewBinder(VIEW_BINDER);
			
			if (gridview != null) {
				gridview.setAdapter(adapter);
				gridview.invalidate();
			}

			if (progressDialog != null && progressDialog.isShowing()) removeDialog(DLG_PROGRESS);
		}
	};

	/**
	 * Returning false does not consume the long press, so normal long-click handling still runs.
	 */
	AdapterView.OnItemLongClickListener mItemLongClickListener = new AdapterView.OnItemLongClickListener() 
	{
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) 
		{
			Log.d("1111","AdapterView.OnItemLongClickListener");
		    return false;
		}
	}; 

	public ExtViewBinder VIEW_BINDER = new ExtViewBinder()
	{
		// Cell sizes are fixed at creation from the screen size, e.g. width 480 gives a 159 pixel
		// cell, padding (int)3.975 = 3, an image of 159 by 119, and side margins of 4.
		final int dimension=(int)(Applications.getInstance().scrWidth*0.333f);
		final int padding=(int)(dimension*0.025);
		RelativeLayout.LayoutParams	layoutText = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, (int)(Applications.getInstance().scrHeight*43f/760f));
		RelativeLayout.LayoutParams	layoutImage = new RelativeLayout.LayoutParams(dimension, (dimension*3)/4);
		final int horizontalPadding=(int)(Applications.getInstance().scrWidth*4.5f/480f);
		final int bottomPadding=(int)(Applications.getInstance().scrHeight*10.0f/760f);
		final int dailyFirstLinePadding=(int)(Applications.getInstance().scrHeight*10.0f/760f);
		final int dailyLastLinePadding=(int)(Applications.getInstance().scrHeight*22f/760f);
		
		/**
		 * Called before the ViewBinder attempts to bind the view.
		 *
		 * @param view The view to bind the data to
		 * @param cursor The cursor to get the data from
		 * @param columnIndex The column to get bind to the view.
		 * @return Return true if you bound the data, otherwise return false
		 */
		
		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) 
		{
			// Returning true tells SimpleCursorAdapter that the view is bound; false lets it apply
			// its default binding to that view.
			boolean ret=false;
			if (view != null && cursor != null)
			{
				if (cursor.getColumnIndex("pht_etc") == columnIndex) 
				{
					// The check view is always hidden; it is bound here only when pht_etc is null,
					// and otherwise the adapter's default binding fills it.
					view.setVisibility(View.INVISIBLE);
					
					String etc = cursor.getString(cursor.getColumnIndex("pht_etc"));

					if(etc==null)
					{
						ret=true;
					}
					else
					{
						view.setVisibility(View.INVISIBLE);
					}
				} 
				else if (cursor.getColumnIndex("pht_path") == columnIndex) 
				{
					// The thumbnail file comes from the pht_shortcut column, even though this
					// branch fires for the pht_path column.
					final String path = cursor.getString(cursor.getColumnIndex("pht_shortcut"));
					
					final ImageView imgFrame = (ImageView) view;
					view.setPadding(padding, 1, padding, 1);
					imgFrame.setBackgroundResource(R.drawable.imageview_rounded);

					layoutImage.setMargins(horizontalPadding, 0, horizontalPadding, bottomPadding);
					
					imgFrame.setLayoutParams(layoutImage);
					// The tag is cleared first, so a recycled view keeps no photo id from an
					// earlier row.
					imgFrame.setTag(null);
			
					// A row with pht_etc set gets a transparent, empty cell, and ret stays false,
					// leaving the view to the adapter's default image binding.
					if (cursor.getString(cursor.getColumnIndex("pht_etc")) != null) {
						imgFrame.setImageResource(0);
						imgFrame.setBackgroundColor(Color.TRANSPARENT);
					} else {
						int photoId = cursor.getInt(cursor.getColumnIndex("_id"));
						imgFrame.setTag(photoId);

						imgFrame.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Object o = v.getTag();
	
								if (o == null) {
									Log.d("1111", "::::Tag null");
								} else {
									// The tag holds the photo's _id, which is matched against a
									// fresh safe-album cursor below.
									int pid = (int) v.getTag();
	
									final Intent intent = new Intent(HistoryActivity.this, ViewActivity.class);
									intent.putExtra("screen_id", Applications.ID_SCR_HIST);
	
									int position = 0;
									// Finds the clicked photo's index by linear scan, e.g. ids 7,
									// 3, 9 with pid 9 give position 2; an id that is not found
									// gives the cursor's count. The cursor is always closed.
									Cursor c = application.updateSafeAlbumPhoto();
									try {
										if (c != null) {
											c.moveToFirst();
	
											while (!c.isAfterLast()) {
												if (pid == c.getInt(c.getColumnIndex("_id")))
													break;
	
												position++;
												c.moveToNext();
											}
										}
									} finally {
										if (c != null)
											c.close();
									}
	
									intent.putExtra("photo_position", position);
	
									startActivity(intent);
									HistoryActivity.this.overridePendingTransition(0, 0);
	
									// Opening the viewer finishes this screen, so returning from
									// it builds a new HistoryActivity.
									clean();
									finish();
									System.gc();
								}
                            }
                        });
	
						// Decoded with the shared options, which use a sample size of 1, so each
						// thumbnail is read at full resolution.
						mBitmap = BitmapFactory.decodeFile(path, options);
						imgFrame.setImageBitmap(mBitmap);
						ret=true;
					}
				}
				else if(cursor.getColumnIndex("pht_date") == columnIndex)
				{	
					final TextView textPath = (TextView) view;
					view.setMinimumHeight(application.getRelativeY(DATE_HEADER_RELATIVE));
					
					textPath.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont*1.15f);
					
					// rIndex is the cell's position within its day, taken from the cursor row
					// position.
					int rIndex=relativeIndex(cursor.getPosition());
					
					final RelativeLayout rlParent = (RelativeLayout) textPath.getParent();
					
					final LinearLayout llBelowText = (LinearLayout) rlParent.findViewById(R.id.textPath2);
					final LinearLayout llBelowImage = (LinearLayout) rlParent.findViewById(R.id.textPath3);
					// The first three items of a day carry the header row, and rIndex % 3 then picks
					// which of the three header backgrounds this cell gets.
					final boolean isFirstLine = rIndex < 3;
					final boolean isLastLine = rIndex >= cursor.getInt(cursor.getColumnIndex("daily_photo_count"))-3;
					
					if(isFirstLine)
					{
						textPath.setVisibility(View.VISIBLE);
						textPath.setLayoutParams(layoutText);
						llBelowText.setMinimumHeight(dailyFirstLinePadding);
						
						// The extra space under the last line is reduced by bottomPadding, because
						// the image margin already adds that much.
						if(isLastLine)llBelowImage.setMinimumHeight(dailyLastLinePadding-bottomPadding);
						else llBelowImage.setMinimumHeight(0);
						
						int column=rIndex%3;
						
						if(column==0)
						{
							textPath.setBackgroundResource(R.drawable.hs_blank0);	
				
							// The date text goes only into the first column; a missing capture
							// date returns early with the header background set but no text.
							String capture_date = cursor.getString(cursor.getColumnIndex("pht_capturedate"));
							if (capture_date == null) {
								Log.d("1111", "!!!! CAPTURE DATE NULL MIGHT NOT HAPPEND !!!!");
								return true;
							}
							Date date  			= Utils.timestampToDate(capture_date);
							
							// The three leading spaces offset the date from the header's left
							// edge.
							textPath.setText("   "+application.getDateFormat().format(date));
							textPath.setGravity(Gravity.CENTER_VERTICAL);		
						}
						else if(column==1)
						{
							textPath.setBackgroundResource(R.drawable.hs_blank1);	
							textPath.setText("");
						}
						else 
						{
							textPath.setBackgroundResource(R.drawable.hs_blank2);	
							textPath.setText("");		
						}
						
						ret=true;
					}
					else
					{
						// Cells after the first line hide the header, and only the day's last line
						// keeps the extra bottom space.
						if(isLastLine)
						{
							textPath.setVisibility(View.GONE);
							llBelowText.setMinimumHeight(0);
							llBelowImage.setMinimumHeight(dailyLastLinePadding-bottomPadding);
							textPath.setLayoutParams(layoutText);
							textPath.setText("");
							ret=true;
						}
						else
						{
							textPath.setVisibility(View.GONE);
							llBelowText.setMinimumHeight(0);
							llBelowImage.setMinimumHeight(0);
							textPath.setLayoutParams(layoutText);
							textPath.setText("");
							ret=true;
						}
					}
				}
			}
			return ret;
		}
	};
}
