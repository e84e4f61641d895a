package com.dalvato.sync.client.connection;

import android.content.Context;

import com.dalvato.app.BAppConfig;
import com.dalvato.http.BHttpConnection;
import com.dalvato.http.ITransportParams;
import com.dalvato.sync.client.engine.engineclient.BSyncInfos;
import com.dalvato.sync.client.engine.engineclient.ISyncEvent;

/**
 * Class managing HTTP communication for the synchronization.<BR>
 * Adds the sync specific x-vox headers to the requests and, if configured,
 * a msgId parameter to the url.
 */
public class BSyncHttpConnection extends BHttpConnection {

    /**
     * Sync infos.
     */
    protected BSyncInfos _syncInfos;

    /**
     * Synchronization event notified once the request succeeded.
     */
    protected ISyncEvent _syncEvent;

    /**
     * Constructor.
     * @param a_Context context to use
     * @param a_SyncInfos Sync infos
     * @param a_Data Data to send in the request
     * @param a_SyncEvent synchronization event
     * @param a_HttpParams Http parameters
     */
    public BSyncHttpConnection(final Context a_Context,
                               final BSyncInfos a_SyncInfos,
                               final byte[] a_Data,
                               final ISyncEvent a_SyncEvent,
                               final ITransportParams a_HttpParams) {
        super(a_Context, a_Data, a_HttpParams);
        _syncInfos = a_SyncInfos;
        _syncEvent = a_SyncEvent;

        // Http params of the sync infos take precedence
        if (_syncInfos != null && _syncInfos.getHttpParams() != null) {
            _httpParams = _syncInfos.getHttpParams();
        }
    }

    /**
     * {@inheritDoc}
     */
    protected void setHTTPHeaderFields(final int a_ContentLength) {
        // Without sync infos, every x-vox header and appId is skipped. The parent headers are
        // still added.
        if (_syncInfos != null) {
            addHTTPHeaderField("x-vox-key", _syncInfos.getXVoxKey());

            if (_syncType != null) {
                addHTTPHeaderField("x-vox-synctype", _syncType);
            }
            if (_resume) {
                addHTTPHeaderField("x-vox-resume", "TRUE");
            }

            if (_syncInfos.isFirstSync()) {
                addHTTPHeaderField("x-vox-first-use", "true");
            }

            addHTTPHeaderField("x-vox-transport", _syncInfos.getNetworkType());

            String token = _syncInfos.getAuthToken();
            // The auth token is sent only over wifi and only when it is non-empty.
            if (_syncInfos.isWifi() && token != null
                && token.length() > 0) {
                addHTTPHeaderField("x-vox-auth-token", token);
            }
            //to use a User Token for wifi authentication
            if (_syncInfos.isWifiAuthByToken()) {
                addHTTPHeaderField("x-vox-token-enabled", "true");
            }


            // Application ID
            if (BAppConfig.APP_ID != null
                && BAppConfig.APP_ID.length() > 0) {
                addHTTPHeaderField("appId", BAppConfig.APP_ID);
            }
        } // end if (_syncInfos != null)

        // The parent headers are added after the sync-specific ones.
        super.setHTTPHeaderFields(a_ContentLength);
    }

    /**
     * {@inheritDoc}
     */
    protected String getNextUrl(final String url, final int nextMsgId) {
        String urlNext = url;

        if (_syncInfos != null
            && _syncInfos.addsMsgIdParameter()) {
            if (url.indexOf((int) '?') == -1) {
                urlNext = url + "?msgId=" + _msgId + "-" + nextMsgId;
            } else {
                urlNext = url + "&msgId=" + _msgId + "-" + nextMsgId;
            }
        }

        return urlNext;
    }

    /**
     * {@inheritDoc}
     */
    protected Integer getSocketTimeout() {
        // With no sync infos, the parent timeout is used.
        return _syncInfos != null
            ? new Integer(_syncInfos.getConnectionTimeout())
            : super.getSocketTimeout();
    }

    /**
     * {@inheritDoc}
     */
    protected void onRequestSuccess() {
        // The event fires at most once per connection. Clearing the field stops later successful
        // requests from notifying again.
        if (_syncEvent != null) {
            _syncEvent.event(2, 0, null);
            _syncEvent = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    protected int getRetryDelay() {
        return _syncInfos != null
               ? _syncInfos.getRetryDelay()
               : 0;
    }

    /**
     * {@inheritDoc}
     */
    protected int getAdaptativeDelay() {
        int adaptativeDelay = 0;

        if (_syncInfos != null) {
            adaptativeDelay = _syncInfos.getAdaptativeDelay();
        }

        // A delay of zero or less from the sync infos, or no sync infos at all, falls back to the
        // parent delay.
        if (adaptativeDelay <= 0) {
            adaptativeDelay = super.getAdaptativeDelay();
        }

        return adaptativeDelay;
    }
}
