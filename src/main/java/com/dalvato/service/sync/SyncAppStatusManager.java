/*
 * Fetches an application status code from a configured server over HTTP, caches it in the
 * "SRVSettings" preferences, and turns each result into a launch-mode broadcast that tells
 * first-use handling whether to delete contacts, import from SIM or start a sync. Callers use the
 * static helpers to send private broadcasts, and the receiver registered in onCreate handles them,
 * running network reads and resets on new threads. A read passes through getAppStatus and
 * readAppStatus to the inner BAppStatus, which picks the mobile or wifi URL, retries, and maps
 * HTTP failures to negative codes. The cached code, a read-again flag and the in-flight BAppStatus
 * are plain fields shared between threads and mirrored in preferences.
 */
package com.dalvato.service.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.http.BBasicTransportParams;
import com.dalvato.http.BHttpException;
import com.dalvato.http.BHttpUtils;
import com.dalvato.http.BTransportParamsFactory;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.sync.client.provider.SyncProvider;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.util.PlatformLib;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.ee.clonephone.R;

/**
 * Runs as a service component: onCreate loads state and registers the receiver, and onDestroy
 * unregisters it. The other lifecycle hooks do nothing, and getShareObject returns null, so no
 * other component receives a shared object from it.
 */
public class SyncAppStatusManager extends BAbstractServiceComponent  {
	
	public final static String NAME = "SyncAppStatusManager";

    private final static String TAG = "SyncAppStatusManager - ";
    
	/**
	 * Status codes, either returned by the server or assigned locally. The default and the error
	 * code are both 0, so a stored 0 means either no read yet or a failed read. readAppStatus
	 * never stores the negative, local codes. BAD_APP_STATUS and APP_STATUS_RENEW_TOKEN share 101,
	 * which the receiver's switch handles under BAD_APP_STATUS.
	 */
	public final static int APP_STATUS_DEFAULT_VALUE	            = 0;	// first use
	public final static int APP_STATUS_ERROR	 	                = 0;
	public final static int APP_STATUS_NOT_FOUND	 	            = 1;
	public final static int APP_STATUS_BLACKLISTED	 	            = 2;
	public final static int APP_STATUS_NAB		 	                = 3;
	public final static int APP_STATUS_PIM		 	                = 4;
	public final static int APP_STATUS_MOBILE		 	            = 51;
	public final static int APP_STATUS_ROAMING 	                    = 100;
	public final static int BAD_APP_STATUS                          = 101;
	public final static int APP_STATUS_CHECKING 	                = -1;
	public final static int APP_STATUS_UNKNOWN 	                    = -2;	
	public final static int APP_STATUS_ERR_ROAMING 	                = -3;
    public final static int APP_STATUS_ERR_UNAUTHORIZED             = -4;
    public final static int APP_STATUS_ERR_FORBIDDEN                = -5;
    public final static int APP_STATUS_BASIC                        = 50;
    public final static int APP_STATUS_RENEW_TOKEN                  = 101;
    public final static int APP_STATUS_TOKEN_EXPIRED                = 102;
	
    public final static String SYNC_APP_STATUS_SHARE_OBJECT = "SyncAppStatusShareObject";

	public final static String PARAM_APP_STATUS_CODE = "appstatuscode";

    /**
     * Private broadcast actions. The first four are registered by registerContentObserver, while
     * ACTION_SET_APP_STATUS is only sent, carrying each read's result under PARAM_APP_STATUS_CODE.
     */
    public static final String ACTION_GET_APP_STATUS = "uk.co.ee.clonephone.service.sync.SyncAppStatusManager.actiongetappstatus";
    
    public static final String ACTION_SET_BLACKLISTED_STATUS = "uk.co.ee.clonephone.service.sync.SyncAppStatusManager.actionsetblacklistedstatus";
    
    public static final String ACTION_RESET_AND_GET_APP_STATUS = "uk.co.ee.clonephone.service.sync.SyncAppStatusManager.actionresetandgetappstatus";
    
    public static final String ACTION_RESET = "uk.co.ee.clonephone.service.sync.SyncAppStatusManager.actionappstatusreset";
    
    public static final String ACTION_SET_APP_STATUS = "uk.co.ee.clonephone.service.sync.SyncAppStatusManager.actionsetappstatus";

    public static final boolean DEBUG_APP_STATUS = false;
    
    public static final byte[] DEBUG_APP_STATUS_DATA = {
        0, 0, 0, 1, 2, 0, 0, 0, 1, 97
    };        
    
    /**
     * Socket timeout in milliseconds for the status request. It is not final, and httpGetAppStatus
     * reads it on each attempt, so a change applies to the next request.
     */
    public static int SERVICE_STATUS_TIMEOUT = 15000;
	
    public static int DEBUG_APP_STATUS_VALUE = 1;

    private Context 	mContext = null;
    /**
     * True from registerContentObserver until onDestroy. It keeps onDestroy from unregistering a
     * receiver that was never registered, which the platform rejects with an exception.
     */
    private boolean 	mRegistered = false;

    /**
     * _readAppStatus and _appStatus mirror the ReadAppStatus and AppStatus preferences. The first
     * says whether the next request must ask the server; the second is the last stored code.
     */
    private boolean 	_readAppStatus = true;
    private int 		_appStatus;
    /**
     * True only when the last server read stored a code different from the previous one. The
     * receiver's code-0 branch uses it as its launchsync value.
     */
    private boolean 	_newAppStatus = false;
    
    /**
     * Both flags default to true and become false only when the matching parameter is the text
     * false, in any case.
     */
    private boolean 	mbLaunchSyncOnAppStatusResult = true;
    private boolean 	mbEnableFirstUseAppStatusOverWifi = true;
    /**
     * Class name passed to BTransportParamsFactory to build each request's transport parameters.
     */
    private String      _TransportParamsClassName;

    /**
     * Mobile and wifi status URLs from the component parameters. An empty wifi URL falls back to
     * the mobile one in getSyncAppStatusServerUrlWifi.
     */
    private String      mAppStatusServerUrl = null;
    private String      mAppStatusServerUrlWifi = null;
    /**
     * When true, a token-expired result does not open the expiry screen.
     */
    private boolean     mbModeSilent = false;

    /**
     * Non-null only while readAppStatus waits on a server read. getAppStatus and readAppStatus
     * treat it as an in-progress marker and answer APP_STATUS_CHECKING instead of starting a
     * second read.
     */
    private BAppStatus                          _getAppStatus;
    /**
     * Sync share object taken from the shared map. readAppStatus and BAppStatus call it without a
     * null check, so the map must hold it under SyncShareObject.
     */
    private SyncManager.SyncShareObject         mSyncManager; 


    @Override
    public ShareObject getShareObject() {
        return null;
    }

    @Override
    public void onCreate(IServiceManager a_Manager, ServiceParserConfig.TServiceParameters a_Parameters, Map a_SharedObject) {
        mContext = (Context)a_Manager.getContext();
        
		// Cached state is restored first. With no stored values, the next request asks the server
		// (ReadAppStatus true) and the status starts at 0.
		_readAppStatus = PreferencesManager.getBoolean(mContext, "SRVSettings", "ReadAppStatus", true);
		_appStatus = PreferencesManager.getInt(mContext, "SRVSettings", "AppStatus", APP_STATUS_DEFAULT_VALUE);

        mSyncManager = (SyncManager.SyncShareObject) a_SharedObject.get("SyncShareObject");                
        
        mAppStatusServerUrl	= a_Parameters.get("AppStatusServerUrl");
        if (null != mAppStatusServerUrl && AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "mAppStatusServerUrl " + mAppStatusServerUrl);
        }

        mAppStatusServerUrlWifi	= a_Parameters.get("AppStatusServerUrlWifi");     
        if (null != mAppStatusServerUrlWifi && AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "mAppStatusServerUrlWifi " + mAppStatusServerUrlWifi);
        }
        
        // ModeSilent stays false unless the parameter is present.
        String tmp = a_Parameters.get("ModeSilent");
        if (tmp != null) {
            mbModeSilent = PlatformLib.Boolean.parseBoolean(tmp);
        }               

        // Runs after both URLs are read because it copies them into the stored settings record
        // when that record is missing or incomplete.
        checkServerInfo();
        
        // default value of mbLaunchSyncOnAppStatusResult = true;
        tmp = a_Parameters.get("LaunchSyncOnAppStatusResult");
        if (AppConfig.DEBUG) {
			Log.v("CLONEPHONE_SRV", TAG + "onCreate - LaunchSyncOnAppStatusResult = " + tmp
					+ " in ServiceFactory.xml");
		}
		if (tmp != null && tmp.equalsIgnoreCase("false")) {
			mbLaunchSyncOnAppStatusResult = false;
		} else {
			mbLaunchSyncOnAppStatusResult = true;
		}
		if (AppConfig.DEBUG) {
			Log.v("CLONEPHONE_SRV", TAG + "onCreate => mbLaunchSyncOnAppStatusResult = " + mbLaunchSyncOnAppStatusResult);
		}

        // default value of mbEnableFirstUseAppStatusOverWifi = true;
		tmp = a_Parameters.get("EnableFirstUseAppStatusOverWifi");
		if (AppConfig.DEBUG) {
			Log.v("CLONEPHONE_SRV", TAG + "onCreate - EnableFirstUseAppStatusOverWifi = " + tmp
					+ " in ServiceFactory.xml");
		}
		if (tmp != null && tmp.equalsIgnoreCase("false")) {
			mbEnableFirstUseAppStatusOverWifi = false;
		} else {
			mbEnableFirstUseAppStatusOverWifi = true;
		}
		if (AppConfig.DEBUG) {
			Log.v("CLONEPHONE_SRV", TAG + "onCreate => mbEnableFirstUseAppStatusOverWifi = " + mbEnableFirstUseAppStatusOverWifi);
		}
		
        
        _TransportParamsClassName = a_Parameters.get("TransportParamsClassName");
		if (AppConfig.DEBUG) {
			Log.v("CLONEPHONE_SRV", TAG + "onCreate => TransportParamsClassName = " + _TransportParamsClassName);
		}

        // Registered last, so no broadcast is handled before every field above is set.
        registerContentObserver();
    }
    
    
    @Override
    public void onStart(Object a_Parameter) {
    }

    @Override
    public void onDestroy() {
        if (mRegistered) {
            unregisterContentObserver();
            mRegistered = false;
        }
    }

    @Override
    public void onUpgrade(int a_OldVersion, int a_NewVersion) {
    }

    @Override
    public List getDatabaseComponents() {
        return null;
    }

    @Override
    public Object onBind(Object a_Intent) {
        return null;
    }

    @Override
    public boolean isStarted() {
        // Always reports started; there is no separate start step, since onStart does nothing.
        return true;
    }
    
    

    /**
     * Register the Broadcast intent getting status and reseting status
     * 
     */
    private void registerContentObserver(){
    	// ACTION_SET_APP_STATUS is left out of the filter, so this receiver does not hear its own
    	// result broadcasts.
    	IntentFilter filter = new IntentFilter(ACTION_GET_APP_STATUS);
    	filter.addAction(ACTION_RESET_AND_GET_APP_STATUS);
    	filter.addAction(ACTION_RESET);
    	filter.addAction(ACTION_SET_BLACKLISTED_STATUS);

    	// From API level TIRAMISU the receiver is registered as not exported, so only this app can
    	// deliver to it. Earlier levels instead require senders to hold the internal broadcast
    	// permission.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    		mContext.registerReceiver(mBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    	} else {
    		mContext.registerReceiver(mBroadcastReceiver, filter, AppConfig.PERMISSION_INTERNAL_BROADCAST, null);
    	}
    	mRegistered = true;
    }
    

    private void unregisterContentObserver(){
    	mContext.unregisterReceiver(mBroadcastReceiver);
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver(){
    	
    	@Override
    	public void onReceive(final Context a_Context, final Intent a_Intent) {
    		if (AppConfig.DEBUG) {
				Log.v("CLONEPHONE_SRV", TAG + "onReceive - action " + a_Intent.getAction());
			}
    		if(a_Intent.getAction().equalsIgnoreCase(ACTION_GET_APP_STATUS)) {
                // When disabled (first use on wifi with the wifi option off), the request is
                // dropped without a result broadcast, so ACTION_SET_APP_STATUS listeners hear
                // nothing.
                if (!isAppStatusEnable(a_Context)) {
                    if (AppConfig.DEBUG) {
                        Log.v("CLONEPHONE_SRV", TAG + "onReceive - ACTION_GET_APP_STATUS"
                                + " - AppStatus not enabled in wifi during firstuse!");
                    }
                } else {
        			// The read runs on a new thread because getAppStatus performs blocking network
        			// I/O, which the platform refuses on the main thread where onReceive runs.
        			Thread t = new Thread(){
        				@Override
        				public void run(){
	        				final int appStatus = getAppStatus();
	
	        				// The raw code is broadcast for every outcome, including
	        				// APP_STATUS_CHECKING while another read is in flight, before any
	        				// launch-mode broadcast below.
	        				final Intent i = new Intent(ACTION_SET_APP_STATUS);
	        				i.putExtra(PARAM_APP_STATUS_CODE, appStatus);
	        				mContext.sendBroadcast(i);
	        				switch(appStatus) {
	        				// Code 0 launches sync only if the flag allows it and this read
	        				// changed the stored status, for example stored 51 followed by a
	        				// server answer of 0. The deletecontacts extra is read back from the
	        				// fresh intent, which has no extras, so it is false.
	        				case APP_STATUS_ERROR:{
	        					Intent i1 = new Intent("uk.co.ee.clonephone.service.sync.SyncFirstUseManager.LAUNCH_MODE");
	        					i1.putExtra("deletecontacts", i1.getBooleanExtra("deletecontacts", false));
	        					if (mbLaunchSyncOnAppStatusResult) {
	        						i1.putExtra("launchsync", _newAppStatus);
	        					} else {
	        						i1.putExtra("launchsync", false);
	        					}
	        					mContext.sendBroadcast(i1);
	        					break;
	        				}
	        				// Code 1 asks first-use handling to delete contacts, import from SIM
	        				// and launch a sync, whatever mbLaunchSyncOnAppStatusResult says.
	        				case APP_STATUS_NOT_FOUND:{
	        					Intent i1 = new Intent("uk.co.ee.clonephone.service.sync.SyncFirstUseManager.LAUNCH_MODE");
	        					i1.putExtra("deletecontacts", true);
	        					i1.putExtra("simimport", true);
	        					i1.putExtra("launchsync", true);
	        					mContext.sendBroadcast(i1);
	        					break;
	        				}
	        				// Code 2 sends the same broadcast as an explicit blacklist request.
	        				case APP_STATUS_BLACKLISTED:{
	        					setBlacklistedStatusSettings();
	        					break;
	        				}
	        				// Local outcomes (read in flight, 403, 401, roaming, aborted) send no
	        				// launch-mode broadcast; only the raw code broadcast above goes out.
	        				case APP_STATUS_CHECKING:{
	        					break;
	        				}
	        				case APP_STATUS_ERR_FORBIDDEN: {
	        				    break;
	        				}
	        				case APP_STATUS_ERR_UNAUTHORIZED: {
	        				    break;
	        				}
	        				case APP_STATUS_ERR_ROAMING: {
	        				    break;
	        				}
	        				case APP_STATUS_UNKNOWN: {
	        				    break;
	        				}
	        			    // Code 101 posts a notification, keyed by the string's resource id,
	        			    // that opens the system wifi settings when tapped, and tells first-use
	        			    // handling not to sync.
	        			    case BAD_APP_STATUS: {
	        			        showNotification(mContext.getString(R.string.sync_token_expires_soon), 
	        			                new Intent(Settings.ACTION_WIFI_SETTINGS), 
	        			                R.string.sync_token_expires_soon);
	                            Intent i1 = new Intent("uk.co.ee.clonephone.service.sync.SyncFirstUseManager.LAUNCH_MODE");
	                            i1.putExtra("deletecontacts", false);
	                            i1.putExtra("launchsync", false);
	                            mContext.sendBroadcast(i1);
	        			        break;
	        			    }
	        			    // Code 102 opens the token-expired screen unless silent mode is on.
	        			    // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a
	        			    // non-activity context. Sync is not launched in either case.
	        			    case APP_STATUS_TOKEN_EXPIRED: {
	                            if (!mbModeSilent) {
	            					final Intent intent = new Intent("uk.co.ee.clonephone.service.sync.SyncManager.VIEW_MESSAGE_TOKEN_EXPIRED");
	            				    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);            				                				    
	            					mContext.startActivity(intent);
	                            }
	                            Intent i1 = new Intent("uk.co.ee.clonephone.service.sync.SyncFirstUseManager.LAUNCH_MODE");
	                            i1.putExtra("deletecontacts", false);
	                            i1.putExtra("launchsync", false);
	                            mContext.sendBroadcast(i1);
	        			        break;
	        			    }
	        				// Any other code, such as 3, 4, 50, 51 or 100, is logged at error
	        				// level and launches sync only if mbLaunchSyncOnAppStatusResult allows
	        				// it.
	        				default:
	        				{
                                Log.e("CLONEPHONE_SRV", TAG + "onReceive - AppStatus = " + appStatus);
	        					Intent i1 = new Intent("uk.co.ee.clonephone.service.sync.SyncFirstUseManager.LAUNCH_MODE");
	        					i1.putExtra("deletecontacts", false);
	        					i1.putExtra("launchsync", mbLaunchSyncOnAppStatusResult);
	        					mContext.sendBroadcast(i1);
	        					break;
	        				}
	        				}
	        			}

        			};
        			t.start();
                }
    		} else if(a_Intent.getAction().equalsIgnoreCase(ACTION_RESET_AND_GET_APP_STATUS)) {
                if (!isAppStatusEnable(a_Context)) {
                    if (AppConfig.DEBUG) {
                        Log.v("CLONEPHONE_SRV", TAG + "onReceive - ACTION_RESET_AND_GET_APP_STATUS"
                                + " - AppStatus not enabled in wifi during firstuse!");
                    }
                } else {
    				// Reset and the follow-up request run in order on one thread. The new
    				// ACTION_GET_APP_STATUS broadcast comes back to this receiver, passes the
    				// enable check again and, because reset set ReadAppStatus true, forces a
    				// server read.
    				Thread t = new Thread(){
    					@Override
    					public void run(){
    						reset();
    						mContext.sendBroadcast(new Intent(ACTION_GET_APP_STATUS));
    					}
    				};
    				t.start();
                }
    		} else if (a_Intent.getAction().equalsIgnoreCase(ACTION_RESET)) {
    			// reset off the receiver thread
    			Thread t = new Thread() {
    				@Override
    				public void run() {
    					reset();
    				}
    			};
    			t.start();
    		} else if (a_Intent.getAction().equals(ACTION_SET_BLACKLISTED_STATUS)) {
                // Runs on the receiver thread with no network. It stores status 2, keeps
                // ReadAppStatus true so a later request asks the server again, and sets
                // firstLaunch so that first use starts over.
                _appStatus = APP_STATUS_BLACKLISTED;
                _readAppStatus = true;
                PreferencesManager.setBoolean(mContext, "SRVSettings", "ReadAppStatus", _readAppStatus);
                PreferencesManager.setInt(mContext, "SRVSettings", "AppStatus", _appStatus);
                PreferencesManager.setBoolean(mContext, "Settings", "firstLaunch", true);                
                setBlacklistedStatusSettings();
            }
    	}
    };
    
    /**
     * A missing firstLaunch preference counts as first use.
     */
    private boolean isFirstUse() {
        final boolean firstuse = PreferencesManager.getBoolean(mContext, "Settings",
                "firstLaunch", true);
        if (AppConfig.DEBUG) {
            Log.v("CLONEPHONE_SRV", TAG + "isFirstUse" + " - firstuse = " + firstuse);
        }
        return firstuse;
    }

    private boolean isAppStatusEnable(final Context a_Context) {
        // Returns false in exactly one case: the option is off, it is first use, the app config
        // does not enable first use on wifi, and the device is on wifi. Example: option off, first
        // use, on wifi, config flag false gives !true || false || !true = false.
        if (mbEnableFirstUseAppStatusOverWifi) {
            return true;
        }
        // on first use in wifi, we do not handle the app status
        final boolean isActive = !isFirstUse() || AppConfig.FIRSTUSE_ENABLE_WIFI
                || !PhoneStateManager.isWifiNetWork(a_Context);
        return isActive;
    }
        
    /**
     * set a blacklisted state
     * 
     * @param a_Context
     */
    public static void setBlacklistedStatus(final Context a_Context) {
        // Like the other static helpers, it does nothing for a null context. The work happens in
        // this component's receiver, so the component must already be created for the broadcast to
        // have any effect.
        if (a_Context != null) {
            a_Context.sendBroadcast(new Intent(ACTION_SET_BLACKLISTED_STATUS));
        }
    }
    
    /**
     * Launch-mode broadcast for a blacklisted device: turn off auto sync, keep contacts and import
     * from SIM. Unlike the receiver's other launch-mode broadcasts, it sets no launchsync extra.
     */
    private void setBlacklistedStatusSettings() {                        
        final Intent i = new Intent("uk.co.ee.clonephone.service.sync.SyncFirstUseManager.LAUNCH_MODE");
        i.putExtra("disableautosync", true);
        i.putExtra("deletecontacts", false);
        i.putExtra("simimport", true);               
        mContext.sendBroadcast(i);
    }
    
    /**
     * Use Broadcast Intent ACTION_GET_APP_STATUS to get status
     * 
     * @param a_Context
     */
    public static void getAppStatus(final Context a_Context) {
        if (a_Context != null) {
            a_Context.sendBroadcast(new Intent(ACTION_GET_APP_STATUS));
        }
    }
    
    /**
     * Use Broadcast Intent ACTION_RESET_AND_GET_APP_STATUS to force get status
     * 
     * @param a_Context
     */
    public static void resetAndGetAppStatus(final Context a_Context) {
        if (a_Context != null) {
            a_Context.sendBroadcast(new Intent(ACTION_RESET_AND_GET_APP_STATUS));
        }
    }
    
    /**
     * Use Broadcast Intent ACTION_GET_APP_STATUS to get status
     * 
     * @param a_Context
     * @param a_ForceReadAppStatus    Force appstatus detection if true
     */
    public static void getAppStatus(final Context a_Context, final boolean a_ForceReadAppStatus) {
                
        // readAppStatus re-reads this preference before it decides, so the value written here
        // applies to the read that the broadcast below triggers; false returns the cached code
        // without a request.
        PreferencesManager.setBoolean(a_Context, "SRVSettings", "ReadAppStatus", a_ForceReadAppStatus);
         
        getAppStatus(a_Context);
    }
    
    private int getAppStatus() {
        int res;
        // A read already in flight answers APP_STATUS_CHECKING instead of starting another.
        if (_getAppStatus != null) {
            if (AppConfig.DEBUG) {Log.v("CLONEPHONE","SyncAppStatusService - already checking appStatus");}
            res = APP_STATUS_CHECKING;
        } else {
            res = readAppStatus();
        }
        
        return res;
    }
    
    
    public interface AppStatusState {
        int getStatus();
    }    
    
    /**
     * check application status to server with account identification and
     * retrieves the information according
     * 
     * @return  status code, or the stored status if no read is needed
     */
    private int readAppStatus() {	
        if (AppConfig.DEBUG) Log.v("CLONEPHONE","SyncAppStatusManager - checkAppStatus");        
        int newAppStatus;
        if (_getAppStatus != null) {
            if (AppConfig.DEBUG) Log.v("CLONEPHONE","SyncAppStatusManager - checkAppStatus already checking appStatus");
            newAppStatus = APP_STATUS_CHECKING;
        } else {
            // The preference, not the field, decides, so a value written by the static
            // getAppStatus(Context, boolean) is seen here.
            _readAppStatus = PreferencesManager.getBoolean(mContext, "SRVSettings", "ReadAppStatus", true);
            // Cleared on every call so that it reflects only this read.
            _newAppStatus = false;
            
            if(_readAppStatus){
                // Assigning this field marks a read in progress until it is cleared below.
                _getAppStatus = new BAppStatus(mContext);
                // Called before the request, whose login and password also come from the sync
                // share object.
                mSyncManager.checkAccountSettings();
            
                newAppStatus = _getAppStatus.getAppStatus();
                
                // Codes 1 to 12 count as a final answer, so the next request skips the server; for
                // example, 3 clears ReadAppStatus. Code 0, codes above 12 such as 51 or 101, and
                // negative codes leave the flag set, so the server is asked again next time.
                if(newAppStatus > APP_STATUS_ERROR && newAppStatus <= 12){
                    // status known: no need to read it again
                    _readAppStatus = false;
                    PreferencesManager.setBoolean(mContext, "SRVSettings", "ReadAppStatus", _readAppStatus);
                }
                
                // save only if different than current status
                if((newAppStatus > APP_STATUS_CHECKING) && (newAppStatus != _appStatus)) {
                    _appStatus = newAppStatus;
                    _newAppStatus = true;
                    PreferencesManager.setInt(mContext, "SRVSettings", "AppStatus", _appStatus);
                } else {
                    if (AppConfig.DEBUG) Log.v("CLONEPHONE","SyncAppStatusManager - appStatus = " + _appStatus + " haven't changed");
                }
                
                _getAppStatus = null;
                if (AppConfig.DEBUG) Log.v("CLONEPHONE","SyncAppStatusManager - /checkAppStatus");

            }else{
                // No read needed: the cached code is returned with _newAppStatus left false.
                newAppStatus = _appStatus;
            }
            
        }
        
        return newAppStatus;
    }

    /**
     * The notification helpers delegate to the sync share object and do nothing when it is
     * missing.
     */
    public void hideNotification() {
        if (mSyncManager != null) {
            mSyncManager.hideUISimpleNotification();
        }
    }
    
    public void showNotification(final String a_Status, final Intent a_Intent) {
        if (mSyncManager != null) {
            mSyncManager.showUINotification(a_Status, a_Intent);
        }
    }
    
    public void showNotification(final String a_Status, final Intent a_Intent, final int id) {
        if (mSyncManager != null) {
            mSyncManager.showUINotification(a_Status, a_Intent, id);
        }
    }
    
    /**
     * reset the application status : force a new read of the status
     * 
     * @param  a_Context : context 
     */
    public static void reset(final Context a_Context) {
        if(a_Context != null){
            a_Context.sendBroadcast(new Intent(ACTION_RESET));
        }
    }
    
    /**
     * reset the application status : force a new read of the status
     */
    private void reset() {
        if (AppConfig.DEBUG) Log.v("CLONEPHONE","SyncAppStatusManager - resetStatus");
        _readAppStatus = true;
        _appStatus = APP_STATUS_DEFAULT_VALUE;
        // The wifi URL getter falls back to the mobile URL, so the wifi token is cleared whenever
        // either URL is configured.
        if (!TextUtils.isEmpty(getSyncAppStatusServerUrlWifi())) {
            clearWifiToken();
        }
        PreferencesManager.setBoolean(mContext, "SRVSettings", "ReadAppStatus", _readAppStatus);
        PreferencesManager.setInt(mContext, "SRVSettings", "AppStatus", _appStatus);
        // Reset also restarts first use: firstLaunch true, terms not accepted, and the SIM swap
        // state cleared through SyncFirstUseManager.
        PreferencesManager.setBoolean(mContext, "Settings", "firstLaunch", true);        
        PreferencesManager.setBoolean(mContext, "Settings", "termsValidation", false);
        SyncFirstUseManager.resetSimSwap(mContext);
    }
    
    
    protected String getSyncAppStatusServerUrl() {
        if (null != mAppStatusServerUrl && AppConfig.DEBUG) Log.d("CLONEPHONE","SyncAppStatusManager - getSyncAppStatusServerUrl " + mAppStatusServerUrl);
        return mAppStatusServerUrl;
    }
    
    protected String getSyncAppStatusServerUrlWifi() {
        // Falls back to the mobile URL when the wifi URL is null or empty.
        final String ret = TextUtils.isEmpty(mAppStatusServerUrlWifi) ? mAppStatusServerUrl : mAppStatusServerUrlWifi;
        if (ret != null && AppConfig.DEBUG) Log.d("CLONEPHONE","SyncAppStatusManager - getSyncAppStatusServerUrlWifi " + mAppStatusServerUrlWifi);
        return ret;
    }
    
    protected boolean checkServerInfo() {          
        
        // Brings the stored settings record in line with the configured URLs without overwriting
        // stored non-empty values. A missing record is created from both URLs; with a stored
        // mobile URL, only an empty wifi URL is filled; with no stored mobile URL, only that URL
        // is filled. The result is always true.
        SyncProvider.TSettingsServiceInfo settings = SyncProvider.TSettingsServiceInfo.getDefault(mContext);
        if (settings == null) {
            settings = new SyncProvider.TSettingsServiceInfo(getSyncAppStatusServerUrl(), getSyncAppStatusServerUrlWifi());            
            if (AppConfig.DEBUG) Log.v("CLONEPHONE_SRV", TAG + "checkServerInfo - create settings");                
            settings.create(mContext);
        } else {
            if (settings.SyncAppStatusServerUrl != null && settings.SyncAppStatusServerUrl.length() != 0) {
                if (settings.SyncAppStatusServerUrlWifi == null || settings.SyncAppStatusServerUrlWifi.length() == 0) {
                    settings.SyncAppStatusServerUrlWifi = getSyncAppStatusServerUrlWifi();
                    settings.save(mContext);
                }
            } else {
                settings.SyncAppStatusServerUrl = getSyncAppStatusServerUrl();
                settings.save(mContext);
            }              
        }
        return true;
    }
    
    
    /**
     * Token access, client ID and token clearing all delegate to the sync share object, which
     * holds the wifi token.
     */
    private String getWifiTokenValue() {
        return mSyncManager.getWifiTokenValue();
    }

    private String getClientID() {
        return mSyncManager.getClientID();
    }

    private void clearWifiToken() {
        mSyncManager.setWifiTokenValue(null);
    }           
    
    
    /**
     * Performs one status read. readAppStatus creates a BAppStatus per read; it runs on the
     * caller's thread and uses the outer component's URLs, transport class and sync share object.
     */
    public class BAppStatus {
        private final static String TAG = "BAppStatus - ";

        private Context         _context;
        /**
         * Checked before each attempt; once abort sets it, the next attempt returns
         * APP_STATUS_UNKNOWN.
         */
        private boolean         _abort;

        public BAppStatus(final Context a_Context) {
            _context = a_Context;
        }

        /**
         * Blocks on network I/O, so it must be called off the main thread, as the receiver's
         * worker threads do.
         */
        public int getAppStatus() {
            return readAppStatus();
        }

        /**
         * Interrupt reading application status
         */
        public void abort() {
            _abort = true;
        }

        private int readAppStatus() {
            int appStatus = APP_STATUS_CHECKING;
            // Refreshes the stored settings from the configuration before loading them, so a newly
            // configured URL is used.
            checkServerInfo();
            SyncProvider.TSettingsServiceInfo settings = SyncProvider.TSettingsServiceInfo.getDefault(_context);
            // Without a mobile URL, no request is made and the read ends as APP_STATUS_CHECKING,
            // which readAppStatus neither stores nor treats as final.
            if (settings == null || TextUtils.isEmpty(settings.SyncAppStatusServerUrl)) {
                Log.e("CLONEPHONE","BAppStatus - readAppStatus with url NULL ");
                return appStatus;
            }
            // The in-progress notification shown here is hidden on each later exit path.
            showNotification(_context.getString(R.string.service_app_status_started), null);

            // Up to 3 attempts, or 1 when the sync share object's auth check returns true. Any
            // result other than APP_STATUS_CHECKING ends the loop, including the 401 and 403
            // codes. Example: results of -1 then 4 return 4 after the second attempt.
            int numRetries = 3;
            if (mSyncManager.areSiteMinderAuthEnabled())
            {
                numRetries = 1;
            }
            for (int i = 0; i < numRetries; ++i) {
                if(_abort){
                    if (AppConfig.DEBUG) {Log.v("CLONEPHONE","BAppStatus - aborted");}
                    hideNotification();
                    return APP_STATUS_UNKNOWN;
                }
                // retrieves app status to the following url
                if (AppConfig.DEBUG) Log.v("CLONEPHONE","BAppStatus - readAppStatus with url = " + settings.SyncAppStatusServerUrl);
                if (AppConfig.DEBUG) Log.v("CLONEPHONE","BAppStatus - readAppStatus with url wifi = " + settings.SyncAppStatusServerUrlWifi);
                appStatus = httpGetAppStatus(settings);
                if (appStatus != APP_STATUS_CHECKING) {
                    break;
                }
            }
            
            hideNotification();

            return appStatus;
        }

        private int httpGetAppStatus(SyncProvider.TSettingsServiceInfo a_Settings) {
            int retVal = APP_STATUS_CHECKING;

            // With no network, the attempt yields APP_STATUS_CHECKING and the retry loop tries
            // again.
            if (PhoneStateManager.isNetworkConnected(mContext)) {
                String url = a_Settings.SyncAppStatusServerUrl;
                boolean bIsWifi = false;
                // On wifi, the request uses the wifi URL and adds the wifi headers.
                if (PhoneStateManager.isWifiNetWork(mContext)) {
                    if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "httpGetAppStatus" + " Wifi NetWork connected ");
                    url = a_Settings.SyncAppStatusServerUrlWifi;
                    bIsWifi = true;
                } else {
                    if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "httpGetAppStatus" + " 3G NetWork connected ");                    
                }                                                                       
                try {               
                    retVal = httpGetAppStatus(url, bIsWifi);
                } catch (IOException e) {
                    Log.e("CLONEPHONE_SRV", TAG + "httpGetAppStatus" + " IOException " + e.getMessage());                    
                }
            } else {
                Log.e("CLONEPHONE_SRV", TAG + "httpGetAppStatus" + " NetWork not connected ");
            }

            return retVal;
        }

        /**
         * Http Get to retrieves Application Status
         * 
         * @param a_Url Url
         * @param a_isWifi use wifi url
         * @return Application status code (int), <code>APP_STATUS_ERR_UNAUTHORIZED</code> or
         *         <code>APP_STATUS_ERR_FORBIDDEN</code> on 401/403, <code>APP_STATUS_CHECKING</code> on other errors
         * @throws IOException 
         */
        @SuppressWarnings({ "unchecked", "rawtypes" })
        private int httpGetAppStatus(final String a_Url, boolean a_isWifi) throws IOException {

            int appStatus = APP_STATUS_CHECKING;
            try {
                // Fresh transport parameters for each attempt: a 60-second connect timeout,
                // SERVICE_STATUS_TIMEOUT as the socket timeout, and cookies, login, password and
                // maximum auth attempts taken from the sync share object.
                BBasicTransportParams httpParams = BTransportParamsFactory.create(_TransportParamsClassName);               
                httpParams.setConnectionTimeout(60 * 1000);
                httpParams.setSocketTimeout(SERVICE_STATUS_TIMEOUT);
                httpParams.setUserAgent(BBasicTransportParams.getUserAgent("ServiceStatus"));
                httpParams.setContentType("");
                httpParams.setCookiesEnabled(mSyncManager.areCookiesEnabled());
                httpParams.setLogin(mSyncManager.getAccountLogin());
                httpParams.setPassword(mSyncManager.getAccountPassword());
                httpParams.setMaxAuthAttempts(mSyncManager.getMaxAuthAttempts());

                HashMap oHashMap = new HashMap();
                // Over wifi, the client ID and the wifi token are each added as a header when
                // non-empty; on mobile, neither is sent.
                if (a_isWifi) {
                    String temp = getClientID();                    
                    if (!TextUtils.isEmpty(temp)) {
                        if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "httpGetAppStatus" + " setHeader x-vox-deviceid " + temp);
                        oHashMap.put("x-vox-deviceid", temp);
                    }
                    temp = getWifiTokenValue();                    
                    if (!TextUtils.isEmpty(temp)) {
                        if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "httpGetAppStatus" + " setHeader x-vox-auth-token");
                        oHashMap.put("x-vox-auth-token", temp);
                    }
                } 
                // 1 over wifi, 2 otherwise
                httpParams.transportType(a_isWifi ? 1 : 2);

                // IMEI
                TelephonyManager tm = (TelephonyManager)_context.getSystemService(Context.TELEPHONY_SERVICE);
                // The telephony device ID is sent as a header only when it is non-null and
                // non-empty.
                String imei = tm.getDeviceId();
                if(AppConfig.DEBUG) {Log.v("CLONEPHONE","BAppStatus - httpGetAppStatus - imei:" + imei);}

                if(null != imei && imei.length() > 0){
                    if(AppConfig.DEBUG) {Log.v("CLONEPHONE","BAppStatus - httpGetAppStatus - send imei");}
                    oHashMap.put("tmo-imei", imei);
                }

                httpParams.setHeaders(oHashMap);
                // No transport-level retries; retrying is done by the loop in readAppStatus.
                httpParams.setConnectionRetries(0);

                // The body must be a bare decimal integer: "4" gives 4, while "4\n" or text fails
                // Integer.parseInt and becomes APP_STATUS_CHECKING. A null or empty body throws
                // and is caught below with the same result.
                byte[] status = BHttpUtils.getAsBytes(mContext, a_Url, httpParams, null);
                if (status != null && status.length > 0) {
                    String sStatus = new String(status);
                    if (AppConfig.DEBUG) Log.w("CLONEPHONE_SRV", TAG + "httpGetAppStatus" + " = " + sStatus);                    
                    appStatus = Integer.parseInt(sStatus);
                } else {
                    throw new Exception("no status received.");    //No status
                }
            } catch (NumberFormatException e) {
                    if (AppConfig.DEBUG) Log.v("CLONEPHONE_SRV", TAG + "httpGetAppStatus" + "  No status");
                    appStatus = APP_STATUS_CHECKING;
            } catch (BHttpException e) {
                if (AppConfig.DEBUG) Log.v("CLONEPHONE_SRV", TAG + "httpGetAppStatus" + " = erreur ", e);
                // HTTP 401 maps to APP_STATUS_ERR_UNAUTHORIZED (-4), 403 to
                // APP_STATUS_ERR_FORBIDDEN (-5), and any other HTTP error to APP_STATUS_CHECKING,
                // so only that last case is retried.
                appStatus = (e.getStatusCode() == 401) 
                    ? APP_STATUS_ERR_UNAUTHORIZED
                    : ((e.getStatusCode() == 403) ? APP_STATUS_ERR_FORBIDDEN : APP_STATUS_CHECKING);
            } catch (Exception e) {
                    if (AppConfig.DEBUG) Log.v("CLONEPHONE_SRV", TAG + "httpGetAppStatus" + " = erreur ", e);
                    appStatus = APP_STATUS_CHECKING;
            }

            return appStatus;
        }
    }
    
}
