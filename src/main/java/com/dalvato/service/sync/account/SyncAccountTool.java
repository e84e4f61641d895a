package com.dalvato.service.sync.account;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccountFactory;
import com.dalvato.app.AppConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * SyncAccountTool is the business class of the user accounts table. <br>
 * It is a static class, containing tools to get, insert and delete user accounts.<br>
 */
public class SyncAccountTool {

    /**
     * The order of these columns must match the *_COLUMN indexes below. Reordering one without the
     * other reads the wrong fields.
     */
    public static final String[] PROJECTION = {
    	"_id",
    	"_name",
    	"_displayname",
    	"_type",
    	"_manufacturer",
    	"_readonly",
    	"_excluded",
    	"_hidden",
    	"_namevisible"
        };
	
	//constants related to PROJECTION
	/** Unique ID of the database entry for the contact account. */
	public static final int ID_COLUMN = 0;
	/** Contact account name, like "GMail" or "Phone" */
	public static final int NAME_COLUMN = 1;
	/** Displayed account name. */
	public static final int DISPLAY_NAME_COLUMN = 2;
	/** Contact account type, known as the ContactProvider account type or Application Package */
	public static final int TYPE_COLUMN = 3;
	/** Manufacturer of the contact account. */
	public static final int MANUFACTURER_COLUMN = 4;
	/** True to precise that the contact accounts are not modifiable, false else. */
	public static final int READ_ONLY_COLUMN = 5;
	/** True to precise that the contact accounts are excluded, false else. */ 
	public static final int EXCLUDED_COLUMN = 6;
	/** True to precise that the contact accounts are hidden, false else. */
	public static final int HIDDEN_COLUMN = 7;
	/** True to precise that the contact accounts has his name visible, false else. */
	public static final int NAME_VISIBLE_COLUMN = 8;

	private static final String TAG = SyncAccountTool.class.getSimpleName() + " - ";

	
	/**
	 * Gel all user accounts from User Account DB table. <br>
	 * @param context context of the current application
	 * @return List of all user accounts in DB
	 */
	public static List<ContactAccount> getSavedAccount(Context context) {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "getSavedAccount");
		}
		ContentResolver aResolver = context.getContentResolver();
		
		List<ContactAccount> contacts = new ArrayList<ContactAccount>();
		Cursor aCursor = aResolver.query(SyncAccount.CONTENT_URI, PROJECTION, null, null, "");
		// A null cursor or no rows gives an empty list, never null. Callers use size and contains
		// without checking.
		if (aCursor != null) {
			if (aCursor.moveToFirst()) {
				ContactAccount contact;
				do
				{
					contact = ContactAccountFactory.createEmpty();
					contact.name = aCursor.getString(NAME_COLUMN);
					contact.displayLabel = aCursor.getString(DISPLAY_NAME_COLUMN);
					contact._manufacturer = aCursor.getString(MANUFACTURER_COLUMN);
					// Any positive stored integer means true. NULL reads as 0 and therefore false.
					contact.readOnly = aCursor.getInt(READ_ONLY_COLUMN)>0?true:false;
					contact.type = aCursor.getString(TYPE_COLUMN);
					contact.syncAccountId = aCursor.getLong(ID_COLUMN);
					contact.excluded = aCursor.getInt(EXCLUDED_COLUMN)>0?true:false;
					contact.hidden = aCursor.getInt(HIDDEN_COLUMN)>0?true:false;
					contact.setNameVisible(aCursor.getInt(NAME_VISIBLE_COLUMN)>0?true:false);
					contacts.add(contact);
				} while(aCursor.moveToNext());
			}
			aCursor.close();
		}

		return contacts;
	}

	/**
	 * Inserts the user account to DB table
	 * @param context context of the current application
	 * @param account account to insert in the User Account DB Table.
	 */
	public static void saveAccount(Context context, ContactAccount account) {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "saveAccount");
		}
		
		if (account != null) {
			ContentValues aValues = new ContentValues();
			aValues.put("_name", account.name);
			// A null display label is stored as an empty string.
			if (account.displayLabel!=null) {
				aValues.put("_displayname", account.displayLabel.toString());
			} else {
				aValues.put("_displayname", "");
			}
			
			aValues.put("_type", account.type);
			aValues.put("_manufacturer", account._manufacturer);
			aValues.put("_readonly", account.readOnly?1:0);
			aValues.put("_excluded", account.excluded?1:0);
			aValues.put("_hidden", account.hidden);
			aValues.put("_namevisible", account.isNameVisible()?1:0);
			
			Uri aUri = context.getContentResolver().insert(SyncAccount.CONTENT_URI, aValues);
			// The new row id, taken from the last segment of the returned URI, is written back so
			// the account can later be deleted by id.
			account.syncAccountId = Long.parseLong(aUri.getLastPathSegment());
		}
	}

	/**
	 * Remove account from User Account DB table
	 * @param context context of the current application
	 * @param account account to delete
	 */
	public static void deleteAccount(Context context, ContactAccount account) {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "deleteAccount");
		}
		
		// syncAccountId must come from getSavedAccount or saveAccount, since the row is addressed
		// by that id alone.
		context.getContentResolver().delete(SyncAccount.getContentUri(account.syncAccountId), null, null);
	}

	/**
	 * Get a query to display all contact which does not belong to an excluded account
	 * @param context context of the current application
	 * @param includeNullNull true to include contact with neither name accounts nor type accounts, false else.
	 * @return A query without the <code>WHERE<code/> selection to display the contact that does not belong to an excluded account.
	 */
	public static StringBuilder getNotExcludedAccountQueryString(Context context, boolean includeNullNull) {
		// This reads the saved accounts from the table on every call.
		return getNotExcludedAccountQueryString(context, getSavedAccount(context), includeNullNull);
	}

	/**
	 * Get a query to display all contact which does not belong to an excluded account
	 * @param context context of the current application
	 * @param contacts contact accounts
	 * @param includeNullNull true to include contact with neither name accounts nor type accounts, false else.
	 * @return A query without the <code>WHERE<code/> selection to display the contact that does not belong to an excluded account.
	 */
	public static StringBuilder getNotExcludedAccountQueryString(Context context, List<ContactAccount> contacts ,boolean includeNullNull) {
		// Returns null for a null or empty list. If every account is excluded and includeNullNull
		// is false, it returns an empty builder instead.
		StringBuilder query = null;
		if ((contacts != null) && (contacts.size() > 0)) {
			query = new StringBuilder();
			for (ContactAccount contact : contacts) {
				if (AppConfig.DEBUG) {
					Log.d("CLONEPHONE", TAG + "getNotExcludedAccountQueryString - account name " + contact.name);
				}
				if (AppConfig.DEBUG) {
					Log.d("CLONEPHONE", TAG + "getNotExcludedAccountQueryString - account type " + contact.type);
				}
				if (AppConfig.DEBUG) {
					Log.d("CLONEPHONE", TAG + "getNotExcludedAccountQueryString - account excluded " + contact.excluded);
				}
				if (!contact.excluded){
					// The first term opens the outer parenthesis and later terms are joined with
					// OR. Example with one kept account and includeNullNull: " ( (account_name='n'
					// AND account_type='t') OR (account_name IS NULL AND account_type IS NULL) )
					// ".
					if (query.length() > 0) {
						query.append(" OR ");
					} else {
						query.append(" ( ");
					}
	
					// quotes are doubled for the SQL literals
					String aName = contact.name;
					if (!TextUtils.isEmpty(aName) && aName.contains("'")) {
						// Doubling quotes keeps the value inside the SQL literal, so O'Neil
						// becomes O''Neil.
						aName = aName.replace("'", "''");
					}
					String aType = contact.type;
					if (!TextUtils.isEmpty(aType) && aType.contains("'")) {
						aType = aType.replace("'", "''");
					}
					
					query.append("(");
					query.append("account_name");
					query.append("='");
					query.append(aName);
					query.append("'");
					query.append(" AND ");
					query.append("account_type");
					query.append("='");
					query.append(aType);
					query.append("'");
					query.append(")");
				} 
			}
            if (includeNullNull){
	            if (query.length() > 0) {
					query.append(" OR ");
				} else {
					query.append(" ( ");
				}
                query.append("(");
				query.append("account_name");
				query.append(" IS NULL");
				query.append(" AND ");
				query.append("account_type");
				query.append(" IS NULL");
				query.append(")");
            }
			
			// The outer parenthesis is closed only if one was opened, keeping the clause balanced.
			if (query.length() > 0) {
				query.append(" ) ");
			}
			
		}
		
		
		return query;
	}
}
