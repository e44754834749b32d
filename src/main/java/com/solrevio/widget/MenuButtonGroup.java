/*
 * Hosts a row of ToggleButtons taken from a swappable layout placed inside the piv1 container, and
 * keeps exactly one of them selected. The first child of that container holds the buttons, and
 * every method addresses them by index. changeLayout inflates a new set and, if
 * setActionListenable(true) was called first, attaches click handlers. The handlers read each
 * button's index from the tag that setFontPx assigns, then highlight it through setUniqueFocus and
 * notify the listener. The constructor runs changeLayout while actionListenable is still false, so
 * the default layout gets no handlers.
 */
package com.solrevio.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrevio.sonic.R;

public class MenuButtonGroup extends LinearLayout {
	private static final int DEFAULT_LAYOUT= R.layout.menu_mn_norm;
	
	Context mContext = null;
	LinearLayout mLayout = null;
	boolean actionListenable = false;
	/**
	 * Index of the last selected button; -1 means none.
	 */
	int  selectedTag = -1;
	boolean activated=true;
	OnMenuButtonGroupListener onMenuClickedListener =null;
	public void setOnMenuButtonGroupListener(OnMenuButtonGroupListener listener) {
		onMenuClickedListener	= listener;
	}
	
	public MenuButtonGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
		mContext = context;
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(DEFAULT_LAYOUT, this);
		changeLayout(DEFAULT_LAYOUT);
	}

	public void setFontPx(float font) {
		if(mLayout != null && mLayout.getChildCount() > 0) {
			ViewGroup childLayout= (ViewGroup)mLayout.getChildAt(0);
			int nCount= childLayout.getChildCount();
			for(int idx = 0; idx < nCount; idx++) {
				View view = childLayout.getChildAt(idx);
				// These tags are the indexes the click handler unboxes, so a button must be tagged
				// here before it is clicked.
				view.setTag(idx);
				if(view instanceof MenuButton) {
					MenuButton btn = (MenuButton)view;
					btn.setFontPx(font);
				} else if(view instanceof TextView) {
					TextView text = (TextView)view;
					text.setTextSize(TypedValue.COMPLEX_UNIT_PX, font*0.7f);
				}
			}
		}
	}
	  public void setActivated(boolean activated) {
	    this.activated=activated;
	}
	  
	  public boolean isActivated() {
	   return activated;
	}
	
	public void setActionListener() {
		if(actionListenable && mLayout != null && mLayout.getChildCount() > 0) {
			ViewGroup childLayout= (ViewGroup)mLayout.getChildAt(0);
			int nCount= childLayout.getChildCount();
			for(int idx = 0; idx < nCount; idx++) {
				// The cast requires every child of the inner layout to be a ToggleButton.
				ToggleButton button = (ToggleButton) childLayout.getChildAt(idx);
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View thisView) {
					    // While the group is deactivated, clicks are ignored entirely.
					    if(activated){
						    int tag = (Integer)thisView.getTag();
						    boolean same = (selectedTag == tag);
						    selectedTag = tag;
						    setUniqueFocus(tag);
						    if(onMenuClickedListener != null) {
		
							    // on is true only when the index differs from the previous
							    // selection: clicking 2 and then 2 again reports true, then false.
							    onMenuClickedListener.onMenuClicked(thisView, tag,(same==false)? true:false);
							    Log.d("1111","same:"+same+""+selectedTag+""+(onMenuClickedListener != null ? false:true));
	                        }
                        }
					}
				});
			}
		}
	}

	public boolean performClickWithId(int idx) {
		boolean returnVal = false;

		if(actionListenable && mLayout != null) {
			ViewGroup childLayout= (ViewGroup)mLayout.getChildAt(0);
			// An index with no child gives null here, so the click is skipped and false is
			// returned.
			ToggleButton button = (ToggleButton) childLayout.getChildAt(idx);
			returnVal = button.performClick();
		}
		
		return(returnVal);
	}

	public void setActionListenable(boolean v) {
		actionListenable = v;
	}

	/**
	 * selectedTag is stored even when idx is out of range; the buttons are restyled only for a
	 * valid index.
	 */
	public void setUniqueFocus(int idx) {
		selectedTag = idx;
		ViewGroup childLayout= (ViewGroup)mLayout.getChildAt(0);
		int nCount= childLayout.getChildCount();
		if(idx >= 0 && idx < nCount) {
			for(int i = 0; i < nCount; i++) {
				ToggleButton button = (ToggleButton) childLayout.getChildAt(i);
				button.performPressed((idx == i) ? true : false);
				if(idx == i){
					button.setTextColor(Color.parseColor("#f26d7d"));
					}
				else
					button.setTextColor(Color.parseColor("#8f8f8f"));
				button.invalidate();
			}
			childLayout.invalidate();
		}
	}

	/**
	 * Clears only the view's pressed state; the background, text color and selectedTag are left as
	 * they are.
	 */
	public void releaseFocus(int idx) {
		ViewGroup childLayout= (ViewGroup)mLayout.getChildAt(0);
		int nCount= childLayout.getChildCount();
		if(idx >= 0 && idx < nCount) {
			ToggleButton button = (ToggleButton) childLayout.getChildAt(idx);
			button.setPressed(false);
			button.invalidate();
		}
	}

	public void changeLayout(int id) {
		mLayout = (LinearLayout)findViewById(R.id.piv1);
		mLayout.removeAllViews();
		LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		LayoutParams p =new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		View view = layoutInflater.inflate(id, null);
		mLayout.addView(view, p);
		setActionListener();
	}
	public void remove() {
		mLayout.removeAllViews();
	}

	public void changeLayout(int id, float font) {
		changeLayout(id);
		setFontPx(font);
	}

	/**
	 * Returns null for an index outside the inner layout's children.
	 */
	public View getItemAt(int idx) {
		ViewGroup vg = (ViewGroup)mLayout.getChildAt(0);
		View returnView = null;
		if(idx >= 0 && idx < vg.getChildCount()) {
			returnView = vg.getChildAt(idx);
		}
		return(returnView);
	}
}
