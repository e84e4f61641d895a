/*
 * Maps integer ids for kinds of sync data to sync database path names and HTTP header names, and
 * back from a path name to an id. It also creates connectors and their parameter objects for a
 * given id. The name lookups read a table of private TDbName pairs, and the id constants are the
 * keys that every method shares. newConnector builds a connector from a class name by reflection.
 * newConnectorParameter chooses a parameter type by id: TPimConnectorParameters for the contact,
 * event and task kinds, TFileParams with a MediaType for the media kinds, and plain
 * TConnectorParameters for the rest. All methods are static and keep no mutable state.
 */
package com.dalvato.sync.client.engine.engineclient;

import android.content.Context;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.devices.AndroidDeviceFactory;
import com.dalvato.sync.client.connector.TConnectorParameters;
import com.dalvato.sync.client.connector.pim.TPimConnectorParameters;
import com.dalvato.sync.client.engine.encoder.file.TFileParams;

import java.util.Map;

public abstract class BConnectorFactoryBase implements IConnectorFactory {
    // internal id for sync database name
    public static final int CONTACT = 0x00000002;
    public static final int FILE = 0x00000004;
    public static final int ALBUM = 0x00000008;
    public static final int LIST = 0x00000010;
    public static final int SN = 0x00000020;
    public static final int SMS = 0x00000040;
    public static final int APPS = 0x00000080;
    public static final int MESSAGE = 0x00000100;
    public static final int PROFILE = 0x00000200;
    public static final int FEED = 0x00000400;
    public static final int EVENT = 0x00000800;

    public static final int PHOTO = 0x00001000;
    public static final int VIDEO = 0x00002000;
    /**
     * The extra leading zero does not change the value; 0x000004000 is 0x4000, the bit just above
     * VIDEO's 0x2000.
     */
    public static final int PHOTO_THUMBNAIL = 0x000004000;
    public static final int VIDEO_THUMBNAIL = 0x000008000;
    public static final int CONVERSATION_BROWSING = 0x00010000;
    public static final int SMS_BROWSING = 0x00020000;
    public static final int SETTINGS = 0x00040000;
    public static final int PHOTO_VIDEO = 0x00080000;
    public static final int PHOTO_VIDEO_THUMBNAIL = 0x00100000;

    public static final int TASK = 0x00200000;
    public static final int FILE_BROWSING = 0x00400000;
    public static final int MUSIC = 0x00800000;

    /**
     * This is prefixed to every debug log message written by newConnector.
     */
    private static final String TAG = "BConnectorFactory - ";

    /**
     * @param a_DbName
     *            (as "./Photo")
     * @return internal id of the database, or -1 if unknown
     */
    protected static int getVoxDefaultDataBaseId(String a_DbName) {
        // Stays -1 when no known path name matches, so callers must check for -1 before using the
        // result as an id.
        int DbId = -1;

        // Matching ignores case, so "./photo" gives PHOTO just like "./Photo". A null a_DbName
        // throws NullPointerException here. Because the first match wins and some path names are
        // shared, the order of these branches decides the result: "./Files" always gives FILE,
        // never LIST, and "./Sms" always gives SMS, never SMS_BROWSING.
        if (a_DbName.equalsIgnoreCase(CONTACT_SYNC_NAME.syncDbName)) {
            DbId = CONTACT;
        } else if (a_DbName.equalsIgnoreCase(FILE_SYNC_NAME.syncDbName)) {
            DbId = FILE;
        } else if (a_DbName.equalsIgnoreCase(ALBUM_SYNC_NAME.syncDbName)) {
            DbId = ALBUM;
        } else if (a_DbName.equalsIgnoreCase(SN_SYNC_NAME.syncDbName)) {
            DbId = SN;
        } else if (a_DbName.equalsIgnoreCase(SMS_SYNC_NAME.syncDbName)) {
            DbId = SMS;
        } else if (a_DbName.equalsIgnoreCase(APPS_SYNC_NAME.syncDbName)) {
            DbId = APPS;
        } else if (a_DbName.equalsIgnoreCase(MESSAGE_SYNC_NAME.syncDbName)) {
            DbId = MESSAGE;
        } else if (a_DbName.equalsIgnoreCase(PROFILE_SYNC_NAME.syncDbName)) {
            DbId = PROFILE;
        } else if (a_DbName.equalsIgnoreCase(FEED_SYNC_NAME.syncDbName)) {
            DbId = FEED;
        } else if (a_DbName.equalsIgnoreCase(EVENT_SYNC_NAME.syncDbName)) {
            DbId = EVENT;
        } else if (a_DbName.equalsIgnoreCase(PHOTO_SYNC_NAME.syncDbName)) {
            DbId = PHOTO;
        } else if (a_DbName.equalsIgnoreCase(VIDEO_SYNC_NAME.syncDbName)) {
            DbId = VIDEO;
        } else if (a_DbName.equalsIgnoreCase(PHOTO_THUMBNAIL_SYNC_NAME.syncDbName)) {
            DbId = PHOTO_THUMBNAIL;
        } else if (a_DbName.equalsIgnoreCase(VIDEO_THUMBNAIL_SYNC_NAME.syncDbName)) {
            DbId = VIDEO_THUMBNAIL;
        } else if (a_DbName.equalsIgnoreCase(CONVERSATION_BROWSING_SYNC_NAME.syncDbName)) {
            DbId = CONVERSATION_BROWSING;
        } else if (a_DbName.equalsIgnoreCase(SMS_BROWSING_SYNC_NAME.syncDbName)) {
            DbId = SMS_BROWSING;
        } else if (a_DbName.equalsIgnoreCase(SETTINGS_SYNC_NAME.syncDbName)) {
            DbId = SETTINGS;
        } else if (a_DbName.equalsIgnoreCase(LIST_SYNC_NAME.syncDbName)) {
            DbId = LIST;
        } else if (a_DbName.equalsIgnoreCase(PHOTO_VIDEO_SYNC_NAME.syncDbName)) {
            DbId = PHOTO_VIDEO;
        } else if (a_DbName.equalsIgnoreCase(PHOTO_VIDEO_THUMBNAIL_SYNC_NAME.syncDbName)) {
            DbId = PHOTO_VIDEO_THUMBNAIL;
        } else if (a_DbName.equalsIgnoreCase(TASK_SYNC_NAME.syncDbName)) {
            DbId = TASK;
        } else if (a_DbName.equalsIgnoreCase(MUSIC_SYNC_NAME.syncDbName)) {
            DbId = MUSIC;
        } else if (a_DbName.equalsIgnoreCase(FILE_BROWSING_SYNC_NAME.syncDbName)) {
            DbId = FILE_BROWSING;
        }
        return DbId;
    }

    /**
     * @param a_DbId
     * @return (as "./Photo")
     */
    public static String getVoxDefaultDataBaseName(int a_DbId) {
        // Stays null for an id that has no entry, such as a combined bit mask or -1.
        String DbName = null;

        // Every id has its own branch, so this direction is unambiguous even where two ids share a
        // path. For example, LIST and FILE both return "./Files".
        if (a_DbId == CONTACT) {
            DbName = CONTACT_SYNC_NAME.syncDbName;
        } else if (a_DbId == FILE) {
            DbName = FILE_SYNC_NAME.syncDbName;
        } else if (a_DbId == ALBUM) {
            DbName = ALBUM_SYNC_NAME.syncDbName;
        } else if (a_DbId == LIST) {
            DbName = LIST_SYNC_NAME.syncDbName;
        } else if (a_DbId == SN) {
            DbName = SN_SYNC_NAME.syncDbName;
        } else if (a_DbId == SMS) {
            DbName = SMS_SYNC_NAME.syncDbName;
        } else if (a_DbId == APPS) {
            DbName = APPS_SYNC_NAME.syncDbName;
        } else if (a_DbId == MESSAGE) {
            DbName = MESSAGE_SYNC_NAME.syncDbName;
        } else if (a_DbId == PROFILE) {
            DbName = PROFILE_SYNC_NAME.syncDbName;
        } else if (a_DbId == FEED) {
            DbName = FEED_SYNC_NAME.syncDbName;
        } else if (a_DbId == EVENT) {
            DbName = EVENT_SYNC_NAME.syncDbName;
        } else if (a_DbId == PHOTO) {
            DbName = PHOTO_SYNC_NAME.syncDbName;
        } else if (a_DbId == VIDEO) {
            DbName = VIDEO_SYNC_NAME.syncDbName;
        } else if (a_DbId == PHOTO_THUMBNAIL) {
            DbName = PHOTO_THUMBNAIL_SYNC_NAME.syncDbName;
        } else if (a_DbId == VIDEO_THUMBNAIL) {
            DbName = VIDEO_THUMBNAIL_SYNC_NAME.syncDbName;
        } else if (a_DbId == CONVERSATION_BROWSING) {
            DbName = CONVERSATION_BROWSING_SYNC_NAME.syncDbName;
        } else if (a_DbId == SMS_BROWSING) {
            DbName = SMS_BROWSING_SYNC_NAME.syncDbName;
        } else if (a_DbId == SETTINGS) {
            DbName = SETTINGS_SYNC_NAME.syncDbName;
        } else if (a_DbId == PHOTO_VIDEO) {
            DbName = PHOTO_VIDEO_SYNC_NAME.syncDbName;
        } else if (a_DbId == PHOTO_VIDEO_THUMBNAIL) {
            DbName = PHOTO_VIDEO_THUMBNAIL_SYNC_NAME.syncDbName;
        } else if (a_DbId == TASK) {
            DbName = TASK_SYNC_NAME.syncDbName;
        } else if (a_DbId == FILE_BROWSING) {
            DbName = FILE_BROWSING_SYNC_NAME.syncDbName;
        } else if (a_DbId == MUSIC) {
            DbName = MUSIC_SYNC_NAME.syncDbName;
        }
        return DbName;
    }

    /**
     * @param a_DbId
     * @return (as "photo")
     */
    public static String getVoxDefaultHTTPHeaderDBName(int a_DbId) {
        // Stays null for an unknown id, the same as in getVoxDefaultDataBaseName.
        String DbName = null;

        // Header names are not unique. FILE and PHOTO both give "photo", and LIST and the three
        // thumbnail ids all give "list", so a header name cannot be mapped back to a single id.
        if (a_DbId == CONTACT) {
            DbName = CONTACT_SYNC_NAME.HTTPHeaderName;
        } else if (a_DbId == FILE) {
            DbName = FILE_SYNC_NAME.HTTPHeaderName;
        } else if (a_DbId == ALBUM) {
            DbName = ALBUM_SYNC_NAME.HTTPHeaderName;
        } else if (a_DbId == LIST) {
            DbName = LIST_SYNC_NAME.HTTPHeaderName;
        } else if (a_DbId == SN) {
            DbName = SN_SYNC_NAME.HTTPHeaderName;
        } else if (a_DbId == SMS) {
            DbName = SMS_SYNC_NAME.HTTPHeaderName;
        } else if (a_DbId == APPS) {
            DbName = APPS_SYNC_NAME.HTTPHeaderName;
        } else if (a_DbId == MESSAGE) {
            DbName = MESSAGE_SYNC_NAME.HTTPHeaderName;
        } else if (a_DbId == PROFILE) {
            DbName = PROFILE_SYNC_NAME.HTTPHeaderName;
        } else if (a_DbId == FEED) {
            DbName = FEED_SYNC_NAME.HTTPHeaderName;
        } else if (a_DbId == EVENT) {
            DbName = EVENT_SYNC_NAME.HTTPHeaderName;
        } else if (a_DbId == PHOTO) {
            DbName = PHOTO_SYNC_NAME.HTTPHeaderName;
        } else if (a_DbId == VIDEO) {
            DbName = VIDEO_SYNC_NAME.HTTPHeaderName;
        } else if (a_DbId == PHOTO_THUMBNAIL) {
            DbName = PHOTO_THUMBNAIL_SYNC_NAME.HTTPHeaderName;
        } else if (a_DbId == VIDEO_THUMBNAIL) {
            DbName = VIDEO_THUMBNAIL_SYNC_NAME.HTTPHeaderName;
        } else if (a_DbId == CONVERSATION_BROWSING) {
            DbName = CONVERSATION_BROWSING_SYNC_NAME.HTTPHeaderName;
        } else if (a_DbId == SMS_BROWSING) {
            DbName = SMS_BROWSING_SYNC_NAME.HTTPHeaderName;
        } else if (a_DbId == SETTINGS) {
            DbName = SETTINGS_SYNC_NAME.HTTPHeaderName;
        } else if (a_DbId == PHOTO_VIDEO) {
            DbName = PHOTO_VIDEO_SYNC_NAME.HTTPHeaderName;
        } else if (a_DbId == PHOTO_VIDEO_THUMBNAIL) {
            DbName = PHOTO_VIDEO_THUMBNAIL_SYNC_NAME.HTTPHeaderName;
        } else if (a_DbId == TASK) {
            DbName = TASK_SYNC_NAME.HTTPHeaderName;
        } else if (a_DbId == FILE_BROWSING) {
            DbName = FILE_BROWSING_SYNC_NAME.HTTPHeaderName;
        } else if (a_DbId == MUSIC) {
            DbName = MUSIC_SYNC_NAME.HTTPHeaderName;
        }
        return DbName;
    }

    // first part: SyncApi names
    // second part: HTTPHeaderNames
    private static class TDbName {
        /**
         * Path name used by getVoxDefaultDataBaseId and getVoxDefaultDataBaseName, for example
         * "./Photo".
         */
        String syncDbName;
        /**
         * Name returned by getVoxDefaultHTTPHeaderDBName, for example "photo".
         */
        String HTTPHeaderName;

        public TDbName(String a_syncDbName, String a_HTTPHeaderName) {
            this.syncDbName = a_syncDbName;
            this.HTTPHeaderName = a_HTTPHeaderName;
        }
    }

    /**
     * One entry per id constant. The lookup methods choose an entry by id or path name, not by the
     * order declared here.
     */
    private static final TDbName MUSIC_SYNC_NAME = new TDbName("./Music",
            "music");
    private static final TDbName CONTACT_SYNC_NAME = new TDbName("./Address",
            "contact");
    /**
     * LIST and FILE share the path "./Files", so only FILE can be reached when looking up an id by
     * path name.
     */
    private static final TDbName LIST_SYNC_NAME = new TDbName("./Files", "list");
    private static final TDbName FILE_SYNC_NAME = new TDbName("./Files", "photo");
    private static final TDbName ALBUM_SYNC_NAME = new TDbName("./Albums",
            "folder");
    private static final TDbName SN_SYNC_NAME = new TDbName("./Account",
            "socialnetwork");
    private static final TDbName SMS_SYNC_NAME = new TDbName("./Sms", "sms");
    private static final TDbName APPS_SYNC_NAME = new TDbName("./App", "apps");
    private static final TDbName MESSAGE_SYNC_NAME = new TDbName("./Messages",
            "messages");
    private static final TDbName PROFILE_SYNC_NAME = new TDbName("./Profile",
            "profile");
    private static final TDbName FEED_SYNC_NAME = new TDbName("./Feeds", "feeds");
    private static final TDbName EVENT_SYNC_NAME = new TDbName("./Event",
            "event");
    private static final TDbName PHOTO_SYNC_NAME = new TDbName("./Photo",
            "photo");
    private static final TDbName VIDEO_SYNC_NAME = new TDbName("./Video",
            "video");
    /**
     * All three thumbnail entries use the header name "list", the same one LIST uses.
     */
    private static final TDbName PHOTO_THUMBNAIL_SYNC_NAME = new TDbName(
            "./PhotoThumbnail", "list");
    private static final TDbName VIDEO_THUMBNAIL_SYNC_NAME = new TDbName(
            "./VideoThumbnail", "list");
    private static final TDbName CONVERSATION_BROWSING_SYNC_NAME = new TDbName(
            "./Conversation", "sms");
    /**
     * Same path and header name as SMS_SYNC_NAME, so getVoxDefaultDataBaseId("./Sms") returns SMS.
     */
    private static final TDbName SMS_BROWSING_SYNC_NAME = new TDbName("./Sms",
            "sms");
    private static final TDbName SETTINGS_SYNC_NAME = new TDbName("./Settings",
            "settings");
    private static final TDbName PHOTO_VIDEO_SYNC_NAME = new TDbName(
            "./PhotoVideo", "photovideo");
    private static final TDbName PHOTO_VIDEO_THUMBNAIL_SYNC_NAME = new TDbName(
            "./PhotoVideoThumbnail", "list");
    private static final TDbName TASK_SYNC_NAME = new TDbName("./Task", "task");
    private static final TDbName FILE_BROWSING_SYNC_NAME = new TDbName(
            "./FileBrowsing", "filebrowsing");

    /**
     * @param a_Class
     *            : String
     * @return Dataconnector
     */
    public static IDataConnector newConnector(String a_Class) {
        Class<?> lcClass;
        try {
            // a_Class must be a fully qualified class name that the current class loader can load.
            lcClass = Class.forName(a_Class);
            // Class.newInstance needs an accessible no-argument constructor. The cast to
            // IDataConnector is not inside any of the catch clauses below, so a class that does
            // not implement the interface throws ClassCastException to the caller.
            return (IDataConnector) lcClass.newInstance();
        } catch (IllegalAccessException e) {
            if (AppConfig.DEBUG) {
                Log.v("CLONEPHONE", TAG + "IllegalAccessException : ", e);
            }
        } catch (InstantiationException e) {
            if (AppConfig.DEBUG) {
                Log.v("CLONEPHONE", TAG + "InstantiationException : ", e);
            }
        } catch (ClassNotFoundException e) {
            if (AppConfig.DEBUG) {
                Log.v("CLONEPHONE", TAG + "ClassNotFoundException : ", e);
            }
        }
        // Reached only after one of the three caught exceptions. Those are logged only when
        // AppConfig.DEBUG is set, so the caller sees nothing but the null.
        return null;
    }

    /**
     * Create connector's TConnectorParameters
     *
     * @param a_DbId
     * @param context
     *            Context
     * @param isFirstSync
     *            boolean
     * @param a_strParams
     *            Map
     * @return TConnectorParameters
     */
    public static TConnectorParameters newConnectorParameter(int a_DbId,
            Object context, String accountName, boolean isFirstSync,
            Map a_strParams) {
        // Stays null for ids with no case below, such as ALBUM, LIST, SETTINGS, the thumbnail ids
        // and the browsing ids.
        TConnectorParameters lNewConnector = null;
        // MESSAGE, SMS, PROFILE, APPS, FEED and SN all build the same plain TConnectorParameters,
        // and only they and the PIM cases pass isFirstSync on to their parameter object.
        switch (a_DbId) {
        case MESSAGE:
            lNewConnector = new TConnectorParameters(context, isFirstSync,
                    a_strParams);
            break;
        case SMS:
            lNewConnector = new TConnectorParameters(context, isFirstSync,
                    a_strParams);
            break;
        case PROFILE:
            lNewConnector = new TConnectorParameters(context, isFirstSync,
                    a_strParams);
            break;
        case APPS:
            lNewConnector = new TConnectorParameters(context, isFirstSync,
                    a_strParams);
            break;
        case CONTACT:
        case EVENT:
        case TASK:
            // context must be an android Context here or this cast throws ClassCastException; the
            // other cases pass it along as a plain Object. The device's reverseFormattedName
            // answer is read anew on every call.
            boolean isSwap = AndroidDeviceFactory.createDevice(
                    (Context) context).reverseFormattedName();
            // isFirstSync is not used in this case. accountName is passed through, and the boolean
            // argument is the inverse of the device's reverseFormattedName result.
            lNewConnector = new TPimConnectorParameters(context, accountName,
                    !isSwap, a_strParams);
            break;
        case FEED:
            lNewConnector = new TConnectorParameters(context, isFirstSync,
                    a_strParams);
            break;
        case SN:
            lNewConnector = new TConnectorParameters(context, isFirstSync,
                    a_strParams);
            break;
        case PHOTO:
        case VIDEO:
        case PHOTO_VIDEO:
        case MUSIC:
        case FILE:
            // All five media ids start from the same TFileParams, built with two null arguments
            // and -1L. The inner switch then changes only MediaType.
            lNewConnector = new TFileParams(context, null, null, a_strParams,
                    -1L);

            // a_DbId is already known to be one of the five ids in the outer case, so the inner
            // default branch is never taken.
            switch (a_DbId) {
            case FILE:
                // nothing to do
                break;
            // FILE skips the MediaType assignment, so it keeps whatever value the TFileParams
            // constructor set. The other four ids each get a fixed, different number.
            case MUSIC:
                ((TFileParams) lNewConnector).MediaType = 1;
                break;
            case PHOTO:
                ((TFileParams) lNewConnector).MediaType = 4;
                break;
            case VIDEO:
                ((TFileParams) lNewConnector).MediaType = 2;
                break;
            case PHOTO_VIDEO:
                ((TFileParams) lNewConnector).MediaType = 6;
                break;
            default:
                break;
            }
            break;

        // Ids that are unknown or unsupported fall through without building anything.
        default:
            break;
        }// switch (a_DbId)

        // Callers must handle null, which comes back for every id without a case above.
        return lNewConnector;
    }
}
