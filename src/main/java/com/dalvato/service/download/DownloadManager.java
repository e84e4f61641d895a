package com.dalvato.service.download;

import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.httpclient.BHttpClientFactory;
import com.dalvato.httpclient.IHttpClient;
import com.dalvato.httpclient.IHttpResponse;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.sync.client.media.MediaTools;
import com.dalvato.tools.ImageTools;
import com.dalvato.tools.VersionTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The purpose of this class is to provide a cache with the downloaded files.
 * 
 * <p>
 * The UI send a message through ACTION_DOWNLOAD_FILE (the url or/and the guid (in case of contact photos)) to the
 * service and the DownloadManager will retrieve all informations and at the end, it will send a ACTION_FILE_DOWNLOADED
 * (the url and guid, the fragments or activity can filter the url they are interested)
 * </p>
 * 
 * <p>
 * The manager maintains following informations :
 * <ul>
 * <li> The maximum size of the cache</li>
 * <li> the path where the files are saved</li>
 * <li> the format of the saved images (thumbnails)</li>
 * <li> the size of the images</li>
 * </ul>
 * </p>
 * 
 * <p>
 * The purpose of {@link DownloadTables.FileCache} database is to keep track of the files and allow us to retrieve the
 * file name with a given url. The filename is built from the hashcode of the url, or from the guid when there is no
 * url.
 * </p>
 * 
 * <p>
 * The DownloadManager takes care of keeping in sync the database and the cache directory
 * <ul>
 * <li> delete the temporary file, when the download has failed</li>
 * <li> update the database with the information about the file</li>
 * <li> purge the cache if necessary</li>
 * </ul>
 * </p>
 */
public class DownloadManager extends BAbstractServiceComponent {
    private static final String TAG = DownloadManager.class.getSimpleName() + " - ";
    private static final boolean DEBUG = AppConfig.DEBUG & true;

    // Actions
    private static final String ACTION_DOWNLOAD_FILE = "uk.co.ee.clonephone.service.download.DownloadManager.downloadfile";
    private static final String ACTION_TOUCH_FILE = "uk.co.ee.clonephone.service.download.DownloadManager.touchfile";

    // Can be broadcast to retrieve thumbnail from system database.
    // Given a photoId the thumbnail is extracted and then put in cache.
    public static final String ACTION_EXTRACT_THUMBNAIL = "uk.co.ee.clonephone.service.download.DownloadManager.extractthumbnail";

    // Broadcast action name when the photo has been downloaded.
    public static final String ACTION_FILE_DOWNLOADED = "uk.co.ee.clonephone.service.download.DownloadManager.filedownloaded";

    // extra parameter to the intent
    // photo id used
    public static final String PARAM_ID = "Id";
    // guid of the photo, can be null
    public static final String PARAM_GUID = "Guid";
    // url of the photo, useful to have even if guid is not null
    public static final String PARAM_URL = "url";
    // type of the thumbnail to extract
    public static final String PARAM_FILE_TYPE = "FileType";

    /**
     * Cache total max size 100Mo.
     */
    private static final long MAX_CACHE_SIZE = 100 * 1024 * 1024;

    /** Max number of items in the maps */
    private static final int FILE_LRU_MAX_ENTRIES = 512;

    private ThreadPoolExecutor mExecutor;
    private BlockingQueue<Runnable> mWorksQueue = new ArrayBlockingQueue<Runnable>(50);
    private RejectedExecutionHandler mExecutionHandler = new RejectedExecutionHandelerImpl();
    private IHttpClient mHttpClient;
    private Context mContext;

    /** Size of the image with best resolution */
    private float[] mPreviewSize;
    /** Size of the thumbnail */
    private float[] mThumbnailSize;

    /**
     * List of cached files, using the Url of the file as lru_map entries and the file name as the value.
     */
    private static LruCache<String, String> mUrlCache;

    /**
     * List of cached files, using the Guid of the file as lru_map entries and the file name as the value.
     */
    private static LruCache<String, String> mGuidCache;

    /** flag set while the access times are being saved to the database */
    private boolean mSavingAccess;

    /** cache which store the access time of the file */
    private HashMap<String, Long> mAccessMap;

    /** flag which indicate if we quit the monitor */
    private boolean mExit;

    /**
     * Handler of incoming messages from clients.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context a_Context, Intent a_Intent) {
            if (DEBUG)
                Log.v("CLONEPHONE_SRV", TAG + "onReceive " + a_Intent.getAction());
            if (a_Intent.getAction().equals(ACTION_DOWNLOAD_FILE)) {
                String url = a_Intent.getStringExtra(PARAM_URL);
                String guid = a_Intent.getStringExtra(PARAM_GUID);
                long id = a_Intent.getLongExtra(PARAM_ID, 0);
                mExecutor.execute(new DownloadTask(new com.dalvato.service.download.DownloadManager.FileInfos(id,
                        guid, url)));

            } else if (a_Intent.getAction().equals(ACTION_EXTRACT_THUMBNAIL)) {
                long photoId = a_Intent.getLongExtra(PARAM_ID, -1);
                int fileType = a_Intent.getIntExtra(PARAM_FILE_TYPE, -1);
                String guid = a_Intent.getStringExtra(PARAM_GUID);

                // check parameters
                Log.d("CLONEPHONE_SRV", TAG + "ACTION_EXTRACT_THUMBNAIL, photoId = " + photoId + ", guid = "
                        + guid + ", filteType = " + fileType);
                if (photoId > 0
                        && !TextUtils.isEmpty(guid)
                        && (fileType == 4 || fileType == 2)) {

                    // use the downloadExecutor
                    mExecutor.execute(new ExtractThumbnailTask(a_Context, photoId, fileType, guid));
                } else {
                    Log.w("CLONEPHONE_SRV", TAG + "ACTION_EXTRACT_THUMBNAIL bad parameters");
                }
            } else if (a_Intent.getAction().equals(ACTION_TOUCH_FILE) && !mSavingAccess) {
                String url = a_Intent.getStringExtra(PARAM_URL);
                if (url != null) {
                    // the hashmap will be saved and reseted once it is big enough
                    mAccessMap.put(url, System.currentTimeMillis());

                    // In order to reduce the overhead, only save to the database every "n" files changed.
                    // This is arbitrary, set the seuil value to 30.
                    if (mAccessMap.size() > 30) {
                        mSavingAccess = true;
                        mExecutor.execute(new SaveAccessTask());
                    }
                }
            }
        }
    };

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.dalvato.service.BAbstractServiceComponent#onCreate(com.dalvato.service.IServiceManager,
     * com.dalvato.service.ServiceParserConfig.TServiceParameters, java.util.Map)
     */
    @SuppressWarnings("rawtypes")
    @Override
    public void onCreate(final IServiceManager a_ServiceManager, final ServiceParserConfig.TServiceParameters a_ConfigParams,
            Map a_ShareObjects) {
        if (AppConfig.DEBUG) {
            Log.v("CLONEPHONE_SRV", TAG + "onCreate");
        }

        int downloadPoolLength = 5;
        String tmp = a_ConfigParams.get("DownloadPoolLength");
        if (tmp != null) {
            downloadPoolLength = Integer.parseInt(tmp);
        }

        // Initialize the HttpClient when the service is created
        mHttpClient = BHttpClientFactory.create(downloadPoolLength, 0);

        // Initialize the ThreadPoolExecutor
        mContext = (Context) a_ServiceManager.getContext();
        mExecutor = new ThreadPoolExecutor(downloadPoolLength, downloadPoolLength, 30L, TimeUnit.SECONDS,
                mWorksQueue, mExecutionHandler);

        // Register receiver to retrieve intents
        IntentFilter filter = new IntentFilter(ACTION_DOWNLOAD_FILE);
        filter.addAction(ACTION_EXTRACT_THUMBNAIL);
        filter.addAction(ACTION_TOUCH_FILE);
        mContext.registerReceiver(mBroadcastReceiver, filter, AppConfig.PERMISSION_INTERNAL_BROADCAST, null);

        // Set the format ( mainly the size )
        // then, we keep the size in memory and it will save time
        mThumbnailSize = AppConfig.getMediaSize(mContext, 0);
        mPreviewSize = AppConfig.getMediaSize(mContext, 1);

        // create the LruCache
        mUrlCache = new LruCache<String, String>(FILE_LRU_MAX_ENTRIES);
        mGuidCache = new LruCache<String, String>(FILE_LRU_MAX_ENTRIES);

        mAccessMap = new HashMap<String, Long>(100);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalvato.service.BAbstractServiceComponent#onUpgrade(int, int)
     */
    @Override
    public void onUpgrade(final int a_OldVersion, final int a_NewVersion) {
        if (AppConfig.DEBUG) {
            Log.v("CLONEPHONE_SRV", TAG + "onUpgrade");
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalvato.service.BAbstractServiceComponent#onDestroy()
     */
    @Override
    public void onDestroy() {
        mExit = true;

        if (mExecutor != null) {
            mExecutor.shutdown();
        }

        // Unregister the broadcast receiver
        mContext.unregisterReceiver(mBroadcastReceiver);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalvato.service.BAbstractServiceComponent#onUIStateChanged(boolean)
     */
    @Override
    public void onUIStateChanged(boolean a_bUiEnabled) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "onUIStateChanged " + a_bUiEnabled);
        }

        // remove all items from the caches
        mUrlCache.clear();
        mGuidCache.clear();

        // check the size occupied by the cache files and remove the file if necessary
        if (!a_bUiEnabled) {
            // save the access in a thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    saveAccess();
                    purgeCache();
                }
            }).start();
        }
    }

    @Override
    public ArrayList<IDatabaseComponent> getDatabaseComponents() {
        ArrayList<IDatabaseComponent> list = new ArrayList<IDatabaseComponent>(1);
        list.add(new DownloadProvider());
        return list;

    }

    /**
     * Create an unique file, the file is defined by its name. The name is "URL" + hashcode if there is an url, else
     * the guid
     * 
     * @param a_Url
     *            the url
     * @return the file created and put in the download folder
     */
    private static File getNewFile(Context a_Context, String a_Url, String a_Guid) {
        File fList = null;
        StringBuilder tmp = new StringBuilder(300);
        tmp.append("DO_");
        if (a_Url != null) {
            tmp.append("URL_");
            int p = a_Url.hashCode();

            if (p > 0) {
                tmp.append("A");
            } else {
                tmp.append("B");
            }
            tmp.append(Math.abs(p));

        } else if (a_Guid != null) {
            tmp.append("GUID_").append(a_Guid);
        } else {
            Log.e("CLONEPHONE_SRV", TAG + "getNewFile, no guid and no url");
        }
        tmp.append(".tmp");
        fList = getFullPath(a_Context, tmp.toString());

        if (fList != null) {
            try {
                if (!fList.exists()) {
                    fList.createNewFile();
                }

            } catch (IOException e) {
                Log.e("CLONEPHONE_SRV", TAG + "getNewFile - file = " + fList, e);
                fList = null;
            }
        }
        return fList;
    }

    /**
     * Save to the database the access time. It is usefull to purge the data.
     */
    private void saveAccess() {
        // delegate to specific object as API level is different.
        ISaveAccess saveAccess = SaveAccessFactory.getSaveAccess();
        saveAccess.saveAccess(mContext, mAccessMap);

        mAccessMap.clear();
        mSavingAccess = false;
    }

    /**
     * Download file described by {@link FileInfos}
     */
    private void download(final FileInfos a_FileInfos) {
        ContentValues values = new ContentValues(2);
        boolean resizeOK = false;
        File fList = null;
        IHttpResponse response = null;

        if (DEBUG) {
            Log.v("CLONEPHONE_SRV", TAG + "start downloading " + a_FileInfos.Url); //$NON-NLS-1$
        }

        if (!TextUtils.isEmpty(a_FileInfos.Url)) {
            try {
                fList = getNewFile(mContext, a_FileInfos.Url, a_FileInfos.Guid);
                FileOutputStream out = new FileOutputStream(fList);

                try {
                    response = mHttpClient.doGet(a_FileInfos.Url);
                    int httpStatus = response.getStatusCode();

                    // status code between 200 and 300 means the image exists
                    if (httpStatus >= 200 && httpStatus < 300) {
                        InputStream in = response.getContent();
                        if (in != null) {
                            resizeOK = retrieveData(a_FileInfos.Guid, in, out);
                            in.close();
                        }
                    }
                } catch (Exception e) {
                    Log.e("CLONEPHONE_SRV", TAG + "download", e);

                } finally {
                    if (response != null) {
                        response.close();
                    }
                    out.close();

                }
            } catch (FileNotFoundException e) {
                Log.e("CLONEPHONE_SRV", TAG + "download", e);

            } catch (Exception e) {
                Log.e("CLONEPHONE_SRV", TAG + "download", e);
            }
        } else if (AppConfig.DEBUG) {
            // No valid url
            Log.e("CLONEPHONE_SRV", TAG + "start downloading NO URL"); //$NON-NLS-1$
        }

        // if we write the thumbnail, update the database
        if (resizeOK) {
            values.put("_status", 2);
            values.put("_data", fList.getName());
            mContext.getContentResolver().update(
                    ContentUris.withAppendedId(DownloadTables.FileCache.CONTENT_URI, a_FileInfos.TransacId), values,
                    null, null);
            if (DEBUG) {
                Log.v("CLONEPHONE_SRV", TAG + "downloaded, " + a_FileInfos.Url); //$NON-NLS-1$
            }
            mUrlCache.put(a_FileInfos.Url, fList.getName());

            // broadcast the information (guid + url)
            Intent intent = new Intent(ACTION_FILE_DOWNLOADED);
            intent.putExtra(PARAM_URL, a_FileInfos.Url);
            if (a_FileInfos.Guid != null) {
                mGuidCache.put(a_FileInfos.Guid, fList.getName());
                intent.putExtra(PARAM_GUID, a_FileInfos.Guid);
            }
            mContext.sendBroadcast(intent);

        } else {
            // the image hasn't been downloaded or resized so remove :
            // <ul>
            // <li> the corresponding entry in the database </li>
            // <li> the temporary file </li>
            // </ul>
            mContext.getContentResolver().delete(
                    ContentUris.withAppendedId(DownloadTables.FileCache.CONTENT_URI, a_FileInfos.TransacId), null,
                    null);
            if (fList != null) {
                fList.delete();
            }
        }
    }

    /**
     * Resize the bitmap into 2 different sizes
     * 
     * <ul>
     * <li> If a_Guid is null, the image is resized to fit into previewSize format</li>
     * <li> Else it is considered as a thumbnail which will be display along with other thumbnail into list view</li>
     * </ul>
     * 
     * @param a_InputStream
     *            the stream used to read the data.
     * @param a_Guid
     *            if not null, the image is a thumbnail
     * @return true if successfully resized and false otherwise
     */
    private boolean retrieveData(final String a_Guid, final InputStream a_InputStream,
            final OutputStream a_OutputStream) {
        boolean resizeOK = false;

        if (a_InputStream != null) {
            // Resize the thumbnail or the preview
            if (TextUtils.isEmpty(a_Guid)) {
                if (mPreviewSize != null && (mPreviewSize[0] > 0) && (mPreviewSize[1] > 0)) {
                    if (DEBUG) {
                        Log.d("CLONEPHONE_SRV", TAG + "retrieveData data mPreviewSize " + mPreviewSize[0]
                                + " mPreviewSize1 " + mPreviewSize[1]);
                    }
                    resizeOK = ImageTools.resizeBitmap(a_InputStream, mPreviewSize[0], mPreviewSize[1], a_OutputStream,
                            false, true);
                }
            } else {
                // we resize the thumbnail

                if (mThumbnailSize != null && (mThumbnailSize[0] > 0) && (mThumbnailSize[1] > 0)) {
                    if (DEBUG) {
                        Log.d("CLONEPHONE_SRV", TAG + "retrieveData data mThumbnailSize " + mThumbnailSize[0]
                                + " mThumbnailSize1 " + mThumbnailSize[1]);
                    }
                    resizeOK = ImageTools.resizeBitmap(a_InputStream, mThumbnailSize[0], mThumbnailSize[1],
                            a_OutputStream, true, true);
                }
            }
        }
        return resizeOK;
    }

    /**
     * Add an entry with the download {@link FileInfos} to the database
     * 
     * @param a_Context
     *            a context
     * @param a_Url
     *            the url of the file
     * @param a_Guid
     *            the guid of the file
     * @param a_status
     *            the status
     * @return the unique id of the file or -1 in case if error
     */
    private static long addToCache(Context a_Context, String a_Url, String a_Guid, int a_status) {
        ContentValues values = new ContentValues(4);
        values.put("_url", a_Url);
        values.put("_guid", a_Guid);
        if (TextUtils.isEmpty(a_Guid)) {
            values.put("_type", 1);
        } else {
            values.put("_type", 0);
        }
        values.put("_status", a_status);
        values.put("_last_access_date", System.currentTimeMillis());
        Uri uri = a_Context.getContentResolver().insert(DownloadTables.FileCache.CONTENT_URI, values);
        return uri != null ? Long.parseLong(uri.getLastPathSegment()) : -1;
    }

    /**
     * Add an entry with the download {@link FileInfos} to the database
     * 
     * @param a_Url
     *            the url of the file
     * @param a_Guid
     *            the guid of the file
     * @param a_status
     *            the status
     * @param a_Input
     *            the input stream of the media file.
     * @return the unique id or -1 in case of error
     */
    private long addToCache(String a_Url, String a_Guid, int a_status, InputStream a_Input) {
        long result = -1;
        boolean resizeOK = false;
        ContentValues values = new ContentValues(4);

        if (a_Input != null) {
            File fList = getNewFile(mContext, a_Url, a_Guid);
            if (fList == null) {
                try {
                    a_Input.close();
                } catch (IOException e) {
                    Log.e("CLONEPHONE_SRV", TAG + "addToCache", e);
                }
                return result;
            }
            try {
                FileOutputStream out = new FileOutputStream(fList);
                resizeOK = retrieveData(a_Guid, a_Input, out);
                out.close();
                a_Input.close();
            } catch (IOException e) {
                Log.e("CLONEPHONE_SRV", TAG + "addToCache", e);
                return result;
            }

            if (resizeOK) {
                values.put("_data", fList.getName());
            }
        }

        values.put("_url", a_Url);
        values.put("_guid", a_Guid);
        if (TextUtils.isEmpty(a_Guid)) {
            values.put("_type", 1);
        } else {
            values.put("_type", 0);
        }
        values.put("_status", a_status);
        values.put("_last_access_date", System.currentTimeMillis());
        Uri uri = mContext.getContentResolver().insert(DownloadTables.FileCache.CONTENT_URI, values);
        if (uri != null) {
            result = Long.parseLong(uri.getLastPathSegment());
        }
        return result;
    }

    /**
     * Query in the {@link DownloadTables.FileCache} database to retrieve fiel name
     * 
     * @param a_Context
     *            a context
     * @param a_Column
     *            the name of the column to get the file name (guid or url column name)
     * @param a_Id
     *            the key to find the data from (guid or url column value)
     * @param a_Status
     *            the status of the file, set to 0 if there is no entry, the information is in the first element of
     *            the array.
     * @return the filename or null if there is no entry in database
     */
    private static String queryBitmapFileName(Context a_Context, String a_Column, String a_Id, int[] a_Status) {
        String fileName = null;
        if (DEBUG)
            Log.d("CLONEPHONE", TAG + "queryBitmapFileName(): id " + a_Id); //$NON-NLS-1$ //$NON-NLS-2$
        Cursor c = a_Context.getContentResolver()
                .query(DownloadTables.FileCache.CONTENT_URI, new String[] { "_data", "_status" }, a_Column + "=?",
                        new String[] { a_Id }, null); //$NON-NLS-1$ //$NON-NLS-2$
        if (c.moveToFirst()) {
            fileName = c.getString(0);
            a_Status[0] = c.getInt(1);
        } else {
            a_Status[0] = 0;
        }
        c.close();

        return fileName;
    }

    /**
     * Check if the image file is already on the cache and in this case use it to create the bitmap
     * <p>
     * If the image uri is not in the cache, it is added to the database with downloading status and then, it is
     * downloaded and if it is success, the database is updated to downloaded status
     * </p>
     * 
     * @param a_Context
     *            the context used to get the file into Android database
     * @param a_Url
     *            the uri of the image
     * @return the bitmap or null if no file corresponding uri
     */
    public static synchronized Bitmap retrieveDataWithUrl(final Context a_Context, final String a_Url) {
        String fileName;
        Intent intent;

        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "retrieveDataWithUrl: " + a_Url);
        }

        if (TextUtils.isEmpty(a_Url)) {
            return null;
        }

        // check first in the cache
        int[] status = new int[] { 2 };
        fileName = mUrlCache.get(a_Url);
        if (fileName == null) {
            fileName = queryBitmapFileName(a_Context, "_url", a_Url, status);
        } else {
            if (DEBUG)
                Log.d("CLONEPHONE", TAG + "retrieveDataWithUrl, in LruCache");
        }

        Bitmap bitmap = null;
        if (fileName != null) {
            File f = getFullPath(a_Context, fileName);
            if (f != null) {
                bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
            }
        }

        // not in the cache or unable to decoded the bitmap
        if (bitmap == null) {
            if (status[0] == 0) {
                if (DEBUG) {
                    Log.d("CLONEPHONE", TAG + "retrieveDataWithUrl, start downloading");
                }

                long id = addToCache(a_Context, a_Url, null, 1);

                // Excecute the download in background
                intent = (new Intent(ACTION_DOWNLOAD_FILE)).putExtra(PARAM_URL, a_Url).putExtra(PARAM_ID, id);
                a_Context.sendBroadcast(intent);

            } else if (status[0] == 1) {
                if (AppConfig.DEBUG) {
                    Log.w("CLONEPHONE", TAG + "retrieveDataWithGuid, already downloading");
                }
            } else {
                if (AppConfig.DEBUG) {
                    Log.w("CLONEPHONE", TAG + "retrieveDataWithUrl, failed");
                }

                // we assume that after a period of time the image will be downloaded. In that case, the data will be
                // available into database.
                // The thumbnails are downloaded only one time, except if there is another call.
                mUrlCache.remove(a_Url);
            }
        } else if (bitmap != null) {
            // update last access date into database.
            intent = new Intent(ACTION_TOUCH_FILE).putExtra(PARAM_URL, a_Url);
            a_Context.sendBroadcast(intent);
        }
        return bitmap;
    }

    /**
     * Check if the image file is already on the cache and in this case use it to create the bitmap
     * <p>
     * If the image uri is not in the cache, it is added to the database with downloading status and then, it is
     * downloaded and if it is success, the database is updated to downloaded status
     * </p>
     * 
     * @param a_Context
     *            the context used to get the file into Android database
     * @param a_Guid
     *            the guid of the file
     * @return the bitmap or null if no file corresponding guid
     */
    public static synchronized Bitmap retrieveDataWithGuid(final Context a_Context, final String a_Url,
            final String a_Guid) {
        Intent intent;
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "retrieveDataWithGuid: " + a_Guid + " a_Url " + a_Url);
        }

        if (TextUtils.isEmpty(a_Url)) {
            return null;
        }

        // if there is not guid, download or get the image with url
        if (TextUtils.isEmpty(a_Guid)) {
            return retrieveDataWithUrl(a_Context, a_Url);
        }

        String fileName;

        // check first in the cache
        int[] status = new int[] { 2 };
        fileName = mGuidCache.get(a_Guid);
        if (fileName == null) {
            // check if this field is in Urlcache
            fileName = a_Url != null ? mUrlCache.get(a_Url) : null;
            if (fileName == null) {
                fileName = queryBitmapFileName(a_Context, "_guid", a_Guid, status);
            }
        }

        Bitmap bitmap = null;
        if (fileName != null) {
            File f = getFullPath(a_Context, fileName);
            if (f != null) {
                bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
            }
        } else {
            if (DEBUG)
                Log.d("CLONEPHONE", TAG + "retrieveDataWithGuid, in cache");
        }

        // not in the cache or unable to decoded the bitmap
        if (bitmap == null) {
            if (a_Url != null) {
                if (status[0] == 0) {
                    if (DEBUG) {
                        Log.d("CLONEPHONE", TAG + "retrieveDataWithGuid, start downloading");
                    }
                    long id = addToCache(a_Context, a_Url, a_Guid, 1);

                    // Excecute the download in background
                    intent = (new Intent(ACTION_DOWNLOAD_FILE)).putExtra(PARAM_URL, a_Url).putExtra(PARAM_GUID,
                            a_Guid).putExtra(PARAM_ID, id);
                    a_Context.sendBroadcast(intent);
                } else if (status[0] == 1) {
                    if (AppConfig.DEBUG) {
                        Log.w("CLONEPHONE", TAG + "retrieveDataWithGuid, already downloading");
                    }
                } else {
                    if (AppConfig.DEBUG) {
                        Log.w("CLONEPHONE", TAG + "retrieveDataWithGuid failed, status : " + status[0]);
                    }

                    // we assume that after a period of time the image will be downloaded. In that case, the data will
                    // be available into database.
                    // The thumbnails are downloaded only one time, except if there is another call.
                    mGuidCache.remove(a_Guid);
                    mUrlCache.remove(a_Url);
                }
            } else {
                if (AppConfig.DEBUG) {
                    Log.w("CLONEPHONE", TAG + "retrieveDataWithGuid, url null we cannot download the photo with guid = "
                            + a_Guid);
                }
            }
        } else if (bitmap != null) {
            // update last access date into database.
            intent = new Intent(ACTION_TOUCH_FILE).putExtra(PARAM_URL, a_Url);
            a_Context.sendBroadcast(intent);
        }
        return bitmap;
    }

    public static File getExternalFilesDir(Context a_Context) {
        IPathTool pathTool = PathToolFactory.getPathTool();

        return pathTool.getExternalFilesDir(a_Context);
    }

    /**
     * Get the full pathname from context and file name
     * 
     * @param a_Context
     *            the context used to get the full path
     * @param a_FileName
     *            the file name, should not be null and if is null, it returns null
     * @return the full path of the file, or null if the external storage is not mounted
     */
    public static File getFullPath(Context a_Context, String a_FileName) {
        String state = Environment.getExternalStorageState();
        File file = null;

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (a_FileName != null) {
                File dir = getExternalFilesDir(a_Context);
                File candidate = new File(dir, a_FileName);
                if (isInFolder(dir, candidate)) {
                    file = candidate;
                } else {
                    Log.e("CLONEPHONE_SRV", TAG + "getFullPath - file outside of download folder = " + a_FileName);
                }
            }
        } else {
            Log.e("CLONEPHONE_SRV", TAG + "getFullPath - external storage state = " + state + " for file = "
                    + a_FileName);
        }

        return file;
    }

    /**
     * Check that a file is located inside the given folder (the working directory when the folder is null)
     */
    private static boolean isInFolder(File a_Folder, File a_File) {
        try {
            String base = (a_Folder != null ? a_Folder : new File("")).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return a_File.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            Log.e("CLONEPHONE_SRV", TAG + "isInFolder - file = " + a_File, e);
            return false;
        }
    }

    /**
     * Used to calculate the size of all downloaded files
     * 
     * @param a_Path
     *            the path of the folder
     * @return the number of bytes is used in the folder
     */
    public static long getFolderUsed(String a_Path) {
        if (DEBUG)
            Log.v("CLONEPHONE", TAG + "getFolderUsed, path = " + a_Path);
        File folder = new File(a_Path);
        File[] files = folder.listFiles();
        long used = 0;
        if ((files != null) && (files.length > 0)) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile()) {
                    used += files[i].length();
                }
            }
        }
        return used;
    }

    /**
     * Purge old files using LRU algorithm (oldest last access date first), until the cache size is below the max
     * size.
     */
    public void purgeCache() {
        // get the already used size
        File downloadPath = getExternalFilesDir(mContext);
        long usedSize = (downloadPath != null) ? getFolderUsed(downloadPath.getAbsolutePath()) : 0;
        if (DEBUG)
            Log.v("CLONEPHONE", TAG + "purgeDownload, used = " + usedSize); //$NON-NLS-1$ //$NON-NLS-2$

        if (usedSize > MAX_CACHE_SIZE) {
            long threshold = usedSize - MAX_CACHE_SIZE;
            long size = 0;
            Cursor c = mContext.getContentResolver().query(DownloadTables.FileCache.CONTENT_URI,
                    new String[] { "_id", "_data" }, null, null, "_last_access_date ASC"); //$NON-NLS-1$
            if (c != null) {
                if (c.moveToFirst()) {
                    boolean firstRow = true;
                    File file;
                    StringBuilder buffer = new StringBuilder(1024);
                    buffer.append(" IN ("); //$NON-NLS-1$
                    do {
                        file = getFullPath(mContext, c.getString(1));
                        if ((file != null) && file.exists() && (file.length() > 0)) {
                            size += file.length();
                            if (file.delete()) {
                                if (DEBUG)
                                    Log.v("CLONEPHONE", TAG + "purgeDownload, deleting file = " //$NON-NLS-1$
                                            + file.getName());
                            } else {
                                Log.e("CLONEPHONE", TAG + "purgeDownload, impossible to delete the file : " //$NON-NLS-1$
                                        + file.getName());
                            }
                        }
                        if (firstRow) {
                            firstRow = false;
                        } else {
                            buffer.append(',');
                        }
                        buffer.append(c.getLong(0));
                        if (AppConfig.DEBUG)
                            Log.v("CLONEPHONE", TAG + "purgeDownload, size deleted = " + size);
                    } while (size < threshold && c.moveToNext()); // keep purging while we found what we want...
                    c.close();

                    buffer.append(')');

                    String photoIds = buffer.toString();

                    // remove entries corresponding to file deleted
                    int delRows = mContext.getContentResolver().delete(DownloadTables.FileCache.CONTENT_URI,
                            "_id".concat(photoIds), null); //$NON-NLS-1$
                    if (AppConfig.DEBUG)
                        Log.v("CLONEPHONE", TAG + "purgeDownload, deleted : " + delRows);

                } else {
                    c.close();
                }
            }
        }
    }

    public class FileInfos {
        public FileInfos(long a_Uid, String a_Guid, String a_Url) {
            TransacId = a_Uid;
            Guid = a_Guid;
            Url = a_Url;
        }

        public FileInfos(long a_Uid, String a_Guid, boolean a_Downloaded) {
            TransacId = a_Uid;
            Guid = a_Guid;
            Downloaded = a_Downloaded;
        }

        public long TransacId;
        public String Guid;
        public String Url;
        public boolean Downloaded;

        @Override
        public boolean equals(Object a_Other) {
            return (a_Other != null && TransacId == ((DownloadManager.FileInfos) a_Other).TransacId);
        }

    }

    protected interface ISaveAccess {
        void saveAccess(final Context a_Context, final HashMap<String, Long> a_AccessMap);
    }

    protected static class SaveAccess15 implements ISaveAccess {
        @Override
        public void saveAccess(final Context a_Context, final HashMap<String, Long> a_AccessMap) {
            // do nothing because the API version is too old
        }
    }

    /**
     * Implementation based on Android API Level >= 5
     */
    protected static class SaveAccess20 implements ISaveAccess {
        /*
         * (non-Javadoc)
         * 
         * @see
         * com.dalvato.service.download.DownloadManager.ISaveAccess#saveAccess(android.content.Context,
         * java.util.HashMap)
         */
        @Override
        public void saveAccess(final Context a_Context, final HashMap<String, Long> a_AccessMap) {

            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            ContentProviderOperation.Builder builder;
            for (Map.Entry<String, Long> entry : a_AccessMap.entrySet()) {
                builder = ContentProviderOperation.newUpdate(DownloadTables.FileCache.CONTENT_URI)
                        .withValue("_last_access_date", entry.getValue())
                        .withSelection("_url=?", new String[] { entry.getKey() });
                operations.add(builder.build());
            }

            try {
                ContentProviderResult[] result = a_Context.getContentResolver().applyBatch(
                        "uk.co.ee.clonephone.provider", operations);
                if (DEBUG) {
                    if (result != null) {
                        Log.v("CLONEPHONE", TAG + "saveAccess, count = " + result.length);
                        for (int i = 0; i < result.length; i++) {
                            Log.v("CLONEPHONE", TAG + "saveAccess, " + result[i].toString());
                        }
                    } else {
                        Log.v("CLONEPHONE", TAG + "saveAccess, failed");
                    }
                }
            } catch (Exception e) {
                Log.e("CLONEPHONE_SRV", TAG + "SaveAccessTask", e);
            }
        }
    }

    /**
     * Class used to select tighter algorithm depending on android API level
     */
    protected static class SaveAccessFactory {
        public static ISaveAccess getSaveAccess() {
            int apiLevel = VersionTools.getSdkVersion();

            return (apiLevel < 5) ? new SaveAccess15() : new SaveAccess20();
        }
    }

    private class SaveAccessTask implements Runnable {
        public SaveAccessTask() {

        }

        public void run() {
            saveAccess();
        }
    }

    public class MyMonitorThread implements Runnable {
        ThreadPoolExecutor executor;

        public MyMonitorThread(ThreadPoolExecutor a_Executor) {
            this.executor = a_Executor;
        }

        public void run() {
            try {
                do {
                    if (AppConfig.DEBUG) {
                        Log.d("CLONEPHONE", TAG
                                + String.format(
                                        "[monitor] [%d/%d] Active: %d, Completed: %d, Task: %d, isShutdown: %s, isTerminated: %s", //$NON-NLS-1$
                                        this.executor.getPoolSize(), this.executor.getCorePoolSize(),
                                        this.executor.getActiveCount(), this.executor.getCompletedTaskCount(),
                                        this.executor.getTaskCount(), this.executor.isShutdown(),
                                        this.executor.isTerminated()));
                    }
                    Thread.sleep(5000);

                } while (!mExit);
            } catch (Exception e) {
            }
        }
    }

    private class DownloadTask implements Runnable {
        private FileInfos mFileInfos;

        public DownloadTask(FileInfos a_FileInfos) {
            this.mFileInfos = a_FileInfos;
        }

        public void run() {
            download(mFileInfos);
        }
    }

    /**
     * Handler class which extract photos into cache.
     */
    private class ExtractThumbnailTask implements Runnable {
        private long mId;
        private int mFileType;
        private String mGuid;
        private Context mContext;

        public ExtractThumbnailTask(Context a_Context, long a_Id, int a_FileType, String a_Guid) {
            mContext = a_Context;
            mId = a_Id;
            mFileType = a_FileType;
            mGuid = a_Guid;
        }

        public void run() {
            String thumbnailPath = MediaTools.getThumbnailPath(mContext, mId, mFileType);
            if (TextUtils.isEmpty(thumbnailPath)) {
                Log.w("CLONEPHONE_SRV", TAG + "error no thumbnail for photoId = " + mId + ", guid = " + mGuid);
            } else {
                try {
                    addToCache(null, mGuid, 2, new FileInputStream(thumbnailPath));
                } catch (IOException e) {
                    Log.e("CLONEPHONE_SRV", TAG + "error trying to copy thumbnail to cache", e);
                }
            }
        }
    }

    /**
     * Interface used to delegate the path of the file. The path is different if API < 8 or
     * API >= 8.
     */
    protected interface IPathTool {
        File getExternalFilesDir(Context a_Context);
    }

    /**
     * Path to get the download path for API < 8
     */
    protected static class PathTool15 implements IPathTool {
        public File getExternalFilesDir(Context a_Context) {
            return a_Context.getCacheDir();
        }
    }

    /**
     * Path to get the download path for API >= 8
     */
    protected static class PathTool22 implements IPathTool {
        public File getExternalFilesDir(Context a_Context) {
            return a_Context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        }
    }

    /**
     * Class used to select tighter algorithm depending on android API level
     */
    protected static class PathToolFactory {
        public static IPathTool getPathTool() {
            int apiLevel = VersionTools.getSdkVersion();

            return (apiLevel < 8) ? new PathTool15() : new PathTool22();
        }
    }

    public class RejectedExecutionHandelerImpl implements RejectedExecutionHandler {

        @Override
        public void rejectedExecution(Runnable a_Runnable, ThreadPoolExecutor a_Executor) {
            Log.e("CLONEPHONE", TAG + a_Runnable.toString() + " : I've been rejected ! ");
            if (a_Runnable instanceof DownloadTask) {
                // remove the downloading entry so the file can be requested again
                mContext.getContentResolver().delete(
                        ContentUris.withAppendedId(DownloadTables.FileCache.CONTENT_URI,
                                ((DownloadTask) a_Runnable).mFileInfos.TransacId), null, null);
            } else if (a_Runnable instanceof SaveAccessTask) {
                mSavingAccess = false;
            }
        }

    }

    /**
     * Simple LruCache implementation to cache data
     */
    private static class LruCache<K, V> {
        private ReferenceQueue<V> mQueue;
        private final HashMap<K, LruEntry<K, V>> mWeakMap = new HashMap<K, LruEntry<K, V>>();
        private int mSizeLimit;
        private final HashMap<K, V> mLruMap;

        @SuppressWarnings("serial")
        public LruCache(final int a_HardSize) {
            mQueue = new ReferenceQueue<V>();

            mSizeLimit = a_HardSize;

            mLruMap = new LinkedHashMap<K, V>(a_HardSize, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(final Map.Entry<K, V> eldest) {
                    return size() > mSizeLimit;
                }
            };
        }

        private void cleanUpWeakMap() {
            LruEntry<K, V> entry = (LruEntry<K, V>) mQueue.poll();
            while (entry != null) {
                mWeakMap.remove(entry.mKey);
                entry = (LruEntry<K, V>) mQueue.poll();
            }
        }

        public synchronized V put(K a_Key, V a_Value) {
            cleanUpWeakMap();
            mLruMap.put(a_Key, a_Value);
            LruEntry<K, V> entry = mWeakMap.put(a_Key, new LruEntry<K, V>(a_Key, a_Value, mQueue));
            return entry == null ? null : entry.get();
        }

        public synchronized V get(K a_Key) {

            cleanUpWeakMap();
            V result = mLruMap.get(a_Key);
            if (result == null) {
                LruEntry<K, V> entry = mWeakMap.get(a_Key);
                result = entry == null ? null : entry.get();
            }
            return result;
        }

        public synchronized V remove(final K a_Key) {
            V result = mLruMap.remove(a_Key);
            mWeakMap.remove(a_Key);
            return result;
        }

        public void clear() {
            mLruMap.clear();
            mWeakMap.clear();
            mQueue = new ReferenceQueue<V>();
        }

    }

    private static class LruEntry<K, V> extends WeakReference<V> {
        K mKey;

        public LruEntry(K a_Key, V a_Value, ReferenceQueue<V> a_Queue) {
            super(a_Value, a_Queue);
            mKey = a_Key;
        }
    }
}
