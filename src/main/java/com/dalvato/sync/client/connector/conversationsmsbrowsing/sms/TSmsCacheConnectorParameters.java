/*
 * Plain holder of one page request of the SMS listing: context, page, page size, the conversations
 * to read and the favorite filter, all public fields without checks.
 */
package com.dalvato.sync.client.connector.conversationsmsbrowsing.sms;

import android.content.Context;

/**
 * Parameters of the SMS browsing connector, filled by SyncManager.
 */
public class TSmsCacheConnectorParameters {
    public Context context;
    /** Page to get and number of messages in a page. */
    public int page;
    public int nbItemPerPage;
    /** Conversations whose messages are asked. */
    public String filterConversationIds;
    /** True to keep only the favorite messages. */
    public boolean filterFavorite;
}
