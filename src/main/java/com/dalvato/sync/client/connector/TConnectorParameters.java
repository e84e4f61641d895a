package com.dalvato.sync.client.connector;

import java.util.Map;

/**
 * Class which contains connector's parameters.
 */
public class TConnectorParameters {
    /**
     * Batch mode on connector side.
     */
    public boolean BatchMode;

    /**
     * RefreshIfEmpty on connector side.
     */
    public boolean RefreshIfEmpty;

    /**
     * Is this the first sync of the database.
     */
    public boolean DatabaseFirstSync;

    /**
     * Context of the application.
     */
    public Object mContext;

    /**
     * Constructor.
     * @param a_Context current context
     * @param a_strParams connector params
     */
    public TConnectorParameters(final Object a_Context,
                                final Map a_strParams) {
        super();
        mContext = a_Context;
        // This constructor leaves DatabaseFirstSync false.
        initConnectorParameters(a_strParams);
    }

    /**
     * Constructor.
     * @param a_Context current context
     * @param a_DatabaseFirstSync DatabaseFirstSync
     * @param a_strParams connector params
     */
    public TConnectorParameters(final Object a_Context,
                                final boolean a_DatabaseFirstSync,
                                final Map a_strParams) {
        super();
        mContext = a_Context;
        DatabaseFirstSync = a_DatabaseFirstSync;
        initConnectorParameters(a_strParams);
    }

    /**
     * Initialize from a map which contains the parameters.
     * @param a_strParams The map containing the parameters
     */
    public void initConnectorParameters(final Map a_strParams) {
        if (a_strParams != null) {
            // Only a case-insensitive "true" turns a flag on. A missing key or any other value
            // sets it to false. A null map leaves both flags unchanged.
            BatchMode = "true".equalsIgnoreCase(
                (String) a_strParams.get("BatchMode"));

            RefreshIfEmpty = "true".equalsIgnoreCase(
                (String) a_strParams.get("RefreshIfEmpty"));
        }
    }
}
