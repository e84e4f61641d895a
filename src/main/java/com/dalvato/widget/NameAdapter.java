/*
 * Caches display names by contact id for list rows and loads missing ones off the UI thread.
 * bindNameView tags each TextView with its NameCache, then either applies a cached name or shows
 * the default name and queues the view. NameDbFetcher runs INameFetcher.fetchName on a static pool
 * of seven threads, stores the result in mNameCache and posts the view to FetchHandler, which
 * applies the name if the view still shows the same contact. A fling stops the pool and drops
 * pending messages; any other scroll state resubmits the queued views.
 */
package com.dalvato.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsSpinner;
import android.widget.TextView;

import com.dalvato.app.AppConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Name adapter cache tools
 * 
 */
public class NameAdapter {

    // ----------------------------------------------------------------------
    // DEBUG
    // ----------------------------------------------------------------------

    public static final String TAG = NameAdapter.class.getSimpleName() + " - ";

    // ----------------------------------------------------------------------
    // Helpers
    // ----------------------------------------------------------------------

    public static final class NameCache {
        /** The view */
        public TextView _textView;

        /** The default name */
        public String _defaultName;

        /** The contact id */
        public long Id;

        public String Guid;

        public String nameBuffer;
    }

    // ----------------------------------------------------------------------
    // NameFetcher
    // ----------------------------------------------------------------------

    public interface INameFetcher {
        /**
         * Called from bindNameView and from FetchHandler; FetchHandler never passes an empty name,
         * but a cached empty name still reaches it through bindNameView.
         */
        void setName(NameCache a_Cache, String contactName);
        /**
         * Runs on a pool thread; returning null caches nothing and posts no message, so the view
         * keeps its default text and stays queued for the next non-fling scroll state.
         */
        String fetchName(NameCache a_Cache);
    }

    /**
     * Keyed by NameCache.Id and written from pool threads, so every access locks the map itself.
     */
    protected HashMap<Long, String> mNameCache = null;
    
    /**
     * Views still showing a default or stale name; a view leaves only when FetchHandler finds a
     * cached name for it, so views queued during a fling are fetched again once it ends.
     */
    protected HashSet<TextView> mItemsMissingNames = null;

    protected FetchHandler mFetchHandler;

    protected INameFetcher mNameFetcher;

    /**
     * Starts at 0, which is SCROLL_STATE_IDLE, so fetches begin before any scroll event arrives.
     */
    public int mScrollState;

    /**
     * -1 means no contact is marked; set by clearCache(id) and consumed by the next cache hit for
     * that id in bindNameView.
     */
    private long mPotentialObsoleteContactId = -1;

    /*
     * Constructors
     */

    public NameAdapter(Context a_Context, INameFetcher a_NameFetcher) {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "NameAdapter()");
        mNameFetcher = a_NameFetcher;
        mNameCache = new HashMap<Long, String>();
        // Handler's no-argument constructor binds it to the looper of the constructing thread, so
        // the adapter must be built on a thread with a looper, normally the UI thread, for names
        // to be applied there.
        mFetchHandler = new FetchHandler();
        mItemsMissingNames = new HashSet<TextView>();
    }

    public void bindNameView(NameCache a_Cache) {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "bindNameView() for name " + a_Cache._defaultName);
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "bindNameView() for id " + a_Cache.Id);
        TextView viewToUse = a_Cache._textView;
        a_Cache._textView.setVisibility(View.VISIBLE);

        // The tag is how sendFetchNameMessage and FetchHandler later find which contact a recycled
        // view currently shows.
        viewToUse.setTag(a_Cache);

        String displayName;
        synchronized (mNameCache) {
            displayName = mNameCache.get(a_Cache.Id);
            if (displayName == null) {
                mNameCache.remove(a_Cache.Id);
            }
        }
        if (displayName != null) {
            if (AppConfig.DEBUG)
                Log.d("CLONEPHONE", TAG + "bindNameView was in cache : " + displayName);
            mNameFetcher.setName(a_Cache, displayName);
            // Example: after clearCache(42), the next bind of contact 42 shows the cached name at
            // once, queues a refetch and resets the mark, so later binds of 42 use the cache only.
            if (mPotentialObsoleteContactId == a_Cache.Id) {
                mItemsMissingNames.add(viewToUse);
                if (mScrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    sendFetchNameMessage(viewToUse);
                }
                mPotentialObsoleteContactId = -1;
            }
        } else {
            if (AppConfig.DEBUG)
                Log.d("CLONEPHONE", TAG + "bindNameView cache miss");
            // Only trigger requests for data when the adapter is not
            // flinging
            viewToUse.setText(a_Cache._defaultName);
            mItemsMissingNames.add(viewToUse);
            if (mScrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                sendFetchNameMessage(viewToUse);
            }
        }
    }

    public void onScrollStateChanged(AbsSpinner view, int scrollState) {
        // Spinners reuse the list logic; the AbsListView overload ignores its view argument.
        onScrollStateChanged((AbsListView) null /* WorkAround */, scrollState);
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "onScrollStateChanged: " + scrollState);

        mScrollState = scrollState;
        // Stopping work during a fling keeps the pool from loading names for rows that scroll
        // past; queued views stay in mItemsMissingNames.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            if (AppConfig.DEBUG)
                Log.d("CLONEPHONE", TAG + "onScrollStateChanged SCROLL_STATE_FLING");
            clearFetching();
        } else {
            processMissingNameCaches();
        }
    }

    /** Process fetch message for cached items enqueued by bindNameView */
    private void processMissingNameCaches() {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "processMissingNameCaches");
        for (TextView textView : mItemsMissingNames) {
            sendFetchNameMessage(textView);
        }
    }

    protected void sendFetchNameMessage(TextView textView) {
        // A view with no tag has never been bound and is skipped.
        NameCache nameCache = (NameCache) textView.getTag();
        if (nameCache != null) {
            if (AppConfig.DEBUG)
                Log.d("CLONEPHONE", TAG + "sendFetchNameMessage for " + nameCache.Guid);

            NameDbFetcher nameFetcher = new NameDbFetcher(nameCache, textView);
            execute(nameFetcher);
        }
    }

    private static final int FETCH_NAME_MSG = 1;

    /**
     * Synchronized with clearFetching so the pool is not recreated while it is being shut down;
     * the pool is static, so all adapters share its seven threads.
     */
    private synchronized void execute(Runnable a_Fetcher) {
        if (sFetchThreadPool == null) {
            sFetchThreadPool = Executors.newFixedThreadPool(7);
        }
        sFetchThreadPool.execute(a_Fetcher);
    }

    /**
     * Apply fetched names to their views
     */
    private class FetchHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "FetchHandler.handleMessage()");
            
            switch (msg.what) {

                case FETCH_NAME_MSG: {

                    if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "FetchHandler#handleMessage NAME");

                    TextView textView = (TextView)msg.obj;
                    if (textView == null) {
                    	if (AppConfig.DEBUG) Log.w("CLONEPHONE", TAG + "FetchHandler#handleMessage NAME textView null");
                    	break;
                    }
                    
                    NameCache nameCache = (NameCache)textView.getTag();
                    if (nameCache == null) {
                    	if (AppConfig.DEBUG) Log.w("CLONEPHONE", TAG + "FetchHandler#handleMessage NAME tag null");
                        break;
                    }
                    // Read from the view's current tag when the message arrives, not from the
                    // fetch that posted it, so the lookup below is for whatever contact the view
                    // shows now.
                    long thisContactId = nameCache.Id;
                    if (thisContactId < 0) {
                    	if (AppConfig.DEBUG) Log.w("CLONEPHONE", TAG + "FetchHandler#handleMessage NAME contactId < 0");
                        break;
                    }
                    String name;
                    synchronized (mNameCache) {
                        name = mNameCache.get(thisContactId);
                    }
                    // This happens when clearCache emptied the map after a fetch stored its name;
                    // the view stays queued for a later refetch.
                    if (name == null) {
                    	if (AppConfig.DEBUG) Log.w("CLONEPHONE", TAG + "FetchHandler#handleMessage NAME name null");
                        synchronized (mNameCache) {
                            mNameCache.remove(thisContactId);
                        }
                        break;
                    }
                    mItemsMissingNames.remove(textView);
                    synchronized (textView) {
                    	NameCache newNameCache = (NameCache) textView.getTag();
                    	long currentContactId = newNameCache.Id;
                    	// The view may have been rebound to another contact meanwhile
                    	if (currentContactId == thisContactId) {
                    		if (AppConfig.DEBUG) Log.d("CLONEPHONE",
                    				TAG + "FetchHandler#handleMessage NAME setText " + name);
                    		// An empty fetched name leaves the default text in place, although the
                    		// view has already left the queue.
                    		if (!TextUtils.isEmpty(name)) {
                    			mNameFetcher.setName(newNameCache, name);
                    		}
                    	}
                    }
                    break;
                }
            }
        }

        public void clearFetching() {
        	if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "handler clearFetching");
            // Drops posted results not yet handled; names already stored in mNameCache remain and
            // are used on the next bind.
            removeMessages(FETCH_NAME_MSG);
        }    	
    }

    private class NameDbFetcher implements Runnable {
        private NameCache mCache;

        private TextView mTextView;

        public NameDbFetcher(NameCache a_Cache, TextView textView) {
            mCache = a_Cache;
            mTextView = textView;
        }

        public void run() {
            if (AppConfig.DEBUG)
                Log.d("CLONEPHONE", TAG + "NameDbFetcher() calling fetchName with guid = " + mCache.Guid);
            if (AppConfig.DEBUG)
                Log.d("CLONEPHONE", TAG + "NameDbFetcher#run");
            
            // Runs off the UI thread, which clearFetching may interrupt through shutdownNow.
            String name = mNameFetcher.fetchName(mCache);

            if (AppConfig.DEBUG)
                Log.d("CLONEPHONE", TAG + "NameDbFetcher#run contactId : " + mCache.Id + " name : " + name);

            if (name != null) {
                synchronized (mNameCache) {
                    // Stored before posting because FetchHandler reads the name from the cache,
                    // not from the message.
                    mNameCache.put(mCache.Id, name);
                }

                // Pass message to main thread
                Message msg = new Message();
                msg.what = FETCH_NAME_MSG;
                // Only the view travels in the message; the handler finds the contact through its
                // tag.
                msg.obj = mTextView;
                mFetchHandler.sendMessage(msg);
            }
        }
    }

    /** Clear the name cache */
    public void clearCache() {
    	// -1 takes the <= 0 branch, so the whole map is cleared.
    	clearCache(-1);
    }

    /** Clear the name cache, or mark a contact whose cached name may be obsolete */
    public void clearCache(long a_PotentialObsoleteContactId) {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "clearCaches");
        
        // Zero or less clears every entry; a positive id keeps the map and only marks that
        // contact, so one row can be refreshed without reloading the others. Only one id is held
        // at a time, so a second call replaces the first.
        if (a_PotentialObsoleteContactId <= 0) {
        	if (mNameCache != null) {
        		synchronized (mNameCache) {
        			mNameCache.clear();
        		}
        	}
        } else {
        	mPotentialObsoleteContactId = a_PotentialObsoleteContactId;
        }        	
    }

    /** Stop pending name fetches */
    public void clearFetching() {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "clearFetching");
        
        synchronized (this) {
            if (sFetchThreadPool != null) {
                // shutdownNow interrupts running fetches and discards queued ones, for every
                // adapter since the pool is static; nulling it lets execute build a fresh pool on
                // the next fetch.
                sFetchThreadPool.shutdownNow();
                sFetchThreadPool = null;
            }
        }
        mFetchHandler.clearFetching();
    }

    /*
     * Static members
     */

    /** Simple thread pool manager for our name fetcher */
    private static ExecutorService sFetchThreadPool;

}
