/*
 * Runs a backup export on a worker thread and shows its progress, then lets the user leave through
 * the tab menu or the back key. onCreate sets up the title, the menu and the three dialog text
 * views, then starts a thread that calls runExport. runExport hands BackupExport a feedback object
 * whose callbacks run on that thread. They forward titles, messages, byte counts and error codes
 * to the request methods. Each request method packs its value into a Bundle and posts it to a
 * Handler, which updates a view on the main thread while isActivityAlive is true. move starts the
 * target screen, calls clean and finishes this one; onStop and onBackPressed cancel a running
 * export.
 */
package com.solrevio.sonic;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrevio.dicomservice.BackupExport;
import com.solrevio.widget.CustomDialog;
import com.solrevio.widget.MenuButtonGroup;
import com.solrevio.widget.OnMenuButtonGroupListener;

public class BackupExportActivity extends Activity
{
	//////////////////////////////////////////////////////////////////////////////////
	// define
	//////////////////////////////////////////////////////////////////////////////////
	public static final int ACTION_OK		= 0;
	public static final int ACTION_CANCEL	= ACTION_OK + 1;

	//////////////////////////////////////////////////////////////////////////////////
	// define
	//////////////////////////////////////////////////////////////////////////////////
	static final boolean doDeleteAfterProcessing = true;

	//////////////////////////////////////////////////////////////////////////////////
	// global variable
	//////////////////////////////////////////////////////////////////////////////////
	private Applications application;
	/**
	 * Font size in pixels from the application; the title, the dialog texts and the menu layout
	 * are all sized as multiples of it.
	 */
	float mFont = 0.f;
	TextView tvTitle = null;

	TextView tvDialogTitle 		= null;
	TextView tvDialogSubTitle 	= null;
	TextView tvDialogStatus 	= null;

	MenuButtonGroup menu = null;
	CustomDialog dialog = null;

	BackupExport dataTransferProtocol = null;
	BackupExport.BackupExportFeedBack dataTransferProtocolFeedback = null;

	/**
	 * Checked once in onCreate; it starts true and nothing in this class clears it, so each
	 * onCreate starts an export thread.
	 */
	boolean isReadyForExport = true;
	/**
	 * True only between onResume and onPause. A menu click acts only while it is set and clears it
	 * at once, so a second tap cannot start a second move.
	 */
	boolean isReady = false;
	/**
	 * Cleared by onBackPressed, clean and onDestroy; each Handler below checks it so that messages
	 * still queued after the views are released do nothing.
	 */
	boolean isActivityAlive = true;

	//////////////////////////////////////////////////////////////////////////////////
	// for thread
	//////////////////////////////////////////////////////////////////////////////////
	Thread thread;	// runs the export

	//////////////////////////////////////////////////////////////////////////////////
	// handler
	//////////////////////////////////////////////////////////////////////////////////

	// for title
	private Handler dialogTitleHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Runs on the main thread, because the Handler was created there while the activity
			// was constructed; the worker thread reaches it only through requestUpdateDialogTitle.
			if (isActivityAlive)
			{
				tvDialogTitle.setText(msg.getData().getString("title"));
			}
		}
	};

	// for status
	private Handler dialogStatusHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (isActivityAlive)
			{
				tvDialogStatus.setText(msg.getData().getString("text"));
			}
		}
	};

	// for subtitle
	private Handler dialogSubTitleHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (isActivityAlive)
			{
				Log.d("backup", "BackupExportActivity : dialogSubTitleHandler :" + msg.getData().getString("text"));
				tvDialogSubTitle.setText(msg.getData().getString("text"));
			}
		}
	};

	// for dialog
	private Handler dialogHandler = new Handler()
	{
		@Override 
		public void handleMessage(Message msg)
		{
			if (isActivityAlive)
			{
				Bundle bundle = msg.getData();
				// The error code doubles as the dialog id. showDialog calls onCreateDialog with it
				// the first time and reuses that dialog later, while removeDialog drops the cached
				// one.
				boolean show = bundle.getBoolean("show");
				int	errorCode = bundle.getInt("errorCode");

				if (show)
				{
					showDialog(errorCode);
				}
				else
				{
					removeDialog(errorCode);
				}
			}
		}
	};

	// for runable
	private Runnable mActivateExport = new Runnable()
	{
		// The menu stays deactivated while runExport blocks, and onBackPressed acts only on an
		// activated menu, so back is ignored until the export returns. The menu is switched on the
		// UI thread, and not once clean() has dropped it.
		public void run()
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					if (menu != null) menu.setActivated(false);
				}
			});
			runExport();
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					if (menu != null) menu.setActivated(true);
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d("1111", "onCreate");
		Log.d("devtag", "onCreate");
		// Must come before setContentView, or the window feature request throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.export);
		isActivityAlive = true;
		application = (Applications) getApplication();
		mFont = application.getFontPx();

		// title, menu
		menu = (MenuButtonGroup) this.findViewById(R.id.menugroup_di);
		menu.setActionListenable(true);
		menu.changeLayout(R.layout.menu_mn_norm, (int) (mFont * 0.95));
		// Focuses the settings tab each time this screen is created.
		application.menuIndex = Applications.TAB_SETTING;
		menu.setUniqueFocus(application.menuIndex);
		menu.setOnMenuButtonGroupListener(new OnMenuButtonGroupListener()
		{
			@Override
			public void onMenuClicked(View sender, int id, boolean isExclusive)
			{
				// The clicked id is stored even when isReady is false and no move follows.
				application.menuIndex = id;
				if (isReady)
				{
					isReady = false;
					switch(id)
					{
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
						default:
							break;
					}
				}
			}
		});

		// font
		tvTitle = (TextView) findViewById(R.id.title_di);
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont * Applications.FONT_WEIGHT_TITLE);
		tvTitle.setText(Applications.getInstance().getResources().getString(R.string.exportactivity_export));

		// dialog title
		tvDialogTitle = (TextView) findViewById(R.id.dialog_title);
		tvDialogTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont * 1.25f);
		tvDialogTitle.setText(getResources().getString(R.string.dc_title_wait));

		// dialog subtitle
		tvDialogSubTitle = (TextView) findViewById(R.id.dialog_subtitle);
		tvDialogSubTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont * 0.85f);
		LinearLayout.LayoutParams tvParam = (LinearLayout.LayoutParams) tvDialogSubTitle.getLayoutParams();

		// The left margin is 1.12% of the screen height and the right margin is twice that; on a
		// 1000 px height, (int) gives 11 and 22 px.
		tvParam.setMargins(((int)(application.scrHeight * 0.056 * 0.2)), 0, ((int)(application.scrHeight * 0.056 * 0.2 * 2)), 0);
		tvDialogSubTitle.setLayoutParams(tvParam);

		// dialog staus
		tvDialogStatus = (TextView) findViewById(R.id.dialog_dicom_status);
		tvDialogStatus.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont * 1.0f);

		LinearLayout ll = (LinearLayout) findViewById(R.id.dialog_title_wrapper);
		// The title wrapper takes the full width and 7.6% of the screen height, which is 76 px on
		// a 1000 px screen.
		ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) ((application.scrHeight * 0.076))));

		if (isReadyForExport)
		{
			// Started last, after every view that the feedback callbacks update has been looked
			// up.
			thread = new Thread(null, mActivateExport, "mActivateExport");
			thread.start();
		}
	}

	@Override
	public void onBackPressed()
	{
		if (menu.isActivated())
		{
			// Null until the worker thread reaches runExport, so there may be nothing to cancel
			// yet.
			if(dataTransferProtocol != null)
			{
				dataTransferProtocol.cancel();
			}
			// Cleared before move so that queued progress or dialog messages are ignored while the
			// screens switch.
			isActivityAlive = false;
			move(DataBackupActivity.class);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		// Leaving the screen cancels the export; the reference is kept, so a later back press
		// calls cancel again.
		if (dataTransferProtocol != null)
		{
			dataTransferProtocol.cancel();
		}
		super.onStop();
	}

	@Override
	protected void onResume()
	{
		Intent intent = getIntent();
		Log.d("network", "resume, intent tostring : "+intent.toString());
		super.onResume();
		// Menu clicks are accepted only from here until onPause.
		isReady = true;
	}

	@Override
	protected void onPause()
	{
		isReady = false;
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		dialog = null;
		isActivityAlive = false;
		super.onDestroy();
	}

	/**
	 * Called from the worker thread through the feedback callbacks. Posting to dialogHandler moves
	 * showDialog onto the main thread; the three text requests below use the same hand-off.
	 */
	public void requestShowDialog(int errorCode)
	{
		if (dialogHandler != null)
		{
			Message m = dialogHandler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putBoolean("show", true);
			bundle.putInt("errorCode", errorCode);
			m.setData(bundle);
			dialogHandler.sendMessage(m);
		}
	}

	public void requestUpdateDialogTitle(String title)
	{
		if (dialogTitleHandler != null)
		{
			Message m = dialogTitleHandler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putString("title", title);
			m.setData(bundle);
			dialogTitleHandler.sendMessage(m);
		}
	}

	public void requestUpdateDialogStatus(String text)
	{
		if (dialogStatusHandler != null)
		{
			Message m = dialogStatusHandler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putString("text", text);
			m.setData(bundle);
			dialogStatusHandler.sendMessage(m);
		}
	}


	public void requestUpdateDialogSubTitle(String text)
	{
		Log.d("backup", "BackupExportActivity : requestUpdateDialogSubTitle");
		if (dialogSubTitleHandler != null)
		{
			Log.d("backup", "BackupExportActivity : requestUpdateDialogSubTitle :" + text);
			Message m = dialogSubTitleHandler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putString("text", text);
			m.setData(bundle);
			dialogSubTitleHandler.sendMessage(m);
		}
	}

	/**
	 * Builds the feedback object, stores a BackupExport in dataTransferProtocol, then blocks the
	 * calling thread in backup(). It returns true only when backup() returns true.
	 */
	private boolean runExport()
	{
		boolean result = true;

		dataTransferProtocolFeedback = new BackupExport.BackupExportFeedBack()
		{
			public void progress(int current, int total)
			{
				Log.d("devtag", "runExport");
				String sCur = "";
				String sTotal = "";
				// Each count is shown in MB above 1048576, in KB above 1024, and in bytes
				// otherwise. For 1536 of 500 the status reads (1.500KB/500B), and exactly 1048576
				// gives 1024.000KB. String.format uses the default locale, so the decimal mark can
				// vary.
				if (current > 1024 * 1024)
					sCur = String.format("%.3fMB", (float) current / (float) (1024 * 1024));
				else if (current > 1024)
					sCur = String.format("%.3fKB", (float) current / (float) (1024));
				else
					sCur = String.format("%dB", current);
				if (total > 1024 * 1024)
					sTotal = String.format("%.3fMB", (float) total / (float) (1024 * 1024));
				else if (total > 1024)
					sTotal = String.format("%.3fKB", (float) total / (float) (1024));
				else
					sTotal = String.format("%dB", total);
				requestUpdateDialogStatus(String.format("(%s/%s)", sCur, sTotal));
				Log.d("backup", "BackupExportActivity : progress :" + current + "/" + total);
			}
			public void finished()
			{
				Log.d("devtag", "finished");
				// Only the title changes on finish; the status and subtitle keep their last
				// values.
				requestUpdateDialogTitle(Applications.getInstance().getResources().getString(R.string.exportactivity_export_complete));
				Log.d("backup", "BackupExportActivity : finished");
			}
			public void error(int errorCode, String errorMsg)
			{
				// Posted to dialogHandler, where the code becomes the dialog id and the index into
				// BackupExport.ERROR_MESSAGE.
				requestShowDialog(errorCode);
				Log.d("backup", "BackupExportActivity : error :" + errorCode + "/" + errorMsg);
				Log.d("devtag", "here??");
			}

			public void setTitle(String title)
			{
				requestUpdateDialogTitle(title);
				Log.d("backup", "BackupExportActivity : setTitle :" + title);
			}

			public void setMessage(String message)
			{
				requestUpdateDialogSubTitle(message);
				Log.d("backup", "BackupExportActivity : setMessage :" + message);
			}
		};

		// Stored in the field before backup() starts, so onStop and onBackPressed can cancel it
		// from the main thread.
		dataTransferProtocol = new BackupExport(dataTransferProtocolFeedback);

		Log.d("backup", "dataTransferProtocol.backup() start");
		if (!dataTransferProtocol.backup()) // fail
		{
			Log.d("backup", "dataTransferProtocol.backup() failed.");
			result = false;
		}
		else
		{
			Log.d("backup", "dataTransferProtocol.backup() end successfully");
			result = true;
		}

		return result;
	}

	private void move(Class<?> cls)
    {
    	// A null class skips starting a new screen but still cleans up and finishes this one.
    	if(cls != null)
    	{
    		Intent intent = new Intent(this, cls);
    		startActivity(intent);
    		// Zero for both animations switches screens with no transition.
    		overridePendingTransition(0, 0);
    	}
    	clean();
    	this.finish();
		System.gc();
    }

    protected void clean()
    {

		// The handlers drop the messages that still come, because the views they touch go here.
		isActivityAlive = false;
		tvDialogTitle = null;
		menu = null;
		dialog = null;
		System.gc();
    }


    @Override
	protected Dialog onCreateDialog(int id)
    {
		// Each call replaces the dialog field, so the dismiss listener checks the most recently
		// created dialog.
		dialog = new CustomDialog(this, R.style.MyDialogTheme);
		dialog.setMode(CustomDialog.MODE_ONLY_OK);
		// id is used as an array index, so an error code outside the range of ERROR_MESSAGE throws
		// here.
		dialog.setText(BackupExport.ERROR_MESSAGE[id]);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				// Only a dismiss by the OK button leads anywhere, through onBackPressed, which
				// leaves only while the menu is activated. Other dismissals keep the screen open.
				if (BackupExportActivity.this.dialog != null && BackupExportActivity.this.dialog.buttonState == CustomDialog.BUTTON_OK)
				{
					onBackPressed();
				}
			}
		});
		return dialog;
    }
}
