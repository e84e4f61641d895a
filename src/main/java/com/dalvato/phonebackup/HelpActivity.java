/*
 * Shows a help page without a title bar. onCreate chooses two string resources from whether
 * SyncCoreServices reports the backup product and whether AppConfig.EDIT_SYNC_URL is set, and
 * stores their ids in fields. onCreateSpecific then reads those ids, formats the main text with
 * theme colours, the app name and the account paragraph, and loads the result into a WebView as
 * HTML. onClick opens a URL taken from a string resource in an external viewer.
 */
package com.dalvato.phonebackup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import com.dalvato.app.AppConfig;
import com.dalvato.service.sync.SyncCoreServices;

import uk.co.ee.clonephone.R;

/**
 * Help activity.
 */
public class HelpActivity extends Activity implements View.OnClickListener {

	// ****************************** CONSTANTS ***********************************
	// ***************************************************************************
	private static final String TAG = "HelpActivity - ";

	// ******************************* MEMBERS ************************************
	// ***************************************************************************
	private Context mContext;
	/**
	 * Main HTML help string, chosen in onCreate before onCreateSpecific reads it.
	 */
	private int help_text_resId;
	/**
	 * Account paragraph that is inserted as the last format argument of the main help string.
	 */
	private int help_text_my_account_resId;

	// ***************************** OVERRIDDEN METHODS ***************************
	// ***************************************************************************
	@Override
	public void onCreate(Bundle icicle) {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE",TAG+"onCreate");
		}
		super.onCreate(icicle);
		// Must run before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.help_activity);
		mContext = this;

		if (SyncCoreServices.syncBackupProduct(mContext)) {
			this.help_text_resId = R.string.backup_restore_help_text;
			if (AppConfig.EDIT_SYNC_URL) {
				this.help_text_my_account_resId = R.string.backup_help_text_edit_url_available;
			} else {
				this.help_text_my_account_resId = R.string.backup_help_text_edit_url_unavailable;
			}
		} else {
			this.help_text_resId = R.string.sync_help_text;
		    if (AppConfig.EDIT_SYNC_URL) {
		    	this.help_text_my_account_resId = R.string.sync_help_text_edit_url_available;
		    } else {
			    this.help_text_my_account_resId = R.string.sync_help_text_edit_url_unavailable;
		    }
		}
		// Runs last because it reads both resource ids set just above.
		onCreateSpecific();
	}

	/**
	 * Format arguments are passed in this order: text colour, link colour, title colour, app name,
	 * account paragraph. Subtracting 0xFF000000 removes an opaque alpha byte, so 0xFF336699
	 * becomes 0x00336699.
	 */
	private void onCreateSpecific() {
		// Colors are passed to the HTML text without their alpha channel
		String helpText = getResources().getString(help_text_resId, getResources().getColor(R.color.text_color)-0xFF000000, getResources().getColor(R.color.link_text_color)-0xFF000000, getResources().getColor(R.color.title_color)-0xFF000000, getString(R.string.app_name), getString(help_text_my_account_resId));
		WebView webview = (WebView)this.findViewById(R.id.hello_title);
		// A transparent background lets the activity layout show behind the HTML.
		webview.setBackgroundColor(getResources().getColor(R.color.transparent));
		// With a null base URL, the formatted string is rendered directly as UTF-8 HTML.
		webview.loadDataWithBaseURL(null, helpText, "text/html", "utf-8", null);
		View button = this.findViewById(0);
		if (button != null) button.setOnClickListener(this);
		button = this.findViewById(0);
		if (button != null) button.setOnClickListener(this);
		button = this.findViewById(0);
		if (button != null) button.setOnClickListener(this);
	}

	@Override
	public void onClick(View a_View) {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE",TAG+"onClick");
		}
		int resId = 0;
		if (a_View.getId() == 0) {
			resId = 0;
		} else if (a_View.getId() == 0) {
			resId = 0;
		} else if (a_View.getId() == 0) {
			resId = 0;
		} 
		if (resId != 0) {
			// The resource text is parsed as a URI, and ACTION_VIEW lets the system choose the app
			// that opens it.
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getText(resId).toString()));
			startActivity(i);
		}
	}

	// ***************************** SPECIFIC METHODS ****************************
	// ***************************************************************************
	private String getHexColor(int a_ColorId) {
		String color = Integer.toHexString(getResources().getColor(a_ColorId));
		int lenght = color.length();
		if (lenght<6) {
			for (int i=0; i<(6-lenght); i++) {
				color = "0" + color;
			}
		}
		return color;
	}

}
