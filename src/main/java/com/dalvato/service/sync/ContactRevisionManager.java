/*
 * Keeps a revision table in step with the device's raw contacts, stamping each entry with the time
 * its contact was last seen to change. onCreate must run first: it stores the context that every
 * other method uses and registers a receiver that deletes one entry on request. Other components
 * reach the sync through the share object, which calls updateRevisions. That method loads the
 * stored entries into a map, compares them with the current raw contacts, and writes all inserts
 * and updates in one batch. onDestroy unregisters the receiver.
 */
package com.dalvato.service.sync;

import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.sync.client.provider.Sync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ContactRevisionManager extends BAbstractServiceComponent {

	private static final String TAG = ContactRevisionManager.class
			.getSimpleName()
			+ " - ";
	public static final String CONTACT_REVISION_SHARE_OBJECT = "ContactRevisionShareObject";
	public static final String ACTION_DELETE_REVISION = "uk.co.ee.clonephone.service.sync.ContactRevisionManager.deleterevision";
	public static final String PARAM_RAW_CONTACT_ID = "rawcontactid";

	private Context mContext;
	private ContactRevisionShareObject mContactRevisionShareObject;

	private boolean mRegistered;
	/**
	 * Broadcast receiver to receive intent: - ACTION_DELETE_REVISION to
	 * delete the revision entry of a raw contact
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		// The action is compared ignoring case; every revision row whose rawcontactid equals the
		// string extra is deleted.
		@Override
		public void onReceive(final Context a_Context, final Intent a_Intent) {
			// On delete revision intent
			if (a_Intent.getAction().equalsIgnoreCase(ACTION_DELETE_REVISION)) {

				mContext.getContentResolver().delete(
						Sync.ContactRevision.CONTENT_URI,
						"rawcontactid=?", 
						new String[] { a_Intent.getStringExtra(PARAM_RAW_CONTACT_ID) });
			}
		}
	};

	public void onCreate(IServiceManager serviceManager,
			ServiceParserConfig.TServiceParameters configParams, Map a_ShareObjects) {
		// The service manager's context is cast to Context, so it must really be one.
		mContext = (Context) serviceManager.getContext();
		mContactRevisionShareObject = new ContactRevisionShareObject(
				CONTACT_REVISION_SHARE_OBJECT, this);
		registerReceiver();
	}

	private void registerReceiver() {
		
		IntentFilter intentFilter = new IntentFilter(ACTION_DELETE_REVISION);
		// RECEIVER_NOT_EXPORTED exists only from API 33, so older versions ask for the app's own permission.
		if (Build.VERSION.SDK_INT >= 33) {
			mContext.registerReceiver(mBroadcastReceiver, intentFilter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			mContext.registerReceiver(mBroadcastReceiver, intentFilter, AppConfig.PERMISSION_INTERNAL_BROADCAST, null);
		}
		// The flag lets unregisterReceiver skip the call when nothing is registered. Unregistering
		// twice would make Context throw IllegalArgumentException.
		mRegistered = true;
	}
	
	private void unregisterReceiver() {
		// Makes a second onDestroy, or one with no registration, do nothing.
		if (mRegistered) {
			mContext.unregisterReceiver(mBroadcastReceiver);
			mRegistered = false;
		}
		
	}

	public ShareObject getShareObject() {
		return mContactRevisionShareObject;
	}

	public void onDestroy() {
		unregisterReceiver();
	}

	/**
	 * Pairs a revision row's own id, needed to build its update URI, with the raw contact version
	 * stored in that row.
	 */
	private class TIdVersion {
		long Id;
		int Version;

		TIdVersion(long a_Id, int a_Version) {
			Id = a_Id;
			Version = a_Version;
		}
	}

	private void updateRevisions() {
		if (AppConfig.DEBUG)
			Log.v("CLONEPHONE_SRV", TAG + "updateRevisions");

		HashMap<Long, TIdVersion> revMap = new HashMap<Long, TIdVersion>();

		// update the list of revision entries in the ContactRevision table
		// we'll be adding revision entries for all known contacts
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

		// query all ContactRevision entries (id, raw contact id and version)
		Cursor c = mContext.getContentResolver().query(
				Sync.ContactRevision.CONTENT_URI,
				new String[] { "_id",
						"rawcontactid",
						"rawcontactversion" }, null, null,
				null);
		// make a hashmap with the list (keep both rev table id and version
		// number)
		if (c != null) {
			// The map is keyed by raw contact id, so if two rows share an id, the later row in the
			// cursor replaces the earlier one.
			for (boolean more = c.moveToFirst(); more; more = c.moveToNext()) {
				revMap.put(c.getLong(1),
						new TIdVersion(c.getLong(0), c.getInt(2)));
			}
			c.close();
		}

		if (AppConfig.DEBUG)
			Log.v("CLONEPHONE_SRV", TAG
					+ "updateRevisions - checking RawContacts");
		// query all RawContacts (raw contact id and version)
		c = mContext.getContentResolver().query(
				RawContacts.CONTENT_URI,
				new String[] { RawContacts._ID, RawContacts.VERSION },
				RawContacts.DELETED + " <> 1", null, null);
		// If the raw contact query gives no cursor, no batch is applied at all. Rows for contacts
		// that are no longer listed are left here; only the receiver removes them.
		if (c != null) {
			for (boolean more = c.moveToFirst(); more; more = c.moveToNext()) {
				// update ContactRevision entry
				long rid = c.getLong(0);
				int rver = c.getInt(1);
				TIdVersion idVersion = revMap.get(rid);
				// Example: the map holds contact 42 at version 3. If 42 now reads version 5, one
				// update is queued. If it still reads 3, nothing is queued. Contact 43, with no
				// entry, gets an insert.
				if (idVersion == null) {
					// add a rev table entry for this contact
					operations.add(ContentProviderOperation
							.newInsert(Sync.ContactRevision.CONTENT_URI)
							.withValue("rawcontactid",
									rid)
							.withValue("rawcontactversion",
									rver)
							.withValue("revision",
									System.currentTimeMillis()).build());
				} else {
					// mark the revision entry as modified when the contact has
					// been updated
					if (rver != idVersion.Version) {
						// The update targets the row by its revision-table id and keeps its
						// rawcontactid. Only the version and the timestamp change.
						operations.add(ContentProviderOperation
								.newUpdate(
										ContentUris.withAppendedId(
												Sync.ContactRevision.CONTENT_URI,
												idVersion.Id))
								.withValue(
										"rawcontactversion",
										rver)
								.withValue("revision",
										System.currentTimeMillis()).build());
					}
				}
			}
			c.close();

			try {
				// The batch goes to the provider authority as a whole, even when the list is
				// empty. Any failure is swallowed and only logged in debug builds.
				mContext.getContentResolver().applyBatch("uk.co.ee.clonephone.provider", operations);
			} catch (Exception ex) {
				if (AppConfig.DEBUG)
					Log.e("CLONEPHONE_SRV", TAG
							+ "could not update revisions", ex);				
			}
			
		}
		if (AppConfig.DEBUG)
			Log.v("CLONEPHONE_SRV", TAG + "updateRevisions - done");
	}

	public void onUpgrade(int a_OldVersion, int a_NewVersion) {
	}

	/**
	 * Built with the manager itself as its wrapped object, so other components can start a
	 * revision sync by name.
	 */
	public class ContactRevisionShareObject extends ShareObject {

		public ContactRevisionShareObject(String a_Name, Object a_Object) {
			super(a_Name, a_Object);
		}

		public void updateRevisions() {
			ContactRevisionManager.this.updateRevisions();
		}

	}
}
