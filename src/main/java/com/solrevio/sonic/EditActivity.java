/*
 * Shows one album photo, chosen by the "photo_autoId" extra, in a DecorateView where the user can
 * rotate it and set brightness and contrast with two seek bars, then save a capture of the edited
 * screen to the album or leave. onCreate builds and sizes the views, decodes the photo file into
 * mBitmap and hands it to the view. The seek listeners and the rotate button set isDirt, which
 * decides whether leaving first asks for confirmation through DLG_OUT. Saving, backing out and
 * confirming the exit all run clean(), which disposes the view, recycles mBitmap and drops the
 * view references, so no view field may be used after it.
 */
package com.solrevio.sonic;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solrevio.decorator.DecorateView;
import com.solrevio.decorator.Shape;
import com.solrevio.widget.CustomDialog;
import com.solrevio.widget.MenuButtonGroup;
import com.solrevio.widget.SeekControl;
import com.solrevio.widget.TitleBar;

import java.util.Calendar;

public class EditActivity extends Activity{
	
	/**
	 * Ids for showDialog; onCreateDialog builds only DLG_OUT and DLG_RESET, and any other id falls
	 * to the default implementation.
	 */
	final static int DLG_OUT 	 = 1;
	final static int DLG_PICK_COLOR = 2;
	final static int DLG_PICK_FONT	 = 3;
	final static int DLG_RESET 		 = 4;
	final static int DLG_FRAME 		 = 5;
	final static int DLG_STAMP 		 = 6;

    /**
     * Both seek bars run from 0 to 100, and the listeners map progress p to 0.02*p - 1, so 0 gives
     * -1, 50 gives 0 and 100 gives 1.
     */
    private static final int SEEKBAR_MAX = 100;

    /**
     * Static so viewSizeChanged can reach resources without an instance; it is set in onCreate and
     * cleared in clean(), after which viewSizeChanged does nothing.
     */
    static Context mContext	 = null;

	Applications application;

	public static int mColor = Color.BLUE;
	/**
	 * Font size in pixels from the application, scaled to 0.95 for the menu and 0.8 for the slider
	 * labels.
	 */
	float mFont = 0;
	
	TitleBar titlebar;

	boolean isFinishing = false;
	
	DecorateView decorateView = null;
	MenuButtonGroup menu = null;
	SeekControl seekControl  = null;
	SeekBar sbBrightness = null;
	SeekBar sbContrast = null;
	
	EditText invisibleEditText = null;

    Bitmap mBitmap = null;
	
	/**
	 * Last mapped slider values in -1..1; both are always passed together to setContrast, so
	 * moving one slider keeps the other's value.
	 */
	float mBrightness = 0;
	float mContrast = 0;
	
	// 대상이 앨범 사진일때 - DB ROW의 ID
	long mAutoId = -1;
	// 해당 사진의 앨범 내 ROW 순서
	int position = -1;
	
	// 설정 변경후의 이 화면의 dirty 상태
	boolean isDirt = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        mContext = this;
		// A window feature must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.edit);
		getWindow().setFormat(PixelFormat.RGBA_8888);

		application = (Applications) getApplication();
		
		mFont = application.getFontPx();
		
		titlebar = (TitleBar) findViewById(R.id.titlebar_ed);
		titlebar.changeLayout(R.layout.title_ed_norm, mFont);
		titlebar.getBackground().setAlpha(0);
		titlebar.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		// Sizes come from the screen width with integer division: for a width of 1080 the bar is
		// at least 540 wide and ((1080/2)/3)/3 = 60 high.
		titlebar.setMinimumWidth((int)(application.scrWidth*0.5));
		titlebar.setMinimumHeight(((application.scrWidth/2)/3)/3);
		titlebar.setVisibility(View.GONE);
		
		menu = (MenuButtonGroup)findViewById(R.id.editgroup_ed);
		menu.changeLayout(R.layout.menu_ed_norm, (int)(mFont*0.95));
		registerForContextMenu(menu);
		
		seekControl = (SeekControl)findViewById(R.id.seek_contrast_ed);
		seekControl.changeLayout(R.layout.contrast_vw);
		seekControl.setFontPx(mFont);
		seekControl.setBackgroundColor(Color.rgb(43, 43, 43));
		seekControl.setBackgroundResource(R.drawable.outline4);
		// The slider panel is at least 124/758 of the screen height, e.g. 248 pixels on a
		// 1516-pixel screen.
		seekControl.setMinimumHeight(application.scrHeight*124/758);
		seekControl.setVisibility(View.GONE);
		
		decorateView = (DecorateView)findViewById(R.id.ed_decorateview);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
        invisibleEditText = (EditText)findViewById(R.id.etHidden);
        // A hidden EditText, shrunk to 1x1 pixel, is given to Shape as its input view while the
        // soft keyboard is kept hidden.
        Shape.setInputView(invisibleEditText);
        invisibleEditText.setLayoutParams(new LinearLayout.LayoutParams(1, 1));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );

		sbBrightness = (SeekBar)findViewById(R.id.seekbar_brightness_ed);
		sbBrightness.requestFocus();
		sbBrightness.setMax(SEEKBAR_MAX);
		sbBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// For example progress 75 gives 0.02*75 - 1 = 0.5.
				mBrightness = 0.02f * progress - 1;
				decorateView.setContrast(mContrast, mBrightness);
				decorateView.invalidate();
				
				isDirt = true;
			}
		});
		sbBrightness.setThumbOffset(-50);
		
		sbContrast = (SeekBar)findViewById(R.id.seekbar_contrast_ed);
		sbContrast.setMax(SEEKBAR_MAX);
		sbContrast.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				mContrast = 0.02f * progress - 1;
				decorateView.setContrast(mContrast, mBrightness);
				isDirt = true;
			}
		});
		
		polishUi();

        Intent intent = getIntent();
		// 전단계와의 연결이 앨범 사진과 관련된 것일 경우
		mAutoId = intent.getLongExtra("photo_autoId", -1);
		position = intent.getIntExtra("photo_position", -1);
        // The album row id (default -1) is narrowed to int for the path lookup; position is only
        // handed back to ViewActivity when leaving without changes.
        String photoFilePath= application.dataManager.queryPhotoFilePath((int) mAutoId);

        // Decodes at full resolution (sample size 1) as 32-bit ARGB without dithering.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inSampleSize = 1;
        options.inDither = false;
        options.inJustDecodeBounds = false;
        options.inPurgeable = true;

		mBitmap = BitmapFactory.decodeFile(photoFilePath, options);

        // decodeFile returns null when the file is missing or cannot be decoded; the view then
        // gets no picture.
        if(mBitmap != null){
            decorateView.setPicture(new BitmapDrawable(mBitmap));
        }
		
	}


    /**
     * Rebuilds the frame shape from ed_type_a while an instance is alive; the reset dialog makes
     * the same call.
     */
    public static void viewSizeChanged() {
        if(mContext != null) {
            Shape.create(Shape.ID_SHAPE_FRAME, mContext.getResources().getDrawable(R.drawable.ed_type_a), -1);
        }
    }


	/**
	 * showDialog calls this the first time an id is shown; both dialogs act only in their dismiss
	 * listener and only when buttonState is BUTTON_OK.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Final so the dismiss listeners can read its buttonState.
		final CustomDialog dialog;
        Dialog d;
		switch (id) {
		case DLG_OUT://종료
			dialog = new CustomDialog(this, R.style.MyDialogTheme);
			dialog.setText(getResources().getString(R.string.ed_exit_msg));
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					if(dialog.buttonState == CustomDialog.BUTTON_OK){
						out();
					}
				}
			});
            d = dialog;
			break;
		case DLG_RESET://초기화
			dialog = new CustomDialog(this, R.style.MyDialogTheme);
			dialog.setText(getResources().getString(R.string.ed_reset));
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					if(dialog.buttonState == CustomDialog.BUTTON_OK) {
                        // resetCanvas moves the sliders, which fires their listeners and sets
                        // isDirt, so the flag must be cleared after it.
                        resetCanvas();
						isDirt = false;
                        if(mContext != null)
                            Shape.create(Shape.ID_SHAPE_FRAME, mContext.getResources().getDrawable(R.drawable.ed_type_a), -1);
                    }
				}
			});
            d = dialog;
            break;
		default://다른건 디폴트값으로
			d = super.onCreateDialog(id);
			break;
		}
		
		return d;
	}
		
	/**
	 * With unsaved changes asks through DLG_OUT; otherwise reopens ViewActivity at the incoming
	 * position without a transition animation, then cleans up and finishes.
	 */
	@Override
	public void onBackPressed() {

		if(isDirt)		showDialog(DLG_OUT);
		else{
			Intent intent = new Intent(EditActivity.this, ViewActivity.class);

			intent.putExtra("photo_position", position);
			startActivity(intent);
			overridePendingTransition(0, 0);
			this.clean();
			EditActivity.this.finish();
			System.gc();
		}
	}

	/**
	 * Runs after the exit is confirmed; finish only schedules the end, so the code below still
	 * runs. It walks the album cursor to find the row index of mAutoId, e.g. ids 7, 3, 9 with
	 * mAutoId 9 give 2, so ViewActivity opens at this photo; with mAutoId -1 no position is
	 * passed.
	 */
	private void out() {
		this.clean();
		this.finish();
		System.gc();

		Cursor c = null;
		Intent intent = new Intent(this, ViewActivity.class);
		if(mAutoId != -1){
			c = application.updateSafeAlbumPhoto();
			int rowIndex = 0;
			if(c != null) {
				// The cursor is closed before an exception is rethrown, and after the loop
				// otherwise.
				try {
					c.moveToFirst();
					while(!c.isAfterLast()) {
						if(mAutoId == c.getInt(c.getColumnIndex("_id"))) {
							break;
						}
						rowIndex++;
						c.moveToNext();
					}
				} catch (Throwable e) {
					if(c != null) c.close();
					throw e;
				}
			}
			if(c != null) {
				c.close();
			}

			// If no row matched mAutoId, rowIndex ends up equal to the row count.
			intent.putExtra("photo_position", rowIndex);
		}
		startActivity(intent);
	}
	
	private void polishUi(){
		TextView v = null;

		v = (TextView)findViewById(R.id.tv_contrast_label_ed);
		// COMPLEX_UNIT_PX applies mFont as raw pixels, so the size is not scaled again by screen
		// density.
		v.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont*0.8f);
		
		v = (TextView)findViewById(R.id.tv_brightness_label_ed);
		v.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont*0.8f);
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

	/******************************************************************
	Button.OnClickListener
	******************************************************************/
	
	public void mOnClick(View v){

		// Dispatches on the clicked view's id; rotate turns the picture 90 degrees per press, the
		// brightness button only toggles the slider panel, and a successful save reopens
		// ViewActivity at position 0.
		switch(v.getId()){
		case R.id.menu_ed_norm_rotate:
			// 90씩 회전
			Shape.mPictureShape.rotateAndFitToScreen(90f);
			isDirt=true;
			break;
		case R.id.menu_ed_norm_brightness:
			if(seekControl.getVisibility() == View.VISIBLE) {
				seekControl.setVisibility(View.GONE);
			} else{
				seekControl.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.menu_ed_norm_init:
			showDialog(DLG_RESET);
			break;
		case R.id.menu_ed_norm_save:
			if( save() ) {
				Intent intent = new Intent(EditActivity.this, ViewActivity.class);
				intent.putExtra("photo_position", 0);
				startActivity(intent);
				overridePendingTransition(0, 0);
				this.clean();
				EditActivity.this.finish();
				System.gc();
			}
			break;
		}
	}

	private boolean save() {
		// Selection and the slider panel are cleared first so the capture below does not show
		// them.
		Shape.unselect();
		if(seekControl != null) seekControl.setVisibility(View.GONE);

		if(decorateView == null){
			return false;
        }else{
			decorateView.invalidate();
		}

        int id;
        Bitmap cropped;

			ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
			View root = content.getChildAt(0);
			// The drawing cache of the whole content view is rebuilt so it reflects the current
			// state of the screen.
			root.setWillNotCacheDrawing(false);
			root.destroyDrawingCache();
			root.buildDrawingCache();
			root.setDrawingCacheEnabled(true);

			Bitmap bitmap = root.getDrawingCache();

        if(bitmap == null) {
            return false;
        } else{
            int x = 0;
            int y = 0;
            // 타이틀바와 이미지까지만
            int w = application.scrWidth;
            int h = bitmap.getHeight() - menu.getHeight();

            // Keeps the top of the capture, screen-wide, down to the menu: a 1920-row capture with
            // a 240-row menu gives 1680 rows.
            cropped = Bitmap.createBitmap(bitmap, x, y, w, h);

            // Stored as an edited album image with the current time for both timestamps; the id is
            // narrowed to int.
            id = (int) Applications.getInstance().getDataManager().addSingleFrameImage(cropped, DataManager.SOURCE_TYPE_EDIT, DataManager.STORE_TYPE_ALBUM,
                    Calendar.getInstance().getTime(), Calendar.getInstance().getTime());
        }

        if (bitmap != null) {
            bitmap.recycle();
        }
        if (cropped != null) {
            cropped.recycle();
        }

        // A negative id counts as failure, so mOnClick stays on this screen.
        if (id < 0) {
            return false;
        }
		return true;
	}
	
	private void resetCanvas(){

        if(seekControl!=null) seekControl.setVisibility(View.GONE);

		if(sbBrightness!=null) {
            // The midpoint 50 maps to 0 in both listeners, undoing brightness and contrast.
            sbBrightness.setProgress(SEEKBAR_MAX / 2);
		}
		if(sbContrast!=null) {
            sbContrast.setProgress(SEEKBAR_MAX / 2);
        }

		// Shapes are cleared, then a new drawable over the kept mBitmap is given to both the view
		// and Shape.
		Shape.clear();
		System.gc();

        Drawable d = new BitmapDrawable(mBitmap);

        if(decorateView!=null){
            decorateView.setPicture(d);
            Shape.setPicture(d);
            decorateView.invalidate();
        }
	}
		
	/**
	 * Callers finish right after this; mBitmap is recycled and the view references are null, so
	 * nothing that draws or resets may run later.
	 */
	protected void clean(){
		isFinishing = true;
		titlebar = null;
		decorateView.dispose();
		decorateView = null;
		menu = null;
		seekControl = null;
		sbBrightness = null;
		sbContrast = null;
		invisibleEditText = null;
		mContext = null;
		decorateView = null;
		menu = null;
		if(mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
		}
		System.gc();
	}
}
