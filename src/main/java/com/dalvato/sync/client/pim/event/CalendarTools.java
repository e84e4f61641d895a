/*
 * Finds the calendars of the calendar provider that events can be written to, and keeps in the
 * preferences the one events are synchronized with. checkCalendarState is the entry point. It
 * queries the writable calendars through getCalendars and reads the saved choice through
 * TCalendar.loadFromPrefs. It matches the two with find, and may save a new choice with
 * setCalendar when a single calendar makes the choice obvious. Its S_ constants tell the caller
 * whether the user must now choose. The nested Events, Reminders and Calendars classes hold the
 * provider URIs, projection and selection used to read events.
 */
package com.dalvato.sync.client.pim.event;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.tools.PreferencesManager;

import java.util.ArrayList;

/**
 * The calendar events are synchronized with: the writable calendars of the calendar provider, the
 * one chosen (kept in the preferences) and its state.
 */
public class CalendarTools {

	private static final String TAG = "CalendarTools - ";

	/** No writable calendar. */
	public static final int S_NO_CALENDAR = 1;
	/** Several calendars, none chosen yet: the user must choose. */
	public static final int S_CALENDAR_TO_CHOOSE = 2;
	/** The chosen calendar exists. */
	public static final int S_CALENDAR_ID_IS_SET = 3;
	/** The chosen calendar was removed; the only calendar left is now the chosen one. */
	public static final int S_CALENDAR_REMOVED_NEW_SET = 5;
	/** The chosen calendar was removed; the user must choose another one. */
	public static final int S_CALENDAR_REMOVED_TO_CHOOSE = 6;

	/**
	 * A calendar: id and display name.
	 */
	public static class TCalendar {
		/**
		 * The provider's _ID as text, or null when loaded from preferences where no calendar was
		 * chosen.
		 */
		public String _id;
		public String _name;

		public TCalendar(String a_Id, String a_Name) {
			_id = a_Id;
			_name = a_Name;
		}

		/**
		 * @return the chosen calendar, with null id and name if none was chosen
		 */
		public static TCalendar loadFromPrefs(Context a_Context) {
			// Both values come from the same preferences file with null defaults. With no choice
			// saved, the result has a null _id, which checkCalendarState detects with
			// TextUtils.isEmpty.
			return new TCalendar(
					PreferencesManager.getString(a_Context, PreferencesManager.PREFS_SYNCADAPTER_CALENDAR,
							PreferencesManager.PREFS_SYNCADAPTER_CALENDAR_ID, null),
					PreferencesManager.getString(a_Context, PreferencesManager.PREFS_SYNCADAPTER_CALENDAR,
							PreferencesManager.PREFS_SYNCADAPTER_CALENDAR_NAME, null));
		}

		@Override
		public String toString() {
			return "TCalendar [_id=" + _id + ", _name=" + _name + "]";
		}
	}

	/**
	 * Events of the calendar provider.
	 */
	public static class Events {
		/** Columns BEvent reads. */
		public static final String[] PROJECTION = { CalendarContract.Events._ID, CalendarContract.Events.TITLE,
			CalendarContract.Events.DESCRIPTION, CalendarContract.Events.EVENT_LOCATION,
			CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND, CalendarContract.Events.DURATION,
			CalendarContract.Events.ALL_DAY, CalendarContract.Events.RRULE, CalendarContract.Events.EXDATE,
			CalendarContract.Events.ACCESS_LEVEL, CalendarContract.Events.ORIGINAL_ID,
			CalendarContract.Events.ORIGINAL_SYNC_ID, CalendarContract.Events.UID_2445 };

		public static Uri getUri() {
			return CalendarContract.Events.CONTENT_URI;
		}

		/**
		 * @return the selection of the events of a calendar, whose id is the one argument
		 */
		public static String getCalendarSelection() {
			// The single "?" takes the calendar id. DELETED=0 leaves out rows that are marked
			// deleted but still stored in the provider.
			return CalendarContract.Events.CALENDAR_ID + "=? AND " + CalendarContract.Events.DELETED + "=0";
		}
	}

	/**
	 * Reminders of the events.
	 */
	public static class Reminders {
		public static Uri getUri() {
			return CalendarContract.Reminders.CONTENT_URI;
		}
	}

	/**
	 * The calendars.
	 */
	public static class Calendars {
		public static final String AUTHORITY = CalendarContract.AUTHORITY;
	}

	/**
	 * Checks the chosen calendar against the writable calendars. Without a choice, a single
	 * calendar is chosen at once unless the user may select one. When the chosen calendar was
	 * removed and a single one is left, that one becomes the chosen calendar.
	 *
	 * @param a_Context context
	 * @param a_Calendars receives the writable calendars, may be null
	 * @param a_AllowSelection true when the user is going to choose
	 * @return S_NO_CALENDAR, S_CALENDAR_TO_CHOOSE, S_CALENDAR_ID_IS_SET, S_CALENDAR_REMOVED_NEW_SET
	 *         or S_CALENDAR_REMOVED_TO_CHOOSE
	 */
	public static int checkCalendarState(Context a_Context, ArrayList<TCalendar> a_Calendars, boolean a_AllowSelection) {
		// The calendars are queried before anything else, so the caller's list is filled whatever
		// state is returned, including S_CALENDAR_TO_CHOOSE.
		ArrayList<TCalendar> calendars = getCalendars(a_Context);
		if (a_Calendars != null) {
			// The caller's list is cleared first, so afterwards it holds exactly the calendars of
			// this query, in _ID order.
			a_Calendars.clear();
			a_Calendars.addAll(calendars);
		}
		TCalendar saved = TCalendar.loadFromPrefs(a_Context);

		int state;
		// An empty list wins over a saved choice: a saved id with no writable calendar left gives
		// S_NO_CALENDAR, and the preference is left as it was.
		if (calendars.isEmpty()) {
			state = S_NO_CALENDAR;
		} else if (!TextUtils.isEmpty(saved._id)) {
			// find compares ids as strings, so the saved id must be the same text the provider
			// returns for _ID.
			if (find(calendars, saved._id) != null) {
				state = S_CALENDAR_ID_IS_SET;
			} else if (calendars.size() == 1) {
				setCalendar(a_Context, calendars.get(0));
				state = S_CALENDAR_REMOVED_NEW_SET;
			} else {
				state = S_CALENDAR_REMOVED_TO_CHOOSE;
			}
		} else if (calendars.size() == 1 && !a_AllowSelection) {
			setCalendar(a_Context, calendars.get(0));
			state = S_CALENDAR_ID_IS_SET;
		} else {
			state = S_CALENDAR_TO_CHOOSE;
		}
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE_SRV", TAG + "checkCalendarState: " + state + ", " + calendars.size() + " calendars");
		}
		return state;
	}

	/**
	 * Chooses the calendar events are synchronized with.
	 */
	public static void setCalendar(Context a_Context, TCalendar a_Calendar) {
		// Id and name are written as a pair to the same preferences file, the form loadFromPrefs
		// reads back.
		PreferencesManager.setString(a_Context, PreferencesManager.PREFS_SYNCADAPTER_CALENDAR,
				PreferencesManager.PREFS_SYNCADAPTER_CALENDAR_ID, a_Calendar._id);
		PreferencesManager.setString(a_Context, PreferencesManager.PREFS_SYNCADAPTER_CALENDAR,
				PreferencesManager.PREFS_SYNCADAPTER_CALENDAR_NAME, a_Calendar._name);
	}

	/**
	 * @return the calendars events can be written to (contributor access or more)
	 */
	private static ArrayList<TCalendar> getCalendars(Context a_Context) {
		ArrayList<TCalendar> calendars = new ArrayList<TCalendar>();
		// Keeps calendars whose access level is at least CAL_ACCESS_CONTRIBUTOR, passed as a
		// string argument, and sorts them by _ID.
		Cursor cursor = a_Context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
				new String[] { CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME },
				CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + ">=?",
				new String[] { Integer.toString(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR) },
				CalendarContract.Calendars._ID);
		// query may return null. In that case the list stays empty, which checkCalendarState
		// reports as S_NO_CALENDAR.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// Columns 0 and 1 follow the projection: _ID, then display name.
				calendars.add(new TCalendar(cursor.getString(0), cursor.getString(1)));
			}
			cursor.close();
		}
		return calendars;
	}

	private static TCalendar find(ArrayList<TCalendar> a_Calendars, String a_Id) {
		for (TCalendar calendar : a_Calendars) {
			// a_Id is not empty here, because checkCalendarState calls find only after its
			// TextUtils.isEmpty test. The first calendar with that id is returned.
			if (a_Id.equals(calendar._id)) {
				return calendar;
			}
		}
		return null;
	}
}
