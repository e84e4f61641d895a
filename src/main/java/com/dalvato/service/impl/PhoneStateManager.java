/*
 * Tracks SIM, network, Wi-Fi and external storage state for one service component and answers
 * requests about them by broadcast intents. The static helpers only send command intents; the
 * single receiver registered in onCreate gets them together with platform SIM, media mount and
 * shutdown intents, and handles each on a new thread that calls the matching helper, which replies
 * with a result intent or updates preferences. SIM swap detection loads the stored serial in
 * onCreate, classifies the SIM through getSimState and manageSimState, and then compares serials
 * in simIsReady. The flags mSimNumberReady and mSimMccReady decide whether SIM requests get any
 * reply at all. Other components reach the live state through PhoneStateShareObject, which exists
 * only after onCreate.
 */
package com.dalvato.service.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.service.sync.SyncCoreServices;
import com.dalvato.tools.FileTools;
import com.dalvato.tools.PreferencesManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This class is used to do operation with the hardware phone. This class manage
 * all hardware sims and wifi phone states.
 */
public class PhoneStateManager extends BAbstractServiceComponent implements NetworkManager.NetworkEventListener
{
	/**
	 * Platform SIM change action; the receiver treats it the same as ACTION_GET_SIM_STATE, and
	 * both run onSimStateChanged.
	 */
	public static final String ACTION_SIM_STATE_CHANGED = "android.intent.action.SIM_STATE_CHANGED";

	// The unique SIM id to identify a SIM card
	public static final String PARAM_INTENT_SIM_ID = "sim_id";

	/**
	 * Intent broadcasted when mobile network is activated.
	 */
	public static final String ACTION_3G_NETWORK_ACTIVATED = "uk.co.ee.clonephone.service.impl.PhoneStateManager.3gnetworkactivated";

	// Information about SIM
	public static final String ACTION_GET_SIM_MCC = "uk.co.ee.clonephone.service.impl.PhoneStateManager.getsimmcc";
	/**
	 * Reply to ACTION_GET_SIM_MCC; its MESSAGE_SIM_COUNTRY extra holds the internal code from
	 * sendSimMcc (0 to 4, or DEBUG_SIM_MCC_VALUE in debug mode).
	 */
	public static final String ACTION_SIM_MCC_RESULT = "uk.co.ee.clonephone.service.impl.PhoneStateManager.mccresult";
	public static final String ACTION_GET_SIM_MCC_AND_MNC =
		"uk.co.ee.clonephone.service.impl.PhoneStateManager.getsimmccandmnc";
	/**
	 * Reply to ACTION_GET_SIM_MCC_AND_MNC, carrying the numeric country, numeric network and the
	 * raw MCC+MNC string.
	 */
	public static final String ACTION_SIM_MCC_MNC_RESULT =
		"uk.co.ee.clonephone.service.impl.PhoneStateManager.mccmncresult";
	/**
	 * Broadcast by onSimStateChanged only when the SIM state is READY or ABSENT.
	 */
	public static final String ACTION_VOX_SIM_STATE_CHANGED =
		"uk.co.ee.clonephone.service.impl.PhoneStateManager.voxsimstatechanged";
	/**
	 * Lets a caller force the same re-evaluation that a platform SIM change triggers.
	 */
	public static final String ACTION_GET_SIM_STATE = "uk.co.ee.clonephone.service.impl.PhoneStateManager.getsimstate";

	// Command to manage changed phone SIM
	public static final String ACTION_SIM_READY_RESULT = "uk.co.ee.clonephone.service.impl.PhoneStateManager.simready";
	/**
	 * Answered with ACTION_SIM_READY_RESULT only once mSimNumberReady is true; before that the
	 * request is dropped and gets no reply.
	 */
	public static final String ACTION_CHECK_SIM_SWAP = "uk.co.ee.clonephone.service.impl.PhoneStateManager.checksimswap";
	/**
	 * Clears the swap flag and always stores the current serial as the new reference.
	 */
	public static final String ACTION_RESET_SIM_SWAP = "uk.co.ee.clonephone.service.impl.PhoneStateManager.resetsimswap";
	/**
	 * Stores an empty reference serial, which simIsReady treats as a first run the next time it
	 * reads the serial.
	 */
	public static final String ACTION_RESET_SIM_NUMBER = "uk.co.ee.clonephone.service.impl.PhoneStateManager.resetsimnumber";

	// Manage Wifi manually
	public static final String ACTION_DEACTIVATE_WIFI = "uk.co.ee.clonephone.service.impl.PhoneStateManager.deactivatewifi";
	/**
	 * Both Wi-Fi actions also persist the "wifideactivated" preference after changing the Wi-Fi
	 * state.
	 */
	public static final String ACTION_ACTIVATE_WIFI = "uk.co.ee.clonephone.service.impl.PhoneStateManager.activatewifi";

	// Backup databases to SDCard
	public static final String ACTION_BACKUP_DB_TO_SDCARD =
		"uk.co.ee.clonephone.service.impl.PhoneStateManager.backupdbtosdcard";

	// Parameters used on broadcast receiver
	public static final String MESSAGE_SIM_NUMBER = "simnumber";
	/**
	 * Boolean extra of ACTION_SIM_READY_RESULT holding mSimSwap.
	 */
	public static final String MESSAGE_SIM_SWAP = "simswap";
	public static final String MESSAGE_SIM_COUNTRY = "simCountry";
	public static final String MESSAGE_SIM_NETWORK = "simNetwork";
	public static final String MESSAGE_SIM_MCC_MNC = "simMccMnc";
	/**
	 * Used when AppConfig.DEBUG_SIM_MCC is set; sendSimMccMnc turns 208 and 1 into "20801" by
	 * padding the network value to two digits.
	 */
	public static final int DEBUG_SIM_MCC_VALUE = 208;
	public static final int DEBUG_SIM_MNC_VALUE = 1;

	/**
	 * MCC prefixes compared with the first three characters of mSimMccMnc in sendSimMcc.
	 */
	public static final String SIM_MCC_208 = "208";
	public static final String SIM_MCC_647 = "647";
	public static final String SIM_MCC_234 = "234";
	public static final String SIM_MCC_260 = "260";
	public static final String SIM_MCC_214 = "214";
	public static final String EMULATOR_MCC_MNC = "310260";

	/** Interface to get/set some phone informations */
	public interface PhoneState
	{
		boolean getWifi();

		boolean getRoaming();

		boolean getConnected();

		boolean getSimSwapped();

		boolean isMediaStorageAvailable();

		boolean isAirplaneEnabled();

		/**
		 * Registered listeners get onMediaStorageStateChanged on the receiver's worker thread.
		 */
		void registerPhoneState(PhoneStateListener a_PhoneStateListener);

		void unregisterPhoneState(PhoneStateListener a_PhoneStateListener);
	}

	/**
	 * Inner (non-static) class, so every query reads the enclosing manager's current fields and
	 * telephony managers. onCreate creates it last, so getShareObject returns null before that and
	 * after onDestroy.
	 */
	public class PhoneStateShareObject extends ShareObject implements PhoneState
	{
		public PhoneStateShareObject(String name, Object object)
		{
			super(name, object);
		}

		@Override
		public boolean getWifi()
		{
			return isWifi();
		}

		@Override
		public boolean getRoaming()
		{
			return isRoaming();
		}

		@Override
		public boolean getConnected()
		{
			return isConnected();
		}

		@Override
		public boolean getSimSwapped()
		{
			return isSimSwapped();
		}

		/**
		 * Not part of PhoneState, so callers must hold the concrete type to read the subscriber
		 * id.
		 */
		public String getIMSI()
		{
			return PhoneStateManager.this.getIMSI();
		}

		@Override
		public boolean isMediaStorageAvailable()
		{
			return PhoneStateManager.isMediaStorageAvailable();
		}

		@Override
		public void registerPhoneState(PhoneStateListener a_PhoneStateListener)
		{
			if (AppConfig.DEBUG)
			{
				Log.w(LOG_TAG, TAG + "registerPhoneState");
			}

			// The list is null until onCreate creates it, so a registration made earlier is logged
			// and dropped.
			if (mPhoneStateListenerList != null)
			{
				if (a_PhoneStateListener != null)
				{
					// ArrayList.add always returns true and accepts duplicates, so a listener
					// registered twice is notified twice per media event.
					if (!mPhoneStateListenerList.add(a_PhoneStateListener))
					{
						Log.e(LOG_TAG, TAG + "registerPhoneState FAILED to add event listener");
					}
				}
				else
				{
					Log.e(LOG_TAG, TAG + "registerPhoneState FAILED listener null");
				}
			}
			else
			{
				Log.e(LOG_TAG, TAG + "registerPhoneState FAILED mBatteryEventListenerList null");
			}
		}

		@Override
		public void unregisterPhoneState(PhoneStateListener a_PhoneStateListener)
		{
			if (AppConfig.DEBUG)
			{
				Log.w(LOG_TAG, TAG + "unregisterPhoneState");
			}

			if (mPhoneStateListenerList != null)
			{
				if (a_PhoneStateListener != null)
				{
					// List.remove drops only the first matching entry, so a listener registered
					// twice needs two calls.
					if (!mPhoneStateListenerList.remove(a_PhoneStateListener))
					{
						Log.e(LOG_TAG, TAG + "unregisterPhoneState FAILED to remove event listener");
					}
				}
				else
				{
					// Passing null removes every registered listener.
					mPhoneStateListenerList.clear();
				}
			}
			else
			{
				Log.e(LOG_TAG, TAG + "unregisterPhoneState FAILED mBatteryEventListenerList null");
			}
		}

		@Override
		public boolean isAirplaneEnabled()
		{
			// Reads mContext, which onDestroy sets to null.
			return PhoneStateManager.isAirplaneModeOn(mContext);
		}
	}

	// Listener notified when the media storage state changes
	public interface PhoneStateListener
	{
		/**
		 * The flag is read again from Environment at notification time; it is not taken from the
		 * intent.
		 */
		void onMediaStorageStateChanged(boolean a_bState);
	}

	/**
	 * Log prefix and tag used in every message of this class.
	 */
	private static final String LOG_TAG = "CLONEPHONE_SRV";
	private static final String TAG = "PhoneStateManager - ";
	public static final String PHONESTATE_SHARE_OBJECT = "PhoneStateShareObject";
	protected ConnectivityManager mConnectivityManager;
	protected WifiManager mWifiManager;
	protected TelephonyManager mTelManager;
	protected Context mContext;
	/**
	 * Set once simIsReady reads a non-empty serial and cleared by manageSimState when the SIM is
	 * not ready; it gates swap replies and isSimSwapped.
	 */
	protected boolean mSimNumberReady;
	/**
	 * Set once an operator string (or the debug flag) is available; while false, MCC and MCC/MNC
	 * requests get no reply.
	 */
	protected boolean mSimMccReady;
	/**
	 * Guards unregisterReceiver in close so a second close does not unregister twice.
	 */
	protected boolean mRegistered;
	protected boolean mSimSwap;

	protected String mSimNumber;
	/**
	 * Reference serial loaded from preferences; null or empty means no SIM has been recorded yet.
	 */
	protected String mOldSimNumber;
	/**
	 * Raw value of getSimOperator: three MCC digits followed by the MNC digits.
	 */
	protected String mSimMccMnc;
	private NetworkManager.INetworkEventRegister mNetworkEventRegister;
	protected PhoneStateShareObject mPhoneStateShareObject;
	/**
	 * Comes from the "SaveNewSimNumberOnSwap" config entry; Boolean.parseBoolean yields false for
	 * null or any text other than "true" (case ignored).
	 */
	private boolean mSaveNewSimNumberOnSwap;
	/**
	 * Set on device shutdown and never cleared, so SIM changes are ignored from then on.
	 */
	private boolean _bIsShutdown;

	private List<PhoneStateListener> mPhoneStateListenerList;

	/** Default constructor */
	public PhoneStateManager()
	{
		mOldSimNumber = null;
		mSimNumber = null;
		mSaveNewSimNumberOnSwap = false;
		mPhoneStateListenerList = null;
	}

	/**
	 * Reset the SIM number, if so, a checking of last SIM number saved and
	 * current SIM number read is done to know if it is SIM swapped or not.
	 *
	 * @param a_Context
	 *            Context used to send a new broadcast intent.
	 */
	public static void resetSimNumber(Context a_Context)
	{
		// Returns at once; the work runs later on a worker thread started by the receiver.
		a_Context.sendBroadcast(new Intent(ACTION_RESET_SIM_NUMBER));
	}

	/**
	 * Reset the SIM swap information.
	 *
	 * @param a_Context
	 *            Context used to send a new broadcast intent.
	 */
	public static void resetSimSwap(Context a_Context)
	{
		a_Context.sendBroadcast(new Intent(ACTION_RESET_SIM_SWAP));
	}

	/**
	 * Get the SIM swap information.
	 *
	 * @param a_Context
	 *            Context used to send a new broadcast intent.
	 */
	public static void getSimSwap(Context a_Context)
	{
		a_Context.sendBroadcast(new Intent(ACTION_CHECK_SIM_SWAP));
	}

	/**
	 * Deactivate WiFi.
	 *
	 * @param a_Context
	 *            Context used to send a new broadcast intent.
	 */
	public static void deactivateWifi(Context a_Context)
	{
		a_Context.sendBroadcast(new Intent(ACTION_DEACTIVATE_WIFI));
	}

	/**
	 * Activate WiFi.
	 *
	 * @param a_Context
	 *            Context used to send a new broadcast intent.
	 */
	public static void activateWifi(Context a_Context)
	{
		a_Context.sendBroadcast(new Intent(ACTION_ACTIVATE_WIFI));
	}

	/**
	 * Get MCC SIM information to have extra.
	 *
	 * @param a_Context
	 *            Context used to send a new broadcast intent.
	 */
	public static void getSimMCC(Context a_Context)
	{
		a_Context.sendBroadcast(new Intent(ACTION_GET_SIM_MCC));
	}

	/**
	 * Get MCC/MNC SIM information.
	 *
	 * @param a_Context
	 *            Context used to send a new broadcast intent.
	 */
	public static void getSimMccMnc(Context a_Context)
	{
		a_Context.sendBroadcast(new Intent(ACTION_GET_SIM_MCC_AND_MNC));
	}

	/**
	 * Check if network is available by Wi-Fi.
	 *
	 * @param a_Context
	 *            Context used to get the connectivity manager.
	 * @return true if {@link #getNetWorkType(Context)} equals to "wifi", false else.
	 */
	public static boolean isWifiNetWork(Context a_Context)
	{
		String versionName = getNetWorkType(a_Context);
		if ((versionName != null) && versionName.equals("wifi"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Check if network is available by 3G.
	 *
	 * @param a_Context
	 *            Context used to get the connectivity manager.
	 * @return true if {@link #getNetWorkType(Context)} equals to "3g", "edge", "gprs" or "cdma", false else.
	 */
	public static boolean is3gNetWork(Context a_Context)
	{
		// "unknown" also covers mobile subtypes not mapped by getNetWorkType, so on those networks
		// this returns false.
		String versionName = getNetWorkType(a_Context);
		if ((versionName != null) &&
			(versionName.equals("3g") || versionName.equals("edge") || versionName.equals("gprs") || versionName
				.equals("cdma")))
		{
			return true;
		}
		return false;
	}

	/**
	 * Check if network is available.
	 *
	 * @param a_Context
	 *            Context used to get the connectivity manager.
	 * @return a string representation of the current network name, might be:
	 *         <ul>
	 *         <li>wifi</li>
	 *         <li>3g</li>
	 *         <li>edge</li>
	 *         <li>gprs</li>
	 *         <li>cdma</li>
	 *         <li>unknown if type is not in previous list</li>
	 *         </ul>
	 */
	public static String getNetWorkType(Context a_Context)
	{
		String netWorkType = null;
		ConnectivityManager oConnectivityManager =
			(ConnectivityManager) a_Context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (oConnectivityManager != null)
		{
			NetworkInfo oNetworkInfo = oConnectivityManager.getActiveNetworkInfo();
			if (oNetworkInfo != null)
			{
				// The boxed Integer is unboxed by the switch statements below.
				Integer iNetworkType = oNetworkInfo.getType();
				Integer iNetworkSubType;

				switch (iNetworkType)
				{
					case ConnectivityManager.TYPE_WIFI:
						netWorkType = "wifi";
						break;
					case ConnectivityManager.TYPE_MOBILE:
						iNetworkSubType = oNetworkInfo.getSubtype();

						// Any subtype not listed leaves netWorkType null and ends as "unknown"; so
						// do non-Wi-Fi, non-mobile connection types.
						switch (iNetworkSubType)
						{
							case android.telephony.TelephonyManager.NETWORK_TYPE_GPRS:
								netWorkType = "gprs";
								break;
							case android.telephony.TelephonyManager.NETWORK_TYPE_EDGE:
								netWorkType = "edge";
								break;
							case android.telephony.TelephonyManager.NETWORK_TYPE_UMTS:
							case android.telephony.TelephonyManager.NETWORK_TYPE_HSDPA:
							case android.telephony.TelephonyManager.NETWORK_TYPE_HSUPA:
							case android.telephony.TelephonyManager.NETWORK_TYPE_HSPA:
								netWorkType = "3g";
								break;
							case android.telephony.TelephonyManager.NETWORK_TYPE_CDMA:
								netWorkType = "cdma";
								break;
						}
						break;
				}
			}
		}
		if (netWorkType == null)
		{
			netWorkType = "unknown";
		}
		return netWorkType;
	}

	/**
	 * Check if mobile is in roaming mode.
	 *
	 * @param a_Context
	 *            Context used to get the telephony manager.
	 * @return true if network current in roaming mode else false.
	 */
	public static boolean isRoamingNetwork(Context a_Context)
	{
		// Stays false when the telephony service is unavailable.
		boolean roaming = false;
		TelephonyManager oTelephonyManager = (TelephonyManager) a_Context.getSystemService(Context.TELEPHONY_SERVICE);
		if (oTelephonyManager != null)
		{
			roaming = oTelephonyManager.isNetworkRoaming();
		}
		return roaming;
	}

	/**
	 * Check if network is available.
	 *
	 * @param a_Context
	 *            Context used to get the connectivity manager.
	 * @return true if network is available else false.
	 */
	public static boolean isNetworkConnected(Context a_Context)
	{
		ConnectivityManager oConnectivityManager =
			(ConnectivityManager) a_Context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (oConnectivityManager != null)
		{
			NetworkInfo oNetworkInfo = oConnectivityManager.getActiveNetworkInfo();

			if (oNetworkInfo != null)
			{
				// Check if it is possible to connect to Internet by network or Wi-Fi.
				if (oNetworkInfo.getState() == NetworkInfo.State.CONNECTED)
				{
					return true;
				}
				// If not connected, we must verify the mobile data connection is connected,
				// the data state is get by TelephonyManager instead of ConnectivityManager 
				else
				{
					// Reached only when an active network exists but is not CONNECTED; with no
					// active network at all, the method returns false without asking telephony.
					TelephonyManager oTelephonyManager =
						(TelephonyManager) (a_Context.getSystemService(Context.TELEPHONY_SERVICE));

					if (oTelephonyManager != null)
					{
						return oTelephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED;
					}
				}
			}
		}
		return false;
	}

	@Override
	public void onCreate(IServiceManager serviceManager, ServiceParserConfig.TServiceParameters a_ConfigParams,
		Map a_ShareObjects)
	{
		if (AppConfig.DEBUG)
		{
			Log.d(LOG_TAG, TAG + "onCreate");
		}
		// This context is used for every receiver registration, preference access and broadcast in
		// the class.
		mContext = (Context) serviceManager.getContext();

		if (a_ConfigParams != null)
		{
			// Without config parameters the flag keeps the constructor default of false.
			mSaveNewSimNumberOnSwap =
				Boolean.parseBoolean(a_ConfigParams.get("SaveNewSimNumberOnSwap"));
		}
		// register to intent
		IntentFilter oIntentFilter = new IntentFilter(ACTION_GET_SIM_MCC);
		// Command actions and the platform SIM change share one filter because none of them
		// carries a data URI.
		oIntentFilter.addAction(ACTION_SIM_STATE_CHANGED);
		oIntentFilter.addAction(ACTION_CHECK_SIM_SWAP);
		oIntentFilter.addAction(ACTION_RESET_SIM_SWAP);
		oIntentFilter.addAction(ACTION_RESET_SIM_NUMBER);
		oIntentFilter.addAction(ACTION_DEACTIVATE_WIFI);
		oIntentFilter.addAction(ACTION_ACTIVATE_WIFI);
		oIntentFilter.addAction(ACTION_GET_SIM_MCC_AND_MNC);
		oIntentFilter.addAction(ACTION_BACKUP_DB_TO_SDCARD);
		oIntentFilter.addAction(ACTION_GET_SIM_STATE);

		// SD Card state
		IntentFilter oSDCardIntentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		oSDCardIntentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		// Media mount intents carry a file: data URI, and a filter without a data scheme would not
		// match them; keeping them separate also keeps the command filter matching data-less
		// intents.
		oSDCardIntentFilter.addDataScheme("file");

		// One receiver is registered under three filters, and the single unregisterReceiver in
		// close removes all three.
		mContext.registerReceiver(mBroadcastReceiver, oIntentFilter);

		// register to intent
		mContext.registerReceiver(mBroadcastReceiver, oSDCardIntentFilter);

		// register to intent to know if Android is shutdown
		IntentFilter oShutdownIntentFilter = new IntentFilter(Intent.ACTION_SHUTDOWN);
		mContext.registerReceiver(mBroadcastReceiver, oShutdownIntentFilter);

		// Set true before close can run, so close knows there is a registration to undo.
		mRegistered = true;

		mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		// mTelManager must be set before manageSimState below, otherwise getSimState reports
		// UNKNOWN and the SIM is treated as not ready.
		mTelManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

		// If no "NetworkShareObject" is shared, no network callbacks arrive and
		// ACTION_3G_NETWORK_ACTIVATED is never sent.
		mNetworkEventRegister =
			(NetworkManager.INetworkEventRegister) a_ShareObjects.get("NetworkShareObject");
		if (mNetworkEventRegister != null)
		{
			mNetworkEventRegister.registerNetworkEvent(this);
		}

		mConnectivityManager =
			(ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Loaded before manageSimState so that simIsReady can compare the current serial with it.
		mOldSimNumber = getPreviousSimNumber();
		if (AppConfig.DEBUG)
		{
			Log.d(LOG_TAG, TAG + "onCreate: current recorded SIM: " + mOldSimNumber);
		}

		// Runs on the caller's thread and may already broadcast swap and MCC results during
		// onCreate.
		manageSimState();

		// The receiver is already registered at this point, so a media event handled before this
		// line finds a null list and notifies nobody.
		mPhoneStateListenerList = new ArrayList<PhoneStateListener>();

		mPhoneStateShareObject = new PhoneStateShareObject(PHONESTATE_SHARE_OBJECT, this);
	}

	@Override
	public ShareObject getShareObject()
	{
		return mPhoneStateShareObject;
	}

	@Override
	public Object onBind(Object intent)
	{
		return null;
	}

	@Override
	public void onUpgrade(int a_OldVersion, int a_NewVersion)
	{
		// nothing to do
	}

	@Override
	public void onDestroy()
	{
		// close runs before the fields are cleared because it needs mContext to unregister the
		// receiver.
		close();
		mPhoneStateShareObject = null;
		mTelManager = null;
		mConnectivityManager = null;
		mWifiManager = null;
		mContext = null;
	}

	/** Receiver broadcast call, each intent is handled in a new thread. */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
	{
		// Each intent gets its own thread, so two intents can be handled concurrently and finish
		// in any order; the final copy lets the anonymous thread read it.
		@Override
		public void onReceive(Context a_Context, Intent a_Intent)
		{
			final Intent oIntent = a_Intent;
			Thread t = new Thread() {
				@Override
				public void run()
				{
					// Actions are compared ignoring case, except ACTION_GET_SIM_STATE and
					// ACTION_SHUTDOWN, which use equals.
					if (oIntent.getAction().equalsIgnoreCase(ACTION_GET_SIM_MCC))
					{
						if (AppConfig.DEBUG)
						{
							Log.v(LOG_TAG, TAG + "onReceive GET_SIM_MCC");
						}
						// While the MCC is not ready the request is dropped silently rather than
						// answered with a default.
						if (mSimMccReady)
						{
							sendSimMcc(mContext);
						}
					}
					else if (oIntent.getAction().equalsIgnoreCase(ACTION_GET_SIM_MCC_AND_MNC))
					{
						if (AppConfig.DEBUG)
						{
							Log.d(LOG_TAG, TAG + "onReceive GET_SIM_MCC_AND_MNC");
						}
						if (mSimMccReady)
						{
							sendSimMccMnc(mContext);
						}
					}
					else if (oIntent.getAction().equalsIgnoreCase(ACTION_SIM_STATE_CHANGED) ||
						oIntent.getAction().equals(ACTION_GET_SIM_STATE))
					{
						if (AppConfig.DEBUG)
						{
							Log.d(LOG_TAG, TAG + "onReceive SIM_STATE_CHANGED");
						}
						onSimStateChanged();
					}
					else if (oIntent.getAction().equalsIgnoreCase(ACTION_CHECK_SIM_SWAP))
					{
						if (AppConfig.VERBOSE)
						{
							Log.v(LOG_TAG, TAG + "onReceive ACTION_CHECK_SIM_SWAP");
						}
						if (mSimNumberReady)
						{
							sendSimSwap(mContext);
						}
					}
					else if (oIntent.getAction().equalsIgnoreCase(ACTION_RESET_SIM_SWAP))
					{
						if (AppConfig.DEBUG)
						{
							Log.d(LOG_TAG, TAG + "onReceive: reset SIM swap");
						}
						setSimSwap(false, true);
					}
					else if (oIntent.getAction().equalsIgnoreCase(ACTION_RESET_SIM_NUMBER))
					{
						if (AppConfig.DEBUG)
						{
							Log.d(LOG_TAG, TAG + "onReceive: reset SIM number");
						}
						// Saving "" keeps any current swap flag and only resets the reference used
						// by the next serial read.
						saveSimNumber("");
					}
					else if (oIntent.getAction().equalsIgnoreCase(ACTION_DEACTIVATE_WIFI))
					{
						if (AppConfig.DEBUG)
						{
							Log.d(LOG_TAG, TAG + "onReceive: deactivate WiFi");
						}
						deactivateWifi();
					}
					else if (oIntent.getAction().equalsIgnoreCase(ACTION_ACTIVATE_WIFI))
					{
						if (AppConfig.DEBUG)
						{
							Log.d(LOG_TAG, TAG + "onReceive: activate WiFi");
						}
						actvateWifi();
					}
					else if (AppConfig.MENU_DEBUG && oIntent.getAction().equalsIgnoreCase(ACTION_BACKUP_DB_TO_SDCARD))
					{
						if (AppConfig.DEBUG)
						{
							Log.v(LOG_TAG, TAG + "copy databases...");
						}
						FileTools.copyDatabasesToSdCard(mContext);
					}
					else if (oIntent.getAction().equalsIgnoreCase(Intent.ACTION_MEDIA_MOUNTED) ||
						oIntent.getAction().equalsIgnoreCase(Intent.ACTION_MEDIA_UNMOUNTED))
					{
						if (AppConfig.DEBUG)
						{
							Log.d(LOG_TAG, TAG + "MediaStorage State has changed ...");
						}
						if (mPhoneStateListenerList != null)
						{
							// The size is re-read each pass, and isMediaStorageAvailable is called
							// again for every listener.
							for (int i = 0; i < mPhoneStateListenerList.size(); ++i)
							{
								PhoneStateListener oPhoneStateListener = mPhoneStateListenerList.get(i);
								if (oPhoneStateListener != null)
								{
									oPhoneStateListener.onMediaStorageStateChanged(PhoneStateManager
										.isMediaStorageAvailable());
								}
							}
						}
					}
					else if (oIntent.getAction().equals(Intent.ACTION_SHUTDOWN))
					{
						Log.w(LOG_TAG, TAG + "onReceive ACTION_SHUTDOWN received.");

						// Only affects onSimStateChanged; other actions keep being handled.
						_bIsShutdown = true;
					}
				}
			};

			t.start();
		}
	};

	/** Unregister from network events and from the broadcast receiver. */
	public void close()
	{
		if (AppConfig.VERBOSE)
		{
			Log.d(LOG_TAG, TAG + "close");
		}
		// The reference is cleared so a repeated close does not unregister twice.
		if (mNetworkEventRegister != null)
		{
			mNetworkEventRegister.unregisterNetworkEvent(this);
			mNetworkEventRegister = null;
		}
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, hence the flag.
		if (mRegistered)
		{
			mContext.unregisterReceiver(mBroadcastReceiver);
			mRegistered = false;
		}
	}

	/**
	 * Check if network is available.
	 *
	 * @return true if network is available else false.
	 */
	private boolean isConnected()
	{
		// Without a connectivity manager, the device is reported as disconnected.
		if (mConnectivityManager != null)
		{
			NetworkInfo netInfo = mConnectivityManager.getActiveNetworkInfo();
			if (netInfo == null)
			{
				if (AppConfig.DEBUG)
				{
					Log.v(LOG_TAG, TAG + "isConnected - No ActiveNetworkInfo");
				}
				return false;
			}
			if (!netInfo.isConnected())
			{
				if (AppConfig.DEBUG)
				{
					Log.v(LOG_TAG, TAG + "isConnected - NetWork is unavailable");
				}
				return false;
			}
		}
		else
		{
			return false;
		}
		return true;
	}

	/** Called when the SIM state has changed. */
	protected void onSimStateChanged()
	{
		if (AppConfig.DEBUG)
		{
			Log.d(LOG_TAG, TAG + "onSimStateChanged");
		}

		// After shutdown, neither the broadcast nor manageSimState runs, so the readiness flags
		// keep their last values.
		if (_bIsShutdown)
		{
			Log.i(LOG_TAG, TAG + "onSimStateChanged: device is stopping, abort.");
		}
		else
		{
			if (null != mTelManager)
			{
				int nSimState = getSimState();
				// getSimState turns READY with an empty serial into UNKNOWN, so such a SIM gets no
				// broadcast here.
				if (nSimState == TelephonyManager.SIM_STATE_READY || nSimState == TelephonyManager.SIM_STATE_ABSENT)
				{
					if (AppConfig.DEBUG)
					{
						Log.d(LOG_TAG, TAG + "broadcast ACTION_VOX_SIM_STATE_CHANGED");
					}
					mContext.sendBroadcast(new Intent(PhoneStateManager.ACTION_VOX_SIM_STATE_CHANGED).putExtra(PARAM_INTENT_SIM_ID,
						mTelManager.getSimSerialNumber()));
				}
				else
				{
					if (AppConfig.DEBUG)
					{
						Log.d(LOG_TAG, TAG + "SIM state not ready or absent, so bypass");
					}
				}
			}

			// Runs whether or not the broadcast above was sent, updating the readiness flags and
			// possibly sending swap and MCC results.
			manageSimState();
		}
	}

	/**
	 * Check if mobile is in roamin mode.
	 *
	 * @return true if network current in roaming mode else false.
	 */
	private boolean isRoaming()
	{
		return mTelManager.isNetworkRoaming();
	}

	/**
	 * Check if network is available by Wi-Fi.
	 *
	 * @return true if the active network is a Wi-Fi network, false otherwise.
	 */
	private boolean isWifi()
	{
		if (mConnectivityManager != null)
		{
			NetworkInfo netInfo = mConnectivityManager.getActiveNetworkInfo();
			if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Get the SIM swap status.
	 *
	 * @return true if current SIM is swapped according to a previous SIM
	 *         number read, false otherwise.
	 */
	protected boolean isSimSwapped()
	{
		// Non-short-circuit AND of two booleans: a pending swap flag is hidden until a serial has
		// been read in the current ready cycle.
		return mSimNumberReady & mSimSwap;
	}

	/**
	 * Retrieve the International Mobile Subscriber Identity (IMSI) string
	 *
	 * @return SIM IMSI
	 */
	private String getIMSI()
	{
		return mTelManager.getSubscriberId();
	}

	/**
	 * Send SIM swap information, it is the main action result of SIM swap
	 * checking detection.
	 *
	 * @param a_Context
	 *            Context used to broadcast the information.
	 */
	protected void sendSimSwap(Context a_Context)
	{
		if (AppConfig.DEBUG)
		{
			Log.v(LOG_TAG, TAG + "sendSimSwap, SIM swap = " + mSimSwap);
		}
		mContext.sendBroadcast(new Intent(ACTION_SIM_READY_RESULT).
			putExtra(MESSAGE_SIM_SWAP, mSimSwap));
	}

	/** Deactivate WiFi manually */
	protected void deactivateWifi()
	{
		// The preference is written right after the request, whatever the platform did with it.
		mWifiManager.setWifiEnabled(false);
		wifiDeactivationDone();
	}

	/** Activate WiFi manually */
	protected void actvateWifi()
	{
		mWifiManager.setWifiEnabled(true);
		wifiActivationDone();
	}

	@Override
	public void onStart(Object params)
	{
	}

	@Override
	public List<IDatabaseComponent> getDatabaseComponents()
	{
		return null;
	}

	@Override
	public boolean isStarted()
	{
		return true;
	}

	@Override
	public void networkConnected()
	{
		// Only a mobile active network triggers the broadcast; Wi-Fi connections are ignored.
		if (mConnectivityManager != null)
		{
			NetworkInfo oNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (oNetworkInfo != null && oNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
			{
				if (AppConfig.DEBUG)
				{
					Log.v(LOG_TAG,
						TAG + "MyPhoneStateListener.onDataConnectionStateChanged 3G network activated");
				}
				mContext.sendBroadcast(new Intent(ACTION_3G_NETWORK_ACTIVATED));
			}
		}
	}

	@Override
	public void networkDisConnected()
	{
		// nothing to do
	}

	@Override
	public void networkSwitch()
	{
		// A network switch is handled as a new connection, so switching onto mobile also
		// broadcasts ACTION_3G_NETWORK_ACTIVATED.
		networkConnected();
	}

	/**
	 * Check if we are in debug mode and so if MCC SIM has to be set like a debug MCC SIM.
	 * This method is for debug mode.
	 *
	 * @return true if we need to set a debug mode for the MCC SIM, false otherwise.
	 */
	protected boolean debugSimMCC()
	{
		// Hook used by simIsReady to allow MCC readiness without an operator string.
		return AppConfig.DEBUG_SIM_MCC;
	}

	/**
	 * Broadcast Mobile Country Code of current SIM, if debug mode activated, result
	 * to a dummy country.
	 *
	 * @param a_Context
	 *            Context used to broadcast the information.
	 */
	protected void sendSimMcc(Context a_Context)
	{
		// Internal country codes; 0 means no MCC was available.
		final int SIM_COUNTRY_FRANCE = 1;
		final int SIM_COUNTRY_UK_POLAND = 2;
		final int SIM_COUNTRY_SPAIN = 3;
		final int SIM_COUNTRY_OTHER = 4;

		int simCountry = 0;

		// A stored 0 means no country has been recorded yet.
		int oldSimCountry = PreferencesManager.getInt(a_Context, "Settings", "simmcc", 0);

		// if debug mcc available
		if (AppConfig.DEBUG_SIM_MCC)
		{
			// dummy sim
			simCountry = DEBUG_SIM_MCC_VALUE;
		}
		else if (mSimMccMnc != null && mSimMccMnc.length() > 2)
		{
			// set sim country according to mmc
			String mcc = mSimMccMnc.substring(0, 3);
			// Example: operator "23410" gives mcc "234", which maps to SIM_COUNTRY_UK_POLAND (2).
			if (mcc.equalsIgnoreCase(SIM_MCC_208) || mcc.equalsIgnoreCase(SIM_MCC_647))
			{
				simCountry = SIM_COUNTRY_FRANCE;
			}
			else if (mcc.equalsIgnoreCase(SIM_MCC_234) || mcc.equalsIgnoreCase(SIM_MCC_260))
			{
				simCountry = SIM_COUNTRY_UK_POLAND;
			}
			else if (mcc.equalsIgnoreCase(SIM_MCC_214))
			{
				simCountry = SIM_COUNTRY_SPAIN;
			}
			else
			{
				simCountry = SIM_COUNTRY_OTHER;
			}
		}

		// no SIM country stored yet, so this is a fresh installation
		if (oldSimCountry == 0)
		{
			// First recording stores the code without resetting sync data, even when the code is
			// 0.
			PreferencesManager.setInt(a_Context, "Settings", "simmcc", simCountry);
		}
		else if (oldSimCountry != simCountry)
		{
			if (AppConfig.DEBUG)
			{
				Log.v(LOG_TAG, TAG + "sendSimMcc new Sim with different MCC");
			}

			// Example: stored 1 and a new operator "21407" give 3, so sync info is reset before 3
			// is stored. A code of 0 against a stored non-zero value also resets, and the next
			// call then treats the state as a first recording.
			SyncCoreServices.resetSyncInfos(mContext, true);

			// store the new sim country
			PreferencesManager.setInt(a_Context, "Settings", "simmcc", simCountry);
		}

		if (AppConfig.DEBUG)
		{
			Log.v(LOG_TAG, TAG + "sendSimMcc internal country " + simCountry);
		}
		mContext.sendBroadcast(new Intent(ACTION_SIM_MCC_RESULT).putExtra(
			MESSAGE_SIM_COUNTRY, simCountry));
	}

	/** Send current SIM information about mobile country code and mobile network. */
	protected void sendSimMccMnc(Context a_Context)
	{
		int simCountry = 0;
		int simNetwork = 0;

		String mccMnc = null;

		// if debug mcc available
		if (AppConfig.DEBUG_SIM_MCC)
		{
			// use dummy infos
			simCountry = DEBUG_SIM_MCC_VALUE;
			simNetwork = DEBUG_SIM_MNC_VALUE;

			StringBuilder oStringBuilder = new StringBuilder();
			oStringBuilder.append(simCountry);

			// Pads the network value to two digits, so 208 and 1 give "20801".
			if (simNetwork < 10)
			{
				oStringBuilder.append("0");
			}

			oStringBuilder.append(simNetwork);
			mccMnc = oStringBuilder.toString();
		}
		// if mmc MNC available
		else if (mSimMccMnc != null && mSimMccMnc.length() >= 5)
		{
			// Get MCC and MNC from SIM code
			String mcc = mSimMccMnc.substring(0, 3);
			// substring(3) keeps the remaining two or three MNC digits. Example: "20801" gives 208
			// and 1 (parseInt drops the leading zero), while mccMnc keeps "20801".
			String mnc = mSimMccMnc.substring(3);

			simCountry = Integer.parseInt(mcc);
			simNetwork = Integer.parseInt(mnc);
			mccMnc = mSimMccMnc;
		}

		// When neither branch applies, 0, 0 and a null string are broadcast.
		if (AppConfig.DEBUG)
		{
			Log.d(LOG_TAG, TAG + "sendSimMccMnc " + "country " + simCountry + ", network " + simNetwork);
		}

		// Broadcast SIM information
		mContext.sendBroadcast(new Intent(ACTION_SIM_MCC_MNC_RESULT).
			putExtra(MESSAGE_SIM_COUNTRY, simCountry).
			putExtra(MESSAGE_SIM_NETWORK, simNetwork).
			putExtra(MESSAGE_SIM_MCC_MNC, mccMnc));
	}

	/**
	 * Get the previous SIM number saved.
	 *
	 * @return The saved number if had, empty string otherwise.
	 */
	protected String getPreviousSimNumber()
	{
		// Get prefs if we can access
		return PreferencesManager.getString(mContext, "SRVSettings", "SimNumber", "");
	}

	/**
	 * Save current SIM number.
	 *
	 * @param simNumber
	 *            new SIM number to save.
	 */
	protected void saveSimNumber(String simNumber)
	{
		// Save SIM number
		mOldSimNumber = simNumber;

		if (AppConfig.DEBUG)
		{
			Log.d(LOG_TAG, TAG + "saveSimNumber: " + simNumber);
		}

		// Keeps the in-memory and persisted reference in step; both are read by simIsReady and
		// getPreviousSimNumber.
		PreferencesManager.setString(mContext, "SRVSettings", "SimNumber", simNumber);
	}

	/** Called when wifi is deactivated to save in settings. */
	protected void wifiDeactivationDone()
	{
		// Save wifi deactivation status
		PreferencesManager.setBoolean(mContext, "Settings", "wifideactivated", true);
	}

	/** Called when wifi is activated to save in settings. */
	protected void wifiActivationDone()
	{
		// Save wifi activation status
		PreferencesManager.setBoolean(mContext, "Settings", "wifideactivated", false);
	}

	/**
	 * Set SIM swap state.
	 *
	 * @param a_SimSwapState
	 *            New sim swap state.
	 * @param a_ShouldSaveNewSimNumber
	 *            Should we save the new SIM number detected when we
	 *            set the sim swap state.
	 */
	protected void setSimSwap(boolean a_SimSwapState, boolean a_ShouldSaveNewSimNumber)
	{
		if (AppConfig.DEBUG)
		{
			Log.d(LOG_TAG, TAG + "setSimSwap: " + a_SimSwapState);
		}
		// Changing the flag does not broadcast; callers learn the value through
		// ACTION_CHECK_SIM_SWAP.
		mSimSwap = a_SimSwapState;
		if (a_ShouldSaveNewSimNumber)
		{
			// Saving the current serial makes it the new reference for later comparisons.
			saveSimNumber(mSimNumber);
		}
	}

	/**
	 * Called when SIM is ready, a SIM swap checking is done
	 * to know if SIM number has changed comparing to last number saved.
	 */
	private void simIsReady()
	{
		if (AppConfig.DEBUG)
		{
			Log.d(LOG_TAG, TAG + "simIsReady: sim card present.");
		}

		// The serial is read once per ready cycle; manageSimState clears the flag when the SIM
		// leaves the ready state, which allows a new read.
		if (!mSimNumberReady)
		{
			mSimNumber = mTelManager.getSimSerialNumber();

			if (AppConfig.VERBOSE)
			{
				Log.v(LOG_TAG, TAG + "SIM serial number: " + mSimNumber);
			}

			if (null != mSimNumber && mSimNumber.length() > 0)
			{
				mSimNumberReady = true;

				// A swap needs a non-empty stored serial that differs from the current one,
				// ignoring case; "ABC" against "abc" is not a swap.
				if ((null != mOldSimNumber) &&
					(mOldSimNumber.length() != 0) &&
					!mSimNumber.equalsIgnoreCase(mOldSimNumber))
				{
					if (AppConfig.DEBUG)
					{
						Log.d(LOG_TAG, TAG + "simIsReady: SIM swap identified, from " + mOldSimNumber +
							" to " + mSimNumber);
					}
					// When the config flag is false the old serial stays stored, so each restart
					// compares against it again and flags the swap again until
					// ACTION_RESET_SIM_SWAP saves the new one.
					setSimSwap(true, mSaveNewSimNumberOnSwap);
				}

				// First run: the current serial becomes the reference without flagging a swap.
				if (null == mOldSimNumber || 0 == mOldSimNumber.length())
				{
					saveSimNumber(mSimNumber);
				}

				// Sent once after every successful serial read, whether or not a swap was found.
				sendSimSwap(mContext);
			}
		}

		if (!mSimMccReady)
		{
			// Need to check correctly in case sim mmc != sim mnc!!
			mSimMccMnc = mTelManager.getSimOperator();

			if (AppConfig.VERBOSE)
			{
				Log.v(LOG_TAG, TAG + "MCC+MNC: " + mSimMccMnc);
			}

			// An empty operator string leaves the MCC not ready, so the next SIM change tries
			// again, unless the debug hook says otherwise.
			if ((mSimMccMnc != null && mSimMccMnc.length() > 0) || (debugSimMCC()))
			{
				mSimMccReady = true;
				sendSimMcc(mContext);
			}
		}
	}

	/**
	 * Receive all operation on SIM, but will consider in SimNumberReady and MccReady, 
	 * the SIM detection as sim ready or sim unready.  
	 */
	private void manageSimState()
	{
		int sim_state = getSimState();
		if (AppConfig.DEBUG)
		{
			Log.d(LOG_TAG, TAG + "manageSimState: getSimState()=" + sim_state);
		}

		switch (sim_state)
		{
			// UNKNOWN also covers a READY SIM without a serial, because getSimState downgrades
			// that case.
			case TelephonyManager.SIM_STATE_UNKNOWN:
			case TelephonyManager.SIM_STATE_PIN_REQUIRED:
			case TelephonyManager.SIM_STATE_PUK_REQUIRED:
			case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
				if (AppConfig.DEBUG)
				{
					Log.i(LOG_TAG, TAG + "manageSimState: SIM not ready.");
				}

				mSimNumberReady = false;
				mSimMccReady = false;
				break;

			case TelephonyManager.SIM_STATE_ABSENT:
				if (AppConfig.DEBUG)
				{
					Log.i(LOG_TAG, TAG + "manageSimState: SIM card is absent.");
				}
				// Readiness follows the debug flag. mSimMccMnc is not cleared here, so sendSimMcc
				// maps the last operator string read, or yields 0 if none was ever read.
				mSimNumberReady = AppConfig.DEBUG_SIM_MCC;
				mSimMccReady = AppConfig.DEBUG_SIM_MCC;
				sendSimMcc(mContext);
				break;
			case TelephonyManager.SIM_STATE_READY:
				if (AppConfig.DEBUG)
				{
					Log.i(LOG_TAG, TAG + "manageSimState: SIM ready.");
				}
				simIsReady();
				break;
			// Any other state leaves both readiness flags unchanged.
			default:
				Log.e(LOG_TAG, TAG + "Unknown SimState");
				break;
		}
	}

	/**
	 * Check if a SIM card is present, this check is done by using telephony manager.
	 *
	 * @param a_context
	 *            Context used to do the check.
	 * @return true if SIM is present in phone and ready.
	 */
	public static boolean isSimCardPresent(Context a_context)
	{
		// Stays true when AppConfig.DEBUG_SIM_MCC is set, so debug builds always report a SIM.
		boolean isSimPresent = true;

		if (AppConfig.DEBUG)
		{
			Log.d(LOG_TAG, TAG + "isSimCardPresent");
		}

		if (!AppConfig.DEBUG_SIM_MCC)
		{
			TelephonyManager oTelephonyManager =
				(TelephonyManager) a_context.getSystemService(Context.TELEPHONY_SERVICE);

			if (null != oTelephonyManager)
			{
				// Only READY counts; unlike getSimState, this check does not require a serial
				// number.
				isSimPresent = oTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
			}
			else
			{
				isSimPresent = false;
			}
		}

		return isSimPresent;
	}

	/**
	 * Check if the media storage (SDCard) is available.
	 *
	 * @return true if available false else.
	 */
	public static boolean isMediaStorageAvailable()
	{
		String state = Environment.getExternalStorageState();

		if (AppConfig.DEBUG)
		{
			Log.d(LOG_TAG, TAG + "isMediaStorageAvailable state " + state);
		}

		// Only MEDIA_MOUNTED counts as available; for example, a read-only mount returns false.
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			return true;
		}
		else
		{
			if (AppConfig.DEBUG)
			{
				Log.d(LOG_TAG, TAG + "isMediaStorageAvailable NOT available " + state);
			}
			return false;
		}
	}

	/**
	 * Check if airplane mode is activated.
	 *
	 * @param context
	 *            The current context
	 * @return true if the airplane mode is on
	 */
	public static boolean isAirplaneModeOn(Context context)
	{
		// A missing setting reads as 0, which means airplane mode is off.
		return Settings.System.getInt(context.getContentResolver(),
			Settings.System.AIRPLANE_MODE_ON, 0) != 0;
	}

	/**
	 * Returns the state of the SIM card
	 *
	 * @return State of the SIM card, with same allowed values of function {@link TelephonyManager#getSimState()}.
	 */
	private int getSimState()
	{
		// UNKNOWN is also returned when there is no telephony manager.
		int iSimState = TelephonyManager.SIM_STATE_UNKNOWN;  // by default, the SIM state is unknown
		String oSimSerialNumber = null;

		if (null != mTelManager)
		{
			iSimState = mTelManager.getSimState();

			if (TelephonyManager.SIM_STATE_READY == iSimState)
			{
				// Get the SIM card identification
				oSimSerialNumber = mTelManager.getSimSerialNumber();

				// a ready SIM without serial number is not considered as ready
				if (TextUtils.isEmpty(oSimSerialNumber))
				{
					// Downgrading here makes manageSimState clear both readiness flags and
					// onSimStateChanged skip its broadcast.
					iSimState = TelephonyManager.SIM_STATE_UNKNOWN;
				}
			}

		}

		if (AppConfig.DEBUG)
		{
			Log.d(LOG_TAG,
					TAG + "getSimState SIM Id=" + (null != oSimSerialNumber ? oSimSerialNumber : "<no SIM>")
				+ ", state=" + iSimState);
		}

		return iSimState;
	}
}
