/*
 * Editable text decoration whose box is sized from the measured string. `setText` measures the
 * string and calls `resize`, which rebuilds the frame, corner and close rects. Double-tapping
 * toggles the soft keyboard and loads the current string into the shared input, whose watcher
 * feeds edits back through `setText`. `setContext` and `setOnShapeListener` must be called before
 * construction.
 */
package com.solrevio.decorator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.solrevio.sonic.EditActivity;

/**
 * Every instance attaches its own watcher to the shared input view; only the picked shape reacts
 * to it. The key listener is shared, the last one set serves whichever text shape is picked.
 */
public class TextShape extends EmbeddedShape{

	/**
	 * Minimum touch size in pixels; it sets the left padding, the minimum box height and the
	 * close-button size.
	 */
	static final int pressableSize = 75;

	private String mText = "";
	private int TEXT_FONT = 50;
	int mColor = 0;
	float 	textWidth =0f,
			textHeight=0f, 
			areaWidth=0f, 
			areaHeigth=0f;

	
	private boolean isOnKeyboard = true;
	InputMethodManager imm;
	EditText editText;
	public TextShape(Drawable d, int mode) {
		super(d, mode);
		setText("");
		// Needs `mContext` already set, or this line throws.
		imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		if(mInputView!=null) {
			editText = mInputView;
			// No shape is picked while the shared input is cleared, so no earlier shape's watcher
			// takes the empty text.
			Shape picked = selShape;
			selShape = null;
			editText.setText("");
			selShape = picked;
			editText.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if(TextShape.this == Shape.picked()) {
						setText(s.toString());
					}
				}

				@Override
				public void afterTextChanged(Editable s) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
			});

			// Returns false for any other key, so the input view still processes it normally.
			editText.setOnKeyListener( new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean handled = false;
					// Enter on the picked text shape closes the soft keyboard
					if(Shape.picked() instanceof TextShape)
					if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
						handled = true;
						InputMethodManager imm = (InputMethodManager)mContext.getSystemService( Context.INPUT_METHOD_SERVICE ); 
						imm.hideSoftInputFromWindow( editText.getWindowToken(), 0);
					}
					return handled;
				}
			});
		}
		setTypeface();
		setColor();
	}
	public void setTypeface() {
		onUpdateListener.onUpdated(0);
	}
	public void setColor() {
		mColor = EditActivity.mColor;
		onUpdateListener.onUpdated(0);
	}
	@Override
	public void drawInside(Canvas c, RectF rect, Paint paint) {
		paint.setTextSize(TEXT_FONT);
		paint.setColor(Color.argb(50, 200, 0, 0));
		paint.setColor(mColor);
		
		c.drawText(mText, rect.left, rect.top + textHeight+textHeight*0.1f, paint);
	}
	
	/**
	 * Box width adds 1.5 × `pressableSize` to the text width: 200 becomes 312.5. A height under 75
	 * is raised to 99.975, so a 36-pixel string (39.6) and the empty string (0) both get 99.975.
	 */
	public void setText(String t) {
		mText = t;
		
		Paint textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setStrokeWidth(5f);
		textPaint.setStrokeCap(Paint.Cap.ROUND);
		textPaint.setTextSize(TEXT_FONT);
		textWidth = textPaint.measureText(mText, 0, mText.length());

		Rect r = new Rect();
		textPaint.getTextBounds(mText, 0, mText.length(), r);
		textHeight = r.height(); 
		areaWidth = textWidth + pressableSize * 1.5f;
		areaHeigth =  textHeight * 1.1f;
		areaHeigth = areaHeigth < pressableSize?99.975f:areaHeigth;
		this.resize(areaWidth, areaHeigth);
	}
	
	@Override
	public void resize(float w, float h) {
		rectOut = new RectF();
		rectOut.set(0,0, w, h);
		
		mWidth  =  rectOut.width();
		mHeight = rectOut.height();

		rectIn = new RectF(rectOut);
		rectIn.inset(0, rectOut.height()*0.2f);
		rectIn.offset(pressableSize, 0);
		
		rectLeftTop = new RectF(rectOut.left, rectOut.top, rectOut.left+gaugeSize, rectOut.top+gaugeSize);
		rectRightTop = new RectF(rectOut.right-gaugeSize, rectOut.top, rectOut.right, rectOut.top+gaugeSize);
		rectLeftBottom = new RectF(rectOut.left, rectOut.bottom-gaugeSize, rectOut.left+gaugeSize, rectOut.bottom);
		rectRightBottom = new RectF(rectOut.right-gaugeSize, rectOut.bottom-gaugeSize, rectOut.right, rectOut.bottom);
		float size = rectOut.width()<rectOut.height()?rectOut.width():rectOut.height();
		if((size/6)<pressableSize) size = 6 * pressableSize;
		
		rectClose = new RectF(rectLeftTop.left, rectLeftTop.top, rectLeftTop.left+size/6, rectLeftTop.top+size/6);
		rectClose.inset((h-rectClose.height())*0.5f, (h-rectClose.height())*0.5f);
		
		rectCloseEffective = new RectF(rectClose);
		rectCloseEffective.inset(-15, -15);
		
		mRtClose = rectCloseEffective;
	}
	
	@Override
	public void selected() {
		setText(mText);
	}
	
	@Override
	public void doubleselected() {
		toggleKeyboard();
		if(isOnKeyboard) {
			editText.setText(mText);
			editText.setSelection(editText.getText().length());
		}
	}
	
	/**
	 * The flag flips at once, before the 10 ms delayed call runs. `new Handler()` binds to the
	 * calling thread's looper, so this must run on a looper thread.
	 */
	private void toggleKeyboard() {
		if(!isOnKeyboard) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					imm.showSoftInput(editText, 0);
				}
			}, 10);
		}
		else {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					imm.hideSoftInputFromWindow( mInputView.getWindowToken(), 0);
				}
			}, 10);
		}
		isOnKeyboard = !isOnKeyboard;
	}
	
	@Override
	public void moveBy(float dx, float dy) {
		if(dy>5)
		imm.hideSoftInputFromWindow( mInputView.getWindowToken(), 0);
		super.moveBy(dx, dy);
	}

	@Override
	public void unselected() {
		imm.hideSoftInputFromWindow( mInputView.getWindowToken(), 0);
		super.unselected();
		isOnKeyboard = false;
	}
}
