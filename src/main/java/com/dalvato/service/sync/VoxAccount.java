/*
 * Wraps the default sync account record (account index 0) behind getters and setters, and creates
 * and stores a blank record when none exists yet. Instances come only from getVoxAccount, and
 * every accessor reads or writes fields of the wrapped TVoxSyncAccount in memory. Most setters
 * change only memory. Changes reach storage through save or save_synchronously, or through the
 * setters that call save themselves: setCredentials, resetPassword, setOpCo, saveMcc and
 * saveAccountType. clear deletes the stored record and replaces the wrapped object with a newly
 * created blank one.
 */
package com.dalvato.service.sync;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.sync.client.provider.Sync;

public class VoxAccount
{
	private static final String TAG = VoxAccount.class.getName() + " - ";
	
    /**
     * Action names for broadcasts about account changes; nothing in this class sends them.
     */
    public static final String ACTION_ACCOUNT_SYNC_STATUS_CHANGED = "uk.co.ee.clonephone.service.sync.VoxAccount.ACTION_ACCOUNT_SYNC_STATUS_CHANGED";
    public static final String ACTION_ACCOUNT_USER_CLASS_CHANGED = "uk.co.ee.clonephone.service.sync.VoxAccount.ACTION_ACCOUNT_USER_CLASS_CHANGED";
	public static final String ACTION_ACCOUNT_USER_PROFILE_URL_CHANGED = "uk.co.ee.clonephone.service.sync.VoxAccount.ACTION_ACCOUNT_USER_PROFILE_URL_CHANGED";

	private Context mContext;
	private TVoxSyncAccount mAccount;

	/**
	 * Retrieves the default account from the database.
	 */
	public static VoxAccount getVoxAccount(Context a_Context) {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "getVoxAccount");
		}

		// Looks up the default account at index 0. A null result means none is stored, so init
		// creates and persists a new one, and this path never wraps null.
		TVoxSyncAccount account = TVoxSyncAccount.getDefault(a_Context, 0);

		if (account == null) {
			account = init(a_Context);
		}

		return new VoxAccount(a_Context, account);
	}

	private VoxAccount(Context a_Context, TVoxSyncAccount a_Account) {
		mContext = a_Context;
		mAccount = a_Account;
	}

	/**
	 * Initialise the account values
	 */
	private static TVoxSyncAccount init(Context a_Context) {
		// Username, password and two other string fields start empty. The server URLs and the
		// roaming and Wi-Fi flags are copied from the current SyncCoreServices settings, so a
		// recreated account takes whatever those settings hold at that moment.
		TVoxSyncAccount account = new TVoxSyncAccount("", "", SyncCoreServices
				.getServerUrl(a_Context), SyncCoreServices
				.getServerUrlWifi(a_Context), "", "", SyncCoreServices
				.syncWhileRoaming(a_Context), SyncCoreServices
				.syncOverWifi(a_Context), false);

		account._mncMcc = "";
		account.Type = 0;

		// Persisted at once, so a later getVoxAccount finds this record instead of creating
		// another.
		account.create(a_Context);

		return account;
	}

	/**
	 * Clear the account of the user, by deleting it then recreating it
	 */
	public void clear(boolean cleanSyncService) {
		// Deletes the stored record before init creates a new one, which leaves one default
		// account with empty credentials. Other VoxAccount instances still hold their old
		// in-memory object.
		TVoxSyncAccount.delete(mContext, 0);
		mAccount = init(mContext);

		if (cleanSyncService) {
			// Clean the service
			SyncCoreServices.cleanService(mContext);
		}
	}

	public boolean containsMcc() {
		Boolean returnBool = false;

		// Null and empty both count as absent under TextUtils.isEmpty.
		if (TextUtils.isEmpty(mAccount._mncMcc)) {
			returnBool = false;
		}
		else {
			returnBool = true;
		}

		return returnBool;
	}

	public String getMccMncCode() {
		return mAccount._mncMcc;
	}

	/**
	 * Checks if the account holds a username
	 */
	public boolean containsUsername() {
		Boolean containsUsername = false;

		containsUsername = !TextUtils.isEmpty(mAccount.Username);

		return containsUsername;
	}

	/**
	 * Checks if the account holds a MSISDN
	 */
	public boolean containsMsisdn() {
		Boolean containsMsisdn = false;
		
		containsMsisdn = !TextUtils.isEmpty(mAccount.Msisdn);
		
		return containsMsisdn;
	}
	
	public void setMsisdn(String a_Msisdn) {
		mAccount.Msisdn = a_Msisdn;
	}
	
	public String getMsisdn() {
		return mAccount.Msisdn;
	}
	
	/**
	 * Checks if the user has registered its account
	 */
	public boolean containsCredentials() {

		boolean isRegistered = false;

		// Both username and password must be non-empty. A username alone, as after resetPassword,
		// reports false.
		if (!TextUtils.isEmpty(mAccount.Username)
				&& !TextUtils.isEmpty(mAccount.Password)) {
			isRegistered = true;
		}

		return isRegistered;
	}

	public void setCredentials(String a_Username, String a_Password) {
		mAccount.Username = a_Username;
		mAccount.Password = a_Password;

		save();
	}

	public void resetPassword() {
		mAccount.Password = "";

		save();
	}

	public String getUsername() {
		return mAccount.Username;
	}

	public void setUsername(String a_Username) {
		mAccount.Username = a_Username;
	}

	public void setPassword(String a_Password) {
		mAccount.Password = a_Password;
	}

	public String getPassword() {
		return mAccount.Password;
	}

	public int getAccountType() {
		return mAccount.Type;
	}

	/** The OpCo of the account */
	public void setOpCo(String mOpCo) {
		// Always saves; use the two-argument overload with false to change the label without
		// writing it.
		setOpCo(mOpCo, true);
	}

	/** The OpCo of the account */
	public void setOpCo(String mOpCo, boolean a_Save) {
		mAccount.Label = mOpCo;

		if (a_Save) {
			save();
		}
	}

	public String getOpCo() {
		return mAccount.Label;
	}

	/**
	 * <p>
	 * Information on whether the server has blocked the user
	 * </p>
	 */
	public boolean getUserBlocked() {
		boolean userBlocked = false;

		// TODO - Figure out how to get this

		return userBlocked;
	}

	/**
	 * @return The class of the user
	 */
	public int getUserClass() {
		return mAccount._userClass;
	}
	
	public int getSyncStatus() {
		return mAccount._syncStatus;
	}

	/**
	 * This function is used to check if we have to notify the user of the User
	 * Class change.
	 */
	public boolean isUserClassChanged() {
		// Only status values 1 and 2 count as a pending change; any other value set through
		// setUserClassStatus reports false.
		return (mAccount._userClassStatus == 1 || mAccount._userClassStatus == 2);
	}

	/**
	 * This function is only used to set the status of the class change
	 */
	public void setUserClassStatus(int a_Status) {
		mAccount._userClassStatus = a_Status;
	}

	public int getUserClassStatus() {
		return mAccount._userClassStatus;
	}
	/**
	 * <p>
	 * returns the device's passcode
	 * </p>
	 */
	public String getPassCode() {
		return mAccount._passcode;
	}

	/**
	 * Saves the account in the database
	 */
	public boolean save() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "save" );
		}
		// Uses the single-argument save of TVoxSyncAccount; save_synchronously instead passes the
		// account content URI explicitly.
		return mAccount.save(mContext);
	}

	/**
	 * Saves the account in the database
	 */
	public boolean save_synchronously() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "save" );
		}
		return mAccount.save(mContext, Sync.Account.CONTENT_URI);
	}

	/**
	 * Saves the specified MCC / MNC code
	 */
	public boolean saveMcc(String a_MccMncCode) {
		mAccount._mncMcc = a_MccMncCode;
		return save();
	}

	public boolean saveAccountType(int accountType) {
		mAccount.Type = accountType;
		return save();
	}

	public void setPasscode(String a_passCode) {
		mAccount._passcode = a_passCode;
	}

	public void setFeatureType(int a_Type) {
		mAccount._featureType = a_Type;
	}

	public int getProfileId() {
		return mAccount._profileId;
	}
	
	public void setProfileId(int a_profileId) {
		mAccount._profileId = a_profileId;
	}

    public void setType(int a_Type) {
        mAccount.Type = a_Type;
    }

    public void setDefault(boolean a_Default) {
        mAccount.Default = a_Default;
    }

    public void setSyncStatus(int a_SyncStatus) {
        mAccount._syncStatus = a_SyncStatus;
    }

    public void setUserStatus(int a_UserStatus) {
        mAccount._userStatus = a_UserStatus;
    }

    public void setUserClass(int a_UserClass) {
        mAccount._userClass = a_UserClass;
    }

    public void setDeviceKey(String a_DeviceKey) {
        mAccount._deviceKey = a_DeviceKey;
    }

    public void setData1(String a_Data1) {
        mAccount._data1 = a_Data1;
    }
    
    public String getData1() {
        return mAccount._data1;
    }

    public void setData2(String a_Data2) {
        mAccount._data2 = a_Data2;
    }
    
    public String getData2() {
        return mAccount._data2;
    }

    public void setData3(String a_Data3) {
        mAccount._data3 = a_Data3;
    }
    
    public String getData3() {
        return mAccount._data3;
    }

    public void setData4(String a_Data4) {
        mAccount._data4 = a_Data4;
    }
    
    public String getData4() {
        return mAccount._data4;
    }

    public void setData5(String a_Data5) {
        mAccount._data5 = a_Data5;
    }

    public String getData5() {
        return mAccount._data5;
    }

    public void setData6(String a_Data) {
        mAccount._data6 = a_Data;
    }

    public String getData6() {
        return mAccount._data6;
    }

    public void setData7(String a_Data7) {
        mAccount._data7 = a_Data7;
    }

    public String getData7() {
        return mAccount._data7;
    }

    public void setUserEmail(String a_userEmail) {
        mAccount._userEmail = a_userEmail;
    }

    /**
     * @return the _userEmail
     */
    public String getUserEmail() {
        return mAccount._userEmail;
    }

    public void setLabel(String a_Label) {
        mAccount.Label = a_Label;
    }

    /** Get the current sim id. */
	public String getSimId() {
		return mAccount._simId;
	}

	/** Set the current sim id. */
	public void setSimId(String a_simId) {
		mAccount._simId = a_simId;
	}

    /** Get the existing user Flag */
    public boolean getExistingUser() {
        // Stored as an int: true is written as 1 and false as 0, and any other stored value reads
        // back as false.
        return (mAccount._existingUser == 1);
    }

    /** Set the existing user Flag */
    public void setExistingUser(boolean a_value) {
        mAccount._existingUser = a_value ? 1 : 0;
    }

	/** Get if the user is terminated */
	public boolean isUserTerminated() {
		// True only when the user status equals 3, as written through setUserStatus.
		return mAccount._userStatus == 3;
	}

}
