/*
 * Reports whether this app's package owns the top running task, and builds a share chooser that
 * offers one plain-text send intent per package able to handle the caller's intent, leaving out
 * the caller's own package. The activity manager is kept in a static field once it has been
 * fetched, so later calls reuse it.
 */
package com.dalvato.tools;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class ActivityManagerTools {

	private static final String TAG = ActivityManagerTools.class.getSimpleName() + " - ";
	/**
	 * Our services manager
	 */
	private static ActivityManager mActivityManager = null;

	/**
	 * Tell if the current application is in the foreground
	 * 
	 * @return true if the top activity belongs to my application
	 */
	public static boolean IsAppInForeground(Context a_Context) {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "IsAppInForeground");
		}
		// Fetched on the first call only and kept for the life of the process; later calls reuse
		// it whatever context they pass.
		if (mActivityManager == null) {
			mActivityManager = (ActivityManager)a_Context.getSystemService(Context.ACTIVITY_SERVICE);
		}
		// Asks for at most one task, the most recent, so an empty list yields false.
		List<ActivityManager.RunningTaskInfo> l = mActivityManager.getRunningTasks(1);
		if (!l.isEmpty()) {
			ActivityManager.RunningTaskInfo first = l.get(0);
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE", TAG + "IsAppInForeground topActivity : " + first.topActivity);
			}

			String contextPackageName = a_Context.getPackageName();
			String firstPackageName = first.topActivity.getPackageName();
			// The comparison ignores case; a top activity in the caller's own package returns true
			// and any other package returns false.
			if (firstPackageName.equalsIgnoreCase(contextPackageName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gets Intent chooser
	 */
	public static Intent getChooserIntent(Context a_context, Intent a_intent,
			String a_sharingTitle) {
		// The caller's intent is returned unchanged when nothing resolves or when only this app's
		// package resolves.
		Intent result = a_intent;

		List<Intent> targetedShareIntents = new ArrayList<Intent>();
		List<ResolveInfo> resInfo = a_context.getPackageManager()
				.queryIntentActivities(a_intent, 0);
		if (!resInfo.isEmpty()) {
			for (ResolveInfo resolveInfo : resInfo) {
				String packageName = resolveInfo.activityInfo.packageName;
				if (AppConfig.DEBUG) {
					Log.d("CLONEPHONE", "packageName = " + packageName);
				}

				// Each target gets a fresh text/plain send intent that carries only the original
				// EXTRA_TEXT; other extras and the original action are not copied.
				Intent targetedShareIntent = new Intent(Intent.ACTION_SEND);
				targetedShareIntent.setPackage(packageName);
				targetedShareIntent.setType("text/plain");
				targetedShareIntent.putExtra(Intent.EXTRA_TEXT,a_intent.getStringExtra(Intent.EXTRA_TEXT));
				targetedShareIntents.add(targetedShareIntent);
				
				// we have to remove our own application from the list
				if (packageName.equals(a_context.getPackageName())) {
					targetedShareIntents.remove(targetedShareIntent);
				}
			}

			if (!targetedShareIntents.isEmpty()) {
				// The first remaining intent becomes the chooser's main target and the rest go in
				// EXTRA_INITIAL_INTENTS; with packages A, B and our own, the chooser targets A and
				// lists B as an initial intent.
				result = Intent.createChooser(targetedShareIntents.remove(0),
						a_sharingTitle);
				result.putExtra(Intent.EXTRA_INITIAL_INTENTS,
						targetedShareIntents.toArray(new Parcelable[] {}));
			}
		}

		return result;
	}

}
