package com.dalvato.clonephone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.app.BAppConfig;

/**
 * Activity launched by external notification bar
 * This activity goal is to be a proxy between the notification bar and the application and avoid
 * task creation whereas application is in foreground.
 */
public class NotificationDummyActivity extends Activity {

    private static final String TAG = "NotificationDummyActivity - ";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "onCreate");
        }

        // Only when this activity is the root of its task is the main activity started. Otherwise
        // the app already has a task, and finishing returns the user to it without creating
        // another one.
        if (isTaskRoot()) {
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE", TAG + "onCreate RootActivity, StartMainActivity");
            }
            // Get Starting intent
            Intent intent = getIntent();

            // Create the intent starting the main activity with the same action
            Intent startAppIntent = BAppConfig.getMainActivityIntent(this).setAction(intent.getAction());

            // Start the main activity in a new task
            startAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Copy contents from the intent that triggered the dummy activity
            startAppIntent.putExtra("syncinprogress",
                    intent.getBooleanExtra("syncinprogress", false));
            // Missing extras are forwarded as false and 0.
            startAppIntent.putExtra("syncretcode", intent.getIntExtra("syncretcode", 0));

            // Both extras are always present on the started intent, even when the notification
            // intent had neither.
            startActivity(startAppIntent);
        } else {
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE", TAG + "onCreate Not a RootActivity,");
            }
        }

        // Destroy this dummy activity
        finish();
    }
}
