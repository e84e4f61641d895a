/*
 * Holds the content URIs of the event journal. All of them are built from one base made of the
 * provider authority, EventProvider.PROVIDER_ID as the first path segment, and an event segment;
 * each filter appends one more segment, so the feed URI ends in /event/feed. Plain names select
 * one kind of event, the _distinct names keep the last event per merge id, and the "and" names
 * combine two kinds. CONTENT_SYNC_URI uses the feed_sync segment. Because the first segment is the
 * provider id, these URIs follow the routing by first path segment described for
 * IDatabaseComponent.
 */
package com.dalvato.service.event;

import android.net.Uri;

/**
 * Content URIs of the event journal served by EventProvider.
 */
public final class Event {

	/** base of all the event URIs */
	private static final String BASE = "content://uk.co.ee.clonephone.provider/" + EventProvider.PROVIDER_ID + "/event";

	/** all events */
	public static final Uri CONTENT_URI = Uri.parse(BASE);
	/** feed events */
	public static final Uri CONTENT_FILTER_FEED_URI = Uri.parse(BASE + "/feed");
	/** conversation events (messages and calls) */
	public static final Uri CONTENT_FILTER_CONVERSATION_URI = Uri.parse(BASE + "/conversation");
	/** last feed event of each merge id */
	public static final Uri CONTENT_FILTER_FEED_DISTINCT_URI = Uri.parse(BASE + "/feed_distinct");
	/** last conversation event of each merge id */
	public static final Uri CONTENT_FILTER_CONVERSATION_DISTINCT_URI = Uri.parse(BASE + "/conversation_distinct");
	/** link events (calls) */
	public static final Uri CONTENT_FILTER_LINK_URI = Uri.parse(BASE + "/link");
	/** last event of each merge id */
	public static final Uri CONTENT_DISTINCT_URI = Uri.parse(BASE + "/distinct");
	/** last link event of each merge id */
	public static final Uri CONTENT_FILTER_LINK_DISTINCT_URI = Uri.parse(BASE + "/link_distinct");
	/** feed and link events */
	public static final Uri CONTENT_FILTER_FEED_AND_LINK_URI = Uri.parse(BASE + "/feedandlink");
	/** conversation and feed events */
	public static final Uri CONTENT_FILTER_CONVERSATON_AND_FEED_URI = Uri.parse(BASE + "/conversationandfeed");
	/** conversation and link events */
	public static final Uri CONTENT_FILTER_CONVERSATION_AND_LINK_URI = Uri.parse(BASE + "/conversationandlink");
	/** last conversation or link event of each merge id */
	public static final Uri CONTENT_FILTER_CONVERSATION_AND_LINK_DISTINCT_URI = Uri.parse(BASE + "/conversationandlink_distinct");
	/** events for the synchronisation */
	public static final Uri CONTENT_SYNC_URI = Uri.parse(BASE + "/feed_sync");
	/** message events */
	public static final Uri CONTENT_FILTER_MESSAGE_URI = Uri.parse(BASE + "/message");
	/** last message event of each merge id */
	public static final Uri CONTENT_FILTER_MESSAGE_DISTINCT_URI = Uri.parse(BASE + "/message_distinct");

	/**
	 * Private, so the class holds constants only. The URIs are parsed once, when the class is
	 * loaded.
	 */
	private Event() {
	}
}
