/*
 * Stores the int fields of a repeat rule in two parallel arrays indexed by each field's position
 * in INT_FIELDS, where a set flag per slot tells a real 0 from an unset field. END is kept apart
 * as a long with its own flag. Except dates are held in a Vector without duplicates. Any field
 * number outside these throws IllegalArgumentException.
 */
package com.dalvato.sync.client.engine.pim.api;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Repetition of an event (JSR 75 RepeatRule). Each field constant except FREQUENCY is one bit, so
 * the array returned by getFields can be OR-ed into a mask of the filled fields. Days, weeks and
 * months are bit sets too (MONDAY 0x8000 ... SUNDAY 0x10000, FIRST 0x1 ... FIFTHLAST 0x200,
 * JANUARY 0x20000 ... DECEMBER 0x10000000).
 */
public class RepeatRule {

	public static final int FREQUENCY = 0;
	public static final int DAY_IN_MONTH = 1;
	public static final int DAY_IN_WEEK = 2;
	public static final int DAY_IN_YEAR = 4;
	public static final int MONTH_IN_YEAR = 8;
	public static final int WEEK_IN_MONTH = 16;
	public static final int COUNT = 32;
	public static final int END = 64;
	public static final int INTERVAL = 128;

	public static final int DAILY = 0x10;
	public static final int WEEKLY = 0x11;
	public static final int MONTHLY = 0x12;
	public static final int YEARLY = 0x13;

	/** Int fields in getFields order. END is a date field. */
	private static final int[] INT_FIELDS = { FREQUENCY, INTERVAL, COUNT, DAY_IN_WEEK, WEEK_IN_MONTH,
		DAY_IN_MONTH, MONTH_IN_YEAR, DAY_IN_YEAR };

	/**
	 * Slot i holds the field INT_FIELDS[i]; e.g. COUNT lives in slot 2.
	 */
	private final int[] mValues = new int[INT_FIELDS.length];
	private final boolean[] mSet = new boolean[INT_FIELDS.length];
	private long mEnd;
	private boolean mEndSet;
	private final Vector<Date> mExceptDates = new Vector<Date>();

	/**
	 * @return the value of an int field, 0 when it is not set
	 */
	public int getInt(int a_Field) {
		int index = indexOf(a_Field);
		// Unset fields read as 0, so this getter cannot tell an explicit 0 from an absent field;
		// getFields can.
		return mSet[index] ? mValues[index] : 0;
	}

	public void setInt(int a_Field, int a_Value) {
		int index = indexOf(a_Field);
		// Setting a field again overwrites it, and the shown class offers no way to clear a field
		// once it is set.
		mValues[index] = a_Value;
		mSet[index] = true;
	}

	/**
	 * @param a_Field END
	 * @return the end of the repetition, 0 when it is not set (no end)
	 */
	public long getDate(int a_Field) {
		checkDateField(a_Field);
		// 0 means both "no end" and an end explicitly set to 0.
		return mEndSet ? mEnd : 0;
	}

	public void setDate(int a_Field, long a_Value) {
		checkDateField(a_Field);
		mEnd = a_Value;
		mEndSet = true;
	}

	/**
	 * @return a new array holding the filled fields
	 */
	public int[] getFields() {
		// END counts once when set, so the array is sized exactly; e.g. with FREQUENCY, COUNT and
		// END set, it is [FREQUENCY, COUNT, END] of length 3.
		int count = mEndSet ? 1 : 0;
		for (boolean set : mSet) {
			if (set) {
				count++;
			}
		}
		int[] fields = new int[count];
		int pos = 0;
		for (int i = 0; i < INT_FIELDS.length; i++) {
			if (mSet[i]) {
				fields[pos++] = INT_FIELDS[i];
			}
		}
		if (mEndSet) {
			// END always comes last, after the int fields in INT_FIELDS order.
			fields[pos] = END;
		}
		return fields;
	}

	/**
	 * @return the dates (java.util.Date) on which the repetition is skipped
	 */
	public Enumeration getExceptDates() {
		// Dates come in the order they were first added.
		return mExceptDates.elements();
	}

	public void addExceptDate(long a_Date) {
		Date date = new Date(a_Date);
		// Date.equals compares milliseconds, so adding the same instant twice keeps a single
		// entry.
		if (!mExceptDates.contains(date)) {
			mExceptDates.addElement(date);
		}
	}

	private static int indexOf(int a_Field) {
		for (int i = 0; i < INT_FIELDS.length; i++) {
			if (INT_FIELDS[i] == a_Field) {
				return i;
			}
		}
		// END also ends up here, since it is a date field.
		throw new IllegalArgumentException("Not an int field of RepeatRule: " + a_Field);
	}

	private static void checkDateField(int a_Field) {
		if (a_Field != END) {
			throw new IllegalArgumentException("Not a date field of RepeatRule: " + a_Field);
		}
	}
}
