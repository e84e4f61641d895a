/*
 * Lazily creates one process-wide connector setting, loading its stored devInf request on first
 * use; later calls return the same object.
 */
package com.dalvato.sync.client.connector;

/**
 * Gives the connector setting shared by the connectors and the sync engine.
 */
public class ConnectorParamFactory {

    private static IConnectorParam sInstance;

    /**
     * @param a_Context Context to read the stored setting with, the first time
     * @return the shared connector setting
     */
    public static synchronized IConnectorParam getInstance(final Object a_Context) {
        // Synchronized creation keeps one instance; the Context only matters on the first call,
        // later ones ignore it.
        if (sInstance == null) {
            sInstance = new ConnectorParam();
            sInstance.updateExchangeDevInf(a_Context);
        }
        return sInstance;
    }
}
