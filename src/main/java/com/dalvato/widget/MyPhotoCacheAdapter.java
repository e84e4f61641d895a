/*
 * Binds ImageViews to images fetched through DownloadManager and repaints a view once its file has
 * been downloaded. The adapter registers itself as the base class's photo fetcher, so the
 * inherited binding logic calls fetchPhoto, setPhoto and setDefaultPhoto here. A broadcast
 * receiver listens for the file-downloaded action. It is registered at construction and on resume
 * and unregistered on pause. On each broadcast it asks the base class for the ImageView still
 * waiting on that Guid, or on that URL when no Guid is sent, and refreshes it. Callers should pair
 * pause and resume so the receiver is not left registered on the context.
 */
package com.dalvato.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.dalvato.app.AppConfig;
import com.dalvato.service.download.DownloadManager;

/**
 * PhotoAdapter with files retrieved using Download Manager.
 */
public class MyPhotoCacheAdapter extends PhotoAdapter implements PhotoAdapter.IPhotoFetcher {

    public static final String TAG = MyPhotoCacheAdapter.class.getSimpleName() + " - ";
    /**
     * Set in init before the receiver is registered, since registration goes through this context;
     * fetchPhoto also passes it to DownloadManager.
     */
    private Context mContext;


    /** Default drawable used by default when no image is indicated */
    private Drawable mDefaultdrawable;


    public MyPhotoCacheAdapter(Context context) {
        super(context, null);

        init(context);
    }


    public MyPhotoCacheAdapter(Context a_Context, int a_ResourceDefaultImage) {
        super(a_Context, null);

        // init clears the default drawable, so it must run before the drawable is loaded here; an
        // id of 0 or below leaves it null.
        init(a_Context);

        if ((mContext != null) && (a_ResourceDefaultImage > 0)) {
            mDefaultdrawable = mContext.getResources().getDrawable(a_ResourceDefaultImage);
        }
    }


    public MyPhotoCacheAdapter(Context a_Context, Drawable a_Drawable) {
        super(a_Context, null);

        init(a_Context);

        mDefaultdrawable = a_Drawable;
    }


    private void init(Context context) {
        // Registering itself as fetcher routes the base class's loading through fetchPhoto,
        // setPhoto and setDefaultPhoto below.
        setPhotoFetcher(this);
        mContext = context;

        mDefaultdrawable = null;

        // The receiver is live from construction, not only after resume; the null check in
        // registerReceiver keeps a later resume from registering it twice.
        registerReceiver();
    }


    /**
     * Associate the specified View to the requested image given a url and an
     * associated guid.
     *
     * @param a_View the View to associate.
     * @param a_Url the url of the requested image.
     * @param a_Guid the guid of the requested image.
     */
    public void bindPhotoView(View a_View, String a_Url, String a_Guid) {

        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG+"bindPhotoView a_Url "+a_Url);
        }

        PhotoAdapter.PhotoCache oCache = new PhotoAdapter.PhotoCache();

        oCache.ImageView = (ImageView)a_View;
        oCache.PhotoInfos = new PhotoAdapter.PhotoCache.PhotoInfos();
        oCache.PhotoInfos.Guid = a_Guid;
        oCache.PhotoInfos.Url = a_Url;

        bindPhotoView(oCache);
    }


    /**
     * Associate the specified View to the requested image given a url.
     * 
     * @param a_View the View to associate.
     * @param a_Url the url of the requested image.
     */
    public void bindPhotoView(View a_View, String a_Url) {

        bindPhotoView(a_View, a_Url, "");
    }


    /**
     * Reuses the caller's cache object but gives it fresh infos with only the URL set, so its Guid
     * stays null, unlike the two-argument form which passes an empty Guid.
     */
    public void bindPhotoView(PhotoAdapter.PhotoCache a_PhotoCache, View a_View, String a_Url) {
        a_PhotoCache.ImageView = (ImageView)a_View;
        a_PhotoCache.PhotoInfos = new PhotoAdapter.PhotoCache.PhotoInfos();
        a_PhotoCache.PhotoInfos.Url = a_Url;

        bindPhotoView(a_PhotoCache);
    }


    /**
     * @category IPhotoFetcher implementation
     */
    @Override
    public Bitmap fetchPhoto(PhotoAdapter.PhotoCache.PhotoInfos a_PhotoInfos) {
        // The inherited mbModeWithGuid flag chooses between looking the download up by URL and
        // Guid together or by URL alone.
        return (mbModeWithGuid?DownloadManager.retrieveDataWithGuid(mContext, a_PhotoInfos.Url, a_PhotoInfos.Guid):
            DownloadManager.retrieveDataWithUrl(mContext, a_PhotoInfos.Url));
    }


    /**
     * @category IPhotoFetcher implementation
     */
    @Override
    public void setPhoto(PhotoAdapter.PhotoCache a_photoCache, Bitmap a_bitmap) {
        a_photoCache.ImageView.setImageBitmap(a_bitmap);
    }


    /**
     * @category IPhotoFetcher implementation
     */
    @Override
    public void setDefaultPhoto(PhotoAdapter.PhotoCache a_photoCache) {
        // With the single-argument constructor, or a resource id of 0, the drawable is null and
        // the view is left with no image.
        a_photoCache.ImageView.setImageDrawable(mDefaultdrawable);
    }


    @Override
    public void pause() {

        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG+"pause");
        }

        // Unregisters before pausing the base class, the reverse of resume, so no download
        // broadcast is handled while paused.
        unregisterReceiver();

        super.pause();
    }


    @Override
    public void resume() {

        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG+"resume");
        }

        super.resume();

        registerReceiver();
    }


    public void registerReceiver() {

        if(AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG+"registerReceiver");
        }

        if (_downloadManagerReceiver == null) {

            _downloadManagerReceiver = new DownloadManagerReceiver();

            IntentFilter filter = new IntentFilter("uk.co.ee.clonephone.service.download.DownloadManager.filedownloaded");

            // Only broadcasts from senders holding the internal permission are delivered, and the
            // null handler runs onReceive on the main thread, where updating ImageViews is
            // allowed.
            mContext.registerReceiver(_downloadManagerReceiver, filter, AppConfig.PERMISSION_INTERNAL_BROADCAST, null);
        }
    }


    public void unregisterReceiver() {

        if(AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG+"unregisterReceiver");
        }

        if (_downloadManagerReceiver != null) {
            mContext.unregisterReceiver(_downloadManagerReceiver);
            // Clearing the field lets a later registerReceiver create a new receiver and makes a
            // second unregister do nothing.
            _downloadManagerReceiver = null;
        }
    }


    private DownloadManagerReceiver _downloadManagerReceiver = null;

    public class DownloadManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context a_Context , Intent a_Intent) {

            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE", TAG+"DownloadManagerReceiver - action: "+a_Intent.getAction());
            }

            // Check action just to be on the safe side.
            if(a_Intent.getAction().equals("uk.co.ee.clonephone.service.download.DownloadManager.filedownloaded")){
                // Retrieve the infos.
                Intent oIntent = a_Intent;
                // The extra keys differ in case, "url" and "Guid", and must match what the sender
                // puts in the intent.
                String Url = oIntent.getStringExtra("url");
                String Guid = oIntent.getStringExtra("Guid");

                if (AppConfig.DEBUG) {
                    Log.d("CLONEPHONE", TAG+"DownloadManagerReceiver - refresh view for Url "+
                          Url+" Guid "+Guid);
                }

                // A non-empty Guid takes priority and the URL is the lookup key only when no Guid
                // is sent; with neither, the broadcast is ignored.
                if (!TextUtils.isEmpty(Guid)) {
                    // Returns the view still waiting for this key, or null when none is.
                    ImageView oImageView = getMissingImageView(Guid);

                    if (oImageView != null) {

                        if (AppConfig.DEBUG) {
                            Log.d("CLONEPHONE", TAG+"DownloadManagerReceiver - ImageView refreshed for Guid "+Guid);
                        }

                        // Refresh the view
                        refreshImageView(oImageView);
                    } else {

                        if (AppConfig.DEBUG) {
                            Log.e("CLONEPHONE", TAG+"DownloadManagerReceiver - image NULL "+Url);
                        }
                    }
                } else if (!TextUtils.isEmpty(Url)) {

                    ImageView oImageView = getMissingImageView(Url);

                    if (oImageView != null) {

                        if (AppConfig.DEBUG) {
                            Log.d("CLONEPHONE", TAG+"DownloadManagerReceiver - ImageView refreshed for Url "+Url);
                        }

                        // Refresh the view
                        refreshImageView(oImageView);
                    } else {

                        if (AppConfig.DEBUG) {
                            Log.e("CLONEPHONE", TAG+"DownloadManagerReceiver - image NULL "+Url);
                        }
                    }
                }
            }
        }
    }

}
