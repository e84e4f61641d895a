/*
 * Tool-bar tab button set up from XML: both constructors run init, which reads the TabItem
 * attributes into fields, applies the optional tag and font, and sets the text colour of the
 * initial state. The drawable ids and mBottomSelected are only stored here, for subclasses to use
 * when drawing the states.
 */
package com.dalvato.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import com.dalvato.app.AppResProxy;

import uk.co.ee.clonephone.R;

/**
 * A tab of a tool bar: a button with a drawable and a text colour for its normal, selected and
 * pressed states, read from its TabItem attributes. Subclasses draw the states.
 */
public class TabItem extends Button {

	/** Drawables of the states; -1 when the attribute is not given */
	protected int mBckNormal;
	protected int mBckSelected;
	protected int mBckPressed;
	/** Drawable under a selected tab; 0 draws none */
	protected int mBottomSelected = 0;
	/** Text colours of the states */
	protected int mTextNormal;
	protected int mTextSelected;
	protected boolean mSelected;
	/** Class name of the MyActivity the tab opens; null for a tab that opens none */
	protected String mActivity;

	public TabItem(Context a_Context, AttributeSet a_Attrs, int a_DefStyle) {
		super(a_Context, a_Attrs, a_DefStyle);
		init(a_Context, a_Attrs);
	}

	public TabItem(Context a_Context, AttributeSet a_Attrs) {
		super(a_Context, a_Attrs);
		init(a_Context, a_Attrs);
	}

	private void init(Context a_Context, AttributeSet a_Attrs) {
		// Read without a default style, so only the XML attributes and the theme supply values.
		TypedArray lArray = a_Context.obtainStyledAttributes(a_Attrs, R.styleable.TabItem);
		mBckNormal = lArray.getResourceId(R.styleable.TabItem_bckNormal, -1);
		mBckSelected = lArray.getResourceId(R.styleable.TabItem_bckSelected, -1);
		mBckPressed = lArray.getResourceId(R.styleable.TabItem_bckPressed, -1);
		// Defaults to the colour the Button constructor already set, so an absent attribute
		// changes nothing.
		mTextNormal = lArray.getColor(R.styleable.TabItem_textColorNormal, getCurrentTextColor());
		// Defaults to the normal colour, so without this attribute selection does not change the
		// text.
		mTextSelected = lArray.getColor(R.styleable.TabItem_textColorSelected, mTextNormal);
		mActivity = lArray.getString(R.styleable.TabItem_activity);
		mSelected = lArray.getBoolean(R.styleable.TabItem_selected, false);
		String lTag = lArray.getString(R.styleable.TabItem_tag);
		String lFont = lArray.getString(R.styleable.TabItem_font);
		lArray.recycle();

		if (lTag != null) {
			// Stored as a String, so a search by tag has to use an equal String.
			setTag(lTag);
		}
		if (lFont != null) {
			setTypeface(AppResProxy.getFont(a_Context, lFont));
		}
		setTextColor(mSelected ? mTextSelected : mTextNormal);
	}
}
