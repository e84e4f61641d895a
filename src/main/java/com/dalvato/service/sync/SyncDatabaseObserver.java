/*
 * Forwards content-change notifications for a set of content URIs to one SyncAbstractObserver
 * callback. The constructor only stores the callback and the URIs. Nothing is observed until
 * register is called with a context, which subscribes this single instance to every URI. A change
 * on any of them then reaches onContentChanged, without saying which URI fired.
 */
package com.dalvato.service.sync;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.dalvato.app.AppConfig;

/**
 * Database 'observer' that will be called when an observed database changes.
 * By this class, sync service will be notified when anything changes
 * in a specified database.
 *
 *
 */
public class SyncDatabaseObserver extends ContentObserver
{
    // Log identification
    private static final String TAG = "SyncDatabaseObserver - ";

    /** Object for callback */
    private final SyncAbstractObserver _syncObserver;

    /** URI of the database to observe */
    private Uri    _tabUri[];

    /**
     * Constructor
     */
    public SyncDatabaseObserver(SyncAbstractObserver a_Observer, Context a_Context, Uri a_dbUris[])
    {
	// The Handler binds to the looper of the thread that constructs this observer, so onChange is
	// delivered on that thread.
	super(new Handler());
	if(AppConfig.DEBUG)
	    Log.d("CLONEPHONE", TAG+"SyncDatabaseObserver");
	_syncObserver = a_Observer;
	_tabUri = a_dbUris;
    }

    /**
     * Allow implementation to not get it own notification
     *
     * @return boolean
     */
    public boolean deliverSelfNotifications()
    {
	return false;
    }

    /**
     * callback for change
     *
     * @param a_bSelfChange boolean
     */
    public void onChange(boolean a_bSelfChange)
    {
	if(AppConfig.DEBUG)
	    Log.v("CLONEPHONE", TAG+"onChange = " + a_bSelfChange);

	_syncObserver.onContentChanged();
    }

    /**
     * Register this observer on each database URI.
     *
     * @param a_Context Context
     */
    public void register(Context a_Context)
    {
	for (int i = 0; i < _tabUri.length; i++)
	{
	    if(AppConfig.DEBUG)
		Log.d("CLONEPHONE", TAG+"SyncDatabaseObserver: register URI " + _tabUri[i].toString());
	    // Passing true also reports changes on URIs beneath each registered one; an empty array
	    // registers nothing.
	    a_Context.getContentResolver().registerContentObserver(_tabUri[i], true, this);
	}
    }
}
