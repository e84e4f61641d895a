package com.dalvato.widget;

import android.content.Context;

import com.dalvato.tools.VersionTools;

/**
 * 
 * Factory to create a Notification Progress matching the SDK version.
 * 
 */
public class NotificationProgressFactory {

	/**
	 * Creates an instance of MyNotificationProgress
	 * 
	 * @param a_Context
	 * @return an instance of MyNotificationProgress
	 */
	public static MyNotificationProgressBar createNotificationProgress(Context a_Context) {

        // API level 14 and above get the 40 variant. Older levels get the 20 variant.
        if (VersionTools.getSdkVersion() >= 14) {
        	return new MyNotificationProgressBar40(a_Context);
        } else {
        	return new MyNotificationProgressBar20(a_Context);
        }
	}

	
	/**
	 * Creates an instance of MyNotificationProgress
	 * 
	 * @param a_Context
	 * @param a_Icon
	 * @param a_TickerText
	 * @param a_When
	 * @return an instance of MyNotificationProgress
	 */
	public static MyNotificationProgressBar createNotificationProgress(Context a_Context, int a_Icon,
			CharSequence a_TickerText, long a_When) {

        // This uses the same threshold as the other overload, so both must stay in step.
        if (VersionTools.getSdkVersion() >= 14) {
        	return new MyNotificationProgressBar40(a_Context, a_Icon,a_TickerText, a_When);
        } else {
        	return new MyNotificationProgressBar20(a_Context, a_Icon,a_TickerText, a_When);
        }
	}
}
