/*
 * Maps one row of the calendar provider's events table, together with its reminders and cancelled
 * instances, to and from BPimItem field values and a RepeatRule. Loading, through createAndLoad or
 * load and always via loadRow, clears everything, fills the fields, parses the RRULE, the
 * exception dates and the first reminder, then resets the modified flag. commit writes the values
 * back as ContentValues, inserting when the id is not positive and updating otherwise, rewrites
 * the reminders, and reloads. parseRRule and toRRule convert between RRULE text and RepeatRule bit
 * fields.
 */
package com.dalvato.sync.client.pim.event;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.pim.api.Event;
import com.dalvato.sync.client.engine.pim.api.IFields;
import com.dalvato.sync.client.engine.pim.api.PIMException;
import com.dalvato.sync.client.engine.pim.api.RepeatRule;
import com.dalvato.sync.client.pim.BPimItem;
import com.dalvato.utils.BUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * An event of the calendar provider seen as a JSR 75 event: 106 START and 102 END (the end of a
 * repeated event comes from its duration), 107 SUMMARY (title), 103 LOCATION, 104 NOTE
 * (description), 101 CLASS ("CONFIDENTIAL", "PRIVATE" or "PUBLIC" from the access level), 100
 * ALARM (seconds before the start, from the first reminder), 1101 the all-day flag, and the repeat
 * rule (RRULE) with its exception dates (EXDATE and the cancelled occurrences). Its UID is the
 * iCalendar UID the provider keeps, null if it has none.
 */
public class BEvent extends BPimItem implements Event {

	private static final String TAG = "BEvent - ";

	/** Fields an event can hold; 1100 and 1102 stand for the repeat rule and its exceptions. */
	public static int[] mSupportedFields = { 100, 101, 102, 103, 104, 106, 107, 1100, 1101, 1102 };

	/**
	 * Column positions in CalendarTools.Events.PROJECTION; loadRow reads by these indexes, so they
	 * must follow that projection's order.
	 */
	private static final int COL_ID = 0;
	private static final int COL_TITLE = 1;
	private static final int COL_DESCRIPTION = 2;
	private static final int COL_LOCATION = 3;
	private static final int COL_DTSTART = 4;
	private static final int COL_DTEND = 5;
	private static final int COL_DURATION = 6;
	private static final int COL_ALL_DAY = 7;
	private static final int COL_RRULE = 8;
	private static final int COL_EXDATE = 9;
	private static final int COL_ACCESS_LEVEL = 10;
	private static final int COL_ORIGINAL_ID = 11;
	private static final int COL_ORIGINAL_SYNC_ID = 12;
	private static final int COL_UID = 13;

	/**
	 * Indexed by the provider's access level: 0 gives no class, and 1 to 3 give these names;
	 * loadRow and commit both rely on this order.
	 */
	private static final String[] CLASSES = { null, "CONFIDENTIAL", "PRIVATE", "PUBLIC" };

	/**
	 * DAYS, DAY_BITS and CALENDAR_DAYS are parallel arrays from Monday to Sunday, linking RRULE
	 * day names, DAY_IN_WEEK bits and java.util.Calendar days by index.
	 */
	private static final String[] DAYS = { "MO", "TU", "WE", "TH", "FR", "SA", "SU" };
	private static final int[] DAY_BITS = { 0x8000, 0x4000, 0x2000, 0x1000, 0x800, 0x400, 0x10000 };
	private static final int[] CALENDAR_DAYS = { Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
		Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY };
	/**
	 * Parallel arrays from RRULE FREQ names to RepeatRule frequencies; a name not listed leaves
	 * the frequency unset.
	 */
	private static final String[] FREQUENCIES = { "DAILY", "WEEKLY", "MONTHLY", "YEARLY" };
	private static final int[] FREQUENCY_VALUES = { RepeatRule.DAILY, RepeatRule.WEEKLY, RepeatRule.MONTHLY,
		RepeatRule.YEARLY };
	/**
	 * MONTH_IN_YEAR bit of the first month; the month with 0-based index m uses FIRST_MONTH << m,
	 * so the third month is FIRST_MONTH << 2.
	 */
	private static final int FIRST_MONTH = 0x20000;
	private static final long DAY = 24L * 3600L * 1000L;

	protected Context mContext;
	protected long mId;
	/**
	 * Kept outside the field map: getFields adds 1100 and 1102 for it, and hashCode mixes in its
	 * RRULE and EXDATE text.
	 */
	private RepeatRule mRepeat;
	/**
	 * True when the row has an original event id or an original sync id, meaning it overrides one
	 * occurrence of a repeated event.
	 */
	private boolean mException;
	private String mUid;

	public BEvent(Context a_Context, long a_Id, BEventList a_EventList) {
		super(a_EventList);
		mContext = a_Context;
		mId = a_Id;
	}

	/**
	 * Creates the event of the current row of a cursor on CalendarTools.Events.PROJECTION.
	 *
	 * @throws SyncException if the row has no start
	 */
	public static BEvent createAndLoad(Context a_Context, BEventList a_EventList, Cursor a_Cursor, IFields a_Fields)
			throws SyncException {
		// The id is read first, so the SyncException for a missing start can name the event.
		BEvent event = new BEvent(a_Context, a_Cursor.getLong(COL_ID), a_EventList);
		if (a_Cursor.isNull(COL_DTSTART)) {
			throw new SyncException(12, "Event without start", event.getId());
		}
		event.loadRow(a_Cursor);
		return event;
	}

	@Override
	public String getId() {
		return Long.toString(mId);
	}

	@Override
	public String getUid() {
		return mUid;
	}

	/**
	 * @return true if the event is an exception of a repeated event (a changed occurrence)
	 */
	public boolean isException() {
		return mException;
	}

	@Override
	public RepeatRule getRepeat() {
		return mRepeat;
	}

	@Override
	public void setRepeat(RepeatRule a_Rule) {
		mRepeat = a_Rule;
		mModified = true;
	}

	/**
	 * The stored fields; the repeat rule (1100) and its exceptions (1102) come last, and the
	 * all-day flag (1101), always read, is left out.
	 */
	@Override
	public int[] getFields() {
		// For example, stored fields 106, 107 and 1101 with a rule that has exception dates give
		// [106, 107, 1100, 1102].
		int[] stored = super.getFields();
		ArrayList<Integer> fields = new ArrayList<Integer>(stored.length + 2);
		for (int field : stored) {
			if (field != 1101) {
				fields.add(field);
			}
		}
		if (mRepeat != null) {
			fields.add(1100);
			if (mRepeat.getExceptDates().hasMoreElements()) {
				fields.add(1102);
			}
		}
		int[] result = new int[fields.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = fields.get(i);
		}
		return result;
	}

	@Override
	public int hashCode() {
		// valuesHashCode does not cover mRepeat, so the rule is hashed through its RRULE and
		// EXDATE text; two rules that write the same text hash alike.
		int hash = valuesHashCode();
		if (mRepeat != null) {
			hash = 31 * hash + toRRule(mRepeat).hashCode();
			hash = 31 * hash + toExDate(mRepeat).hashCode();
		}
		return hash;
	}

	/**
	 * Reads the event again from the provider.
	 */
	public void load(IFields a_Fields) {
		Cursor cursor = mContext.getContentResolver().query(
				ContentUris.withAppendedId(CalendarTools.Events.getUri(), mId), CalendarTools.Events.PROJECTION, null,
				null, null);
		// A failed query or a missing row leaves the current values untouched.
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				loadRow(cursor);
			}
			cursor.close();
		}
	}

	private void loadRow(Cursor a_Cursor) {
		// Everything is reset first, so a reload drops the earlier values, rule and exception
		// flag.
		clearValues();
		mRepeat = null;
		mException = !a_Cursor.isNull(COL_ORIGINAL_ID) || !a_Cursor.isNull(COL_ORIGINAL_SYNC_ID);
		mUid = a_Cursor.getString(COL_UID);

		long start = a_Cursor.getLong(COL_DTSTART);
		boolean allDay = a_Cursor.getInt(COL_ALL_DAY) != 0;
		addDate(106, 0, start);
		// A stored end wins. Otherwise the end is start plus the DURATION text, as repeated rows
		// keep a duration: a 09:00 start with PT1H30M ends at 10:30. With neither, no end field is
		// added.
		if (!a_Cursor.isNull(COL_DTEND)) {
			addDate(102, 0, a_Cursor.getLong(COL_DTEND));
		} else if (!a_Cursor.isNull(COL_DURATION)) {
			addDate(102, 0, start + parseDuration(a_Cursor.getString(COL_DURATION)));
		}
		addText(107, a_Cursor.getString(COL_TITLE));
		addText(103, a_Cursor.getString(COL_LOCATION));
		addText(104, a_Cursor.getString(COL_DESCRIPTION));
		int access = a_Cursor.getInt(COL_ACCESS_LEVEL);
		// Only levels 1 to 3 produce a class; 0 or an unknown value adds no 101 field.
		if (access > 0 && access < CLASSES.length) {
			addString(101, 0, CLASSES[access]);
		}
		// Always stored so that commit can read it, and getFields hides it.
		addBoolean(1101, 0, allDay);

		String rrule = a_Cursor.getString(COL_RRULE);
		if (!TextUtils.isEmpty(rrule)) {
			// The rule must exist before exception dates are read, since addExceptDate and
			// loadCancelledOccurrences write into mRepeat.
			mRepeat = parseRRule(rrule, start, allDay);
			String exdate = a_Cursor.getString(COL_EXDATE);
			if (!TextUtils.isEmpty(exdate)) {
				// Each comma-separated date is parsed on its own, and a bad one is only logged.
				for (String date : exdate.split(",")) {
					addExceptDate(date);
				}
			}
			loadCancelledOccurrences();
		}
		loadAlarm();
		// Cleared last because every add above raised it, so a freshly loaded event reads as
		// unmodified.
		mModified = false;
	}

	private void addText(int a_Field, String a_Value) {
		// Null or empty text adds no field, so commit later sees the field as absent.
		if (!TextUtils.isEmpty(a_Value)) {
			addString(a_Field, 0, a_Value);
		}
	}

	private void addExceptDate(String a_Date) {
		String date = a_Date.trim();
		// a date may come with its parameters ("TZID=...:20140521T134500")
		int colon = date.lastIndexOf(':');
		// For example, "TZID=Europe/Paris:20140521T134500" gives the zone Europe/Paris and the
		// date 20140521T134500. A bare "20140521T134500Z" has no colon, so colon is -1, the zone
		// stays null and the whole string is kept. Further parameters after ";" and quotes are
		// stripped from the zone.
		int tzid = date.toUpperCase().indexOf("TZID=");
		String zone = tzid >= 0 && tzid < colon ? date.substring(tzid + 5, colon).split(";")[0].replace("\"", "") : null;
		date = date.substring(colon + 1);
		try {
			// Only a zoned local date-time is parsed in its zone; TimeZone.getTimeZone falls back
			// to GMT for an unknown id. Dates without a time, times ending in Z and dates without
			// TZID go to BUtils.UTCToDate.
			if (zone != null && date.indexOf('T') != -1 && !date.toUpperCase().endsWith("Z")) {
				// a local time in the zone of its parameter
				SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
				format.setTimeZone(TimeZone.getTimeZone(zone));
				mRepeat.addExceptDate(format.parse(date).getTime());
			} else {
				mRepeat.addExceptDate(BUtils.UTCToDate(date).getTime());
			}
		} catch (IllegalArgumentException e) {
			Log.e("CLONEPHONE_SRV", TAG + "exception date ignored: " + a_Date);
		} catch (ParseException e) {
			Log.e("CLONEPHONE_SRV", TAG + "exception date ignored: " + a_Date);
		}
	}

	/**
	 * Occurrences deleted on the device are cancelled exceptions of the event.
	 */
	private void loadCancelledOccurrences() {
		// Cancelled instances are separate rows whose ORIGINAL_ID is this event; each
		// ORIGINAL_INSTANCE_TIME, in ms, becomes an exception date, and rows without it are
		// skipped.
		Cursor cursor = mContext.getContentResolver().query(CalendarTools.Events.getUri(),
				new String[] { CalendarContract.Events.ORIGINAL_INSTANCE_TIME },
				CalendarContract.Events.ORIGINAL_ID + "=? AND " + CalendarContract.Events.STATUS + "=?",
				new String[] { getId(), Integer.toString(CalendarContract.Events.STATUS_CANCELED) }, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				if (!cursor.isNull(0)) {
					mRepeat.addExceptDate(cursor.getLong(0));
				}
			}
			cursor.close();
		}
	}

	private void loadAlarm() {
		Cursor cursor = mContext.getContentResolver().query(CalendarTools.Reminders.getUri(),
				new String[] { CalendarContract.Reminders.MINUTES }, CalendarContract.Reminders.EVENT_ID + "=?",
				new String[] { getId() }, CalendarContract.Reminders.MINUTES);
		if (cursor != null) {
			// the first reminder with a delay (-1 is the default reminder of the calendar)
			while (cursor.moveToNext()) {
				// The rows are sorted by minutes ascending, so this takes the smallest
				// non-negative delay and stores it in seconds: 15 minutes gives 900.
				if (cursor.getInt(0) >= 0) {
					addInt(100, 0, cursor.getInt(0) * 60);
					break;
				}
			}
			cursor.close();
		}
	}

	/**
	 * Stores the event in the chosen calendar, then reads it back so its hash code is the one of
	 * the stored event.
	 */
	@Override
	public void commit(IFields a_Fields, boolean a_FieldLevel) throws PIMException {
		// Fails before touching the provider when no calendar is chosen or the start is missing.
		String calendarId = CalendarTools.TCalendar.loadFromPrefs(mContext)._id;
		if (TextUtils.isEmpty(calendarId)) {
			throw new PIMException("No calendar chosen", PIMException.UNDECIDED_CALENDAR, getId());
		}
		if (countValues(106) == 0) {
			throw new PIMException("Event without start", PIMException.ITEM_INVALID, getId());
		}
		// A non-positive id means the event was never stored, so it is inserted into the chosen
		// calendar; an update leaves the row's calendar as it is.
		boolean insert = mId <= 0;
		boolean allDay = countValues(1101) > 0 && getBoolean(1101, 0);
		long start = getDate(106, 0);
		// Without an end, an all-day event lasts one day and a timed event has zero length.
		long end = countValues(102) > 0 ? getDate(102, 0) : (allDay ? start + DAY : start);

		ContentValues values = new ContentValues();
		if (insert) {
			values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
		}
		values.put(CalendarContract.Events.DTSTART, start);
		values.put(CalendarContract.Events.ALL_DAY, allDay ? 1 : 0);
		// All-day events are stored in UTC, matching how parseRRule reads their start; timed
		// events use the device zone.
		values.put(CalendarContract.Events.EVENT_TIMEZONE, allDay ? "UTC" : TimeZone.getDefault().getID());
		putText(values, CalendarContract.Events.TITLE, 107, a_FieldLevel);
		putText(values, CalendarContract.Events.EVENT_LOCATION, 103, a_FieldLevel);
		putText(values, CalendarContract.Events.DESCRIPTION, 104, a_FieldLevel);
		if (countValues(101) > 0 || !a_FieldLevel) {
			int access = 0;
			// Compares the class text case-insensitively with CLASSES. An unknown text, or a full
			// write with no 101 value, stores access level 0.
			for (int i = 1; countValues(101) > 0 && i < CLASSES.length; i++) {
				if (CLASSES[i].equalsIgnoreCase(getString(101, 0))) {
					access = i;
				}
			}
			values.put(CalendarContract.Events.ACCESS_LEVEL, access);
		}
		// A rule whose frequency reads 0 is treated as no repeat.
		if (mRepeat != null && mRepeat.getInt(RepeatRule.FREQUENCY) != 0) {
			values.put(CalendarContract.Events.RRULE, toRRule(mRepeat));
			String exdate = toExDate(mRepeat);
			values.put(CalendarContract.Events.EXDATE, exdate.length() == 0 ? null : exdate);
			// Repeated events store a DURATION and a null DTEND: whole days for all-day events (at
			// least 1), seconds (not below 0) otherwise. So 09:00 to 10:30 gives P5400S, and an
			// all-day span of 36 hours gives P1D.
			values.put(CalendarContract.Events.DURATION, allDay ? "P" + Math.max(1, (end - start) / DAY) + "D"
					: "P" + Math.max(0, (end - start) / 1000) + "S");
			values.putNull(CalendarContract.Events.DTEND);
		} else {
			values.putNull(CalendarContract.Events.RRULE);
			values.putNull(CalendarContract.Events.EXDATE);
			values.putNull(CalendarContract.Events.DURATION);
			values.put(CalendarContract.Events.DTEND, end);
		}
		// The alarm flag follows the same field-level rule as the text columns.
		boolean alarm = countValues(100) > 0;
		if (alarm || !a_FieldLevel) {
			values.put(CalendarContract.Events.HAS_ALARM, alarm ? 1 : 0);
		}

		try {
			if (insert) {
				Uri uri = mContext.getContentResolver().insert(CalendarTools.Events.getUri(), values);
				if (uri == null) {
					throw new PIMException("Event not added", PIMException.UPDATE_ERROR, getId());
				}
				// The new row id, parsed from the returned URI, replaces mId, so getId and the
				// reminder below use it.
				mId = ContentUris.parseId(uri);
			} else if (mContext.getContentResolver().update(ContentUris.withAppendedId(CalendarTools.Events.getUri(), mId),
					values, null, null) == 0) {
				throw new PIMException("Event not updated", PIMException.UPDATE_ERROR, getId());
			}
			if (alarm || !a_FieldLevel) {
				// Old reminders are deleted only on an update, since a new row has none; then at
				// most one reminder is written.
				if (!insert) {
					mContext.getContentResolver().delete(CalendarTools.Reminders.getUri(),
							CalendarContract.Reminders.EVENT_ID + "=?", new String[] { getId() });
				}
				if (alarm) {
					ContentValues reminder = new ContentValues();
					reminder.put(CalendarContract.Reminders.EVENT_ID, mId);
					// The alarm is kept in seconds but written in minutes: 900 gives 15, 59 or
					// less gives 0, and a negative value is raised to 0.
					reminder.put(CalendarContract.Reminders.MINUTES, Math.max(0, getInt(100, 0) / 60));
					reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
					mContext.getContentResolver().insert(CalendarTools.Reminders.getUri(), reminder);
				}
			}
		} catch (IllegalArgumentException e) {
			throw new PIMException(e.getMessage(), PIMException.UPDATE_ERROR, getId());
		}
		// Reloading replaces every value with what the provider stored and resets mModified.
		load(a_Fields);
	}

	/**
	 * With a_FieldLevel, an absent field is left out, so the stored column keeps its value; on a
	 * full write, the column is set to null.
	 */
	private void putText(ContentValues a_Values, String a_Column, int a_Field, boolean a_FieldLevel) {
		if (countValues(a_Field) > 0) {
			a_Values.put(a_Column, getString(a_Field, 0));
		} else if (!a_FieldLevel) {
			a_Values.putNull(a_Column);
		}
	}

	/**
	 * @return the length in ms of an RFC 2445 duration ("PT1H", "P3600S", "P1D", "-PT15M"...)
	 */
	static long parseDuration(String a_Duration) {
		// Digits accumulate into number, and each unit letter adds number times its unit and then
		// resets it. "P1DT2H" gives 86400000 + 7200000 = 93600000 ms, and "-PT15M" gives -900000.
		long total = 0;
		long number = 0;
		int sign = 1;
		for (char c : a_Duration.trim().toUpperCase().toCharArray()) {
			if (c == '-') {
				sign = -1;
			} else if (Character.isDigit(c)) {
				number = number * 10 + (c - '0');
			} else {
				switch (c) {
					case 'W':
						total += number * 7 * DAY;
						break;
					case 'D':
						total += number * DAY;
						break;
					case 'H':
						total += number * 3600000L;
						break;
					// M is read as minutes whether or not a T came before it.
					case 'M':
						total += number * 60000L;
						break;
					case 'S':
						total += number * 1000L;
						break;
					default:
						// P and T only start a part
						break;
				}
				number = 0;
			}
		}
		// A minus sign anywhere in the text makes the whole total negative.
		return sign * total;
	}

	/**
	 * Reads an RFC 2445 RRULE. A weekly, monthly or yearly rule without days takes them from the
	 * start of the event.
	 */
	static RepeatRule parseRRule(String a_RRule, long a_Start, boolean a_AllDay) {
		RepeatRule rule = new RepeatRule();
		// INTERVAL defaults to 1 and is overwritten if the rule names one.
		rule.setInt(RepeatRule.INTERVAL, 1);
		// BYDAY and BYSETPOS are held until every part is read, because a BYSETPOS supplies the
		// week of day names that carry no number of their own, wherever it appears.
		String byDay = null;
		int setPos = 0;
		for (String part : a_RRule.split(";")) {
			int equal = part.indexOf('=');
			if (equal == -1) {
				continue;
			}
			String key = part.substring(0, equal).trim().toUpperCase();
			String value = part.substring(equal + 1).trim().toUpperCase();
			// A malformed number or date drops only that part, with a log line.
			try {
				if ("FREQ".equals(key)) {
					for (int i = 0; i < FREQUENCIES.length; i++) {
						if (FREQUENCIES[i].equals(value)) {
							rule.setInt(RepeatRule.FREQUENCY, FREQUENCY_VALUES[i]);
						}
					}
				} else if ("INTERVAL".equals(key)) {
					rule.setInt(RepeatRule.INTERVAL, Integer.parseInt(value));
				} else if ("COUNT".equals(key)) {
					rule.setInt(RepeatRule.COUNT, Integer.parseInt(value));
				} else if ("UNTIL".equals(key)) {
					rule.setDate(RepeatRule.END, BUtils.UTCToDate(value).getTime());
				} else if ("BYDAY".equals(key)) {
					byDay = value;
				} else if ("BYSETPOS".equals(key)) {
					// Only the first listed value of BYSETPOS, BYMONTHDAY and BYYEARDAY is kept.
					setPos = Integer.parseInt(value.split(",")[0]);
				} else if ("BYMONTHDAY".equals(key)) {
					rule.setInt(RepeatRule.DAY_IN_MONTH, Integer.parseInt(value.split(",")[0]));
				} else if ("BYMONTH".equals(key)) {
					int months = 0;
					for (String month : value.split(",")) {
						// Each listed month sets its bit: BYMONTH=1,3 gives FIRST_MONTH |
						// FIRST_MONTH << 2.
						months |= FIRST_MONTH << (Integer.parseInt(month) - 1);
					}
					rule.setInt(RepeatRule.MONTH_IN_YEAR, months);
				} else if ("BYYEARDAY".equals(key)) {
					rule.setInt(RepeatRule.DAY_IN_YEAR, Integer.parseInt(value.split(",")[0]));
				}
			} catch (RuntimeException e) {
				Log.e("CLONEPHONE_SRV", TAG + "RRULE part ignored: " + part);
			}
		}
		if (byDay != null) {
			int days = 0;
			int weeks = 0;
			for (String token : byDay.split(",")) {
				// The last two letters name the day, and any prefix is its week. "-1SU" is Sunday
				// in week -1, "2MO" is Monday in week 2, and "MO" takes the BYSETPOS week, or none
				// when that is 0.
				String day = token.length() >= 2 ? token.substring(token.length() - 2) : token;
				for (int i = 0; i < DAYS.length; i++) {
					if (DAYS[i].equals(day)) {
						days |= DAY_BITS[i];
					}
				}
				String ordinal = token.substring(0, Math.max(0, token.length() - 2)).replace("+", "");
				int week = ordinal.length() > 0 ? Integer.parseInt(ordinal) : setPos;
				weeks |= weekBit(week);
			}
			rule.setInt(RepeatRule.DAY_IN_WEEK, days);
			if (weeks != 0) {
				rule.setInt(RepeatRule.WEEK_IN_MONTH, weeks);
			}
		}

		// Read in UTC for all-day events and in the device zone otherwise, matching the time zone
		// commit stores.
		Calendar start = Calendar.getInstance(a_AllDay ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
		start.setTimeInMillis(a_Start);
		int[] fields = rule.getFields();
		// Or-ing the field constants that hold a value builds a presence mask for the checks
		// below.
		int mask = 0;
		for (int field : fields) {
			mask |= field;
		}
		// Fills the day from the start when the RRULE gave none. FREQ=WEEKLY starting on a
		// Wednesday gets the Wednesday bit, and FREQ=MONTHLY starting on the 15th gets
		// DAY_IN_MONTH 15.
		switch (rule.getInt(RepeatRule.FREQUENCY)) {
			case RepeatRule.WEEKLY:
				if ((mask & RepeatRule.DAY_IN_WEEK) == 0) {
					rule.setInt(RepeatRule.DAY_IN_WEEK, dayBit(start.get(Calendar.DAY_OF_WEEK)));
				}
				break;
			case RepeatRule.MONTHLY:
				if ((mask & (RepeatRule.DAY_IN_WEEK | RepeatRule.DAY_IN_MONTH)) == 0) {
					rule.setInt(RepeatRule.DAY_IN_MONTH, start.get(Calendar.DAY_OF_MONTH));
				}
				break;
			case RepeatRule.YEARLY:
				if ((mask & (RepeatRule.DAY_IN_YEAR | RepeatRule.MONTH_IN_YEAR)) == 0) {
					rule.setInt(RepeatRule.MONTH_IN_YEAR, FIRST_MONTH << start.get(Calendar.MONTH));
				}
				// A yearly rule also gets the start's day of month, unless a day in year, month or
				// week is already set.
				if ((mask & (RepeatRule.DAY_IN_YEAR | RepeatRule.DAY_IN_MONTH | RepeatRule.DAY_IN_WEEK)) == 0) {
					rule.setInt(RepeatRule.DAY_IN_MONTH, start.get(Calendar.DAY_OF_MONTH));
				}
				break;
			default:
				break;
		}
		return rule;
	}

	/**
	 * Writes a repeat rule as an RFC 2445 RRULE.
	 */
	static String toRRule(RepeatRule a_Rule) {
		int mask = 0;
		for (int field : a_Rule.getFields()) {
			mask |= field;
		}
		StringBuilder rrule = new StringBuilder("FREQ=");
		// An unset or unknown frequency is written as DAILY.
		String frequency = "DAILY";
		for (int i = 0; i < FREQUENCY_VALUES.length; i++) {
			if (FREQUENCY_VALUES[i] == a_Rule.getInt(RepeatRule.FREQUENCY)) {
				frequency = FREQUENCIES[i];
			}
		}
		rrule.append(frequency);
		if ((mask & RepeatRule.INTERVAL) != 0 && a_Rule.getInt(RepeatRule.INTERVAL) > 1) {
			rrule.append(";INTERVAL=").append(a_Rule.getInt(RepeatRule.INTERVAL));
		}
		// COUNT takes precedence over UNTIL, and each is written only when its value is positive
		// or non-zero.
		if ((mask & RepeatRule.COUNT) != 0 && a_Rule.getInt(RepeatRule.COUNT) > 0) {
			rrule.append(";COUNT=").append(a_Rule.getInt(RepeatRule.COUNT));
		} else if ((mask & RepeatRule.END) != 0 && a_Rule.getDate(RepeatRule.END) != 0) {
			rrule.append(";UNTIL=").append(BUtils.dateToUTC(a_Rule.getDate(RepeatRule.END)));
		}
		if ((mask & RepeatRule.DAY_IN_WEEK) != 0) {
			StringBuilder days = new StringBuilder();
			int weeks = (mask & RepeatRule.WEEK_IN_MONTH) != 0 ? a_Rule.getInt(RepeatRule.WEEK_IN_MONTH) : 0;
			// With WEEK_IN_MONTH bits, the days are written once per selected week from -5 up to
			// 5, so weeks 1 and -1 with Monday give "-1MO,1MO". Without them, only week 0 runs and
			// writes plain day names.
			for (int week = -5; week <= 5; week++) {
				if (week != 0 && (weeks & weekBit(week)) == 0 || week == 0 && weeks != 0) {
					continue;
				}
				for (int i = 0; i < DAYS.length; i++) {
					if ((a_Rule.getInt(RepeatRule.DAY_IN_WEEK) & DAY_BITS[i]) != 0) {
						days.append(days.length() > 0 ? "," : "").append(week == 0 ? "" : Integer.toString(week)).append(DAYS[i]);
					}
				}
			}
			if (days.length() > 0) {
				rrule.append(";BYDAY=").append(days);
			}
		}
		if ((mask & RepeatRule.DAY_IN_MONTH) != 0) {
			rrule.append(";BYMONTHDAY=").append(a_Rule.getInt(RepeatRule.DAY_IN_MONTH));
		}
		if ((mask & RepeatRule.MONTH_IN_YEAR) != 0) {
			StringBuilder months = new StringBuilder();
			// Months are written 1-based, the reverse of the shift in parseRRule.
			for (int month = 0; month < 12; month++) {
				if ((a_Rule.getInt(RepeatRule.MONTH_IN_YEAR) & (FIRST_MONTH << month)) != 0) {
					months.append(months.length() > 0 ? "," : "").append(month + 1);
				}
			}
			if (months.length() > 0) {
				rrule.append(";BYMONTH=").append(months);
			}
		}
		if ((mask & RepeatRule.DAY_IN_YEAR) != 0) {
			rrule.append(";BYYEARDAY=").append(a_Rule.getInt(RepeatRule.DAY_IN_YEAR));
		}
		return rrule.toString();
	}

	/**
	 * @return the exception dates, comma separated, "" if none
	 */
	private static String toExDate(RepeatRule a_Rule) {
		StringBuilder exdate = new StringBuilder();
		Enumeration dates = a_Rule.getExceptDates();
		while (dates.hasMoreElements()) {
			// Each date is written with BUtils.toUtc and joined by commas; an empty result is
			// stored by commit as null.
			exdate.append(exdate.length() > 0 ? "," : "").append(BUtils.toUtc((Date) dates.nextElement()));
		}
		return exdate.toString();
	}

	/**
	 * @return the WEEK_IN_MONTH bit of a week: 1 to 5 from the start, -1 to -5 from the end
	 */
	private static int weekBit(int a_Week) {
		// Week 2 gives 0x2, week -1 gives 0x20 and week -5 gives 0x200; 0 or anything beyond 5
		// gives 0, which adds nothing.
		if (a_Week >= 1 && a_Week <= 5) {
			return 1 << (a_Week - 1);
		} else if (a_Week <= -1 && a_Week >= -5) {
			return 0x20 << (-a_Week - 1);
		}
		return 0;
	}

	/**
	 * Maps a java.util.Calendar day constant to its DAY_IN_WEEK bit through the parallel arrays;
	 * an unknown day gives 0.
	 */
	private static int dayBit(int a_CalendarDay) {
		for (int i = 0; i < CALENDAR_DAYS.length; i++) {
			if (CALENDAR_DAYS[i] == a_CalendarDay) {
				return DAY_BITS[i];
			}
		}
		return 0;
	}
}
