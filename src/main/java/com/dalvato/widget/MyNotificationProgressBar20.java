package com.dalvato.widget;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import com.dalvato.app.AppConfig;

import uk.co.ee.clonephone.R;

/**
 * Customized Notification's managment
 * 
 */
public class MyNotificationProgressBar20 extends MyNotificationProgressBar
{
    private static final String TAG = "MyNotificationProgressBar20 - ";
    
    private Notification mNotification;
    private RemoteViews mNmView;

    public MyNotificationProgressBar20(Context a_Context)
    {
        super(a_Context);
        // The bare Notification has no icon, ticker or time until the update methods set them.
        mNotification = new Notification();
    }

    public MyNotificationProgressBar20(Context a_Context, int icon, CharSequence tickerText, long when)
    {
    	super(a_Context, icon, tickerText, when);
        mNotification = new Notification(icon, tickerText, when);
    }
    
    /**
     * Notification init's
     */
    protected void initViews()
    {
        if(AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "initViews");
        
        if(null != mContext)
        {
            // An empty Intent gives the notification a content intent until setLatestEventInfo
            // supplies the caller's.
            mNotification.contentIntent = PendingIntent.getActivity(mContext, 0, new Intent(), 0);
  
            // A fresh RemoteViews on every init, so each run starts from the layout's initial
            // state.
            mNmView = new RemoteViews(mContext.getPackageName(), R.layout.notification_progress_bar);

            setLedOff();
        }
        else
        {
            if(AppConfig.DEBUG) Log.e("CLONEPHONE_SRV", TAG + "context NULL");
        }
    }

    @Override
    public void setLedOff()
    {
        mNotification.ledOffMS = 0;
        mNotification.ledOnMS = 0;
    }

    @Override
    public void setLedOn(int iDuration)
    {
        // Same duration for on and off, in milliseconds.
        mNotification.ledOffMS = iDuration;
        mNotification.ledOnMS = iDuration;
    }

    /**
     * Called when the item count is set
     */
    protected void setItemProgression(long itemCount)
    {
        if(AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "setItemProgression");

        //refreshCounter: forces the time display for notification
        refreshCounter();
        
        // mNmView is used without a check. setLatestEventInfo with a non-null context must
        // therefore run before setItemCount reaches here.
        mNmView.setProgressBar(R.id.progressbar, mProgressTotal, mCurrentProgressValue, mbIndeterminate);
    }

    /**
     * 
     * @param tickerTxt
     *            text to display as a ticker text
     */
    public void updateTickerText(CharSequence tickerTxt)
    {
        if(AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "showNotification updateTickerText " + tickerTxt);

        if(null != mNmView)
        {
            // Only the ticker changes; the content view is reassigned unchanged.
            mNotification.tickerText = tickerTxt;
            // set the new view (remote views cannot be updated by themselve )
            mNotification.contentView = mNmView;
        }
        else
        {
            if(AppConfig.DEBUG) Log.e("CLONEPHONE_SRV", TAG + "updateDisplayText mNmView NULL");
        }
    }
    
    /**
     * 
     * @param titleTxt
     *            text to display as a title text
     */
    public void updateTitleText(CharSequence titleTxt)
    {
        if(AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "showNotification updateTitleText " + titleTxt);

        if(null != mNmView)
        {
            mNmView.setTextViewText(R.id.title, titleTxt);
            // set the new view (remote views cannot be updated by themselve )
            mNotification.contentView = mNmView;
        }
        else
        {
            if(AppConfig.DEBUG) Log.e("CLONEPHONE_SRV", TAG + "updateDisplayText mNmView NULL");
        }
    }
    
    /**
     * 
     * @param titleTxt
     *            text to display
     */
    public void updateText(CharSequence titleTxt)
    {
        if(AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "showNotification updateText " + titleTxt);

        if(null != mNmView)
        {
            mNmView.setTextViewText(R.id.textnotification, titleTxt);
            // set the new view (remote views cannot be updated by themselve )
            mNotification.contentView = mNmView;
        }
        else
        {
            if(AppConfig.DEBUG) Log.e("CLONEPHONE_SRV", TAG + "updateDisplayText mNmView NULL");
        }
    }

    /**
     * 
     * @param iResIcon
     *            Resource drawable icon
     */
    public void updateIcon(int iResIcon)
    {
        if(AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "showNotification updateIcon " + iResIcon);

        if(null != mNmView)
        {
            mNotification.icon = iResIcon;
            mNmView.setImageViewResource(R.id.icon, iResIcon);
            // set the new view (remote views cannot be updated by themselve )
            mNotification.contentView = mNmView;
        }
        else
        {
            if(AppConfig.DEBUG) Log.e("CLONEPHONE_SRV", TAG + "updateDisplayText mNmView NULL");
        }
    }

    protected void updateText(String displayTxt)
    {
        if(AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "updateText a_CurrentItem " + displayTxt);

        // No null check: initViews must have run first.
        mNmView.setTextViewText(R.id.textnotification, displayTxt);
    }

    
    /**
     * update notification position
     */
    protected void updateProgressBar()
    {
        if(AppConfig.DEBUG)
        {
            Log.d("CLONEPHONE_SRV", TAG + "updateProgressBar " + " miStepIncrement " + miStepIncrement + " mItemCount "
                    + mItemCount + " mCurrentItemCounter " + mCurrentItemCounter);
        }

        // After init, mbIndeterminate is false, so the bar shows a fixed position out of
        // mProgressTotal.
        mNmView.setProgressBar(R.id.progressbar, mProgressTotal, mCurrentProgressValue, mbIndeterminate);
        // The change is shown only once the notification is posted again through
        // NotificationManager.
        mNotification.contentView = mNmView;
    }

    /**
     * Update the counter
     */
    protected void refreshCounter()
    {
        if(AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "refreshCounter");

        // Shows "current/total", for example "3/12". The text is blank when no count is set (-1)
        // or the count is 0.
        if((mItemCount > 0) && (mCurrentItemCounter >= 0))
        {
            // refresh the time counter
            mNmView.setTextViewText(R.id.time, mCurrentItemCounter + "/" + mItemCount);
        }
        else
        {
            mNmView.setTextViewText(R.id.time, "");
        }
    }

    protected void setLatestEventInfo(CharSequence contentTitle, CharSequence contentText, PendingIntent contentIntent)
    {
        if(AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "setLatestEventInfo " + "contentTitle" + contentTitle + "contentText"
                + contentText);

        if(null != mNmView)
        {
            // The ticker takes the content text, not the title.
            mNotification.tickerText = contentText;

            mNmView.setProgressBar(R.id.progressbar, mProgressTotal, mCurrentProgressValue, mbIndeterminate);
            mNmView.setTextViewText(R.id.title, contentTitle);
            mNmView.setTextViewText(R.id.textnotification, contentText);

            // set the new view (remote views cannot be updated by themselve )
            mNotification.contentView = mNmView;
            // Replaces the empty-Intent content intent set in initViews.
            mNotification.contentIntent = contentIntent;
        }
        else
        {
            if(AppConfig.DEBUG) Log.e("CLONEPHONE_SRV", TAG + "updateDisplayText mNmView NULL");
        }
    }

    /**
     * @param iResIcon
     *            Resource drawable icon
     * @param tickerTxt
     *            ticker text to display
     * @param displayTxt
     *            text to display
     */
    protected void showNotification(int iResIcon, CharSequence tickerTxt, CharSequence displayTxt)
    {
        if(AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "showNotification " + displayTxt);

        if(null != mNmView)
        {
            // Ids of 0 or less keep the current icon; updateDisplayText passes -1 for that reason.
            if(iResIcon > 0)
            {
                mNotification.icon = iResIcon;
            }

            mNotification.tickerText = tickerTxt;
            mNmView.setTextViewText(R.id.textnotification, displayTxt);
            // set the new view (remote views cannot be updated by themselve )
            mNotification.contentView = mNmView;
        }
        else
        {
            if(AppConfig.DEBUG) Log.e("CLONEPHONE_SRV", TAG + "updateDisplayText mNmView NULL");
        }
    }

	@Override
	public Notification getNotification() {
		// The same instance is returned every time and keeps changing through the other methods.
		return mNotification;
	}

	/**
	 * @param a_Time is the new time of the notification
	 */
	@Override
	public void setTime(long a_Time)
	{
		mNotification.when = a_Time;
	}
	
	public void addFlags(int a_Flag)
	{
		// Flags are OR-ed in; nothing here clears a flag once set.
		mNotification.flags |= a_Flag; 
	}
}
