/*
 * Tracks phone call state and mobile data roaming for a service component, and passes each change
 * on to registered listeners. onCreate gets the context and TelephonyManager and builds the phone
 * state listener. onStart calls open, which subscribes to service, data-connection and call-state
 * changes and registers a receiver for the outgoing-call broadcast; onDestroy calls close, which
 * undoes both. The call-state callbacks and the outgoing-call receiver share mCurrentPhoneNumber,
 * mContactHandle and mbIncomingCall, so which event arrives first decides the number and direction
 * reported when a call is answered. Other components reach the two listener lists through the
 * share object that getShareObject returns.
 */
package com.dalvato.service.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.tools.PhoneNumberTools;
import com.dalvato.tools.PreferencesManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Call order matters: onCreate must run before onStart, because open uses mTelManager,
 * mPhoneStateListener and mContext, and all three are set in onCreate.
 */
public class PhoneCallManager extends BAbstractServiceComponent{


	private static final String TAG = "PhoneCallManager - ";
	
	/**
	 * Broadcast with no extras when data connects while roaming, but only when the roaming
	 * preferences below call for a prompt.
	 */
	public static final String ACTION_DATA_CONNECTION_CHANGED = "uk.co.ee.clonephone.service.impl.PhoneCallManager.dataconnection";
	
	protected Context mContext;
	protected TelephonyManager mTelManager;
	protected MyPhoneStateListener mPhoneStateListener;
	private PhoneCallObserver mPhoneCallObserver;
	private ContactAccess mContactAccess;
	
	//List for phone event listener
	protected List<IPhoneCallDataConnectionEventListener> mPhoneCallDataConnectionEventListenerList = null; 
	/**
	 * Both lists are created in the constructor and are not reassigned anywhere in this class, so
	 * the null checks around the notification loops never skip a loop here.
	 */
	protected List<IPhoneCallStateEventListener> mPhoneCallStateEventListenerList = null;
	/**
	 * Contact matched for the current call, or null when the number is empty or matches no
	 * contact. It is set on ringing and on the outgoing-call broadcast, and read on offhook and
	 * idle.
	 */
	private ContactHandle mContactHandle;
	
	private PhoneCallShareObject mPhoneCallShareObject = null;
	/**
	 * True from open until close; isStarted reports it.
	 */
	private boolean mbStarted = false;
	/**
	 * Number of the most recent ringing or outgoing call. It is kept after idle, so a later idle
	 * event with no matching contact falls back to it.
	 */
	private String mCurrentPhoneNumber;
	/**
	 * Set true on ringing and false on idle and on the outgoing-call broadcast; offhook reads it
	 * to choose between the outgoing and the incoming accepted callback.
	 */
	private  boolean mbIncomingCall = false;
	

	// Phone event list register interface
	public interface IPhoneCallEventRegister {
		
		public void registerDataConnectionEventListener(IPhoneCallDataConnectionEventListener a_PhoneCallDataConnectionEventListener);
		
		public void unregisterDataConnectionEventListener(IPhoneCallDataConnectionEventListener a_PhoneCallDataConnectionEventListener);
		
		public void registerCallStateEventListener(IPhoneCallStateEventListener a_PhoneCallStateEventListener);
		
		public void unregisterCallStateEventListener(IPhoneCallStateEventListener a_PhoneCallStateEventListener);
		
	}

	public static final String PHONECALL_SHARE_OBJECT = "PhoneCallShareObject";
	
	/**
	 * Registration front for other components. It adds to and removes from the outer lists
	 * directly, so a listener added here is called by both MyPhoneStateListener and
	 * PhoneCallObserver. ArrayList accepts the same listener twice, and such a listener then gets
	 * each event twice; one unregister removes only one copy.
	 */
	private class PhoneCallShareObject extends ShareObject implements IPhoneCallEventRegister{

		public PhoneCallShareObject(String a_Name, Object a_Owner) {
			super(a_Name, a_Owner);
		}

		public void registerDataConnectionEventListener(IPhoneCallDataConnectionEventListener a_PhoneCallDataConnectionEventListener) {
			if (AppConfig.DEBUG) Log.w("CLONEPHONE_SRV", TAG+"registerDataConnectionEventListener");
			if (a_PhoneCallDataConnectionEventListener != null) {
				if (a_PhoneCallDataConnectionEventListener != null) {
					if (mPhoneCallDataConnectionEventListenerList.add(a_PhoneCallDataConnectionEventListener) == false) {
						Log.e("CLONEPHONE_SRV", TAG+"registerDataConnectionEventListener FAILED to add event listener");
					}
				} else {
					Log.e("CLONEPHONE_SRV", TAG+"registerDataConnectionEventListener FAILED listener null");
				}
				
			} else {
				Log.e("CLONEPHONE_SRV", TAG+"registerDataConnectionEventListener FAILED List null");
			}
		}

		public void unregisterDataConnectionEventListener(IPhoneCallDataConnectionEventListener a_PhoneCallDataConnectionEventListener) {
			if (AppConfig.DEBUG) Log.w("CLONEPHONE_SRV", TAG+"unregisterDataConnectionEventListener");
			if (mPhoneCallDataConnectionEventListenerList != null) {
				if (a_PhoneCallDataConnectionEventListener != null) {
					if (mPhoneCallDataConnectionEventListenerList.remove(a_PhoneCallDataConnectionEventListener) == false) {
						Log.e("CLONEPHONE_SRV", TAG+"unregisterDataConnectionEventListener FAILED to remove event listener");
					}
				} else {
					// Passing a null listener clears the whole data-connection list and drops
					// every registered listener.
					mPhoneCallDataConnectionEventListenerList.clear();
				}
			} else {
				Log.e("CLONEPHONE_SRV", TAG+"unregisterDataConnectionEventListener FAILED List null");
			}
		}


		@Override
		public void registerCallStateEventListener(
				IPhoneCallStateEventListener a_PhoneCallStateEventListener) {
			if (AppConfig.DEBUG) Log.w("CLONEPHONE_SRV", TAG+"registerCallStateEventListener");
			if (a_PhoneCallStateEventListener != null) {
				if (a_PhoneCallStateEventListener != null) {
					if (mPhoneCallStateEventListenerList.add(a_PhoneCallStateEventListener) == false) {
						Log.e("CLONEPHONE_SRV", TAG+"registerCallStateEventListener FAILED to add event listener");
					}
				} else {
					Log.e("CLONEPHONE_SRV", TAG+"registerCallStateEventListener FAILED listener null");
				}
				
			} else {
				Log.e("CLONEPHONE_SRV", TAG+"registerCallStateEventListener FAILED List null");
			}
		}

		
		@Override
		public void unregisterCallStateEventListener(
				IPhoneCallStateEventListener a_PhoneCallStateEventListener) {
			if (AppConfig.DEBUG) Log.w("CLONEPHONE_SRV", TAG+"unregisterCallStateEventListener");
			if (mPhoneCallStateEventListenerList != null) {
				if (mPhoneCallStateEventListenerList != null) {
					// The register methods never add null, so removing null or a listener that was
					// never added leaves the list as it is and logs the failure.
					if (mPhoneCallStateEventListenerList.remove(a_PhoneCallStateEventListener) == false) {
						Log.e("CLONEPHONE_SRV", TAG+"unregisterCallStateEventListener FAILED to remove event listener");
					}
				} else {
					mPhoneCallStateEventListenerList.clear();
				}
			} else {
				Log.e("CLONEPHONE_SRV", TAG+"unregisterCallStateEventListener FAILED List null");
			}
		}

	}
	
	/**
	 * The lists and the share object are built before onCreate, so listeners can register through
	 * getShareObject before the component starts.
	 */
	public PhoneCallManager() {
		if (AppConfig.VERBOSE) Log.d("CLONEPHONE_SRV", TAG+"constructor");
		mPhoneCallDataConnectionEventListenerList = new ArrayList<IPhoneCallDataConnectionEventListener>();
		mPhoneCallStateEventListenerList = new ArrayList<IPhoneCallStateEventListener>();
		mPhoneCallShareObject = new PhoneCallShareObject(PHONECALL_SHARE_OBJECT, this);
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	public void onCreate(IServiceManager a_ServiceManager,
			ServiceParserConfig.TServiceParameters a_ServiceParameter, Map a_ShareObjectMap) {
		
		if (AppConfig.VERBOSE) Log.d("CLONEPHONE_SRV", TAG+"onCreate");
		
		// mContext is also used later, lazily, by getContactAccess, by the roaming preference
		// checks and for sending the roaming broadcast.
		mContext = (Context)a_ServiceManager.getContext();
        mTelManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // The listener is only built here; it gets no callbacks until open subscribes it.
        createPhoneStateListener();
        
	}

	@Override
	public void onUpgrade(int a_OldVersion, int a_NewVersion) {
	}

	@Override
	public void onStart(Object a_BundleParams) {
		if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG+"onStart");
		this.open();
	}

	@Override
	public boolean isStarted() {
		if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG+"isStarted mbStarted " +mbStarted);
		return mbStarted;
	}
	
	@Override
	public void onDestroy() {
	    if (AppConfig.VERBOSE) Log.d("CLONEPHONE_SRV", TAG+"onDestroy");
	    
	    this.close();
	}

	
	/**
	 * Each field is nulled after it is unsubscribed or unregistered, so a second close skips both
	 * steps and only resets mbStarted.
	 */
	public void close() {
		if (AppConfig.VERBOSE) Log.d("CLONEPHONE_SRV", TAG+"close");
		if (mPhoneStateListener != null) {
			mTelManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
			mPhoneStateListener = null;
		}
		
		if (mPhoneCallObserver != null) {
			mContext.unregisterReceiver(mPhoneCallObserver);
			mPhoneCallObserver = null;
		}
		mbStarted = false;
	}
	
	
    public void open() {
	    if (AppConfig.VERBOSE) Log.d("CLONEPHONE_SRV", TAG+"begin open");
	    // The flag is set before subscribing, so isStarted already returns true while open is
	    // still registering.
	    mbStarted = true;
	    mTelManager.listen(mPhoneStateListener,
                PhoneStateListener.LISTEN_SERVICE_STATE |
                PhoneStateListener.LISTEN_DATA_CONNECTION_STATE |
                PhoneStateListener.LISTEN_CALL_STATE);
	    // The platform's new-outgoing-call broadcast carries the dialed number in
	    // Intent.EXTRA_PHONE_NUMBER, which PhoneCallObserver reads.
	    IntentFilter oCallIntentFilter = new IntentFilter("android.intent.action.NEW_OUTGOING_CALL");
    	if (mPhoneCallObserver == null) {
    		mPhoneCallObserver = new PhoneCallObserver();
    	}
    	mContext.registerReceiver(mPhoneCallObserver, oCallIntentFilter);
    	if (AppConfig.VERBOSE) Log.d("CLONEPHONE_SRV", TAG+"end open ");
    }
   
	/**
	 * These four wrappers read and write the roaming preferences through PreferencesManager.
	 * onDataConnectionStateChanged goes through these protected methods rather than calling
	 * PreferencesManager itself, so a subclass can override where the values come from.
	 */
	protected boolean isSyncWhileRoaming(Context a_Context) {
		return PreferencesManager.isSyncWhileRoaming(a_Context);
	}
	
	protected boolean isRoamingPopupDontPrompt(Context a_Context) {
		return PreferencesManager.isRoamingPopupDontPrompt(a_Context);
	}
	
	protected void setRoamingPopupValidated(Context a_Context, boolean a_RoamingPopupValidated) {
		PreferencesManager.setRoamingPopupValidated(a_Context, a_RoamingPopupValidated);
	}
	
	protected boolean isRoamingPopupValidated(Context a_Context) {
	   return PreferencesManager.isRoamingPopupValidated(a_Context);
	}
    
	protected class MyPhoneStateListener extends PhoneStateListener {

		
		protected boolean m_bStartEndCallActivity =  false;
		
		public MyPhoneStateListener() {
			super();
		}

		
		@Override
		public void onCallForwardingIndicatorChanged(boolean a_Cfi) {
			if (AppConfig.DEBUG) Log.v("CLONEPHONE_SRV", "MyPhoneStateListener.onCallForwardingIndicatorChanged = " + a_Cfi);
		}

		@Override
		public void onCellLocationChanged(CellLocation a_Location) {
			if (AppConfig.DEBUG) Log.v("CLONEPHONE_SRV", "MyPhoneStateListener.onCellLocationChanged = " + a_Location.toString());
		}

		@Override
		public void onCallStateChanged(int a_State, String incomingNumber) {
			if (AppConfig.DEBUG) Log.v("CLONEPHONE_SRV", "MyPhoneStateListener.onCallStateChanged = " + a_State);
			
			switch (a_State) {
			case TelephonyManager.CALL_STATE_RINGING:
				if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", "MyPhoneStateListener.onCallStateChanged CALL_STATE_RINGING incomingNumber " + incomingNumber);
				
				m_bStartEndCallActivity = true;
				mbIncomingCall = true;
				mCurrentPhoneNumber = incomingNumber;
				// The contact is looked up once here, so OFFHOOK reuses mContactHandle and does
				// not query again.
				mContactHandle = retrieveContactHandle(incomingNumber);
				if (mPhoneCallStateEventListenerList != null) {
					for (IPhoneCallStateEventListener aStateListener : mPhoneCallStateEventListenerList) {
						aStateListener.newIncomingCall(incomingNumber, mContactHandle);
					}
				}
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", "MyPhoneStateListener.onCallStateChanged CALL_STATE_OFFHOOK incomingNumber" + incomingNumber);
				
				if (mPhoneCallStateEventListenerList != null) {
					// If OFFHOOK comes with no ringing before it in this listener's life, the flag
					// is false and listeners get outgoingCallAccepted with whatever number was
					// last stored, which is null before any call has been seen.
					if (mbIncomingCall == false){
						for (IPhoneCallStateEventListener aStateListener : mPhoneCallStateEventListenerList) {
							if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", "MyPhoneStateListener.onCallStateChanged CALL_STATE_OFFHOOK outgoingCallAccepted " + mCurrentPhoneNumber);
							aStateListener.outgoingCallAccepted(mCurrentPhoneNumber, mContactHandle);
						}
					} 
					else{
						for (IPhoneCallStateEventListener aStateListener : mPhoneCallStateEventListenerList) {
							if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", "MyPhoneStateListener.onCallStateChanged CALL_STATE_OFFHOOK incomingCallAccepted " + mCurrentPhoneNumber);
							aStateListener.incomingCallAccepted(mCurrentPhoneNumber, mContactHandle);
						}	
					}
				} 
				if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", "MyPhoneStateListener.onCallStateChanged CALL_STATE_OFFHOOK"+ incomingNumber);
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", "MyPhoneStateListener.onCallStateChanged CALL_STATE_IDLE incomingNumber"+ incomingNumber);
				
				// no contact found for this number: report the current call instead
				String strPhNumber = incomingNumber;
				// A non-empty idle number that matches a contact is reported with its own contact.
				// An empty or unmatched number is replaced by the current call's number and
				// contact: for example, an idle event with an empty number after an outgoing call
				// to a known contact reports that call's number and contact.
				ContactHandle oContactHandle = retrieveContactHandle(strPhNumber);
				if (oContactHandle == null){
					if (AppConfig.DEBUG) Log.w("CLONEPHONE_SRV", "MyPhoneStateListener.onCallStateChanged CALL_STATE_IDLE this is for current call " + mCurrentPhoneNumber);
					oContactHandle = mContactHandle;
					strPhNumber = mCurrentPhoneNumber;
				}
				if (mPhoneCallStateEventListenerList != null) {
					for (IPhoneCallStateEventListener aStateListener : mPhoneCallStateEventListenerList) {
						aStateListener.hangupCall(strPhNumber, oContactHandle);
					}
				}
				// Resetting here means the next OFFHOOK that has no ringing before it is treated
				// as outgoing.
				mbIncomingCall = false;
				break;
			default:
				break;
			}
		}

		@Override
		public void onDataConnectionStateChanged(int a_State) {
			if (AppConfig.DEBUG) Log.v("CLONEPHONE_SRV", "MyPhoneStateListener.onDataConnectionStateChanged = " + a_State);
			if (a_State == TelephonyManager.DATA_DISCONNECTED) {
				if (AppConfig.DEBUG) Log.v("CLONEPHONE_SRV", "MyPhoneStateListener.onDataConnectionStateChanged DATA_DISCONNECTED");
			} else if (a_State == TelephonyManager.DATA_CONNECTED) {
				if (AppConfig.DEBUG) Log.v("CLONEPHONE_SRV", "MyPhoneStateListener.onDataConnectionStateChanged DATA_CONNECTED");
				if (mTelManager.isNetworkRoaming()) {
        			if (mPhoneCallDataConnectionEventListenerList != null) {
        				for (IPhoneCallDataConnectionEventListener aConnectionListener : mPhoneCallDataConnectionEventListenerList) {
        					aConnectionListener.roamingEnabled();
        				}
        			}
        			if (isSyncWhileRoaming(mContext) == true) {
            			if (isRoamingPopupDontPrompt(mContext) == false) {
            				mContext.sendBroadcast(new Intent(ACTION_DATA_CONNECTION_CHANGED));
            			}
            		} else {
            			if (isRoamingPopupValidated(mContext) == false) {
            				mContext.sendBroadcast(new Intent(ACTION_DATA_CONNECTION_CHANGED));
                			if (mPhoneCallDataConnectionEventListenerList != null) {
                				for (IPhoneCallDataConnectionEventListener aConnectionListener : mPhoneCallDataConnectionEventListenerList) {
                					aConnectionListener.disableServiceWhileRoaming();
                				}
                			}
            			} 
            		}
            	} else {
            		// Clearing the validation on every non-roaming connection means that the next
            		// roaming connection with sync off prompts again.
            		setRoamingPopupValidated(mContext, false);
            		
            		if (mPhoneCallDataConnectionEventListenerList != null) {
        				for (IPhoneCallDataConnectionEventListener aConnectionListener : mPhoneCallDataConnectionEventListenerList) {
        					aConnectionListener.roamingDisabled();
        				}
        			}
            	}
			} else if (a_State == TelephonyManager.DATA_SUSPENDED) {
				if (AppConfig.DEBUG) Log.v("CLONEPHONE_SRV", "MyPhoneStateListener.onDataConnectionStateChanged DATA_SUSPENDED");
			}
		}

		@Override
		public void onDataActivity(int a_Direction) {
			if (AppConfig.DEBUG) Log.v("CLONEPHONE_SRV", "MyPhoneStateListener.onDataActivity = " + a_Direction);
		}
		
	}
    
	protected void createPhoneStateListener() {
		mPhoneStateListener = this.new MyPhoneStateListener();
	}
	

	
	/**
	 * Retrieve Contact associated to incoming call
	 */
	private ContactHandle retrieveContactHandle(String a_strInCommingNuber) {
		// Returns null for a null or empty number, and also when no ContactAccess is available.
		// Otherwise it strips the prefix with PhoneNumberTools.removePrefix and looks up the
		// contact by the remaining number.
		ContactHandle oContactHandle = null;
		if ((a_strInCommingNuber != null) && (a_strInCommingNuber.length() > 0) && getContactAccess() != null) {
			String strIncommingNumberWithNoPrefix = PhoneNumberTools.removePrefix(a_strInCommingNuber);
			oContactHandle = getContactAccess().getContactHandleWithPhoneNoPrefix(strIncommingNumberWithNoPrefix);
		}
		return oContactHandle;
	}
	
	private ContactAccess getContactAccess() {
		// The ContactAccess is created on the first lookup and needs mContext, so it only works
		// after onCreate.
		if (mContactAccess == null) {
			mContactAccess = ContactAccessFactory.create(mContext);
		}
		return mContactAccess;
	}
	
	
	
	/** 
	 * Listening for Data connection state
	 *
	 */
	public interface IPhoneCallDataConnectionEventListener {
		/**
		 * roamingDisabled is sent on each non-roaming data connection; roamingEnabled is sent on
		 * each roaming connection, before any prompt decision.
		 */
		public void roamingDisabled();
		
		public void roamingEnabled();
		
		public void disableServiceWhileRoaming();
	}
	
	/** 
	 * Listening for Phone onCallStateChanged state
	 *
	 */
	public interface IPhoneCallStateEventListener {
		
		/**
		 * The accepted callbacks come from OFFHOOK, chosen by mbIncomingCall; newIncomingCall
		 * comes from RINGING, hangupCall from IDLE, and newOutgoingCall from the outgoing-call
		 * broadcast. The contact handle can be null in each of them.
		 */
		public void outgoingCallAccepted(String phoneNumber, ContactHandle a_ContactHandle);
		public void incomingCallAccepted(String phoneNumber, ContactHandle a_ContactHandle);
		public void newIncomingCall(String phoneNumber, ContactHandle a_ContactHandle);
		public void hangupCall(String phoneNumber, ContactHandle a_ContactHandle);
		public void newOutgoingCall(String a_PhoneNumber, ContactHandle a_ContactHandle);
	}


	/**
	 * Catch outgoing call
	 *
	 */
	public class PhoneCallObserver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context a_Context, final Intent a_Intent) {
        	final String action = a_Intent.getAction();
            if (AppConfig.DEBUG) android.util.Log.d("CLONEPHONE", TAG+"PhoneCallObserver onReceive action " +action);
                        
            // handled on the receiver thread, in order with the call state callbacks
        	Thread th = new Thread() {
                public void run() {
                // The action is compared without regard to case, and only the outgoing-call action
                // is handled; any other action does nothing.
                if (action.equalsIgnoreCase("android.intent.action.NEW_OUTGOING_CALL")) {
        		 			if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG+"PhoneCallObserver ACTION_NEW_OUTGOING_CALL ");
	                	 // The flag is cleared before the extra is checked, so an intent without a
	                	 // number still marks the next OFFHOOK as outgoing while keeping the
	                	 // previous number and contact.
	                	 mbIncomingCall = false;
	                	 
	                	 if (a_Intent.hasExtra(Intent.EXTRA_PHONE_NUMBER)) {
	            			mCurrentPhoneNumber = a_Intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
	                   		if (AppConfig.DEBUG)  Log.d("CLONEPHONE", TAG+"RCSVideoCallObserver ACTION_NEW_OUTGOING_CALL phoneNumber " +mCurrentPhoneNumber);
	                   		// The contact is looked up here so that the OFFHOOK that follows
	                   		// reports the dialed contact without a second query.
	                   		mContactHandle = retrieveContactHandle(mCurrentPhoneNumber);
	            			if (mPhoneCallStateEventListenerList != null) {
	        					for (IPhoneCallStateEventListener aStateListener : mPhoneCallStateEventListenerList) {
	        						aStateListener.newOutgoingCall(mCurrentPhoneNumber, mContactHandle);
	        					}
	        				}
	                	 }
	                 }
            	}
        	};
        	th.run();
        	
        }
    }

	/**
	 * Returns the single share object created in the constructor, which stays the same for the
	 * life of the component.
	 */
	@Override
	public ShareObject getShareObject() {
		return mPhoneCallShareObject;
	}
}
