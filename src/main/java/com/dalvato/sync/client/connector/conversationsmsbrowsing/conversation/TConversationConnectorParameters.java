/*
 * Plain holder of the request a conversation listing runs with: context, page, page size and
 * favorite filter, set directly through public fields with no checks.
 */
package com.dalvato.sync.client.connector.conversationsmsbrowsing.conversation;

import android.content.Context;

/**
 * Parameters of the conversation browsing connector, filled by SyncManager.
 */
public class TConversationConnectorParameters {
    public Context context;
    /** Page to get and number of conversations in a page. */
    public int page;
    public int nbItemPerPage;
    /** True to keep only the favorite conversations. */
    public boolean filterFavorite;
}
