/*
 * Holds shared action strings, intent keys and integer codes for setup features, storage steps,
 * storage warnings and restore states. It also holds two helpers. isFeatureEnable decides feature
 * availability from the user class stored in preferences. opnenUrl opens a URL string resource in
 * a viewer activity.
 */
package com.dalvato.clonephone;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.tools.PreferencesManager;

public class AppUiConstants {
    private final static String TAG = AppUiConstants.class.getSimpleName() + " - ";

    public static final String ACTION_SELECT_DB = "uk.co.ee.clonephone.AppUiConstants.SELECT_DB";
    public static final String ACTION_LOCATE = "uk.co.ee.clonephone.AppUiConstants.LOCATE";

    public static final String UPGRADE = "upgrade";
    public static final String RESTORE_COMPLETE = "restoreComplete";
    public static final String FIRST_USE = "firstUse";
    
    //
    // Setup features
    //

    // setup feature ids
    public interface Setup {
	/**
	 * These ids are single-bit values, but isFeatureEnable compares them with exact equality. A
	 * combined mask such as 0x0C matches no case and yields false.
	 */
	public static final int IS_SETUP_DB_ENABLE = 0x02;
	public static final int IS_LOCK_WIPE_ENABLE = 0x04;
	public static final int IS_PHONE_LOCATOR_ENABLE = 0x08;
	public static final int IS_INSURANCE_ENABLE = 0x10;
    }

    // GetStorage next steps
    public interface GetStorage  {
	public static final int NEXT_STEP_RESTORE_OR_SETUP = 0x02;
	public static final int NEXT_STEP_MAIN = 0x04;
	public static final int NEXT_STEP_UNKNOWN = 0x08;
    }
    
    // Storage warning
    public interface StorageWarning {
	public static final int NONE = 0x0;
	public static final int LIMIT_ALMOST_REACHED = 0x01;
	public static final int LIMIT_REACHED = 0x02;
    }

    // restore features
    public interface Restore  {
	/**
	 * Restore states are plain sequential codes, not bit flags.
	 */
	public static final int RESTORE_DEFAULT = 0;
	public static final int QUICK_RESTORE_COMPLETED = 1;
	public static final int FULL_RESTORE_COMPLETED = 2;
	public static final int DO_NOT_RESTORE = 3;
	public static final int QUICK_RESTORE_ERROR = 4;
	public static final int FULL_RESTORE_ERROR_LANDING_PAGE = 5;
	public static final int FULL_RESTORE_ERROR_AFTER_QUICK_RESTORE = 6;
    }

    /**
     * Business function
     * Is this feature available for this subscription ?
     * @param a_featureId the feature id
     * @return true if the feature is available for the current user class
     */
    public static boolean isFeatureEnable(Context a_context, int a_featureId) {

	if (AppConfig.DEBUG) {
	    Log.d("CLONEPHONE", TAG + "isFeatureEnable " + "a_featureId =  " + a_featureId);
	}

	boolean isBAvailable = false;

	// user class: 101 basic, 102 plus, 103 premium
        int a_plan = PreferencesManager.getInt(a_context, "Settings", 
   	    "userClassCurrent", 101);

	// Examples: with plan 102, IS_LOCK_WIPE_ENABLE gives true and IS_INSURANCE_ENABLE gives false.
	// With plan 103 all four features are true. Any unknown id falls through the switch and
	// returns false.
	switch (a_featureId)
	{
	    // Database setup is available to every user class.
	    case AppUiConstants.Setup.IS_SETUP_DB_ENABLE:
		isBAvailable = true;
		break;

	    case AppUiConstants.Setup.IS_LOCK_WIPE_ENABLE:
	    case AppUiConstants.Setup.IS_PHONE_LOCATOR_ENABLE:
		if ((a_plan == 102) || (a_plan == 103))
		{
		    isBAvailable = true;
		}
		break;

	    case AppUiConstants.Setup.IS_INSURANCE_ENABLE:
		if (a_plan == 103)
		{
		    isBAvailable = true;
		}
		break;
	}

	return isBAvailable;
    }
    
    public static void opnenUrl(Context a_Context, int _urlId) {
        String url = a_Context.getResources().getString(_urlId);
        // Only http and https links launch an activity. Any other string is silently ignored. An
        // unknown resource id makes getString throw rather than return null.
        if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
	    a_Context.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));
	}
    }
}
