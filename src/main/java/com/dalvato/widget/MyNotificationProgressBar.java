package com.dalvato.widget;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.util.Log;

import com.dalvato.app.AppConfig;

/**
 * ProgressBar notification + update config
 */
public abstract class MyNotificationProgressBar
{
    private static final String TAG = "MyNotificationProgressBar - ";
    
    /**
     * Each item counts as 100 progress units, so the bar maximum is item count × 100. For example,
     * 12 items give a maximum of 1200, and halfway through item 5 gives 450.
     */
    private static final int PRECISION = 100;
    private static final int DEFAULT_INCREMENT_STEP = 5;
    private static final int DEFAULT_INCREMENT_STEP_RATIO = 10;

    protected int mProgressTotal = 100;
    protected Context mContext;
    /**
     * The -1 values mean "not set yet". setProgression does nothing until setItemCount has
     * replaced mItemCount.
     */
    protected int mCurrentProgressValue = -1;
    protected long mTotalSize;
    protected boolean mbIndeterminate = true;
    protected long mItemCount = -1;
    protected long mCurrentItemCounter = -1;
    /**
     * The number of setProgression calls allowed between two redraws of the notification.
     */
    protected int mStepLimitUpdateProgressBar = DEFAULT_INCREMENT_STEP;
    protected int mIncrementStepRatio = DEFAULT_INCREMENT_STEP_RATIO;
    protected int miStepIncrement = 0;
    protected boolean mEndCount = false;

    public MyNotificationProgressBar(Context a_Context, int icon, CharSequence tickerText, long when)
    {
        mContext = a_Context;
    }
    
    public MyNotificationProgressBar(Context a_Context)
    {
        mContext = a_Context;
    }
    
    // helper initializing values
    private void init()
    {
        // This resets the progress state for a new run, but leaves mItemCount and
        // mIncrementStepRatio as they were.
        mCurrentProgressValue = 0;
        mCurrentItemCounter = 0;
        mProgressTotal = PRECISION;
        mStepLimitUpdateProgressBar = DEFAULT_INCREMENT_STEP;
        mbIndeterminate = false;
        mEndCount = false;

        if(null != mContext)
        {
            initViews();
        }
        else
        {
            if(AppConfig.DEBUG) Log.e("CLONEPHONE_SRV", TAG + "context NULL");
        }
    }

    /**
     * Initializes the internal values and the views, then sets the notification info
     */
    public void setLatestEventInfo(Context context, CharSequence contentTitle, CharSequence contentText,
            PendingIntent contentIntent)
    {
        // The context must be stored before init(), which builds the views only for a non-null
        // context. The subclass call below then needs those views.
        mContext = context;
        init(); // inits all internal variables
        setLatestEventInfo(contentTitle, contentText, contentIntent);
    }

    /**
     * Get total number of files or dir to treat
     */
    public long itemCount()
    {
        return mItemCount;
    }
    
    public void setIncrementStepRatio(int ratio)
    {
        // Ratios of 1 or less are ignored, which also keeps the division in setItemCount away from
        // zero.
        if(ratio > 1)
        {
            mIncrementStepRatio = ratio;
        }
    }
    
    /**
     * Set total number to files or dir to treat
     */
    public void setItemCount(long itemCount)
    {
        mEndCount = false;
        
        mItemCount = itemCount;
        if(AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "setItemCount mItemCount " + mItemCount);
        
        // The cast applies to mItemCount before multiplying, so this is int arithmetic. Counts
        // above 21,474,836 wrap.
        mProgressTotal = (int) mItemCount * PRECISION;
        mCurrentProgressValue = 0;
        mCurrentItemCounter = 0;
        miStepIncrement = 0;
        // Redraw every count/ratio calls, with a floor of 5, or the count itself when it is under
        // 5. For example, with ratio 10, 200 items give 20, 30 items give 5, and 4 items give 4.
        this.mStepLimitUpdateProgressBar = (int) (mItemCount / mIncrementStepRatio);
        
        if(mStepLimitUpdateProgressBar < DEFAULT_INCREMENT_STEP)
        {
            if(mItemCount < DEFAULT_INCREMENT_STEP)
            {
                mStepLimitUpdateProgressBar = (int) mItemCount;
            }
            else
            {
                mStepLimitUpdateProgressBar = DEFAULT_INCREMENT_STEP;
            }
        }
        if(AppConfig.DEBUG) 
        	Log.d("CLONEPHONE_SRV", TAG +  "setItemCount mStepLimitUpdateProgressBar " + mStepLimitUpdateProgressBar);
        // Lets the subclass redraw the bar with the values just reset.
        setItemProgression(itemCount);
    }

    public void setStepLimitUpdateProgressBar(int stepLimitUpdateProgressBar)
    {
        this.mStepLimitUpdateProgressBar = stepLimitUpdateProgressBar;
    }

    /**
     * @param displayTxt
     *            text to display
     */
    public void updateDisplayText(CharSequence displayTxt)
    {
        // In MyNotificationProgressBar20 an icon of -1 keeps the current icon; the ticker becomes
        // null.
        showNotification(-1, null, displayTxt); // redraw RemoteView
    }

    public void showNotification(int iResIcon, CharSequence displayTxt)
    {
        showNotification(iResIcon, displayTxt, displayTxt); // redraw remoteView
    }

    /**
     * Called to increase the current position
     * 
     * @param a_CurrentItem
     *            current file or item to be treated
     */
    public boolean setProgression(CharSequence displayTxt, long a_CurrentItem)
    {
        return setProgression(displayTxt, a_CurrentItem, 0, 0);
    }

    /**
     * Called to increase the current position
     *
     * @param a_CurrentItem
     *            current file or item to be treated
     * @param a_CurrentSize
     *            size of the current file or item to be treated (if any)
     * @param a_TotalSize
     *            total size of all files or items to be treated
     */
    public boolean setProgression(CharSequence displayTxt, long a_CurrentItem, long a_CurrentSize, long a_TotalSize)
    {
        if(AppConfig.DEBUG)
        {
            Log.d("CLONEPHONE_SRV", TAG + "setProgression a_CurrentItem " + a_CurrentItem + " miStepIncrement " + miStepIncrement
                    + " mItemCount " + mItemCount + " mCurrentItemCounter " + mCurrentItemCounter);
        }

        boolean bRet = false;

        // Before setItemCount, calls are ignored and return false.
        if(mItemCount != -1)
        {
            long previousItem = mCurrentItemCounter;

            mCurrentItemCounter = a_CurrentItem;
            // Items past the end are clamped for display, but the unclamped a_CurrentItem is
            // checked below to stop counting.
            if(mCurrentItemCounter > mItemCount)
            {
                mCurrentItemCounter = mItemCount;
            }


            // A total size larger than the current size switches to file mode. The total is kept
            // for the same item and cleared when the item changes without size data.
            if(a_TotalSize > a_CurrentSize)
            {
                mTotalSize = a_TotalSize;
            }
            else if(mCurrentItemCounter != previousItem)
            {
                mTotalSize = 0;
            }

            miStepIncrement++;
            mProgressTotal = (int) mItemCount * PRECISION;

            boolean bIsFiles = (mTotalSize != 0 ? true : false);

            if(bIsFiles)
            {
                // In file mode the notification is redrawn every 5 calls, whatever the item count.
                mStepLimitUpdateProgressBar = DEFAULT_INCREMENT_STEP;
            }

            if(!mEndCount)
            {
	            // A redraw happens only after more than the limit of calls, so a limit of 5 means
	            // every sixth call. In item mode the last item always forces a redraw.
	            if((miStepIncrement > mStepLimitUpdateProgressBar) || 
	            		(mCurrentItemCounter == mItemCount && !bIsFiles))
	            {
	                // update remoteView
	                if(AppConfig.DEBUG) Log.v("CLONEPHONE_SRV", TAG + "setProgression update remoteview");
	
	                if(null != displayTxt)
	                {
	                    if(AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "setProgression displayTxt " + displayTxt);
	                    this.updateText(displayTxt);
	                }
	                
	                // refresh Counter
	                refreshCounter();
	                
	                miStepIncrement = 0;
	
	                if(bIsFiles)
	                {
	                    // 1file =>100 progression units
	                    // mCurrentItemCounter -1 because we calculate the progression of the previous
	                    mCurrentProgressValue = (((int) (mCurrentItemCounter - 1)) * 100)
	                            + ((int) ((PRECISION * a_CurrentSize) / mTotalSize));
	                }
	                else
	                {
	                    // For example, 7 items done gives 700.
	                    mCurrentProgressValue = ((int) mCurrentItemCounter) * PRECISION;
	                }
	
	                updateProgressBar(); // update according to current percent
	                
	                // Once a caller reports an item beyond the count, no further redraws happen
	                // until setItemCount clears mEndCount.
	                if(a_CurrentItem > mItemCount)
	                	mEndCount = true;
	
	                // True only when the views were redrawn, so the caller knows to post the
	                // notification again.
	                bRet = true;
	            }
            }
        }

        return bRet;
    }

    /**
     * Called to increase the current progress position by one
     * @param displayTxt		Text to be displayed in notification
     */
    public boolean increaseProgression(CharSequence displayTxt)
    {
        if(AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "increaseProgression mCurrentProgressValue " + mCurrentProgressValue);

        // Steps on from the current counter and reports no file size, so it always runs in item
        // mode unless a total size is still stored.
        return setProgression(displayTxt, mCurrentItemCounter + 1, 0, 0);
    }

    /**
     * Creates the notification views from the current context
     */
    protected abstract void initViews();

    protected abstract void updateProgressBar();

    protected abstract void refreshCounter();

    /**
     * @param contentTitle
     *            The title of the notification. Appear in the notification view
     * @param contentText
     *            The text of the notification. Appear in the notification view
     * @param contentIntent
     *            A Pending Intent for launching an activity when doing a latestEventInfo update on a notification.
     */
    protected abstract void setLatestEventInfo(CharSequence contentTitle, CharSequence contentText,
            PendingIntent contentIntent);

    /**
     * @param iResIcon
     *            Resource drawable icon
     * @param tickerTxt
     *            ticker text to display
     * @param displayTxt
     *            text to display
     */
    protected abstract void showNotification(int iResIcon, CharSequence tickerTxt, CharSequence displayTxt);
    
    /**
     * Overload resolution picks this only for arguments typed as String. setProgression passes a
     * CharSequence and so calls updateText(CharSequence).
     */
    protected abstract void updateText(String displayTxt);
    
    public abstract void addFlags(int flags);

    /**
     * 
     * @param iResIcon
     *            Resource drawable icon
     */
    public abstract void updateIcon(int iResIcon);

    
    /**
     * 
     * @param displayTxt
     *            text to display as text
     */
    public abstract void updateText(CharSequence displayTxt);
    
    /**
     * 
     * @param tickerTxt
     *            text to display as a ticker text
     */
    public abstract void updateTickerText(CharSequence tickerTxt);
    
    /**
     * 
     * @param titleTxt
     *            text to display as a title text
     */
    public abstract void updateTitleText(CharSequence titleTxt);
    
    /**
     * @param time is the new time of the notification
     */
    public abstract void setTime(long time);
    
    /**
     * Turns the notification LED off
     */
    public abstract void setLedOff();
    
    public abstract void setLedOn(int iDuration);
    
    /**
     * Called when the item count is set
     * 
     * @param itemCount
     *            total number of items to treat
     */
    protected abstract void setItemProgression(long itemCount);
    
    public abstract Notification getNotification();
}
