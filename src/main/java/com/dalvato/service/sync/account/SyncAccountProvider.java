package com.dalvato.service.sync.account;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.impl.BAbstractDatabaseComponent;

/**
 * SyncAccountProvider is the Full Descriptor Class of the Sync Account domain. <br>
 * Is it composed of the following elements:
 * <p>
 * - Table name <br>
 * - Table Columns names and Type <br>
 * - OnCreate Method to create the Database tables <br>
 * - OnUpgrade method to manage database version migration <br>
 */
public class SyncAccountProvider extends BAbstractDatabaseComponent {
	private static final String TAG = SyncAccountProvider.class.getSimpleName() + " - ";
	
	/** Identification of this Sync Account DB domain. */
	public final static String PROVIDER_ID = "sync_accounts";
	/** Version of this Sync Account DB domain. */
	public static int PROVIDER_VERSION = 2;

	/**
	 * Class Constructor. <br>
	 */
	public SyncAccountProvider() {
		super();
	}

	/**
	 * Action executed on Database Creation. <br>
	 * Creates the syncaccount table with all its columns
	 */
	@Override
	public void onCreate(SQLiteDatabase a_Db) {
		try {
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE", TAG + "onCreate syncaccount table");
			}

			// table creation
			StringBuilder aSqlRequest = new StringBuilder();
			// IF NOT EXISTS lets this run against a database that already holds the table without
			// failing.
			aSqlRequest.append("create table IF NOT EXISTS syncaccount (");
			aSqlRequest.append("_id INTEGER PRIMARY KEY AUTOINCREMENT, ");
			aSqlRequest.append("_type TEXT, ");
			aSqlRequest.append("_name TEXT, ");
			aSqlRequest.append("_manufacturer TEXT, ");
			aSqlRequest.append("_displayname TEXT, ");
			aSqlRequest.append("_readonly INTEGER, ");
			aSqlRequest.append("_excluded INTEGER, ");
			aSqlRequest.append("_hidden INTEGER, ");
			aSqlRequest.append("_namevisible INTEGER");
			aSqlRequest.append(");");
			a_Db.execSQL(aSqlRequest.toString());

		} catch (SQLException e) {
			Log.e("CLONEPHONE_SRV", TAG , e);
		}
	}

	/**
	 * Action executed on Database Upgrade.<br>
	 * 
	 * @param  a_Db the database that will be upgrading
	 * @param  a_OldVersion The old database version
	 * @param a_NewVersion The new database version
	 */
	@Override
	public void onUpgrade(SQLiteDatabase a_Db, int a_OldVersion, int a_NewVersion) {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "Upgrading database from version " + a_OldVersion + " to " + a_NewVersion);
		}

		// Each block migrates one version and then increments the counter, so a table starting at
		// an older version can pass through every later block in order.
		int aNewVersion = a_OldVersion;

		// Version 1 tables lack _hidden and _namevisible. Existing rows get NULL there, which
		// getSavedAccount reads as false.
		if (aNewVersion == 1) {
			a_Db.execSQL("ALTER TABLE syncaccount ADD COLUMN _hidden INTEGER");
			a_Db.execSQL("ALTER TABLE syncaccount ADD COLUMN _namevisible INTEGER");

			aNewVersion++;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.dalvato.service.IDatabaseComponent#getProviderId()
	 */
	@Override
	public String getProviderId() {
		return PROVIDER_ID;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dalvato.service.IDatabaseComponent#getProviderVersion()
	 */
	@Override
	public int getProviderVersion() {
		return PROVIDER_VERSION;
	}

	@Override
	protected String[] getTables() {
		String[] tables = new String[1];
		tables[0] = "syncaccount";

		return tables;
	}

}
