/*
 * Chooses which media stores (photo, video, combined photo-and-video, music) the sync observer
 * watches, using the database ids the sync core reports for auto-sync. It turns that choice into
 * an id array, a bitmask and MediaStore content URIs. The choice lives in two static fields shared
 * by every instance and by the static helpers. refreshSelectedMediaDatabases rebuilds both fields,
 * and getObservedDbId, getUri and setSyncAtChange call it first so they work from the current
 * selection. The static set and unset helpers record or clear the mask through the base class,
 * then broadcast an intent carrying that mask and a start-sync flag.
 */
package com.dalvato.service.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.sync.client.media.provider.MediaTables;

import java.util.Map;

public class SyncMediaObserver extends SyncAbstractObserver {

    private static final String TAG = "SyncMediaObserver - ";

    // Database ids: 4096 = photo, 8192 = video, 524288 = photo and video, 8388608 = music
    private static int[] ALL_MEDIA_DATABASES = new int[] { 4096,
            8192, 8388608 };
    protected SyncDatabaseObserver mChangeObserver;
    /**
     * Bitwise OR of the ids in ALL_MEDIA_DATABASES, kept in step with that array by
     * refreshSelectedMediaDatabases. Before the first refresh it covers photo, video and music. It
     * is the value given to setDbAtChange and unsetDbAtChange and put in every broadcast as
     * database_id.
     */
    private static int ALL_MEDIA_DATABASES_MASK = 4096
            | 8192 | 8388608;
    /**
     * Appended to each MediaStore external content URI in getUri. onCreate sets it from the
     * MediaPathSuffix config entry, or to an empty string when that entry is missing or empty, so
     * it is not null once onCreate has run.
     */
    private String _pathSuffix;

    @Override
    public void onCreate(IServiceManager a_ServiceManager,
            ServiceParserConfig.TServiceParameters a_ConfigParams,
            Map a_ShareObjects) {

        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "onCreate");
        }

        // The base onCreate runs before the config is read and the selection refreshed; the
        // refresh below reads mContext, a field this class does not declare.
        super.onCreate(a_ServiceManager, a_ConfigParams, a_ShareObjects);

        String pathSuffixFromConfig = a_ConfigParams.get("MediaPathSuffix");
        if (!TextUtils.isEmpty(pathSuffixFromConfig)) {
            _pathSuffix = pathSuffixFromConfig;
        } else {
            _pathSuffix = "";
        }

        // Brings the shared id array and mask in line with the current auto-sync setting as soon
        // as the observer is created.
        refreshSelectedMediaDatabases(mContext);
    }

    /**
     * Reads the auto-sync database ids and rebuilds ALL_MEDIA_DATABASES and its mask from the
     * media ids among them, ignoring any other id. Output order is fixed (photo-and-video, photo,
     * video, music) whatever the input order. Example: input {8388608, 4096, 1} gives the array
     * {4096, 8388608} and mask 8392704. When the input is null, both fields keep their previous
     * values and only an error is logged.
     */
    private static void refreshSelectedMediaDatabases(Context a_Context) {

        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV",
                    TAG + "refreshSelectedMediaDatabases");
        }

        boolean photo = false;
        boolean video = false;
        boolean music = false;
        boolean photovideo = false;
        // Sizes the new array. A duplicate media id in the input is counted twice but its flag is
        // set once, so the array then ends in slots left at 0, which no case in getUri matches.
        int nbOfMedia = 0;

        int[] databasesForAutoSync = SyncCoreServices
                .getDbIdsForAutoSync(a_Context);
        if (databasesForAutoSync != null) {
            for (int i = 0; i < databasesForAutoSync.length; i++) {
                switch (databasesForAutoSync[i]) {
                case 8388608:
                    music = true;
                    nbOfMedia++;
                    break;
                case 4096:
                    photo = true;
                    nbOfMedia++;
                    break;
                case 8192:
                    video = true;
                    nbOfMedia++;
                    break;
                case 524288:
                    photovideo = true;
                    nbOfMedia++;
                    break;

                }
            }
            // A new array replaces the shared one rather than being filled in place, so an array a
            // caller already got from getObservedDbId keeps its old contents.
            ALL_MEDIA_DATABASES = new int[nbOfMedia];
            ALL_MEDIA_DATABASES_MASK = 0;
            int count = 0;
            // The flags are checked in this fixed order, and count advances only for set flags, so
            // the array is packed from index 0.
            if (photovideo) {
                ALL_MEDIA_DATABASES[count] = 524288;
                ALL_MEDIA_DATABASES_MASK = ALL_MEDIA_DATABASES_MASK
                        | 524288;
                count++;
            }
            if (photo) {
                ALL_MEDIA_DATABASES[count] = 4096;
                ALL_MEDIA_DATABASES_MASK = ALL_MEDIA_DATABASES_MASK
                        | 4096;
                count++;
            }
            if (video) {
                ALL_MEDIA_DATABASES[count] = 8192;
                ALL_MEDIA_DATABASES_MASK = ALL_MEDIA_DATABASES_MASK
                        | 8192;
                count++;
            }
            if (music) {
                ALL_MEDIA_DATABASES[count] = 8388608;
                ALL_MEDIA_DATABASES_MASK = ALL_MEDIA_DATABASES_MASK
                        | 8388608;
                count++;
            }

            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE_SRV", TAG
                        + "refreshSelectedMediaDatabases: PhotoVideo=" + photovideo + ", Photo=" + photo
                        + ", Video=" + video + ", Music=" + music);
            }

        } else {
            // On a null result the previous selection, or the initial photo, video and music set,
            // stays in force.
            Log.e("CLONEPHONE_SRV", TAG
                    + "refreshSelectedMediaDatabases: databasesForAutoSync has configuration issue.");
        }

    }

    @Override
    protected int[] getObservedDbId() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "getObservedDbId");
        }
        // Refreshes on every call, so the base class always gets the current selection; the shared
        // array itself is returned, not a copy.
        refreshSelectedMediaDatabases(mContext);
        return ALL_MEDIA_DATABASES;
    }

    @Override
    protected void startSync(int[] a_dbIds) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "startSync");
        }
        // Reset _updated flag for all album
        ContentValues values = new ContentValues(1);
        values.put("_updated", Integer.valueOf(0));
        mContext.getContentResolver().update(
                MediaTables.Albums.CONTENT_URI, values, null, null);
        // delete all browsing data when starting a sync
        mContext.getContentResolver().delete(
                MediaTables.Browsing.CONTENT_URI, null, null);
        // The base sync starts only after the album flags are cleared and the browsing rows
        // deleted; if either provider call throws, super.startSync is not reached.
        super.startSync(a_dbIds);
    }

    /**
     * Refreshes the selection and registers it without asking for a sync to start.
     */
    public static void setSyncAtChange(Context a_Context) {
        setSyncAtChange(a_Context, false);
    }

    public static void setSyncAtChange(Context a_Context, boolean a_bStartSync) {
        // Refreshing first makes the mask stored by setDbAtChange and the mask broadcast by
        // setObserver both match the current auto-sync setting.
        refreshSelectedMediaDatabases(a_Context);
        setDbAtChange(a_Context, ALL_MEDIA_DATABASES_MASK);
        setObserver(a_Context, a_bStartSync);
    }

    /**
     * Unlike setSyncAtChange, this does not refresh, so it broadcasts the mask as last computed.
     */
    public static void setObserver(Context a_Context) {
        setObserver(a_Context, false);
    }

    private static void setObserver(Context a_Context, boolean a_bStartSync) {
        Intent intent = new Intent(
                "uk.co.ee.clonephone.service.sync.SyncAbstractObserver.setContentObserver");
        // The receiver gets the whole media mask in one intent, not one intent per database.
        intent.putExtra("database_id", ALL_MEDIA_DATABASES_MASK);
        intent.putExtra("startsync", a_bStartSync);
        a_Context.sendBroadcast(intent);
    }

    public static void unsetSyncAtChange(Context a_Context) {
        unsetSyncAtChange(a_Context, false);
    }

    public static void unsetSyncAtChange(Context a_Context, boolean a_bStartSync) {
        // No refresh happens here, so the mask cleared and broadcast is the last computed one; a
        // selection changed since the last refresh is not reflected.
        unsetDbAtChange(a_Context, ALL_MEDIA_DATABASES_MASK);
        unsetObserver(a_Context, a_bStartSync);
    }

    public static void unsetObserver(Context a_Context) {
        unsetObserver(a_Context, false);
    }

    public static void unsetObserver(Context a_Context, boolean a_bStartSync) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG
                    + "unsetObserver, start sync = " + a_bStartSync);
        }
        // Same intent layout as setObserver, with the suspend action instead of the set action.
        Intent intent = new Intent(
                "uk.co.ee.clonephone.service.sync.SyncAbstractObserver.suspendContentObserver");
        intent.putExtra("database_id", ALL_MEDIA_DATABASES_MASK);
        intent.putExtra("startsync", a_bStartSync);
        a_Context.sendBroadcast(intent);
    }

    /**
    * {@inheritDoc}
    */
    @Override
    protected Uri[] getUri() {

        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "getUri()");

        // Two passes over the same array: the first counts the URIs so the array can be sized
        // exactly, the second fills it.
        int count = 0;
        refreshSelectedMediaDatabases(mContext);
        int[] dataToSync = ALL_MEDIA_DATABASES;

        for (int i = 0; i < dataToSync.length; i++) {
            switch (dataToSync[i]) {
            // The combined photo-and-video id needs two URIs, one for images and one for video.
            case 524288:
                count += 2;
                break;
            case 8192:
                count++;
                break;
            case 4096:
                count++;
                break;
            case 8388608:
                count++;
                break;
            }
        }

        // Example: a selection {524288, 8388608} gives count 3 and the URIs images, video, audio
        // in that order. Zero slots add nothing.
        Uri[] uriList = new Uri[count];
        count = 0;

        for (int i = 0; i < dataToSync.length; i++) {
            switch (dataToSync[i]) {
            case 4096:
                uriList[count++] = Uri.withAppendedPath(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, _pathSuffix);
                break;
            case 8192:
                uriList[count++] = Uri.withAppendedPath(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, _pathSuffix);
                break;
            case 524288:
                uriList[count++] = Uri.withAppendedPath(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, _pathSuffix);
                uriList[count++] = Uri.withAppendedPath(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, _pathSuffix);
                break;
            case 8388608:
                uriList[count++] = Uri.withAppendedPath(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, _pathSuffix);
                break;
            }
        }
        return uriList;
    }

    /** {@inheritDoc} */
    @Override
    protected void updateRevisions() {
    }

}
