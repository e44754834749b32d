/*
 * A full-window dialog with a title, a message and OK and Cancel buttons. The setters store text,
 * labels, mode and back behaviour, which onCreate reads when the dialog is first built, so they
 * should be called before it is shown. Each button, and back press, sets buttonState and then
 * dismisses the dialog, so callers read buttonState after dismissal to learn the choice.
 */
package com.solrevio.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrevio.sonic.Applications;
import com.solrevio.sonic.R;

public class CustomDialog extends Dialog {

	public static final int MODE_OK_CANCEL = 0;
	public static final int MODE_ONLY_OK = 1;

	public static final int BUTTON_OK = 0;
	public static final int BUTTON_CANCEL = 1;

	/** default Popup style layout */
	int mMode = MODE_OK_CANCEL;

	Applications application;
	Context context = null;

	TextView tvTitle = null;
	TextView tvText = null;

	FlatButton btnOk = null;
	FlatButton btnCancel = null;

	LinearLayout llBetween = null;
	/**
	 * Left empty, the message falls back to the quit string in onCreate.
	 */
	String textBuffer = "";

	/** Popup Button text */
	String mStrOk = "";
	String mStrCancel = "";

	/** Back press reports -1 instead of the cancel button */
	boolean mCancelAction = false;

	/** System font size */
	float mFont = 0f;

	/**
	 * Holds BUTTON_OK, BUTTON_CANCEL, or -1 after back press when setVoidCancelAction was called;
	 * it stays BUTTON_OK until a choice is made.
	 */
	public int buttonState = BUTTON_OK;

	public CustomDialog(Context context) {
		super(context);

		this.context = context;
	}

	public CustomDialog(Context context, int theme) {
		super(context, theme);

		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Include dialog.xml file
		setContentView(R.layout.dialog);

		// Font size and screen height come from the application singleton, so it must exist before
		// the dialog is created.
		application = Applications.getInstance();
		/** Get system font size */
		mFont = application.getFontPx();
		// Set layout
		getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

		// Set title
		tvTitle = (TextView) findViewById(R.id.dialog_title);
		// Set content area
		tvText = (TextView) findViewById(R.id.dialog_text);

		// Title text is 1.7 times the base font, buttons 1.3 times.
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (mFont * 1.7f));

		// Text padding is 1.7% of screen height, e.g. 1280 px gives 21.76, truncated to 21 px.
		int padding = (int) (application.scrHeight * 0.017);
		tvText.setLineSpacing(0, 1.25f);
		tvText.setPadding((int) (padding * 1f), (int) (padding * 1f), (int) (padding * 1f), (int) (padding * 1f));
		tvText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont);

		if (textBuffer.equalsIgnoreCase("")) {
			textBuffer = Applications.getInstance().getApplicationContext().getResources().getString(R.string.cm_quit);
		}

		tvText.setText(textBuffer);

		// Set button
		btnOk = (FlatButton) findViewById(R.id.dialog_btn_ok);
		btnCancel = (FlatButton) findViewById(R.id.dialog_btn_cancel);

		llBetween = (LinearLayout) findViewById(R.id.blank_custom_dialog);

		btnOk.setFontPx((int) (mFont * 1.3f));
		btnCancel.setFontPx((int) (mFont * 1.3f));

		String label = "";

		label = mStrOk;
		// An empty label selects the default string; the label must not be null because equals is
		// called on it.
		if (label.equals("")) {
			label = context.getResources().getString(R.string.cm_ok);
		}
		btnOk.setValue(label);

		label = mStrCancel;
		if (label.equals("")) {
			label = context.getResources().getString(R.string.cm_cancel);
		}
		btnCancel.setValue(label);

		// Set click listener for OK button
		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				buttonState = BUTTON_OK;
				dismiss();
			}
		});

		// Set click listener for CANCEL button
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				buttonState = BUTTON_CANCEL;
				dismiss();
			}
		});

		/** Popup style settings */
		setLayout(mMode);
	}

	@Override
	public void onBackPressed() {
		buttonState = BUTTON_CANCEL;

		// When setVoidCancelAction was called, back press reports -1 so callers can tell it apart
		// from tapping Cancel.
		if (mCancelAction) {
			buttonState = -1;
		}
		dismiss();
	}

	/**
	 * Stored for onCreate; once the dialog exists, setLayout must be called to change the buttons.
	 */
	public void setMode(int mode) {
		mMode = mode;
	}

	/**
	 * Uses the buttons and spacer found in onCreate, so calling it before creation hits null
	 * fields; an unknown mode changes nothing.
	 */
	public void setLayout(int mode) {

		if (mode == MODE_OK_CANCEL) {
			btnOk.setVisibility(View.VISIBLE);
			btnCancel.setVisibility(View.VISIBLE);
			llBetween.setVisibility(View.VISIBLE);

		} else if (mode == MODE_ONLY_OK) {
			btnOk.setVisibility(View.VISIBLE);
			btnCancel.setVisibility(View.GONE);
			llBetween.setVisibility(View.GONE);

		}
	}

	/** Set the dialog message text */
	public void setText(String text) {
		textBuffer = text;
	}

	/** Set custom button labels */
	public void setCustomText(String sOk, String sCancel) {
		mStrOk = sOk;
		mStrCancel = sCancel;
	}

	/** Make back press report -1 instead of cancel */
	public void setVoidCancelAction() {
		mCancelAction = true;
	}
}
