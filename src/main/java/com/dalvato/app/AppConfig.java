/*
 * Holds the app's fixed constants, a set of static settings that can be overridden at run time,
 * and two helpers for display sizes and byte counts. The constructor taking Resources gives the
 * servicefactory XML resource to the inherited parse. parameter passes each name and value to the
 * base class, then matches the name without regard to case and writes the parsed value into a
 * static field. Because the settings are static, a change made through parameter is seen by every
 * reader in the process; until then the declared defaults hold.
 */
package com.dalvato.app;

import android.content.Context;
import android.content.res.Resources;
import android.os.PowerManager;
import android.util.Log;
import android.view.WindowManager;

import com.dalvato.util.PlatformLib;

import uk.co.ee.clonephone.R;

public class AppConfig extends BAppConfig {

    public static final String TAG_APP = "CLONEPHONE";
    public static final String TAG_SRV = "CLONEPHONE_SRV";
    // Global Package
    public static final String COMPANY_NAME = "uk.co.ee";
    /**
     * PERMISSION_INTERNAL_BROADCAST is built from this in turn, so changing COMPANY_NAME renames
     * the package name and the permission together.
     */
    public static final String PACKAGE_NAME = COMPANY_NAME + ".clonephone";
    public static final String PRODUCT_NAME = "clonephone";
    /**
     * Signature permission that the app's own receivers ask of a broadcast's sender, so that
     * other apps' broadcasts don't reach them.
     */
    public static final String PERMISSION_INTERNAL_BROADCAST = PACKAGE_NAME + ".permission.INTERNAL_BROADCAST";
    public static final boolean DEBUG_ACTIVITY = false;
    public static final String DEBUG_ACTIVITY_NAME = "com.dalvato.phonebackup.MainActivity";
    public static final String PRODUCT_LINE_BACKUP = "backup";
    public static final String PRODUCT_LINE_SYNC = "sync";
    public static final boolean DEBUG_NO_NETWORK = false;
    public static final boolean DEBUG_ENABLE_FILES_3G = false;
    /*
  * This tag defines the custom screen lock used for the application
  */
    public static final int SCREEN_WAKE_LOCK = PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE;
    // True means only the media are restored
    // False means others data are restored (contacts, bookmarks etc...) except media
    public static final boolean RESTORE_MEDIA_ONLY = true;
    public static final String PRODUCT_LANGUAGE = "en";
    public static final int MASK_TYPE = 0;
    private static final String TAG = AppConfig.class.getSimpleName() + " - ";
    public static final boolean deleteMediaOnly = false;
    public static final boolean ALLOW_STOP_RESTORE_MANUALLY = false;
    public static final boolean ALLOW_SYNC_WITH_DIFF_TRANFER_MODE = true;
    public static final boolean SLOW_SYNC_FOR_DELETED_DB = false;
    public static final boolean FORCE_GET_STORAGE_IF_ALREADY_INQUEUE = false;
    /**
     * 1024 cubed bytes, the binary gigabyte.
     */
    public static final long ONE_GB = 1073741824l;
    /**
     * These codes start at 10, apart from RESULT_FIRST_USER (1) and the codes 2 to 5 that
     * WizardActivity returns.
     */
    public static final int RESULT_QUIT_APP = 10;
    public static final int RESULT_DECLINE_TC = 11;
    public static final int RESULT_DECLINE_RESUME = 12;
    /**
     * The non-final fields named in parameter can be replaced at run time; other non-final fields
     * keep these values unless other code assigns them.
     */
    public static boolean TERMS_VALIDATION = true;
    public static boolean TERMS_VALIDATION_FR_SIMCARD = true;
    /* FirstSync */
    public static boolean LAUNCH_FIRST_SYNC = false;
    public static boolean LAUNCH_SIM_IMPORT = true;
    public static int AFTER_N_CHANGES = 0;
    /* MccSpecificBehaviour */
    public static boolean MCC_SPECIFIC_BEHAVIOUR = false;
    // Server url edition enabled
    public static boolean EDIT_SYNC_URL = false;
    public static boolean EDIT_SYNC_URL_WIFI = false;
    public static boolean ENABLE_SETTING_OPTION_MENU = false;
    // Show complete display error when no connection or other network issue
    public static boolean ENABLE_COMPLETE_POPUP_NETWORK_ISSUE = true;
    public static boolean DISPLAY_MULTIPLE_HISTORY = false;
    public static boolean DISPLAY_COMPLETE_HISTORY = false;
    public static boolean DISPLAY_HISTORY_IN_TABS = false;
    // Delay first restore after beginning connecting on Network1
    public static boolean FIRST_SCHEDULE_N_1 = false;
    /* Platform launch restore only on DB available in account */
    public static boolean SELECT_DBS_FOR_AUTO_SYNC = false;
    public static boolean CHECK_WIFI_AUTH_AT_LAUNCH = false;
    public static boolean FIRSTUSE_ENABLE_WIFI = false;
    ///////////////////////////////////////
    // MEDIA REVIEW AND BACKUP PARAMETER //
    ///////////////////////////////////////
    /**
     * AlertFileBackupSize
     * File size alert limit (50 MB)
     */
    public static int ALERT_FILE_BACKUP_SIZE = 50 * 1024 * 1024;
    ///////////////////////////////////////
    // MEDIA RESTORE PARAMETER //
    ///////////////////////////////////////
    /**
     * Constant which indicate the limit in number of photo to restore.
     */
    public static int ALERT_PHOTO_RESTORE_COUNT = 15;
    /**
     * Constant which indicate the limit in number of video to restore.
     */
    public static int ALERT_VIDEO_RESTORE_COUNT = 5;
    /* ViewSelectionMediasFromServer */
    public static int THUMB_PAGE_SIZE = 12;
    public static int THUMB_PAGE_COUNT = 2;
    public static boolean ENABLE_BUTTON_WIFI_SETTINGS = false;
    /* EnableLockAndWipe */
    public static boolean DISPLAY_LOCK_AND_WIPE = false;
    public static String SYNC_ACCOUNT_NAME = PRODUCT_NAME;
    /**
     * Stays null until a SyncAccountType setting supplies one, just as SyncAccountName replaces
     * the product-name default above.
     */
    public static String SYNC_ACCOUNT_TYPE = null;
    public static final String DEBUG_MSISDN = null;
    /* ApiLoginIsMsisdn */
    public static boolean API_LOGIN_IS_MSISDN = false;
    public static boolean ENABLE_DEVICE_LOCALE = false;
    public static String API_SET_LOCALE = "";
    public final static String VIDEO_URL_PREFIX = null;
    public static boolean ENABLE_PASSWORD_CONFIRM = true;
    public static int PASSWORD_MINIMAL_LENGTH = 8;
    public static int PASSWORD_MAXIMUM_LENGTH = 25;
    /**
     * storageLimitAlmostReached and storageSpaceT1 to T3 replace these four; LIMIT_REACHED has no
     * matching name in parameter.
     */
    public static long LIMIT_ALMOST_REACHED = 80;  // Limit almost reached
    public static long AVAILABLE_SPACE_T1 = 0;  // 0 mb
    public static long AVAILABLE_SPACE_T2 = 0;  // 0 mb
    public static long AVAILABLE_SPACE_T3 = 0;  // 0 mb
    public static long LIMIT_REACHED = 100; // Limit  reached
    public static long MSISDN_LENGTH = 11;
    public static boolean ENABLE_SIM_CONTACT = false;
    public static boolean ENABLE_DEBUG_CONTACT = false;
    public static boolean ENABLE_ONLY_SLIDING_TIME_EVENT = true;
    public static boolean ENABLE_MCC_VALIDATION = true;
    public static boolean MSIDN_NATIONAL_FORMAT = true;
    public static boolean DISPLAY_ERROR_ON_SAME_REQUEST = true;
    public static boolean ENTER_MSISDN_MANUALLY = true;
    public static boolean IS_CR_DISABLED = false;
    /**
     * Keeps every static default as declared.
     */
    public AppConfig() {
        super();
    }
    public AppConfig(Resources a_Ressources) {
        // The base class's no-argument constructor runs implicitly first; then the inherited parse
        // receives the servicefactory XML resource.
        parse(a_Ressources, R.xml.servicefactory);
    }
    @Override
    public void parameter(String a_Name, String a_Value) {
        // The base class sees every pair first, so a name it also knows is handled by both; a name
        // matched nowhere is ignored, and since matching ignores case, "thumbpagesize" still sets
        // THUMB_PAGE_SIZE.
        super.parameter(a_Name, a_Value);

        if (a_Name.equalsIgnoreCase("TermsValidation")) {
            // Boolean.parseBoolean gives true only for "true" in any letter case, so a misspelled
            // value turns the flag off instead of failing.
            TERMS_VALIDATION = Boolean.parseBoolean(a_Value);
        } else if (a_Name.equalsIgnoreCase("TermsValidationForFRSim")) {
            TERMS_VALIDATION_FR_SIMCARD = Boolean.parseBoolean(a_Value);
        } else if (a_Name.equalsIgnoreCase("LaunchFirstSync")) {
            LAUNCH_FIRST_SYNC = Boolean.parseBoolean(a_Value);
        } else if (a_Name.equalsIgnoreCase("LaunchSimImport")) {
            LAUNCH_SIM_IMPORT = Boolean.parseBoolean(a_Value);
        } else if (a_Name.equalsIgnoreCase("MccSpecificBehaviour")) {
            MCC_SPECIFIC_BEHAVIOUR = Boolean.parseBoolean(a_Value);
        } else if (a_Name.equalsIgnoreCase("AfterNChanges")) {
            // Integer.parseInt throws NumberFormatException on non-numeric or out-of-range text,
            // and nothing here catches it, so one bad value ends the call with an exception.
            AFTER_N_CHANGES = Integer.parseInt(a_Value);
        } else if (a_Name.equalsIgnoreCase("EditSyncUrl")) {
            EDIT_SYNC_URL = Boolean.parseBoolean(a_Value);
        } else if (a_Name.equalsIgnoreCase("EditSyncUrlWifi")) {
            EDIT_SYNC_URL_WIFI = Boolean.parseBoolean(a_Value);
        } else if (a_Name.equalsIgnoreCase("EnableSettingsOptionMenu")) {
            ENABLE_SETTING_OPTION_MENU = Boolean.parseBoolean(a_Value);
        } else if (a_Name.equalsIgnoreCase("EnableCompletePopupNetworkIssue")) {
            ENABLE_COMPLETE_POPUP_NETWORK_ISSUE = Boolean.parseBoolean(a_Value);
        } else if (a_Name.equalsIgnoreCase("EnableButtonWifiSettings")) {
            ENABLE_BUTTON_WIFI_SETTINGS = Boolean.parseBoolean(a_Value);
        } else if (a_Name.equalsIgnoreCase("DisplayMultipleHistory")) {
            DISPLAY_MULTIPLE_HISTORY = Boolean.parseBoolean(a_Value);
        } else if (a_Name.equalsIgnoreCase("DisplayCompleteHistory")) {
            DISPLAY_COMPLETE_HISTORY = Boolean.parseBoolean(a_Value);
        } else if (a_Name.equalsIgnoreCase("DisplayHistoryInTabs")) {
            DISPLAY_HISTORY_IN_TABS = Boolean.parseBoolean(a_Value);
        } else if (a_Name.equalsIgnoreCase("DelayFirstScheduleN1")) {
            FIRST_SCHEDULE_N_1 = Boolean.parseBoolean(a_Value);
        } else if (a_Name.equalsIgnoreCase("SyncAccountName")) {
            // String settings are stored exactly as given, with no trimming or validation.
            SYNC_ACCOUNT_NAME = (a_Value);
        } else if (a_Name.equalsIgnoreCase("SyncAccountType")) {
            SYNC_ACCOUNT_TYPE = (a_Value);
        } else if (a_Name.equalsIgnoreCase("SelectDbsForAutoSync")) {
            SELECT_DBS_FOR_AUTO_SYNC = Boolean.parseBoolean(a_Value);
        } else if (a_Name.equalsIgnoreCase("CheckWifiAuthAtLaunch")) {
            CHECK_WIFI_AUTH_AT_LAUNCH = Boolean.parseBoolean(a_Value);
        } else if (a_Name.equalsIgnoreCase("FirstUseEnableWifi")) {
            FIRSTUSE_ENABLE_WIFI = Boolean.parseBoolean(a_Value);
        } else if (a_Name.equalsIgnoreCase("AlertFileBackupSize")) {
            ALERT_FILE_BACKUP_SIZE = Integer.parseInt(a_Value);
        } else if (a_Name.equalsIgnoreCase("AlertPhotoRestoreCount")) {
            ALERT_PHOTO_RESTORE_COUNT = Integer.parseInt(a_Value);
        } else if (a_Name.equalsIgnoreCase("AlertVideoRestoreCount")) {
            ALERT_VIDEO_RESTORE_COUNT = Integer.parseInt(a_Value);
        } else if (a_Name.equalsIgnoreCase("ThumbPageSize")) {
            THUMB_PAGE_SIZE = Integer.parseInt(a_Value);
        } else if (a_Name.equalsIgnoreCase("ThumbPageCount")) {
            THUMB_PAGE_COUNT = Integer.parseInt(a_Value);
        } else if (a_Name.equalsIgnoreCase("DisplayLockNWipeFunction")) {
            DISPLAY_LOCK_AND_WIPE = Boolean.parseBoolean(a_Value);
        } else if (a_Name.equalsIgnoreCase("storageLimitAlmostReached")) {
            // Long.parseLong throws on bad text in the same way for the storage entries.
            LIMIT_ALMOST_REACHED = Long.parseLong(a_Value);

        } else if (a_Name.equalsIgnoreCase("storageSpaceT1")) {
            AVAILABLE_SPACE_T1 = Long.parseLong(a_Value);

        } else if (a_Name.equalsIgnoreCase("storageSpaceT2")) {
            AVAILABLE_SPACE_T2 = Long.parseLong(a_Value);

        } else if (a_Name.equalsIgnoreCase("storageSpaceT3")) {
            AVAILABLE_SPACE_T3 = Long.parseLong(a_Value);

        } else if (a_Name.equalsIgnoreCase("ApiLoginIsMsisdn")) {
            // These three flags are parsed with PlatformLib's parser, not java.lang.Boolean.
            API_LOGIN_IS_MSISDN = PlatformLib.Boolean.parseBoolean(a_Value);
        } else if (a_Name.equalsIgnoreCase("ApiSetLocale")) {
            API_SET_LOCALE = a_Value;
        } else if (a_Name.equalsIgnoreCase("EnableDeviceLocale")) {
            ENABLE_DEVICE_LOCALE = PlatformLib.Boolean.parseBoolean(a_Value);
        } else if (a_Name.equalsIgnoreCase("EnableMccValidation")) {
            ENABLE_MCC_VALIDATION = Boolean.parseBoolean(a_Value);
        } else if (a_Name.equalsIgnoreCase("IsCrDisabled")) {
            IS_CR_DISABLED = PlatformLib.Boolean.parseBoolean(a_Value);

        }
    }
    /**
     * get the media size according to type
     * For thumbnail type 0 field 0 = width, field 1 = height
     * For screen type 1 field 0 = width, field 1 = height
     *
     * @param a_Context
     * @param a_Type
     * @return float tabl, null if error
     */
    public static float[] getMediaSize(Context a_Context, int a_Type) {
        if (DEBUG)Log.d(TAG_SRV, TAG + "getMediaSize a_Type " + a_Type);

        float[] fRet = null;
        // A null context logs an error and returns null.
        if (a_Context != null) {
            switch (a_Type) {
                case 0:
                    // Type 0 gives a square: both entries read the same thumbnail_size dimension,
                    // which getDimension returns in pixels.
                    fRet = new float[] {a_Context.getResources().getDimension(R.dimen.thumbnail_size), a_Context.getResources().getDimension(R.dimen.thumbnail_size)};
                    break;
                case 1:
                    WindowManager l_WindowManager = (WindowManager)a_Context.getSystemService(Context.WINDOW_SERVICE);
                    // Type 1 uses the default display's width and height in pixels, turned into
                    // floats; any other type leaves fRet null.
                    fRet = new float[] {l_WindowManager.getDefaultDisplay().getWidth(), l_WindowManager.getDefaultDisplay().getHeight()};
                    break;

                default:
                    break;
            }
        } else {
            if (DEBUG)Log.e(TAG_SRV, TAG + "getMediaSize invalid parameter");
        }

        if (DEBUG)Log.d(TAG_SRV, TAG + "getMediaSize return value " + fRet);

        return fRet;
    }
    /**
     * Convert in required format
     * @param mContext
     * @param a_bytesize
     * @return
     */
    public static String conversionToRequiredFormat(Context mContext, long a_bytesize) {
        String returnConvertedBytesSize = "";
        if(DEBUG)Log.d(AppConfig.TAG_APP, TAG+"conversionToRequiredFormat - byte : "+a_bytesize);
        // si is fixed to false, so sizes always use 1024-based units with the "KMGTPE" prefixes.
        boolean si= false;

        int unit = si ? 1000 : 1024;
        // Any value under 1024, zero and negatives included, is returned as the raw number
        // followed by the localized bytes string.
        if (a_bytesize < unit){
            return returnConvertedBytesSize= a_bytesize+" "+ mContext.getResources().getString(R.string.size_bytes);
        }
        // exp is the whole number of powers of 1024 in the size: for 1536 the log ratio is about
        // 1.06, so exp is 1 and the prefix is 'K'; the largest long is below 1024 to the 7th
        // power, so exp is at most 6 and charAt(exp-1) stays in range.
        int exp = (int) (Math.log(a_bytesize) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + "";
        float actualValue = (float)(a_bytesize / Math.pow(unit, exp));

        if(DEBUG)Log.d(AppConfig.TAG_APP, TAG+"conversionToRequiredFormat - actualValue : "+actualValue);

        // Whole values print without decimals, so 2048 gives "2 KB", while 1536 scales to 1.5 and
        // prints as "1.50 KB"; String.format uses the default locale, so the decimal separator may
        // be a comma.
        if (actualValue - (int)actualValue == 0)returnConvertedBytesSize = String.format("%d %sB",(int)actualValue, pre);
        else returnConvertedBytesSize = String.format("%.2f %sB",actualValue, pre);

        return returnConvertedBytesSize;
    }
}
