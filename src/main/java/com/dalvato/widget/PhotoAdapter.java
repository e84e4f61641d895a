package com.dalvato.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;

import com.dalvato.app.AppConfig;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Adapter that can bind photos to a CustomAbsSpinner.
 * 
 * <p>
 * The CustomAbsSpinner must be populated with views with {@link ImageView} for which {@link PhotoCache} has
 * been set as the tag.
 * </p>
 */
public class PhotoAdapter implements OnScrollListener
{
    /**
     * DEBUG is always false whatever AppConfig.DEBUG holds, so the "===>" trace logs it guards
     * never run.
     */
    private static final boolean DEBUG = AppConfig.DEBUG & false;
    public static final String TAG = PhotoAdapter.class.getSimpleName() + " - ";
    // Fetcher
    private static ExecutorService sFetchThreadPool;
    // Cache pour les images manquantes
    protected HashMap<String, ImageView> mMissingPhotoCaches;
    protected boolean mbModeWithGuid = false;
    protected IPhotoFetcher mPhotoFetcher;
    private static final int FETCH_PHOTO_MSG = 1;
    /**
     * Keyed by the photo Id narrowed to int. It is only allocated when the "manage no photo
     * present" flag is set and stays null otherwise, so every use checks it for null.
     */
    private SparseBooleanArray mNoPhotoPresent = null;
    protected boolean mbManageNoPhotoPresent;
    protected FetchHandler mFetchHandler;
    protected int mScrollState;
    private BitmapCache mBitmapCache;

    /**
     * Interface to implement by the {@link PhotoAdapter} user to specify how to get photos.
     */
    public interface IPhotoFetcher
    {
        /**
         * Fetch the photo from the given photo informations.
         * 
         * @param a_Infos Photo informations.
         * @return The photo retrieved or null if none.
         */
        public Bitmap fetchPhoto(PhotoCache.PhotoInfos a_Infos);

        /**
         * Affiche la photo par defaut dans la photoView passée en paramètre.
         * 
         * @param a_Cache Structure contenant l'ImageView de destination.
         */
        public void setDefaultPhoto(PhotoCache a_Cache);

        /**
         * Affiche la photo passée en parametre dans la photoView passée en parametre.
         * 
         * @param a_Cache Structure contenant l'ImageView de destination.
         * @param a_Bitmap L'image à passer à l'ImageView
         */
        public void setPhoto(PhotoCache a_Cache, Bitmap a_Bitmap);
    };

    /**
     * Structure used to keep photo info to fetch, used as photo fetcher request by photo adapter.
     *
     */
    public static class PhotoCache
    {
        /**
         * Photo Informations.
         */
        public PhotoInfos PhotoInfos;
        /**
         * Destination ImageView.
         */
        public ImageView ImageView;

        /**
         * Photo Informations.
         *
         */
        public static final class PhotoInfos
        {
            /**
             * Photo URI.
             */
            public String Url;
            /**
             * Photo guid.
             */
            public String Guid;
            /**
             * Photo id.
             */
            public long Id;
            /**
             * Photo orientation.
             */
            public int Orientation;

            /**
             * fonction utilisée pour la mise en cache
             * 
             * @param a_bModeWithGuid indique si on utilise la GUID ou l'URL pour le cache
             */
            public String getCacheId(boolean a_bModeWithGuid)
            {
                // The cache key is the Guid in guid mode and the Url otherwise. It may be null,
                // and callers treat a null key as nothing to fetch.
                if (a_bModeWithGuid)
                {
                    return Guid;
                }
                else
                {
                    return Url;
                }

            }

        }
    };

    /**
     * Constructor.
     *
     * @param context Calling context.
     * @param a_PhotoFetcher The photo fetching implementation.
     * @param a_bManageNoPhotoPresent manage or not no photo present list.
     * @param a_HardSizeCache cache size (not used).
     */
    public PhotoAdapter(Context context, IPhotoFetcher a_PhotoFetcher, boolean a_bManageNoPhotoPresent,
            int a_HardSizeCache)
    {
        if (AppConfig.DEBUG)
        {
            Log.d("CLONEPHONE", TAG + "PhotoCursorAdapter()");
        }

        // The pool is static and shared by every adapter instance, and the first constructor
        // creates it. At most 7 fetches run at once and further ones wait in the pool's queue.
        if (sFetchThreadPool == null)
        {
            sFetchThreadPool = Executors.newFixedThreadPool(7);
        }

        mPhotoFetcher = a_PhotoFetcher;
        // URL mode by default. Switching mode changes every cache key, so existing cache and
        // missing-view entries stay under their old keys.
        setModeWithGuid(false);

        // A Handler built without a Looper binds to the constructing thread's Looper. The adapter
        // must be built on a thread with a Looper, normally the UI thread, so that handleMessage
        // can update views.
        mFetchHandler = new FetchHandler();
        mMissingPhotoCaches = new HashMap<String, ImageView>();

        mbManageNoPhotoPresent = a_bManageNoPhotoPresent;
        if (mbManageNoPhotoPresent)
        {
            mNoPhotoPresent = new SparseBooleanArray();
        }

        // a_HardSizeCache is not passed on, so the shared BitmapCache keeps its own sizing.
        mBitmapCache = BitmapCache.getInstance();
    }

    /**
     * Constructor.
     * 
     * @param context Calling context.
     * @param a_PhotoFetcher The photo fetching implementation.
     */
    public PhotoAdapter(Context context, IPhotoFetcher a_PhotoFetcher)
    {
        // The 100 goes to a parameter the constructor ignores.
        this(context, a_PhotoFetcher, false, 100);
    }

    public void setPhotoFetcher(IPhotoFetcher a_PhotoFetcher)
    {
        mPhotoFetcher = a_PhotoFetcher;
    }

    /**
     * Return true if the current adapter is currently scrolling.
     * 
     * @return True if scrolling.
     */
    public boolean isScrolling()
    {
        // Any state other than idle counts as scrolling, finger touch scrolling included.
        return mScrollState != OnScrollListener.SCROLL_STATE_IDLE;
    }

    /**
     * Pause the adapter. All photo fetching is stopped when the adapter is paused.
     */
    public void pause()
    {
        if (AppConfig.DEBUG)
        {
            Log.d("CLONEPHONE", TAG + "pause");
        }

        // Only queued refresh messages are dropped. Fetches already handed to the pool keep
        // running and still post a refresh when they finish.
        clearFetching();
    }

    /**
     * Resume the adapter.
     */
    public void resume()
    {
        if (AppConfig.DEBUG)
        {
            Log.d("CLONEPHONE", TAG + "resume");
        }

        // Stop fetching is done we assume fetch first when using resume.
        mScrollState = OnScrollListener.SCROLL_STATE_IDLE;
    }

    /**
     * Binds a {@link PhotoCache} structure to an ImageView.
     * 
     * @param a_Cache Photo cache info from the backing listview.
     */
    public void bindPhotoView(PhotoCache a_Cache)
    {

        if (AppConfig.DEBUG)
        {
            Log.d("CLONEPHONE", TAG + "bindPhotoView() for id " + a_Cache.PhotoInfos.getCacheId(mbModeWithGuid));
        }

        // A null or empty cache id shows the default photo and starts no fetch.
        if ((null == a_Cache) || (TextUtils.isEmpty(a_Cache.PhotoInfos.getCacheId(mbModeWithGuid))))
        {
            if (AppConfig.DEBUG)
            {
                Log.w("CLONEPHONE", TAG + "FetchHandler.bindPhotoView() FAILED id "
                        + a_Cache.PhotoInfos.getCacheId(mbModeWithGuid));
            }

            // Affiche la photo par defaut
            mPhotoFetcher.setDefaultPhoto(a_Cache);
        }
        else
        {
            ImageView photoView = a_Cache.ImageView;

            // The request is stored on the view itself, so later steps read the view's current
            // binding. A recycled view therefore resolves to its latest photo, not the one it had
            // when a fetch was queued.
            a_Cache.ImageView.setVisibility(View.VISIBLE);
            // Store infos in tag
            photoView.setTag(a_Cache);

            if (mbManageNoPhotoPresent)
            {
                // On teste en même temps
            }

            // The same int-narrowed Id key that PhotoDbFetcher writes after a successful fetch.
            if ((mbManageNoPhotoPresent) && (null != mNoPhotoPresent)
            && (getNoPhotoPresent(a_Cache.PhotoInfos.Id)))
            {
                if (AppConfig.DEBUG)
                {
                    Log.d("CLONEPHONE", TAG + "bindPhotoView() NoPhotoPresent medaiId " + a_Cache.PhotoInfos.Id);
                }
                if (DEBUG)
                {
                    Log.d("CLONEPHONE", TAG + "===> bindPhotoView 1 setDefaultPhoto");
                }
                // Affiche la photo par defaut
                mPhotoFetcher.setDefaultPhoto(a_Cache);

                // An Id of 0 only gets the default photo and no new fetch.
                if (a_Cache.PhotoInfos.Id != 0)
                {
                    // on recree une demande de récupération en bdd au cas ou la photo ne se soit jamais
                    // rajoutée
                    if (AppConfig.DEBUG)
                    {
                        Log.d("CLONEPHONE", TAG + "FetchHandler.bindPhotoView() NoPhotoPresent add to mMissingPhotoCaches guid "
                                + a_Cache.PhotoInfos.getCacheId(mbModeWithGuid));
                    }

                    // Photo present but not localy in cache
                    requestPhotoMessage(photoView);
                }
            }
            else
            {
                // regarde si la photo est dans le cache
                Bitmap photo = mBitmapCache.getBitmapFromCache(a_Cache.PhotoInfos.getCacheId(mbModeWithGuid));

                // Cache hit: the photo is shown at once, and the view is not registered as
                // waiting.
                if (null != photo)
                {
                    if (DEBUG)
                    {
                        Log.d("CLONEPHONE", TAG + "===> bindPhotoView setPhoto");
                    }
                    mPhotoFetcher.setPhoto(a_Cache, photo);
                }
                else
                {
                    if (AppConfig.DEBUG)
                    {
                        Log.d("CLONEPHONE", TAG + "bindPhotoView() will fetch the photo");
                    }
                    // Default photo while fetching
                    if (DEBUG)
                    {
                        Log.d("CLONEPHONE", TAG + "===> bindPhotoView 2 setDefaultPhoto");
                    }
                    // The default photo goes in first, so a recycled view does not keep showing
                    // its previous photo while the fetch runs.
                    mPhotoFetcher.setDefaultPhoto(a_Cache);

                    // Photo present but not localy in cache
                    if (AppConfig.DEBUG)
                    {
                        Log.d("CLONEPHONE", TAG + "FetchHandler.bindPhotoView() add to mMissingPhotoCaches guid "
                                + a_Cache.PhotoInfos.getCacheId(mbModeWithGuid));
                    }
                    requestPhotoMessage(photoView);

                }
            }
        }
    }

    /**
     * Not used.
     */
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {}

    /**
     * To be used from {@link CustomAbsSpinner}.
     * 
     * @param view From scrollable view.
     * @param scrollState State of the scroll event.
     */
    public void onScrollStateChanged(CustomAbsSpinner view, int scrollState)
    {
        // Forwards with a null view, which works because the AbsListView overload never reads its
        // view argument.
        onScrollStateChanged((AbsListView)null, scrollState);
    }

    /**
     * To be used from {@link AbsListView}.
     */
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        // Repeated notifications of the same state are ignored. A fling clears queued refreshes.
        // Views stay in mMissingPhotoCaches, so any later non-fling state fetches them all again.
        if (scrollState != mScrollState)
        {
            if (DEBUG)
            {
                Log.d("CLONEPHONE", TAG + "onScrollStateChanged: "
                        + scrollState);
            }
            mScrollState = scrollState;

            if (mScrollState == OnScrollListener.SCROLL_STATE_FLING)
            {
                // Si le mode est FLING (rapide) on stoppe le chargement des photos
                // Sinon, on charge les photos si besoin
                if (AppConfig.DEBUG)
                {
                    Log.d("CLONEPHONE", TAG
                            + "onScrollStateChanged SCROLL_STATE_FLING");
                }
                clearFetching();
            }
            else
            {
                // scrolling state has changed => inspect missing photos
                processMissingPhotoCaches();
            }

        }

    }

    /**
     * Fetch the photos of all views still waiting for one.
     */
    private void processMissingPhotoCaches()
    {
        if (DEBUG)
        {
            Log.d("CLONEPHONE", TAG + "processMissingPhotoCaches");
        }

        // The map holds one view per cache id, the last one registered for it. Entries leave the
        // map only when the handler finds the bitmap in the cache, so views whose fetch already
        // succeeded can be fetched again here.
        for (ImageView iv : mMissingPhotoCaches.values())
        {
            sendFetchPhotoMessage(iv);
        }
    }

    /**
     * Register the view as waiting for a photo and fetch it unless the list is flinging.
     * 
     * @param view View waiting for a photo to be fetched.
     */
    protected void requestPhotoMessage(ImageView view)
    {
        // The request is read from the tag rather than passed in, so it always matches the view's
        // current binding.
        PhotoCache cache = (PhotoCache)view.getTag();

        // A null key is rejected here. Empty keys are already filtered out by bindPhotoView.
        if (!((null == cache) || (null == cache.PhotoInfos) || (null == cache.PhotoInfos
                .getCacheId(mbModeWithGuid))))
        {
            // Ajout de l'imageView dans le tableau de celles à mettre à jour en fin de scroll
            mMissingPhotoCaches.put(cache.PhotoInfos.getCacheId(mbModeWithGuid), view);

            // If we are not flinging, fetch the photo directly
            if (mScrollState != OnScrollListener.SCROLL_STATE_FLING)
            {
                if (AppConfig.DEBUG)
                {
                    Log.d("CLONEPHONE", TAG
                            + "requestPhotoMessage not SCROLL_STATE_FLING");
                }

                if (AppConfig.DEBUG)
                {
                    Log.d("CLONEPHONE", TAG
                            + "requestPhotoMessage for "
                            + cache.PhotoInfos.getCacheId(mbModeWithGuid));
                }

                // Execute the fetch on the thread pool
                PhotoDbFetcher photoFetcher = new PhotoDbFetcher(cache.PhotoInfos, view);
                // Every call submits a new task. Repeated requests for the same view are not
                // merged.
                execute(photoFetcher);

            }
            else
            {
                // No photo will be loaded until it reaches idle or finger scroll mode
                if (AppConfig.DEBUG)
                {
                    Log.d("CLONEPHONE", TAG
                            + "requestPhotoMessage SCROLL_STATE_FLING");
                }
            }
        }
        else
        {
            if (AppConfig.DEBUG)
            {
                Log.e("CLONEPHONE", TAG + "requestPhotoMessage invalid parameter");
            }
        }
    }

    /**
     * Fetch the photo of the given view on the thread pool.
     * 
     * @param view View waiting for a photo to be fetched.
     */
    protected void sendFetchPhotoMessage(ImageView view)
    {
        // There is no scroll-state check here. The only caller, processMissingPhotoCaches, runs
        // only on transitions to a non-fling state.
        if (AppConfig.DEBUG)
        {
            Log.d("CLONEPHONE", TAG + "sendFetchPhotoMessage not SCROLL_STATE_FLING");
        }

        PhotoCache cache = (PhotoCache)view.getTag();

        if (!((null == cache) || (null == cache.PhotoInfos) || (null == cache.PhotoInfos
                .getCacheId(mbModeWithGuid))))
        {
            if (AppConfig.DEBUG)
            {
                Log.d("CLONEPHONE", TAG
                        + "sendFetchPhotoMessage for "
                        + cache.PhotoInfos.getCacheId(mbModeWithGuid));
            }

            // Execute the fetch on the thread pool
            PhotoDbFetcher photoFetcher = new PhotoDbFetcher(cache.PhotoInfos, view);
            // Unlike requestPhotoMessage, this does not register the view again, because it is
            // already in mMissingPhotoCaches.
            execute(photoFetcher);
        }
        else
        {
            if (AppConfig.DEBUG)
            {
                Log.e("CLONEPHONE", TAG + "sendFetchPhotoMessage invalid parameter");
            }
        }
    }
    

    /**
     * Utiliser pour le chargement de l'image
     */
    private class PhotoDbFetcher implements Runnable
    {
        /**
         * The infos are captured when the task is queued, so the fetch uses that request even if
         * the view is rebound meanwhile. The handler re-reads the tag before showing anything.
         */
        private PhotoCache.PhotoInfos mInfos;
        private ImageView mImageView;

        /**
         * Constructor.
         * 
         * @param a_Infos Photo Informations.
         * @param imageView ImageView waiting for this photo to be retrieved.
         */
        public PhotoDbFetcher(PhotoCache.PhotoInfos a_Infos, ImageView imageView)
        {
            this.mInfos = a_Infos;
            this.mImageView = imageView;
        }

        /**
         * Method that is called in a thread to fetch the photo and send it back to the caller.
         */
        public void run()
        {

            // Runs on a pool thread and never touches the ImageView. The view is updated only
            // through the message that refreshImageView posts to the handler's thread.
            if (AppConfig.DEBUG)
            {
                Log.d("CLONEPHONE", TAG
                        + "PhotoDbFetcher.run() calling fetchPhoto with Id() = "
                        + this.mInfos.getCacheId(mbModeWithGuid));
            }

            Bitmap photo = null;

            // Only OutOfMemoryError is caught, so a failed decode leaves the photo null instead of
            // killing the pool thread. The view stays registered and is fetched again on the next
            // scroll state change.
            try
            {
                if (DEBUG)
                {
                    Log.d("CLONEPHONE", TAG + "===> PhotoDbFetcher.run fetchPhoto");
                }
                // Fetching may run out of memory
                photo = mPhotoFetcher.fetchPhoto(mInfos);
            }
            catch (OutOfMemoryError e)
            {
                Log.w("CLONEPHONE", TAG + " OutOfMemoryError => so we don't load the photo yet");
            }

            // Check if we retrieve a photo or not
            if (null != photo)
            {
                if (AppConfig.DEBUG)
                {
                    Log.d("CLONEPHONE", TAG
                            + "BitmapCache - PhotoDbFetcher.run() calling fetchPhoto returns successfully for Id "
                            + this.mInfos.getCacheId(mbModeWithGuid));
                }

                // -on l'ajoute dans le cache
                mBitmapCache.putBitmapInCache(mInfos.getCacheId(mbModeWithGuid), photo);
                // The bitmap is already cached at this point. The handler reads it from the cache
                // rather than from the message, so it must be stored before refreshImageView is
                // called.
                if (null != mNoPhotoPresent)
                {
                    synchronized (mNoPhotoPresent)
                    {
                        mNoPhotoPresent.put((int)mInfos.Id, false);
                    }
                }

                // On initialise la réactualisation visuelle
                refreshImageView(this.mImageView);

            }
            else
            {
                // No photo: nothing is posted. The view keeps its default photo and stays
                // registered until a later scroll state change fetches it again.
                if (AppConfig.DEBUG)
                {
                    Log.d("CLONEPHONE", TAG
                            + "PhotoDbFetcher.run() calling fetchPhoto returns null for Id "
                            + this.mInfos.getCacheId(mbModeWithGuid));
                }
            }
        }
    }

    /**
     * Handler where we receive {@link #FETCH_PHOTO_MSG} messages to fetch photos.
     */
    private class FetchHandler extends Handler
    {
        @Override
        public void handleMessage(Message message)
        {
            if (AppConfig.DEBUG)
            {
                Log.d("CLONEPHONE", TAG + "FetchHandler.handleMessage()");
            }

            switch (message.what)
            {

                case FETCH_PHOTO_MSG:
                    // -on récupère l'ImageView et le PhotoCacheInfo
                    ImageView imageView = (ImageView)message.obj;
                    if (null != imageView)
                    {
                        // The tag is read again here. If the view was rebound since the fetch, the
                        // lookup uses the new cache id.
                        PhotoCache cache = (PhotoCache)imageView.getTag();
                        if ((null == cache)
                        || (null == cache.PhotoInfos))
                        {
                            Log.e("CLONEPHONE", TAG + "FetchHandler.handleMessage() null message object");
                        }
                        else if (null == cache.PhotoInfos.getCacheId(mbModeWithGuid))
                        {
                            Log.e("CLONEPHONE", TAG
                                    + "FetchHandler.handleMessage() message object without cache id");

                        }
                        else
                        {
                            if (AppConfig.DEBUG)
                            {
                                Log.d("CLONEPHONE", TAG
                                        + "FetchHandler.handleMessage() managing message object id "
                                        + cache.PhotoInfos.getCacheId(mbModeWithGuid));
                            }

                            // -la phase de mise en cache s'est elle bien passée?
                            Bitmap photo = mBitmapCache.getBitmapFromCache(cache.PhotoInfos
                                    .getCacheId(mbModeWithGuid));

                            // A miss means the bitmap left the cache, or the view now points at
                            // another photo. Either way a new request is made, which waits if the
                            // list is flinging.
                            if (null == photo)
                            {
                                if (AppConfig.DEBUG)
                                {
                                    Log.d("CLONEPHONE", TAG + "FetchHandler.handleMessage() no photo");
                                }

                                // ** test si non fetcher de la photo
                                if (null != mNoPhotoPresent)
                                {
                                    // si no present on ne la rajoute pas

                                }
                                // pas fetch
                                // si fetch par centain de refresh impossible de toute façon
                                // si fetch juste apres le scroll suivant on retentera de fetch
                                requestPhotoMessage(imageView);

                            }
                            else
                            {
                                if (AppConfig.DEBUG)
                                {
                                    Log.d("CLONEPHONE", TAG
                                            + "FetchHandler.handleMessage() remove from mMissingPhotoCaches id "
                                            + cache.PhotoInfos.getCacheId(mbModeWithGuid));
                                }
                                // Removed only once the photo is actually shown, so views that
                                // failed keep being retried.
                                mMissingPhotoCaches.remove(cache.PhotoInfos.getCacheId(mbModeWithGuid));

                                // On actualise la gallerie
                                if (AppConfig.DEBUG)
                                {
                                    Log.d("CLONEPHONE", TAG
                                            + "FetchHandler.handleMessage() calling setPhoto for id "
                                            + cache.PhotoInfos.getCacheId(mbModeWithGuid));
                                }
                                mPhotoFetcher.setPhoto(cache, photo);

                            }
                        }

                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Removes queued refresh messages only. Tasks already in the thread pool are not
         * cancelled.
         */
        public void clearFetching()
        {
            if (AppConfig.DEBUG)
            {
                Log.d("CLONEPHONE", TAG + "handler clearFetching");
            }
            removeMessages(FETCH_PHOTO_MSG);
        }
    }

    /**
     * Clear cache and reload images.
     */
    public void clearCache()
    {
        if (AppConfig.DEBUG)
        {
            Log.d("CLONEPHONE", TAG + "BitmapCache - clearCaches");
        }

        if (null != mBitmapCache)
        {
            mBitmapCache.clear();
            // mNoPhotoPresent is cleared together with the bitmap cache, so "no photo" marks never
            // outlive the bitmaps.
            if (null != mNoPhotoPresent)
            {
                synchronized (mNoPhotoPresent)
                {
                    mNoPhotoPresent.clear();
                }
            }
        }
        if (null != mMissingPhotoCaches)
        {
            // Once cleared, waiting views are fetched again only when they are bound again.
            mMissingPhotoCaches.clear();
        }
    }

    /**
     * Clear pending fetch messages.
     */
    public void clearFetching()
    {
        if (AppConfig.DEBUG)
        {
            Log.d("CLONEPHONE", TAG + "clearFetching");
        }
        // -Mise en sommeil de la recherche des miniatures
        mFetchHandler.clearFetching();
    }

    /**
     * Return the cached bitmap for the given cache id, or null if none.
     */
    public Bitmap getBitmapFromCache(String a_Url)
    {
        // The id must be built in the current mode (Guid or Url) to match the stored keys.
        return mBitmapCache.getBitmapFromCache(a_Url);
    }

    /**
     * A appeler dans le onLowMemory de l'activité qui affiche les Images
     */
    public void onLowMemory()
    {
        if (AppConfig.DEBUG)
        {
            Log.d("CLONEPHONE", TAG + "onLowMemory()");

        }
        mBitmapCache.freeMemory();
    }

    /**
     * Recupere la référence de l'image View correspondant à l'identifiant
     * 
     * @param a_Id url exemple "file/photo0.png" ou guid
     * @return reference de l'image View
     */
    protected ImageView getMissingImageView(String a_Id)
    {
        ImageView view = null;

        if (AppConfig.DEBUG)
        {
            Log.d("CLONEPHONE", TAG + "getMissingImageView() a_Id " + a_Id);

        }
        // Returns null for a null or empty id, or for an id with no waiting view.
        if (null != mMissingPhotoCaches && (!TextUtils.isEmpty(a_Id)))
        {
            view = mMissingPhotoCaches.get(a_Id);
        }
        else
        {
            if (AppConfig.DEBUG)
            {
                Log.e("CLONEPHONE", TAG + "getMissingImageView() FAILED no image view for a_Id "
                        + a_Id);

            }
        }
        return view;
    }

    /**
     * Force la redemande d'une image
     * 
     * @param a_ImageView l'ImageView à rafraichir
     */
    public void refreshImageView(ImageView a_ImageView)
    {
        if (AppConfig.DEBUG)
        {
            Log.d("CLONEPHONE", TAG + "refreshImageView() ");

        }

        // on constuit le MSG
        Message msg = new Message();
        // The message carries only the view. The handler looks the bitmap up in the cache by the
        // view's current tag.
        msg.what = FETCH_PHOTO_MSG;
        msg.obj = a_ImageView;
        // Safe to call from a pool thread; handleMessage runs on the handler's Looper thread.
        mFetchHandler.sendMessage(msg);

    }

    /**
     * permet de spécifier si on travaille par URL ou par GUID
     * 
     * @param a_bModeEx si true mode par guid
     */
    public void setModeWithGuid(boolean a_bModeEx)
    {
        mbModeWithGuid = a_bModeEx;
    }

    /**
     * Execute the specified task on a thread pool.
     * 
     * @param a_Fetcher Task to execute.
     */
    private void execute(Runnable a_Fetcher)
    {
        // Shared across all adapters, so one adapter's backlog delays the others' fetches.
        sFetchThreadPool.execute(a_Fetcher);
    }

    /**
     * Read the "no photo present" mark for the given photo Id under the array's lock.
     */
    private boolean getNoPhotoPresent(long a_Id)
    {
        synchronized (mNoPhotoPresent)
        {
            return mNoPhotoPresent.get((int)a_Id);
        }
    }

}
