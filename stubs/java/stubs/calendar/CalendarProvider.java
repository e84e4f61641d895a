/*
 * Stand-in for the device's calendar provider (authority com.android.calendar), which Robolectric
 * does not have. It replaces android's CalendarProvider2 with an in-memory SQLite store holding only
 * the URIs and columns the app uses: calendars (id, display name, access level), events (the
 * columns of CalendarTools.Events.PROJECTION and the calendar, deletion, status, original instance
 * time, time zone and alarm columns) and reminders. As on a device, an event needs a calendar, a
 * start, a time zone and an end or a duration; deleting an event deletes its exceptions and
 * reminders; a batch runs in one transaction.
 * A test registers it with: Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY)
 */
package stubs.calendar;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.text.TextUtils;

import java.util.ArrayList;

public class CalendarProvider extends ContentProvider {

	private static final String[] TABLES = { "calendars", "events", "reminders" };
	private static final Uri[] URIS = { Calendars.CONTENT_URI, Events.CONTENT_URI, Reminders.CONTENT_URI };

	private static final String[] SCHEMA = {
		"CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + Calendars.CALENDAR_DISPLAY_NAME + " TEXT, "
			+ Calendars.CALENDAR_ACCESS_LEVEL + " INTEGER NOT NULL DEFAULT " + Calendars.CAL_ACCESS_OWNER + ")",
		"CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + Events.CALENDAR_ID + " INTEGER NOT NULL, "
			+ Events.TITLE + " TEXT, " + Events.DESCRIPTION + " TEXT, " + Events.EVENT_LOCATION + " TEXT, "
			+ Events.DTSTART + " INTEGER, " + Events.DTEND + " INTEGER, " + Events.DURATION + " TEXT, "
			+ Events.ALL_DAY + " INTEGER NOT NULL DEFAULT 0, " + Events.RRULE + " TEXT, " + Events.EXDATE + " TEXT, "
			+ Events.ACCESS_LEVEL + " INTEGER NOT NULL DEFAULT 0, " + Events.ORIGINAL_ID + " INTEGER, "
			+ Events.ORIGINAL_SYNC_ID + " TEXT, " + Events.UID_2445 + " TEXT, " + Events.DELETED
			+ " INTEGER NOT NULL DEFAULT 0, " + Events.STATUS + " INTEGER, " + Events.ORIGINAL_INSTANCE_TIME + " INTEGER, "
			+ Events.EVENT_TIMEZONE + " TEXT, " + Events.HAS_ALARM + " INTEGER NOT NULL DEFAULT 0)",
		"CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + Reminders.EVENT_ID + " INTEGER NOT NULL, "
			+ Reminders.MINUTES + " INTEGER NOT NULL DEFAULT " + Reminders.MINUTES_DEFAULT + ", " + Reminders.METHOD
			+ " INTEGER NOT NULL DEFAULT " + Reminders.METHOD_DEFAULT + ")"
	};

	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		for (String lStatement : SCHEMA) {
			mDb.execSQL(lStatement);
		}
		return true;
	}

	@Override
	public String getType(Uri a_Uri) {
		// Every URI gets null here, while the device's calendar provider gives a cursor MIME type
		// for its calendars, events and reminders URIs.
		return null;
	}

	@Override
	public Cursor query(Uri a_Uri, String[] a_Projection, String a_Selection, String[] a_SelectionArgs, String a_SortOrder) {
		Cursor lCursor = mDb.query(table(a_Uri), a_Projection, where(a_Uri, a_Selection), a_SelectionArgs, null, null,
				a_SortOrder);
		lCursor.setNotificationUri(getContext().getContentResolver(), a_Uri);
		return lCursor;
	}

	@Override
	public Uri insert(Uri a_Uri, ContentValues a_Values) {
		String lTable = table(a_Uri);
		if ("events".equals(lTable)) {
			if (a_Values.getAsLong(Events.CALENDAR_ID) == null || a_Values.getAsLong(Events.DTSTART) == null) {
				throw new IllegalArgumentException("An event needs a calendar and a start");
			}
			if (TextUtils.isEmpty(a_Values.getAsString(Events.EVENT_TIMEZONE))) {
				throw new IllegalArgumentException("An event needs a time zone");
			}
			if (a_Values.getAsLong(Events.DTEND) == null && TextUtils.isEmpty(a_Values.getAsString(Events.DURATION))) {
				throw new IllegalArgumentException("An event needs an end or a duration");
			}
		}
		// Inserting a reminder leaves its event's hasAlarm column as it was here, whereas the
		// device's calendar provider sets it to 1 on the event the reminder names.
		long lId = mDb.insertOrThrow(lTable, null, a_Values);
		notifyChange();
		return ContentUris.withAppendedId(URIS[indexOf(lTable)], lId);
	}

	@Override
	public int update(Uri a_Uri, ContentValues a_Values, String a_Selection, String[] a_SelectionArgs) {
		int lCount = mDb.update(table(a_Uri), a_Values, where(a_Uri, a_Selection), a_SelectionArgs);
		notifyChange();
		return lCount;
	}

	@Override
	public int delete(Uri a_Uri, String a_Selection, String[] a_SelectionArgs) {
		String lTable = table(a_Uri);
		String lWhere = where(a_Uri, a_Selection);
		if ("events".equals(lTable)) {
			ArrayList<String> lIds = new ArrayList<String>();
			Cursor lCursor = mDb.query("events", new String[] { "_id" }, lWhere, a_SelectionArgs, null, null, null);
			while (lCursor.moveToNext()) {
				lIds.add(Long.toString(lCursor.getLong(0)));
			}
			lCursor.close();
			String lOfEvents = " IN (" + TextUtils.join(",", lIds) + ")";
			mDb.delete("reminders", Reminders.EVENT_ID + lOfEvents + " OR " + Reminders.EVENT_ID
					+ " IN (SELECT _id FROM events WHERE " + Events.ORIGINAL_ID + lOfEvents + ")", null);
			mDb.delete("events", Events.ORIGINAL_ID + lOfEvents, null);
		}
		int lCount = mDb.delete(lTable, lWhere, a_SelectionArgs);
		notifyChange();
		return lCount;
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> a_Operations)
			throws OperationApplicationException {
		mDb.beginTransaction();
		try {
			ContentProviderResult[] lResults = super.applyBatch(a_Operations);
			mDb.setTransactionSuccessful();
			return lResults;
		} finally {
			mDb.endTransaction();
		}
	}

	private static int indexOf(String a_Table) {
		for (int i = 0; i < TABLES.length; i++) {
			if (TABLES[i].equals(a_Table)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return the table of a_Uri: content://com.android.calendar/{calendars|events|reminders}[/id]
	 */
	private static String table(Uri a_Uri) {
		String lTable = a_Uri.getPathSegments().isEmpty() ? null : a_Uri.getPathSegments().get(0);
		if (!CalendarContract.AUTHORITY.equals(a_Uri.getAuthority()) || indexOf(lTable) == -1
				|| a_Uri.getPathSegments().size() > 2) {
			throw new IllegalArgumentException("Unknown URI " + a_Uri);
		}
		return lTable;
	}

	/**
	 * @return a_Selection, restricted to the row whose id ends a_Uri if it does
	 */
	private static String where(Uri a_Uri, String a_Selection) {
		if (a_Uri.getPathSegments().size() < 2) {
			return a_Selection;
		}
		String lId = "_id=" + ContentUris.parseId(a_Uri);
		return TextUtils.isEmpty(a_Selection) ? lId : "(" + a_Selection + ") AND " + lId;
	}

	/**
	 * Tells the observers of the calendar, as the device notifies the whole authority.
	 */
	private void notifyChange() {
		for (Uri lUri : URIS) {
			getContext().getContentResolver().notifyChange(lUri, null, false);
		}
	}
}
