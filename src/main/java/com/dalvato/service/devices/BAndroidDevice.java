package com.dalvato.service.devices;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.dalvato.account.ContactDefaultAccountParserConfig;
import com.dalvato.app.AppConfig;
import com.dalvato.tools.VersionTools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Get device manufacturer & model
 */
public abstract class BAndroidDevice {
	private final static String TAG = "BAndroidDevice - ";
	private static final String FORMAT_SHORT = "yyyy-MM-dd";
	/**
	 * One formatter per device object, using the default time zone. SimpleDateFormat is not
	 * thread-safe, so concurrent calls on one object need outside locking.
	 */
	private final SimpleDateFormat mFormat = new SimpleDateFormat(FORMAT_SHORT);
	private String _DefaultAccountType = null;
	private String _DefaultAccountName = null;

	private static String getDeviceManufacturer20() {
		return BAndroidDevice20.getDeviceManufacturer();
	}

	private static String getDeviceModel20() {
		return Build.MODEL.toLowerCase();
	}

	private static String getDeviceManufacturer15() {
		return Build.BRAND.toLowerCase();
	}

	private static String getDeviceModel15() {
		return Build.MODEL.toLowerCase();
	}
	
	/**
	 * @return the phone manufacturer in lower case.
	 */
	public static String getDeviceManufacturer() {
	    // Below ECLAIR the brand stands in for the manufacturer; Build.MANUFACTURER is read only
	    // through BAndroidDevice20.
	    return (VersionTools.getSdkVersion() >= Build.VERSION_CODES.ECLAIR) ? getDeviceManufacturer20():getDeviceManufacturer15();
	}
	
	/**
	 * @return the phone model in lower case.
	 */
	public static String getDeviceModel() {
	    return (VersionTools.getSdkVersion() >= Build.VERSION_CODES.ECLAIR) ? getDeviceModel20():getDeviceModel15();
	}

	/**
	 * Transform a number of milliseconds since 01/01/1970 00:00 to
	 * a date format yyyy-MM-dd
	 * @param a_Time Birthday timestamp (ms from 01/01/1970 00:00) 
	 */
	protected String birthdayToDateFormat(long a_Time) {
		// The day depends on the default time zone: 0 gives "1970-01-01" under UTC but
		// "1969-12-31" in any zone west of UTC.
		return mFormat.format(new Date(a_Time));
	}
	
	/**
	 * Transform a birthday (yyyy-MM-dd) to a number of milliseconds
	 * @param a_Birthday Birthday format yyyy-MM-dd
	 * @return the number of milliseconds since 01/01/1970 00:00, 0 if it cannot be parsed
	 */
	protected long birthdayFromDateTimeFormat(String a_Birthday) {
		// A result of 0 for unparsable text cannot be told apart from a birthday at midnight UTC
		// on 1970-01-01. Parsing is lenient and ignores trailing text, so "1980-13-01" reads as
		// 1981-01-01.
		long res = 0;
		try {
			Date date = mFormat.parse(a_Birthday);
			res = date.getTime();
		} catch (ParseException e) {
    		if (AppConfig.DEBUG) {
    			Log.d("CLONEPHONE_SRV", TAG + "error parsing birthday");
			}
		}
		return res;
	}
		
	public boolean supportCameraDisplayOrientation() {
		// API level 8 and above.
		return (VersionTools.getSdkVersion() >= 8);
	}
	
	/**
	 * Takes the default account that default_account.xml gives for this manufacturer and model,
	 * if the device holds that account.
	 */
	public void loadContactDefaultAccounts(Context a_Context) {
		ContactDefaultAccountParserConfig.DefaultAccount lDefaultAccount =
				new ContactDefaultAccountParserConfig(a_Context).getDefaultAccount(getDeviceManufacturer(), getDeviceModel());
		if (isDefaultAccountExist(a_Context, lDefaultAccount)) {
			_DefaultAccountType = lDefaultAccount._Type;
			_DefaultAccountName = lDefaultAccount._Name;
		}
	}
	
	/**
	 * Always false below ECLAIR, since the account lookup happens only through BAndroidDevice20.
	 */
	private boolean isDefaultAccountExist(Context a_Context, ContactDefaultAccountParserConfig.DefaultAccount a_DefaultAccount) {
		boolean res = false;
	    if (VersionTools.getSdkVersion() >= Build.VERSION_CODES.ECLAIR) {
		    res = BAndroidDevice20.isDefaultAccountExist(a_Context, a_DefaultAccount);
	    }
	    return res;
	}
	
	public String getDefaultAccountType() {
		return _DefaultAccountType;
	}
	
	public String getDefaultAccountName() {
		return _DefaultAccountName;
	}
	
	public static class BAndroidDevice20 {
		/**
		 * @return the phone manufacturer in lower case.
		 */
		public static String getDeviceManufacturer() {
    		return Build.MANUFACTURER.toLowerCase();
		}
		
		public static boolean isDefaultAccountExist(Context a_Context, ContactDefaultAccountParserConfig.DefaultAccount a_DefaultAccount) {
			boolean res = false;
			// A match needs both type and name, compared ignoring case; the first match ends the
			// search. A null context or account gives false.
			if ((a_Context != null)  && (a_DefaultAccount != null)) {
				AccountManager acManager = AccountManager.get(a_Context);
				if (acManager != null) {
					final Account[] accs = acManager.getAccounts();
					if (accs != null) {
						for (int i = 0; i < accs.length; i++) {
							Account a = accs[i];
							if ((a.type.equalsIgnoreCase(a_DefaultAccount._Type)) && (a.name.equalsIgnoreCase(a_DefaultAccount._Name))) {
								res = true;
								break;
							}
						}
					}
				}
			} else {
	    		if (AppConfig.DEBUG) {
	        		Log.e("CLONEPHONE_SRV", TAG + "isDefaultAccountExist error: context null or defaultAccount null");
				}
			}
			return res;
		}
	}
}
