/*
 * Reopens the lock information screen whenever the screen-saver manager reports the device waking
 * or sleeping while the phone is locked. onCreate takes the context from the service manager and
 * the shared screen-saver object from the share map, then registers this instance as its listener.
 * awake and sleep both check AdminManager and launch the screen through
 * startLockInformationActivity, relying on the context stored in onCreate.
 */
package com.dalvato.clonephone;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.impl.AdminManager;
import com.dalvato.service.impl.ScreenSaverManager;
import com.dalvato.tools.PreferencesManager;

import java.util.Map;

import uk.co.ee.clonephone.R;

public class PhoneBackupLockManager extends  BAbstractServiceComponent implements
        ScreenSaverManager.ScreenSaverEventListener {

    private ScreenSaverManager.ScreenSaverShareObject mScreenSaverShareObject;
    private Context mContext;

    @Override
    public void onCreate(IServiceManager serviceManager, ServiceParserConfig.TServiceParameters configParams,
	    Map a_ShareObjects) {
	if (AppConfig.DEBUG) {
	    Log.v("CLONEPHONE_SRV", "PhoneBackupLockManager" + "onCreate");
	}
	mContext = (Context) serviceManager.getContext();
	// The share map must hold this key; a missing entry yields null and the registration below
	// throws.
	mScreenSaverShareObject = (ScreenSaverManager.ScreenSaverShareObject) a_ShareObjects.get("ScreenSaverShareObject");
	mScreenSaverShareObject.registerScreenSaverEventListener(this);
    }

    @Override
    public void onDestroy() {
    }

    public void startLockInformationActivity(Context context) {
	// The lock screen text comes from the LockInfoText setting and falls back to the first
	// lost-phone warning paragraph.
	String infoText = PreferencesManager.getString(mContext, "Settings",
		"LockInfoText",
		mContext.getResources().getString(R.string.lost_phone_warning_paragraph1));

	try {
	    Intent intent = new Intent(context, Class.forName("com.dalvato.clonephone.LockInformationActivity"));

	    // NEW_TASK lets the launch work from a context that is not an Activity. CLEAR_TOP with
	    // SINGLE_TOP reuses an instance already at the top instead of stacking a new one.
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    intent.putExtra("informative_text", infoText);

	    if (AppConfig.DEBUG) {
		Log.d("CLONEPHONE_SRV", "LOCKCONTROLLER" + "lockAndWipe - "
			+ "mLockInformationActivityClass" + " started");
	    }
	    context.startActivity(intent);
	} catch (ClassNotFoundException e) {
	    // If the class cannot be loaded, nothing is launched and the failure is only logged.
	    Log.d("CLONEPHONE_SRV", "LockController ClassNotFoundException");
	}
    }

    @Override
    public void onUpgrade(int a_OldVersion, int a_NewVersion) {
    }

    @Override
    public void awake() {
        // display the lock screen
        if(AdminManager.isPhoneLocked(mContext)){
            startLockInformationActivity(mContext);
        }
    }

    @Override
    public void sleep() {
        // display the lock screen
        if(AdminManager.isPhoneLocked(mContext)){
            startLockInformationActivity(mContext);
        }

    }

}
