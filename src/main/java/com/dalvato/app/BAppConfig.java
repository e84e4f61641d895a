/*
 * Holds application-wide settings in public static fields whose initial values are defaults, and
 * lets a subclass overwrite some of them from an XML resource. parse walks the resource's events
 * and hands every value-carrying tag inside a Main element to parameter. parameter matches the tag
 * name without regard to case and assigns the matching field. Final fields cannot be changed this
 * way, and only the names listed in parameter have any effect. The static helpers build launch
 * Intents from the configured activity class names, so the main activity they resolve depends on
 * whether the XML was parsed first.
 */
package com.dalvato.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.util.PlatformLib;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Abstract class which handle the application specific configuration.
 *
 */
public abstract class BAppConfig {
    /**
     * Overwritten by the Debug parameter. It also decides whether parse logs a parsing failure, so
     * a Debug value read before the failure changes that outcome.
     */
    public static boolean DEBUG = false;
    public static boolean VERBOSE = false;

    /**
     * Activity class name of the application.
     */
    public static String MAIN_ACTIVITY_CLASS_NAME = "com.dalvato.clonephone.MainActivity";
    /**
     * Activity SyncAccountWizard class name of the application.
     */
    public static String SYNCACCOUNT_ACTIVITY_CLASS_NAME = "com.dalvato.clonephone.SyncAccountStatusWizard";
    /**
     * Activity NotificationDummy class name of the application.
     */
    public static String NOTIFICATION_DUMMY_ACTIVITY_CLASS_NAME = "com.dalvato.clonephone.NotificationDummyActivity";
    /**
     * Display DEBUG menu item.
     */
    public static boolean MENU_DEBUG = false;
    /**
     * Enable the debug features.
     */
    public static boolean DEBUG_FEATURES = true;

    /**
     * Skip the first use step.
     */
    public static boolean DEBUG_NO_FIRST_USE = false;

    /**
     * Display debug SIM MCC information.
     */
    public static boolean DEBUG_SIM_MCC = false;

    /**
     * Application status data used for debugging.
     */
    public static final byte[] DEBUG_APP_STATUS_DATA = {0, 0, 0, 1, 2, 0, 0, 0, 1, 97};

    /**
     * Application status value used for debugging.
     */
    public static int DEBUG_APP_STATUS_VALUE = 1;
    /**
     * Enable first use operation notification
     */
    public static boolean ENABLE_NOTIFICATION_AT_FIRST_BOOT = false;

    /**
     * Allow the removal of the synchronization account.
     */
    public static boolean SYNC_ACCOUNT_ALLOW_REMOVAL = true;

    /**
     * Enable logging in SdCard.
     */
    public static boolean DEBUG_LOG_LOCATION_SDCARD = false;


    /**
     * Enable logging of the HTTP packets.
     */
    public static boolean LOG_HTTP_PACKETS = false;

    /**
     * Enable the compression of the HTTP packets.
     */
    public static boolean HTTP_COMPRESS = false;

    /**
     * Enable the account login activity shown from Android.
     */
    public static boolean SYNC_ADAPTER_LOGIN_ACTIVITY = false;

    /**
     * Enable the add account interface shown from Account settings.
     */
    public static boolean SYNC_ADAPTER_ADD_ACCOUNT_WITH_LOGIN = false;

    /**
     * Sync adapter only registers the account.
     */
    public static boolean SYNC_ADAPTER_ONLY_REGISTER = true;

    /**
     * Expose in multimedia feature, if true allow the multi media files selection.
     */
    public static boolean MULTIMEDIA_MULTISELECTION = false;

    /**
     * Simulate a SIM swap
     */
    public static final boolean SIMULATE_SIM_SWAP = false;

    /**
     * Intent prefix
     */
    public static final String INTENT = "uk.co.ee.clonephone.";
    /**
     * Package name of the application.
     */
    public static final String PACKAGE_NAME = "com.uk.co.ee.clonephone";

    /**
     * Allowed size when downloading a file from the multimedia section
     */
    public static final long MAX_DOWNLOAD_SPACE = 100 * 1024 * 1024;

    /**
     * These start empty. The AppId, AutoCompleteEmail and keyboard parameters replace them with
     * the raw attribute text, so they stay empty when the resource omits those tags.
     */
    public static String APP_ID = "";
    public static String AUTO_COMPLETE_EMAIL = "";
    public static String TEE = "";
    public static final boolean DEBUG_CALENDAR_SELECTION = false;

    /** Space used to put cache */
    public static final long CACHE_MEMORY_SPACE = 5 * 1024 * 1024;

    /** Application status debugging */
    public static final boolean DEBUG_APP_STATUS = false;

    /** First use debugging */
    public static final boolean DEBUG_FIRST_USE = false;

    /** First use stimulation debugging */
    public static final boolean DEBUG_FIRST_USE_STIMULATION = false;

    /** Reminder debugging */
    public static final boolean DEBUG_REMINDER = false;

    /**
     * Enable the birthday section in the contact edition view
     */
    public static final boolean EDIT_CONTACT_BIRTHDAY_ENABLED = false;

    /**
     * Hide the contact edition section when it is empty
     */
    public static final boolean EDIT_CONTACT_HIDE_SECTION_IF_EMPTY = false;

    /**
     * Show the ungrouped contacts
     */
    public static final boolean UNGROUPED_VISIBLE = true;

    /**
     * Enable a custom default contact account
     */
    public static final boolean ENABLE_CUSTOM_DEFAULT_CONTACT_ACCOUNT = false;

    /**
     * Parse the resource file.
     * @param a_Ressources
     * @param a_Id
     */

    protected void parse(Resources a_Ressources, int a_Id) {
        // An id that does not name an XML resource makes getXml throw here, before the try block,
        // so that failure is not caught by this method.
        XmlResourceParser lXMLResource = a_Ressources.getXml(a_Id);
        // True only between a Main start tag and the next Main end tag; tags outside that span are
        // ignored.
        boolean lIsMainDefined = false;

        try {

            // Starts from the current event, which is START_DOCUMENT for a fresh parser, and
            // advances one event per pass until END_DOCUMENT.
            int lEventType = lXMLResource.getEventType();
            while (lEventType != XmlResourceParser.END_DOCUMENT) {

                switch (lEventType) {
                    case XmlResourceParser.START_TAG: {

                        // The element name is compared without regard to case, so main or MAIN
                        // also opens the section.
                        if (lXMLResource.getName().equalsIgnoreCase("Main")) {
                            lIsMainDefined = true;
                        } else if (lXMLResource.getAttributeCount() > 0 && lIsMainDefined && lXMLResource.getAttributeName(0).equals("value")) {
                            // A tag is taken only inside Main and only if its first attribute is
                            // named exactly value, case-sensitive. For example, <Debug
                            // value="true"/> calls parameter("Debug", "true"). A Debug tag whose
                            // first attribute is id and whose second is value is skipped.
                            parameter(lXMLResource.getName(), lXMLResource.getAttributeValue(0));
                        }

                        break;
                    }

                    case XmlResourceParser.END_TAG: {

                        // Any Main end tag clears the flag. With a Main nested inside Main, tags
                        // that follow the inner close are no longer applied.
                        if (lXMLResource.getName().equalsIgnoreCase("Main")) {
                            lIsMainDefined = false;
                        }

                        break;
                    }
                }

                // next() also moves past text and other events; only START_TAG and END_TAG are
                // acted on above.
                lEventType = lXMLResource.next();

            }

        } catch (IOException es) {
            // Parameters applied before the failure stay in effect, and the rest of the document
            // is not read. The failure is logged only if DEBUG is true at that moment.
            if (DEBUG) {
                Log.e("CLONEPHONE", "AppConfig ", es);
            }

        } catch (XmlPullParserException esp) {
            if (DEBUG) {
                Log.e("CLONEPHONE", "AppConfig ", esp);
            }
        }
    }

    /**
     * Initialize one parameter.
     * @param a_Name
     * @param a_Value
     */
    public void parameter(String a_Name, String a_Value) {

        // Names match without regard to case, and the first matching branch wins. An unknown name
        // is ignored, and a_Name must be non-null. Boolean values go through
        // PlatformLib.Boolean.parseBoolean, while string values are stored exactly as given.
        if (a_Name.equalsIgnoreCase("Debug")) {
            DEBUG = PlatformLib.Boolean.parseBoolean(a_Value);
        } else if (a_Name.equalsIgnoreCase("Verbose")) {
            VERBOSE = PlatformLib.Boolean.parseBoolean(a_Value);
        } else if (a_Name.equalsIgnoreCase("LogHttpPackets")) {
            LOG_HTTP_PACKETS = PlatformLib.Boolean.parseBoolean(a_Value);
        } else if (a_Name.equalsIgnoreCase("HttpCompress")) {
            HTTP_COMPRESS = PlatformLib.Boolean.parseBoolean(a_Value);
        } else if (a_Name.equalsIgnoreCase("AutoCompleteEmail")) {
            AUTO_COMPLETE_EMAIL = a_Value;
        } else if (a_Name.equalsIgnoreCase("SyncAdapterLoginActivity")) {
            SYNC_ADAPTER_LOGIN_ACTIVITY = PlatformLib.Boolean.parseBoolean(a_Value);
        } else if (a_Name.equalsIgnoreCase("SyncAdapterAddAccountWithLogin")) {
            SYNC_ADAPTER_ADD_ACCOUNT_WITH_LOGIN = PlatformLib.Boolean.parseBoolean(a_Value);
        } else if (a_Name.equalsIgnoreCase("MenuDebug")) {
            MENU_DEBUG = PlatformLib.Boolean.parseBoolean(a_Value);
        } else if (a_Name.equalsIgnoreCase("DebugFeatures")) {
            DEBUG_FEATURES = PlatformLib.Boolean.parseBoolean(a_Value);
        } else if (a_Name.equalsIgnoreCase("keyboard")) {
            TEE = a_Value;
        } else if (a_Name.equalsIgnoreCase("NoFirstUse")) {
            DEBUG_NO_FIRST_USE = PlatformLib.Boolean.parseBoolean(a_Value);
        } else if (a_Name.equalsIgnoreCase("EnableNotificationAtFirstBoot")) {
            // Here only the text true, in any letter case, yields true; any other value, including
            // null, yields false.
            ENABLE_NOTIFICATION_AT_FIRST_BOOT = "true".equalsIgnoreCase(a_Value);
        } else if (a_Name.equalsIgnoreCase("AllowSyncAdapterRemoval")) {
            SYNC_ACCOUNT_ALLOW_REMOVAL = "true".equalsIgnoreCase(a_Value);
        } else if (a_Name.equalsIgnoreCase("MultimediaMultiSelection")) {
            MULTIMEDIA_MULTISELECTION = PlatformLib.Boolean.parseBoolean(a_Value);
        } else if (a_Name.equalsIgnoreCase("MainActivityClassName")) {
            // Changes which class the single-argument getMainActivityIntent resolves.
            MAIN_ACTIVITY_CLASS_NAME = a_Value;
        } else if (a_Name.equalsIgnoreCase("DebugLogLocationSdCard")) {
            DEBUG_LOG_LOCATION_SDCARD = PlatformLib.Boolean.parseBoolean(a_Value);
        } else if (a_Name.equalsIgnoreCase("DebugSimMcc")) {
            DEBUG_SIM_MCC = PlatformLib.Boolean.parseBoolean(a_Value);
        } else if (a_Name.equalsIgnoreCase("AppId")) {
            APP_ID = a_Value;
        }
    }


    /**
     * Get the intent of the main activity.
     * @param a_Context
     * @return
     */
    public static Intent getMainActivityIntent(Context a_Context, String A_MainActivityClassName) {
        // Starts as an empty Intent so the method never returns null. A null or empty class name,
        // or one that Class.forName cannot load, leaves the Intent without a target component.
        Intent lIntent = new Intent();

        if (!TextUtils.isEmpty(A_MainActivityClassName)) {
            try {
                // Class.forName also initializes the class. The Intent then targets that class
                // within a_Context's package.
                lIntent = new Intent(a_Context, Class.forName(A_MainActivityClassName));
            } catch (ClassNotFoundException e) {
                Log.e("CLONEPHONE", "getMainActivityIntent ClassNotFoundException " + e);
            }
        }

        return lIntent;
    }

    /**
     * Get the intent of the main activity.
     * @param a_Context
     * @return
     */
    public static Intent getMainActivityIntent(Context a_Context) {
        // Uses the current MAIN_ACTIVITY_CLASS_NAME, which reflects a MainActivityClassName
        // parameter only after parse has run.
        return getMainActivityIntent(a_Context, MAIN_ACTIVITY_CLASS_NAME);
    }

    /**
     * Get the intent of application notification dummy activity.
     * @param A_Context
     * @return
     */
    public static Intent getNotificationDummyIntent(Context A_Context) {
        // Returns an empty Intent when the class cannot be loaded. The class name always comes
        // from the field default, because parameter has no branch that assigns
        // NOTIFICATION_DUMMY_ACTIVITY_CLASS_NAME.
        Intent lIntent = new Intent();

        try {
            lIntent = new Intent(A_Context, Class.forName(NOTIFICATION_DUMMY_ACTIVITY_CLASS_NAME));
        } catch (ClassNotFoundException e) {
            Log.e("CLONEPHONE", "getNotificationDummyIntent ClassNotFoundException " + e.getMessage());
        }

        return lIntent;
    }

    /**
     * Get the intent with the class to be started when Settings menu is selected for the Sync Account.
     * @param A_Context
     * @return
     */
    public static Intent getSyncAccountIntent(Context A_Context) {
        // Same fallback as getNotificationDummyIntent: an empty Intent if the class cannot be
        // loaded. SYNCACCOUNT_ACTIVITY_CLASS_NAME likewise has no parameter branch.
        Intent lIntent = new Intent();

        try {
            lIntent = new Intent(A_Context, Class.forName(SYNCACCOUNT_ACTIVITY_CLASS_NAME));
        } catch (ClassNotFoundException e) {
            Log.e("CLONEPHONE", "getSyncAccountIntent ClassNotFoundException " + e.getMessage());
        }

        return lIntent;
    }

    public static float[] getMediaSize(Context a_Context, int a_Type) {
       return null;
    }

}
