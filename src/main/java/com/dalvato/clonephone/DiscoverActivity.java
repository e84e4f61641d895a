/*
 * Shows a screen with three choices and ends with a result code naming the one picked, for the
 * activity that started it to read. On creation it also cancels the notification posted under
 * NOTIFICATION_ID, so opening this screen dismisses that notification.
 */
package com.dalvato.clonephone;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.dalvato.app.AppConfig;

import uk.co.ee.clonephone.R;

public class DiscoverActivity extends Activity implements View.OnClickListener {

    private final static String TAG = "DiscoverActivity - ";
    
    // The result codes
    public final static int RESULT_DISCOVER      = 10;
    public final static int RESULT_DONT_REMIND   = 11;
    public final static int RESULT_QUIT          = 12;
    
    // The notification id
    public final static int NOTIFICATION_ID = R.string.notification_discover;
    
    private Button mDiscoverButton;
    private Button mDontRemindButton;
    private Button mQuitButton;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle icicle) {
        if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "onCreate");
        super.onCreate(icicle);

        // No title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Android rejects requestWindowFeature once content has been set, so the no-title request
        // must come before setContentView.
        setContentView(R.layout.discover_activity);
        
        // Setup UI
        mDiscoverButton = (Button)findViewById(R.id.button_discover);
        mDiscoverButton.setOnClickListener(this);
        
        mDontRemindButton = (Button)findViewById(R.id.button_dont_remind);
        mDontRemindButton.setOnClickListener(this);
        
        mQuitButton = (Button)findViewById(R.id.button_quit);
        mQuitButton.setOnClickListener(this);
          
        // Remove notification
        NotificationManager notificationManager = (NotificationManager)getSystemService(
        		Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    @Override
    protected void onResume() {
        if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "onResume");
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "onPause");
        super.onPause();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "onClick");
        // A view with any other id sets no result and leaves the screen open.
        switch (v.getId()) {
        case R.id.button_discover:
            setResult(RESULT_DISCOVER);
            finish();
            break;
            
        case R.id.button_dont_remind:
            setResult(RESULT_DONT_REMIND);
            finish();
            break;
            
        case R.id.button_quit:
            setResult(RESULT_QUIT);
            finish();
            break;
        }
    }
}
