package com.dalvato.service.sync;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.impl.BatteryExManager;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.sync.client.connector.BConnectorFactory;
import com.dalvato.sync.client.connector.TConnectorParameters;
import com.dalvato.sync.client.engine.engineclient.BLastSyncInfos;
import com.dalvato.sync.client.engine.engineclient.IConnectorFactory;
import com.dalvato.sync.client.engine.engineclient.SyncLauncher;
import com.dalvato.sync.client.launcher.BSyncLauncher;
import com.dalvato.sync.client.provider.Sync;
import com.dalvato.tools.PreferencesManager;

import uk.co.ee.clonephone.R;

/**
 * Sync manager handle the sync operation.
 */
public class SyncManager extends BAbstractServiceComponent implements BSyncLauncher.ISyncLauncherEvent, BatteryExManager.BatteryEventListener {

    /**
     * If true, the device identification process will send MSISDN number.
     */
    protected static boolean AUTH_MSISDN = false;

	/**
	 * SiteMinder authentication status.
	 * When it is set, a wifi authentication is requested on a
	 * "not wifi network" sync result even outside a wifi network.
	 */
	protected boolean _SiteMinderAuthEnabled = false;

    /**
     * Connector factory used for synchronization.
     */
    protected IConnectorFactory mConnectorFactory;

    /**
     * If true, sync errors are notified to the user.
     */
    protected boolean mNotifyUserOnSyncError;

    /**
     * Application context.
     */
    protected Context mContext;

    /**
     * Parameters of the sync in progress.
     * They are kept when the sync is interrupted.
     */
    protected TSyncParam mOngoingSyncParam;

    /**
     * Acquire a wake lock to prevent the phone from sleeping during the Sync operation.
     */
    protected PowerManager.WakeLock mWakeLock;

    /**
     * Size of the last operations list, given to the sync launcher.
     */
    protected int mLastOperationsListSize = 0;

    /**
     * The wifi lock keeps the wifi connection active during the sync.
     */
    protected WifiManager.WifiLock mWifiLock;

    /**
     * Cleared on every exit from launchSync.
     */
    protected boolean mSyncStarted;

    protected boolean mShowSyncTerminatedNotification;

    /**
     * Object to lauch, cancel and retrieve information of the sync.
     */
    protected BSyncLauncher mRemoteSyncManager;

    /**
     * Read when the sync returns: if set, the sync is treated as interrupted.
     */
    private boolean mSyncStopping;
    private boolean mRefreshMediaReceived;

    private boolean mLight;

    /**
     * Created when the manager is constructed, so posted events run on that thread's looper.
     */
    private final Handler mHandler = new Handler();
    private ManageEventThread mManageEventThread = new ManageEventThread();

    private boolean syncNotifUI(boolean[] a_SyncNotifsUI) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", "SyncManager - syncNotifUIState ");
        }
        if (a_SyncNotifsUI != null && a_SyncNotifsUI.length > 0) {
            for (int i = 0; i < a_SyncNotifsUI.length; i++) {
                if (a_SyncNotifsUI[i] == false) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Launch a synchronization.
     * When the sync is done, the "syncterminated" intent is broadcast
     * with the result code, the synchronized databases and their results.
     */
    protected int launchSync(TSyncParam a_SyncParam) {

        // Returned unchanged if an exception is thrown before startSync returns.
        int retCode = -1;
        boolean operationSuccess = false;

        try {
            // reset the sync interrupted flag.
            PreferencesManager.setInt(this.mContext, "Settings", "syncinterrupted", 0);

            // Set the HTTP header of the sync
            setHttpHeader(a_SyncParam);

            // Get the lock to prevent the phone from falling asleep
            // during synchronization.
            if (AppConfig.DEBUG) {
                Log.v("CLONEPHONE_SRV", "SyncManager - launchSync Acquire WakeLock " + mWakeLock.toString());
            }
            // Both locks are held for the whole sync and released in the finally block.
            mWakeLock.acquire();

            if (AppConfig.DEBUG) {
                Log.v("CLONEPHONE_SRV", "SyncManager - launchSync Acquire WifiLock " + mWifiLock.toString());
            }
            mWifiLock.acquire();

            // set the observers off during sync.
            // This is to avoid infinite synchronization.
            for (int i = 0; i < a_SyncParam.DbIds.length; i++) {
                switch (a_SyncParam.DbIds[i]) {
                    case 2: SyncContactObserver.unsetObserver(this.mContext); break;
                    case 64: SyncEventsObserver.unsetObserver(this.mContext); break;
                    case 2048: SyncCalendarObserver.unsetObserver(this.mContext); break;
                    case 4096:
                    case 8192:
                    case 524288:
                    case 8388608:
                        this.mRefreshMediaReceived = false;
                        SyncMediaObserver.unsetObserver(this.mContext);
                        break;
                    default: break;
                }
            }

            if (AppConfig.DEBUG) {
                Log.v("CLONEPHONE_SRV", "SyncManager - startSync - multi databases");
            }

            // Kept only when the sync is interrupted (see below), so that it can be resumed;
            // cleared on every other result.
            mOngoingSyncParam = a_SyncParam;
            retCode = startSync(a_SyncParam);

            // A stop request counts as an interruption whatever code the launcher returned.
            boolean syncInterrupted = (retCode == 8196
                    || retCode == 8233
                    || mSyncStopping);

            // Returning here still runs the finally block, so both locks are released and
            // mSyncStarted is cleared, but the observers are not registered again.
            if (mContext == null) { // In test context, mContext is sometimes redefined to null
                mSyncStarted = false;
                return retCode;
            }

            // Save the sync interruption and if we have to sync media
            if (syncInterrupted) {
                PreferencesManager.setInt(this.mContext, "Settings", "syncinterrupted", 1);
                PreferencesManager.setBoolean(this.mContext, "Settings", "syncHasMediaDb", this.hasMediaDb(a_SyncParam.DbIds));
            } else {
                // Reset synchronized content that has synchronized
                mOngoingSyncParam = null;
            }

            // A missing connection outside a wifi network is handled as a bad authentication
            if (retCode == 8206 && !PhoneStateManager.isWifiNetWork(mContext)) {
                    // A missing connection off wifi is turned into a bad authentication, so it
                    // takes the 8209 branch below, and the blacklist handling for 8206 further
                    // down is reached only on a wifi network.
                    retCode = 8209;
            }

            // With AUTH_MSISDN set, this branch is skipped and 8209 falls through to the generic
            // error notification.
            if (retCode == 8209 && !AUTH_MSISDN) { // do not treat a bad authentication if we have sent full MSISDN
                // 1/ If the sync engine is based on a generic sync adapter, then it must pop out an error notification.
                // 2/ If the sync engine is based on a specific sync application, then
                //    if the login activity is used -> notification
                if (TextUtils.isEmpty(AppConfig.SYNC_ACCOUNT_TYPE) || AppConfig.SYNC_ADAPTER_LOGIN_ACTIVITY)
                {
                    if (mNotifyUserOnSyncError) {
                        showSyncCompleteErrorNotification("uk.co.ee.clonephone.service.sync.SyncManager.EDIT_LOGIN", null, mContext.getString(R.string.message_authentification_failed), retCode, false, -1);
                    }
                }
                // A bad authentication forces backup mode 1 and turns the reminder on; 8208 below
                // does the same with the reminder off.
                if (PreferencesManager.getInt(this.mContext, "Settings", "backupmode", 1) != 1) {
                    PreferencesManager.setInt(this.mContext, "Settings", "backupmode", 1);
                    PreferencesManager.setBoolean(this.mContext, "Settings", "reminder", true);
                }
            } else if(retCode == 8223) {
                // Reset the first launch flag so that the user
                // is asked to log in again.
                PreferencesManager.setBoolean(this.mContext, "Settings", "firstLaunch", true);
                // Do not display the reminder.
                PreferencesManager.setBoolean(this.mContext, "Settings", "reminder", false);
                PreferencesManager.setInt(this.mContext, "Settings", "backupmode", 1);

            } else if (retCode == 8229) {
                Intent msgIntent = new Intent("uk.co.ee.clonephone.service.sync.SyncManager.VIEW_MESSAGE_TOKEN_EXPIRED");
                msgIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(msgIntent);
            }

            // Observers are registered again for every synchronized database, whatever the result,
            // before the schedule is reset.
            for (int i = 0; i < a_SyncParam.DbIds.length; i++) {
                switch (a_SyncParam.DbIds[i]) {
                    case 2: SyncContactObserver.setObserver(this.mContext); break;
                    case 64: SyncEventsObserver.setObserver(this.mContext); break;
                    case 2048: SyncCalendarObserver.setObserver(this.mContext); break;
                    case 4096:
                    case 8192:
                    case 524288:
                    case 8388608:
                        // mRefreshMediaReceived was cleared before the sync, so the media observer
                        // is registered again only if it is still false.
                        if (!mRefreshMediaReceived) {
                            SyncMediaObserver.setObserver(this.mContext);
                        }
                        break;
                    default: break;
                }
            }

            SyncScheduleManager.resetSchedule(this.mContext, false);

            if (retCode == 0) {
                operationSuccess = true;
                BLastSyncInfos lastSyncInfos = mRemoteSyncManager.getSyncInfos().getLastSyncInfos();
                // A 0 from startSync is replaced by the launcher's last sync error, so every
                // branch below tests that error; operationSuccess stays true even when it is
                // nonzero, and "syncok" therefore reflects only the startSync result.
                retCode = lastSyncInfos.getLastSyncError();
            }

            // Handle the sync result
            if (retCode == 8206) {
                enableAutoSync(false, false);
                SyncAppStatusManager.setBlacklistedStatus(mContext);
            } else if (retCode == 8221) {
                    enableAutoSync(false, false);
                    SyncAppStatusManager.reset(mContext);
            } else if (retCode == 8210) {
                if (AppConfig.DEBUG) {
                    Log.v("CLONEPHONE_SRV", "SyncManager - launchSync - UNKNOWN_DEVICE disable auto sync");
                }

                 // set the enable clone sync flag to false so that sync is no more
                 // performed in background.
                 enableAutoSync(false, true);
            } else if (retCode == 8215) {
                enableAutoSync(false, true);
                // Notify that a new version is available.
                setNewVersionAvailable(2);
            } else if (retCode == 8220) {
                // ignore
            } else if (retCode == 8208) {
                 if (PreferencesManager.getInt(this.mContext, "Settings", "backupmode", 1) != 1 ) {
                    PreferencesManager.setInt(this.mContext, "Settings", "backupmode", 1);
                    PreferencesManager.setBoolean(this.mContext, "Settings", "reminder", false);

                 }
            } else if (retCode == 8212) {
                // end of sync because client database full
                // We just display a notification.
               showSimpleNotification(mContext.getString(R.string.notification_database_client_full),
                       8212, "uk.co.ee.clonephone.service.sync.SyncManager.ACTION_NOTIFICATION_SYNC_RESULT");
            } else if (retCode == 8224) {
                showSimpleNotification(mContext.getString(R.string.notification_database_server_full),
                        mContext.getString(R.string.notification_clone_suspended), 8224, "uk.co.ee.clonephone.service.sync.SyncManager.ACTION_NOTIFICATION_SYNC_RESULT", false);
            }
            else if (retCode == 8237) {
                // ignore
            } else if (retCode == 8236) {
                // ignore
            } else if (retCode == 8240) {
                // ignore
            } else {
                // The generic error notification is not shown for 8241, for 0 or 8214, nor for
                // 8209 unless AUTH_MSISDN is set, since the bad authentication is handled above.
                if (retCode != 8241 && (retCode != 8209 || AUTH_MSISDN)
                        && retCode != 0
                        && retCode != 8214
                        && mNotifyUserOnSyncError) {
                    showSyncCompleteErrorNotification("uk.co.ee.clonephone.service.sync.SyncManager.VIEW_HISTORY", null, mContext.getString(R.string.sync_generic_error_notification), retCode, false, -1);
                }
            }


            if (AppConfig.DEBUG) {
                String result = null;

                switch (retCode) {
                    case 0:
                        result = "success";
                        break;

                    case 8225:
                        result = "failure (partial sync)";
                        break;

                    case 8197:
                        result = "failure (sync stopped)";
                        break;

                    case 8214:
                        result = "success (no change)";
                        break;

                    default:
                        result = "failure";
                        break;
                }

                Log.i("CLONEPHONE_SRV", "SyncManager - startSync - sync finished with " + result + " - retCode : " + retCode);
            }

            // For 8230 on wifi, or with SiteMinder enabled, a wifi authentication request is
            // broadcast instead of "syncterminated", so listeners of the result get no broadcast
            // for that sync.
            if ((retCode == 8230)
                    && (PhoneStateManager.isWifiNetWork(mContext) || _SiteMinderAuthEnabled)) {
                mContext.sendBroadcast(new Intent("uk.co.ee.clonephone.service.sync.SyncManager.wifiauthrequested").setPackage(mContext.getPackageName()).putExtra("source", 0).putExtra("cookies", a_SyncParam.Cookie));
            } else {
                BLastSyncInfos lastSyncInfos = mRemoteSyncManager.getSyncInfos().getLastSyncInfos();
                // synclistdb and synclistresults are parallel: entry i of each refers to the same
                // database.
                int[] synclistdb = new int[lastSyncInfos.getNbDatabases()];
                int[] synclistresults = new int[synclistdb.length];
                for(int i = 0; i < synclistdb.length; i++)
                {
                    synclistdb[i] = lastSyncInfos.getDatabase(i).DbId;
                    synclistresults[i] = lastSyncInfos.getDatabase(i).LastError;
                }
                final Intent intent = new Intent("uk.co.ee.clonephone.service.sync.SyncManager.syncterminated")
                .putExtra("syncok", operationSuccess)
                .putExtra("synclistdb", synclistdb)
                .putExtra("synclistresults", synclistresults)
                .putExtra("syncretcode", retCode)
                .putExtra("syncdbs", a_SyncParam.DbIds)
                .putExtra("syncmodes", a_SyncParam.SyncModes)
                .putExtra("cookies", a_SyncParam.Cookie)
                .putExtra("synctype", a_SyncParam.SyncType)
                .putExtra("retryallowed", a_SyncParam.RetryAllowed);
                this.sendSyncBroadcast(intent);

                // if engine is based on a generic sync adapter
                if (!TextUtils.isEmpty(AppConfig.SYNC_ACCOUNT_TYPE)) {
                    if (AppConfig.DEBUG) {
                        Log.d("CLONEPHONE_SRV", "SyncManager - launchSync: sending SYNC_RESULT intent with code " + retCode);
                    }
                    // Sent only when a generic sync account type is configured.
                    sendSyncBroadcast(new Intent("uk.co.ee.clonephone.service.sync.SyncManager.SYNC_RESULT").putExtra("code", retCode));
                }
            }

        }
        catch (Exception ex) {
            Log.e("CLONEPHONE_SRV", "SyncManager - launchSync failed exception", ex);
        }
        finally {
                // Free the lock to prevent the phone from falling asleep during sync.
            if (mWakeLock != null) {
                if (AppConfig.DEBUG) {
                    Log.v("CLONEPHONE_SRV", "SyncManager - launchSync Release WakeLock " + mWakeLock.toString());
                }
                mWakeLock.release();
            }
            // Free the lock to prevent the Wifi connection from freezing during sync.
            if (mWifiLock != null) {
                if (AppConfig.DEBUG) {
                    Log.v("CLONEPHONE_SRV", "SyncManager - launchSync Release WifiLock " + mWifiLock.toString());
                }
                mWifiLock.release();
            }

            // The current sync info is cleared on every exit, including after an exception.
            if(mContext != null) {
                // Always clean CurrentSyncInfo
                mContext.getContentResolver().delete(Sync.CurrentSyncInf.CONTENT_URI, null, null);
                if (AppConfig.DEBUG) {
                    Log.v("CLONEPHONE_SRV", "SyncManager - deleteCurrentSyncInf");
                }
                SyncCoreServices.hideNotification(mContext, false);
            }

            mSyncStarted = false;
        }

        // Runs after the finally block; when startSync returned 0, retCode here is the launcher's
        // last sync error, so the success notification is shown only if that error is 0 or 8214.
        if (mContext != null && mShowSyncTerminatedNotification && 
        		(retCode == 0 ||
        		retCode == 8214)) {
            showSyncCompleteErrorNotification("uk.co.ee.clonephone.service.sync.SyncManager.ACTION_NOTIFICATION_SYNC_RESULT",
            		mContext.getText(R.string.sync_done_title).toString(),
            		mContext.getString(R.string.sync_done_message), 0, false, R.drawable.congratulations_tick);
        }

        return retCode;
    }

	/**
	 * Counts the pending changes of one database, building the connector parameters with the
	 * launcher's first-sync flag for that database.
	 */
	protected int getModificationNb(int a_dbId) {
	    int modificationNb = 0;
	    boolean twoWaysFirstSync = mRemoteSyncManager.getSyncInfos().isDatabaseFirstSync(a_dbId);
	    TConnectorParameters connectorParams = BConnectorFactory.newConnectorParameter(a_dbId, mContext, null,
	            twoWaysFirstSync, mConnectorFactory.getXmlParameters(a_dbId));

	    modificationNb = SyncLauncher.getNumberOfChanges(mContext, mConnectorFactory, connectorParams, a_dbId);
	    return modificationNb;
	}

    /**
     * Always returns 0, whatever stopSync(false) does.
     */
    protected int stopSync() {
        int rc = 0;
        
        stopSync(false);        

        return rc;
    }

    /**
     * This methods contains the basic steps to launch a sync synchronization.
     */
    protected int startSync(TSyncParam a_SyncParam)
    {
        int retCode;

        // Missing or empty database ids or sync modes give 8194 without starting the sync.
        if( (a_SyncParam.DbIds == null) || (a_SyncParam.DbIds.length == 0) )
        	retCode = 8194;
        else if ( (a_SyncParam.SyncModes == null) || (a_SyncParam.SyncModes.length == 0) )
        	retCode = 8194;
        else {
            // Set sync type into the sync launcher
        	setSyncType(mRemoteSyncManager,a_SyncParam.SyncModes, a_SyncParam.DbIds);

        	// Get connector's parameters.
        	Object[] conParameters = getConnectorParams(a_SyncParam);
        	
            String[][] guids = null;
            
            // If content has to be updated, guids are required
            if (a_SyncParam.SyncModes[0] == 2001 || a_SyncParam.SyncModes[0] == 2003) {
            	
           		guids = getGuids(a_SyncParam.DbIds, a_SyncParam.PhotoGuids, a_SyncParam.VideoGuids, a_SyncParam.MediaGuids);
           		// With all three guid lists null or empty the sync is skipped with -1, before
           		// notifications are hidden or the launcher is called.
           		if ((a_SyncParam.PhotoGuids == null || a_SyncParam.PhotoGuids.length == 0) &&
           			(a_SyncParam.VideoGuids == null || a_SyncParam.VideoGuids.length == 0) &&
           			(a_SyncParam.MediaGuids == null || a_SyncParam.MediaGuids.length == 0)) {
           			
           			if (AppConfig.DEBUG) Log.e("CLONEPHONE_SRV", "SyncManager - startSync - guids is null, won't sync");
           			return -1;
           		}
                
            }
            
            //clear all previous notifications
            this.hideSyncTerminatedNotification();

            // Perform sync.
            retCode = mRemoteSyncManager.startSync(
            		a_SyncParam.DbIds, 
            		a_SyncParam.SyncModes, 
            		conParameters, 
            		guids,
            		false,
            		a_SyncParam.StopIfNoChange,
            		a_SyncParam.Detach, 
            		mLight,
            		!a_SyncParam.Resume, // resume
            		!a_SyncParam.SuspendAllowed, // suspend
            		PhoneStateManager.getNetWorkType(mContext),
            		isWifiAuthByToken(), 
            		isProxyUsed(),
                    mLastOperationsListSize,
                    AUTH_MSISDN);
    
            // Save local time of the last upload
            saveLastFileUploadTime(a_SyncParam, retCode);
            
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE_SRV", "SyncManager - startSync - return " + retCode);
            }
            
            if (retCode == 8210) {
                Log.e("CLONEPHONE_SRV", "SyncManager - startSync failed - UNKNOWN_DEVICE");
            } else if (retCode == 8209) {
                Log.e("CLONEPHONE_SRV", "SyncManager - startSync failed - BAD_AUTHENTICATION");
            }

            // Only the most recently posted event runnable is removed; an event still queued from
            // this sync is dropped.
            mHandler.removeCallbacks(mManageEventThread);

            // A null context is reported as 8194 whatever the launcher returned.
            if (mContext == null) {
                retCode = 8194;
            }
            else
            {
            	SyncCoreServices.hideNotification(mContext, false);
            }
        }

        return retCode;
    }    
    
    private void saveLastFileUploadTime(TSyncParam a_SyncParam, int a_RetCode) {
    	
    	// Upload times are saved only on a 0 return, with one shared timestamp for photos and
    	// videos; only non-empty id lists update their key.
    	if (a_RetCode == 0) {
    			
    		final long now = System.currentTimeMillis(); 
    		
    		if (a_SyncParam.PhotoIds != null && a_SyncParam.PhotoIds.length > 0) {
    			PreferencesManager.setLong(
    					this.mContext,
    					"preflastsync",
    					"photo",
    					now);
    		}
    		
    		if (a_SyncParam.VideoIds != null && a_SyncParam.VideoIds.length > 0) {
    			PreferencesManager.setLong(
    					this.mContext,
    					"preflastsync",
    					"video",
    					now);
    		}
   		}
    	
    }
      
    /**
     * Always returns true; the event is handled asynchronously on mHandler.
     */
    @Override
    public boolean event(int a_nSyncState, int a_nDbId, String a_sParam, long a_lParam1, long a_lParam2, long a_lParam3, long a_lParam4) {
    	
        if (mHandler != null && mManageEventThread != null)
        {
            // The runnable is reused only after its last run has finished; while it is still
            // posted, a new instance is made so that the pending event's fields are not
            // overwritten before it runs.
            if (mManageEventThread.mFinished) {
                mManageEventThread.mFinished = false;
            }
            else {
                mManageEventThread = new ManageEventThread();
            }
            
            mManageEventThread.mnSyncState = a_nSyncState;
            mManageEventThread.mnDbId = a_nDbId;
            mManageEventThread.msParam = a_sParam;
            mManageEventThread.mlParam1 = a_lParam1;
            mManageEventThread.mlParam2 = a_lParam2;
            mManageEventThread.mlParam3 = a_lParam3;
            mManageEventThread.mlParam4 = a_lParam4;
            
            mHandler.post(mManageEventThread);
        }
        
        return true;
    }

    /**
     * A Runnable posted to mHandler, not a thread; it carries one event's arguments to eventThread
     * on the handler's looper.
     */
    private class ManageEventThread implements Runnable {

        long mlParam4;
        long mlParam3;
        long mlParam2;
        long mlParam1;
        String msParam;
        int mnDbId;
        int mnSyncState;
        boolean mFinished;
        
        @Override
        public void run() {
        	eventThread(mnSyncState, mnDbId, msParam, mlParam1, mlParam2, mlParam3, mlParam4);
        	// Set only after eventThread returns, so event() reuses this instance only once it has
        	// completed.
        	mFinished = true;
        }
    }

}
