/*
 * Tells the user that authentication is needed, with wording that depends on whether an auth
 * cookie was stored before. It clears all stored cookies and cancels the notification that uses
 * NOTIFICATION_ID. It then offers a shortcut to Wi-Fi settings. On return from settings, a
 * background thread polls briefly for Wi-Fi to go off, and once it has, the activity reports
 * RESULT_OK and closes.
 */
package com.dalvato.clonephone;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.http.BBasicTransportParams;
import com.dalvato.http.BTransportParamsFactory;
import com.dalvato.service.impl.PhoneStateManager;

import uk.co.ee.clonephone.R;

public class AuthNeededActivity extends Activity implements View.OnClickListener {
    private static final String TAG = AuthNeededActivity.class.getSimpleName() + " - ";
    public static final int NOTIFICATION_ID = 0;
    public static final String COOKIE_NAME = "wassup";
    public static final String ACTION_VIEW_AUTH = "com.dalvato.clonephone.ACTION_VIEW_AUTH";
    public static final int REQUEST_CODE_WIFI_SETTINGS = 1;

    @Override
    public void onCreate(Bundle icicle) {
	if (AppConfig.DEBUG) {
	    Log.d("CLONEPHONE", TAG + "onCreate");
	}
	super.onCreate(icicle);

	// without title
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.auth_needed_activity);

	((TextView) findViewById(R.id.screen_header)).setText(R.string.auth_needed_header);

	BBasicTransportParams httpParams = BTransportParamsFactory.create();
	httpParams.loadCookies(this);

	// The cookie has to be checked before removeAllCookies runs below. Otherwise the "expired"
	// case could never be detected and the "never authenticated" text would always show.
	boolean cookieExpired = httpParams.hasCookie(COOKIE_NAME);
	httpParams.removeAllCookies(this);

	TextView title = (TextView) findViewById(R.id.title);
	TextView text = (TextView) findViewById(R.id.text);
	if (cookieExpired) {
	    title.setText(R.string.auth_needed_expired_title);
	    text.setText(R.string.auth_needed_expired_text);
	} else {
	    title.setText(R.string.auth_needed_never_title);
	    text.setText(R.string.auth_needed_never_text);
	}

	View button = findViewById(R.id.button_wifi_settings);
	// The Wi-Fi button is optional in the layout; without it no listener is attached.
	if (button != null) {
	    button.setOnClickListener(this);
	}
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	// Cancels the notification posted with the same id, now that this screen is showing.
	notificationManager.cancel(NOTIFICATION_ID);
    }

    @Override
    public void onClick(View a_View) {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
	startActivityForResult(intent, REQUEST_CODE_WIFI_SETTINGS);
    }

    @Override
    protected void onActivityResult(int a_RequestCode, int a_ResultCode, Intent a_Data) {
	if (AppConfig.DEBUG) {
	    Log.d("CLONEPHONE", TAG + "onActivityResult");
	}
	// Only the Wi-Fi settings request is handled. The result code and returned data are ignored,
	// and the Wi-Fi state alone decides what happens.
	switch (a_RequestCode) {
	    case REQUEST_CODE_WIFI_SETTINGS:
		Thread thread = new Thread() {
		    @Override
		    public void run() {
			// Checks Wi-Fi up to 5 times, 500 ms apart, so the wait is about 2.5 s at most. For
			// example, if Wi-Fi is off at the first check, count becomes 1 and the loop exits at
			// once. If Wi-Fi stays on for all five checks, the loop ends with wifi still true and
			// the activity stays open.
			int count=0;
		        boolean wifi;
			do {
			    wifi = PhoneStateManager.isWifiNetWork(AuthNeededActivity.this);
			    if (wifi) {
				try {
				    Thread.sleep(500);
				} catch (InterruptedException e) {
				    if (AppConfig.DEBUG) {
					Log.e("CLONEPHONE", TAG + "onActivityResult", e);
				    }
				}
			    }
			    count++;
			} while ( (wifi) && (count < 5));
			 
                        if (!wifi) {
			    // Called from the background thread, so the result is set and the activity
			    // finished only when Wi-Fi was seen off.
			    AuthNeededActivity.this.setResult(Activity.RESULT_OK);
			    AuthNeededActivity.this.finish();
			}
		    }
		};
		thread.start();
		break;
	}
    }
}
