/*
 * Ties the generic PIM sync observer to the contact database, whose id is 2. The static helpers
 * forward to the base-class versions with that fixed id and a false flag, except where the caller
 * supplies the flag. onCreate picks up a revision object shared through the map, and
 * updateRevisions forwards to it.
 */
package com.dalvato.service.sync;

import android.content.Context;
import android.net.Uri;

import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;

import java.util.Map;

public class SyncContactObserver extends SyncPimObserver {
    
    /**
     * Fixed id passed by every static helper here and returned by getObservedDbId.
     */
    private static final int m_dbId = 2;

    private static final String TAG = "SyncContactObserver - ";

    protected SyncDatabaseObserver mChangeObserver;

	private ContactRevisionManager.ContactRevisionShareObject mContactRevisionManager;

    @Override
	public void onCreate(IServiceManager oServiceManager, ServiceParserConfig.TServiceParameters tConfig, Map hmHMaps) {
		super.onCreate(oServiceManager, tConfig, hmHMaps);		    	
    	
    	// If the map has no entry under this key, the field stays null and updateRevisions does
    	// nothing.
    	mContactRevisionManager = (ContactRevisionManager.ContactRevisionShareObject) hmHMaps.get("ContactRevisionShareObject");	    	
    	
	}

	@Override
    protected int[] getObservedDbId() {

        return new int[] { m_dbId };
    }

	/**
	 * set the auto sync flag to true
	 * 
	 * @param context
	 */
    public static void setSyncAtChange(Context context) {
        // Same as calling setSyncAtChange(context, false).
        setSyncAtChange(context, m_dbId, false);
    }

    public static void setSyncAtChange(Context context,boolean bStartsync) {
        setSyncAtChange(context, m_dbId, bStartsync);
    }
    
    /**
     * register observer
     * 
     * @param context
     */
    public static void setObserver(Context context) {
        setObserver(context, m_dbId, false);
    }

	/**
	 * set the auto sync flag to false
	 * 
	 * @param context
	 */
    public static void unsetSyncAtChange(Context context) {
	    unsetSyncAtChange(context, m_dbId, false);
    }
    
    
    /**
     * unregister observer
     * 
     * @param context
     */
    public static void unsetObserver(Context context) {
    	unsetObserver(context, m_dbId, false);
    }
    
    
	@Override
	protected void updateRevisions() {
		if(mContactRevisionManager != null) {
			mContactRevisionManager.updateRevisions();
		}

	}
	
	@Override
	protected Uri[] getUri() {
		// One-element array holding the Uri of an empty contact access object.
		return new Uri[]{ContactAccessFactory.createEmpty().getUri()};
	}

}
