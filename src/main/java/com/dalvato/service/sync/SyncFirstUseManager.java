/*
 * Handles first launch and SIM swaps by reacting to phone-state broadcasts and to a launch-mode
 * broadcast. On SIM ready it requests the application status, or a reset plus status after a swap.
 * The request is sent at once, or held as one pending action until the data network comes up. The
 * launch-mode broadcast reads mode flags on a worker thread and calls treatNextStep. Each call
 * runs one step, in order: delete account contacts, copy SIM contacts, disable auto sync, start
 * sync. The deletion and SIM-copy steps finish asynchronously and post NEXT_STEP to mStepHandler,
 * which calls treatNextStep again.
 */
package com.dalvato.service.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccountFactory;
import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.DeviceService;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.tools.BImportAbstract;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.tools.UIImportBroadcastReceiver;

import java.util.List;
import java.util.Map;

import uk.co.ee.clonephone.R;

/**
 * Manager that will handle settings when the application is launched for the first time.
 */
public class SyncFirstUseManager extends BAbstractServiceComponent implements BImportAbstract.IImportUIListener
{
    /** Broadcast Action: service mode launched */
    public final static String ACTION_LAUNCH_MODE = "uk.co.ee.clonephone.service.sync.SyncFirstUseManager.LAUNCH_MODE";
    /** Broadcast Action: Specific first use action to be stored*/
    public final static String ACTION_SYNC_FIRST_USE = "uk.co.ee.clonephone.service.sync.SyncFirstUseManager.SYNC_FIRST_USE";

    /**
     * Boolean extra names read from the launch-mode broadcast; each one sets the matching step
     * flag.
     */
    public final static String MODE_SIM_IMPORT = "simimport";
    public final static String MODE_DELETE_CONTACTS = "deletecontacts";
    public final static String MODE_LAUNCH_SYNC = "launchsync";
    public final static String MODE_DISABLE_AUTO_SYNC = "disableautosync";

    // Log identification
    private final static String TAG = "SyncFirstUseManager - ";

    /**
     * Message code that makes mStepHandler run the next first-use step.
     */
    protected static final int NEXT_STEP = 1;

    /** Reference to the context */
    private Context mContext;
    /**
     * Created in onCreate; used to count and delete the contacts of mAccount.
     */
    private ContactAccess mContactAccess;

    /** SyncAccount corresponding to TVox Sync*/
    private ContactAccount mAccount;

    /**
     * Set once the receiver is registered, so that close unregisters it only once.
     */
    private boolean mRegistered;

    /**
     * Action to broadcast when the network is next reported as activated; only one is kept, so a
     * later SIM event overwrites an earlier pending one.
     */
    private String mActionToDoWhenConnected;

    /**
     * Step flags set from the launch-mode broadcast; treatNextStep clears each one before running
     * its step, so each step runs once per broadcast.
     */
    private boolean mDisableAutoSync = false;
    private boolean mDeleteContacts = false;
    private boolean mSimCopy = false;
    private boolean mStartSync = false;

    /**
     * Listener for the SIM import; created in copySimContacts and closed in ImportEnd.
     */
    private UIImportBroadcastReceiver mImportBroadcastReceiver = null;

    /**
     * Handler that will handle message
     */
    protected final Handler mStepHandler = new Handler()
    {
        /**
         *
         * @param st_Msg Message
         */
        public void handleMessage(Message st_Msg)
        {
            if (AppConfig.DEBUG)
                Log.d("CLONEPHONE", TAG+"handleMessage");

            // The handler runs on the looper of the thread that built this object; message codes
            // other than NEXT_STEP are ignored.
            switch (st_Msg.what)
            {
                case NEXT_STEP:
                    treatNextStep();
                    break;

                default:
                    // Do nothing
                    break;
            }
        }
    };
    // -------------------------------------------------------------
    // BAbstractServiceComponent implementation

    /**
     * Start the Sync manager.
     *
     * @param a_ServiceManager IServiceManager
     * @param a_Params TServiceParameters
     * @param a_ShareObjects Map
     */
    public void onCreate(IServiceManager a_ServiceManager, ServiceParserConfig.TServiceParameters a_Params, Map a_ShareObjects)
    {
        mContext = (Context)a_ServiceManager.getContext();

        IntentFilter intentFilter = new IntentFilter("uk.co.ee.clonephone.service.impl.PhoneStateManager.simready");
        intentFilter.addAction("uk.co.ee.clonephone.service.impl.PhoneStateManager.3gnetworkactivated");
        intentFilter.addAction(ACTION_LAUNCH_MODE);
        intentFilter.addAction(ACTION_SYNC_FIRST_USE);
        // Only senders holding the internal-broadcast permission reach this receiver.
        mContext.registerReceiver(mBroadcastReceiver, intentFilter, AppConfig.PERMISSION_INTERNAL_BROADCAST, null);
        mRegistered = true;
	mContactAccess = ContactAccessFactory.create(mContext);
    }

    /**
     * Upgrade the Sync manager
     *
     * @param a_OldVersion int
     * @param a_NewVersion int
     */
    public void onUpgrade(int a_OldVersion, int a_NewVersion)
    {
    }

    /**
     * Stop the Sync manager.
     */
    public void onDestroy()
    {
        close();
    }

    /**
     * Get the share object. No share object is used here, just the context.
     *
     * @return ShareObject
     */
    public ShareObject getShareObject()
    {
        return null;
    }

    /**
     * The sync doesn't accept any bond.
     *
     * @param a_Intent Object
     * @return Object
     */
    public Object onBind(Object a_Intent)
    {
        return null;
    }

    /** Technical methods **/

    /**
     * Method that close all the Synch objects.
     */
    public void close()
    {
        if (AppConfig.VERBOSE)
            Log.d("CLONEPHONE_SRV", TAG+"close");

        if (mRegistered)
        {
            // Android throws if a receiver is unregistered twice, hence the flag check.
            mContext.unregisterReceiver(mBroadcastReceiver);
            mRegistered = false;
        }
    }

    /**
     * Android phone state manager, listener.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
	{
	    @Override
	    public void onReceive(Context a_Context, Intent a_Intent)
	    {
		if (a_Intent.getAction().equalsIgnoreCase("uk.co.ee.clonephone.service.impl.PhoneStateManager.simready"))
		{
		    if (AppConfig.DEBUG)
			Log.i("CLONEPHONE_SRV", TAG+"onReceive ACTION_SIM_READY_RESULT");

		    // Reads true when the firstLaunch preference has never been written.
		    if (isFirstUse())
		    {
			if (AppConfig.DEBUG)
			    Log.i("CLONEPHONE_SRV", TAG+"onReceive - First use");

			// Request the app status now, or once the network is connected
			resetSimSwap(mContext);

			// Without a connection the action is stored and later sent by the network-activated
			// branch below.
			if (isConnected())
			{
			    mContext.sendBroadcast(new Intent("uk.co.ee.clonephone.service.sync.SyncAppStatusManager.actiongetappstatus"));
			}
			else
			{
			    mActionToDoWhenConnected = "uk.co.ee.clonephone.service.sync.SyncAppStatusManager.actiongetappstatus";
			}
		    }
		    else  if (a_Intent.getBooleanExtra("simswap", true))
		    {
			// Reached after first launch when the simswap extra is true or absent; a missing extra
			// counts as a swap.
			if (AppConfig.DEBUG)
			    Log.i("CLONEPHONE_SRV", TAG+"onReceive - Sim swap");

			// Clean the service before resuming operations
			SyncCoreServices.cleanService(mContext);

			// Handle Sim swap
			if (isConnected())
			{
			    mContext.sendBroadcast(new Intent("uk.co.ee.clonephone.service.sync.SyncAppStatusManager.actionresetandgetappstatus"));
			}
			else
			{
			    mActionToDoWhenConnected = "uk.co.ee.clonephone.service.sync.SyncAppStatusManager.actionresetandgetappstatus";
			}
		    }
		}
		else if (a_Intent.getAction().equals("uk.co.ee.clonephone.service.impl.PhoneStateManager.3gnetworkactivated"))
		{
		    // Sends the pending action at most once, then clears it so later network events do
		    // nothing.
		    if (mActionToDoWhenConnected != null)
		    {
			if (AppConfig.DEBUG)
			    Log.i("CLONEPHONE_SRV", TAG+"Connected => sending action " + mActionToDoWhenConnected);

			mContext.sendBroadcast(new Intent(mActionToDoWhenConnected));
			mActionToDoWhenConnected = null;
		    }
		}
		else if (a_Intent.getAction().equalsIgnoreCase(ACTION_LAUNCH_MODE))
		{
		    if (AppConfig.DEBUG)
			Log.i("CLONEPHONE_SRV", TAG+"onReceive ACTION_LAUNCH_MODE");

		    // The account lookup and contact count run off the receiver's thread; the first
		    // treatNextStep call also runs on this worker thread, and later calls run on
		    // mStepHandler's thread.
		    Thread treatFirstUse = new Thread()
		    {
			public void run()
			{
                            TVoxSyncAccount oSyncAccount = TVoxSyncAccount.getDefault(mContext, 1);
                            if (oSyncAccount != null)
                            {
                                // mAccount is rebuilt from the default sync account's username and
                                // label; if there is no such account, mAccount keeps its earlier
                                // value and deletion is not requested.
                                mAccount = ContactAccountFactory.createEmpty();
                                mAccount.name = oSyncAccount.Username;
                                mAccount.type = oSyncAccount.Label;
                                // Deletion is requested only when the account has at least one
                                // contact; when the extra is absent, mDeleteContacts keeps its
                                // previous value.
                                if(a_Intent.getBooleanExtra(MODE_DELETE_CONTACTS, false))
                                    mDeleteContacts = mContactAccess.getCount(mAccount) > 0;
                            }

			    mDisableAutoSync = a_Intent.getBooleanExtra(MODE_DISABLE_AUTO_SYNC, false);
			    mSimCopy = a_Intent.getBooleanExtra(MODE_SIM_IMPORT, false);
			    mStartSync = a_Intent.getBooleanExtra(MODE_LAUNCH_SYNC, false);

			    treatNextStep();

			}
		    };
		    treatFirstUse.start();
		}
                else if (a_Intent.getAction().equalsIgnoreCase(ACTION_SYNC_FIRST_USE))
                {
                    if (AppConfig.DEBUG)
			Log.i("CLONEPHONE_SRV", TAG+"onReceive ACTION_LAUNCH_MODE");
                    // Rebroadcasts the launch-mode action without extras, so the disable,
                    // SIM-import and launch-sync flags are all read as false.
                    mContext.sendBroadcast(new Intent(ACTION_LAUNCH_MODE));
                }
	    }
	};

    /** Technical methods **/

    /**
     * Return if connection is available.
     * @return Boolean (true) if packet data connection is available. (false) otherwise.
     */
    private boolean isConnected()
    {
        return PhoneStateManager.isNetworkConnected(mContext);
    }

    private void treatNextStep()
    {
        // Exactly one step runs per call. Example: with delete and start-sync requested, the first
        // call starts the deletion thread; its NEXT_STEP message leads to a second call, which
        // reaches the start-sync branch.
        if (mDeleteContacts)
        {
            mDeleteContacts = false;
            deleteContacts();
        }
        else if (mSimCopy)
        {
            mSimCopy = false;
            copySimContacts();
        }
        else if (mDisableAutoSync)
        {
            // Remove the flag of first use
            unsetFirstUse();
            // First launch is marked done before auto sync is disabled; this branch posts no
            // NEXT_STEP, so the chain ends here.
            SyncCoreServices.hideNotification(mContext, true);
            SyncCoreServices.enableAutoSync(mContext, false, false);
            mDisableAutoSync = false;
        }
        else if (mStartSync)
        {
            mStartSync = false;
            // After first launch, contacts are made syncable before the sync starts. On first
            // launch the sync starts only when an account was found and is syncable, and first
            // launch is then marked done. Otherwise nothing runs and the chain ends.
            if (!isFirstUse())
            {
                // To be sure that contact sync will be done
                SyncCoreServices.enableSyncable(mContext, true);

                SyncCoreServices.hideNotification(mContext, true);
                startSync();
            }
            else if (mAccount != null && mAccount.isSyncable())
            {
                // Remove the flag of first use
                unsetFirstUse();
                SyncCoreServices.hideNotification(mContext, true);

                startSync();
            }
        }
    }

    private void deleteContacts()
    {
        Thread deleteThreat = new Thread()
            {
                public void run()
                {
                    if(AppConfig.DEBUG)
                        Log.d("CLONEPHONE_SRV", TAG+"deleteContacts - doInBackground");

                    // Runs on its own thread; NEXT_STEP is posted only after deletion returns, so
                    // the next step runs on mStepHandler's thread.
                    mContactAccess.deleteAllContacts(mAccount);

                    Message st_Msg = new Message();
                    st_Msg.what = NEXT_STEP;

                    mStepHandler.sendMessage(st_Msg);
                    if(AppConfig.DEBUG)
                        Log.d("CLONEPHONE_SRV", TAG+"deleteContacts - /doInBackground");
                }
            };
        deleteThreat.start();
    }

    private void copySimContacts()
    {
        // This object is the receiver's listener; its ImportEnd callback posts NEXT_STEP, which
        // continues the chain once the SIM import ends.
        mImportBroadcastReceiver = new UIImportBroadcastReceiver(mContext, this);
        DeviceService.startService(mContext, "SimManager", null);
    }

    private boolean isFirstUse()
    {
	// A missing firstLaunch key reads as true, so a fresh install counts as first use.
	return PreferencesManager.getBoolean(mContext, "Settings", "firstLaunch", true);
    }

    private void unsetFirstUse()
    {
	// Remember that the first launch is done
	PreferencesManager.setBoolean(mContext, "Settings", "firstLaunch", false);
    }

    /**
     * Clears both the UI SimSwap preference and the phone state manager's own SIM swap state.
     */
    public static void resetSimSwap(Context a_Context)
    {
	// Reset flag SimSwap to false
	PreferencesManager.setBoolean(a_Context, "UISettings", "SimSwap", false);

	// Reset phone state manager
	PhoneStateManager.resetSimSwap(a_Context);
    }

    private void startSync()
    {
        if (AppConfig.DEBUG)
            Log.v("CLONEPHONE_SRV", TAG+"startSync");

	SyncIntent i = SyncCoreServices.createStartSyncIntent();
	i.setSyncParameter("synccmd", 1);
	// The databases come from the databasesToSync resource array, unlike the single database used
	// by the events observer.
	i.setSyncParameter("databases", mContext.getResources().getIntArray(R.array.databasesToSync));
	i.setSyncParameter("syncmaintype", "sync");
	i.setSyncParameter("resume", true);
	// Roaming follows SyncCoreServices.syncWhileRoaming.
	i.setSyncParameter("roaming", SyncCoreServices.syncWhileRoaming(mContext));

    	i.setSyncParameter("synctype", 0);

    	i.setSyncParameter("retrysync", false);
        i.setSyncParameter("stopifnochange", false);
	SyncCoreServices.startSync(mContext, i);
    }

    /** UI METHOD **/
    public boolean isStarted()
    {
        return true;
    }

    public void onStart(Object a_Params)
    {
    }

    public List getDatabaseComponents()
    {
        return null;
    }

    public void ImportEnd(int size)
    {
        // Posting NEXT_STEP resumes the chain after the SIM copy; the import receiver is then
        // closed, so copySimContacts must have set it before this callback arrives.
        Message st_Msg = new Message();
        st_Msg.what = NEXT_STEP;

        mStepHandler.sendMessage(st_Msg);

        mImportBroadcastReceiver.close();
    }

    public void ImportIncrementProgressBy(int size)
    {
    }

    public void ImportStep()
    {
    }

    public void ImportsetCount(int size)
    {
    }

    public void ImportsetItemName(String id)
    {
    }

    public void ImportsetText(int size)
    {
    }

}
