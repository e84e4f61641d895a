package com.dalvato.sync.client.connector;

/**
 * Persisted connector setting telling whether the devInf must be exchanged with the server.
 */
public interface IConnectorParam {

    /**
     * Asks for a devInf exchange at the next sync and stores it.
     * @param a_Context Context to use
     */
    void forceDevInfExchange(Object a_Context);

    /**
     * @return true if the devInf must be exchanged
     */
    boolean needDevInfExchange();

    /**
     * Clears the request after a devInf exchange and stores it.
     * @param a_Context Context to use
     */
    void resetDevInfExchange(Object a_Context);

    /**
     * Reads the stored request.
     * @param a_Context Context to use
     */
    void updateExchangeDevInf(Object a_Context);
}
