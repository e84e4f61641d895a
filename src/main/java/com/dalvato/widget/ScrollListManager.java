package com.dalvato.widget;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

import com.dalvato.app.AppConfig;

/**
 * Utility class to be used with scroll lists. Avoid to retrieve data when position in the list is requested,
 * but to store the data to retrieve in an pending operation later.
 * Also raise an butler thread to download data for which scrolling is finished.
 * 
 */
public class ScrollListManager implements AbsListView.OnScrollListener, MyListView.Listener, Runnable
{
    /**
     * Adaptateur associé à ScrollListManager
     */
    public interface BaseAdapter
    {
        boolean isLoading();

        void setLoading(boolean a_IsLoading);
    }

    /**
     * Element associé à ScrollListManager
     */
    public interface ItemCache
    {
        boolean detailsLoaded();

        boolean loadDetails(Context a_Context);

        void showDetails(Context a_Context);
    }
    private final BaseAdapter mAdapter;
    private final AbsListView mListView;
    private final Context mContext;
    private final Handler mHandler = new Handler();
    private volatile Thread mWorker;
    private volatile boolean mScrolling;
    private volatile boolean mStop;
    private volatile boolean mStart;
    private volatile boolean mStopDetails;
    private volatile boolean mDetailsStopped;
    private volatile boolean mStartDetails;
    /**
     * Snapshot of the visible children's tags, taken when scrolling ends. The worker thread reads
     * it.
     */
    private volatile ItemCache[] mItems;
    private volatile ItemCache mItemCache;
    /**
     * Handshake between the worker and the UI thread. The worker only posts the next item after
     * the UI thread has shown the previous one and set this back to true.
     */
    private volatile boolean mComputed;
    private volatile boolean mBusy;
    /**
     * Posted through mHandler, which is bound to the constructing thread's Looper, so showDetails
     * runs on that thread.
     */
    private final Runnable mUpdateResults = new Runnable()
    {
        public void run()
        {
            updateResultsInUi();
        }
    };
    
    public ScrollListManager(Context a_Context, AbsListView a_ListView, BaseAdapter a_Adapter,
            boolean a_InstallOnKeyListener)
    {
        mContext = a_Context;
        mAdapter = a_Adapter;
        mListView = a_ListView;
        // The worker thread starts at once and polls until endScroll sets mStart.
        mWorker = new Thread(this);
        mWorker.start();
        
        if (a_InstallOnKeyListener)
        {
            installOnKeyListener();
        }
    }
    
    public ScrollListManager(Context a_Context, AbsListView a_ListView, BaseAdapter a_Adapter)
    {
        this(a_Context, a_ListView, a_Adapter, true);
    }
    
    /**
     * Marque la liste comme occupée
     * 
     * @param a_ForceLoading mise à jour forcée
     */
    public void start(boolean a_ForceLoading)
    {
        if (AppConfig.VERBOSE)
        {
            Log.v("CLONEPHONE", "ScrollListManager - start");
        }
        
        if (a_ForceLoading)
        {
            mAdapter.setLoading(true);
        }
        // Only marks the list as busy. Loading starts on the next onFinishDrawing while not
        // scrolling and the adapter is not loading.
        mBusy = true;
    }
    
    /**
     * Arrete les actions backgrounds de l'object
     */
    public void stop()
    {
        if (AppConfig.VERBOSE)
        {
            Log.v("CLONEPHONE", "ScrollListManager - stop");
        }
        
        // Ends the worker loop, then blocks the caller in 50 ms steps until the worker thread
        // has ended.
        mStop = true;
        if (mStartDetails)
        {
            mStopDetails = true;
            
            while (!mDetailsStopped && mWorker.isAlive())
            {
                yield();
            }
            mStartDetails = false;
        }
        while (mWorker.isAlive())
        {
            yield();
        }
        mItems = null;
    }
    
    /**
     * Collect the visible items and start loading their details
     * 
     * @param a_View the view which need to be refresh
     */
    private void endScroll(AbsListView a_View)
    {
        if (AppConfig.VERBOSE)
        {
            Log.v("CLONEPHONE", "ScrollListManager - endScroll");
        }
        mBusy = false;
        mScrolling = false;
        
        int count = a_View.getChildCount();
        // Children without a tag leave a null slot, and loadDetails skips those slots.
        ItemCache[] items = new ItemCache[count];
        for (int i = 0; i < count; i++)
        {
            View v = a_View.getChildAt(i);
            ItemCache tag = (ItemCache)v.getTag();
            items[i] = tag;
        }
        
        // Starts true so the first item of the pass is not left waiting for a previous display.
        mComputed = true;
        mDetailsStopped = false;
        mStopDetails = false;
        mStartDetails = true;
        mItems = items;
        // Set last, after mItems and the flags, so the worker never starts on a stale snapshot.
        mStart = true;
        
        // After stop() the worker thread has ended its loop, so a new one is started.
        if (mStop)
        {
            mStop = false;
            mWorker = new Thread(this);
            mWorker.start();
        }
        if (AppConfig.VERBOSE)
        {
            Log.v("CLONEPHONE", "ScrollListManager - endScroll - start");
        }
    }
    
    /**
     * Stop the data downloading if started
     */
    private void startScroll()
    {
        if (AppConfig.VERBOSE)
        {
            Log.v("CLONEPHONE", "ScrollListManager - startScroll");
        }
        mScrolling = true;
        mBusy = true;
        
        // Asks the current loading pass to stop without waiting for it, so the calling (UI) thread
        // is not held while an item loads. After stop() this is skipped.
        if (!mStop)
        {
            if (mStartDetails)
            {
                mStopDetails = true;
                mStartDetails = false;
            }
        }
        if (AppConfig.VERBOSE)
        {
            Log.v("CLONEPHONE", "ScrollListManager - end startScroll");
        }
    }
    
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // Do nothing
    }
    
    public void onScrollStateChanged(AbsListView a_View, int a_ScrollState)
    {
        switch (a_ScrollState)
        {
            case OnScrollListener.SCROLL_STATE_IDLE:
                endScroll(a_View);
                break;
            // Fling and touch scrolling both halt loading. Only idle starts it.
            case OnScrollListener.SCROLL_STATE_FLING:
            case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                startScroll();
                break;
            default:
                // Do nothing
        }
    }
    
    private void updateResultsInUi()
    {
        // When a stop was requested the item is not shown, but mComputed is still set, so the
        // worker is never left waiting.
        if (!mStopDetails)
        {
            if (mItemCache != null)
            {
                mItemCache.showDetails(mContext);
            }
        }
        mItemCache = null;
        mComputed = true;
    }
    
    /**
     * Retrieve values for manager after scroll is performed
     */
    public void run()
    {
        while (!mStop)
        {
            while (!mStart && !mStop)
            {
                yield();
            }
            
            if (mStart)
            {
                if (AppConfig.VERBOSE)
                {
                    Log.v("CLONEPHONE", "ScrollListManager - run");
                }
                // Cleared before loading, so an endScroll during this pass queues another one.
                mStart = false;
                if (!mStop)
                {
                    loadDetails(mItems);
                }
            }
        }
    }
    
    /**
     * Après scroll - mise à jour la liste
     */
    public void onFinishDrawing()
    {
        if (AppConfig.VERBOSE)
        {
            Log.v("CLONEPHONE", "ScrollListManager - onFinishDrawing, busy = " + mBusy);
        }
        // We make sure the list is need to be refresh
        if (!mScrolling && !mAdapter.isLoading())
        {
            // Busy means start() or startScroll happened with no endScroll since then.
            if (mBusy)
            {
                endScroll(mListView);
            }
        }
    }
    
    /**
     * Load the details for each item cache
     * 
     * @param a_Items items whose details are loaded
     */
    private void loadDetails(ItemCache[] a_Items)
    {
        if (a_Items != null)
        {
            for (int i = 0; i < a_Items.length; i++)
            {
                if (a_Items[i] == null)
                {
                    continue;
                }
                // detailsLoaded is verified each time
                // it is in order to recheck the result during the run
                if (!a_Items[i].detailsLoaded())
                {
                    a_Items[i].loadDetails(mContext);
                    
                    // Only one item is in flight at a time. mItemCache is not overwritten until
                    // the UI thread has shown the previous item.
                    while (!mStopDetails && !mComputed)
                    {
                        yield();
                    }
                    
                    // A pass whose items a later endScroll replaced stops too, as that endScroll may
                    // have cleared the stop startScroll asked before this pass saw it.
                    if (mStopDetails || a_Items != mItems)
                    {
                        break;
                    }
                    
                    mComputed = false;
                    
                    mItemCache = a_Items[i];
                    mHandler.post(mUpdateResults);
                }
            }
            
            // Waits for the last posted item to be shown before reporting the pass as stopped.
            while (!mStopDetails && !mComputed)
            {
                yield();
            }
            mItemCache = null;
            // Releases the wait in stop().
            mDetailsStopped = true;
        }
        else
        {
            mItemCache = null;
            mDetailsStopped = true;
        }
    }
    
    /**
     * Si l'on souhaite forcer le rafraichissement
     */
    public void forceRedraw()
    {
        endScroll(mListView);
    }
    
    /**
     * Install keyListener on the list view to check if a view refresh is needed
     * 
     * @return the on key listener
     */
    public View.OnKeyListener installOnKeyListener()
    {
        View.OnKeyListener onKeyListener = new View.OnKeyListener()
        {
            public boolean onKey(View a_View, int a_KeyCode, KeyEvent a_Event)
            {
                // Si le status est DOWN
                if (a_Event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    // D-pad up and down reload the details of the visible items.
                    if ((a_KeyCode == KeyEvent.KEYCODE_DPAD_DOWN) || (a_KeyCode == KeyEvent.KEYCODE_DPAD_UP))
                    {
                        forceRedraw();
                    }
                }
                // Always return false
                // in the case somebody else need to use onKeyListener
                return false;
            }
        };
        
        // Replaces any key listener already set on the list view.
        mListView.setOnKeyListener(onKeyListener);
        
        return onKeyListener;
    }
    
    /**
     * Wait during a moment
     */
    private static void yield()
    {
        try
        {
            // Polling interval for every wait loop. An interrupt is ignored and the wait
            // continues.
            Thread.sleep(50);
        }
        catch (InterruptedException ex)
        {
            // Ignore
        }
    }
}
