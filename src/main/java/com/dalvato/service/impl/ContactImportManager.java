package com.dalvato.service.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccountFactory;
import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactImport;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.DeviceService;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.tools.BImportAbstract;
import com.dalvato.tools.PreferencesManager;

import java.util.List;
import java.util.Map;

/**
 * The service which will create and use the import object
 */
public class ContactImportManager extends BAbstractServiceComponent implements BImportAbstract.IImportListener {

	private static final String TAG = "ContactImportManager - ";
	
    /**
     * Service name used by startServiceAndImport to start this component.
     */
    public static final String NAME = "ContactImportManager";
	public static final String PREFIX = "uk.co.ee.clonephone.service.impl.ContactImportManager."; //$NON-NLS-1$
	public static final String ACTION_IMPORT_START = PREFIX + "action.importstart"; //$NON-NLS-1$
	public static final String PARAM_IMPORT_FILTER = PREFIX + "msg.importfilter"; //$NON-NLS-1$
    public static final String ACTION_IMPORT_STATUS = PREFIX + "action.importstatus"; //$NON-NLS-1$
	public static final String ACTION_IMPORT_CANCEL = PREFIX + "action.importcancel"; //$NON-NLS-1$
	public static final String ACTION_IMPORT_STOP = PREFIX + "action.importclose"; //$NON-NLS-1$
	public static final String PARAM_SILENT_MODE = PREFIX + "msg.importsilentmode"; //$NON-NLS-1$
	public static final String PARAM_PERSON_ID = PREFIX + "msg.importpersonid"; //$NON-NLS-1$
	public static final String PARAM_REMOVE_DATABASE = PREFIX + "msg.importremovedatabase"; //$NON-NLS-1$
	public static final String EXTRA_UNREGISTERRECEIVER = PREFIX + "msg.unregisterreciever"; //$NON-NLS-1$
	public static final String PARAM_MANAGE_PROCESS_STATUS = PREFIX + "msg.manageprocessstatus"; //$NON-NLS-1$
	public static final String PARAM_LAUNCH_IMPORT_PROCESS = PREFIX + "msg.launchimportprocessat"; //$NON-NLS-1$
	
	/**
	 * Values stored in preferences and read back by getProcessStatus.
	 */
	public static final int PROCESS_STATUS_NOT_STARTED = 0;
	public static final int PROCESS_STATUS_STARTED = 1;
	public static final int PROCESS_STATUS_DONE = 2;
	
	//levels where to launch the import at the end of the import
	public static final int LAUNCH_IMPORT_NO_LEVEL = -1;		//no import launched at the end of the import
	public static final int LAUNCH_IMPORT_FIRST_LEVEL = 1;		//the import launched at the end of the import is the contact, calendar, ...
	public static final int LAUNCH_IMPORT_SECOND_LEVEL = 2;	//the import launched at the end of the import is the contact
	
	private boolean mCanceled = false;							//flag to cancel the import
	private boolean mbSilentMode = false;						//flag silent mode
	private long miFromPersonId = -1;							//personId, in general coming from the wizard
	private boolean mbRemoveDatabase = true;					//flag to say if we need to erase the previous data 
    private boolean mbManageProcessStatus = true;             	//flag to say if we manage the process status
    private Context mContext = null;							//context to have access to the needed utils
    private boolean mbStarted = false;							//the service is started
    private boolean mbUIUnRegisterReceiver = true;  			//flag to tell the UI part to unregister the UIImportBroadcastReceiver
    private boolean mbRegisteredReceiver = false;				//flag to have track of the fact that the receiver is already registered
	private boolean mbImportIsRunning = false;					//flag to check the import thread is running
	private int miLaunchImportProcessLevel = LAUNCH_IMPORT_NO_LEVEL; //level where to launch the import at the end of the import
    private int mImportFilter = 0;								//filter of what to import
    private int mImportLimit = -1;								//import limit (the maximum number of contacts to import)
    private int mInitialImportFilter = 0;						//initial contact import filter
    private ContactImport mContactImport = null;				//the object that do the import of the contact
	private ContactAccount mContactAccount = null;              //the default account
    
	/** Broadcast receiver. */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context a_Context, final Intent a_Intent) {
            
            // Actions are matched case-insensitively; an intent matching none of the four is
            // ignored.
            if (a_Intent.getAction().equalsIgnoreCase(ACTION_IMPORT_START)) {
            	if (AppConfig.DEBUG) {
                    Log.d("CLONEPHONE",  TAG + "onReceive(): action import start");
                }
                                
                // Every start broadcast resets all options, so a missing extra falls back to its
                // default instead of keeping the previous run's value.
                mbSilentMode = a_Intent.getBooleanExtra(PARAM_SILENT_MODE, false);
                miFromPersonId = a_Intent.getLongExtra(PARAM_PERSON_ID, -1);
                mbRemoveDatabase = a_Intent.getBooleanExtra(PARAM_REMOVE_DATABASE, true);
                mbUIUnRegisterReceiver = a_Intent.getBooleanExtra(EXTRA_UNREGISTERRECEIVER, true);
                mbManageProcessStatus = a_Intent.getBooleanExtra(PARAM_MANAGE_PROCESS_STATUS, true);
                miLaunchImportProcessLevel = a_Intent.getIntExtra(PARAM_LAUNCH_IMPORT_PROCESS, LAUNCH_IMPORT_NO_LEVEL);
                
                // The second level restores the filter read from the service configuration and
                // removes any limit, overriding whatever the last start bundle set.
                if(miLaunchImportProcessLevel == LAUNCH_IMPORT_SECOND_LEVEL) {
                	//we prepare for the import of the contact
                    mImportFilter = mInitialImportFilter; //we import all the interesting contact
            		mImportLimit = -1;					  //we don't limit the import to a number contact
                }
                
                // From here on, broadcasts and preference writes use the context that delivered
                // this intent.
                mContext = a_Context;
                start();
                
            } else if (a_Intent.getAction().equalsIgnoreCase(ACTION_IMPORT_STATUS)) {
            	
            	//before the import is already launched and you want to display the progress of import
            	//on the UI you need this broadcast
            	mbSilentMode = a_Intent.getBooleanExtra(PARAM_SILENT_MODE, false);
            	// The count and current progress are re-sent only once the import object exists,
            	// which is after onCreate.
            	if(mContactImport != null) {
                    mContactImport.sendCount();
                    mContactImport.sendCurrentProgress();
            	}
            	
                if (AppConfig.DEBUG) {
                    Log.d("CLONEPHONE", TAG + "onReceive(): action import already started ");
                }
                
            } else if (a_Intent.getAction().equalsIgnoreCase(ACTION_IMPORT_CANCEL)) {
            	if (AppConfig.DEBUG) {
                    Log.d("CLONEPHONE", TAG + "onReceive(): action import cancel");
                }
                
                cancel();
            	
            } else if (a_Intent.getAction().equalsIgnoreCase(ACTION_IMPORT_STOP)) {
            	if (AppConfig.DEBUG) {
                    Log.d("CLONEPHONE", TAG + "onReceive(): action import close");
                }
                
                close();
            }
        }
    };

    private void registerBroadcast() {
    	if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "registerBroadcast()");
        }
    	
    	// Guarded so that repeated open() calls register the receiver only once.
    	if(!mbRegisteredReceiver) {
    		
	    	final IntentFilter intentFilter = new IntentFilter(ACTION_IMPORT_START);
	    	intentFilter.addAction(ACTION_IMPORT_CANCEL);
	    	intentFilter.addAction(ACTION_IMPORT_STOP);
	    	intentFilter.addAction(ACTION_IMPORT_STATUS);
	    	// Android 13 and later require an explicit export flag for runtime receivers; not
	    	// exported limits delivery to broadcasts from this app.
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
	    		mContext.registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
	    	} else {
	    		mContext.registerReceiver(mBroadcastReceiver, intentFilter, AppConfig.PERMISSION_INTERNAL_BROADCAST, null);
	    	}
	    	mbRegisteredReceiver = true;
    	   	
    	}
    }
    
    private void unregisterBroadcast() {
    	if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "unregisterBroadcast()");
        }
    	// unregisterReceiver throws if the receiver is not registered, so the flag makes repeated
    	// unregistering a no-op.
    	if (mbRegisteredReceiver) {
	        mContext.unregisterReceiver(mBroadcastReceiver);
	        mbRegisteredReceiver = false;
    	}
    }
    
    /** From IImportListener */
    @Override
    /**
     * Used to have the count of item processed
     * @param count the number of item processed here item could be contact, event, ...
     */
    public void sendCount(final int count) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "sendCount() count=" + count);
        }
        // Unlike text and progress, the count is broadcast even in silent mode.
        final Intent intent = new Intent("uk.co.ee.clonephone.tools.UIImportBroadcastReceiver.action.sendcount");
        intent.putExtra("uk.co.ee.clonephone.tools.UIImportBroadcastReceiver.msg.sendcount", count);
        mContext.sendBroadcast(intent);
    }

    @Override
    public void sendEnd(final int count) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "sendEnd() count=" + count);
        }
        final Intent intent = new Intent("uk.co.ee.clonephone.tools.UIImportBroadcastReceiver.action.importend");
        intent.putExtra("uk.co.ee.clonephone.tools.UIImportBroadcastReceiver.msg.sendcount", count);
        // Tells the UI whether to unregister its receiver once the import has ended.
        intent.putExtra("uk.co.ee.clonephone.tools.UIImportBroadcastReceiver.msg.unregisterReciever", mbUIUnRegisterReceiver);
        mContext.sendBroadcast(intent);
    }

    @Override
    public void sendEnd() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "sendEnd()");
        }
        final Intent intent = new Intent("uk.co.ee.clonephone.tools.UIImportBroadcastReceiver.action.importend");
        intent.putExtra("uk.co.ee.clonephone.tools.UIImportBroadcastReceiver.msg.unregisterReciever", mbUIUnRegisterReceiver);
        mContext.sendBroadcast(intent);
    }

    @Override
    public void sendText(final int idText) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "sendText()");
        }
        // In silent mode no text updates reach the UI.
        if (!mbSilentMode) {
            final Intent intent = new Intent("uk.co.ee.clonephone.tools.UIImportBroadcastReceiver.action.updatetext");
            intent.putExtra("uk.co.ee.clonephone.tools.UIImportBroadcastReceiver.msg.updatetext", idText);
            mContext.sendBroadcast(intent);
        }
        
    }

    @Override
    public void sendItemName(final String a_sItemName)
    {
    }
    
    @Override
    /**
     * Used to update the thermometer displaying the progress of the import
     * @param progress the percentage of progress
     */
    public void sendProgress(final int progress) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "sendProgress() progress=" + progress);
        }
        
        // Progress updates are suppressed in silent mode, the same as text updates.
        if (!mbSilentMode) {
            final Intent intent = new Intent("uk.co.ee.clonephone.tools.UIImportBroadcastReceiver.action.updateprogress");
            intent.putExtra("uk.co.ee.clonephone.tools.UIImportBroadcastReceiver.msg.updateprogress", progress);
            mContext.sendBroadcast(intent);
        }
        
    }

	@Override
	public ShareObject getShareObject() {
		return null;
	}

	@Override
	// nothing to be done
	public Object onBind(Object obj) {
		return null;
	}

	@Override
	public void onCreate(IServiceManager serviceManager,
			ServiceParserConfig.TServiceParameters configParams, Map obj) {
		//Context
        mContext = (Context) serviceManager.getContext(); 
        
        //account
        mContactAccount = ContactAccountFactory.createDefaultAccount(mContext);
        
        // service configuration
	   	if (null != configParams){
	   		
	   		// A non-numeric value makes parseInt throw; a missing or empty value keeps the filter
	   		// at 0.
	   		String sFilter = configParams.get("ImportContact");
	   		if (!TextUtils.isEmpty(sFilter)) {
	   			mImportFilter = Integer.parseInt(sFilter);
	   		    // Kept so that a second-level start can restore the configured filter after a
	   		    // bundle has changed it.
	   		    mInitialImportFilter = mImportFilter; //save it
            }

	   	    // A missing or empty value keeps -1, which means no limit.
	   	    sFilter = configParams.get("ImportLimit");
        	
	        if (!TextUtils.isEmpty(sFilter)) {
	            mImportLimit = Integer.parseInt(sFilter);
	        }
	   	}
        
	   	//import object
        mContactImport = new ContactImport(mContext, getThis(), mContactAccount, mImportFilter);

	   	//import status
        saveProcessStatus(PROCESS_STATUS_NOT_STARTED);
	   	
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "Paramater of Import: ImportFilter=" + mImportFilter + " mImportLimit = " + mImportLimit);
		}
        
	}

	@Override
	public boolean isStarted() {
		if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "isStarted mbStarted " + mbStarted);
        }
		return mbStarted;
	}
	
    @Override
    public void onStart(final Object obj) {  
    	if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "onStart");
        }
    	
    	open();
        // Without a bundle the service only registers its receiver and waits for
        // ACTION_IMPORT_START.
        if (getParams((Bundle)obj)) {
        	start();
        }
    }

    @Override
	public void onDestroy() {
		// Unregistering first means no start broadcast can arrive while the import is being
		// closed.
		unregisterBroadcast();
		close();
	}
	
    protected void open() {
    	mbStarted = true;
    	registerBroadcast();
    }

	@Override
	// there is no database for this service
	public List getDatabaseComponents() {
		return null;
	}

	@Override
	// no action for versions
	public void onUpgrade(int oldVersion, int newVersion) {
	}
	
       
    //methods

    private void start() {        
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "startImport()");
        }
        
        // A start during a running import is ignored; the flag is cleared when the worker thread
        // finishes.
        if (mbImportIsRunning) {
        	if (AppConfig.DEBUG) {
                Log.w("CLONEPHONE", TAG + "import already started");
            }
        } else {
			mbImportIsRunning = true;
			Thread t = new Thread() {
				@Override
				public void run() {
					
				    // The status is reset first so that readers never see DONE from an earlier run
				    // while this one is being prepared.
				    saveProcessStatus(PROCESS_STATUS_NOT_STARTED);
				    
				    //import preparation, setting all the needed value
				    //contact
				    mContactImport.setFromPersonId(miFromPersonId);
				    mContactImport.setImportFilter(mImportFilter);
				    mContactImport.setImportLimit(mImportLimit);
					mContactImport.setRemoveDatabase(mbRemoveDatabase);
					    
					// With an empty default account nothing is queried, but the status is still
					// marked DONE and the end is sent so the UI can finish.
					if (!mContactAccount.isEmpty()) {
						init();
						startImport(mContactImport);
					}
					else
					{
						if (AppConfig.DEBUG) {
							Log.w("CLONEPHONE", TAG +  "startImport() empty default account, so no import");
						}
						saveProcessStatus(PROCESS_STATUS_DONE);
					    // Process status is written again from now on, even if this run started
					    // with status management turned off.
					    mbManageProcessStatus = true;
					    mContactImport.sendEnd();
					}
					mbImportIsRunning = false;
				}
			};
			t.start();
        }
    }
    
    /**
     * Passed to ContactImport as its listener.
     */
    private ContactImportManager getThis() {
        return this;
    }
    
    private void init() {
        mCanceled = false;	
    }
        
    private void startImport(BImportAbstract a_ImportObj) {
        // A cancel that arrives between init() and this check skips the whole import.
        if (!mCanceled) {
            try {
                // Order: STARTED, query, count, import, end broadcast, then DONE.
                saveProcessStatus(PROCESS_STATUS_STARTED);
                
                //request to have set of contact to import
                a_ImportObj.startQuery();
                
                //send the number of contact to import
                a_ImportObj.sendCount();

                //import the set of contact
                a_ImportObj.invokeImport();

                a_ImportObj.sendEnd();

                saveProcessStatus(PROCESS_STATUS_DONE);
                // Because DONE was written before this line, a run started with management off
                // leaves DONE unwritten.
                mbManageProcessStatus = true; //flag that we manage the process status

                switch(miLaunchImportProcessLevel) {
                	case LAUNCH_IMPORT_FIRST_LEVEL:
                		//the import launched at the end of the import is the contact, calendar, ...
                        if (AppConfig.DEBUG) {
                            Log.w("CLONEPHONE", TAG + "startImport() LAUNCH_IMPORT_FIRST_LEVEL launch import the contact, event...");
                        }
                	break;
                	
                	case LAUNCH_IMPORT_SECOND_LEVEL:
                        if (AppConfig.DEBUG) {
                            Log.w("CLONEPHONE", TAG + "startImport() LAUNCH_IMPORT_SECOND_LEVEL launch import the contact");
                        }
                	break;
                	
                	default:
                        if (AppConfig.DEBUG) {
                            Log.w("CLONEPHONE", TAG + "startImport() default nothing to do");
                        }
            			break;
                }
                
            } catch (InterruptedException e) {
                Log.e("CLONEPHONE", TAG + "startImport() exception" + e);
            }
        } else {
            if (AppConfig.DEBUG) {
                Log.w("CLONEPHONE", TAG + "startImport() canceled or already in progress");
            }
        }

    }
    
    /**
     * The receiver stays registered, so a later start broadcast can still launch an import.
     */
    private void close() {
        cancel();        
        if (mContactImport != null) {
            mContactImport.close();
        }
        mbStarted = false;
    }

    private void cancel() {
        mCanceled = true;
        // Written before the flag is set back to true, so it is skipped while status management is
        // off.
        saveProcessStatus(PROCESS_STATUS_NOT_STARTED);
        if (mContactImport != null) {
            mContactImport.cancel();
        }
        mbManageProcessStatus = true;
    }
    
    /**
     * Only silent mode, person id, database removal, filter and launch level come from the bundle;
     * the limit and the UI-unregister flag keep their values. Returns false only for a null
     * bundle.
     */
    private boolean getParams(Bundle obj) {
        boolean bParamOk = false;
               
        if (obj != null) {
            mbSilentMode = obj.getBoolean(PARAM_SILENT_MODE, false);
            miFromPersonId = obj.getLong(PARAM_PERSON_ID, -1);
            mbRemoveDatabase = obj.getBoolean(PARAM_REMOVE_DATABASE, true);
            // With no filter in the bundle, getInt gives 0, which replaces the configured filter.
            mImportFilter = obj.getInt(PARAM_IMPORT_FILTER);
            miLaunchImportProcessLevel = obj.getInt(PARAM_LAUNCH_IMPORT_PROCESS, LAUNCH_IMPORT_NO_LEVEL);
            bParamOk = true;
        }
        
        return bParamOk;
    }
    
    /**
     * Writes only while status management is on; a start broadcast can turn it off until the next
     * run end or cancel.
     */
    private void saveProcessStatus(final int aiStatus) {
        if (mbManageProcessStatus) {
            PreferencesManager.setInt(mContext, "ContactImportManagerSettings", "ContactImportManagerProcessStatus", aiStatus);
        }
    }
    
    /**
     * Returns NOT_STARTED when nothing has been stored yet or after clearPreferences.
     */
    public static int getProcessStatus(Context a_Context) {
        return PreferencesManager.getInt(a_Context, "ContactImportManagerSettings", "ContactImportManagerProcessStatus", PROCESS_STATUS_NOT_STARTED);
    }
    
    /**
     * The bundle carries no filter, so the import runs with filter 0 rather than the configured
     * one.
     */
    public static void startServiceAndImport(Context a_Context) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG +  "startServiceAndImport()");
        }
        
        Bundle bundle = new Bundle();
        bundle.putBoolean(PARAM_SILENT_MODE, false);
        bundle.putInt(PARAM_LAUNCH_IMPORT_PROCESS, LAUNCH_IMPORT_NO_LEVEL); //we don't launch a new import at the end of the current import
        DeviceService.startService(a_Context, NAME, bundle);
    }
    
    /**
     * A null context is ignored.
     */
    public static void clearPreferences(Context a_Context) {
    	if (a_Context != null) {
    		PreferencesManager.clear(a_Context, "ContactImportManagerSettings");
    	}
    }

}
