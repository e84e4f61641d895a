/*
 * Base about screen whose onCreate hides the title bar, shows the subclass's layout, and then
 * fills the subclass's version view with its prefix string followed by the version name from
 * VersionTools.
 */
package com.dalvato.widget;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.dalvato.tools.VersionTools;

/**
 * Base of the about screens: shows the layout the subclass names and writes the version of the
 * application, after the prefix the subclass names, into its version view.
 */
public abstract class AboutAbstractActivity extends Activity {

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// The window feature has to be requested before setContentView, which the platform
		// otherwise rejects with an exception.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getLayoutRes());

		// The cast needs the id to name a TextView inside the layout just set.
		TextView lVersion = (TextView) findViewById(getVersionViewResId());
		lVersion.setText(getString(getVersionPrefixStringId()) + VersionTools.getVersionName(this));
	}

	/**
	 * @return the layout of the screen
	 */
	public abstract int getLayoutRes();

	/**
	 * @return the id of the text view that shows the version
	 */
	public abstract int getVersionViewResId();

	/**
	 * @return the string put before the version name
	 */
	public abstract int getVersionPrefixStringId();
}
