package com.dalvato.service;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.util.Iterator;
import java.util.Map;

/**
 * Core database helper class
 * 
 */
public class CoreDatabaseHelper extends SQLiteOpenHelper {

	/** Debug tag **/
	private static final String TAG = "CoreDatabaseHelper - ";
	
	/** Context */
	private Context mContext;
	
	/** The database version number */
	private static final int DATABASE_VERSION = 6;

	/** List of components versions */
	private Map mComponentsVersions;
	
	/** Detect if it's our first launch */
	private boolean _resetProvidersVersion;
	
	/**
	 * Constructor
	 * 
	 * @param a_Context Application context
	 * @param a_DatabaseName Name of the data base
	 */
	public CoreDatabaseHelper(Context a_Context, final String a_DatabaseName) {
		// Passing DATABASE_VERSION makes SQLiteOpenHelper call onCreate for a new file and
		// onUpgrade for an older stored version. Either runs before onOpen, which reads the flag
		// they set.
		super(a_Context, a_DatabaseName, null, DATABASE_VERSION);
		mContext = a_Context;
	}
	
	/**
	 * Components versions
	 */
	public void setComponents(Map a_ComponentsInfos) {
		mComponentsVersions = a_ComponentsInfos;
	}

	@Override
	public void onCreate(final SQLiteDatabase a_Db) {
		// we're creating the database, reset the providers version
		_resetProvidersVersion = true;
	}

	@Override
	public void onUpgrade(final SQLiteDatabase a_Db, final int a_OldVersion, final int a_NewVersion) {
		// An upgrade keeps provider versions. A plain open calls neither method, so the flag keeps
		// its last value, false by default.
		_resetProvidersVersion = false;
	}
	
	@Override
	public void onOpen(final SQLiteDatabase a_Db) {
		if(AppConfig.DEBUG) Log.d("CLONEPHONE", "CoreDatabaseHelper - Opening all content providers.");

		super.onOpen(a_Db);
		try {
		// Keys are components and values are their config entries. setComponents must have been
		// called before the first open.
		Iterator<IDatabaseComponent> it = mComponentsVersions.keySet().iterator();
		while(it.hasNext()) {
			IDatabaseComponent component = it.next();
			String providerId = component.getProviderId();
			if(AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "onOpen, providerId = " + providerId);
			final ServiceParserConfig.TDatabaseComponentClass dbversion = (ServiceParserConfig.TDatabaseComponentClass) mComponentsVersions.get(component);
			component.onOpen(a_Db, dbversion, _resetProvidersVersion);
		}
		} catch (SQLException e) {
			Log.e("CLONEPHONE", TAG, e);
		}
	}
}
