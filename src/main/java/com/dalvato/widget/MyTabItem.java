/*
 * Tab button whose look comes from compound drawables and text styling instead of its background.
 * Selection swaps the top drawable, text colour and weight, adds a bottom indicator drawable and
 * reports the change to an optional listener. Touch and key handling show a pressed drawable, then
 * restore the selection look.
 */
package com.dalvato.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class MyTabItem extends TabItem {

	private static final String TAG = "MyTabItem - ";

	protected OnMyTabItemListener _listener = null;

	public MyTabItem(Context context, AttributeSet a_Attrs, int defStyle) {
		super(context, a_Attrs, defStyle);
		init();
	}

	public MyTabItem(Context context, AttributeSet a_Attrs) {
		super(context, a_Attrs);
		init();
	}

	private void init() {

		// Background removed so the look comes only from the top drawable, starting in the normal
		// state.
		setBackgroundDrawable(null);
		setCompoundDrawablesWithIntrinsicBounds(0, mBckNormal, 0, 0);
	}

	public interface OnMyTabItemListener {
		public void onMyTabItemSelected(int id, boolean selected);
	}

	public void setMyTabItemListener(OnMyTabItemListener a_listener) {
		_listener = a_listener;
	}

	@Override
	public void setSelected(boolean selected) {
		mSelected = selected;

		// Notified on every call, even when selection is unchanged, including the re-applications
		// from touch and key handling.
		if (_listener != null) {
			_listener.onMyTabItemSelected(getId(), selected);
		}

		if (mSelected) {
			setTextColor(mTextSelected);
			setCompoundDrawablesWithIntrinsicBounds(0, mBckSelected, 0, mBottomSelected);
			setTypeface(Typeface.DEFAULT_BOLD);
		} else {
			setTextColor(mTextNormal);
			setTypeface(Typeface.DEFAULT);
			setCompoundDrawablesWithIntrinsicBounds(0, mBckNormal, 0, 0);
		}
	}

	/**
	 * Gives the selected look without changing mSelected or notifying the listener, and without
	 * the bold typeface setSelected applies.
	 */
	public void setFakeSelected(boolean selected) {

		if (selected) {
			setTextColor(mTextSelected);
			setCompoundDrawablesWithIntrinsicBounds(0, mBckSelected, 0, mBottomSelected);
		} else {
			setTextColor(mTextNormal);
			setTypeface(Typeface.DEFAULT);
			setCompoundDrawablesWithIntrinsicBounds(0, mBckNormal, 0, 0);
		}
	}
    
    @Override 
    public boolean onTouchEvent(MotionEvent event) { 

    	if (isEnabled()){

    		super.onTouchEvent(event);

    		switch (event.getAction()) {
    		case MotionEvent.ACTION_DOWN:
        		setBackgroundDrawable(null);
    			setCompoundDrawablesWithIntrinsicBounds(0, mBckPressed, 0, 0);
    			break;
    		case MotionEvent.ACTION_UP:

    			// Restores the current state's look after the pressed drawable; with no mActivity
    			// the tab then drops back to unselected.
    			setSelected(mSelected);

    			if (mActivity == null) {
    				setSelected(false);
    			}
    			break;
    		default:
    			break;
    		}
    	}
    	// Returns true even when disabled, so touches are never passed on.
    	return true;
    }    

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if (keyCode == 23) { // Pavé fléché du milieu
			
			// -1 marks no pressed drawable, in which case the selection look is re-applied
			// instead.
			if(mBckPressed != -1){
				setCompoundDrawablesWithIntrinsicBounds(0, mBckPressed, 0, 0);
			}
			else{
				setSelected(mSelected);
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	 @Override
	 public void setFocusable(boolean focusable) {
		 // Ignores the argument, so this call can never make the tab focusable.
		 super.setFocusable(false);
	 }
	
}
