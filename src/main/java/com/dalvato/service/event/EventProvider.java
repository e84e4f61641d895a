/*
 * Exposes one SQLite table, event, through content URIs: each URI pattern picks a slice of rows by
 * a _type range, an optional row id and optional grouping on _mergeid. The match code from
 * URL_MATCHER, filled in the static block, is what dbQuery, delete, update, getType,
 * setModifiedValue, getTableName, getDefaultSortOrder and getContentUri all switch on, and insert
 * reaches it through those helpers. The ranges used are _type<=6 for feed rows, 7 to 99 for link
 * rows, >=100 for conversation rows and >=101 for message rows. Writes stamp _modified unless the
 * URI says modified=false, then call sendNotify, while query cursors are registered for change
 * notification. onCreate builds the schema and onUpgrade rebuilds it, losing its data, when the
 * version rises.
 */
package com.dalvato.service.event;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.impl.BAbstractDatabaseComponent;

/**
 * Relies on members inherited from the base component: _openHelper for database handles,
 * getContext for the resolver and sendNotify for change broadcasts after writes.
 */
public class EventProvider extends BAbstractDatabaseComponent {
	private static final String TAG = "eventprovider - ";

	/**
	 * Provider unique id
	 */
	public static final String PROVIDER_ID = "events";
	/**
	 * Version of the Data model contain in this provider.
	 */
	public static int PROVIDER_VERSION = 6;

	/**
	 * Query parameter telling whether the <code>_modified</code> column is set on insert and update
	 */
	public static final String MODIFIED_QUERY_PARAMETER = "modified";
	/** All feed messages */
	protected static final int EVENT_FILTER_FEED = 100;
	/** Feed message by Id */
	protected static final int EVENT_FILTER_FEED_ID = 101;
	/** All Chat messages and calls*/
	protected static final int EVENT_FILTER_CONVERSATION = 102;
	/** Conversation by id */
	protected static final int EVENT_FILTER_CONVERSATION_ID = 103;
	/** All Feed distinct Id */
	protected static final int EVENT_FILTER_FEED_DISTINCT = 104;
	/** All conversation by id distinct Id */
	protected static final int EVENT_FILTER_CONVERSATION_DISTINCT = 105;
	/** Last feed distinct by Id */
	protected static final int EVENT_FILTER_FEED_DISTINCT_ID = 106;
	/** Last conversation  distinct by Id */
	protected static final int EVENT_FILTER_CONVERSATION_DISTINCT_ID = 107;
	/** Not distinct mode*/
	protected static final int EVENT_FILTER_FEED_AND_LINK = 126;
	/****************************************************************************************
	 *	Sync mode
	 ***************************************************************************************/
	protected static final int EVENT_FILTER_FEED_SYNC = 127;
	/**
	 * The two sync codes are the only ones that query a join: event is left-joined to syncids on
	 * _contactid, with no _type filter applied.
	 */
	protected static final int EVENT_FILTER_FEED_SYNC_ID = 128;
	/** All Chat messages */
	protected static final int EVENT_FILTER_MESSAGE = 130;
	/** Chat message by Id */
	protected static final int EVENT_FILTER_MESSAGE_ID = 131;
	/** Return all the last messages distinct by mergind Id */
	protected static final int EVENT_FILTER_MESSAGE_DISTINCT = 132;
	/** Return last messages distinct by mergind Id */
	protected static final int EVENT_FILTER_MESSAGE_DISTINCT_ID = 133;

	/**
	 * Feed plus conversation rows (_type<=6 or _type>=100), which leaves out the link range 7 to
	 * 99.
	 */
	protected static final int EVENT_FILTER_CONVERSATION_AND_FEED = 134;
	/**
	 * Conversation plus link rows, expressed in dbQuery as the single test _type>=7.
	 */
	protected static final int EVENT_FILTER_CONVERSATION_AND_LINK = 135;
	/**
	 * Same rows as the code above, collapsed to one row per _mergeid.
	 */
	protected static final int EVENT_FILTER_CONVERSATION_AND_LINK_DISTINCT = 136;
	/** All event*/
	protected static final int EVENT = 108;
	/** event by Id */
	protected static final int EVENT_ID = 109;
	/** Last event distinct by Id */
	protected static final int EVENT_DISTINCT = 110;
	/** Last event distinct by Id */
	protected static final int EVENT_DISTINCT_ID = 111;
	/** Filter all events links (Call)*/
	protected static final int EVENT_FILTER_LINK = 112;
	/** Filter by Ids all events links (Call)*/
	protected static final int EVENT_FILTER_LINK_ID = 113;
	/** Filter all last events distinct by ids links (Call)*/
	protected static final int EVENT_FILTER_LINK_DISTINCT = 114;
	/** Filter last events distinct by ids and (Call)*/
	protected static final int EVENT_FILTER_LINK_DISTINCT_ID = 115;
	/** event grouped by type, service*/
	protected static final int EVENT_GROUP_BY_TYPE = 117;

	/**
	 * Starts empty with NO_MATCH, so any URI not registered in the static block matches as
	 * NO_MATCH and falls to each switch's default branch. The integer codes must stay distinct,
	 * because every switch in this class dispatches on them.
	 */
	protected static final UriMatcher URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	/***********************************************************************
	 * DB management
	 **********************************************************************/
	@Override
	public void onCreate(final SQLiteDatabase db) {
		// An SQLException anywhere in this block is only logged, so onCreate never throws and a
		// partly built schema goes unreported.
		try {
			if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "Create event table");
			// IF NOT EXISTS lets the table statement run on an existing database. _datasizemax
			// takes 4000 when an insert leaves it out, and _id AUTOINCREMENT supplies the row ids
			// that insert appends to its returned URI.
			db.execSQL("create table IF NOT EXISTS event ("
							+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
							+ "_mergeid INTEGER, "
							+ "_type INTEGER, "
							+ "_read INTEGER, "
							+ "_status INTEGER, "
							+ "_priority INTEGER, "
							+ "_begin INTEGER, "
							+ "_end INTEGER, "
							+ "_msisdn TEXT, "
							+ "_data TEXT, "
							+ "_datasizemax INTEGER default '4000', "
							+ "_lparam INTEGER, "
							+ "_created INTEGER, "
							+ "_modified INTEGER, "
							+ "_contactid INTEGER, "
							+ " INTEGER, "
							+ "_profileid INTEGER, "
							+ "_exid INTEGER, "
							+ "_service INTEGER, "
							+ "_source INTEGER, "
							+ "_display_name TEXT, "
							+ "_rawcontactid INTEGER, "
							+ "_contactlookupkey TEXT, "
							+ "_xmppid TEXT" + ");");
			

			// _mergeid is the grouping key of every distinct query, _type carries all the range
			// filters and _contactid is the join key of the sync queries.
			db.execSQL("CREATE INDEX eventIndex ON event (_mergeid);");
			db.execSQL("CREATE INDEX eventIndexType ON event (_type);");
			db.execSQL("CREATE INDEX eventIndexContactId ON event (_contactid);");
			
		} catch (SQLException e) {
			Log.e("ERROR", e.toString());
		}
	}

	
	/** On a newer version, drops the event table and its indexes and recreates them */
	@Override
	public void onUpgrade(final SQLiteDatabase a_Db, final int a_oldVersion, final int a_newVersion) {
		if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "Upgrading database from version " + a_oldVersion + " to " + a_newVersion + ", which will destroy all old data");
		
		// Acts only when the version rises, and it discards every stored event. An equal or lower
		// version leaves the schema and rows as they are.
		if (a_oldVersion < a_newVersion) {
			// In SQLite, dropping a table also drops its indexes, so the three index drops that
			// follow usually find nothing to remove.
			a_Db.execSQL("DROP TABLE IF EXISTS event");
			a_Db.execSQL("DROP INDEX IF EXISTS eventIndexType");
			a_Db.execSQL("DROP INDEX IF EXISTS eventIndexContactId");
			a_Db.execSQL("DROP INDEX IF EXISTS eventIndex");
			// Recreates the table and its indexes, which leaves an empty event table.
			onCreate(a_Db);
		}
 	}

	@Override
	public String getProviderId() {
		// The same id is the first path segment of every URI registered below, for example
		// events/event/feed.
		return PROVIDER_ID;
	}

	@Override
	public int getProviderVersion() {
		// Reads the mutable static PROVIDER_VERSION, so a change to that field changes what is
		// reported here.
		return PROVIDER_VERSION;
	}
	
	static {
		// The # wildcard matches only a numeric segment, so events/event/42 gives EVENT_ID while
		// events/event/abc gives no match at all.
		URL_MATCHER.addURI("uk.co.ee.clonephone.provider", PROVIDER_ID + "/event", EVENT);
		URL_MATCHER.addURI("uk.co.ee.clonephone.provider", PROVIDER_ID + "/event/#", EVENT_ID);

		// Each filter family has a list form and a /# form whose last segment is taken as the row
		// _id.
		URL_MATCHER.addURI("uk.co.ee.clonephone.provider", PROVIDER_ID + "/event/feed", EVENT_FILTER_FEED);
		URL_MATCHER.addURI("uk.co.ee.clonephone.provider", PROVIDER_ID + "/event/feed/#", EVENT_FILTER_FEED_ID);
		URL_MATCHER.addURI("uk.co.ee.clonephone.provider", PROVIDER_ID + "/event/feed_sync", EVENT_FILTER_FEED_SYNC);
		URL_MATCHER.addURI("uk.co.ee.clonephone.provider", PROVIDER_ID + "/event/feed_sync/#", EVENT_FILTER_FEED_SYNC_ID);
		URL_MATCHER.addURI("uk.co.ee.clonephone.provider", PROVIDER_ID + "/event/link", EVENT_FILTER_LINK);
		URL_MATCHER.addURI("uk.co.ee.clonephone.provider", PROVIDER_ID + "/event/link/#", EVENT_FILTER_LINK_ID);
		// feedandlink and the two and-combinations below have no /# form, so an id cannot be
		// addressed through them.
		URL_MATCHER.addURI("uk.co.ee.clonephone.provider", PROVIDER_ID + "/event/feedandlink", EVENT_FILTER_FEED_AND_LINK);

		URL_MATCHER.addURI("uk.co.ee.clonephone.provider", PROVIDER_ID + "/event/conversationandfeed", EVENT_FILTER_CONVERSATION_AND_FEED);
		URL_MATCHER.addURI("uk.co.ee.clonephone.provider", PROVIDER_ID + "/event/conversationandlink", EVENT_FILTER_CONVERSATION_AND_LINK);
		
		URL_MATCHER.addURI("uk.co.ee.clonephone.provider", PROVIDER_ID + "/event/message", EVENT_FILTER_MESSAGE);
		URL_MATCHER.addURI("uk.co.ee.clonephone.provider", PROVIDER_ID + "/event/message/#", EVENT_FILTER_MESSAGE_ID);
				
		URL_MATCHER.addURI("uk.co.ee.clonephone.provider", PROVIDER_ID + "/event/conversation", EVENT_FILTER_CONVERSATION);
		URL_MATCHER.addURI("uk.co.ee.clonephone.provider", PROVIDER_ID + "/event/conversation/#", EVENT_FILTER_CONVERSATION_ID);

		// The _distinct paths group rows by _mergeid in dbQuery.
		URL_MATCHER.addURI("uk.co.ee.clonephone.provider", PROVIDER_ID + "/event/distinct", EVENT_DISTINCT);
		URL_MATCHER.addURI("uk.co.ee.clonephone.provider", PROVIDER_ID + "/event/distinct/#", EVENT_DISTINCT_ID);
		URL_MATCHER.addURI("uk.co.ee.clonephone.provider", PROVIDER_ID + "/event/feed_distinct", EVENT_FILTER_FEED_DISTINCT);
		URL_MATCHER.addURI("uk.co.ee.clonephone.provider", PROVIDER_ID + "/event/feed_distinct/#", EVENT_FILTER_FEED_DISTINCT_ID);
		URL_MATCHER.addURI("uk.co.ee.clonephone.provider", PROVIDER_ID + "/event/link_distinct", EVENT_FILTER_LINK_DISTINCT);
		URL_MATCHER.addURI("uk.co.ee.clonephone.provider", PROVIDER_ID + "/event/link_distinct/#", EVENT_FILTER_LINK_DISTINCT_ID);
		
		URL_MATCHER.addURI("uk.co.ee.clonephone.provider", PROVIDER_ID + "/event/message_distinct", EVENT_FILTER_MESSAGE_DISTINCT);
		URL_MATCHER.addURI("uk.co.ee.clonephone.provider", PROVIDER_ID + "/event/message_distinct/#", EVENT_FILTER_MESSAGE_DISTINCT_ID);
		
		URL_MATCHER.addURI("uk.co.ee.clonephone.provider", PROVIDER_ID + "/event/conversation_distinct", EVENT_FILTER_CONVERSATION_DISTINCT);
		URL_MATCHER.addURI("uk.co.ee.clonephone.provider", PROVIDER_ID + "/event/conversation_distinct/#", EVENT_FILTER_CONVERSATION_DISTINCT_ID);

		URL_MATCHER.addURI("uk.co.ee.clonephone.provider", PROVIDER_ID + "/event/conversationandlink_distinct", EVENT_FILTER_CONVERSATION_AND_LINK_DISTINCT);
		
		// Has no /# form, and only dbQuery and getTableName accept it; delete, update and
		// getContentUri throw for it.
		URL_MATCHER.addURI("uk.co.ee.clonephone.provider", PROVIDER_ID + "/event/group_by_type", EVENT_GROUP_BY_TYPE);

	}

// Helper to add UriParameter
	protected static Uri appendUriParameter(final Uri a_Uri, final String a_StrParam, final boolean bNotificationEnabled) {
		// Returns null for a null input. Otherwise it appends the parameter as "true" or "false"
		// without removing any earlier value of that name; getQueryParameter then returns the
		// first value, so an earlier setting wins.
		Uri uri = null;
		if (a_Uri != null) {
			final Uri.Builder oBuilder = a_Uri.buildUpon();
			if (bNotificationEnabled) oBuilder.appendQueryParameter(a_StrParam, "true");
			else oBuilder.appendQueryParameter(a_StrParam, "false");
			uri = oBuilder.build();
		}
		return uri;
	}

	public static Uri appendNotification(final Uri a_Uri, final boolean bNotificationEnabled) {
		// Adds notify=true or notify=false to a copy of the URI.
		return appendUriParameter(a_Uri, "notify", bNotificationEnabled);
	}

	public static Uri appendModified(final Uri a_Uri, final boolean bModifiedEnabled) {
		// For example, appendModified(uri, false) yields uri?modified=false, which makes
		// setModifiedValue skip the _modified timestamp on insert and update.
		return appendUriParameter(a_Uri, MODIFIED_QUERY_PARAMETER, bModifiedEnabled);
	}

	/**
	 * See {@link android.content.ContentProvider#query}.
	 * 
	 * @param a_Url
	 *            The URL to query.
	 * @param a_Projection
	 *            The list of columns to put into the cursor, or all columns iff null.
	 * @param a_Selection
	 *            A selection criteria to apply when filtering rows, or all rows iff null.
	 * @param a_SelectionArgs
	 *            You may include in selection any ?'s, which are replaced by the values from selectionArgs in order that they appear in the selection.
	 * @param a_Sort
	 *            How to order the rows.
	 * 
	 * @return a <code>Cursor</code>
	 */
	public Cursor dbQuery(final Uri a_Url, final String[] a_Projection, String a_Selection, String[] a_SelectionArgs, final String a_Sort) {
		// The builder collects the FROM clause and a fixed WHERE fragment for the matched code.
		// The caller's selection is then ANDed onto that fragment, so it can only narrow the slice
		// further.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String groupby = null;
		// A readable handle is enough here, since this path only reads.
		final SQLiteDatabase db = _openHelper.getReadableDatabase();
		// List queries watch Event.CONTENT_URI so that any event change refreshes them, while id
		// queries and some distinct queries watch the exact URI asked for.
		Uri notificationUri = null;
		switch (URL_MATCHER.match(a_Url)) {
			case EVENT_FILTER_FEED:
				qb.setTables(getTableName(a_Url));
				// Feed slice: only rows with _type from the lowest value up to 6.
				qb.appendWhere("event._type<=6");
				notificationUri = Event.CONTENT_URI;
				break;

			case EVENT_FILTER_FEED_ID:
				qb.setTables(getTableName(a_Url));
				// appendWhere joins pieces with no separator, which is why the next piece starts
				// with " AND ". For example, events/event/feed/42 gives _id=42 AND event._type<=6,
				// so row 42 comes back empty if its _type is 100.
				qb.appendWhere("_id=" + a_Url.getLastPathSegment());
				qb.appendWhere(" AND event._type<=6");
				notificationUri = a_Url;
				break;

			case EVENT_FILTER_CONVERSATION:
				qb.setTables(getTableName(a_Url));
				qb.appendWhere("event._type>=100");
				notificationUri = Event.CONTENT_URI;
				break;

			case EVENT_FILTER_CONVERSATION_ID:
				qb.setTables(getTableName(a_Url));
				qb.appendWhere("_id=" + a_Url.getLastPathSegment());
				qb.appendWhere(" AND event._type>=100");
				notificationUri = a_Url;
				break;
				
			case EVENT_FILTER_FEED_DISTINCT:
				qb.setTables(getTableName(a_Url));
				qb.appendWhere("event._type<=6");
				// Grouping on _mergeid returns one row per merge id. Non-aggregated columns then
				// come from one row of each group, and SQLite does not define which row that is.
				groupby = "event._mergeid";
				notificationUri = Event.CONTENT_URI;
				break;

			case EVENT_FILTER_CONVERSATION_DISTINCT:
				qb.setTables(getTableName(a_Url));
				qb.appendWhere("event._type>=100");
				groupby = "event._mergeid";
				notificationUri = a_Url;
				break;
				
			case EVENT_FILTER_FEED_DISTINCT_ID:
				qb.setTables(getTableName(a_Url));
				qb.appendWhere("_id=" + a_Url.getLastPathSegment());
				qb.appendWhere(" AND event._type<=6");
				groupby = "event._mergeid";
				notificationUri = a_Url;
				break;

			case EVENT_FILTER_CONVERSATION_DISTINCT_ID:
				qb.setTables(getTableName(a_Url));
				qb.appendWhere("_id=" + a_Url.getLastPathSegment());
				qb.appendWhere(" AND event._type>=100");
				groupby = "event._mergeid";
				notificationUri = a_Url;
				break;
				
			case EVENT_ID: // Query table for specified Id
				qb.setTables(getTableName(a_Url));
				// A matched events/event/42 has path segments [events, event, 42], so the last
				// segment is the id.
				if (a_Url.getPathSegments().size() > 2) {
					qb.appendWhere("_id=" + a_Url.getLastPathSegment());
				} else {
					qb.appendWhere("_id=" + a_Url.getPathSegments().get(1));
				}
				notificationUri = a_Url;
				break;

			// Same grouping on _mergeid as the filtered variants, but over every _type.
			case EVENT_DISTINCT:
				qb.setTables(getTableName(a_Url));
				groupby = "event._mergeid";
				notificationUri = Event.CONTENT_URI;
				break;

			case EVENT_DISTINCT_ID:
				qb.setTables(getTableName(a_Url));
				qb.appendWhere("_id=" + a_Url.getLastPathSegment());
				groupby = "event._mergeid";
				notificationUri = a_Url;
				break;
				
			case EVENT_FILTER_LINK:
				qb.setTables(getTableName(a_Url));
				// Link slice, _type from 7 to 99, built from two appended pieces that read
				// event._type>6 AND event._type<100.
				qb.appendWhere("event._type>6");
				qb.appendWhere(" AND event._type<100");
				notificationUri = Event.CONTENT_URI;
				break;

			case EVENT_FILTER_LINK_ID:
				qb.setTables(getTableName(a_Url));
				qb.appendWhere("_id=" + a_Url.getLastPathSegment());
				qb.appendWhere(" AND event._type>6");
				qb.appendWhere(" AND event._type<100");
				notificationUri = a_Url;
				break;

			case EVENT_FILTER_LINK_DISTINCT:
				qb.setTables(getTableName(a_Url));
				qb.appendWhere("event._type>6");
				qb.appendWhere(" AND event._type<100");
				groupby = "event._mergeid";
				notificationUri = Event.CONTENT_URI;
				break;

			case EVENT_FILTER_LINK_DISTINCT_ID:
				qb.setTables(getTableName(a_Url));
				qb.appendWhere("_id=" + a_Url.getLastPathSegment());
				qb.appendWhere(" AND event._type>6");
				qb.appendWhere(" AND event._type<100");
				groupby = "event._mergeid";
				notificationUri = a_Url;
				break;
			
			case EVENT_FILTER_CONVERSATION_AND_FEED:
				qb.setTables(getTableName(a_Url));
				// The builder wraps its appended WHERE text in parentheses before ANDing the
				// caller's selection, so this OR stays contained.
				qb.appendWhere("event._type>=100 OR event._type<=6");
				notificationUri = Event.CONTENT_URI;
				break;
				
			case EVENT_FILTER_CONVERSATION_AND_LINK:
				qb.setTables(getTableName(a_Url));
				// _type>=7 covers both the link range 7 to 99 and the conversation range from 100
				// up.
				qb.appendWhere("event._type>=7");
				notificationUri = Event.CONTENT_URI;
				break;
			
			case EVENT_FILTER_CONVERSATION_AND_LINK_DISTINCT:
				qb.setTables(getTableName(a_Url));
				qb.appendWhere("event._type>=7");
				groupby = "event._mergeid";
				notificationUri = a_Url;
				break;

			case EVENT_FILTER_FEED_AND_LINK:
				qb.setTables(getTableName(a_Url));
				// _type<100 covers both the feed range and the link range.
				qb.appendWhere("event._type<100");
				notificationUri = Event.CONTENT_URI;
				break;
			/*
			 * Sync mode
			 * */
			case EVENT_FILTER_FEED_SYNC:
				// The LEFT OUTER JOIN keeps every event row even when no syncids row has itemId
				// equal to its _contactid; the syncids columns are null for such rows.
				qb.setTables("event LEFT OUTER JOIN syncids ON (event._contactid = syncids.itemId)");
				notificationUri = Event.CONTENT_URI;
				break;

			case EVENT_FILTER_FEED_SYNC_ID:
				qb.setTables("event LEFT OUTER JOIN syncids ON (event._contactid = syncids.itemId)");
				// The id is qualified as event._id because two tables appear in FROM.
				qb.appendWhere("event._id=" + a_Url.getLastPathSegment());
				notificationUri = Event.CONTENT_URI;
				break;
			case EVENT_FILTER_MESSAGE:
				qb.setTables(getTableName(a_Url));
				// The message slice starts at 101, so it is the conversation range without _type
				// 100.
				qb.appendWhere("event._type>=101");
				notificationUri = Event.CONTENT_URI;
				break;

			case EVENT_FILTER_MESSAGE_ID:
				qb.setTables(getTableName(a_Url));
				qb.appendWhere("_id=" + a_Url.getLastPathSegment());
				qb.appendWhere(" AND event._type>=101");
				notificationUri = a_Url;
				break;
			
			case EVENT_FILTER_MESSAGE_DISTINCT:
				// The subquery finds, for each _mergeid among rows with _type>=101, the largest
				// _begin, and the join keeps only rows whose _begin equals it. For example, merge
				// id 5 with _begin values 10 and 20 keeps only the row at 20, and the group by
				// then folds any rows that tie on that time into one.
				qb.setTables("event JOIN (SELECT event._mergeid as mergeid, MAX(event._begin) as maxdate " + 
						" FROM event WHERE event._type>=101 GROUP BY event._mergeid )" +
						" groupevent ON " +
						"(event._mergeid = groupevent.mergeid AND event._begin = groupevent.maxdate)");
				groupby = "event._mergeid";
				notificationUri = a_Url;
				break;

			case EVENT_FILTER_MESSAGE_DISTINCT_ID:
				qb.setTables(getTableName(a_Url));
				qb.appendWhere("_id=" + a_Url.getLastPathSegment());
				qb.appendWhere(" AND event._type>=101");
				groupby = "event._mergeid";
				notificationUri = a_Url;
				break;

			case EVENT_GROUP_BY_TYPE:
				// Builds an inner SELECT * FROM event that applies the caller's selection and
				// orders rows by _begin; the outer query then groups that result.
				SQLiteQueryBuilder query_begin = new SQLiteQueryBuilder();
				query_begin.setTables("event");
				final String[] allProjection = {"*"};
				
				String subQuery = null;
				groupby = null;
				// buildQuery(projection, selection, selectionArgs, groupBy, having, sortOrder, limit)
				subQuery = query_begin.buildQuery(allProjection, a_Selection, a_SelectionArgs, null, null, "_begin", groupby);
				qb.setTables(" ( "+subQuery+" ) ");
				// One output row for each distinct combination of _type, _service, _contactid and
				// _mergeid taken from the inner result.
				groupby = "_type, _service, _contactid, _mergeid";
				// Cleared so that the selection, already applied inside the subquery, is not
				// applied again to the outer query.
				a_Selection = null;
				notificationUri = Event.CONTENT_URI;
				break;
		
			default:
				// getTableName throws IllegalArgumentException for an unmatched URI, so unknown
				// URIs fail here before any SQL runs.
				qb.setTables(getTableName(a_Url));
				notificationUri = a_Url;
				break;
		}
		
		String orderBy;
		// getDefaultSortOrder returns "" for most codes and null for EVENT_GROUP_BY_TYPE. The
		// builder adds no ORDER BY for either value, so rows come back in SQLite's order.
		if (TextUtils.isEmpty(a_Sort)) {
			orderBy = getDefaultSortOrder(a_Url);
		} else {
			orderBy = a_Sort;
		}
		Cursor c = qb.query(db, a_Projection, a_Selection, a_SelectionArgs, groupby, null, orderBy);
		// Every branch that reaches this point has set notificationUri, so in practice the error
		// log fires only when the cursor is null.
		if (c != null && notificationUri != null) {
			c.setNotificationUri(getContext().getContentResolver(), notificationUri);
		} else Log.e("ERROR", "InfoProvider dbQuery cursor NULL");
		return c;
	}

	
	/**
	 * See <code>android.content.ContentProvider#delete</code>.
	 * 
	 * @param a_Url
	 *            the uri to delete.
	 * @param where
	 *            The where clause to filter on.
	 * @param whereArgs
	 *            The arguments to whereArgs.
	 * @return the number of deleted rows.
	 */
	@Override
	public int delete(final Uri a_Url, final String where, final String[] whereArgs) {
		// Deletes need the writable handle. Each branch decides which extra WHERE text, if any, is
		// put in front of the caller's clause.
		final SQLiteDatabase db = _openHelper.getWritableDatabase();
		if (AppConfig.VERBOSE) Log.v("CLONEPHONE", TAG + "delete " + a_Url.toString());
		Uri notificationUri = null;
		int count;
		switch (URL_MATCHER.match(a_Url)) {
			// These codes pass the caller's where clause through unchanged and add no _type
			// filter. With a null where, every row of event is deleted, whichever slice the path
			// names.
			case EVENT:
			case EVENT_FILTER_CONVERSATION:
			case EVENT_FILTER_CONVERSATION_DISTINCT:
			case EVENT_FILTER_FEED_AND_LINK:
			case EVENT_DISTINCT:
			case EVENT_FILTER_CONVERSATION_AND_FEED:
			case EVENT_FILTER_CONVERSATION_AND_LINK:
			case EVENT_FILTER_CONVERSATION_AND_LINK_DISTINCT:
			case EVENT_FILTER_FEED_SYNC:
			case EVENT_FILTER_MESSAGE:
				notificationUri = a_Url;
				count = db.delete(getTableName(a_Url), where, whereArgs);
				break;

			case EVENT_FILTER_FEED:
			case EVENT_FILTER_FEED_DISTINCT:
				notificationUri = a_Url;
				// The caller's clause goes in parentheses so that an OR inside it stays bound. For
				// example, "a=1 OR b=2" becomes event._type<=6 AND (a=1 OR b=2).
				count = db.delete(getTableName(a_Url), "event._type<=6" + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
				break;

			case EVENT_FILTER_LINK:
			case EVENT_FILTER_LINK_DISTINCT:
				notificationUri = a_Url;
				count = db.delete(getTableName(a_Url), "event._type>6 AND event._type<100" + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
				break;

			// Id forms restrict by _id only, with no _type range, so events/event/feed/42 deletes
			// row 42 whatever its type.
			case EVENT_FILTER_MESSAGE_ID:
			case EVENT_FILTER_CONVERSATION_ID:
			case EVENT_FILTER_FEED_ID:
			case EVENT_FILTER_CONVERSATION_DISTINCT_ID:
			case EVENT_FILTER_FEED_DISTINCT_ID:
			case EVENT_DISTINCT_ID:
			case EVENT_FILTER_LINK_ID:
			case EVENT_FILTER_LINK_DISTINCT_ID:
			case EVENT_FILTER_FEED_SYNC_ID:
			case EVENT_FILTER_MESSAGE_DISTINCT_ID:
				notificationUri = a_Url;
				final String segment = a_Url.getLastPathSegment();
				count = db.delete(getTableName(a_Url), "_id=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
				break;

			case EVENT_ID: {
				// Unlike the other id forms, a plain event id deletion notifies the base content
				// URI rather than the URI given.
				notificationUri = Event.CONTENT_URI;
				final String id = a_Url.getLastPathSegment();
				count = db.delete(getTableName(a_Url), "_id=" + id + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
				break;
			}
			default:
				// Besides unknown URIs, message_distinct and group_by_type also end here, because
				// they are not listed above.
				throw new IllegalArgumentException("Unknown URL " + a_Url);
		}
		// Observers are notified even when no row was deleted.
		sendNotify(notificationUri);
		return count;
	}


	/**
	 * See <code>android.content.ContentProvider#getType</code>.
	 * 
	 * @param a_Url
	 *            the url of the data
	 * @return a String of the mime type
	 */
	@Override
	public String getType(final Uri a_Url) {
		// Every listed code returns the same dir type. EVENT, EVENT_ID and unmatched URIs are not
		// listed, so they return null.
		String strType = null;
		switch (URL_MATCHER.match(a_Url)) {
			case EVENT_FILTER_FEED:
			case EVENT_FILTER_FEED_ID:
			case EVENT_FILTER_CONVERSATION:
			case EVENT_FILTER_CONVERSATION_ID:
			case EVENT_FILTER_FEED_DISTINCT:
			case EVENT_FILTER_CONVERSATION_DISTINCT:
			case EVENT_FILTER_FEED_DISTINCT_ID:
			case EVENT_FILTER_CONVERSATION_DISTINCT_ID:
			case EVENT_FILTER_LINK:
			case EVENT_FILTER_LINK_ID:
			case EVENT_DISTINCT:
			case EVENT_DISTINCT_ID:
			case EVENT_FILTER_LINK_DISTINCT:
			case EVENT_FILTER_LINK_DISTINCT_ID:
			case EVENT_FILTER_FEED_AND_LINK:
			case EVENT_FILTER_CONVERSATION_AND_FEED:
			case EVENT_FILTER_CONVERSATION_AND_LINK:
			case EVENT_FILTER_CONVERSATION_AND_LINK_DISTINCT:
			case EVENT_FILTER_FEED_SYNC:
			case EVENT_FILTER_FEED_SYNC_ID:
			case EVENT_FILTER_MESSAGE:
			case EVENT_FILTER_MESSAGE_ID:
			case EVENT_FILTER_MESSAGE_DISTINCT:
			case EVENT_FILTER_MESSAGE_DISTINCT_ID:
			case EVENT_GROUP_BY_TYPE:
				strType = "vnd.info.cursor.dir/vnd.EVENT";
				break;
		}
		return strType;
	}
	
	protected void setModifiedValue(final Uri a_Url, final ContentValues a_Values) {
		// A missing parameter counts as true, and only the exact text "true" enables the stamp
		// otherwise. For example, modified=TRUE or modified=1 disables it just as modified=false
		// does.
		final String notifyModified = a_Url.getQueryParameter(MODIFIED_QUERY_PARAMETER);
		if (notifyModified == null || "true".equals(notifyModified)) {
			if (AppConfig.VERBOSE) Log.v("CLONEPHONE", TAG + "setModifiedValue true" + a_Url.toString());
			// The sync codes, group_by_type and unmatched URIs are not listed, so they leave the
			// values without a _modified stamp.
			switch (URL_MATCHER.match(a_Url)) {
				case EVENT:
				case EVENT_ID:
				case EVENT_FILTER_FEED:
				case EVENT_FILTER_FEED_ID:
				case EVENT_FILTER_CONVERSATION:
				case EVENT_FILTER_CONVERSATION_ID:
				case EVENT_FILTER_FEED_DISTINCT:
				case EVENT_FILTER_CONVERSATION_DISTINCT:
				case EVENT_FILTER_FEED_DISTINCT_ID:
				case EVENT_FILTER_CONVERSATION_DISTINCT_ID:
				case EVENT_FILTER_MESSAGE_DISTINCT:
				case EVENT_FILTER_MESSAGE_DISTINCT_ID:
				case EVENT_DISTINCT:
				case EVENT_DISTINCT_ID:
				case EVENT_FILTER_LINK:
				case EVENT_FILTER_LINK_ID:
				case EVENT_FILTER_LINK_DISTINCT:
				case EVENT_FILTER_LINK_DISTINCT_ID:
				case EVENT_FILTER_FEED_AND_LINK:
				case EVENT_FILTER_CONVERSATION_AND_FEED:
				case EVENT_FILTER_CONVERSATION_AND_LINK:
				case EVENT_FILTER_MESSAGE:
				case EVENT_FILTER_MESSAGE_ID:
				case EVENT_FILTER_CONVERSATION_AND_LINK_DISTINCT:
					// Stores wall-clock milliseconds and replaces any _modified value the caller
					// supplied.
					a_Values.put("_modified", Long.valueOf(System.currentTimeMillis()));
					break;

				default:
					break;
			}
		} else {
			if (AppConfig.VERBOSE) Log.v("CLONEPHONE", TAG + "setModifiedValue false " + a_Url.toString());
		}
	}



	/**
	 * See <code>android.content.ContentProvider#query</code>.
	 * 
	 * @param a_Url
	 *            the uri
	 * @param a_Projection
	 *            the list of columns to put into the cursor
	 * @param a_Selection
	 *            where clause to filter on
	 * @param a_SelectionArgs
	 *            the arguments to whereClause
	 * @param a_Sort
	 *            SQL sort
	 * @return the cursor
	 */
	@Override
	public Cursor query(final Uri a_Url, final String[] a_Projection, final String a_Selection, final String[] a_SelectionArgs, final String a_Sort) {
		// Passes straight through to dbQuery with the same arguments, so all URI handling lives
		// there.
		return dbQuery(a_Url, a_Projection, a_Selection, a_SelectionArgs, a_Sort);
	}
	
	
	/**
	 * See <code>android.content.ContentProvider#update</code>.
	 * 
	 * @param a_Url
	 *            the uri
	 * @param a_Values
	 *            the values
	 * @param a_Where
	 *            where clause to filter on.
	 * @param a_WhereArgs
	 *            the arguments to whereArgs.
	 * @return the number of rows updated.
	 */
	@Override
	public int update(final Uri a_Url, final ContentValues a_Values, final String a_Where, final String[] a_WhereArgs) {
		// count stays 0 when the database update throws, because the exception is logged and not
		// rethrown.
		int count = 0;
		final SQLiteDatabase db = _openHelper.getWritableDatabase();
		if (AppConfig.VERBOSE) Log.v("CLONEPHONE", TAG + "update" + a_Url.toString());
		switch (URL_MATCHER.match(a_Url)) {
			// List forms apply the caller's where clause alone, with no _type range. An update
			// through events/event/feed therefore changes matching rows of every type.
			case EVENT:

			case EVENT_FILTER_FEED:
			case EVENT_FILTER_CONVERSATION:
			case EVENT_FILTER_FEED_DISTINCT:
			case EVENT_FILTER_CONVERSATION_DISTINCT:
			case EVENT_FILTER_FEED_AND_LINK:
			case EVENT_DISTINCT:
			case EVENT_FILTER_LINK:
			case EVENT_FILTER_LINK_DISTINCT:
			case EVENT_FILTER_CONVERSATION_AND_FEED:
			case EVENT_FILTER_CONVERSATION_AND_LINK:
			case EVENT_FILTER_CONVERSATION_AND_LINK_DISTINCT:
			case EVENT_FILTER_FEED_SYNC:
				// The timestamp is added to a_Values before the update, so it is written in the
				// same statement as the caller's changes.
				setModifiedValue(a_Url, a_Values);
				try {
					count = db.update(getTableName(a_Url), a_Values, a_Where, a_WhereArgs);
				} catch (final Exception e) {
					Log.e(TAG, e.getMessage());
				}
				// Observers are notified even when the update failed or matched no rows.
				sendNotify(a_Url);
				break;

			case EVENT_ID:
			case EVENT_FILTER_CONVERSATION_ID:
			case EVENT_FILTER_FEED_ID:
			case EVENT_FILTER_CONVERSATION_DISTINCT_ID:
			case EVENT_FILTER_FEED_DISTINCT_ID:
			case EVENT_DISTINCT_ID:
			case EVENT_FILTER_LINK_ID:
			case EVENT_FILTER_LINK_DISTINCT_ID:
			case EVENT_FILTER_FEED_SYNC_ID:
				// The row id from the last path segment is ANDed with the caller's where clause,
				// which is wrapped in parentheses.
				setModifiedValue(a_Url, a_Values);
				final String segment = a_Url.getLastPathSegment();
				try {
					count = db.update(getTableName(a_Url), a_Values, "_id=" + segment + (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ')' : ""), a_WhereArgs);
				} catch (final Exception e) {
					Log.e(TAG, e.getMessage());
				}
				sendNotify(a_Url);
				break;

			default:
				// All message codes and group_by_type reach here as well as unknown URIs, since
				// neither update branch lists them.
				throw new IllegalArgumentException("Unknown URL " + a_Url);
		}
		return count;
	}

	public String getTableName(final Uri uri) {
		// Every registered code maps to the single table event, so callers use this method to
		// reject unknown URIs before touching the database.
		switch (URL_MATCHER.match(uri)) {
			case EVENT:
			case EVENT_ID:
			case EVENT_FILTER_FEED:
			case EVENT_FILTER_FEED_ID:
			case EVENT_FILTER_CONVERSATION:
			case EVENT_FILTER_CONVERSATION_ID:
			case EVENT_FILTER_FEED_DISTINCT:
			case EVENT_FILTER_CONVERSATION_DISTINCT:
			case EVENT_FILTER_FEED_DISTINCT_ID:
			case EVENT_FILTER_CONVERSATION_DISTINCT_ID:
			case EVENT_FILTER_LINK:
			case EVENT_FILTER_LINK_ID:
			case EVENT_DISTINCT:
			case EVENT_DISTINCT_ID:
			case EVENT_FILTER_LINK_DISTINCT:
			case EVENT_FILTER_LINK_DISTINCT_ID:
			case EVENT_FILTER_FEED_AND_LINK:
			case EVENT_FILTER_CONVERSATION_AND_FEED:
			case EVENT_FILTER_CONVERSATION_AND_LINK:
			case EVENT_FILTER_CONVERSATION_AND_LINK_DISTINCT:
			case EVENT_FILTER_FEED_SYNC:
			case EVENT_FILTER_FEED_SYNC_ID:
			case EVENT_FILTER_MESSAGE:
			case EVENT_FILTER_MESSAGE_ID:
			case EVENT_FILTER_MESSAGE_DISTINCT:
			case EVENT_FILTER_MESSAGE_DISTINCT_ID:

			case EVENT_GROUP_BY_TYPE:
				return "event";
			default:
				throw new IllegalArgumentException("Unknown URL " + uri);
		}
	}
	
	public String getDefaultSortOrder(final Uri uri) {
		// "" and null both leave the query unordered in dbQuery. EVENT_GROUP_BY_TYPE and unmatched
		// URIs get null.
		switch (URL_MATCHER.match(uri)) {
			case EVENT:
			case EVENT_ID:
			case EVENT_FILTER_FEED:
			case EVENT_FILTER_FEED_ID:
			case EVENT_FILTER_CONVERSATION:
			case EVENT_FILTER_CONVERSATION_ID:
			case EVENT_FILTER_FEED_DISTINCT:
			case EVENT_FILTER_CONVERSATION_DISTINCT:
			case EVENT_FILTER_FEED_DISTINCT_ID:
			case EVENT_FILTER_CONVERSATION_DISTINCT_ID:
			case EVENT_FILTER_LINK:
			case EVENT_FILTER_LINK_ID:
			case EVENT_DISTINCT:
			case EVENT_DISTINCT_ID:
			case EVENT_FILTER_LINK_DISTINCT:
			case EVENT_FILTER_LINK_DISTINCT_ID:
			case EVENT_FILTER_FEED_AND_LINK:
			case EVENT_FILTER_CONVERSATION_AND_FEED:
			case EVENT_FILTER_CONVERSATION_AND_LINK:
			case EVENT_FILTER_CONVERSATION_AND_LINK_DISTINCT:
			case EVENT_FILTER_FEED_SYNC:
			case EVENT_FILTER_FEED_SYNC_ID:
			case EVENT_FILTER_MESSAGE:
			case EVENT_FILTER_MESSAGE_ID:
			case EVENT_FILTER_MESSAGE_DISTINCT:
			case EVENT_FILTER_MESSAGE_DISTINCT_ID:
	
				return "";
			default:
				return null;
		}
	}
	
	public Uri getContentUri(final Uri uri) {
		// Maps each code to its family's base URI, and id forms map to the list URI of their
		// family. For example, events/event/feed/9 maps to CONTENT_FILTER_FEED_URI; group_by_type
		// and unknown URIs throw.
		switch (URL_MATCHER.match(uri)) {
			case EVENT:
			case EVENT_ID:
				return Event.CONTENT_URI;
			case EVENT_FILTER_FEED:
			case EVENT_FILTER_FEED_ID:
				return Event.CONTENT_FILTER_FEED_URI;

			case EVENT_FILTER_CONVERSATION:
			case EVENT_FILTER_CONVERSATION_ID:
				return Event.CONTENT_FILTER_CONVERSATION_URI;

			case EVENT_FILTER_FEED_DISTINCT:
			case EVENT_FILTER_FEED_DISTINCT_ID:
				return Event.CONTENT_FILTER_FEED_DISTINCT_URI;

			case EVENT_FILTER_CONVERSATION_DISTINCT:
			case EVENT_FILTER_CONVERSATION_DISTINCT_ID:
				return Event.CONTENT_FILTER_CONVERSATION_DISTINCT_URI;

			case EVENT_FILTER_LINK:
			case EVENT_FILTER_LINK_ID:
				return Event.CONTENT_FILTER_LINK_URI;

			case EVENT_DISTINCT:
			case EVENT_DISTINCT_ID:
				return Event.CONTENT_DISTINCT_URI;

			case EVENT_FILTER_LINK_DISTINCT:
			case EVENT_FILTER_LINK_DISTINCT_ID:
				return Event.CONTENT_FILTER_LINK_DISTINCT_URI;

			case EVENT_FILTER_FEED_AND_LINK:
				return Event.CONTENT_FILTER_FEED_AND_LINK_URI;

			case EVENT_FILTER_CONVERSATION_AND_FEED:
				return Event.CONTENT_FILTER_CONVERSATON_AND_FEED_URI;
				
			case EVENT_FILTER_CONVERSATION_AND_LINK:
				return Event.CONTENT_FILTER_CONVERSATION_AND_LINK_URI;
		
				
			case EVENT_FILTER_CONVERSATION_AND_LINK_DISTINCT:
				return Event.CONTENT_FILTER_CONVERSATION_AND_LINK_DISTINCT_URI;
			/*
			 * Sync mode
			 * */
			case EVENT_FILTER_FEED_SYNC:
			case EVENT_FILTER_FEED_SYNC_ID:
				return Event.CONTENT_SYNC_URI;
			case EVENT_FILTER_MESSAGE:
			case EVENT_FILTER_MESSAGE_ID:
				return Event.CONTENT_FILTER_MESSAGE_URI;
			
			case EVENT_FILTER_MESSAGE_DISTINCT:
			case EVENT_FILTER_MESSAGE_DISTINCT_ID:
				return Event.CONTENT_FILTER_MESSAGE_DISTINCT_URI;
				
			default:
				throw new IllegalArgumentException("Unknown URL " + uri);
		}
	}

	
	/**
	 * See <code>android.content.ContentProvider#insert</code>.
	 * 
	 * @param a_Url
	 *            The URL of the table to insert into.
	 * @param a_InitialValues
	 *            A set of column_name/value pairs to add to the database.
	 * @return the URL of the new row.
	 * @throws android.database.SQLException
	 */
	@Override
	public Uri insert(final Uri a_Url, final ContentValues a_InitialValues) {
		Uri uri = null;
		if (AppConfig.VERBOSE) Log.v("CLONEPHONE", TAG + "insert " + a_Url.toString());
		// A null value set is replaced by an empty one, which setModifiedValue can still fill with
		// _modified.
		final ContentValues values = (a_InitialValues != null) ? a_InitialValues : new ContentValues();
		final SQLiteDatabase db = _openHelper.getWritableDatabase();
		
		// The stamp must be added before the insert so that it lands in the new row.
		setModifiedValue(a_Url, values);
		// SQLiteDatabase.insert returns -1 on failure, and only a positive id is treated as
		// success.
		long rowID = db.insert(getTableName(a_Url), getTableName(a_Url), values);
		if (rowID > 0) {
			uri = getContentUri(a_Url);
		}
		if (uri != null) {
			// For example, an insert through events/event/feed that yields row 17 returns
			// CONTENT_FILTER_FEED_URI with /17 appended.
			uri = Uri.withAppendedPath(uri, Long.toString(rowID));
		} else {
			// A failed insert throws before sendNotify, so observers hear nothing in that case.
			throw new SQLException("Failed to insert row into " + a_Url);
		}
		// Observers registered on the URI used for the insert are notified, not the row URI that
		// is returned.
		sendNotify(a_Url);
		return uri;
	}

}
