/*
 * Single entry point that builds the sync HTTP connection as a BSyncHttpConnection and initialises
 * it before handing it out, so callers only see a BHttpConnection. The context, sync infos, answer
 * buffer, event and transport parameters all pass straight to the constructor.
 */
package com.dalvato.sync.client.connection;

import android.content.Context;

import com.dalvato.http.BHttpConnection;
import com.dalvato.http.ITransportParams;
import com.dalvato.sync.client.engine.engineclient.BSyncInfos;
import com.dalvato.sync.client.engine.engineclient.ISyncEvent;

/**
 * Creates the HTTP connection of a sync.
 */
public class BSyncConnectionFactory {

    /**
     * @param a_Context context to use
     * @param a_SyncInfos sync infos
     * @param a_Buffer buffer receiving the answers
     * @param a_SyncEvent synchronization event
     * @param a_HttpParams transport parameters
     * @return the connection
     */
    public static BHttpConnection createConnection(final Context a_Context, final BSyncInfos a_SyncInfos,
            final byte[] a_Buffer, final ISyncEvent a_SyncEvent, final ITransportParams a_HttpParams) {
        BHttpConnection connection = new BSyncHttpConnection(a_Context, a_SyncInfos, a_Buffer, a_SyncEvent, a_HttpParams);
        // initConnection runs before the return, so every connection this factory gives out has
        // already been initialised.
        connection.initConnection();
        return connection;
    }
}
