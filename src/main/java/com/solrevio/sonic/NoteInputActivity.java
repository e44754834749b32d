/*
 * An Android screen for editing a long text note: it reads the "content" and "rq" extras, shows
 * the content in an edit field, and pops the keyboard up shortly after opening. Either save button
 * returns the edited text and request code to the caller. A shared tab menu lets the user jump to
 * other screens, and isReady makes sure only one jump starts each time the screen is in front.
 * Choosing the quit tab opens a confirm dialog. Its OK path finishes this screen, releases the
 * application, schedules the splash screen to relaunch, and kills the process.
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
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrevio.widget.CustomDialog;
import com.solrevio.widget.FlatButton;
import com.solrevio.widget.LinedEditText;
import com.solrevio.widget.MenuButtonGroup;
import com.solrevio.widget.OnMenuButtonGroupListener;

import java.util.Timer;
import java.util.TimerTask;

public class NoteInputActivity extends Activity implements TextView.OnEditorActionListener {
	
	/**
	 * Id passed to showDialog and matched in onCreateDialog to build the quit confirmation.
	 */
	static final int DLG_QUIT = 0;
	
	private Applications application;
	/**
	 * Stored under the "data" key of the result bundle when the note is saved.
	 */
	public static final int ACTION_OK = 0;
	public static final int ACTION_CANCEL = 1;
	
	/**
	 * Base font size in pixels, taken from the application and scaled for the menu, title, buttons
	 * and edit field.
	 */
	float mFont = 0.0f;
	
	TextView tvTitle = null;
	MenuButtonGroup menu = null;
	CustomDialog dialog = null;
	
	FlatButton btnOk = null;
	FlatButton btnOkTop = null;
	FlatButton btnCancel = null;
	
	LinearLayout  layout1 = null;
	LinearLayout  layout2 = null;
	EditText editText = null;	
	
	/**
	 * Request code from the "rq" extra. It goes back unchanged with a saved note, stays -1 when
	 * the extra is missing, and returnQuit always reports -1.
	 */
	int request = -1;
	
	/**
	 * Set in onResume and cleared in onPause and before each tab jump, so taps are ignored while
	 * the screen is not in front or a jump is already underway.
	 */
	boolean isReady = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.textinput_longtext);
		
		application = (Applications)getApplication();
		mFont = application.getFontPx();		
		application.setNoteInputContext(this);
		
		menu = (MenuButtonGroup)findViewById(R.id.menugroup_ti);
		menu.setActionListenable(true);
		menu.changeLayout(R.layout.menu_mn_norm, (int)(mFont*0.95));
		// Marks the diary tab as current before focusing it, so the menu highlights this screen's
		// tab.
		application.menuIndex = Applications.TAB_DIARY;
		menu.setUniqueFocus(application.menuIndex);
		menu.setOnMenuButtonGroupListener(new OnMenuButtonGroupListener() {
			
			@SuppressWarnings("rawtypes")
			@Override
			public void onMenuClicked(View sender, int id, boolean changed) {
				// Quit only asks for confirmation and leaves menuIndex on the previous tab, so a
				// cancelled dialog can give focus back to it.
				if (id == Applications.TAB_QUIT)
				{
					showDialog(NoteInputActivity.DLG_QUIT);
				}
				else
				{
					application.menuIndex = id;
					// Tab ids missing from the switch, such as the diary tab itself, only update
					// menuIndex and still clear isReady.
					if (isReady)
					{
						isReady = false;
						switch (id) {						
							case Applications.TAB_MAIN: 	move(SonicActivity.class);break;							
							case Applications.TAB_ALBUM:	 	move(HistoryActivity.class); break;
							case Applications.TAB_GROWTH:		move(GrowthActivity.class); break;							
							case Applications.TAB_SETTING:		move(SettingActivity.class);  break;
						}		
					}
				}				
			}
		});
		
		tvTitle = (TextView)findViewById(R.id.title_ti);
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(mFont * Applications.FONT_WEIGHT_TITLE * 0.8));
		
		// The window opens with the keyboard hidden. showVirtualKeyboard brings it up afterwards.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		Intent intent = getIntent();		
		intent.getStringExtra("title");
		String strContent = intent.getStringExtra("content");		
		// A missing content extra opens an empty editor rather than failing in setText.
		if (strContent == null)
			strContent = "";
		request = intent.getIntExtra("rq", -1);
		
	
		// The side padding is 4.583% of screen width: on a 1080 px screen, 1080 * 0.04583 = 49.5,
		// so 49 px.
		int w = (int)(Applications.getInstance().scrWidth * 0.04583f);
		layout1 = (LinearLayout)findViewById(R.id.ll_dm_0);
		layout2 = (LinearLayout)findViewById(R.id.ll_dm_1);
		layout1.setPadding(w, 0, w, 0);
		layout2.setPadding(w, 0, w, 0);
		
		btnOk = (FlatButton)findViewById(R.id.ti_ok);
		btnOkTop = (FlatButton)findViewById(R.id.ti_ok2);
		btnCancel = (FlatButton)findViewById(R.id.ti_cancel);
		btnOk.setFontPx(mFont);
		btnOkTop.setFontPx(mFont);
		btnCancel.setFontPx(mFont);
		btnOk.setValue(getResources().getString(R.string.ed_save));
		btnOkTop.setValue(getResources().getString(R.string.ed_save));
		btnCancel.setValue(getResources().getString(R.string.cm_cancel));
		
		btnOkTop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnResult();
			}
		});
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnResult();
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		// A lined editor gets the font and LINE_STROKE and reports editor actions to this
		// activity. A plain EditText instead gets text at 75% of the font, e.g. mFont 40 gives 30
		// px.
		if (findViewById(R.id.ti_edit) instanceof LinedEditText)
		{
			editText = (LinedEditText)findViewById(R.id.ti_edit);
			((LinedEditText)editText).setFontPx(mFont, LINE_STROKE);
			
			editText.setOnEditorActionListener(this);
		}
		else
		{
			editText = (EditText)findViewById(R.id.ti_edit); 
			editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(mFont * 0.75));
		}
		
		editText.setText(strContent);
		
		polishUi();
		
		showVirtualKeyboard();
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
     * No result is set on this path, so the caller receives the activity default, RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
    	clean();
    	finish();
    	System.gc();
    }
    
    /**
     * The window starts with the keyboard hidden, so toggling it after 100 ms on a Timer thread
     * shows it once the screen is up.
     */
    private void showVirtualKeyboard()
    {
    	Timer timer = new Timer();
    	timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				 InputMethodManager inputManager = (InputMethodManager)NoteInputActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
	             if(inputManager != null) 
	            	 inputManager.toggleSoftInput(0,InputMethodManager.HIDE_IMPLICIT_ONLY);
			}
		}, 100);    	
    }
    
    /**
     * Returning false leaves every editor action to the widget's default handling.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    	return false;
    }
    
	private void polishUi()
	{
	}
    
    /**
     * The quit result is set first, so the caller sees rq -1 and no text. A null cls, as passed by
     * exit, only sets that result and finishes.
     */
    private void move(Class<?> cls)
	{
    	if (cls != null)
    		Log.d("monkey", "move noteinput" + cls.toString());
		returnQuit();
		if (cls !=null)
		{
			Intent intent = new Intent(this, cls);
			startActivity(intent);
			// Zero animation ids switch screens without a transition.
			overridePendingTransition(0, 0);
			Log.d("monkey", "move noteinput~");
		}
		clean();
		finish();
		System.gc();
	}
    
    private void returnResult()
    {
    	Log.d("monkey", "returnResult");
    	Bundle bundle = new Bundle();
		Intent intent = new Intent();
    	
		// After clean has nulled editText, a second save tap returns here without setting a result
		// again.
		if (editText == null) return;
		String str = editText.getText().toString();
		bundle.putInt("data", ACTION_OK);
		bundle.putInt("rq", request);
		bundle.putString("text", str);
		
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		clean();
		finish();
		System.gc();		
		Log.d("monkey", "returnResult~");
    }
    
    /**
     * Only sets the result; the caller must finish the activity itself, as move does.
     */
    private void returnQuit()
    {
    	Log.d("monkey", "returnQuit");
    	Bundle bundle = new Bundle();
		Intent intent = new Intent();
    	
		bundle.putInt("rq", -1);
		
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		Log.d("monkey", "returnQuit~");
    }
    
    @Override
    protected void onDestroy() 
    {
    	dialog = null;
    	super.onDestroy();
    }
    
    /**
     * Drops view references so they can be collected. returnResult and the dismiss listener check
     * these fields for null afterwards.
     */
    protected void clean()
    {
        tvTitle = null;
        menu = null;
        editText = null;
        btnOkTop = null;
        btnOk = null;
        btnCancel = null;
        layout1 = null;
        layout2 = null;
        System.gc();
    }
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
		Dialog dialog = null;
		if (id == DLG_QUIT)
		{
			// Kept in a field so the dismiss listener can read which button closed it through
			// buttonState.
			this.dialog = new CustomDialog(this, R.style.MyDialogTheme);
			this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                        if (NoteInputActivity.this.dialog != null) {
                                int btn = NoteInputActivity.this.dialog.buttonState;
                                // OK focuses the quit tab and exits; any other button gives focus
                                // back to the tab stored in menuIndex.
                                if (btn == CustomDialog.BUTTON_OK)
                                {
                                        if (menu != null)
                                                menu.setUniqueFocus(Applications.TAB_QUIT);    
                                        exit();
                                }
                                else
                                {
                                        if (menu != null)
                                                menu.setUniqueFocus(application.menuIndex);
                                }
                        }
                }
		});
			dialog = this.dialog;
		} else
			dialog = super.onCreateDialog(id);
		return dialog;
    }
    
    /**
     * Stroke value handed to LinedEditText.setFontPx along with the font size.
     */
    static final float LINE_STROKE = 0.5f;
    
    private void exit()
	{
		// Finishes this screen with the quit result before releasing the application.
		move(null);
		application.release();
		
		Log.d("1111", "NoteInput");
		
		// relaunch the splash screen shortly after this process is killed
	    Intent intent = new Intent(this,SplashActivity.class);
	    intent.putExtra("request-background", true);
	    // FLAG_UPDATE_CURRENT makes an existing matching pending intent take this intent's extras.
	    PendingIntent pintent = PendingIntent.getActivity(getApplicationContext(), 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
	    AlarmManager alm = (AlarmManager) getSystemService(ALARM_SERVICE);
	    // The RTC alarm fires INTERVAL_RESTART milliseconds from now, so it outlives the process
	    // that is killed on the next line.
	    alm.set(AlarmManager.RTC, System.currentTimeMillis() + Applications.INTERVAL_RESTART, pintent);
	    android.os.Process.killProcess(android.os.Process.myPid());
	}
}
