package com.dalvato.tools;

import android.app.Activity;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.lang.reflect.Method;

/**
 * This Utils class contains a group of useful functions who don't belongs to a
 * specific general group
 */
public class UITools {

	/**
	 * CST tag name for the log management
	 */
	private static final String TAG = "UITools - ";

	/**
	 * Method used for changing Transition Specific to call only on Android SDK
	 * >= 5
	 * 
	 * @param a_Activity
	 *            : the activity source
	 * @param a_EnterAnim
	 *            : The resource id of the animation for the entering activity.
	 *            The sentinel value 0 means no animation.
	 * @param a_ExitAnim
	 *            : The resource id of the animation for the exiting activity.
	 *            The sentinel value 0 means no animation.
	 */
	public static void overrideTransition(Activity a_Activity, int a_EnterAnim,
			int a_ExitAnim) {
		// A null activity makes the call a logged no-op.
		if (a_Activity == null) {
			if (AppConfig.DEBUG)
				Log
						.d("CLONEPHONE", TAG
								+ "overrideTransition FAILED no context defined ");
		} else {
			// The method is looked up by reflection so this code does not link directly to
			// overridePendingTransition, which appeared at API level 5.
			if (VersionTools.getSdkVersion() >= 5) {
				try {
					Method myMethod = Class.forName("android.app.Activity")
							.getDeclaredMethod("overridePendingTransition",
									new Class[] { int.class, int.class });
					myMethod.invoke(a_Activity, a_EnterAnim, a_ExitAnim);
				} catch (Exception e) {
					if (AppConfig.DEBUG)
						Log
								.e("CLONEPHONE", TAG
										+ "overrideTransition", e);
				}
			}
		}
	}
}
