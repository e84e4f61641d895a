/*
 * Keeps typed settings as text rows in a content provider table, where each row is found by a main
 * key (a group name such as PREFS_NAME) and a key inside that group. The public getters and
 * setters turn booleans, ints and longs into strings and back, and every read or write goes
 * through getValue, setValue or one of the two delete methods. Those methods run ContentResolver
 * queries, updates, inserts and deletes against PreferencesTables.PreferencesData.CONTENT_URI,
 * using bound selection arguments. A read returns the caller's default when the row is missing,
 * the keys are empty, or a number does not parse. A write updates first and inserts only when no
 * row matched.
 */
package com.dalvato.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;

/**
 * Holds only static members and keeps no state of its own; every value lives in the provider
 * table, so separate calls share data only through that table.
 */
public class PreferencesManager {
    /**
     * Put in front of every log message, and each message is logged under the fixed tag
     * "CLONEPHONE", so output from this class is found by that tag plus this prefix.
     */
    private static final String TAG = "PreferencesManager - ";

    /**
     * Key names. Whether a string acts as a main key or a key depends only on the argument
     * position a caller passes it in; the shown code itself passes only PREFS_NAME as a main key.
     */
    public static final String PREFS_PHONE_LOCKED = "phonelocked";
    public static final String PREFS_ACCOUNT_EXIST = "accountExist";
    public static final String PREFS_LOCK_ACTIVATED = "lockactivated";
    public static final String PREFS_WIPE_ACTIVATED = "wipeactivated";
    public static final String PREFS_LOCATE_ACTIVATED = "locateactivated";
    public static final String PREFS_REPORT_FREQUENCY = "reportfrequency";
    public static final String PREFS_REPORT_TYPE = "reporttype";
    public static final String PREFS_REPORT_HOUR = "reporthour";
    public static final String PREFS_REPORT_MIN = "reportminute";
    public static final String PREFS_WIFI_DEACTIVATED = "wifideactivated";
    public static final String PREFS_NEVER_LAUNCHED = "neverlaunched";
    public static final String PREFS_DEVICE_COMPLIANCE_CHECKED = "devicecompliancechecked";
    public static final String PREFS_TERMS_VALIDATED = "termsValidation";
    public static final String PREFS_FIRST_USE_LOCK_N_WIPE = "firstuselocknwipe";
    public static final String PREFS_FIRST_USE_LOCATE = "firstuselocate";
    public static final String PREFS_FIRST_BOOT = "firstboot";
    public static final String PREFS_TC_ACCEPTED = "tcAccepted";
    public static final String PREFS_PASSCODE_SENT = "passcodeSent";
    public static final String PREFS_SITEMINDER_ENABLED = "siteminderenabled";
    public static final String PREFS_VOXWS_ACCOUNT_LOCKED = "voxwsaccountlocked";
    public static final String PREFS_VOXWS_ACCOUNT_LOCKED_ATTEMPT = "voxwsaccountlockedattempt";
    public static final String PREFS_VOXWS_ACCOUNT_LOCKED_TIME = "voxwsaccountlockedtime";
    public static final String PREFS_AUTH_ATTEMPTS = "authattempts";
    public static final String PREFS_AUTH_LOCKSTART = "authlockstart";
    public static final String PREFS_REMINDER = "reminder";
    public static final String PREFS_REMIND_LATER_TIME = "remindlatertime";
    public static final String PREFS_DONOTREMIND = "doNotRemind";
    public static final String PREFS_FIRST_LAUNCH = "firstLaunch";
    public static final String PREFS_NETWORK_ERROR_FLAG = "networkerrorflag";

    /**
     * More key names. The stored value is always text, so the type a caller uses to read a key
     * must match the type it was written with, or the getters fall back to defaults.
     */
    public static final String PREFS_CURRENT_SIM_ID = "currentsimid";
    public static final String PREFS_RENEW_TOKEN = "renewtoken";
    public static final String PREFS_WEB_SERVICE_MSSIDN = "WebServiceMsisdn";
    public static final String PREFS_SIM_MCC = "simmcc";
    public static final String PREFS_SIM_SWAP = "SimSwap";
    public static final String PREFS_LAST_ALARM_TIME = "lastalarmtime";
    public static final String PREFS_SYNC_SERVER_URL = "syncserverurl";
    public static final String PREFS_SYNC_SERVER_URL_WIFI = "syncserverurlwifi";
    public static final String PREFS_SYNC_MAX_FILE_SIZE = "maxfilesize";
    public static final String PREFS_SYNC_MAX_PHOTO_SIZE = "maxphotosize";
    public static final String PREFS_SYNC_MAX_VIDEO_SIZE = "maxvideosize";
    public static final String PREFS_SYNC_PACKAGE_DOWNLOAD_URL = "packagedownloadurl";
    public static final String PREFS_SYNC_HAS_MEDIA_DB = "syncHasMediaDb";
    public static final String PREFS_SYNC_OVER_WIFI = "syncoverwifi";
    public static final String PREFS_SYNC_BACKUP_PRODUCT = "backpupproduct";

    /**
     * PREFS_SRV_NAME and the keys after it are plain strings like the rest; nothing in this class
     * ties them to a group.
     */
    public static final String PREFS_SRV_NAME = "SRVSettings";
    public static final String PREFS_SRV_READ_APPSTATUS = "ReadAppStatus";
    public static final String PREFS_SRV_APP_STATUS = "AppStatus";
    public static final String PREFS_SRV_RETRY_MODES = "retrymodes";
    public static final String PREFS_SRV_RETRY_COUNT = "retrycount";
    public static final String PREFS_SRV_RETRY_DBS = "retrydbs";
    public static final String PREFS_SRV_RETRY_TIME = "retrytime";
    public static final String PREFS_SRV_LAST_SYNCRETRY_DATE = "lastautosyncdate";
    public static final String PREFS_SRV_SIM_NUMBER = "SimNumber";

    /**
     * Key names for last-sync data. The short values "photo" and "video" are as likely to collide
     * with other keys as any other string, so they should be kept unique within their group.
     */
    public static final String LASTSYNC_DATE = "LastSyncDate";
    public static final String LASTSYNC_LAUNCHED_DATE = "LastSyncLaunchedDate";
    public static final String LASTSYNC_NB_CONTACT = "LastSyncNbContact";
    public static final String PARAM_LAST_PHOTO_SYNC = "photo";
    public static final String PARAM_LAST_VIDEO_SYNC = "video";

    public static final String PREFS_LAST_TUMB_REFRESH = "lastthumbrefresh";
    public static final String PREFS_LAST_REFRESH_ACCOUNTS = "lastrefreshaccount";
    public static final String PREFS_LAST_SMS_SYNC_FAILED = "lastsmssyncfailed";
    public static final String PREFS_NAME = "Settings";
    public static final String PREFS_UI_NAME = "UISettings";

    public static final String PREFS_TIMELINE_ETAG = "TimelineEtag";

    public static final String PREFS_UI_SYNC_ONCE_PER_DAY = "synconceperday";

    /** Sync Status variables */
    public static final String PREFS_COREDB_NAME = "coredb";
    public static final String PREFS_SYNC_LAST = "synclastaction";
    public static final String PREFS_SYNC_INTERRUPTED = "syncinterrupted";
    public static final String PREFS_BACKUP_MODE = "backupmode";
    public static final String PREFS_BASE_INSTANT_UPLOAD_DATE = "baseinstantuploaddate";
    public static final String PREFS_LAST_INSTANT_UPLOAD_DATE = "lastinstantuploaddate";
    public static final String PREFS_PROMPT_CHANGES = "popupAfterNChanges";
    public static final String PREFS_DBS_AT_CHANGES = "dbsatchanges";
    /**
     * These int constants are values to store with setInt, not keys. NONE is 0 and NEVER_USED is
     * 1, so a getInt call with default 0 reads a missing row as PREFS_STIMULATION_NONE.
     */
    public static final int PREFS_STIMULATION_NEVER_USED = 1;
    public static final int PREFS_STIMULATION_NONE = 0;
    public static final int PREFS_STIMULATION_NON_USAGE = 2;
    public static final int PREFS_STIMULATION_USER_INACTIVITY = 3;
    public static final String PREFS_DBS_SELECTION = "dbsselection";
    public static final String PREFS_DBS_SELECTION_RESTORE = "dbsselectionrestore";
    public static final String PREFS_FULL_RESTORE_ENABLE = "FullRestoreEnable";
    public static final String PREFS_QUICK_RESTORE_ENABLE = "QuickRestoreEnable";
    public static final String PREFS_NEW_VERSION = "newversion";
    public static final String PREFS_OLD_VERSION_NB = "oldversionnumber";
    public static final String PREFS_LAST_SYNC = "preflastsync";
    public static final String PREFS_DEVICE_LOCK_STATE = "devicelockstate";
    public static final String PREFS_AUTO_SYNC = "AutoSync";
    /**
     * Int values to store, not keys; 0 means no interruption, which matches a getInt default of 0
     * for a row never written.
     */
    public static final int PREFS_INTERRUPT_NONE = 0;
    public static final int PREFS_INTERRUPT_SYNC = 1;
    public static final String PREFS_OLD_SYNC_DAYOFWEEK = "autosyncdayofweek";
    public static final String PREFS_OLD_SYNC_DAYOFMONTH = "autosyncdayofmonth";
    public static final String PREFS_SYNC_DAYOFWEEK = "autonewsyncdayofweek";
    public static final String PREFS_SYNC_DAYOFMONTH = "autonewsyncdayofmonth";
    public static final String PREFS_DBS_SELECTION_AUTOSYNC = "dbsselectionautosync";
    public static final String PREFS_INTERRUPTED_BY = "syncinterruptedby";
    /**
     * Stored as ints. A getInt call with default 0 on a missing row yields
     * PREFS_INTERRUPTED_BY_NO_ONE, so an absent row and an explicit "no one" look the same to
     * readers.
     */
    public static final int PREFS_INTERRUPTED_BY_NO_ONE = 0;
    public static final int PREFS_INTERRUPTED_BY_USER = 1;
    public static final int PREFS_INTERRUPTED_BY_ENGINE = 2;
    public static final String PREFS_AVAILABLE_SPACE_ALL = "AvailableSpaceAll";
    public static final String PREFS_SYNCADAPTER_CALENDAR_ID = "CalendarId";
    public static final String PREFS_SYNCADAPTER_CALENDAR_NAME = "CalendarName";
    public static final String PREFS_SYNCADAPTER_CALENDAR_FIELD1 = "CalendarField1";
    public static final String PREFS_SYNCADAPTER_CALENDAR_FIELD2 = "CalendarField2";
    public static final String PREFS_SYNCADAPTER_CALENDAR = "CalendarSyncAdapter";
    /** The sync login used by the sync adapter. */
    public static final String PREFS_SYNCADAPTER_SYNC_LOGIN = "syncadaptersynclogin";
    /** The sync password used by the sync adapter. */
    public static final String PREFS_SYNCADAPTER_SYNC_PASSWORD = "syncadaptersyncpassword";
    /** The user Exist */
    public static final String PREFS_USER_EXISTS = "userExists";

    /** User class earlier */
    public static final String PREFS_USER_CLASS_EARLIER = "UserClassEarlier";

    /** Transfer mode used by autosync. */
    public static final String PREFS_TRANSFER_MODE_AUTO = "TransferModeAuto";
    public static final String PREFS_PHONE_RESPONSE_NUMBER = "phoneresponsenumber";

    /**
     * Transfer mode values, 0 and 1; any other int read back is not one of these constants and
     * must be handled by the caller.
     */
    public static final int TRANSFER_MODE_ALL = 0;
    public static final int TRANSFER_MODE_WIFI_ONLY = 1;

    /** Days of week. */
    public static final int PREFS_AUTOSYNC_DAY_SUNDAY = 1;
    /**
     * Numbered 1 for Sunday through 7 for Saturday, the same numbering as java.util.Calendar
     * DAY_OF_WEEK, so Calendar values can be stored and compared directly.
     */
    public static final int PREFS_AUTOSYNC_DAY_MONDAY = 2;
    public static final int PREFS_AUTOSYNC_DAY_TUESDAY = 3;
    public static final int PREFS_AUTOSYNC_DAY_WEDNESDAY = 4;
    public static final int PREFS_AUTOSYNC_DAY_THURSDAY = 5;
    public static final int PREFS_AUTOSYNC_DAY_FRIDAY = 6;
    public static final int PREFS_AUTOSYNC_DAY_SATURDAY = 7;

    /** Available frequency to sync once per day. */
    public static final int FREQUENCY_NONE = 0;
    /**
     * Frequency values, stored as ints; 0 is also what getInt returns with a default of 0 when
     * nothing was stored.
     */
    public static final int FREQUENCY_ONCE_PER_DAY = 1;

    /**
     * Backup modes start at 1, so a getInt default of 0 can tell "never set" apart from every real
     * mode.
     */
    public static final int PREFS_BACKUP_MODE_MANUAL = 1;
    public static final int PREFS_BACKUP_MODE_DAILY = 2;
    public static final int PREFS_BACKUP_MODE_WEEKLY = 3;
    public static final int PREFS_BACKUP_MODE_MONTHLY = 4;
    public static final int PREFS_BACKUP_MODE_AT_CHANGES = 5;

    public static final String PREFS_REMINDER_DELAY = "reminderdelay";

    public static final String PREFS_REPORT_TIME = "reporttime";
    public static final String PREFS_SCHEDULE_TIME = "scheduletime";
    public static final String PREFS_SCHEDULE_HOUR = "schedulehour";
    public static final String PREFS_SCHEDULE_MIN = "scheduleminute";
    public static final String PREFS_CONTACT_IMPORT_NAME = "ContactImportManagerSettings";
    public static final String SETTINGS_PROCESS_STATUS = "ContactImportManagerProcessStatus";
    public static final String SETTINGS_INVISIBLE_FOR_SYNC = "ContactImportManagerInvisibleForSync";

    public static final String PREFS_HTTP_PACKET_COUNTER = "httppacketcounter";

    /**
     * SIM country values as ints, with 0 for unknown, so a reader passing default 0 gets
     * SIM_MCC_UNKNOWN for a missing row.
     */
    public static final int SIM_MCC_UNKNOWN = 0;
    public static final int SIM_MCC_FR = 1;
    public static final int SIM_MCC_UK = 2;
    public static final int SIM_MCC_ES = 3;
    public static final int SIM_MCC_OTHER = 4;

    /** Wifi Roaming */
    public static final String PREFS_ROAMING = "roaming";

    /** Roaming Settings */
    private static final String ROAMING_POPUP_VALIDATED = "RoamingPopupValidated";
    /**
     * Private keys, reachable only through this class. The roaming accessors below read and write
     * them under the PREFS_NAME group.
     */
    private static final String ROAMING_POPUP_DONT_PROMPT = "RoamingPopupDontPrompt";
    private static final String SYNC_ROAMING = "SyncRoaming";
    private static final String SYNC_STATUS_ROAMING = "SyncStatusWhenRoaming";
    private static final String SYNC_CONTACT_ROAMING = "SyncContactWhenRoaming";
    private static final String STOP_SYNC_BATTERY_LOW = "StopSyncWhenBatteryLow";

    private static final String USE_DATACONNECT_WIFIOFF = "UseDataConnectWhenWifiOff";

    public static final String PREFS_ROAMING_ERROR = "prefs_roaming_error";

    /**
     * Tests for a row by checking that getValue returned non-null. A row holding an empty string
     * therefore counts as present, even though the typed getters treat empty text as absent. Empty
     * group or key names always give false, because getValue returns null without querying.
     */
    public synchronized static boolean isPresent(final Context a_Context,
            final String a_PrefsName, final String a_Key) {
        return getValue(a_Context, a_PrefsName, a_Key) != null;
    }

    /**
     * Only a case-insensitive match of "true" gives true. Any other non-empty text gives false,
     * not the default: stored "TRUE" reads as true, while "1" or "yes" reads as false. A missing
     * row or empty text returns a_DefaultValue.
     */
    public synchronized static boolean getBoolean(final Context a_Context,
            final String a_PrefsName, final String a_Key,
            final boolean a_DefaultValue) {
        boolean r_Value = a_DefaultValue;
        final String strValue = getValue(a_Context, a_PrefsName, a_Key);
        if (!TextUtils.isEmpty(strValue)) {
            if (strValue.compareToIgnoreCase("true") == 0) {
                r_Value = true;
            } else {
                r_Value = false;
            }
        }
        return r_Value;
    }

    /**
     * Parses the stored text as a decimal int. Text that fails to parse returns the default and is
     * logged only in debug builds. For example "12a", " 5" with a leading space, and "2147483648"
     * (one past Integer.MAX_VALUE) all throw NumberFormatException and yield a_DefaultValue.
     */
    public synchronized static int getInt(final Context a_Context,
            final String a_PrefsName, final String a_Key,
            final int a_DefaultValue) {
        int r_Value = a_DefaultValue;
        final String strValue = getValue(a_Context, a_PrefsName, a_Key);
        if (!TextUtils.isEmpty(strValue)) {
            try {
                r_Value = Integer.parseInt(strValue);
            } catch (NumberFormatException e) {
                if (AppConfig.DEBUG) {
                    Log.e("CLONEPHONE", TAG + "getInt FAILED exception"
                            + e.getMessage());
                }
            }
        }
        return r_Value;
    }

    /**
     * Same flow as getInt but with Long.parseLong. A value written by setInt is plain decimal
     * text, so it can be read back here too; a long above the int range written by setLong,
     * however, reads back through getInt as the default.
     */
    public synchronized static long getLong(final Context a_Context,
            final String a_PrefsName, final String a_Key,
            final long a_DefaultValue) {
        long r_Value = a_DefaultValue;
        final String strValue = getValue(a_Context, a_PrefsName, a_Key);
        if (!TextUtils.isEmpty(strValue)) {
            try {
                r_Value = Long.parseLong(strValue);
            } catch (NumberFormatException e) {
                if (AppConfig.DEBUG) {
                    Log.e("CLONEPHONE", TAG + "getLong FAILED exception"
                            + e.getMessage());
                }
            }
        }
        return r_Value;
    }

    /**
     * Only null from getValue is replaced by the default. A stored empty string comes back as "",
     * unlike the numeric and boolean getters, which fall back to the default for empty text.
     */
    public synchronized static String getString(final Context a_Context,
            final String a_PrefsName, final String a_Key,
            final String a_DefaultValue) {
        String r_Value = getValue(a_Context, a_PrefsName, a_Key);
        if (r_Value == null) {
            r_Value = a_DefaultValue;
        }
        return r_Value;
    }

    /**
     * Writes lowercase "true" or "false", which getBoolean reads back exactly; a value written as
     * "false" reads as false, never as the default.
     */
    public synchronized static void setBoolean(final Context a_Context,
            final String a_PrefsName, final String a_Key, final boolean a_Value) {
        if (a_Value) {
            setValue(a_Context, a_PrefsName, a_Key, "true");
        } else {
            setValue(a_Context, a_PrefsName, a_Key, "false");
        }
    }

    /**
     * String.valueOf gives plain decimal text with a leading '-' for negatives, for example -5
     * becomes "-5", which Integer.parseInt accepts on read.
     */
    public synchronized static void setInt(final Context a_Context,
            final String a_PrefsName, final String a_Key, final int a_Value) {
        setValue(a_Context, a_PrefsName, a_Key, String.valueOf(a_Value));
    }

    /**
     * Decimal text as for setInt; getLong reads it back without loss over the full long range.
     */
    public synchronized static void setLong(final Context a_Context,
            final String a_PrefsName, final String a_Key, final long a_Value) {
        setValue(a_Context, a_PrefsName, a_Key, String.valueOf(a_Value));
    }

    /**
     * Passes the string through unchanged and can be used to store text for any key; a null value
     * goes into the ContentValues as-is.
     */
    public synchronized static void setString(final Context a_Context,
            final String a_PrefsName, final String a_Key,
            final String a_String) {
        setValue(a_Context, a_PrefsName, a_Key, a_String);
    }

    /**
     * Deletes every row of the given group in one provider call. It is not synchronized, does
     * nothing when the context is null, and an empty group name is rejected inside delete without
     * any call.
     */
    public static void clear(final Context a_Context, final String a_PrefsName) {
        if (a_Context != null) {

            delete(a_Context, a_PrefsName);
        }
    }

    /**
     * Returns false until a true value has been stored under SYNC_ROAMING in PREFS_NAME; any
     * stored text other than "true" also reads as false.
     */
    public static boolean isSyncWhileRoaming(final Context a_Context) {

        return getBoolean(a_Context, PREFS_NAME, SYNC_ROAMING, false);
    }

    /**
     * Defaults to false, so the popup counts as not validated until
     * setRoamingPopupValidated(context, true) has run.
     */
    public static boolean isRoamingPopupValidated(final Context a_Context) {
        return getBoolean(a_Context, PREFS_NAME, ROAMING_POPUP_VALIDATED, false);
    }

    /**
     * A null context is ignored without a write or an error; otherwise the flag is stored as
     * "true" or "false" under PREFS_NAME.
     */
    public static void setRoamingPopupValidated(final Context a_Context,
            final boolean a_RoamingPopupValidated) {
        if (a_Context != null) {
            setBoolean(a_Context, PREFS_NAME, ROAMING_POPUP_VALIDATED,
                    a_RoamingPopupValidated);
        }
    }

    /**
     * Reads the don't-prompt flag from PREFS_NAME and defaults to false when it was never written.
     */
    public static boolean isRoamingPopupDontPrompt(final Context a_Context) {
        return getBoolean(a_Context, PREFS_NAME, ROAMING_POPUP_DONT_PROMPT,
                false);
    }

    /**
     * Deletes the single row for this group and key. A missing row or empty names only produce a
     * debug log; the call never throws for those cases.
     */
    public synchronized static void remove(final Context a_Context,
            final String a_PrefsName, final String a_Key) {
        delete(a_Context, a_PrefsName, a_Key);
    }

    /**
     * Get the preference in bdd.
     * 
     * @param a_Context
     *            the context
     * @param a_MainKey
     *            the field
     * @param a_Key
     *            the key
     * @return the stored value, or null if not found
     */
    private static String getValue(final Context a_Context,
            final String a_MainKey, final String a_Key) {
        // Stays null unless a row is found, and null is the signal every public getter uses to
        // pick its default.
        String retStr = null;
        Cursor cursor = null;
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "getValue a_MainKey " + a_MainKey
                    + " a_Key " + a_Key);
        }
        // Empty or null names skip the query entirely and return null, so a typo that gives an
        // empty key shows up as the default value rather than an error.
        if (TextUtils.isEmpty(a_MainKey)) {
            if (AppConfig.DEBUG) {
                Log.e("CLONEPHONE", TAG + "getValue INVALID a_MainKey ");
            }

        } else if (TextUtils.isEmpty(a_Key)) {
            if (AppConfig.DEBUG) {
                Log.e("CLONEPHONE", TAG + "getValue INVALID KEY ");
            }

        } else {
            try {

                // The names are bound as selection arguments, so quotes or other SQL characters in
                // a key cannot change the query. There is no catch block, so an exception from
                // query reaches the caller after the finally block closes any cursor.
                cursor = a_Context.getContentResolver().query(
                        PreferencesTables.PreferencesData.CONTENT_URI,
                        PreferencesTables.PreferencesData.PROJECTION,
                        "_mainkey=? AND _key=?",
                        new String[] {
                                a_MainKey, a_Key
                        }, null);
                if (cursor != null) {
                    // More than one matching row is only logged. The first row is then used, and
                    // because the sort order is null, which duplicate comes first is up to the
                    // provider.
                    if (cursor.getCount() > 1) {
                        if (AppConfig.DEBUG) {
                            Log.e("CLONEPHONE", TAG
                                    + "getValue count invalid :"
                                    + cursor.getCount());
                        }
                    }
                    if (cursor.moveToFirst()) {
                        // Reads the value by position: index 3 of PROJECTION must be the value
                        // column. Reordering PROJECTION would make every getter return another
                        // column's text.
                        retStr = cursor.getString(3);
                    }

                } else {
                    // A null cursor is treated like a missing row: retStr stays null and the
                    // callers fall back to their defaults.
                    if (AppConfig.DEBUG) {
                        Log.w("CLONEPHONE", TAG
                                + "getValue cursor null key not found");
                    }

                }
            } finally {
                // Closing in finally releases the cursor even when getString or moveToFirst
                // throws.
                if (cursor != null)
                    cursor.close();
            }
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE", TAG + "getValue KEY " + a_Key + " retStr "
                        + retStr);
            }
        }

        return retStr;
    }

    /**
     * Set the preference.
     * 
     * @param a_Context
     *            the context
     * @param a_MainKey
     *            the field
     * @param a_Key
     *            the key
     * @param a_Value
     *            the value of the preference
     */
    private static void setValue(final Context a_Context,
            final String a_MainKey, final String a_Key, final String a_Value) {
        // Number of rows changed by the update; 0 is what triggers the insert path below.
        int update = 0;
        Uri insertUri;
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "setValue a_MainKey " + a_MainKey
                    + "a_Key " + a_Key);
        }
        // Empty or null names write nothing and return quietly. A following read then returns the
        // default, so such a write looks as if it never happened.
        if (TextUtils.isEmpty(a_MainKey)) {
            if (AppConfig.DEBUG) {
                Log.e("CLONEPHONE", TAG + "setValue INVALID a_MainKey ");
            }
        } else if (TextUtils.isEmpty(a_Key)) {
            if (AppConfig.DEBUG) {
                Log.e("CLONEPHONE", TAG + "setValue INVALID KEY ");
            }
        } else {

            // Capacity 3 because the insert path adds _mainkey and _key to the _value already put
            // here.
            ContentValues oContentValues = new ContentValues(3);

            oContentValues.put("_value", a_Value);
            // Updates any existing row first, so a repeated write changes the row in place instead
            // of adding a duplicate. Every caller (setBoolean, setInt, setLong, setString) is
            // synchronized on the class, which keeps this update-then-insert sequence from
            // overlapping with itself within the process.
            update = a_Context.getContentResolver().update(
                    PreferencesTables.PreferencesData.CONTENT_URI, oContentValues,
                    "_mainkey=? AND _key=?",
                    new String[] {
                            a_MainKey, a_Key
                    });
            if (update == 0) {
                // No existing row for this key: insert a new one
                if (AppConfig.DEBUG) {
                    Log.w("CLONEPHONE", TAG + "setValue update FAILED ");
                }
                // Reuses the same ContentValues, so the inserted row carries _value, _mainkey and
                // _key together.
                oContentValues.put("_mainkey", a_MainKey);
                oContentValues.put("_key", a_Key);
                insertUri = a_Context.getContentResolver().insert(
                        PreferencesTables.PreferencesData.CONTENT_URI, oContentValues);
                // A failed insert is only logged in debug builds. The caller gets no error, and
                // the next read returns its default.
                if (insertUri == null) {
                    if (AppConfig.DEBUG) {
                        Log.e("CLONEPHONE", TAG + "setValue insert FAILED ");
                    }
                }
            }

        }
    }

    /**
     * Delete the preference.
     * 
     * @param a_Context
     *            the context
     * @param a_MainKey
     *            the field
     */

    private static void delete(final Context a_Context,
            final String a_MainKey) {
        // Removes all rows of one group. A count of 0 means nothing matched, including a group
        // that was never written, and that case is only logged.
        int delete = 0;
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "delete a_MainKey " + a_MainKey);
        }
        // An empty group name deletes nothing, so an empty name can never reach the provider.
        if (TextUtils.isEmpty(a_MainKey)) {
            if (AppConfig.DEBUG) {
                Log.e("CLONEPHONE", TAG + "delete INVALID a_MainKey ");
            }
        } else {

            // Matches on _mainkey alone, so every key under the group is removed in one call.
            delete = a_Context.getContentResolver().delete(
                    PreferencesTables.PreferencesData.CONTENT_URI,
                    "_mainkey=?",
                    new String[] {
                        a_MainKey
                    });
            if (delete == 0) {
                if (AppConfig.DEBUG) {
                    Log.e("CLONEPHONE", TAG + "delete FAILED ");
                }
            }
        }
    }

    /**
     * Delete the preference.
     * 
     * @param a_Context
     *            the context
     * @param a_MainKey
     *            the field
     * @param a_Key
     *            the key
     */
    private static void delete(final Context a_Context,
            final String a_MainKey, final String a_Key) {
        // Removes one row by group and key. If duplicates exist, the selection matches all of
        // them, so each duplicate is removed.
        int delete = 0;
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "delete a_MainKey " + a_MainKey);
        }
        // Both names must be non-empty; otherwise the method returns after a debug log and no
        // provider call is made.
        if (TextUtils.isEmpty(a_MainKey)) {
            if (AppConfig.DEBUG) {
                Log.e("CLONEPHONE", TAG + "delete INVALID a_MainKey ");
            }

        } else if (TextUtils.isEmpty(a_Key)) {
            if (AppConfig.DEBUG) {
                Log.e("CLONEPHONE", TAG + "delete INVALID KEY ");
            }

        } else {

            // Uses the same bound selection as getValue and setValue, so a row written by setValue
            // is exactly the row removed here.
            delete = a_Context.getContentResolver().delete(
                    PreferencesTables.PreferencesData.CONTENT_URI,
                    "_mainkey=? AND _key=?",
                    new String[] {
                            a_MainKey, a_Key
                    });
            // Zero rows deleted, for example when the key was never set, is logged only in debug
            // builds and not reported to the caller.
            if (delete == 0) {
                if (AppConfig.DEBUG) {
                    Log.e("CLONEPHONE", TAG + "delete FAILED ");
                }
            }
        }
    }

}
