/*
 * Service component that creates and runs the call and SMS event handlers and offers static
 * helpers to insert, find and update rows in the event content provider. onCreate reads the
 * configuration and builds BEventCalls and BEventSms only when enabled; onStart runs open on a new
 * thread; onDestroy closes both. open uses the preferences name from getManageNewEvent to compare
 * a stored provider version, reset the handlers' stored settings when the event table is empty,
 * open each handler and save the advanced settings.
 */
package com.dalvato.service.event;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.tools.PreferencesManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * @desc Manager Events
 * 
 */
public class BEventsManager extends BAbstractServiceComponent {
	private static final String TAG = "BEventsManager - ";

	/**
	 * Key for the provider version stored under the preferred name; open compares it with
	 * EventProvider.PROVIDER_VERSION.
	 */
	public static final String PREFS_VERSION = "version";
	public static final String ACTION_REFRESH_BIRTHDAYS = "uk.co.ee.clonephone.service.event.BEventsManager.refreshbirthdays";

	protected BEventCalls mEventCalls = null;
	protected BEventSms mEventSms = null;
	private boolean mbStarted = false;
	protected Context mContext = null;

	public BEventsManager() {
		super();
	}

	@Override
	public List<IDatabaseComponent> getDatabaseComponents() {
		ArrayList<IDatabaseComponent> lstComponents = new ArrayList<IDatabaseComponent>(
				1);
		lstComponents.add(new EventProvider());

		return lstComponents;
	}

	@Override
	public void onCreate(IServiceManager serviceManager,
			ServiceParserConfig.TServiceParameters configParams, Map shareObjects) {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE_SRV", TAG + "onCreate");

		boolean bManageCall = false;
		boolean bManageSms = false;
		boolean bSyncAfterImport = false;
		boolean bNormalizedMsisdnOnly = false;
		boolean bCheckItemDeleted = false;

		mContext = (Context) serviceManager.getContext();
		bManageCall = Boolean.parseBoolean(configParams.get("ManageCall"));
		bManageSms = Boolean.parseBoolean(configParams.get("ManageSMS"));
		bSyncAfterImport = Boolean.parseBoolean(configParams
				.get("SyncAfterImport"));
		String param = configParams.get("NormalizedMsisdnOnly");
		if (param != null) {
			bNormalizedMsisdnOnly = Boolean.parseBoolean(param);
		}
		param = configParams.get("CheckItemDeleted");
		if (param != null) {
			bCheckItemDeleted = Boolean.parseBoolean(param);
		}

		// Handlers are only created here; after close sets them to null, a later open has nothing
		// to open until onCreate runs again.
		if (bManageCall) {
			mEventCalls = new BEventCalls(mContext, getManageNewEvent(), true,
					bNormalizedMsisdnOnly, bCheckItemDeleted,
					configParams.get("CallOriginatorFilter"));
		} else {
			if (AppConfig.DEBUG)
				Log.v("CLONEPHONE_SRV", TAG + "onCreate call observer disabled");
		}
		if (bManageSms) {
			mEventSms = new BEventSms(mContext, getManageNewEvent(), true,
					bNormalizedMsisdnOnly, bSyncAfterImport, bCheckItemDeleted,
					configParams.get("SMSOriginatorFilter"));
		} else {
			if (AppConfig.DEBUG)
				Log.v("CLONEPHONE_SRV", TAG + "onCreate sms observer disabled");
		}
	}

	/**
	 * Returns null here, so open and saveSettings take their null branch, and each handler
	 * receives a null manager and skips every callback.
	 */
	public INewEvent getManageNewEvent() {
		return null;
	}

	@Override
	public void onUpgrade(int a_OldVersion, int a_NewVersion) {
	}

	@Override
	public void onDestroy() {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE_SRV", TAG + "onDestroy");
		close();
	}

	/**
	 * Called when we start the service
	 */
	@Override
	public void onStart(Object a_BundleParams) {
		// Each call starts a new thread running open, so onStart returns before any import is
		// done.
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE_SRV", TAG + "onStart");
		Thread t = new Thread() {
			public void run() {
				open();
			}
		};
		t.start();
	}

	@Override
	public boolean isStarted() {
		// Reports false until the background thread has entered open, and false again after close.
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE_SRV", TAG + "isStarted mbStarted " + mbStarted);
		return mbStarted;
	}

	protected void close() {
		// The flag is cleared first; each handler is closed and dropped so a repeated close does
		// nothing.
		mbStarted = false;
		if (mEventCalls != null) {
			mEventCalls.close();
			mEventCalls = null;
		}
		if (mEventSms != null) {
			mEventSms.close();
			mEventSms = null;
		}
	}

	protected void open() {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE_SRV", TAG + "loadSettings");

		// Set before the imports run, so isStarted is true while they are still in progress.
		mbStarted = true;

		if (getManageNewEvent() != null) {
			String strPreferedName = getManageNewEvent().getPreferredName();
			if (AppConfig.DEBUG)
				Log.w("CLONEPHONE_SRV", TAG
						+ "loadSettings check ForceReloadEventDone settings");
			// The default of -1 is below any provider version, so a missing value takes the
			// upgrade branch.
			int version = PreferencesManager.getInt(mContext, strPreferedName,
					PREFS_VERSION, -1);
			if (version < EventProvider.PROVIDER_VERSION) {
				// The reset only happens when the event table is empty; otherwise the stored
				// version stays old and this check runs again on every open.
				if (TEvent.getEventCount(mContext) == 0) {
					if (AppConfig.DEBUG)
						Log.w("CLONEPHONE_SRV", TAG
								+ "loadSettings ForceReloadEventDone");
					PreferencesManager.setInt(mContext, strPreferedName,
							PREFS_VERSION, EventProvider.PROVIDER_VERSION);
					if (mEventCalls != null) {
						// The handlers have not been opened yet, so this writes their in-memory
						// values; for BEventSms those are the initial zeros, and its open that
						// follows re-imports from date 0.
						mEventCalls.saveSettings(strPreferedName);
					}
					if (mEventSms != null) {
						mEventSms.saveSettings(strPreferedName);
					}
				}
			}

			if (mEventCalls != null) {
				mEventCalls.open(strPreferedName);
			}
			if (mEventSms != null) {
				mEventSms.open(strPreferedName);
			}

			// Persists the refresh dates that the handlers' open calls have just advanced.
			saveSettings();
		} else {
			Log.w("CLONEPHONE_SRV", TAG + "end open getManageNewEvent NULL");
		}

		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE_SRV", TAG + "end open ");
	}

	public void saveSettings() {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE_SRV", TAG + "saveSettings");

		if (getManageNewEvent() != null) {
			if (mEventCalls != null) {
				mEventCalls.saveSettings(getManageNewEvent()
						.getPreferredName());
			}
			if (mEventSms != null) {
				mEventSms.saveSettings(getManageNewEvent().getPreferredName());
			}
		} else {
			Log.e("CLONEPHONE_SRV", TAG + "saveSettings getManageNewEvent NULL");
		}
	}

	public static void newEvent(Context a_Context, int a_EventType,
			int a_Service, String a_DisplayName, String a_Uri, String a_Msisdn,
			ContactHandle a_ContactHandle) {
		// Capacity 15 matches the number of keys put below.
		ContentValues values = new ContentValues(15);

		long lModifTimestamp = System.currentTimeMillis();

		// A null handle is replaced with an empty one so the contact fields and merge id can still
		// be filled.
		if (a_ContactHandle == null)
			a_ContactHandle = ContactAccessFactory.createEmpty();

		values.put("_type", a_EventType);
		// Status, read flag and priority are fixed for every event this helper creates.
		values.put("_status", 6);
		values.put("_read", 0);
		values.put("_priority", 3);
		values.put("_contactid", a_ContactHandle.ContactId);
		values.put("_contactlookupkey",
				a_ContactHandle.LookupKey);

		values.put("_rawcontactid", a_ContactHandle.RawContactId);

		values.put("_msisdn", a_Msisdn);
		values.put("_modified", lModifTimestamp);
		values.put("_begin", lModifTimestamp);
		values.put("_created", lModifTimestamp);
		values.put("_xmppid", a_Uri);
		values.put("_service", a_Service);
		values.put("_display_name", a_DisplayName);
		values.put("_mergeid", TEvent.createMergeId(
				a_ContactHandle.ContactId, a_Msisdn));
		// The insert URI is passed through EventProvider.appendNotification with true.
		a_Context.getContentResolver().insert(
				EventProvider.appendNotification(Event.CONTENT_URI, true),
				values);
	}

	public static long getEvent(Context a_Context, int a_EventType,
			int a_Status, String a_Uri) {
		// A result of 0 means no matching row or a null cursor; only the first match is returned
		// when several exist.
		long id = 0;
		Cursor cur = a_Context.getContentResolver().query(Event.CONTENT_URI,
				new String[] { "_id" },
				"_xmppid=? AND _type=? AND _status=?",
				new String[] { a_Uri, String.valueOf(a_EventType),
						String.valueOf(a_Status) }, null);
		if (cur != null) {
			if (cur.moveToFirst()) {
				id = cur.getLong(0);
			}
			cur.close();
		}
		return id;
	}

	public static void updateEvent(Context a_Context, long a_Id) {
		ContentValues values = new ContentValues(1);
		// Only _modified is changed, set to the current time on the row with the given id.
		values.put("_modified", System.currentTimeMillis());
		a_Context
				.getContentResolver()
				.update(ContentUris.withAppendedId(
						Event.CONTENT_URI, a_Id),
						values, null, null);
	}

	/**
	 * @note Manage the coming process callback of the manage action
	 * 
	 */
	public interface INewEvent {
		/**
		 * Name of the preferences file shared by the version check and both handlers' stored
		 * settings.
		 */
		String getPreferredName();

		// Calls
		public void manageIncomingProcess(ContactHandle a_ContactHandle,
				String a_CallNumber);

		// SMS
		public void onProgress(int progress);

		/**
		 * BEventSms calls this after an import that inserted at least one event, when
		 * SyncAfterImport is enabled.
		 */
		public void updateUI();

		public void onImportStart(int a_TotalCount);

		/**
		 * Receives the inbox cursor's row count before filtering; onImportSent receives the same
		 * for sent messages.
		 */
		public void onImportInbox(int total);

		public void onImportSent(int total);

		/**
		 * BEventSms calls this between the inbox and sent imports.
		 */
		public void onImportStep();

		public void increaseNumberofConversation(
				ContactHandle a_ContactHandle);
	}
}
