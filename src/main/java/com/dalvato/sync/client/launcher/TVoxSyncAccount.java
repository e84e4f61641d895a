/*
 * Maps a sync account between an in-memory object and a content-provider row, and carries it
 * through a Parcel. The "default" account of a given Type is the row whose selected column is 1.
 * retrieveTVoxSyncAccount turns such a row into an instance, and getContentValues does the
 * reverse. Both pass username, password, msisdn and passcode through BlowFishTool when the key is
 * non-empty, and store every other field as is. create inserts a row and takes its Id from the
 * returned URI. save updates the row at Id, so an instance must come from create or from a query
 * before save is called.
 */
package com.dalvato.sync.client.launcher;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.provider.Sync;
import com.dalvato.tools.encryption.BlowFishTool;

public class TVoxSyncAccount implements Parcelable {
	private final static String TAG = "TVoxSyncAccount - ";

	public static final String INTENT_PARAM = "syncAccount";

	/**
	 * In memory this holds plain text; it is encrypted only while in the provider row, when a key
	 * is supplied.
	 */
	public String Username;

	public String Password;

	public String SyncServerUrl;

	public String SyncServerUrlWifi;

	public String Database;

	public String Msisdn;

	public String Label;

	/**
	 * Read from the "icon" column and carried through the Parcel, but getContentValues never
	 * writes it, so create and save leave that column untouched.
	 */
	public int IconId;

	/**
	 * Either TYPE_VOXSYNC_ACCOUNT or TYPE_ANDROID_ACCOUNT; every default lookup and clearDefault
	 * call filters on this value.
	 */
	public int Type;

	public int iParam;

	/**
	 * Row id in the provider: -1 from the credential constructors until create fills it from the
	 * inserted URI, and 0 from the empty constructor.
	 */
	public long Id;

	/**
	 * Stored in the "selected" column as 1 or 0; a true value marks this row as the default for
	 * its Type.
	 */
	public boolean Default;

	public boolean SyncWhileRoaming;

	public boolean SyncWhileWifi;

	public boolean AutoSync;

	public final static boolean ACCOUNT_DEFAULT = true;

	public final static int SYNC_STATUS_TYPE_SAME_DEVICE = 0;

	public final static int SYNC_STATUS_TYPE_OTHER_DEVICE = 1;

	public final static int SYNC_STATUS_TYPE_NO_SYNC = 2;

	public final static int USER_STATUS_TYPE_ACTIVE = 1;

	public final static int USER_STATUS_TYPE_TERMINATED = 3;

	public static final int USER_CLASS_NO_FEATURE = 0;

	/**
	 * LOCK, WIPE and LOCATE are the distinct single bits 1, 2 and 4, while the T1 to T3 values are
	 * plain numbers.
	 */
	public static final int USER_CLASS_LOCK = 1;

	public static final int USER_CLASS_WIPE = 2;

	public static final int USER_CLASS_LOCATE = 4;

	public static final int USER_CLASS_T1 = 101;

	public static final int USER_CLASS_T2 = 102;

	public static final int USER_CLASS_T3 = 103;

	public static final int USER_CLASS_STATUS_UNCHANGED = 0;

	public static final int USER_CLASS_STATUS_UPGRADED = 1;

	public static final int USER_CLASS_STATUS_DOWNGRADED = 2;

	public static final int TYPE_VOXSYNC_ACCOUNT = 0;

	public static final int TYPE_ANDROID_ACCOUNT = 1;

	public int _syncStatus;

	public int _userStatus;

	public int _userClass;

	public int _userClassStatus;

	public String _deviceKey;

	public int _profileId;

	public String _passcode;

	public int _featureType;

	public String _data1;

	public String _data2;

	public String _data3;

	public String _data4;

	public String _data5;

	/**
	 * In both writeToParcel and the Parcel constructor this field sits between _data5 and _data6,
	 * not next to the other ids.
	 */
	public String _simId;

	public String _data6;

	public String _data7;

	public String _userEmail;

	public int _existingUser;

	public String _mncMcc;

	/**
	 * Leaves Id at 0 and every flag false; retrieveTVoxSyncAccount and saveTypeAccount fill the
	 * fields themselves afterwards.
	 */
	public TVoxSyncAccount() {

	}

	public TVoxSyncAccount(String a_Login, String a_Password, String a_SyncServerUrl, String a_SyncServerUrlWifi, String a_Database, boolean a_SyncWhileRoaming,
			boolean a_SyncWhileWifi, boolean a_AutoSync) {
		// Delegates with a null Msisdn, so getContentValues writes null to that column.
		this(a_Login, a_Password, a_SyncServerUrl, a_SyncServerUrlWifi, a_Database, null, a_SyncWhileRoaming, a_SyncWhileWifi, a_AutoSync);
	}

	public TVoxSyncAccount(String a_Login, String a_Password, String a_SyncServerUrl, String a_SyncServerUrlWifi, String a_Database, String a_Msisdn,
			boolean a_SyncWhileRoaming, boolean a_SyncWhileWifi, boolean a_AutoSync) {
		// -1 marks an unsaved account; clearDefault treats -1 as "no row to exclude" when it
		// resets other defaults.
		Id = -1;
		Username = a_Login;
		Password = a_Password;
		SyncServerUrl = a_SyncServerUrl;
		SyncServerUrlWifi = a_SyncServerUrlWifi;
		Database = a_Database;
		Msisdn = a_Msisdn;
		SyncWhileRoaming = a_SyncWhileRoaming;
		SyncWhileWifi = a_SyncWhileWifi;
		AutoSync = a_AutoSync;
		// Because Default starts true, create on a new account resets any other selected row of
		// the same Type before inserting.
		Default = ACCOUNT_DEFAULT;
	}

	/**
	 * Label, IconId, Type, iParam, _simId and _existingUser are not parameters here, so they stay
	 * null or 0; Type 0 equals TYPE_VOXSYNC_ACCOUNT.
	 */
	public TVoxSyncAccount(String a_Login, String a_Password, String a_SyncServerUrl, String a_SyncServerUrlWifi, String a_Database, String a_Msisdn,
			int a_syncStatus, int a_UserStatus, int a_UserClass, int a_UserClassStatus, String a_DeviceKey, int a_profileId, String a_passcode, int a_featureType,
			String a_data1, String a_data2, String a_data3, String a_data4, String a_data5, String a_data6, String a_data7, String a_userEmail, boolean a_SyncWhileRoaming,
			boolean a_SyncWhileWifi, boolean a_AutoSync, String a_MncMcc) {
		Id = -1;
		Username = a_Login;
		Password = a_Password;
		SyncServerUrl = a_SyncServerUrl;
		SyncServerUrlWifi = a_SyncServerUrlWifi;
		Database = a_Database;
		Msisdn = a_Msisdn;
		SyncWhileRoaming = a_SyncWhileRoaming;
		SyncWhileWifi = a_SyncWhileWifi;
		AutoSync = a_AutoSync;
		Default = ACCOUNT_DEFAULT;

		_syncStatus = a_syncStatus;
		_userStatus = a_UserStatus;

		_userClass = a_UserClass;
		_userClassStatus = a_UserClassStatus;
		_deviceKey = a_DeviceKey;
		_profileId = a_profileId;
		_passcode = a_passcode;
		_featureType = a_featureType;
		_data1 = a_data1;
		_data2 = a_data2;
		_data3 = a_data3;
		_data4 = a_data4;
		_data5 = a_data5;
		_data6 = a_data6;
		_data7 = a_data7;
		_userEmail = a_userEmail;

		_mncMcc = a_MncMcc;
	}

	@Override
	public int describeContents() {
		// No special objects such as file descriptors are flattened, so the flags are 0.
		return 0;
	}

	public boolean hasLoginAndPassword() {
		// Both values must be non-null and non-empty; for example Username "bob" with Password ""
		// gives false.
		if (Username == null || Username.length() == 0 || Password == null || Password.length() == 0) {
			return false;
		} else {
			return true;
		}
	}

	public static void deleteAll(Context a_Context) {
		deleteAll(a_Context, Sync.Account.CONTENT_URI);
	}

	/**
	 * With a null selection, every row under the given URI is removed, selected or not.
	 */
	public static void deleteAll(Context a_Context, Uri a_AccountUri) {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE_SRV", TAG + "deleteAll");
		a_Context.getContentResolver().delete(a_AccountUri, null, null);
	}

	public static void delete(Context a_Context, int a_Type) {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE_SRV", TAG + "delete type" + a_Type);
		// Removes all rows of the given type, not only the selected one.
		a_Context.getContentResolver().delete(Sync.Account.CONTENT_URI, "type=?", new String[] { String.valueOf(a_Type) });
	}

	// Is syncing
	public static boolean isSyncing(Context a_Context) {
		return isSyncing(a_Context, Sync.Account.CONTENT_URI);
	}

	public static boolean isSyncing(Context a_Context, Uri a_AccountUri) {
		boolean lIsSyncing = false;
		// Looks only at the selected TYPE_VOXSYNC_ACCOUNT row; if several rows match, only the
		// first returned one is read.
		Cursor oCursor = a_Context.getContentResolver().query(a_AccountUri, new String[] { "syncing" }, "selected=? AND type=?",
				new String[] { "1", String.valueOf(TYPE_VOXSYNC_ACCOUNT) }, null);
		if (null != oCursor) {
			// No selected row yields false, the same as a row that is not syncing.
			if (!oCursor.moveToFirst()) {
				oCursor.close();
				return lIsSyncing;
			}

			// Any positive value in the syncing column counts as syncing.
			lIsSyncing = oCursor.getInt(0) > 0;
			oCursor.close();
		}
		return lIsSyncing;
	}

	/**
	 * The Object parameter is cast to Context, so passing anything else throws ClassCastException.
	 */
	public static void setSyncing(Object a_Context, boolean a_Syncing) {
		setSyncing(a_Context, Sync.Account.CONTENT_URI, a_Syncing);
	}

	public static void setSyncing(Object a_Context, Uri a_AccountUri, boolean a_Syncing) {

		// Get default account
		Cursor oCursor = ((Context) a_Context).getContentResolver().query(a_AccountUri, new String[] { "_id" }, "selected=? AND type=?",
				new String[] { "1", String.valueOf(TYPE_VOXSYNC_ACCOUNT) }, null);
		if (null != oCursor) {
			if (!oCursor.moveToFirst()) {
				oCursor.close();
				return;
			}
			// The id is read first and the cursor closed before the update, so only that one row's
			// syncing column changes.
			long AccountId = oCursor.getLong(0);
			oCursor.close();
			ContentValues contentValues = new ContentValues();
			// Stored as 1 or 0, which matches the "> 0" test in isSyncing.
			if (a_Syncing == true) {
				contentValues.put("syncing", 1);
			} else {
				contentValues.put("syncing", 0);
			}
			// update default account
			((Context) a_Context).getContentResolver().update(ContentUris.withAppendedId(Sync.Account.CONTENT_URI, AccountId), contentValues, null, null);
		}
	}

	/**
	 * Falls through to the four-argument form, using Sync.Account.CONTENT_URI and then
	 * AppConfig.TEE as the key.
	 */
	public static TVoxSyncAccount getDefault(Object a_Context, int a_AccountType) {
		return getDefault(a_Context, Sync.Account.CONTENT_URI, a_AccountType);
	}

	public static TVoxSyncAccount getDefault(Object a_Context, Uri a_AccountUri, int a_AccountType) {
		return getDefault(a_Context, a_AccountUri, a_AccountType, AppConfig.TEE);
	}

	public static TVoxSyncAccount getDefault(Object a_Context, Uri a_AccountUri, int a_AccountType, String a_BlowFishKey) {
		TVoxSyncAccount syncAcc = null;
		// Get default account
		Cursor oCursor = ((Context) a_Context).getContentResolver().query(a_AccountUri, null, "selected=? AND type=?",
				new String[] { "1", String.valueOf(a_AccountType) }, null);
		if (null != oCursor) {
			// Returns null when the cursor is null or no selected row of that type exists.
			if (oCursor.moveToFirst()) {
				// We retrieve row data
				syncAcc = retrieveTVoxSyncAccount(oCursor, a_BlowFishKey);
			}
			oCursor.close();
		}
		return syncAcc;
	}

	/**
	 * Reads the cursor's current row; getColumnIndexOrThrow throws IllegalArgumentException if any
	 * expected column is absent.
	 */
	private static TVoxSyncAccount retrieveTVoxSyncAccount(Cursor a_Cursor, String a_BlowFishKey) {
		TVoxSyncAccount lAccount = new TVoxSyncAccount();
		// Only these four columns go through getDecodedString; the rest are copied as stored.
		lAccount.Username = getDecodedString(a_Cursor, "username", a_BlowFishKey);
		lAccount.Password = getDecodedString(a_Cursor, "password", a_BlowFishKey);
		lAccount.Msisdn = getDecodedString(a_Cursor, "msisdn", a_BlowFishKey);
		lAccount._passcode = getDecodedString(a_Cursor, "passcode", a_BlowFishKey);
		lAccount.Id = a_Cursor.getLong(a_Cursor.getColumnIndexOrThrow("_id"));
		lAccount.Label = a_Cursor.getString(a_Cursor.getColumnIndexOrThrow("label"));
		lAccount.Database = a_Cursor.getString(a_Cursor.getColumnIndexOrThrow("database"));
		lAccount.SyncServerUrl = a_Cursor.getString(a_Cursor.getColumnIndexOrThrow("server"));
		lAccount.SyncServerUrlWifi = a_Cursor.getString(a_Cursor.getColumnIndexOrThrow("serverWifi"));
		lAccount.IconId = a_Cursor.getInt(a_Cursor.getColumnIndexOrThrow("icon"));
		lAccount.Type = a_Cursor.getInt(a_Cursor.getColumnIndexOrThrow("type"));
		lAccount.iParam = a_Cursor.getInt(a_Cursor.getColumnIndexOrThrow("iparam"));

		lAccount._syncStatus = a_Cursor.getInt(a_Cursor.getColumnIndexOrThrow("syncstatus"));
		lAccount._userStatus = a_Cursor.getInt(a_Cursor.getColumnIndexOrThrow("userstatus"));

		lAccount._userClass = a_Cursor.getInt(a_Cursor.getColumnIndexOrThrow("userclass"));
		lAccount._userClassStatus = a_Cursor.getInt(a_Cursor.getColumnIndexOrThrow("userclassstatus"));
		lAccount._deviceKey = a_Cursor.getString(a_Cursor.getColumnIndexOrThrow("devicekey"));
		lAccount._profileId = a_Cursor.getInt(a_Cursor.getColumnIndexOrThrow("profileid"));
		lAccount._featureType = a_Cursor.getInt(a_Cursor.getColumnIndexOrThrow("featuretype"));

		lAccount._data1 = a_Cursor.getString(a_Cursor.getColumnIndexOrThrow("data1"));
		lAccount._data2 = a_Cursor.getString(a_Cursor.getColumnIndexOrThrow("data2"));
		lAccount._data3 = a_Cursor.getString(a_Cursor.getColumnIndexOrThrow("data3"));
		lAccount._data4 = a_Cursor.getString(a_Cursor.getColumnIndexOrThrow("data4"));
		lAccount._data5 = a_Cursor.getString(a_Cursor.getColumnIndexOrThrow("data5"));
		lAccount._data6 = a_Cursor.getString(a_Cursor.getColumnIndexOrThrow("data6"));
		lAccount._data7 = a_Cursor.getString(a_Cursor.getColumnIndexOrThrow("data7"));
		lAccount._userEmail = a_Cursor.getString(a_Cursor.getColumnIndexOrThrow("useremail"));
		lAccount._simId = a_Cursor.getString(a_Cursor.getColumnIndexOrThrow("sim_id"));
		lAccount._existingUser = a_Cursor.getInt(a_Cursor.getColumnIndexOrThrow("existinguser"));
		lAccount._mncMcc = a_Cursor.getString(a_Cursor.getColumnIndexOrThrow("mncmcc"));

		// Each integer flag column becomes true when above 0; getContentValues writes them back as
		// 1 or 0.
		int iTemp = a_Cursor.getInt(a_Cursor.getColumnIndexOrThrow("roaming"));
		if (iTemp > 0)
			lAccount.SyncWhileRoaming = true;
		else
			lAccount.SyncWhileRoaming = false;

		iTemp = a_Cursor.getInt(a_Cursor.getColumnIndexOrThrow("wifi"));
		if (iTemp > 0)
			lAccount.SyncWhileWifi = true;
		else
			lAccount.SyncWhileWifi = false;

		iTemp = a_Cursor.getInt(a_Cursor.getColumnIndexOrThrow("autosync"));
		if (iTemp > 0)
			lAccount.AutoSync = true;
		else
			lAccount.AutoSync = false;

		// The "selected" column is what marks a row as its type's default, so it maps to Default.
		iTemp = a_Cursor.getInt(a_Cursor.getColumnIndexOrThrow("selected"));
		if (iTemp > 0)
			lAccount.Default = true;
		else
			lAccount.Default = false;

		return lAccount;
	}

	/**
	 * A null or empty stored value is returned unchanged. Otherwise the value is decrypted with
	 * the key when the key is non-empty, and returned as stored text when it is not.
	 */
	public static String getDecodedString(Cursor a_Cursor, String a_ColumnName, String a_BlowFishKey) {
		String temp = null;
		if (a_Cursor.getColumnIndexOrThrow(a_ColumnName) != -1) {

			temp = a_Cursor.getString(a_Cursor.getColumnIndexOrThrow(a_ColumnName));
			if (!TextUtils.isEmpty(temp)) {
				if (!TextUtils.isEmpty(a_BlowFishKey)) {
					temp = BlowFishTool.decrypt(temp, a_BlowFishKey);
				} else {
					if (AppConfig.VERBOSE)
						Log.v("CLONEPHONE_SRV", TAG + "No a_BlowFishKey in putEncodedString! value:");
				}
			} else {
				if (AppConfig.VERBOSE)
					Log.v("CLONEPHONE_SRV", TAG + "No Value to decode " + temp);
			}
		}
		return temp;
	}

	public boolean save(Context a_Context) {
		return save(a_Context, Sync.Account.CONTENT_URI);
	}

	public boolean save(Context a_Context, Uri a_AccountUri) {
		return save(a_Context, a_AccountUri, AppConfig.TEE);
	}

	/**
	 * Updates the row at a_AccountUri plus Id; the result is true only when the provider reports
	 * at least one row updated.
	 */
	public boolean save(Context a_Context, Uri a_AccountUri, String a_BlowFishKey) {
		boolean success = false;
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE_SRV", TAG + "save");
		Uri oExistingAccount;
		// The URI is built from Id, so an account with Id -1 updates nothing unless a row with
		// that id exists.
		oExistingAccount = Uri.withAppendedPath(a_AccountUri, Long.toString(Id));

		// Passing false means save never resets other selected rows of the same Type, unlike
		// create.
		ContentValues contentValues = getContentValues(a_Context, a_AccountUri, a_BlowFishKey, false);
		int nbUpdated = a_Context.getContentResolver().update(oExistingAccount, contentValues, null, null);
		if (nbUpdated == 0) {
			Log.e("CLONEPHONE_SRV", TAG + "save FAILED");
		} else {
			success = true;
		}
		return success;
	}

	/**
	 * Encrypts only when both the value and the key are non-empty; otherwise the value goes in
	 * unchanged, so "" stays "" and null stays null.
	 */
	public static void putEncodedString(ContentValues a_Values, String a_Key, String a_String, String a_BlowFishKey) {
		String temp = a_String;
		if (!TextUtils.isEmpty(a_String)) {
			if (!TextUtils.isEmpty(a_BlowFishKey)) {
				temp = BlowFishTool.encrypt(a_String, a_BlowFishKey);
			} else {
				if (AppConfig.DEBUG) {
					Log.d("CLONEPHONE_SRV", TAG + "No a_BlowFishKey in putEncodedString! value:");
				}
			}
		} else {
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE_SRV", TAG + "No value to encode " + a_String);
			}
		}
		// The key is always put, so a null field overwrites the column with null on update.
		a_Values.put(a_Key, temp);
	}

	public boolean create(Context a_Context) {
		return create(a_Context, Sync.Account.CONTENT_URI);
	}

	/**
	 * Always encrypts with AppConfig.TEE; unlike save, this form takes no key argument.
	 */
	public boolean create(Context a_Context, Uri a_AccountUri) {
		boolean success = true;
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE_SRV", TAG + "create");
		Uri result;
		// true lets getContentValues reset other selected rows of this Type before the insert when
		// Default is set.
		ContentValues contentValues = getContentValues(a_Context, a_AccountUri, AppConfig.TEE, true);
		result = a_Context.getContentResolver().insert(a_AccountUri, contentValues);
		if (result == null) {
			success = false;
		} else {
			// The new row id is the URI's last segment; for example ".../7" gives Id 7, and a
			// non-numeric segment throws NumberFormatException.
			Id = Long.parseLong(result.getLastPathSegment());
		}
		return success;
	}

	/**
	 * Besides building the values, this may write to the provider through clearDefault, so that
	 * update has already happened even if the later insert or update fails.
	 */
	private ContentValues getContentValues(Context a_Context, Uri a_AccountUri, String a_BlowFishKey, boolean a_ClearDefault) {
		ContentValues contentValues = new ContentValues();
		putEncodedString(contentValues, "username", Username, a_BlowFishKey);

		putEncodedString(contentValues, "password", Password, a_BlowFishKey);

		putEncodedString(contentValues, "msisdn", Msisdn, a_BlowFishKey);

		putEncodedString(contentValues, "passcode", _passcode, a_BlowFishKey);

		contentValues.put("label", Label);
		contentValues.put("serverWifi", SyncServerUrlWifi);
		contentValues.put("server", SyncServerUrl);
		contentValues.put("database", Database);
		contentValues.put("iparam", iParam);
		contentValues.put("type", Type);

		contentValues.put("syncstatus", _syncStatus);
		contentValues.put("userstatus", _userStatus);

		contentValues.put("userclass", _userClass);
		contentValues.put("userclassstatus", _userClassStatus);
		contentValues.put("devicekey", _deviceKey);
		contentValues.put("profileid", _profileId);
		contentValues.put("featuretype", _featureType);

		contentValues.put("data1", _data1);
		contentValues.put("data2", _data2);
		contentValues.put("data3", _data3);
		contentValues.put("data4", _data4);
		contentValues.put("data5", _data5);
		contentValues.put("data6", _data6);
		contentValues.put("data7", _data7);
		contentValues.put("useremail", _userEmail);
		contentValues.put("sim_id", _simId);
		contentValues.put("existinguser", _existingUser);

		contentValues.put("mncmcc", _mncMcc);

		if (Default) {
			if (a_ClearDefault) {
				// Passes this account's own Id so its row is excluded; during create Id is usually
				// -1, so every selected row of the Type is reset.
				clearDefault(a_Context, a_AccountUri, Type, Id);
			}
			contentValues.put("selected", 1);
		} else {
			contentValues.put("selected", 0);
		}

		// Booleans are stored as 1 or 0 for the "> 0" tests on read.
		contentValues.put("roaming", (SyncWhileRoaming ? 1 : 0));
		contentValues.put("wifi", (SyncWhileWifi ? 1 : 0));
		contentValues.put("autosync", (AutoSync ? 1 : 0));

		return contentValues;
	}

	public static void clearDefault(Context a_Context, int a_AccountType) {
		// -1 means no row is excluded, so every selected row of that type is reset.
		clearDefault(a_Context, Sync.Account.CONTENT_URI, a_AccountType, -1);
	}

	public static void clearDefault(Context a_Context, Uri a_AccountUri, int a_AccountType, long a_accountId) {

		// An absent or empty URI makes this a no-op instead of a provider call.
		if (a_AccountUri == null || a_AccountUri.toString().length() == 0) {
			return;
		}

		String cond;
		String[] condArgs;

		// For example, Type 0 and id 5 give "selected=1 AND type=0 AND _id<>5", which keeps row 5
		// selected.
		if (a_accountId != -1) {
			cond = "selected=? AND type=? AND _id<>?";
			condArgs = new String[] { "1", String.valueOf(a_AccountType), String.valueOf(a_accountId) };
		} else {
			cond = "selected=? AND type=?";
			condArgs = new String[] { "1", String.valueOf(a_AccountType) };
		}

		// Only the selected column is written; all other columns of the matched rows stay as they
		// are.
		ContentValues cv = new ContentValues(1);
		cv.put("selected", 0);

		a_Context.getContentResolver().update(a_AccountUri, cv, cond, condArgs);
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match the Parcel constructor exactly, since fields are read by
		// position and any change shifts every value after it.
		out.writeLong(Id);
		out.writeString(Label);
		out.writeString(Username);
		out.writeString(Password);
		out.writeString(SyncServerUrl);
		out.writeString(SyncServerUrlWifi);
		out.writeString(Database);
		out.writeString(Msisdn);

		out.writeInt(IconId);
		out.writeInt(Type);
		out.writeInt(iParam);

		out.writeInt(_syncStatus);
		out.writeInt(_userStatus);
		out.writeInt(_userClass);
		out.writeInt(_userClassStatus);
		out.writeString(_deviceKey);
		out.writeInt(_profileId);
		out.writeString(_passcode);
		out.writeInt(_featureType);

		out.writeString(_data1);
		out.writeString(_data2);
		out.writeString(_data3);
		out.writeString(_data4);
		out.writeString(_data5);
		out.writeString(_simId);

		out.writeString(_data6);
		out.writeString(_data7);
		out.writeString(_userEmail);
		out.writeInt(_existingUser);
		out.writeString(_mncMcc);

		// The flags go out as 1 or 0 and are read back with "> 0".
		if (Default) {
			out.writeInt(1);
		} else {
			out.writeInt(0);
		}

		if (SyncWhileRoaming) {
			out.writeInt(1);
		} else {
			out.writeInt(0);
		}
		if (SyncWhileWifi) {
			out.writeInt(1);
		} else {
			out.writeInt(0);
		}
		if (AutoSync) {
			out.writeInt(1);
		} else {
			out.writeInt(0);
		}
	}

	/**
	 * The framework uses this creator to rebuild instances and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<TVoxSyncAccount> CREATOR = new Parcelable.Creator<TVoxSyncAccount>() {
		public TVoxSyncAccount createFromParcel(Parcel in) {
			return new TVoxSyncAccount(in);
		}

		public TVoxSyncAccount[] newArray(int size) {
			return new TVoxSyncAccount[size];
		}
	};

	/**
	 * Reads in the same order writeToParcel writes, ending with Default, SyncWhileRoaming,
	 * SyncWhileWifi and AutoSync.
	 */
	private TVoxSyncAccount(Parcel in) {
		Id = in.readLong();
		Label = in.readString();
		Username = in.readString();
		Password = in.readString();
		SyncServerUrl = in.readString();
		SyncServerUrlWifi = in.readString();
		Database = in.readString();
		Msisdn = in.readString();

		IconId = in.readInt();
		Type = in.readInt();
		iParam = in.readInt();

		_syncStatus = in.readInt();
		_userStatus = in.readInt();
		_userClass = in.readInt();
		_userClassStatus = in.readInt();
		_deviceKey = in.readString();
		_profileId = in.readInt();
		_passcode = in.readString();
		_featureType = in.readInt();

		_data1 = in.readString();
		_data2 = in.readString();
		_data3 = in.readString();
		_data4 = in.readString();
		_data5 = in.readString();
		_simId = in.readString();
		_data6 = in.readString();
		_data7 = in.readString();
		_userEmail = in.readString();
		_existingUser = in.readInt();
		_mncMcc = in.readString();

		int lTempRead = in.readInt();
		if (lTempRead > 0) {
			Default = true;
		} else {
			Default = false;
		}

		lTempRead = in.readInt();
		if (lTempRead > 0) {
			SyncWhileRoaming = true;
		} else {
			SyncWhileRoaming = false;
		}
		lTempRead = in.readInt();
		if (lTempRead > 0) {
			SyncWhileWifi = true;
		} else {
			SyncWhileWifi = false;
		}
		lTempRead = in.readInt();
		if (lTempRead > 0) {
			AutoSync = true;
		} else {
			AutoSync = false;
		}
	}

	/**
	 * Stores a name and type in the selected TYPE_ANDROID_ACCOUNT row, creating that row if none
	 * exists; false means the insert or update did not take effect.
	 */
	public static boolean saveTypeAccount(Context a_Context, String a_Name, String a_Type) {
		TVoxSyncAccount oSyncAccount = getDefault(a_Context, TYPE_ANDROID_ACCOUNT);

		if (oSyncAccount == null) {
			oSyncAccount = new TVoxSyncAccount();
			oSyncAccount.Username = a_Name;
			// Label holds a_Type here, and Username holds a_Name.
			oSyncAccount.Label = a_Type;
			oSyncAccount.Type = TYPE_ANDROID_ACCOUNT;
			// Default true makes create reset any other selected android-type row before inserting
			// this one.
			oSyncAccount.Default = true;
			if (!oSyncAccount.create(a_Context)) {
				Log.e("CLONEPHONE", TAG + "saveSyncAdapterAccount unable to create data");
				return false;
			}
		} else {
			// Only these two fields change; save rewrites every other column from the values just
			// retrieved, re-encrypting the four encoded ones with AppConfig.TEE.
			oSyncAccount.Username = a_Name;
			oSyncAccount.Label = a_Type;
			if (!oSyncAccount.save(a_Context)) {
				Log.e("CLONEPHONE", TAG + "saveSyncAdapterAccount unable to save data");
				return false;
			}
		}

		return true;
	}

	/**
	 * check login and password in the default account return <bool>
	 **/
	public static boolean hasCredentials(Context a_Context) {
		boolean lHasCredentials = false;
		// Only the default TYPE_VOXSYNC_ACCOUNT row is checked; no such row gives false.
		TVoxSyncAccount oSyncAccount = getDefault(a_Context, TVoxSyncAccount.TYPE_VOXSYNC_ACCOUNT);
		if (oSyncAccount != null) {
			lHasCredentials = oSyncAccount.hasLoginAndPassword();
		}
		return lHasCredentials;
	}

	/**
	 * clear credentials from the default account
	 * 
	 * @return void
	 **/
	public void clearCredentials(Context a_Context) {
		// Setting both to null makes save write null into the username and password columns;
		// save's return value is ignored.
		Username = null;
		Password = null;
		save(a_Context);
	}

	/**
	 * get the account profile id
	 * 
	 * @return profileId
	 **/
	public static int getProfileId(Context a_Context) {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "getProfileId");
		}
		int profileId = 0;
		Cursor c = null;
		try {
			// Get default account
			c = a_Context.getContentResolver().query(Sync.Account.CONTENT_URI, new String[] { "profileid" }, "selected=1 AND type=0", null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					profileId = c.getInt(0);
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return profileId;
	}
}
