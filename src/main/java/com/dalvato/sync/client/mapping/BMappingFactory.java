/*
 * Static entry points that keep callers on the IMapping interface. createInstance builds a
 * BMapping for one database id and server mode. update forwards a client item's server id straight
 * to BMapping's static update, so no mapping instance is needed to change it.
 */
package com.dalvato.sync.client.mapping;

import com.dalvato.sync.client.engine.engineclient.IMapping;
import com.dalvato.sync.client.mapping.android.BMapping;

/**
 * Creates the mapping of a database.
 */
public class BMappingFactory {

    /**
     * @param a_Context Android context
     * @param a_DbId database id
     * @param a_ModeServer server mode: the server ids are stored too
     * @return the mapping of the database
     */
    public static IMapping createInstance(final Object a_Context, final int a_DbId, final boolean a_ModeServer) {
        return new BMapping(a_Context, a_DbId, a_ModeServer);
    }

    /**
     * Sets the server id stored for a client item.
     */
    public static void update(final Object a_Context, final int a_DbId, final String a_ItemId, final String a_ServerId) {
        BMapping.update(a_Context, a_DbId, a_ItemId, a_ServerId);
    }
}
