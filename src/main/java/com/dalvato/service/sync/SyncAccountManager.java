package com.dalvato.service.sync;

import android.accounts.Account;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccountFactory;
import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.devices.DeviceFactory;
import com.dalvato.sync.client.engine.engineclient.IDevice;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;

import java.io.IOException;

/**
 * Resolves the device account behind the sync account, and optionally its visible contact group.
 */
public class SyncAccountManager {
	private static final String TAG = "SyncAccountManager - ";

	/** The context */
	protected Context mContext;

	/**
	 * True only when the stored sync account has no label.
	 */
	protected boolean mEmptyAccount;

	protected Account mAccount;

	/**
	 * Stays -1 when no visible group is found or the lookup is skipped.
	 */
	protected long mGroupId = -1;

	/**
	 * Constructor
	 * 
	 * @param a_Context the context
	 */
	public SyncAccountManager(Context a_Context) throws IOException {
		mContext = a_Context;
		// Throws when the labelled account does not exist on the device, so no half-built instance
		// is returned.
		load();
	}

	/**
	 * Load the current value from the device.
	 * @throws IOException if the account does not exist
	 */
	private void load() throws IOException {

		// Get the account information from database
		TVoxSyncAccount voxSyncAccount = TVoxSyncAccount.getDefault(mContext, 1);

		// With no stored sync account, both fields keep their defaults: mAccount is null and
		// mEmptyAccount is false.
		if (voxSyncAccount != null) {
			if (voxSyncAccount.Label == null)
			{	
				mAccount = null;
				mEmptyAccount = true;
			}
			else
			{
				// the account with this type and name must exist
				ContactAccount ca = ContactAccountFactory.createEmpty(mContext);
				ca.name = voxSyncAccount.Username;
				ca.type = voxSyncAccount.Label;

				if (ca.exist()) {
					mAccount = new Account(ca.name, ca.type);

					// set the group identifier
					setGroupId();
				} else {
					if (AppConfig.DEBUG) {
						Log.d("CLONEPHONE_SRV", TAG + " BContactList, no account found with the type = " + voxSyncAccount.Label + " and the name = " + voxSyncAccount.Username);
					}

					throw new IOException("No account found with the type = " + voxSyncAccount.Label + " and the name = "
							+ voxSyncAccount.Username);
				}
			}
		}
	}

	/**
	 * Return the contact raw uri of this account.
	 * @return the raw contacts uri, filtered on the account if any
	 */
	public Uri getContactRawUri() {
		Uri uri;

		// No account: the URI covers raw contacts of every account.
		if (mAccount == null) {
			uri = ContactsContract.RawContacts.CONTENT_URI;
		} else {
			uri = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
			.appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, mAccount.name)
			.appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, mAccount.type)
			.build();
		}

		return uri;
	}

	/**
	 * Check if the account is empty.
	 * 
	 * @return boolean True if the Account is empty, otherwise false.
	 */
	public boolean isEmptyAccount() {
		return mEmptyAccount;
	}

	/**
	 * Getter to return the account.
	 * 
	 * @return the account, or null
	 */
	public Account getAccount() {
		return mAccount;
	}

	/**
	 * Return the group identifier.
	 * 
	 * @return long
	 */
	public long getGroupId() {
		return mGroupId;
	}

	/**
	 * Set the group identifier from the visible group of the account.
	 */
	public void setGroupId() {
		IDevice device = DeviceFactory.getInstance();

		if (device != null) {
			// The lookup runs only when the device asks for contacts to be forced visible.
			if (device.forceContactAsVisible() && mAccount != null) {
				// Make the contact as visible on the group
				Uri uri = ContactsContract.Groups.CONTENT_URI;
				String[] projection = new String[] { ContactsContract.Groups._ID, ContactsContract.Groups.TITLE };
				String where = ContactsContract.Groups.GROUP_VISIBLE + " = 1 AND " + ContactsContract.Groups.ACCOUNT_NAME + "=? AND "
				+ ContactsContract.Groups.ACCOUNT_TYPE + " = ?";
				String[] whereArgs = new String[] { mAccount.name, mAccount.type };

				Cursor c = mContext.getContentResolver().query(uri, projection, where, whereArgs, null);

				// retrieve the group identifier
				if (c.moveToFirst()) {
					// Only the first matching visible group is kept.
					mGroupId = c.getLong(0);

					if (AppConfig.DEBUG) {
						Log.d("CLONEPHONE", TAG + "setGroupId : " + mGroupId + " group title : " + c.getString(1));
					}
				}

				c.close();
			}
		}
	}
}
