/*
 * Derives contact UIDs as name-based UUIDs of the first name, last name and phone number, using
 * two shared generators. One is deterministic; the other also mixes in the current time and its
 * own counter. getInstance creates each lazily under the class lock, and generateUid is
 * synchronized per generator so no counter value is handed out twice.
 */
package com.dalvato.tools;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * Generates the UID of a contact from its names and primary phone number.
 */
public class UidCalculator {

	/** generator with the time in its input */
	private static UidCalculator sTimedInstance;

	/** generator with only the contact data in its input */
	private static UidCalculator sInstance;

	/** true to add the generation time and a counter, so that equal contacts get distinct UIDs */
	private final boolean mUnique;

	/** counter of the generated UIDs */
	private long mCount;

	private UidCalculator(boolean a_Unique) {
		mUnique = a_Unique;
	}

	/**
	 * @param a_Unique true for UIDs that also depend on the generation time, so that two contacts
	 *            with the same data get distinct UIDs; false for UIDs that depend only on the data
	 * @return the generator
	 */
	public static synchronized UidCalculator getInstance(boolean a_Unique) {
		if (a_Unique) {
			if (sTimedInstance == null) {
				sTimedInstance = new UidCalculator(true);
			}
			return sTimedInstance;
		}
		if (sInstance == null) {
			sInstance = new UidCalculator(false);
		}
		return sInstance;
	}

	/**
	 * @return a UUID string built from the MD5 of the given values (null values count as empty)
	 */
	public synchronized String generateUid(String a_FirstName, String a_LastName, String a_PhoneNumber) {
		StringBuilder input = new StringBuilder();
		// Newline separators keep ("ab", "c") and ("a", "bc") apart; null and empty values give
		// the same input.
		input.append(a_FirstName == null ? "" : a_FirstName).append('\n');
		input.append(a_LastName == null ? "" : a_LastName).append('\n');
		input.append(a_PhoneNumber == null ? "" : a_PhoneNumber);
		if (mUnique) {
			// The counter separates two calls made within the same millisecond.
			input.append('\n').append(System.currentTimeMillis()).append('\n').append(mCount++);
		}
		try {
			// nameUUIDFromBytes gives a 36-character version 3 UUID built from the MD5 of the
			// bytes.
			return UUID.nameUUIDFromBytes(input.toString().getBytes("UTF-8")).toString();
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
			return UUID.nameUUIDFromBytes(input.toString().getBytes()).toString();
		}
	}
}
