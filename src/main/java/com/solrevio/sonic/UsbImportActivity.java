/*
 * Imports pictures, video clips, fetal measurements and hospital details from a content.dat file
 * under the USB import path into the app's data manager, and shows progress while it runs.
 * onCreate builds the screen and checks that a valid fetus is selected, then schedules runImport,
 * which hands the file to a GatewayProtocol and registers a feedback object. The protocol reports
 * each item through handlePostEvent, which stores it and calls setRvcText, and
 * mDicomReceiveHandler then updates the count in the title and slides in a thumbnail. Status text
 * and dialogs go through dialogTextHandler and dialogHandler, and all three handlers drop messages
 * once isActivityAlive is false. Leaving the screen goes through move, which calls clean and then
 * finish.
 */
package com.solrevio.sonic;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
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

public class UsbImportActivity extends Activity {

	static final boolean doDeleteAfterProcessing = true;

	/**
	 * Base font size in pixels, taken from the application in onCreate. Every text size on this
	 * screen is a multiple of it, for example 1.25 times for the dialog title and 0.95 times for
	 * the menu.
	 */
	float mFont = 0f;

	private Applications application;
	ImageManager im = new ImageManager();

	SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMddHHmmss");

	TextView tvTitle = null;

	TextView tvSubTitle = null;
	TextView tvDicomStatus = null;

	MenuButtonGroup menu = null;

	CustomDialog dialog = null;

	LinearLayout connStatus = null;

	ImageView mImageView = null;
	GestureDetector mLastImageGestureDetector;
	LastImageListener mLastImageListener;

	GatewayProtocol dataTransferProtocol = null;
	GatewayProtocol.GatewayProtocolFeedBack dataTransferFeedback = null;
	BitmapFactory.Options opt = new BitmapFactory.Options();

	/**
	 * Counter shown in parentheses in the title. It is written only by setProgressCount, from the
	 * arg1 that setRvcText sends.
	 */
	int mLastNetworkState = -1;

	boolean hasValidInfo = false;

	String mProgressTitle = "";

	boolean isReadyForNetworkConn = true;

	/**
	 * Navigation guard. onResume sets it true, and onPause or the first handled menu click sets it
	 * false, so a second click before the next resume opens no second screen.
	 */
	boolean isReady = false;
	/**
	 * Shared by all three handlers. Once onBackPressed, onDestroy or clean sets it false, messages
	 * still in the queue are ignored and no longer touch views that may already be null.
	 */
	boolean isActivityAlive = true;

	/**
	 * Item counter for the import. It is passed to setRvcText, increases after each stored
	 * picture, clip or measurement set, and goes back to 1 in onStop.
	 */
	int current = 1;
	int total = 0;

	int mProgressCount = 0;

	/**
	 * Turns setRvcText messages into screen updates: arg1 is the item index or a signal code, arg2
	 * the total, and the "msg" string is an optional image path. Only -1 paired with a null path
	 * and a -1 total changes the subtitle. -100 restores the receive title, -2 opens the no-space
	 * dialog, and any value of 0 or more becomes the title count.
	 */
	Handler mDicomReceiveHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (isActivityAlive == false) {
				return;
			}

			String sPath = msg.getData().getString("msg");
			int aCurrent = msg.arg1;
			int aMax = msg.arg2;

			if (sPath == null && aCurrent == -1 && aMax == -1) {
				tvSubTitle.setText(UsbImportActivity.this.getResources()
						.getString(R.string.dc_sr_rcv));
			} else {
				if (aCurrent == -100) {
					Log.d("network", "data transfer complete");
					UsbImportActivity.this.setTitle(UsbImportActivity.this
							.getResources().getString(R.string.dc_title));
				}
				if (aCurrent == -2) {
					showDialog(DLG_NO_DEVICE_SPACE);
				} else {
					if (aCurrent >= 0)
						setProgressCount(aCurrent);
					Log.d("network", "progress complete : " + current + " "
							+ total);
					if (sPath != null) {
						// Java's split drops trailing empty strings, so a path like "a|" splits
						// into one part and keeps its '|'.
						if (sPath.contains("|")) { // only the first part of a
													// '|'-separated path is used
							String[] paths = sPath.split("\\|");
							if (paths.length >= 2) {
								sPath = paths[0];
							}
						}

						// !!todo 아래 부분을 다른 스레드에서
						File file = new File(sPath);
						if (file != null && file.exists()) {
							// opt is set to a sample size of 2, so the bitmap is decoded at half
							// the width and half the height, a quarter of the pixels, before it is
							// scaled to the 128 by 96 thumbnail.
							Bitmap bitmap = BitmapFactory.decodeFile(sPath,
									opt);

							if (bitmap != null) {
								Bitmap scaledimg = ImageUtilities
										.scaleAndFrame(bitmap, 128, 96);
								if (scaledimg != null) {
									// The full decode is recycled only when scaling succeeded. The
									// scaled copy is recycled after rotateAndFrame has made the
									// bitmap that the view shows.
									bitmap.recycle();
									Bitmap rotateFrame = ImageUtilities
											.rotateAndFrame(scaledimg);
									if (rotateFrame != null) {
										mImageView.setImageBitmap(rotateFrame);
									}
									scaledimg.recycle();
								}
							}

							// 임의의 X축 에니메이션 적용
							Random dice = new Random();
							// nextInt(100) gives 0 to 99, so the thumbnail stops somewhere between
							// x = -25 and x = 74 after sliding in from x = -400.
							int toXValue = dice.nextInt(100) - 20 - 5;

							TranslateAnimation clip = new TranslateAnimation(-400,
									toXValue, 0, 0);
							clip.setInterpolator(new DecelerateInterpolator());
							clip.setDuration(300);
							clip.setFillAfter(true);
							mImageView.startAnimation(clip);
						}
						super.handleMessage(msg);
					}
				}
			}
		}
	};

	Handler dialogTextHandler = null;

	/**
	 * Dialog ids passed to showDialog and removeDialog, either directly or through
	 * showDialogFromThread, and matched in onCreateDialog.
	 */
	static final int DLG_QUIT = 0;

	static final int DLG_NO_DEVICE_SPACE = 12;
	static final int DLG_ADD_FETUS = 10;
	static final int DLG_DATA_SIZE_ZERO = 17;

	static final int DLG_AUTO_CONNECTION = 20;
	static final int DLG_NO_DATA_FILE = 21;

	/**
	 * Posted with a 100 ms delay on a Handler made in onCreate, so runImport runs on the main
	 * thread after onCreate has returned.
	 */
	private Runnable mActivateImport = new Runnable() {
		public void run() {
			runImport();
		}
	};

	/**
	 * Puts the request into a message instead of calling showDialog, so the dialog opens when
	 * dialogHandler processes it on the thread that owns that handler.
	 */
	public void showDialogFromThread(int dialogID) {
		Message m = Message.obtain();
		Bundle bundle = new Bundle();
		bundle.putBoolean("show", true);
		bundle.putInt("dlg_id", dialogID);
		bundle.putString("type", "popup");
		m.setData(bundle);
		dialogHandler.sendMessage(m);
	}

	private Handler dialogHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (isActivityAlive == false) {
				return;
			}

			Bundle bundle = msg.getData();
			boolean show = bundle.getBoolean("show");
			int dlgId = bundle.getInt("dlg_id");

			// Only messages of type "popup" are acted on. A show flag of false removes the dialog
			// instead of showing it.
			boolean isPopup = bundle.getString("type").equalsIgnoreCase(
					"popup");
			if (isPopup) {
				if (show) {
					UsbImportActivity.this.showDialog(dlgId);
				} else {
					UsbImportActivity.this.removeDialog(dlgId);
				}
			}
		}
	};

	public static final int ACTION_OK = 0;
	public static final int ACTION_CANCEL = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("1111", "onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dicom);
		isActivityAlive = true;

		application = (Applications) getApplication();
		mFont = application.getFontPx();

		menu = (MenuButtonGroup) findViewById(R.id.menugroup_di);
		menu.setActionListenable(true);
		// Menu text is 95% of the base font. The selected tab is set to the settings tab before
		// the listener is attached.
		menu.changeLayout(R.layout.menu_mn_norm, (int) (mFont * 0.95));
		application.menuIndex = Applications.TAB_SETTING;
		menu.setUniqueFocus(application.menuIndex);
		menu.setOnMenuButtonGroupListener(new OnMenuButtonGroupListener() {

			public void onMenuClicked(View sender, int id, boolean changed) {
				// Quit always opens the confirmation dialog. Other tabs update menuIndex even when
				// isReady is false, but they navigate only when it is true.
				if (id == Applications.TAB_QUIT) { // HOME
					showDialog(DLG_QUIT);
				} else {
					application.menuIndex = id;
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

		tvTitle = (TextView) findViewById(R.id.title_di);
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont * Applications.FONT_WEIGHT_TITLE);
		tvTitle.setText(R.string.cf_category_usb);
		polishUi();

		// Applies to the thumbnail decode in mDicomReceiveHandler only. The bitmaps decoded in
		// handlePostEvent do not use opt.
		opt.inSampleSize = 2;

		tvTitle = (TextView) findViewById(R.id.dialog_title);
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont * 1.25f);
		tvTitle.setText(getResources().getString(R.string.dc_title_wait));

		tvSubTitle = (TextView) findViewById(R.id.dialog_subtitle);
		tvSubTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont * 1f);
		LinearLayout.LayoutParams tvParam = (LinearLayout.LayoutParams) tvSubTitle
				.getLayoutParams();
		// Sizes come from screen height. With a height of 800 the status icon is 44 px square (800
		// × 0.056 = 44.8), its left margin is 8 px, and the subtitle margins are 8 px left and 17
		// px right.
		tvParam.setMargins((int) (application.scrHeight * 0.056 * 0.2), 0,
				(int) (application.scrHeight * 0.056 * 0.2 * 2), 0);
		tvSubTitle.setLayoutParams(tvParam);

		tvDicomStatus = (TextView) findViewById(R.id.dialog_dicom_status);

		LinearLayout titleWrapper = (LinearLayout) findViewById(R.id.dialog_title_wrapper);
		// The title bar is 7.6% of screen height, for example 60 px on an 800 px screen.
		titleWrapper.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				(int) (application.scrHeight * 0.076)));

		connStatus = (LinearLayout) findViewById(R.id.wifi_dicom);
		RelativeLayout.LayoutParams statusParams = new RelativeLayout.LayoutParams(
				(int) (application.scrHeight * 0.056), (int) (application.scrHeight * 0.056));
		statusParams.setMargins((int) (application.scrHeight * 0.056 * 0.2), 0, 0, 0);
		connStatus.setLayoutParams(statusParams);

		mImageView = (ImageView) findViewById(R.id.imageview_dicom);
		mLastImageListener = new LastImageListener();
		mLastImageGestureDetector = new GestureDetector(mLastImageListener);

		// Taps on the thumbnail reach the gesture detector only when the dialog title shows the
		// completion text that finished() sets. Before that every event is consumed, so a tap
		// cannot leave the screen during an import.
		mImageView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (tvTitle
						.getText()
						.toString()
						.equals(UsbImportActivity.this.getResources().getString(
								R.string.dc_title_complete)) == true) {
					if (mLastImageGestureDetector.onTouchEvent(event) == true) {
						return false;
					} else {
						return true;
					}
				} else {
					return true;
				}
			}
		});

		// Sets the dialog title and the status line together from the "title" and "text" keys.
		// receive() and finished() on the feedback object fill these keys.
		dialogTextHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (isActivityAlive == false) {
					return;
				}

				UsbImportActivity.this.tvTitle.setText(msg.getData().getString(
						"title"));
				UsbImportActivity.this.tvDicomStatus.setText(msg.getData()
						.getString("text"));
			}
		};

		// Import starts only if the fetus list exists, is not empty and the selected index is
		// inside it. For example, with two fetuses and index 2 the check fails and the add-fetus
		// dialog opens instead.
		ArrayList<FetusData> fetuses = application.getFetusDataList();
		if (fetuses == null) {
			hasValidInfo = false;
		} else if (fetuses.size() <= 0) {
			hasValidInfo = false;
		} else {
			int index = application.getFetusPropIndex();
			if (index >= 0 && index < fetuses.size()) {
				hasValidInfo = true;
			} else {
				hasValidInfo = false;
			}
		}

		if (hasValidInfo == false) {
			showDialog(DLG_ADD_FETUS);
			isReadyForNetworkConn = false;
			connStatus
					.setBackgroundResource(R.drawable.stat_sys_tether_wifi_off);
		} else {
			if (isReadyForNetworkConn == true) {
				// start the import after a short delay
				Handler h = new Handler();
				h.postDelayed(mActivateImport, 100);
			}
		}
	}

	/**
	 * Stores the count and then calls setTitle(null), which shows the receive label followed by
	 * the count.
	 */
	private void setProgressCount(int count) {
		mProgressCount = count;
		setTitle(null);
	}

	/**
	 * This String overload is more specific than Activity.setTitle(CharSequence), so calls with a
	 * String come here. With null it shows "label(n)". With a text it also stores mProgressTitle
	 * and adds "(n) " only when the count is above 0.
	 */
	private void setTitle(String text) {
		String title = getResources().getString(R.string.dc_rcv);

		if (text == null) {
			tvTitle.setText(title + "(" + mProgressCount + ")");
		} else {
			mProgressTitle = text;
			if (mProgressCount > 0)
				tvTitle.setText(text + "(" + mProgressCount + ") ");
			else
				tvTitle.setText(text);
		}
	}

	@Override
	public void onBackPressed() {
		// Stops the transfer before leaving, so no further feedback arrives for this screen.
		if (dataTransferProtocol != null)
			dataTransferProtocol.stop();
		isActivityAlive = false;
		move(SettingActivity.class);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		// Stopping the protocol here ends the transfer whenever the screen is no longer visible.
		// Resetting the counter makes a later import count from 1 again.
		if (dataTransferProtocol != null) {
			dataTransferProtocol.stop();
		}
		current = 1;
		super.onStop();
	}

	protected void onResume() {
		Intent intent = getIntent();
		Log.d("network", "resume, intent tostring : " + intent.toString());
		super.onResume();

		isReady = true;
	}

	protected void onPause() {
		isReady = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (dataTransferProtocol != null) {
			dataTransferProtocol.stop();
		}
		dialog = null;
		isActivityAlive = false;
		super.onDestroy();
	}

	/**
	 * Returns false and queues the no-data dialog when content.dat cannot be opened. Otherwise it
	 * wires the feedback object, starts the receive thread and returns true, and the items arrive
	 * later through the feedback methods.
	 */
	private boolean runImport() {
		dataTransferProtocol = new GatewayProtocol();
		try {
			dataTransferProtocol.is = new FileInputStream(
					Applications.PATH_USB_IMPORT + "content.dat");
			// The stream is only read from content.dat. Nothing is written back, so there is no
			// output stream.
			dataTransferProtocol.out = null;
		} catch (FileNotFoundException e) {
			e.printStackTrace();

			showDialogFromThread(DLG_NO_DATA_FILE);
			return false;
		}

		showDialog(DLG_AUTO_CONNECTION);

		Log.d("1111", "activateImport");

		// This passes a resource id, so it calls Activity.setTitle(int), not the private String
		// overload that updates the dialog title.
		UsbImportActivity.this.setTitle(R.string.cf_category_usb);

		dataTransferProtocol.setContext(getApplicationContext());

		dataTransferFeedback = new GatewayProtocol.GatewayProtocolFeedBack() {
			public void receive(String msg) {
				Message m = Message.obtain();
				Bundle bundle = new Bundle();
				bundle.putString(
						"title",
						UsbImportActivity.this.getResources().getString(
								R.string.dc_rcv)
								+ "("
								+ mProgressCount
								+ ") "
						);
				bundle.putString("text", msg);
				m.setData(bundle);
				dialogTextHandler.sendMessage(m);
			}

			// Each item is parsed for its content date first. A ParseException returns before
			// anything is stored or counted, so the item is skipped and the counter does not
			// change.
			public void handlePostEvent(int type, String filePath,
					String sContentDate, String sSendDate) {
				Log.d("network", "==== type ==== " + type
						+ "==== file path ====" + filePath + " " + sContentDate.toString());

				if (filePath != null) {

					Date contentDate = null;

					try {

						// The last three characters are cut off to fit the 14-character
						// yyyyMMddHHmmss pattern. For example, a 17-character value becomes 14
						// characters.
						String sNewDate = sContentDate.substring(0,sContentDate.length() - 3);
						contentDate = dateformat.parse(sNewDate);
					} catch (ParseException e) {
						Log.d("1111", "mpeg info content data parse exception:"+e.toString());
						return;
					}

					if (type == GatewayProtocol.GATEWAY_DATA_TYPE_JPEG) { // JPEG
						Bitmap bitmap = BitmapFactory.decodeFile(filePath);
						if (bitmap != null) {
							// The picture is stored with the current time as one date and the
							// parsed content date as the other. The id that comes back is used to
							// look up the stored photo path, and the thumbnail is loaded from that
							// path.
							long id = application.getDataManager()
									.addSingleFrameImage(bitmap, DataManager.SOURCE_TYPE_GATEWAY, DataManager.STORE_TYPE_ALBUM,
											Calendar.getInstance().getTime(), contentDate);
							String btmPath = application.getDataManager()
									.queryPhotoFilePath((int) id);
							
							Log.d("1111",">>>>> GATEWAY_DATA_TYPE_JPEG");
							setRvcText(btmPath,current,total);
							
							if (bitmap != null) {
								bitmap.recycle();
							}
							

							// Counted only when the file decoded to a bitmap. A file that fails to
							// decode is skipped without being counted.
							current++;
						}
					} else if (type == GatewayProtocol.GATEWAY_DATA_TYPE_H264) { // H264
						System.gc();
						
						Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(
								filePath, MediaStore.Video.Thumbnails.MINI_KIND);
						// The video thumbnail gets a mark from the data manager. It is then stored
						// as a multi-frame item that points to the clip's file path.
						bitmap = application.getDataManager().addVideoMark(
								bitmap);
						long id = application
								.getDataManager()
								.addMultiFrameImage(
										bitmap,
										filePath,
										DataManager.SOURCE_TYPE_GATEWAY_CINE,
										DataManager.STORE_TYPE_ALBUM,
										Calendar.getInstance()
												.getTime(),
										contentDate);
						String btmPath = application.getDataManager()
								.queryPhotoFilePath((int) id);
						
						Log.d("1111",">>>>> GATEWAY_DATA_TYPE_H264");

						setRvcText(btmPath,current,total);
						
						bitmap.recycle();

						current++;
					} else if (type == GatewayProtocol.GATEWAY_DATA_TYPE_MEASURE) { // measure
						if (contentDate != null) {
							Log.d("1111",">>>>> GATEWAY_DATA_TYPE_MEASURE");
							
							ArrayList<MeasureFetus> mfs = null;
							
							try {
								mfs = parseFile2MeasureFetus(filePath);
							} catch (IOException e) {
								Log.d("1111","parseFile2MeasureFetus : IOException exception"+e.toString());
								
							}

							// mfs is null only after an IOException. In that case nothing is
							// stored, but the item is still counted. The -1/-1 call makes
							// mDicomReceiveHandler show the receive subtitle.
							if (mfs != null) {
								setRvcText(null, -1, -1);
								application.storeMeasureFetus(mfs,	contentDate);
							}

							current++;
						}
					} else if (type == GatewayProtocol.GATEWAY_DATA_TYPE_HOSPITAL) { // hospital
						String[] infos = null;
						try {
							infos = parseFile2HospitalInfo(filePath);
						} catch (IOException e) {
							Log.d("1111","parseFile2HospitalInfo exception :"+e.toString());
							return;
						}
						Log.d("1111",">>>>> GATEWAY_DATA_TYPE_HOSPITAL");
						Log.d("1111","Hospital info inserted:"+infos[0]+":"+infos[1]+":"+infos[2]+"");
						// The three strings are saved in the order the file lists them. A slot
						// stays null when its zero terminator is missing.
						application.setHospitalInfo(infos[0],infos[1],infos[2]);
					}
				}
			}

			// After a completion message, the input stream is closed and content.dat is deleted,
			// so the same data is not imported again on the next visit. A failed delete is only
			// logged.
			public void finished(int count) {
				Message m = Message.obtain();
				Bundle bundle = new Bundle();
				bundle.putString(
						"title",
						UsbImportActivity.this.getResources().getString(
								R.string.dc_title_complete));
				bundle.putString("text", "");
				
				m.setData(bundle);
				dialogTextHandler.sendMessage(m);
				
				try {
					dataTransferProtocol.is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				File srcFile = new File(Applications.PATH_USB_IMPORT
						+ "content.dat");
				if (srcFile != null && srcFile.exists()) {
					if (srcFile.delete() == false) {
						Log.d("1111", "Fail to delete content file.");
					}
				}
			}

			public void progress(int current, int total) {
				Log.d("network", "data receive progress : " + current + "/"
						+ total);
				if (current == -1) {
					UsbImportActivity.this.removeDialog(DLG_DATA_SIZE_ZERO);
				}
				// A total of 0 opens the zero-data dialog. When total is above 1, the item at
				// index total - 1 sends the -100 signal, for example current 4 of total 5. A total
				// of 1 never sends it.
				if (total == 0) {
					// 데이터 사이즈 0에 관한 메시지
					Log.d("network", "no data");
					showDialogFromThread(DLG_DATA_SIZE_ZERO);
				} else if (total > 1 && current == (total - 1)) {
					// 전송 완료에 관한 메시지
					Log.d("network", "total : " + total + " current : "
							+ current);
					setRvcText(null, -100, 0);
				}
			}

			public void connectionDropped() {
			}

			public void onLackOfStorage() {
				showDialogFromThread(DLG_NO_DEVICE_SPACE);
			}
		};

		dataTransferProtocol.setEventListner(dataTransferFeedback);
		dataTransferProtocol.activateReceiveThread();

		removeDialog(DLG_AUTO_CONNECTION);

		return true;
	}
	
	
	// Splits the file into zero-terminated UTF-8 strings.
	public static String[] parseFile2HospitalInfo(String filePath) throws IOException{
		String[] hospitalInfos = new  String[3];
		File file = new File(filePath);
		if( file == null || file.exists() != true ) {
			throw new FileNotFoundException();
		}
		
		int fileLen = (int) file.length();
		
		FileInputStream is = null;
		try {
			is = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		byte[] buf = new byte[fileLen];
		try {
			int confirmSize = is.read(buf, 0, fileLen);
			if( confirmSize != fileLen ) return hospitalInfos;
		} catch( IOException e ) {
			e.printStackTrace();
		} finally {
			is.close();
		}

		// itemLen is one more than the length of the current string at each terminator. It is
		// reset to 0 and then incremented, so the next string starts from a count of 1.
		int itemLen = 1;
		int lastIndex = 0;
		int dataItr = 0;

		for( int i = 0; i < fileLen && dataItr < hospitalInfos.length; i++ ) {

			if( buf[i] == 0 ) {
                                // UTF-8
				String str = new String(buf, lastIndex, (itemLen-1),"UTF-8");
				lastIndex = i + 1;

				hospitalInfos[dataItr] = str;

				itemLen = 0;
				dataItr++;
			}
			itemLen++;
		}

		return hospitalInfos;

	}

	// Reads EFW, FL and HC values for four fetuses as unsigned shorts.
	public static ArrayList<MeasureFetus> parseFile2MeasureFetus(String filePath) throws IOException{

		ArrayList<MeasureFetus> measures = new ArrayList<MeasureFetus>();
		measures.add(new MeasureFetus("1"));
		measures.add(new MeasureFetus("2"));
		measures.add(new MeasureFetus("3"));
		measures.add(new MeasureFetus("4"));
		
		File file = new File(filePath);
		if( file == null || file.exists() != true ) {
			throw new FileNotFoundException();
		}

		// 24 bytes = 4 fetuses × 3 values × 2 bytes each.
		final int length = 24;

		FileInputStream is = new FileInputStream(file);
		byte[] buf = new byte[length];
		try {
			int confirmSize = is.read(buf, 0, length);
			
			if( confirmSize == length ) {
																
				for( int i = 0; i < 4; i++ ) {
					for( int j = 0; j < 3; j++ ) {
						// Offset of value j for fetus i. For example, fetus 2's femur length (i =
						// 1, j = 1) starts at byte (3 + 1) × 2 = 8.
						int parseNum = GatewayProtocol.parseUnsignedShort(buf, (i*3+j)*2);
						
						if( j == 0 ) {
							Log.d("1111","parseNum efw : "+parseNum);
							
							// A raw 0 means the value is absent. The field is set to null instead
							// of "0.0", and continue moves on to the next value.
							if( parseNum == 0 ) // does not have data.
							{
								measures.get(i).weight = null;
								continue;
							}
							
							MeasureFetus.Value value = new MeasureFetus.Value();
							// The raw number is multiplied by the float factor, so 1200 becomes
							// the string "1200.0" in grams.
							value.value = ""+(parseNum*EFW_WEIGTH);
							value.unit = "g";
							measures.get(i).weight = value;
						}
						else if( j == 1 ) {
							Log.d("1111","parseNum fl : "+parseNum);
							
							if( parseNum == 0 ) // does not have data.
							{
								measures.get(i).femurLength = null;
								continue;
							}
							
							MeasureFetus.Value value = new MeasureFetus.Value();
							// Femur length is stored in hundredths of a centimetre, so a raw 350
							// becomes about 3.5 cm.
							value.value = ""+(parseNum*FL_WEIGTH);
							value.unit = "cm";
							measures.get(i).femurLength = value;
														
						}
						else if( j == 2 ) {
							Log.d("1111","parseNum hc : "+parseNum);
							
							if( parseNum == 0 ) // does not have data.
							{
								measures.get(i).headCircumference = null;
								continue;

							}
							
							MeasureFetus.Value value = new MeasureFetus.Value();
							value.value = ""+(parseNum*HC_WEIGTH);
							value.unit = "cm";
							measures.get(i).headCircumference = value;
							
						}						
					}
				}
			}
			
		} catch(IOException e) {
			throw e;
		} finally {
			is.close();
		}

		return measures;
	}


	/**
	 * Posts to mDicomReceiveHandler instead of changing views directly. After clean() sets the
	 * handler to null, calls do nothing.
	 */
	public void setRvcText(String path, int current, int total) {
		if( mDicomReceiveHandler != null ) {
			Message msg = mDicomReceiveHandler.obtainMessage(0);
			msg.arg1 = current;
			msg.arg2 = total;
			Bundle bundle = new Bundle();
			bundle.putString("msg", path);
			msg.setData(bundle);
			mDicomReceiveHandler.sendMessage(msg);
		}
	}

	/**
	 * Factors that turn raw unsigned shorts into display units: grams for estimated weight, and
	 * hundredths of a centimetre for femur length and head circumference.
	 */
	public final static float EFW_WEIGTH =	1.0f;
	public final static float FL_WEIGTH  =	0.01f;
	public final static float HC_WEIGTH  =	0.01f;

	private void polishUi() {
	}

	/**
	 * With null no new screen starts, which exit() relies on. Either way the views are released by
	 * clean() and the activity finishes, and the transition animation is turned off.
	 */
	private void move(Class klass) {
		if (klass != null) {
			Intent intent = new Intent(this, klass);
			startActivity(intent);
			overridePendingTransition(0, 0);
		}
		clean();
		finish();
		System.gc();
	}

	/**
	 * Recycles the bitmap on screen and drops view references. After this, the view fields are
	 * null, setRvcText no longer sends anything and the handlers drop messages still queued.
	 */
	protected void clean() {
		isActivityAlive = false;
		mDicomReceiveHandler = null;

		tvTitle = null;
		menu = null;
		connStatus = null;
		opt = null;
		
		if( mImageView != null ) {
			if( mImageView.getDrawable() != null ) {
				// ImageView.setImageBitmap wraps the bitmap in a BitmapDrawable, so the cast
				// matches what mDicomReceiveHandler set.
				if( ((BitmapDrawable) mImageView.getDrawable()).getBitmap() != null) {
					((BitmapDrawable) mImageView.getDrawable()).getBitmap()
									.recycle();
				}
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
	 * Each dismiss listener reads the CustomDialog it dismisses, and does nothing once the
	 * dialog field is null.
	 */
	protected Dialog onCreateDialog(int id) {
		if (id == DLG_QUIT) {
			dialog = new CustomDialog(this, R.style.MyDialogTheme);
			dialog.setOnDismissListener(new OnDismissListener() {
				public void onDismiss(DialogInterface interf) {
					if (dialog != null) {
						// OK opens the quit path through exit(). Any other button only moves the
						// menu focus back to the current tab.
						if (((CustomDialog) interf).buttonState == CustomDialog.BUTTON_OK) {
							if (menu != null)
								menu.setUniqueFocus(Applications.TAB_QUIT);
							exit();
						} else if (menu != null) {
							menu.setUniqueFocus(application.menuIndex);
						}
					}
				}
			});
			return dialog;
		} else if (id == DLG_ADD_FETUS) {
			dialog = new CustomDialog(this, R.style.MyDialogTheme);
			dialog.setMode(CustomDialog.MODE_ONLY_OK);
			dialog.setText(getResources()
					.getString(R.string.dlg_registerfetus));
			dialog.setOnDismissListener(new OnDismissListener() {
				public void onDismiss(DialogInterface interf) {
					if (dialog != null) {
						// Dismissing the add-fetus dialog always leads to the fetus editor,
						// because this screen cannot import without a selected fetus.
						UsbImportActivity.this.move(FetusEditActivity.class);
					}
				}
			});
			return dialog;
		} else if (id == DLG_NO_DEVICE_SPACE) {
			dialog = new CustomDialog(this, R.style.MyDialogTheme);
			dialog.setMode(CustomDialog.MODE_ONLY_OK);
			dialog.setText(getResources().getString(R.string.mn_nodisk));
			dialog.setOnDismissListener(new OnDismissListener() {
				public void onDismiss(DialogInterface interf) {
					if (dialog != null && ((CustomDialog) interf).buttonState == CustomDialog.BUTTON_OK) {
						UsbImportActivity.this.onBackPressed();
					}
				}
			});
			return dialog;
		} else if (id == DLG_DATA_SIZE_ZERO) {
			dialog = new CustomDialog(this, R.style.MyDialogTheme);
			dialog.setMode(CustomDialog.MODE_ONLY_OK);
			dialog.setText(getResources().getString(
					R.string.dc_err_tcp_zero_data));
			dialog.setOnDismissListener(new OnDismissListener() {
				public void onDismiss(DialogInterface interf) {
					if (dialog != null && ((CustomDialog) interf).buttonState == CustomDialog.BUTTON_OK) {
						UsbImportActivity.this.onBackPressed();
					}
				}
			});
			return dialog;
		} else if (id == DLG_NO_DATA_FILE) {
			dialog = new CustomDialog(this, R.style.MyDialogTheme);
			dialog.setMode(CustomDialog.MODE_ONLY_OK);
			dialog.setText(getResources().getString(
					R.string.dc_err_tcp_zero_data));
			dialog.setOnDismissListener(new OnDismissListener() {
				public void onDismiss(DialogInterface interf) {
					// Both buttons lead to onBackPressed, so a missing data file always returns to
					// the settings screen.
					if (dialog != null) {
						if (((CustomDialog) interf).buttonState == CustomDialog.BUTTON_OK) {
							UsbImportActivity.this.onBackPressed();
						} else {
							UsbImportActivity.this.onBackPressed();
						}
					}
				}
			});
			return dialog;
		} else {
			return super.onCreateDialog(id);
		}
	}

	private void exit() {
		// move(null) releases this screen and finishes it without opening another one. The
		// application is then released, and a restart of the splash screen is scheduled before the
		// process ends.
		move(null);
		application.release();
		Log.d("1111", "UsbImport");

		// schedule a restart of the splash screen in the background, then kill the process
		Intent intent = new Intent(this, SplashActivity.class);
		intent.putExtra("request-background", true);
		PendingIntent pendingIntent = PendingIntent.getActivity(
				getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + Applications.INTERVAL_RESTART, pendingIntent);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Listens for gestures on the last thumbnail. The touch listener feeds it only after the
	 * import completes, and a confirmed single tap opens the history screen.
	 */
	public class LastImageListener extends SimpleOnGestureListener {

		public boolean onSingleTapConfirmed(MotionEvent e) {
			UsbImportActivity.this.move(HistoryActivity.class);
			return super.onSingleTapConfirmed(e);
		}
	}
}
