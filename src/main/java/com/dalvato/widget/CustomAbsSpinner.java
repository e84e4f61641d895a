/*
 * Abstract AbsSpinner whose attribute-reading constructors look for an entries text array and set
 * an ArrayAdapter over it only when one is given; the one-argument constructor reads nothing.
 */
package com.dalvato.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.AbsSpinner;
import android.widget.ArrayAdapter;

import uk.co.ee.clonephone.R;

/**
 * Base of the galleries that show one row of items (PhotoAdapter binds photos to them). Items
 * given in its entries attribute are shown through a plain ArrayAdapter.
 */
public abstract class CustomAbsSpinner extends AbsSpinner {

	public CustomAbsSpinner(Context a_Context) {
		super(a_Context);
	}

	public CustomAbsSpinner(Context a_Context, AttributeSet a_Attrs) {
		// Passes default style 0, so the entries attribute is still read.
		this(a_Context, a_Attrs, 0);
	}

	public CustomAbsSpinner(Context a_Context, AttributeSet a_Attrs, int a_DefStyle) {
		super(a_Context, a_Attrs, a_DefStyle);
		// a_DefStyle acts as the default style attribute, so a theme style can also supply the
		// entries.
		TypedArray lArray = a_Context.obtainStyledAttributes(a_Attrs, R.styleable.CustomAbsSpinner, a_DefStyle, 0);
		CharSequence[] lEntries = lArray.getTextArray(R.styleable.CustomAbsSpinner_entries);
		lArray.recycle();
		if (lEntries != null) {
			setAdapter(new ArrayAdapter<CharSequence>(a_Context, android.R.layout.simple_spinner_item, lEntries));
		}
	}
}
