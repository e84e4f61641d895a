/*
 * Adapts the progress-notification base class to Android's Notification.Builder, writing every
 * update into one builder that lives as long as this object. Progress total, current value, the
 * indeterminate flag and item counters come from inherited fields. updateProgressBar,
 * setItemProgression and setLatestEventInfo copy those fields into the builder. getNotification
 * builds a Notification from whatever has been written so far. No method here posts it, so a
 * caller must take a new Notification after updating for changes to show.
 */
package com.dalvato.widget;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dalvato.app.AppConfig;

public class MyNotificationProgressBar40 extends MyNotificationProgressBar {
	
	private static final String TAG = "MyNotificationProgressBar40 - ";
	
	/**
	 * Shared by every setter below; each call overwrites the matching builder value, and nothing
	 * reaches the screen until getNotification builds from it.
	 */
	private Notification.Builder mNotificationBuilder = null;
	
	public MyNotificationProgressBar40(Context a_Context) {
		super(a_Context);
		mNotificationBuilder = new Notification.Builder(a_Context);
	}
	
	/**
	 * Seeds icon, ticker and time, and starts non-ongoing and non-auto-cancelling; addFlags can
	 * later switch either on, but nothing here switches them back off.
	 */
	public MyNotificationProgressBar40(Context a_Context, int iconId, CharSequence tickerText, long when) {
		super(a_Context, iconId, tickerText, when);
		mNotificationBuilder = new Notification.Builder(a_Context);
		mNotificationBuilder.setSmallIcon(iconId);
		mNotificationBuilder.setTicker(tickerText);
		mNotificationBuilder.setWhen(when);
		mNotificationBuilder.setOngoing(false);
		mNotificationBuilder.setAutoCancel(false);
	}
	
	@Override
	protected void initViews() {
		
		if (AppConfig.DEBUG){
			Log.d("CLONEPHONE_SRV", TAG+"initViews");
	    }
		
		if (null != mContext){
	    	
			// Default empty intent
			mNotificationBuilder.setContentIntent(PendingIntent.getActivity(mContext, 0, new Intent(), 0));			

	    	//Set default led values
	    	setLedOff();
	    	
        } else {
        	if (AppConfig.DEBUG){
    			Log.e("CLONEPHONE_SRV", TAG+"context NULL");
    	    }
        }
		
	}
	
	@Override
	public void setLedOff() {
		
		// Colour 0 with zero on and off times, the builder's form for no light.
		mNotificationBuilder.setLights(0, 0, 0);
		
	}
	
    @Override
	public void setLedOn(int iDuration) {
		
		// Determine if the light is on or off with the duration
		mNotificationBuilder.setLights(0, iDuration, iDuration);
		
	}
    
    @Override
    protected void setItemProgression(final long progression) {
	
		if (AppConfig.DEBUG){
			Log.d("CLONEPHONE_SRV", TAG+"setItemProgression " + progression);
		}

		// The progression argument is only logged; the counter text is refreshed first and the bar
		// is then drawn from the inherited total, current value and indeterminate flag.
		refreshCounter();
		
		mNotificationBuilder.setProgress(mProgressTotal, mCurrentProgressValue, mbIndeterminate);
		
	}

	@Override
	public void updateTickerText(CharSequence tickerTxt) {
		
		if (AppConfig.DEBUG){
			Log.d("CLONEPHONE_SRV", TAG+"showNotification updateTickerText " + tickerTxt);
	    }
		
		if(mNotificationBuilder != null){
			
			mNotificationBuilder.setTicker(tickerTxt);
			
		} else {
			if (AppConfig.DEBUG){
				Log.e("CLONEPHONE_SRV", TAG+"updateDisplayText mNmView NULL");
		    }
		}
		
	}

	@Override
	public void updateTitleText(CharSequence titleTxt) {
		
		if (AppConfig.DEBUG){
			Log.d("CLONEPHONE_SRV", TAG+"showNotification updateTitleText " + titleTxt);
	    }
		
		if(mNotificationBuilder != null){
			
			mNotificationBuilder.setContentTitle(titleTxt);
			
		} else {
			if (AppConfig.DEBUG){
				Log.e("CLONEPHONE_SRV", TAG+"updateDisplayText mNmView NULL");
		    }
		}
		
	}
	
	
	@Override
	public void updateText(CharSequence titleTxt) {
		
		if (AppConfig.DEBUG){
			Log.d("CLONEPHONE_SRV", TAG+"showNotification updateText " + titleTxt);
	    }
		
		if(mNotificationBuilder != null){
			
			mNotificationBuilder.setContentText(titleTxt);
			
		} else {
			if (AppConfig.DEBUG){
				Log.e("CLONEPHONE_SRV", TAG+"updateDisplayText mNmView NULL");
		    }
		}
		
	}
	
	@Override
	public void updateIcon(int iResIcon) {

		if (AppConfig.DEBUG){
			Log.d("CLONEPHONE_SRV", TAG+"showNotification updateIcon " + iResIcon);
	    }
		
		if(mNotificationBuilder != null){
			
			mNotificationBuilder.setSmallIcon(iResIcon);
			
		} else {
			if (AppConfig.DEBUG){
				Log.e("CLONEPHONE_SRV", TAG+"updateDisplayText mNmView NULL");
		    }
		}
		
	}

	/**
	 * Same builder call as the public CharSequence overload, without its null check.
	 */
	@Override
	protected void updateText(String displayTxt) {
		
		if (AppConfig.DEBUG){
			Log.d("CLONEPHONE_SRV", TAG+"updateText a_CurrentItem " + displayTxt);
		}
		
		
		mNotificationBuilder.setContentText(displayTxt); // Set the TextView with the text that indicates the current item index item
		
	}
    
    @Override
	protected void updateProgressBar() {
    	
    	if (AppConfig.DEBUG){
			Log.d("CLONEPHONE_SRV", TAG+ "updateProgressBar "+" miStepIncrement "+miStepIncrement+" mItemCount "+mItemCount+" mCurrentItemCounter "+mCurrentItemCounter);
		}
    	
		mNotificationBuilder.setProgress(mProgressTotal, mCurrentProgressValue, mbIndeterminate); 
    	
	}
    
    @Override
	protected void refreshCounter() {
    	
    	if (AppConfig.DEBUG){
			Log.d("CLONEPHONE_SRV", TAG+ "refreshCounter");
		}
    	
    	
    	
		// Shows current/total only when there is at least one item and the counter is
		// non-negative, e.g. counter 3 of 10 items gives "3/10"; a zero count or negative counter
		// sets empty info.
		if (mItemCount > 0 && mCurrentItemCounter >= 0){	    		
	    	mNotificationBuilder.setContentInfo(mCurrentItemCounter + "/" + mItemCount);
	    	
		} else {
			mNotificationBuilder.setContentInfo("");
		}
    	
    	
    	
	}

	@Override
	protected void setLatestEventInfo(CharSequence contentTitle, CharSequence contentText, PendingIntent contentIntent) {

		if (AppConfig.DEBUG){
			Log.d("CLONEPHONE_SRV", TAG+ "setLatestEventInfo " + "contentTitle" + contentTitle + "contentText" + contentText);
		}
		
		// Applies all five values together, including the current inherited progress, so the bar
		// stays in step with the new title and text; the ticker reuses the content text.
		if(mNotificationBuilder != null){
			mNotificationBuilder.setTicker(contentText);
			mNotificationBuilder.setProgress(mProgressTotal, mCurrentProgressValue, mbIndeterminate);
			mNotificationBuilder.setContentTitle(contentTitle);
			mNotificationBuilder.setContentText(contentText);
			mNotificationBuilder.setContentIntent(contentIntent);
		}
		else {
			if (AppConfig.DEBUG){
				Log.e("CLONEPHONE_SRV", TAG+"updateDisplayText mNmView NULL");
		    }
		}
		
	}
	
	@Override 	
	protected void showNotification(int iResIcon, CharSequence tickerTxt, CharSequence displayTxt) {		
		
		if (AppConfig.DEBUG){
			Log.d("CLONEPHONE_SRV", TAG+"showNotification " + displayTxt);
	    }
		
		if(mNotificationBuilder != null){
			
			// An icon id of 0 or less keeps the small icon already set.
			if(iResIcon > 0){
				mNotificationBuilder.setSmallIcon(iResIcon);
			}
			
			mNotificationBuilder.setTicker(tickerTxt);
			mNotificationBuilder.setContentText(displayTxt);
			
		} else {
			if (AppConfig.DEBUG){
				Log.e("CLONEPHONE_SRV", TAG+"updateDisplayText mNmView NULL");
		    }
		}

	}
	
	@Override
	public Notification getNotification(){
		
		// Builds from the builder's current state, so call it after all updates and post the
		// result.
		return mNotificationBuilder.getNotification();
		
	}

	@Override
	public void setTime(long a_Time) {
		
		mNotificationBuilder.setWhen(a_Time);
		
	}

	@Override
	public void addFlags(int a_Flag) {
		
		// Compares for equality, so a value combining both flags with OR, or any other flag,
		// changes nothing.
		if(a_Flag == Notification.FLAG_ONGOING_EVENT){
			mNotificationBuilder.setOngoing(true);
		}
		else if(a_Flag == Notification.FLAG_AUTO_CANCEL){
			mNotificationBuilder.setAutoCancel(true);
		}
		
	}

}
