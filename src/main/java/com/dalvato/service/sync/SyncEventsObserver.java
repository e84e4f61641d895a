/*
 * Keeps a flag telling whether database 64 should be backed up on change, and starts a sync of
 * that database when the flag is on. haveToObserverEventDB derives the flag from the Settings
 * preferences backupmode and dbsatchanges. It runs first in onCreate, then each time the receiver
 * registered there gets the set-schedule or set-observer broadcast; the suspend broadcast turns
 * the flag off. The static helpers edit the dbsatchanges bit mask and send those broadcasts, so
 * other components change the observer's state without holding a reference to it.
 */
package com.dalvato.service.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactHandle;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.event.BEventsManager;
import com.dalvato.tools.PreferencesManager;

import java.util.Map;

/**
 * Events observer.
 * When activated, it starts a backup sync of database 64 on each event.
 *
 */
public class SyncEventsObserver extends BEventsManager implements BEventsManager.INewEvent
{
    private static final String ACTION_SET_OBSERVER = "uk.co.ee.clonephone.service.sync.SyncEventsObserver.setSmsObsever";
    public final static String ACTION_SET_SCHEDULE = "uk.co.ee.clonephone.service.sync.SyncEventsObserver.setschedule";
    private static final String ACTION_SUSPEND_OBSERVER = "uk.co.ee.clonephone.service.sync.SyncEventsObserver.suspendSmsObsever";

    public final static String PARAM_START_SYNC = "startsync";

    public final static String PREFS_NAME = SyncEventsObserver.class.getName();
    private final static String TAG = SyncEventsObserver.class.getName() + " - ";
    private IntentFilter mIntentFilter;
    /**
     * Registered in onCreate and unregistered in onDestroy; null means it is not registered.
     */
    private ActivationObserver mObserver;
    /**
     * Whether updateUI may start a sync; written by onCreate and by ActivationObserver.
     */
    private boolean mActivated;
    private boolean mIsSet;
    // -----------------------------------------------------------
    // BEventsManager overridden methods
    public BEventsManager.INewEvent getManageNewEvent()
    {
	// The manager itself receives the new-event callbacks declared by INewEvent.
	return this;
    }

    @Override
    public void onCreate(IServiceManager serviceManager, ServiceParserConfig.TServiceParameters xmlParams, Map shareObjects)
    {
	if (AppConfig.DEBUG)
	    Log.d("CLONEPHONE_SRV", TAG+"onCreate");

	// Always call the superclass first
	super.onCreate(serviceManager, xmlParams, shareObjects);
	mActivated = haveToObserverEventDB();
	mObserver = new ActivationObserver();
	mIntentFilter = new IntentFilter(ACTION_SET_SCHEDULE);
	mIntentFilter.addAction(ACTION_SET_OBSERVER);
	mIntentFilter.addAction(ACTION_SUSPEND_OBSERVER);
	// Only senders holding the internal-broadcast permission reach this receiver.
	mContext.registerReceiver(mObserver, mIntentFilter, AppConfig.PERMISSION_INTERNAL_BROADCAST, null);

	// Backup mode 5 is the only mode in which haveToObserverEventDB can return true.
	if(PreferencesManager.getInt(mContext, "Settings", "backupmode", 1) == 5 )
	{
	    int dbId = PreferencesManager.getInt(mContext, "Settings", "dbsatchanges", 0);
	    boolean a_bFirstUse = PreferencesManager.getBoolean(mContext, "Settings", "firstLaunch", true);
	    if(a_bFirstUse && mIsSet)
	    {
		dbId |= 0x40;
		PreferencesManager.setInt(mContext, "Settings", "dbsatchanges", dbId);
	    }
	}

    }

    @Override
    public void onDestroy()
    {
	// Nulling the receiver after unregistering keeps a second onDestroy call from unregistering it
	// again, which Android rejects with an exception.
	if(mObserver!=null)
	{
	    mContext.unregisterReceiver(mObserver);
	    mObserver = null;
	}
	super.onDestroy();
    }
    // -----------------------------------------------------------
    // Body

    protected boolean haveToObserverEventDB()
    {
	int a_iSyncBackupMode = PreferencesManager.getInt(mContext, "Settings", "backupmode", 1);
	int a_dbsAtChange = PreferencesManager.getInt(mContext, "Settings", "dbsatchanges", -1);
	// True only in backup mode 5, and only when the mask is -1 or has database 64 (bit 0x40) set;
	// a missing key is read as -1 here, so it counts as activated. Example: mode 5 with mask 0x41
	// gives true, while mask 0x01 gives false.
	return (a_iSyncBackupMode == 5 && (a_dbsAtChange == -1 || (a_dbsAtChange & 0x40 ) > 0));
    }

    /**
     * The start-sync extra makes the receiver call updateUI right after recomputing the flag; the
     * overload without the extra only recomputes it.
     */
    public static void setObserver(Context a_Context, boolean a_bStartSync)
    {
	Intent i = new Intent(ACTION_SET_OBSERVER);
	a_Context.sendBroadcast(i.putExtra(PARAM_START_SYNC, a_bStartSync));
    }

    public static void setObserver(Context a_Context)
    {
	Intent i = new Intent(ACTION_SET_OBSERVER);
	a_Context.sendBroadcast(i);
    }

    /**
     * The receiver clears the flag on this action whatever the preferences say; it does not read
     * the start-sync extra.
     */
    public static void unsetObserver(Context a_Context)
    {
	Intent i = new Intent(ACTION_SUSPEND_OBSERVER);
	a_Context.sendBroadcast(i);
    }

    public static void unsetObserver(Context a_Context, boolean a_bStartSync)
    {
	Intent i = new Intent(ACTION_SUSPEND_OBSERVER);
	a_Context.sendBroadcast(i.putExtra(PARAM_START_SYNC, a_bStartSync));
    }

    public static void setSyncAtChange(Context a_Context)
    {
	setSyncAtChange(a_Context, false);
    }

    /**
     * 64 is the same 0x40 bit that haveToObserverEventDB tests, so the mask is written before the
     * broadcast makes the receiver re-read it.
     */
    public static void setSyncAtChange(Context a_Context, boolean a_bStartSync)
    {
	setDbAtChange(a_Context, 64);
	setObserver(a_Context, a_bStartSync);
    }

    public static void unsetSyncAtChange(Context a_Context)
    {
	unsetSyncAtChange(a_Context, false);
    }

    public static void unsetSyncAtChange(Context a_Context, boolean a_bStartSync)
    {
	unsetDbAtChange(a_Context, 64);
	unsetObserver(a_Context, a_bStartSync);
    }

    public static void setDbAtChange(Context a_Context, int a_dbId)
    {
	int dbId = PreferencesManager.getInt(a_Context, "Settings", "dbsatchanges", 0);
	// A mask of -1 is left untouched, and nothing is written when every requested bit is already
	// set; a missing key starts from 0 here. Example: 0x01 with a_dbId 64 becomes 0x41.
	if(dbId != -1 && (dbId & a_dbId) != a_dbId)
	{
	    dbId |= a_dbId;
	    PreferencesManager.setInt(a_Context, "Settings", "dbsatchanges", dbId);
	}
    }

    public static void unsetDbAtChange(Context a_Context, int a_dbId)
    {
	int dbId = PreferencesManager.getInt(a_Context, "Settings", "dbsatchanges", 0);
	// Bits are cleared only when all of them are set, and -1 is never changed. Example: 0x41 with
	// a_dbId 64 becomes 0x01, while 0x01 stays as it is.
	if(dbId != -1 && (dbId & a_dbId) == a_dbId)
	{
	    dbId &= ~a_dbId;
	    PreferencesManager.setInt(a_Context, "Settings", "dbsatchanges", dbId);
	}
    }
    // -----------------------------------------------------------
    // INewEvent implementation

    public class ActivationObserver extends BroadcastReceiver
    {
	@Override
	public void onReceive(Context context, Intent intent)
	{
	    if(AppConfig.DEBUG)
		Log.v("CLONEPHONE_SRV", TAG + "ActivationObserver::onReceive " + intent.getAction());
	    // Actions are compared ignoring case; set-schedule only recomputes the flag.
	    if(intent.getAction().equalsIgnoreCase(ACTION_SET_SCHEDULE))
		mActivated = haveToObserverEventDB();
	    else if(intent.getAction().equalsIgnoreCase(ACTION_SET_OBSERVER))
	    {
		mActivated = haveToObserverEventDB();
		if(intent.getBooleanExtra(PARAM_START_SYNC, false))
		{
		    updateUI();
		}
	    }
	    else if(intent.getAction().equalsIgnoreCase(ACTION_SUSPEND_OBSERVER))
	    {
		mActivated = false;
	    }
	}
    }
    public void updateUI()
    {
	// Requests a sync of database 64 alone, with retry disallowed and RestartSyncAtEnd set;
	// nothing is sent while the flag is off.
	if(mActivated)
	{
	    SyncIntent i = SyncCoreServices.createStartSyncIntent();
	    i.setSyncParameter("synccmd", 1);
	    i.setSyncParameter("databases", new int[]{64});
	    i.setSyncParameter("syncmaintype", "sync");
	    i.setSyncParameter("synctype", 2);
	    i.setSyncParameter("retryallowed", false);
	    i.setSyncParameter("stopifnochange", false);
	    i.setSyncParameter("RestartSyncAtEnd", true);
	    SyncCoreServices.startSync(mContext, i);
	}
    }
    public void manageIncomingProcess(ContactHandle contactIds, String msisdn)
    {

    }

    public void increaseNumberofConversation(ContactHandle contactIds)
    {
    }

    @Override
    public String getPreferredName()
    {
	// The class name, also exposed as PREFS_NAME.
	return PREFS_NAME;
    }

    @Override
    public void onImportInbox(int count)
    {

    }

    @Override
    public void onImportSent(int count)
    {


    }

    @Override
    public void onImportStart(int count)
    {


    }

    @Override
    public void onImportStep()
    {

    }

    @Override
    public void onProgress(int percent)
    {

    }
}
