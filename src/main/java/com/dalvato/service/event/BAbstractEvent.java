package com.dalvato.service.event;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;

import java.util.ArrayList;

/**
 * Abstract events.
 *
 */
public abstract class BAbstractEvent {

	private static final String TAG = "BAbstractEvent - ";

	/**
	 * Milliseconds each observer worker sleeps per queued change, so a burst of notifications is
	 * grouped into one refresh instead of one per change.
	 */
	protected static final long REFRESH_DELAY_AFTER_NOTIFICATION = 5000;

	protected Context mContext = null;

	/** Content observer to enable listening of change. */
	protected ChangeObserver mEventObserver = null;
	protected boolean mEventObserverRegistered = false;

	protected CheckDeletedEventObserver mCheckDeletedEventObserver = null;
	protected boolean mCheckDeletedEventObserverRegistered = false;

	protected BEventsManager.INewEvent mIManager = null;

	protected boolean mNormalizedMsisdnOnly = false;

	protected boolean mCheckItemDeleted = false;

	/** obj to access contact infos */
	protected ContactAccess mContactAccess = null;

	/** List of filtered originator to refresh */
	protected ArrayList<String> mArrayListOriginatorFilter = null;

	public BAbstractEvent(Context a_Context) {
		mContext = a_Context;

		mContactAccess = ContactAccessFactory.create(a_Context);
	}

	/**
	 * The filter is split on ';', so "123;456" gives two originators that filterItem matches
	 * exactly. A string of only separators splits to an empty array and leaves the filter null.
	 * Observers are only created here; subclasses register them in open().
	 */
	public BAbstractEvent(Context a_Context, BEventsManager.INewEvent a_Manager, boolean a_bObserver, boolean bNormalizedMsisdnOnly, boolean a_CheckItemDeleted, String a_ArrayListOriginatorFilter)
	{
		mContext = a_Context;
		mIManager = a_Manager;

		mNormalizedMsisdnOnly = bNormalizedMsisdnOnly;
		mCheckItemDeleted = a_CheckItemDeleted;

		// set filter
		if (!TextUtils.isEmpty(a_ArrayListOriginatorFilter)) {
			String[] eventOriginator = a_ArrayListOriginatorFilter.split(";");
			if ((eventOriginator != null) && (eventOriginator.length > 0)) {
				mArrayListOriginatorFilter = new ArrayList<String>(eventOriginator.length);

				for (int i = 0 ; i < eventOriginator.length ; ++i) {
					mArrayListOriginatorFilter.add(eventOriginator[i]);
				}
			}
		}

		// The deletion observer is created only when both observing and deletion checks are
		// requested.
		if (a_bObserver) {
			mEventObserver = new ChangeObserver();

			if (mCheckItemDeleted) {
				mCheckDeletedEventObserver = new CheckDeletedEventObserver();
			}

		}

		mContactAccess = ContactAccessFactory.create(a_Context);
	}

	public void open(String a_PreferredName) {
	}

	public void open(long a_StartDate, boolean a_Older) {
	}

	/**
	 * Unregister and release the observers.
	 */
	public void close() {

		// Unregister only what the flags say was registered, then null each observer, so a second
		// close() does nothing.
		if (mEventObserver != null) {
			if ( mEventObserverRegistered) {
				mContext.getContentResolver().unregisterContentObserver( mEventObserver );
				mEventObserverRegistered = false;
			}
			mEventObserver = null;
		}
		if (mCheckDeletedEventObserver != null) {
			if ( mCheckDeletedEventObserverRegistered) {
				mContext.getContentResolver().unregisterContentObserver( mCheckDeletedEventObserver );
				mCheckDeletedEventObserverRegistered = false;
			}
			mCheckDeletedEventObserver = null;
		}
	}

	/**
	 * Settings are stored under the manager's preferred name. Without a manager nothing is saved
	 * and an error is logged.
	 */
	public void saveSettings() {
		if ( AppConfig.DEBUG )
			Log.d("CLONEPHONE_SRV", TAG + "saveSettings" );

	    if ( mIManager != null) {
	        saveSettings(mIManager.getPreferredName());
	    }
	    else {
            Log.e("CLONEPHONE_SRV", TAG + "saveSettings getManageNewEvent NULL" );
	    }
	}

	/**
	 * Method to check if the item could be filter.
	 * @param   a_Msisdn originator of the item
	 * @return  true, if the item could be filter
	 */
	protected boolean filterItem(String a_Msisdn) {
		// True only for a non-empty originator found exactly in the filter list. With no filter,
		// every item passes.
		if (!TextUtils.isEmpty(a_Msisdn)) {
			if ((mArrayListOriginatorFilter != null) && (!mArrayListOriginatorFilter.isEmpty())) {
				if ( AppConfig.DEBUG )
					Log.d("CLONEPHONE_SRV", TAG + "filterItem a_Msisdn" + a_Msisdn );

				if (mArrayListOriginatorFilter.contains(a_Msisdn)) {
					if ( AppConfig.DEBUG )
						Log.d("CLONEPHONE_SRV", TAG + "filterItem TRUE");

					return true;
				}
			}
		}

		return false;
	}


	/**
	 * Listen on the changes of the observed events
	 */
	private class ChangeObserver extends ContentObserver implements Runnable {

		/** current waiting event */
		private int mCptEvent = 0;

		/** is child engaged or not */
		private boolean mWaiting = false;

		/** cancel treatment flag */
		private boolean mCancelEvent = false;


		/**
		 * Constructor
		 */
		public ChangeObserver() {
			// ContentObserver delivers onChange through this Handler, so it runs on the
			// constructing thread's Looper; that thread must have one.
			super( new Handler() );
		}

		@Override
		public boolean deliverSelfNotifications() {
			return false;
		}

		@Override
		public void onChange(boolean selfChange) {
			if ( AppConfig.DEBUG ) {
				Log.v("CLONEPHONE_SRV", TAG + "onChange");
			}
    		launchWithDelay();
		}

	    /**
	     * Method to trigger the event with delay
	     */
	    private void launchWithDelay() {

			// reinit the flag of stopping mechanism
	    	mCancelEvent = false;

	        // mCptEvent counts the sleeps still pending. The first change starts a worker with 1,
	        // and changes during its wait add at most one more (cap 2), so a burst extends the
	        // wait by one delay at most.
	        if (mWaiting) {
	        	// at most two delays are queued, further events wait for the running refresh
	        	if (mCptEvent < 2) {
	        		mCptEvent++;
	        		if ( AppConfig.DEBUG )
						Log.v("CLONEPHONE_SRV", TAG + "launchWithDelay, add a delay");
	        	}
	        	else {
	        		if ( AppConfig.DEBUG )
						Log.v("CLONEPHONE_SRV", TAG + "launchWithDelay, we wait for a sync");
	        	}
	        }
	        else {
	            mCptEvent = 1;

	            mWaiting = true;

            	// The refresh runs off the notifying thread at minimum priority. mWaiting stays
            	// true until run() ends, so later changes add to the counter instead of starting
            	// another worker.
            	Thread oThread = new Thread( this, "refreshEvent" );
            	oThread.setPriority( Thread.MIN_PRIORITY );
            	oThread.start();
	        }
	    }

		@Override
		public void run() {

			if ( AppConfig.DEBUG )
				Log.v("CLONEPHONE_SRV", TAG + "launchWithDelay.run, cptEvent = " + mCptEvent);

            // Each pass sleeps one REFRESH_DELAY_AFTER_NOTIFICATION and consumes one count; two
            // queued counts mean about 10 s before the refresh.
            while (!mCancelEvent && mCptEvent > 0) {
				// The refresh of events is activated after a delay of a few seconds,
				// so that several notifications are grouped in one refresh.
                try {
                    Thread.sleep( REFRESH_DELAY_AFTER_NOTIFICATION );
                }
                catch (Exception ex) {
                    Log.e("CLONEPHONE_SRV", TAG + "launchWithDelay.run, exception = " + ex);
                }

                mCptEvent--;

                if ( AppConfig.DEBUG )
    				Log.v("CLONEPHONE_SRV", TAG + "launchWithDelay.run, cptEvent = " + mCptEvent);
            }

            // One refresh covers all grouped changes. Settings are then saved so the advanced
            // last-refresh date persists.
            int newEvents = refreshEvent(mContext, false);
			// save the settings
            saveSettings();

            // reinit of counters
            mCancelEvent = false;
            mCptEvent = 0;
            mWaiting = false;

            if ( AppConfig.DEBUG )
				Log.v("CLONEPHONE_SRV", TAG + "refresh events, count = " + newEvents);

            // The UI is updated only when the refresh reported new events.
            if ((newEvents > 0) && (mIManager != null)) {
                mIManager.updateUI();
            }
		}
	}

	/**
	 * Listen on the deleted items
	 */
	private class CheckDeletedEventObserver extends ContentObserver implements Runnable {

		/** current waiting event */
		private int mCptEvent = 0;

		/** is child engaged or not */
		private boolean mWaiting = false;

		/** cancel treatment flag */
		private boolean mCancelEvent = false;


		/**
		 * Constructor
		 */
		public CheckDeletedEventObserver() {
			super( new Handler() );
		}

		@Override
		public boolean deliverSelfNotifications() {
			return false;
		}

		@Override
		public void onChange(boolean selfChange) {
			if ( AppConfig.DEBUG ) {
				Log.v("CLONEPHONE_SRV", TAG + " CheckDeletedEventObserver onChange");
			}
    		launchWithDelay();
		}

	    /**
	     * Method to trigger the event with delay
	     */
	    private void launchWithDelay() {
	    	// reinit the flag of stopping mechanism
	    	mCancelEvent = false;

	        if (mWaiting) {
	        	// at most two delays are queued, further events wait for the running refresh
	        	if (mCptEvent < 2) {
	        		mCptEvent++;
	        		if ( AppConfig.DEBUG )
						Log.v("CLONEPHONE_SRV", TAG + "launchWithDelay, add a delay");
	        	}
	        	else {
	        		if ( AppConfig.DEBUG )
						Log.v("CLONEPHONE_SRV", TAG + "launchWithDelay, we wait for a sync");
	        	}
	        }
	        else {
	            mCptEvent = 1;

	            mWaiting = true;

            	Thread oThread = new Thread( this, "refreshEvent" );
            	oThread.setPriority( Thread.MIN_PRIORITY );
            	oThread.start();
	        }
	    }

		@Override
		public void run() {

			if ( AppConfig.DEBUG )
				Log.v("CLONEPHONE_SRV", TAG + "CheckDeletedItemObserver.run, cptEvent");

			// Runs the deletion check at once, with none of the delay loop ChangeObserver uses.
			checkDeletedItems();
		}
	}

    /**
     * Listener to get progression of event import
     */
    public static interface IEventImportObserver {

        /**
         * BEventCalls passes the cursor row count to onImportStart and calls onProgress(1) once
         * per imported row.
         */
        public abstract void onImportStart( int a_Count );

        public abstract void onProgress( int a_Progress );

        public abstract void onImportEnd();
    }

	protected abstract void saveSettings(String a_PreferredName);

	/**
	 * Returns the number of events created; a positive result makes ChangeObserver call updateUI.
	 */
	protected abstract int refreshEvent(Context a_Context, boolean bInitialProcess);

	protected abstract void checkDeletedItems();
}
