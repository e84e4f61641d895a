/*
 * Builds and launches paged browsing syncs through SyncCoreServices. Each start method fills a new
 * start-sync intent with a command, a cookie, one database value, paging values and fixed
 * non-suspendable, non-retryable flags, then starts the sync. The cookie is the current time in
 * milliseconds; it is sent as the cookies parameter and also returned to the caller. stopSync
 * passes false to SyncCoreServices.stopSync.
 */
package com.dalvato.clonephone.browsing;

import android.content.Context;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.sync.SyncCoreServices;
import com.dalvato.service.sync.SyncIntent;

public class SyncTools {
	private static final String TAG = "SyncTools - ";

	public static final int SYNC_CMD_CONVERSATION_BROWSING = 25;
	public static final int SYNC_CMD_SMS_BROWSING = 27;

	public static void stopSync(final Context context) {
		SyncCoreServices.stopSync(context, false);
	}

	// start conversation sync
	public static long startConversationBrowsingSync(final Context context, final boolean filterFavorites, 
			final int page, final int nbItemPerPage) {
		
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG
					+ "startConversationBrowsingSync filterFavorites="
					+ filterFavorites + " page=" + page + " nbItemPerPage="
					+ nbItemPerPage);

		// Two calls in the same millisecond produce equal cookies.
		final long cookie = System.currentTimeMillis();

		final SyncIntent syncIntent = SyncCoreServices.createStartSyncIntent();

		syncIntent.setSyncParameter("synccmd",
				SYNC_CMD_CONVERSATION_BROWSING);
		syncIntent.setSyncParameter("cookies", cookie);
		syncIntent.setSyncParameter("databases",
				new int[] { 65536 });
		syncIntent.setSyncParameter("syncmaintype",
				"sync");
		// not suspendable
		syncIntent.setSyncParameter("suspendallowed", false);
		
		// When filterFavorites is false, no foldername parameter is set at all.
		if (filterFavorites)
			// filter by favorites folder
			syncIntent.setSyncParameter("foldername",
					"favorites");

		// Page and page size are passed on without any range check.
		syncIntent.setSyncParameter("page", page);
		syncIntent.setSyncParameter("nbItemPerPage", nbItemPerPage);
		syncIntent.setSyncParameter("synctype", 0);
		syncIntent.setSyncParameter("retryallowed", false);

		SyncCoreServices.startSync(context, syncIntent);

		// The same value that went into the intent is returned.
		return cookie;

	}

	// start sms sync
	public static long startSmsBrowsingSync(final Context context, final String filterConversationIds, final boolean filterFavorites, 
			final int page, final int nbItemPerPage) {
		
		
		  if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG +
		  "startSmsBrowsingSync filterConversationIds=" + filterConversationIds +
		  " page=" + page + " nbItemPerPage=" + nbItemPerPage);
		 

		// The cookie is built the same way as in conversation browsing, so it carries the same
		// millisecond collision rule.
		final long cookie = System.currentTimeMillis();

		final SyncIntent syncIntent = SyncCoreServices.createStartSyncIntent();

		syncIntent.setSyncParameter("synccmd",
				SYNC_CMD_SMS_BROWSING);
		syncIntent.setSyncParameter("cookies", cookie);
		syncIntent.setSyncParameter("databases",
				new int[] { 131072 });
		syncIntent.setSyncParameter("syncmaintype",
				"sync");
		// not suspendable
		syncIntent.setSyncParameter("suspendallowed", false);

		// filter by conversation ids
		syncIntent.setSyncParameter("foldername",
				filterConversationIds);

		// The conversation ids string has already gone into foldername unchanged, even when null
		// or empty.
		syncIntent.setSyncParameter("page", page);
		syncIntent.setSyncParameter("nbItemPerPage", nbItemPerPage);
		syncIntent.setSyncParameter("synctype", 0);
		syncIntent.setSyncParameter("retryallowed", false);
		// Favourites go under folderguid here, whereas conversation browsing puts them under
		// foldername, because foldername already holds the conversation ids.
		if(filterFavorites)
			syncIntent.setSyncParameter("folderguid", "favorites");

		SyncCoreServices.startSync(context, syncIntent);

		return cookie;

	}
}
