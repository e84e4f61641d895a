package com.dalvato.tools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dalvato.app.AppConfig;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import uk.co.ee.clonephone.R;

/**
 * This Utils class contains a group of useful functions who don't belongs to a
 * specific general group
 */
public class Utils {

	/**
	 * CST tag name for the log management
	 */
	private static final String TAG = "Utils - ";

	/**
	 * Value to managee htc detection test
	 */
	private static boolean isHtcSense = false;
	/**
	 * The result is cached for the life of the process. Later package installs or removals are not
	 * seen, and there is no synchronization.
	 */
	private static boolean isCheckDone = false;

	/**
	 * Method used for getting the os version of the device
	 * 
	 * @return the os version of the device
	 */
	public static int getOsVersion() {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", "RELEASE = " + android.os.Build.VERSION.RELEASE);
		return VersionTools.getSdkVersion();
	}

	/**
	 * Method used to detect if it's a htc sense phone
	 * 
	 * @param a_Context
	 *            the current context
	 * @return true if it's a htc sense, false if not
	 */
	public static boolean isHtcSensePhone(Context a_Context) {

		if (!isCheckDone) {
			isCheckDone = true;
			PackageManager packageManager = a_Context.getPackageManager();
			try {
				// The result depends only on whether this launcher package is installed.
				packageManager.getPackageInfo("com.htc.launcher",
						0);
				isHtcSense = true;
			} catch (PackageManager.NameNotFoundException e) {
				isHtcSense = false;
			}
		}
		return isHtcSense;
	}

	/**
	 * Method used for creating an instance according to a full class name of a
	 * class
	 * 
	 * @param a_ClassName
	 *            : the Full qualified class name
	 * 
	 * @return the specified object or null if an exception occurred
	 * 
	 */
	public static Object createInstance(String a_ClassName) {
		Object o = null;
		Class cls;
		try {
			// The thread's context loader is tried first and the system loader second. With
			// neither, null is returned.
			ClassLoader cl = Thread.currentThread().getContextClassLoader();

			// fall back to the system class loader when the thread has none
			if (cl == null) {
				cl = ClassLoader.getSystemClassLoader();
			}

			if (cl == null) {
				if (AppConfig.DEBUG)
					Log.v("CLONEPHONE", "Classloader is null");
				return o;
			}
			cls = cl.loadClass(a_ClassName);
		} catch (ClassNotFoundException exClassNotFound) {
			if (AppConfig.DEBUG)
				Log.v("CLONEPHONE", "ClassNotFoundException : "
						+ exClassNotFound.getMessage());
			return o;
		}

		try {
			// This needs an accessible no-arg constructor. Otherwise the error is logged and null
			// is returned.
			o = (Object) cls.newInstance();
		} catch (InstantiationException exInstantiation) {
			if (AppConfig.DEBUG)
				Log.v("CLONEPHONE", "InstantiationException : "
						+ exInstantiation.getMessage());
		} catch (IllegalAccessException exIllegalAccess) {
			if (AppConfig.DEBUG)
				Log.v("CLONEPHONE", "IllegalAccessException : "
						+ exIllegalAccess.getMessage());
		}
		return o;
	}

	/**
	 * Method used to convert a long value time from a timezone to a string in utc time
	 * @param a_Time : time in long equals to system local time + nbre of millisecond sin January 1, 1970. Yes, it's an offset
	 * @param a_TimeZone : timezone for the input data
	 * @return time in utc format
	 */
	public static String toUtc(long a_Time, TimeZone a_TimeZone) {
		//yyyyMMdd'T'HHmmss'Z'
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
		//set the time zone or gmt if not declared
		if (a_TimeZone != null) {
			sdf.setTimeZone(a_TimeZone);
		} else {
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
		// Example: toUtc(0) with a null zone gives "19700101T000000Z".
		return sdf.format(new Date(a_Time));
	}

	/**
	 * Method used to convert a string utc date to a date object (gmt timezone)
	 * @param a_Utc : string date time in utc format
	 * @return date object or null if error occured
	 */
	public static Date toDate(String a_Utc) {
		return toDate(a_Utc, null);
	}

	/**
	 * Method used to convert a string utc date to a date object
	 * @param a_Utc : string date time in utc format
	 * @param a_TimeZone : timezone for the input data
	 * @return date or null if an error occured
	 */
	public static Date toDate(String a_Utc, TimeZone a_TimeZone) {
		Date date = null;
		if(a_Utc != null) {
			SimpleDateFormat sdf = null;
			// The format is chosen by length: 8 characters means date only, 15 means no trailing
			// Z, and any other length is parsed as the full form with Z.
			if(a_Utc.length() == 8) {
				// yyyyMMdd
				sdf = new SimpleDateFormat("yyyyMMdd");
				// Date-only input ignores the given zone and is read as midnight GMT.
				a_TimeZone = null;
			} else if (a_Utc.length() == 15){
				// yyyyMMdd'T'HHmmss
				sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
			} else {
				// yyyyMMdd'T'HHmmss'Z'
				sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
			}

			//set the time zone or gmt if not declared
			if (a_TimeZone != null) {
				sdf.setTimeZone(a_TimeZone);
			} else {
				sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			}
			try {
				// A new formatter is built per call because SimpleDateFormat is not thread-safe.
				// parse() reads a leading match and ignores trailing characters, and it throws
				// only if the start cannot be parsed.
				date = sdf.parse(a_Utc);
			} catch (ParseException e) {
				// unparsable input: null is returned
			}
		}
		return date;
	}

	/**
	 * Method used to convert a long value time from system timezone to a string in utc time
	 * @param a_Time : time in long equals to system local time + nbre of millisecond sin January 1, 1970. Yes, it's an offset
	 * @return time in utc format GMT
	 */
	public static String toUtc(long a_Time) {
		return toUtc(a_Time, null);
	}

	/**
	 * Method used to show key board from a_View
	 * @param a_Context the current context of the view
	 * @param a_View
	 */
	public static void showKeyBoard(Context a_Context, View a_View) {
		if(a_Context != null && a_View != null) {
			try {
				InputMethodManager imm = (InputMethodManager) a_Context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Failures, such as a missing input service, are only logged in debug builds.
				imm.showSoftInput(a_View, 0);
			} catch (Exception ex) {
				if (AppConfig.DEBUG)
					Log.v("CLONEPHONE", TAG + "search", ex);
			}
		}
	}

	/**
	 * Method used to hide key board from a_View
	 * @param a_Context the current context of the view
	 * @param a_View
	 */
	public static void hideKeyBoard(Context a_Context, View a_View) {
		if(a_Context != null && a_View != null) {
			try {
				InputMethodManager imm = (InputMethodManager) a_Context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
				// The keyboard is hidden through the view's window token.
				imm.hideSoftInputFromWindow(a_View.getWindowToken(), 0);
			} catch (Exception ex) {
				if (AppConfig.DEBUG)
					Log.v("CLONEPHONE", TAG + "search", ex);
			}
		}
	}

	/**
	 * dump the hprof file on the SD card
	 */
	public static void dumpHprofDataToSd() {
		// The file goes to the external storage root, named <current millis>.hprof.
		String filename = new File(Environment.getExternalStorageDirectory(), "" + System.currentTimeMillis()).getAbsolutePath() + ".hprof";
		
		android.util.Log.w("CLONEPHONE", TAG + "Dumping the heap to " + filename);
		try {
			// This blocks while the heap is written. Its logging ignores the DEBUG flag.
			android.os.Debug.dumpHprofData(filename);
		} catch (IOException e) {
			android.util.Log.e("CLONEPHONE", TAG + "Cannot dump the heap", e);
		}
	}

	/**
	 * Method used to test if the string in parameter is an email
	 * @param a_Str 
	 * @return true if it's an imail, false if not
	 */
	public static boolean isEmailAdr(String a_Str) {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "isEmailAdr = " + a_Str);
		if (!TextUtils.isEmpty(a_Str)) {
			// Only the presence of '@' is checked, so "a@" counts as an email. Null or empty input
			// returns false.
			if (a_Str.contains("@")) {
				if (AppConfig.DEBUG)
					Log.d("CLONEPHONE", TAG + "isEmailAdr this is a email adr");
				return true;
			}
		} else {
			if (AppConfig.DEBUG)
				Log.d("CLONEPHONE", TAG + "isEmailAdr empty");
		}
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "isEmailAdr return true");

		return false;
	}
	
	/**
	 * Get databases id selected for auto sync
	 * @param context
	 * @return databases id selected, or all of them if no selection is stored
	 */
	public static int[] getDbIdsForAutoSync(Context context){
		// The stored value is a bit mask, where -1 means nothing is stored and every id is
		// returned.
		int dbsSelected = PreferencesManager.getInt(context, "Settings", "dbsselectionautosync", -1);
    	
    	int[] dbIds = context.getResources().getIntArray(R.array.databasesForAutoSync);
    	if(dbsSelected != -1){	
    		ArrayList<Integer> dbIdList = new ArrayList<Integer>();
    		for(int i = 0; i < dbIds.length; i++){
    			// Each id is treated as a flag. Example: ids {1,2,4} with selection 5 give {1,4},
    			// and selection 0 gives an empty array.
    			if((dbIds[i] & dbsSelected) > 0){
    				dbIdList.add(dbIds[i]);
    			}
    		}
    		
    		// The resource array is returned unchanged when no id was filtered out.
    		if(dbIdList.size() != dbIds.length){
    			dbIds = new int[dbIdList.size()];
    			for(int i = 0; i < dbIdList.size(); i++){
    				dbIds[i] = dbIdList.get(i);
    			}
    		}
    	}
    	
    	return dbIds;
	}
}
