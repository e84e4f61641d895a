package com.dalvato.sync.client.connector;

import android.content.Context;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.tools.PreferencesManager;

/**
 * Manages the persisted connector setting telling whether the devInf must be exchanged.
 */
public class ConnectorParam implements IConnectorParam {
    /**
     * TAG used in the LOGCAT
     */
    private static final String TAG = "ConnectorParam - ";

    /**
     * Name of the preferences of the connector.
     */
    private static final String CONNECTOR_PARAMS_PREFS_NAME = "connectorPrams";

    /**
     * Name of the preferences used to update the devInf.
     */
    private static final String PREFS_DEV_INF = "exchangeDevInf";

    /**
     * Should the devInf be sent.
     */
    private boolean mExchangeDevInf;

    /**
     * {@inheritDoc}
     */
    public void forceDevInfExchange(final Object a_Context) {
        mExchangeDevInf = true;
        // The cast happens before writeSetting's instanceof check. A non-Context argument
        // therefore throws ClassCastException, while null only gets logged.
        writeSetting((Context) a_Context, mExchangeDevInf);
    }

    /**
     * {@inheritDoc}
     */
    public boolean needDevInfExchange() {
        // This returns the in-memory flag. It stays false until updateExchangeDevInf loads the
        // stored value or forceDevInfExchange sets it.
        return mExchangeDevInf;
    }

    /**
     * {@inheritDoc}
     */
    public void resetDevInfExchange(final Object a_Context) {
        // The preferences are written only when the flag actually changes from true, so repeated
        // resets do no I/O.
        if (mExchangeDevInf) {
            mExchangeDevInf = false;
            writeSetting((Context) a_Context, mExchangeDevInf);
        }
    }

    /**
     * Save a setting (devInf state).
     * @param a_Context Context to use
     * @param a_ExchangeDevInf Should the devInf be sent.
     */
    private synchronized void writeSetting(final Object a_Context,
                                           final boolean a_ExchangeDevInf) {
        if (a_Context != null && a_Context instanceof Context) {
            PreferencesManager.setBoolean((Context) a_Context,
                                          CONNECTOR_PARAMS_PREFS_NAME,
                                          PREFS_DEV_INF,
                                          a_ExchangeDevInf);
        } else {
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE_SRV", TAG + "writeSetting - context is null");
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void updateExchangeDevInf(final Object aContext) {
        if (aContext != null && aContext instanceof Context) {
            // The flag defaults to false when nothing has been stored. Without a Context, the
            // current in-memory value is kept.
            mExchangeDevInf = PreferencesManager.getBoolean((Context) aContext,
                                                            CONNECTOR_PARAMS_PREFS_NAME,
                                                            PREFS_DEV_INF, false);
        } else {
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE_SRV", TAG + "getInstance - context is null");
            }
        }
    }
}
